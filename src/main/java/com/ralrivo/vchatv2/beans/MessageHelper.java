package com.ralrivo.vchatv2.beans;

import android.content.Context;

import com.utils.PreferenceHelper;

import org.json.JSONObject;

/**
 * Builds Message objects from socket payloads and for messages sent from this device.
 */
public class MessageHelper {
    private static int lastKey;

    /**
     * The key of a new local message: the current second, or the last key plus one when that
     * second is already taken, so no two local messages share a key.
     */
    private static synchronized int nextKey(int time) {
        lastKey = Math.max(time, lastKey + 1);
        return lastKey;
    }

    /**
     * Missing keys become 0 or "" through optInt/optString, so a payload without msg_id yields
     * cha_id 0. The conversation id comes from the caller, not the payload.
     */
    public static Message parseFromSocket(JSONObject object, int conversation_id) {
        Message message = new Message();
        message.setCha_id(object.optInt("msg_id"));
        message.setCha_owner_id(object.optInt("send_id"));
        message.setCha_time(object.optInt("time"));
        message.setConversation_id(conversation_id);
        message.setCha_link(object.optString("link"));
        message.setType(object.optString("type"));
        message.setCha_ip(object.optString("ip"));
        message.setCha_message(object.optString("msg"));
        message.setText(object.optString("text"));
        message.setIs_local(false);
        // The socket key "vgc_rand" is stored in vgc_time.
        message.setVgc_time(object.optInt("vgc_rand"));
        return message;
    }

    /**
     * Creates a local text message; its id is the negated key from nextKey.
     */
    public static Message createTextMessage(String text, int conversation, Context context) {
        PreferenceHelper helper = new PreferenceHelper(context);
        // Seconds since the epoch, cast to int.
        int time = (int) (System.currentTimeMillis() / 1000);
        int key = nextKey(time);
        Message message = new Message();
        // Example: key 1700000000 gives id -1700000000. A second message sent in that second gets
        // key 1700000001, so neither overwrites the other under the primary key.
        message.setCha_id(key * -1);
        message.setCha_owner_id(helper.getAdminId());
        message.setCha_time(time);
        message.setConversation_id(conversation);
        message.setCha_link("");
        message.setType("text");
        message.setVgc_time(key);
        message.setCha_ip("");
        message.setCha_message(text);
        message.setIs_local(true);
        return message;
    }

    /**
     * Same as createTextMessage but typed "image"; text holds the image message content.
     */
    public static Message createImageMessage(String text, int conversation, Context context) {
        PreferenceHelper helper = new PreferenceHelper(context);
        int time = (int) (System.currentTimeMillis() / 1000);
        int key = nextKey(time);
        Message message = new Message();
        message.setCha_id(key * -1);
        message.setCha_owner_id(helper.getAdminId());
        message.setCha_time(time);
        message.setConversation_id(conversation);
        message.setCha_link("");
        message.setType("image");
        message.setCha_ip("");
        message.setCha_message(text);
        message.setVgc_time(key);
        message.setIs_local(true);
        return message;
    }

}
