/*
 * Sends two signed JSON POSTs to the cloud through xUtils HttpUtils: requestAuth asks for a
 * session and hands the reply to AuthCallback, and uploadData sends glucose readings and hands the
 * reply to UploadCallback. Both build a timestamp, a random number from SignatureUtils and a
 * signature string, which is then keyed with AppKeys.secretKey. uploadData reads the access token
 * and session key from SessionStore, where AuthCallback saves them after a "00" reply.
 * SN_MainHandler.isUploadBusy is cleared here on each early exit from an upload, and by
 * UploadCallback when the send fails or the status is not "00".
 */
package com.dortano.cloud;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dortano.d.AppKeys;
import com.dortano.d.DeviceState;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;
import com.dortano.utils.CipherUtils;
import com.dortano.utils.LogUtil;
import com.dortano.utils.SignatureUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudClient {
    /** The cloud's address; the system property dortano.cloud.url points it elsewhere. */
    private static String baseUrl() {
        return System.getProperty("dortano.cloud.url", "http://sdk.cloud.example:5000");
    }

    public static void requestAuth(final Integer successCode) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        // The same timestamp feeds the random number, the signature and the body, so all three
        // carry one consistent time value.
        long timestamp = System.currentTimeMillis();
        String randomNumber = SignatureUtils.randomNumber(timestamp, 16);
        requestParams.addHeader("Content-Type", "text/json");
        requestParams.addHeader("X-Zc-Major-Domain", "acmehealth");
        requestParams.addHeader("X-Zc-Access-Mode", "1");
        // Colons are stripped from the connected device's address, so AA:BB:CC:DD:EE:FF becomes
        // AABBCCDDEEFF; this id goes into both the signature and the body, so the two must match.
        String deviceId = DeviceState.getDevice().getAddress().replace(":", "");
        String deviceType = "1";
        // The signature input lists the same values that the body carries below, in the same
        // order; if a body field changes, this input must change with it.
        String signature = SignatureUtils.buildSignature(timestamp + "", randomNumber,
                deviceId, deviceType, AppKeys.accessKey, SN_MainHandler.IMEI);
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonHead = null;
        try {
            jsonRequest.put("timeStamp", timestamp + "");
            jsonRequest.put("randomNumber", randomNumber);

            jsonRequest.put("deviceId", deviceId);
            jsonRequest.put("deviceType", deviceType);
            jsonRequest.put("accessKey", AppKeys.accessKey);
            jsonRequest.put("phoneId", SN_MainHandler.IMEI);
            jsonRequest.put("signature", SignatureUtils.signWithKey(AppKeys.secretKey, signature));


            String ent = jsonRequest.toString();
            requestParams.setBodyEntity(new StringEntity(ent, "UTF-8"));
            LogUtil.log("AuthenticateUtils", ent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // xUtils sends the request asynchronously, and AuthCallback handles the reply; it receives
        // successCode so that it sends a report only when a caller supplied one.
        httpUtils.send(HttpRequest.HttpMethod.POST, baseUrl() + "/SDK/v1/getSDKAuth",
                requestParams, new AuthCallback(successCode));
    }

    /**
     * The list must hold BloodSugarData or GlucoseRecord items, and the type of the first item
     * decides how all of them are read; the list also goes to UploadCallback so that the same
     * items can be marked uploaded after success.
     */
    public static <T> void uploadData(final ArrayList<T> list) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        long timestamp = System.currentTimeMillis();
        String randomNumber = SignatureUtils.randomNumber(timestamp, 16);
        requestParams.addHeader("Content-Type", "text/json");
        requestParams.addHeader("X-Zc-Major-Domain", "acmehealth");
        requestParams.addHeader("X-Zc-Access-Mode", "1");
        try {
            JSONObject request = new JSONObject();
            JSONObject jsonHead = new JSONObject();
            jsonHead.put("timeStamp", timestamp + "");
            jsonHead.put("randomNumber", randomNumber);
            jsonHead.put("accessKey", AppKeys.accessKey);
            jsonHead.put("phoneId", SN_MainHandler.IMEI);
            // Element 0 of the stored auth info is used as the access token, and encryptData uses
            // element 1 as the session key.
            String accessToken = SessionStore.getAuthInfo()[0];
            jsonHead.put("accessToken", accessToken);
            // Unlike the auth request, this signature covers the access token instead of the
            // device id and type, and it sits in a nested head object.
            String signature = SignatureUtils.buildSignature(timestamp + "", randomNumber, accessToken, AppKeys.accessKey, SN_MainHandler.IMEI);
            jsonHead.put("signature", SignatureUtils.signWithKey(AppKeys.secretKey, signature));
            request.put("head", jsonHead);
            request.put("reservedCode", "00");
            String msgData = encryptData(list);
            // A null result means that building or encrypting the payload failed; no request is
            // sent and no callback will run, so the busy flag is released here before returning.
            if (msgData == null) {
                SN_MainHandler.isUploadBusy = false;
                return;
            }
            request.put("msgData", msgData);
            String ent = request.toString();
            requestParams.setBodyEntity(new StringEntity(ent, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            SN_MainHandler.isUploadBusy = false;
            return;
        }
        httpUtils.send(HttpRequest.HttpMethod.POST, baseUrl() + "/SDK/v1/sendData",
                requestParams, new UploadCallback(list));
    }

    /**
     * Serialises the list into an object holding glucoseDataCount and a glucoseDatas array, then
     * encrypts its text with the session key through CipherUtils. It returns null when a
     * JSONException occurs or encryption throws, while other exceptions propagate to uploadData.
     */
    private static <T> String encryptData(ArrayList<T> list) {

        String encryptStr = null;
        try {
            JSONObject msgData = new JSONObject();
            msgData.put("glucoseDataCount", list.size() + "");
            JSONArray jsArray = new JSONArray();
            // Only the first element's type is checked, so a mixed list fails with
            // ClassCastException at the first item of the other type, and an empty list throws
            // here.
            if (list.get(0) instanceof BloodSugarData) {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject object = new JSONObject();
                    BloodSugarData bloodSugarData = (BloodSugarData) list.get(i);
                    String deviceID = DeviceState.getDevice().getAddress().replace(":", "");
                    object.put("deviceId", deviceID);
                    object.put("unit", "1");
                    float value = bloodSugarData.getBloodSugarValue();
                    // Locale.US keeps a dot as the decimal separator whatever the phone's locale,
                    // so 5.6 is sent as "5.60" and 5 as "5.00".
                    DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                    String resultSuger = df.format(value);
                    object.put("result", resultSuger);
                    object.put("deviceType", "1");
                    object.put("foodStatus", "1");
                    // Creation time is sent in whole seconds, so 1700000000123 ms becomes
                    // "1700000000".
                    long testTime = bloodSugarData.getCreatTime().getTime() / 1000;
                    object.put("testTime", testTime + "");
                    object.put("isHistoricalData", bloodSugarData.getIsHistory());
                    jsArray.put(i, object);
                }
            } else {
                for (int i = 0; i < list.size(); i++) {
                    // Here the device id comes from each record's own address, and the reading is
                    // a string parsed with Double.parseDouble; a non-numeric value throws
                    // NumberFormatException, which this method does not catch.
                    GlucoseRecord entity = (GlucoseRecord) list.get(i);
                    JSONObject object = new JSONObject();
                    object.put("deviceId", entity.getMacAddress().replace(":", ""));
                    object.put("unit", "1");
                    double value = Double.parseDouble(entity.getBloodSugar());
                    DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                    String resultSuger = df.format(value);
                    object.put("result", resultSuger);
                    object.put("deviceType", "1");
                    object.put("foodStatus", "1");
                    long testTime = entity.getCreatTime().getTime() / 1000;
                    object.put("testTime", testTime + "");
                    object.put("isHistoricalData", entity.getHistory());
                    jsArray.put(i, object);
                }
            }
            msgData.put("glucoseDatas", jsArray);
            String msg = msgData.toString();
            String sessionKey = SessionStore.getAuthInfo()[1];
            try {
                encryptStr = CipherUtils.encrypt(msg, sessionKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encryptStr;
    }
}
