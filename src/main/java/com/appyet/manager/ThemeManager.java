package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The metadata's theme: dark or light, and the action bar and button colours.
 */
public class ThemeManager {
    public MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    /**
     * Gives a snackbar's action the theme's button colour.
     */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(Color.parseColor(theme.FloatActionButtonBgColor));
    }
}
