package app.core.ui;

import android.graphics.Color;

public class ColorAlphaHelper {
    /**
     * The colour made darker by the fraction (0.2: each channel 20% closer to black), alpha kept.
     */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
