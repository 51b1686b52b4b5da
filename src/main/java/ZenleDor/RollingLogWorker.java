package ZenleDor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A DelimitedLogWorker that moves its file aside to path.1, path.2 ... (the first free number)
 * once the file holds threshold bytes or was opened interval ms ago; 0 turns either off.
 */
class RollingLogWorker extends DelimitedLogWorker {
	private final long interval;
	private final int threshold;
	private long size;
	private long openedAt;

	RollingLogWorker(String label, String path, long interval, int threshold, Vector queue) {
		super(label, path, queue);
		this.interval = interval;
		this.threshold = threshold;
	}

	@Override
	protected void open() throws Exception {
		super.open();
		size = new File(path).length();
		openedAt = System.currentTimeMillis();
	}

	@Override
	protected void processRecord(int level, String message, boolean last) throws Exception {
		if (size > 0 && ((threshold > 0 && size >= threshold) || (interval > 0 && System.currentTimeMillis() - openedAt >= interval))) {
			close();
			int n = 1;
			while (new File(path + "." + n).exists())
				n++;
			new File(path).renameTo(new File(path + "." + n));
			open();
		}
		super.processRecord(level, message, last);
		size += message.getBytes(StandardCharsets.UTF_8).length + System.lineSeparator().length();
	}
}
