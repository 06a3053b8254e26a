package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.cool.tv.online.ro.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.common.ModuleNameUtils;
import app.core.model.Constants.TrackedScreen;
import app.feed.core.Constants;
import app.feed.core.FeedQueryManager;
import app.feed.db.LocaleHelper;
import app.feed.dialog.DialogListener;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.dialog.MenuSheetView;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.parser.news.FeedResult;
import app.feed.parser.news.NewsFeedAtomBuilder;
import app.feed.parser.news.NewsFeedRdfBuilder;
import app.feed.parser.news.NewsFeedRssBuilder;
import app.feed.receiver.RefreshListener;
import app.feed.receiver.RefreshReceiver;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the listener for search, suggestion, close, swipe-refresh, scroll, dialog
 * and layout-picker callbacks, so each widget is wired with this. The host activity must implement
 * OnHeadlineSelectedListener (checked in onAttach) and must be a MainActivity (cast in onCreate).
 */
public class ArticleListFragment extends Fragment implements RefreshListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, DialogListener, LayoutPickerDialog.LayoutListener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Saved layout-manager state. Filled in onPause, onSaveInstanceState, onViewStateRestored and
     * on rotation; setupLayout restores it into the next GridLayoutManager it builds and then sets
     * it to null, so one saved state is applied at most once.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Looked up by RefreshTask in moduleMap from moduleId, or a new empty Module in Preview mode;
     * null for the All list. Its layout string picks the branch in both setupLayout and
     * insertPlaceholders.
     */
    public com.appyet.data.Module module;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged; scrollToLastItem
     * looks for it and always resets it to null afterwards.
     */
    public Long lastFeedItemId;
    /**
     * Set from the DisplayType argument in onActivityCreated; it selects which query RefreshTask,
     * LoadMoreTask and DeleteAllTask run.
     */
    public Constants.DisplayType displayType;
    public String searchTerm;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    /**
     * Replaced each time setupLayout builds a new layout manager, because the listener is bound to
     * one GridLayoutManager instance.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Rows fetched by the first page, and the base offset for later pages. LoadMoreTask asks for
     * 50 rows at offset itemLimit + (pageIndex - 1) * 50, so with itemLimit 50 the first load-more
     * reads offset 50 and the second offset 100.
     */
    public long itemLimit;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public ReloadItemsTask reloadTask;
    public ApplicationContext app;
    public SearchView searchView;
    public FeedItemAdapter adapter;
    public TextView emptyView;
    public RefreshReceiver refreshReceiver;
    public ObservableRecyclerView recyclerView;
    /**
     * Kept so that refreshItems starts a new RefreshTask only when there is none or the last one
     * has finished; the task clears this field in onPostExecute.
     */
    public RefreshTask refreshTask;
    public OnHeadlineSelectedListener listener;
    /**
     * Feed id to Feed. RefreshTask fills it and publishes the same table as
     * app.feedQueryManager.feedMap; the adapter and ResolveModuleTask look feeds up in it.
     */
    public Hashtable<Long, Feed> feedMap;
    /**
     * Module id to Module, filled by RefreshTask from the database and handed to each new adapter.
     */
    public Hashtable<Long, com.appyet.data.Module> moduleMap;
    /**
     * Set in onCreate: 150 dp on tablets and 130 dp otherwise, converted to pixels.
     */
    public int thumbWidth;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Set to the pixel value of 0 dp in onCreate, which is 0, so the width thresholds in
     * setupLayout and insertPlaceholders come to 660 dp and 980 dp.
     */
    public int itemSpacing;
    public int itemSpacingSmall;
    /**
     * onRefresh uses it to switch the swipe spinner off one second after the gesture.
     */
    public final Handler handler = new Handler();
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Number of operations that asked for the spinner since the last reset. startRefreshSpinner
     * increments it and resetRefreshState sets it to 0, and the delayed show only fires while it
     * is above 0.
     */
    public int refreshCount = 0;
    /**
     * Set to the number of rows after RefreshTask and LoadMoreTask load.
     */
    public int page = 0;
    /**
     * Stays -1 until onActivityCreated reads the current orientation; onConfigurationChanged and
     * onResume compare against it to detect a rotation.
     */
    public int orientation = -1;
    public LoadMoreTask loadMoreTask = null;
    public boolean hideTabStrip = true;
    /**
     * Number of load-more pages fetched since the last RefreshTask, which sets it back to 0;
     * LoadMoreTask increments it before each query.
     */
    public int pageIndex = 0;
    /**
     * Once set, LoadMoreTask runs no query. It is set by an empty or short page and cleared by
     * RefreshTask and onCreate.
     */
    public boolean noMoreItems = true;
    /**
     * Set in onPause; onResume runs reloadFeeds only when it is set, and onActivityCreated clears
     * it, so the first resume after creation does not reload.
     */
    public boolean paused = false;
    public Handler updateHandler = new Handler();
    /**
     * Polls the visible rows. onResume posts it after one second, and each run of
     * updateVisibleItemStates posts it again on the root view.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };

    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause. Only the HIDDEN and
     * COLLAPSED states reload the list through refreshItems; dragging, settling and expanded
     * states do nothing.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Only hides the indicator; refreshCount is handled by resetRefreshState, which posts this
     * call 500 ms later.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A tap opens the article at the raw adapter position, header row included.
     */
    private void onItemClick(RecyclerView recyclerView, int position, View view) {
        openFeedItem(position);
    }

    /**
     * Always reports the long press as handled after opening the bottom-sheet menu.
     */
    private boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Gives the search view the activity's searchable configuration from SearchManager, when that
     * service exists, and makes this fragment handle submit, close and suggestion clicks. It must
     * run after searchView has been taken from the menu item in onCreateOptionsMenu.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Shows the swipe indicator only if work is still pending after 500 ms. Each call increments
     * refreshCount, and the posted check tests it. Example: a call at 0 ms and resetRefreshState
     * at 300 ms leave the count at 0 when the check runs at 500 ms, so the spinner never appears.
     */
    public final void startRefreshSpinner() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Shows the sort choices with the stored order checked. A pick saves the order, drops the
     * adapter and detaches it from the RecyclerView, so RefreshTask's onPostExecute finds no
     * adapter and builds a new one through setupLayout with the freshly sorted rows.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] modeList = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(modeList, app.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.settings.setSortOrder(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Syncs only this module by moduleId; onRefresh calls it only for modules of type Feed.
     */
    public final void syncModule() {
        app.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each toggle runs its own task. The task looks up the item in onPreExecute on the UI thread,
     * so the position refers to the adapter as it is when the task starts; a failure to start is
     * logged, not thrown.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new MarkReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Paired with registerUpdateReceiver in onResume and called from onPause. The platform throws
     * when a receiver is unregistered without being registered, so the two calls must stay
     * balanced.
     */
    public final void unregisterUpdateReceiver() {
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Confirm starts UnsubscribeTask, which marks the module unsubscribed and pops the back stack
     * when it finishes; cancel or a tap outside only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sweetAlert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlert.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlert.setCancelable(true);
            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    UnsubscribeTask task = new UnsubscribeTask();
                    task.execute();
                    sweetAlertDialog.dismiss();
                }
            });

            sweetAlert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlert.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs on the UI thread for the visible range only. For rows with an enclosure it copies the
     * tracker's download state and percent into the item, and notifies that single row when either
     * differs. It also notifies rows whose isPlaying flag disagrees with app.playingFeedItemId,
     * and the playing row when its playState lags app.playState.
     */
    public final void updateVisibleItemStates() {
        try {
            DownloadTracker exoDownLoadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager lm = ((GridLayoutManager) recyclerView.getLayoutManager());
            // Returning here also skips the repost at the end of the method, so polling pauses
            // until onResume posts updateRunnable again.
            if (lm == null) return;
            int indexMin = lm.findFirstVisibleItemPosition();
            int indexMax = lm.findLastVisibleItemPosition();
            for (int i = indexMin; i <= indexMax; i++) {
                FeedItem feedItem = adapter.getItem(i);
                // Null rows are the header at index 0 and the placeholder rows that
                // insertPlaceholders adds; they have no state to update.
                if (feedItem == null) continue;
                // Preview items are numbered from 0 upward, so they pass this check; negative ids
                // are skipped.
                if ((feedItem.getFeedItemId() != null) && (feedItem.getFeedItemId() >= 0)) {
                    if (feedItem.getEnclosureLink() != null) {
                        if (exoDownLoadTracker != null) {
                            // Downloads are keyed by media URL, so two items sharing a URL show
                            // the same download state.
                            Download downloadItem = exoDownLoadTracker.getDownload(feedItem.getMediaUrl());
                            if (downloadItem != null) {
                                if ((feedItem.DownloadState != downloadItem.state) ||
                                        (feedItem.PercentDownloaded != downloadItem.getPercentDownloaded())) {
                                    feedItem.DownloadState = downloadItem.state;
                                    feedItem.PercentDownloaded = downloadItem.getPercentDownloaded();

                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            } else {
                                // With no download known, any state except -1 and -2 is turned
                                // into -1 and the row is repainted once; -1 and -2 are left as
                                // they are.
                                if ((feedItem.DownloadState != -2) &&
                                        (feedItem.DownloadState != -1)) {
                                    feedItem.DownloadState = -1;

                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            }
                        }
                    }
                    // The row is rebound when its isPlaying flag is false but it is the playing
                    // item, or true but it is not; the flag itself is left for the adapter to set
                    // on rebind.
                    if (((feedItem.isPlaying == false) && (feedItem.getFeedItemId().equals(app.playingFeedItemId)))
                            || ((feedItem.isPlaying == true) && (feedItem.getFeedItemId().equals(app.playingFeedItemId) == false))
                    ) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                    // Also rebinds the playing row when its cached playState differs from
                    // app.playState, so play and pause changes show without a full reload.
                    if (feedItem.isPlaying == true
                            && feedItem.getFeedItemId().equals(app.playingFeedItemId)
                            && feedItem.playState != app.playState) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Posted on the root view, not on updateHandler. Once the view is gone getView() returns
        // null and the loop ends.
        if (getView() != null) {
            getView().postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * The listener's onLoadMore starts a LoadMoreTask only when there is none yet or the last one
     * is PENDING or FINISHED, so a RUNNING page load is never doubled. Either branch binds the
     * listener to the current GridLayoutManager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                // On the first build itemLimit keeps the value RefreshTask set.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncLoadTask.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncLoadTask.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // When an existing listener is replaced, itemLimit takes the number of articles
                // shown if the row count is above 50, and paging restarts from there: with 137
                // articles, the first load-more uses offset 137.
                if (adapter != null && adapter.getItemCount() > 50) {
                    itemLimit = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                    pageIndex = 0;
                } else {
                    // 50 rows or fewer shown: itemLimit returns to one page size.
                    itemLimit = 50;
                }
            }
        }
        // Clearing first means that repeated setupLayout calls do not stack paging listeners.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0, since each removal shifts the remaining decorations down.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * forceReload builds a new adapter over mItems; force rebuilds the layout manager even if one
     * is attached; saveLoadMore seeks back to lastFeedItemId. With forceReload and force false and
     * a manager already attached, only the background colour changes. Each branch below pairs item
     * layouts with a span count, and its span lookup gives header-type rows a full row.
     */
    public final void setupLayout(boolean forceReload, List<FeedItem> mItems, boolean saveLoadMore, boolean force) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp; for example 1080 px at density 2.625 is about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;
        // Columns by width: below 660 dp one column, otherwise two; at 980 dp and above columns
        // keeps its starting value 2. Example: 411 dp gives 1, 800 dp gives 2, 1280 dp gives 2.
        int columns = 2;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int narrowColumns = (dpWidth >= itemSpacing * 2 + 640 + 20) ? 2 : 1;
            if (!(dpWidth >= itemSpacing * 2 + 960 + 20)) {
                columns = narrowColumns;
            }
        } else {
            columns = 1;
        }

        // A module with no layout takes the default from settings and keeps it on the module
        // object, so insertPlaceholders and later calls see the same name.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }
        }
        // Grid family: three spans per column, TILE two. Two columns give a 6-span grid for GRID
        // and GRID_COMPACT and a 4-span grid for TILE; the adapter receives the span count plus
        // one.
        if ((module != null) && ((module.getLayout().equals("GRID")) || (module.getLayout().equals("GRID_COMPACT")) || (module.getLayout().equals("TILE")))) {
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            int itemLayoutId = 0;
            int spanCount = columns * 3;
            if (module.getLayout().equals("GRID_COMPACT")) {
                itemLayoutId = R.layout.feeditem_grid_item_classic_simple_compact;
            } else if (module.getLayout().equals("TILE")) {
                spanCount = columns * 2;
                itemLayoutId = R.layout.feeditem_tile_item_classic_simple;
            } else {
                itemLayoutId = R.layout.feeditem_grid_item_classic_simple;
            }

            // Only a forced reload replaces the adapter; otherwise the current adapter and its
            // rows are kept.
            if (forceReload) {
                adapter = new FeedItemAdapter(app, mItems, module, feedMap,
                        moduleMap, itemLayoutId, -1, DimensionUtils.dpToPx(app, 6.0F),
                        true, false, module.getLayout(),
                        mainActivity.getItemStyle(), spanCount + 1);
                adapter.setHasStableIds(false);
            }

            // A new manager is built only when none is attached or force is set; rotation and
            // layout changes set the manager to null first so that this branch runs.
            if ((recyclerView.getLayoutManager() == null) || force) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, spanCount);
                // spanCount is reassigned for TILE, so it is not effectively final and cannot be
                // read inside the anonymous class; this copy can.
                int c = spanCount;
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // View types -2, -1 and 0 fill the whole row; any other type takes one
                        // span. Returning 1 while there is no adapter keeps the lookup usable
                        // between adapter swaps.
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return c;
                            case -1:
                                return c;
                            case 0:
                                return c;
                            default:
                                return 1;
                        }
                    }
                });
                // The saved state goes into the manager before it is attached, so the old scroll
                // position applies to the new grid; clearing it keeps a later rebuild from reusing
                // it.
                if (listState != null) {
                    mGridLayoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                // The scroll listener captures the manager, so it has to be rebuilt after the
                // manager is attached, as the next call does.
                recyclerView.setLayoutManager(mGridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getProgressOffset();
                setupItemClickSupport();
                if (saveLoadMore) {
                    // Seeks spanCount positions before the remembered item: with a 6-span grid and
                    // the item at index 40 it scrolls to 34.
                    scrollToLastItem(spanCount);
                }
            }
        } else if ((module != null) && ((module.getLayout().equals("LIST")) || (module.getLayout().equals("LIST_RICH")))) {
            // List family keeps the plain column count; in the light theme it uses the card
            // background instead of the main one.
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.card_background_light);
            }
            if (forceReload) {
                int itemLayoutId = 0;
                // LIST_RICH uses the extended rich row; both list layouts use the three-thumbnail
                // layout as their second row layout.
                if (module.getLayout().equals("LIST_RICH")) {
                    itemLayoutId = R.layout.feeditem_list_item_classic_rich_ex;
                } else {
                    itemLayoutId = R.layout.feeditem_list_item_classic_rich;
                }

                adapter = new FeedItemAdapter(app, mItems, module, feedMap, moduleMap,
                        itemLayoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(app, 4.0F),
                        false, true, module.getLayout(), mainActivity.getItemStyle(), columns + 1);
                adapter.setHasStableIds(false);
            }

            if ((recyclerView.getLayoutManager() == null) || force) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
                int c = columns;
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return c;
                            case -1:
                                return c;
                            case 0:
                                return c;
                            default:
                                return 1;
                        }
                    }
                });
                if (listState != null) {
                    mGridLayoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(mGridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getProgressOffset();
                setupItemClickSupport();
                if (saveLoadMore) {
                    // Lists seek straight to the remembered item, with no offset.
                    scrollToLastItem(0);
                }
            }
        } else if ((module != null) && ((module.getLayout().equals("CARD_MAGAZINE"))
                || (module.getLayout().equals("CARD_MAGAZINE_X2"))
                || (module.getLayout().equals("CARD_MAGAZINE_X3"))
                || (module.getLayout().equals("CARD_MAGAZINE_FLAT"))
                || (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2"))
                || (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")))) {
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            // Magazine cards multiply the columns by 2 or 3 for the X2 and X3 names and keep them
            // for the plain names; the same layout id serves as both item and thumbnail layout.
            int spanCount;
            int itemLayoutId = 0;
            int thumbLayoutId = 0;
            // The outer test already lists the six exact names, so a substring match on FLAT here
            // separates the three flat ones.
            if (module.getLayout().contains("FLAT")) {
                if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                    spanCount = columns * 2;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    spanCount = columns * 3;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                } else {
                    spanCount = columns;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                }

            } else {
                if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanCount = columns * 2;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanCount = columns * 3;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    spanCount = columns;
                    itemLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                    thumbLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                }
            }
            // Example: one column with CARD_MAGAZINE_X3 gives 3 spans, so the adapter receives 4.
            if (forceReload) {
                adapter = new FeedItemAdapter(app, mItems, module, feedMap, moduleMap,
                        itemLayoutId, thumbLayoutId, DimensionUtils.dpToPx(app, 4.0F),
                        false, false, module.getLayout(), mainActivity.getItemStyle(), spanCount + 1);
                adapter.setHasStableIds(false);
            }

            if ((recyclerView.getLayoutManager() == null) || force) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, spanCount);
                int c = spanCount;
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return c;
                            case -1:
                                return c;
                            case 0:
                                return c;
                            default:
                                return 1;
                        }
                    }
                });
                if (listState != null) {
                    mGridLayoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(mGridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getProgressOffset();
                setupItemClickSupport();
                if (saveLoadMore) {
                    scrollToLastItem(1);
                }
            }
        } else if ((module != null) && (module.getLayout().equals("CARD_FLAT"))) {
            // CARD_FLAT uses one span per column with the stroked flat rows.
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if (forceReload) {
                adapter = new FeedItemAdapter(app, mItems, module, feedMap, moduleMap,
                        R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimensionUtils.dpToPx(app, 4.0F),
                        false, false, module.getLayout(), mainActivity.getItemStyle(), columns + 1);
                adapter.setHasStableIds(false);
            }

            if ((recyclerView.getLayoutManager() == null) || force) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
                int c = columns;
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return c;
                            case -1:
                                return c;
                            case 0:
                                return c;
                            default:
                                return 1;
                        }
                    }
                });
                if (listState != null) {
                    mGridLayoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(mGridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getProgressOffset();
                setupItemClickSupport();
                if (saveLoadMore) {
                    scrollToLastItem(1);
                }
            }
        } else {
            // Fallback for a null module, as on the All list, and for any layout name not matched
            // above; without a module the adapter is told the layout is LIST.
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if (forceReload) {
                adapter = new FeedItemAdapter(app, mItems, module, feedMap, moduleMap,
                        R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(app, 4.0F),
                        false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getItemStyle(), columns + 1);
                adapter.setHasStableIds(false);
            }

            if ((recyclerView.getLayoutManager() == null) || force) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
                int c = columns;
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return c;
                            case -1:
                                return c;
                            case 0:
                                return c;
                            default:
                                return 1;
                        }
                    }
                });
                if (listState != null) {
                    mGridLayoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(mGridLayoutManager);
                setupScrollListener();
                removeItemDecorations();
                getProgressOffset();
                setupItemClickSupport();
                if (saveLoadMore) {
                    scrollToLastItem(1);
                }
            }
        }
    }

    /**
     * readOnly limits the delete to read items; starred items are skipped either way by
     * DeleteAllTask. The task is built with no items, so it loads the whole view itself, and with
     * undo offered.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            SweetAlertDialog sweetAlert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlert.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlert.setCancelable(true);
            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    DeleteAllTask task = new DeleteAllTask(null, true, readOnly);
                    task.execute();
                    sweetAlertDialog.dismiss();
                }
            });

            sweetAlert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlert.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The item is flagged deleted in memory before the task starts, so a second delete of the same
     * row while the task runs does nothing.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);

            DeleteItemTask task = new DeleteItemTask(feedItem, true);
            task.execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this media URL, so repeated requests
     * are ignored. The item id string is passed to the tracker, and getDownloadIdList later reads
     * request ids back with Long.valueOf. The six-second Snackbar is followed by
     * updateBottomPadding on the activity.
     */
    public void downloadItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (downloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(),
                    feedItem.getFeedItemId().toString(),
                    feedItem.getTitle(),
                    feedItem.getMediaUrl(), "mp4",
                    new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6 * 1000);
            app.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateBottomPadding();
        }
    }

    /**
     * Toolbar height in px used to place the refresh spinner: 48 dp in landscape and 56 dp in
     * portrait, plus 46 dp when the fragment has a parent fragment; a nested portrait list gives
     * 102 dp. It reads the cached orientation field, not the live configuration.
     */
    public int getProgressOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(app, 48 + 46);
            }
            return DimensionUtils.dpToPx(app, 48);
        }
        if (getParentFragment() != null) {
            return DimensionUtils.dpToPx(app, 56 + 46);
        }
        return DimensionUtils.dpToPx(app, 56);
    }

    /**
     * Returns null for the header and placeholder rows; callers check for that.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the request id of every download the tracker holds, whatever its state, for the
     * Download view's query.
     */
    public final List<Long> getDownloadIdList() {
        List<Long> downloadingIds = new ArrayList<>();
        Map<Uri, Download> uriDownloadMap = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> pair : uriDownloadMap.entrySet()) {
            Download downloadItem = pair.getValue();
            if (downloadItem != null) {
                DownloadRequest request = downloadItem.request;
                if (request != null) {
                    downloadingIds.add(Long.valueOf(request.id));
                }
            }
        }
        return downloadingIds;
    }

    /**
     * Opens a new search list over the current content and adds it to the back stack. The
     * suggestion authority and mode must match the provider's.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saved before navigating, so the query shows among the recent suggestions next time.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The result list is another instance of this fragment; onActivityCreated reads
        // DisplayType Search, ModuleId and SearchTerm back from these arguments.
        Fragment frag = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The "All" list has no module id; its search covers every module.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        frag.setArguments(args);
        // A retained instance keeps its adapter and rows through configuration changes, which
        // sends onActivityCreated into the branch that reuses them.
        frag.setRetainInstance(true);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, frag, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Collapses the expanded search view so it is not left open over the new list.
        if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onDialogAction() {
        mainActivity.handleDialogAction();
    }

    /**
     * Reads the first text column from the suggestion cursor at that position; the cursor belongs
     * to the suggestions adapter and stays open.
     */
    public final String getSuggestion(int position) {
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void gotoChannel(int position) {
        new ResolveModuleTask(position).execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestion(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Setting the count to 0 cancels any pending show from startRefreshSpinner, and a spinner
     * already showing is hidden 500 ms later.
     */
    public final void resetRefreshState() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        refreshItems();
        if (displayType != Constants.DisplayType.Preview) {
            if ((module != null) && (module.getType().equals("Feed"))) {
                syncModule();
            } else {
                if (app.getActiveSyncCount() == 0) {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();

                    app.syncManager.syncAll(true);
                } else {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Finds the views in the fragment and in the host activity, reads the arguments into
     * displayType and the related fields, and then either loads data or, for a retained instance
     * that still has an adapter, rebuilds the layout around it without querying.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Shares the app-wide view pool, so row views can be reused between list fragments.
            recyclerView.setRecycledViewPool(app.recycledViewPool);
            registerForContextMenu(recyclerView);

            swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Lets the pull-to-refresh gesture start from the list or from the empty views, so an
            // empty list can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);
            Bundle args = getArguments();
            // Without arguments the fragment shows all items and moduleId stays null.
            if ((args == null) || (args.containsKey("DisplayType") == false)) {
                displayType = Constants.DisplayType.All;
            } else {
                String type = args.getString("DisplayType");
                // Bundle.getLong gives 0 when ModuleId is absent, so any argument bundle leaves
                // moduleId at 0 rather than null; only the no-argument path keeps null.
                moduleId = args.getLong("ModuleId");
                if (type.equals("Module")) {
                    displayType = Constants.DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = Constants.DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = Constants.DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    displayType = Constants.DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = Constants.DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = Constants.DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = Constants.DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = Constants.DisplayType.Media;
                }
            }
            // The tab strip is hidden unless the arguments say otherwise.
            if ((args == null) || (args.containsKey("HideTabStrip") == false)) {
                hideTabStrip = true;
            } else {
                hideTabStrip = args.getBoolean("HideTabStrip");
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Only a top-level list resets the app bar; inside TabPagerFragment the parent handles
            // it.
            if (!(getParentFragment() instanceof TabPagerFragment)) {
                mainActivity.resetAppBar();
            }

            // The pause flags survive recreation through the keys written in onSaveInstanceState.
            if ((savedInstanceState != null) && (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if ((savedInstanceState != null) && (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            app.tracker.trackPage("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A new instance loads through RefreshTask; a retained one already has rows, so it
            // only rebuilds the layout and picks the empty view or the list from the current
            // count.
            if (adapter == null) {
                refreshItems();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.listener = (OnHeadlineSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Applies the locale again and keeps the first fully visible item. On an orientation change it
     * saves the scroll state, detaches the manager so setupLayout builds one for the new width,
     * and redoes the placeholders.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            LocaleHelper.applyLocale(getActivity());

            if ((recyclerView.getLayoutManager() != null) && (adapter != null)) {
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    lastFeedItemId = item.getFeedItemId();
                }
            }
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Without a manager, setupLayout below takes its rebuild branch with the new
                // column count.
                recyclerView.setLayoutManager(null);
                // insertPlaceholders strips every null first, the header included, so the header
                // null is added back at index 0 afterwards; ad-free lists are left as they are.
                if ((adapter != null) && (adapter.getItems() != null) && !app.isAdFree) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles the context menu registered on the RecyclerView; the ids are the same ones the
     * bottom sheet uses. toPosition returns its input, so the menu position is the adapter index.
     * Errors are logged and the item goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Casts the application context to ApplicationContext and the activity to MainActivity, so any
     * other host throws ClassCastException. Paging is reset so a fresh instance starts at page 0
     * with load-more enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        noMoreItems = false;
        lastFeedItemId = null;

        setHasOptionsMenu(true);

        app.settings.reload();
        // Example: 130 dp at density 3 is 390 px.
        if (app.getResources().getBoolean(R.bool.is_tablet)) {
            thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, app.getResources().getDisplayMetrics());
        } else {
            thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, app.getResources().getDisplayMetrics());
        }
        itemSpacing = DimensionUtils.dpToPx(app, 0.0F);
        itemSpacingSmall = DimensionUtils.dpToPx(app, 2.0F);
    }

    /**
     * Titles the menu with the item and shows delete unless the feed's metadata forbids it; null
     * rows return before anything is inflated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toPosition(info.position);

            FeedItem feedItem = this.getFeedItem(position);
            if (feedItem == null) return;
            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            // Metadata is looked up by feed id in the map RefreshTask fills; a feed with no
            // metadata keeps delete visible.
            MetadataModuleFeed feed = app.feedQueryManager.feedMetadataMap.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem menuDeleteFeedItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (feed != null) {
                menuDeleteFeedItem.setVisible(feed.IsAllowDelete);
            } else {
                menuDeleteFeedItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The search view is taken from the inflated menu item here, which setupSearchView and the
     * app-bar search field in onResume both depend on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows search in the menu; mode 2 shows the app-bar field instead, as
            // onResume decides.
            if (app.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The search icon is tinted white on any toolbar colour other than white, and grey on
            // white.
            if (ColorUtils.parseColor(app.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params of the layout are not resolved
        // against the container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter drops its link to this RecyclerView; the adapter field itself is kept
     * for a retained instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        app.clearCache();
        super.onLowMemory();
    }

    /**
     * Every case falls through to super, whose result is returned even for handled items. Hide and
     * show read store the setting and reload; onPrepareOptionsMenu then swaps which of the two
     * items is visible.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_hide_read:
                app.settings.setHideRead(true);
                refreshItems();
                break;
            case R.id.menu_show_read:
                app.settings.setHideRead(false);
                refreshItems();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: marks the adapter inactive, unregisters the receiver, collapses
     * search, saves scroll state, sets paused so the next resume reloads item states, clears
     * updateHandler and removes the bottom-sheet callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }
        unregisterUpdateReceiver();
        if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
            searchMenuItem.collapseActionView();
        }
        if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        updateHandler.removeCallbacksAndMessages(null);
        // The cast needs the activity's bottom_sheet_frame to use BottomSheetBehaviorEx.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview lists hide every action except layout, which keeps its inflated visibility. Other
     * lists show either hide read or show read depending on the setting, let metadata flags hide
     * those and the delete actions, always hide unsubscribe, and show the layout switch only with
     * a module.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem SearchItem = menu.findItem(R.id.menu_search);
        MenuItem MarkAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem DeleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem DeleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem SortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem LayoutItem = menu.findItem(R.id.menu_layout);

        if (displayType == Constants.DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            SearchItem.setVisible(false);
            MarkAllReadItem.setVisible(false);
            DeleteAllItem.setVisible(false);
            DeleteAllReadItem.setVisible(false);
            SortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);

            if (app.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (!app.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!app.metadata.MetadataSetting.IsAllowDelete) {
                DeleteAllItem.setVisible(false);
                DeleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);

            // The layout switch needs a module.
            if (module == null) {
                LayoutItem.setVisible(false);
            } else {
                LayoutItem.setVisible(true);
            }
            if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
                LayoutItem.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers this fragment with the activity, sets up the app bar and its search field,
     * registers the receiver, rebuilds the layout after a rotation, reloads item states after a
     * pause, and starts the bottom-sheet callback and the one-second poll.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        if (app.settings.isHideRead()) {
            Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isBottomSheetExpanded()) {
            mainActivity.setBottomSheetExpanded(null, false);
        }

        appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search field is hidden inside DashboardFragment and for previews.
        if (
                (getParentFragment() instanceof DashboardFragment) || (displayType == Constants.DisplayType.Preview)
        ) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs searchMenuItem from onCreateOptionsMenu.
                        searchMenuItem.expandActionView();

                    }
                });
                if (app.settings.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        }
        // A new receiver on each resume; onPause unregisters it.
        registerUpdateReceiver();

        app.tracker.trackView(TrackedScreen.FeedArticleView);

        // Rebuilds the layout if the orientation differs from the one last handled, saving the
        // scroll state first.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause the shown rows are checked against the database by ReloadItemsTask instead
        // of being reloaded, so rows and position are kept.
        if (paused) {
            reloadFeeds();
            paused = false;
        }

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        updateHandler.postDelayed(updateRunnable, 1000);

        // Both spinner offsets are shifted down by the toolbar height: with a 56 dp toolbar the
        // spinner starts at the start margin plus 56 dp and ends at the end margin plus 56 dp, all
        // in px.
        int topMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarHeight = getProgressOffset();
        swipeRefresh.setProgressViewOffset(false, topMargin + toolbarHeight, toolbarHeight + bottomMargin);
        // Bottom padding is adjusted only when the app is not ad-free.
        if (!app.isAdFree)
            mainActivity.updateBottomPadding();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) {
            // The same state is also kept in listState for setupLayout.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * UP hides the app bar and mini player, DOWN shows them, each only when the app bar is not
     * already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isAppBarShown()) {
                mainActivity.hideAppBar(null);
                app.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isAppBarShown()) {
                mainActivity.showAppBar(null);
                app.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restores the state saved under LIST_STATE_KEY; setupLayout applies it to the next manager it
     * builds.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * With the confirm setting on, the task runs only on the positive button; the negative button
     * shares the listener and does nothing.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask task = new MarkAllReadTask();
                            task.execute();
                            break;
                    }
                }
            };
            if (app.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                MarkAllReadTask task = new MarkAllReadTask();
                task.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Writes the chosen layout into the module, redoes the placeholders for it, detaches adapter
     * and manager, and rebuilds both with forceReload and force set. This empty check compares
     * with 0, while the tasks treat a count of 1 as empty.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        List<FeedItem> currentList = adapter.getItems();
        // insertPlaceholders strips every null first, header included, so the header is added
        // back; ad-free lists keep their nulls untouched.
        if (!app.isAdFree) {
            insertPlaceholders(currentList, true, false);
            currentList.add(0, null);
        }
        // Both are cleared so setupLayout builds a new adapter and a new manager for the new
        // layout.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, currentList, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Scans every row for the remembered id and scrolls to spans positions before each match. The
     * finally block always clears lastFeedItemId, so a remembered item is sought at most once.
     */
    public final void scrollToLastItem(int spans) {
        try {
            if (lastFeedItemId == null || adapter == null) return;

            for (int i = 0; i < adapter.getItemCount(); i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null) continue;
                if (item.getFeedItemId().equals(lastFeedItemId)) {
                    recyclerView.getLayoutManager().scrollToPosition(i - spans);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            lastFeedItemId = null;
        }
    }

    /**
     * A broadcast refreshes the list only while it is visible; hidden lists ignore it.
     */
    @Override
    public void onRefreshReceived(Intent intent) {
        try {
            if (isVisible()) {
                refreshItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Passes the adapter's whole row list, header and placeholders included, together with
     * pageIndex and noMoreItems, to the activity; position is the raw adapter index.
     */
    public final void openFeedItem(int position) {
        listener.openArticle(adapter.getItems(), module, displayType, searchTerm, pageIndex, noMoreItems, position, moduleId);
    }

    /**
     * Builds a list of menu ids to hide from feed metadata, module type and the media download
     * state, then shows the item menu without them in a bottom sheet. Nothing shows without a
     * module, for Preview lists, or for a null row.
     */
    public final void showItemMenu(final int position) {
        if (module == null) return;
        if (displayType == Constants.DisplayType.Preview) {
            return;
        }
        FeedItem feedItem = this.getFeedItem(toPosition(position));
        if (feedItem == null) return;
        MetadataModuleFeed feed = app.feedQueryManager.feedMetadataMap.get(feedItem.getFeed().getFeedId());
        int sheetTheme = 0;
        if (app.themeManager.isDarkTheme()) {
            sheetTheme = R.style.BottomSheetDialogDark;
        } else {
            sheetTheme = R.style.BottomSheetDialogLight;
        }
        MenuBottomSheetDialog sheet = new MenuBottomSheetDialog(getActivity(), sheetTheme);
        MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed first on every choice.
                if (sheet.isShowing()) {
                    sheet.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Download actions use the feedItem taken when the sheet opened and then
                    // rebind its row.
                    app.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_resume) {
                    app.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_pause) {
                    app.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }


                return true;
            }
        }, app.themeManager.isDarkTheme());
        // ids of the menu entries to hide
        List<Integer> hide = new ArrayList<>();
        if (feed != null) {
            if (!feed.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete) {
                hide.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go to channel is offered only for FeedQuery and FeedGroup modules.
        if ((!module.getType().equals("FeedQuery")) && (!module.getType().equals("FeedGroup"))) {
            hide.add(R.id.feeditem_context_menu_goto_channel);
        }

        // For items with an enclosure: no download offers Download only; downloading offers pause
        // and delete; failed, stopped or queued offer resume and delete; completed offers delete
        // only; other states offer all three.
        if (feedItem.getEnclosureLink() != null) {
            // Without the download manager no menu is shown at all.
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());

            if (download == null) {
                hide.add(R.id.menu_resume);
                hide.add(R.id.menu_pause);
                hide.add(R.id.menu_delete);
            } else {
                hide.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hide.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED ||
                        download.state == Download.STATE_STOPPED ||
                        download.state == Download.STATE_QUEUED) {
                    hide.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hide.add(R.id.menu_resume);
                    hide.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without media lose every download action and the played toggle.
            hide.add(R.id.menu_resume);
            hide.add(R.id.menu_pause);
            hide.add(R.id.menu_delete);
            hide.add(R.id.menu_media_download);
            hide.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is a separate entry from menu_media_download; it stays only for enclosure
        // items the tracker does not yet know.
        boolean shouldShowDownload = false;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                shouldShowDownload = false;
            } else {
                shouldShowDownload = true;
            }
        } else {
            shouldShowDownload = true;
        }


        if (shouldShowDownload) {
            hide.add(R.id.menu_download);
        }

        // A global setting removes all media download actions; an id already in the list is simply
        // added again.
        if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hide.add(R.id.menu_resume);
            hide.add(R.id.menu_pause);
            hide.add(R.id.menu_delete);
            hide.add(R.id.menu_media_download);
        }

        menu.inflateMenu(R.menu.feeditem_context_menu, hide);

        if (app.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // setSkipCollapsed makes the sheet open fully expanded and go straight to hidden when
        // dragged down.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menu);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * The picker gets this fragment as its listener, so a choice comes back through
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        LayoutPickerDialog layoutPicker = LayoutPickerDialog.newInstance();
        layoutPicker.moduleId = moduleId;
        layoutPicker.module = module;
        layoutPicker.listener = this;
        layoutPicker.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutPicker.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    // Inserts null placeholder rows into the list at a layout-dependent interval.
    public final void insertPlaceholders(List<FeedItem> items, boolean onlyInsertIfEmpty, boolean savePosition) {
        // With onlyInsertIfEmpty every null is removed first, the header at index 0 included, so
        // callers add the header back themselves.
        if (onlyInsertIfEmpty) {
            Iterator<FeedItem> items_iterator = items.iterator();
            while (items_iterator.hasNext()) {
                if (items_iterator.next() == null) items_iterator.remove();
            }
        }
        // every is the number of real rows between two placeholders, start the index of the first
        // one; list layouts keep 10 and 1 (or 2 with two columns).
        int every = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int start;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same width rule as setupLayout: two columns from 660 dp; the 980 dp test sets the
            // same values again.
            if (dpWidth >= itemSpacing * 2 + 640 + 20) {
                columns = 2;
                start = 2;
            } else {
                start = 1;
            }
            if (dpWidth >= itemSpacing * 2 + 960 + 20) {
                columns = 2;
                start = 2;
            }
        } else {
            start = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }
            // Grid: the first placeholder after one full row, then one every five rows; two
            // columns give start 6 and every 30. TILE counts two cells per column, so two columns
            // give start 4 and every 20.
            if ((module.getLayout().equals("GRID")) || (module.getLayout().equals("GRID_COMPACT")) || (module.getLayout().equals("TILE"))) {
                start = columns * 3;
                every = start * 5;
                if (module.getLayout().equals("TILE")) {
                    columns = columns * 2;
                    every = columns * 5;
                    start = columns;
                }
            } else if ((module.getLayout().equals("CARD_MAGAZINE"))
                    || (module.getLayout().equals("CARD_MAGAZINE_X2"))
                    || (module.getLayout().equals("CARD_MAGAZINE_X3"))
                    || (module.getLayout().equals("CARD_MAGAZINE_FLAT"))
                    || (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2"))
                    || (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))) {
                // X2 and X3 scale the columns and set every to five rows, such as one column with
                // X3 giving columns 3 and every 15; the plain and flat single names keep every 10.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        every = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        every = columns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        every = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        every = columns * 5;
                    }
                }
                // Magazine cards start after one row of cards.
                start = columns;
            }
        }

        // Load-more pages continue the spacing of the list already shown. Example: a one-column
        // list with 50 items shows 56 rows (header, 50 items, placeholders at 2, 13, 24, 35, 46);
        // offset = (56 - 1 - 2) % 11 = 9, so the new page's first placeholder goes at local index
        // 1, shown position 57, 11 after the one at 46.
        if (savePosition && !onlyInsertIfEmpty) {
            final int offset = ((adapter.getItems().size() - start - 2) % (every + 1));
            if (items != null) {
                // i++ plus i += every steps every + 1 places, one placeholder followed by every
                // real rows; the bound uses the growing size, so a placeholder can land at the
                // end.
                for (int i = every - offset; i <= items.size(); i++, i += every) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // First page example, one column with 25 items: nulls go at 1, 12 and 23, leaving
                // 10 items between them and a list of 28.
                for (int i = start; i <= items.size(); i++, i += every) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Starts a RefreshTask unless one is still pending or running; requests made meanwhile are
     * dropped, not queued.
     */
    public void refreshItems() {
        try {
            if ((refreshTask == null) || (refreshTask.getStatus() == AsyncLoadTask.Status.FINISHED)) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same rule as refreshItems, applied to ReloadItemsTask.
     */
    public void reloadFeeds() {
        try {
            if ((reloadTask == null) || (reloadTask.getStatus() == AsyncLoadTask.Status.FINISHED)) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Title precedence is search term, then preview title, then the module's display name. Nothing
     * is set while appBarSearch is null, which it is until onResume looks it up.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else {
                    if (module != null) {
                        String title = ModuleNameUtils.getDisplayName(app, module.getName());
                        mainActivity.setToolbarTitle(title);
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * The field keeps the receiver so unregisterUpdateReceiver can remove that same object; the
     * receiver is given this fragment as its RefreshListener and filters on the app's refresh
     * action.
     */
    public final void registerUpdateReceiver() {
        this.refreshReceiver = new RefreshReceiver(this);
        IntentFilter filter = new IntentFilter(this.app.refreshAction);
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    /**
     * Taps open the article and long presses open the bottom-sheet menu; setupLayout calls this
     * after each new manager.
     */
    public final void setupItemClickSupport() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, view) -> onItemClick(recyclerView, position, view));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, view) -> onItemLongClick(recyclerView, position, view));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Returns the position unchanged; the context menu and the bottom sheet pass their positions
     * through it.
     */
    public final int toPosition(int position) {
        return position;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Fetches the next 50 rows after those already loaded and appends them to the adapter.
     * Placeholders for the page are laid out to continue the spacing of the shown list.
     */
    public class LoadMoreTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before the query, so the first load-more reads at offset itemLimit;
                // it also rises when no query runs.
                pageIndex++;
                if (adapter != null) {
                    if (noMoreItems == false) {
                        switch (displayType) {
                            case Media:
                            case Module:
                                // Example: itemLimit 137 and pageIndex 2 give offset 187.
                                items = app.db.getModuleFeedItems(moduleId, 50, (itemLimit + (pageIndex - 1) * 50L));
                                break;
                            case FeedGroup:
                                // The group's feed list is parsed from the module's JSON; a group
                                // with no feeds fetches nothing, which ends paging.
                                FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                                if (group != null) {
                                    List<Long> orderedIds = group.feedIds;
                                    if ((orderedIds != null) && (orderedIds.size() > 0)) {
                                        items = app.db.getFeedGroupFeedItems(group, 50, (itemLimit + (pageIndex - 1) * 50L));
                                    }
                                }
                                break;
                            case All:
                                items = app.db.getAllFeedItems(50, (itemLimit + (pageIndex - 1) * 50L));
                                break;
                            case Search:
                                items = app.db.searchFeedItems(searchTerm, 50, (itemLimit + (pageIndex - 1) * 50L));
                                break;
                            case FeedQuery:
                                items = app.feedQueryManager.getFeedItems(module, 50, (itemLimit + (pageIndex - 1) * 50L));
                                break;
                            case Download:
                                // Only undeleted items with an enclosure, filtered with the ids
                                // the download tracker knows.
                                items = app.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50, (itemLimit + (pageIndex - 1) * 50L));
                                break;
                            default:
                                break;
                        }
                    }
                }
                // savePosition spaces the new page's placeholders from the shown list; a null page
                // is skipped inside insertPlaceholders.
                if (!app.isAdFree) {
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page ends paging, and a page under 50 rows is appended and
                // also ends it. The size includes placeholders, so 48 items plus 5 nulls count as
                // 53 and paging goes on.
                if ((items == null) || (items.size() == 0)) {
                    noMoreItems = true;
                } else {
                    adapter.addItems(items);
                    page = adapter.getItemCount();
                    if (items.size() < 50) {
                        noMoreItems = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Flips the star both in memory and in the database on the worker, then rebinds the row.
     */
    public class ToggleStarTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshSpinner();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) return null;
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    app.db.setFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    app.db.setFeedItemStar(item.getFeedItemId(), true);
                    // Starring also marks the item unread when isUnreadOnStar is set; unstarring
                    // leaves the read state alone.
                    if (app.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        app.db.setFeedItemRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Rebinds only this item's row.
            resetRefreshState();
            adapter.updateItem(item);
        }
    }

    /**
     * Toggles read state in both directions in memory and in the database, then rebinds the row
     * and has the activity refresh its unread counts.
     */
    public class MarkReadTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public MarkReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshSpinner();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    app.db.setFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    app.db.setFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            resetRefreshState();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Played is shown by the playback position. Examples: duration 3600 and position 3600 resets
     * to 0 and unread; duration 3600 and position 1200 becomes 3600 and read; no duration with
     * position 500 becomes 0 and unread; no duration and no position becomes 1 and read, so items
     * without a duration alternate between 1 and 0.
     */
    public class TogglePlayedTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshSpinner();
            try {
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if ((item.getEnclosureCurrentPosition() != null)
                        && (item.getEnclosureDuration() != null)
                        && (item.getEnclosureDuration() > 0)
                        && (item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition()))) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        app.db.setFeedItemRead(item, false);
                    }
                    // This branch saves the position itself; the others share the save at the end
                    // of the else.
                    item.setEnclosureCurrentPosition(0);
                    app.db.setEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    // A duration of 0 counts as unknown here, like null.
                    if ((item.getEnclosureDuration() != null) && (item.getEnclosureDuration() != 0)) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            app.db.setFeedItemRead(item, true);
                        }
                    } else if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureCurrentPosition() > 0)) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            app.db.setFeedItemRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            app.db.setFeedItemRead(item, true);
                        }
                    }
                    app.db.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            resetRefreshState();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Reloads everything from the database in one query large enough to cover the rows already
     * shown, rebuilds the feed, module and metadata lookups, adds placeholders and the header
     * null, and hands the list to the adapter or builds one.
     */
    public class RefreshTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE); // Just in case no item is restored and empty state label is already shown.
            startRefreshSpinner();
            // Paging starts over, but itemLimit grows to the current row count, header and
            // placeholders included, when that is above 50, so the reload fetches at least as deep
            // as the list went; 173 rows give itemLimit 173.
            pageIndex = 0;
            noMoreItems = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }
            if (adapter != null && adapter.getItemCount() > 50) {
                itemLimit = adapter.getItemCount();
            } else {
                itemLimit = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Entries are added or replaced without clearing first; the map is emptied only
                // when getModules returns null.
                List<com.appyet.data.Module> modules = app.db.getModules();
                if (moduleMap == null) {
                    moduleMap = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module mod : modules) {
                        moduleMap.put(mod.getModuleId(), mod);
                    }
                } else {
                    moduleMap.clear();
                }
                // moduleId 0 from a missing argument yields null here unless a module has that id.
                if (moduleId != null) {
                    module = moduleMap.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = app.db.getFeeds();

                app.feedQueryManager.feeds = feeds;

                if (feedMap == null) {
                    feedMap = new Hashtable<Long, Feed>();
                }
                FeedQueryManager queryManager = app.feedQueryManager;
                if (queryManager.feedMetadataMap == null) {
                    queryManager.feedMetadataMap = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    queryManager.feedMetadataMap.clear();
                }
                // Metadata is matched to each feed by Guid, first match wins; the metadata map is
                // cleared above while feedMap is updated in place.
                if (feeds != null) {
                    for (Feed fd : feeds) {
                        feedMap.put(fd.getFeedId(), fd);
                        for (MetadataModuleFeed fdMetadata : app.metadata.MetadataModuleFeeds) {
                            if (fdMetadata.Guid.equals(fd.getGuid())) {
                                app.feedQueryManager.feedMetadataMap.put(fd.getFeedId(), fdMetadata);
                                break;
                            }
                        }
                    }
                } else {
                    feedMap.clear();
                }
                app.feedQueryManager.feedMap = feedMap;

                // Each query starts at offset 0 and asks for (pageIndex + 1) * itemLimit rows,
                // which is itemLimit since pageIndex is 0 here.
                switch (displayType) {
                    case Media:
                    case Module:
                        items = app.db.getModuleFeedItems(moduleId, (pageIndex + 1) * itemLimit, 0);
                        break;
                    case FeedGroup:
                        FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (group != null) {
                            List<Long> orderedIds = group.feedIds;
                            if ((orderedIds != null) && (orderedIds.size() > 0)) {
                                items = app.db.getFeedGroupFeedItems(group, (pageIndex + 1) * itemLimit, 0);
                            }
                        }
                        break;
                    case All:
                        items = app.db.getAllFeedItems(itemLimit * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = app.db.searchFeedItems(searchTerm, (pageIndex + 1) * itemLimit, 0);
                        break;
                    case FeedQuery:
                        items = app.feedQueryManager.getFeedItems(module, (pageIndex + 1) * itemLimit, 0);
                        break;
                    case Download:
                        items = app.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), (pageIndex + 1) * itemLimit, 0);
                        break;
                    case Preview:
                        // Tries the RSS parser, then Atom, then RDF on previewLink, each only when
                        // the previous result is null or Failed, and records the type that
                        // succeeded.
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            FeedResult feedResult = null;
                            NewsFeedRssBuilder rss = new NewsFeedRssBuilder(app);
                            feedResult = rss.parse(feed);
                            if ((feedResult != null) && (feedResult.getStatus() == FeedResult.Status.Success)) {
                                feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if ((feedResult == null) || (feedResult.getStatus() == FeedResult.Status.Failed)) {
                                NewsFeedAtomBuilder atom = new NewsFeedAtomBuilder(app);
                                feedResult = atom.parse(feed);
                                if ((feedResult != null) && (feedResult.getStatus() == FeedResult.Status.Success)) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if ((feedResult == null) || (feedResult.getStatus() == FeedResult.Status.Failed)) {
                                NewsFeedRdfBuilder rdf = new NewsFeedRdfBuilder(app);
                                feedResult = rdf.parse(feed);
                                if ((feedResult != null) && (feedResult.getStatus() == FeedResult.Status.Success)) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // These early returns leave doInBackground with items still null,
                            // before the empty-list and header steps below.
                            if ((feedResult == null) || (feedResult.getStatus() == FeedResult.Status.Failed)) {
                                return null;
                            }
                            if (feedResult.getFeed() == null) return null;
                            if (feedResult.getFeed().getFeedItems() == null) return null;
                            if (feedResult.getStatus() == FeedResult.Status.NoChange) return null;

                            items = feedResult.getFeed().getFeedItems();
                            // A new empty module, so setupLayout gives it the default layout from
                            // settings.
                            module = new com.appyet.data.Module();

                            Feed feedPreview = new Feed();
                            // The preview feed uses id -1 and is put in the shared feed map under
                            // that id, where lookups by feed id find it.
                            feedPreview.setFeedId((long) -1);
                            feedPreview.setLink(previewLink);

                            feedPreview.setTitle(previewTitle);
                            if ((previewImages != null) && (previewImages.size() > 0)) {
                                feedPreview.setImageLink(previewImages.get(0));
                            }
                            app.feedQueryManager.feedMap.put(feedPreview.getFeedId(), feedPreview);

                            // Items are numbered 0, 1, 2 in parse order, giving them the
                            // non-negative ids that updateVisibleItemStates and ReloadItemsTask
                            // accept.
                            long i = 0;
                            for (FeedItem item : items) {
                                item.setFeed(feedPreview);
                                item.setFeedItemId(i);
                                app.syncManager.prepareFeedItem(feedPreview, item);
                                i++;
                            }
                            app.syncManager.processFeedItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                    default:
                        break;
                }

                // A null result becomes an empty list so the header can still be added.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                page = items.size();

                if (items != null) {
                    for (int n = 0; n < items.size(); n++) {
                        // Every freshly loaded item has its flag reset to None.
                        items.get(n).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Placeholders go on the bare item list first; adding the header at index 0 then
                // shifts each one down by one, so nulls at 1, 12 and 23 end at 2, 13 and 24.
                if (!app.isAdFree) {
                    insertPlaceholders(items, false, false);
                }

                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshState();
                if (!(getParentFragment() instanceof TabPagerFragment)) {
                    updateTitle();
                }
                // An attached adapter just gets the new rows; otherwise setupLayout builds one, as
                // on the first load and after the sort dialog drops the adapter.
                if ((adapter != null) && (recyclerView.getAdapter() != null)) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // A count of 1 is the header row alone, meaning no items.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Clearing allows the next refreshItems; after the early return above the field stays
            // set, but its FINISHED status still lets refreshItems replace it.
            refreshTask = null;
        }
    }

    /**
     * Marks the current view read in the database, then reloads the list and the activity's unread
     * counts.
     */
    public class MarkAllReadTask extends AsyncLoadTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Feed, Media and FeedGroup modules are marked read by module id. A FeedQuery
                // module runs the SQL whose ModuleId equals the Id of the metadata module with
                // this module's Guid. Anything else, such as the All or Search lists, marks the
                // adapter's current rows.
                if (module != null && (module.getType().equals("Feed") ||
                        module.getType().equals("Media") ||
                        module.getType().equals("FeedGroup"))) {
                    app.db.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId) {
                                if (metadataModule.Guid.equals(module.getGuid())) {
                                    app.db.markReadByQuery(sql.Query);
                                    // Stops at the first matching query.
                                    return null;
                                }
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();
                    app.db.markFeedItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            refreshItems();
            resetRefreshState();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes one item, or undoes a delete through the same class: showUndo is passed straight to
     * setFeedItemDeleted. With true the row is removed and a Snackbar offers undo; the undo reruns
     * the task with false, which reloads the list after 500 ms.
     */
    public class DeleteItemTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        private void undoDelete(View view) {
            DeleteItemTask task = new DeleteItemTask(item, false);
            task.execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed feed = app.feedQueryManager.feedMetadataMap.get(item.getFeed().getFeedId());
                // Feeds without metadata may be deleted; feeds whose metadata disallows it are not
                // written.
                if ((feed == null) || (feed.IsAllowDelete)) {
                    app.db.setFeedItemDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // The undo path rebuilds from the database instead of touching the adapter.
            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (app.feedQueryManager != null) {
                    if (items != null) {
                        items.remove(item);
                    }
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted), 6 * 1000);
                app.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> undoDelete(view));
                snackbar.show();
                mainActivity.updateBottomPadding();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                }, 500);
            }
            resetRefreshState();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Built without items, it loads up to 50000 rows for the current view and collects those it
     * may delete, then writes them all with showUndo. The undo action reruns it with that same
     * collected list and showUndo false, so nothing is reloaded or filtered again.
     */
    public class DeleteAllTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> loaded;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> items;
        public boolean readOnly;
        public boolean hasItems;

        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            // hasItems records whether a list was given; only a task without one loads and
            // filters.
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        private void undoDelete(View view) {
            DeleteAllTask task = new DeleteAllTask(items, false, readOnly);
            task.execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (hasItems == false) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // 50000 is the most rows considered in one pass.
                            loaded = app.db.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null) {
                                List<Long> orderedIds = group.feedIds;
                                if ((orderedIds != null) && (orderedIds.size() > 0)) {
                                    loaded = app.db.getFeedGroupFeedItems(group, 50000, 0);
                                }
                            }
                            break;
                        case All:
                            loaded = app.db.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            loaded = app.db.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            loaded = app.feedQueryManager.getFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            loaded = app.db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    for (FeedItem feedItem : loaded) {
                        // Starred items are always kept; with readOnly, unread items are kept too.
                        // Example: an unread item is kept, a read unstarred one is collected, a
                        // starred read one is kept.
                        if ((readOnly && !feedItem.getIsRead()) || feedItem.getIsStar()) {
                            continue;
                        }
                        // Feeds whose metadata disallows deletion are skipped, and feeds without
                        // metadata may be deleted.
                        MetadataModuleFeed feed = app.feedQueryManager.feedMetadataMap.get(feedItem.getFeed().getFeedId());
                        if ((feed != null) && !feed.IsAllowDelete) {
                            continue;
                        }
                        items.add(feedItem);
                    }
                }
                if (items != null) {
                    // The count returned by the database is shown in the Snackbar.
                    deletedCount = app.db.setFeedItemsDeleted(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // The undo path only reloads, with no Snackbar and no count update.
                if (showUndo) {
                    refreshItems();
                    resetRefreshState();
                    mainActivity.refreshUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6 * 1000);
                    app.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> undoDelete(view));
                    snackbar.show();
                    mainActivity.updateBottomPadding();
                } else {
                    refreshItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Implemented by the host activity, as onAttach checks; openArticle receives the adapter's
     * rows and the paging state.
     */
    public interface OnHeadlineSelectedListener {
        void openArticle(List<FeedItem> items, com.appyet.data.Module module, Constants.DisplayType displayType, String searchTerm, int pageIndex, boolean noMoreItems, int position, Long moduleId);
    }

    /**
     * Finds the module that owns the item's feed, through feedMap and the database, and asks the
     * activity to open it.
     */
    public class ResolveModuleTask extends AsyncLoadTask<Void, Void, Void> {
        /**
         * Shadows the fragment's module field inside this task; the fragment's own module is never
         * changed here.
         */
        public com.appyet.data.Module module;
        public final int position;

        public ResolveModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Read on the worker with the position given when the menu was used.
                FeedItem item = adapter.getItem(position);
                if ((item == null) || (item.getFeed() == null)) return null;

                Feed feed = feedMap.get(item.getFeed().getFeedId());
                if (feed != null) {
                    module = app.db.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Refreshes the state of the rows already shown without replacing them: loads their current
     * database copies, applies each difference that compare reports to the in-memory item, and
     * repaints all rows once if anything changed.
     */
    public class ReloadItemsTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;
        public List<FeedItem> shownItems;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE); // Just in case no item is restored and empty state label is already shown.
            startRefreshSpinner();
            // The worker reads a copy, since the list keeps changing on the UI thread.
            shownItems = (adapter == null) ? null : new ArrayList<FeedItem>(adapter.getItems());
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The worker reads the copy taken in onPreExecute, not the adapter's live list.
                items = app.db.reloadFeedItems(shownItems);

                // Indexed by id so each shown row finds its database copy directly.
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : items) {
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }
                // Null rows and negative ids are skipped.
                for (int i = 0; i < shownItems.size(); i++) {
                    FeedItem feedItem = shownItems.get(i);
                    if (feedItem == null) continue;
                    if ((feedItem.getFeedItemId() != null) && (feedItem.getFeedItemId() >= 0)) {
                        FeedItem dbItem = itemsById.get(feedItem.getFeedItemId());
                        if ((dbItem != null) && (!dbItem.compare(feedItem, app))) {
                            // Only the list was copied, not the items, so this changes the very
                            // objects the adapter holds.
                            feedItem.applyChange(dbItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }
                resetRefreshState();
                if (!(getParentFragment() instanceof TabPagerFragment)) {
                    updateTitle();
                }
                // One full notify covers every changed row.
                if ((adapter != null) && (recyclerView.getAdapter() != null) && changed) {
                    adapter.notifyDataSetChanged();
                }

                // A count of 1 is the header row alone.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // With a manager already attached this only sets the background colour.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            reloadTask = null;
        }
    }

    /**
     * Marks the module unsubscribed and runs the database cleanup on the worker, then leaves the
     * screen by popping the back stack.
     */
    public class UnsubscribeTask extends AsyncLoadTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            app.db.setModuleSubscribed(moduleId, false);
            app.db.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            // Returns to the previous entry on the back stack once the module is gone.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }
}
