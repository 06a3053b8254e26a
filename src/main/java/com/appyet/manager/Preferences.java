/*
 * Reads and writes a forum account's user name and password in the private "preferences" file. The
 * keys end in the account's moduleId, so each forum module keeps its own pair, and a getter
 * returns null when nothing was saved for that module.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumAccountData;

/**
 * The forum credentials stored per forum module.
 */
public class Preferences {
    public SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumAccountData account) {
        return preferences.getString("ForumUserName_" + account.moduleId, null);
    }

    public void setForumUserName(ForumAccountData account, String userName) {
        // apply() queues the disk write in the background, but the next getter already sees the
        // new value.
        preferences.edit().putString("ForumUserName_" + account.moduleId, userName).apply();
    }

    public String getForumPassword(ForumAccountData account) {
        return preferences.getString("ForumPassword_" + account.moduleId, null);
    }

    public void setForumPassword(ForumAccountData account, String password) {
        preferences.edit().putString("ForumPassword_" + account.moduleId, password).apply();
    }
}
