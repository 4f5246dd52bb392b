/*
 * Pages through a user's photos, inflating one page per photo and using the Photo itself as the
 * page key. instantiateItem records the page view in pageViews under that photo, and
 * isViewFromObject matches a view against that map. destroyItem removes the entry, clears the
 * bitmap and detaches the view. The photo list is read once in the constructor, and getCount
 * follows that list object.
 */
package com.talbevan.meet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.widget.ResizableImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PhotoPagerAdapter extends android.support.v4.view.PagerAdapter {
    private Map pageViews = new HashMap(2);
    private final List photos;
    private final LayoutInflater inflater;
    private final UserProfile user;

    public PhotoPagerAdapter(UserProfile user, LayoutInflater inflater) {
        this.user = user;
        photos = user.getPhotos();
        this.inflater = inflater;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View vg = inflater.inflate(R.layout.photo_page_item, null);
        Photo photo = (Photo) photos.get(position);
        pageViews.put(photo, vg);

        ResizableImageView iv = (ResizableImageView) vg.findViewById(R.id.avatar);
        // The gender placeholder is applied before the image load is started.
        user.getGender().applyBigAvatar(iv);

        AppNavigator.loadImageFromView(iv, vg, photo.getUrl());

        iv.enableFitToView();

        container.addView(vg);
        return photo;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        ViewGroup vg = (ViewGroup) pageViews.remove(obj);
        ImageView iv = (ImageView) vg.findViewById(R.id.avatar);
        iv.setImageBitmap(null);
        vg.removeAllViews();
        container.removeView(vg);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == pageViews.get(object);
    }

    @Override
    public int getCount() {
        return photos.size();
    }
}
