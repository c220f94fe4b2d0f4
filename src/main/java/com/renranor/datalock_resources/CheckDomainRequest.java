package com.renranor.datalock_resources;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.renranor.datalock_resources.utils.SecurityUtils;

import java.io.UnsupportedEncodingException;

/**
 * This request passes a response body to the listener only after it matches the "check-sum"
 * response header.
 */
public class CheckDomainRequest extends Request<String> {

    AnswerListener listener;
    String checkSum;

    public CheckDomainRequest(int method, String url, AnswerListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // This is stored in a field because Volley calls deliverResponse later, with only the
        // parsed body. It is null when the header is missing.
        checkSum = response.headers.get("check-sum");

        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returning null here means neither listener is called for a body whose charset cannot be
        // decoded.
        return null;
    }

    @Override
    protected void deliverResponse(String response) {
        // When the check fails, nothing is called, not even the error listener, so callers see no
        // reply at all.
        if (SecurityUtils.verifyChecksum(response, checkSum)) {
            listener.onResponse(response);
        }
    }
}
