/*
 * Drives a real HTTP round trip under Robolectric: a loopback HttpServer records the "token"
 * header it receives and answers 401, while an OkHttp client with TokenInterceptor calls it.
 * Header capture, the 401 code and the started activity are checked after the server stops.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.http.TokenInterceptor;
import com.dalbevik.patrol.ui.activity.ReLoginTipActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved token goes out in the "token" header; a 401 answer opens the re-login tip. */
@RunWith(RobolectricTestRunner.class)
public class TokenInterceptorTest {

    @Test
    public void tokenSentAnd401AsksToLogInAgain() throws Exception {
        AtomicReference<String> sent = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's thread, so the AtomicReference hands the header to
            // the test thread.
            sent.set(exchange.getRequestHeaders().getFirst("token"));
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            // The token must be saved before the call for the interceptor to add it.
            SharedPrefs.putString("user_token", "tok-123");
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new TokenInterceptor()).build();
            Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/app/v11/user/info").build();
            try (Response response = client.newCall(request).execute()) {
                assertEquals(401, response.code());
            }
        } finally {
            // In finally, so a failed call does not leave the server running.
            server.stop(0);
        }
        assertEquals("tok-123", sent.get());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReLoginTipActivity.class.getName(), next.getComponent().getClassName());
    }
}
