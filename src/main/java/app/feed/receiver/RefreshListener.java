/*
 * Callback through which RefreshReceiver passes on each refresh broadcast.
 */
package app.feed.receiver;

import android.content.Intent;

public interface RefreshListener {
    void onRefreshReceived(Intent intent);
}
