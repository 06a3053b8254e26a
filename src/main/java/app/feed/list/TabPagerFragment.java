package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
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
 * home_tab_pager_tab strip. Tabs are added with addTab before the fragment is shown.
 */
public class TabPagerFragment extends Fragment {
    public final List<String> titles = new ArrayList<>();
    public final List<Fragment> pages = new ArrayList<>();
    public ViewPager viewPager;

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
        // The user-visible hint follows the selected tab, so only its fragment takes context
        // menu selections.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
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
        TabLayout tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.setupWithViewPager(viewPager);
        ((MainActivity) requireActivity()).setTabStripVisibility(View.VISIBLE);
    }
}
