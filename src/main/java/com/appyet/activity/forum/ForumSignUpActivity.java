package com.appyet.activity.forum;

import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;

/**
 * Registers a new user on the forum, then signs in as the sign-in screen does and stores the
 * credentials for the module.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    public void create(int title, int button) {
        super.create(R.string.sign_up, R.string.sign_up);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.user_name, R.string.password, R.string.email};
    }

    @Override
    public ApiCall.ActionResult submit(String[] values) throws Exception {
        ApiCall.ActionResult result = appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]);
        return result.success ? super.submit(values) : result;
    }
}
