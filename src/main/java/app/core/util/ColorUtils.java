/*
 * Parses colour strings and picks a readable text colour for a background.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Pure red (255,0,0) gives 0.299, so the text is white;
        // yellow (255,255,0) gives 0.886, so the text is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
