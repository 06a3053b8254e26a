/*
 * Routes taps and long presses on a RecyclerView's rows to one pair of listeners. The constructor
 * tags the RecyclerView with this instance and sets click handlers on each row view as it is
 * attached, so rows created or recycled later are covered too. The handlers read the listener
 * fields when a row is tapped, so setting or replacing a listener also takes effect for rows
 * already on screen.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cool.tv.online.ro.R;

/**
 * Taps and long presses on a RecyclerView's rows, reported with the row's adapter position.
 * addTo returns the one instance a RecyclerView holds.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener clickListener;
    public OnItemLongClickListener longClickListener;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance again instead of adding a second attach listener
        // to the same RecyclerView.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // With no long-click listener the press returns false and is not consumed.
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return (support != null) ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
