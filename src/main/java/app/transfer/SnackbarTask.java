/*
 * Shows a message in a long snackbar on the main container; logMessage posts it to the UI thread.
 */
package app.transfer;

import com.google.android.material.snackbar.Snackbar;
import com.ixrotia.R;

public final class SnackbarTask implements Runnable {
    public final String message;
    public final int mode;

    public SnackbarTask(String msg, int mode) {
        this.mode = mode;
        this.message = msg;
    }

    @Override
    public final void run() {
        // Both modes build the same snackbar, so mode does not change what appears; the "Action"
        // button has no listener.
        switch (mode) {
            case 0: {
                Snackbar snackbar = Snackbar.make(TransferTask.activity.findViewById(R.id.container_layout), message, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                break;
            }
            default: {
                Snackbar snackbar = Snackbar.make(TransferTask.activity.findViewById(R.id.container_layout), message, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                break;
            }
        }
    }
}
