/*
 * Builds a local User and Message from the server's user-info response and routes to ChatActivity
 * by sender id. The sender id comes from the "send_id" intent extra, which defaults to 0. The
 * request carries the admin id and hash setting stored in preferences.
 */
package com.ralrivo.vchatv2;

import android.content.Intent;
import android.os.Bundle;

import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.utils.JsonTool;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;

import io.realm.RealmList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened from a notification. It fetches the sender's info and last message, stores them, and
 * opens that chat. If parsing or the request fails it falls back to MainActivity.
 */
public class NotificationHandleActivity extends BaseActivity {
    /**
     * Read once in onCreate. The callback uses this field for the User id and user_id for the
     * intent extra, and both hold the same value.
     */
    private int send_id = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        send_id = getIntent().getIntExtra("send_id", 0);
        getUserInfo(send_id);
    }

    private void getUserInfo(final int user_id) {


        HttpAsyncClientHelper httpAsyncClientHelper = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    JSONObject data = response.optJSONObject("data");
                    // A missing "data" object makes this line throw a NullPointerException, which
                    // the catch turns into opening MainActivity.
                    JSONObject info = data.optJSONObject("info");
                    User user = new User();
                    user.setUss_sso_id(send_id);

                    JSONArray last_msg = data.optJSONArray("last_msg");
                    // Only the first last_msg entry is used. A missing array or an empty one
                    // throws here and leads to the MainActivity fallback.
                    Message lastMsg = JsonTool.getMapper().readValue(last_msg.getJSONObject(0).toString(), Message.class);
                    RealmList<Message> list = new RealmList<>();
                    list.add(lastMsg);

                    user.setLast_msg(list);
                    user.setTime(lastMsg.getCha_time());
                    // The name is filled in only when no user with this id is stored yet.
                    User _userSync = DatabaseHelper.findFirst(NotificationHandleActivity.this, User.class, "uss_sso_id", user.getUss_sso_id());
                    if (_userSync == null) {
                        user.setUse_name(info.optString("name"));
                    }
                    // The user is saved before the message, and ChatActivity opens only after both
                    // saves.
                    DatabaseHelper.save(user, NotificationHandleActivity.this);
                    DatabaseHelper.save(lastMsg, NotificationHandleActivity.this);
                    Intent intent = new Intent(NotificationHandleActivity.this, ChatActivity.class);
                    intent.putExtra("uss_sso_id", user_id);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(NotificationHandleActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onFailure(int statusCode, JSONObject response, Throwable throwable) {
                // A failed request also falls back to MainActivity and closes this screen.
                Intent intent = new Intent(NotificationHandleActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        PreferenceHelper preferenceHelper = new PreferenceHelper(NotificationHandleActivity.this);
        httpAsyncClientHelper.getUserInfoSync(preferenceHelper.getAdminId(), user_id,  preferenceHelper.getHashSetting());
    }
}
