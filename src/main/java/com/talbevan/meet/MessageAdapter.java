/*
 * Shows chat messages in a list whose data lives in ReverseListAdapter's items, with the newest
 * message at index 0. With no messages it reports one row, which getView fills with the loading
 * footer while loading and with the empty view otherwise. Each message row is inflated fresh and
 * styled by kind: a wink puts the wink icon beside the text and hides the time, a photo shows a
 * thumbnail that opens on tap instead of the text, and other messages show their text and send
 * time. isIncome decides left or right alignment and the bubble background.
 */
package com.talbevan.meet;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.ReverseListAdapter;
import com.talbevan.meet.model.Message2;
import com.talbevan.meet.model.Photo;
import com.talbevan.widget.RoundedImageView;

import java.util.Date;

public final class MessageAdapter extends ReverseListAdapter implements View.OnClickListener {

    public MessageAdapter(OnPageRequestListener requestListener) {
        super(requestListener);
    }

    private Message2 getMessage(int position) {
        // Null when the list is empty, which getView takes as the sign to show the single
        // placeholder row.
        return super.getCount() == 0 ? null : (Message2)super.getItem(position);
    }

    @Override
    public final void release() {
        // Empties the items and redraws; totalCount is left unchanged here.
        items.clear();
        notifyDataSetChanged();
    }

    public final void addMessage(Message2 message) {
        // Index 0 keeps the newest message first.
        items.add(0, message);
        // the server counts it too, so older pages still load
        totalCount++;
        notifyDataSetChanged();
    }

	@Override
	public final int getCount() {
        int result = super.getCount();
		// One placeholder row when empty: 0 messages give a count of 1, while 5 messages give 5.
		return result == 0 ? 1 : result; 
	}

	@Override
	public final Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
        Message2 message = getMessage(position);

        View view;

        if (message ==  null) {
            view = loading ? loadingFooter : emptyView;
        } else {
            // Inflated without a parent and without reusing convertView, so every call builds a
            // new row.
            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.chat_message_item, null);
            view = row;
            ViewGroup messageView = (ViewGroup)row.findViewById(R.id.message);
            TextView text = (TextView)messageView.findViewById(R.id.text);
            TextView when = (TextView)messageView.findViewById(R.id.when);

            if (message.isWink()) {
                Drawable image = parent.getResources().getDrawable(R.drawable.wink);
                // setCompoundDrawables needs bounds set first; here they are the icon's intrinsic
                // size.
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                text.setCompoundDrawables(image, null, null, null);
                when.setVisibility(View.GONE);
            } else {
                text.setText(message.getText());

                Date sendTime = message.getDate();
                // A message without a date shows the sending label in place of a time.
                if (sendTime != null) {
                    when.setText(MeetApp.getInstance().formatTimeAgo(sendTime));
                } else {
                    when.setText(R.string.sending);
                }
            }

            Photo photo = message.getAttachedFile();
            RoundedImageView attached = (RoundedImageView)messageView.findViewById(R.id.attached);
            if (photo != null) {

                // A drawable already decoded is shown at once; otherwise a borderless placeholder
                // icon shows while the photo loads into the view.
                RecyclableBitmapDrawable drawable = photo.getCachedDrawable();
                if (drawable == null) {
                    attached.setImageResource(R.drawable.photo_icon);
                    attached.setBorderEnabled(false);
                    AppNavigator.loadImageFromView(attached, messageView, photo.getUrl());
                } else {
                    attached.setImageDrawable(drawable);
                }

                // A photo replaces the text, so a row never shows both.
                text.setVisibility(View.GONE);
                attached.setVisibility(View.VISIBLE);

                // The photo is stored as the tag so onClick can read it back without looking up a
                // position.
                messageView.setTag(photo);
                messageView.setOnClickListener(this);
            } else {

                text.setVisibility(View.VISIBLE);
                attached.setVisibility(View.GONE);
            }

            if (message.isIncome()) {
                messageView.setBackgroundResource(R.drawable.income_message);
                row.setGravity(Gravity.LEFT);
            } else {
                messageView.setBackgroundResource(R.drawable.outcome_message);
                row.setGravity(Gravity.RIGHT);
            }
        }

        return view;
    }

    @Override
    public final void onClick(View v) {
        // Only photo rows register this listener, so the tag here is always a Photo.
        AppNavigator.openPrivatePhoto(listView.getContext(), (Photo)v.getTag());
    }
}
