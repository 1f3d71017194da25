/*
 * Tests the request helper and the connection class against a local server whose echo/ script
 * replies with whatever JSON the request's "reply" field holds, so each case picks its own reply.
 * requestWithRetry is checked for the result code it derives from each reply shape, for HTTP
 * errors, for retries and for full urls. WebCom is checked for status, headers, body text, UTF-8
 * encoding and an unreachable server. A new server on a free port is made before each test and
 * stopped after it, and server.received gives the bodies it got for a script.
 */
package app.location;

import static org.junit.Assert.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.data.WebResponse;
import appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web layer's rules, against a server that answers "echo/" with the reply the request asks for */
@RunWith(RobolectricTestRunner.class)
public class WebHelpersTest {
    /**
     * Replaced before every test, so request counts start at zero in each test.
     */
    AppServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.url() then gives the address to use.
        server = new AppServer(0) {
            @Override
            protected synchronized JsonElement answer(String script, JsonObject body) {
                // The base answer is still worked out for every script, but for echo/ it is thrown
                // away in favour of the parsed reply field.
                JsonElement reply = super.answer(script, body);
                return script.equals("echo/") ? JsonParser.parseString(body.get("reply").getAsString()) : reply;
            }
        };
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Posts to echo/ with up to 3 attempts; the reply text uses single quotes, which JsonParser
     * accepts leniently.
     */
    private WebResponse echo(String reply) throws Exception {
        return WebHelpers.requestWithRetry("POST", server.url(), "echo/", new JSONObject().put("reply", reply).toString(), 3);
    }

    @Test
    public void requestWithRetryCodes() throws Exception {
        // A successful summary with data gives the summary's code and the data as a JSONObject.
        WebResponse ok = echo("{'summary':{'success':true,'code':1,'message':'ok'},'data':{'a':5}}");
        assertEquals(1, ok.getCode());
        assertEquals(5, ((JSONObject) ok.getData()).getInt("a"));

        // An unsuccessful summary still passes its own code through.
        assertEquals(801, echo("{'summary':{'success':false,'code':801,'message':'none'}}").getCode());
        // Success with no data gives -4, and a reply with no summary at all gives -3.
        assertEquals(-4, echo("{'summary':{'success':true,'code':1,'message':'ok'}}").getCode());
        assertEquals(-3, echo("{'text':'no summary'}").getCode());

        // A script the server doesn't know gives -2, with the HTTP status kept apart.
        WebResponse missing = WebHelpers.requestWithRetry("POST", server.url(), "missing/", "{}", 3);
        assertEquals(-2, missing.getCode());
        assertEquals(404, missing.getHttpResponseCode());

        // A summary without its message throws in every attempt
        assertEquals(-5, echo("{'summary':{'success':true}}").getCode());
        // Four echo replies above took one attempt each, and the summary without a message took
        // all 3 attempts: 4 + 3 = 7.
        assertEquals(4 + 3, server.received("echo/").size());

        // A full url is used as it is
        assertEquals(-4, WebHelpers.requestWithRetry("POST", "https://nowhere.example", server.url() + "/echo/",
                new JSONObject().put("reply", "{'summary':{'success':true,'code':1,'message':'ok'}}").toString(), 3).getCode());
    }

    @Test
    public void webComStatusHeadersBodiesAndFailures() throws Exception {
        // WebCom is used directly here, so the url is the full script address.
        WebCom ok = new WebCom();
        assertEquals("{\"text\":\"hello\"}", ok.sendRequest("POST", server.url() + "/echo/", "{\"reply\":\"{'text':'hello'}\"}"));
        assertEquals(200, ok.getStatusCode());
        // Header names are looked up as the server sent them, here "Content-type".
        assertEquals("application/json", ok.getHeaders().get("Content-type").get(0));

        WebCom missing = new WebCom();
        // An HTTP error gives null as the body but keeps the real status.
        assertNull(missing.sendRequest("POST", server.url() + "/missing/", "{}"));
        assertEquals(404, missing.getStatusCode());

        // A body of exactly 44 bytes is a reply like any other
        assertEquals("{\"text\":\"" + "x".repeat(33) + "\"}",
                new WebCom().sendRequest("POST", server.url() + "/echo/", "{\"reply\":\"{'text':'" + "x".repeat(33) + "'}\"}"));

        // The body goes out as UTF-8
        new WebCom().sendRequest("POST", server.url() + "/echo/", "{\"reply\":\"{}\",\"name\":\"Zo\u00eb\"}");
        // Index 2 is the third echo/ body of this test: hello, the 44-byte reply, then this one;
        // the name reads back intact only if it left as UTF-8.
        assertEquals("Zo\u00eb", server.received("echo/").get(2).get("name").getAsString());

        // With the server stopped, the connection itself fails.
        server.stop();
        WebCom down = new WebCom();
        // A failed connection gives an empty string, not null as for a 404, and status -1.
        assertEquals("", down.sendRequest("POST", server.url() + "/echo/", "{}"));
        assertEquals(-1, down.getStatusCode());
        // A request that can't reach the server is tried again
        assertEquals(-5, WebHelpers.requestWithRetry("POST", server.url(), "echo/", "{}", 3).getCode());
    }
}
