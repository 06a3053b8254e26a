package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;
import app.core.data.forum.ForumItem;
import app.forum.topic.ForumConversationFragment;
import app.forum.topic.ForumTopicFragment;

/**
 * The base of the forum screens a forum module opens: a toolbar with Up, for the module of
 * ARG_MODULE_ID. A topic or conversation chosen here opens its address on the forum.
 */
public class ForumActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener, ForumConversationFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    public void setContent(int layout, String title) {
        setContentView(layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the screen's fragment under the toolbar, once (a recreated activity keeps its own).
     */
    public void showFragment(Bundle savedInstanceState, Fragment fragment, Bundle args) {
        setContent(R.layout.forum_activity, getTitle().toString());
        if (savedInstanceState == null) {
            args.putLong("ARG_MODULE_ID", moduleId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A screen the fragment started through this activity reports back to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        String url = appContext.forumManager.getAccountData(moduleId).url + "/conversation/" + conversationId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openTopic(Long moduleId, String boardId, String topicId) {
        openTopic(this, moduleId, boardId, topicId);
    }

    /**
     * Views the chosen topic (forumState.selectedItem) at its address on the forum.
     */
    public static void openTopic(Activity activity, long moduleId, String boardId, String topicId) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        ForumItem item = app.forumState.selectedItem;
        String url = ApiCall.buildTopicShareUrl(app.forumManager.getAccountData(moduleId), topicId, item.title, boardId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
