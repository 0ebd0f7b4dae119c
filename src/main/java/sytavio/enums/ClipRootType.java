package sytavio.enums;

/**
 * Several constants share an int. PERM_DESIGN and PERM_OUTLINE share 33, and PERM_IMPACTED_OUTLINE
 * and PERM_FILLING_FULL_DISTAL share 41. PERM_* and PRIM_* values 0 to 7 overlap too.
 */
public final class ClipRootType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	/** Non-interactive ortho root mask. */
	public static final ClipRootType PERM_MASK_CLICK = new ClipRootType(0);

	/** Generic enum value for Crown design */
	public static final ClipRootType PERM_DESIGN = new ClipRootType(33);

	/** Generic enum value for Crown design (buccal) */
	public static final ClipRootType PERM_DESIGN_BUCCAL = new ClipRootType(49);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_DISTAL = new ClipRootType(1);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_MESIAL = new ClipRootType(2);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_LINGUAL = new ClipRootType(3);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_MD = new ClipRootType(4);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_DL = new ClipRootType(5);

	/** Perim root crown design. */
	public static final ClipRootType PERM_DESIGN_LM = new ClipRootType(6);

	/** Allows editing of root tip design. */
	public static final ClipRootType PERM_DESIGN_ROOT_TIP = new ClipRootType(7);

	/**
	 * Designation for the mask used for editing root tips for implant and crown
	 * designs.
	 */
	public static final ClipRootType PERM_MASK_BLACK_ROOT_TIP = new ClipRootType(50);

	public static final ClipRootType PERM_SELECTED_DISTAL = new ClipRootType(8);

	public static final ClipRootType PERM_SELECTED_MESIAL = new ClipRootType(9);

	public static final ClipRootType PERM_SELECTED_LINGUAL = new ClipRootType(10);

	public static final ClipRootType PERM_SELECTED_BUCCAL = new ClipRootType(11);

	/** Black root mask. */
	public static final ClipRootType PERM_MASK_BLACK = new ClipRootType(19);

	/** Non-interactive black root mask data. */
	public static final ClipRootType PERM_MASK_BLACK_DISTAL = new ClipRootType(12);

	/** Non-interactive black root mask data. */
	public static final ClipRootType PERM_MASK_BLACK_MESIAL = new ClipRootType(13);

	/** Non-interactive black root mask data. */
	public static final ClipRootType PERM_MASK_BLACK_LINGUAL = new ClipRootType(14);

	/** Non-interactive black root mask data. */
	public static final ClipRootType PERM_MASK_BLACK_BUCCAL = new ClipRootType(15);

	/** Masks the root for (only) MD Ortho view. */
	public static final ClipRootType PERM_MASK_BLACK_MD = new ClipRootType(16);

	/** Masks the root for (only) DL Ortho view. */
	public static final ClipRootType PERM_MASK_BLACK_DL = new ClipRootType(17);

	/** Masks the root for (only) LM Ortho view. */
	public static final ClipRootType PERM_MASK_BLACK_LM = new ClipRootType(18);

	public static final ClipRootType PERM_CROWN_DISTAL = new ClipRootType(24);

	public static final ClipRootType PERM_CROWN_MESIAL = new ClipRootType(25);

	public static final ClipRootType PERM_CROWN_LINGUAL = new ClipRootType(26);

	public static final ClipRootType PERM_CROWN_BUCCAL = new ClipRootType(27);

	public static final ClipRootType PERM_ACUTE_DISTAL = new ClipRootType(28);

	public static final ClipRootType PERM_ACUTE_MESIAL = new ClipRootType(29);

	public static final ClipRootType PERM_ACUTE_LINGUAL = new ClipRootType(30);

	public static final ClipRootType PERM_ACUTE_BUCCAL = new ClipRootType(31);

	public static final ClipRootType PERM_FILLING_OVER_DISTAL = new ClipRootType(20);

	public static final ClipRootType PERM_FILLING_OVER_MESIAL = new ClipRootType(21);

	public static final ClipRootType PERM_FILLING_OVER_LINGUAL = new ClipRootType(22);

	public static final ClipRootType PERM_FILLING_OVER_BUCCAL = new ClipRootType(23);

	public static final ClipRootType PERM_ERUPTING = new ClipRootType(34);

	public static final ClipRootType PERM_ERUPTING_MASK = new ClipRootType(37);

	/**
	 * Value 51 is the highest here, so maxInt reports 51 for this class.
	 */
	public static final ClipRootType PERM_IMPLANT = new ClipRootType(51);

	public static final ClipRootType PERM_POST = new ClipRootType(32);

	public static final ClipRootType PERM_IMPACTED = new ClipRootType(35);

	public static final ClipRootType PERM_IMPACTED_MASK = new ClipRootType(38);

	public static final ClipRootType PERM_IMPACTED_OUTLINE = new ClipRootType(41);

	/**
	 * Shares 41 with PERM_IMPACTED_OUTLINE. Registration keeps the later constant in the int
	 * lookup, so fromInt(41) yields this constant.
	 */
	public static final ClipRootType PERM_FILLING_FULL_DISTAL = new ClipRootType(41);

	public static final ClipRootType PERM_FILLING_FULL_MESIAL = new ClipRootType(42);

	public static final ClipRootType PERM_FILLING_FULL_LINGUAL = new ClipRootType(43);

	public static final ClipRootType PERM_FILLING_FULL_BUCCAL = new ClipRootType(44);

	public static final ClipRootType PERM_FILLING_HALF_DISTAL = new ClipRootType(45);

	public static final ClipRootType PERM_FILLING_HALF_MESIAL = new ClipRootType(46);

	public static final ClipRootType PERM_FILLING_HALF_LINGUAL = new ClipRootType(47);

	public static final ClipRootType PERM_FILLING_HALF_BUCCAL = new ClipRootType(48);

	/**
	 * Shares 33 with PERM_DESIGN and is registered later, so fromInt(33) returns this constant.
	 * The two compare as equal by compareTo.
	 */
	public static final ClipRootType PERM_OUTLINE = new ClipRootType(33);

	/**
	 * The PRIM_* constants reuse 0 to 7, which replaces the PERM_* entries for those ints in the
	 * int lookup, so fromInt gives the PRIM constant with the same int.
	 */
	public static final ClipRootType PRIM_DESIGN = new ClipRootType(0);

	/** Masks the root with black. */
	public static final ClipRootType PRIM_MASK_BLACK = new ClipRootType(1);

	/** Non-interactive ortho root mask (buccal, mesial, lingual, distal). */
	public static final ClipRootType PRIM_MASK_CLICK = new ClipRootType(2);

	public static final ClipRootType PRIM_ERUPTING = new ClipRootType(6);

	public static final ClipRootType PRIM_ERUPTING_MASK = new ClipRootType(7);

	public static final ClipRootType PRIM_LEFT = new ClipRootType(3);

	public static final ClipRootType PRIM_RIGHT = new ClipRootType(4);

	public static final ClipRootType PRIM_MIDLE = new ClipRootType(5);

	/**
	 * Private, so only the constants above exist. Each one is appended to the next() chain in
	 * declaration order.
	 */
	private ClipRootType(int i) {
		super(i);
	}
}
