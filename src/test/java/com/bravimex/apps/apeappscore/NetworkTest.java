package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void cookiedFetchSendsCookieAgentHeadersAndBody() throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
                    + ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("X-One")
                    + " " + ex.getRequestHeaders().getFirst("X-Two") + " " + body);
            ex.getResponseHeaders().add("X-Reply", "yes");
            byte[] out = "first line\nsecond line".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            AppHarness app = new AppHarness();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            app.call("cookiedFetch", url, "a=1", null, "f1", "TestAgent/1", "X-One: 1::::X-Two: 2");
            app.awaitCall("javascript:externalFetchCallback('f1');");
            JSONObject response = new JSONObject((String) app.call("getFinalCookiedResponse", "f1"));
            assertEquals(200, response.getInt("code"));
            assertEquals("first line\nsecond line", new String(Base64.decode(response.getString("body"), Base64.DEFAULT), StandardCharsets.UTF_8));
            assertEquals("yes", response.getJSONObject("headers").getString("x-reply"));
            assertNull(app.call("getFinalCookiedResponse", "f1"));

            app.call("cookiedFetch", url, null, "payload", "f2", "TestAgent/1", null);
            app.awaitCall("javascript:externalFetchCallback('f2');");
            assertEquals(List.of("GET a=1 TestAgent/1 1 2 ", "POST null TestAgent/1 null null payload"), seen);

            int closedPort = freePort();
            app.call("cookiedFetch", "http://127.0.0.1:" + closedPort + "/", null, null, "f3", "TestAgent/1", null);
            app.awaitCall("javascript:externalFetchCallback('f3');");
            assertNull(app.call("getFinalCookiedResponse", "f3"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tcpClientTalksToAServer() throws Exception {
        AppHarness app = new AppHarness();
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            String id = app.call("createTCPSocket", "127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                out.println("it's \"hi\"");
                String event = app.awaitCall("onAndroidTCPClientEvent('" + id + "', 'message'");
                assertTrue(event, event.contains("\\\"data\\\":\\\"it\\'s \\\\\\\"hi"));
                app.call("sendTCPClientMessage", id, "yo");
                assertEquals("yo", in.readLine());
            }
            app.awaitCall("onAndroidTCPClientEvent('" + id + "', 'disconnect'");
            app.call("closeTCPClient", id);
        }

        String refused = app.call("createTCPSocket", "127.0.0.1", freePort());
        app.awaitCall("onAndroidTCPClientEvent('" + refused + "', 'disconnect'");

        // closing a live connection ends its sending thread too
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            String live = app.call("createTCPSocket", "127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                AppHarness.await(() -> tcpSenders() == 1, "the sending thread");
                app.call("closeTCPClient", live);
                AppHarness.await(() -> tcpSenders() == 0, "the sending thread to end");
            }
        }
    }

    private static long tcpSenders() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith("TCPClient") && f.getMethodName().contains("lambda$clientLoop"))).count();
    }

    @Test
    public void tcpServerAcceptsTalksAndCloses() throws Exception {
        AppHarness app = new AppHarness();
        int port = freePort();
        String serverId = app.call("createTCPServer", port);
        Socket client = connect(port);
        String connect = app.awaitCall("onAndroidTCPEvent('" + serverId + "', 'connect'");
        String clientId = new JSONObject(connect.split("', '")[2].replace("\\\"", "\"").replaceAll("'\\);$", "")).getString("id");

        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out.println("hello");
        assertTrue(app.awaitCall("onAndroidTCPEvent('" + serverId + "', 'message'").contains("hello"));
        app.call("sendTCPServerMessage", serverId, clientId, "to-one");
        assertEquals("to-one", in.readLine());
        app.call("sendTCPServerMessage", serverId, null, "to-all");
        assertEquals("to-all", in.readLine());
        client.close();
        app.awaitCall("onAndroidTCPEvent('" + serverId + "', 'disconnect'");

        app.call("closeTCPServer", serverId);
        AppHarness.await(() -> {
            try (Socket late = new Socket("127.0.0.1", port)) {
                return false;
            } catch (java.io.IOException refused) {
                return true;
            }
        }, "the closed server to refuse connections");

        // a port that is taken: the page is told that the server is gone
        try (ServerSocket taken = new ServerSocket(0)) {
            String busy = app.call("createTCPServer", taken.getLocalPort());
            app.awaitCall("onAndroidTCPEvent('" + busy + "', 'disconnect'");
        }
    }

    @Test
    public void scanLANFindsTheListeningHostOfThePrivateNetwork() throws Exception {
        // run-tests.sh runs the tests in a network namespace whose only non-loopback address is this one
        assertEquals("10.231.0.1", LANPortScanner.getLocalIpAddress());
        AppHarness app = new AppHarness();
        try (ServerSocket server = new ServerSocket(0)) {
            app.call("scanLAN", server.getLocalPort(), 3000, "s1");
            app.awaitCall("javascript:scanLANComplete('s1', '10.231.0.1');");
        }
        app.call("scanLAN", freePort(), 1000, "s2");
        app.awaitCall("javascript:scanLANComplete('s2', '');");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
