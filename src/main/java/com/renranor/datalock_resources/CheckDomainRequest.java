/*
 * Fetches a string body with Volley and passes it on only if it matches the value of the
 * "check-sum" response header. parseNetworkResponse stores that header in a field before decoding
 * the body. deliverResponse reads the field afterwards to choose between the answer listener and
 * the error path.
 */
package com.renranor.datalock_resources;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.renranor.datalock_resources.utils.SecurityUtils;

import java.io.UnsupportedEncodingException;

public class CheckDomainRequest extends Request<String> {

    AnswerListener listener;
    /**
     * Holds the header from the latest parsed response, and stays null if no response was parsed
     * or the header was absent.
     */
    String checkSum;

    public CheckDomainRequest(int method, String url, AnswerListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        checkSum = response.headers.get("check-sum");

        String parsed;
        try {
            // Decoded with the charset named in the Content-Type header, or with Volley's default
            // when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A body whose charset cannot be decoded goes to the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // When the check fails, the error listener is called instead.
        if (SecurityUtils.verifyChecksum(response, checkSum)) {
            listener.onResponse(response);
        } else {
            deliverError(new ParseError());
        }
    }
}
