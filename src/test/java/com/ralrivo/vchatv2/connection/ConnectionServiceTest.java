package com.ralrivo.vchatv2.connection;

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

    @Test
    public void statusIsBroadcastOnConnectAndWhenTheConnectionCloses() throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("com.ralrivo.vchat.status"));
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        prefs.setDomainConnect("127.0.0.1");
        prefs.setDataQuery("user_id=7&token=" + prefs.getToken());
        prefs.setDataJoin(account.room);
        final ConnectionService.ConnectionBinder binder = bindConnectionService();
        binder.connect();
        waitFor(() -> binder.isConnected() && statuses.contains(ConnectionHandler.STATUS_CONNECTED));
        ConnectionService.socket.disconnect();
        waitFor(() -> statuses.contains(ConnectionHandler.STATUS_DISCONNECT));
        binder.disconnect();

        prefs.setDataQuery("user_id=7&token=revoked");
        binder.connect();
        waitFor(() -> statuses.contains(ConnectionHandler.STATUS_CONNECTION_ERROR));
        binder.disconnect();
    }
}
