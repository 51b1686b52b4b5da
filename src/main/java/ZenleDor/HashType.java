package ZenleDor;

/**
 * How a hash result is handed back; DEFAULT gives the raw bytes.
 */
enum HashType {
	DEFAULT
}
