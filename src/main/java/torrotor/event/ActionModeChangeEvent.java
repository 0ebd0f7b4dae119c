/*
 * An event that carries one action-mode id from the constants below, plus whatever payload the
 * sender needs: an on flag, a mode flag, an int value, an object, a module key and a target cube
 * id. Each constructor fills only its own subset, and the fields it leaves out keep their Java
 * defaults. Receivers read the id, then the payload, and call the cube helpers to decide whether
 * the event targets them.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ActionModeChangeEvent extends EventObject {

/**
 * The numbering has gaps (no 29, 30, 38 to 45, 47, 52 or 91) and runs out of order around 83.
 * Every value is still distinct, and toString relies on that to map an id back to a single name.
 */
public static final int DRAW_NERVE = 1;
public static final int DELETE_NERVE = 2;
public static final int ADD_IMPLANT = 3;
public static final int DRAW_IMPLANT = 4;
public static final int DELETE_IMPLANT = 5;
public static final int DRAW_PANORAMIC = 6;
public static final int EDIT_PANORAMIC = 7;
public static final int PANORAMIC_CONTOUR_SHOW = 8;
public static final int RULER_SHOW = 9;
public static final int ALL_SECTIONS_SHOW = 10;
public static final int SAGITTAL_SHOW = 11;
public static final int PANORAMIC_SHOW = 12;
public static final int AXIAL_SHOW = 13;
public static final int CORONAL_SHOW = 14;
public static final int SECTION_SHOW = 15;
public static final int ORDINAL_SECTION_LABELS = 16;
public static final int NUMBER_SHOW = 17;
public static final int SHOW_NERVES = 18;
public static final int SHOW_IMPLANTS = 19;
public static final int CLEAR_VIEW = 20;
public static final int OPEN_NERVE_DLG = 21;
public static final int OPEN_IMPLANT_DLG = 22;
public static final int ANGLE_MEASURING = 23;
public static final int LENGTH_MEASURING = 24;
public static final int CROP = 25;
public static final int ZOOM = 26;
public static final int CUBE_EDITING = 27;
public static final int MIRROR = 28;
public static final int GENERATION_STATE = 31;
public static final int DEFAULT_STATE = 32;
public static final int ALL_AXIAL_SHOW = 33;
public static final int ALL_SAGITTAL_SHOW = 34;
public static final int ALL_CORONAL_SHOW = 35;
public static final int ALL_PANORAMIC_SHOW = 36;
public static final int MAXIMIZE = 37;
public static final int RESTORE = 46;
public static final int SHOW_EVERY_5TH = 48;
public static final int DRAW_LEFT_PA = 49;
public static final int DRAW_RIGHT_PA = 50;
public static final int TMJ_LOCK = 51;
public static final int CURSOR_SHOW = 53; 
public static final int ALL_CURSOR_SHOW = 54; 
public static final int PA_SHOW = 55; 
public static final int ALL_PA_SHOW = 56; 
public static final int FULL_CROSSEC = 57; 
public static final int FULL_PRINT = 58; 
public static final int OPEN_HU_DLG = 59; // Hounsfield dialog opened
public static final int QUICKSHOT = 60; // Quicksnapshot button clicked
public static final int ADD_TEXT = 61;
public static final int ADD_ARROW = 62;
public static final int ALLOW_TOOL_POPUP = 63;
public static final int ADD_RECTANGLE = 64;	
public static final int ADD_ELLIPSE = 65;
public static final int ADD_CUBE = 66;
public static final int ADD_SHPERE = 67;
public static final int LOCK_IOSCAN = 68;
public static final int REGION_GROW = 69;
public static final int PROFACE_SNAPHOT = 70;
public static final int ARCH_MIRROR_CROSS_SECTIONS = 71;
public static final int PANORAMIC_AUTOFOCUS_SHOW = 72;
public static final int PANORAMIC_AUTOFOCUS_LAYERS_SHOW = 73;
public static final int GRID_TO_SINGLE = 83;
public static final int KEY_PRESSED = 74;
public static final int KEY_RELEASED = 75;
public static final int RULER_SHOW_IN_MM = 76;
public static final int ROTATE_AROUND_CROSS = 77;
public static final int FREE_REGION_GROW = 78;
public static final int SHOW_IMPLANT_EXTENSION = 79;
public static final int SHOW_CUBE = 80;
public static final int SHOW_IMPLANT_SAFETY_AREA = 81;
public static final int SHOW_ANNOTATIONS = 82;
public static final int CHANGE_GRID_SIZE = 84;
public static final int JAW_SEGMENTATION = 85;
public static final int JAW_TRACKING_MARKER_SELECTION = 86;
public static final int JAW_SEGMENTATION_LIMITING = 87;
public static final int JAW_SEGMENTATION_SEED_POINT_ADDING = 88;
public static final int TOOTH_SEGMENTATION = 89;
public static final int DATA_EDITING = 90;
public static final int LOCK_SEGMENTED_TOOTH = 92;
public static final int CENTRIC_VIEW_MODE = 93;
public static final int SHOW_TANGENT_CROSS_SECTION = 94;

/**
 * This cube id means every cube rather than one, and eventForThisCube and eventForAllCubes treat
 * it as a broadcast. Being a static int, it also makes toString name an event id of 1000
 * ALL_CUBES.
 */
public static final int ALL_CUBES = 1000;





/**
 * Set by every constructor; says which of the constants above this event stands for.
 */
protected int m_EventId;

/**
 * Set only by the constructors that take an int value or an object; otherwise 0 and null.
 */
protected int m_Value;
protected Object m_Object;

/**
 * m_On stays false with the Object or plain int constructors, and m_Mode is set only by the two
 * constructors taking a second boolean.
 */
protected boolean m_On;
protected boolean m_Mode;

/**
 * Null unless a constructor with a String parameter is used.
 */
protected String m_ModuleKey;

/**
 * Stays 0 when no cube id is passed, so such events target cube 0 only, not all cubes.
 */
protected int m_CubeId = 0;

public ActionModeChangeEvent(Object p_Source, int p_EventId, boolean p_On) {
	super(p_Source);
	m_EventId = p_EventId;
	m_On = p_On;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, boolean p_On, int p_CubeId) {
	super(p_Source);
	m_EventId = p_EventId;
	m_On = p_On;
	m_CubeId = p_CubeId;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, boolean p_On, int p_CubeId, String p_ModuleKey) {
	super(p_Source);
	m_EventId = p_EventId;
	m_On = p_On;
	m_CubeId = p_CubeId;
	m_ModuleKey = p_ModuleKey;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, boolean p_On, String p_ModuleKey) {
	super(p_Source);
	m_EventId = p_EventId;
	m_On = p_On;
	m_ModuleKey = p_ModuleKey;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, Object p_Object, String p_ModuleKey) {
	super(p_Source);
	m_EventId = p_EventId;
	m_Object = p_Object;
	m_ModuleKey = p_ModuleKey;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, boolean p_On, boolean p_Mode) {
	super(p_Source);
	m_EventId = p_EventId;
	m_On = p_On;
	m_Mode = p_Mode;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, int p_Value) {
	super(p_Source);
	m_EventId = p_EventId;
	m_Value = p_Value;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, int p_Value, boolean p_On) {
	super(p_Source);
	m_EventId = p_EventId;
	m_Value = p_Value;
	m_On = p_On;
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, int p_Value, boolean p_On, String p_ModuleKey) {
	super(p_Source);
	m_EventId = p_EventId;
	m_Value = p_Value;
	m_On = p_On;
	m_ModuleKey = p_ModuleKey;
	
}

public ActionModeChangeEvent(Object p_Source, int p_EventId, int p_Value, boolean p_On, boolean p_Mode) {
	super(p_Source);
	m_EventId = p_EventId;
	m_Value = p_Value;
	m_On = p_On;
	m_Mode = p_Mode;
}

public int getID() {
	return m_EventId;
}

public int getValue() {
	return m_Value;
}

public Object getObject() {
	return m_Object;
}

public boolean on() {
	return m_On;
}

public boolean mode() {
	return m_Mode;
}

public int getCubeId() {
	return m_CubeId;
}

public String getModuleKey() {
	return m_ModuleKey;
}

/**
 * Maps the id back to a constant name by reflection. Each declared field is read with a null
 * target. Static ints succeed, and their boxed Integer is compared with the boxed id. Instance
 * fields throw, the exception is swallowed and value stays null. For example, id 9 yields
 * RULER_SHOW, while an unassigned id such as 29 returns ?29.
 */
public String toString() {
	for (Field f : ActionModeChangeEvent.class.getDeclaredFields()) {
		f.setAccessible(true);
		Object value = null;
		try {
			value = f.get(null);
		} catch (Exception e) {}
		if (value != null && value.equals(m_EventId)) {
			return f.getName();
		}
	}
	return "?"+m_EventId;
}

/**
 * True on a matching id or a broadcast: an event with cube 1000 accepts any query, and one with
 * cube 2 accepts 2 but rejects 3.
 */
public boolean eventForThisCube(int p_CubeId) {
	if (m_CubeId == p_CubeId || m_CubeId == ALL_CUBES) {
		return true;
	}
	return false;
}

/**
 * A default cube id of 0 does not count as a broadcast.
 */
public boolean eventForAllCubes() {
	if (m_CubeId == ALL_CUBES) {
		return true;
	}
	return false;
}

}
