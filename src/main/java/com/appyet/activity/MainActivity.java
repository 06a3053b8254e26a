package com.appyet.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.cool.tv.online.ro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import app.core.callback.FragmentVisibilityCallback;
import app.core.common.AsyncLoadTask;

/**
 * The start screen: a toolbar app bar over the content frame, where each module's screen is
 * shown, a bottom sheet for the mini player, and the navigation drawer listing "All", the
 * subscribed modules with their unread counts, and "Downloads". A fresh start syncs all feeds.
 */
public class MainActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public View contentFrame;
    public View bottomSheetFrame;
    public FragmentVisibilityCallback visibilityCallback;
    public boolean appBarShown = true;
    public DrawerLayout drawerLayout;
    public ListView navigationList;
    public ArrayAdapter<String> navigationAdapter;
    public List<Module> modules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        appContext.mediaManager.activity = this;
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        contentFrame = findViewById(R.id.main_content_frame);
        bottomSheetFrame = findViewById(R.id.bottom_sheet_frame);
        BottomSheetBehavior.from(bottomSheetFrame).setState(BottomSheetBehavior.STATE_HIDDEN);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationList = findViewById(R.id.navigation_list);
        navigationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        navigationList.setAdapter(navigationAdapter);
        refreshUnreadCounts();
        if (savedInstanceState == null) {
            appContext.syncManager.syncAll(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appContext.mediaManager.activity == this) {
            appContext.mediaManager.activity = null;
        }
    }

    public void refreshUnreadCounts() {
        new NavigationLoadTask().execute();
    }

    /**
     * Reads the subscribed modules and their unread counts into the navigation list.
     */
    public class NavigationLoadTask extends AsyncLoadTask<Void, Void, List<String>> {
        public List<Module> loaded;

        @Override
        protected List<String> doInBackground(Void... params) {
            loaded = appContext.db.getModules();
            List<String> rows = new ArrayList<>();
            rows.add(getString(R.string.all));
            for (Module module : loaded) {
                int unread = appContext.db.getUnreadCount(module.getModuleId());
                rows.add(unread > 0 ? module.getName() + "  (" + unread + ")" : module.getName());
            }
            rows.add(getString(R.string.downloads));
            return rows;
        }

        @Override
        protected void onPostExecute(List<String> rows) {
            modules = loaded;
            navigationAdapter.clear();
            navigationAdapter.addAll(rows);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationList)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (visibilityCallback != null && visibilityCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setFragmentVisibilityCallback(FragmentVisibilityCallback callback) {
        visibilityCallback = callback;
    }

    public boolean isAppBarShown() {
        return appBarShown;
    }

    /**
     * Slides the toolbar up out of sight; a tab strip below it stays on screen.
     */
    public void hideAppBar(Animator.AnimatorListener listener) {
        appBarShown = false;
        appBarLayout.animate().translationY(-toolbar.getHeight()).setListener(listener).start();
    }

    public void showAppBar(Animator.AnimatorListener listener) {
        appBarShown = true;
        appBarLayout.animate().translationY(0).setListener(listener).start();
    }

    /**
     * Brings the app bar back as a top-level screen expects it: shown and expanded.
     */
    public void resetAppBar() {
        showAppBar(null);
        appBarLayout.setExpanded(true);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The app-bar search field, shown in search mode 2.
     */
    public void setHeaderVisibility(int visibility) {
        TextView searchBar = findViewById(R.id.app_bar_search);
        searchBar.setVisibility(visibility);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public boolean isBottomSheetExpanded() {
        return BottomSheetBehavior.from(bottomSheetFrame).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Expands or collapses the mini player; a hidden one stays hidden. onDone runs after the
     * change when given.
     */
    public void setBottomSheetExpanded(Runnable onDone, boolean expanded) {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetFrame);
        if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Keeps the bottom of the content clear of the mini player while it is shown.
     */
    public void updateBottomPadding() {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetFrame);
        int bottom = (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) ? 0 : behavior.getPeekHeight();
        contentFrame.setPadding(contentFrame.getPaddingLeft(), contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), bottom);
    }
}
