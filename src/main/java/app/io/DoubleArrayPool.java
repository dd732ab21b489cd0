package app.io;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Scratch {@code double[]} arrays kept per length, so that a tree walk that
 * borrows one array per level and gives it back afterwards allocates nothing
 * once it has gone down every path once.  Arrays are handed out as they were
 * given back, not cleared.
 */
public final class DoubleArrayPool {
	private final HashMap<Integer, ArrayDeque<double[]>> free = new HashMap<>();

	public double[] borrow(int length) {
		ArrayDeque<double[]> arrays = free.get(length);
		if (arrays == null || arrays.isEmpty())
			return new double[length];
		return arrays.pop();
	}

	public void release(double[] array) {
		free.computeIfAbsent(array.length, n -> new ArrayDeque<>()).push(array);
	}
}
