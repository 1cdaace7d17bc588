/*
 * Abstract callback whose single hook receives one result byte for a code-modify command.
 */
package com.dortano.Impl;

public abstract class SC_ModifyCodeSetCmdCallBack {

    public abstract void onModifyCodeCmdFeedback(byte result);
}
