package com.lansazo.network;

/**
 * Stand-in for the DICOM toolkit's network exception: an association or message exchange that
 * failed (rejected, aborted, unexpected PDU or status).
 */
public class DicomNetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public DicomNetworkException(String msg) {
		super(msg);
	}
}
