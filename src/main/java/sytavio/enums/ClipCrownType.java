/*
 * Declares numbered clip ids for crown images in two families, PERM and PRIM, most literals tagged
 * with the existing marker. The families reuse the same numbers: PERM_DESIGN and PRIM_DESIGN are
 * both 0, and both FISSURE constants are 40. An int value alone therefore doesn't say which family
 * a constant belongs to. Declaration order often differs from numeric order, and the public
 * constructor lets other code create more instances.
 */
package sytavio.enums;

public final class ClipCrownType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public ClipCrownType(final int value) {
		super(value);
	}

	public static final ClipCrownType PERM_DESIGN = new ClipCrownType(0);// HARDCODE_IDS

	/**
	 * PERM_GRID is 2 and PERM_MASK_CLICK is 1, while in PRIM the click mask is 2 and the black
	 * mask 1, so similar names don't mean the same number across families.
	 */
	public static final ClipCrownType PERM_GRID = new ClipCrownType(2); // HARDCODE_IDS

	public static final ClipCrownType PERM_MASK_CLICK = new ClipCrownType(1);// HARDCODE_IDS

	public static final ClipCrownType PERM_MASK_BLACK = new ClipCrownType(3);// HARDCODE_IDS

	/**
	 * The PERM surface groups number their members in the order occlusal, buccal, mesial, lingual,
	 * distal, although distal is declared before lingual and mesial: here 4, 5, 6, 7, 8. The same
	 * order holds for DEFECT (18 to 22), REC (23 to 27), HOLLOW (28 to 32) and SPOT (35 to 39).
	 * The OV group has no occlusal member and runs buccal 13, mesial 14, lingual 15, distal 16.
	 */
	public static final ClipCrownType PERM_OCCLUSAL = new ClipCrownType(4);// HARDCODE_IDS
	public static final ClipCrownType PERM_BUCCAL = new ClipCrownType(5);// HARDCODE_IDS
	public static final ClipCrownType PERM_DISTAL = new ClipCrownType(8);// HARDCODE_IDS
	public static final ClipCrownType PERM_LINGUAL = new ClipCrownType(7);// HARDCODE_IDS
	public static final ClipCrownType PERM_MESIAL = new ClipCrownType(6);// HARDCODE_IDS

	public static final ClipCrownType PERM_HOLLOW_OCCLUSAL = new ClipCrownType(28);// HARDCODE_IDS
	public static final ClipCrownType PERM_HOLLOW_BUCCAL = new ClipCrownType(29);// HARDCODE_IDS
	public static final ClipCrownType PERM_HOLLOW_MESIAL = new ClipCrownType(30);// HARDCODE_IDS
	public static final ClipCrownType PERM_HOLLOW_LINGUAL = new ClipCrownType(31);// HARDCODE_IDS
	public static final ClipCrownType PERM_HOLLOW_DISTAL = new ClipCrownType(32);// HARDCODE_IDS

	public static final ClipCrownType PERM_TOP_HALF = new ClipCrownType(9);// HARDCODE_IDS
	public static final ClipCrownType PERM_BOTTOM_HALF = new ClipCrownType(10);// HARDCODE_IDS

	public static final ClipCrownType PERM_DEFECT_CROWN = new ClipCrownType(11);// HARDCODE_IDS
	public static final ClipCrownType PERM_TELESCOPE = new ClipCrownType(12);// HARDCODE_IDS
	public static final ClipCrownType PERM_OV_B = new ClipCrownType(13);// HARDCODE_IDS
	public static final ClipCrownType PERM_OV_D = new ClipCrownType(16);// HARDCODE_IDS
	public static final ClipCrownType PERM_OV_L = new ClipCrownType(15);// HARDCODE_IDS
	public static final ClipCrownType PERM_OV_M = new ClipCrownType(14);// HARDCODE_IDS
	/**
	 * permTelescopeBold takes 17, between the OV group and the DEFECT group.
	 */
	public static final ClipCrownType permTelescopeBold = new ClipCrownType(17);// HARDCODE_IDS

	public static final ClipCrownType PERM_SPOT_O = new ClipCrownType(35);// HARDCODE_IDS
	public static final ClipCrownType PERM_SPOT_B = new ClipCrownType(36);// HARDCODE_IDS
	public static final ClipCrownType PERM_SPOT_D = new ClipCrownType(39);// HARDCODE_IDS
	public static final ClipCrownType PERM_SPOT_L = new ClipCrownType(38);// HARDCODE_IDS
	public static final ClipCrownType PERM_SPOT_M = new ClipCrownType(37);// HARDCODE_IDS

	public static final ClipCrownType PERM_REC_O = new ClipCrownType(23);// HARDCODE_IDS
	public static final ClipCrownType PERM_REC_B = new ClipCrownType(24);// HARDCODE_IDS
	public static final ClipCrownType PERM_REC_D = new ClipCrownType(27);// HARDCODE_IDS
	public static final ClipCrownType PERM_REC_L = new ClipCrownType(26);// HARDCODE_IDS
	public static final ClipCrownType PERM_REC_M = new ClipCrownType(25);// HARDCODE_IDS

	public static final ClipCrownType PERM_DEFECT_O = new ClipCrownType(18);// HARDCODE_IDS
	public static final ClipCrownType PERM_DEFECT_B = new ClipCrownType(19);// HARDCODE_IDS
	public static final ClipCrownType PERM_DEFECT_D = new ClipCrownType(22);// HARDCODE_IDS
	public static final ClipCrownType PERM_DEFECT_L = new ClipCrownType(21);// HARDCODE_IDS
	public static final ClipCrownType PERM_DEFECT_M = new ClipCrownType(20);// HARDCODE_IDS

	// BRIDGE
	public static final ClipCrownType PERM_ABUTMENT = new ClipCrownType(34);// HARDCODE_IDS
	/**
	 * ABUTMENT is 34 and PONTIC 33, so numeric order is the reverse of declaration order.
	 */
	public static final ClipCrownType PERM_PONTIC = new ClipCrownType(33);// HARDCODE_IDS

	public static final ClipCrownType PERM_LOCATION_BLACK_MASK = new ClipCrownType(
			36);// HARDCODE_IDS
	public static final ClipCrownType PERM_LOCATION_CLICK_MASK = new ClipCrownType(
			37);// HARDCODE_IDS

	public static final ClipCrownType PERM_FISSURE = new ClipCrownType(40);// HARDCODE_IDS

	/**
	 * PRIM numbering restarts at 0 and overlaps the PERM values.
	 */
	public static final ClipCrownType PRIM_DESIGN = new ClipCrownType(0);// HARDCODE_IDS

	public static final ClipCrownType PRIM_BLACK_MASK = new ClipCrownType(1);// HARDCODE_IDS

	public static final ClipCrownType PRIM_MASK_CLICK = new ClipCrownType(2); // HARDCODE_IDS

	/**
	 * PRIM surfaces run 3 to 7 in the order occlusal, buccal, distal, lingual, mesial. That
	 * differs from the PERM surface order and starts one below PERM_OCCLUSAL's 4.
	 */
	public static final ClipCrownType PRIM_OCCLUSAL = new ClipCrownType(3);
	public static final ClipCrownType PRIM_BUCCAL = new ClipCrownType(4);
	public static final ClipCrownType PRIM_DISTAL = new ClipCrownType(5);
	public static final ClipCrownType PRIM_LINGUAL = new ClipCrownType(6);
	public static final ClipCrownType PRIM_MESIAL = new ClipCrownType(7);

	/**
	 * PRIM_REC values 23 to 27 match PERM_REC member for member, including distal numbered last.
	 */
	public static final ClipCrownType PRIM_REC_O = new ClipCrownType(23);// HARDCODE_IDS
	public static final ClipCrownType PRIM_REC_B = new ClipCrownType(24);// HARDCODE_IDS
	public static final ClipCrownType PRIM_REC_D = new ClipCrownType(27);// HARDCODE_IDS
	public static final ClipCrownType PRIM_REC_L = new ClipCrownType(26);// HARDCODE_IDS
	public static final ClipCrownType PRIM_REC_M = new ClipCrownType(25);// HARDCODE_IDS
	
	/**
	 * Shares 40 with PERM_FISSURE.
	 */
	public static final ClipCrownType PRIM_FISSURE = new ClipCrownType(40);// HARDCODE_IDS

}
