package com.ralrivo.vchatv2.home_chat;

/**
 * The conversation list held to 30 conversations, shown once the account's paid period has ended.
 */
public class ChatListBlock30UserFragment extends ChatListUserRecentFragment {

    public ChatListBlock30UserFragment() {
        // Set in the constructor so the adapter sees it from the first count.
        limit = 30;
    }
}
