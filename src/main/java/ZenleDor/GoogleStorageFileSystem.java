/*
 * Maps file-system operations onto a bucket-and-object store. Each path is split into a folder
 * part, used as the bucket, and an object part, used as the object name or prefix.
 * requireRemotePath runs before each object call because it sets the bucket that the inherited
 * operations act on. Listing pages through the results and then resets its filters, and renaming
 * always fails with code 601.
 */
package ZenleDor;

class GoogleStorageFileSystem extends BaseFileSystem {
	private StorageBackend storage;

	public GoogleStorageFileSystem(final Object connection, Object tempFileManager, StorageBackend storage) {
		super(connection, tempFileManager);
		this.storage = storage;
	}


	/**
	 * Any PemException from validatePath means the object is treated as absent.
	 */
	private boolean pathExists(String objectName) {
		try {
			validatePath(objectName);
		} catch (PemException e) {
			return false;
		}
		return true;
	}

	/**
	 * An empty folder part fails with code 604. Otherwise the bucket is set for the call that
	 * follows.
	 */
	private void requireRemotePath(PathBuilder pathInfo) {
		if (pathInfo.length() == 0) {
			throw new PemException(604, "RemotePath must be specified.");
		}
		setBucket(pathInfo.build());
	}

	public void deleteFile(final String fileName) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder objectInfo = new PathBuilder();
		PathUtils.split(fileName, folderInfo, objectInfo, true);
		requireRemotePath(folderInfo);
		deleteObject(objectInfo.build());
	}

	public void deleteFolder(final String folderName) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder objectInfo = new PathBuilder();
		PathUtils.split(folderName, folderInfo, objectInfo, true);
		requireRemotePath(folderInfo);
		deletePrefix(objectInfo.build());
	}

	public void listFolder(final String folderName, boolean recursive) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder filter = new PathBuilder();
		PathUtils.split(folderName, folderInfo, filter, true);
		// With no folder part, the buckets are listed.
		if (folderInfo.length() == 0) {
			listBuckets();
		} else {
			setBucket(folderInfo.build());
			if (!recursive) {
				setDelimiter("/");
			}
			// A filter becomes a prefix ending in a slash, so "docs" becomes "docs/", and
			// recursion is switched on.
			if (filter.length() > 0) {
				if (!filter.endsWith("/")) {
					filter.append("/");
				}
				setPrefix(filter.build());
				setRecursive(true);
			}
			try {
				// Loads pages until the next marker is empty. The finally block resets
				// prefix, delimiter, marker and recursion so later listings don't inherit them.
				do {
					loadNextPage();
				} while (lengthOf(getNextMarker()) > 0);
			} finally {
				setDelimiter("");
				setPrefix("");
				setMarker("");
				setRecursive(false);
			}
		}
	}

	public void createFolder(final String folderName) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder objectInfo = new PathBuilder();
		PathUtils.split(folderName, folderInfo, objectInfo, true);
		requireRemotePath(folderInfo);
		// An empty object part creates the bucket itself. Otherwise the object name gets a
		// trailing slash before it is created.
		if (objectInfo.length() == 0) {
			createRoot();
		} else {
			if (!objectInfo.endsWith("/")) {
				objectInfo.append("/");
			}
			createObject(objectInfo.build());
		}
	}

	public void emptyFolder(final String folderName) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder objectInfo = new PathBuilder();
		PathUtils.split(folderName, folderInfo, objectInfo, true);
		requireRemotePath(folderInfo);
		// With no object part, one page of the listing is loaded, each item on it is deleted, and
		// the listing state is reset. With an object part, only the slash-terminated object is
		// deleted.
		if (objectInfo.length() == 0) {
			loadNextPage();
			for (int i = 0; i < listItems().size(); i++) {
				deleteObject(listItems().get(i).getPath());
			}
			resetListing();
		} else {
			if (!objectInfo.endsWith("/")) {
				objectInfo.append("/");
			}
			deleteObject(objectInfo.build());
		}
	}

	public void renameFile(final String oldFileName, final String newFileName) {
		throw new PemException(601, "RenameFile is not supported for GoogleStorage.");
	}

	public void createFile(final String fileName, final boolean overwrite) {
		PathBuilder folderInfo = new PathBuilder();
		PathBuilder objectInfo = new PathBuilder();
		PathUtils.split(fileName, folderInfo, objectInfo, true);
		requireRemotePath(folderInfo);
		// Without overwrite, an existing object raises code 608.
		if (overwrite || !pathExists(objectInfo.build())) {
			createObject(objectInfo.build());
		} else {
			throw new PemException(608, "Item with the same name already exists.");
		}
	}

	public void moveFile(final String oldFileName, final String newFileName) {
		PathBuilder oldFolderInfo = new PathBuilder();
		PathBuilder oldObjectInfo = new PathBuilder();
		PathBuilder newFolderInfo = new PathBuilder();
		PathBuilder newObjectInfo = new PathBuilder();
		PathUtils.split(oldFileName, oldFolderInfo, oldObjectInfo, true);
		PathUtils.split(newFileName, newFolderInfo, newObjectInfo, true);
		// The new folder is checked before the old one, so the old bucket is the one set when
		// moveObject runs; the new bucket is passed to it explicitly.
		requireRemotePath(newFolderInfo);
		requireRemotePath(oldFolderInfo);
		moveObject(oldObjectInfo.build(), newFolderInfo.build(), newObjectInfo.build());
	}

}
