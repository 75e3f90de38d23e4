package com.velvitia.base.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResultHandler {

    private NetworkResultHandler() {}

    /**
     * Gives a JSON object reply to the handler's onSuccess; a failed or unparseable reply goes
     * nowhere. onFinish runs either way.
     */
    public static void handleResult(Context context, NetworkRequest request) {
        if (!(request instanceof ResponseHandler)) {
            return;
        }
        ResponseHandler handler = (ResponseHandler) request;
        String result = request.getResult();
        if (result != null) {
            try {
                handler.onSuccess(new JSONObject(result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        handler.onFinish();
    }
}
