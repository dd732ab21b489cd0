/*
 * Runs HoldemEquity.runSampling for a panel's series and hole cards on its own thread.
 */
package app.ui;

final class SimulationTask implements Runnable {
    private EquityPanel panel;
    private final EquityPanel owner;

    SimulationTask(final EquityPanel panel, final EquityPanel owner) {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public final void run() {
        HoldemEquity.runSampling(this.owner, this.panel.series, this.panel.hole);
    }
}
