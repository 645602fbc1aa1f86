package app.transfer;

import java.sql.Timestamp;
import java.util.function.Function;

/**
 * Sort key for getActiveTasks. It orders tasks by startTime, which start sets when a task is
 * queued.
 */
public final class TimestampExtractor implements Function<TransferTask, Timestamp> {

    @Override
    public final Timestamp apply(TransferTask task) {
        return task.startTime;
    }
}
