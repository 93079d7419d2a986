/*
 * Runs a listening socket on a background thread and turns each accepted connection into a started
 * TCPClient, kept in a map by client id. All clients share one listener that forwards their events
 * to the server listener with the server id as destination, and drops a client from the map on its
 * "disconnect". sendMessage() routes to one client by id or to all of them. stop() clears the
 * running flag before closing the listening socket, so the resulting accept failure is not
 * reported as a disconnect.
 */
package com.bravimex.apps.apeappscore;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TCPServer {
    private TCPServerThread server;
    private int ourPort;
    private TCPServerListener listener;
    private String serverID = null;

    public class TCPServerThread extends Thread {
        private ServerSocket serverSocket = null;
        private ConcurrentHashMap<String, TCPClient> connections = new ConcurrentHashMap<>();
        /**
         * Volatile because stop() and isRunning() use it from other threads; it only becomes true
         * once run() begins, so isRunning() may still be false right after start().
         */
        private volatile boolean running = false;
        private int socketPort = 0;
        private final TCPClient.TCPClientListener clientListener = new TCPClient.TCPClientListener() {
            @Override
            public void onEvent(String clientId, String event, JSONObject data) {
                if (socketListener != null) {               
                    socketListener.onEvent(TCPServer.this.serverID, event, data);
                }

                 // Removing on "disconnect" keeps later sendMessage calls from queuing text for a
                 // client whose loop has ended.
                 if(clientId != null && event.equals("disconnect"))
                 {
                    connections.remove(clientId);
                 }
            }
        };
        private TCPServerListener socketListener;

        public TCPServerThread(int port, TCPServerListener listener) {
            socketListener = listener;
            socketPort = port;
        }

        public void run() {
            running = true;
            try {
                serverSocket = new ServerSocket(socketPort);
                
                while (running) {
                    Socket clientSocket = serverSocket.accept();
                    // The client starts once it is in connections and "connect" is sent, so its
                    // "message" and "disconnect" events come after those.
                    TCPClient client = new TCPClient(clientSocket, clientListener);
                    String clientId = client.getClientId();
                    connections.put(clientId, client);
                    JSONObject d = new JSONObject();
                    d.put("id", clientId);
                    socketListener.onEvent(TCPServer.this.serverID, "connect", d);
                    client.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Unless stop() ended it: the port could not be had, or accepting failed
                if (running) {
                    running = false;
                    try {
                        JSONObject d = new JSONObject();
                        d.put("id", TCPServer.this.serverID);
                        socketListener.onEvent(TCPServer.this.serverID, "disconnect", d);
                    } catch (Exception notSent) {
                        notSent.printStackTrace();
                    }
                }
            }
        }

        /**
         * A null id broadcasts to every connected client, and an unknown id is ignored. Iterating
         * a ConcurrentHashMap does not throw if a client is removed mid-broadcast.
         */
        public void sendMessage(String msg, String id) {
            if (id != null) {
                TCPClient c = connections.get(id);
                if (c != null) {
                    c.send(msg);
                }
            } else {
                Iterator<TCPClient> connectionsIterator = connections.values().iterator();
                while (connectionsIterator.hasNext()) {
                    TCPClient c = connectionsIterator.next();
                    c.send(msg);
                }
            }
        }

    }

    static public interface TCPServerListener {
        void onEvent(String dest, String eventName, JSONObject data);
    }

    public TCPServer(int port, TCPServerListener listener) {
        ourPort = port;
        this.listener = listener;
        // A fresh random id per server; it is the dest of every event the listener receives, while
        // the client's own id travels in data.id.
        serverID = UUID.randomUUID().toString();
    }

    public String getServerID() {
        return serverID;
    }

    public void start() {
        server = new TCPServerThread(ourPort, listener);
        server.start();
    }

    public void stop() {
        // Cleared before closing so run() treats the failing accept() as a requested stop and
        // sends no "disconnect".
        server.running = false;
        try {
            server.serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listener = null;
    }

    public boolean isRunning() {
        return server.running;
    }

    public void sendMessage(String msg, String id) {
        server.sendMessage(msg, id);
    }
}
