package app.feed.dialog;

/**
 * Told when a dialog shown over a list has acted.
 */
public interface DialogListener {
    void onDialogAction();
}
