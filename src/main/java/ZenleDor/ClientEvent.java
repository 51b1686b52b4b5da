package ZenleDor;

/** A file a DriveClient listing read. */
class ClientEvent {
	final FileEntry file;

	ClientEvent(FileEntry file) {
		this.file = file;
	}
}
