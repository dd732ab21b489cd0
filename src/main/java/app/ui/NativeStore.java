/*
 * Keeps solver data in two forms. The first is a pair of HashMaps from an integer index to double
 * arrays, saved and loaded through HoldemEquity. The second is two blocks of off-heap memory
 * reached through sun.misc.Unsafe. allocate creates fresh maps and a block of 16-byte records
 * holding four int slots, while allocateCounters creates a block of 20-byte records holding two
 * doubles and an int. Every key put into or loaded into a map is also passed to
 * SolverEngine.markReachable. The raw accessors do no bounds checks, so they must be called after
 * the matching allocate call, with indices below the size given to it.
 */
package app.ui;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sun.misc.Unsafe;

public final class NativeStore {

	/**
	 * Base addresses of the four int slots within the first 16-byte record; -1 means no block is
	 * held.
	 */
	private static long firstSlots = -1;
	private static long secondSlots = -1;
	private static long thirdSlots = -1;
	private static long fourthSlots = -1;

	//records of two doubles and an int counter, 20 bytes apart
	private static long firstValues = -1;
	private static long secondValues = -1;

	private static long counters = -1;

	/**
	 * Obtains the Unsafe instance by reflection, returning null if the lookup throws.
	 */
	private static Unsafe unsafe = loadUnsafe();

	private static int capacity;

	static boolean[] flags;

	private static HashMap firstMap;
	private static HashMap secondMap;

	private static Unsafe loadUnsafe() {
		Unsafe unsafeTemp;
		try {
			unsafeTemp = null;
			// The instance is held in a private static field of Unsafe, so the field is found by
			// its type, opened with setAccessible, and read with a null receiver.
			for (final Field f : Unsafe.class.getDeclaredFields()) {
				if (f.getType() == Unsafe.class) {
					f.setAccessible(true);
					unsafeTemp = (Unsafe) f.get(null);
				}
			}
		} catch (final Exception e) {
			unsafeTemp = null;
		}
		return unsafeTemp;
	}

	//save / restore for the hash maps
	public static final void saveFirstMap(final SafeZipWriter output) {
		HoldemEquity.writeObject(output, firstMap);
	}

	public static final void saveSecondMap(final SafeZipWriter output) {
		HoldemEquity.writeObject(output, secondMap);
	}

	public static final void loadFirstMap(final InputStream input) {
		firstMap = (HashMap) HoldemEquity.readObject(input);
		// Every loaded key is marked reachable, so a restored map reaches SolverEngine the same
		// way as entries put one at a time.
		for (final Iterator i = firstMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			SolverEngine.markReachable(((Integer) e.getKey()), 1);
		}
	}

	public static final void loadSecondMap(final InputStream input) {
		secondMap = (HashMap) HoldemEquity.readObject(input);
		for (final Iterator i = secondMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			SolverEngine.markReachable(((Integer) e.getKey()), 1);
		}
	}

	public static final double[] getFirstValues(final int index) {
		return ((double[]) firstMap.get(index));
	}

	public static final void putFirstValues(final int index, final double[] value) {
		SolverEngine.markReachable(index, 1);
		firstMap.put(index, value);
	}

	public static final void putSecondValues(final int index, final double[] value) {
		SolverEngine.markReachable(index, 1);
		secondMap.put(index, value);
	}

	/**
	 * Arrays created here start at Java's default of zero, unlike the -1 fill used for the first
	 * map.
	 */
	public static final double[] getOrCreateSecondValues(final int index, final int size) {
		if (secondMap.containsKey(index)) {
			return (double[]) secondMap.get(index);
		}
		SolverEngine.markReachable(index, 1);
		secondMap.put(index, new double[size]);
		return (double[]) secondMap.get(index);
	}

	//this fills all of the values with -1.
	public static final double[] getOrCreateFirstValues(final int index, final int size) {
		// An existing array is returned as stored and is not refilled.
		if (firstMap.containsKey(index)) {
			return (double[]) firstMap.get(index);
		}
		SolverEngine.markReachable(index, 1);
		final double[] values = new double[size];
		Arrays.fill(values, -1);
		firstMap.put(index, values);
		return values;
	}

	public static final double[] getSecondValues(final int index) {
		return ((double[]) secondMap.get(index));
	}

	/**
	 * Frees the previous slot block and replaces both maps with empty ones, which drops any loaded
	 * entries. It then allocates size records and sets each fourth slot to Integer.MAX_VALUE. The
	 * other three slots keep whatever the allocator left, because allocateMemory does not zero
	 * memory.
	 */
	public synchronized static void allocate(final int size) {
		freeRecords();
		firstMap = new HashMap();
		secondMap = new HashMap();
		NativeStore.capacity = size;
		final long slotBytes = 16L * size; // 4 int slots of 4 bytes per record
		firstSlots = unsafe.allocateMemory(slotBytes);
		// The slot bases are 4 bytes apart, so slot k of record i sits at firstSlots + 16*i + 4*k.
		// Example: the third slot of record 3 is at firstSlots + 56.
		secondSlots = firstSlots + 4;
		thirdSlots = secondSlots + 4;
		fourthSlots = thirdSlots + 4;
		for (int i = 0; i < size; i++)
			setFourthSlot(i, Integer.MAX_VALUE);
	}

	/**
	 * Each record is 20 bytes: doubles at offsets 0 and 8 and an int counter at offset 16.
	 * Example: the counter of record 2 is at firstValues + 56. Only the counters are zeroed here.
	 */
	public synchronized static void allocateCounters(final int size) {
		firstValues = unsafe.allocateMemory(20L * size);
		secondValues = firstValues + 8;
		counters = secondValues + 8;
		for (int i = 0; i < size; i++)
			setCounter(i, 0);
	}


	/**
	 * Using 20L keeps the offset in long arithmetic even though index is an int.
	 */
	public static final void setFirstValue(final int index, final double value) {
		unsafe.putDouble((firstValues + 20L * index), value);
	}

	public static final void setSecondValue(final int index, final int value) {
		unsafe.putDouble((secondValues + 20L * index), value);
	}

	public static final void setCounter(final int index, final int value) {
		unsafe.putInt((counters + 20L * index), value);
	}


	public static final double getFirstValue(final int index) {
		return unsafe.getDouble(firstValues + 20L * index);
	}


	public static final double getSecondValue(final int index) {
		return unsafe.getDouble(secondValues + 20L * index);
	}


	public static final int getCounter(final int index) {
		return unsafe.getInt(counters + 20L * index);
	}


	public final static int getCapacity() {
		return capacity;
	}


	public static final void freeFirstValues() {
		freeRecords();
		if (firstValues >= 0) {
			unsafe.freeMemory(firstValues);
		}
		firstValues = -1;
	}

	private static void freeRecords() {
		if (firstSlots >= 0)
			unsafe.freeMemory(firstSlots);
		firstSlots = -1;
	}


	/**
	 * Because index is a long, 16*index is computed as a long and a large record number does not
	 * wrap.
	 */
	public static final void setFirstSlot(final long index, final int value) {
		unsafe.putInt((firstSlots + 16 * index), value);
	}


	public static final void setSecondSlot(final long index, final int value) {
		unsafe.putInt((secondSlots + 16 * index), value);
	}


	public static final void setThirdSlot(final long index, final int value) {
		unsafe.putInt((thirdSlots + 16 * index), value);
	}


	public static final void setFourthSlot(final long index, final int value) {
		unsafe.putInt((fourthSlots + 16 * index), value);
	}


	public static final int getFirstSlot(final long index) {
		return unsafe.getInt(firstSlots + 16 * index);
	}


	public static final int getSecondSlot(final long index) {
		return unsafe.getInt(secondSlots + 16 * index);
	}


	public static final int getThirdSlot(final long index) {
		return unsafe.getInt(thirdSlots + 16 * index);
	}


	public static final int getFourthSlot(final long index) {
		return unsafe.getInt(fourthSlots + 16 * index);
	}


}
