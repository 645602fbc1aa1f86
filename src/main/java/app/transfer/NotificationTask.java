/*
 * Posts notification and toast updates for a transfer on the UI thread. Every call reuses the one
 * static notification builder and sets the same fields each time. Kind 0 finishes a transfer, and
 * any other kind shows live progress.
 */
package app.transfer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.util.ConcurrentModificationException;

public final class NotificationTask implements Runnable {
    public final TransferTask task;
    public final int kind;

    public NotificationTask(TransferTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Removes the shared progress notification (id 1000). If the UI is hidden, posts a
                // completion notification under the task's own key, so each finished file keeps
                // its own entry; a failed one (state 140) tells its error instead.
                TransferTask.notificationManager.cancel(Transfer.NOTIF_SERVICE);
                if (!TransferTask.visibleUi) {
                    TransferTask.notificationBuilder.setSmallIcon(R.drawable.ic_network_sign).setContentTitle(task.fileName).setContentText(task.state == Transfer.STATE_FAILED ? task.toastMessage : task.completeMessage).setProgress(0, 0, false)
                            .setContentIntent(TransferTask.contentIntent);
                    TransferTask.notificationManager.notify(task.notificationKey, TransferTask.notificationBuilder.build());
                }
                // The toast shows toastMessage, which the task sets before posting kind 0, so a
                // finished transfer and a failed one each show their own text.
                System.out.println(task.toastMessage);
                Toast.makeText(TransferTask.activity, task.toastMessage, Toast.LENGTH_SHORT).show();
                break;
            default:
                try {
                    // Example: percent 42, speedText "1.5 KiB" and totalText "3.0 KiB" give "42%
                    // 1.5 KiB/3.0 KiB"; the bar is determinate with a maximum of 100.
                    TransferTask.notificationBuilder.setSmallIcon(R.drawable.ic_network_sign).setContentTitle(task.fileName).setContentText(String.format("%d%% %s/%s", task.percent, task.speedText, task.totalText)).setProgress(100, (int) task.percent, false).setContentIntent(TransferTask.contentIntent);
                    // Without the POST_NOTIFICATIONS grant, nothing is posted and the row is not
                    // refreshed either.
                    if (ContextCompat.checkSelfPermission(TransferTask.activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        TransferTask.notificationManager.notify(Transfer.NOTIF_SERVICE, TransferTask.notificationBuilder.build());
                        if (TransferTask.visibleUi && TransferTask.autoClose)
                            task.updateRow();
                    }
                } catch (ConcurrentModificationException err) {
                    err.printStackTrace();
                }
        }
    }
}
