/*
 * Names 43 oral mucosa locations as fixed instances with codes 1 to 43, with no code 0 and no NONE
 * entry, and turns each into an English label. toString() passes a word count of 1 to
 * toString(int). That method picks the label by comparing identity against every constant and
 * hands the label and the count to StrTools.shorten. fromInt turns a stored code back into an
 * instance through the shared EnumeratedType lookup, using a class token the caller supplies.
 * Unlike most of the sibling types the class is not declared final, though its private constructor
 * still keeps outside code from creating instances.
 */
package sytavio.enums;

import ralradex.tools.StrTools;

/**
 * Mucosal Area types.<br>
 */
public class MucosalAreaType extends EnumeratedType {
	/**
	 * Serialization version tag, 1 here rather than 2 as in the sibling types; changing it breaks
	 * reading of instances written under the current value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Codes run from 1 upward with no gaps, so the highest code, 43, equals the number of
	 * constants.
	 */
	public static final MucosalAreaType LABIAL_COMMISSURE_R = new MucosalAreaType(1);
	public static final MucosalAreaType BUCCAL_MUCOSA_R = new MucosalAreaType(2);
	public static final MucosalAreaType LABIAL_COMMISSURE_L = new MucosalAreaType(3);
	public static final MucosalAreaType BUCCAL_MUCOSA_L = new MucosalAreaType(4);
	public static final MucosalAreaType LABIAL_MUCOSA_U = new MucosalAreaType(5);
	public static final MucosalAreaType LABIAL_MUCOSA_L = new MucosalAreaType(6);
	public static final MucosalAreaType BUCCAL_SULCUS_L = new MucosalAreaType(7);
	public static final MucosalAreaType LABIAL_SULCUS_MAX = new MucosalAreaType(8);
	public static final MucosalAreaType BUCCAL_SULCUS_MAX = new MucosalAreaType(9);
	public static final MucosalAreaType BUCCAL_SULCUS_R = new MucosalAreaType(10);
	public static final MucosalAreaType LABIAL_SULCUS_MAND = new MucosalAreaType(11);
	public static final MucosalAreaType BUCCAL_SULCUS_MAND = new MucosalAreaType(12);
	public static final MucosalAreaType ALVEOLAR_RIDGE_BUCCAL_R = new MucosalAreaType(13);
	public static final MucosalAreaType ALVEOLAR_RIDGE_LABIALLY_MAX = new MucosalAreaType(14);
	public static final MucosalAreaType ALVEOLAR_RIDGE_BUCCAL_MAX = new MucosalAreaType(15);
	public static final MucosalAreaType ALVEOLAR_RIDGE_BUCCAL_MAND = new MucosalAreaType(16);
	public static final MucosalAreaType ALVEOLAR_RIDGE_LABIALLY_MAND = new MucosalAreaType(17);
	public static final MucosalAreaType ALVEOLAR_RIDGE_BUCCAL_L = new MucosalAreaType(18);
	public static final MucosalAreaType ALVEOLAR_RIDGE_PALATALLY_R = new MucosalAreaType(19);
	public static final MucosalAreaType ALVEOLAR_RIDGE_PALATALLY = new MucosalAreaType(20);
	public static final MucosalAreaType ALVEOLAR_RIDGE_PALATALLY_L = new MucosalAreaType(21);
	public static final MucosalAreaType ALVEOLAR_RIDGE_LINGUALLY_R = new MucosalAreaType(22);
	public static final MucosalAreaType ALVEOLAR_RIDGE_LINGUALLY = new MucosalAreaType(23);
	public static final MucosalAreaType ALVEOLAR_RIDGE_LINGUALLY_L = new MucosalAreaType(24);
	public static final MucosalAreaType FLOOR_OF_MOUTH_LATERAL_R = new MucosalAreaType(25);
	public static final MucosalAreaType FLOOR_OF_MOUTH_FONTRAL = new MucosalAreaType(26);
	public static final MucosalAreaType FLOOR_OF_MOUTH_LATERAL_L = new MucosalAreaType(27);
	public static final MucosalAreaType VENTRAL_SURFACE_OF_TONGUE_R = new MucosalAreaType(28);
	public static final MucosalAreaType VENTRAL_SURFACE_OF_TONGUE_L = new MucosalAreaType(29);
	public static final MucosalAreaType MARGIN_OF_TONGUE_R = new MucosalAreaType(30);
	public static final MucosalAreaType MARGIN_OF_TONGUE_L = new MucosalAreaType(31);
	public static final MucosalAreaType TIP_OF_TONGUE = new MucosalAreaType(32);
	public static final MucosalAreaType DORSUM_OF_TONGUE_R = new MucosalAreaType(33);
	public static final MucosalAreaType DORSUM_OF_TONGUE_L = new MucosalAreaType(34);
	public static final MucosalAreaType BASE_OF_TONGUE = new MucosalAreaType(35);
	public static final MucosalAreaType HARD_PALATE_R = new MucosalAreaType(36);
	public static final MucosalAreaType HARD_PALATE_L = new MucosalAreaType(37);
	public static final MucosalAreaType SOFT_PALATE_R = new MucosalAreaType(38);
	public static final MucosalAreaType SOFT_PALATE_L = new MucosalAreaType(39);
	public static final MucosalAreaType ANTERIOR_TONSILLAR_PILLAR_R = new MucosalAreaType(40);
	public static final MucosalAreaType ANTERIOR_TONSILLAR_PILLAR_L = new MucosalAreaType(41);
	public static final MucosalAreaType VERMILION_BORDER_U = new MucosalAreaType(42);
	public static final MucosalAreaType VERMILION_BORDER_L = new MucosalAreaType(43);
	

	/**
	 * Private, so each area has exactly one instance and toString(int) can match them with ==.
	 */
	private MucosalAreaType(int value) {
		super(value);
	}

	/**
	 * For serialization: Get an instance of this enumerated type.
	 */
	public static MucosalAreaType fromInt(Class clazz, int val) {
		// The caller chooses which class's instances are searched; the cast requires the found
		// instance to be a MucosalAreaType and throws ClassCastException for any other type.
		return (MucosalAreaType) EnumeratedType.fromInt(clazz, val);
	}

	/**
	 * Get the mucosal area name of enum object
	 */
	@Override
	public String toString() {
		// Uses a word count of 1, so string concatenation and logging get whatever toString(1)
		// yields.
		return toString(1);
	}

	/**
	 * Get the mucosal area name of enum object
	 * @param numwords number of words to use
	 */
	public String toString(int numwords) {
		// Stays null unless one of the identity checks below matches.
		String s = null;
		MucosalAreaType mat = this;

        // Each constant has its own plain if with no else, so all 43 comparisons run even after a
        // match; because the constants are distinct objects, at most one of them assigns s. A
        // constant added above without a line here gets no label and falls through to the empty
        // string.
        if (mat==LABIAL_COMMISSURE_R) s = "labial commissure right";
        if (mat==BUCCAL_MUCOSA_R) s = "buccal mucosa right";
        if (mat==LABIAL_COMMISSURE_L) s = "labial commissure left";
        if (mat==BUCCAL_MUCOSA_L) s = "buccal mucosa left";
        if (mat==LABIAL_MUCOSA_U) s = "labial mucosa upper";
        if (mat==LABIAL_MUCOSA_L) s = "labial mucosa lower";
        // Labels are literal text chosen per constant and are not derived from the field names, so
        // renaming a field leaves its label unchanged.
        if (mat==BUCCAL_SULCUS_L) s = "vestibule maxillary buccal posterior right";
        if (mat==LABIAL_SULCUS_MAX) s = "vestibule maxillary buccal anterior";
        if (mat==BUCCAL_SULCUS_MAX) s = "vestibule maxillary buccal posterior left";
        if (mat==BUCCAL_SULCUS_R) s = "vestibule mandibular buccal right";
        if (mat==LABIAL_SULCUS_MAND) s ="vestibule mandibular buccal";
        if (mat==BUCCAL_SULCUS_MAND) s ="vestibule mandibular buccal left";
        if (mat==ALVEOLAR_RIDGE_BUCCAL_R) s ="alveolar ridge maxillary buccal posterior right";
        if (mat==ALVEOLAR_RIDGE_LABIALLY_MAX) s = "alveolar ridge maxillary buccal anterior";
        if (mat==ALVEOLAR_RIDGE_BUCCAL_MAX) s = "alveolar ridge maxillary buccal posterior left";
        if (mat==ALVEOLAR_RIDGE_BUCCAL_L) s = "alveolar ridge mandibular buccal left";
        if (mat==ALVEOLAR_RIDGE_LABIALLY_MAND) s = "alveolar ridge mandibular buccal";
        if (mat==ALVEOLAR_RIDGE_BUCCAL_MAND) s = "alveolar ridge mandibular buccal right";
        if (mat==ALVEOLAR_RIDGE_PALATALLY_R) s = "alveolar ridge maxillary lingual right";
        if (mat==ALVEOLAR_RIDGE_PALATALLY) s = "alveolar ridge maxillary lingual anterior";
        if (mat==ALVEOLAR_RIDGE_PALATALLY_L) s = "alveolar ridge maxillary lingual left";
        if (mat==ALVEOLAR_RIDGE_LINGUALLY_R) s = "alveolar ridge mandibular lingual right";
        if (mat==ALVEOLAR_RIDGE_LINGUALLY) s = "alveolar ridge mandibular lingual";
        if (mat==ALVEOLAR_RIDGE_LINGUALLY_L) s = "alveolar ridge mandibular lingual left";
        if (mat==FLOOR_OF_MOUTH_LATERAL_R) s = "floor of the mouth lateral right";
        if (mat==FLOOR_OF_MOUTH_FONTRAL) s = "floor of the mouth frontal";
        if (mat==FLOOR_OF_MOUTH_LATERAL_L) s = "floor of the mouth lateral left";
        if (mat==VENTRAL_SURFACE_OF_TONGUE_R) s = "ventral surface of the tongue right";
        if (mat==VENTRAL_SURFACE_OF_TONGUE_L) s = "ventral surface of the tongue left";
        if (mat==MARGIN_OF_TONGUE_R) s = "lateral border of tongue right";
        if (mat==MARGIN_OF_TONGUE_L) s = "lateral border of tongue left";
        if (mat==TIP_OF_TONGUE) s = "tip of the tongue";
        if (mat==DORSUM_OF_TONGUE_R) s = "dorsum of the tongue right";
        if (mat==DORSUM_OF_TONGUE_L) s = "dorsum of the tongue left";
        if (mat==BASE_OF_TONGUE) s = "base of the tongue";
        if (mat==HARD_PALATE_R) s = "hard palate right";
        if (mat==HARD_PALATE_L) s = "hard palate left";
        if (mat==SOFT_PALATE_R) s = "soft palate right";
        if (mat==SOFT_PALATE_L) s = "soft palate left";
        if (mat==ANTERIOR_TONSILLAR_PILLAR_R) s = "anterior tonsillar pillar right";
        if (mat==ANTERIOR_TONSILLAR_PILLAR_L) s = "anterior tonsillar pillar left";
        if (mat==VERMILION_BORDER_U) s = "vermilion border upper";
        if (mat==VERMILION_BORDER_L) s = "vermilion border lower";

		// Fallback for an instance that matched none of the checks, so StrTools.shorten always
		// receives a non-null string.
		if (s == null) {
			s = "";
		}

		// The label and the requested word count both go to StrTools.shorten, and its result is
		// returned as is; when called through toString() the count is 1.
		return StrTools.shorten(s, numwords);
	}
}
