/*
 * Holds one batch of solver jobs: a list of boards crossed with a list of stack-size settings,
 * together with the input file, output directory, storage option and count settings. Progress is
 * tracked by a board index and a stack index; hasMore compares their combined position with the
 * total job count. solve builds the output file name for the current pair, starts a load thread
 * and waits for it to finish.
 */
package app.ui;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class SolverConfig {
	int boardIndex=0;
	int stackIndex=1;
	List stacksizes;
	File inputFile,outputFile;
	String[] boards;
	int stackCount=30;
	int threads=15;
	int lastIndex=-1;
	boolean running=false;
	StorageOptionsPanel options;
	private String prefix;
	public SolverConfig(String prefix, File inputFile, StorageOptionsPanel options, String outputDirPath, String[] boards, List stacksizes, int stackCount, int threads) {
		int phase=SolverConfigPanel.getPhase(inputFile);
		// A phase of zero or less, including the -1 returned for an unreadable file, replaces the
		// board list with a single fixed entry.
		if(phase>0) {
			this.boards=boards;
		}
		else {
			this.boards=new String[] {FrequencyCounter.unshift1(new char[]{})};
		}
		this.stackCount=stackCount;
		this.threads=threads;
		this.options=options;
		this.stacksizes=stacksizes;
		this.inputFile=inputFile;
		this.prefix=prefix;
		this.outputFile=new File(outputDirPath);
		// If the given directory does not exist, a name under the cache directory is used instead,
		// with a counter from 2 appended and raised until the name is free.
		if(!this.outputFile.exists()) {
			this.outputFile=new File(SolverEngine.getCacheDir(), FrequencyCounter.unshift2(new char[]{}));
			int num=2;
			while(this.outputFile.exists()) {
				this.outputFile=new File(SolverEngine.getCacheDir(), FrequencyCounter.unshift3(new char[]{})+num);
				num++;
			}
		}
		// With only one board the stack index starts at 0 instead of 1, which matches the
		// single-board branch of currentIndex.
		if(this.boards.length==1) {
			this.stackIndex=0;
		}
	}
	public final boolean hasMore() {
		boolean result=currentIndex()<totalCount();
		return result;
	}
	/**
	 * Uniform stacks collapse to one number after a fixed prefix, and mixed stacks print as the
	 * full array; for example {100,100} gives one value, while {100,50} gives [100, 50].
	 */
	public static final String formatStacks(int[] stacks) {
		if(stacks==null) return FrequencyCounter.unshift4(new char[]{});
		for(int i=1;i<stacks.length;i++) {
			if(stacks[i]!=stacks[i-1]) return Arrays.toString(stacks);
		}
		return FrequencyCounter.unshift5(new char[]{})+stacks[0];
	}
	public final int totalCount() {
		return boards.length*getStackCount();
	}
	public final int currentIndex() {
		if(boards.length==1) return stackIndex;
		// Board and stack indices are one-based here; with 3 boards, stackIndex 2 and boardIndex 1
		// give (2-1)*3+1 = 4.
		return (stackIndex-1)*boards.length+boardIndex;
	}
	public final String currentBoard() {
		return boards[boardIndex-1];
	}
	public final int[] currentStacks() {
		if(stacksizes==null) return null;
		return (int[])stacksizes.get(stackIndex-1);
	}
	private int getStackCount() {
		// A null stack list counts as one stack setting, so there is one job per board.
		if(stacksizes==null) return 1;
		return stacksizes.size();
	}
	public final void solve() {
		File fname=new File(outputFile, prefix+FrequencyCounter.unshift6(new char[]{})+currentBoard()+formatStacks(currentStacks())+"");
		Thread loadThread=SolverEngine.startLoadThread(fname, options.getSelectedOption());
		try {
			// Blocks the calling thread until the load ends; an interrupt is only printed, and the
			// method then returns.
			loadThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
