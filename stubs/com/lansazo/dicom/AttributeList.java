package com.lansazo.dicom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.TreeMap;

/**
 * Stand-in for the DICOM toolkit's attribute list: a data set, its attributes kept in tag order.
 * Reads and writes data sets and Part 10 files (PS3.5 section 7, PS3.10 section 7).
 */
public class AttributeList extends TreeMap<AttributeTag, Attribute> {
	private static final long serialVersionUID = 1L;

	private static final AttributeTag ITEM = new AttributeTag(0xFFFE, 0xE000);
	private static final AttributeTag ITEM_END = new AttributeTag(0xFFFE, 0xE00D);
	private static final AttributeTag SEQUENCE_END = new AttributeTag(0xFFFE, 0xE0DD);
	private static final long UNDEFINED = 0xffffffffL;

	/** An empty list. */
	public AttributeList() {
	}

	/** Puts an attribute under its own tag. @return the attribute it replaced, or null */
	public Attribute put(Attribute a) {
		return put(a.getTag(), a);
	}

	/** @return the dictionary of attribute names and VRs */
	public DicomDictionary getDictionary() {
		return DicomDictionary.StandardDictionary;
	}

	// ---------------------------------------------------------------- reading

	/** Reads the whole stream. */
	public void read(DicomInputStream i) throws IOException, DicomException {
		read(i, null);
	}

	/**
	 * Reads the stream up to the first top-level attribute whose tag is at or after stopTag.
	 * @param stopTag where to stop, or null to read all
	 */
	public void read(DicomInputStream i, AttributeTag stopTag) throws IOException, DicomException {
		readUntil(i, -1, stopTag, null, true, false);
	}

	/**
	 * Reads only the meta information (group 0002) of a Part 10 stream and leaves the stream at
	 * the first byte of the data set, switched to the data set's transfer syntax.
	 */
	public void readOnlyMetaInformationHeader(DicomInputStream i) throws IOException, DicomException {
		if (i.areReadingMetaHeader()) readUntil(i, -1, null, null, true, true);
	}

	/** Reads a Part 10 file or a bare data set from a file. */
	public void read(String name) throws IOException, DicomException {
		read(new File(name));
	}

	/** Reads a Part 10 file or a bare data set from a file. */
	public void read(File f) throws IOException, DicomException {
		DicomInputStream i = new DicomInputStream(new BufferedInputStream(new FileInputStream(f)));
		try {
			read(i);
		} finally {
			i.close();
		}
	}

	/**
	 * Reads attributes into this list until the stream position reaches end (when end >= 0), an
	 * item delimitation (inside an undefined-length item), the stop tag, or the end of the stream.
	 */
	private void readUntil(DicomInputStream i, long end, AttributeTag stopTag, SpecificCharacterSet cs, boolean topLevel, boolean metaOnly) throws IOException, DicomException {
		byte[] peek = new byte[4];
		while (end < 0 || i.getPosition() < end) {
			if (i.areReadingMetaHeader()) {
				int n = 0;
				while (n < 2) {
					int r = i.read(peek, n, 2 - n);
					if (r < 0) break;
					n += r;
				}
				if (n > 0) i.unread(peek, 0, n);
				if (n < 2) return;
				int group = (peek[0] & 0xff) | ((peek[1] & 0xff) << 8);
				if (group != 0x0002) {
					String ts = Attribute.getSingleStringValueOrNull(this, TagFromName.TransferSyntaxUID);
					// A deflated data set throws in this stub, unlike the toolkit, which inflates
					// it and goes on reading.
					if (TransferSyntax.DeflatedExplicitVRLittleEndian.equals(ts)) throw new DicomException("Deflated transfer syntax not supported");
					i.setTransferSyntaxToReadDataSet(ts == null ? null : new TransferSyntax(ts));
					if (metaOnly) return;
				}
			}
			int group;
			int first = i.read();
			if (first < 0) {
				if (end >= 0) throw new EOFException("Unexpected end of DICOM stream");
				return;
			}
			i.unread(new byte[] { (byte)first }, 0, 1);
			group = i.readUnsigned16();
			int element = i.readUnsigned16();
			AttributeTag tag = new AttributeTag(group, element);
			if (tag.equals(ITEM_END) || tag.equals(SEQUENCE_END)) {
				i.readUnsigned32();
				return;
			}
			byte[] vr;
			long vl;
			if (i.isExplicitVR() && group != 0xFFFE) {
				byte[] v = new byte[2];
				i.readInsistently(v, 0, 2);
				if (v[0] < 'A' || v[0] > 'Z' || v[1] < 'A' || v[1] > 'Z') throw new DicomException("Bad explicit VR at " + tag);
				vr = v;
				if (ValueRepresentation.isLongLengthVR(vr)) {
					i.readUnsigned16();
					vl = i.readUnsigned32();
				} else {
					vl = i.readUnsigned16();
				}
			} else {
				vl = i.readUnsigned32();
				vr = getDictionary().getValueRepresentationFromTag(tag);
				if (vr == null) vr = vl == UNDEFINED ? ValueRepresentation.SQ : ValueRepresentation.UN;
			}
			if (vl == UNDEFINED && ValueRepresentation.equals(vr, ValueRepresentation.UN)) vr = ValueRepresentation.SQ;
			if (topLevel && stopTag != null && tag.compareTo(stopTag) >= 0) {
				// The element's header is consumed and its value left unread, so a caller can read
				// the value (such as the pixel data) straight from the stream.
				return;
			}
			Attribute a = readAttribute(i, tag, vr, vl, cs);
			put(tag, a);
			if (tag.equals(TagFromName.SpecificCharacterSet)) {
				cs = new SpecificCharacterSet(a.getStringValues());
			}
		}
	}

	private Attribute readAttribute(DicomInputStream i, AttributeTag tag, byte[] vr, long vl, SpecificCharacterSet cs) throws IOException, DicomException {
		String v = ValueRepresentation.getAsString(vr);
		if (tag.equals(TagFromName.PixelData)) {
			if (vl == UNDEFINED) {
				// Encapsulated pixel data throws in this stub, unlike the toolkit, which reads its
				// fragments into an attribute.
				throw new DicomException("Encapsulated (compressed) pixel data is not supported, transfer syntax " + i.getTransferSyntaxInUse());
			}
			int bits = Attribute.getSingleIntegerValueOrDefault(this, TagFromName.BitsAllocated, 16);
			if (bits > 8 && !v.equals("OB")) {
				int rows = Attribute.getSingleIntegerValueOrDefault(this, TagFromName.Rows, 0);
				int columns = Attribute.getSingleIntegerValueOrDefault(this, TagFromName.Columns, 0);
				int frames = Attribute.getSingleIntegerValueOrDefault(this, TagFromName.NumberOfFrames, 1);
				int samples = Attribute.getSingleIntegerValueOrDefault(this, TagFromName.SamplesPerPixel, 1);
				Attribute px = newPixelDataAttribute(tag, vl, i, rows, columns * samples, frames);
				if (px != null) return px;
				return new OtherWordAttribute(tag, vl, i);
			}
			return new OtherByteAttribute(tag, vl, i);
		}
		if (vl == UNDEFINED && !v.equals("SQ")) throw new DicomException("Undefined length for VR " + v + " at " + tag);
		switch (v) {
			case "SQ": return readSequence(i, tag, vl, cs);
			case "AE": return new ApplicationEntityAttribute(tag, vl, i, cs);
			case "AS": return new AgeStringAttribute(tag, vl, i, cs);
			case "CS": return new CodeStringAttribute(tag, vl, i, cs);
			case "DA": return new DateAttribute(tag, vl, i, cs);
			case "DS": return new DecimalStringAttribute(tag, vl, i, cs);
			case "DT": return new DateTimeAttribute(tag, vl, i, cs);
			case "IS": return new IntegerStringAttribute(tag, vl, i, cs);
			case "LO": return new LongStringAttribute(tag, vl, i, cs);
			case "LT": return new LongTextAttribute(tag, vl, i, cs);
			case "PN": return new PersonNameAttribute(tag, vl, i, cs);
			case "SH": return new ShortStringAttribute(tag, vl, i, cs);
			case "ST": return new ShortTextAttribute(tag, vl, i, cs);
			case "TM": return new TimeAttribute(tag, vl, i, cs);
			case "UI": return new UniqueIdentifierAttribute(tag, vl, i, cs);
			case "UT": return new UnlimitedTextAttribute(tag, vl, i, cs);
			case "US": return new UnsignedShortAttribute(tag, vl, i);
			case "SS": return new SignedShortAttribute(tag, vl, i);
			case "UL": return new UnsignedLongAttribute(tag, vl, i);
			case "SL": return new SignedLongAttribute(tag, vl, i);
			case "FL": return new FloatSingleAttribute(tag, vl, i);
			case "FD": return new FloatDoubleAttribute(tag, vl, i);
			case "AT": return new AttributeTagAttribute(tag, vl, i);
			case "OW": return new OtherWordAttribute(tag, vl, i);
			case "OB": return new OtherByteAttribute(tag, vl, i);
			default: return new UnknownAttribute(tag, vl, i);
		}
	}

	/**
	 * The project's own PixelDataAttribute reads 16-bit pixel data frame by frame. It is made
	 * through reflection so that the stand-in compiles without it (it depends on the project's
	 * DcmImage); without it the pixels are read as one OtherWordAttribute.
	 */
	private static Attribute newPixelDataAttribute(AttributeTag tag, long vl, DicomInputStream i, int rows, int columns, int frames) throws IOException, DicomException {
		Constructor<?> c;
		try {
			c = Class.forName("com.lansazo.dicom.PixelDataAttribute").getConstructor(AttributeTag.class, long.class, DicomInputStream.class, int.class, int.class, int.class);
		} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
			return null;
		}
		try {
			return (Attribute)c.newInstance(tag, vl, i, rows, columns, frames);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof IOException) throw (IOException)t;
			if (t instanceof DicomException) throw (DicomException)t;
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			throw new DicomException("Cannot read pixel data: " + t);
		} catch (ReflectiveOperationException e) {
			throw new DicomException("Cannot read pixel data: " + e);
		}
	}

	private SequenceAttribute readSequence(DicomInputStream i, AttributeTag tag, long vl, SpecificCharacterSet cs) throws IOException, DicomException {
		SequenceAttribute s = new SequenceAttribute(tag);
		long end = vl == UNDEFINED ? -1 : i.getPosition() + vl;
		while (end < 0 || i.getPosition() < end) {
			long itemStart = i.getPosition();
			int g = i.readUnsigned16();
			int e = i.readUnsigned16();
			long il = i.readUnsigned32();
			AttributeTag t = new AttributeTag(g, e);
			if (t.equals(SEQUENCE_END)) break;
			if (!t.equals(ITEM)) throw new DicomException("Expected an item in sequence " + tag + ", found " + t);
			AttributeList item = new AttributeList();
			item.readUntil(i, il == UNDEFINED ? -1 : i.getPosition() + il, null, cs, false, false);
			s.addItem(item, itemStart);
		}
		return s;
	}

	// ---------------------------------------------------------------- writing

	/**
	 * Writes the attributes in tag order; when the stream has meta information the data set
	 * syntax starts at the first attribute after group 0002.
	 */
	public void write(DicomOutputStream o) throws IOException, DicomException {
		for (Attribute a : values()) {
			if (o.isWritingMeta() && a.getTag().getGroup() != 0x0002) o.setTransferSyntaxToDataset();
			a.write(o);
		}
		if (o.isWritingMeta()) o.setTransferSyntaxToDataset();
		o.flush();
	}

	/**
	 * Writes to a stream.
	 * @param out the stream
	 * @param tsUID the data set transfer syntax
	 * @param useMeta whether to write the preamble and the meta information (group 0002)
	 * @param useBufferedStream whether to buffer the stream
	 */
	public void write(OutputStream out, String tsUID, boolean useMeta, boolean useBufferedStream) throws IOException, DicomException {
		OutputStream os = useBufferedStream ? new BufferedOutputStream(out) : out;
		DicomOutputStream o = new DicomOutputStream(os, useMeta ? TransferSyntax.ExplicitVRLittleEndian : null, tsUID);
		if (useMeta) {
			write(o);
		} else {
			for (Attribute a : values()) {
				if (a.getTag().getGroup() != 0x0002) a.write(o);
			}
		}
		o.flush();
	}

	/** Writes to a file, closing it afterwards. */
	public void write(String name, String tsUID, boolean useMeta, boolean useBufferedStream) throws IOException, DicomException {
		write(new File(name), tsUID, useMeta, useBufferedStream);
	}

	/** Writes to a file, closing it afterwards. */
	public void write(File f, String tsUID, boolean useMeta, boolean useBufferedStream) throws IOException, DicomException {
		OutputStream out = new FileOutputStream(f);
		try {
			write(out, tsUID, useMeta, useBufferedStream);
		} finally {
			out.close();
		}
	}

	/** Writes a Part 10 file in explicit VR little endian. */
	public void write(String name) throws IOException, DicomException {
		write(name, TransferSyntax.ExplicitVRLittleEndian, true, true);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Attribute a : values()) sb.append(a).append('\n');
		return sb.toString();
	}
}
