package com.appyet.manager;

import app.core.model.Constants.TrackedScreen;
import app.core.util.ErrorLogger;

/**
 * Stand-in for the analytics service (none here): logs the screens and pages shown.
 */
public class Tracker {
    public void trackView(TrackedScreen screen) {
        ErrorLogger.debug("view: " + screen);
    }

    public void trackPage(String page) {
        ErrorLogger.debug("page: " + page);
    }
}
