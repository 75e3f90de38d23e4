package com.velvitia.base.network;

/**
 * A request to one URL and the raw reply it got (null when it failed).
 */
public class NetworkRequest {

    private String url;
    private String result;

    public NetworkRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
