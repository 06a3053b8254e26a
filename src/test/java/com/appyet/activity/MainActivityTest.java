package com.appyet.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import com.cool.tv.online.ro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAsActionBarAndContentFrame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        activity.getSupportActionBar().setTitle("Now");
        assertEquals("Now", toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.main_content_frame));
    }
}
