/*
 * Carries UI-thread work for a DownloadTask, posted from the worker thread by execute and
 * downloadFile. Each kind works through the task's statusView and changes no view when it is null.
 */
package app.transfer;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrotia.R;
import com.ixrotia.Transfer;

/**
 * Runs on the UI thread to update one download's status button. Kind 0 writes the percentage, kind
 * 1 starts the animated indicator, and any other kind resets the row to its idle state: Open and
 * Share after a finished download (state 130), Download again otherwise.
 */
public final class ProgressUiTask implements Runnable {
    public final int kind;
    public final DownloadTask task;

    public ProgressUiTask(DownloadTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The percentage text is skipped while the UI is hidden; the progress notification
                // is posted separately and keeps updating.
                if (TransferTask.visibleUi) {
                    if (task.statusView != null)
                        task.statusView.setText(String.format("Download in progress %d%%", task.percent));
                }
                return;
            case 1:
                Drawable drawable = TransferTask.activity.getDrawable(R.drawable.flashing_drawable);
                if (task.statusView != null) {

                    // setCompoundDrawables uses the bounds exactly as given, so they are set to
                    // the intrinsic size first. The left drawable (index 0) is kept and the
                    // indicator goes on the right.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    task.statusView.setCompoundDrawables(task.statusView.getCompoundDrawables()[0], null, drawable, null);
                    // Drawable levels run from 0 to 10000, so this sweeps the full range once a
                    // second with no repeat limit.
                    ObjectAnimator animator = ObjectAnimator.ofInt(drawable, "level", 0, 10000);
                    animator.setDuration(1000);
                    animator.setRepeatCount(ObjectAnimator.INFINITE);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                }
                return;
            default:
                if (task.statusView != null) {
                    // The status button's parent row holds the Open and Share buttons looked up by
                    // id, so that parent must be a LinearLayout.
                    LinearLayout row = (LinearLayout) task.statusView.getParent();
                    boolean saved = task.state == Transfer.STATE_SUCCESS;
                    row.findViewById(R.id.ok_button).setVisibility(saved ? View.VISIBLE : View.GONE);
                    row.findViewById(R.id.share_button).setVisibility(saved ? View.VISIBLE : View.GONE);
                    task.statusView.setVisibility(saved ? View.GONE : View.VISIBLE);
                    task.statusView.setEnabled(true);
                    task.statusView.setText(TransferTask.activity.getString(R.string.download_button));
                    // Dropping the right drawable takes the flashing indicator off the button,
                    // while the left drawable stays.
                    task.statusView.setCompoundDrawables(task.statusView.getCompoundDrawables()[0], null, null, null);
                }
        }
    }
}
