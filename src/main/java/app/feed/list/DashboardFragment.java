package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * The dashboard screen's type. ArticleListFragment only tests its parent against it: a list on
 * the dashboard hides the app-bar search field.
 */
public class DashboardFragment extends Fragment {
}
