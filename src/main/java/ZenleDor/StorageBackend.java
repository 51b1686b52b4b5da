package ZenleDor;

/** The store a GoogleStorageFileSystem is made for; it only keeps it. */
interface StorageBackend {
}
