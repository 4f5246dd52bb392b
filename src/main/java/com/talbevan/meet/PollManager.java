/*
 * Runs the long-poll loop that carries server events to the app. poll starts an events request.
 * onSuccess handles each event in the response: control events stop the loop, service events
 * change user flags, and the rest go to dispatch. It then polls again at once, or stops and may
 * route to the maintenance or login screen. Transport errors retry after 5 s through PollRetryTask
 * and pollIfOnline. Events that arrive while no activity is shown wait in pendingItems until
 * flushPending.
 */
package com.talbevan.meet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.DialogInfo;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.PopupInfo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.EventsResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class PollManager implements ApiCallback {

    /**
     * pollInProgress spans an outstanding request. pollCompleted, set by stop or a stopping
     * response, blocks pollIfOnline until poll is called directly.
     */
    private boolean pollInProgress, pollCompleted;
    /**
     * Notifications queued while no activity is shown, kept in arrival order.
     */
    private List pendingItems = new LinkedList();
    private ApiRequestTask eventsRequestTask;

    /**
     * The first matching type wins, and a notification matching none is dropped. Dialogs and
     * popups are shown only when their link is a deep link.
     */
    private void dispatch(MeetActivity activity, Notification2 notification) {
        if (activity == null) {
            pendingItems.add(notification);
        } else if (notification.isNewMessage()) {
            activity.handleUnreadCount(notification);
        } else if (notification.isSystemMessage()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isSentGift()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isPurchasePoints()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isUserFavMe()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isUserWatchMe()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isInfoMessage()) {
            activity.onNotificationReceived(notification);
        } else if (notification.isDialog()) {
            DialogInfo dialog = notification.getDialog();
            if (DeepLinkHandler.isDeepLink(dialog.getLink())) {
                activity.showConfirmDialog(dialog);
            }
        } else if (notification.isPopupNotification()) {
            PopupInfo popup = notification.getPopup();
            if (DeepLinkHandler.isDeepLink(popup.getLink())) {
                activity.showOverlay(popup);
            }
        } else if (notification.isNewBuzz()) {
            activity.addUnreadBuzzCount(notification.getCount());
        }
    }

    public final void poll() {
        eventsRequestTask = new ApiRequestTask(this, new EventsResponse());
        eventsRequestTask.getXml(MeetApp.getTransport(),
            "https://s0.service.example/app/poll");
        pollInProgress = true;
        // Calling poll directly clears a stop, since pollIfOnline refuses while pollCompleted is
        // set.
        pollCompleted = false;
    }

    @Override
    public final void onError(int code, String message) {
        pollInProgress = false;
        // The Handler binds to the calling thread's Looper. The retry goes through pollIfOnline,
        // so it is skipped when offline, stopped or already polling.
        new Handler().postDelayed(new PollRetryTask(this), 5000);
    }

    @Override
    public final void onRequestStart(ApiRequestTask request) {
    }

    @Override
    public final void onProgress(ApiRequestTask request, int count, int total) {
    }

    @Override
    public final void onSuccess(ApiRequestTask request, ApiResponse result) {
        pollInProgress = false;
        EventsResponse eventsResponse = (EventsResponse)result;
        // With no events, or only ordinary ones, restart stays true and a new poll starts at once.
        boolean restart = true;
        boolean rejected = false;
        boolean serverUnderMaintenance = false;

        MeetApp meetApp = MeetApp.getInstance();
        List events = eventsResponse.getEvents();
        if (events != null) {
            Iterator iterator = events.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Notification2 notification = (Notification2)iterator.next();
                if (notification.isAnotherLongPoll()) {
                    // The chained assignment clears both flags. A later control event overrides
                    // rejected, so throwUser followed by timeOut ends with rejected false and no
                    // login screen. serverUnderMaintenance, once set, stays set.
                    rejected = restart = false;
                } else if (notification.isClientClosed()) {
                    rejected = restart = false;
                } else if (notification.isNoSession()) {
                    rejected = restart = false;
                } else if (notification.isThrowUser()) {
                    rejected = true;
                    restart = false;
                } else if (notification.isTimeOut()) {
                    rejected = restart = false;
                } else if (notification.isServerUnderMaintenance()) {
                    serverUnderMaintenance = true;
                    rejected = restart = false;
                } else if (notification.isServiceOrdered()) {
                    String service = notification.getServiceName();
                    UserProfile user = meetApp.getCurrentUser();
                    // Only the two known service names change the user's flags and mark
                    // notifications changed; other names are ignored.
                    if (PromoType.VIEW_GUESTS.getName().equals(service)) {
                        user.setViewGuests(true);
                        meetApp.setNotificationsChanged(true);
                    } else if (PromoType.VIEW_FAV_ME.getName().equals(service)) {
                        user.setViewWhoFavMe(true);
                        meetApp.setNotificationsChanged(true);
                    }
                } else if (notification.isServiceExpired()) {
                    String service = notification.getServiceName();
                    UserProfile user = meetApp.getCurrentUser();
                    if (PromoType.VIEW_GUESTS.getName().equals(service)) {
                        user.setViewGuests(false);
                        meetApp.setNotificationsChanged(true);
                    } else if (PromoType.VIEW_FAV_ME.getName().equals(service)) {
                        user.setViewWhoFavMe(false);
                        meetApp.setNotificationsChanged(true);
                    }
                } else {
                    MeetActivity activity = meetApp.getActivity();
                    dispatch(activity, notification);
                }
            } while (true);
        }
        if (restart) {
            poll();
        } else {
            pollCompleted = true;
            MeetActivity activity = MeetApp.getInstance().getActivity();
            if (activity != null) {
                // Maintenance takes precedence over rejection; with no activity shown, neither
                // screen opens.
                if (serverUnderMaintenance) {
                    AppNavigator.openMaintenance(activity);
                } else if (rejected) {
                    AppNavigator.openLogReg(activity, false);
                }
            }
        }
    }

    /** Ends the poll of a session that ended: the answer of the request under way is dropped, and no poll follows until the next login starts one. */
    public final void stop() {
        pollCompleted = true;
        if (eventsRequestTask != null) {
            eventsRequestTask.cancel(false);
        }
    }

    public final void pollIfOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)MeetApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // Only a CONNECTED active network counts; otherwise nothing is polled and no retry is
        // scheduled.
        if (!(network != null && network.getState() == NetworkInfo.State.CONNECTED)) {
        } else {
            if (pollInProgress || pollCompleted) {
            } else {
                poll();
            }
        }
    }

    @Override
    public final void onFinish(ApiRequestTask request) {

    }

    public final void flushPending() {
        if (pendingItems.size() == 0) {
        } else {
            MeetActivity activity = MeetApp.getInstance().getActivity();
            // dispatch with a non-null activity never requeues, so the queue drains fully and in
            // order; with no activity, everything stays queued.
            while (activity != null && pendingItems.size() > 0) {
                dispatch(activity, (Notification2)pendingItems.remove(0));
            }
        }
    }

}
