/*
 * A dialog that shows four fixed scanner and camera icons as toggle buttons in a three-column
 * grid. It returns the chosen icon's normal, selected and rollover image names. When a TWAIN
 * source is given, its three stored names are read and the exactly matching button is preselected.
 * All buttons share one ButtonGroup, so at most one is selected. onOK maps the selected button
 * back to its icon by position, and getValue makes the dialog visible and then returns the stored
 * result.
 */
package renvitec.ui;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import renvitec.module.XRayModule;

import pelvanex.TwainSource;

public class RxIconChooserDlg extends RxDialog {
	/**
	 * Normal, selected and rollover names of the chosen icon; stays null unless onOK finds a
	 * selected button.
	 */
	private String[] m_ReturnValue;
	/**
	 * Its order must match the order buttons join m_IconButtons, because onOK looks icons up by
	 * index.
	 */
	private ArrayList<RxIcon> m_RxIcons = new ArrayList<RxIcon>();
	ButtonGroup m_IconButtons = new ButtonGroup();

	/**
	 * Resource names of one icon's normal, selected and rollover images.
	 */
	private static class RxIcon {
		String icon;
		String selectedIcon;
		String rolloverIcon;
		
		public String getIcon() {
			return icon;
		}

		public String getSelectedIcon() {
			return selectedIcon;
		}

		public String getRolloverIcon() {
			return rolloverIcon;
		}

		public RxIcon(final String icon, final String selectedIcon, final String rolloverIcon) {
			this.icon = icon;
			this.selectedIcon = selectedIcon;
			this.rolloverIcon = rolloverIcon;
		}
		
		@Override
		public String toString() {
			return icon + ", " + selectedIcon + ", " + rolloverIcon;
		}
	}

	public RxIconChooserDlg(Dialog parent, String title) {
		this(parent, title, null);
	}
	
	public RxIconChooserDlg(Dialog parent, String title, TwainSource twainSrc) {
		super(parent, title, true);
		
		createGui(twainSrc);
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Each call builds a fresh list with the same four entries in the same order.
	 */
	private static ArrayList<RxIcon> getTwainIcons() {
		ArrayList<RxIcon> icons = new ArrayList<RxIcon>();
		
		icons.add(new RxIcon("icon_twain_psp_scanner.png", "icon_twain_psp_scanner_s.png", "icon_twain_psp_scanner_h.png"));
		icons.add(new RxIcon("icon_twain.png", "icon_twain_s.png", "icon_twain_h.png"));
		icons.add(new RxIcon("icon_twain_camera.png", "icon_twain_camera_s.png", "icon_twain_camera_h.png"));
		icons.add(new RxIcon("icon_cam.png", "icon_cam_s.png", "icon_cam_h.png"));
		
		return icons;
	}
	
	private void createGui(TwainSource twainSrc) {
		JPanel iconList = new JPanel();

		// Without a TWAIN source these stay null, so isSelected returns false for every icon and
		// nothing is preselected.
		String icon = null, selectedIcon = null, rolloverIcon = null;
		
		if (twainSrc != null) {
			icon = twainSrc.getStringSetting(16,"");
			selectedIcon = twainSrc.getStringSetting(17,"");
			rolloverIcon = twainSrc.getStringSetting(18,"");
		}

		// Zero rows means as many rows as needed: four icons fill two rows of three columns, with
		// 10 px between rows.
		iconList.setLayout(new GridLayout(0, 3, 0,10));
		iconList.setBorder(new EmptyBorder(10,0,10,0));
		
		m_RxIcons = getTwainIcons();
		
		for (RxIcon rxicon : m_RxIcons) {
			ImageIcon normalIm = ResImg.loadIcon(rxicon.getIcon());
			ImageIcon pressedIm = ResImg.loadIcon(rxicon.getSelectedIcon());
			ImageIcon rolloverIm = ResImg.loadIcon(rxicon.getRolloverIcon());
			
			// The action's name is the icon file name; hiding the action text leaves only the
			// images on the button.
			JToggleButton btn = (JToggleButton)XRayModule.createButton(iconSelectAction(rxicon.getIcon()),normalIm, pressedIm, rolloverIm, null, true, false, null);
			btn.setHideActionText(true);
			btn.setEnabled(true);
			// Preselected only when all three stored names equal this entry's names exactly.
			btn.setSelected(isSelected(rxicon,icon,selectedIcon,rolloverIcon));
		
			iconList.add(btn);
			
			// Group membership makes selecting one button deselect the others.
			m_IconButtons.add(btn);
		}
		
		add(iconList);
		
		addOkCancelPanel();
	}
	
	
	/**
	 * Returns true if the given settings correspond to the RxIcon specified
	 * (otherwise false).
	 */
	private boolean isSelected(RxIcon rxicon, String icon, String selectedIcon, String rolloverIcon) {
		if ( ( icon != null ) && ( selectedIcon != null ) && ( rolloverIcon != null ) ) {
			if ( (icon.equals(rxicon.getIcon()) ) && 
					(selectedIcon.equals(rxicon.getSelectedIcon())) &&
					(rolloverIcon.equals(rxicon.getRolloverIcon()))) { 
				return true;
			}
		}
		return false;
	}
	
	public AbstractAction iconSelectAction(String iconName)
	{
		return new AbstractAction(iconName) {
			public void actionPerformed(ActionEvent e) {
				if(((JToggleButton)e.getSource()).isSelected())
				{
					//Really nothing to do, because they are in a ButtonGroup
					//The functionality is done in onOK
				}
			}
		};
	}

	/**
	 * Returns the chosen triple, or null when the dialog ends without onOK storing one.
	 */
	public String[] getValue() {
		setVisible(true);
		return m_ReturnValue;
	}

	/**
	 * Walks the group's buttons in the order they were added, counting positions, so the first
	 * selected button picks the icon at the same index. With no selection the result stays null;
	 * the dialog is disposed either way.
	 */
	protected void onOK() {
		int iconIndex=0;
		Enumeration<AbstractButton> buttons = m_IconButtons.getElements();
		while(buttons.hasMoreElements())
		{
			AbstractButton btn = buttons.nextElement();
			if(btn.isSelected())
			{
				RxIcon rxi = m_RxIcons.get(iconIndex);
				m_ReturnValue = new String[3];
				m_ReturnValue[0] = rxi.getIcon();
				m_ReturnValue[1] = rxi.getSelectedIcon();
				m_ReturnValue[2] = rxi.getRolloverIcon();
				break;
			}
			iconIndex++;
		}
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0; //No help for icon-select
	}
}
