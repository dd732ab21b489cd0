package app.io;

import java.io.File;

/**
 * A file or folder of the program.  Every name is taken inside the working
 * directory, so an empty name is that folder itself.
 */
public class AppDirectory extends File {
	private static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile();

	public AppDirectory() {
		super(ROOT.getPath());
	}

	public AppDirectory(String name) {
		super(ROOT, name);
	}

	public AppDirectory(String folder, String name) {
		super(new File(ROOT, folder), name);
	}

	public AppDirectory(File folder, String name) {
		super(folder, name);
	}
}
