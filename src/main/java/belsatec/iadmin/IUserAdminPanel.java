/*
 * Abstract JPanel whose subclasses build their UI and exchange data with a CPerson through
 * setCPerson and getAttributes.
 */
package belsatec.iadmin;

import javax.swing.JPanel;

import solmetra.types.CPerson;

public abstract class IUserAdminPanel extends JPanel {
	
	private static final long serialVersionUID = -1918873588585360473L;
	
	public IUserAdminPanel() {
		super();
	}
	
	public abstract void createUI();
	
	public abstract void setCPerson(CPerson p);
	
	public abstract void getAttributes(CPerson p);
	
}
