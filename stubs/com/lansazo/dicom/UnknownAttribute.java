package com.lansazo.dicom;

import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's Unknown (UN) attribute: the bytes of an element whose VR is
 * not known (a private element read with implicit VR). Its values read as text when they are
 * printable, since private elements are mostly strings.
 */
public class UnknownAttribute extends OtherByteAttribute {

	/** @param t the tag */
	public UnknownAttribute(AttributeTag t) {
		super(t);
	}

	/** Reads the value from a stream. */
	public UnknownAttribute(AttributeTag t, long vl, DicomInputStream i) throws IOException, DicomException {
		super(t, vl, i);
	}

	@Override
	public byte[] getVR() { return ValueRepresentation.UN; }

	@Override
	public String[] getStringValues() {
		if (bytes == null || bytes.length == 0) return new String[0];
		String s = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		int e = s.length();
		while (e > 0 && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == 0)) e--;
		String[] p = s.substring(0, e).split("\\\\", -1);
		for (int i = 0; i < p.length; i++) p[i] = p[i].trim();
		return p;
	}
}
