package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's exception for malformed or unsupported DICOM content.
 */
public class DicomException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public DicomException(String msg) {
		super(msg);
	}
}
