package com.velvitia.base.network;

import org.json.JSONObject;

/**
 * A request whose JSON reply is handed to {@link #onSuccess}; {@link #onFinish} runs after every
 * reply, failed or not (see {@link NetworkResultHandler}).
 */
public class ResponseHandler extends NetworkRequest {

    public ResponseHandler(String url) {
        super(url);
    }

    public void onSuccess(JSONObject jsonObject) {
    }

    public void onFinish() {
    }
}
