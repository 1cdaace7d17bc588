/*
 * Handles the reply to an upload POST. A "00" status passes the sent items to
 * SessionStore.markUploaded, while any other status, an unparsable body or an HTTP failure clears
 * SN_MainHandler.isUploadBusy.
 */
package com.dortano.cloud;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dortano.handler.SN_MainHandler;
import com.dortano.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

final class UploadCallback extends RequestCallBack<String> {
    /**
     * Raw list of the items that were serialised into the request, kept so that exactly those
     * items can be marked after success.
     */
    final ArrayList pendingData;

    UploadCallback(ArrayList pending) {
        this.pendingData = pending;
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        LogUtil.log("AuthenticateUtils", "responseInfo.result:[" + responseInfo.result + "]");
        try {
            JSONObject jsonObject = new JSONObject(responseInfo.result);
            String code = jsonObject.getString("statusCode");
            if ("00".equals(code)) {
                // This class does not clear the busy flag on this path.
                SessionStore.markUploaded(pendingData);
            } else {
                SN_MainHandler.isUploadBusy = false;
            }
        } catch (Exception e) {
            LogUtil.log("AuthenticateUtils", "error" + e);
            SN_MainHandler.isUploadBusy = false;
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        LogUtil.log("AuthenticateUtils", "error" + msg);
        SN_MainHandler.isUploadBusy = false;
    }
}
