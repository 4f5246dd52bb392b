/*
 * Shows a waiting dialog tied to a request task and reveals its cancel button after ten seconds.
 * show() creates the Handler, so it must run on a thread with a Looper. A background thread sleeps
 * and then sends a message, and handleMessage runs on the Handler's thread to make the button
 * visible. Clicking cancel dismisses the dialog, and any dismissal cancels the task without
 * interrupting it.
 */
package com.talbevan.meet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.talbevan.net.ApiRequestTask;

class DialogTimeoutHelper implements DialogInterface.OnDismissListener,
		DialogInterface.OnKeyListener, Handler.Callback, View.OnClickListener, Runnable {
	private final Dialog dialog;
	private final ApiRequestTask task;

	private Handler handler;

	public DialogTimeoutHelper(Dialog dialog, ApiRequestTask task) {
		this.dialog = dialog;
		this.task = task;
	}

	public final void show() {
		handler = new Handler(this);

		dialog.findViewById(R.id.cancel).setOnClickListener(this);
		dialog.setOnDismissListener(this);
		dialog.setOnKeyListener(this);
		new Thread(this, DialogTimeoutHelper.class.getSimpleName()).start();
		dialog.show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		dialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		task.cancel(false);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// The search key is consumed so it does nothing while the dialog is up; every other key
		// falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		return false;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(1000 * 10);

		} catch (InterruptedException e) {
			// </ Ignore >
		}

		// An interrupt ends the sleep early, but the message is still sent, so the button then
		// appears sooner.
		handler.sendEmptyMessage(1);
	}
}
