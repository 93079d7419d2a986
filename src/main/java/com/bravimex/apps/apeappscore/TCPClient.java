/*
 * Wraps one TCP connection as a line-based event source with a queued sender. send() only
 * enqueues; start() runs clientLoop on the executor thread, which starts a sender thread draining
 * the queue and then reads lines itself, reporting each as a "message" event. However the loop
 * ends, it marks the socket bad and reports "disconnect". stop() interrupts the loop, closes the
 * socket to unblock reading, and detaches the listener.
 */
package com.bravimex.apps.apeappscore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPClient {

    private Socket socket;
    private TCPClientListener listener;
    private String clientId;
    /**
     * Set when connecting fails in the host/port constructor, and again whenever the client loop
     * ends.
     */
    private boolean badSocket = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Unbounded, so offer() never rejects; messages sent before start() are written once the
     * sender thread begins.
     */
    private final LinkedBlockingQueue<String> outgoingMessages = new LinkedBlockingQueue<>();

    static public interface TCPClientListener {
        void onEvent(String dest, String eventName, JSONObject data);
    }

    public TCPClient(String host, int port, TCPClientListener tcpClientListener) {
        try {
            // On failure the socket stays null, so after start() clientLoop throws at once and
            // reports a "disconnect".
            socket = new Socket(host, port);
        } catch (Exception e) {
            e.printStackTrace();
            badSocket = true;
        }
        listener = tcpClientListener;
        clientId = createUUID();
    }

    public TCPClient(Socket socket, TCPClientListener tcpClientListener) {
        this.socket = socket;
        clientId = createUUID();
        listener = tcpClientListener;
    }

    static public String createUUID() {
        return UUID.randomUUID().toString();
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isBadSocket() {
        return badSocket;
    }

    public void send(String msg) {
        outgoingMessages.offer(msg);
    }

    public void stop() {
        // Shutdown the executor immediately
        executor.shutdownNow();
        
        try {
            // Close the socket if it exists
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        listener = null;
    }

    public void start() {
        executor.submit(this::clientLoop);
    }

    private void clientLoop() {
        // Try-with-resources closes the socket and both streams when reading stops. The writer
        // flushes on each println, so every message leaves right away as one line.
        try (Socket s = socket;
                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())),
                        true);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()))) {

            // Create sending thread
            Thread sender = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Blocks until a message is queued; the interrupt from the reader's
                        // finally block ends the wait and the thread.
                        String message = outgoingMessages.take();
                        writer.println(message);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            sender.start();

            try {
                // Read incoming messages on current thread
                String line;
                // readLine returns null when the peer closes, ending the loop normally; each line
                // is sent as data {"id": clientId, "data": line}.
                while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                    JSONObject d = new JSONObject();
                    d.put("id", clientId);
                    d.put("data", line);
                    // Read once into a local so a stop() that nulls the field between the check
                    // and the call cannot cause a NullPointerException.
                    TCPClientListener currentListener = this.listener;
                    if (currentListener != null) {
                        currentListener.onEvent(clientId, "message", d);
                    }
                }
            } finally {
                // Clean up, also when a reset or stop() makes the read throw
                sender.interrupt();
            }

        } catch (Exception e) {
            // A shut-down executor means stop() caused the failure, so it is not logged as an
            // error.
            if (!executor.isShutdown()) {
                Log.e("TCPClient", "Client loop error for " + this.clientId, e);
            }
        } finally {
            // The connection is gone whichever way the loop ended
            badSocket = true;
            TCPClientListener currentListener = this.listener;
            if (currentListener != null) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("id", clientId);
                    currentListener.onEvent(clientId, "disconnect", d);
                } catch (JSONException disconnectError) {
                }
            }
        }
    }
}
