/*
 * Retries a failed poll through pollIfOnline, which skips it when offline, running or stopped.
 */
package com.talbevan.meet;

final class PollRetryTask implements Runnable {

    final PollManager manager;

    PollRetryTask(PollManager pollManager) {
        manager = pollManager;
    }

    @Override
    public final void run() {
        manager.pollIfOnline();
    }
}
