/*
 * Manages toggle buttons for one kind of periodontal measurement on the active perio tooth.
 * Buttons are created through newButton, and each is recorded with its location and value. A click
 * mirrors the location for the active tooth's quadrant with Perio.swapLoc, passes it to the
 * PerioButtonInterface, then refreshes the group. stateChanged also runs on every perio change
 * from the model: it shows or enables buttons by whether the perio can hold that measurement, and
 * asks the interface for each button's text and state.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;

// Buttons will be enabled / disabled as needed.

class PerioButtonGroup
	implements ChangeListener
	{

	// ===========================================================
	
	static class ButtonInfo
		{
		/**
		 * m_Hide chooses whether an unusable button is hidden or merely disabled; a null m_Loc
		 * marks a button not tied to a location, whose availability depends only on whether a
		 * perio is active.
		 */
		public AbstractButton						m_Button;
		public PerioKindType						m_Kind;
		public PerioLocType							m_Loc;
		public int									m_Value;
		public boolean								m_Hide;

		// -----------------------------------------------------------

		public ButtonInfo(AbstractButton button, PerioKindType kind, PerioLocType loc, int value, boolean hide)
			{
			m_Button = button;
			m_Kind = kind;
			m_Loc = loc;
			m_Value = value;
			m_Hide = hide;
			}
		}

	// ===========================================================

	private Mouth							m_Model;
	private PerioKindType				m_Kind;
	private ToothSiteType						m_LastToothNo = ToothSiteType.NONE;
	private PerioButtonInterface		m_PerioLocation;
	private LinkedList					m_Buttons = new LinkedList();

	// -----------------------------------------------------------

	private JToggleButton newButton()
		{
		// Minimum, preferred and maximum sizes are all 25 by 21, so layouts cannot stretch the
		// button; it is not focusable, so clicking it leaves keyboard focus where it was.
		JToggleButton jtb = new JToggleButton();
		jtb.setFocusable(false);
		jtb.setMargin(new Insets(0, 0, 0, 0));

		Dimension minSize = new Dimension(25, 21);
		jtb.setMinimumSize(minSize);
		jtb.setPreferredSize(minSize);
		Dimension maxSize = new Dimension(25, 21);
		jtb.setMaximumSize(maxSize);
		jtb.setSize(maxSize);

		return jtb;
		}

	// -----------------------------------------------------------

	public AbstractButton newButton(final PerioLocType loc, final int value, boolean hide)
		{
		final AbstractButton button = newButton();
		// The kind is taken from the group when the button is created.
		final ButtonInfo bi = new ButtonInfo(button, m_Kind, loc, value, hide);
		m_Buttons.add(bi);

		button.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ae)
				{
				PerioLocType doitLoc = loc;
				if(doitLoc != null)
					{
					// Locations are stored unmirrored; the active tooth's quadrant decides the
					// location actually sent to the interface.
					doitLoc = Perio.swapLoc(Tooth.quadrantNumber(m_Model.getActivePerioTootNo()), doitLoc);
					}
				m_PerioLocation.buttonClicked(m_Model, button, doitLoc, bi.m_Value);
				// Refreshes every button at once instead of waiting for a model notification.
				stateChanged(null);
				}
			});

		return button;
		}

	// -----------------------------------------------------------

	public PerioButtonGroup(Mouth model, PerioKindType kind, PerioButtonInterface perioLocation)
		{
		m_PerioLocation = perioLocation;
		m_Model = model;
		m_Kind = kind;
		m_Model.addPerioListener(this);
		}

	// -----------------------------------------------------------
	// Show or hide buttons to match Perio object dimensions

	public void stateChanged(ChangeEvent e)
		{
		Perio perio = m_Model.getActivePerio();
		ToothSiteType toothNo = m_Model.getActivePerioTootNo();
		// Quadrant 0 is used when no tooth is active.
		int quadrant = (toothNo == ToothSiteType.NONE ? 0 : Tooth.quadrantNumber( toothNo ));

		// Visibility, enablement and text are recomputed only when there is no active perio or the
		// tooth changed since the last call; m_LastToothNo starts at NONE, so the first call with
		// a tooth recomputes.
		if(perio == null || toothNo != m_LastToothNo)
			{
			m_LastToothNo = toothNo;
			for(Iterator bilIter = m_Buttons.listIterator(); bilIter.hasNext();)
				{
				ButtonInfo bi =	(ButtonInfo)bilIter.next();
				PerioLocType airedLoc = bi.m_Loc;
				if(airedLoc != null)
					{
					airedLoc = Perio.swapLoc(quadrant, airedLoc);
					if(bi.m_Hide)
						bi.m_Button.setVisible(perio == null ? false : perio.canHaveMeasurement(bi.m_Kind, airedLoc));
					else
						bi.m_Button.setEnabled(perio == null ? false : perio.canHaveMeasurement(bi.m_Kind, airedLoc));
					}
				else
					{
					if(bi.m_Hide)
						bi.m_Button.setVisible(perio != null);
					else
						bi.m_Button.setEnabled(perio != null);
					}
				m_PerioLocation.configureText(bi.m_Button, airedLoc, bi.m_Value);
				}
			// The shared clear and skip buttons are enabled only while a perio is active.
			PerioButtonsPanel.clearer.setEnabled(perio != null);
			PerioButtonsPanel.skipper.setEnabled(perio != null);
			}

		// -----------------------------------------------------------
		// Set the button states for the active perio.

		if(perio != null)
			{
			// Button states are refreshed on every call while a perio is active, even when the
			// tooth is unchanged.
			for(Iterator bilIter = m_Buttons.listIterator(); bilIter.hasNext();)
				{
				ButtonInfo bi =	(ButtonInfo)bilIter.next();
				PerioLocType airedLoc = bi.m_Loc;
				if(airedLoc != null)
					airedLoc = Perio.swapLoc(quadrant, airedLoc);
				m_PerioLocation.configureState(m_Model, bi.m_Button, airedLoc, bi.m_Value);
				}
			}
		}
	}
