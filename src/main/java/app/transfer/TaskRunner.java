package app.transfer;

import com.ixrotia.Transfer;

import java.util.ConcurrentModificationException;

public final class TaskRunner implements Runnable {
    @Override
    public final void run() {
        try {
            // Runs only the oldest queued task, then re-scans through worker.run(). It stops when
            // no task is in state 110.
            for (TransferTask t : TransferTask.getActiveTasks())
                if (t.state == Transfer.STATE_STANDBY) {
                    t.execute();
                    // runs this runner again on the current thread to pick up the next queued task
                    TransferTask.worker.run();
                    break;
                }
        } catch (ConcurrentModificationException err) {
            err.printStackTrace();
        }
    }
}
