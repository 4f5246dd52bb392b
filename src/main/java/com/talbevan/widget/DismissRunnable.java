/*
 * Closes the owning toast's popup when run, if it is still showing.
 */
package com.talbevan.widget;

final class DismissRunnable implements Runnable {
	final PopupToast owner;

	DismissRunnable(PopupToast owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.popup.isShowing()) {
			owner.popup.dismiss();
		}
	}
}
