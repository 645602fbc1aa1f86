/*
 * Runs on the Timer thread that TransferListFragment schedules and moves the work to a new thread
 * running ActionRunnable kind 6 for the fragment.
 */
package app.list;

import app.common.ActionRunnable;

import java.util.TimerTask;

public final class RefreshTimerTask extends TimerTask {
	public final TransferListFragment fragment;
		public RefreshTimerTask(TransferListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
        Thread backgroundThread = new Thread(new ActionRunnable( 6, fragment));
        /* Start the background thread */
        backgroundThread.start();
	}
}
