/*
 * Holds one tooth's periodontal record: a kind-by-location grid of current measurements, two
 * matching grids of start and end values for session deltas, and per-tooth values such as
 * mobility, attached gingiva and the sub- and supragingival flags. A static availability table,
 * indexed by measurement type, kind and location, decides through canHaveMeasurement which cells
 * getMeasurement exposes; any cell it rules out reads as -1. Every setter except the
 * measurement-type one calls invalidate, which flags both this record and its tooth as changed
 * until unvalidatePerio clears the local flag. Furcation edits are also forwarded to the tooth's
 * mouth, with their sites mirrored by quadrant.
 */
package sytavio.model;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;

public final class Perio {

	/**
	 * Both constructors end in clear, which overwrites this default (SIX_POINT or the passed
	 * type), so it never survives construction.
	 */
	private MeasurementType m_MeasurementType = MeasurementType.FOUR_POINT;
	private Tooth m_Tooth;
	/**
	 * Indexed [kind.intValue()][loc.intValue()]; 0 is the "no value" state that clear writes, and
	 * the whole grid is reallocated by every clear.
	 */
	private int[][] m_Measurments;
	/**
	 * Start and end grids share the measurement grid's shape, but only the RECESSION and
	 * POCKET_DEPTH rows are ever written, by the two delta setters.
	 */
	private int[][] m_DeltaStartMeasurements;
	private int[][] m_DeltaEndMeasurements;
	/**
	 * True from construction onward; invalidate sets it and only unvalidatePerio resets it.
	 */
	private boolean m_Invalidated = true;
	private boolean m_SubGingeval;
	private boolean m_SupraGingeval;
	private int m_Mobility;
	private int m_AttachedGingiva;
	
	
	/**
	 * These static tables are shared by all instances and are refilled with identical content by
	 * each constructor, so they hold nothing until the first Perio has been built.
	 */
	private static String m_LocToString[];
	/**
	 * swapMD exchanges mesial and distal sites (M/D, MB/DB, ML/DL) and maps B and L to themselves;
	 * swapBL exchanges buccal and lingual sites and maps D and M to themselves.
	 */
	private static PerioLocType swapMD[] = new PerioLocType[PerioLocType.size];
	private static PerioLocType swapBL[] = new PerioLocType[PerioLocType.size];
	
	/**
	 * A true cell means that kind may be recorded at that location under that measurement type;
	 * every cell the constructor does not set stays false.
	 */
	static boolean[][][] m_MsrAvailable; // for each
											// MeasurementType,
											// each PerioKindType, each
											// Position
											// m_MsrAvailable[measurementType.intValue()][perioKindType.intValue()][position.intValue()]

	public static String locToString(PerioLocType loc) {
		// Maps a location to its short label, e.g. PERIO_MB gives "mb".
		return m_LocToString[loc.intValue()];
	}
	
	/**
	 * Mode 2 mirrors mesial/distal, mode 4 mirrors buccal/lingual, mode 3 applies both in that
	 * order, and any other mode returns loc unchanged; e.g. mode 3 on PERIO_MB gives PERIO_DB,
	 * then PERIO_DL.
	 */
	public static PerioLocType swapLoc(int swapMode, PerioLocType loc) {
		if (swapMode == 2 || swapMode == 3)
			loc = swapMD[loc.intValue()];
		if (swapMode == 3 || swapMode == 4)
			loc = swapBL[loc.intValue()];
		return loc;
	}

	public MeasurementType getMeasurementType() {
		return m_MeasurementType;
	}
	
	/**
	 * Changes only the type: no invalidation and no clearing, so values stored in cells that the
	 * new type rules out stay in the grid but read back as -1 from getMeasurement.
	 */
	public void MeasurementType(MeasurementType measurementType) {
		m_MeasurementType = measurementType;
	}

	/**
	 * The answer depends only on the tooth, never on loc: primary teeth, implants and impacted
	 * teeth are refused, and only positions 8, 7 and 6 in either jaw plus 4 in the upper jaw pass;
	 * e.g. a permanent lower tooth at position 4 gives false, an upper one gives true.
	 */
	public boolean canHaveFurcation(PerioLocType loc) {

		if (m_Tooth.isPrimary())
			return false;

		int toothPosition = m_Tooth.positionNumber();
		boolean upperJaw = m_Tooth.isInUpperJaw();

		if ((upperJaw && toothPosition != 8 && toothPosition != 7
				&& toothPosition != 6 && toothPosition != 4)
				|| (!upperJaw && toothPosition != 8 && toothPosition != 7 && toothPosition != 6)) {
			return false;
		}

		// wenn es ein Implantat oder ein verlagerter Zahn ist, is es klar, dass
		// hier keine Messung durchgefuehrt werden kann.
		if (m_Tooth.isImplant() || m_Tooth.isImpacted())
			return false;

		return true;
	}

	public boolean canHaveMeasurement(PerioKindType kind, PerioLocType loc) {

		// Furcation is filtered by the tooth first; every kind, furcation included, must then also
		// be enabled in the table for the current type.
		if (kind == PerioKindType.FURCATION && !canHaveFurcation(loc))
			return false;

		return m_MsrAvailable[m_MeasurementType.intValue()][kind.intValue()][loc.intValue()];
	}

	public int getMeasurement(PerioKindType kind, PerioLocType loc) {
		// -1 marks a cell that cannot exist, distinct from a stored 0 meaning "not yet measured".
		if (!canHaveMeasurement(kind, loc))
			return -1;

		return m_Measurments[kind.intValue()][loc.intValue()];
	}

	public boolean canHaveDelta(PerioKindType kind, PerioLocType loc) {

		// Only pocket depth and recession carry deltas; loc plays no part.
		if (kind != PerioKindType.POCKET_DEPTH
				&& kind != PerioKindType.RECESSION)
			return false;

		return true;
	}

	// Achtung: Es werden keinerlei Pruefungen der Kriterien fuer die Delta-Messung (1. vs 2. Sitzung) vorgenommen.
	public int getDelta(PerioKindType kind, PerioLocType loc) {
		
		if (!canHaveDelta(kind, loc))
			return 0;
		
		// Positive results mean the value fell between sessions, e.g. start 5 and end 3 give 2,
		// start 3 and end 5 give -2.
		int s = m_DeltaStartMeasurements[kind.intValue()][loc.intValue()];
		int e = m_DeltaEndMeasurements[kind.intValue()][loc.intValue()];
		
		// falls sich in irgendeiner Sitzung eine 0 eingeschlichen hat, bedeuted dies immer, dass noch keine Messungen vorhanden sind.
		// Diese Null-Messungen muessen besonders behandelt werden, da deren Differenz ansonsten kuenstlich zustande kaeme.

		if (s==0 || e==0) return(0);
		
		return (s-e);
	}
	
	public void setDeltaStartMeasurement(PerioKindType kind, PerioLocType loc, int v) {
		
		// Other kinds are ignored silently; a value equal to the stored one returns before
		// invalidating, and negatives are rejected, while 0 is accepted and then makes getDelta
		// return 0.
		if (kind==PerioKindType.RECESSION || kind==PerioKindType.POCKET_DEPTH) {
			if (m_DeltaStartMeasurements[kind.intValue()][loc.intValue()] == v)
				return;
			
			if(v<0) return;
			
			m_DeltaStartMeasurements[kind.intValue()][loc.intValue()] = v;
			invalidate();
		}
	}

	public void setDeltaEndMeasurement(PerioKindType kind, PerioLocType loc, int v) {
		
		// Same rules as setDeltaStartMeasurement, applied to the end grid.
		if (kind==PerioKindType.RECESSION || kind==PerioKindType.POCKET_DEPTH) {
			if (m_DeltaEndMeasurements[kind.intValue()][loc.intValue()] == v)
				return;
			
			if(v<0) return;
			
			m_DeltaEndMeasurements[kind.intValue()][loc.intValue()] = v;
			invalidate();
		}
	}

	
	// Achtung: Es wird keine Pruefung vorgenommen, ob die Messung *erlaubt* ist.
	public void setMeasurement(PerioKindType kind, PerioLocType loc, int v) {

		// An unchanged value returns here, so it neither invalidates nor pushes furcation data to
		// the mouth.
		if (m_Measurments[kind.intValue()][loc.intValue()] == v)
			return;

		m_Measurments[kind.intValue()][loc.intValue()] = v;
		invalidate();
		// The four furcation sites are read back through getMeasurement, so for a tooth that
		// canHaveFurcation refuses, each arrives as -1.
		if (kind == PerioKindType.FURCATION) {
			int breite = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_B);
			int lange = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_L);
			int distal = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_D);
			int mesial = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_M);
			int qNumber = Tooth.quadrantNumber(m_Tooth.toothnumber());
			// Quadrants 2 and 3 exchange the mesial and distal values and quadrants 3 and 4
			// exchange breite (B) and lange (L), matching swapLoc modes 2, 3 and 4; e.g. in
			// quadrant 3 the stored D value is passed as mesial and the stored B value as lange.
			if (qNumber == 2 || qNumber == 3) {
				int tmp = mesial;
				mesial = distal;
				distal = tmp;
			}
			if (qNumber == 3 || qNumber == 4) {
				int tmp = breite;
				breite = lange;
				lange = tmp;
			}
			m_Tooth.getMouth().updateFurcationConditions(breite, lange, distal,
					mesial, m_Tooth);
		}
	}

	// loescht alle Messungen und setzt den Mess-Typ auf type.
	public void clear(MeasurementType type) {
		// The three grids are freshly allocated at PerioKindType.size by PerioLocType.size and
		// zeroed, the scalar fields are reset, and a single invalidate follows; m_Tooth must
		// already be set, because invalidate calls into it.
		m_MeasurementType = type;

		m_Measurments = new int[PerioKindType.size][];

		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind
				.next()) {
			m_Measurments[kind.intValue()] = new int[PerioLocType.size];

			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc
					.next()) {
				m_Measurments[kind.intValue()][loc.intValue()] = 0;
			}
		}
			m_DeltaStartMeasurements = new int[PerioKindType.size][];

			for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind
				.next()) {
				m_DeltaStartMeasurements[kind.intValue()] = new int[PerioLocType.size];

				for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc
					.next()) {
					m_DeltaStartMeasurements[kind.intValue()][loc.intValue()] = 0;
				}
			}		
		
			m_DeltaEndMeasurements = new int[PerioKindType.size][];

			for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind
				.next()) {
				m_DeltaEndMeasurements[kind.intValue()] = new int[PerioLocType.size];

				for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc
					.next()) {
					m_DeltaEndMeasurements[kind.intValue()][loc.intValue()] = 0;
				}
			}		
		
		m_Mobility = 0;
		m_SubGingeval = false;
		m_SupraGingeval = false;
		m_AttachedGingiva = 0;
	
		invalidate();
	}
	
	/**
	 * Reads the grid directly, so a positive value in a cell hidden by the current type still
	 * counts; the delta grids are not consulted.
	 */
	public boolean hasPerioData() {
		if (m_Measurments == null)
			return false;

		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind
				.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc
					.next()) {
				if (m_Measurments != null && kind != null && loc != null
						&& m_Measurments[kind.intValue()][loc.intValue()] > 0) {
					return true;
				}
			}
		}
		// With every measurement cell at 0 or below, the record still counts as holding data if
		// any scalar value or flag is set.
		if (m_Mobility > 0 || m_SubGingeval || m_SupraGingeval
				|| m_AttachedGingiva > 0)
			return true;
		return false;
	}

	/**
	 * Builds the shared lookup tables, binds the tooth and then clears to a six-point record.
	 */
	public Perio(Tooth tooth) {

		m_LocToString = new String[PerioLocType.size];
		m_LocToString[PerioLocType.PERIO_B.intValue()] = "b";
		m_LocToString[PerioLocType.PERIO_L.intValue()] = "l";
		m_LocToString[PerioLocType.PERIO_D.intValue()] = "d";
		m_LocToString[PerioLocType.PERIO_M.intValue()] = "m";
		m_LocToString[PerioLocType.PERIO_MB.intValue()] = "mb";
		m_LocToString[PerioLocType.PERIO_DB.intValue()] = "db";
		m_LocToString[PerioLocType.PERIO_ML.intValue()] = "ml";
		m_LocToString[PerioLocType.PERIO_DL.intValue()] = "dl";

		swapMD[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_MB;
		swapMD[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_DB;
		swapMD[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_ML;
		swapMD[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_DL;
		swapMD[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_D;
		swapMD[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_M;
		swapMD[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_L;
		swapMD[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_B;
		
		swapBL[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_DL;
		swapBL[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_DB;
		swapBL[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_ML;
		swapBL[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_MB;
		swapBL[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_L;
		swapBL[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_B;
		swapBL[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_D;
		swapBL[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_M;

		// Every cell starts false; the two loops below switch on only the listed kind and location
		// combinations.
		m_MsrAvailable = new boolean[MeasurementType.size][][]; // for each
																// MeasurementType,
																// each PerioKindType,
																// each Position
		// m_MsrAvailable[measurementType.inValue()][perioKindType.intValue()][position.intValue()]
		for (int i = 0; i < m_MsrAvailable.length; i++) {
			m_MsrAvailable[i] = new boolean[PerioKindType.size][];
			for (int j = 0; j < m_MsrAvailable[i].length; j++) {
				m_MsrAvailable[i][j] = new boolean[PerioLocType.size];
			}
		}

		// Array mit den am Patienten in jedem Fall messbaren Kriterien
		// Das sind alle, die nicht explizit an ihrem Anfang im MeasurementType
		// besprochen werden
		PerioKindType[] PerioKindTypeAll = { PerioKindType.POCKET_DEPTH,
				PerioKindType.BLEEDING, PerioKindType.RECESSION,
				PerioKindType.SUPPURATION, PerioKindType.ATTACHED_GINGIVA };

		// For these five kinds, two-point covers D and M, four-point covers D, M, B and L, and
		// six-point covers B, L and the four corner sites but not plain D or M; e.g. POCKET_DEPTH
		// at PERIO_D under SIX_POINT reads -1.
		for (int i = 0; i < PerioKindTypeAll.length; i++) {
			int PerioKindTypeIndex = PerioKindTypeAll[i].intValue();
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex] = new boolean[PerioLocType.size];
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_D
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_M
					.intValue()] = true;

			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_D
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_M
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_B
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_L
					.intValue()] = true;

			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_B
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_L
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_DB
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_DL
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_MB
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_ML
					.intValue()] = true;
		}
		
		// Furcation and plaque get D, M, B and L under every measurement type, independent of the
		// point count.
		PerioKindType[] PerioKindTypesOnlyFcat = { PerioKindType.FURCATION , PerioKindType.PLAQUE};
		
		for (int i = 0; i < PerioKindTypesOnlyFcat.length; i++) {
			int PerioKindTypeIndex = PerioKindTypesOnlyFcat[i].intValue();
			for (MeasurementType msrtype = MeasurementType.FIRST; msrtype!= null; msrtype = (MeasurementType)	msrtype.next()) {
				int msrindex = msrtype.intValue();
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_D
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_M
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_B
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_L
						.intValue()] = true;	

			}
		}		

	
		
		// Must precede clear, since clear ends in invalidate, which calls m_Tooth.invalidateTooth.
		m_Tooth = tooth;

		clear(MeasurementType.SIX_POINT);

	}
	
	/**
	 * Same table setup as the one-argument constructor; the only difference is the starting
	 * measurement type handed to clear.
	 */
	public Perio(Tooth tooth, MeasurementType mstype) {

		m_LocToString = new String[PerioLocType.size];
		m_LocToString[PerioLocType.PERIO_B.intValue()] = "b";
		m_LocToString[PerioLocType.PERIO_L.intValue()] = "l";
		m_LocToString[PerioLocType.PERIO_D.intValue()] = "d";
		m_LocToString[PerioLocType.PERIO_M.intValue()] = "m";
		m_LocToString[PerioLocType.PERIO_MB.intValue()] = "mb";
		m_LocToString[PerioLocType.PERIO_DB.intValue()] = "db";
		m_LocToString[PerioLocType.PERIO_ML.intValue()] = "ml";
		m_LocToString[PerioLocType.PERIO_DL.intValue()] = "dl";

		swapMD[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_MB;
		swapMD[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_DB;
		swapMD[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_ML;
		swapMD[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_DL;
		swapMD[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_D;
		swapMD[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_M;
		swapMD[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_L;
		swapMD[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_B;
		
		swapBL[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_DL;
		swapBL[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_DB;
		swapBL[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_ML;
		swapBL[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_MB;
		swapBL[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_L;
		swapBL[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_B;
		swapBL[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_D;
		swapBL[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_M;

		m_MsrAvailable = new boolean[MeasurementType.size][][]; // for each
																// MeasurementType,
																// each PerioKindType,
																// each Position
		// m_MsrAvailable[measurementType.inValue()][perioKindType.intValue()][position.intValue()]
		for (int i = 0; i < m_MsrAvailable.length; i++) {
			m_MsrAvailable[i] = new boolean[PerioKindType.size][];
			for (int j = 0; j < m_MsrAvailable[i].length; j++) {
				m_MsrAvailable[i][j] = new boolean[PerioLocType.size];
			}
		}

		// Array mit den am Patienten in jedem Fall messbaren Kriterien
		// Das sind alle, die nicht explizit an ihrem Anfang im MeasurementType
		// besprochen werden
		PerioKindType[] PerioKindTypeAll = { PerioKindType.POCKET_DEPTH,
				PerioKindType.BLEEDING, PerioKindType.RECESSION,
				PerioKindType.SUPPURATION, PerioKindType.ATTACHED_GINGIVA };

		for (int i = 0; i < PerioKindTypeAll.length; i++) {
			int PerioKindTypeIndex = PerioKindTypeAll[i].intValue();
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex] = new boolean[PerioLocType.size];
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_D
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.TWO_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_M
					.intValue()] = true;

			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_D
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_M
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_B
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.FOUR_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_L
					.intValue()] = true;

			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_B
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_L
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_DB
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_DL
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_MB
					.intValue()] = true;
			m_MsrAvailable[MeasurementType.SIX_POINT.intValue()][PerioKindTypeIndex][PerioLocType.PERIO_ML
					.intValue()] = true;
		}
		
		PerioKindType[] PerioKindTypesOnlyFcat = { PerioKindType.FURCATION , PerioKindType.PLAQUE};
		
		for (int i = 0; i < PerioKindTypesOnlyFcat.length; i++) {
			int PerioKindTypeIndex = PerioKindTypesOnlyFcat[i].intValue();
			for (MeasurementType msrtype = MeasurementType.FIRST; msrtype!= null; msrtype = (MeasurementType)	msrtype.next()) {
				int msrindex = msrtype.intValue();
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_D
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_M
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_B
						.intValue()] = true;
				m_MsrAvailable[msrindex][PerioKindTypeIndex][PerioLocType.PERIO_L
						.intValue()] = true;	

			}
		}		

	
		
		m_Tooth = tooth;

		clear(mstype);

	}

	public void invalidate() {
		// The tooth is notified first, then the local flag is set, so a change is visible at both
		// levels.
		m_Tooth.invalidateTooth();
		m_Invalidated = true;
	}

	public boolean hasSubGingeval() {
		return m_SubGingeval;
	}

	public boolean hasSupraGingeval() {
		return m_SupraGingeval;
	}

	public void setSubGingeval(boolean boo) {
		// Unlike setMeasurement, these setters invalidate even when the new value equals the old
		// one.
		m_SubGingeval = boo;
		invalidate();
	}

	public void setSupraGingeval(boolean boo) {
		m_SupraGingeval = boo;
		invalidate();
	}

	public int getMobility() {
		return m_Mobility;
	}

	public void setMobility(int i) {
		m_Mobility = i;
		invalidate();
	}

	public int getAttachedGingiva() {
		return m_AttachedGingiva;
	}

	public void setAttachedGingiva(int i) {
		m_AttachedGingiva = i;
		invalidate();
	}



	public boolean containsData() {
		// Reports true whatever the grids hold; hasPerioData is the method that inspects contents.
		return true;
	}

	public boolean containsRecessionData() {
		for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc
				.next()) {
			// Goes through getMeasurement, so only sites enabled for the current type count,
			// unlike hasPerioData.
			if (getMeasurement(PerioKindType.RECESSION, loc) > 0)
				return true;
		}

		return false;
	}

	public boolean isPerioInvalidated() {
		return m_Invalidated;
	}

    public int getMaxFurcation() {
        // Highest furcation grade over B, L, D and M, e.g. 2, 0, 1, 0 gives 2; a tooth that
        // canHaveFurcation refuses yields -1.
        return Math.max(Math.max(getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_B),
                getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_L)),
                Math.max(getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_D),
                        getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_M)));
    }

	public void unvalidatePerio() {
		// Resets only the local flag; the tooth's own invalidation state is not touched.
		m_Invalidated = false;
	}

	public Tooth getTooth() {
		return m_Tooth;
	}

}
