/*
 * Writes each record's message on its own line of standard output, ignoring level and last; open
 * does nothing and close flushes the stream.
 */
package ZenleDor;

import java.util.Vector;

/**
 * Prints each queued record on standard output.
 */
class ConsoleLogWorker extends AbstractBatchWorker {
	ConsoleLogWorker(String label, String path, Vector queue) {
		super(label, path, queue);
	}

	@Override
	protected void open() {
	}

	@Override
	protected void processRecord(int level, String message, boolean last) {
		System.out.println(message);
	}

	@Override
	protected void close() {
		System.out.flush();
	}
}
