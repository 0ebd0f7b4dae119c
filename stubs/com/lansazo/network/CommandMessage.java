package com.lansazo.network;

/**
 * Stand-in for the DICOM toolkit's DIMSE command message: an encoded command set.
 */
public interface CommandMessage {
	/** @return the command set, implicit VR little endian (PS3.7 section 6.3.1) */
	byte[] getBytes();
}
