/*
 * Browses a contact's photos with a swipeable ViewPager and a thumbnail Gallery kept in step, plus
 * a comment-count badge and a button that opens the current photo with its comments. A swipe moves
 * the gallery selection, and a thumbnail tap moves the pager. The suppressPageSync flag stops the
 * onPageSelected that follows a tap from syncing a second time. currentPhoto uses the pager
 * position as an index into the owner's photo list, from which both adapters are also built. For
 * the user's own photos the menu offers setting the main photo or removing it.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.net.ApiRequestTask;

public class PhotoGallery extends MeetActivity implements ViewPager.OnPageChangeListener,
   View.OnClickListener, AdapterView.OnItemClickListener {
   private ViewPager pager;
   private Gallery gallery;
   private View readCommentsButton;
   private TextView commentCountView;
   private UserProfile owner;
   private GalleryAdapter thumbAdapter;
   /**
    * True from a thumbnail tap that changes the page until the onPageSelected it causes.
    */
   private boolean suppressPageSync;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      MeetApp app = MeetApp.getInstance();
      owner = app.getContact();

      setContentView(R.layout.photo_gallery);

      pager = (ViewPager) findViewById(R.id.photo_pager);
      // A 15dp gap between pages, converted to pixels for the screen density.
      pager.setPageMargin(dpToPx(15));
      PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(owner, getLayoutInflater());
      pager.setAdapter(pagerAdapter);
      pager.setOnPageChangeListener(this);

      gallery = (Gallery) findViewById(R.id.image_gallery);
      thumbAdapter = new GalleryAdapter(owner, getLayoutInflater());
      gallery.setAdapter(thumbAdapter);
      gallery.setOnItemClickListener(this);

      readCommentsButton = findViewAndSetClickListener(R.id.read_comments, this);
      commentCountView = (TextView) findViewById(R.id.num_comments);
      // Sets the badge for the first photo shown.
      updateCommentCount();
   }

   protected void onDestroy() {
      pager.removeAllViews();

      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result;
      UserProfile user = MeetApp.getInstance().getCurrentUser();
      if (user != null && user.getUserId() == owner.getUserId()) {
         getMenuInflater().inflate(R.menu.photo_menu, menu);
         result = true;
      } else {
         result = super.onCreateOptionsMenu(menu);
      }

      return result;
   }

   @Override
   public final void onPageScrollStateChanged(int state) {
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public final void onPageSelected(int position) {
      // a page change started by a gallery click is already in sync
      if (!suppressPageSync) {
         gallery.setSelection(position, true);
         thumbAdapter.setSelectedPosition(position);
         updateCommentCount();
      }

      // Cleared after every selection, so later swipes sync the gallery again.
      suppressPageSync = false;
   }

   private void updateCommentCount() {
      // Counts above 99 show as "99+" (150 gives "99+", 42 gives "42"). Zero hides the badge with
      // INVISIBLE, so it still takes up its space.
      int numComments = currentPhoto().getCommentCount();
      if (numComments > 0) {
         if (numComments > 99) {
            commentCountView.setText("99+");
         } else {
            commentCountView.setText(Integer.toString(numComments));
         }

         commentCountView.setVisibility(View.VISIBLE);
      } else {
         commentCountView.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // no page change follows a tap on the page already shown
      suppressPageSync = position != pager.getCurrentItem();
      pager.setCurrentItem(position);
      thumbAdapter.setSelectedPosition(position);
      updateCommentCount();
   }

   @Override
   public void onClick(View view) {
      if (view == readCommentsButton) {
         AppNavigator.openPhotoFull(this, currentPhoto());
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Both actions send the request without waiting and open the profile screen at once, as in
      // the photo screen.
      if (item.getItemId() == R.id.set_main_photo) {
         Photo photo = currentPhoto();
         suppressWaitDialog();
         ApiRequestTask task = new ApiRequestTask(PhotoGallery.this, new ApiResponse());
         task.addParam("defaultImageId", photo.getImageId());
         task.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/users/saveProfile");
         AppNavigator.openProfile(this);
      } else if (item.getItemId() == R.id.remove_photo) {
         Photo photo = currentPhoto();
         suppressWaitDialog();
         ApiRequestTask task = new ApiRequestTask(this, new ApiResponse());
         task.addParam("imageId", photo.getImageId());
         task.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/images/remove");
         AppNavigator.openProfile(this);
      }
      return super.onOptionsItemSelected(item);
   }

   private Photo currentPhoto() {
      // Each element of the owner's photo list is cast to Photo at the pager's current position.
      int position = pager.getCurrentItem();
      return (Photo) owner.getPhotos().get(position);
   }
}
