/*
 * Wraps an input stream whose entity encode turns into CMS compressed-data, using Bouncy Castle's
 * zlib compressor.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

/**
 * Reads the headers and the stream it wraps as CMS compressed-data (zlib).
 */
class CompressedDataStream extends ContentStream {
	CompressedDataStream(InputStream in, String headers, MimeLogger logger) {
		super(in, headers, 0);
	}

	@Override
	protected byte[] encode(byte[] entity) throws IOException {
		try {
			return new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(entity), new ZlibCompressor()).getEncoded();
		} catch (CMSException e) {
			throw new IOException(ProtocolException.describe(e), e);
		}
	}
}
