/*
 * An event for turning or moving rendered data, carrying an id plus either an on flag or a data
 * key. The boolean constructor leaves the key null, and the String constructor leaves the flag
 * false.
 */
package torrotor.event;

import java.util.EventObject;

public class RenderingActionEvent extends EventObject {

public static final int DATA_TURNED = 1;
public static final int DATA_MOVED = 2;

protected int m_Id;
protected boolean m_On;
protected String m_DataKey;

public RenderingActionEvent(Object p_Source, int p_Id, boolean p_On) {
	super(p_Source);
	m_Id = p_Id;
	m_On = p_On;
}

public RenderingActionEvent(Object p_Source, int p_Id, String p_DataKey) {
	super(p_Source);
	m_Id = p_Id;
	m_DataKey = p_DataKey;
}

public int getID() {
	return m_Id;
}

public boolean on() {
	return m_On;
}

public String getDataKey() {
	return m_DataKey;
}

}
