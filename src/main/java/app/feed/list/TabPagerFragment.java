package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.cool.tv.online.ro.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its child fragments in a ViewPager, one per tab, with the tab titles on MainActivity's
 * home_tab_pager_tab strip. Tabs are added with addTab before the fragment is shown. Only the
 * selected tab's fragment is resumed, so it is the one that registers with MainActivity.
 */
public class TabPagerFragment extends Fragment {
    public final List<String> titles = new ArrayList<>();
    public final List<Fragment> pages = new ArrayList<>();
    public ViewPager viewPager;
    public int selectedTab;

    public void addTab(String title, Fragment page) {
        titles.add(title);
        pages.add(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.tab_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        viewPager.setCurrentItem(selectedTab, false);
        TabLayout tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.setupWithViewPager(viewPager);
        ((MainActivity) requireActivity()).setTabStripVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return toSelectedTab(item, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return toSelectedTab(item, true);
    }

    /**
     * A menu choice goes to the selected tab only, to its fragment or that fragment's children:
     * the fragments of the tabs beside it would act on their own lists.
     */
    public boolean toSelectedTab(MenuItem item, boolean contextMenu) {
        Fragment page = pages.get(viewPager.getCurrentItem());
        List<Fragment> fragments = new ArrayList<>(page.getChildFragmentManager().getFragments());
        fragments.add(0, page);
        for (Fragment fragment : fragments) {
            if (contextMenu ? fragment.onContextItemSelected(item) : fragment.onOptionsItemSelected(item)) {
                break;
            }
        }
        return true;
    }
}
