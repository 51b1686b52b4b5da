package ZenleDor;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Appends each queued record to the file at the worker's path, one line per record, and flushes
 * the file after each batch.
 */
class DelimitedLogWorker extends AbstractBatchWorker {
	private Writer out;

	DelimitedLogWorker(String label, String path, Vector queue) {
		super(label, path, queue);
	}

	@Override
	protected void open() throws Exception {
		out = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8);
	}

	@Override
	protected void processRecord(int level, String message, boolean last) throws Exception {
		out.write(message);
		out.write(System.lineSeparator());
		if (last)
			out.flush();
	}

	@Override
	protected void close() throws Exception {
		if (out != null)
			out.close();
		out = null;
	}
}
