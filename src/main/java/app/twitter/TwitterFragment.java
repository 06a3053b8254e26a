/*
 * Shows a Twitter timeline, chosen by a module's metadata, in a list with pull-to-refresh.
 * onCreate captures the activity, the application context and a callback that switches between the
 * list and the empty view. onViewCreated loads the module, titles the action bar, wires up the
 * views and starts TimelineLoadTask. That task initializes the Twitter SDK with the module's
 * credentials and builds a user, search, collection or list timeline from the metadata's type
 * string, in a dark or light tweet style. onPostExecute then attaches the resulting adapter or
 * shows an error toast. Refreshing from the menu or by swiping reuses that adapter, and the scroll
 * direction hides or shows the app bar and mini player.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.cool.tv.online.ro.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.core.common.ModuleNameUtils;
import app.feed.list.TabPagerFragment;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * Implements the scroll callbacks so the list can report gestures back here; only the up-or-cancel
 * event does any work.
 */
public class TwitterFragment extends Fragment implements ObservableScrollViewCallbacks {
	public ApplicationContext appContext;
	public MainActivity mainActivity;

	public long moduleId;
	public Module module;
	public MetadataModuleTwitter twitterMetadata;

	/**
	 * Stays null until TimelineLoadTask builds a recognised timeline type, which is why both
	 * refresh paths check it before use.
	 */
	public TweetTimelineListAdapter adapter;
	public ObservableListView listView;
	public ProgressBar progressBar;
	public TextView emptyView;

	/**
	 * Passed to every adapter as its action callback, so the outcome of a tweet action also
	 * switches between the list and the empty view.
	 */
	public Callback<Tweet> tweetCallback;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header and tab strip are hidden for this screen. The app bar is reset only when this
		// fragment is not a page inside TabPagerFragment, which leaves that parent's bar alone.
		mainActivity.setHeaderVisibility(View.GONE);
		mainActivity.setTabStripVisibility(View.GONE);

		if (!(getParentFragment() instanceof TabPagerFragment)) {
			mainActivity.resetAppBar();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later callbacks use mainActivity without a type check, so this fragment assumes its host
		// is a MainActivity.
		mainActivity = (MainActivity)getActivity();
		appContext = (ApplicationContext)getActivity().getApplicationContext();
		tweetCallback = new Callback<Tweet>() {
			@Override
			public void failure(TwitterException error) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(Result<Tweet> result) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		};
		// Without this call the twitter option menu, which holds the refresh item, would never be
		// inflated.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.twitter_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.twitter, null);
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh runs only for the refresh item and only once the adapter exists. Every item,
		// refresh included, still goes on to the superclass for its default result.
		if (item.getItemId() == R.id.menu_refresh && adapter != null) {
			adapter.refresh(new Callback<TimelineResult<Tweet>>() {
				@Override
				public void failure(TwitterException error) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				@Override
				public void success(Result<TimelineResult<Tweet>> result) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			});
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// The isAppBarShown checks limit hide and show to one call each per direction change.
		// Other scroll states leave the toolbar and overlay as they are.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isAppBarShown()) {
				mainActivity.hideAppBar(null);
				appContext.mediaManager.hideMiniPlayer();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isAppBarShown()) {
				mainActivity.showAppBar(null);
				appContext.mediaManager.showMiniPlayer();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			Bundle args = getArguments();

			// Everything after this depends on the module loaded by this id. Any exception in this
			// block is logged by the catch below, and the rest of the setup is skipped.
			moduleId = args.getLong("ModuleId");
			module = appContext.db.getModule(moduleId);

			ActionBar actionBar = mainActivity.getSupportActionBar();
			SpannableString s = new SpannableString(ModuleNameUtils.getDisplayName(appContext, module.getName()));
			// The title is tinted with the contrast color of the theme's action bar background so
			// it stays readable against that bar.
			s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(),
					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);

			twitterMetadata = appContext.metadata.getTwitterModule(module.getGuid());

			final MultiSwipeRefreshLayout swipeRefresh =
					(MultiSwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
			progressBar = (ProgressBar)getView().findViewById(R.id.progress);
			emptyView = (TextView)getView().findViewById(R.id.empty);
			listView = (ObservableListView)getView().findViewById(android.R.id.list);
			listView.setScrollViewCallbacks(this);
			listView.setVerticalFadingEdgeEnabled(false);

			// The adapter is set only in onPostExecute, which runs on the main thread after this
			// method returns. The header view added below is therefore always in place before the
			// adapter arrives.
			new TimelineLoadTask().execute();

			// Pad content with empty space of the height of the action bar, then make header clickable
			View paddingView = new View(this.getActivity());
			// The header is the action bar height plus 2 dp, so the first tweet sits below the
			// overlaying app bar. For example, with a 112 px bar at density 2.0, the header is 112
			// + 4 = 116 px tall.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, 2.0f));
			paddingView.setLayoutParams(lp);
			paddingView.setMinimumHeight(getActionBarSize());
			paddingView.setClickable(true);

			listView.addHeaderView(paddingView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
				}
			});

			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The spinner is turned on at once and always turned off again: immediately
					// when there is no adapter yet, otherwise in whichever refresh callback fires.
					swipeRefresh.setRefreshing(true);
					if (adapter == null) {
						swipeRefresh.setRefreshing(false);
						return;
					}
					adapter.refresh(new Callback<TimelineResult<Tweet>>() {
						@Override
						public void failure(TwitterException error) {
							swipeRefresh.setRefreshing(false);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

						@Override
						public void success(Result<TimelineResult<Tweet>> result) {
							swipeRefresh.setRefreshing(false);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
					});
				}
			});
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
												 android.R.color.holo_orange_light, android.R.color.holo_green_light);

			// Set padding for progress bar
			int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
			int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
			// Both offsets are shifted down by the action bar height so the refresh spinner
			// appears below the app bar rather than behind it.
			swipeRefresh.setProgressViewOffset(false, start + getActionBarSize(), end + getActionBarSize());

			// Let both the list and the empty view trigger the swipe refresh
			swipeRefresh.setSwipeableChildren(android.R.id.list, R.id.empty);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Reads the theme's actionBarSize attribute as a pixel size and falls back to -1 when the
	 * attribute has no value. The TypedArray is recycled before the result is returned.
	 */
	public int getActionBarSize() {
		TypedValue typedValue = new TypedValue();
		int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
		int actionBarSizeIndex = 0;
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(actionBarSizeIndex, -1);
		a.recycle();
		return actionBarSize;
	}

	/**
	 * Builds the SDK setup and the timeline off the main thread and binds the adapter back on the
	 * main thread. onPreExecute shows the progress bar, and onPostExecute hides it once the
	 * fragment is attached.
	 */
	public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... voids) {
			try {
				// The SDK is initialized again on every load, using this module's consumer
				// credentials from the metadata.
				TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterMetadata.ConsumerKey, twitterMetadata.ConsumerSecret);
				Twitter.initialize(new TwitterConfig.Builder(appContext)
										   .logger(new DefaultLogger(Log.ERROR))
										   .twitterAuthConfig(authConfig)
										   .debug(false)
										   .build());

				// The type string must match exactly. Any value other than User, Search,
				// Collection or List builds nothing and leaves the adapter unset, so onPostExecute
				// shows the error toast. A null type or metadata throws, gets logged, and ends the
				// same way.
				if (twitterMetadata.TimelineType.equals("User")) {
					// User timeline
					UserTimeline userTimeline = new UserTimeline.Builder()
							.screenName(twitterMetadata.TimelineTypeValue1)
							.maxItemsPerRequest(200)
							.build();
					// Each branch picks the dark or light tweet style from the current theme; the
					// four branches differ only in the timeline they pass to the builder.
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
							.setTimeline(userTimeline)
							.setViewStyle(R.style.tw__TweetDarkStyle)
							.setOnActionCallback(tweetCallback)
							.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
							.setTimeline(userTimeline)
							.setViewStyle(R.style.tw__TweetLightStyle)
							.setOnActionCallback(tweetCallback)
							.build();
					}
				} else if (twitterMetadata.TimelineType.equals("Search")) {
					// Search timeline
					SearchTimeline searchTimeline = new SearchTimeline.Builder()
							.query(twitterMetadata.TimelineTypeValue1)
							.build();
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(searchTimeline)
											.setViewStyle(R.style.tw__TweetDarkStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(searchTimeline)
											.setViewStyle(R.style.tw__TweetLightStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					}
				} else if (twitterMetadata.TimelineType.equals("Collection")) {
					// Collection timeline
					CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()
							.id(Long.parseLong(twitterMetadata.TimelineTypeValue1))
							.build();
					// TimelineTypeValue1 must parse as a long here. A non-numeric value throws
					// NumberFormatException, which is logged and leaves the adapter unset.
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(collectionTimeline)
											.setViewStyle(R.style.tw__TweetDarkStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(collectionTimeline)
											.setViewStyle(R.style.tw__TweetLightStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					}
				} else if (twitterMetadata.TimelineType.equals("List")) {
					// List timeline
					TwitterListTimeline listTimeline = new TwitterListTimeline.Builder()
							.slugWithOwnerScreenName(twitterMetadata.TimelineTypeValue2, twitterMetadata.TimelineTypeValue1)
							.build();
					// By the argument order of slugWithOwnerScreenName, TimelineTypeValue2 is the
					// list slug and TimelineTypeValue1 is the owner's screen name.
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(listTimeline)
											.setViewStyle(R.style.tw__TweetDarkStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())
											.setTimeline(listTimeline)
											.setViewStyle(R.style.tw__TweetLightStyle)
											.setOnActionCallback(tweetCallback)
											.build();
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// Return if not attached
				if (!isAdded()) return;
				// A null adapter means the background step built nothing or failed, so the user
				// gets the standard error toast instead of an empty list. The progress bar is
				// hidden in either case.
				if (adapter != null) {
					listView.setAdapter(adapter);
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onPreExecute()
		{
			// Runs on the main thread before doInBackground, so the spinner stays visible through
			// the whole SDK setup and timeline build.
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Never triggered, because doInBackground never calls publishProgress.
		 */
		@Override
		public void onProgressUpdate(Void... values)
		{
		}

	}
}
