package ZenleDor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
  * An implementation of Blob that is backed by a byte array.
  */
class ByteArrayBlob implements Blob {
	private byte[] data;
	
	/**
	  * Create a new instance of the {@link ByteArrayBlob} class
	  * @param data the data to back the blob [cannot be null]
	  */
	public ByteArrayBlob(byte[] data) {
		// The array itself is stored, so later changes to the caller's array show through the
		// blob.
		this.data = data;
	}

	/**
	  * Gets the number of bytes in the <code>BLOB</code>  value
	  * designated by this <code>Blob</code> object
	  * @return length of the <code>BLOB</code> in bytes
	  * @exception SQLException if there is an error accessing the
	  * length of the <code>BLOB</code>
	  */
	 public long length() throws SQLException {
		 return data.length;
	 }
  
	/**
	  * Returns as an array of bytes part or all of the <code>BLOB</code>
	  * value that this <code>Blob</code> object designates.
	  *  The byte array contains up to <code>length</code>
	  * consecutive bytes starting at position <code>pos</code>.
	  * @param pos the offset to the first byte of the partial value to be
	  * extracted.The first byte is at position 1.
	  * @param length the length in bytes of the partial value to be extracted
	  * @return <code>byte</code> array containing up to
	  *            <code>length</code> consecutive bytes from
	  *            the <code>BLOB</code> starting at position
	  *            <code>pos</code>.
	  * @exception SQLException if the range is outside the
	  * <code>BLOB</code>
	  */
	 public byte[] getBytes(long pos, int length) throws SQLException {
		 // Positions are 1-based: pos 2, length 3 on 5 bytes returns indexes 1 to 3.
		 checkRange(pos, length);
		 byte[] result = new byte[length];
		 System.arraycopy(data, (int)pos-1, result, 0, length);
		 return result;
	 }

	/**
	  * Not supported.
	  * @param pattern the byte array for which to search
	  * @param start the position at which to begin searching
	  * @return never returns
	  * @exception SQLException always
	  */
	public long position(byte[] pattern, long start) throws SQLException {
		throw SqlExceptionFactory.create("position() is not supported.");
	}
  
	/**
	  * Not supported.
	  * @param pattern the <code>Blob</code> object for which to search
	  * @param start the position at which to begin searching
	  * @return never returns
	  * @exception SQLException always
	  */
  	public long position(Blob pattern, long start) throws SQLException {
		throw SqlExceptionFactory.create("position() is not supported.");
	}

	/**
	  * Not supported; the blob is read-only.
	  * @param pos the position at which to start writing
	  * @param bytes the array of bytes to be written
	  * @return never returns
	  * @exception SQLException always
	  * @see #getBytes
	  */
	 public int setBytes(long pos, byte[] bytes) throws SQLException {
		 throw SqlExceptionFactory.create("setBytes() is not supported.");
	 }

	/**
	  * Not supported; the blob is read-only.
	  * @param pos the position at which to start writing
	  * @param bytes the array of bytes to be written
	  * @param offset the offset into the array <code>bytes</code>
	  * @param length the number of bytes to be written
	  * @return never returns
	  * @exception SQLException always
	  * @see #getBytes
	  */
	 public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
		 throw SqlExceptionFactory.create("setBytes() is not supported.");
	 }

	/**
	  * Not supported; the blob is read-only.
	  * @param pos the position at which to start writing
	  * @return never returns
	  * @exception SQLException always
	  * @see #getBinaryStream
	  */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw SqlExceptionFactory.create("setBinaryStream() is not supported.");
	}

	/**
	  * Not supported; the blob is read-only.
	  * @param len the length to truncate to
	  * @exception SQLException always
	  */
	public void truncate(long len) throws SQLException {
		throw SqlExceptionFactory.create("truncate() is not supported.");
	}
  	/**
	  * Does nothing; the data is only held in memory.
	  */
	public void free() throws SQLException {
		// no-op
	}

	public InputStream getBinaryStream() throws SQLException {
		// The stream reads the held array directly.
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		checkRange(pos, length);		
		// Uses the same 1-based position rule as getBytes.
		return new ByteArrayInputStream(data, (int)pos - 1, (int)length);
	}
	
	private void checkRange(long pos, long length) throws SQLException {
		// pos 1 maps to index 0. An empty blob rejects every position.
		int iPos = (int)pos - 1;
		
		if(iPos < 0 || iPos >= data.length) {
			throw SqlExceptionFactory.create(StringUtils.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, length()));
		}
		
		// With 10 bytes, pos 8 and length 3 reach exactly the end, while length 4 is rejected.
		if((iPos + length) > data.length) {
			throw SqlExceptionFactory.create(StringUtils.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", data.length));
		}
		
	}
}
