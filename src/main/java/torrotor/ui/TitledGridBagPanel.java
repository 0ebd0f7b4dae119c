/*
 * Builds a panel of fixed size: a small top gap, a coloured title label, then an empty
 * GridBagLayout panel for callers to fill through getSelectionPanelGridbag.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

public class TitledGridBagPanel extends JPanel
{
	JPanel labelPanel;
	JPanel selectionPanelGridbag;
	
	public TitledGridBagPanel(Dimension dim, String title){
		super();
		
		// Minimum, maximum, preferred and current size are all set to dim, so layouts cannot
		// stretch or shrink the panel.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setMinimumSize(dim);
		this.setMaximumSize(dim);
		this.setSize(dim);
		this.setPreferredSize(dim);
		
		labelPanel = PanelFactory.createEmptyPanel(0);
		JLabel labelTitled = new JLabel(title);
		labelTitled.setForeground(CadCamOrderForm.ORDERFORM_LABEL_COLOR);
		labelPanel.add(PanelFactory.createFillerX(10));
		labelPanel.add(labelTitled);
		this.add(PanelFactory.createFillerY(5));
		this.add(labelPanel);
		
		selectionPanelGridbag = PanelFactory.createEmptyPanel(1);
		selectionPanelGridbag.setLayout(new GridBagLayout());
		this.add(selectionPanelGridbag);
		
	}

	public JPanel getLabelPanel() {
		return labelPanel;
	}

	public void setLabelPanel(JPanel labelPanel) {
		this.labelPanel = labelPanel;
	}

	public JPanel getSelectionPanelGridbag() {
		return selectionPanelGridbag;
	}

	/**
	 * Only swaps the field; the panel added in the constructor stays in the component tree.
	 */
	public void setSelectionPanelGridbag(JPanel selectionPanelGridbag) {
		this.selectionPanelGridbag = selectionPanelGridbag;
	}

	public void setColor(Color color){
		
		this.setBackground(color);
		labelPanel.setBackground(color);
		// Null-checked because the setter can clear the field.
		if( selectionPanelGridbag != null )
			selectionPanelGridbag.setBackground(color);
		
	}
}
