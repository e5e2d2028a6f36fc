package com.ralrivo.vchatv2.connection;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrivo.vchatv2.AppTest;
import com.utils.PreferenceHelper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConnectionServiceTest extends AppTest {

    private Set<Integer> statuses() {
        Set<Integer> statuses = new HashSet<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.ralrivo.vchat.status")) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }
        return statuses;
    }

    @Test
    public void statusIsBroadcastOnConnectAndWhenTheConnectionCloses() throws Exception {
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        prefs.setDomainConnect("127.0.0.1");
        prefs.setDataQuery("user_id=7&token=" + prefs.getToken());
        prefs.setDataJoin(account.room);
        final ConnectionService.ConnectionBinder binder = bindConnectionService();
        binder.connect();
        waitFor(() -> binder.isConnected() && statuses().contains(ConnectionHandler.STATUS_CONNECTED));
        ConnectionService.socket.disconnect();
        waitFor(() -> statuses().contains(ConnectionHandler.STATUS_DISCONNECT));
        binder.disconnect();

        prefs.setDataQuery("user_id=7&token=revoked");
        binder.connect();
        waitFor(() -> statuses().contains(ConnectionHandler.STATUS_CONNECTION_ERROR));
        binder.disconnect();
    }
}
