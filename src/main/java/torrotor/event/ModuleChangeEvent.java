/*
 * An event carrying a module change id plus either an on flag or a module key. The boolean
 * constructor leaves the key null, and the String constructor leaves the flag false.
 */
package torrotor.event;

import java.util.EventObject;

public class ModuleChangeEvent extends EventObject {

public static final int MODULE_CHANGED = 3;

protected int m_Id;
protected boolean m_On;
protected String m_ModuleKey;

public ModuleChangeEvent(Object p_Source, int p_Id, boolean p_On) {
	super(p_Source);
	m_Id = p_Id;
	m_On = p_On;
}

public ModuleChangeEvent(Object p_Source, int p_Id, String p_ModuleKey) {
	super(p_Source);
	m_Id = p_Id;
	m_ModuleKey = p_ModuleKey;
}

public int getID() {
	return m_Id;
}

public boolean on() {
	return m_On;
}

public String getModuleKey() {
	return m_ModuleKey;
}

}
