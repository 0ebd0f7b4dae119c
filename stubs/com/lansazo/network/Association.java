package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.VersionAndConstants;

/**
 * Stand-in for the DICOM toolkit's association, the requestor side of the DICOM upper layer
 * protocol over TCP (PS3.8 sections 7 and 9): A-ASSOCIATE-RQ/AC/RJ, P-DATA-TF, A-RELEASE-RQ/RP
 * and A-ABORT. Messages are sent as command and data set fragments that fit the acceptor's
 * maximum PDU length; received P-DATA-TF PDUs go to the ReceivedDataHandler.
 */
public class Association {

	/** The DICOM application context name (PS3.7 Annex A.2.1). */
	public static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
	/** The largest PDU this side receives. */
	public static final int OUR_MAX_PDU_LENGTH = 16384;

	private final Socket m_Socket;
	private final DataInputStream m_In;
	private final OutputStream m_Out;
	private final String m_CalledAET;
	private final String m_CallingAET;
	private final PresentationContextList m_Contexts;
	private final int m_DebugLevel;
	private int m_TheirMaxPDULength;
	private ReceivedDataHandler m_Handler;
	private boolean m_Open;

	/**
	 * Connects and negotiates; see AssociationFactory.
	 */
	Association(String host, int port, String calledAET, String callingAET, PresentationContextList contexts, int debugLevel)
			throws IOException, DicomNetworkException {
		m_CalledAET = calledAET;
		m_CallingAET = callingAET;
		m_Contexts = contexts;
		m_DebugLevel = debugLevel;
		m_Socket = new Socket();
		m_Socket.connect(new InetSocketAddress(host, port), 30000);
		m_Socket.setTcpNoDelay(true);
		m_In = new DataInputStream(m_Socket.getInputStream());
		m_Out = m_Socket.getOutputStream();
		try {
			m_Out.write(pdu(0x01, associateRequest()));
			m_Out.flush();
			int[] type = new int[1];
			byte[] body = readPDU(type);
			if (type[0] == 0x03) {
				throw new DicomNetworkException("Association rejected: result " + (body[1] & 0xff) + " source " + (body[2] & 0xff) + " reason " + (body[3] & 0xff));
			}
			if (type[0] == 0x07) throw new DicomNetworkException("Association aborted by the acceptor");
			if (type[0] != 0x02) throw new DicomNetworkException("Unexpected PDU type " + type[0] + " in answer to A-ASSOCIATE-RQ");
			parseAccept(body);
			m_Open = true;
			if (m_DebugLevel > 0) System.err.println("Association: accepted " + m_Contexts);
		} catch (IOException | DicomNetworkException | RuntimeException e) {
			m_Socket.close();
			throw e;
		}
	}

	// ------------------------------------------------------------ encoding

	/** @return a PDU of the given type around body (PS3.8 section 9.3.1) */
	static byte[] pdu(int type, byte[] body) {
		byte[] b = new byte[6 + body.length];
		b[0] = (byte)type;
		b[2] = (byte)(body.length >> 24);
		b[3] = (byte)(body.length >> 16);
		b[4] = (byte)(body.length >> 8);
		b[5] = (byte)body.length;
		System.arraycopy(body, 0, b, 6, body.length);
		return b;
	}

	private static void item(ByteArrayOutputStream b, int type, byte[] value) {
		b.write(type);
		b.write(0);
		b.write(value.length >> 8);
		b.write(value.length);
		b.write(value, 0, value.length);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] aet(String s) {
		byte[] b = new byte[16];
		java.util.Arrays.fill(b, (byte)' ');
		byte[] v = ascii(s == null ? "" : s.trim());
		System.arraycopy(v, 0, b, 0, Math.min(16, v.length));
		return b;
	}

	private byte[] associateRequest() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0); b.write(1);                 // protocol version 1
		b.write(0); b.write(0);
		b.write(aet(m_CalledAET), 0, 16);
		b.write(aet(m_CallingAET), 0, 16);
		b.write(new byte[32], 0, 32);
		item(b, 0x10, ascii(APPLICATION_CONTEXT));
		for (PresentationContext pc : m_Contexts) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(pc.getIdentifier());
			p.write(0); p.write(0); p.write(0);
			item(p, 0x30, ascii(pc.getAbstractSyntaxUID()));
			for (String ts : pc.getTransferSyntaxUIDs()) item(p, 0x40, ascii(ts));
			item(b, 0x20, p.toByteArray());
		}
		ByteArrayOutputStream u = new ByteArrayOutputStream();
		item(u, 0x51, new byte[] { (byte)(OUR_MAX_PDU_LENGTH >> 24), (byte)(OUR_MAX_PDU_LENGTH >> 16), (byte)(OUR_MAX_PDU_LENGTH >> 8), (byte)OUR_MAX_PDU_LENGTH });
		item(u, 0x52, ascii(VersionAndConstants.implementationClassUID));
		item(b, 0x50, u.toByteArray());
		return b.toByteArray();
	}

	private void parseAccept(byte[] body) throws DicomNetworkException {
		int p = 68;
		while (p + 4 <= body.length) {
			int type = body[p] & 0xff;
			int len = ((body[p + 2] & 0xff) << 8) | (body[p + 3] & 0xff);
			int v = p + 4;
			if (v + len > body.length) throw new DicomNetworkException("Bad item length in A-ASSOCIATE-AC");
			if (type == 0x21) {
				byte id = body[v];
				int result = body[v + 2] & 0xff;
				String ts = null;
				int q = v + 4;
				while (q + 4 <= v + len) {
					int sl = ((body[q + 2] & 0xff) << 8) | (body[q + 3] & 0xff);
					if ((body[q] & 0xff) == 0x40) ts = new String(body, q + 4, sl, StandardCharsets.US_ASCII).trim().replace("\0", "");
					q += 4 + sl;
				}
				PresentationContext pc = m_Contexts.getByIdentifier(id);
				if (pc != null) pc.setAnswer(result, ts);
			} else if (type == 0x50) {
				int q = v;
				while (q + 4 <= v + len) {
					int sl = ((body[q + 2] & 0xff) << 8) | (body[q + 3] & 0xff);
					if ((body[q] & 0xff) == 0x51 && sl == 4) {
						m_TheirMaxPDULength = ((body[q + 4] & 0xff) << 24) | ((body[q + 5] & 0xff) << 16) | ((body[q + 6] & 0xff) << 8) | (body[q + 7] & 0xff);
					}
					q += 4 + sl;
				}
			}
			p = v + len;
		}
	}

	/** Reads one PDU; type[0] gets its type. @return its variable field */
	private byte[] readPDU(int[] type) throws IOException {
		int t = m_In.read();
		if (t < 0) throw new EOFException("Connection closed by the peer");
		m_In.readUnsignedByte();
		long len = m_In.readInt() & 0xffffffffL;
		if (len > 64L * 1024 * 1024) throw new IOException("PDU too long: " + len);
		byte[] body = new byte[(int)len];
		m_In.readFully(body);
		type[0] = t;
		return body;
	}

	// ------------------------------------------------------------ negotiated contexts

	/**
	 * @return the ID of the first accepted context for the SOP class
	 * @throws DicomNetworkException when the acceptor accepted none
	 */
	public byte getSuitablePresentationContextID(String abstractSyntaxUID) throws DicomNetworkException {
		for (PresentationContext pc : m_Contexts) {
			if (pc.isAccepted() && pc.getAbstractSyntaxUID().equals(abstractSyntaxUID)) return pc.getIdentifier();
		}
		throw new DicomNetworkException("No presentation context accepted for " + abstractSyntaxUID);
	}

	/**
	 * @return the ID of an accepted context for the SOP class and transfer syntax
	 * @throws DicomNetworkException when the acceptor accepted none
	 */
	public byte getSuitablePresentationContextID(String abstractSyntaxUID, String transferSyntaxUID) throws DicomNetworkException {
		for (PresentationContext pc : m_Contexts) {
			if (pc.isAccepted() && pc.getAbstractSyntaxUID().equals(abstractSyntaxUID) && transferSyntaxUID.equals(pc.getTransferSyntaxUID())) return pc.getIdentifier();
		}
		throw new DicomNetworkException("No presentation context accepted for " + abstractSyntaxUID + " in " + transferSyntaxUID);
	}

	/** @return the transfer syntax accepted for a context */
	public String getTransferSyntaxForPresentationContextID(byte id) throws DicomNetworkException {
		PresentationContext pc = m_Contexts.getByIdentifier(id);
		if (pc == null || !pc.isAccepted()) throw new DicomNetworkException("Presentation context " + (id & 0xff) + " not accepted");
		return pc.getTransferSyntaxUID();
	}

	/** Sets who receives the P-DATA-TF PDUs. */
	public void setReceivedDataHandler(ReceivedDataHandler h) { m_Handler = h; }

	// ------------------------------------------------------------ sending

	private int maxFragment() {
		int max = m_TheirMaxPDULength <= 0 ? 65536 : Math.min(m_TheirMaxPDULength, 65536);
		return max - 6;
	}

	/** Sends one PDV: command or data set fragment. */
	void sendPDV(byte pcid, boolean command, boolean last, byte[] b, int off, int len) throws IOException {
		byte[] v = new byte[len];
		System.arraycopy(b, off, v, 0, len);
		byte mch = (byte)((command ? 1 : 0) | (last ? 2 : 0));
		synchronized (m_Out) {
			m_Out.write(new PDataPDU(new PresentationDataValue(pcid, mch, v)).getBytes());
			m_Out.flush();
		}
	}

	private void sendFragmented(byte pcid, boolean command, byte[] b) throws IOException {
		int max = maxFragment();
		int off = 0;
		do {
			int n = Math.min(max, b.length - off);
			sendPDV(pcid, command, off + n >= b.length, b, off, n);
			off += n;
		} while (off < b.length);
	}

	/**
	 * Sends a message: the command, then the data set when it is not null.
	 * @param pcid the context
	 * @param command the encoded command set
	 * @param data the encoded data set, or null
	 */
	public void send(byte pcid, byte[] command, byte[] data) throws DicomNetworkException, IOException {
		if (!m_Open) throw new DicomNetworkException("Association not open");
		sendFragmented(pcid, true, command);
		if (data != null) sendFragmented(pcid, false, data);
	}

	/**
	 * @return a stream whose bytes are sent as the data set of the context, in fragments; closing
	 *         it sends the last fragment (and leaves the association open)
	 */
	public OutputStream getAssociationOutputStream(final byte pcid) {
		return new OutputStream() {
			private final byte[] m_Buf = new byte[maxFragment()];
			private int m_N;
			private boolean m_Closed;

			@Override
			public void write(int b) throws IOException {
				if (m_N == m_Buf.length) flushFragment(false);
				m_Buf[m_N++] = (byte)b;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					if (m_N == m_Buf.length) flushFragment(false);
					int n = Math.min(len, m_Buf.length - m_N);
					System.arraycopy(b, off, m_Buf, m_N, n);
					m_N += n;
					off += n;
					len -= n;
				}
			}

			private void flushFragment(boolean last) throws IOException {
				sendPDV(pcid, false, last, m_Buf, 0, m_N);
				m_N = 0;
			}

			@Override
			public void close() throws IOException {
				if (!m_Closed) {
					m_Closed = true;
					flushFragment(true);
				}
			}
		};
	}

	// ------------------------------------------------------------ receiving

	/**
	 * Reads one PDU and deals with it: P-DATA-TF goes to the handler, A-RELEASE-RQ is answered and
	 * ends the association, A-ABORT ends it.
	 */
	private void receiveOne() throws DicomNetworkException, DicomException, IOException {
		int[] type = new int[1];
		byte[] body = readPDU(type);
		switch (type[0]) {
			case 0x04:
				if (m_Handler == null) throw new DicomNetworkException("No handler for received data");
				m_Handler.sendPDataIndication(new PDataPDU(body), this);
				break;
			case 0x05:
				m_Out.write(pdu(0x06, new byte[4]));
				m_Out.flush();
				closeSocket();
				throw new DicomNetworkException("Association released by the peer");
			case 0x07:
				closeSocket();
				throw new DicomNetworkException("Association aborted by the peer");
			default:
				throw new DicomNetworkException("Unexpected PDU type " + type[0]);
		}
	}

	/** Reads PDUs until the handler has a whole response command. */
	public void waitForCommandPDataPDUs() throws DicomNetworkException, DicomException, IOException {
		if (m_Handler != null) m_Handler.resetReceived();
		while (m_Handler == null || !m_Handler.isCommandReceived()) receiveOne();
	}

	/** Reads PDUs until the handler has the data set that follows the command. */
	public void waitForDataPDataPDUs() throws DicomNetworkException, DicomException, IOException {
		while (m_Handler == null || !m_Handler.isDataReceived()) receiveOne();
	}

	/**
	 * Reads PDUs until the handler says it is done, or no PDU came for timeoutMillis.
	 * @return true when the handler is done
	 */
	public boolean waitForPDataPDUsUntilHandlerReportsDone(int timeoutMillis) throws DicomNetworkException, DicomException, IOException {
		int old = m_Socket.getSoTimeout();
		m_Socket.setSoTimeout(Math.max(0, timeoutMillis));
		try {
			while (m_Handler == null || !m_Handler.isDone()) receiveOne();
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		} finally {
			if (!m_Socket.isClosed()) m_Socket.setSoTimeout(old);
		}
	}

	// ------------------------------------------------------------ ending

	/** Sends A-RELEASE-RQ, waits for A-RELEASE-RP (up to 30 s) and closes the connection. */
	public void release() throws DicomNetworkException, IOException {
		if (!m_Open) return;
		try {
			m_Out.write(pdu(0x05, new byte[4]));
			m_Out.flush();
			m_Socket.setSoTimeout(30000);
			int[] type = new int[1];
			while (true) {
				readPDU(type);
				if (type[0] == 0x06) break;
				if (type[0] == 0x07) throw new DicomNetworkException("Association aborted during release");
			}
		} finally {
			closeSocket();
		}
	}

	/** Sends A-ABORT and closes the connection. */
	public void abort() {
		if (!m_Open) return;
		try {
			m_Out.write(pdu(0x07, new byte[4]));
			m_Out.flush();
		} catch (IOException e) {
			// The connection may already be gone; it is closed below either way.
		}
		closeSocket();
	}

	private void closeSocket() {
		m_Open = false;
		try {
			m_Socket.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/** @return true while the association is open */
	public boolean isOpen() { return m_Open; }

	@Override
	public String toString() {
		return "Association " + m_CallingAET + " -> " + m_CalledAET + " " + m_Socket.getRemoteSocketAddress();
	}
}
