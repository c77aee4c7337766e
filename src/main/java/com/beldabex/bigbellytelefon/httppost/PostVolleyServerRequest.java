/*
 * Sends a generic form-encoded POST to the base API address with credentials, a device id, a
 * request name, two parameters and a version, and delivers the reply text unchanged.
 */
package com.beldabex.bigbellytelefon.httppost;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PostVolleyServerRequest extends StringRequest {

    private Map<String, String> mParams = new HashMap<>();
    private Response.Listener<String> listener;

    /**
     * Values must have at least seven entries, in the order the keys are filled below; fewer throw
     * ArrayIndexOutOfBoundsException, and extras are ignored.
     */
    public PostVolleyServerRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String... values){
        super(Method.POST, "https://server.example/api", null, errorListener);

        mParams.put("username", values[0]);
        mParams.put("password", values[1] );
        mParams.put("device_id", values[2] );
        mParams.put("request", values[3] );
        mParams.put("param1", values[4] );
        mParams.put("param2", values[5] );
        mParams.put("versiune", values[6] );

        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the response's declared charset and returned as-is, with
            // cache headers taken from the response.
            return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), HttpHeaderParser.parseCacheHeaders(response));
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
        return this.mParams;
    }

}
