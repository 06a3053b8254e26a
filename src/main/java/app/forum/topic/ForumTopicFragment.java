/*
 * Shows a paged list of forum topics for one module, choosing the query by displayMode; on the
 * first page of Subscribed mode the subscribed forums are listed above the topics.
 * onActivityCreated reads the arguments, builds the list, header spacer and loading footer, and
 * starts LoadTopicsTask. The task's background step asks forumManager for one page, and
 * onPostExecute turns the result into ForumItem rows that it appends to TopicAdapter. Paging state
 * lives in page, hasMore and loading, which the scroll listener, pull-to-refresh, the refresh menu
 * item and a new-topic result advance or reset. Taps and context-menu choices convert list
 * positions to adapter indexes through headerState before opening, sharing or toggling a topic.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.api.ApiCall;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ForumItemType;
import app.core.data.forum.TopicInfo;
import app.core.model.Constants.DisplayMode;
import app.core.model.Constants.TrackedScreen;
import app.core.common.AsyncLoadTask;
import app.core.ui.ColorAlphaHelper;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.cool.tv.online.ro.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own search, pull-to-refresh and scroll callback. onCreate must run first
 * because onViewCreated and onActivityCreated both read appContext. The host activity must
 * implement OnForumSelectedListener, or onAttach throws.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Floating button for starting a new topic. onActivityCreated wires its click, and fabVisible
     * decides whether scroll gestures may show it.
     */
    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu and true only in Browse mode. While it is false,
     * onUpOrCancelMotionEvent leaves the button alone.
     */
    public boolean fabVisible = false;
    public MultiSwipeRefreshLayout swipeRefresh;
    public SearchView searchView;
    /**
     * Read from the ARG_DISPLAY_MODE argument. It selects which forumManager query doInBackground
     * runs, and whether Browse-only extras appear: pinned and announcement topics, the new-thread
     * item and the button.
     */
    public DisplayMode displayMode;
    public String forumId;
    public long moduleId;
    public String userName;
    public String userId;
    public com.appyet.data.Module module;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Observable list whose end-of-drag callbacks move the app bar and the button; it also carries
     * the optional header spacer and the loading footer.
     */
    public ObservableListView listView;
    /**
     * Text shown instead of the list when a load fails or returns nothing.
     */
    public TextView emptyView;
    public TopicAdapter adapter;
    public OnForumSelectedListener listener;
    public ForumAccountData userSession;
    /**
     * The most recent load. Every entry point starts a new one only when this is null or FINISHED,
     * which keeps page from being read by two loads at once.
     */
    public LoadTopicsTask loadTask;
    /**
     * Non-selectable loading row that stays at the end of the list while hasMore is true.
     */
    public View footerView;

    /**
     * Posts the delayed call that clears the refresh spinner one second after a pull.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    /**
     * Read only in Search mode, where it is passed to searchTopics.
     */
    public String searchQuery;

    /**
     * Cleared when a page returns fewer than pageSize topics, or in the StartedBy and RepliedBy
     * modes, which fetch everything in one call. Every reload sets it back to true.
     */
    public boolean hasMore = true;

    /**
     * Set in onPreExecute and cleared first thing in onPostExecute, so the scroll listener cannot
     * ask for another page while one is pending.
     */
    public boolean loading = false;
    /**
     * Index of the last page loaded. -1 means nothing is loaded yet, so the next request asks for
     * page 0.
     */
    public int page = -1;
    /**
     * Number of topics requested per page; a shorter page ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;

    /**
     * Blank spacer added at the top of the list in some host activities.
     */
    public View headerView;
    /**
     * 1 when the header spacer is added, otherwise 0. List positions count the header, so
     * subtracting this gives adapter indexes; for example, list position 3 with a header is
     * adapter item 2.
     */
    public int headerState;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int progressViewStartOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressViewEndOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        swipeRefresh.setProgressViewOffset(false, progressViewStartOffset + getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50), progressViewEndOffset + getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50));
        // Both the list and the empty text count as swipeable children, so the pull gesture works
        // whether or not any rows are shown.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Resolves the theme's action bar size attribute against the activity and returns it in
     * pixels, or -1 if the attribute has no value. The TypedArray is recycled once the value is
     * read.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;

        int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    /**
     * Starts a fresh load from page 0 after a pull. The spinner is cleared after 1000 ms in every
     * case, including when the pull is ignored because a load is still running.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // A running load is left alone. A second one would read the same page value and append its
        // rows to the same adapter.
        if (loadTask != null && loadTask.getStatus() != AsyncLoadTask.Status.FINISHED) {
            return;
        }

        // Clear view
        if (displayMode == DisplayMode.Subscribed) {
            // In Subscribed mode, resetSubscribed is called before the reload, so the later
            // getSubscribedTopics and getSubscribedForums calls start from that reset.
            appContext.forumManager.resetSubscribed(moduleId);
        }
        if (adapter != null) {
            // Clearing the adapter and hiding both views leaves only the loading bar on screen;
            // onPreExecute shows that bar because the adapter is now empty.
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // Execute read
        page = -1;
        // With page back at -1 the next request is page 0. In Browse mode that page also brings
        // pinned and announcement topics, and after it loads the list is scrolled to the top.
        hasMore = true;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * A submitted query opens the search activity with the module id and the query instead of
     * filtering this list. The action view is collapsed so the search field closes, and returning
     * true tells the SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Go to search activity
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Typing is not handled here. Returning false lets the SearchView run its default behaviour,
     * and onClose below does the same.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    // ------------------------------------------------------//
    // ListView Track Scroll
    // ------------------------------------------------------//

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }


    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Runs when a drag ends. An UP scroll hides the button, the app bar and the mini player; a
     * DOWN scroll shows them again. Each branch checks the current state first, so hide or show
     * runs only when something changes.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The button is animated only while fabVisible is true, so in modes other than Browse it
        // stays hidden.
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden())
                fab.hide(true);
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden())
                fab.show(true);
        }

        // mainActivity is null when another activity hosts the fragment, and then only the button
        // reacts to scrolling.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isAppBarShown()) {
                    mainActivity.hideAppBar(null);
                    // The mini player is hidden and shown together with the toolbar so the two
                    // stay in step.
                    appContext.mediaManager.hideMiniPlayer();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isAppBarShown()) {
                    mainActivity.showAppBar(null);
                    appContext.mediaManager.showMiniPlayer();
                }
            }
        }
    }

    // ------------------------------------------------------//
    // Helper Methods
    // ------------------------------------------------------//

    public final View getChildViewAt(int position) {
        // Maps a list position (header included) to its row view. ListView keeps child views only
        // for visible rows, so the child index is position minus the first visible position. For
        // example, with rows 10 to 15 on screen, position 12 is child 2. Positions off screen
        // return null.
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out, and HideProgressListener sets it GONE when the fade ends;
     * setting GONE first would cut the fade short. It returns without action when the fragment has
     * no view, which can happen when a load finishes after the view was destroyed.
     */
    public final void hideLoadingBar() {
        try {
            if (getView() == null)
                return;

            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new HideProgressListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Keeps the bar that is fading so that onAnimationEnd can remove it from the layout once the
     * fade-out finishes.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    /**
     * Makes the progress bar visible at once, with no fade. If the view does not exist, the lookup
     * throws and the exception is only logged.
     */
    public final void showLoadingBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Loads one page for the current displayMode. onPreExecute and onPostExecute work on the list
     * on the UI thread. doInBackground only calls forumManager and stores the results in the
     * task's fields, where onPostExecute reads them.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {

        /**
         * Stays true unless a StartedBy or RepliedBy result reports failure. An exception in
         * doInBackground is signalled by the false return value instead.
         */
        public boolean success = true;
        public List<TopicInfo> topics;
        /**
         * Subscribed forums, filled only on the first page in Subscribed mode and listed above the
         * topics.
         */
        public List<ForumBoard> forumEntries;
        /**
         * Browse-mode pinned topics, fetched only with page 0, like announcementTopics below.
         */
        public List<TopicInfo> pinnedTopics;
        public List<TopicInfo> announcementTopics;
        public String errorMessage;

        /**
         * Puts the loading footer back if an earlier load removed it and more pages are expected;
         * the footer count check keeps it from being added twice.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            if (hasMore && listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);

            // The full-screen loading bar is used only when nothing is on screen yet; later pages
            // rely on the footer row.
            if (adapter == null || adapter.getCount() == 0)
                showLoadingBar();
        }

        /**
         * Requests page + 1, so page itself changes only in onPostExecute after a usable result.
         * Any exception is logged and turns into a false result.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                final int pageIndex = page + 1;

                // The forum configuration is loaded on the first request that finds it missing.
                if (userSession.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // Log in before loading the user info
                if (userSession.user == null) {
                    // Signs in with the stored user name and password only when the manager is not
                    // already signed in. The user is then loaded whether or not that sign-in
                    // succeeded.
                    if (!appContext.forumManager.isSignedIn()) {
                        String username = appContext.preferences.getForumUserName(userSession);
                        String password = appContext.preferences.getForumPassword(userSession);
                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // Pinned (TOP) and announcement (ANN) topics are requested only with the first
                    // page; the empty filter returns the normal topic list.
                    if (pageIndex == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndex, pageSize);
                    // Subscribed forums are synced and read only with the first page, so they
                    // appear once at the head of the list.
                    if (pageIndex == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forumEntries = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // This mode and RepliedBy fetch everything in one call with no page arguments,
                    // so hasMore is cleared and scrolling never asks for a second page. A null
                    // result leaves topics null, and onPostExecute then shows the empty view.
                    ApiCall.Result result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ApiCall.Result result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Loading is done on every outcome, so a failed or empty load does not stop the next
            // one.
            loading = false;
            try {
                // If the fragment was detached while the load ran, no views are touched; loading
                // has already been cleared above.
                if (!isAdded())
                    return;

                // A failure reported by the result shows the server message when there is one.
                // Rows already loaded stay visible, and the empty view appears only when there are
                // none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideLoadingBar();
                    return;
                }

                // A false result means doInBackground caught an exception. The generic error is
                // shown and the list is hidden, even if earlier pages had been loaded.
                if (result == null || result.booleanValue() == false) {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideLoadingBar();
                    return;
                }

                // Nothing came back, so page is not advanced, and the same page is requested next
                // time.
                if (topics == null && forumEntries == null) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideLoadingBar();
                    return;
                }

                // page advances only here, after a usable result. For example, it goes from -1 to
                // 0 on the first load, then to 1, 2 and so on as the user scrolls.
                page++;
                if (page == 0) {
                    // Each pinned and announcement topic is inserted at index 0. This reverses
                    // each list's own order and puts announcements above pinned topics. For
                    // example, pinned [A, B] and announcement [X] over normal topics [T] give [X,
                    // B, A, T]. Deleted ones are skipped, and the added topics count toward the
                    // hasMore check below.
                    if (pinnedTopics != null && pinnedTopics.size() > 0) {
                        for (TopicInfo topic : pinnedTopics) {
                            if (topic.isDeleted) continue;
                            topic.isSticky = true;
                            topics.add(0, topic);
                        }
                    }
                    if (announcementTopics != null && announcementTopics.size() > 0) {
                        for (TopicInfo topic : announcementTopics) {
                            if (topic.isDeleted) continue;
                            topic.isAnnouncement = true;
                            topics.add(0, topic);
                        }
                    }
                }

                // Forum rows come first, then one Topic row per topic. Each ForumItem copies the
                // fields that the adapter, the context menu and openTopic read later.
                List<ForumItem> items = new ArrayList<ForumItem>();
                if (forumEntries != null && forumEntries.size() > 0) {
                    for (ForumBoard forumEntry : forumEntries) {
                        ForumItem item = new ForumItem();
                        item.type = ForumItemType.Forum;
                        item.forumId = forumEntry.id;
                        item.forumName = forumEntry.name;
                        item.forumDescription = forumEntry.description;
                        item.isUnread = forumEntry.isUnread;
                        item.forumLogoUrl = forumEntry.logoUrl;

                        items.add(item);
                    }
                }

                for (TopicInfo topic : topics) {
                    ForumItem item = new ForumItem();
                    item.type = ForumItemType.Topic;
                    item.forumId = topic.forumId;
                    item.topicId = topic.topicId;
                    item.title = topic.title;
                    item.isSticky = topic.isSticky;
                    item.isAnnouncement = topic.isAnnouncement;
                    item.isClosed = topic.isClosed;
                    item.isDeleted = topic.isDeleted;
                    item.replyCount = topic.replyCount;
                    item.isUnread = topic.isUnread;
                    item.viewCount = topic.viewCount;
                    item.authorName = topic.authorName;
                    item.authorDisplayName = topic.authorDisplayName;
                    item.authorLoginName = topic.authorLoginName;
                    item.likeCount = topic.likeCount;
                    item.lastReplyTime = topic.lastReplyTime;
                    item.postTime = topic.postTime;
                    item.shortContent = topic.shortContent;
                    item.avatarUrl = topic.avatarUrl;
                    item.isSubscribed = topic.isSubscribed;

                    item.prefix = topic.prefix;
                    item.authorId = topic.authorId;
                    item.lastPostId = topic.lastPostId;
                    item.lastPosterId = topic.lastPosterId;
                    item.lastPosterName = topic.lastPosterName;

                    item.postId = topic.postId;
                    item.postTitle = topic.postTitle;
                    item.postForumName = topic.postForumName;

                    items.add(item);
                }

                // The adapter is created once, with a dark or light card layout chosen at that
                // moment. Later pages are appended with addAll, which also notifies the list.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                    } else {
                        adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(items);
                    // The adapter is set again when the list has none, as after the views were
                    // rebuilt while this adapter was kept.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Check has more
                if (topics.size() < pageSize) {
                    // A page shorter than pageSize is taken as the last one. With pageSize 20, a
                    // page of 20 keeps paging on and a page of 13 ends it. On page 0 in Browse
                    // mode the added pinned and announcement topics count too.
                    hasMore = false;
                }

                // Remove footer view
                if (hasMore == false) {
                    // Once paging ends, the footer is removed so no loading row remains at the
                    // bottom.
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Scroll to Top
                if (page == 0) {
                    // After the first page the list is moved to the first row below the header, so
                    // a reload does not keep the old scroll position.
                    listView.setSelectionAfterHeaderView();
                }

                // Hide loading bar
                hideLoadingBar();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds two kinds of row. Forum rows use a browse card layout picked by theme, and topic rows
     * use the card layout passed in as layoutResId. Rows are reused through ViewHolder tags, so
     * each property that getView sets must be set on both sides of every condition.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        public TopicAdapter(Context context, int resource, List<ForumItem> items, int layoutResId) {
            super(context, resource, items);
            // The application context supplies the theme manager and the resources used by every
            // row.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The item type's ordinal is the view type. ListView needs view types from 0 to
            // getViewTypeCount() - 1, so ForumItemType ordinals must stay below 2 for a recycled
            // row to match its layout.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycling hands back only a view of the same type, so the tag on convertView is the
            // holder built by this branch.
            if (getItemViewType(position) == ForumItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        // Forum rows ignore layoutResId and take the dark or light browse card
                        // layout.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumNameView = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumItem item = adapter.getItem(position);
                    holder.forumNameView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A row is dimmed to the footer colour only when the forum tracks unread
                        // state, the user is signed in and the item is read. Otherwise it keeps
                        // the title colour, and the icon is tinted to match the text.
                        if (userSession.supportsUnreadStatus() && userSession.isSignedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (userSession.supportsUnreadStatus() && userSession.isSignedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breakerView = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3View = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2View = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
                        holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumItem item = adapter.getItem(position);

                    // Topic titles follow the same read/unread colour rule as forum rows.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (userSession.supportsUnreadStatus() && userSession.isSignedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (userSession.supportsUnreadStatus() && userSession.isSignedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Strike
                    if (item.isDeleted) {
                        // The strike-through flag is set or cleared every time, because a reused
                        // row may still carry it from a deleted topic.
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.titleView.setText(item.title);

                    // Author, counts, time and preview text always take the current theme's footer
                    // colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }


                    // The author falls back from authorName to authorDisplayName to
                    // authorLoginName. When all three are null, empty text is set so a reused row
                    // does not show a previous author.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.authorDisplayName;
                    }
                    if (author == null) {
                        author = item.authorLoginName;
                    }
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    int viewCount = item.viewCount;
                    // Counts of zero or less hide both the number and its icon; for likes,
                    // breaker3 is hidden with them.
                    if (viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    int replyCount = item.replyCount;
                    if (replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    int likeCount = item.likeCount;
                    if (likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3View.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3View.setVisibility(View.GONE);
                    }

                    // The last reply time is preferred over the post time. A date on today's
                    // calendar day shows only the time, and older dates show the date, both in the
                    // device time zone.
                    Date date = item.lastReplyTime;
                    if (date == null) {
                        date = item.postTime;
                    }
                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view still stays visible, with empty text, so it
                        // counts in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    String shortcontent = item.shortContent;
                    // A null or empty preview hides the preview line.
                    if (shortcontent != null && shortcontent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    String avatarUrl = item.avatarUrl;
                    // A non-empty avatar URL is loaded by the drawee view. Otherwise a default
                    // avatar for the current theme is set, so a reused row does not keep another
                    // user's picture.
                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.avatarView.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset to GONE and then shown from the count of visible
                    // reply, view and time fields. The time view is visible at this point in both
                    // date branches. With three fields, both separators show. With two,
                    // breakerView shows only for the reply-and-view pair, and breaker2View shows
                    // otherwise. With one, neither shows.
                    holder.breakerView.setVisibility(View.GONE);
                    holder.breaker2View.setVisibility(View.GONE);
                    int inforCount = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        inforCount++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        inforCount++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        inforCount++;
                    }
                    if (inforCount == 3) {
                        holder.breakerView.setVisibility(View.VISIBLE);
                        holder.breaker2View.setVisibility(View.VISIBLE);
                    } else if (inforCount == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breakerView.setVisibility(View.VISIBLE);
                            holder.breaker2View.setVisibility(View.GONE);
                        } else {
                            holder.breakerView.setVisibility(View.GONE);
                            holder.breaker2View.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon mirrors item.isSubscribed, which ToggleSubscribeTask
                    // changes when a toggle runs.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views in its tag. Topic rows fill the topic fields, and forum rows
     * fill only forumNameView and forumIcon, so the other fields stay null in a forum row's
     * holder.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breakerView;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breaker3View;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breaker2View;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;
    }

    /**
     * Toggles the subscription of the topic at an adapter index through forumManager and reports
     * failures with a toast.
     */
    public class ToggleSubscribeTask extends AsyncLoadTask<Void, Void, ApiCall.ActionResult> {

        public ForumItem item;
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        /**
         * Shows the loading bar and resolves the item on the UI thread; rows that are missing or
         * are not topics cancel the task.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showLoadingBar();

            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * isSubscribed is flipped on the item before the call, so a row rebuilt during or after
         * the request shows the new state. Exceptions are logged and return null.
         */
        @Override
        public ApiCall.ActionResult doInBackground(Void... params) {
            try {
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        /**
         * A null or unsuccessful result shows the server message when one is present, otherwise
         * the generic error text.
         */
        @Override
        public void onPostExecute(ApiCall.ActionResult result) {
            hideLoadingBar();

            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shares a topic through the system chooser as plain text: the title as subject, and the
     * title, a blank line and the link as body. Missing items and forum rows are ignored. Failures
     * in building the link or starting the chooser are caught and logged.
     */
    public final void shareTopic(final int position) {
        try {
            final ForumItem item = adapter.getItem(position);

            if (item == null)
                return;

            if (item.type != ForumItemType.Topic)
                return;

            try {
                // ApiCall builds the link from the account data and the topic's id, title, forum
                // id and announcement flag.
                final String shareLink = ApiCall.buildTopicShareUrl(userSession, item.topicId, item.title, item.forumId, item.isAnnouncement);

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareLink);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Updates the visible row's icon at once from the current state, before ToggleSubscribeTask
     * runs: a subscribed topic loses its icon and an unsubscribed one gains it. Adding headerState
     * turns the adapter index back into a list position for getChildViewAt. For a row outside the
     * visible range, getChildViewAt returns null, and the resulting exception is logged before the
     * task is started.
     */
    public final void toggleSubscribe(final int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.isSubscribed) {
                View view = getChildViewAt(position + headerState);
                ImageView iconView = (ImageView) view.findViewById(R.id.subscribe_icon);
                iconView.setVisibility(View.GONE);
            } else {
                View view = getChildViewAt(position + headerState);
                ImageView iconView = (ImageView) view.findViewById(R.id.subscribe_icon);
                iconView.setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error er) {
            ErrorLogger.log(er);
        }
    }

    /**
     * Configures the action-bar SearchView and, when a SearchManager is available, binds it to the
     * activity's searchable configuration. Submit and close events come back to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens a forum inside the parent fragment's child back stack. A board that is not a category
     * and is not the parent of any board in the account's forums gets a topic list in Browse mode.
     * A category or parent board gets a ForumBrowseFragment. Unknown boards do nothing, and both
     * kinds of transaction are added to the back stack.
     */
    public void openForumFragment(Long moduleId, String forumId, String excludeForumId) {
        try {
            // The account data is fetched here for its forums list, and this local shadows the
            // userSession field.
            ForumAccountData userSession = appContext.forumManager.getAccountData(moduleId);

            ForumBoard board = appContext.forumManager.getForum(moduleId, forumId);
            if (board == null) {
                return;
            }

            // A forum that is the parent of another one is browsed, not listed as topics
            boolean hasSubForums = false;
            // Categories skip the scan; the scan stops at the first board whose parentId equals
            // forumId.
            if (board.isCategory == false) {
                for (ForumBoard fboard : userSession.forums) {
                    if (fboard.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // The topic list also opens for a category or parent board when excludeForumId is the
            // same String object as forumId.
            if ((!board.isCategory && !hasSubForums) || excludeForumId == forumId) {
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * openForum passes "-1" as excludeForumId, so the board's kind alone decides which screen
     * opens.
     */
    public final void openForum(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForumFragment(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Forum rows and null items are ignored. For a topic, the item is stored in
     * appContext.forumState.selectedItem before the host's openTopic is called with the module,
     * forum and topic ids.
     */
    public final void openTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item == null)
                return;

            if (item.type != ForumItemType.Topic)
                return;

            appContext.forumState.selectedItem = item;

            listener.openTopic(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // ------------------------------------------------------//
    // Fragment Lifecyle Methods
    // ------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so no layout parameters from the container are
        // applied to its root.
        View view = inflater.inflate(R.layout.forum_topic_card, null);
        return view;
    }

    /**
     * Does the setup that needs both the arguments and the created view, then starts the first
     * load or restores an earlier one. If any step throws, the remaining steps are skipped and the
     * exception is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Get argument
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // The module and this module's account data are looked up once; the task, the adapter
            // and the menus all read userSession.
            module = appContext.db.getModule(moduleId);
            userSession = appContext.forumManager.getAccountData(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // forumId is read only when the argument is present and otherwise keeps its current
            // value.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            // Get UI
            View v = getView();
            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);
            headerState = 0;
            // Inside ForumSearchActivity or MainActivity a blank header is added so the first row
            // starts below the action bar area. Its height is the action bar height plus 4 dp,
            // plus 50 dp more in MainActivity. For a 56 dp bar at density 2, that is 112 + 108 =
            // 220 px in MainActivity.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerState = 1;
                int heightOffset = 0;
                if (getActivity() instanceof MainActivity) {
                    heightOffset = 50;
                }

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, heightOffset + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) v.findViewById(R.id.float_action_button);
            try {
                // A colour string from the theme that cannot be parsed is only logged, and the
                // button keeps its default colours.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAlphaHelper.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // The button starts shown or hidden from fabVisible, which onCreateOptionsMenu sets
            // for Browse mode.
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guests are sent to sign-in. Signed-in users open the new-topic screen with
                    // request code 4, which onActivityResult checks.
                    if (!userSession.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Hide
            listView.setVisibility(View.GONE);
            // Both views stay hidden until a load decides which one to show.
            emptyView.setVisibility(View.GONE);

            // Register context menu
            registerForContextMenu(listView);

            // Set ListView theme
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Positions here count the header, so headerState is subtracted before
                    // openForum and openTopic look up the adapter.
                    ForumItem item = (ForumItem) adapterView.getItemAtPosition(position);
                    if (item.type == ForumItemType.Forum) {
                        openForum(position - headerState);
                    } else {
                        openTopic(position - headerState);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Asks for the next page when the last row comes into view; while the footer
                    // is present, the last row is the footer. The previous task must exist and be
                    // FINISHED, so scrolling cannot start a load before the first one has ended.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        // Execute read
                        if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // Add footer
            if (hasMore) {
                // The footer shows a loading row, which cannot be tapped, while more pages may
                // follow. onPostExecute removes it once hasMore is false, and a reload that sets
                // hasMore again puts it back.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Load topics
            if (loadTask != null) {
                // An existing task means the view was rebuilt for the same fragment instance. If
                // the task has finished, its adapter is reattached and the matching view shown. If
                // it is still running, its onPostExecute updates the new views when it ends.
                if (loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On first creation, the load of page 0 starts.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The list is reloaded from page 0 only for request code 4 with result code 1; any other
        // result leaves it unchanged.
        if (requestCode == 4 && resultCode == 1) {
            // Clear view
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Execute read
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to every fragment in turn, so only the one visible
        // to the user acts on them.
        if (!getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                // menuInfo.position counts the header row, so headerState is subtracted to get the
                // adapter index.
                toggleSubscribe(menuInfo.position - headerState);
                return true;
            }

            if (item.getItemId() == R.id.menu_share) {
                shareTopic(menuInfo.position - headerState);
                return true;
            }

            // The jump items are consumed without any action
            if (item.getItemId() == R.id.menu_jump_to_original_post) {
                // Each jump item returns true, so the selection is consumed and not passed on.
                return true;
            }

            if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            }

            if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment contribute the option menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        // appContext must be set here, before onViewCreated and onActivityCreated read it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header title is set only when the item's title is not null. The subscribe item
            // is hidden for users who are not signed in.
            String title = adapter.getItem(info.position - headerState).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!userSession.isSignedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracker
        appContext.tracker.trackView(TrackedScreen.FeedArticleView);

        // When the activity has a search bar text view, tapping it expands the search action view;
        // the bar is shown only when the search mode setting is 2.
        TextView searchBarTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (searchBarTextView != null) {
            searchBarTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2)
                searchBarTextView.setVisibility(View.VISIBLE);
            else
                searchBarTextView.setVisibility(View.GONE);
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Search is hidden for guests unless the forum allows guest searches. Otherwise its
            // SearchView is set up only in MainActivity and hidden in other activities. Either
            // way, this branch decides the final visibility, not the search mode check above.
            searchMenuItem = menu.findItem(R.id.menu_search);
            boolean searchInMenu = (appContext.settings.getSearchMode() == 1);
            if (searchInMenu)
                searchMenuItem.setVisible(true);
            if (!userSession.isSignedIn() && !userSession.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            // Set icon
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the floating button are offered only in Browse mode.
            if (displayMode == DisplayMode.Browse) {
                newThreadItem.setVisible(true);
            } else {
                newThreadItem.setVisible(false);
            }
            fabVisible = displayMode == DisplayMode.Browse;
            if (fabVisible)
                fab.show(false);
            else
                fab.hide(false);

            // Icons are tinted white on a coloured action bar and grey on a white one, so they
            // stay visible against the background.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Hide Toggle subscribe
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled again each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same sign-in or new-topic flow as the floating button, using request code 4.
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!userSession.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            // Refresh
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                // Clear view
                if (displayMode == DisplayMode.Subscribed) {
                    // Same reset as onRefresh, without the spinner. The tap is ignored while a
                    // load is still running.
                    appContext.forumManager.resetSubscribed(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Execute read
                page = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        // Returns the default result, so the event is not reported as consumed even when it was
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Host-activity callback: onAttach requires the activity to implement it, and openTopic calls
     * it with the module, forum and topic ids.
     */
    public interface OnForumSelectedListener {
        void openTopic(Long moduleId, String boardId, String topicId);
    }

}
