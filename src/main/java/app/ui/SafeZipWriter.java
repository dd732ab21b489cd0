package app.ui;

import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipOutputStream;

/**
 * Simply acts as a ZipOutputStream but overrides its close behaviour
 * so that it'll never actually get closed.  To close the
 * zip, call {@link #closeUnchecked()}.
 */
final class SafeZipWriter extends ZipOutputStream
{
	public SafeZipWriter(FileOutputStream fileOut, Charset charset)
	{
		super(fileOut, charset);
	}

	@Override
	public final void close()
	{
	}

	/**
	 * Really closes the stream, rethrowing any failure unchecked.
	 */
	public final void closeUnchecked()
	{
		try
		{
			super.close();
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
