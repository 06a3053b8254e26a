/*
 * Fills the shared form with a user name field and a masked password field. submit signs in and,
 * when that succeeds, loads the user for the module, and onSubmitted saves both values in the
 * preferences under the module's account.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;
import app.core.data.forum.ForumAccountData;

/**
 * Signs in to the forum with a user name and password, and stores them for the module.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create(R.string.sign_in, R.string.sign_in);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    public int passwordField() {
        // Index 1 is the password hint, so that field is masked.
        return 1;
    }

    @Override
    public ApiCall.ActionResult submit(String[] values) throws Exception {
        appContext.forumManager.getAccountData(moduleId);
        ApiCall.ActionResult result = appContext.forumManager.signIn(values[0], values[1]);
        // loadUser runs only after a successful sign-in, still within doInBackground; an exception
        // from it makes the whole submit fail.
        if (result.success) {
            appContext.forumManager.loadUser(moduleId);
        }
        return result;
    }

    @Override
    public void onSubmitted(String[] values) {
        ForumAccountData account = appContext.forumManager.getAccountData(moduleId);
        appContext.preferences.setForumUserName(account, values[0]);
        appContext.preferences.setForumPassword(account, values[1]);
        setResult(RESULT_OK);
        finish();
    }
}
