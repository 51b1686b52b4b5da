package ZenleDor;

/**
 * FULL: sync, cache, retry, auth, protocol and request layers; BASIC: cache, auth, protocol and
 * request layers.
 */
public enum PipelineType {
	FULL, BASIC
}
