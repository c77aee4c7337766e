/*
 * Posts a JSON object to the driver-position endpoint, letting JsonObjectRequest parse the reply
 * as JSON and pass it straight to the listener given here.
 */
package com.beldabex.bigbellytelefon.httppost;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class PostVolleySaveDriverPositionRequest extends JsonObjectRequest {
    private Response.Listener<JSONObject> listener;

    public PostVolleySaveDriverPositionRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONObject parametrii) {
        super(Method.POST, "https://server.example/api/saveDriverPosition", parametrii, listener, errorListener);
        this.listener = listener;
    }

}
