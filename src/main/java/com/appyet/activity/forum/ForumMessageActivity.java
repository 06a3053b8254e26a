package com.appyet.activity.forum;

import com.cool.tv.online.ro.R;

/**
 * The signed-in user's messages, listed as conversations.
 */
public class ForumMessageActivity extends ForumConversationActivity {
    @Override
    public int title() {
        return R.string.messages;
    }
}
