package FileIO;

import java.io.IOException;

import sparseData.SparseDataInFile;

/**
 * Opens the data file named in an index record: sparse files live in data001, stream files in
 * data000, data101, ...
 */
public class DataInFileFactory {
	static final String sparseDataDir = "data001";

	/**
	 * @return the sub-directory of a data file, the part of its name before the first "_"
	 */
	public static String inferBaseDir(String fileName) {
		return fileName.substring(0, fileName.indexOf("_"));
	}

	public static DataInFileBase newDataInFile(String baseDir, String fileName) throws IOException {
		if (inferBaseDir(fileName).equals(sparseDataDir)) {
			return new SparseDataInFile(baseDir, fileName);
		}
		return new StreamInFile(baseDir, fileName);
	}
}
