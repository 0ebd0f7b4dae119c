/*
 * Extends the implant module's model change event with 3D-specific ids and with constructors that
 * take a module key. State lives in the inherited m_Id and m_ModuleKey. The base constructor
 * receives the id, and the on flag when given. The key-taking constructors then write m_ModuleKey
 * directly after that call. Otherwise it keeps whatever value the base constructor left.
 */
package torrotor.event;

import java.lang.reflect.Field;

import belsatec.implant.ModelChangeEvent;

public class ModelChangeEvent3D extends ModelChangeEvent {
	
	/**
	 * The ids continue from 6 with gaps at 8 and 20. Because toString searches this class first, a
	 * value shared with a base constant prints the name declared here.
	 */
	public static final int NERVE_MODEL_CHANGED = 6;
	public static final int NERVE_FOCUS_CHANGED = 7;
	
	public static final int IMPLANT_PLAN_2D_VIEWPOINT_CHANGED = 9;
	
	public static final int STL_IMPLANT_MODEL_CHANGED = 10;
	
	public static final int IMPLANT_COLLISION_STATE_CHANGED = 11;
	public static final int NERVE_COLLISION_STATE_CHANGED = 12;
	
	public static final int JAW_TRACKING_MARKERS_CHANGED = 13;
	public static final int JAW_TRACKING_STARTING_VOLUME_CHANGED = 14;
	public static final int JAW_UPPER_TRACKING_SEGMENTATION_CHANGED = 15;
	public static final int JAW_LOWER_TRACKING_SEGMENTATION_CHANGED = 16;
	public static final int JAW_TRACKING_THRESHOLD_CHANGED = 17;
	public static final int JAW_TRACKING_2D_VIEWPOINT_CHANGED = 18;
	
	public static final int PROCESS_STATE_CHANGED = 19;
	
	public static final int TOOTH_SEGMENTATION_CHANGED = 21;
	
	public static final int JAW_SEGMENTATION_MESHES_CHANGED = 22;
	public static final int JAW_SEGMENTATION_MARKERS_CHANGED = 23;
	
	public static final int JAW_TRACKING_RECORDS_CHANGED = 24;
	
	public static final int SURFACE_MEASUREMENTS_CHANGED = 25;
	public static final int JAW_SEGMENTATION_VISIBILITY_CHANGED = 26;
	public static final int DATA_POSITION_CHANGED = 27;
	public static final int REGENERATE = 28;
	public static final int STL_LOCK_STATE_CHANGED = 29;
	public static final int IOSCAN_VISIBILITY_CHANGED = 30;
	public static final int TOOTH_VISIBILITY_CHANGED = 31;
	public static final int UPDATE_ANNOTATIONS_IN_GRAPHICS = 32;
	public static final int SURFACE_MEASUREMENTS_RESET = 33;
	
	public ModelChangeEvent3D(Object p_Source, int p_Id) {
		super(p_Source, p_Id);
	}

	public ModelChangeEvent3D(Object p_Source, int p_Id, String p_ModuleKey) {
		super(p_Source, p_Id);
		m_ModuleKey = p_ModuleKey;
	}

	public ModelChangeEvent3D(Object p_Source, int p_Id, boolean p_On) {
		super(p_Source, p_Id, p_On);
	}

	public ModelChangeEvent3D(Object p_Source, int p_Id, String p_ModuleKey, boolean p_On) {
		super(p_Source, p_Id, p_On);
		m_ModuleKey = p_ModuleKey;
	}

	/**
	 * Resolves m_Id in two passes: first the static constants of this class, then those declared
	 * in ModelChangeEvent. Failed reads of non-static fields are ignored. So id 28 prints
	 * REGENERATE from this class, an id declared only in the base prints its base name, and an id
	 * matching neither returns a question mark followed by the number.
	 */
	public String toString() {
		for (Field f : ModelChangeEvent3D.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object value = null;
			try {
				value = f.get(null);
			} catch (Exception e) {}
			if (value != null && value.equals(m_Id)) {
				return f.getName();
			}
		}
		for (Field f : ModelChangeEvent.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object value = null;
			try {
				value = f.get(null);
			} catch (Exception e) {}
			if (value != null && value.equals(m_Id)) {
				return f.getName();
			}
		}
		return "?"+m_Id;
	}
}
