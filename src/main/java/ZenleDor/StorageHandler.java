package ZenleDor;

/** The handler an IbmStorageFileAccess is made for; it only keeps it. */
interface StorageHandler {
}
