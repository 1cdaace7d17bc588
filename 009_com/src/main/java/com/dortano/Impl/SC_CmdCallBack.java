/*
 * Abstract callback that reports a command's outcome as an int status.
 */
package com.dortano.Impl;

public abstract class SC_CmdCallBack {
    public abstract void onCmdFeedback(int status);
}
