/*
 * Hosts forum browsing for one module by placing a ForumBrowseFragment in its own frame as a child
 * fragment. onCreateView reads the module id from the arguments. onActivityCreated then posts a
 * task that adds the child and passes that id on to it. onResume registers a visibility callback
 * with the hosting MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;

import app.core.callback.FragmentVisibilityCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	public ApplicationContext appContext;

	public long				moduleId;

	public ForumBrowseRootFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			// The zero-delay post runs the transaction after the current callback returns, and the
			// isAdded check drops it if the fragment has been detached by then.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}

					// The tag lookup skips creating a second child when the child fragment manager
					// already holds one, for example after restoring state.
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment = new ForumBrowseFragment();

						// Supply the module id as an argument.
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);

						FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();
					}

				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A missing "ModuleId" key yields 0; a fragment created without any arguments bundle
		// throws here.
		moduleId = getArguments().getLong("ModuleId");
		View rootView = inflater.inflate(R.layout.forum_browse_root, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {

			setMenuVisibility(true);

			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setFragmentVisibilityCallback(new FragmentVisibilityCallback(mainActivity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
