/*
 * Turns Socket.IO payloads, which arrive as JSON strings, into Realm records and screen actions.
 * onChat reads the "data" object and routes it: transfer notices go to onTransferChat, which asks
 * on the main thread whether to open the chat, and other messages that are not banned go to
 * onChatMessage. onChatMessage works out the other party's id, stores the message through
 * updateChatMessage, then makes it that contact's only last message through updateLastMessage.
 * onSupplier upserts a Guest and keeps its visited pages with the newest first, and handleStatus
 * broadcasts connection state codes.
 */
package com.ralrivo.vchatv2.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.utils.JsonTool;
import com.utils.PreferenceHelper;
import com.ralrivo.vchatv2.MainActivity;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.MessageHelper;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.beans.WebPage;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.helper.RealmHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;

import io.realm.Realm;
import io.realm.RealmList;

import org.json.JSONObject;

public class ConnectionHandler {
    /**
     * Codes sent as the int "status" extra by handleStatus; ConnectionService broadcasts each of
     * the four.
     */
    public static final int STATUS_CONNECTION_ERROR = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_DISCONNECT = 3;

    public static void onChat(final Context context, String data, boolean isRead) {
        try {
            JSONObject jsonData = new JSONObject(data);
            final JSONObject jsonObjectData = jsonData.optJSONObject("data");
            // A transfer flag of 1 wins over the banned check. If "data" is absent, optJSONObject
            // returns null and the resulting exception is caught below, so only this event is
            // lost.
            if (jsonObjectData.optInt("tranfer") == 1) {
                onTransferChat(context, jsonObjectData);
            } else if (jsonObjectData.optInt("banned") != 1) {
                // The raw string is passed on, so onChatMessage parses it again.
                onChatMessage(context, data, isRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when the payload's support_id matches the logged-in user's id; the passed context
     * is used just to read preferences.
     */
    public static void onTransferChat(final Context service, final JSONObject jsonObjectTransfer) {
        // The question needs a screen's window and the main thread; without the home screen
        // nobody is asked.
        final Context context = MainActivity.getInstance();
        if (context == null) {
            return;
        }
        // parseInt throws if the stored user id is not numeric; when reached from onChat, that
        // exception is caught there. A missing support_id reads as 0.
        if (jsonObjectTransfer.optInt("support_id") == Integer.parseInt(new PreferenceHelper(service).getMUser().id)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String mess = jsonObjectTransfer.optString("msg");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("vChat");
                    dialog.setMessage(mess);
                    // The "Ok" button opens ChatActivity for the sender; the "Cancel" button only
                    // closes the dialog.
                    dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, ChatActivity.class);
                            // optInt yields 0 if send_id is missing.
                            intent.putExtra("uss_sso_id", jsonObjectTransfer.optInt("send_id"));
                            context.startActivity(intent);
                        }
                    });
                    dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });
        }
    }

    public static void onChatMessage(Context context, String data, boolean isRead) {
        try {
            PreferenceHelper sPref = new PreferenceHelper(context);
            int id = 0;
            JSONObject jsonObjectData = new JSONObject(data).optJSONObject("data");
            // Messages with support_id 0 are accepted by any user; otherwise only by the user they
            // name.
            if (jsonObjectData.optInt("support_id") == 0 || jsonObjectData.optInt("support_id") == Integer.parseInt(sPref.getMUser().id)) {
                int adminId = sPref.getAdminId();
                int receiverId = jsonObjectData.optInt("id");
                int senderId = jsonObjectData.optInt("send_id");
                // The stored contact is always the party who is not the admin. Example: admin 5,
                // id 5, send_id 42 gives id 42; admin 5, id 7 gives id 7.
                if (adminId == receiverId) {
                    id = senderId;
                } else {
                    id = receiverId;
                }

                Message mess = MessageHelper.parseFromSocket(jsonObjectData, id);
                // The socket path passes false, so live messages are stored as unread.
                mess.setIs_read(isRead);

                // The message is written before the contact so the contact's last message points
                // at stored data.
                updateChatMessage(context, mess);
                updateLastMessage(mess, id, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateChatMessage(Context context, Message mess) {
        // Looks up a local copy with the same vgc_time before writing, so that copy can be removed
        // once the incoming message is stored.
        Message result = DatabaseHelper.findFirst(context, Message.class, "vgc_time", mess.getVgc_time());
        Realm realm = RealmHelper.getInstance(context);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(mess);
        if (result != null) {
            Log.e("ConnectionHandler", "found local message");
            try {
                // The isValid check skips rows already removed, and the catch lets the commit and
                // close still run.
                if (result.isValid()) {
                    result.deleteFromRealm();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else
            Log.e("ConnectionHandler", "not found local message");
        realm.commitTransaction();
        realm.close();
    }

    public static void updateLastMessage(Message mess, int id, Context context) {
        try {
            DatabaseHelper.countUnreadMsg(context, id);
            // A contact that is not yet known is created as a placeholder named "Khách " plus its
            // id, e.g. "Khách 42".
            User user = DatabaseHelper.findFirst(context, User.class, "uss_sso_id", id);
            if (user == null) {
                user = new User();
                user.setTime(mess.getCha_time());
                user.setUss_sso_id(id);
                user.setUse_name("Khách " + id);
                RealmList<Message> list_msg = new RealmList<>();
                list_msg.add(mess);
                user.setLast_msg(list_msg);
                DatabaseHelper.save(user, context);
                // Read back after saving so the edits below go through the record found in
                // storage.
                user = DatabaseHelper.findFirst(context, User.class, "uss_sso_id", id);
            }
            Realm realm = RealmHelper.getInstance(context);
            realm.beginTransaction();
            RealmList<Message> list_msg = user.getLast_msg();
            // Clearing before adding keeps exactly one message, the newest, in last_msg.
            list_msg.clear();
            list_msg.add(mess);
            // The contact's time follows cha_time of the latest message.
            user.setTime(mess.getCha_time());
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onSupplier(String data, Context context) {
        Log.d("ConnectionHandler", "onSupplier: " + data);
        try {
            JSONObject jsonData = new JSONObject(data);
            // getJSONObject throws when "data" is missing; the catch below drops the event.
            JSONObject jsonObjectData = jsonData.getJSONObject("data");
            Guest supplier = JsonTool.getMapper().readValue(jsonObjectData.toString(), Guest.class);
            RealmList<WebPage> list_page = new RealmList<>();
            WebPage page = new WebPage();
            page.setUrl(supplier.getUrl());
            page.setTitle(supplier.getPname());
            list_page.add(page);
            supplier.setList_page(list_page);
            supplier.setTime(System.currentTimeMillis());
            // Guests are matched by uid: a known one is updated in place, while a new one is saved
            // with this single page.
            Guest guest = DatabaseHelper.findFirst(context, Guest.class, "uid", supplier.getUid());
            if (guest != null) {
                Realm realm = RealmHelper.getInstance(context);
                realm.beginTransaction();
                guest.setUrl(supplier.getUrl());
                RealmList<WebPage> list = guest.getList_page();
                // When the guest has no page list, its url, pname and time are still updated.
                if (list != null) {
                    // Removes the first page with the same URL, then puts the new page at the
                    // front. Example: pages A, B, C with new page B become B, A, C.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getUrl() != null) {
                            if (list.get(i).getUrl().equals(page.getUrl())) {
                                list.remove(i);
                                break;
                            }
                        }
                    }
                    list.add(0, page);
                }
                guest.setPname(supplier.getPname());
                guest.setTime(supplier.getTime());

                realm.commitTransaction();
                realm.close();
            } else {
                DatabaseHelper.save(supplier, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleStatus(int status, Context context) {
        // The broadcast has no permission or ordering, so any receiver registered for this action
        // gets each status change.
        Intent intent = new Intent("com.ralrivo.vchat.status");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
}
