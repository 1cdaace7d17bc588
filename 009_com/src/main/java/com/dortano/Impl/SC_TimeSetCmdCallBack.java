/*
 * Abstract callback that receives the Date reported back after a time-set command.
 */
package com.dortano.Impl;

import java.util.Date;

public abstract class SC_TimeSetCmdCallBack {
    /**
     * 仪器反馈时间给手机,以界面回传
     *
     * @param date
     */
    public abstract void onTimeSetCmdFeedback(Date date);
}
