/*
 * Lets the user pick teeth from a tooth mask through 32 toggle buttons with two-line captions,
 * laid out in two rows. ToothMask expands the mask into a boolean array that seeds the buttons,
 * and getToothMask reads the buttons back into that array before packing it into a mask again.
 */
package belsatec.ui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.ToothMask;

public class ToothRangePanel extends RxPanel
{

	private boolean[] m_ToothSelection;
	private JToggleButton[] m_ToothButtons;
	
	public ToothRangePanel(int toothMask)
	{
		super(1, null);
		
		// The array from ToothMask must have 32 entries: create_UI fills exactly 32 buttons, and
		// getToothMask walks every slot of the button array.
		m_ToothSelection = ToothMask.selectionFromToothMask(toothMask);
		create_UI();
	}
	
	public ToothRangePanel()
	{
		this(0);
	}
	
	/**
	 * The buttons hold the current state, so the array is refreshed from them before packing.
	 */
	public int getToothMask()
	{
		for (int i = 0; i < m_ToothButtons.length; i++)
			m_ToothSelection[i] = m_ToothButtons[i].isSelected();
		
		return ToothMask.makeToothMask(m_ToothSelection);
	}
	
	/**
	 * Replaces the array and reselects each button to match the new mask.
	 */
	public void setToothMask(int toothMask)
	{
		m_ToothSelection = ToothMask.selectionFromToothMask(toothMask);
		for (int i = 0; i < m_ToothButtons.length; i++)
			m_ToothButtons[i].setSelected(m_ToothSelection[i]);
	}
	
	private void create_UI()
	{
		JPanel nw = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel nwTooth = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_ToothButtons = new JToggleButton[m_ToothSelection.length];
		// Each caption joins the top and bottom labels ToothMask gives for tooth number i+1 into
		// one two-line string, using the value read from RxSettings.
		int gn = RxSettings.getGN(100, 0);
		for (int i = 0; i < 32; i++)
		{
			//build tooth label
			String top = ToothMask.getToothLabel(i + 1, false, gn);
			String bottom = ToothMask.getToothLabel(i + 1, true, gn);
			String nwTL = StrTools.getTwoLineString(top, bottom);		
			
			m_ToothButtons[i] = new JToggleButton(nwTL);
			
			m_ToothButtons[i].setSelected(m_ToothSelection[i]);		
		}
		
		// upper row: teeth 1..16
		for (int i = 0; i < 16; i++)
		{
			nw.add(m_ToothButtons[i]);
			// A 4 px gap after the eighth button splits the upper row into two halves of eight.
			if (i == 7)
				nw.add(Box.createRigidArea(new Dimension(4, 0)));
		}
		
		// lower row: teeth 32..17
		for (int i = 31; i > 15; i--)
		{
			nwTooth.add(m_ToothButtons[i]);
			if (i == 24)
				nwTooth.add(Box.createRigidArea(new Dimension(4, 0)));
		}
		add(nw);
		add(nwTooth);
		
		
	
		LayoutTools.makeSameSize(m_ToothButtons, (short) 4);
	}
	
}
