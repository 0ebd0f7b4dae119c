package com.lansazo.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the DICOM toolkit's file meta information: adds group 0002 of PS3.10 section 7.1
 * to a list so that it is written as a Part 10 file.
 */
public class FileMetaInformation {

	/**
	 * Adds the meta information, taking the SOP class and instance from the list's SOP Class UID
	 * (0008,0016) and SOP Instance UID (0008,0018).
	 * @param list the data set
	 * @param transferSyntaxUID the syntax the data set will be written in
	 * @param sourceApplicationEntityTitle the AE title of the writer, or null
	 */
	public static void addFileMetaInformation(AttributeList list, String transferSyntaxUID, String sourceApplicationEntityTitle) throws DicomException {
		String sopClass = Attribute.getSingleStringValueOrNull(list, TagFromName.SOPClassUID);
		String sopInstance = Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID);
		if (sopClass == null || sopInstance == null) throw new DicomException("SOP Class UID and SOP Instance UID are needed for the meta information");
		addFileMetaInformation(list, sopClass, sopInstance, transferSyntaxUID, sourceApplicationEntityTitle);
	}

	/**
	 * Adds the meta information.
	 * @param list the data set
	 * @param mediaStorageSOPClassUID the SOP class
	 * @param mediaStorageSOPInstanceUID the SOP instance
	 * @param transferSyntaxUID the syntax the data set will be written in
	 * @param sourceApplicationEntityTitle the AE title of the writer, or null
	 */
	public static void addFileMetaInformation(AttributeList list, String mediaStorageSOPClassUID, String mediaStorageSOPInstanceUID,
			String transferSyntaxUID, String sourceApplicationEntityTitle) throws DicomException {
		AttributeList meta = new AttributeList();
		OtherByteAttribute version = new OtherByteAttribute(TagFromName.FileMetaInformationVersion);
		version.setValues(new byte[] { 0, 1 });
		meta.put(version);
		put(meta, new UniqueIdentifierAttribute(TagFromName.MediaStorageSOPClassUID), mediaStorageSOPClassUID);
		put(meta, new UniqueIdentifierAttribute(TagFromName.MediaStorageSOPInstanceUID), mediaStorageSOPInstanceUID);
		put(meta, new UniqueIdentifierAttribute(TagFromName.TransferSyntaxUID), transferSyntaxUID);
		put(meta, new UniqueIdentifierAttribute(TagFromName.ImplementationClassUID), VersionAndConstants.implementationClassUID);
		if (sourceApplicationEntityTitle != null && sourceApplicationEntityTitle.length() > 0) {
			put(meta, new ApplicationEntityAttribute(TagFromName.SourceApplicationEntityTitle), sourceApplicationEntityTitle);
		}
		long length;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DicomOutputStream o = new DicomOutputStream(bos, null, TransferSyntax.ExplicitVRLittleEndian);
			meta.write(o);
			length = o.getByteCount();
		} catch (IOException e) {
			throw new DicomException("Cannot encode meta information: " + e.getMessage());
		}
		UnsignedLongAttribute groupLength = new UnsignedLongAttribute(TagFromName.FileMetaInformationGroupLength);
		groupLength.addValue(length);
		meta.put(groupLength);
		// Meta information from an earlier call is replaced as a whole.
		list.subMap(new AttributeTag(0x0002, 0x0000), new AttributeTag(0x0003, 0x0000)).clear();
		list.putAll(meta);
	}

	private static void put(AttributeList l, Attribute a, String v) throws DicomException {
		if (v == null) throw new DicomException("Missing value for " + a.getTag());
		a.addValue(v);
		l.put(a);
	}
}
