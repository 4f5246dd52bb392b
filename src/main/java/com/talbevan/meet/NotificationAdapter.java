/*
 * Renders Notification2 items as rows with alternating backgrounds, an icon and text chosen by the
 * notification's kind, and a relative time. The kind checks run in a fixed order and the first
 * match wins, so an item reporting several kinds shows only the earliest in the chain. Unmatched
 * items get no icon and no text, which also clears whatever a recycled row showed before.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.UserProfile;

public final class NotificationAdapter extends PagedListAdapter {

    public NotificationAdapter(OnPageRequestListener pageRequestListener) {
        super(pageRequestListener);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Notification2 n = (Notification2) getItem(position);
        if (v == null) {
            v = inflater.inflate(R.layout.notification_item, parent, false);
            v.setDrawingCacheEnabled(true);
        }

        // Even positions use the plain background and odd ones the alternate, so rows 0, 2 and 4
        // look alike.
        if (position % 2 == 0) {
            v.setBackgroundResource(R.drawable.list_item_back);
        } else {
            v.setBackgroundResource(R.drawable.list_item_back_odd);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.notification_icon);
        TextView text = (TextView) v.findViewById(R.id.text);
        TextView when = (TextView) v.findViewById(R.id.when);

        Resources resources = parent.getResources();

        if (n.isSystemMessage()) {
            icon.setImageResource(R.drawable.ni_system);
            text.setText(n.getMessageText());
        } else if (n.isUserFavMe()) {
            icon.setImageResource(R.drawable.ni_favourite);
            UserProfile another = n.getUser();
            // Uses the unnamed wording when either the user or its name is missing, so the
            // formatted string is never given a null name.
            text.setText(another != null && another.getName() != null
                    ? resources.getString(R.string.fav_me, another.getName())
                    : resources.getString(R.string.unknown_fav_me));
        } else if (n.isUserWatchMe()) {
            icon.setImageResource(R.drawable.ni_checked);
            UserProfile another = n.getUser();
            // Follows the same fallback rule as the favourite branch, with the viewed-me strings.
            text.setText(another != null && another.getName() != null
                    ? resources.getString(R.string.view_me, another.getName())
                    : resources.getString(R.string.unknown_view_me));
        } else if (n.isPurchasePoints()) {
            icon.setImageResource(R.drawable.ni_money);
            text.setText(n.getMessageText());
        } else if (n.isSentGift()) {
            icon.setImageResource(R.drawable.ni_gift);
            text.setText(resources.getString(R.string.gift_received, n.getGift().getUserName()));
        } else if (n.isInfoMessage()) {
            icon.setImageResource(R.drawable.ni_system);
            text.setText(n.getMessageText());
        } else {
            icon.setImageDrawable(null);
            text.setText(null);
        }

        // The date is formatted for every kind, including the unmatched one.
        when.setText(MeetApp.getInstance().formatTimeAgo(n.getDate()));

        return v;
    }
}
