package ZenleDor;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens files for the transfer parts.
 */
public class FileHelper {
	/** The file cut to position and positioned there, so writing resumes at it. */
	public static RandomAccessFile openForWrite(String path, long position) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "rw");
		file.setLength(position);
		file.seek(position);
		return file;
	}
}
