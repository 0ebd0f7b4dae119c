/*
 * Panel that stores the dental record and plan flag it is given; getNotesButtonPanel returns the
 * panel itself.
 */
package sytavio.ui;

import javax.swing.JPanel;

public class NotesButtonsPanel
	extends JPanel
	{
	private DentalRecord					m_DRI;
	private boolean							m_Plan;

	public NotesButtonsPanel(DentalRecord dri, boolean plan)
	{		
		m_DRI = dri;
		m_Plan = plan;
	}

	public NotesButtonsPanel getNotesButtonPanel() { return this; }
	}
