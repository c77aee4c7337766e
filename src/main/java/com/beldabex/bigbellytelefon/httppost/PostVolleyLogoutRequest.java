/*
 * Builds a form-encoded logout POST from the driver's phone and token plus a fixed route field,
 * and passes the decoded reply text to the listener.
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

    public class PostVolleyLogoutRequest extends StringRequest{
    private Map<String, String> mParams = new HashMap<>();
    private Response.Listener<String> listener;
    /**
     * Values needs at least two entries, phone then token; extra entries are ignored and fewer
     * throw ArrayIndexOutOfBoundsException.
     */
    public PostVolleyLogoutRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String... values){
        super(Method.POST, "https://server.example/api/logout",null, errorListener);
        mParams.put("driver_phone",values[0]);
        mParams.put("driver_token",values[1]);
        mParams.put("route","logout");
        this.listener = listener;
    }

    @Override
    protected Response<String>parseNetworkResponse(NetworkResponse response){
        try{
            // Decoding uses the charset named in the response headers; an unsupported one turns
            // into a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(json,HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e){
            return Response.error(new ParseError(e));
        }

    }
    @Override
    protected void deliverResponse(String response){
        if(listener != null){
            listener.onResponse(response);
        }
    }
    @Override
    public Map<String,String> getParams(){
        return mParams;
    }
}
