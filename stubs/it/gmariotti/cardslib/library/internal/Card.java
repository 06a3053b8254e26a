package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stands in for cardslib's Card (not served here): a card's context and header, drawn by
 * CardViewNative.
 */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
