package ZenleDor;

/**
 * Takes the entries of a listing: path, whether it is a directory, size, modified time and extra.
 */
interface EntryCallback {
	void addEntry(String path, boolean isDir, long size, String modified, String extra);
}
