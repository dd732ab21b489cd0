/*
 * Restores a saved solve from a zip archive into shared static state, then starts a background
 * solver thread on it. It clears the previous solve, reads settings, the game tree, hand tables,
 * card selections, per-player stats and optional lookup tables, and then runs a preliminary solve
 * pass. After that it loads regret arrays and value tables and hands a new Coordinator to
 * MainTabs. Most entries are optional and guarded by a null check on getEntry, while a few are
 * required. The finally block restores UI and engine flags whatever the outcome.
 */
package app.ui;

import collections.longmap.LongToIntMap;
import gnu.trove.map.hash.TLongIntHashMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * Runnable that performs the load on whatever thread runs it; each instance loads one archive with
 * one depth limit.
 */
final class ArchiveLoader implements Runnable {
	private final File archive;
	/**
	 * Depth limit for the load: it caps how many table entries are tried and which regret slices
	 * are read.
	 */
	private final int limit;

	ArchiveLoader(File file, int limit) {
		this.archive = file;
		this.limit = limit;
	}

	@Override
	public final void run() {
		// Stops any running task before static solver state is replaced below.
		Coordinator.abortTask();
		try {
			// Dropping the large static references before System.gc lets the previous solve's
			// memory be reclaimed before the new arrays are allocated.
			SolverEngine.nodeRegrets = null;
			SolverEngine.externalSolver = null;
			System.gc();

			// Entry names are decoded as UTF-16, so they must have been written that way.
			// Try-with-resources closes the archive when loading ends, before the solver thread is
			// well under way.
			try (ZipFile zf = new ZipFile(archive, StandardCharsets.UTF_16)) {
				// Required entry: if it is absent, getEntry returns null, ZipFile.getInputStream
				// throws NullPointerException, and the generic catch below reports it.
				StrategyPanel.gameType = (Integer) HoldemEquity
						.readObject(zf.getInputStream(zf.getEntry(StringTable.gameTypeEntryName(new char[] {}))));

				// rakeCap is read only alongside rakeRate. When the entry is absent only rakeRate
				// is reset, so rakeCap keeps its previous value.
				if (zf.getEntry(StringTable.bestValueEntryName(new char[] {})) != null) {
					Settings.rakeRate = (double) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.bestValueEntryName(new char[] {}))));
					Settings.rakeCap = (int) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.maxIterationsEntryName(new char[] {}))));
				} else {
					Settings.rakeRate = 0.0;
				}
				if (zf.getEntry(StringTable.opponentFrequenciesEntryName(new char[] {})) != null) {
					SolverEngine.opponentFrequencies = (double[]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.opponentFrequenciesEntryName(new char[] {}))));
				} else {
					SolverEngine.opponentFrequencies = null;
				}
				// The tree must be set before the branches below, which size arrays from the
				// current node's playerCount.
				StrategyPanel.setTree(
						StateTree
								.loadTreeStream(zf.getInputStream(zf.getEntry(StringTable.treeEntryName(new char[] {})))),
						false);
				// System.exit halts the JVM without running the finally block.
				if (StrategyPanel.getRoundIndex() <= 1) {
					System.exit(0);
				} else {
					// Three alternative hand-table layouts are tried in order. Each one sets
					// skipThreads, converts the TLongIntHashMap maps with copyToMap and reads the
					// action counts flattened. If none is present, handTables keeps its prior
					// value.
					if (zf.getEntry(FrequencyCounter.unshift10(new char[] {})) != null) {
						SolverEngine.skipThreads = true;
						TLongIntHashMap[] map = (TLongIntHashMap[]) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift11(new char[] {}))));
						SolverEngine.handTables = new LongToIntMap[map.length];
						for (int i = 0; i < map.length; i++) {
							SolverEngine.handTables[i] = HoldemEquity.copyToMap(map[i]);
						}
						SolverEngine.actionCounts = HoldemEquity.flatten((int[][]) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift12(new char[] {})))));
					} else if (zf.getEntry(FrequencyCounter.unshift13(new char[] {})) != null) {
						SolverEngine.skipThreads = true;
						TLongIntHashMap[] map = (TLongIntHashMap[]) HoldemEquity.readCompressedObject(
								zf.getInputStream(zf.getEntry(FrequencyCounter.unshift14(new char[] {}))));
						SolverEngine.handTables = new LongToIntMap[map.length];
						for (int i = 0; i < map.length; i++) {
							SolverEngine.handTables[i] = HoldemEquity.copyToMap(map[i]);
						}
						SolverEngine.actionCounts = HoldemEquity.flatten((int[][]) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift15(new char[] {})))));
					} else if (zf.getEntry(FrequencyCounter.unshift16(new char[] {})) != null) {
						SolverEngine.skipThreads = true;
						// In this layout each player's map is a separate compressed entry whose
						// name ends with the player index.
						SolverEngine.handTables = new LongToIntMap[StrategyPanel.getCurrentNode().playerCount];
						for (int i = 0; i < SolverEngine.handTables.length; i++) {
							SolverEngine.handTables[i] = HoldemEquity
									.copyToMap((TLongIntHashMap) HoldemEquity.readCompressedObject(zf.getInputStream(
											zf.getEntry(FrequencyCounter.unshift17(new char[] {}) + i))));
						}
						SolverEngine.actionCounts = HoldemEquity.flatten((int[][]) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift18(new char[] {})))));
					}
					MainTabs.setSelectedCards((ArrayList) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.cardsEntryName(new char[] {})))));

					// One stats entry per player, named by prefix plus index, for example prefix+0
					// and prefix+1 for two players.
					for (int i = 0; i < StrategyPanel.getCurrentNode().playerCount; i++) {
						double[] weights = (double[]) HoldemEquity.readObject(
								zf.getInputStream(zf.getEntry(StringTable.statsEntryPrefix(new char[] {}) + i)));
						StrategyPanel.getStats(i).setValues(weights);
					}
				}
				if (zf.getEntry(StringTable.solverModeEntryName(new char[] {})) != null) {
					Settings.solverMode = (int) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.solverModeEntryName(new char[] {}))));
				} else {
					Settings.solverMode = 0;
				}
				// A tree-source entry overrides whatever solver mode was just read and forces mode
				// 1.
				if (zf.getEntry(StringTable.treeSourceEntryName(new char[] {})) != null) {
					Settings.grouping = HandGrouping.readFrom(
							zf.getInputStream(zf.getEntry(StringTable.treeSourceEntryName(new char[] {}))));
					Settings.solverMode = 1;
				} else {
					Settings.grouping = null;
				}
				int roundIndex = StrategyPanel.getRoundIndex();
				int depthLimit = 0;
				// The table entry for the current round decides whether compressed tables are
				// used. Otherwise depthLimit falls back to the full limit.
				if (zf.getEntry(StringTable.tableEntryPrefix(new char[] {}) + roundIndex) != null) {
					StorageOptionsPanel.useSecondByDefault = true;
					SolverEngine.externalSolver = new CompressedTable();

					// Only indices 2 and 3 are tried, capped by limit+roundIndex. For example,
					// with roundIndex 2 and limit 1 only i=2 is tried. depthLimit counts the
					// present tables whose load returned false.
					for (int i = 2; i < 4 && i < this.limit + roundIndex; i++) {
						if (zf.getEntry(StringTable.tableEntryPrefix(new char[] {}) + i) != null && !CompressedTable.load(
								(CompressedTable) SolverEngine.externalSolver,
								zf.getInputStream(zf.getEntry(StringTable.tableEntryPrefix(new char[] {}) + i)))) {
							++depthLimit;
						}
					}
				} else {
					StorageOptionsPanel.useSecondByDefault = false;
					SolverEngine.externalSolver = null;
					depthLimit = this.limit;
				}
				// Example: roundIndex 3 with depthLimit 1 gives a sum of 4, so depthLimit becomes
				// 4.
				if (roundIndex + depthLimit == 4) {
					depthLimit = 4;
				}
				System.lineSeparator();

				SolverEngine.depthLimit = depthLimit;
				long iterationSeed;
				if (zf.getEntry(StringTable.iterationSeedEntryName(new char[] {})) != null) {
					iterationSeed = (long) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.iterationSeedEntryName(new char[] {}))));
				} else {
					// Default used when the archive has no seed entry. The thresholds below then
					// treat it as lower than every compared value.
					iterationSeed = 10096L;
				}

				double[][] payoffMatrix = null;
				if (zf.getEntry(FrequencyCounter.unshift30(new char[] {})) != null) {
					payoffMatrix = (double[][]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift31(new char[] {}))));
				} else if (zf.getEntry(FrequencyCounter.unshift32(new char[] {})) != null) {
					payoffMatrix = HoldemEquity
							.readDoubleMatrix(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift33(new char[] {}))));
				}
				// A payoff matrix resets minStreet to 0, but an explicit minStreet entry read next
				// still overrides it.
				if (payoffMatrix != null) {
					SolverEngine.minStreet = 0;
				}
				if (zf.getEntry(StringTable.minStreetEntryName(new char[] {})) != null) {
					SolverEngine.minStreet = (int) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.minStreetEntryName(new char[] {}))));
				}
				if (zf.getEntry(StringTable.precomputeDepthEntryName(new char[] {})) != null) {
					SolverEngine.precomputeDepth = (int) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.precomputeDepthEntryName(new char[] {}))));
				}

				try {
					// The flag is set only for the duration of startSolve and is also cleared in
					// the catch and finally paths.
					SolverEngine.usesPrecomputed = true;
					SolverEngine.startSolve(iterationSeed);
					SolverEngine.usesPrecomputed = false;
					// lets the compiler accept the catch below
					if (false) {
						throw new InterruptedException();
					}
				} catch (InterruptedException e) {
					SolverEngine.usesPrecomputed = false;
					Coordinator.idle = true;
					e.printStackTrace();
					// Returns without starting a solver. The finally block still resets flags and
					// records the file.
					return;
				}

				// Clears the regrets left by startSolve before the stored ones are loaded.
				SolverEngine.nodeRegrets = null;
				System.gc();
				int threads = SolverEngine.threadCount;
				boolean compressed;
				// When a table exists for the root node's phase, no regret arrays are loaded and
				// the solver gets zero threads.
				if (zf.getEntry(StringTable.tableEntryPrefix(new char[] {}) + SolverEngine.rootNode.phase) != null) {
					threads = 0;
				} else {
					// compressed is true only if the marker entry exists and the integer stored
					// under "compressed" is non-negative.
					compressed = zf.getEntry(FrequencyCounter.unshift39(new char[] {})) != null
							&& (int) HoldemEquity
									.readObject(zf.getInputStream(zf.getEntry("compressed"))) >= 0;

					if (zf.getEntry(FrequencyCounter.unshift40(new char[] {})) != null) {
						if (compressed) {
							System.lineSeparator();
							ZipEntry entry = zf.getEntry(FrequencyCounter.unshift41(new char[] {}));
							SolverEngine.nodeRegrets = Coordinator.loadMatrixSlice(zf.getInputStream(entry),
									SolverEngine.rootNode.phase + this.limit, entry.getCompressedSize());
						} else {
							SolverEngine.nodeRegrets = (double[][][]) HoldemEquity.loadObjectFromZip(zf, FrequencyCounter.unshift42(new char[] {}),
											"strategy");
						}
					} else if (zf.getEntry(StringTable.strategyEntryName(new char[] {})) != null) {
						// The strategy entry holds only the outer array length. Each slot is then
						// filled from its own indexed entry.
						SolverEngine.nodeRegrets = new double[(int) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(StringTable.strategyEntryName(new char[] {})))) ][][];
						if (compressed) {
							for (int i = 0; i < SolverEngine.nodeRegrets.length; i++) {
								// Only slots whose index mod 4 minus the root phase is below limit
								// are loaded, and the others stay null. For example, with phase 1
								// and limit 2, i=6 gives 1 and is loaded, while i=7 gives 2 and is
								// skipped.
								if (i % 4 - SolverEngine.rootNode.phase < this.limit) {
									ZipEntry entry = zf.getEntry(StringTable.regretsEntryPrefix(new char[] {}) + i);
									SolverEngine.nodeRegrets[i] = Coordinator
											.loadMatrix(zf.getInputStream(entry), entry.getCompressedSize());
								}
							}
						} else {
							for (int i = 0; i < SolverEngine.nodeRegrets.length; i++) {
								if (i % 4 - SolverEngine.rootNode.phase < this.limit) {
									ZipEntry entry = zf.getEntry(StringTable.regretsEntryPrefix(new char[] {}) + i);
									SolverEngine.nodeRegrets[i] = (double[][]) HoldemEquity
											.readObjectProtected(zf.getInputStream(entry), FrequencyCounter.unshift47(new char[] {}), entry.getCompressedSize());
								}
							}
						}
					} else if (zf.getEntry(FrequencyCounter.unshift48(new char[] {})) != null) {
						SolverEngine.nodeRegrets = new double[(int) HoldemEquity
								.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift49(new char[] {})))) ][][];
						if (compressed) {
							for (int i = 0; i < SolverEngine.nodeRegrets.length; i++) {
								if (i % 4 - SolverEngine.rootNode.phase < this.limit) {
									ZipEntry entry = zf.getEntry(FrequencyCounter.unshift50(new char[] {}) + i);
									SolverEngine.nodeRegrets[i] = Coordinator
											.loadMatrix(zf.getInputStream(entry), entry.getCompressedSize());
								}
							}
						} else {
							for (int i = 0; i < SolverEngine.nodeRegrets.length; i++) {
								if (i % 4 - SolverEngine.rootNode.phase < this.limit) {
									ZipEntry entry = zf.getEntry(FrequencyCounter.unshift1(new char[] {}) + i);
									SolverEngine.nodeRegrets[i] = HoldemEquity
											.readDoubleMatrix(zf.getInputStream(entry));
								}
							}
						}
					}
				}

				// The next checks compare the stored seed against fixed thresholds. With the
				// default 10096 the two dialogs are skipped, regrets are divided by 1e7 when
				// opponent frequencies exist, and threads drops to 0.
				if (iterationSeed == 10110L && SolverEngine.isSimpleMode()) {
					JOptionPane.showMessageDialog(StrategyPanel.frame,
							FrequencyCounter.unshift3(new char[] {}));
				}
				if (iterationSeed >= 10097L && iterationSeed < 10100L && StrategyPanel.gameType > 0 && SolverEngine.rootNode.phase == 0) {
					JOptionPane.showMessageDialog(StrategyPanel.frame,
							FrequencyCounter.unshift4(new char[] {}));
					// Scales every stored regret down by 1000, and only for seeds 10097 to 10099
					// at phase 0.
					Coordinator.divideAll(SolverEngine.nodeRegrets, 1000.0);
				}
				if (iterationSeed < 10109L && SolverEngine.opponentFrequencies != null) {
					Coordinator.divideAll(SolverEngine.nodeRegrets, 1.0E7);
				}
				if (iterationSeed <= 10106L) {
					threads = 0;
				}

				// Called after the regret arrays are in place, so the count covers what was just
				// loaded.
				SolverEngine.computeMemoryUsage();
				if (zf.getEntry(StringTable.nodeValuesEntryName(new char[] {})) != null) {
					SolverEngine.nodeValues = (double[][]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.nodeValuesEntryName(new char[] {}))));
				} else if (zf.getEntry(FrequencyCounter.unshift7(new char[] {})) != null) {
					SolverEngine.nodeValues = HoldemEquity
							.readDoubleMatrix(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift8(new char[] {}))));
				}

				// A payoff matrix replaces any CompressedTable set earlier as the external solver.
				// Older seeds with opponent frequencies also get a combined root table.
				if (payoffMatrix != null) {
					if (iterationSeed < 10109L && SolverEngine.opponentFrequencies != null) {
						SolverEngine.externalSolver = new RawTable(payoffMatrix,
								Combiner.combine(SolverEngine.rootNode, SolverEngine.opponentFrequencies));
					} else {
						SolverEngine.externalSolver = new RawTable(payoffMatrix);
					}
				}
				zf.getEntry(FrequencyCounter.unshift9(new char[] {}));

				// Required entry: a missing start counter fails through the generic catch, so no
				// solver thread is started.
				SolverEngine.startCounter = (long) HoldemEquity.readObject(
						zf.getInputStream(zf.getEntry(StringTable.startCounterEntryName(new char[] {}))));
				// Player keys are read only when player values exist, so the two arrays are loaded
				// together.
				if (zf.getEntry(StringTable.playerValuesEntryName(new char[] {})) != null) {
					SolverEngine.playerValues = (double[]) HoldemEquity.readObject(
							zf.getInputStream(zf.getEntry(StringTable.playerValuesEntryName(new char[] {}))));
					SolverEngine.playerKeys = (long[]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(StringTable.playerKeysEntryName(new char[] {}))));
				}
				if (zf.getEntry(StringTable.firstMapEntryName(new char[] {})) != null) {
					NativeStore.loadFirstMap(zf.getInputStream(
							zf.getEntry(StringTable.firstMapEntryName(new char[] {}))));
				}
				if (zf.getEntry(StringTable.secondMapEntryName(new char[] {})) != null) {
					NativeStore.loadSecondMap(zf.getInputStream(
							zf.getEntry(StringTable.secondMapEntryName(new char[] {}))));
				}
				if (zf.getEntry(FrequencyCounter.unshift19(new char[] {})) != null) {
					double[][] strategyMap = (double[][]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift20(new char[] {}))));
					SolverEngine.clearInvalidStrategies(strategyMap);
				}
				if (zf.getEntry(FrequencyCounter.unshift21(new char[] {})) != null) {
					double[][] secondValues = (double[][]) HoldemEquity
							.readObject(zf.getInputStream(zf.getEntry(FrequencyCounter.unshift22(new char[] {}))));
					// Null rows are skipped, so only indices present in the stored array reach
					// NativeStore.
					for (int i = 0; i < secondValues.length; i++) {
						if (secondValues[i] != null) {
							NativeStore.putSecondValues(i, secondValues[i]);
						}
					}
				}

				System.lineSeparator();
				// cancelled is set before the thread starts, and the solver is published to
				// MainTabs first so the UI can reach it.
				Coordinator solver = new Coordinator(threads);
				solver.cancelled = true;
				MainTabs.solver = solver;
				new Thread(MainTabs.solver).start();

			} catch (StackOverflowError e) {
				// Releasing the big arrays after a memory or recursion failure lets the status
				// message and UI continue to run.
				SolverEngine.nodeRegrets = null;
				SolverEngine.resultSolver = null;
				Coordinator.idle = true;
				Coordinator.showStatus(FrequencyCounter.unshift23(new char[] {}));
			} catch (OutOfMemoryError e) {
				SolverEngine.nodeRegrets = null;
				SolverEngine.resultSolver = null;
				Coordinator.idle = true;
				Coordinator.showStatus(FrequencyCounter.unshift24(new char[] {}));
			} catch (Exception e) {
				Coordinator.idle = true;
				Coordinator.showStatus(FrequencyCounter.unshift25(new char[] {}) + e.toString());
				e.printStackTrace();
			}
		} finally {
			// Runs on success and on every caught failure: it restores the open-button icon,
			// clears the temporary engine flags, records the archive as the current file and sets
			// depthLimit to 5.
			if (MainTabs.openButton != null) {
				MainTabs.openButton.setIcon(ImageAssets.folderIcon);
			}

			SolverEngine.usesPrecomputed = false;
			SolverEngine.skipThreads = false;
			SolverEngine.setCurrentFile(this.archive);
			SolverEngine.depthLimit = 5;
			System.lineSeparator();
		}
	}
}
