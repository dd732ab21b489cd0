/*
 * Produces pseudo-random values with the xoroshiro128+ step, and every other generator method
 * builds its result from nextLong's 64 bits. Both constructors end in setSeed, which expands one
 * long into the two state words through a SplitMixRandom.
 */
package app.ui;

import java.util.Random;

/**
 * A random number generator implementing the xoroshiro128+ algorithm
 */
public final class XoroshiroRandom extends Random
{
  //Constants
  private static final long serialVersionUID = 1;
  //Fields
  private long state0;
  private long state1;

  public XoroshiroRandom()
  {
    // Math.random is below 1, so the scaled seed is a non-negative long.
    this((long)(Math.random() * Long.MAX_VALUE));
  }

  private XoroshiroRandom(long seed)
  {
    setSeed(seed);
  }

  @Override
  public final long nextLong()
  {
    final long s0 = state0;
    long s1 = state1;
    // The output is the sum of the state words taken before they advance.
    final long result = s0 + s1;
    s1 ^= s0;
    state0 = Long.rotateLeft(s0, 55) ^ s1 ^ (s1 << 14);
    state1 = Long.rotateLeft(s1, 36);
    return result;
  }
  
  @Override
  public final int nextInt(int bound)
  {
    final long boundValue = (long)bound;
    long bits = nextLong();
    long mask = boundValue - 1;
    // For a power-of-two bound the mask keeps only the low bits, so bound 8 gives mask 7 and a
    // result from 0 to 7.
    if ((boundValue & mask) == 0)
    {
      long masked = bits & mask;
      return (int)masked;
    }
    // Reject values from the incomplete last block to avoid bias
    long remainder;
    // x is non-negative; when x - remainder + mask overflows negative, x fell in the last partial
    // block of bound-sized ranges, so another value is drawn.
    for (long x = bits >>> 1; (x + mask) - (remainder = x % boundValue) < 0; x = nextLong() >>> 1)
      ;

    return (int)remainder;
  }
  
  @Override
  public final int nextInt()
  {
    long value = nextLong();
    return (int)value;
  }

  @Override
  public final double nextDouble()
  {
    final long l = nextLong();
    // The top 52 bits fill the mantissa of a double in [1, 2); subtracting 1 gives [0, 1).
    return Double.longBitsToDouble(0x3FFL << 52 | l >>> 12) - 1.0;
  }

  @Override
  public final float nextFloat()
  {
    final int i = (int)(nextLong() >>> 41);
    // The top 23 bits fill the mantissa of a float in [1, 2).
    return Float.intBitsToFloat(0x7F << 23 | i) - 1.0f;
  }

  @Override
  public final boolean nextBoolean()
  {
    final long l = nextLong();
    // Tests the top bit.
    return l < 0;
  }

  @Override
  public final void nextBytes(byte[] bytes)
  {
    int i = bytes.length, n = 0;
    while (i != 0)
    {
      n = Math.min(i, 8);
      // Fills from the end of the array backward, low byte first, at most 8 bytes per long.
      for (long bits = nextLong(); n-- != 0; bits >>= 8)
        bytes[--i] = (byte)bits;
    }
  }

  @Override
  public final void setSeed(long l)
  {
    SplitMixRandom seeder = new SplitMixRandom(l);
    state0 = seeder.nextLong();
    state1 = seeder.nextLong();
  }
}
