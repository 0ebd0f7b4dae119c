package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * Stand-in for the DICOM toolkit's P-DATA-TF PDU (PS3.8 section 9.3.5): a list of presentation
 * data values, each an item of 4-byte big endian length, context ID, message control header and
 * fragment.
 */
public class PDataPDU {

	private final LinkedList<PresentationDataValue> m_PDVs = new LinkedList<PresentationDataValue>();

	/** Parses the variable field of a received PDU (after its 6-byte header). */
	public PDataPDU(byte[] body) throws DicomNetworkException {
		int p = 0;
		while (p + 6 <= body.length) {
			int len = ((body[p] & 0xff) << 24) | ((body[p + 1] & 0xff) << 16) | ((body[p + 2] & 0xff) << 8) | (body[p + 3] & 0xff);
			if (len < 2 || p + 4 + len > body.length) throw new DicomNetworkException("Bad PDV item length " + len);
			byte[] v = new byte[len - 2];
			System.arraycopy(body, p + 6, v, 0, v.length);
			m_PDVs.add(new PresentationDataValue(body[p + 4], body[p + 5], v));
			p += 4 + len;
		}
	}

	/** A PDU of one PDV. */
	public PDataPDU(PresentationDataValue pdv) {
		m_PDVs.add(pdv);
	}

	/** @return the presentation data values */
	public LinkedList getPDVList() { return m_PDVs; }

	/** @return the whole PDU, header included */
	public byte[] getBytes() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (PresentationDataValue v : m_PDVs) {
			int len = v.getValue().length + 2;
			b.write(len >> 24); b.write(len >> 16); b.write(len >> 8); b.write(len);
			b.write(v.getPresentationContextID());
			b.write((v.isCommand() ? 1 : 0) | (v.isLastFragment() ? 2 : 0));
			b.write(v.getValue(), 0, v.getValue().length);
		}
		return Association.pdu(0x04, b.toByteArray());
	}
}
