package valroro.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Writes a CBCT volume as a Part 10 file through DcmImage, reads it back through the DICOM
 * stand-in, and sends it with C-STORE to a minimal storage peer on the loopback address.
 */
public class DcmImageTest {

	private static final int W = 4, H = 3, F = 2;

	@TempDir
	Path m_Dir;

	/** The voxel value the test puts at frame f, row y, column x. */
	private static short voxel(int f, int y, int x) {
		// The value encodes frame, row and column: voxel(1, 2, 3) = 1000 + 20 + 3 = 1023, so a
		// misplaced voxel shows which axis went wrong.
		return (short)(1000 * f + 10 * y + x);
	}

	/**
	 * Writes a .rec volume (big endian samples, last frame first, rows mirrored, as
	 * RawImage.readRawImage reads it) and saves it through DcmImage as one multi-frame file.
	 */
	private File writeVolumeAsDicom() throws Exception {
		File rec = m_Dir.resolve("vol.rec").toFile();
		try (OutputStream o = new FileOutputStream(rec)) {
			// Frames are written last first, and column c holds x = W - 1 - c.
			for (int f = F - 1; f >= 0; f--)
				for (int y = 0; y < H; y++)
					for (int c = 0; c < W; c++) {
						short v = voxel(f, y, W - 1 - c);
						// High byte first; OutputStream.write keeps only the low 8 bits.
						o.write(v >> 8);
						o.write(v);
					}
		}
		RawImage ri = RawImage.readRawImage(rec.getPath(), false, W, H, F, false);
		Person person = new Person();
		person.setExternalID("1");
		person.setLastName("Volume Scanner");
		person.setFirstName("Demo");
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		// 200 is a pixel size of 0.2 mm.
		info.setPixelSize(200);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(ri);
		File out = m_Dir.resolve("vol.dcm").toFile();
		LinkedList<String> files = DcmImage.saveImage("TESTAE", new CPatient(person, null), new CDecodedImage(cimage), false, true,
			null, out.getPath(), null, false, false, null, null);
		// The whole volume goes into one multi-frame file, not one file per frame.
		assertEquals(1, files.size());
		return out;
	}

	/** A volume of 40 by 40 pixels of 0.2 mm and two frames, every voxel 1000. */
	private static CDecodedImage uniformVolume() {
		short[][] st = new short[F][40 * 40];
		for (short[] frame : st)
			java.util.Arrays.fill(frame, (short)1000);
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setPixelSize(200);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(40, 40, F, st, null));
		return new CDecodedImage(cimage);
	}

	private static CPatient patient() {
		Person person = new Person();
		person.setExternalID("1");
		person.setLastName("Volume Scanner");
		person.setFirstName("Demo");
		return new CPatient(person, null);
	}

	@Test
	public void thickCoronalAndSagittalSlicesKeepTheAverage() throws Exception {
		// one slice each, 8.1 mm thick: 40 planes of 1000 are summed and divided by 40
		StorageParameters sp = new StorageParameters();
		sp.m_SendCoronal = sp.m_SendSagittal = true;
		sp.m_CoronalStop = sp.m_CoronalDistance = sp.m_SagittalStop = sp.m_SagittalDistance = 4;
		// 8.1 mm at 0.2 mm per plane is 40.5 planes, so 40 whole planes are averaged.
		sp.m_CoronalThickness = sp.m_SagittalThickness = 8.1;
		LinkedList<String> files = DcmImage.saveImage("TESTAE", patient(), uniformVolume(), false, false, null,
			m_Dir.resolve("slab").toString(), null, false, false, false, 1, false, null, null, sp, false);
		// One file for the coronal slice and one for the sagittal slice.
		assertEquals(2, files.size());
		for (String file : files) {
			AttributeList list = new AttributeList();
			list.read(file);
			// A wrong divisor or plane count would show here as a value other than 1000.
			for (short v : ((PixelDataAttribute)list.get(TagFromName.PixelData)).getPixelValues()[0])
				assertEquals(1000, v, file);
		}
	}

	@Test
	public void storeImageSendsASingleReformattedSlice() throws Exception {
		StorageParameters sp = new StorageParameters();
		sp.m_SendCoronal = true;
		sp.m_CoronalStop = sp.m_CoronalDistance = 4;
		// Status 0x0000 is the DICOM success status.
		try (StoragePeer peer = new StoragePeer(0x0000)) {
			DicomAe ae = new DicomAe();
			ae.setAeTitle("PEER");
			ae.setHostName("127.0.0.1");
			ae.setPortNumber(peer.port());
			new DcmImage().storeImage(null, 1, patient(), new CDicomAe(ae, new LinkedList<>()), "TESTAE", uniformVolume(), false, null, sp);
			// join waits up to 20 s for the peer to finish reading, so m_DataSet is set before the
			// checks.
			peer.join(20000);
			// The coronal slice of a 40 x 40 x F volume has F rows and 40 columns.
			assertEquals(F, Attribute.getSingleIntegerValueOrDefault(peer.m_DataSet, TagFromName.Rows, 0));
			assertEquals(40, Attribute.getSingleIntegerValueOrDefault(peer.m_DataSet, TagFromName.Columns, 0));
		}
	}

	@Test
	public void savesAPatientWithoutNames() throws Exception {
		Person person = new Person();
		person.setExternalID("2");
		String out = m_Dir.resolve("noname.dcm").toString();
		DcmImage.saveImage("TESTAE", new CPatient(person, null), uniformVolume(), false, true, null, out, null, false, false, null, null);
		AttributeList list = new AttributeList();
		list.read(out);
		// A patient without names gets an empty PatientName.
		assertEquals("", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName));
		assertEquals("2", Attribute.getSingleStringValueOrNull(list, TagFromName.PatientID));
	}

	@Test
	public void huMappingMapsNegativeSamples() {
		short[][] st = { { -100, 1000 } };
		DcmImage.adjustHUValues(st, 1.0, 24);
		// With these arguments, -100 comes out as 0 and 1000 as 1024.
		assertArrayEquals(new short[] { 0, 1024 }, st[0]);
	}

	@Test
	public void savedVolumeReadsBackWithNameSizeAndVoxels() throws Exception {
		File dcm = writeVolumeAsDicom();

		AttributeList list = new AttributeList();
		list.read(dcm.getPath());
		// DICOM person names are last^first; startsWith allows further components after them.
		assertTrue(Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName).startsWith("Volume Scanner^Demo"));
		assertEquals(H, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0));
		assertEquals(W, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0));
		assertEquals(F, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 0));
		assertEquals(TransferSyntax.ExplicitVRLittleEndian, Attribute.getSingleStringValueOrNull(list, TagFromName.TransferSyntaxUID));
		short[][] frames = ((PixelDataAttribute)list.get(TagFromName.PixelData)).getPixelValues();
		for (int f = 0; f < F; f++) {
			short[] expected = new short[W * H];
			// Natural order here shows that the reversed frames and mirrored columns of the .rec
			// were undone on reading.
			for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) expected[y * W + x] = voxel(f, y, x);
			assertArrayEquals(expected, frames[f], "frame " + f);
		}
	}

	@Test
	public void storeImageSendsTheFileWithCStore() throws Exception {
		File dcm = writeVolumeAsDicom();
		try (StoragePeer peer = new StoragePeer(0x0000)) {
			// The peer accepts the first transfer syntax offered.
			new DcmImage().storeImage("127.0.0.1", peer.port(), new String[] { TransferSyntax.ExplicitVRLittleEndian }, "PEER", "TESTAE", dcm.getPath());
			peer.join(20000);
			AttributeList sent = new AttributeList();
			sent.read(dcm.getPath());
			// The SOP instance UID has to match both in the data set and in the command's
			// AffectedSOPInstanceUID.
			assertEquals(Attribute.getSingleStringValueOrNull(sent, TagFromName.SOPInstanceUID),
				Attribute.getSingleStringValueOrNull(peer.m_DataSet, TagFromName.SOPInstanceUID));
			assertEquals(Attribute.getSingleStringValueOrNull(sent, TagFromName.SOPInstanceUID),
				Attribute.getSingleStringValueOrNull(peer.m_Command, TagFromName.AffectedSOPInstanceUID));
			assertArrayEquals(((PixelDataAttribute)sent.get(TagFromName.PixelData)).getPixelValues(),
				((PixelDataAttribute)peer.m_DataSet.get(TagFromName.PixelData)).getPixelValues());
		}
	}

	@Test
	public void storeImageFailsWhenThePeerRefusesTheInstance() throws Exception {
		File dcm = writeVolumeAsDicom();
		// 0xA700 is a DICOM refusal status (out of resources); storeImage has to throw on it.
		try (StoragePeer peer = new StoragePeer(0xA700)) {
			assertThrows(Exception.class, () -> new DcmImage().storeImage("127.0.0.1", peer.port(), null, "PEER", "TESTAE", dcm.getPath()));
		}
	}

	/**
	 * A one-shot storage SCP on an ephemeral loopback port (PS3.8 upper layer): accepts the first
	 * presentation context with its first transfer syntax, answers the C-STORE with the given
	 * status and the release with A-RELEASE-RP.
	 */
	private static class StoragePeer extends Thread implements AutoCloseable {
		/**
		 * Port 0 picks a free ephemeral port; backlog 1, bound to loopback only.
		 */
		private final ServerSocket m_Server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		private final int m_Status;
		AttributeList m_Command;
		AttributeList m_DataSet;

		StoragePeer(int status) throws IOException {
			m_Status = status;
			// The accept timeout keeps the thread from waiting forever when no client connects; as
			// a daemon it never holds up JVM exit.
			m_Server.setSoTimeout(20000);
			setDaemon(true);
			// The socket is already listening before start, so port() is valid and a connect is
			// queued even before accept runs.
			start();
		}

		int port() { return m_Server.getLocalPort(); }

		/**
		 * PDU header: type byte, reserved byte, then a 4-byte big-endian length, as readInt reads
		 * it.
		 */
		private static byte[] readPDU(DataInputStream in, int[] type) throws IOException {
			type[0] = in.readUnsignedByte();
			in.readUnsignedByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}

		private static void writePDU(OutputStream out, int type, byte[] body) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(type); b.write(0);
			// Big-endian length; ByteArrayOutputStream.write keeps only the low 8 bits of each
			// value.
			b.write(body.length >> 24); b.write(body.length >> 16); b.write(body.length >> 8); b.write(body.length);
			b.write(body);
			out.write(b.toByteArray());
			out.flush();
		}

		/**
		 * Item header: type byte, reserved byte, 2-byte big-endian length.
		 */
		private static void item(ByteArrayOutputStream b, int type, byte[] v) {
			b.write(type); b.write(0); b.write(v.length >> 8); b.write(v.length);
			b.write(v, 0, v.length);
		}

		@Override
		public void run() {
			try (Socket s = m_Server.accept()) {
				s.setSoTimeout(20000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				int[] type = new int[1];
				byte[] rq = readPDU(in, type);
				// A-ASSOCIATE-AC: the request's fixed fields echoed, then the first context accepted
				ByteArrayOutputStream ac = new ByteArrayOutputStream();
				// The first 68 bytes of the request are its fixed fields: version 2, reserved 2,
				// called AE 16, calling AE 16, reserved 32.
				ac.write(rq, 0, 68);
				item(ac, 0x10, "1.2.840.10008.3.1.1.1".getBytes(StandardCharsets.US_ASCII));
				int p = 68;
				while ((rq[p] & 0xff) != 0x20) p += 4 + (((rq[p + 2] & 0xff) << 8) | (rq[p + 3] & 0xff));
				// The context ID follows the 4-byte item header.
				byte pcid = rq[p + 4];
				int q = p + 8;
				// Skips the abstract syntax sub-item; the next sub-item is the first transfer
				// syntax.
				q += 4 + (((rq[q + 2] & 0xff) << 8) | (rq[q + 3] & 0xff));
				String ts = new String(rq, q + 4, ((rq[q + 2] & 0xff) << 8) | (rq[q + 3] & 0xff), StandardCharsets.US_ASCII);
				ByteArrayOutputStream pc = new ByteArrayOutputStream();
				// Context ID, reserved, result 0 (acceptance), reserved.
				pc.write(pcid); pc.write(0); pc.write(0); pc.write(0);
				item(pc, 0x40, ts.getBytes(StandardCharsets.US_ASCII));
				item(ac, 0x21, pc.toByteArray());
				writePDU(out, 0x02, ac.toByteArray());
				ByteArrayOutputStream command = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
				boolean dataDone = false;
				while (!dataDone) {
					byte[] pdu = readPDU(in, type);
					// Each PDV has a 4-byte length, a context ID and a control header; the length
					// counts those two bytes, so the value is len - 2.
					for (int i = 0; i < pdu.length;) {
						int len = ((pdu[i] & 0xff) << 24) | ((pdu[i + 1] & 0xff) << 16) | ((pdu[i + 2] & 0xff) << 8) | (pdu[i + 3] & 0xff);
						int mch = pdu[i + 5];
						((mch & 1) != 0 ? command : data).write(pdu, i + 6, len - 2);
						// Data set and last fragment (2) ends the loop.
						if ((mch & 3) == 2) dataDone = true;
						i += 4 + len;
					}
				}
				m_Command = new AttributeList();
				// Commands are always implicit VR little endian; the data set uses the negotiated
				// syntax.
				m_Command.read(new DicomInputStream(new ByteArrayInputStream(command.toByteArray()), TransferSyntax.ImplicitVRLittleEndian, false));
				m_DataSet = new AttributeList();
				m_DataSet.read(new DicomInputStream(new ByteArrayInputStream(data.toByteArray()), ts, false));
				// C-STORE-RSP, implicit VR little endian: CommandField 0x8001, MessageIDBeingRespondedTo, no data set, status
				ByteArrayOutputStream rsp = new ByteArrayOutputStream();
				int[][] us = { { 0x0100, 0x8001 }, { 0x0120, Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.MessageID, 0) },
					{ 0x0800, 0x0101 }, { 0x0900, m_Status } };
				// Each element is group 0000, element number, 4-byte length 2, then the 2-byte
				// value, all little endian.
				for (int[] e : us) rsp.write(new byte[] { 0, 0, (byte)e[0], (byte)(e[0] >> 8), 2, 0, 0, 0, (byte)e[1], (byte)(e[1] >> 8) });
				byte[] body = rsp.toByteArray();
				ByteArrayOutputStream cmd = new ByteArrayOutputStream();
				// CommandGroupLength with a 4-byte value; the body is 4 x 10 = 40 bytes, so only
				// its low byte is nonzero.
				cmd.write(new byte[] { 0, 0, 0, 0, 4, 0, 0, 0, (byte)body.length, 0, 0, 0 });
				cmd.write(body);
				ByteArrayOutputStream pdv = new ByteArrayOutputStream();
				int len = cmd.size() + 2;
				pdv.write(len >> 24); pdv.write(len >> 16); pdv.write(len >> 8); pdv.write(len);
				// Control header 3: a command, last fragment.
				pdv.write(pcid); pdv.write(3);
				pdv.write(cmd.toByteArray());
				writePDU(out, 0x04, pdv.toByteArray());
				readPDU(in, type);
				// An A-RELEASE-RQ (0x05) is answered with A-RELEASE-RP (0x06) and its 4 reserved
				// bytes.
				if (type[0] == 0x05) writePDU(out, 0x06, new byte[4]);
			} catch (Exception e) {
				// A failure here only prints; the test sees it as an unset m_DataSet or m_Command.
				e.printStackTrace();
			}
		}

		@Override
		public void close() throws IOException {
			// Closing the server socket also ends an accept that is still waiting.
			m_Server.close();
		}
	}
}
