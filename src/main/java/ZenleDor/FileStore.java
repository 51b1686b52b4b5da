package ZenleDor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * Reads local files that a request sends.
 */
public class FileStore {
	/**
	 * The whole content of the file at path. request is the operation reading it and mode the
	 * access asked for (callers pass 2, read); neither changes what is read.
	 */
	public static byte[] readFile(AdoRequest request, String path, int mode) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (NoSuchFileException e) {
			throw new MarketoException("IO", "File not found: " + path, e);
		} catch (IOException | RuntimeException e) {
			throw new MarketoException("IO", "Could not read file " + path + ": " + StringUtils.describe(e), e);
		}
	}
}
