/*
 * Holds two volatile statics that the class initializer sets on first use: seed becomes zero and
 * handValues a zero-filled array.
 */
package app.ui;

import gnu.trove.map.hash.TLongIntHashMap;

import java.util.Random;
import java.util.SplittableRandom;

public final class SeedState
{
  private static volatile long seed;
  private static volatile double[] handValues;

  static
  {
    new Random(231223);
    new SplittableRandom();
    seed = 0;
    ComparableStub[] calcStack = new ComparableStub[52 * 51 / 2];
    new TLongIntHashMap();
    new SplittableRandom(32);
    new SplittableRandom(32);
    // 52 * 51 / 2 = 1326, the count of unordered pairs taken from 52 items.
    handValues = new double[52 * 51 / 2];
  }

  public static void reset()
  {
  }
  
  public static void newLine()
  {
    System.lineSeparator();
  }
}
