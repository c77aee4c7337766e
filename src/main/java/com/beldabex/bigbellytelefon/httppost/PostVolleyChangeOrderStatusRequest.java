/*
 * Sends a JSON object by POST to the order-status endpoint and, when the server answers 200, hands
 * that same object back to the success listener instead of the reply body, so the caller gets back
 * exactly what it sent.
 */
package com.beldabex.bigbellytelefon.httppost;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class PostVolleyChangeOrderStatusRequest extends JsonObjectRequest {

    private JSONObject parametrii;
    private Response.Listener<JSONObject> listener;

    public PostVolleyChangeOrderStatusRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONObject parametrii){
        // The parent gets a null success listener, so delivery happens only through the stored
        // listener in deliverResponse.
        super(Method.POST, "https://server.example/api/changeStatusOrder", parametrii,null,errorListener);
        this.parametrii = parametrii;
        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // On HTTP 200 the sent parameters are delivered back, not the server body
        if(response.statusCode == 200){
            return Response.success(parametrii,HttpHeaderParser.parseCacheHeaders(response));
        }else{
            // Other codes, such as 204, become a VolleyError carrying the raw response.
            return Response.error(new VolleyError(response));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if(listener != null){
            listener.onResponse(response);
        }
    }
}
