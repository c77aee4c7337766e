package com.beldabex.bigbellytelefon.httppost;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Posts the given JSON body to the showOrder route and hands the JSON reply to the listener.
 */
public class PostVolleyShowOrderRequest extends JsonObjectRequest {

    public PostVolleyShowOrderRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONObject parametrii) {
        super(Method.POST, "https://server.example/api/showOrder", parametrii, listener, errorListener);
    }
}
