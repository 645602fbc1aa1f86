package app.transfer;

import java.util.function.Function;

/**
 * Sort key for getActiveTasks. It orders tasks by startTime, which start2 sets when a task is
 * queued.
 */
public final class TimestampExtractor implements Function {

    @Override
    public final Object apply(Object task) {
        return ((TransferTask) task).startTime;
    }
}
