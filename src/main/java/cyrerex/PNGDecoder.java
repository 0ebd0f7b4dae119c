package cyrerex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a PNG stream, so an icon can report its size without decoding its pixels.
 * The constructor consumes the signature and the IHDR chunk and checks both.
 */
public class PNGDecoder {

	private static final byte[] SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
	/**
	 * The chunk type is compared as the big-endian int that readInt returns.
	 */
	private static final int IHDR = 0x49484452;

	private final int m_Width;
	private final int m_Height;

	/**
	 * Reads and checks the PNG header. The stream is left open after the header.
	 *
	 * @throws IOException if the stream is not a PNG or ends early
	 */
	public PNGDecoder(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		byte[] sig = new byte[SIGNATURE.length];
		in.readFully(sig);
		for (int i = 0; i < sig.length; i++) {
			if (sig[i] != SIGNATURE[i]) {
				throw new IOException("Not a PNG stream");
			}
		}
		// The length and type are big-endian, as DataInputStream reads them. IHDR data must hold
		// at least 13 bytes. Only width and height are read, so the stream stops partway through
		// the chunk.
		int length = in.readInt();
		int type = in.readInt();
		if (type != IHDR || length < 13) {
			throw new IOException("PNG stream does not start with IHDR");
		}
		m_Width = in.readInt();
		m_Height = in.readInt();
		// PNG sizes are unsigned; values of 2^31 or more read as negative and are rejected, along
		// with zero.
		if (m_Width <= 0 || m_Height <= 0) {
			throw new IOException("Invalid PNG size " + m_Width + "x" + m_Height);
		}
	}

	/** Width of the image in pixels. */
	public int getWidth() {
		return m_Width;
	}

	/** Height of the image in pixels. */
	public int getHeight() {
		return m_Height;
	}
}
