/*
 * Runs Volley requests over OkHttp. executeRequest copies the URL and headers into an OkHttp
 * request, lets setConnectionParametersForRequest add the User-Agent and choose the method and
 * body, runs the call synchronously on the shared Comun.client, then converts status, headers and
 * body stream into Volley's HttpResponse. The body stream is handed over open, so Volley reads the
 * reply after this method returns.
 */
package com.beldabex.bigbellytelefon.httppost;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.beldabex.bigbellytelefon.Comun;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VolleyOkHttp3Stack extends BaseHttpStack {



    private static void setConnectionParametersForRequest(Request.Builder builder,
                                                          com.android.volley.Request<?> request)
            throws AuthFailureError {
        // Objects.requireNonNull throws NullPointerException if the http.agent system property is
        // unset, so no request goes out in that case.
        builder.addHeader("User-Agent", Objects.requireNonNull(System.getProperty("http.agent")));
        switch (request.getMethod()) {
            case com.android.volley.Request.Method.DEPRECATED_GET_OR_POST:
                // Ensure backwards compatibility.  Volley assumes a request with a null body is a GET.
                byte[] postBody = request.getBody();
                // With no body the builder keeps OkHttp's default method, so the request is sent
                // as GET.
                if (postBody != null) {
                    builder.post(RequestBody.create(postBody, MediaType.parse(request.getBodyContentType())));
                }
                break;
            case com.android.volley.Request.Method.GET:
                // Not necessary to set the request method because okhttp defaults to it if not specified.
                builder.get();
                break;
            case com.android.volley.Request.Method.DELETE:
                // DELETE accepts a null body, so a request without one is sent with no payload.
                builder.delete(createRequestBody(request));
                break;
            case com.android.volley.Request.Method.POST:
                // POST, PUT and PATCH need a body; when getBody returns null, requireNonNull
                // throws NullPointerException instead of building the request.
                builder.post(Objects.requireNonNull(createRequestBody(request)));
                break;
            case com.android.volley.Request.Method.PUT:
                builder.put(Objects.requireNonNull(createRequestBody(request)));
                break;
            case com.android.volley.Request.Method.HEAD:
                builder.head();
                break;
            case com.android.volley.Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case com.android.volley.Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case com.android.volley.Request.Method.PATCH:
                builder.patch(Objects.requireNonNull(createRequestBody(request)));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }


    /**
     * Returns null when the request has no body, otherwise wraps the bytes with the content type
     * from getBodyContentType.
     */
    private static RequestBody createRequestBody(com.android.volley.Request r) throws AuthFailureError {
        final byte[] body = r.getBody();
        if (body == null) return null;

        return RequestBody.create(body, MediaType.parse(r.getBodyContentType()));
    }

    @Override
    public HttpResponse executeRequest(com.android.volley.Request<?> request,
                                       Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        Request.Builder okHttpRequestBuilder = new Request.Builder();
        Request okHttpRequest;

        okHttpRequestBuilder.url(request.getUrl());

        Map<String, String> headers = request.getHeaders();
        // Request headers go in first, then the additional ones; addHeader appends, so a name
        // present in both is sent twice.
        for (final String name : headers.keySet()) {
            okHttpRequestBuilder.addHeader(name, headers.get(name));
        }
        for (final String name : additionalHeaders.keySet()) {
            okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
        }
        setConnectionParametersForRequest(okHttpRequestBuilder, request);
        okHttpRequest = okHttpRequestBuilder.build();

        Call call = Comun.client.newCall(okHttpRequest);
        // execute blocks until the response arrives and throws IOException on network failure,
        // which propagates to the caller.
        Response response = call.execute();
        int responseCode = response.code();
        ResponseBody responseBody = response.body();

        InputStream bodyStream = responseBody == null ? null : responseBody.byteStream();
        // OkHttp reports -1 when the length is unknown; that value is passed through as the
        // content length.
        int contentLength = responseBody == null ? 0 : (int) responseBody.contentLength();
        List<Header> headerList = mapHeaders(response.headers());
        return new HttpResponse(responseCode, headerList, contentLength, bodyStream);
    }

    private List<Header> mapHeaders(Headers headers) {
        // Headers are copied by index, keeping their order and any repeated names as separate
        // entries.
        List<Header> list = new ArrayList<>();
        for (int i = 0, len = headers.size(); i < len; i++) {
            String key = headers.name(i);
            String value = headers.value(i);
            list.add(new Header(key, value));
        }
        return list;
    }



}
