/*
 * Holds the clinical findings for one tooth slot in a mouth and derives from them the display
 * states, neighbour links and counts that other code reads. Static tables built once map each slot
 * to its mesial and distal neighbours, its position in the quadrant, its quadrant and its
 * root-canal counts. Package-private setters such as beMissing, setFilling and beImplant change
 * the Crown, Root and Surface objects together so that findings which cannot coexist are cleared.
 * Changes to the marked and illumination flags go through invalidateTooth, which asks the parent
 * Mouth to repaint once until validateTooth is called.
 */
package sytavio.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

import sytavio.auxs.Debug;
import sytavio.auxs.Funcs;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AbutmentType;
import sytavio.enums.ApexStateType;
import sytavio.enums.AreaType;
import sytavio.enums.ArtificialCrownStateType;
import sytavio.enums.CanalType;
import sytavio.enums.CariesType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownPartState;
import sytavio.enums.CrownStateType;
import sytavio.enums.CrownType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.MaskType;
import sytavio.enums.MeasurementType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.ui.DentalRecord;

public class Tooth {

	/**
	 * Created last in the constructor, with this tooth as owner, so it is never null once
	 * construction finishes; clear() resets it but keeps its measurement type.
	 */
	private Perio m_Perio;

	/**
	 * Tooth-level custom conditions keyed by string, kept in insertion order. Surface and canal
	 * conditions live in their own Surface and Canal maps.
	 */
	private LinkedHashMap<String, CustomCondition> m_CustomConditions = new LinkedHashMap<String, CustomCondition>();
	private ToothSiteType m_ToothSlot;
	private Mouth m_Parent;
	private DentalRecord m_DR;
	private int m_Mode;
	private boolean m_Illuminated;
	private boolean m_RootIlluminated;
	private boolean m_RootSurfaceIlluminated;
	private boolean m_CrownIlluminated;
	private boolean m_SoftTissueIlluminated;
	private boolean m_Marked;
	private boolean m_Suspended;
	/**
	 * Starts true, so a new tooth asks for no repaint until validateTooth has been called once.
	 */
	private boolean m_Invalidated = true;
	private String m_CommentText = "";

	/**
	 * The Root and Crown objects are shared with callers of getRoot and getCrown, which can read
	 * and change their fields directly.
	 */
	Root m_Root = new Root();
	Crown m_Crown = new Crown();

	/**
	 * fissure sealing
	 */
	boolean m_FissureSealing;

	/**
	 * erupting
	 */
	boolean m_Erupting;

	/**
	 * impacted
	 */
	boolean m_Impacted;

	/**
	 * primary tooth
	 */
	boolean m_Primary;

	/**
	 * root is just root tip (takes precedence over a missing root)
	 */
	boolean m_RootTip;

	/**
	 * mesial drift existing
	 */
	boolean m_MesialDrift;

	/**
	 * retention pins
	 */
	int m_RetentionPins;
	/**
	 * sensitivity
	 */
	SensitivityType m_Sensitivity;

	/**
	 * root fracture
	 */
	boolean m_RootFracture;

	/**
	 * crown fracture
	 */
	boolean m_CrownFracture;

	/**
	 * Set only to false here, by the clear methods; other code may read or write them.
	 */
	boolean m_ConnectDistal;
	boolean m_ConnectMesial;
	private boolean m_CrownAndRootFracture;


	/**
	 * When true, hasPerio reports false whatever the root state is.
	 */
	public boolean m_HidePerio;

	/**
	 * bridge group the tooth belongs to; 0 means none
	 */
	int m_Group;

	/**
	 * A non-zero group calls both connect methods with true, so each neighbour already in the same
	 * group is repainted. Their results are not used.
	 */
	public void setGroup(int g) {
		m_Group = g;

		if (m_Group != 0) {
			connectDistal(true);
			connectMesial(true);
		}
	}

	/**
	 * Filled once in the static block and keyed by ToothSiteType. A null value in the neighbour
	 * maps means there is no tooth on that side.
	 */
	private static HashMap m_NextMesial;
	private static HashMap m_NextDistal;
	private static HashMap m_Position;

	private static final ToothConstArray m_PermRootCanals;

	private static final ToothConstArray m_PrimRootCanals;

	/**
	 * Maps each slot to its quadrant, 1 to 4, as a boxed Integer.
	 */
	private static HashMap mQuadrant;

	static {
		m_NextMesial = new HashMap();
		m_NextDistal = new HashMap();
		m_Position = new HashMap();

		// Each row lists one quadrant from the midline outward. Column 0 holds the central incisor
		// across the midline and column 9 is null. For example, TOOTH_11 gets mesial TOOTH_21,
		// TOOTH_13 gets mesial 12, distal 14 and position 3, and TOOTH_18 gets a null distal
		// neighbour.
		ToothSiteType m[][] = {

				{ ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_11,
						ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13,
						ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15,
						ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17,
						ToothSiteType.TOOTH_18, null },

				{ ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_21,
						ToothSiteType.TOOTH_22, ToothSiteType.TOOTH_23,
						ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25,
						ToothSiteType.TOOTH_26, ToothSiteType.TOOTH_27,
						ToothSiteType.TOOTH_28, null },

				{ ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_31,
						ToothSiteType.TOOTH_32, ToothSiteType.TOOTH_33,
						ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35,
						ToothSiteType.TOOTH_36, ToothSiteType.TOOTH_37,
						ToothSiteType.TOOTH_38, null },

				{ ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_41,
						ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43,
						ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45,
						ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47,
						ToothSiteType.TOOTH_48, null }

		};

		// Only columns 1 to 8 are keys, so the guard columns 0 and 9 are read only as neighbours
		// and never stored as slots.
		for (int row = 0; row < 4; row++) {
			for (int col = 1; col <= 8; col++) {
				ToothSiteType teeth;

				if ((teeth = m[row][col]) != null) {
					m_NextMesial.put(teeth, m[row][col - 1]);
					m_NextDistal.put(teeth, m[row][col + 1]);
					// The position is the column index, 1 to 8, counted from the midline.
					m_Position.put(teeth, new Integer(col));
				}
			}
		}

		// Four rows of eight canal counts for permanent teeth, looked up by slot through
		// ToothConstArray.
		int canals[][] = {

				{ 1, 1, 1, 2, 1, 3, 3, 3 }, { 1, 1, 1, 2, 1, 3, 3, 3 },
				{ 1, 1, 1, 1, 1, 2, 2, 2 }, { 1, 1, 1, 1, 1, 2, 2, 2 }

		};

		m_PermRootCanals = new ToothConstArray(canals);

		// In the primary table the last three entries of each row are 0; canBePrim treats a 0
		// count as a slot that cannot hold a primary tooth.
		int deciduous_canals[][] = { { 1, 1, 1, 3, 3, 0, 0, 0 },
				{ 1, 1, 1, 3, 3, 0, 0, 0 }, { 1, 1, 1, 2, 2, 0, 0, 0 },
				{ 1, 1, 1, 2, 2, 0, 0, 0 } };

		m_PrimRootCanals = new ToothConstArray(deciduous_canals);

		// Quadrant 1
		mQuadrant = new HashMap();
		// Walks the enum from FIRST_Qn with next() up to, but not including, END_Qn. Every slot
		// passed is tagged with that quadrant.
		for (ToothSiteType teeth = ToothSiteType.FIRST_Q1; teeth != ToothSiteType.END_Q1; teeth = (ToothSiteType) teeth
				.next())
			mQuadrant.put(teeth, new Integer(1));

		// Quadrant 2
		for (ToothSiteType teeth = ToothSiteType.FIRST_Q2; teeth != ToothSiteType.END_Q2; teeth = (ToothSiteType) teeth
				.next())
			mQuadrant.put(teeth, new Integer(2));

		// Quadrant 3
		for (ToothSiteType teeth = ToothSiteType.FIRST_Q3; teeth != ToothSiteType.END_Q3; teeth = (ToothSiteType) teeth
				.next())
			mQuadrant.put(teeth, new Integer(3));

		// Quadrant 4
		for (ToothSiteType teeth = ToothSiteType.FIRST_Q4; teeth != ToothSiteType.END_Q4; teeth = (ToothSiteType) teeth
				.next())
			mQuadrant.put(teeth, new Integer(4));
	}

	/**
	 * Removes bridge state and the findings on all five crown surfaces. The crown kind is reset
	 * only while the crown is present, so a missing crown keeps its kind.
	 */
	void clearBridgeElements() {
		m_Crown.m_CrownType = CrownType.NORMAL;
		m_Crown.m_AbutmentType = AbutmentType.NONE;
		m_Crown.m_PonticType = PonticType.NONE;
		if (!m_Crown.m_Missing) {
			m_Crown.m_CrownKind = CrownKindType.NORMAL;
		}

		for (int i = 0; i <= 4; i++) {
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
			m_Crown.m_Surfaces[i].m_Caries = CariesType.NONE;
		}
		m_FissureSealing = false;
		m_ConnectDistal = false;
		m_ConnectMesial = false;
		m_CrownFracture = false;

	}

	/**
	 * Unlike clearBridgeElements, this leaves caries on the five crown surfaces in place.
	 */
	void clearFillings() {
		for (int i=0; i<=4;i++){
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
		}
	}

	/**
	 * Only the four root apex areas map to a crown side. Root buccal, for example, clears every
	 * finding on CROWN_BUCCAL. setRootResection calls this after marking a canal resected.
	 */
	void clearFindingsMatchingRootcanal(AreaType rootcanal) {

		Surface surface;
		AreaType crownSide = null; // Need to be initialized to appease
									// "definitely unassigned" check.

		if (rootcanal == AreaType.ROOT_LINGUAL)
			crownSide = AreaType.CROWN_LINGUAL;

		if (rootcanal == AreaType.ROOT_BUCCAL)
			crownSide = AreaType.CROWN_BUCCAL;

		if (rootcanal == AreaType.ROOT_DISTAL)
			crownSide = AreaType.CROWN_DISTAL;

		if (rootcanal == AreaType.ROOT_MESIAL)
			crownSide = AreaType.CROWN_MESIAL;

		surface = this.getCrownSurface(crownSide);
		surface.m_Defect = DefectType.NONE;
		surface.m_FillingType = FillingType.NONE;
		surface.m_Overhang = OverhangType.NONE;
		surface.m_Recurring = false;
		surface.m_Spot = false;
		surface.m_Caries = CariesType.NONE;
	}

	/**
	 * Full reset, which also drops the abutment type and the bridge connections.
	 */
	void clearCrownElements() {
		clearCrownElements(true);
	}

	/**
	 * clears the crown findings; the abutment type and the bridge connections
	 * are only cleared when forReset is set
	 */
	void clearCrownElements(boolean forReset) {
		m_Crown.m_CrownType = CrownType.NORMAL;
		if (forReset) {
			m_Crown.m_AbutmentType = AbutmentType.NONE;
		}

		m_Crown.m_PonticType = PonticType.NONE;
		m_Crown.m_CrownKind = CrownKindType.NORMAL;

		for (int i = 0; i <= 4; i++) {
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
			m_Crown.m_Surfaces[i].m_Caries = CariesType.NONE;
		}

		m_Crown.m_Missing = false;
		m_FissureSealing = false;

		if (forReset) {
			m_ConnectDistal = false;
			m_ConnectMesial = false;
		}
		m_CrownFracture = false;
	}

	/**
	 * Resets the four canals and the four root surfaces, indices 0 to 3, and the root-level flags.
	 * It leaves the implant, root tip and impacted flags alone.
	 */
	void clearRootElements() {
		m_Root.m_PostAndCore = false;
		m_Root.m_Pulpitis = false;
		m_Root.m_PulpNecrosis = false;

		for (int i = 0; i <= 3; i++) {
			m_Root.m_Canals[i].m_AcuteApic = false;
			m_Root.m_Canals[i].m_ChronicApic = false;
			m_Root.m_Canals[i].m_FillingType = RootFillingType.NONE;
			m_Root.m_Canals[i].m_Resected = false;

			m_Root.m_Surfaces[i].m_Caries = CariesType.NONE;
			m_Root.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Root.m_Surfaces[i].m_Recurring = false;
			m_Root.m_Surfaces[i].m_Defect = DefectType.NONE;
		}

		m_Erupting = false;
		m_Root.m_Furcation = 0;

		m_RetentionPins = 0;
		m_Root.m_Missing = false;

		m_RootFracture = false;
	}

	/**
	 * unless clearAllConditions is set, custom conditions located at
	 * TOOTH_IR are retained
	 */ 
	void clear(boolean clearAllConditions) {
		// The status flags are reset first. clearCrownElements then runs with a full reset, and
		// the perio data is cleared while its measurement type is kept.
		m_Crown.m_Missing = false;
		m_Root.m_Missing = false;
		m_MesialDrift = false;
		m_Primary = false;
		m_Impacted = false;
		m_RootTip = false;
		m_Sensitivity = SensitivityType.NONE;
		m_Erupting = false;
		m_Root.m_Implant = false;
		m_Group = 0;
		m_FissureSealing = false;

		clearCrownElements();
		clearRootElements();
		m_Perio.clear(m_Perio.getMeasurementType());

		// When conditions are kept, a new map is built with only the keys whose clinical
		// condition, looked up in the dental record, has location TOOTH_IR. Every key must resolve
		// there.
		if (!clearAllConditions) {
			if (!m_CustomConditions.isEmpty()) {
				LinkedHashMap<String, CustomCondition> newMap = new LinkedHashMap<String, CustomCondition>();
				
				for (String key : m_CustomConditions.keySet()) {
					if(m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(key).getLocation() == ConditionLocationType.TOOTH_IR){
						newMap.put(key,m_CustomConditions.get(key));
					}
				}
				
				m_CustomConditions = newMap;
			}
		} else {
			m_CustomConditions.clear();
		}

		// Surface and canal custom conditions are always dropped, whatever clearAllConditions
		// says.
		for (Surface surface : m_Crown.m_Surfaces) {
			surface.m_CustomConditions.clear();
		}

		for (Surface surface : m_Root.m_Surfaces) {
			surface.m_CustomConditions.clear();
		}

		for (Canal canal : m_Root.m_Canals) {
			canal.m_CustomConditions.clear();
		}
	}

	public void jallaCrown(AreaType position) {
		m_Crown.m_Jalla = position;
	}
	public void jallaRoot(AreaType position) {
		m_Root.m_JallaRoot = position;
	}
	public void jallaApex(AreaType position) {
		m_Root.m_JallaApex = position;
	}

	public Crown getCrown() {
		return m_Crown;
	}

	public Root getRoot() {
		return m_Root;
	}
	
	public Mouth getMouth(){
		return m_Parent;
	}

	/**
	 * CROWN and SOFT_TISSUE share one answer. Any area type not tested here reports true if any of
	 * the four area flags is set. m_Illuminated is not read.
	 */
	public boolean isIlluminated(AreaType whichThing) {

		if (whichThing == AreaType.CROWN || whichThing == AreaType.SOFT_TISSUE)
			return (m_CrownIlluminated || m_SoftTissueIlluminated);
		else if (whichThing == AreaType.ROOT)
			return m_RootIlluminated;
		else if (whichThing == AreaType.ROOT_SURFACE)
			return m_RootSurfaceIlluminated;
		else

			return (m_CrownIlluminated || m_RootIlluminated
					|| m_RootSurfaceIlluminated || m_SoftTissueIlluminated);
	}

	public boolean isMarked() {
		return m_Marked;
	}

	/**
	 * The repaint is requested only on an actual change, and before the flag is stored.
	 */
	public void setMarked(boolean mark) {
		if (m_Marked != mark)
			invalidateTooth();
		m_Marked = mark;
	}

	public void setIlluminated(boolean illuminate) {
		if (m_Illuminated != illuminate)
			invalidateTooth();
		m_Illuminated = illuminate;
	}

	/**
	 * Area types other than these four are ignored.
	 */
	public void setIlluminated(boolean illuminate, AreaType whichThing) {
		if (whichThing == AreaType.CROWN) {
			if (m_CrownIlluminated != illuminate)
				invalidateTooth();
			m_CrownIlluminated = illuminate;
		}

		if (whichThing == AreaType.ROOT) {
			if (m_RootIlluminated != illuminate)
				invalidateTooth();
			m_RootIlluminated = illuminate;
		}

		if (whichThing == AreaType.ROOT_SURFACE) {
			if (m_RootSurfaceIlluminated != illuminate)
				invalidateTooth();
			m_RootSurfaceIlluminated = illuminate;
		}

		if (whichThing == AreaType.SOFT_TISSUE) {
			if (m_SoftTissueIlluminated != illuminate)
				invalidateTooth();
			m_SoftTissueIlluminated = illuminate;
		}
	}

	/**
	 * The primary or permanent table is chosen from m_Primary, so the same slot can give different
	 * counts. This is why beImplant and haveJustRootTip reset m_Primary.
	 */
	public int rootCanals() {
		if (isPrimary())
			return m_PrimRootCanals.get(m_ToothSlot);
		else
			return m_PermRootCanals.get(m_ToothSlot);
	}

	public static boolean canBePrim(ToothSiteType toothNumber) {
		return (m_PrimRootCanals.get(toothNumber) > 0);
	}

	/**
	 * Root tips, erupting and impacted teeth report no canals. Otherwise each resected canal is
	 * subtracted: a three-canal tooth with buccal and mesial resected gives 3 - 2 = 1.
	 */
	public int rootCanalsLeft() {
		if (isRootTip() || isErupting() || isImpacted())
			return 0;

		int canals = this.rootCanals();
		if (canals > 1) {
			// single-canal teeth never count resected canals
			canals -= Funcs.IIf(isRootResected(AreaType.ROOT_BUCCAL), 1, 0)
					+ Funcs.IIf(isRootResected(AreaType.ROOT_LINGUAL), 1, 0)
					+ Funcs.IIf(isRootResected(AreaType.ROOT_MESIAL), 1, 0)
					+ Funcs.IIf(isRootResected(AreaType.ROOT_DISTAL), 1, 0);
		}
		return canals;
	}

	public void validateTooth() {
		m_Invalidated = false;
	}

	/**
	 * Only the change from valid to invalid asks the parent to repaint. Repeated calls before the
	 * next validateTooth cost nothing.
	 */
	public void invalidateTooth() {
		if (m_Invalidated)
			return;

		m_Invalidated = true;
		if (m_Parent != null)
			m_Parent.requestRepaint();
	}

	/**
	 * The checks run in this order, so a tooth flagged both root tip and impacted, as
	 * haveJustRootTip leaves it, reports ROOT_TIP.
	 */
	public RootPartState getRootPart_State() {
		if (isRootTip())
			return RootPartState.ROOT_TIP;
		else if (isErupting())
			return RootPartState.ERUPTING;
		else if (isImplant())
			return RootPartState.IMPLANT;
		else if (isImpacted())
			return RootPartState.IMPACTED;
		else if (m_Root.m_Missing)
			return RootPartState.MISSING;
		else
			return RootPartState.NORMAL;
	}

	private boolean isCrownPart_Biological() {
		return (m_Crown.m_CrownType == CrownType.NORMAL && !m_Crown.m_Missing);
	}

	private boolean isCrownPart_PartOfBridge() {
		return (isCrownPart_Pontic() || isCrownPart_Abutment());
	}

	private boolean isCrownPart_Pontic() {
		return isPontic();
	}

	private boolean isCrownPart_Adhesive() {
		return (isAbutmentAdhesive());
	}

	private boolean isCrownPart_Abutment() {
		return isAbutment();
	}
	

	private boolean isCrownPart_Denture() {
		return isDenture();
	}

	/**
	 * The order matters. A natural crown or an acid-etched abutment is NORMAL before the denture
	 * check, and pontic is tested before the bridge check, so the bridge branch only catches
	 * abutments.
	 */
	public CrownPartState getCrownPart_State() {
		if (isCrownPart_Biological() || isCrownPart_Adhesive())
			return CrownPartState.NORMAL;
		else if (isCrownPart_Denture())
			return CrownPartState.DENTURE;
		else if (isCrownPart_Pontic())
			return CrownPartState.PONTIC;
		else if (isCrownPart_PartOfBridge())
			return CrownPartState.ABUTMENT;
		else if (m_Crown.m_Missing)
			return CrownPartState.MISSING;
		else
			return CrownPartState.ARTIFICIAL;
	}

	public boolean canBePontic() {
		return (isCrownMissing());
	}

	public boolean canBeAbutment() {
		return (!isCrownMissing());
	}

	public boolean hasRootCaries2() {
		return (getRootSurface(AreaType.ROOT_SURFACE_BUCCAL).m_Caries != CariesType.NONE
				|| getRootSurface(AreaType.ROOT_SURFACE_LINGUAL).m_Caries != CariesType.NONE
				|| getRootSurface(AreaType.ROOT_SURFACE_MESIAL).m_Caries != CariesType.NONE || getRootSurface(AreaType.ROOT_SURFACE_DISTAL).m_Caries != CariesType.NONE);
	}

	public boolean hasRootSurfaceFilling() {
		return (getRootSurface(AreaType.ROOT_SURFACE_BUCCAL).getFilling() != FillingType.NONE
				|| getRootSurface(AreaType.ROOT_SURFACE_LINGUAL).getFilling() != FillingType.NONE
				|| getRootSurface(AreaType.ROOT_SURFACE_MESIAL).getFilling() != FillingType.NONE || getRootSurface(
				AreaType.ROOT_SURFACE_DISTAL).getFilling() != FillingType.NONE);
	}

	public boolean hasPulpitis() {
		return this.m_Root.m_Pulpitis;
	}

	public boolean hasPulpNecrosis() {
		return this.m_Root.m_PulpNecrosis;
	}

	/**
	 * Resected canals report no finding, even if the flag is still set on the Canal.
	 */
	public boolean hasChronicApic(AreaType canal) {
		return (m_Root.m_Canals[mapArea2Canal(canal)].m_ChronicApic && !m_Root.m_Canals[mapArea2Canal(canal)].m_Resected);
	}

	public boolean hasAcuteApic(AreaType canal) {
		return (m_Root.m_Canals[mapArea2Canal(canal)].m_AcuteApic && !m_Root.m_Canals[mapArea2Canal(canal)].m_Resected);
	}

	public boolean hasRootCanalTreatment(RootFillingType type, AreaType canal) {
		return (m_Root.m_Canals[mapArea2Canal(canal)].m_FillingType == type && !m_Root.m_Canals[mapArea2Canal(canal)].m_Resected);
	}

	public boolean hasPostAndCore() {
		return this.m_Root.m_PostAndCore;
	}

	/**
	 * Falls back to NONE when getCrownSurface finds no surface for the area.
	 */
	public OverhangType getOverhang(AreaType site) {
		Surface surface;
		surface = getCrownSurface(site);
		if (surface == null)
			return OverhangType.NONE;
		else
			return surface.m_Overhang;
	}

	public boolean hasFissureSealing() {
		return this.m_FissureSealing;
	}

	/**
	 * Returns the stored caries only when it is flagged recurring; getCaries returns it only when
	 * it is not. Each stored caries value is therefore reported by exactly one of the two.
	 */
	public CariesType getRecurring(AreaType surface) {

		if (Funcs.checkMask(surface, MaskType.CROWN_MASK)
				&& this.getCrownSurface(surface).m_Recurring)
			return this.getCrownSurface(surface).m_Caries;

		if (Funcs.checkMask(surface, MaskType.ROOT_SURFACE_MASK)
				&& this.getRootSurface(surface).m_Recurring)
			return this.getRootSurface(surface).m_Caries;

		return CariesType.NONE;
	}

	public CariesType getCaries(AreaType surface) {

		if (Funcs.checkMask(surface, MaskType.CROWN_MASK)
				&& !this.getCrownSurface(surface).m_Recurring)
			return this.getCrownSurface(surface).m_Caries;

		if (Funcs.checkMask(surface, MaskType.ROOT_SURFACE_MASK)
				&& !this.getRootSurface(surface).m_Recurring)
			return this.getRootSurface(surface).m_Caries;

		return CariesType.NONE;
	}

	public boolean hasFilling(FillingType fillingType, AreaType surface,
			boolean spot) {
		Surface surf;
		surf = null;

		if (Funcs.checkMask(surface, MaskType.CROWN_MASK))
			surf = this.getCrownSurface(surface);

		if (Funcs.checkMask(surface, MaskType.ROOT_SURFACE_MASK))
			surf = this.getRootSurface(surface);

		// The stored type must equal fillingType. The stored spot flag must equal spot,
		// except on primary teeth, where spot is ignored.
		return (surf != null && surf.m_FillingType == fillingType && (surf.m_Spot == spot || m_Primary));
	}

	public FillingType getFilling(AreaType area) {
		if (Funcs.checkMask(area, MaskType.CROWN_MASK))
			return this.getCrownSurface(area).m_FillingType;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK))
			return this.getRootSurface(area).m_FillingType;

		return FillingType.NONE;

	}

	public boolean isBackgroundMarked() {
		return m_Parent.isBackgroundMarked(m_ToothSlot);
	}

	public boolean isBackgroundIlluminated(AreaType site) {
		return m_Parent.isBackgroundSelected(m_ToothSlot, site);
	}

	public boolean isBackgroundSelected(AreaType site) {
		return m_Parent.isBackgroundSelected(m_ToothSlot, site)
				|| m_Parent.isBackgroundMarked(m_ToothSlot);
	}

	/**
	 * The perio measurement type is SIX_POINT unless exactly one of the three DentalRecord flags
	 * is enabled. With both 2-point and 4-point enabled, for example, it stays SIX_POINT.
	 */
	public Tooth(DentalRecord parent, Mouth parentList, ToothSiteType toothSlot) {
		m_ToothSlot = toothSlot;
		m_Parent = parentList;
		m_DR = parent;

		MeasurementType type = MeasurementType.SIX_POINT;
		if (DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled){
			type = MeasurementType.TWO_POINT;
		}
		if (!DentalRecord.m_2PointEnabled && DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled){
			type = MeasurementType.FOUR_POINT;
		}
		if (!DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && DentalRecord.m_6PointEnabled){
			type = MeasurementType.SIX_POINT;
		}

		m_Perio = new Perio(this, type);
	}
	
	/**
	 * A missing root has perio only when it is an implant. Root tips and impacted teeth never have
	 * it.
	 */
	public boolean hasPerio(){
		if (m_HidePerio)
			return false;
		if(m_Root.m_Missing){
			if(m_Root.m_Implant){
				return true;
			} else {
				return false;
			}
		}
		if(isRootTip() || isImpacted()){
			return false;
		}
		return true;
		
	}

	public AreaType jallaRoot() {
		return m_Root.m_JallaRoot;
	}

	public boolean isBiologicalCrown() {
		return (m_Crown.m_CrownType == CrownType.NORMAL);
	}

	/**
	 * True for a fitted crown on an acid-etched abutment, or for a natural crown type with no
	 * pontic and no conventional abutment.
	 */
	public boolean isNormalCrown() {
		if (((m_Crown.m_CrownType == CrownType.FIT && m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED)))
			return true;

		if (m_Crown.m_CrownType == CrownType.NORMAL && m_Crown.m_PonticType == PonticType.NONE
				&& m_Crown.m_AbutmentType != AbutmentType.CONVENTIONAL)
			return true;

		return false;
	}

	/**
	 * There is no branch for a normal root, so callers are expected to ask only when one of these
	 * states holds.
	 */
	public ApexStateType getApexState() {
		if (isRootTip())
			return ApexStateType.ROOT_TIP;
		else if (isImpacted())
			return ApexStateType.IMPACTED;
		else if (isErupting())
			return ApexStateType.ERUPTING;
		else if (isImplant())
			return ApexStateType.IMPLANT;
		else if (isRootMissing())
			return ApexStateType.MISSING;

		// If nothing matches...
		return (ApexStateType) Debug.AssertFalseNull();
	}

	public ArtificialCrownStateType getArtificialCrownState() {
		if (isPontic())
			return ArtificialCrownStateType.PONTIC;
		else if (isAbutment())
			return ArtificialCrownStateType.ABUTMENT;
		else if (isDenture())
			return ArtificialCrownStateType.DENTURE;
		else if (isNormalCrown())
			return ArtificialCrownStateType.CROWN;
		else
			return ArtificialCrownStateType.NONE;
	}

	/**
	 * A missing crown still counts as ARTIFICIAL when a pontic or any non-natural crown type sits
	 * there.
	 */
	public CrownStateType getCrownState() {
		if (isCrownMissing()) {
			if (isPontic())
				return CrownStateType.ARTIFICIAL;
			else if (!isBiologicalCrown())
				return CrownStateType.ARTIFICIAL;
			else
				return CrownStateType.MISSING;
		} else {
			if (isBiologicalCrown())
				return CrownStateType.BIOLOGICAL;
			else if (!isBiologicalCrown())
				return CrownStateType.ARTIFICIAL;
		}

		// If nothing matches...
		return (CrownStateType) Debug.AssertFalseNull();
	}

	public int getGroup() {
		return m_Group;
	}

	/**
	 * Looks up the distal slot in the static table and the tooth in that slot from the parent
	 * Mouth. Connection means equal group numbers, so two teeth both in group 0 also compare
	 * equal. The last tooth of a quadrant has no distal neighbour and returns false.
	 */
	public boolean connectDistal(boolean setVisibility) {
		ToothSiteType distal = (ToothSiteType) m_NextDistal.get(m_ToothSlot);

		if (distal == null)
			return false;

		Tooth T = m_Parent.getTooth(distal);
		if (T.getGroup() == m_Group) {
			// neighbour is in the same group; repaint it if requested
			if (setVisibility)
				T.invalidateTooth();
			return true;
		}
		return false;
	}

	/**
	 * Mirrors connectDistal. For a central incisor the mesial neighbour is the incisor across the
	 * midline, so bridges can join over it.
	 */
	public boolean connectMesial(boolean setVisibility) {
		ToothSiteType mesial = (ToothSiteType) m_NextMesial.get(m_ToothSlot);
		if (mesial == null)
			return false;

		Tooth T = m_Parent.getTooth(mesial);
		if (T.getGroup() == m_Group) {
			// neighbour is in the same group; repaint it if requested
			if (setVisibility)
				T.invalidateTooth();
			return true;
		}
		return false;
	}

	public boolean isAbutmentAdhesive() {
		return (m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED);
	}

	public boolean hasRootFracture() {
		return this.m_RootFracture;
	}

	public boolean isAbutment() {
		return (m_Crown.m_AbutmentType != AbutmentType.NONE);
	}

	public boolean isDenture() {
		return (m_Crown.m_CrownKind == CrownKindType.DENTURE);
	}

	public boolean isPontic() {
		return (m_Crown.m_PonticType != PonticType.NONE);
	}

	public boolean hasCrownFracture() {
		return this.m_CrownFracture;
	}

	/**
	 * Implants never report furcation, whatever the perio data holds.
	 */
	public boolean hasFurcation() {
		return (m_Perio.getMaxFurcation() > 0 && !this.isImplant());
	}

	public DefectType getDefectType(AreaType area) {

		if (Funcs.checkMask(area, MaskType.CROWN_MASK))
			return this.getCrownSurface(area).m_Defect;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK))
			return this.getRootSurface(area).m_Defect;

		return DefectType.NONE;

	}

	public boolean isCrown(CrownKindType crownType) {
		return (m_Crown.m_CrownType == CrownType.FIT && m_Crown.m_CrownKind == crownType);
	}

	public SensitivityType getSensitivity() {
		return this.m_Sensitivity;
	}

	public boolean hasSensitivity(SensitivityType S) {
		return (this.m_Sensitivity == S);
	}

	public boolean isMesialDrift() {
		return m_MesialDrift;
	}

	public int getRetPins() {
		return m_RetentionPins;
	}

	public boolean isErupting() {
		return m_Erupting;
	}

	public boolean isImpacted() {
		return m_Impacted;
	}

	public boolean isRootTip() {
		return m_RootTip;
	}

	/**
	 * An implant is never counted as a missing root, even though m_Root.m_Missing may be set along
	 * with it.
	 */
	public boolean isRootMissing() {
		return (m_Root.m_Missing && !m_Root.m_Implant);
	}

	public boolean isImplant() {
		return m_Root.m_Implant;
	}

	public boolean isMissing() {
		return (isCrownMissing() && isRootMissing());
	}

	/**
	 * True only when the root is missing and not an implant, and the crown is missing, a pontic or
	 * a denture.
	 */
	public boolean isMissingOrPonticOrDenture() {
		if (isRootMissing()) {
			if (isCrownMissing())
				return true;
			else if (isPontic())
				return true;
			else if (isDenture())
				return true;
			else
				return false;
		} else
			return false;
	}

	public boolean isCrownMissing() {
		return (m_Crown.m_Missing);
	}

	public ToothSiteType toothnumber() {
		return m_ToothSlot;
	}

	public Perio Perio() {
		return m_Perio;
	}

	public boolean isPrimary() {
		return m_Primary;
	}

	public boolean hasSeveralRootCanals() {
		return (rootCanals() > 1);
	}

	public boolean isToothInvalidated() {
		return m_Invalidated;
	}

	public boolean isInUpperJaw() {
		return (quadrantNumber() < 3);
	}

	public boolean isSuspended() {
		return m_Suspended;
	}

	public boolean isQ23() {
		int quadrant = quadrantNumber();
		return ((quadrant == 2) || (quadrant == 3));
	}

	/**
	 * The slot must be one registered by the static quadrant loops, since the looked-up Integer is
	 * unboxed.
	 */
	public int quadrantNumber() {
		return ((Integer) mQuadrant.get(m_ToothSlot)).intValue();
	}
	public static int quadrantNumber(ToothSiteType toothSlot) {
		return ((Integer) mQuadrant.get(toothSlot)).intValue();
	}

	public int positionNumber() {
		return ((Integer) m_Position.get(m_ToothSlot)).intValue();
	}

	public boolean isRootResected(AreaType canal) {
		return m_Root.m_Canals[mapArea2Canal(canal)].m_Resected;
	}

	/**
	 * Root surfaces use indices 0 buccal, 1 mesial, 2 lingual, 3 distal.
	 */
	public Surface getRootSurface(AreaType surface) {
		if (surface == AreaType.ROOT_SURFACE_BUCCAL) {
			return m_Root.m_Surfaces[0];
		}

		if (surface == AreaType.ROOT_SURFACE_MESIAL) {
			return m_Root.m_Surfaces[1];
		}

		if (surface == AreaType.ROOT_SURFACE_LINGUAL) {
			return m_Root.m_Surfaces[2];
		}

		if (surface == AreaType.ROOT_SURFACE_DISTAL) {
			return m_Root.m_Surfaces[3];
		}

		return (Surface) Debug.AssertFalseNull(); // If nothing matches
	}

	/**
	 * returns a reference to the crown surface object of the given area
	 */
	public Surface getCrownSurface(AreaType whichArea) {
		// Crown surfaces use indices 0 occlusal, 1 mesial, 2 buccal, 3 distal, 4 lingual. The root
		// and crown arrays are ordered differently.
		if (whichArea == AreaType.CROWN_OCCLUSAL) {
			return m_Crown.m_Surfaces[0];
		}

		if (whichArea == AreaType.CROWN_BUCCAL) {
			return m_Crown.m_Surfaces[2];
		}

		if (whichArea == AreaType.CROWN_LINGUAL) {
			return m_Crown.m_Surfaces[4];
		}

		if (whichArea == AreaType.CROWN_MESIAL) {
			return m_Crown.m_Surfaces[1];
		}

		if (whichArea == AreaType.CROWN_DISTAL) {
			return m_Crown.m_Surfaces[3];
		}

		return (Surface) Debug.AssertFalseNull(); // If nothing matches
	}

	/**
	 * Uses the crown index layout, 1 to 4; index 0 has no soft-tissue area here.
	 */
	public Surface getSoftTissueSurface(AreaType whichArea) {
		if (whichArea == AreaType.SOFT_TISSUE_BUCCAL) {
			return m_Crown.m_SoftTissueSurfaces[2];
		}

		if (whichArea == AreaType.SOFT_TISSUE_LINGUAL) {
			return m_Crown.m_SoftTissueSurfaces[4];
		}

		if (whichArea == AreaType.SOFT_TISSUE_MESIAL) {
			return m_Crown.m_SoftTissueSurfaces[1];
		}

		if (whichArea == AreaType.SOFT_TISSUE_DISTAL) {
			return m_Crown.m_SoftTissueSurfaces[3];
		}

		return (Surface) Debug.AssertFalseNull(); // If nothing matches
	}

	private Canal getApexCanal(AreaType location) {
		return m_Root.m_Canals[mapArea2Canal(location)];
	}

	/**
	 * Returns the CanalType index for the four root apex areas. Any other area reports through
	 * Debug and returns -1. Only setRootFilling checks for -1 before indexing.
	 */
	public static int mapArea2Canal(AreaType location) {
		if (location == AreaType.ROOT_BUCCAL)
			return CanalType.BUCCAL.intValue();

		if (location == AreaType.ROOT_DISTAL)
			return CanalType.DISTAL.intValue();

		if (location == AreaType.ROOT_LINGUAL)
			return CanalType.LINGUAL.intValue();

		if (location == AreaType.ROOT_MESIAL)
			return CanalType.MESIAL.intValue();

		Debug.AssertFalseVoid();
		return -1;
	}

	public boolean isPerioInvalidated() {
		return Perio().isPerioInvalidated();

	}

	// ****************************************************************
	// Setters used by the higher level functions to modify the tooth
	// findings
	// ****************************************************************

	void clearApic() {
		for (int i = 0; i <= 3; i++) {
			m_Root.m_Canals[i].m_AcuteApic = false;
			m_Root.m_Canals[i].m_ChronicApic = false;
		}

	}

	/**
	 * Leaves the surface fillings in place, while beConventionalAbutment clears them.
	 */
	void beConventionalPontic(CrownKindType crownKind) {
		m_Crown.m_PonticType = PonticType.CONVENTIONAL;
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = crownKind;
		m_Crown.m_AbutmentType = AbutmentType.NONE;
		m_FissureSealing = false;

	}

	void beConventionalAbutment(CrownKindType crownKind) {
		m_Crown.m_AbutmentType = AbutmentType.CONVENTIONAL;
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = crownKind;
		clearFillings();
		m_FissureSealing = false;

	}

	/**
	 * A present crown becomes a fitted acid-etched abutment of the given kind. A missing crown
	 * becomes a conventional pontic.
	 */
	void beInBridge(CrownKindType crownType) {
		if (!m_Crown.m_Missing) {
			m_Crown.m_AbutmentType = (crownType == CrownKindType.TEMPORARY ? AbutmentType.ACID_ETCHED : AbutmentType.ACID_ETCHED);
			m_Crown.m_CrownType = CrownType.FIT;
			m_Crown.m_CrownKind = crownType;
		} else {
			m_Crown.m_PonticType = PonticType.CONVENTIONAL;
			m_Crown.m_AbutmentType = AbutmentType.NONE;
			m_Crown.m_CrownKind = crownType;
			m_Crown.m_CrownType = CrownType.FIT;
		}
	}


	// crown
	void setCrown(CrownKindType crownType) {
		// Ignored when the root is missing and not an implant. Otherwise the old crown findings
		// are fully cleared before the fitted crown is set.
		if(!isRootMissing()){
			clearCrownElements();
			m_Crown.m_AbutmentType = AbutmentType.NONE;
			m_Crown.m_CrownType = CrownType.FIT;
			m_Crown.m_CrownKind = crownType;
		}
	}

	/**
	 * Crown caries is marked recurring only under an existing filling or a fitted crown.
	 * Root-surface caries needs a filling on that surface.
	 */
	void haveRecurringCaries(AreaType state, CariesType type) {
		if (Funcs.inCrown(state) && (getCrownSurface(state).m_FillingType != FillingType.NONE || m_Crown.m_CrownType == CrownType.FIT))
		{
			getCrownSurface(state).m_Recurring = true;
			getCrownSurface(state).m_Caries = type;
		}

		if (Funcs.inRootSurface(state) && getRootSurface(state).m_FillingType != FillingType.NONE) {
			getRootSurface(state).m_Recurring = true;
			getRootSurface(state).m_Caries = type;
		}

	}

	/**
	 * The branches differ in how much is cleared. A root that goes missing under an implant-borne
	 * denture or pontic keeps the crown. A crown-surface area on an artificial crown, denture or
	 * abutment removes only the crown. An implant with a natural crown ends with both flags set
	 * but without clear(false). Every other path marks the whole tooth missing.
	 */
	void beMissing(AreaType location) {
		// ROOT is tested by equality before the ROOT_MASK branch below, so it never reaches that
		// branch.
		if (location == AreaType.ROOT) {
			if (isImplant()) {
				if (isDenture() || isPontic()) {
					clearRootElements();
					m_Root.m_Missing = true;
				} else {
					clear(false);
					m_Crown.m_Missing = true;
					m_Root.m_Missing = true;
				}
			} else { // !Implant
				clearRootElements();
				m_Root.m_Missing = true;
			}
		} else if (location == AreaType.TOOTH || location == AreaType.CROWN) {
			clear(false);
			m_Crown.m_Missing = true;
			m_Root.m_Missing = true;
		} else if (Funcs.checkMask(location, MaskType.CROWN_ROOT_SURFACE_MASK)) {
			if (isDenture() || !isNormalCrown() || isAbutment()) {
				clearCrownElements();
				m_Crown.m_Missing = true;
			} else {
				clear(false);
				m_Crown.m_Missing = true;
				m_Root.m_Missing = true;
			}
		} else if (Funcs.checkMask(location, MaskType.ROOT_MASK)) {
			if (!isImplant()) {
				clear(false);
				m_Crown.m_Missing = true;
				m_Root.m_Missing = true;
			} else if (isDenture() || isPontic() || !isNormalCrown() || isAbutment()) {
				clearCrownElements();
				m_Crown.m_Missing = true;
			} else {
				clearCrownElements();
				m_Crown.m_Missing = true;
				m_Root.m_Missing = true;
			}
		} else {
			clearCrownElements();
			clearRootElements();
			m_Root.m_Missing = true;
			m_Crown.m_Missing = true;

		}

		invalidateTooth();
		invalidateTooth();
	}

	void haveDefect(AreaType state, DefectType type) {

		// Root-surface areas are ignored here.
		if (Funcs.inCrown(state)) {
			getCrownSurface(state).m_Defect = type;
		}
	}

	void haveMesialDrift() { m_MesialDrift = true;}

	/**
	 * clear(true) also drops TOOTH_IR custom conditions before the primary flag is set.
	 */
	void beExistingPermanent() {
		clear(true);
		m_Primary = false;
	}

	void beExistingPrimary() {
		clear(true);
		m_Primary = true;

	}

	/**
	 * Returns without change for slots whose primary canal count is 0. A denture is rebuilt after
	 * the full clear, and the crown always ends missing.
	 */
	void beEruptingPrimary() {
		if (!canBePrim(m_ToothSlot))
			return;

		if (isDenture()) {
			this.clear(true);
			this.beDenture();
		} else
		{
			this.clear(true);
		}

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_RootTip = false;
		m_Impacted = false;

		m_Primary = true;
		m_Erupting = true;
		m_Crown.m_Missing = true;

	}

	/**
	 * Here the crown is marked missing only for a natural crown kind, so a denture stays visible.
	 */
	void beEruptingPermanent() {
		if (isDenture()) {
			this.clear(true);
			this.beDenture();
		} else
			this.clear(true);

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL)
			m_Crown.m_Missing = true;

		m_Root.m_Implant = false;
		m_RootTip = false;
		m_Impacted = false;

		m_Erupting = true;

	}

	void haveOverhang(AreaType area, OverhangType type) {
		Surface surface;
		surface = getCrownSurface(area);
		surface.m_Overhang = type;
	}

	/**
	 * Keeps existing findings; only the crown presence and the root status flags change.
	 */
	void beImpacted() {
		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_RootTip = false;
		m_Erupting = false;
		m_Impacted = true;

		return;
	}

	/**
	 * Sets impacted as well as root tip; getRootPart_State and getApexState check root tip first.
	 * Primary is cleared, which switches rootCanals to the permanent table.
	 */
	void haveJustRootTip() {
		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_Erupting = false;
		m_Impacted = true;
		m_RootTip = true;
		m_Primary = false;
	}

	/**
	 * Forces the root present, unlike beMissing.
	 */
	void setCrownMissing() {
		m_Crown.m_Missing = true;
		m_Root.m_Missing = false;
	}

	/**
	 * Because the check uses rootCanalsLeft, the last remaining canal can never be resected. On a
	 * two-canal tooth with one canal resected, 1 is not greater than 1, so a second resection is
	 * refused.
	 */
	void setRootResection(AreaType canal) {
		// only allow root resection if at least two root canals are left and
		// only on apex locations (root buccal, lingual, mesial, distal)

		if (Funcs.inApex(canal) && (rootCanalsLeft() > 1))
		{
			m_Root.m_Canals[mapArea2Canal(canal)].m_Resected = true;
			this.clearFindingsMatchingRootcanal(canal);
		}

	}

	/**
	 * A root-surface area takes precedence; crown areas are set only if the root-surface test
	 * fails.
	 */
	void setCaries(AreaType surface, CariesType type) {

		if (Funcs.checkMask(surface, MaskType.ROOT_SURFACE_MASK)) 
			getRootSurface(surface).m_Caries = type;
		else
		if (Funcs.checkMask(surface, MaskType.CROWN_MASK)) 
			getCrownSurface(surface).m_Caries = type;

	}
	/**
	 * Unlike setCaries, the area is not checked, so it must be a root-surface area.
	 */
	void setRootCaries(AreaType surface, CariesType type) {
		this.getRootSurface(surface).m_Caries = type;
	}

	void setQuarterCrown(AreaType location) {
		if(!isRootMissing()){
			m_Crown.m_CrownKind = CrownKindType.QUARTER;
		}
	}

	/**
	 * Filling a crown surface wipes its caries, defect and overhang, and filling the occlusal
	 * surface ends fissure sealing. Root surfaces never store a spot filling.
	 */
	void setFilling(AreaType surface, FillingType type, boolean spot) {

		if (Funcs.checkMask(surface, MaskType.CROWN_MASK)) {

			if (Funcs.getBit(surface, AreaType.CROWN_OCCLUSAL))
				m_FissureSealing = false;

			this.getCrownSurface(surface).m_Caries = CariesType.NONE;
			this.getCrownSurface(surface).m_FillingType = type;
			this.getCrownSurface(surface).m_Defect = DefectType.NONE;
			this.getCrownSurface(surface).m_Overhang = OverhangType.NONE;
			this.getCrownSurface(surface).m_Spot = spot;
		}

		if (Funcs.checkMask(surface, MaskType.ROOT_SURFACE_MASK)) {

			this.getRootSurface(surface).m_Caries = CariesType.NONE;
			this.getRootSurface(surface).m_FillingType = type;
			this.getRootSurface(surface).m_Defect = DefectType.NONE;
			this.getRootSurface(surface).m_Overhang = OverhangType.NONE;
			this.getRootSurface(surface).m_Spot = false;
		}

	}

	/**
	 * Clears the crown findings fully, then sets a fitted denture crown and requests a repaint.
	 */
	void beDenture() {
		this.clearCrownElements();
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = CrownKindType.DENTURE;
		this.invalidateTooth();
	}
	
	/**
	 * Same as beDenture() but also records the overdenture abutment type, which clearCrownElements
	 * does not reset.
	 */
	void beDenture(OverdentureAbutmentType abutType){
			this.clearCrownElements();
			m_Crown.m_CrownType = CrownType.FIT;
			m_Crown.m_CrownKind = CrownKindType.DENTURE;
			m_Crown.m_OverdentureAbutmentType = abutType;
			this.invalidateTooth();
	}

	/**
	 * Sealing is only recorded on a natural crown kind or an acid-etched abutment; other crowns
	 * ignore the request.
	 */
	void haveFissureSealing() {
		if (m_Crown.m_CrownKind == CrownKindType.NORMAL || m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED) {
			m_FissureSealing = true;
		}
	}

	/**
	 * All four resection flags are cleared, so rootCanalsLeft counts every canal again. The crown
	 * is marked missing only when its kind is natural.
	 */
	void beImplant() {
		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = true;
		m_RootTip = false;
		m_Primary = false;
		m_Erupting = false;
		m_Impacted = false;
		

		m_Root.m_Canals[0].m_Resected = false;
		m_Root.m_Canals[1].m_Resected = false;
		m_Root.m_Canals[2].m_Resected = false;
		m_Root.m_Canals[3].m_Resected = false;

	}

	/**
	 * Any filling other than TEMPORARY is taken to end the pulp findings: apical lesions on all
	 * canals, pulpitis, necrosis and sensitivity are cleared. An unmapped area is only logged.
	 */
	void setRootFilling(AreaType canal, RootFillingType filling) {
		
		if (mapArea2Canal(canal) >= 0){
			m_Root.m_Canals[mapArea2Canal(canal)].m_FillingType = filling;

			if (filling != RootFillingType.TEMPORARY) {
				this.clearApic();
				m_Root.m_Pulpitis = false;
				m_Root.m_PulpNecrosis = false;
				m_Sensitivity = SensitivityType.NONE;
			}
		}else{
			System.out.println("Tooth:setRootFilling:Error mapping area:" + ((canal != null) ? canal.asString()  : "null") + " to canal");
		}
	}
	
	public RootFillingType getRootFilling(AreaType canal){
		return this.m_Root.m_Canals[mapArea2Canal(canal)].m_FillingType;
	}
	


	/**
	 * A tooth with at most one canal always stores the finding in the buccal canal slot, whatever
	 * area was passed.
	 */
	void setAcuteApic(AreaType canal, boolean has) {

		if (!this.hasSeveralRootCanals())
			canal = AreaType.ROOT_BUCCAL;

		m_Root.m_Canals[mapArea2Canal(canal)].m_AcuteApic = has;
	}

	void setChronicApic(AreaType canal, boolean has) {

		if (!this.hasSeveralRootCanals())
			canal = AreaType.ROOT_BUCCAL;

		m_Root.m_Canals[mapArea2Canal(canal)].m_ChronicApic = has;
	}

	/**
	 * Removing recurring caries also removes the filling under it. Plain caries leaves the filling
	 * in place.
	 */
	void excavateCaries(AreaType surface) {

		if (Funcs.inCrown(surface)) {
			
			this.getCrownSurface(surface).m_Caries = CariesType.NONE;

			if (this.getCrownSurface(surface).m_Recurring)
				this.getCrownSurface(surface).m_FillingType = FillingType.NONE;

			this.getCrownSurface(surface).m_Recurring = false;
		} else if (Funcs.inRootSurface(surface)) {
			
			this.getRootSurface(surface).m_Caries = CariesType.NONE;

			if (this.getRootSurface(surface).m_Recurring)
				this.getRootSurface(surface).m_FillingType = FillingType.NONE;

			this.getRootSurface(surface).m_Recurring = false;
		}

	}

	/**
	 * Covers all five crown surfaces and all four root surfaces.
	 */
	void excavateAllCaries() {
		
		this.excavateCaries(AreaType.CROWN_BUCCAL);
		this.excavateCaries(AreaType.CROWN_LINGUAL);
		this.excavateCaries(AreaType.CROWN_DISTAL);
		this.excavateCaries(AreaType.CROWN_MESIAL);
		this.excavateCaries(AreaType.CROWN_OCCLUSAL);

		this.excavateCaries(AreaType.ROOT_SURFACE_BUCCAL);
		this.excavateCaries(AreaType.ROOT_SURFACE_LINGUAL);
		this.excavateCaries(AreaType.ROOT_SURFACE_DISTAL);
		this.excavateCaries(AreaType.ROOT_SURFACE_MESIAL);

	}

	void setPostAndCore(boolean postandcore) {
		m_Root.m_PostAndCore = postandcore;
	}

	void haveRootFracture(boolean has) {
		m_RootFracture = has;

	}

	void haveCrownFracture(boolean has) {

		m_CrownFracture = has;
	}


	/**
	 * Clears only the filling type on the five crown surfaces; caries, spot, defect and overhang
	 * stay.
	 */
	void removeInlay() {
		
		this.getCrownSurface(AreaType.CROWN_BUCCAL).m_FillingType = FillingType.NONE;
		this.getCrownSurface(AreaType.CROWN_LINGUAL).m_FillingType = FillingType.NONE;
		this.getCrownSurface(AreaType.CROWN_DISTAL).m_FillingType = FillingType.NONE;
		this.getCrownSurface(AreaType.CROWN_MESIAL).m_FillingType = FillingType.NONE;
		this.getCrownSurface(AreaType.CROWN_OCCLUSAL).m_FillingType = FillingType.NONE;
		return;
	}

	
	void removeCrown() {
		this.clearCrownElements();
	}


	void removeBridge() {
		this.clearBridgeElements();

	}
	
	public static boolean isPremolar(ToothSiteType toothnumber) {
		return (toothnumber == ToothSiteType.TOOTH_14
				|| toothnumber == ToothSiteType.TOOTH_15
				|| toothnumber == ToothSiteType.TOOTH_24
				|| toothnumber == ToothSiteType.TOOTH_25
				|| toothnumber == ToothSiteType.TOOTH_34
				|| toothnumber == ToothSiteType.TOOTH_35
				|| toothnumber == ToothSiteType.TOOTH_44 || 
				toothnumber == ToothSiteType.TOOTH_45);
	}
	
	public void setComment(String comment){
		this.m_CommentText  = comment;
	}

	public Perio getPerio() {
		return m_Perio;
	}
	
	public LinkedHashMap<String, CustomCondition> getCustomConditions(){
		return this.m_CustomConditions;
	}
	
	/**
	 * Returns the live map of the matching crown surface, root surface or apex canal. Any other
	 * area gets a new empty map, so entries added to it are not kept.
	 */
	public LinkedHashMap<String, CustomCondition> getCustomConditions(AreaType location){
		
		if (Funcs.checkMask(location, MaskType.CROWN_MASK))
			return this.getCrownSurface(location).m_CustomConditions;
		else
		if (Funcs.checkMask(location, MaskType.ROOT_SURFACE_MASK)) 
			return this.getRootSurface(location).m_CustomConditions;
		else
		if (Funcs.checkMask(location, MaskType.ROOT_MASK)) 
			return this.getApexCanal(location).m_CustomConditions;
		else
			return new LinkedHashMap<String, CustomCondition>();
	}

}
