/*
 * Binds a list of FeedItem objects to RecyclerView rows in the layout the caller chose. The list
 * may hold nulls: getItemViewType turns them into spacer types and onCreateViewHolder builds bare
 * Views for them, while each article row is inflated using its view type as a layout resource.
 * ViewHolder.bind fills the title, feed and module name, date, star, playing or download status
 * and images. It reads shared playback state from the ApplicationContext and writes isPlaying and
 * playState into the item. The add, remove and update methods change the list in place and send
 * matching fine-grained notifications.
 */
package app.feed.list.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.SyncManager;
import com.cool.tv.online.ro.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * The article rows of a list in one layout. Row 0 is a null spacer under the overlaid app bar
 * (view type 0); other null rows are empty slots (type -1). An article's view type is its layout
 * id (the three-thumbnail layout for articles with three or more images), so lists of different
 * layouts can share the app's recycled view pool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    public ApplicationContext app;
    public List<FeedItem> items;
    public Module module;
    public Hashtable<Long, Feed> feedMap;
    public Hashtable<Long, Module> moduleMap;
    public int layoutId;
    public int threeThumbLayoutId;
    public int spacing;
    public boolean isGrid;
    public boolean isList;
    public String layout;
    public int itemStyle;
    public int recycledViewsPerType;
    public boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedMap, Hashtable<Long, Module> moduleMap,
                           int layoutId, int threeThumbLayoutId, int spacing, boolean isGrid, boolean isList, String layout, int itemStyle, int recycledViewsPerType) {
        this.app = (ApplicationContext) context.getApplicationContext();
        // The given list is used as is, not copied, so addItems and removeItem also change the
        // caller's list. A null list becomes an empty one.
        this.items = (items != null) ? items : new ArrayList<>();
        this.module = module;
        this.feedMap = feedMap;
        this.moduleMap = moduleMap;
        this.layoutId = layoutId;
        this.threeThumbLayoutId = threeThumbLayoutId;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.isList = isList;
        this.layout = layout;
        this.itemStyle = itemStyle;
        this.recycledViewsPerType = recycledViewsPerType;
    }

    public FeedItem getItem(int position) {
        // Positions outside the list, such as -1, give null instead of throwing.
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = (items != null) ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // start is taken before adding. With 20 rows and 10 more, the insert is reported at
        // position 20 for 10 rows. more must not be null.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals; an item not in the list gives -1 and is ignored.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * A list that becomes active again redraws its rows, whose state may have changed meanwhile.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return (position == 0) ? 0 : -1;
        }
        // With threeThumbLayoutId set and a description whose image pattern matches 4 times, the
        // row uses threeThumbLayoutId. With 2 matches, or when threeThumbLayoutId is -1, it uses
        // layoutId.
        return (threeThumbLayoutId != -1 && images(item).size() >= 3) ? threeThumbLayoutId : layoutId;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only layoutId gets this pool limit; the spacer and three-thumbnail types keep the pool's
        // default.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(layoutId, recycledViewsPerType);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both spacer types are 0 or below and layout ids are positive, so every other type is
        // inflated as a layout resource.
        if (viewType <= 0) {
            View slot = new View(parent.getContext());
            // The height is the theme's action bar size for the top spacer and spacing pixels for
            // an empty slot.
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (viewType == 0) ? actionBarSize(parent.getContext()) : spacing));
            return new ViewHolder(slot);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int half = spacing / 2;
        // With spacing 16, half is 8. Grid cells get 8 on every side, so neighbours sit 16 apart;
        // list rows get only 8 above and below and span the full width. Odd spacing is rounded
        // down, so 15 gives 7.
        params.setMargins(isList ? 0 : half, half, isList ? 0 : half, half);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        // A failure while binding one row is logged instead of ending the list; that row may be
        // left partly bound.
        try {
            holder.bind(item, this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public static int actionBarSize(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // Falls back to 56 dp when the theme has no actionBarSize.
        int size = a.getDimensionPixelSize(0, DimensionUtils.dpToPx(context, 56));
        a.recycle();
        return size;
    }

    public static List<String> images(FeedItem item) {
        List<String> images = new ArrayList<>();
        if (item.description != null) {
            // Each match of SyncManager.IMAGE adds its first group, in order of appearance. An
            // item with no description has no images.
            Matcher matcher = SyncManager.IMAGE.matcher(item.description);
            while (matcher.find()) {
                images.add(matcher.group(1));
            }
        }
        return images;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView feed;
        public TextView date;
        public TextView status;
        public ImageView star;
        public SimpleDraweeView image;
        public SimpleDraweeView[] thumbs;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            status = view.findViewById(R.id.feeditem_status);
            star = view.findViewById(R.id.feeditem_star);
            image = view.findViewById(R.id.feeditem_image);
            thumbs = new SimpleDraweeView[]{view.findViewById(R.id.feeditem_thumb1), view.findViewById(R.id.feeditem_thumb2), view.findViewById(R.id.feeditem_thumb3)};
        }

        /**
         * Takes everything from the adapter that binds the row: a holder from the shared pool may
         * have been made by another list's adapter.
         */
        public void bind(FeedItem item, FeedItemAdapter adapter) {
            // The item style sets the unread title colour on every bind; a read title is greyed.
            TextViewCompat.setTextAppearance(title, adapter.itemStyle);
            title.setText(item.title);
            if (item.isRead) {
                // The read colour is the footer colour of the current theme, dark or light.
                title.setTextColor(app.getResources().getColor(app.themeManager.isDarkTheme() ? R.color.theme_dark_footer : R.color.theme_light_footer));
            }
            // The feed is looked up by id in this adapter's map. Without a map or a feed
            // reference, the feed name is empty.
            Feed source = (adapter.feedMap != null && item.feed != null) ? adapter.feedMap.get(item.feed.feedId) : null;
            if (feed != null) {
                String name = (source != null) ? source.title : "";
                // The owning module's name is added only when the list is not bound to one module,
                // so feed "News" of module "World" shows "News · World".
                Module owner = (source != null && adapter.module == null && adapter.moduleMap != null) ? adapter.moduleMap.get(source.moduleId) : null;
                feed.setText(owner != null ? name + " · " + owner.getName() : name);
            }
            if (date != null && item.pubDate != null) {
                // Articles published today show only the time and older ones only the date, both
                // in the device's time zone.
                date.setText(DateUtils.isSameDay(item.pubDate, new Date()) ? DateUtils.formatTime(app, item.pubDate, TimeZone.getDefault())
                        : DateUtils.formatDate(app, item.pubDate, TimeZone.getDefault()));
            }
            star.setVisibility(item.isStar ? View.VISIBLE : View.GONE);
            // isPlaying and playState are written into the item on each bind from the app's
            // current playback, so a row shows the state as of its last bind.
            item.isPlaying = item.feedItemId != null && item.feedItemId.equals(app.playingFeedItemId);
            item.playState = app.playState;
            // A playing article shows the playing text instead of its download state. With
            // neither, the status view is hidden.
            String state = item.isPlaying ? app.getString(R.string.playing) : downloadState(item);
            status.setText(state);
            status.setVisibility(state == null ? View.GONE : View.VISIBLE);
            if (image != null) {
                image.setImageURI(item.imageLink != null ? Uri.parse(item.imageLink) : null);
                // In a grid the image view stays visible even without a link; elsewhere it is
                // hidden when there is no link.
                image.setVisibility(adapter.isGrid || item.imageLink != null ? View.VISIBLE : View.GONE);
            }
            // Only the three-thumbnail layout has thumb views, and getItemViewType picks that
            // layout only for items with at least three images, so indexes 0 to 2 exist.
            if (thumbs[0] != null) {
                List<String> images = images(item);
                for (int i = 0; i < 3; i++) {
                    thumbs[i].setImageURI(Uri.parse(images.get(i)));
                }
            }
        }

        public String downloadState(FeedItem item) {
            switch (item.DownloadState) {
                case Download.STATE_QUEUED:
                    return app.getString(R.string.download_queued);
                case Download.STATE_DOWNLOADING:
                    // A negative percentage shows as 0 and 42.6 rounds to 43, so the downloading
                    // text is followed by " 43%".
                    return app.getString(R.string.downloading) + " " + Math.round(Math.max(0, item.PercentDownloaded)) + "%";
                case Download.STATE_STOPPED:
                    return app.getString(R.string.download_paused);
                case Download.STATE_COMPLETED:
                    return app.getString(R.string.download_completed);
                case Download.STATE_FAILED:
                    return app.getString(R.string.download_failed);
                default:
                    // Any other state returns null, which hides the status view.
                    return null;
            }
        }
    }
}
