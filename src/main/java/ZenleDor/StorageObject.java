package ZenleDor;

class StorageObject extends StorageItem {
	StorageObject(String name) {
		super(name);
	}

	public String getName() {
		return getPath();
	}
}
