/*
 * Lists one level of a forum's board tree. A background task loads the account's boards if none
 * are loaded yet. It keeps only those whose parentId equals forumId, then onPostExecute fills the
 * list and the empty text. A tap goes through openBoard, which scans the full board list to choose
 * between drilling down again and opening the board's topics. Row positions index the boards
 * field, so that field and the adapter are always replaced together.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AsyncLoadTask;
import app.core.data.forum.ForumBoard;
import app.core.model.Constants.DisplayMode;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * The boards under "ForumId" (the top level when absent). A board without sub-boards opens its
 * topics, a category or a board with sub-boards opens another ForumBrowseFragment, each in
 * forum_browse_root_frame on the parent's child back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Parent id of the boards shown. Top-level boards are those whose parentId is "-1".
     */
    public String forumId;
    /**
     * Starts empty. It is replaced only in onPostExecute, together with the adapter, so a tapped
     * row's position always matches an entry here.
     */
    public List<ForumBoard> boards = new ArrayList<>();
    public ListView listView;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Defaults to "-1" when no ForumId is given, which selects the top-level boards.
        forumId = getArguments().getString("ForumId", "-1");
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        // Only inside MainActivity is the list padded, by 106 dp (56 plus 50).
        if (getActivity() instanceof MainActivity) {
            // below the overlaid toolbar and tab strip
            listView.setPadding(0, DimensionUtils.dpToPx(appContext, 56 + 50), 0, 0);
        }
        listView.setOnItemClickListener((parent, row, position, id) -> openBoard(boards.get(position)));
        // The boards load again each time the view is created, for example when returning from the
        // back stack.
        new LoadBoardsTask().execute();
    }

    public void openBoard(ForumBoard board) {
        boolean hasSubBoards = false;
        // Scans the whole board list, which the load task has filled by the time any row can be
        // tapped. For example, board "12" counts as having sub-boards if any board has parentId
        // "12". The |= keeps the flag true once it is set.
        for (ForumBoard other : appContext.forumManager.getAccountData(moduleId).forums) {
            hasSubBoards |= board.id.equals(other.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        // The two fragments read different argument keys: "ModuleId" and "ForumId" here, the ARG_
        // keys for topics. Topics open in Browse mode.
        if (board.isCategory || hasSubBoards) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", board.id);
        } else {
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", board.id);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // The transaction uses the parent's child fragment manager. So this fragment must sit
        // inside a parent fragment whose view holds forum_browse_root_frame.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName());
        // Back returns to this board level.
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Loads the forum's boards when the account has none yet, then lists those under forumId.
     */
    public class LoadBoardsTask extends AsyncLoadTask<Void, Void, List<ForumBoard>> {
        @Override
        protected List<ForumBoard> doInBackground(Void... params) {
            try {
                // The config loads only when forums is null. An empty list that is already loaded
                // is not reloaded.
                if (appContext.forumManager.getAccountData(moduleId).forums == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                List<ForumBoard> children = new ArrayList<>();
                for (ForumBoard board : appContext.forumManager.getAccountData(moduleId).forums) {
                    // A board with a null parentId never matches, because equals is called on
                    // forumId.
                    if (forumId.equals(board.parentId)) {
                        children.add(board);
                    }
                }
                return children;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForumBoard> result) {
            // The task can finish after the fragment is detached, when getView would no longer
            // hold this layout.
            if (!isAdded()) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            // A failed load still leaves an empty, non-null list, so taps and isEmpty keep
            // working.
            boards = (result != null) ? result : new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (ForumBoard board : boards) {
                names.add(board.name);
            }
            int row = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            listView.setAdapter(new ArrayAdapter<>(appContext, row, R.id.title, names));
            // The text depends on whether the load failed. It shows only when no boards are
            // listed.
            emptyView.setText(result == null ? R.string.standard_error_message : R.string.no_boards);
            emptyView.setVisibility(boards.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
