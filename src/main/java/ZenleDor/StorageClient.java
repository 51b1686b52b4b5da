package ZenleDor;

import java.util.List;

/** BaseFileSystem under a container store's names: a bucket is a container. */
abstract class StorageClient extends BaseFileSystem {
	public StorageClient(Object conn, Object config) {
		super(conn, config);
	}

	public void getObjectInfo(String name) {
		try {
			validatePath(name);
		} catch (PemException e) {
			throw new StorageException(e.getCode(), e.getMessage());
		}
	}

	public void deleteContainer() {
		send("DELETE", path(null), null);
	}

	public void setContainer(String container) { setBucket(container); }
	public void removeObjects(String prefix) { deletePrefix(prefix); }
	public void listContainers() { listBuckets(); }
	public void listObjects() { loadNextPage(); }
	public void createContainer() { createRoot(); }
	public List<StorageItem> getObjects() { return listItems(); }
}
