/*
 * Holds the short string keys that name each view and each UI, and static helpers over them. The
 * keyOf predicates sort a key into its UI group. The ...OfThisModule tests and getters pair a
 * group test with that group's axial, sagittal, coronal, cross-section or panoramic key. Other
 * helpers give linked keys, centric variants and colours. The module key is always compared with
 * String.equals on the argument, so matching is case-sensitive and a null module key throws
 * NullPointerException. The getters throw UnsupportedOperationException for keys they do not map,
 * whereas getSynchronizedKeys returns null.
 */
package torrotor.module;

import java.awt.Color;

public class Constant3D {
	/**
	 * UI keys, one per top-level UI. getUIKey maps view keys to these, and its own keyOf predicate
	 * accepts each one.
	 */
	public static final String EXPLORER_UIKEY = "E";
	public static final String PANORAMIC_UIKEY = "P";
	public static final String CROSS_SECTION_UIKEY = "C";
	public static final String TMJ_UIKEY = "T";
	public static final String COMPARE_UIKEY = "M";
	public static final String SURFACE_SCAN_UIKEY = "S";
	public static final String JAW_TRACKING_UIKEY="J";
	public static final String RESLICER = "RS";

	/**
	 * Explorer plane keys: for explorer keys the getters pick Z as axial, X as sagittal and Y as
	 * coronal.
	 */
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";
	/**
	 * Oriented explorer keys. keyOfExplorer accepts them, so the explorer getters map them too,
	 * but getUIKey does not list them and throws.
	 */
	public static final String EOX = "EOX";
	public static final String EOY = "EOY";
	public static final String EOZ = "EOZ";

	/**
	 * Panoramic views are PA (axial), PS (sagittal) and PP (panoramic); cross-section views are CA
	 * (axial), CP (panoramic) and CC (cross-section), as the getters map them.
	 */
	public static final String PA = "PA";
	public static final String PS = "PS";
	public static final String PP = "PP";
	public static final String CA = "CA";
	public static final String CP = "CP";
	public static final String CC = "CC";
	/**
	 * Tangent and centric forms of CC, plus centric CA. convertToCentric and convertToNonCentric
	 * switch between plain and centric forms, and isTangent is true only for CCT and CCTC.
	 */
	public static final String CC_TANGENT = "CCT";
	public static final String CC_CENTRIC = "CCC";
	public static final String CC_TANGENT_CENTRIC = "CCTC";
	public static final String CA_CENTRIC="CAC";

	/**
	 * Compare view keys: CX, CY and CZ are the main set, and the U and L suffixes mark the upper
	 * and lower side-by-side sets, as keyOfCompareMain and the SideBySide predicates split them.
	 */
	public static final String CX = "CX";
	public static final String CY = "CY";
	public static final String CZ = "CZ";
	public static final String CXU = "CXU";
	public static final String CYU = "CYU";
	public static final String CZU = "CZU";
	public static final String CXL = "CXL";
	public static final String CYL = "CYL";
	public static final String CZL = "CZL";

	/**
	 * TMJ axial view. The PAR/PAL and CR/CL keys below are its paired views, crossed by
	 * getCrossingTMJKey and synchronised by getSynchronizedKeys.
	 */
	public static final String TA = "TA";

	public static final String PAR = "PAR";
	public static final String PAL = "PAL";

	public static final String CR = "CR";
	public static final String CL = "CL";
	public static final String RENDERER = "R";
	
	public static final String TMJ_CROSS_SEC = "TC";
	
	/**
	 * Reslicer cross-section and axial views, grouped with RS by keyOfReslicer.
	 */
	public static final String RCC="RCC";
	public static final String RCA="RCA";

	/**
	 * Accepts the explorer UI key E, the three plane keys and the three oriented keys.
	 */
	public static boolean keyOfExplorer(final String key) {
		return key.equals("X") || key.equals("Y") || key.equals("Z")
				|| key.equals("E") || key.equals("EOX") || key.equals("EOY")
				|| key.equals("EOZ");
	}

	/**
	 * The nine compare axis keys plus the UI key M.
	 */
	public static boolean keyOfCompare(final String key) {
		return key.equals("CX") || key.equals("CY") || key.equals("CZ")
				|| key.equals("CXU") || key.equals("CYU") || key.equals("CZU")
				|| key.equals("CXL") || key.equals("CYL") || key.equals("CZL")
				|| key.equals("M");
	}

	public static boolean keyOfCompareMain(final String key) {
		return key.equals("CX") || key.equals("CY") || key.equals("CZ");
	}

	/**
	 * True for the six upper and lower keys; the main set and M give false.
	 */
	public static boolean keyOfCompareSideBySide(final String key) {
		return keyOfCompareSideBySideUpper(key) || keyOfCompareSideBySideLower(key);
	}
	
	public static boolean keyOfCompareSideBySideUpper(final String key){
		return key.equals("CXU") || key.equals("CYU") || key.equals("CZU");
	}

	public static boolean keyOfCompareSideBySideLower(final String key){
		return key.equals("CXL") || key.equals("CYL") || key.equals("CZL");
	}

	public static boolean keyOfReslicer(final String key) {
		return key.equals("RS") || key.equals("RCC")|| key.equals("RCA");
	}

	public static boolean keyOfSurfaceScan(final String key) {
		return key.equals("S");
	}
	
	public static boolean keyOfJawTracking(final String key) {
		return key.equals("J");
	}

	public static boolean keyOfPanoramic(final String key) {
		return key.equals("PA") || key.equals("PS") || key.equals("PP")
				|| key.equals("P");
	}

	/**
	 * Includes the centric and tangent variants and the UI key C.
	 */
	public static boolean keyOfCrossSec(final String key) {
		return key.equals("CA") || key.equals("CP") || key.equals("CC")
				|| key.equals("CCT") || key.equals("CCC") || key.equals("CCTC") || key.equals("CAC")
				|| key.equals("C");
	}

	/**
	 * Includes the TMJ axial key, the four left/right views and the UI key T.
	 */
	public static boolean keyOfTMJ(final String key) {
		return key.equals("TA") || key.equals("PAL") || key.equals("PAR")
				|| key.equals("CL") || key.equals("CR") || key.equals("T");
	}

	public static boolean keyOfExplorerOriented(final String key) {
		return key.equals("EOX") || key.equals("EOY") || key.equals("EOZ");
	}

	/**
	 * Finds moduleKey's UI group, then tests moduleAxial against that group's axial key(s). No key
	 * belongs to two groups, so the order of the tests does not change the result. ("PA", "PS") is
	 * true and ("Z", "PS") is false; surface-scan and jaw-tracking keys always give false.
	 */
	public static boolean axialOfThisModule(final String moduleAxial, final String moduleKey) {
		if (keyOfExplorer(moduleKey)) {
			if (moduleAxial.equals("Z")) {
				return true;
			}
			return false;
		} else if (keyOfPanoramic(moduleKey)) {
			if (moduleAxial.equals("PA")) {
				return true;
			}
			return false;
		} else if(keyOfReslicer(moduleKey)){
			if(moduleAxial.equals("RCA")){
				return true;
			}
			return false;
		}else if (keyOfCrossSec(moduleKey)) {
			// For cross-section, the plain and the centric axial keys both count.
			if (moduleAxial.equals("CA") || moduleAxial.equals("CAC")) {
				return true;
			}
			return false;
		} else if (keyOfTMJ(moduleKey)) {
			if (moduleAxial.equals("TA")) {
				return true;
			}
			return false;
		} else if (keyOfCompare(moduleKey)) {
			if (moduleAxial.equals("CZ") || moduleAxial.equals("CZU") || moduleAxial.equals("CZL")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Only the explorer, panoramic and compare groups have a sagittal key; every other group gives
	 * false.
	 */
	public static boolean sagittalOfThisModule(final String sagittalKey, final String moduleKey) {
		if (keyOfExplorer(moduleKey)) {
			if (sagittalKey.equals("X")) {
				return true;
			}
			return false;
		} else if (keyOfPanoramic(moduleKey)) {
			if (sagittalKey.equals("PS")) {
				return true;
			}
			return false;
		} else if (keyOfCompare(moduleKey)) {
			if (sagittalKey.equals("CX") || sagittalKey.equals("CXU") || sagittalKey.equals("CXL")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Only the explorer and compare groups have a coronal key.
	 */
	public static boolean coronalOfThisModule(final String coronalKey, final String moduleKey) {
		if (keyOfExplorer(moduleKey)) {
			if (coronalKey.equals("Y")) {
				return true;
			}
			return false;
		} else if (keyOfCompare(moduleKey)) {
			if (coronalKey.equals("CY") || coronalKey.equals("CYU") || coronalKey.equals("CYL")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Panoramic keys share the cross-section group's CC family. TMJ's cross keys are its four
	 * left/right views.
	 */
	public static boolean crossSecOfThisModule(final String moduleCross, final String moduleKey) {
		if(keyOfReslicer(moduleKey)){
			if(moduleCross.equals("RCC")){
				return true;
			}
			return false;
		} else if (keyOfCrossSec(moduleKey) || keyOfPanoramic(moduleKey)) {
			if (moduleCross.equals("CC") || moduleCross.equals("CCT") || moduleCross.equals("CCC") || moduleCross.equals("CCTC")) {
				return true;
			}
			return false;
		} else if (keyOfTMJ(moduleKey)) {
			if (moduleCross.equals("PAL") || moduleCross.equals("PAR") || moduleCross.equals("CL") || moduleCross.equals("CR")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Panoramic keys expect PP and cross-section keys expect CP; every other group gives false.
	 */
	public static boolean panoramicOfThisModule(final String modulePano, final String moduleKey) {
		if (keyOfPanoramic(moduleKey)) {
			if (modulePano.equals("PP")) {
				return true;
			}
			return false;
		} else if (keyOfCrossSec(moduleKey)) {
			if (modulePano.equals("CP")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Tests the key alone, with no module group. Unlike blueModule, it also accepts CAC and RCA.
	 */
	public static boolean axialModule(final String key) {
		return key.equals("Z") || key.equals("PA") || key.equals("CA") || key.equals("CAC")
				|| key.equals("TA") || key.equals("CZ") || key.equals("CZU") || key.equals("CZL")||key.equals("RCA");
	}

	public static boolean sagittalModule(final String key) {
		return key.equals("X") || key.equals("PS") || key.equals("CX")  || key.equals("CXU") || key.equals("CXL");
	}

	public static boolean coronalModule(final String key) {
		return key.equals("Y") || key.equals("CY") || key.equals("CYU") || key.equals("CYL");
	}

	/**
	 * Accepts the UI keys C and T as well as view keys; panoramicModule also accepts C.
	 */
	public static boolean crossSecModule(final String key) {
		return key.equals("CC") || key.equals("CCT") || key.equals("CCC") || key.equals("CCTC")|| key.equals("C")
				|| key.equals("PAL") || key.equals("PAR") || key.equals("CL")
				|| key.equals("CR") ||key.equals("RCC") || key.equals("T");
	}

	/**
	 * True for the two tangent keys, whether centric or not.
	 */
	public static boolean isTangent(final String key){
		return key.equals(CC_TANGENT) || key.equals(CC_TANGENT_CENTRIC);
	}

	/**
	 * Keys with no centric form, and keys already centric, come back unchanged, so a second call
	 * gives the same result. convertToNonCentric undoes it: CCT becomes CCTC and goes back to CCT.
	 */
	public static String convertToCentric(final String key){
		if (key.equals(Constant3D.CC)) {
			return Constant3D.CC_CENTRIC;
		}
		if (key.equals(Constant3D.CC_TANGENT)) {
			return Constant3D.CC_TANGENT_CENTRIC;
		}
		if (key.equals(Constant3D.CA)) {
			return Constant3D.CA_CENTRIC;
		}
		return key;
	}

	public static String convertToNonCentric(final String key){
		if (key.equals(Constant3D.CC_CENTRIC)) {
			return Constant3D.CC;
		}
		if (key.equals(Constant3D.CC_TANGENT_CENTRIC)) {
			return Constant3D.CC_TANGENT;
		}
		if (key.equals(Constant3D.CA_CENTRIC)) {
			return Constant3D.CA;
		}
		return key;
	}

	/**
	 * Accepts the UI keys P and C besides the panoramic views PP and CP.
	 */
	public static boolean panoramicModule(final String key) {
		return key.equals("PP") || key.equals("CP") || key.equals("P")|| key.equals("C");
	}

	/**
	 * Maps any key of a group to the group's axial key: PS gives PA, CXU gives CZU and RCC gives
	 * RCA. The bare compare key M fails every compare sub-predicate and throws, as do S and J.
	 */
	public static String getAxialOfThisModule(final String key) {
		if (keyOfExplorer(key)) {
			return "Z";
		} else if(keyOfReslicer(key)){
			return "RCA";
		}else if (keyOfPanoramic(key)) {
			return "PA";
		} else if (keyOfCrossSec(key)) {
			return "CA";
		} else if (keyOfTMJ(key)) {
			return "TA";
		} else if (keyOfCompareMain(key)) {
			return "CZ";
		} else if (keyOfCompareSideBySideUpper(key)){
			return "CZU";
		} else if (keyOfCompareSideBySideLower(key)){
			return "CZL";
		} else {
			throw new UnsupportedOperationException("No axial module corresponding to module key " + key);
		}
	}

	/**
	 * Maps to the group's sagittal key: EOY gives X and CYL gives CXL. Cross-section, TMJ and
	 * reslicer keys throw.
	 */
	public static String getSagittalOfThisModule(final String key) {
		if (keyOfExplorer(key)) {
			return "X";
		} else if (keyOfPanoramic(key)) {
			return "PS";
		} else if (keyOfCompareMain(key)) {
			return "CX";
		} else if (keyOfCompareSideBySideUpper(key)){
			return "CXU";
		} else if (keyOfCompareSideBySideLower(key)){
			return "CXL";
		} else {
			throw new UnsupportedOperationException("No sagittal module corresponding to module key " + key);
		}
	}

	/**
	 * Only explorer and compare keys map: Z gives Y and CZU gives CYU. Every other key throws.
	 */
	public static String getCoronalOfThisModule(final String key) {
		if (keyOfExplorer(key)) {
			return "Y";
		} else if (keyOfCompareMain(key)) {
			return "CY";
		} else if (keyOfCompareSideBySideUpper(key)){
			return "CYU";
		} else if (keyOfCompareSideBySideLower(key)){
			return "CYL";
		} else {
			throw new UnsupportedOperationException("No coronal module corresponding to module key " + key);
		}
	}

	/**
	 * Reslicer keys share the cross-section group's CP.
	 */
	public static String getPanoramicOfThisModule(final String key) {
		if (keyOfPanoramic(key)) {
			return "PP";
		} else if (keyOfCrossSec(key)) {
			return "CP";
		} else if (keyOfReslicer(key)){
			return "CP";
		} else {
			throw new UnsupportedOperationException("No panoramic module corresponding to module key " + key);
		}
	}

	/**
	 * Reslicer keys map to RCC, cross-section and panoramic keys both map to CC, and all other
	 * keys throw.
	 */
	public static String getCrossSectionOfThisModule(final String key){
		if (keyOfReslicer(key)){
			return "RCC";
		} else if(keyOfCrossSec(key)||keyOfPanoramic(key)) {
			return "CC";
		} else {
			throw new UnsupportedOperationException("No panoramic module corresponding to module key " + key);
		}
	}

	/**
	 * Each listed view key returns its UI key: CCTC gives C and RCA gives RS. Unlisted keys such
	 * as EOX or R throw.
	 */
	public static String getUIKey(final String key) {
		if (key.equals("X") || key.equals("Y") || key.equals("Z") || key.equals("E")){
			return "E";
		}else if(key.equals("PA") || key.equals("PS") || key.equals("PP") || key.equals("P")){
			return "P";
		}else if(key.equals("CA") || key.equals("CAC") || key.equals("CP") || key.equals("CC") || key.equals("CCC") || key.equals("CCT")|| key.equals("CCTC") || key.equals("C")){
			return "C";
		}else if(key.equals("RS") || key.equals("RCA") || key.equals("RCC")){
			return "RS";
		}else if(key.equals("TA") || key.equals("PAL") || key.equals("PAR")|| key.equals("CL") || key.equals("CR")|| key.equals("T")){
			return "T";
		} else if (key.equals("CX") || key.equals("CY") || key.equals("CZ")|| key.equals("CXU") || key.equals("CYU") || key.equals("CZU")|| key.equals("CXL") || key.equals("CYL") || key.equals("CZL") || key.equals("M")) {
			return "M";
		} else if (key.equals("S")){
			return "S";
		} else if (key.equals("J")){
			return "J";
		}

		throw new UnsupportedOperationException("no such key " + key);
	}

	/**
	 * Swaps a TMJ view with its crossing partner, PAL with CL and PAR with CR; other keys throw.
	 */
	public static String getCrossingTMJKey(final String key){
		if (key.equals(Constant3D.PAL)) {
			return Constant3D.CL;
		}
		if (key.equals(Constant3D.PAR)) {
			return Constant3D.CR;
		}
		if (key.equals(Constant3D.CL)) {
			return Constant3D.PAL;
		}
		if (key.equals(Constant3D.CR)) {
			return Constant3D.PAR;
		}
		throw new UnsupportedOperationException("no such module key " + key);
	}


	/**
	 * Gives the keys that move with this one: the opposite side for a TMJ view, and for a compare
	 * key the other two keys of the same axis, so CYU gives {CYL, CY} and CZ gives {CZU, CZL}. Any
	 * other key returns null rather than an empty array, so callers must check.
	 */
	public static String[] getSynchronizedKeys(final String key) {
		if (key.equals(Constant3D.PAL)) {
			return new String[]{Constant3D.PAR};
		}
		if (key.equals(Constant3D.PAR)) {
			return new String[]{Constant3D.PAL};
		}
		if (key.equals(Constant3D.CL)) {
			return new String[]{Constant3D.CR};
		}
		if (key.equals(Constant3D.CR)) {
			return new String[]{Constant3D.CL};
		}
		if (key.equals(Constant3D.CXU)) {
			return new String[]{Constant3D.CXL, Constant3D.CX};
		}
		if (key.equals(Constant3D.CXU)) {
			return new String[]{Constant3D.CXL, Constant3D.CX};
		}
		if (key.equals(Constant3D.CYU)) {
			return new String[]{Constant3D.CYL, Constant3D.CY};
		}
		if (key.equals(Constant3D.CZU)) {
			return new String[]{Constant3D.CZL, Constant3D.CZ};
		}
		if (key.equals(Constant3D.CXL)) {
			return new String[]{Constant3D.CXU, Constant3D.CX};
		}
		if (key.equals(Constant3D.CYL)) {
			return new String[]{Constant3D.CYU, Constant3D.CY};
		}
		if (key.equals(Constant3D.CZL)) {
			return new String[]{Constant3D.CZU, Constant3D.CZ};
		}
		if (key.equals(Constant3D.CX)) {
			return new String[]{Constant3D.CXU, Constant3D.CXL};
		}
		if (key.equals(Constant3D.CY)) {
			return new String[]{Constant3D.CYU, Constant3D.CYL};
		}
		if (key.equals(Constant3D.CZ)) {
			return new String[]{Constant3D.CZU, Constant3D.CZL};
		}

		return null;
	}

	/**
	 * Collapses any compare axis key to its main-set key: CZL gives CZ. M and non-compare keys
	 * throw.
	 */
	public static String getMasterKey(final String key){
		if (keyOfCompare(key)){
			if (key.equals(Constant3D.CX) || key.equals(Constant3D.CXU) || key.equals(Constant3D.CXL)){
				return Constant3D.CX;
			} else if (key.equals(Constant3D.CY) || key.equals(Constant3D.CYU) || key.equals(Constant3D.CYL)) {
				return Constant3D.CY;
			} else if (key.equals(Constant3D.CZ) || key.equals(Constant3D.CZU) || key.equals(Constant3D.CZL)) {
				return Constant3D.CZ;
			} else {
				throw new UnsupportedOperationException("No master key for " + key);
			}
		} else {
			throw new UnsupportedOperationException("No master key for " + key);
		}
	}

	/**
	 * Returns a partner in the same set: X gives Y, and Y and Z give X. The same pattern holds for
	 * the main, upper and lower compare sets, so CZU gives CXU. Any other key throws.
	 */
	public static String getWidthModule(final String key){
		if (key.equals("X")) {
			return "Y";
		} else if (key.equals("Y")) {
			return "X";
		} else if (key.equals("Z")) {
			return "X";

		} else if (key.equals(Constant3D.CX)) {
			return Constant3D.CY;
		} else if (key.equals(Constant3D.CY)) {
			return Constant3D.CX;
		} else if (key.equals(Constant3D.CZ)) {
			return Constant3D.CX;

		} else if (key.equals(Constant3D.CXU)) {
			return Constant3D.CYU;
		} else if (key.equals(Constant3D.CYU)) {
			return Constant3D.CXU;
		} else if (key.equals(Constant3D.CZU)) {
			return Constant3D.CXU;

		} else if (key.equals(Constant3D.CXL)) {
			return Constant3D.CYL;
		} else if (key.equals(Constant3D.CYL)) {
			return Constant3D.CXL;
		} else if (key.equals(Constant3D.CZL)) {
			return Constant3D.CXL;
		} else {
			throw new UnsupportedOperationException("No synchronized pair for "
					+ key);
		}
	}

	/**
	 * X and Y give Z and Z gives Y, mirrored in each compare set, so CYL gives CZL. Any other key
	 * throws.
	 */
	public static String getHeightModule(final String key) {
		if (key.equals("X")) {
			return "Z";
		} else if (key.equals("Y")) {
			return "Z";
		} else if (key.equals("Z")) {
			return "Y";

		} else if (key.equals(Constant3D.CX)) {
			return Constant3D.CZ;
		} else if (key.equals(Constant3D.CY)) {
			return Constant3D.CZ;
		} else if (key.equals(Constant3D.CZ)) {
			return Constant3D.CY;

		} else if (key.equals(Constant3D.CXU)) {
			return Constant3D.CZU;
		} else if (key.equals(Constant3D.CYU)) {
			return Constant3D.CZU;
		} else if (key.equals(Constant3D.CZU)) {
			return Constant3D.CYU;

		} else if (key.equals(Constant3D.CXL)) {
			return Constant3D.CZL;
		} else if (key.equals(Constant3D.CYL)) {
			return Constant3D.CZL;
		} else if (key.equals(Constant3D.CZL)) {
			return Constant3D.CYL;
		} else {
			throw new UnsupportedOperationException("No synchronized pair for " + key);
		}

	}

	/**
	 * Reslicer, surface-scan and jaw-tracking keys give false.
	 */
	public static boolean sliceModule(final String key){
		return keyOfExplorer(key) || keyOfPanoramic(key) || keyOfCrossSec(key) || keyOfTMJ(key) || keyOfCompare(key);
	}

	/**
	 * The blue, green and red predicates share no key, so a key has at most one of these colours.
	 */
	public static boolean blueModule(final String key) {
		return key.equals("Z") || key.equals("PA") || key.equals("CA")
				|| key.equals("TA") || key.equals("CZ") || key.equals("CZU") || key.equals("CZL");
	}

	public static boolean greenModule(final String key) {
		return key.equals("Y") || key.equals("PP") || key.equals("CP") || key.equals("PAL") || key.equals("PAR")
				|| key.equals("CY") || key.equals("CYU") || key.equals("CYL");
	}

	public static boolean redModule(final String key) {
		return key.equals("X") || key.equals("PS") || key.equals("CC")
				|| key.equals("CL") || key.equals("CR") || key.equals("CX")  || key.equals("CXU") || key.equals("CXL");
	}

	/**
	 * Covers fewer keys than the three colour predicates: compare keys and centric or tangent
	 * variants fall to yellow, so CZ is yellow here although blueModule("CZ") is true.
	 */
	public static Color getModuleColor(final String key) {
		if (key.equals("Z") || key.equals("PA") || key.equals("CA")
				|| key.equals("TA")) {
			return Color.BLUE;
		} else if (key.equals("Y") || key.equals("PP") || key.equals("CP")
				|| key.equals("PAL") || key.equals("PAR")) {
			return Color.GREEN;
		} else if (key.equals("X") || key.equals("PS") || key.equals("CC")
				|| key.equals("CL") || key.equals("CR")) {
			return Color.RED;
		}
		return Color.YELLOW;
	}

}
