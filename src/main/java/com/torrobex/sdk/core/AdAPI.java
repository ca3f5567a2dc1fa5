/*
 * Wraps one asynchronous HTTP client for GET requests that answer with JSON objects, and turns the
 * library's callbacks into the two methods of Callback. The client is created once per instance
 * with a 60,000 ms connect and socket timeout and is reused for every request.
 */
package com.torrobex.sdk.core;

import android.content.Context;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.utility.L;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class AdAPI {
    private static final int HTTP_TIMEOUT = 60000;

    private Context mContext = null;
    private AsyncHttpClient mClient = null;

    public AdAPI(Context ctx) {
        mContext = ctx;
        mClient = new AsyncHttpClient();
        mClient.setTimeout(HTTP_TIMEOUT);
    }

    public void get(String url, String param, final Callback cb) {
        // No separator is added: "list" with "?page=2" requests "list?page=2", so param must carry
        // its own "?" or "&" and encoding. A null param requests url alone.
        final String params = null == param ? "" : param;
        if(Config.IDBG) L.d("HTTP_GET[%s] %s", url, params);
        // A JSON array answer reaches neither cb method. A body that is not JSON, such as an HTML
        // error page, is a failure.
        mClient.get(mContext, url + params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                cb.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                cb.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cb.onFailure(statusCode);
            }
        });
    }

    /**
     * onSuccess receives the parsed object; onFailure receives only the status code the library
     * reports, never the body.
     */
    public interface Callback {
        void onSuccess(JSONObject response);
        void onFailure(int code);
    }

}
