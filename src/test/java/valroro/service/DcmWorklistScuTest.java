package valroro.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import valroro.types.CWorklistEntry;

/**
 * A worklist query against a peer on the loopback address that announces a matching entry and
 * then closes the connection before the entry's data set.
 */
public class DcmWorklistScuTest {

	@Test
	public void queryFailsWhenTheEntryNeverArrives() throws Exception {
		// Port 0 lets the system pick a free port, the backlog is 1 and only the loopback address
		// is bound; the client is pointed at getLocalPort().
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// accept() gives up after 20 s, so the peer thread cannot wait forever if the client
			// never connects.
			server.setSoTimeout(20000);
			Thread peer = new Thread(() -> answerPendingAndClose(server));
			// A daemon thread cannot keep the JVM alive if the peer hangs in a read.
			peer.setDaemon(true);
			peer.start();
			DicomAe ae = new DicomAe();
			ae.setAeTitle("WLSCP");
			ae.setHostName("127.0.0.1");
			ae.setPortNumber(server.getLocalPort());
			Person person = new Person();
			person.setLastName("*");
			person.setFirstName("*");
			CWorklistEntry query = new CWorklistEntry();
			query.setCPatient(new CPatient(person, null));
			// The peer announces a data set and then closes the connection, so the query has to
			// end in an exception.
			assertThrows(Exception.class, () -> new DcmWorklistScu().makeWorklistQuery(new CDicomAe(ae, new LinkedList<>()), "TESTAE", 0, query));
		}
	}

	/**
	 * Accepts the association (its first presentation context with its first transfer syntax),
	 * reads the C-FIND request, answers one pending C-FIND-RSP that announces a data set, and
	 * closes the connection.
	 */
	private static void answerPendingAndClose(ServerSocket server) {
		try (Socket s = server.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] rq = readPDU(in);
			ByteArrayOutputStream ac = new ByteArrayOutputStream();
			// The A-ASSOCIATE-RQ body starts with 68 fixed bytes (2+2+16+16+32: version, reserved,
			// called and calling AE title, reserved); copying them echoes both titles into the AC.
			ac.write(rq, 0, 68);
			item(ac, 0x10, "1.2.840.10008.3.1.1.1".getBytes(StandardCharsets.US_ASCII));
			int p = 68;
			while ((rq[p] & 0xff) != 0x20) p += 4 + (((rq[p + 2] & 0xff) << 8) | (rq[p + 3] & 0xff));
			byte pcid = rq[p + 4];
			// p+8 skips the item header and the ID, reserved, result and reserved bytes to the
			// abstract syntax sub-item; the next line skips that sub-item to the first transfer
			// syntax.
			int q = p + 8;
			q += 4 + (((rq[q + 2] & 0xff) << 8) | (rq[q + 3] & 0xff));
			ByteArrayOutputStream pc = new ByteArrayOutputStream();
			// Result 0 is acceptance.
			pc.write(pcid); pc.write(0); pc.write(0); pc.write(0);
			item(pc, 0x40, java.util.Arrays.copyOfRange(rq, q + 4, q + 4 + (((rq[q + 2] & 0xff) << 8) | (rq[q + 3] & 0xff))));
			item(ac, 0x21, pc.toByteArray());
			writePDU(out, 0x02, ac.toByteArray());
			// Reads P-DATA-TF PDUs until a PDV's control header has bit 1 set and bit 0 clear, the
			// last fragment of the request's data set.
			for (boolean dataDone = false; !dataDone;) {
				byte[] pdu = readPDU(in);
				for (int i = 0; i < pdu.length;) {
					if ((pdu[i + 5] & 3) == 2) dataDone = true;
					// A PDV length is 4 bytes big-endian and counts the context ID and the control
					// header, so the next PDV starts at i+4+length.
					i += 4 + (((pdu[i] & 0xff) << 24) | ((pdu[i + 1] & 0xff) << 16) | ((pdu[i + 2] & 0xff) << 8) | (pdu[i + 3] & 0xff));
				}
			}
			// C-FIND-RSP, implicit VR little endian: CommandField 0x8020, MessageIDBeingRespondedTo,
			// a data set follows, status pending
			ByteArrayOutputStream rsp = new ByteArrayOutputStream();
			int[][] us = { { 0x0100, 0x8020 }, { 0x0120, 1 }, { 0x0800, 0x0000 }, { 0x0900, 0xFF00 } };
			// Each element takes 10 bytes, little endian: group 0000, element, length 2, value.
			for (int[] e : us) rsp.write(new byte[] { 0, 0, (byte)e[0], (byte)(e[0] >> 8), 2, 0, 0, 0, (byte)e[1], (byte)(e[1] >> 8) });
			ByteArrayOutputStream cmd = new ByteArrayOutputStream();
			// CommandGroupLength holds the size of the four elements (40), which fits in its low
			// byte.
			cmd.write(new byte[] { 0, 0, 0, 0, 4, 0, 0, 0, (byte)rsp.size(), 0, 0, 0 });
			rsp.writeTo(cmd);
			ByteArrayOutputStream pdv = new ByteArrayOutputStream();
			// The +2 covers the context ID and the control header.
			int len = cmd.size() + 2;
			pdv.write(len >> 24); pdv.write(len >> 16); pdv.write(len >> 8); pdv.write(len);
			// Control header 3 marks a command that is the last fragment.
			pdv.write(pcid); pdv.write(3);
			cmd.writeTo(pdv);
			// The socket closes right after this, so the announced data set never follows.
			writePDU(out, 0x04, pdv.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The PDU type and the reserved byte are discarded; the length is 4 bytes big-endian.
	 */
	private static byte[] readPDU(DataInputStream in) throws IOException {
		in.readUnsignedByte();
		in.readUnsignedByte();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static void writePDU(OutputStream out, int type, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(type); b.write(0);
		b.write(body.length >> 24); b.write(body.length >> 16); b.write(body.length >> 8); b.write(body.length);
		b.write(body);
		out.write(b.toByteArray());
		out.flush();
	}

	private static void item(ByteArrayOutputStream b, int type, byte[] v) {
		b.write(type); b.write(0); b.write(v.length >> 8); b.write(v.length);
		b.write(v, 0, v.length);
	}
}
