package ZenleDor;

import java.util.Vector;

/**
 * A DelimitedLogWorker that writes each record as its LogFormatter formats it.
 */
class FormattedLogWorker extends DelimitedLogWorker {
	private final LogFormatter formatter;

	FormattedLogWorker(String label, String path, Vector queue, LogFormatter formatter) {
		super(label, path, queue);
		this.formatter = formatter;
	}

	@Override
	protected void processRecord(int level, String message, boolean last) throws Exception {
		super.processRecord(level, formatter.format(level, message), last);
	}
}
