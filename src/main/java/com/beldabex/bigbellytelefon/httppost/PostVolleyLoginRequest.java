/*
 * Builds a form-encoded login POST from six caller values plus two fixed fields, and delivers the
 * server reply as a decoded string to the listener given here.
 */
package com.beldabex.bigbellytelefon.httppost;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PostVolleyLoginRequest extends StringRequest
{
    private Map<String, String> mParams = new HashMap<>();
    private Response.Listener<String> listener;
    /**
     * Values must hold at least six entries in the order phone, password, version, IMEI, IMSI,
     * UUID; fewer throw ArrayIndexOutOfBoundsException.
     */
    public PostVolleyLoginRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String... values){
        // A null listener goes to the parent; the stored listener is used in deliverResponse
        // instead.
        super(Method.POST, "https://server.example/api/login", null, errorListener);
        mParams.put("driver_phone", values[0]);
        mParams.put("driver_password", values[1]);
        mParams.put("device_version", values[2] );
        mParams.put("device_imei", values[3] );
        mParams.put("device_imsi", values[4] );
        mParams.put("device_uuid", values[5] );
        mParams.put("device_platform", "android_nativ" );
        mParams.put("route", "login" );
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with Volley's ISO-8859-1 fallback
            // when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.e("PostVolleyLoginRequest" , json);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if(listener != null){
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getParams(){
        return mParams;
    }

}
