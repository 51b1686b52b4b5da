package ZenleDor;

/** An item of a storage listing: an object key, a folder's ending in "/", or a bucket's name. */
class StorageItem {
	private final String path;

	StorageItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
