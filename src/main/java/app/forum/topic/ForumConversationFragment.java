/*
 * Shows a paged list of forum conversations for one module, fetching pages of pageSize through
 * appContext.forumManager in LoadConversationsTask. onCreate grabs the application context, and
 * onActivityCreated reads the module id and account, adds a header spacer and a loading footer,
 * and then either starts the first load or rebinds results from a finished task. The fields page,
 * hasMore, loading, loadTask and adapter are shared by the scroll listener, the refresh menu item,
 * onActivityResult and the task callbacks. Refresh and a result of 1 for request 8 reset page to
 * -1 and hasMore to true before loading again. A tap stores the chosen conversation in
 * appContext.forumState and then notifies the host activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumConversation;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {

	public ApplicationContext		appContext;

	public long					moduleId;
	public ForumAccountData		account;

	public ConversationAdapter		adapter;
	public OnConversationSelectedListener	listener;
	public TextView				emptyView;
	public ListView				listView;
	public View					footerView;
	/**
	 * Index of the last page loaded successfully, or -1 before any; the task asks for page + 1, so
	 * the first load fetches page 0.
	 */
	public int						page			= -1;
	/**
	 * A page that returns fewer conversations than this ends paging by clearing hasMore.
	 */
	public int						pageSize		= 20;
	public boolean					hasMore			= true;
	/**
	 * The scroll listener starts a new load only while this is false; a successful page sets it
	 * false again.
	 */
	public boolean					loading			= false;
	/**
	 * The most recent task. Its FINISHED status gates scroll loads and refreshes, and when the
	 * view is rebuilt a finished task means existing results are rebound instead of reloaded.
	 */
	public LoadConversationsTask		loadTask;

	/**
	 * Sets the bar to GONE when the fade ends; without this the bar would show again at full
	 * opacity once the animation stops.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}


	/**
	 * Reads the actionBarSize attribute from the activity's theme in pixels, returning -1 when it
	 * cannot be resolved; the list header uses it so rows start below the action bar.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int actionBarSizeTypedArrayIndex = 0;
		final int[] actionBarSizeAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		actionBarHeight = typedArray.getDimensionPixelSize(actionBarSizeTypedArrayIndex, -1);
		// The TypedArray is handed back for reuse here, so it must not be read after this line.
		typedArray.recycle();
		return actionBarHeight;
	}

	/**
	 * Does nothing when the view is already gone, because the load task can finish after the view
	 * has been destroyed.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * position is the ListView position, header included; the conversation is stored in
	 * appContext.forumState before the listener is called.
	 */
	public final void openConversation(int position) {
		// The list has a header view, so positions are shifted by one
		ForumConversation conversation = adapter.getItem(position - 1);
		// For example, the first conversation row is list position 1 and adapter item 0.
		appContext.forumState.conversation = conversation;
		listener.onConversationSelected(moduleId, conversation.conversationId);
	}

	/**
	 * Any failure, such as a view that no longer exists, is only logged.
	 */
	public final void showProgressBar() {
		try {
			((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Runs each time the view is built; fields such as adapter, page and loadTask may still hold
	 * values from an earlier view of this fragment, so loaded pages are reused rather than fetched
	 * again.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();

		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// A missing key yields module id 0.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			// The account decides later whether the new-conversation menu item opens sign-in or
			// the composer.
			account = appContext.forumManager.getAccountData(moduleId);

			// Emptyview
			emptyView = (TextView) rootView.findViewById(R.id.empty);

			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) rootView.findViewById(R.id.list);
			// The list stays hidden until a load or a rebind chooses between it and the empty
			// view.
			listView.setVisibility(View.GONE);

			// Blank spacer as tall as the action bar plus 2 dp; it occupies list position 0, which
			// is why openConversation subtracts one.
			View header = new View(getActivity());
			header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Counts include the header and footer. For example, with 20 items
					// totalItemCount is 22, and a scroll showing rows 15 to 21 (15 + 7 = 22)
					// reaches the end and fetches the next page.
					if (!hasMore)
						return;

					if (visibleItemCount > 0 && totalItemCount > 0) {
						if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
							// end reached
							if (!loading) {
								// Load the next page once the previous load has finished
								if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
									loadTask = new LoadConversationsTask();
									loadTask.execute();
								}
							}

						}
					}
				}
			});

			// The footer is added before any setAdapter call, which older ListView versions
			// require. It cannot be tapped, and a reload that sets hasMore again puts it back.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// While the previous task is still running nothing is bound here; its onPostExecute
			// uses the listView field, which now points at this new list, and attaches the adapter
			// to it.
			if (loadTask != null) {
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
						// The adapter is null on this path, so only the empty view is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

				}
			} else {
				// Initial load
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A new conversation has been posted: reload from the first page
		if (requestCode == 8) {
			// Request code 8 is the one used when the composer is opened from
			// onOptionsItemSelected.
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);

				}

				// Resetting page to -1 makes the next task fetch page 0; the cleared adapter is
				// kept, so the task appends into the same instance.
				page = -1;
				hasMore = true;
				loadTask = new LoadConversationsTask();
				loadTask.execute();

			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
		// fragment.
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {

			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white on any non-white action bar and grey on a white one, so they
			// stay visible against the background.
			if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenuItem, com.just.agentweb.R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forum_conversation_box, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation: {
			// Signed-out users are sent to sign-in and no result is awaited; signed-in users open
			// the composer with request code 8, which onActivityResult matches.
			if (!account.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);

			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}

		}
			break;
		case R.id.menu_refresh: {
			// Refresh is ignored while the last task is still running.
			if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);

				}

				page = -1;
				hasMore = true;
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// Container Activity must implement this interface
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * ArrayAdapter keeps the list it is given, so items sees every addAll and clear made through
	 * the adapter, and getView can index it directly by position.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

		public ApplicationContext	appContext;
		public LayoutInflater			inflater;
		public List<ForumConversation>	items;
		public int					layoutResId;

		public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> items, int layoutResId) {
			super(context, textViewResourceId, items);

			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A new row inflates the card layout and caches its child views in the tag, while a
		 * recycled row reuses them, so every field below must be set again on each call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				ConversationViewHolder viewHolder;
				if (convertView == null) {
					view = inflater.inflate(layoutResId, null, false);

					viewHolder = new ConversationViewHolder();
					viewHolder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
					viewHolder.timeView = (TextView) view.findViewById(R.id.conversationtime);
					viewHolder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
					viewHolder.shortContentView = (TextView) view.findViewById(R.id.shortcontent);
					viewHolder.avatarView = (SimpleDraweeView) view.findViewById(R.id.usericon);
					view.setTag(viewHolder);
				} else {
					view = convertView;
					viewHolder = (ConversationViewHolder) view.getTag();
				}

				ForumConversation conversation = items.get(position);

				String iconUrl = null;
				String displayName = null;

				// Author details are looked up in extra under the author string. A row without an
				// icon gets the default avatar, so a recycled row does not keep the previous one.
				if (conversation.extra != null) {
					if (conversation.extra.containsKey(conversation.author)) {
						HashMap<String, Object> author = (HashMap<String, Object>) conversation.extra.get(conversation.author);
						if (author.containsKey("icon_url")) {
							iconUrl = (String) author.get("icon_url");

						}
						if (author.containsKey("username")) {
							// The username is stored as bytes and decoded with the platform
							// default charset.
							displayName = new String((byte[]) author.get("username"));

						}
					}
				}

				if (iconUrl != null && iconUrl.length() > 0) {
					Uri uri = Uri.parse(iconUrl);

					// Passing the old controller lets Fresco reuse it when a recycled row gets a
					// new image.
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(viewHolder.avatarView.getController()).build();

					viewHolder.avatarView.setController(controller);

				} else {
					if (appContext.themeManager.isDarkTheme())
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					else
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}

				// Falls back to the raw author string when extra holds no username for it.
				if (displayName == null) {
					displayName = conversation.author;
				}

				viewHolder.authorView.setText(displayName);

				if (conversation.date != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show only a time and older ones only a date, both
					// in the device's default time zone.
					if (DateUtils.isSameDay(conversation.date, new Date())) {
						viewHolder.timeView.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						viewHolder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					// A row with no date gets empty time text, so a recycled row does not keep a
					// previous time.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}


				// The title is hidden when it is null or empty.
				if (conversation.title != null && conversation.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(conversation.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// A failure while filling a row is logged, and the view is still returned,
				// possibly only partly filled.
				ErrorLogger.log(ex);
			}
			return view;
		}
	}

	public class ConversationViewHolder {
		public TextView			authorView;
		public TextView			timeView;
		public TextView			titleView;
		public TextView			shortContentView;
		public SimpleDraweeView		avatarView;
	}

	/**
	 * Loads one page. onPreExecute restores the footer when needed, doInBackground requests page +
	 * 1, and onPostExecute appends the results and updates page and hasMore.
	 */
	public class LoadConversationsTask extends AsyncLoadTask<Void, Void, ApiCall.Result<ConversationPage>> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			// A footer count of 0 means an earlier last page removed the footer, so a reload with
			// hasMore set adds it back.
			if (hasMore && listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView, null, false);
			showProgressBar();
		}

		@Override
		public ApiCall.Result<ConversationPage> doInBackground(Void... params) {
			try {
				// Reads the page field without changing it; it only advances in onPostExecute, so
				// page -1 requests page 0 and a failed load asks for the same page again.
				int page = ForumConversationFragment.this.page + 1;
				return (appContext.forumManager.getConversationPage(moduleId, page, pageSize));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// Null stands for any exception and leads onPostExecute into its error branch.
			return null;
		}

		@Override
		public void onPostExecute(ApiCall.Result<ConversationPage> result) {
			// Results that arrive after the fragment has been detached are dropped.
			if (!isAdded()) {
				return;
			}

			// Any successful result with a list, even an empty one, advances page.
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				ForumConversationFragment.this.page++;

				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						// The first page's list becomes the adapter's backing list; getView
						// inflates the dark or light card rather than the resource passed to
						// super.
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// After the view is rebuilt the list view may be new, so the adapter is
					// attached if the list has none.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// For example, with pageSize 20 a page of 13 sets hasMore false and removes the
				// footer; a page of exactly 20 keeps it, and the next end-of-list scroll requests
				// a page that may come back empty.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Only after the first page is the list scrolled back to the first row below the
				// header.
				if (ForumConversationFragment.this.page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				fadeOutProgress();
			} else {
				// A failed load hides the list and shows the empty view, with a toast carrying the
				// server message or a standard one; page and hasMore stay unchanged.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				String errorMessage = null;
				if (result != null && result.message != null && result.message.length() > 0) {
					errorMessage = result.message;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			// The progress bar fades on both branches, so it never stays visible after a failed
			// load either.
			ForumConversationFragment.this.fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
}
