/*
 * Sends recipient, subject and message through the forum manager for the module, and on success
 * returns result 1 and closes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;

/**
 * Starts a conversation with another user; result 1 makes the list reload.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create(R.string.new_conversation, R.string.send);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.recipient, R.string.subject, R.string.message};
    }

    @Override
    public int passwordField() {
        // No field is masked.
        return -1;
    }

    @Override
    public ApiCall.ActionResult submit(String[] values) throws Exception {
        // values follow the order of hints(): 0 recipient, 1 subject, 2 message.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }

    @Override
    public void onSubmitted(String[] values) {
        setResult(1);
        finish();
    }
}
