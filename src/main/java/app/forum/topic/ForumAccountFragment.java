/*
 * Shows a forum module's account screen as two cards: one with account actions such as sign-in,
 * messages, profile and sign-out, and one with forum-wide links to people and statistics. When the
 * activity is created, the fragment reads the module id from its arguments, fetches the shared
 * account data for it, hides both cards and starts LoadAccountTask. That task loads the forum
 * config and user in the background, then rebuilds both cards from the account state. A menu
 * refresh, or an activity result with request code 111, starts the task again. Each row carries a
 * string key that its click listener switches on to launch the matching forum activity with the
 * module id, and submitted search queries go to ForumSearchActivity.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumAccountData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both SearchView listeners so the menu's search view reports back to this fragment;
 * setupSearchView is what registers it.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Application-wide context, cast from the activity's application context in onCreate, that
     * supplies the forum, theme and preference managers used throughout; it is null before
     * onCreate.
     */
    public ApplicationContext applicationContext;
    /**
     * Most recent load, kept so a refresh can tell whether a load is still running and not start a
     * second one.
     */
    public LoadAccountTask loadTask;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu finds the item, which is why onQueryTextSubmit checks
     * it before use.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Both cards are looked up in the activity's view tree, not this fragment's own view, and stay
     * hidden until the first load has filled them.
     */
    public CardViewNative accountCard;
    public CardViewNative statisticsCard;
    /**
     * Shared account state for this module: LoadAccountTask fills its config and user, the menu
     * and cards read it, and sign-out clears its user.
     */
    public ForumAccountData account;
    /**
     * Read from the ARG_MODULE_ID argument and passed under the same key to every activity this
     * fragment starts.
     */
    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must be set; a missing ARG_MODULE_ID key gives 0 rather than an error.
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        // Fetches the manager's account data for this module; the same object is later filled by
        // LoadAccountTask and read by the menu and the cards.
        account = applicationContext.forumManager.getAccountData(moduleId);

        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden so the empty cards don't show before LoadAccountTask's onPostExecute has given
        // them content and made them visible.
        accountCard.setVisibility(View.GONE);

        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        statisticsCard.setVisibility(View.GONE);

        // Load
        (loadTask = new LoadAccountTask()).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search shows only when guests may search or the user is signed in, and only inside
            // MainActivity; for example, a signed-out user with guest search off sees no search in
            // any host.
            if (account.isGuestSearchEnabled() || account.isSignedIn()) {
                if (getActivity() instanceof MainActivity) {
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            // Same condition as above, so the action view is wired and the icons are tinted only
            // when search is shown; otherwise the refresh icon keeps its inflated look.
            if ((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {

                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // Change icon color if needed
                if (ColorUtils.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                    // This branch covers any action bar colour other than pure white, where white
                    // icons stay visible; the else branch uses grey600 on a white bar.
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(applicationContext, refreshMenuItem, com.just.agentweb.R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(applicationContext, searchMenuItem, com.just.agentweb.R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(applicationContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(applicationContext, searchMenuItem, R.color.grey600);
                }
            }


        } catch (Exception e) {
            // Any exception while setting up the menu is logged and the menu keeps whatever state
            // it reached, so a failure here does not stop the fragment.
            ErrorLogger.log(e);
        }
    }

    /**
     * Configures the search action view and registers this fragment as its listener; it is only
     * called from onCreateOptionsMenu after searchView is set, and any failure is logged.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // Starts as an icon and expands into a text field when tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) applicationContext.getSystemService(Context.SEARCH_SERVICE);
            // Searchable info comes from the host activity's component and is applied only when
            // the search service is available.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            // onQueryTextSubmit returns true, so the SearchView treats each query as handled and
            // does not fire its own search intent.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Returning false lets the SearchView apply its default handling, such as suggestions, to
        // each change of text.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Started through the application context, with the module id and the raw query as extras.
        Intent intent = new Intent(applicationContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        applicationContext.startActivity(intent);

        if (searchMenuItem != null) {
            // Collapsing the expanded view hides the search field again once the query has been
            // sent.
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items are shown each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none has run yet or the last one has finished, so
            // repeated taps never run two loads at once.
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.Status.FINISHED) {
                (loadTask = new LoadAccountTask()).execute();
            }
        }
        // The refresh item is still passed on to the superclass, and that call's result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Dark and light layouts are picked by the current theme; the view is inflated without a
        // parent, and the fragment manager attaches it.
        if (applicationContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }

    }

    public final void showLoading() {
        try {
            // If the view is gone or has no progress bar, the exception is logged and nothing is
            // shown.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Counterpart of showLoading, called once both cards are built.
     */
    public final void fadeOutProgress() {
        try {
            // Guarded because LoadAccountTask can finish after the view has been destroyed.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The view animation only fades the bar; the listener sets it to GONE at the end,
                // since otherwise the bar would be drawn again once the animation ends.
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 111 triggers a reload here, and it starts a new task without checking
        // whether one is still running.
        if (requestCode == 111) {
            (loadTask = new LoadAccountTask()).execute();
        }
    }

    /**
     * Hides the given progress bar once its fade-out animation ends; the other two callbacks do
     * nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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

    /**
     * Loads what the account screen needs off the UI thread, then rebuilds both cards on the UI
     * thread.
     */
    public class LoadAccountTask extends AsyncLoadTask<Void, Void, Boolean> {

        public LoadAccountTask() {
        }

        @Override
        public void onPreExecute() {
            // Shows the progress bar before the background work starts; fadeOutProgress hides it
            // again after the cards are built.
            showLoading();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // Get forum
                if (account.forumConfig == null) {
                    // The forum config is loaded only the first time, while the account has none
                    // yet.
                    applicationContext.forumManager.loadForumConfig(moduleId);
                }

                // A null user means none is loaded: if the manager has no session, it first signs
                // in with the stored user name and password, and the user is loaded either way.
                if (account.user == null) {
                    if (!applicationContext.forumManager.isSignedIn()) {
                        String username = applicationContext.preferences.getForumUserName(account);
                        String password = applicationContext.preferences.getForumPassword(account);
                        applicationContext.forumManager.signIn(username, password);
                    }

                    applicationContext.forumManager.loadUser(moduleId);
                }

                // True only when every step completed; any exception is logged and gives false.
                return true;

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the UI thread once the load ends, successful or not.
         */
        @Override
        public void onPostExecute(Boolean result) {

            // The task can outlive the fragment; once it is detached, getString and the other
            // context calls below would fail, so nothing is built.
            if (!isAdded()) {
                return;
            }

            // Account Card
            AccountCardList cardList = new AccountCardList(applicationContext);
            // On the first load the card view has no card yet and is given this list. Later loads
            // pass the new list to replaceCard on the existing card instead.
            cardList.init();
            if (accountCard.getCard() == null) {
                accountCard.setCard(cardList);
            } else {
                accountCard.replaceCard(cardList);
            }

            // The cards are built whether doInBackground returned true or false, so after a failed
            // load they show whatever state the account already holds.
            accountCard.setVisibility(View.VISIBLE);

            // Statistics Card
            StatisticsCardList statisticsCardList = new StatisticsCardList(applicationContext);
            statisticsCardList.init();
            if (statisticsCard.getCard() == null) {
                statisticsCard.setCard(statisticsCardList);
            } else {
                statisticsCard.replaceCard(statisticsCardList);
            }

            statisticsCard.setVisibility(View.VISIBLE);

            // Fades the progress bar out only after both cards are in place.
            fadeOutProgress();
        }
    }

    /**
     * Card of account actions whose rows depend on whether the user is signed in and on which
     * features the forum enables.
     */
    public class AccountCardList extends CardWithList {

        /**
         * Rebuilt on every initChildren call, so it matches the account state at the time the card
         * was built.
         */
        public List<CardWithList.ListObject> items;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The same theme check picks the row layout for both cards.
            if (applicationContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {

            // The user name and avatar appear only when signed in with a non-empty user name;
            // otherwise the title is generic and avatarUrl stays unset, so setupInnerViewElements
            // falls back to the default avatar.
            AccountHeader header = new AccountHeader(getContext());
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.setTitle(account.user.userName);
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            // Rows are added in a fixed order: signed out with sign-up enabled gives SIGNIN,
            // SIGNUP, and signed in with messages on and conversations off gives MESSAGE, PROFILE,
            // SIGNOUT. A signed-out user sees at most two rows and a signed-in user at most four.
            items = new ArrayList<CardWithList.ListObject>();

            if (!account.isSignedIn()) {
                // Signin
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_in);
                // The key is what the click listener switches on, so it must match the strings in
                // bindClick exactly.
                accountItem.key = "SIGNIN";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                // Signup
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_up);
                accountItem.key = "SIGNUP";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                // Messages
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.messages);
                accountItem.key = "MESSAGE";
                accountItem.iconRes = R.drawable.message_text_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                // Conversations
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.conversations);
                accountItem.key = "CONVERSATION";
                accountItem.iconRes = R.drawable.message_text_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn()) {
                // Profile
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.profile);
                accountItem.key = "PROFILE";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn()) {
                // Signout
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_out);
                accountItem.key = "SIGNOUT";
                accountItem.iconRes = R.drawable.logout_variant;
                items.add(accountItem);
            }

            return items;
        }

        /**
         * Binds one AccountItem to a row view; the object is always an AccountItem, since
         * initChildren adds nothing else.
         */
        @Override
        public View setupChildView(int childPosition, CardWithList.ListObject object, View convertView, ViewGroup parent) {

            // The child layout must contain row_label, row_value and an icon view; if one is
            // missing, the calls below throw.
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
            AccountItem item = (AccountItem) object;
            label.setText(item.title);
            value.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // The icon takes the value text colour, so it follows the theme of the chosen row
            // layout.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Header for the account card, with an avatar and a themed title.
         */
        public class AccountHeader extends CardHeader {

            /**
             * Set only by initCardHeader for a signed-in user; when empty or null, the themed
             * default avatar is shown.
             */
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iconAvatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (iconAvatar != null) {
                        try {
                            // An empty or null URL shows the bundled default avatar matching the
                            // theme. Each controller passes the old one so Fresco can reuse it
                            // when the header is bound again, and autoplay is off so animated
                            // images stay still.
                            if (TextUtils.isEmpty(avatarUrl)) {

                                if (applicationContext.themeManager.isDarkTheme()) {
                                    iconAvatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                    .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(iconAvatar.getController())
                                            .build());
                                } else {
                                    iconAvatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                    .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(iconAvatar.getController())
                                            .build());
                                }
                            } else {
                                // Same controller setup as the defaults, but the image comes from
                                // the parsed avatar URL; any exception here ends in the catch and
                                // is only logged.
                                iconAvatar.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(this.avatarUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(iconAvatar.getController())
                                        .build());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the header title set through setTitle in initCardHeader.
                        title.setText(mTitle);

                        // The title colour follows the theme, matching the row layouts.
                        if (applicationContext.themeManager.isDarkTheme()) {
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

        /**
         * Row of the account card: key selects the action on click, and title and iconRes fill the
         * row.
         */
        public class AccountItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String key;

            public AccountItem(Card parentCard) {
                super(parentCard);
                // Each row registers its own click listener when created, so every item built in
                // initChildren is clickable.
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {
                        // The listener reads the clicked row's key; keys with no branch below do
                        // nothing.
                        AccountItem item = (AccountItem) card;

                        if (item.key.equals("MESSAGE")) {

                            Intent intent = new Intent(applicationContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.key.equals("CONVERSATION")) {

                            Intent intent = new Intent(applicationContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.key.equals("SETTINGS")) {

                            Intent intent = new Intent(applicationContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.key.equals("PEOPLE")) {

                            Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.key.equals("PROFILE")) {

                            // Checks sign-in again at click time, since the account may have
                            // changed after the card was built; the user's name and id go along as
                            // extras.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(applicationContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                applicationContext.startActivity(intent);
                            }

                        } else if (item.key.equals("SIGNIN")) {

                            Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity, so the result arrives in the
                            // activity's onActivityResult with request code 3.
                            getActivity().startActivityForResult(intent, 3);

                        } else if (item.key.equals("SIGNUP")) {

                            Intent intent = new Intent(applicationContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Likewise started through the activity, with request code 7.
                            getActivity().startActivityForResult(intent, 7);

                        } else if (item.key.equals("SIGNOUT")) {

                            // Sign-out asks for confirmation before anything is cleared.
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());

                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.setMessage(getString(R.string.sign_out_prompt));
                            dialog.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Local state is cleared first: the in-memory user and
                                            // both stored credentials, so a later LoadAccountTask
                                            // finds no user and no stored credentials.
                                            account.user = null;
                                            applicationContext.preferences.setForumUserName(account, null);
                                            applicationContext.preferences.setForumPassword(account, null);

                                            // SignOutTask does the server sign-out off the UI
                                            // thread, and reloadModule runs at once without
                                            // waiting for it. Only MainActivity reloads the module.
                                            new SignOutTask().execute();

                                            if (getActivity() instanceof MainActivity)
                                                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    });
                            // The negative button has no listener, so No only dismisses the dialog
                            // and nothing changes.
                            dialog.setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Card of forum-wide links whose rows depend only on which features the forum enables, not on
     * sign-in.
     */
    public class StatisticsCardList extends CardWithList {

        public List<CardWithList.ListObject> items;

        public StatisticsCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (applicationContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {

            // The title is fixed and avatarUrl is left unset, so this header's icon is hidden.
            StatisticsHeader header = new StatisticsHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            items = new ArrayList<CardWithList.ListObject>();

            // With both features off, the list is empty and the card shows only its header; with
            // both on, PEOPLE comes before STATISTICS.
            if (account.isPeopleEnabled()) {
                // People
                StatisticsItem item = new StatisticsItem(this);
                item.title = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (account.isStatisticsEnabled()) {
                // Statistics
                StatisticsItem statisticsItem = new StatisticsItem(this);
                statisticsItem.title = getString(R.string.statistics);
                statisticsItem.key = "STATISTICS";
                statisticsItem.iconRes = R.drawable.label_variant_outline;
                items.add(statisticsItem);
            }

            return items;
        }

        /**
         * Same binding as in AccountCardList, for StatisticsItem rows.
         */
        @Override
        public View setupChildView(int childPosition, CardWithList.ListObject object, View convertView, ViewGroup parent) {

            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
            StatisticsItem item = (StatisticsItem) object;
            label.setText(item.title);
            value.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Uses the same header layout as the account card, but has no default avatar.
         */
        public class StatisticsHeader extends CardHeader {

            public StatisticsHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iconAvatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (iconAvatar != null) {
                        // An empty or null URL hides the icon view entirely instead of loading a
                        // placeholder.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iconAvatar.setVisibility(View.GONE);
                        } else {
                            try {
                                iconAvatar.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(this.avatarUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(iconAvatar.getController())
                                        .build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);

                        if (applicationContext.themeManager.isDarkTheme()) {
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

            /**
             * Read by setupInnerViewElements; initCardHeader does not set it.
             */
            public String avatarUrl;
        }

        /**
         * Row of the statistics card, set up and clicked the same way as AccountItem.
         */
        public class StatisticsItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String key;

            public StatisticsItem(Card parentCard) {
                super(parentCard);
                bindClick();
            }

            /**
             * Registered from the constructor, as with AccountItem's listener.
             */
            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {
                        StatisticsItem item = (StatisticsItem) card;

                        // Keys other than STATISTICS and PEOPLE do nothing.
                        if (item.key.equals("STATISTICS")) {

                            Intent intent = new Intent(applicationContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.key.equals("PEOPLE")) {

                            Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);

                        }
                    }
                });
            }
        }
    }

    /**
     * Signs out on the server and then clears the local session in the background. clearSession
     * runs whatever signOut returned, and that result is kept in signedOut.
     */
    public class SignOutTask extends AsyncLoadTask<Void, Void, Void> {
        public boolean signedOut;

        public SignOutTask() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {

            // Runs off the UI thread while the sign-out click handler goes on to reload the
            // module.
            signedOut = applicationContext.forumManager.signOut(moduleId);
            applicationContext.forumManager.clearSession();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {

            try {
                // Only checks that the fragment is still attached; nothing follows, so the task
                // ends here either way.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

}
