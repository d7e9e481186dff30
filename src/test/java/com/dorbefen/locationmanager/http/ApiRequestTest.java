/*
 * Builds a POST ApiRequest to a local URL and feeds parseNetworkResponse a hand-made
 * NetworkResponse, so each test picks the status code and body directly with no network involved.
 * Every test goes through parse, and the tests then look only at isSuccess and, for JSON answers,
 * at the parsed result.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a sync request reads the server's answer: 200, 201, 204 and 401 are success; other codes are errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Encodes the body as UTF-8, or passes null data when body is null so that a response with no
     * body at all can be tested. It also passes not-modified false, network time 0 and no headers.
     */
    private static Response parse(int status, String body) {
        ApiRequest request = new ApiRequest(Request.Method.POST, "http://127.0.0.1/locations", new JSONObject(), new JSONObject(), null, null);
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return request.parseNetworkResponse(new NetworkResponse(status, data, false, 0L, new ArrayList<Header>()));
    }

    @Test
    public void successCodesGiveTheAnswersJson() throws Exception {
        Response ok = parse(200, "{\"saved\":3}");
        assertTrue(ok.isSuccess());
        assertEquals(3, ((JSONObject) ok.result).getInt("saved"));
        // An empty body on these codes still yields success.
        for (int status : new int[] {201, 204, 401}) {
            assertTrue("status " + status, parse(status, "").isSuccess());
        }
        // A 200 whose body isn't JSON still succeeds, and its result is an empty JSONObject rather
        // than an error.
        Response notJson = parse(200, "saved");
        assertTrue(notJson.isSuccess());
        assertEquals(0, ((JSONObject) notJson.result).length());
    }

    @Test
    public void otherCodesAreErrorsWithOrWithoutABody() {
        assertFalse(parse(500, "server error").isSuccess());
        // A 404 with null data and a 302 with an empty body both count as errors.
        assertFalse(parse(404, null).isSuccess());
        assertFalse(parse(302, "").isSuccess());
    }
}
