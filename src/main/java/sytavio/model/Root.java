/*
 * Holds one tooth root's state: four eagerly created surfaces and four canals, flags for
 * post-and-core, pulpitis, pulp necrosis, missing and implant, a furcation value and two AreaType
 * fields.
 */
package sytavio.model;

import sytavio.enums.AreaType;

public class Root {
	boolean m_PostAndCore;
	Surface[] m_Surfaces = new Surface[] {new Surface(), new Surface(), new Surface(), new Surface()};
    Canal[] m_Canals = new Canal[] {new Canal(), new Canal(), new Canal(), new Canal()};
	boolean m_Pulpitis;
	boolean m_PulpNecrosis;
	boolean m_Missing;
	boolean m_Implant;
	int m_Furcation;
	AreaType m_JallaRoot;
    AreaType m_JallaApex;
	
	Root() {
		m_JallaRoot = AreaType.NONE;
		m_JallaApex = AreaType.NONE;

	}
	
	public Canal[] getCanals(){
	  return m_Canals;
	}

}
