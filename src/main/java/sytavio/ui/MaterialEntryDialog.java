/*
 * Form for creating or editing one Material. The constructor lays out seven labelled text fields
 * in a vertical box. showDialog copies a Material's values into those fields, shows the dialog,
 * and writes the edited text back into that same object only when OK was chosen. onOK and onCancel
 * record the choice in m_OK and hide the dialog. showDialog depends on setVisible(true) not
 * returning until one of them has run. align must run after every field exists, because it sizes
 * the labels collected in m_Comps.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;

import evronia.typesg.Material;

public class MaterialEntryDialog extends RxDialog
{
	/**
	 * Labels created by createTextField, gathered so align can give them one common width.
	 */
	private LinkedList<Component>	m_Comps = new LinkedList<Component>();
	
	private RxTextField	m_Name;					//	text input
	private RxTextField	m_Brand;				//	text input
	private RxTextField m_UnitVolume;			//	text input
	private RxTextField m_BarCode;				//	text input
	private RxTextField m_BarCodeParser;		//	text input
	private RxTextField m_LotParser;			//	text input
	private RxTextField m_DatasheetURL; 		//	text input
	
	private boolean		m_OK;

	/**
	 * Gives every collected label the width of the widest one and pins its minimum, preferred and
	 * maximum size, so the box layout can neither stretch nor shrink it. With labels of 40 and 110
	 * pixels, both become 110, so every text field starts at the same x.
	 */
	private void align()
	{
		int	width = 0;
		for (Component ch : m_Comps)
			width = Math.max(width, ch.getPreferredSize().width);
		for (Component ch : m_Comps)
		{
			Dimension dim = new Dimension(width, ch.getPreferredSize().height);
			ch.setMinimumSize(dim);
			ch.setPreferredSize(dim);
			ch.setMaximumSize(dim);
		}
	}
	
	public RxTextField createTextField(JPanel jp, String label, int width, int maxLength, boolean multiLine)
	{
		JPanel panel = AuxStuff.createHorizontalBox();
		JLabel jl;
		panel.add(jl = new JLabel(label));
		m_Comps.add(jl);
		jl.setHorizontalAlignment(SwingConstants.RIGHT);		
		RxTextField textField;
		// multiLine selects the two-argument RxTextField constructor with 4, and only Unit Volume
		// passes true.
		if(multiLine)
		{
			panel.add(textField = new RxTextField(width, 4));
		}
		else
		{
			panel.add(textField = new RxTextField(width));
		}
		jp.add(panel);
		textField.setMaxLength(maxLength);
		
		return textField;
	}
	
	public MaterialEntryDialog(Frame owner)
	{
		super(owner, "Material Entry", true, true);
		
		JPanel topPanel = AuxStuff.createVerticalBox();
		getContentPane().add(topPanel);
		
		m_Name = createTextField(topPanel, "Name", 20, 99, false); 	
		
		topPanel.add(Box.createVerticalStrut(4));
		m_Brand = createTextField(topPanel, "Brand", 20, 99, false);
		
		topPanel.add(Box.createVerticalStrut(4));
		m_UnitVolume = createTextField(topPanel, "Unit Volume", 20, 99, true); 
		
		topPanel.add(Box.createVerticalStrut(4));
		m_BarCode = createTextField(topPanel, "Bar Code", 80, 99, false);
		
		topPanel.add(Box.createVerticalStrut(4));
		m_BarCodeParser = createTextField(topPanel, "Bar Code Parser", 40, 99, false);
		
		topPanel.add(Box.createVerticalStrut(4));
		m_LotParser = createTextField(topPanel, "Batch/Lot Parser", 40, 99, false);
		
		topPanel.add(Box.createVerticalStrut(8));	
		m_DatasheetURL = createTextField(topPanel, "Datasheet URL", 80, 499, false);
		topPanel.add(Box.createVerticalStrut(8));

		addOkCancelPanel();

		align();
		// pack runs after align so the window is sized using the fixed label widths.
		pack();
	}
	
	public boolean showDialog(Material material)
	{
		m_Name.setText(material.getProductName());
		m_Brand.setText(material.getBrand());
		m_BarCode.setText(material.getBarCode());
		m_BarCodeParser.setText(material.getBarCodeParser());
		m_LotParser.setText(material.getLotParser());
		m_DatasheetURL.setText(material.getDatasheetUrl());
		// A unit volume equal to 0 is shown as an empty field, the reverse of the rule applied on
		// OK.
		m_UnitVolume.setText(new Integer(0).equals(material.getUnitVolume()) ? "" : String.valueOf(material.getUnitVolume()));
		
		// Returns only once onOK or onCancel has hidden the dialog, and m_OK then holds the
		// choice.
		setVisible(true);

		// On cancel the Material is left untouched, so a caller can hand in a copy and discard it
		// if nothing was confirmed.
		if (m_OK)
		{
			material.setProductName(m_Name.getText());
			material.setBrand(m_Brand.getText());
			material.setBarCode(m_BarCode.getText());
			material.setBarCodeParser(m_BarCodeParser.getText());
			material.setLotParser(m_LotParser.getText());
			material.setDatasheetUrl(m_DatasheetURL.getText());
			//	an empty field stands for a unit volume of 0
			//	text that is not a whole number keeps the current unit volume
			String unitVolume = m_UnitVolume.getText().trim();
			// The text is trimmed first, so " 25 " stores 25, while "2.5" or "abc" makes
			// Integer.valueOf throw.
			try
			{
				material.setUnitVolume(unitVolume.isEmpty() ? Integer.valueOf(0) : Integer.valueOf(unitVolume));
			}
			catch (NumberFormatException e)
			{
				// the unit volume stays as it was
			}
		}

		return m_OK;
	}

	public void onOK()
	{
		m_OK = true;
		setVisible(false);
	}
	
	public void onCancel()
	{
		m_OK = false;
		setVisible(false);
	}
	
	protected int getHelpCode()
	{
		return 931;
	}
}
