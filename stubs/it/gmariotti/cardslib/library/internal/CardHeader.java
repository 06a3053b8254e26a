package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stands in for cardslib's CardHeader (not served here): a title and the inner layout that
 * CardViewNative inflates above the card's rows, filled by setupInnerViewElements.
 */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Shows the title when the inner layout is a TextView; subclasses fill their own views.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(mTitle);
        }
    }
}
