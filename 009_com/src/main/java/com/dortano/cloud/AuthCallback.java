/*
 * Handles the reply to the authentication POST. On status "00" it stores the returned token,
 * expiry and session key in SessionStore, together with the current device address and BLE flag,
 * and then sends a report if a code was given. Every failure path, whether a non-00 status, a
 * parse error or an HTTP failure, makes the same ErrorReporter.sendInt(8205, 0x10) call.
 */
package com.dortano.cloud;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dortano.d.DeviceState;
import com.dortano.ble.ReportSender;
import com.dortano.handler.ErrorReporter;
import com.dortano.handler.SN_MainHandler;
import com.dortano.utils.LogUtil;

import org.json.JSONObject;

final class AuthCallback extends RequestCallBack<String> {
    /**
     * Report code passed to ReportSender after a successful save; null means no report is sent.
     */
    final Integer successCode;

    AuthCallback(Integer successCode) {
        this.successCode = successCode;
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        LogUtil.log("AuthenticateUtils", "responseInfo received");
        try {
            JSONObject jsonObject = new JSONObject(responseInfo.result);
            String code = jsonObject.getString("statusCode");
            LogUtil.log("AuthenticateUtils", "statusCode:" + code);
            if ("00".equals(code)) {
                AuthInfo authInfoModel = new AuthInfo();
                authInfoModel.setAccessToken(jsonObject.getString("accessToken"));
                // Going through Long normalises the expiry text, so "007200" becomes "7200", and a
                // non-numeric value throws, which the catch below turns into the failure report.
                authInfoModel.setAccessTokenExpire(String.valueOf(Long.valueOf(jsonObject.getString("accessTokenExpire"))));
                authInfoModel.setSessionKey(jsonObject.getString("sessionKey"));
                authInfoModel.setMacAddress(DeviceState.getDevice().getAddress());
                authInfoModel.setBleDevice(SN_MainHandler.isBleState());
                SessionStore.saveAuthInfo(authInfoModel);
                if (successCode != null) {
                    ReportSender.sendAuthReport(successCode);
                }
            } else {
                ErrorReporter.sendInt(8205, 0x10);
            }
        } catch (Exception e) {
            LogUtil.log("AuthenticateUtils", "error" + e);
            ErrorReporter.sendInt(8205, 0x10);
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        LogUtil.log("AuthenticateUtils", "error" + msg);
        ErrorReporter.sendInt(8205, 0x10);
    }
}
