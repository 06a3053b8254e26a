package app.feed.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.core.util.DimensionUtils;

/**
 * A menu sheet: lists the items of a menu resource, leaving out hidden ones, as tappable rows
 * under an optional title, and hands a tapped item to the listener.
 */
public class MenuSheetView extends LinearLayout {
    /**
     * How the items are laid out.
     */
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final MenuType type;
    public final String title;
    public final OnMenuItemClickListener listener;
    public final boolean dark;

    public MenuSheetView(Context context, MenuType type, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.type = type;
        this.title = title;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /**
     * Fills the sheet with the visible items of menuRes whose ids are not in hiddenIds.
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        removeAllViews();
        if (title != null) {
            addView(row(title));
        }
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    public TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DimensionUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }
}
