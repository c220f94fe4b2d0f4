/*
 * Checks that a domain answer with no check-sum header never reaches the success listener.
 * parseNetworkResponse and deliverResponse are called directly, with no request queue. The answer
 * ends at the error listener instead.
 */
package com.renranor.datalock_resources;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckDomainRequestTest {

    private String delivered;
    private VolleyError failed;

    @Test
    public void aResponseWithoutACheckSumGoesToTheErrorListener() {
        String body = "<CheckDomainAnswer><ServerAddress>http://127.0.0.1/</ServerAddress></CheckDomainAnswer>";
        CheckDomainRequest request = new CheckDomainRequest(0, "http://127.0.0.1/CheckDomain?", r -> delivered = r, e -> failed = e);
        Response<String> parsed = request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Type", "text/xml; charset=utf-8")));
        // The parsed result is handed to deliverResponse as a queue would do; the request routes
        // it to the error listener, and the success field stays null.
        request.deliverResponse(parsed.result);
        assertNull(delivered);
        assertNotNull(failed);
    }
}
