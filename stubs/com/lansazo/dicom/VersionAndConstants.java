package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's implementation identification, sent in the meta information
 * of files and in association requests (PS3.7 Annex D.3.3.2). The class UID is a UUID-derived
 * UID under the 2.25 root (PS3.5 Annex B.2), which needs no registration.
 */
public class VersionAndConstants {
	/** The Implementation Class UID. */
	public static final String implementationClassUID = "2.25.155288304863212311098484268037980771660";
}
