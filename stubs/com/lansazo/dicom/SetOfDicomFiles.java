package com.lansazo.dicom;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashSet;

/**
 * Stand-in for the DICOM toolkit's set of files to send: each entry holds the file name and its
 * SOP class, SOP instance and transfer syntax, read from the file's meta information.
 */
public class SetOfDicomFiles extends HashSet<SetOfDicomFiles.DicomFile> {
	private static final long serialVersionUID = 1L;

	/** One file of the set. */
	public static class DicomFile {
		private final String m_FileName;
		private String m_SOPClassUID;
		private String m_SOPInstanceUID;
		private String m_TransferSyntaxUID;

		/** Reads the file's header (up to the pixel data) for its UIDs. */
		public DicomFile(String fileName) {
			m_FileName = fileName;
			try {
				DicomInputStream i = new DicomInputStream(new BufferedInputStream(new FileInputStream(fileName)));
				try {
					AttributeList l = new AttributeList();
					l.read(i, TagFromName.PixelData);
					m_SOPClassUID = Attribute.getSingleStringValueOrNull(l, TagFromName.MediaStorageSOPClassUID);
					if (m_SOPClassUID == null) m_SOPClassUID = Attribute.getSingleStringValueOrNull(l, TagFromName.SOPClassUID);
					m_SOPInstanceUID = Attribute.getSingleStringValueOrNull(l, TagFromName.MediaStorageSOPInstanceUID);
					if (m_SOPInstanceUID == null) m_SOPInstanceUID = Attribute.getSingleStringValueOrNull(l, TagFromName.SOPInstanceUID);
					m_TransferSyntaxUID = Attribute.getSingleStringValueOrNull(l, TagFromName.TransferSyntaxUID);
					if (m_TransferSyntaxUID == null) m_TransferSyntaxUID = i.getTransferSyntaxInUse().getUID();
				} finally {
					i.close();
				}
			} catch (Exception e) {
				// A file that cannot be read keeps null UIDs; sending it then fails for that file.
			}
		}

		/** @return the file name */
		public String getFileName() { return m_FileName; }
		/** @return the SOP class UID, or null */
		public String getSOPClassUID() { return m_SOPClassUID; }
		/** @return the SOP instance UID, or null */
		public String getSOPInstanceUID() { return m_SOPInstanceUID; }
		/** @return the transfer syntax of the file's data set, or null */
		public String getTransferSyntaxUID() { return m_TransferSyntaxUID; }
	}

	/** Adds a file by name, reading its UIDs. @return true when added */
	public boolean add(String fileName) {
		return add(new DicomFile(fileName));
	}
}
