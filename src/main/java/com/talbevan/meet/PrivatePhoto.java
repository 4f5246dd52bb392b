/*
 * Shows one photo from the app's contact-photo state in full. When the photo has a cached
 * drawable, that drawable is used. Otherwise any image-cache bitmap for the photo's cache key is
 * shown right away.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.meet.model.Photo;

public class PrivatePhoto extends MeetActivity  {
   private ImageView photoView;
   private Photo photo;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.private_photo);

      photo = MeetApp.getInstance().getContactPhoto();

      photoView = (ImageView) findViewById(R.id.photo);

      RecyclableBitmapDrawable cachedBitmap = photo.getCachedDrawable();
      if (cachedBitmap != null) {
         AppNavigator.setDrawable(photoView, cachedBitmap);
      } else {
         RecyclableBitmapDrawable bitmap = MeetApp.getImageCache().getBitmap(photo.getCacheKey());
         // A cache hit is shown immediately, but the URL load below starts whether or not there
         // was a hit.
         if (bitmap != null) {
            AppNavigator.setDrawable(photoView, bitmap);
         }

         View contentView = findViewById(android.R.id.content);
         AppNavigator.loadImageFromView(photoView, contentView, photo.getUrl());
      }
   }
}
