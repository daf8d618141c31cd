package sparseData;

import java.io.File;
import java.util.Arrays;

public interface IfSparseDataFileBase {
	/**
	 * @return the .hdr files in directory sorted by name, empty if the directory does not exist
	 */
	static File[] scanHeaderFiles(File directory) {
		// The extension match ignores case, so .HDR files are found too.
		File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".hdr"));
		// listFiles gives null for a missing directory or an I/O error.
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}
}
