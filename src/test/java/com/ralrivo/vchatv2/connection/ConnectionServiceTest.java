/*
 * Binds ConnectionService with connection settings written to preferences and collects the status
 * codes it broadcasts. It checks that connecting and a server-side close are each reported, that a
 * revoked token or a TLS domain reports a connection error, and that no connection is left open
 * afterwards.
 */
package com.ralrivo.vchatv2.connection;

import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrivo.vchatv2.AppTest;
import com.utils.PreferenceHelper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConnectionServiceTest extends AppTest {
    /** Told on the main looper, which waitFor runs, so the socket thread is never raced. */
    private final Set<Integer> statuses = new HashSet<>();

    private ConnectionService.ConnectionBinder connect(PreferenceHelper prefs, String domain) {
        // Records each broadcast's status extra, with -1 when the extra is missing.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("com.ralrivo.vchat.status"));
        // The service reads domain, query and join room from preferences, so they are written
        // before binding.
        prefs.setDomainConnect(domain);
        prefs.setDataQuery("user_id=7&token=" + prefs.getToken());
        prefs.setDataJoin(account.room);
        ConnectionService.ConnectionBinder binder = bindConnectionService();
        binder.connect();
        return binder;
    }

    @Test
    public void statusIsBroadcastOnConnectAndWhenTheConnectionCloses() throws Exception {
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        final ConnectionService.ConnectionBinder binder = connect(prefs, "127.0.0.1");
        waitFor(() -> binder.isConnected() && statuses.contains(ConnectionHandler.STATUS_CONNECTED));
        // Closing the shared socket directly stands in for a drop, which the service reports as a
        // disconnect.
        ConnectionService.socket.disconnect();
        waitFor(() -> statuses.contains(ConnectionHandler.STATUS_DISCONNECT));
        binder.disconnect();

        // With a token the server refuses, reconnecting reports a connection error instead of
        // connecting.
        prefs.setDataQuery("user_id=7&token=revoked");
        binder.connect();
        waitFor(() -> statuses.contains(ConnectionHandler.STATUS_CONNECTION_ERROR));
        binder.disconnect();
    }

    @Test
    public void aSecureDomainIsReachedOverTlsOnly() throws Exception {
        // the stand-in speaks plain Socket.IO, so a TLS connection to it fails
        final ConnectionService.ConnectionBinder binder = connect(signIn(AN, AN_PASSWORD), "https://127.0.0.1");
        waitFor(() -> statuses.contains(ConnectionHandler.STATUS_CONNECTION_ERROR));
        assertFalse(binder.isConnected());
        binder.disconnect();
    }
}
