package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stands in for cardslib's CardViewNative (not served here): draws a card, its header's inner
 * layout and, for a CardWithList, one row per child with the child's click listener.
 */
public class CardViewNative extends LinearLayout {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Draws only the header's inner layout and, for a CardWithList, one row per child; cardslib's
     * CardViewNative also builds the card's main area, thumbnail and expand section.
     */
    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View inner = inflater.inflate(header.getInnerLayout(), this, false);
            addView(inner);
            header.setupInnerViewElements(this, inner);
        }
        if (card instanceof CardWithList) {
            CardWithList list = (CardWithList) card;
            LinearListView rows = new LinearListView(getContext());
            addView(rows);
            for (int i = 0; i < list.getChildren().size(); i++) {
                CardWithList.ListObject object = list.getChildren().get(i);
                View row = list.setupChildView(i, object, inflater.inflate(list.getChildLayoutId(), rows, false), rows);
                int position = i;
                row.setOnClickListener(v -> {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(rows, v, position, object);
                    }
                });
                rows.addView(row);
            }
        }
    }

    /**
     * Shows another card in place of the one shown.
     */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
