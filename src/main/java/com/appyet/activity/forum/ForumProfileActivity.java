/*
 * Shows the user's topics in a ViewPager with tabs: position i builds a new ForumTopicFragment for
 * the display mode MODES[i] and labels its tab TITLES[i]. The toolbar title is the user name from
 * the intent, and the module id, user name and user id are passed to each page.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cool.tv.online.ro.R;
import com.google.android.material.tabs.TabLayout;

import app.core.model.Constants.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/**
 * A user's topics (ARG_USER_NAME, ARG_USER_ID): those started and those replied to, in two tabs.
 */
public class ForumProfileActivity extends ForumActivity {
    /**
     * MODES and TITLES run in parallel; getCount uses MODES, so TITLES needs at least as many
     * entries.
     */
    public static final DisplayMode[] MODES = {DisplayMode.StartedBy, DisplayMode.RepliedBy};
    public static final int[] TITLES = {R.string.topics_started, R.string.replies};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_profile, getIntent().getStringExtra("ARG_USER_NAME"));
        ViewPager pager = findViewById(R.id.forum_profile_pager);
        // BEHAVIOR_SET_USER_VISIBLE_HINT tells pages through setUserVisibleHint whether they are
        // shown.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
                args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
                args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
                Fragment fragment = new ForumTopicFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return MODES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.forum_profile_tabs)).setupWithViewPager(pager);
    }
}
