package app.transfer;

import com.ixrotia.R;

/**
 * Shows the message in a snackbar anchored to container_layout. Must run on the UI thread, which
 * is why logMessage posts it.
 */
public final class SnackbarTask implements Runnable {
    public final String message;
    public final int mode;

    public SnackbarTask(String msg, int mode) {
        this.mode = mode;
        this.message = msg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                M0.j_2 snackbar = M0.j_2.f(TransferTask.activity.findViewById(R.id.container_layout), message);
                snackbar.g();
                snackbar.h();
                break;
            }
            default: {
                M0.j_2 snackbar = M0.j_2.f(TransferTask.activity.findViewById(R.id.container_layout), message);
                snackbar.g();
                snackbar.h();
                break;
            }
        }
    }
}
