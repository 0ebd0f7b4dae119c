/*
 * Read-only view of the material used by a note. showDialog looks the material up through
 * MaterialsMgr by the note's material ID, fills the non-editable name, brand and lot fields, and
 * stores the datasheet link in m_DatasheetUrl. The datasheet button opens that link through
 * BrowserLauncher and hides the dialog on success. The button is disabled, with a tooltip saying
 * why, when the link is null or empty. OK and Cancel both only hide the dialog.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;
import sytavio.materials.MaterialsMgr;
import sytavio.notes.ADentalNote;

import evronia.typesg.Material;

public class MaterialInfoDialog extends RxDialog
{
	private DentalRecord m_DR;
	private LinkedList<Component>	m_Comps = new LinkedList<Component>();
	private JButton m_OpenDatasheetButton;
	private RxTextField m_NameField;
	private RxTextField m_BrandField;
	private RxTextField m_LotField;
	private String m_DatasheetUrl;
	
	/**
	 * Builds one label-plus-field row. The field is made non-editable so the dialog only displays
	 * values, and the label goes into m_Comps for align.
	 */
	public RxTextField createTextField(JPanel jp, String label, int width)
	{
		JPanel panel = AuxStuff.createHorizontalBox();
		JLabel jl;
		panel.add(jl = new JLabel(label));
		panel.add(Box.createHorizontalStrut(4));
		m_Comps.add(jl);
		jl.setHorizontalAlignment(SwingConstants.RIGHT);		
		RxTextField textField = new RxTextField(width);
		panel.add(textField);
		textField.setEditable(false);
		jp.add(panel);
		
		return textField;
	}
	
	public JButton createDatasheetButton(JPanel jp)
	{
		JPanel panel = AuxStuff.createHorizontalBox();
		JLabel jl;
		panel.add(jl = new JLabel("Datasheet"));
		panel.add(Box.createHorizontalStrut(4));
		m_Comps.add(jl);
		jl.setHorizontalAlignment(SwingConstants.RIGHT);
		JButton button = new JButton("OPEN IN BROWSER");
		m_OpenDatasheetButton = button;
		panel.add(button);
		jp.add(panel);		
		// The listener reads m_DatasheetUrl at click time, so it opens whatever link the latest
		// showDialog stored. If launching throws, the trace is printed and the dialog stays open.
		m_OpenDatasheetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					BrowserLauncher.displayURL(m_DatasheetUrl);
					setVisible(false);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});	
		
		return m_OpenDatasheetButton;
	}
	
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
	
	public MaterialInfoDialog(DentalRecord drFrame)
	{
		super(drFrame.getMainFrame(), "Material Info", true, true);
		
		m_DR = drFrame;
		
		JPanel topPanel = AuxStuff.createVerticalBox();
		getContentPane().add(topPanel);
		
		m_NameField = createTextField(topPanel, "Name", 50);
		
		m_BrandField = createTextField(topPanel, "Brand", 50);
		
		m_LotField = createTextField(topPanel, "Lot/Batch", 50);

		topPanel.add(Box.createVerticalStrut(8));
		this.createDatasheetButton(topPanel);
		topPanel.add(Box.createVerticalStrut(8));
		
		addOkCancelPanel();
		// align runs after every row has been built so all labels, including the datasheet label,
		// get one width before pack.
		align();
		pack();
	}
	
	public void showDialog(ADentalNote doc)
	{
		Material material = MaterialsMgr.getMaterial(doc.getMaterialID());
		
		m_NameField.setText(material.getProductName());
		m_BrandField.setText(material.getBrand());
		// The lot comes from the note rather than the material, and a null lot shows as an empty
		// field.
		m_LotField.setText((doc.getMaterialLot() != null) ? doc.getMaterialLot() : "");
		m_DatasheetUrl = material.getDatasheetUrl();
		
		// An empty string counts as no link, the same as null.
		boolean enableOpenInBrowser = ((m_DatasheetUrl != null) && (m_DatasheetUrl.length() > 0));
		m_OpenDatasheetButton.setEnabled(enableOpenInBrowser);	
		String urlUnavailableMsg = ((enableOpenInBrowser) 
				? "" 
				: "<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>" + 
					"into the system.");
		m_OpenDatasheetButton.setToolTipText("<html>Opens the Material Datasheet" + urlUnavailableMsg + "</html>");
		
		setVisible(true);
	}

	public void onOK()
	{
		setVisible(false);
	}
	
	public void onCancel()
	{
		setVisible(false);
	}
	
	protected int getHelpCode()
	{
		return 0;
	}
}
