package app.ui;

import java.util.List;

/**
 * Stops the first worker that has not yet been asked to stop.
 */
final class FinisherTask implements Runnable {
    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        TreeSearch target = null;

        for (TreeSearch worker : (List<TreeSearch>) Coordinator.workers)
            if (!worker.isStopRequested()) {
                target = worker;
                break;
            }

        target.stop();
    }
}
