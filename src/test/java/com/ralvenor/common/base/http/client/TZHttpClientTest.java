/*
 * Tests the shared HTTP client's get, form post, JSON post, blocking post and multipart upload
 * against a local mock server. Asynchronous calls report through one callback that queues either
 * the parsed ResponseData or a "fail code message" string, and `next` takes the oldest entry or
 * fails after 5 s. The tests then compare the recorded request line, headers and body. They also
 * cover each failure path: an unreachable host, an empty body, a body cut off partway and an HTTP
 * error on upload.
 */
package com.ralvenor.common.base.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.base.http.ResponseData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TZHttpClientTest {
    /**
     * A success envelope; `assertOk` expects its code, msg and data JSON text to be parsed out,
     * with the raw body kept unchanged.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"user_id\":7}}";
    /**
     * What the callback queues for onFail(40000, "Server request failed"), the failure most calls
     * report.
     */
    private static final String FAILED = "fail 40000 Server request failed";

    /**
     * The client is a single instance shared by every test, so no test may leave it changed.
     */
    private final TZHttpClient client = TZHttpClient.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks run on the client's threads, so a blocking queue passes each answer to the test
     * thread in order.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /** Queues each answer: the ResponseData, or "fail code message". */
    private final TZHttpClient.OpenCallBack callback = new TZHttpClient.OpenCallBack() {
        public void onSuccess(ResponseData responseData) { answers.add(responseData); }
        public void onFail(int code, String message) { answers.add("fail " + code + " " + message); }
    };
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Object next() throws InterruptedException {
        Object answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer within 5 s", answer);
        return answer;
    }

    /**
     * Builds an ordered map from key/value pairs, where a value may be null. Order matters because
     * body assertions such as "uid=a%20b&ext=" depend on it, and an odd count of arguments throws.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void assertOk(Object answer) {
        ResponseData data = (ResponseData) answer;
        // For OK this is "0 ok {"user_id":7} " followed by the whole OK text.
        assertEquals("0 ok {\"user_id\":7} " + OK, text(data) + " " + data.getBody());
    }

    private static String text(ResponseData data) {
        // A missing data field has to come back as an empty string, since the expected texts end
        // in a space rather than in null.
        return data.getCode() + " " + data.getMsg() + " " + data.getData();
    }

    @Test
    public void getSendsEncodedQueryAndIdentityHeaders() throws Exception {
        // The stored device uuid is sent as the uuid header on every get.
        SDKDataConfig.setTzUUID(context, "device-uuid-1");
        server.answer("/ticket", OK);

        client.get(context, server.url() + "/ticket", map("name", "张 三&x", "empty", null), callback);

        RecordedRequest request = server.take("/ticket");
        // Query values are UTF-8 percent-encoded, with a space sent as '+' and '&' as %26, and a
        // null value is sent as an empty value.
        assertEquals("GET /ticket?name=%E5%BC%A0+%E4%B8%89%26x&empty= HTTP/1.1", request.getRequestLine());
        assertEquals("device-uuid-1", request.getHeader("uuid"));
        // app_id and channel_id headers come from the app's configuration, not from the params.
        assertEquals("1001", request.getHeader("app_id"));
        assertEquals("yyb", request.getHeader("channel_id"));
        assertOk(next());
    }

    @Test
    public void postSendsFormBodyAndExtraHeaders() throws Exception {
        server.answer("/login", OK);

        client.post(server.url() + "/login", map("uid", "a b", "ext", null), map("X-Sign", "s1"), callback);

        RecordedRequest request = server.take("/login");
        assertEquals("POST /login HTTP/1.1", request.getRequestLine());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // Unlike the query string, the form body encodes a space as %20; a null value becomes
        // "ext=".
        assertEquals("uid=a%20b&ext=", request.getBody().readUtf8());
        assertEquals("s1", request.getHeader("X-Sign"));
        assertOk(next());
    }

    @Test
    public void postJsonSendsJsonBody() throws Exception {
        server.answer("/json", OK);

        client.postJson(server.url() + "/json", "{\"k\":\"值\"}", map("X-Sign", "s2"), callback);

        RecordedRequest request = server.take("/json");
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("{\"k\":\"值\"}", request.getBody().readUtf8());
        assertEquals("s2", request.getHeader("X-Sign"));
        assertOk(next());
    }

    @Test
    public void syncPostReturnsParsedResponse() {
        server.answer("/sync", OK);

        // syncPost blocks and returns the parsed answer on the calling thread, with no callback.
        ResponseData data = client.syncPost(server.url() + "/sync", map("order_id", "o-1"), map("X-Sign", "s3"));

        RecordedRequest request = server.take("/sync");
        assertEquals("order_id=o-1", request.getBody().readUtf8());
        assertEquals("s3", request.getHeader("X-Sign"));
        assertOk(data);
    }

    @Test
    public void uploadFileSendsMultipartWithFileAndParams() throws Exception {
        server.answer("/upload", OK);

        client.uploadFile(server.url() + "/upload", "image", "shot.png", "image/png", "PNG".getBytes(),
                map("uid", "u1"), map("X-Sign", "s4"), callback);

        RecordedRequest request = server.take("/upload");
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertEquals("s4", request.getHeader("X-Sign"));
        String body = request.getBody().readUtf8();
        // Each multipart part carries its own Content-Length; the file part also names the field,
        // the file name and the given media type.
        assertTrue(body, body.contains("name=\"uid\"\r\nContent-Length: 2\r\n\r\nu1\r\n"));
        assertTrue(body, body.contains("name=\"image\"; filename=\"shot.png\"\r\nContent-Type: image/png\r\n"
                + "Content-Length: 3\r\n\r\nPNG\r\n"));
        assertOk(next());
    }

    @Test
    public void unreachableServerFailsEveryCall() throws Exception {
        MockWebServer down = new MockWebServer();
        down.start();
        String url = down.url("/x").toString();
        // Starting and then stopping the server yields a URL whose port has no listener, so every
        // call fails to connect.
        down.shutdown();

        client.get(context, url, map(), callback);
        assertEquals(FAILED, next());
        // Null extra headers are accepted by post, postJson and uploadFile.
        client.post(url, map(), null, callback);
        assertEquals(FAILED, next());
        client.postJson(url, "{}", null, callback);
        assertEquals(FAILED, next());
        ResponseData sync = client.syncPost(url, map(), null);
        // A connection failure in syncPost yields code -1 and msg "request fail" with empty data,
        // rather than an exception.
        assertEquals("-1 request fail ", text(sync));
        client.uploadFile(url, "f", "f.txt", null, new byte[1], null, null, callback);
        String upload = (String) next();
        // Upload reports a connection failure as code 0 with the connection error text, which
        // names the port, instead of 40000.
        assertTrue(upload, upload.startsWith("fail 0 ") && upload.contains(":" + down.getPort()));
    }

    @Test
    public void emptyBodyFailsWhileRefusalsAndNonJsonReachOnSuccess() throws Exception {
        server.answer("/empty", "").answer("/html", "<p>")
                .answer("/refused", "{\"code\":1001,\"msg\":\"uid is empty\"}");
        String empty = server.url() + "/empty";

        client.get(context, empty, map(), callback);
        assertEquals(FAILED, next());
        client.post(empty, map(), null, callback);
        assertEquals(FAILED, next());
        client.postJson(empty, "{}", null, callback);
        assertEquals(FAILED, next());
        ResponseData sync = client.syncPost(empty, map(), null);
        // An empty body counts as a failure on every path; syncPost reports it as -1 "Server
        // request failed".
        assertEquals("-1 Server request failed ", text(sync));
        client.uploadFile(empty, "f", "f.txt", null, new byte[1], null, null, callback);
        assertEquals("fail 0 Server request failed", next());

        client.postJson(server.url() + "/refused", "{}", null, callback);
        // A refusal with a non-zero code still reaches onSuccess, carrying the server's code and
        // msg, so callers must check the code themselves.
        assertEquals("1001 uid is empty ", text((ResponseData) next()));
        ResponseData html = client.syncPost(server.url() + "/html", map(), null);
        // A body that is not JSON is returned with code -1 and the raw text kept in getBody.
        assertEquals(-1 + " <p>", html.getCode() + " " + html.getBody());
    }

    @Test
    public void bodyCutOffMidwayFailsGetAndPost() throws Exception {
        MockWebServer cut = new MockWebServer();
        for (int i = 0; i < 2; i++) {
            // One response is enqueued for each of the two calls; each response drops the
            // connection partway through the body, so reading it fails.
            cut.enqueue(new MockResponse().setBody(OK).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        }
        cut.start();

        client.get(context, cut.url("/get").toString(), map(), callback);
        assertEquals(FAILED, next());
        client.post(cut.url("/post").toString(), map(), null, callback);
        assertEquals(FAILED, next());
        cut.shutdown();
    }

    @Test
    public void uploadHttpErrorReportsStatusAndReason() throws Exception {
        MockWebServer plain = new MockWebServer();
        // Upload passes an HTTP error status on: onFail gets the status code and reason phrase,
        // here 413 and "Payload Too Large".
        plain.enqueue(new MockResponse().setStatus("HTTP/1.1 413 Payload Too Large").setBody(OK));
        plain.start();

        client.uploadFile(plain.url("/upload").toString(), "f", "f.txt", null, new byte[1], null, null, callback);

        assertEquals("fail 413 Payload Too Large", next());
        plain.shutdown();
    }
}
