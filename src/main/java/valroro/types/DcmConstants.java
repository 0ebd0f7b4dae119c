package valroro.types;

import java.util.HashMap;

/**
 * DICOM constants of the client: the SOP classes and modalities an AE can be set to send each
 * image type as, the modalities queried, film sizes of DICOM printers, the private tags the
 * client writes and reads, MPPS discontinuation reasons, tooth codes and retry defaults.
 */
public final class DcmConstants
{
	// SOP class names, as shown in the AE setup and stored with the AE
	public static final String SOP_DX_PRESENTATION = "Digital X-Ray Image - For Presentation";
	public static final String SOP_DX_PROCESSING = "Digital X-Ray Image - For Processing";
	public static final String SOP_IO_PRESENTATION = "Digital Intra-oral X-Ray Image - For Presentation";
	public static final String SOP_IO_PROCESSING = "Digital Intra-oral X-Ray Image - For Processing";
	public static final String SOP_CR = "Computed Radiography Image";
	public static final String SOP_SC = "Secondary Capture Image";
	public static final String SOP_VL_PHOTO = "VL Photographic Image";
	public static final String SOP_CT = "CT Image";
	public static final String SOP_ENHANCED_CT = "Enhanced CT Image";
	public static final String SOP_RAW = "Raw Data";

	/** SOP class UID by SOP class name. */
	public static final HashMap<String, String> SOP_CLASS_MAP = new HashMap<String, String>();

	static
	{
		// The keys are the names stored with an AE, so changing a SOP_ string makes an already
		// stored name miss in this map.
		SOP_CLASS_MAP.put(SOP_DX_PRESENTATION, "1.2.840.10008.5.1.4.1.1.1.1");
		SOP_CLASS_MAP.put(SOP_DX_PROCESSING, "1.2.840.10008.5.1.4.1.1.1.1.1");
		SOP_CLASS_MAP.put(SOP_IO_PRESENTATION, "1.2.840.10008.5.1.4.1.1.1.3");
		SOP_CLASS_MAP.put(SOP_IO_PROCESSING, "1.2.840.10008.5.1.4.1.1.1.3.1");
		// UIDs must be compared as whole strings, since this CR UID is a prefix of the DX UIDs
		// above it.
		SOP_CLASS_MAP.put(SOP_CR, "1.2.840.10008.5.1.4.1.1.1");
		SOP_CLASS_MAP.put(SOP_SC, "1.2.840.10008.5.1.4.1.1.7");
		SOP_CLASS_MAP.put(SOP_VL_PHOTO, "1.2.840.10008.5.1.4.1.1.77.1.4");
		SOP_CLASS_MAP.put(SOP_CT, "1.2.840.10008.5.1.4.1.1.2");
		SOP_CLASS_MAP.put(SOP_ENHANCED_CT, "1.2.840.10008.5.1.4.1.1.2.1");
		SOP_CLASS_MAP.put(SOP_RAW, "1.2.840.10008.5.1.4.1.1.66");
	}

	/** SOP classes a panoramic image can be sent as. */
	public static final String[] PAN_SOP_CLASSES = { SOP_DX_PRESENTATION, SOP_DX_PROCESSING, SOP_CR, SOP_SC };
	/** SOP classes a cephalometric image can be sent as. */
	public static final String[] CEPH_SOP_CLASSES = { SOP_DX_PRESENTATION, SOP_DX_PROCESSING, SOP_CR, SOP_SC };
	/** SOP classes an intra-oral image can be sent as. */
	public static final String[] INTRA_SOP_CLASSES = { SOP_IO_PRESENTATION, SOP_IO_PROCESSING, SOP_DX_PRESENTATION, SOP_CR, SOP_SC };
	/** SOP classes a photo can be sent as. */
	public static final String[] PHOTO_SOP_CLASSES = { SOP_SC, SOP_VL_PHOTO };
	/** SOP classes a CBCT volume can be sent as. */
	public static final String[] CBVT_SOP_CLASSES = { SOP_CT, SOP_ENHANCED_CT, SOP_RAW };
	/** SOP classes a 3D snapshot can be sent as. */
	public static final String[] SNAPSHOT_SOP_CLASSES = { SOP_SC, SOP_VL_PHOTO };

	/** Modalities a panoramic image can be sent as. */
	public static final String[] PAN_MODALITIES = { "PX", "DX", "CR", "OT" };
	/** Modalities a cephalometric image can be sent as. */
	public static final String[] CEPH_MODALITIES = { "DX", "CR", "PX", "OT" };
	/** Modalities an intra-oral image can be sent as. */
	public static final String[] INTRA_MODALITIES = { "IO", "DX", "CR", "OT" };
	/** Modalities a photo can be sent as. */
	public static final String[] PHOTO_MODALITIES = { "XC", "OT" };
	/** Modalities a CBCT volume can be sent as. */
	public static final String[] CBVT_MODALITIES = { "CT", "OT" };
	/** Modalities a 3D snapshot can be sent as. */
	public static final String[] SNAPSHOT_MODALITIES = { "OT", "CT", "XC" };

	/** Modalities offered in worklist and query/retrieve searches; the first is "any". */
	public static final String[] QUERY_MODALITIES = { "", "PX", "DX", "IO", "CR", "CT", "XC", "OT" };

	/** Film sizes of DICOM print; the first entry means the printer's default. */
	public static final String[] FILM_SIZES = { "", "8INX10IN", "8_5INX11IN", "10INX12IN", "10INX14IN",
		"11INX14IN", "11INX17IN", "14INX14IN", "14INX17IN", "24CMX24CM", "24CMX30CM", "A4", "A3" };

	private static final double CM_PER_IN = 2.54;
	/**
	 * Row i holds the width and height in cm of FILM_SIZES[i], so both arrays must keep the same
	 * length and order. "8INX10IN" at index 1 gives 8 × 2.54 = 20.32 by 10 × 2.54 = 25.4 cm, and
	 * A4 at index 11 gives 21.0 by 29.7. Row 0 is {0, 0} for the empty entry, the printer's
	 * default.
	 */
	private static final double[][] FILM_SIZES_CM = { { 0, 0 }, { 8 * CM_PER_IN, 10 * CM_PER_IN },
		{ 8.5 * CM_PER_IN, 11 * CM_PER_IN }, { 10 * CM_PER_IN, 12 * CM_PER_IN }, { 10 * CM_PER_IN, 14 * CM_PER_IN },
		{ 11 * CM_PER_IN, 14 * CM_PER_IN }, { 11 * CM_PER_IN, 17 * CM_PER_IN }, { 14 * CM_PER_IN, 14 * CM_PER_IN },
		{ 14 * CM_PER_IN, 17 * CM_PER_IN }, { 24, 24 }, { 24, 30 }, { 21.0, 29.7 }, { 29.7, 42.0 } };

	// Private tags written to and read from images
	public static final int RX_PRIVATE_IMAGE_GROUP = 0x3113;
	/**
	 * A private creator element 0x00bb reserves elements 0xbb00 to 0xbbFF of its group. So block
	 * 0x0010 owns the 0x10xx tags below, e.g. (3113,1001), and block 0x0011 owns the 0x11xx ones,
	 * e.g. (3113,1101). A tag moved to another block needs its high byte changed with it.
	 */
	public static final int RX_PRIVATE_SMARTPAN_BLOCK = 0x0010;
	public static final int RX_PRIVATE_SMARTPAN_INSTANCE_UID = 0x1001;
	public static final int RX_PRIVATE_SMARTPAN_LAYER = 0x1002;
	public static final int RX_PRIVATE_SMARTPAN_SLICE = 0x1003;
	public static final int RX_PRIVATE_RESLICER_INSTANCE_UID = 0x1011;
	public static final int RX_PRIVATE_RESLICER_SLICE = 0x1012;
	public static final int RX_PRIVATE_STUDY_TEMPLATE_BLOCK = 0x0011;
	public static final int RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION = 0x1101;
	public static final int RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER = 0x1102;

	// Private tags of a regional health care system: HSA IDs of provider, scanner and clinic
	public static final int VGR_PRIVATE_GROUP = 0x0011;
	public static final int VGR_PRIVATE_HSA_IDS_BLOCK = 0x0010;
	public static final int VGR_PRIVATE_PROVIDERID_TAG = 0x1001;
	public static final int VGR_PRIVATE_SCANNERID_TAG = 0x1002;
	public static final int VGR_PRIVATE_CLINICID_TAG = 0x1003;

	/** Patient name of an anonymised object, followed by a number. */
	public static final String DCM_ANONYMOUS_PATIENT_NAME_PREFIX = "Anonymous^";
	/** Patient ID of an anonymised object, followed by a number. */
	public static final String DCM_ANONYMOUS_PATIENT_ID_PREFIX = "ANON";

	/** How many times an MPPS message is sent before giving up. */
	public static final int DEFAULT_MPPS_RETRY_LIMIT = 3;
	/** Seconds between MPPS sending attempts. */
	public static final int DEFAULT_MPPS_RETRY_DELAY = 60;
	/** How many times a storage commitment is requested before giving up. */
	public static final int DEFAULT_STORAGE_CMT_RETRY_LIMIT = 3;
	/** Days a committed image waits before deletion. */
	public static final int DEFAULT_STORAGE_CMT_DELETION_DELAY = 7;

	/** MPPS discontinuation reason codes (DICOM CID 9300) and their meanings. */
	private static final String[][] DISCONTINUATION_REASONS = {
		{ "110500", "Doctor canceled procedure" },
		{ "110501", "Equipment failure" },
		{ "110502", "Incorrect procedure ordered" },
		{ "110503", "Patient allergic to media/contrast" },
		{ "110504", "Patient died" },
		{ "110505", "Patient refused to continue procedure" },
		{ "110506", "Patient taken for treatment or surgery" },
		{ "110507", "Patient did not arrive" },
		{ "110508", "Patient pregnant" },
		{ "110509", "Change of procedure for correct charging" },
		{ "110510", "Duplicate order" },
		{ "110511", "Nursing unit cancel" },
		{ "110512", "Incorrect side ordered" },
		{ "110513", "Discontinued for unspecified reason" },
		{ "110514", "Incorrect worklist entry selected" } };

	private DcmConstants()
	{
	}

	/**
	 * @return the film sizes, as FILM_SIZES
	 */
	public static String[] getFilmSizes()
	{
		// A copy is returned so that a caller writing into it cannot change FILM_SIZES, which the
		// width and height lookups rely on.
		return FILM_SIZES.clone();
	}

	/**
	 * @param filmSize one of FILM_SIZES
	 * @return width of the film in cm, 0 for an unknown size
	 */
	public static double getFilmWidthCm(String filmSize)
	{
		// The lookup is exact and case-sensitive: "a4", an unknown name and null all give -1. The
		// caller then gets 0, the same as for the empty default entry.
		int i = indexOf(FILM_SIZES, filmSize);
		return (i >= 0) ? FILM_SIZES_CM[i][0] : 0;
	}

	/**
	 * @param filmSize one of FILM_SIZES
	 * @return height of the film in cm, 0 for an unknown size
	 */
	public static double getFilmHeightCm(String filmSize)
	{
		int i = indexOf(FILM_SIZES, filmSize);
		return (i >= 0) ? FILM_SIZES_CM[i][1] : 0;
	}

	private static int indexOf(String[] values, String value)
	{
		for (int i = 0; i < values.length; i++)
		{
			// equals is called on the array element, so a null value matches nothing and gives -1
			// without throwing; the same holds for a null code in the discontinuation lookup.
			if (values[i].equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * @param code a discontinuation reason code, e.g. "110513"
	 * @return its meaning, or null for an unknown code
	 */
	public static String getProcedureDiscontinuationMeaning(String code)
	{
		for (String[] reason : DISCONTINUATION_REASONS)
		{
			if (reason[0].equals(code))
				return reason[1];
		}
		return null;
	}

	/**
	 * SNOMED (SNM3) code of a permanent tooth. The index is the tooth's position in a ToothMask,
	 * which runs as the universal tooth numbers 1..32 do (upper right third molar first), and the
	 * code is "T-54" followed by the universal number and "0".
	 *
	 * @param index tooth index 0..31
	 * @return the code, e.g. "T-54010" for index 0
	 */
	public static String toothCodeByIndex(int index)
	{
		// %02d pads to two digits: index 0 gives "T-54010", index 8 "T-54090" and index 31
		// "T-54320". The range is not checked here. Index -1 gives "T-54000" and index 99 gives
		// "T-541000", and toothIndexByCode turns both into -1.
		return String.format("T-54%02d0", index + 1);
	}

	/**
	 * Reverse of toothCodeByIndex.
	 *
	 * @param code a tooth code
	 * @return the tooth index 0..31, or -1 for a code that is not one
	 */
	public static int toothIndexByCode(String code)
	{
		// matches() needs the whole string to fit the pattern, so "T-5401", "T-540100" and any
		// code not ending in 0 are rejected.
		if (code == null || !code.matches("T-54\\d\\d0"))
			return -1;
		// The two characters after "T-54" are the universal number: "T-54170" gives 17 and so
		// index 16.
		int universal = Integer.parseInt(code.substring(4, 6));
		// The pattern lets through "T-54000" and "T-54330" to "T-54990", which are outside 1..32
		// and give -1.
		return (universal >= 1 && universal <= 32) ? universal - 1 : -1;
	}
}
