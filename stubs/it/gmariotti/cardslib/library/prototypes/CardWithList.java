package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stands in for cardslib's CardWithList (not served here): a card whose subclass gives a header
 * and child objects, each shown in a row of getChildLayoutId filled by setupChildView; a tap on
 * a row goes to its object's OnItemClickListener.
 */
public abstract class CardWithList extends Card {
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }

    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    /**
     * Builds the card: its own setup, its header, its children.
     */
    public void init() {
        initCard();
        mCardHeader = initCardHeader();
        mChildren = initChildren();
    }

    public List<ListObject> getChildren() {
        return mChildren;
    }

    public abstract int getChildLayoutId();

    public abstract void initCard();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);
}
