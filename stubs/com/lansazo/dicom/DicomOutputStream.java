package com.lansazo.dicom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the DICOM toolkit's output stream: writes data elements in the encoding of a
 * transfer syntax (PS3.5 section 7). Given a meta information transfer syntax it first writes the
 * Part 10 preamble (128 zero bytes and "DICM", PS3.10 section 7.1) and encodes group 0002 in
 * that syntax until the data set starts.
 */
public class DicomOutputStream extends OutputStream {

	private final OutputStream m_Out;
	private final TransferSyntax m_MetaTS;
	private final TransferSyntax m_DatasetTS;
	private TransferSyntax m_InUse;
	private long m_Count;
	private final byte[] m_Buf = new byte[8];

	/**
	 * @param out the stream to write to
	 * @param metaTransferSyntaxUID the syntax of the file meta information, or null for no preamble and meta information
	 * @param transferSyntaxUID the syntax of the data set
	 */
	public DicomOutputStream(OutputStream out, String metaTransferSyntaxUID, String transferSyntaxUID) throws IOException {
		m_Out = out;
		m_DatasetTS = new TransferSyntax(transferSyntaxUID);
		m_MetaTS = metaTransferSyntaxUID == null ? null : new TransferSyntax(metaTransferSyntaxUID);
		if (m_MetaTS != null) {
			write(new byte[128]);
			write(new byte[] { 'D', 'I', 'C', 'M' });
			m_InUse = m_MetaTS;
		} else {
			m_InUse = m_DatasetTS;
		}
	}

	/** Switches to the data set syntax. */
	public void setTransferSyntaxToDataset() { m_InUse = m_DatasetTS; }

	/** @return true while the meta information syntax is in use */
	public boolean isWritingMeta() { return m_MetaTS != null && m_InUse == m_MetaTS; }

	/** @return the syntax in use */
	public TransferSyntax getTransferSyntaxInUse() { return m_InUse; }

	/** @return true when the syntax in use has explicit VRs */
	public boolean isExplicitVR() { return m_InUse.isExplicitVR(); }

	/** @return true when the syntax in use is big endian */
	public boolean isBigEndian() { return m_InUse.isBigEndian(); }

	/** @return bytes written so far, preamble included */
	public long getByteCount() { return m_Count; }

	@Override
	public void write(int b) throws IOException {
		m_Out.write(b);
		m_Count++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		m_Out.write(b, off, len);
		m_Count += len;
	}

	/** Writes a 16-bit value. */
	public void writeUnsigned16(int v) throws IOException {
		if (isBigEndian()) { m_Buf[0] = (byte)(v >> 8); m_Buf[1] = (byte)v; }
		else { m_Buf[0] = (byte)v; m_Buf[1] = (byte)(v >> 8); }
		write(m_Buf, 0, 2);
	}

	/** Writes a 32-bit value. */
	public void writeUnsigned32(long v) throws IOException {
		for (int i = 0; i < 4; i++) m_Buf[isBigEndian() ? 3 - i : i] = (byte)(v >> (8 * i));
		write(m_Buf, 0, 4);
	}

	/** Writes a 64-bit value. */
	public void writeUnsigned64(long v) throws IOException {
		for (int i = 0; i < 8; i++) m_Buf[isBigEndian() ? 7 - i : i] = (byte)(v >> (8 * i));
		write(m_Buf, 0, 8);
	}

	/**
	 * Writes 16-bit words.
	 * @param w the words @param len how many from the start
	 */
	public void writeUnsigned16(short[] w, int len) throws IOException {
		byte[] b = new byte[Math.min(len, 32768) * 2];
		boolean be = isBigEndian();
		for (int start = 0; start < len; start += 32768) {
			int n = Math.min(32768, len - start);
			for (int i = 0; i < n; i++) {
				short s = w[start + i];
				b[2 * i + (be ? 1 : 0)] = (byte)s;
				b[2 * i + (be ? 0 : 1)] = (byte)(s >> 8);
			}
			write(b, 0, n * 2);
		}
	}

	/**
	 * Writes a data element header: tag, then VR and length as the syntax in use wants
	 * (PS3.5 section 7.1.1 to 7.1.3).
	 */
	public void writeAttributeHeader(AttributeTag t, byte[] vr, long length) throws IOException {
		writeUnsigned16(t.getGroup());
		writeUnsigned16(t.getElement());
		if (isExplicitVR()) {
			write(vr, 0, 2);
			if (ValueRepresentation.isLongLengthVR(vr)) {
				writeUnsigned16(0);
				writeUnsigned32(length);
			} else {
				writeUnsigned16((int)length);
			}
		} else {
			writeUnsigned32(length);
		}
	}

	/** Writes an item, item delimitation or sequence delimitation tag (group FFFE) with its length. */
	public void writeItemTag(int element, long length) throws IOException {
		writeUnsigned16(0xFFFE);
		writeUnsigned16(element);
		writeUnsigned32(length);
	}

	@Override
	public void flush() throws IOException { m_Out.flush(); }

	@Override
	public void close() throws IOException { m_Out.close(); }
}
