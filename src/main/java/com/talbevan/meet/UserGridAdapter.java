/*
 * Fills a grid of user cells whose rows are MeasureCacheLayout instances, and holds back avatar
 * downloads while the grid scrolls. getCellView shows a cached avatar at once and on a miss queues
 * the image view in pendingImages. The scroll callbacks track the visible row range; whenever the
 * grid is idle, queued views inside that range start loading and the queue is then emptied. init
 * must run before any cell is built, since it creates the queue and fetches the image cache.
 */
package com.talbevan.meet;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.list.GridAdapter;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.UserProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UserGridAdapter extends GridAdapter implements AbsListView.OnScrollListener {

    private DiskImageCache imageCache;

    /**
     * First visible list row as reported by onScroll; multiplied by columns it gives a cell
     * position.
     */
    private int firstVisibleItem;

    private int visibleItemCount;

    private Set pendingImages;

    /**
     * Latest scroll state; its initial 0 equals SCROLL_STATE_IDLE.
     */
    private int scrollState;

    public UserGridAdapter(OnPageRequestListener requestListener) {
        super(requestListener);
    }

    private void loadPendingImages() {
        for(Object pending: pendingImages) {
            ImageView image = (ImageView)pending;
            // Cell position read from the view's position tag.
            int position = (Integer)image.getTag(R.id.position_tag);

            // Example: with 3 columns, first visible row 2 and 4 visible rows, positions 6 to 17
            // load and the rest are skipped.
            if (firstVisibleItem*columns <= position && position < (firstVisibleItem + visibleItemCount)*columns) {
                UserProfile user = (UserProfile)getItem(position);
                AppNavigator.loadImage(image, (ProgressBar)image.getTag(R.id.wait_tag), user.getAvatarUrl());
            }
        }
        // Skipped views are dropped too; a later getCellView for them queues them again.
        pendingImages.clear();
    }

    @Override
    public final View getCellView(int position, View convertView, ViewGroup parent) {
        UserGridItemView itemView;
        final UserProfile user = (UserProfile)getItem(position);

        if (convertView == null) {
            itemView = new UserGridItemView(parent.getContext().getApplicationContext());
            itemView.setDrawingCacheEnabled(true);
        } else {
            itemView = (UserGridItemView)convertView;
            // A reused cell has leftover animations cleared before it is bound again.
            itemView.clearDisappearingChildren();
            itemView.clearAnimation();
        }

        itemView.bind(user, position);
        String avatarUrl = user.getAvatarUrl();
        ProgressBar wait = itemView.getProgressBar();

        // A null or empty avatar URL hides the spinner and queues nothing.
        if (avatarUrl == null || avatarUrl.length() <= 0)  {
            wait.setVisibility(View.INVISIBLE);
        } else {
            ImageView image = itemView.getPhotoView();
            wait.setVisibility(View.VISIBLE);
            // The spinner is tagged on the image so loadPendingImages can pass it to loadImage.
            image.setTag(R.id.wait_tag, wait);

            RecyclableBitmapDrawable bitmap =  imageCache.getBitmap(avatarUrl);

            if (bitmap != null) {
                AppNavigator.setDrawable(image, bitmap);
            } else {
                pendingImages.add(image);
            }
        }

        return itemView;
    }

    @Override
    protected final ViewGroup createRow(ViewGroup parent) {
        // Built on the application context, so rows hold no reference to the activity.
        LinearLayout row = new MeasureCacheLayout(parent.getContext().getApplicationContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 1 lets cell weights be given as fractions of the row width.
        row.setWeightSum(1f);

        return row;
    }

    @Override
    public final void init(Activity activity, View btnRetry, int columns, List items) {
        super.init(activity, btnRetry, columns, items);

        pendingImages = new HashSet();
        listView.setOnScrollListener(this);

        imageCache = MeetApp.getImageCache();
    }

    @Override
    public final void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
        firstVisibleItem = firstVisible;
        visibleItemCount = visibleCount;

        // Scroll updates that arrive while idle load the queue right away.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadPendingImages();
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView list, int newState) {
        // The queue is flushed before scrollState changes, once on each move into idle.
        if (newState == SCROLL_STATE_IDLE) {
            loadPendingImages();
        }

        scrollState = newState;
    }
}
