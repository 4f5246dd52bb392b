/*
 * Shows one photo full size with its comment thread and an input for new comments. onCreate reads
 * the owner and photo from app-wide contact state. The comment adapter is given this activity as
 * its OnPageRequestListener; onPageRequested loads comments in pages of 20, which
 * onResponseReceived appends. A sent comment goes into the list at once while the write request
 * runs. Failures may start a captcha, and a solved captcha makes onResume replace the adapter. The
 * photo's owner also gets menu items to make it the main photo or remove it.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.Visit;
import com.talbevan.meet.response.CommentResponse;
import com.talbevan.meet.response.CommentsResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.Collections;

public class PhotoFull extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
   TextView.OnEditorActionListener, OnPageRequestListener {
   private UserProfile owner;
   private ImageButton sendButton;
   private EditText commentInput;
   private Photo photo;
   private CommentAdapter commentsAdapter;
   /**
    * The last comment-page request; its reply is appended as a page.
    */
   private ApiRequestTask loadRequest;
   /**
    * The last comment write; its reply only refreshes the list.
    */
   private ApiRequestTask writeRequest;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.photo_full);

      MeetApp app = MeetApp.getInstance();
      owner = app.getContact();
      photo = app.getContactPhoto();

      ImageView photoView = (ImageView) findViewById(R.id.photo);
      AppNavigator.loadImageUrl(photoView, photo.getUrl());

      commentInput = (EditText) findViewById(R.id.comment);
      commentInput.setOnEditorActionListener(this);

      sendButton = (ImageButton) findViewById(R.id.send_btn);
      sendButton.setOnClickListener(this);

      commentsAdapter = new CommentAdapter(this);
      commentsAdapter.init(this, null, R.string.no_comments);

      commentsAdapter.setOnItemClickListener(this);
   }

   protected void onDestroy() {
      commentsAdapter.release();

      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();

      // After a solved captcha the old adapter is released and a fresh one is built with the same
      // settings as in onCreate.
      if (MeetApp.getInstance().isCaptchaSolved()) {
         commentsAdapter.release();
         commentsAdapter = new CommentAdapter(this);
         commentsAdapter.init(this, null, R.string.no_comments);
         commentsAdapter.setOnItemClickListener(this);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result;
      UserProfile user = MeetApp.getInstance().getCurrentUser();
      // The menu appears only when the signed-in user's id equals the photo owner's id.
      if (user != null && user.getUserId() == owner.getUserId()) {
         getMenuInflater().inflate(R.menu.photo_menu, menu);
         result = true;
      } else {
         result = super.onCreateOptionsMenu(menu);
      }

      return result;
   }

   @Override
   public final void onPageRequested(int idx) {
      // With comments disabled, the adapter gets an empty page with total 0 and no network call is
      // made.
      if (photo.isCommentsDisabled()) {
         commentsAdapter.addPage(0, Collections.EMPTY_LIST);
      } else {
         suppressWaitDialog();
         loadRequest = new ApiRequestTask(this, new CommentsResponse());
         loadRequest.addLongParam("userId", owner.getUserId());
         loadRequest.addParam("imageId", photo.getImageId());
         // fromIndex is idx with count 20, so idx 20 asks for comments 20 through 39.
         loadRequest.addIntParam("fromIndex", idx);
         loadRequest.addIntParam("count", 20);
         loadRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/images/getCommentsDesc");
      }
   }

   @Override
   public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
      if (task == loadRequest) {
         CommentsResponse resp = (CommentsResponse) response;
         commentsAdapter.addPage(resp.getTotalCount(), resp.getItems());
      } else if (task == writeRequest) {
         // The comment was already added to the adapter when it was sent, so a successful write
         // only redraws the list.
         commentsAdapter.notifyDataSetChanged();
      } else {
         super.onResponseReceived(task, response);
      }
   }

   @Override
   protected final void handleFailure(ApiRequestTask task, ApiResponse response) {
      // When startCaptchaIfNeeded returns true, the usual failure handling is skipped.
      if (!AppNavigator.startCaptchaIfNeeded(this, response)) {
         super.handleFailure(task, response);
      }
   }

   @Override
   public void onClick(View view) {
      // Trimmed text that is empty sends nothing, but the input is cleared either way.
      String text = commentInput.getText().toString().trim();
      if (text.length() > 0) {
         // The same Visit goes into the CommentResponse and into the adapter, so the list shows it
         // before the server replies.
         Visit comment = new Visit(MeetApp.getInstance().getCurrentUser(), text);

         suppressWaitDialog();
         writeRequest = new ApiRequestTask(this, new CommentResponse(comment));
         writeRequest.addLongParam("userId", owner.getUserId());
         writeRequest.addParam("imageId", photo.getImageId());
         writeRequest.addParam("text", comment.getText());
         writeRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/images/writeComment");

         commentsAdapter.addComment(comment);
      }

      commentInput.setText("");
   }

   @Override
   public boolean onEditorAction(TextView view, int id, KeyEvent event) {
      boolean consumed = false;
      // The keyboard's send action reuses the button's click path, so both ways check and clear
      // the input the same way.
      if (id == EditorInfo.IME_ACTION_SEND) {
         sendButton.performClick();
         consumed = true;
      }

      return consumed;
   }

   @Override
   public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
      // The item is read through the header wrapper itself; HeaderViewListAdapter returns null for
      // header and footer positions, so those taps are ignored.
      Visit item = (Visit) ((HeaderViewListAdapter) adapter.getAdapter()).getItem(index);
      if (item != null) {
         AppNavigator.openUserProfile(this, item.getUser());
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Neither menu action keeps its task or waits for its reply: each sends the request and
      // opens the profile screen at once, then returns the base class result.
      if (item.getItemId() == R.id.set_main_photo) {
         suppressWaitDialog();
         ApiRequestTask task = new ApiRequestTask(PhotoFull.this, new ApiResponse());
         task.addParam("defaultImageId", photo.getImageId());
         task.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/users/saveProfile");
         AppNavigator.openProfile(this);
      } else if (item.getItemId() == R.id.remove_photo) {
         suppressWaitDialog();
         ApiRequestTask task = new ApiRequestTask(PhotoFull.this, new ApiResponse());
         task.addParam("imageId", photo.getImageId());
         task.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/images/remove");
         AppNavigator.openProfile(this);
      }
      return super.onOptionsItemSelected(item);
   }
}
