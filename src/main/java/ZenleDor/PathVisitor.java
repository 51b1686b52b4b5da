/*
 * Four callbacks, one per entry kind (file, directory, symlink and bare directory path); the file
 * callback carries the most detail: size, owners, permissions and link count.
 */
package ZenleDor;

/**
 * Told of the entries of a remote directory listing (FTP/SFTP-like).
 */
interface PathVisitor {
	void onFileEntry(String fullPath, String name, int type, String modify, long size, String unique, String perm, String remoteGroup, String remoteUser, boolean isByRef, boolean isWritable, int links);

	void onDirectoryEntry(String fullPath, String name, String modifyTime, boolean isReadable, int maxReadAttempt);

	void onSymlink(String linkPath, String name, String modifyTime, String data, String mode);

	void onDirectoryPath(String fullPath);
}
