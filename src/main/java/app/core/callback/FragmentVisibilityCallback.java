package app.core.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Registered with MainActivity by the fragment that is on screen, so that Back first pops that
 * fragment's child back stack.
 */
public class FragmentVisibilityCallback {
    public MainActivity activity;
    public Fragment fragment;

    public FragmentVisibilityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Returns true when a child fragment was popped, false when there was nothing to pop.
     */
    public boolean onBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
