package ZenleDor;

/** A storage error with the code of PemException. */
class StorageException extends PemException {
	public StorageException(int code, String message) {
		super(code, message);
	}
}
