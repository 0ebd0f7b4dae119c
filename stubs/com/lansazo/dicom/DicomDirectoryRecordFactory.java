package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's factory of DICOMDIR records.
 */
public class DicomDirectoryRecordFactory {

	/** A factory. */
	public DicomDirectoryRecordFactory() {
	}

	/** @return a new record under parent holding list */
	public DicomDirectoryRecord getNewDicomDirectoryRecord(DicomDirectoryRecord parent, AttributeList list) {
		return new DicomDirectoryRecord(parent, list);
	}
}
