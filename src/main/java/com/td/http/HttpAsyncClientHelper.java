/*
 * Each public method turns its arguments into an alternating list of form keys and values and
 * passes it to post, which builds a RequestParams, resolves the address with getServiceUrl and
 * sends a POST on this helper's own client. The reply goes to the one handler given at
 * construction, so every call made through one helper reports to the same callbacks; the login
 * screen makes a new helper for each request. Nothing is returned: results arrive only through the
 * handler.
 */
package com.td.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * One method a call of the chat server; each posts its form to {@code <base>service/<name>.php}
 * and hands the answer to the handler given at construction.
 */
public class HttpAsyncClientHelper {
    /**
     * The server's base address, overridden by the system property "vchat.server".
     */
    public static final String DEFAULT_SERVER = "https://chatservice.example/";

    /**
     * A client for each helper: loopj keeps one HttpContext per client, and requests running at
     * once on one client read each other's connection from it.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Receives the outcome of every request sent through this helper, in whatever order the
     * replies arrive.
     */
    private MyJSONObjectHttpResponseHandler handler;

    public HttpAsyncClientHelper(MyJSONObjectHttpResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * Reads the property on each call, so setting it at run time redirects later requests; for
     * name "login" the result is the base followed by "service/login.php".
     */
    public static String getServiceUrl(String name) {
        return System.getProperty("vchat.server", DEFAULT_SERVER) + "service/" + name + ".php";
    }

    private void post(String name, Object... keyValues) {
        RequestParams params = new RequestParams();
        // keyValues must alternate a String key and its value: an odd length throws
        // ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            // Every value is sent as text through String.valueOf: admin_id 7 becomes "7", and a
            // null value becomes "null".
            params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        client.post(getServiceUrl(name), params, handler);
    }

    public void login(String email, String password) {
        // Sends the two fields to service/login.php.
        post("login", "email", email, "password", password);
    }

    public void get_recent_chat(String user_id, String token) {
        post("get_recent_chat", "user_id", user_id, "token", token);
    }

    public void getChatHistory(int admin_id, String hash, String user_id) {
        post("get_chat_history", "admin_id", admin_id, "hash", hash, "user_id", user_id);
    }

    public void getUserInfoSync(int admin_id, int user_id, String hash) {
        post("get_user_info", "admin_id", admin_id, "user_id", user_id, "hash", hash);
    }

    public void get_hash(int admin_id, int sso_id, String hash) {
        post("get_hash", "admin_id", admin_id, "sso_id", sso_id, "hash", hash);
    }

    public void get_history_chat(int admin_id, int sso_id, String hash) {
        post("get_history_chat", "admin_id", admin_id, "sso_id", sso_id, "hash", hash);
    }

    public void send_msg(int admin_id, int sso_id, String admin_name, String customer_name, int is_file,
                         String msg, String link, String hash, String support_id, String support_name,
                         String support_image, int vgc_rand, int from_admin, int time) {
        // Fourteen fields, posted in the order of the parameters.
        post("send_msg", "admin_id", admin_id, "sso_id", sso_id, "admin_name", admin_name,
                "customer_name", customer_name, "is_file", is_file, "msg", msg, "link", link, "hash", hash,
                "support_id", support_id, "support_name", support_name, "support_image", support_image,
                "vgc_rand", vgc_rand, "from_admin", from_admin, "time", time);
    }

    public void get_tags(int admin_id, String hash) {
        post("get_tags", "admin_id", admin_id, "hash", hash);
    }

    public void getLabels(int admin_id, String hash) {
        post("get_labels", "admin_id", admin_id, "hash", hash);
    }

    public void setLabel(int admin_id, int sso_id, String hash, String action, String label_id) {
        post("set_label", "admin_id", admin_id, "sso_id", sso_id, "hash", hash, "action", action,
                "label_id", label_id);
    }

    public void getUserDetail(int admin_id, int sso_id, String hash) {
        post("get_user_detail", "admin_id", admin_id, "sso_id", sso_id, "hash", hash);
    }

    public void getSupportOnline(int admin_id, String user_id, String hash) {
        post("get_support_online", "admin_id", admin_id, "user_id", user_id, "hash", hash);
    }

    public void swapChat(int admin_id, int sso_id, String hash, String user_id, int support_id) {
        post("swap_chat", "admin_id", admin_id, "sso_id", sso_id, "hash", hash, "user_id", user_id,
                "support_id", support_id);
    }

    public void blockUser(int admin_id, int sso_id, String hash) {
        post("block_user", "admin_id", admin_id, "sso_id", sso_id, "hash", hash);
    }

    public void getIpInfo(String ip) {
        post("get_ip_info", "ip", ip);
    }

    public void get_location(String ip) {
        post("get_location", "ip", ip);
    }

    public void adevice(String device_token, int admin_id, String user_id, String hash, boolean remove) {
        // The boolean goes out as 1 or 0, not as "true" or "false".
        post("adevice", "device_token", device_token, "admin_id", admin_id, "user_id", user_id, "hash", hash,
                "remove", remove ? 1 : 0);
    }

    public void setOffline(int user_id, String hash, String type) {
        post("set_offline", "user_id", user_id, "hash", hash, "type", type);
    }

    public void setKillApp(int user_id, String hash, int is_kill) {
        post("set_kill_app", "user_id", user_id, "hash", hash, "is_kill", is_kill);
    }
}
