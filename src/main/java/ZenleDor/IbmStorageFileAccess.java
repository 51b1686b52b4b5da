/*
 * Maps file and folder operations onto an inherited container-and-object storage client. Each
 * public method splits the remote path into a folder part, used as the container, and a file part,
 * used as the object name, and then calls the client operations. The container is a shared setting
 * that validateRemotePath writes before any object call, so the order of validation matters.
 * Folders are objects whose names end in '/'. Listing changes the delimiter, prefix, marker and
 * recursion on the shared client and resets them before returning.
 */
package ZenleDor;

class IbmStorageFileAccess extends StorageClient {
	private StorageHandler handler;
	
	public IbmStorageFileAccess(Object conn, Object config, StorageHandler handler) {
		super(conn, config);
		this.handler = handler;
	}
	
	/**
	 * Existence is probed by fetching the object's info, and any StorageException, not only a
	 * missing object, counts as absent.
	 */
	private boolean exists(String remotePath) {
		boolean fileExists = true;
		try {
			getObjectInfo(remotePath);
		} catch (StorageException e) {
			fileExists = false;
		}
		return fileExists;
	}

	/**
	 * Throws error 604 when the path had no folder part; otherwise it makes that folder the
	 * current container, which every later object call in the same method relies on.
	 */
	private void validateRemotePath(PathBuffer folder) {
		if (folder.length() == 0)
			throw new StorageException(604, "RemotePath must be specified.");
		else
			setContainer(folder.getValue());
	}

	public void deleteFile(String remotePath) {
		PathBuffer folder = new PathBuffer();
		PathBuffer file = new PathBuffer();
		
		PathUtils.split(remotePath, folder, file, true);
		
		validateRemotePath(folder);
		
		deleteObject(file.getValue());
	}
	
	public void deleteDirectory(String remotePath) {
		PathBuffer folder = new PathBuffer();
		PathBuffer file = new PathBuffer();
		
		PathUtils.split(remotePath, folder, file, true);
		
		validateRemotePath(folder);
		
		// Uses removeObjects on the file part, whereas deleteFile removes a single object with
		// deleteObject.
		removeObjects(file.getValue());
	}
	
	public void listDirectory(String remotePath, boolean recursive) {
		PathBuffer folder = new PathBuffer();
		PathBuffer file = new PathBuffer();
		
		PathUtils.split(remotePath, folder, file, true);
		
		// Without a folder the containers are listed
		if(folder.length() == 0) {
			listContainers();
		} else {
			setContainer(folder.getValue());
			
			if (!recursive)
				setDelimiter("/");
			
			// A file part becomes a folder prefix ending in '/'; for example "docs" becomes
			// "docs/", and recursion is then switched on for the prefix listing.
			if (file.length() > 0) {
				if (!file.endsWith("/"))
					file.append("/");
				setPrefix(file.getValue());
				setRecursive(true);
			}

			// Pages are fetched until the next marker is empty. The finally block restores the
			// delimiter, prefix, marker and recursion even when listing throws, so later calls on
			// this client start from empty settings.
			try {
				do 
					listObjects();
				while (lengthOf(getNextMarker()) > 0);
			} finally {
				setDelimiter("");
				setPrefix("");
				setMarker("");
				setRecursive(false);
			}
		}
	}
	
	public void createFolder(String remotePath) {
		PathBuffer folder = new PathBuffer();
		PathBuffer file = new PathBuffer();
		
		PathUtils.split(remotePath, folder, file, true);
		
		validateRemotePath(folder);
		
		// An empty file part creates the container itself; otherwise a folder object is created
		// under a name with a trailing '/'.
		if(file.length() == 0) {
			createContainer();
		} else {
			if(!file.endsWith("/"))
				file.append("/");
			createObject(file.getValue());
		}
	}

	public void deleteItems(String remotePath) {
		PathBuffer folder = new PathBuffer();
	    PathBuffer file = new PathBuffer();        
	                
	    PathUtils.split(remotePath, folder, file , true);
	    validateRemotePath(folder);
	    
	    if(file.length() == 0) {
	    	// Delete every listed object, then the container
	    	listObjects();
	    	// The objects returned by the single listObjects call above are deleted one by one
	    	// before the container is removed.
	    	for(int i = 0; i < getObjects().size(); i++) {
	    		deleteObject(getObjects().get(i).getPath());
	    	}
	    	deleteContainer();
	    } else {
	    	// A non-empty file part is treated as a folder name, so '/' is appended and only that
	    	// folder object is deleted.
	    	if(!file.endsWith("/"))
	    		file.append("/");
	    	deleteObject(file.getValue());
	    }
	}

	public void renameFile(String currentName, String newName) {
		// Renaming always fails with error 601.
		throw new StorageException(601, "RenameFile is not supported for IBMStorage.");
	}

	public void createFile(String remotePath, boolean overwrite) {
		PathBuffer folder = new PathBuffer();
		PathBuffer file = new PathBuffer();
		
		PathUtils.split(remotePath, folder, file, true);
		
		validateRemotePath(folder);
		
		// The container must already be set, so exists checks the right folder. Without overwrite
		// an existing object stops creation with error 608; with overwrite the object is created
		// regardless.
		if (!overwrite && exists(file.getValue()))
			throw new StorageException(608, "Item with the same name already exists.");
		
		createObject(file.getValue());
	}

	public void moveFile(String srcFile, String destFile) {
		PathBuffer srcFolder = new PathBuffer();
		PathBuffer srcObject = new PathBuffer();
		
		PathBuffer destFolder = new PathBuffer();
		PathBuffer destObject = new PathBuffer();
		
		PathUtils.split(srcFile, srcFolder, srcObject, true);
		PathUtils.split(destFile, destFolder, destObject, true);
		
		// Both folders must be given
		validateRemotePath(destFolder);
		// Each validation sets the container, so validating the destination first leaves the
		// source folder as the current container for moveObject.
		validateRemotePath(srcFolder);
		
		// The source object name is given together with the destination container and object name.
		moveObject(srcObject.getValue(), destFolder.getValue(), destObject.getValue());
	}
}
