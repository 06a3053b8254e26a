package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start. Robolectric is its host here: this starts the stand-in server of stubs/,
 * builds MainActivity through its lifecycle, waits for the first sync it started, prints what the screen
 * shows and the navigation drawer's rows, and writes target/screenshot.png.
 * Run with: mvn -q -Dtest=AppLauncher test   (-Dopen=News opens the drawer row starting "News")
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The host runs background loads at once, so the screen is complete when printed.
        ApplicationContext app = Screens.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.awaitSync(app);
        for (int i = 0; i < activity.navigationAdapter.getCount(); i++) {
            if (System.getProperty("open") != null && activity.navigationAdapter.getItem(i).startsWith(System.getProperty("open"))) {
                activity.onNavigationItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        printShown(activity.findViewById(com.cool.tv.online.ro.R.id.main_content_frame), "");
        System.out.println("Navigation:");
        for (int i = 0; i < activity.navigationAdapter.getCount(); i++) {
            System.out.println("  " + activity.navigationAdapter.getItem(i));
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } catch (Throwable ex) {
            System.out.println("No screenshot in this graphics mode: " + ex);
        }
    }

    /** Prints the text of every shown TextView, one per line, in screen order. */
    public static void printShown(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printShown(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
