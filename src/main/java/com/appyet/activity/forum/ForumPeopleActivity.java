/*
 * Loads the names of the module's online users in the background and lists them as plain text rows
 * in a ListView added to the shared forum frame.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cool.tv.online.ro.R;

import java.util.List;

import app.core.common.AsyncLoadTask;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * The forum's users online.
 */
public class ForumPeopleActivity extends ForumActivity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_activity, getString(R.string.people));
        listView = new ListView(this);
        // The list starts 56 dp down the frame; dpToPx turns that into pixels for this screen.
        listView.setPadding(0, DimensionUtils.dpToPx(this, 56), 0, 0);
        ((FrameLayout) findViewById(R.id.forum_activity_frame)).addView(listView);
        // The load runs on every create, a recreated activity included.
        new LoadPeopleTask().execute();
    }

    public class LoadPeopleTask extends AsyncLoadTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getOnlineUsers(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> names) {
            // A failed load is logged and returns null, which leaves the list empty with no
            // message.
            if (names != null) {
                listView.setAdapter(new ArrayAdapter<>(ForumPeopleActivity.this, android.R.layout.simple_list_item_1, names));
            }
        }
    }
}
