/*
 * Fills the shared form with two fields, subject and message, and sends them with the board id to
 * the forum manager; a refusal leaves the form open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;

/**
 * Posts a new topic to the board ARG_FORUM_ID; result 1 makes the list reload.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create(R.string.new_thread, R.string.post);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.subject, R.string.message};
    }

    @Override
    public int passwordField() {
        return -1;
    }

    @Override
    public ApiCall.ActionResult submit(String[] values) throws Exception {
        // The board id is read from the intent at submit time; values[0] is the subject and
        // values[1] the message.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }

    @Override
    public void onSubmitted(String[] values) {
        setResult(1);
        finish();
    }
}
