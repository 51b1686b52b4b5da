/*
 * Streams response text to a file as UTF-8, opening it on the first write; finish closes it and
 * emits one output row whose File field is the path.
 */
package ZenleDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a response body to a file (UTF-8) and returns one row naming the file.
 */
public class FileResponseHandler extends ResponseHandler {
	private final String file;
	private Writer out;

	public FileResponseHandler(AdoRequest context, String file) {
		super(context);
		this.file = file;
	}

	@Override
	public void write(char[] data, int start, int length) throws IOException {
		if (out == null)
			out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		out.write(data, start, length);
	}

	@Override
	public void finish() {
		try {
			// With nothing written the file is still created, so an empty body leaves an empty
			// file rather than none.
			if (out == null)
				out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			out.close();
		} catch (IOException e) {
			throw new MarketoException("IO", "Could not write " + file + ": " + StringUtils.describe(e), e);
		}
		context.setField("File", file);
		context.flush();
	}
}
