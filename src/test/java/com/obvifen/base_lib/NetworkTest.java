/*
 * Checks network-state answers and HttpUtil requests against a real HttpServer on 127.0.0.1.
 * Shadowed connectivity and telephony state drive the type functions. The server's hit counter,
 * last-request record and latch let tests wait for and inspect requests sent in the background.
 * Hits add up across every request in one test, so the failure budget given to serve is shared by
 * successive posts.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.obvifen.lib.HttpUtil;
import com.obvifen.x3dgame.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class NetworkTest extends GameTestBase {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicReference<String> lastRequest = new AtomicReference<>();
    private final CountDownLatch served = new CountDownLatch(1);

    /** A server on this machine: the first `failures` requests get 500, later ones 200 "ok". */
    private String serve(int failures) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned base url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // With failures 3, hits 1 to 3 get 500 and hit 4 onward gets 200. The declared length
            // 2 fits both "no" and "ok".
            boolean fail = hits.incrementAndGet() <= failures;
            lastRequest.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(fail ? 500 : 200, 2);
            exchange.getResponseBody().write(fail ? "no".getBytes() : "ok".getBytes());
            exchange.close();
            // Only the first request releases served; later ones find the latch already at zero.
            served.countDown();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Sets the active network's transport, internet capability and telephony data type, then joins
     * each function's answer with single spaces.
     */
    private String network(int transport, int dataNetworkType, String... funcs) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDataNetworkType(dataNetworkType);
        StringBuilder answers = new StringBuilder();
        for (String func : funcs) {
            answers.append(call(func, "", "")).append(' ');
        }
        return answers.toString().trim();
    }

    @Test
    public void networkTypes() {
        // Granted before start(), so the telephony reads below have the phone-state permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        String[] funcs = {"GetNetWorkType", "IsWifiConnected", "Is2GConnected", "Is3GConnected", "Is4GConnected",
                "IsInternetConnected"};
        // Wi-Fi wins over an LTE data type: the type is WIFI and Is4GConnected is false. On
        // cellular, the same LTE type gives 4G.
        assertEquals("WIFI true false false false true",
                network(NetworkCapabilities.TRANSPORT_WIFI, TelephonyManager.NETWORK_TYPE_LTE, funcs));
        assertEquals("4G false false false true true",
                network(NetworkCapabilities.TRANSPORT_CELLULAR, TelephonyManager.NETWORK_TYPE_LTE, funcs));

        // With the default network inactive, the type becomes NONE and IsInternetConnected answers
        // false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        assertEquals("NONE", call("GetNetWorkType", "", ""));
        assertEquals("false", call("IsInternetConnected", "", ""));
    }

    @Test
    public void doGetRequestReachesTheServer() throws Exception {
        String base = serve(0);
        start();
        call("DoGetRequest", base + "/ping?id=7", "");
        // The test waits on served rather than on an answer. It then checks the method, the path
        // with its query, and an empty body after the trailing space.
        assertTrue(served.await(10, TimeUnit.SECONDS));
        assertEquals("GET /ping?id=7 ", lastRequest.get());
    }

    private int post(String url, AtomicReference<Object> result) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // 99 is neither -1 nor 0, so a callback that never sets the code cannot pass for a result.
        // The latch fails the test if no callback arrives within 20 seconds.
        AtomicInteger code = new AtomicInteger(99);
        // Posts k=v with a retry count of 2, so there are up to three attempts before the callback
        // reports.
        new HttpUtil().doPostRequest4Retry(url, Map.of("k", "v"), 5, 2, (c, data) -> {
            code.set(c);
            result.set(data.get("result"));
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return code.get();
    }

    @Test
    public void postRetriesUntilOkAndGivesMinusOneAfterTheLastTry() throws Exception {
        String url = serve(3) + "/report";
        AtomicReference<Object> result = new AtomicReference<>();
        // retryTimes 2: three attempts, all 500
        assertEquals(-1, post(url, result));
        assertEquals(3, hits.get());
        // The map arrives at the server form-encoded as k=v.
        assertEquals("POST /report k=v", lastRequest.get());
        // the server answers 200 now: one attempt, code 0 and the body
        assertEquals(0, post(url, result));
        assertEquals(4, hits.get());
        assertEquals("ok", result.get());
    }
}
