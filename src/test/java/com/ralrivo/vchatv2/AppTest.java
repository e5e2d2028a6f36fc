/*
 * Every test class that extends this shares one ChatServer, started once from the seed file named
 * by "vchat.seed" on the port of the "vchat.server" address, the same property the app reads for
 * its service URLs. Before each test it takes the Robolectric application and installs a Picasso
 * that loads only from 127.0.0.1. Subclasses call post to act as the app or a visitor, signIn to
 * fill the stored settings, bindConnectionService to get a bound binder, layout to make list rows,
 * and waitFor to let asynchronous work finish on the main looper.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import chatserver.ChatServer;

import com.ralrivo.vchatv2.beans.MyUser;
import com.ralrivo.vchatv2.connection.ConnectionService;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.utils.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric against one chat server stand-in for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so it outlives each test class within the run.
     */
    protected static ChatServer server;
    protected static ChatServer.Account account;
    protected static final String AN = "an@shop.example", AN_PASSWORD = "an-secret";
    protected static final String BINH = "binh@shop.example", BINH_PASSWORD = "binh-secret";
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once for each subclass, so this check keeps the run to a single
        // server.
        if (server == null) {
            server = new ChatServer(new File(System.getProperty("vchat.seed")));
            server.start(new URL(System.getProperty("vchat.server")).getPort());
            // The first seeded account; tests that change its fields must put them back.
            account = server.data.accounts.get(0);
        }
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // setSingletonInstance works once per process; later tests get IllegalStateException,
        // which is caught below, and keep the first instance.
        try {
            // images load from the stand-in only: this machine reaches no other host
            Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    if (!"127.0.0.1".equals(uri.getHost())) {
                        throw new IOException("not loaded here: " + uri.getHost());
                    }
                    // Reads the image straight from the URL; -1 marks the length as unknown.
                    return new Response(new URL(uri.toString()).openStream(), false, -1);
                }

                @Override
                public void shutdown() {
                }
            }).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /** A call to the stand-in, as the app or a visitor makes it. */
    protected static JSONObject post(String name, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Only values are URL-encoded, as UTF-8: "email" with "a b@c" gives "email=a+b%40c".
            // Keys must already be form-safe, and keyValues must have an even length.
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // The same address shape as HttpAsyncClientHelper.getServiceUrl, but without its default
        // base.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("vchat.server") + "service/" + name + ".php").openConnection();
        // Writing a body turns the request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // \A matches only at the start of input, so the single token is the whole body; a
            // non-2xx reply throws from getInputStream instead.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Stores what sign-in and the home screen's config call store. */
    protected PreferenceHelper signIn(String email, String password) throws Exception {
        // Signs in over HTTP rather than through the login screen, then stores the token and user
        // as LoginActivity does.
        JSONObject login = post("login", "email", email, "password", password);
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.setToken(login.getString("token"));
        prefs.setMUser(MyUser.parse(login.getJSONObject("user")));
        // Admin id and hash setting are copied straight from the seeded account.
        prefs.setAdminId(account.admin_id);
        prefs.setHashSetting(account.hash_setting);
        return prefs;
    }

    /** Binds the connection service the way the host does, so the app's binder is a real one. */
    protected ConnectionService.ConnectionBinder bindConnectionService() {
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        // Tells Robolectric which binder a bind to ConnectionService delivers.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), service.onBind(null));
        ConnectionService.bind(app, MyApplication.getServiceConnection());
        // Running the main looper delivers onServiceConnected, so the binder is set before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return MyApplication.getConnectionBinder();
    }

    /** Measures and lays out a list so that its rows are made. */
    protected static void layout(View view) {
        // EXACTLY specs fix the size at 1080x1920; an unmeasured ListView makes no rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Checked only while the condition is false, so a condition that already holds never
            // times out.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short pause lets work on other threads progress before the next idle.
            Thread.sleep(10);
        }
    }
}
