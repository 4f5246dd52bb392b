/*
 * Shows the user's notifications as a paged list and sends each tapped notification to a dialog or
 * another screen. onResume marks notifications as read on the server and clears the app's unread
 * count. It builds a new NotificationAdapter when none exists or the app flags notifications as
 * changed, and passes this activity, an OnPageRequestListener, to init. onPageRequested asks for
 * one page at a time, and onResponseReceived appends it with addPage. The request field links a
 * response to the latest page request, so every other response goes to the base class.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.NotificationsResponse;
import com.talbevan.net.ApiRequestTask;

public class Notifications extends MeetActivity implements AdapterView.OnItemClickListener, OnPageRequestListener {
   /**
    * Null until the first onResume; replaced, after release, whenever the app reports changed
    * notifications.
    */
   private PagedListAdapter listController;
   /**
    * Only a response from this exact task is treated as a page of notifications.
    */
   private ApiRequestTask request;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.notifications);
   }

   protected void onDestroy() {
      // Null if the activity is destroyed before onResume ever ran.
      if (listController != null) {
         listController.release();
      }

      super.onDestroy();
   }

   public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
      // The list's adapter is a HeaderViewListAdapter wrapper, so the notification is read from
      // the adapter it wraps.
      HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
      Notification2 item = (Notification2) adapter.getWrappedAdapter().getItem(index);
      // System and info messages only show their text in a one-button dialog and do not navigate
      // anywhere.
      if (item.isSystemMessage() || item.isInfoMessage()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.message);
         builder.setMessage(item.getMessageText());
         builder.setNeutralButton(android.R.string.ok, null);
         builder.show();
      } else if (item.isUserFavMe()) {
         UserProfile user = item.getUser();
         // Without a user or a user name no profile can be opened, so the tap opens payments for
         // the fav-me service. After that purchase Payments sets the notifications-changed flag,
         // which makes onResume here rebuild the list.
         if (user != null && user.getName() != null) {
            AppNavigator.openUserProfile(this, user);
         } else {
            AppNavigator.openPayments(this, PromoType.VIEW_FAV_ME);
         }
      } else if (item.isUserWatchMe()) {
         UserProfile user = item.getUser();
         if (user != null && user.getName() != null) {
            AppNavigator.openUserProfile(this, user);
         } else {
            AppNavigator.openPayments(this, PromoType.VIEW_GUESTS);
         }
      } else if (item.isPurchasePoints()) {
         AppNavigator.openMoney(this);
      } else if (item.isSentGift()) {
         AppNavigator.openViewGifts(this, MeetApp.getInstance().getCurrentUser());
      }
   }

   protected final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
      // Other replies, such as the mark-as-read call in onResume, go to the base handler.
      if (request == task) {
         NotificationsResponse resp = (NotificationsResponse) response;
         listController.addPage(resp.getTotalCount(), resp.getItems());
      } else {
         super.onResponseReceived(task, response);
      }
   }

   protected void onResume() {
      super.onResume();

      MeetApp app = MeetApp.getInstance();
      app.setUnreadNotificationCount(0);
      suppressWaitDialog();
      // The mark-read task is not kept in a field, so its reply always falls through to the base
      // handler in onResponseReceived.
      new ApiRequestTask(this, new ApiResponse()).getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/notifications/onRead");

      // Pages already loaded survive a pause and resume; the list is rebuilt only on first resume
      // or after the changed flag is set.
      if (listController == null || app.isNotificationsChanged()) {
         if (listController != null) {
            listController.release();
         }

         listController = new NotificationAdapter(this);
         listController.init(this, null, R.string.no_notifications);

         listController.setOnItemClickListener(this);
         // Cleared after rebuilding so the next resume reuses this adapter.
         app.setNotificationsChanged(false);
      }
   }

   @Override
   public final void onPageRequested(int idx) {
      suppressWaitDialog();
      request = new ApiRequestTask(this, new NotificationsResponse());
      // fromIndex is idx and count is 20, so a call with idx 40 asks for items 40 through 59.
      request.addIntParam("fromIndex", idx);
      request.addIntParam("count", 20);
      request.postForm(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/notifications/getList", "application/xml");
   }
}
