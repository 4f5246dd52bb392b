/*
 * Feeds a user's photos to a gallery view, framing the selected photo with a focused outline and
 * the rest with a plain one. Each cell first shows a gender-based small placeholder avatar, then
 * loads the photo from its URL into it. setSelectedPosition moves the highlight and triggers a
 * redraw.
 */
package com.talbevan.meet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;

import java.util.List;

public final class GalleryAdapter extends BaseAdapter {

    private final UserProfile user;
    private final LayoutInflater inflater;
    private final List items;
    /**
     * Starts at 0, so the first photo is highlighted until another position is set.
     */
    private int selectedPosition;

    public GalleryAdapter(UserProfile user, LayoutInflater inflater) {
        this.user = user;
        items = user.getPhotos();
        this.inflater = inflater;
    }

    private Photo itemAt(int position) {
        return (Photo) items.get(position);
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.itemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids stay meaningful only while the photo list is
        // unchanged.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Photo item = this.itemAt(position);
        // A new frame is inflated on every call; convertView is not reused.
        FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.image_gallery_item, parent, false);
        ImageView imageView = (ImageView)frameLayout.findViewById(R.id.avatar);
        user.getGender().applySmallAvatar(imageView);
        AppNavigator.loadImageFromView(imageView, frameLayout, item.getUrl());
        if (position == selectedPosition) {
            frameLayout.setForeground(parent.getResources().getDrawable(R.drawable.photo_gallery_item_focused_shape));
        } else {
            frameLayout.setForeground(parent.getResources().getDrawable(R.drawable.photo_gallery_item_shape));
        }
        return frameLayout;
    }
}
