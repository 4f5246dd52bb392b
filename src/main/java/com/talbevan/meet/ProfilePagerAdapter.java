/*
 * Pages through user profiles in a ViewPager, one inflated user_profile page per user. Each page's
 * key object is the UserProfile itself, and holders maps it to the UserProfileHolder owning the
 * page's views; isViewFromObject, setPrimaryItem and destroyItem all find the page there. When a
 * page becomes primary the gallery binds it, and reaching the last loaded page while fewer users
 * are loaded than totalCount asks the gallery for the next page.
 */
package com.talbevan.meet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbevan.meet.model.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfilePagerAdapter extends android.support.v4.view.PagerAdapter {

    private final LayoutInflater inflater;

    private List users;
    /**
     * May be null; setPrimaryItem does nothing until setGallery has been called.
     */
    private UsersGallery gallery;

    /**
     * Last position handed to the gallery; -1 means none, and resetPrimary sets it back so the
     * current page is bound again on the next call.
     */
    private int primaryPosition = -1;

    private int totalCount;

    /**
     * Holds entries only for pages that are currently instantiated; destroyItem removes them.
     */
    private Map holders = new HashMap(2);

    public ProfilePagerAdapter(LayoutInflater layoutInflater) {
        inflater = layoutInflater;
    }

    @Override
    public final int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {

        // setUsers must have been called before the pager asks for pages.
        UserProfile user = (UserProfile)users.get(position);

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.user_profile, null);
        container.addView(rootView);

        UserProfileHolder holder = new UserProfileHolder(rootView);
        holders.put(user, holder);

        holder.findViews();

        holder.bindAvatar(user);
        holder.bindDetails(user);

        // Returning the user rather than the view makes the user the page's key object.
        return user;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;

        notifyDataSetChanged();
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly for the same page; comparing with primaryPosition binds
        // each new primary page once.
        if (position != primaryPosition && gallery != null) {
            primaryPosition = position;

            if (object instanceof UserProfile) {

                UserProfile user = (UserProfile)object;
                UserProfileHolder holder = (UserProfileHolder)holders.get(user);
                if (holder != null) {
                    gallery.bindUser(position, user, holder);

                    // Example: with 20 users loaded and totalCount 50, showing position 19
                    // requests position 20.
                    if (position == getCount() - 1 && getCount() < totalCount) {
                        gallery.onPageRequested(position + 1);
                    }
                }
            }
        }
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the map entry, frees the page's views and detaches the page; an unknown object
        // is ignored.
        UserProfileHolder holder = (UserProfileHolder)holders.remove(object);
        if (holder != null) {
            holder.recycle();
            container.removeView(holder.getRootView());
        } 
    }

    public final void setGallery(UsersGallery usersGallery) {
        gallery = usersGallery;
    }

    public final void setUsers(List userList) {
        users = userList;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        UserProfileHolder holder = (UserProfileHolder)holders.get(object);
        if (holder != null) {
            return view == holder.getRootView();
        }
        else {
            return false;
        }
    }

    public final void resetPrimary() {
        primaryPosition = -1;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void clearUsers() {
        // Clears the list passed to setUsers in place, so the caller's list is emptied too.
        users.clear();
    }
}
