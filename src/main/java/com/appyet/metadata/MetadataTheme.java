/*
 * Colour strings for Color.parseColor, and the dark-theme flag.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDark;
}
