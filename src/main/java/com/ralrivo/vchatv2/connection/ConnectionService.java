/*
 * Bound service that owns one static Socket.IO client and drives it through a one-thread executor.
 * Callers bind with bind(), then use the returned ConnectionBinder: connect builds a
 * ConnectionThread from stored domain, query and join data, and disconnect queues a
 * DisconnectionThread, so both run one at a time in the order they were submitted. Socket events
 * go to ConnectionHandler: "chat" and "supplier" payloads are stored, while connect, reconnect,
 * disconnect, error and timeout events become status broadcasts. On each connect the client emits
 * "join" with the stored join data.
 */
package com.ralrivo.vchatv2.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.utils.PreferenceHelper;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class ConnectionService extends Service {
    private static final String TAG = ConnectionService.class.getSimpleName();
    /**
     * Static, so it is shared by the listeners and the binder. It is replaced only in
     * ConnectionThread.run and cleared only in DisconnectionThread, while isConnected reads it
     * from the caller's thread.
     */
    static Socket socket;
    /**
     * Created on the first connect; its single thread makes connect and disconnect tasks run in
     * order.
     */
    private ExecutorService executor;
    private Binder binder = new ConnectionBinder();

    public static void bind(Context context, ServiceConnection connection) {
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while bound.
        context.bindService(new Intent(context, ConnectionService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    interface IConnectionBinder {
        void connect();

        void disconnect();

        boolean isConnected();
    }

    public class ConnectionBinder extends Binder implements IConnectionBinder {

        @Override
        public void connect() {
            PreferenceHelper sPref = new PreferenceHelper(ConnectionService.this);

            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
            // Preferences are read at each call, so a changed domain or join data takes effect on
            // the next connect.
            executor.submit(new ConnectionThread(sPref.getDomainConnect(), sPref.getDataQuery(), sPref.getDataJoin()));
        }

        @Override
        public void disconnect() {
            // Queued behind any pending connect task on the same thread.
            executor.submit(new DisconnectionThread());
        }

        @Override
        public boolean isConnected() {
            return socket != null && socket.connected();
        }
    }

    class ConnectionThread implements Runnable {
        String domain, data_query, data_join;
        IO.Options options;

        /**
         * Copies the host, the port (-1 when the URI has none), the raw query, and a secure flag
         * set for https or wss schemes into the options.
         */
        private IO.Options fromURI(URI uri, IO.Options opts) {
            if (opts == null)
                opts = new IO.Options();
            opts.host = uri.getHost();
            opts.secure = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
            opts.port = uri.getPort();

            String query = uri.getRawQuery();
            if (query != null) {
                opts.query = query;
            }
            return opts;
        }

        public ConnectionThread(String domain, String data_query, String data_join) {
            Log.i("ConnectionThread", "data query: " + data_query);
            Log.i("ConnectionThread", "data join: " + data_join);
            Log.i("ConnectionThread", "domain: " + domain);

            this.data_query = data_query;
            if (!StringUtils.startsWith(domain, "http")) {
                domain = "http://" + domain;
            }
            if (!StringUtils.endsWith(domain, "8080")) {
                domain = String.format("%s:8080", domain);
            }

            String uri = domain + "?" + data_query;
            Log.i("ConnectionThread", "uri: " + uri);
            this.data_join = data_join;
            this.domain = domain;
            // URI.create throws IllegalArgumentException on a malformed address, and this happens
            // inside connect on the caller's thread.
            options = fromURI(URI.create(uri), null);
            // forceNew gives each attempt its own manager; reconnection is on; the connect timeout
            // is 30000 ms.
            options.forceNew = true;
            options.reconnection = true;
            options.timeout = 30000; //30 seconds
        }

        @Override
        public void run() {
            // An already connected socket is left as is, and no status is broadcast.
            if (socket != null && socket.connected()
                    ) {
                return;
            }

            try {
                ConnectionHandler.handleStatus(ConnectionHandler.STATUS_CONNECTING, ConnectionService.this);

                String tempDomain;
                // The constructor has already normalized domain, so these checks leave it
                // unchanged.
                if (StringUtils.startsWith(domain, "http")) {
                    tempDomain = domain;
                } else {
                    tempDomain = "http://" + domain;
                }
                if (!StringUtils.endsWith(tempDomain, "8080")) {
                    tempDomain = String.format("%s:8080", tempDomain);
                }

                Log.i("ConnectionThread", "new domain: " + tempDomain);

                if (socket != null) {
                    // Runs inline because this task is already on the executor thread. It detaches
                    // and closes a socket that is not connected, for example one still retrying,
                    // before it is replaced.
                    new DisconnectionThread().run();
                }
                socket = IO.socket(tempDomain, options);
                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        // Runs on every connect event, so the join data is sent again after a
                        // reconnect.
                        socket.emit("join", data_join);
                        Log.i("ConnectionThread", "----> Connected");
                        ConnectionHandler.handleStatus(ConnectionHandler.STATUS_CONNECTED, ConnectionService.this);
                    }
                }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        Log.i("ConnectionThread", "----> Connecting");
                        ConnectionHandler.handleStatus(ConnectionHandler.STATUS_CONNECTING, ConnectionService.this);
                    }
                }).on("chat", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        // Listeners run on the socket's own event thread, not the executor;
                        // args[0] holds the payload, which the handler parses again from text.
                        String data = args[0].toString();
                        Log.i("ConnectionThread", "----> Chat " + data);

                        ConnectionHandler.onChat(ConnectionService.this, data, false);
                    }
                }).on("supplier", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        String data = args[0].toString();
                        Log.i("ConnectionThread", "----> Supplier");

                        ConnectionHandler.onSupplier(data, ConnectionService.this);
                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        Log.i("ConnectionThread", "----> Disconnect");
                        ConnectionHandler.handleStatus(ConnectionHandler.STATUS_DISCONNECT, ConnectionService.this);
                    }
                }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        Log.i("ConnectionThread", "----> Connect error");
                        ConnectionHandler.handleStatus(ConnectionHandler.STATUS_CONNECTION_ERROR, ConnectionService.this);
                    }
                }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        Log.i("ConnectionThread", "----> Connect timeout");
                        ConnectionHandler.handleStatus(ConnectionHandler.STATUS_CONNECTION_ERROR, ConnectionService.this);
                    }
                });

                Log.e("SocketDebug", "call connect socket");
                socket.connect();

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    class DisconnectionThread implements Runnable {

        @Override
        public void run() {
            // Listeners are removed first, so this disconnect sends no STATUS_DISCONNECT
            // broadcast. The socket must be set, and clearing it makes isConnected false and the
            // next connect build a new one.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }
}
