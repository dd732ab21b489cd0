package app.ui;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Utility class for fine-tuning node values to converge to target values.
 *
 * <p>This class implements an iterative adjustment algorithm that nudges
 * node values toward a desired target by applying adaptive step sizes.
 */
public final class Tuner implements Runnable {
    /** Current adjustment step */
    private double stepSize = 0.02;

    private double stepDecrement = 0.002;

    /** Minimum step size */
    private double minStepSize = 0.001;

    /** Game state whose node is being tuned */
    private GameState target;

    /** Id of the node being tuned */
    private int nodeId;

    /** Action index being tuned */
    private int index;
    /** Desired target value for the node */
    private double goal;

    /** Last observed difference between target and current value */
    private double lastError;

    /** Node values being tuned */
    private double[] values;

    /** List of currently executing tuner tasks (for coordination) */
    private static ArrayList running = new ArrayList();

    /**
     * Schedules a tuning task for a specific node and action.
     *
     * <p>If another tuner is already scheduled for the same node and action,
     * it is canceled and its value is cleared.
     *
     * @param state target game state
     * @param action action index to tune
     * @param goal desired target value; a new tuner starts only if positive
     */
    public static void schedule(GameState state, int action, double goal) {
        int nodeId = SolverEngine.getNodeId(state);

        if (SolverEngine.nodeValues[nodeId] == null) {
            JOptionPane.showMessageDialog(null, FrequencyCounter.unshift1(new char[]{}), "Error", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        synchronized (running) {
            for (Tuner tuner : (ArrayList<Tuner>) running) {
                if (tuner.nodeId == nodeId && tuner.index == action) {
                    tuner.goal = -1.0;
                    SolverEngine.clearNodeValue(state, action);
                }
            }

            if (goal > 0.0) {
                Tuner tuner = new Tuner(state, action, goal);
                (new Thread(tuner)).start();
                running.add(tuner);
            }
        }
    }

    /**
     * Creates a tuner for the given node and action.
     *
     * @param target target game state
     * @param index action index to tune
     * @param goal desired target value
     */
    private Tuner(GameState target, int index, double goal) {
        this.target = target;
        nodeId = SolverEngine.getNodeId(target);
        this.index = index;
        this.goal = goal;
        values = SolverEngine.nodeValues[nodeId];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        lastError = goal - currentValue();
        SolverEngine.addWeightedValue(target, index, stepSize * Math.signum(lastError));

        synchronized (values) {
            for (int k = 0; k < values.length; k++)
                values[k] /= 1000.0;
        }

        int sleepInterval = StrategyPanel.isSpecialCurrent() ? 35 : 70;

        do {
            synchronized (running) {
                if (goal < 0 || SolverEngine.nodeValues[nodeId] != values) break;

                double error = goal - currentValue();
                System.lineSeparator();

                if (!Double.isNaN(error) && Math.abs(error) >= 2.0E-3) {
                    if (Math.signum(error) != Math.signum(lastError)) {
                        stepSize -= stepDecrement;

                        if (stepSize < minStepSize) stepSize = minStepSize;

                        SolverEngine.addWeightedValue(target, index, stepSize * Math.signum(error));

                        synchronized (values) {
                            for (int k = 0; k < values.length; k++)
                                values[k] /= 10.0;
                        }
                    } else if (Math.abs(error) - Math.abs(lastError) > 0.0) {
                        double stepScale = 1.0 + Math.abs(error) * 10.0;
                        SolverEngine.addWeightedValue(target, index, stepScale * stepSize * Math.signum(error));

                        synchronized (values) {
                            for (int k = 0; k < values.length; k++)
                                values[k] /= 20.0;
                        }
                    }

                    lastError = error;
                }
            }

            try {
                Thread.sleep(sleepInterval * 1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } while (true);

        synchronized (running) {
            running.remove(this);
        }
    }

    /**
     * Retrieves the current average strategy probability of the action being tuned.
     *
     * @return current value from the node
     */
    private double currentValue() {
        return SolverEngine.averageStrategyProb(nodeId, index);
    }
}
