package com.appyet;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import com.appyet.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests do as a user would: let the main looper run, tap a shown text (in the
 * latest dialog, else the activity), choose an options menu item.
 */
public class Screens {
    /**
     * Starts the stand-in server and runs background loads at once (their results still wait for
     * the main looper); returns the app.
     */
    public static ApplicationContext start() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for the syncs started so far (they run one after another) and delivers their end.
     */
    public static void awaitSync(ApplicationContext app) throws Exception {
        app.syncManager.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = (dialog != null && dialog.isShowing()) ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null) found = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        for (View row = found; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> rows = (AdapterView<?>) row.getParent();
                rows.performItemClick(row, rows.getPositionForView(row), 0);
                idle();
                return;
            }
        }
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Scrolls a list to its end as a finger does, without selecting a row. */
    public static void scrollToEnd(ListView list) {
        for (int i = 0; i < 100 && list.canScrollList(1); i++) {
            list.scrollListBy(list.getHeight());
        }
        idle();
    }

    /** The colour a menu item's icon is tinted with. */
    public static int tint(MenuItem item) {
        Object state = ReflectionHelpers.getField(item.getIcon(), "mBitmapState");
        return ReflectionHelpers.<ColorStateList>getField(state, "mTint").getDefaultColor();
    }
}
