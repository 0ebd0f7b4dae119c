/*
 * An event carrying one annotation-change id from the constants below and the sender's module key.
 * Both are set once, by the only constructor, and read back through getID and getModuleKey.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class AnnotationChangeEvent extends EventObject {


public static final int ANGLE_MODEL_CHANGED = 1;
public static final int LEGTH_MODEL_CHANGED = 2;
public static final int TEXT_MODEL_CHANGED = 3;
public static final int ROI_MODEL_CHANGED = 4;
	
public static final int MODEL_CHANGED = 5;

public static final int LEGTH_INTERRUPTED = 6;
public static final int ANGLE_INTERRUPTED = 7;
public static final int VIEWPOINT_CHANGED = 8;
public static final int REGENERATE = 9;
public static final int NEW_3DROI = 10;
public static final int ROI_MODEL_3D_CHANGED = 11;
public static final int REPAINT = 12;
public static final int REGION_MODEL_CHANGED = 13;


protected int m_Id;

protected String m_ModuleKey;


public AnnotationChangeEvent(Object p_Source, int p_Id, String p_ModuleKey) {
	super(p_Source);
	m_Id = p_Id;
	m_ModuleKey = p_ModuleKey;
}

public int getID() {
	return m_Id;
}



public String getModuleKey() {
	return m_ModuleKey;
}

/**
 * Looks up the static constant equal to m_Id, so id 2 yields LEGTH_MODEL_CHANGED. Reading the
 * instance fields m_Id and m_ModuleKey with a null target throws, and each such field visited
 * before a match prints a stack trace to standard output.
 */
public String toString() {
	for (Field f : AnnotationChangeEvent.class.getDeclaredFields()) {
		f.setAccessible(true);
		Object value = null;
		try {
			value = f.get(null);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		if (value != null && value.equals(m_Id)) {
			return f.getName();
		}
	}
	return "?"+m_Id;
}

}
