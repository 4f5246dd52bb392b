/*
 * Shows one PopupInfo at a time as a PopupToast over a view and hands the next queued item to the
 * activity on dismiss. The fields are shared across calls: notification is non-null while a popup
 * is up, popupWindow holds it for dismiss, and confirmed records a tap. show displays only when
 * notification is null and otherwise queues. onDismiss clears both fields first, so a following
 * show can display again.
 */
package com.talbevan.meet;

import android.view.View;
import android.widget.PopupWindow;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.PopupInfo;
import com.talbevan.net.ApiRequestTask;
import com.talbevan.widget.PopupToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one PopupInfo at a time. Any that arrive while one is visible are queued in
 * arrival order.
 */
public final class NotificationPopup implements View.OnClickListener,
        PopupWindow.OnDismissListener {
    private PopupInfo notification;
    private List queue = new ArrayList(2);
    private PopupToast popupWindow;
    private boolean confirmed;

    public PopupInfo getNotification() {
        return notification;
    }

    public void show(PopupInfo notification, View view) {
        if (this.notification == null) {
            this.notification = notification;
            PopupToast popupWindow = new PopupToast(view.getContext());
            popupWindow.setText(this.notification.getText());
            // The duration is given in seconds and converted to milliseconds here, so 5 becomes
            // 5000.
            popupWindow.setDisplayDuration(notification.getDuration() * 1000);
            popupWindow.setOnClickListener(this);
            popupWindow.setOnDismissListener(this);
            popupWindow.show(view, view.getWidth(), view.getHeight());
            this.popupWindow = popupWindow;
            confirmed = false;
        } else {
            queue.add(notification);
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.hide();
        }
    }

    public PopupInfo takeQueued() {
        // Removes from the front, so queued items come out oldest first; an empty queue yields
        // null.
        return queue.size() > 0 ? (PopupInfo) queue.remove(0) : null;
    }

    @Override
    public void onClick(View v) {
        if (notification != null) {
            MeetActivity activity = MeetApp.getInstance().getActivity();
            if (activity != null) {
                // Setting confirmed here means the later dismiss will not pass on the next queued
                // item.
                confirmed = true;
                activity.suppressWaitDialog();

                ApiRequestTask confirmRequest = new ApiRequestTask(activity, new ApiResponse());
                confirmRequest.addParam("id", notification.getId());
                confirmRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/misc/onNotificationConfirm");

                DeepLinkHandler.handleDeepLink(activity, notification.getAction(), notification.getTarget());
            }
        }
    }

    @Override
    public void onDismiss() {
        notification = null;
        popupWindow = null;
        // After a tap, or with no current activity, queued items stay queued until takeQueued or a
        // later dismiss.
        if (queue.size() > 0 && !confirmed) {
            MeetActivity activity = MeetApp.getInstance().getActivity();
            if (activity != null) {
                activity.showOverlay((PopupInfo) queue.remove(0));
            }
        }
    }
}
