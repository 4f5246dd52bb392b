/*
 * Handles the buttons of a server-defined confirm dialog. A click reports the dialog's id to a
 * REST endpoint and then follows the dialog's deep link for its user. Dismissal drops the activity
 * reference, so the listener stops holding the activity once the dialog closes.
 */
package com.talbevan.meet;

import android.content.DialogInterface;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.DialogInfo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.net.ApiRequestTask;

final class ConfirmDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	private final String dialogId;
	private final String link;
	private final UserProfile user;
	private MeetActivity activity;

	public ConfirmDialogListener(MeetActivity activity, DialogInfo confirm) {
		this.activity = activity;

		dialogId = confirm.getId();
		link = confirm.getLink();
		user = confirm.getUser();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.suppressWaitDialog();

		ApiRequestTask task = new ApiRequestTask(activity, new ApiResponse());
		task.addParam("id", dialogId);
		task.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/misc/onDialogConfirm");

		DeepLinkHandler.handleDeepLink(activity, link, user);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// onClick dereferences this field, so clicks are only handled while the dialog has not yet
		// been dismissed.
		activity = null;
	}
}
