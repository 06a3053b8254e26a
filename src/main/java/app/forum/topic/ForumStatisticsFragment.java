/*
 * Loads a forum module's statistics and shows them as rows in a single card, or shows an empty
 * message instead. onActivityCreated reads the module id, looks up its account and starts a
 * StatisticsLoadTask; the refresh menu item and activity result 111 start a new one. Each task
 * shows the progress bar, fetches in the background (loading account data first when there is no
 * session), then on the main thread turns the non-null counters into StatisticRow items for a
 * StatisticsCard. The card and the empty view are toggled so that at most one of them is visible,
 * and the progress bar fades out when the result has been handled.
 */
package app.forum.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.api.ApiCall;
import app.core.data.StatisticRow;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumStatsPayload;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onCreateView and onActivityCreated, so the theme and
     * forum managers are ready for every later callback, task and card.
     */
    public ApplicationContext applicationContext;
    /**
     * Most recently started load; the refresh item checks its status so a press during a load does
     * not start a second one.
     */
    public StatisticsLoadTask task = null;
    public long moduleId;
    public ForumAccountData account;
    /**
     * Found through the activity's view hierarchy rather than the fragment's own view, and reused
     * across reloads so a refresh swaps the card it holds.
     */
    public CardViewNative statsCard;
    public TextView emptyView;

    /**
     * Called when activity has been created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument loads module 0
        // rather than failing here.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.account = applicationContext.forumManager.getAccountData(this.moduleId);
        statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden, so during the first load only the progress bar is visible.
        statsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        //Load Stats
        task = new StatisticsLoadTask();
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored; unlike the refresh item, this path starts a task
        // without checking whether one is still running.
        if (requestCode == 111) {
            task = new StatisticsLoadTask();
            task.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        // Change Color
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // The refresh icon is tinted white unless the action bar background parses to exactly
            // white, in which case it is tinted grey so it stays visible; any exception, such as
            // an unparsable color, is logged and the item is left as inflated or partly set.
            if (ColorUtils.parseColor(
                    applicationContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(applicationContext, item, com.just.agentweb.R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(applicationContext, item, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by theme and inflated without a parent, so no layout params from
        // the container are applied.
        if (applicationContext.themeManager.isDarkTheme()) //Dark Theme
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        else //Light Theme
            return inflater.inflate(R.layout.forum_statistics_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new task is created only when none exists or the previous one has finished; a
                // press while loading does nothing.
                if (task == null || task.getStatus() == AsyncLoadTask.Status.FINISHED) {
                    task = new StatisticsLoadTask();
                    task.execute();
                }
                break;
        }

        // Falls through to the superclass for every item, including refresh, and returns its
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // The view can already be gone when a task finishes, in which case nothing is
            // animated.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The bar is set GONE only once the fade animation ends, via the listener.
                animation.setAnimationListener(new ProgressFadeOutListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // Unlike fadeOutProgress there is no null check; a missing view raises an exception
            // that is caught and logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Holds the progress bar so it can be hidden when the fade ends; the start and repeat
     * callbacks do nothing.
     */
    public class ProgressFadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressFadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    public class StatisticsLoadTask extends AsyncLoadTask<Void, Void, ApiCall.Result<ForumStatsPayload>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ApiCall.Result<ForumStatsPayload> doInBackground(Void... params) {
            try {
                // Account data is loaded before fetching when the account has no session, so the
                // statistics call runs with account data in place.
                if (account.session == null)
                    applicationContext.forumManager.loadAccountData(moduleId);
                return applicationContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(ApiCall.Result<ForumStatsPayload> result) {
            // The fragment may have been detached while loading; getString and the views need an
            // attached fragment, so the result is dropped.
            if (!isAdded())
                return;

            // Success needs a non-null result, the success flag and a payload; anything else goes
            // to the empty-view branch.
            if (result != null && result.success && result.data != null) {
                // Default-locale DecimalFormat groups digits, so in a US locale 1234567 becomes
                // "1,234,567".
                DecimalFormat formatter = new DecimalFormat();
                List<StatisticRow> statistics = new ArrayList<StatisticRow>();

                // Each counter becomes a row only when non-null, in the fixed order threads,
                // posts, members, active members, online, guests; a payload with only totalPosts
                // and totalOnline set gives two rows.
                if (result.data.totalThreads != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_threads);
                    row.value = formatter.format(result.data.totalThreads);
                    statistics.add(row);
                }
                if (result.data.totalPosts != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_posts);
                    row.value = formatter.format(result.data.totalPosts);
                    statistics.add(row);
                }
                if (result.data.totalMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_members);
                    row.value = formatter.format(result.data.totalMembers);
                    statistics.add(row);
                }
                if (result.data.activeMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.active_members);
                    row.value = formatter.format(result.data.activeMembers);
                    statistics.add(row);
                }
                if (result.data.totalOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_online);
                    row.value = formatter.format(result.data.totalOnline);
                    statistics.add(row);
                }
                if (result.data.guestOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.guest_online);
                    row.value = formatter.format(result.data.guestOnline);
                    statistics.add(row);
                }

                // A successful call with every counter null still shows the empty view.
                if (statistics.size() > 0) {
                    StatisticsCard card = new StatisticsCard(applicationContext);
                    card.setStatistics(statistics);
                    // The first result installs the card; later refreshes replace the one already
                    // shown.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(card);
                    } else {
                        statsCard.replaceCard(card);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A toast is shown only for a non-empty message, so a null result from an
                // exception just shows the empty view.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // Reached on every path once the fragment is attached, so the bar is hidden after
            // success, empty or failure.
            fadeOutProgress();
        }

    }

    /**
     * Card whose list rows come from the statistics field; setStatistics must supply that list,
     * because it calls init, which builds the children from it.
     */
    public class StatisticsCard extends CardWithList {
        public List<StatisticRow> statistics;
        public List<ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (applicationContext.themeManager.isDarkTheme()) //Dark Theme
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else //Light Theme
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsCardHeader header = new StatisticsCardHeader(getContext());
            header.setTitle(getString(R.string.statistics));

            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are rebuilt from the current statistics on each call, all with the same icon.
            rows = new ArrayList<>();
            for (StatisticRow statistic : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = statistic.label;
                row.value = statistic.value;
                row.icon = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        /**
         * Called per row to bind a StatisticsRow to the inflated child layout.
         */
        @Override
        public View setupChildView(int i, ListObject listObject, View view, ViewGroup viewGroup) {
            TextView tvLabel = view.findViewById(R.id.row_label);
            TextView tvValue = view.findViewById(R.id.row_value);
            ImageView ivIcon = view.findViewById(com.just.agentweb.R.id.icon);

            StatisticsRow statisticsRow = (StatisticsRow) listObject;
            tvLabel.setText(statisticsRow.label);

            // Values longer than 20 characters keep their first 19 and gain "...": a 25-character
            // value shows as 22 characters, while a value of exactly 20 shows whole.
            if (statisticsRow.value.length() > 20) {
                tvValue.setText(statisticsRow.value.substring(0, 19) + "...");
            } else {
                tvValue.setText(statisticsRow.value);
            }

            ivIcon.setImageResource(statisticsRow.icon);
            // The icon takes the value's current text color so it matches the theme's text.
            ivIcon.setColorFilter(tvValue.getCurrentTextColor());

            return view;
        }

        /**
         * Stores the list before init so initChildren has data to iterate.
         */
        public void setStatistics(List<StatisticRow> statistics) {
            this.statistics = statistics;
            init();
        }

        /**
         * One statistic line; a click listener is attached in the constructor so every row shows
         * its full value in a long toast, including values truncated in the list.
         */
        public class StatisticsRow extends DefaultListObject {
            public String label;
            public String value;
            public int icon;

            public StatisticsRow(Card parentCard) {
                super(parentCard);
                attachClickListener();
            }

            public final void attachClickListener() {
                setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, ListObject listObject) {
                        StatisticsRow statisticsRow = (StatisticsRow) listObject;
                        // Uses the application context, so the toast does not depend on the
                        // fragment still being attached.
                        Toast.makeText(applicationContext, statisticsRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        /**
         * Header with a custom layout holding an optional remote icon and the title.
         */
        public class StatisticsCardHeader extends CardHeader {
            public String url;

            public StatisticsCardHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Each view is looked up and null-checked, so a layout lacking one of them simply
                // skips that part.
                if (view != null) {
                    SimpleDraweeView ivIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ivIcon != null) {
                        // The header icon is shown only when url is non-empty; otherwise it is
                        // hidden.
                        if (TextUtils.isEmpty(url)) {
                            ivIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                                        Uri.parse(url))
                                        .build();

                                // Passing the view's current controller lets Fresco reuse it when
                                // the header is rebound; animated images do not auto-play.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .setAutoPlayAnimations(false)
                                        .setOldController(ivIcon.getController())
                                        .build();
                                ivIcon.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView tvTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (tvTitle != null) {
                        tvTitle.setText(mTitle);
                        // Title color is picked from the theme so it stays readable on dark and
                        // light layouts.
                        if (applicationContext.themeManager.isDarkTheme()) //Dark Theme
                            tvTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        else //Light Theme
                            tvTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }
}
