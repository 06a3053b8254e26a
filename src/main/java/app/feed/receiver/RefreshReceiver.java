package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's refresh broadcast (sent when a sync ends) on to a listener.
 */
public class RefreshReceiver extends BroadcastReceiver {
    public RefreshListener listener;

    public RefreshReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onRefreshReceived(intent);
    }
}
