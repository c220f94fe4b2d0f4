package com.renranor.datalock_resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckDomainRequestTest {

    private String delivered;

    private void receive(String body, String checkSum) {
        CheckDomainRequest request = new CheckDomainRequest(0, "http://127.0.0.1/CheckDomain?", r -> delivered = r, e -> { });
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        if (checkSum != null) {
            headers.put("check-sum", checkSum);
        }
        Response<String> parsed = request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8), headers));
        request.deliverResponse(parsed.result);
    }

    static String sha256(String body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void handsOnAResponseWhoseCheckSumMatches() throws Exception {
        String body = "<CheckDomainAnswer><ServerAddress>http://127.0.0.1/</ServerAddress></CheckDomainAnswer>";
        receive(body, sha256(body));
        assertEquals(body, delivered);
    }

    @Test
    public void dropsAResponseWhoseCheckSumDoesNotMatchOrIsMissing() throws Exception {
        String body = "<CheckDomainAnswer><ServerAddress>http://127.0.0.1/</ServerAddress></CheckDomainAnswer>";
        receive(body, sha256(body + " "));
        assertNull(delivered);
        receive(body, null);
        assertNull(delivered);
    }
}
