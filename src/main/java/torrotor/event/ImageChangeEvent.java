/*
 * An event naming an image or rendering change by one of the ids below, optionally aimed at a cube
 * id. The shown constructors assign only the id and the cube id. m_On and m_Key keep their
 * defaults unless assigned elsewhere, and m_On has no getter here.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ImageChangeEvent extends EventObject {

public static final int VIEWS_CHANGED = 1;
public static final int OPEN_IMAGE = 2;
public static final int CLEAR_IMAGE = 3;
public static final int STORE_VIEW = 4;
public static final int RESET_CURSOR = 5;

public static final int LOOKUP_TABLE_CHANGED = 6;

public static final int THICKNESS_CHANGE = 7;

public static final int INIT_DONE = 8;

public static final int REND_THRESHOLD_CHANGE = 9;
public static final int REND_TRANSPARENCY_CHANGE = 10;
public static final int REND_BRIGHTNESS_CHANGE = 11;
public static final int REND_CONTRAST_CHANGE = 12;
public static final int REND_MODE_CHANGE = 13;
public static final int PSEUDO_COLORS_CHANGED = 18;

protected int m_Id;
protected boolean m_On;
protected String m_Key;
/**
 * Stays 0 when the two-argument constructor is used.
 */
protected int m_CubeId = 0;


public ImageChangeEvent(Object p_Source, int p_Id) {
	super(p_Source);
	m_Id = p_Id;
}

public ImageChangeEvent(Object p_Source, int p_Id, int p_CubeId) {
	super(p_Source);
	m_Id = p_Id;
	m_CubeId = p_CubeId;
}

public int getID() {
	return m_Id;
}

public String getKey() {
	return m_Key;
}

/**
 * Reflective id-to-name lookup. Each instance field throws on the null-target read and prints a
 * trace. An id with no constant, such as 14, returns ?14.
 */
public String toString() {
	for (Field f : ImageChangeEvent.class.getDeclaredFields()) {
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

public int getCubeId() {
	return m_CubeId;
}

}
