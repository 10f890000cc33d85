/*
 * Checks the HTTP helper's builders and calls against a local MockWebServer that is started before
 * and shut down after each test. Each test enqueues its responses first and makes the calls. It
 * then reads the requests back in arrival order with takeRequest to check method, URL, headers and
 * body. Robolectric with a plain Application provides the Looper the callbacks are posted to.
 */
package com.pelvelio.zingmsg.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvelio.zingmsg.http.builder.PostFormBuilder;
import com.pelvelio.zingmsg.http.callback.StringCallback;
import com.pelvelio.zingmsg.http.request.RequestCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates one instance per test method, so each test gets its own server, port and
     * response queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        // An absolute URL on the mock server for the given path.
        return server.url(path).toString();
    }

    @Test
    public void getSendsParamsAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // A raw Map, so an Integer can sit beside strings; it must still reach the query as the
        // text "5".
        Map params = new HashMap();
        // The space checks encoding. queryParameter decodes, so equality means the value survived
        // the trip.
        params.put("ver", "1 2");
        params.put("n", 5); // JSON maps from the page carry numbers
        Map<String, String> headers = new HashMap<>();
        headers.put("referer", "r");
        Response res = OkHttpUtils.get().url(url("/v")).params(params).headers(headers)
                .buildNoAuth().execute();
        assertEquals("ok", res.body().string());
        RecordedRequest req = server.takeRequest();
        assertEquals("GET", req.getMethod());
        assertEquals("1 2", req.getRequestUrl().queryParameter("ver"));
        assertEquals("5", req.getRequestUrl().queryParameter("n"));
        assertEquals("r", req.getHeader("referer"));
        // buildNoAuth must leave out the Authorization header entirely.
        assertNull(req.getHeader("Authorization"));
    }

    @Test
    public void postFormWithFileAndPostString() throws Exception {
        // Three responses for the three requests below, served in order.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        File log = tmp.newFile("a.log");
        Files.write(log.toPath(), "line1".getBytes(StandardCharsets.UTF_8));
        Map<String, String> params = new HashMap<>();
        params.put("isApp", "true");

        PostFormBuilder temp = OkHttpUtils.post().addFile("files", "a.log", log);
        // url returns a wider builder type, so the cast is needed to reach the form builder's
        // params.
        temp = (PostFormBuilder) temp.url(url("/log"));
        RequestCall call = temp.params(params).build();
        // Appended after build but before execute. The body must hold "line1" and not "line2", so
        // the file content sent is what it was at build time.
        Files.write(log.toPath(), "line2".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND); // logged meanwhile
        call.execute().close();
        RecordedRequest multi = server.takeRequest();
        assertTrue(multi.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = multi.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"files\"; filename=\"a.log\"") && body.contains("line1") && !body.contains("line2"));
        assertTrue(body, body.contains("name=\"isApp\"") && body.contains("true"));

        // Without files the same params go as a URL-encoded body, exactly "isApp=true".
        OkHttpUtils.post().url(url("/form")).params(params).build().execute().close();
        assertEquals("isApp=true", server.takeRequest().getBody().readUtf8());

        OkHttpUtils.postString().url(url("/json")).mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content("{\"msg\":\"m\"}").build().execute().close();
        RecordedRequest json = server.takeRequest();
        assertEquals("POST", json.getMethod());
        assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"));
        assertEquals("{\"msg\":\"m\"}", json.getBody().readUtf8());
    }

    /**
     * Enqueues one answer and runs the call asynchronously. It then polls up to 500 times at 10
     * ms, about 5 s, idling the main looper each time so posted callbacks run. It stops once
     * "after" is recorded.
     */
    private List<String> run(MockResponse answer) throws Exception {
        server.enqueue(answer);
        final List<String> events = new ArrayList<>();
        OkHttpUtils.get().url(url("/cb")).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                events.add("before");
            }

            @Override
            public void onAfter(int id) {
                events.add("after");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                events.add("error");
            }

            @Override
            public void onResponse(String response, int id) {
                // Records the body and whether the callback ran on the main looper.
                events.add("response " + response + " main " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        for (int i = 0; i < 500 && !events.contains("after"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void callbackGetsResultOrErrorOnMainLooper() throws Exception {
        // A success must give before, then response on the main looper, then after.
        assertEquals("[before, response hi main true, after]", run(new MockResponse().setBody("hi")).toString());
        // A 500 status goes to onError instead of onResponse, and onAfter still follows.
        assertEquals("[before, error, after]", run(new MockResponse().setResponseCode(500).setBody("x")).toString());
    }

    @Test
    public void executeToFileWritesBodyOrReturnsNull() throws Exception {
        server.enqueue(new MockResponse().setBody("zipdata"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // The "diff" directory does not exist yet, so executeToFile has to create it.
        String dir = new File(tmp.getRoot(), "diff").getPath();
        File file = OkHttpUtils.get().url(url("/p.zip")).build().executeToFile(dir, "zingmsg.diff");
        // The returned file is the one named by the directory and name given.
        assertEquals(new File(dir, "zingmsg.diff"), file);
        assertEquals("zipdata", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A 404 yields null instead of a file.
        assertNull(OkHttpUtils.get().url(url("/none.zip")).build().executeToFile(dir, "x.diff"));
    }
}
