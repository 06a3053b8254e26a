/*
 * Keeps scroll bookkeeping in fields shared by the touch and scroll overrides. A down event resets
 * scrollState to STOP and marks the next onScrolled as the first of the gesture. Each onScrolled
 * then compares the new offset with the previous one, and up or cancel hands the latest direction
 * to the callbacks. None of this bookkeeping runs while no callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * An androidx RecyclerView that reports its scroll to ObservableScrollViewCallbacks: the scroll
 * offset as it changes, the finger going down, and on lift the direction of the last scroll (UP
 * when the content moved up, DOWN when it moved down). A context menu for a row gets an
 * AdapterContextMenuInfo with the row's adapter position.
 */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;
    /**
     * Offset seen by the previous onScrolled, compared with the next offset to pick the direction.
     */
    public int prevScrollY;
    public ScrollState scrollState = ScrollState.STOP;
    /**
     * True from a down event until the first onScrolled after it; it is passed to onScrollChanged.
     */
    public boolean firstScroll;
    public boolean dragging;
    public ContextMenu.ContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        setContextMenuInfo(originalView);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        setContextMenuInfo(originalView);
        return super.showContextMenuForChild(originalView, x, y);
    }

    public void setContextMenuInfo(View originalView) {
        // Computed when the menu opens, so the info names the row pressed; NO_ID stands in for the
        // row id.
        int position = getChildAdapterPosition(originalView);
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, NO_ID);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks == null) {
            return;
        }
        int scrollY = computeVerticalScrollOffset();
        // Example: prevScrollY 120 and an offset of 300 give UP, 300 then 80 gives DOWN; equal
        // offsets keep the previous state.
        if (prevScrollY < scrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        // Stored every time, so the next comparison starts from this offset.
        prevScrollY = scrollY;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Caught in intercept rather than onTouchEvent because a row may consume the down event,
        // and onTouchEvent would then never see it.
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            scrollState = ScrollState.STOP;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both up and cancel end the gesture. The direction reported is the last one onScrolled
        // set, or STOP if nothing scrolled since the down event.
        if (callbacks != null && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            callbacks.onUpOrCancelMotionEvent(scrollState);
        }
        return super.onTouchEvent(ev);
    }
}
