/*
 * Shows the module's conversation list fragment under the toolbar, with a heading that subclasses
 * pick through title().
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.cool.tv.online.ro.R;

import app.forum.topic.ForumConversationFragment;

/**
 * The signed-in user's conversations.
 */
public class ForumConversationActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before showFragment, which copies getTitle() into the toolbar.
        setTitle(title());
        showFragment(savedInstanceState, new ForumConversationFragment(), new Bundle());
    }

    public int title() {
        return R.string.conversations;
    }
}
