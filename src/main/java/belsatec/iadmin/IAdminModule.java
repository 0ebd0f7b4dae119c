/*
 * Contract for an admin screen: it builds its UI, exposes its panel, title and help code, and
 * takes the user.
 */
package belsatec.iadmin;

import javax.swing.JComponent;

import solmetra.types.CUser;

/**
 * Interface for admin UI modules
 */
public interface IAdminModule {

	public void createUI();

	public JComponent getMainPanel();

	public String getTitle();

	public int getHelpCode();

	public void setUser(CUser user);
}
