package app.ui;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Coordinates solver execution and worker thread management.
 *
 * <p>This is the main orchestration class. It builds a {@link HandEnumerator},
 * creates and manages {@link TreeSearch} instances, displays status information,
 * and controls parallelism with the ability to stop, pause, or restart on demand.
 */
public final class Coordinator implements Runnable {
    /** When set, the strategy table build is skipped */
    boolean cancelled = false;

    /** Flag indicating the solver should stop */
    static volatile boolean interrupted = false;

    /** Flag indicating solver is idle and ready for a new task */
    static volatile boolean idle = true;

    /** Flag requesting pause of all worker threads */
    private static volatile boolean pauseRequested = false;

    /** Flag indicating all worker threads have paused */
    static volatile boolean paused = false;

    /** List of active workers */
    static List workers = Collections.synchronizedList(new ArrayList());

    /** Scheduled task for sequential solving (null if single task) */
    static SolverConfig currentTask;

    /** Number of worker threads to create (none when negative) */
    private int threadCount;

    /** Set when building the strategy table ran out of stack or heap space */
    private static volatile boolean memoryError = false;

    /**
     * Prepares the UI for solver execution.
     *
     * @param threadCount number of worker threads (none when negative)
     */
    public Coordinator(int threadCount) {
        this.threadCount = threadCount;
        currentTask = null;
        MainTabs.setSettingsEnabled(false);
        MainTabs.tabs.setEnabledAt(0, false);
        MainTabs.solveButton.setText(FrequencyCounter.unshift1(new char[0]));
        MainTabs.solveButton.setIcon(MainTabs.loadIcon(FrequencyCounter.unshift1(new char[]{})));
    }

    /**
     * Starts the finisher task to stop one worker.
     */
    public static synchronized void startFinisher() {
        if (workers.size() == 0)
            return;

        FinisherTask task = new FinisherTask();
        new Thread(task).start();
    }

    /**
     * Removes a worker from the managed list.
     *
     * @param worker the worker to remove
     */
    public static synchronized void removeWorker(TreeSearch worker) {
        workers.remove(worker);
    }

    /**
     * Adds an additional worker thread during active computation.
     */
    public static synchronized void addWorker() {
        if (!isBusy())
            return;

        TreeSearch worker = TreeSearch.create(null);
        workers.add(worker);

        new Thread(() -> worker.runLoop()).start();
    }

    /**
     * Checks if the solver is currently running.
     *
     * @return true if a solve operation is in progress
     */
    public static synchronized boolean isBusy() {
        return idle ? false : true;
    }

    /**
     * Abandons the scheduled task.
     */
    public static synchronized void abortTask() {
        currentTask = null;
        showStatus(FrequencyCounter.unshift1(new char[]{}));
    }

    /**
     * Displays a status message after interrupting the solver.
     *
     * @param status the message to show
     */
    public static synchronized void showStatus(String status) {
        if (paused) resume();

        MainTabs.setStatus(status);
        interrupted = true;

        while (!idle)
            Thread.yield();

        MainTabs.setSettingsEnabled(true);
        MainTabs.tabs.setEnabledAt(0, true);
        MainTabs.solveButton.setText(FrequencyCounter.unshift1(new char[0]));
        MainTabs.solveButton.setIcon(MainTabs.loadIcon(FrequencyCounter.unshift1(new char[]{})));

        interrupted = false;
    }

    /**
     * Unpauses all worker threads.
     */
    public static synchronized void resume() {
        pauseRequested = paused = false;
        MainTabs.pauseButton.setIcon(ImageAssets.pauseIcon);
    }

    /**
     * Pauses all worker threads if any are active.
     *
     * @return true if threads were paused, false if already idle or paused
     */
    public static synchronized boolean pause() {
        if (idle || paused) return false;

        pauseRequested = true;
        while (!paused)
            Thread.yield();

        MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
        MainTabs.pauseButton.setIcon(MainTabs.loadIcon(FrequencyCounter.unshift1(new char[]{})));

        return true;
    }

    /**
     * Toggles pause state of all worker threads.
     */
    public static synchronized void togglePause() {
        if (paused) resume();
        else pause();
    }

    /**
     * Resets training data in node strategies and player values.
     */
    public static synchronized void resetData() {
        double[][] values;

        if ((values = SolverEngine.nodeValues) != null)
            for (int i = 0; i < values.length; i++)
                if (values[i] != null)
                    Arrays.fill(values[i], 0.0);

        synchronized (SolverEngine.playerValues) {
            Arrays.fill(SolverEngine.playerValues, 0.0);
            Arrays.fill(SolverEngine.playerKeys, 0l);
        }
    }

    /**
     * Divides all elements in a 3D array by a constant.
     *
     * @param data the data to modify
     * @param divisor the divisor
     */
    public static void divideAll(double[][][] data, double divisor) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                double[][] rows = data[i];

                if (rows != null) {
                    for (int j = 0; j < rows.length; j++) {
                        if (rows[j] != null) {
                            for (int k = 0; k < rows[j].length; k++)
                                rows[j][k] /= divisor;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a compressed, quantized matrix of rows.
     *
     * @param input the input stream
     * @param size the expected size, passed on for progress reporting
     * @return the loaded rows (may contain null; partial on read errors)
     */
    public static double[][] loadMatrix(InputStream input, long size) {
        System.lineSeparator();
        double[][] result = null;
        Inflater inflater = new Inflater();

        try (DataInputStream dataIn = new DataInputStream(new InflaterInputStream(
                new ProgressInputStream(input, FrequencyCounter.unshift1(new char[]{}), size),
                inflater, 65536))) {
            int count;
            byte[] buf = new byte[0];
            if ((count = dataIn.readInt()) < 0)
                throw new IOException("Negative row count: " + count);
            result = new double[Math.min(count, 1024)][];

            if (count >= 0)
                for (int i = 0; i < count; i++) {
                    if (i == result.length)
                        result = Arrays.copyOf(result, (int) Math.min(count, 2L * result.length));

                    int length;
                    if ((length = dataIn.readInt()) >= 0) {
                        long lowFactor = dataIn.readLong();
                        long highFactor = dataIn.readLong();

                        buf = readBytes(dataIn, buf, length);
                        result[i] = decodeRow(lowFactor, highFactor, buf, length);
                    }
                }

            System.lineSeparator();
        } catch (IOException e) {
        } finally {
            inflater.end();
        }

        return result;
    }

    /**
     * Loads a compressed, quantized three-level matrix, decoding only the rows
     * of outer entries whose index modulo 4 is below {@code streetLimit}.
     *
     * @param input the input stream
     * @param streetLimit outer entries with index % 4 at or above this are skipped
     * @param size the expected size, passed on for progress reporting
     * @return the loaded matrix, or null on read errors
     */
    public static double[][][] loadMatrixSlice(InputStream input, int streetLimit, long size) {
        System.lineSeparator();
        Inflater inflater = new Inflater();

        try (DataInputStream dataIn = new DataInputStream(new InflaterInputStream(
                new ProgressInputStream(input, FrequencyCounter.unshift1(new char[]{}), size),
                inflater, 65536))) {
            int outerCount;
            if ((outerCount = dataIn.readInt()) < 0)
                throw new IOException("Negative entry count: " + outerCount);
            double[][][] result = new double[Math.min(outerCount, 1024)][][];
            byte[] buf = new byte[0];
            int street;
            int middleCount;

            for (int j = 0; j < outerCount; j++) {
                if (j == result.length)
                    result = Arrays.copyOf(result, (int) Math.min(outerCount, 2L * result.length));

                middleCount = dataIn.readInt();
                street = j % 4;

                if (middleCount >= 0) {
                    double[][] middle = new double[Math.min(middleCount, 1024)][];
                    result[j] = middle;

                    for (int i = 0; i < middleCount; i++) {
                        if (i == middle.length)
                            result[j] = middle = Arrays.copyOf(middle, (int) Math.min(middleCount, 2L * middle.length));

                        int innerCount;
                        if ((innerCount = dataIn.readInt()) >= 0) {
                            long lowFactor = dataIn.readLong();
                            long highFactor = dataIn.readLong();

                            if (street >= streetLimit)
                                skipBytes(dataIn, innerCount);
                            else {
                                buf = readBytes(dataIn, buf, innerCount);
                                middle[i] = decodeRow(lowFactor, highFactor, buf, innerCount);
                            }
                        }
                    }
                }
            }

            System.lineSeparator();
            return result;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            inflater.end();
        }

        return null;
    }

    /**
     * Reads {@code length} bytes into the buffer, enlarging it as data arrives.
     *
     * @param in     the stream to read from
     * @param buf    the current buffer
     * @param length number of bytes to read
     * @return the buffer holding the bytes read
     * @throws IOException if the stream ends early or cannot be read
     */
    private static byte[] readBytes(DataInputStream in, byte[] buf, int length) throws IOException {
        int pos = 0;

        while (pos < length) {
            int chunk = Math.min(length - pos, 65536);
            if (buf.length < pos + chunk)
                buf = Arrays.copyOf(buf, Math.max(pos + chunk, (int) Math.min(length, 2L * buf.length)));

            in.readFully(buf, pos, chunk);
            pos += chunk;
        }

        return buf;
    }

    /**
     * Skips exactly {@code length} bytes of the stream.
     *
     * @param in     the stream to skip in
     * @param length number of bytes to skip
     * @throws IOException if the stream ends early or cannot be read
     */
    private static void skipBytes(DataInputStream in, int length) throws IOException {
        for (int k = 0; k < length; ) {
            long skipped = in.skip(length - k);

            if (skipped > 0) k += skipped;
            else if (in.read() < 0) throw new EOFException();
            else k++;
        }
    }

    /**
     * Decodes a single quantized row.
     *
     * @param lowFactor  dequantization factor for non-positive bytes
     * @param highFactor dequantization factor for positive bytes
     * @param buf        the raw byte buffer containing quantized data
     * @param length     number of bytes to decode from the buffer
     * @return array of dequantized values for the row
     */
    private static double[] decodeRow(long lowFactor, long highFactor, byte[] buf, int length) {
        double[] res = new double[length];

        for (int i = 0; i < length; i++)
            if (buf[i] > 0) res[i] = buf[i] * highFactor;
            else res[i] = buf[i] * lowFactor;

        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        if (currentTask != null) {
            if (currentTask.hasMore()) {
                SolverConfig task = currentTask;
                task.running = false;
                task.boardIndex++;

                if (task.boards.length == 1) {
                    task.stackIndex++;
                    task.boardIndex = 1;
                } else if (task.boardIndex > task.boards.length) {
                    task.stackIndex++;
                    task.boardIndex = 1;
                }

                if (task.stackIndex != task.lastIndex) {
                    StateTree tree = StateTree.loadTreeFile(task.inputFile);
                    Labels root = (Labels) tree.getModel().getRoot();
                    GameState state = root.state;

                    if (task.stacksizes != null) {
                        int[] stacks = task.currentStacks();

                        for (int i = 0; i < stacks.length; i++)
                            state.limits[i] = stacks[i];

                        root.applyState();
                    }

                    StrategyPanel.setTree(tree, false);
                }

                MainTabs.parseCards(task.currentBoard());
            } else {
                abortTask();
                MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
                return;
            }
        }

        interrupted = false;
        idle = false;
        new Deck();
        MainTabs.actionStack.clear();
        MainTabs.refreshViews();
        MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
        memoryError = false;

        if (!cancelled) {
            try {
                // lets the handler below catch an undeclared InterruptedException
                if (false) {
                    throw (InterruptedException) null;
                }
                SolverEngine.startSolve(MainTabs.buildId);
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (StackOverflowError e) {
                SolverEngine.nodeRegrets = null;
                SolverEngine.resultSolver = null;
                memoryError = true;
            } catch (OutOfMemoryError e) {
                SolverEngine.nodeRegrets = null;
                SolverEngine.resultSolver = null;
                System.gc();
                memoryError = true;
            }

            if (interrupted) {
                idle = true;
                interrupted = false;
                abortTask();
                MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
                return;
            }
        }

        if (memoryError) {
            idle = true;
            abortTask();
            MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
            return;
        }
        
        MainTabs.refreshViews();

        if (threadCount >= 0) {
            for (int i = 0; i < threadCount; i++) {
                TreeSearch worker = TreeSearch.create(null);
                workers.add(worker);
                new Thread(() -> worker.runLoop()).start();
            }

            MainTabs.startUpdate();
            long lastUpdate = System.currentTimeMillis();
            long delay = StrategyPanel.isSpecialCurrent() ? 2000 : 12000;
            long displayTime = System.currentTimeMillis();

            do {
                if (interrupted) {
                    for (TreeSearch worker : (TreeSearch[]) workers.toArray(new TreeSearch[0]))
                        worker.stop();

                    break;
                } else if (pauseRequested) {
                    for (TreeSearch worker : (TreeSearch[]) workers.toArray(new TreeSearch[0]))
                        worker.pause();

                    paused = true;

                    while (pauseRequested)
                        try {
                            Thread.sleep(50l);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    for (TreeSearch worker : (TreeSearch[]) workers.toArray(new TreeSearch[0]))
                        worker.resume();
                }

                double iterCount = (double) SolverEngine.startCounter / SolverEngine.operationCount;
                System.lineSeparator();

                if (currentTask != null) {
                    if (currentTask.stackCount < iterCount) {
                        for (TreeSearch worker : (TreeSearch[]) workers.toArray(new TreeSearch[0]))
                            worker.stop();

                        break;
                    } else if (!currentTask.running && currentTask.threads < iterCount) {
                        currentTask.running = true;

                        Thread resetThread = new Thread(() -> {
                            pause();
                            resetData();
                            resume();
                        });
                        
                        resetThread.start();
                    }
                }

                if (System.currentTimeMillis() - lastUpdate > delay) {
                    MainTabs.startUpdate();
                    lastUpdate = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - displayTime > 800) {
                    MainTabs.updateStatusText();
                    displayTime = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(50l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (true);
        }

        idle = true;
        workers.clear();
        
        if (currentTask != null) {
            currentTask.solve();
            
            if (currentTask.hasMore()) {
                SolverConfig task = currentTask;
                Coordinator next = new Coordinator(SolverEngine.threadCount);
                currentTask = task;
                (new Thread(next)).start();
                return;
            }

            abortTask();
            MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
            return;
        }

        abortTask();
        MainTabs.setStatus(FrequencyCounter.unshift1(new char[]{}));
    }
}
