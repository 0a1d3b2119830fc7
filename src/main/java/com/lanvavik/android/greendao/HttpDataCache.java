package com.lanvavik.android.greendao;

/**
 * Entity mapped to table HTTP_DATA_CACHE: one raw response body per request URL.
 */
public class HttpDataCache {

    /** Request URL, the primary key, so each URL has at most one row. */
    private String url;
    private String response;

    public HttpDataCache(String url, String response) {
        this.url = url;
        this.response = response;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

}
