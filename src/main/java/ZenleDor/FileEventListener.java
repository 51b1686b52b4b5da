/*
 * Four callbacks: an error with its message, a skipped file's size, an added file's size, owner,
 * times and details, and progress counts.
 */
package ZenleDor;

/**
 * Told of the files a transfer meets.
 */
interface FileEventListener {
	void onFileError(String name, String path, String parent, String message);

	void onFileSkipped(String name, String path, String parent, long size);

	void onFileAdded(String name, String path, String parent, long size, String owner, long modified, long created, String kind, String details);

	void onProgress(int status, String path, long done, long total, String message);
}
