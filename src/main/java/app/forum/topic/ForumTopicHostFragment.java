/*
 * Hosts one ForumTopicFragment in a child frame. onCreateView reads the module id and display mode
 * from the arguments and inflates the root layout. onActivityCreated then posts a task that, once
 * the host is attached, builds the child with those same values and adds it under a fixed tag.
 * Each time the menu becomes visible, including on every resume, the host registers itself with
 * MainActivity through a FragmentVisibilityCallback.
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
import app.core.model.Constants.DisplayMode;

public class ForumTopicHostFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	public DisplayMode displayMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Add the topic fragment on the next message loop iteration
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Return if not yet attached!, calling getChildFragmentManager will throw error
				if (!isAdded()) return;

				// The tag lookup skips creation when a child with this tag already exists, so the
				// host never adds a second topic fragment.
				if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
					Fragment fragment = new ForumTopicFragment();
					Bundle args = new Bundle();
					args.putLong("ARG_MODULE_ID", moduleId);
					args.putSerializable("ARG_DISPLAY_MODE", displayMode);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);
					FragmentTransaction t = getChildFragmentManager().beginTransaction();
					t.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					t.commit();
				}
			}
		}, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retrieve arguments
		Bundle args = getArguments();
		// getLong yields 0 when the key is absent, and getArguments must be non-null or this line
		// throws.
		this.moduleId = args.getLong("ARG_MODULE_ID");
		this.displayMode = (DisplayMode)args.getSerializable("ARG_DISPLAY_MODE");

		View root = inflater.inflate(R.layout.forum_topic_root, container, false);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Only a visible transition on a MainActivity host registers the callback; hiding, or any
		// other activity type, does nothing here.
		if (visible && getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			if (activity != null) {
				activity.setFragmentVisibilityCallback(new FragmentVisibilityCallback(activity, this));
			}
		}
	}
}
