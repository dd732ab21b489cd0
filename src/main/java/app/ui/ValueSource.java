package app.ui;

/**
 * Reads a sequence of typed values, returning the next one per call.
 */
public interface ValueSource {
	public byte nextByte();
	public short nextShort();
	public char nextChar();
	public int nextInt();
	public long nextLong();

	public float nextFloat();
	public double nextDouble();
	public boolean nextBoolean();


	public Object nextObject();

}
