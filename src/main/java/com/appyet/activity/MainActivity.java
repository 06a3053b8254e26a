/*
 * Hosts one content fragment at a time in main_content_frame through showFragment. Each call also
 * clears the back-press callback and hides the tab strip, so a screen that needs either must set
 * it again. Drawer rows map by position: 0 is "All", 1 to modules.size() are modules.get(position
 * - 1), and the last is Downloads. NavigationLoadTask replaces the rows and modules together.
 * Unread counts are recounted on create, on each refresh broadcast and after dialog actions.
 * moduleId and moduleTab record the shown module so reloadModule can rebuild it. The receiver and
 * the media manager's activity reference are set up in onCreate and released in onDestroy.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.cool.tv.online.ro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import app.core.callback.FragmentVisibilityCallback;
import app.core.common.AsyncLoadTask;
import app.core.common.ModuleNameUtils;
import app.core.model.Constants.DisplayMode;
import app.feed.core.Constants;
import app.feed.list.ArticleListFragment;
import app.feed.list.TabPagerFragment;
import app.feed.receiver.RefreshReceiver;
import app.forum.topic.ForumAccountFragment;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.ForumTopicHostFragment;
import app.twitter.TwitterFragment;
import com.appyet.activity.forum.ForumActivity;

/**
 * The start screen: a toolbar app bar over the content frame, where each module's screen is
 * shown, a bottom sheet for the mini player, and the navigation drawer listing "All", the
 * subscribed modules with their unread counts, and "Downloads". A fresh start syncs all feeds.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.OnHeadlineSelectedListener, ForumTopicFragment.OnForumSelectedListener {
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
    public Fragment currentFragment;
    public RefreshReceiver refreshReceiver;
    /**
     * The module shown, and the tab a forum module opens on (its selected tab when reloaded).
     */
    public long moduleId;
    public int moduleTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // onDestroy clears this only if it still points here, so a newer activity's reference is
        // kept.
        appContext.mediaManager.activity = this;
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        contentFrame = findViewById(R.id.main_content_frame);
        bottomSheetFrame = findViewById(R.id.bottom_sheet_frame);
        // The mini player starts hidden. The callback added next updates the padding on each later
        // state change.
        BottomSheetBehavior.from(bottomSheetFrame).setState(BottomSheetBehavior.STATE_HIDDEN);
        BottomSheetBehavior.from(bottomSheetFrame).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                updateBottomPadding();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button. syncState makes the icon
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationList = findViewById(R.id.navigation_list);
        // Starts empty until the first NavigationLoadTask fills it.
        navigationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener((parent, view, position, id) -> onNavigationItemClick(position));
        refreshUnreadCounts();
        // Each sync's end counts the unread articles again, whatever screen is shown.
        refreshReceiver = new RefreshReceiver(intent -> refreshUnreadCounts());
        // This registration is paired with the unregisterReceiver call in onDestroy.
        registerReceiver(refreshReceiver, new IntentFilter(appContext.refreshAction));
        // Only a fresh start syncs and picks a screen. After recreation, the fragment manager
        // restores the content fragment itself.
        if (savedInstanceState == null) {
            appContext.syncManager.syncAll(false);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this latest intent rather than the one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A search shows its results, a feed address its preview, anything else the "All" list.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider", 1).saveRecentQuery(query, null);
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            args.putString("SearchTerm", query);
            showFragment(new ArticleListFragment(), args, false, true);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", intent.getDataString());
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            // With no title extra, the preview is titled with the link's host.
            args.putString("PreviewTitle", (title != null) ? title : intent.getData().getHost());
            showFragment(new ArticleListFragment(), args, false, true);
        } else {
            showFragment(new ArticleListFragment(), null, false, false);
        }
    }

    public void onNavigationItemClick(int position) {
        drawerLayout.closeDrawers();
        // For example, with three modules the rows are All (0), the modules (1 to 3) and Downloads
        // (4). Position 4 is greater than 3, so it opens Downloads, while position 2 opens
        // modules.get(1).
        if (position == 0) {
            showFragment(new ArticleListFragment(), null, false, true);
            setToolbarTitle(getString(R.string.app_name));
        } else if (position > modules.size()) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Download");
            showFragment(new ArticleListFragment(), args, false, true);
            setToolbarTitle(getString(R.string.downloads));
        } else {
            Module module = modules.get(position - 1);
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
        }
    }

    /**
     * Shows a module's screen in the content frame, on the back stack when asked (going to an
     * article's channel from a list).
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Kept so that onActivityResult can reload the same module.
        this.moduleId = moduleId;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        // A Feed module lists as "Module", and the other three pass their own type as DisplayType.
        if (type.equals("Feed") || type.equals("Media") || type.equals("FeedGroup") || type.equals("FeedQuery")) {
            args.putString("DisplayType", type.equals("Feed") ? "Module" : type);
            showFragment(new ArticleListFragment(), args, addToBackStack, animate);
        } else if (type.equals("Forum")) {
            // Tabs are added in this order: Browse (0), Subscribed, Timeline, Unread, Participated
            // (1 to 4), then Account (5). moduleTab indexes this order.
            TabPagerFragment pager = new TabPagerFragment();
            ForumBrowseRootFragment browse = new ForumBrowseRootFragment();
            browse.setArguments(args);
            pager.addTab(getString(R.string.browse), browse);
            DisplayMode[] modes = {DisplayMode.Subscribed, DisplayMode.Timeline, DisplayMode.Unread, DisplayMode.Participated};
            int[] titles = {R.string.subscribed, R.string.timeline, R.string.unread, R.string.participated};
            for (int i = 0; i < modes.length; i++) {
                Bundle tab = new Bundle();
                tab.putLong("ARG_MODULE_ID", moduleId);
                tab.putSerializable("ARG_DISPLAY_MODE", modes[i]);
                ForumTopicHostFragment host = new ForumTopicHostFragment();
                host.setArguments(tab);
                pager.addTab(getString(titles[i]), host);
            }
            Bundle account = new Bundle();
            account.putLong("ARG_MODULE_ID", moduleId);
            ForumAccountFragment accountFragment = new ForumAccountFragment();
            accountFragment.setArguments(account);
            pager.addTab(getString(R.string.account), accountFragment);
            // moduleTab is non-zero only during reloadModule, so other opens start on Browse.
            pager.selectedTab = moduleTab;
            showFragment(pager, null, addToBackStack, animate);
            // Runs after showFragment, so a forum always starts with the app bar shown and
            // expanded.
            resetAppBar();
            setToolbarTitle(ModuleNameUtils.getDisplayName(this, appContext.db.getModule(moduleId).getName()));
        } else if (type.equals("Twitter")) {
            showFragment(new TwitterFragment(), args, addToBackStack, animate);
        }
    }

    /**
     * Opens the module again, fresh (after a forum sign-in or sign-out), on the tab that was
     * selected when keepTab is set.
     */
    public void reloadModule(boolean keepTab, boolean animate, long moduleId) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // For example, reloading while on Unread (index 3) with keepTab set reopens on Unread.
        // Without keepTab, or when the shown fragment is not a pager, the tab is 0.
        moduleTab = (keepTab && shown instanceof TabPagerFragment) ? ((TabPagerFragment) shown).viewPager.getCurrentItem() : 0;
        Module module = appContext.db.getModule(moduleId);
        openModule(module.getType(), moduleId, module.getGuid(), false, animate);
        // Reset so that later openModule calls do not inherit the kept tab.
        moduleTab = 0;
    }

    /**
     * Signed in or up from a forum's account tab (request 3 or 7): the module reloads signed in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            // The reload keeps the tab, skips the animation, and uses the module last opened.
            reloadModule(true, false, moduleId);
        }
    }

    /**
     * Views the chosen topic at its address on the forum.
     */
    @Override
    public void openTopic(Long moduleId, String boardId, String topicId) {
        ForumActivity.openTopic(this, moduleId, boardId, topicId);
    }

    public void showFragment(Fragment fragment, Bundle args, boolean addToBackStack, boolean animate) {
        fragment.setArguments(args);
        // The new screen must register its own back handler through setFragmentVisibilityCallback;
        // until then, Back goes to the default handling.
        visibilityCallback = null;
        // The strip is hidden on every switch. A screen with tabs must show it again.
        setTabStripVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every content fragment shares one tag. reloadModule finds the shown one by container id
        // instead.
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.commit();
    }

    /**
     * Opens the tapped article's link.
     */
    @Override
    public void openArticle(List<FeedItem> items, Module module, Constants.DisplayType displayType, String searchTerm, int pageIndex, boolean noMoreItems, int position, Long moduleId) {
        // A position outside the list, or an item without a link, opens nothing.
        FeedItem item = (position >= 0 && position < items.size()) ? items.get(position) : null;
        if (item != null && item.link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * The title style of article rows, for the theme.
     */
    public int getItemStyle() {
        return appContext.themeManager.isDarkTheme() ? R.style.FeedItemTitleDark : R.style.FeedItemTitleLight;
    }

    /**
     * After a dialog over the list on screen has acted, the list reloads and the counts follow.
     */
    public void handleDialogAction() {
        // A fragment that is no longer added is skipped, but the counts are still refreshed.
        if (currentFragment instanceof ArticleListFragment && currentFragment.isAdded()) {
            ((ArticleListFragment) currentFragment).refreshItems();
        }
        refreshUnreadCounts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        if (appContext.mediaManager.activity == this) {
            appContext.mediaManager.activity = null;
        }
    }

    public void refreshUnreadCounts() {
        // Each call runs its own task, and whichever finishes last sets the list.
        new NavigationLoadTask().execute();
    }

    /**
     * Reads the subscribed modules and their unread counts into the navigation list.
     */
    public class NavigationLoadTask extends AsyncLoadTask<Void, Void, List<String>> {
        /**
         * Carries the modules from the background thread to onPostExecute, so they are published
         * together with their rows.
         */
        public List<Module> loaded;

        @Override
        protected List<String> doInBackground(Void... params) {
            loaded = appContext.db.getModules();
            List<String> rows = new ArrayList<>();
            rows.add(getString(R.string.all));
            for (Module module : loaded) {
                int unread = appContext.db.getUnreadCount(module.getModuleId());
                // For example, a module with 5 unread articles shows as "News  (5)", with two
                // spaces. With none unread, only the name shows.
                rows.add(unread > 0 ? module.getName() + "  (" + unread + ")" : module.getName());
            }
            rows.add(getString(R.string.downloads));
            return rows;
        }

        @Override
        protected void onPostExecute(List<String> rows) {
            // Swapping modules and rows together keeps the drawer positions aligned with
            // modules.get(position - 1).
            modules = loaded;
            navigationAdapter.clear();
            navigationAdapter.addAll(rows);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: it first closes an open drawer, then goes to the screen's
        // callback, then to default handling.
        if (drawerLayout.isDrawerOpen(navigationList)) {
            drawerLayout.closeDrawers();
            return;
        }
        // A callback that returns true has consumed the press.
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
        // Moves up by exactly the toolbar's height, for example -56 px for a 56 px toolbar. So
        // anything in the app bar below the toolbar stays visible.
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
        // Expanding also undoes any collapse the app bar got from scrolling.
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
        // onDone runs at once after the state request, whether or not the sheet was hidden, and
        // does not wait for the sheet to settle.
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
        // The padding equals the peek height whenever the sheet is not hidden, expanded or
        // collapsed alike. For example, a 64 px peek gives 64 px of bottom padding, and a hidden
        // sheet gives 0.
        int bottom = (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) ? 0 : behavior.getPeekHeight();
        contentFrame.setPadding(contentFrame.getPaddingLeft(), contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), bottom);
    }
}
