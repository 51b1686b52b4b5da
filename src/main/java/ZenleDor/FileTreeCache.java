/*
 * Maps slash-separated paths to file ids so path operations can call the id-based DriveClient
 * methods, and keeps the answers in two parallel lists. A path missing from the cache is found by
 * first resolving its parent folder, recursively. That folder's children are then listed and
 * cached as they are seen, and the root entry is loaded on first use. Each public operation
 * resolves its path first and then adds or drops cache entries to match. Listener events pass
 * through only while querying is clear.
 */
package ZenleDor;

class FileTreeCache extends DriveClient {
	public FileTreeCache(Object connection, Object setter, ClientListener listener) {
		super(connection, setter);
		
		this.listener = listener;
		querying = false;
	}

	
	@Override
	protected void fireEvent(ClientEvent event) {
		// Events raised while querying is set, as during the path lookup in listFolder, are
		// dropped.
		if (this.listener != null && !querying)
			this.listener.handle(event);
	}

	
	// starts the cache over with only the root folder
	private void resetCache() {
		
		// Both lists are cleared together and refilled with the root alone, fetched by the id
		// root. This keeps each index pairing a path with its id.
		fileIds.clear();
		filePaths.clear();

		
		FileEntry rootFolder = new FileEntry();
		getFile("root", "id", rootFolder);

		
		fileIds.add(rootFolder.getId());
		filePaths.add("/");
	}

	
	private void addCacheEntry(String filePath, String fileId) {
		
		if (filePaths.indexOf(filePath) < 0) {
			filePaths.add(filePath);
			fileIds.add(fileId);
		}

	}

	
	// a folder also drops every cached path below it
	private void removeCacheEntries(String filePath, boolean isFolder) {
		
		if (isFolder) {
			TextBuffer buf = new TextBuffer();
			// Matching is by text prefix, so the folder's own entry goes too. The i-- is needed
			// because remove shifts the next entry into the freed slot, which would otherwise be
			// skipped.
			for (int i = 0; i < filePaths.size(); i++) {
				buf.set(filePaths.get(i));
				if (buf.startsWith(filePath)) {
					filePaths.remove(i);
					fileIds.remove(i);
					i--;
				}
			}
		} else {
			
			int ix = filePaths.indexOf(filePath);
			if (ix > -1) {
				filePaths.remove(ix);
				fileIds.remove(ix);
			}
		}
	}

	
	private void resolveId(String filePath, TextBuffer id) {
		
		// An empty path stands for the root, stored as "/". On a miss id is left untouched, so
		// callers pass an empty buffer and test its length.
		if (lengthOf(filePath) == 0)
			filePath = "/";
		
		int ix = filePaths.indexOf(filePath);
		if (ix > -1) {
			id.set(fileIds.get(ix));
		}
	}

	
	// resolves the parent folder first, then lists its children page by page
	private void resolvePath(String filePath, TextBuffer id, boolean refresh) {
		
		// Either refresh or an empty cache on first use rebuilds the cache from the root before
		// any lookup.
		if (refresh || filePaths.size() == 0)
			resetCache();

		
		resolveId(filePath, id);
		if (id.length() > 0) {
			return;
		}

		
		TextBuffer pathOnly = new TextBuffer();
		TextBuffer fileOnly = new TextBuffer();
		TextBuffer partPath = new TextBuffer();
		PathUtils.split(filePath, pathOnly, fileOnly, false);

		
		// The parent is resolved into the same buffer, recursing until some ancestor is found in
		// the cache. A parent that cannot be found throws from the recursive call.
		resolvePath(pathOnly.getValue(), id, false);
		if (id.length() == 0)
			return;

		
		TextBuffer filter = new TextBuffer();
		boolean found = false;
		getQueryParams().clear();
		filter.append('\'');
		filter.append(id.getValue());
		filter.append("' in parents");
		setQueryParam("q", filter.getValue());
		// The query '<parentId>' in parents lists the folder's children. Pages are fetched while a
		// next page token remains. Each child met before the match is cached under the parent path
		// plus '/' plus its name.
		do {
			listFiles();
			for (int i = 0; i < getFiles().size(); i++) {
				FileEntry entry = getFiles().get(i);
				partPath.set(pathOnly.getValue());
				partPath.append('/');
				partPath.append(entry.getName());
				addCacheEntry(partPath.getValue(), entry.getId());
				if (partPath.contentEquals(filePath)) {
					id.set(entry.getId());
					found = true;
					break;
				}
			}
		} while (lengthOf(getNextPageToken()) > 0);
		// On a miss, id is cleared before error 604 is thrown, so exists can catch the exception
		// and report false from the empty buffer.
		if (found == false) {
			id.clear();
			TextBuffer err = new TextBuffer();
			err.set("File not found: ");
			err.append(filePath);
			throw new ProtocolException(604, err.getValue());
		}
	}

	public void deleteFile(String filePath) {
		TextBuffer id = new TextBuffer();
		resolvePath(filePath, id, false);
		if (id.length() > 0) {
			deleteById(id.getValue());
			removeCacheEntries(filePath, false);
		}
	}

	public void deleteFolder(String filePath) {
		TextBuffer id = new TextBuffer();
		resolvePath(filePath, id, false);
		if (id.length() > 0) {
			deleteFolderById(id.getValue(), "");
			removeCacheEntries(filePath, true);
		}
	}

	public boolean exists(String path) {
		TextBuffer id = new TextBuffer();
		try {
			// Any ProtocolException is swallowed here, and the cleared id then makes the method
			// return false.
			resolvePath(path, id, false);
		} catch (ProtocolException ignored) {
		}
		return (id.length() > 0);
	}

	
	public void listFolder(String filePath) {
		TextBuffer id = new TextBuffer();
		try {
			// querying is reset in finally, so a failed lookup does not leave events muted.
			querying = true;
			resolvePath(filePath, id, false);
		} finally {
			querying = false;
		}
		if (id.length() > 0) {
			TextBuffer filter = new TextBuffer();
			getQueryParams().clear();
			filter.append('\'');
			filter.append(id.getValue());
			filter.append("' in parents");
			setQueryParam("q", filter.getValue());
			do {
				listFiles();
			} while (lengthOf(getNextPageToken()) > 0);
		}
	}

	public void createFile(String dirPath, String name) {
		TextBuffer id = new TextBuffer();
		resolvePath(dirPath, id, false);
		if (id.length() > 0) {
			FileEntry entry = new FileEntry();
			TextBuffer path = new TextBuffer();
			getFile(insertFile(name, id.getValue()), "*", entry);
			path.set(dirPath);
			path.append('/');
			path.append(entry.getName());
			addCacheEntry(path.getValue(), entry.getId());
		}
	}

	public void deleteAll(String filePath) {
		TextBuffer resolvedId = new TextBuffer();
		resolvePath(filePath, resolvedId, false);
		if (resolvedId.length() > 0) {
			deleteById(resolvedId.getValue());
			removeCacheEntries(filePath, true);
		}
	}

	public void moveFile(String path, String newName) {
		TextBuffer resolvedId = new TextBuffer();
		resolvePath(path, resolvedId, false);
		if (resolvedId.length() > 0) {
			FileEntry entry = new FileEntry();
			TextBuffer pathOnly = new TextBuffer();
			TextBuffer fileOnly = new TextBuffer();

			getFile(resolvedId.getValue(), "*", entry);
			entry.setName(newName);
			getFiles().clear();
			getFiles().add(entry);
			updateById(entry.getId());
			// The old path and everything cached below it are dropped. Only the new path in the
			// same parent folder is cached, so entries under a renamed folder are found again on
			// demand.
			removeCacheEntries(path, true);
			PathUtils.split(path, pathOnly, fileOnly, false);
			pathOnly.append('/');
			pathOnly.append(entry.getName());
			addCacheEntry(pathOnly.getValue(), entry.getId());
		}
	}

	public void createFolder(String parentPath, String name) {
		TextBuffer parentId = new TextBuffer();
		resolvePath(parentPath, parentId, false);
		if (parentId.length() > 0) {
			FileEntry entry = new FileEntry();
			FileEntry destFolder = new FileEntry();
			TextBuffer newPath = new TextBuffer();
			// insertFolder is called with the shared file list holding only an entry that carries
			// the parent id. The list is cleared again before the new folder is read back.
			getFiles().clear();
			entry.setId(parentId.getValue());
			getFiles().add(entry);
			String folderId = insertFolder(name, "");
			getFiles().clear();
			getFile(folderId, "*", destFolder);
			newPath.set(parentPath);
			newPath.append('/');
			newPath.append(destFolder.getName());
			addCacheEntry(newPath.getValue(), destFolder.getId());
		}
	}

	public void moveFileTo(String filePath, String newPath) {
		TextBuffer parentId = new TextBuffer();
		TextBuffer fileId = new TextBuffer();
		resolvePath(filePath, fileId, false);
		if (fileId.length() > 0) {
			TextBuffer dirOnly = new TextBuffer();
			TextBuffer nameOnly = new TextBuffer();
			PathUtils.split(newPath, dirOnly, nameOnly, false);
			dirOnly.format("/%s", new Object[] { dirOnly.getValue() });
			resolvePath(dirOnly.getValue(), parentId, false);
			updateFile(fileId.getValue(), nameOnly.getValue(), parentId.getValue());
			removeCacheEntries(filePath, true);
		}
	}

	/**
	 * Parallel lists: index i of fileIds is the id of the path at index i of filePaths, so every
	 * add and remove touches both.
	 */
	private StringList fileIds = new StringList();
	private StringList filePaths = new StringList();
	private ClientListener listener;
	public boolean querying;
}
