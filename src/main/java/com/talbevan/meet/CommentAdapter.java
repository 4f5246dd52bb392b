/*
 * Shows each Visit as a comment row with the visitor's avatar, name, text and relative time. New
 * comments can be put at the top without a page load. The avatar gets its gender placeholder and a
 * position tag before the image load is started.
 */
package com.talbevan.meet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.Visit;

import java.util.Date;

public final class CommentAdapter extends PagedListAdapter {

    public CommentAdapter(OnPageRequestListener listener) {
        super(listener);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.photo_comment_item, null);
        }

        Visit visit = (Visit) getItem(position);
        UserProfile user = visit.getUser();
        ImageView avatarIcon = (ImageView) v.findViewById(R.id.avatar);
        user.getGender().applySmallAvatar(avatarIcon);
        avatarIcon.setTag(R.id.position_tag, position);
        AppNavigator.loadImageFromView(avatarIcon, v, user.getAvatarUrl());

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(user.getName());

        TextView text = (TextView) v.findViewById(R.id.text);
        Date time = visit.getTime();
        // A null time shows the sending string in place of an age, so the row reads as the comment
        // text, a new line, then that string.
        String timeText = time != null ? MeetApp.getInstance().formatTimeAgo(time) :
                parent.getResources().getString(R.string.sending);
        text.setText(visit.getText() + '\n' + timeText);

        return v;
    }

    /**
     * Inserts at index 0 so the newest comment comes first. It removes the empty-list footer
     * because the list now has an entry, then notifies so the list redraws.
     */
    public void addComment(Visit comment) {
        items.add(0, comment);
        listView.removeFooterView(emptyView);
        notifyDataSetChanged();
    }
}
