package com.lansazo.dicom;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the DICOM toolkit's Specific Character Set (0008,0005): maps the defined terms of
 * PS3.3 C.12.1.1.2 to a Java charset used to encode and decode text values. Code extension
 * (ISO 2022 escape sequences between several repertoires) is not switched: the last repertoire
 * named is used for the whole value.
 */
public class SpecificCharacterSet implements java.io.Serializable {

	/** The charset's name (a Charset itself can't be serialized). */
	private final String m_Charset;

	/** @param values the values of Specific Character Set; null or empty means the default repertoire */
	public SpecificCharacterSet(String[] values) {
		Charset cs = StandardCharsets.ISO_8859_1;
		if (values != null) {
			for (String v : values) {
				Charset c = forTerm(v);
				if (c != null) cs = c;
			}
		}
		m_Charset = cs.name();
	}

	private static Charset forTerm(String term) {
		if (term == null) return null;
		String t = term.trim().toUpperCase().replace("ISO 2022 ", "ISO_").replace("ISO_IR", "IR").replace("ISO_", "");
		String name;
		switch (t) {
			case "": return null;
			case "IR 6": name = "US-ASCII"; break;
			case "IR 100": name = "ISO-8859-1"; break;
			case "IR 101": name = "ISO-8859-2"; break;
			case "IR 109": name = "ISO-8859-3"; break;
			case "IR 110": name = "ISO-8859-4"; break;
			case "IR 144": name = "ISO-8859-5"; break;
			case "IR 127": name = "ISO-8859-6"; break;
			case "IR 126": name = "ISO-8859-7"; break;
			case "IR 138": name = "ISO-8859-8"; break;
			case "IR 148": name = "ISO-8859-9"; break;
			case "IR 13": name = "JIS_X0201"; break;
			case "IR 87": name = "ISO-2022-JP"; break;
			case "IR 159": name = "ISO-2022-JP"; break;
			case "IR 149": name = "EUC-KR"; break;
			case "IR 166": name = "TIS-620"; break;
			case "IR 192": name = "UTF-8"; break;
			case "GB18030": name = "GB18030"; break;
			case "GBK": name = "GBK"; break;
			default: return null;
		}
		try {
			return Charset.forName(name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Decodes text bytes.
	 * @param bytes the bytes @param offset first byte @param length number of bytes
	 * @return the text
	 */
	public String translateByteArrayToString(byte[] bytes, int offset, int length) throws DicomException {
		if (bytes == null) throw new DicomException("No bytes to decode");
		return new String(bytes, offset, length, Charset.forName(m_Charset));
	}

	/** @return the text encoded in this character set */
	public byte[] encode(String s) {
		return s.getBytes(Charset.forName(m_Charset));
	}

	@Override
	public String toString() { return m_Charset; }
}
