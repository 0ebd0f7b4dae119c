/*
 * Declares schematic image ids for crowns and roots as numbered constants, each literal tagged
 * with the existing marker. The numbers are not contiguous. The constructor is public, so code
 * outside this class can create further instances with any number.
 */
package sytavio.enums;

public final class ClipCrownSchematicType extends EnumeratedType {

	private static final long serialVersionUID = 2L;

	public ClipCrownSchematicType(final int value) {
		super(value);
	}

	/**
	 * The PERM constants take 0 to 3; values 4 to 21 are not used in this class.
	 */
	public static final ClipCrownSchematicType PERM_OUTLINE = new ClipCrownSchematicType(
			0);// HARDCODE_IDS
	public static final ClipCrownSchematicType PERM_SOLID = new ClipCrownSchematicType(
			1);// HARDCODE_IDS
	public static final ClipCrownSchematicType PERM_CLICK_MASK = new ClipCrownSchematicType(
			2);// HARDCODE_IDS
	public static final ClipCrownSchematicType PERM_DEFECT = new ClipCrownSchematicType(
			3);// HARDCODE_IDS

	/**
	 * ROOT values start at 22, and 33 to 43 are skipped before the recurring group.
	 */
	public static final ClipCrownSchematicType ROOT_OUTLINE = new ClipCrownSchematicType(
			22);// HARDCODE_IDS

	public static final ClipCrownSchematicType ROOT_SOLID = new ClipCrownSchematicType(
			23);// HARDCODE_IDS

	public static final ClipCrownSchematicType ROOT_CLICK_MASK = new ClipCrownSchematicType(
			24);// HARDCODE_IDS

	/**
	 * Each four-member surface group from 25 to 51 follows the same order, buccal, mesial,
	 * lingual, distal, rising by one. A surface therefore lies at its group's first value plus 0
	 * to 3, for example 29 + 2 = 31 for ROOT_HOLLOW_LINGUAL.
	 */
	public static final ClipCrownSchematicType ROOT_BUCCAL = new ClipCrownSchematicType(
			25);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_MESIAL = new ClipCrownSchematicType(
			26);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_LINGUAL = new ClipCrownSchematicType(
			27);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_DISTAL = new ClipCrownSchematicType(
			28);// HARDCODE_IDS

	public static final ClipCrownSchematicType ROOT_HOLLOW_BUCCAL = new ClipCrownSchematicType(
			29);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_HOLLOW_MESIAL = new ClipCrownSchematicType(
			30);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_HOLLOW_LINGUAL = new ClipCrownSchematicType(
			31);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_HOLLOW_DISTAL = new ClipCrownSchematicType(
			32);// HARDCODE_IDS

	/**
	 * Recurring group 44 to 47, followed directly by the defect group at 48 to 51.
	 */
	public static final ClipCrownSchematicType ROOT_RECURRING_BUCCAL = new ClipCrownSchematicType(
			44);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_RECURRING_MESIAL = new ClipCrownSchematicType(
			45);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_RECURRING_LINGUAL = new ClipCrownSchematicType(
			46);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_RECURRING_DISTAL = new ClipCrownSchematicType(
			47);// HARDCODE_IDS

	public static final ClipCrownSchematicType ROOT_DEFECT_BUCCAL = new ClipCrownSchematicType(
			48);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_DEFECT_MESIAL = new ClipCrownSchematicType(
			49);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_DEFECT_LINGUAL = new ClipCrownSchematicType(
			50);// HARDCODE_IDS
	public static final ClipCrownSchematicType ROOT_DEFECT_DISTAL = new ClipCrownSchematicType(
			51);// HARDCODE_IDS
}
