package com.td.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Reads every answer's body as one JSON object. A body that is not one is a failure; a failure
 * whose body can't be read hands on an empty object.
 */
public abstract class MyJSONObjectHttpResponseHandler extends AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, JSONObject response);

    public abstract void onFailure(int statusCode, JSONObject response, Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JSONObject json;
        try {
            // The body is decoded with the handler's charset before it is parsed.
            json = new JSONObject(new String(responseBody, getCharset()));
        } catch (Exception e) {
            // A successful status whose body is not a JSON object becomes a failure. It carries
            // the original status, an empty object and the parse error.
            onFailure(statusCode, new JSONObject(), e);
            return;
        }
        onSuccess(statusCode, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Starts empty, so a null or non-JSON body still hands on a non-null object.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(new String(responseBody, getCharset()));
        } catch (Exception ignored) {
        }
        onFailure(statusCode, json, error);
    }
}
