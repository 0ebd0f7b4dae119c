/*
 * Builds a dialog of checkboxes that switch overlays of a panoramic view on and off, including
 * rulers, values, axial, sagittal and panoramic lines, contour, autofocus, nerves and implants.
 * Each checkbox listener passes the new state to m_Controller and then records it in the m_Values
 * bit field, so the controller and the bits stay in step. setValues goes the other way and copies
 * the bits back onto the checkboxes. The checkbox fields exist only once createGUI has run, and
 * the constructor calls it only when isModal is true.
 */
package torrotor.panoramic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;

public class ShowHideSettingPanDlg extends ShowHideSettingDlg
{
	/**
	 * Receives every show or hide request, usually keyed by m_UIKey so it can tell which view the
	 * change is for.
	 */
	protected ActionController m_Controller;
	protected javax.swing.JCheckBox m_PanLineCB;
	protected javax.swing.JCheckBox m_PanAllLineCB;
	protected javax.swing.JCheckBox m_PanContourCB;
	protected javax.swing.JCheckBox m_PanAutofocusCB;
	protected javax.swing.JCheckBox m_PanAutofocusLayersCB;
	
	public ShowHideSettingPanDlg(Frame parent, ActionController aControlObj, int anInitVals, boolean isModal, Component aSourceObj, String aSrcString)
	{
		// The dialog is always created non-modal here, and isModal only decides whether the
		// widgets are built now.
		super(parent, aControlObj, anInitVals, false, aSourceObj, aSrcString);
		
		this.m_Controller = aControlObj;
		// m_Controller is assigned first so that any listener added during createGUI can already
		// reach the controller.
		if(isModal)
			this.createGUI();
				
		// This is stored after the widgets are built, and createGUI does not apply it to the
		// checkboxes, because setValues is what copies these bits onto them.
		this.m_Values = anInitVals;
	}
	
	protected int getHelpCode(){return 0;}
	
    public void createGUI()
    {
        Container contentPane = getContentPane();
		
		
		JPanel editPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        editPanel.add(this.createSingleEditPanel(true, true, true)); // true is for sagittal lines, implants, nerves
        contentPane.add(editPanel);   

        addOkCancelPanel();
        
		// The first pack makes the window displayable, so contentPane.getGraphics() can return a
		// Graphics instead of null.
		this.pack();
		String titleStr = this.getTitle();
		Graphics g;
		g = contentPane.getGraphics();
		double width = g.getFontMetrics().getStringBounds(titleStr, g).getWidth();
		// The 28 pixels are a margin for the title bar. A 200 px title gives w = 228, so a 180 px
		// wide pane is widened to 228 while its minimum height is kept.
		int w = (int)width + 28;
		int cw = contentPane.getWidth();
		if(w > cw)
		{
			// Resizing is allowed only while the pane's sizes are changed and is switched off
			// again straight after.
			this.setResizable(true);
			Dimension dim = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, dim.height));
			contentPane.setMaximumSize(new Dimension(w, dim.height));
			contentPane.setPreferredSize(new Dimension(w, dim.height));
			contentPane.setSize(new Dimension(w, dim.height));
			this.setResizable(false);
		}
		// Cancel is hidden and OK is relabelled Close, so every change takes effect at once and
		// there is nothing to confirm.
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);	
		// The second pack applies the widened pane and the new button label.
		this.pack();
	}
    
    /**
     * Each checkbox is set to its default before its listener is added, so building the panel
     * sends nothing to the controller. The sagittal boxes are created only when isSagittal is
     * true. The nerve and implant boxes are always created, so setValues can reach them, but they
     * are added to the panel only when their flags are true.
     */
    protected JPanel createSingleEditPanel(boolean isSagittal, boolean isImplant, boolean isNerve)
	{
		JPanel vEditPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RulerCB = new javax.swing.JCheckBox(ResImg3D.L_RULERS);
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowHideRulers(aEvent);}});
		vEditPanel.add(m_RulerCB);
		m_RulerInMMCB = new javax.swing.JCheckBox(ResImg3D.L_RULER_IN_MILLIMETERS);
		m_RulerInMMCB.setSelected(false);
		m_RulerInMMCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowRulersInMilli(aEvent);}});
		vEditPanel.add(m_RulerInMMCB);
		m_NumberCB = new javax.swing.JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowHideNumbers(aEvent);}});
		vEditPanel.add(m_NumberCB);
		
		m_AxialLineCB = new javax.swing.JCheckBox(ResImg3D.L_AXIAL_LINE);
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowAxial(aEvent);}});
		vEditPanel.add(m_AxialLineCB);
		m_AxialAllLinesCB = new javax.swing.JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
		m_AxialAllLinesCB.setSelected(true);
		m_AxialAllLinesCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowAllAxial(aEvent);}});
		vEditPanel.add(m_AxialAllLinesCB);
		
		if(isSagittal)
		{
			m_SagittalLineCB = new javax.swing.JCheckBox(ResImg3D.L_SAGITTAL_LINE);
			m_SagittalLineCB.setSelected(true);
			m_SagittalLineCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowSagittal(aEvent);}});
			vEditPanel.add(m_SagittalLineCB);
			m_SagittalAllLinesCB = new javax.swing.JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
			m_SagittalAllLinesCB.setSelected(true);
			m_SagittalAllLinesCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowAllSagittal(aEvent);}});
			vEditPanel.add(m_SagittalAllLinesCB);
		}
		
		m_PanLineCB = new javax.swing.JCheckBox(ResImg3D.L_PANORAMIC_LINE);
		m_PanLineCB.setSelected(true);
		m_PanLineCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowPanoramic(aEvent);}});
		vEditPanel.add(m_PanLineCB);
		m_PanAllLineCB = new javax.swing.JCheckBox(ResImg3D.L_SECONDARY_PANORAMIC_LINES);
		m_PanAllLineCB.setSelected(true);
		m_PanAllLineCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowAllPanoramic(aEvent);}});
		vEditPanel.add(m_PanAllLineCB);
		m_PanContourCB = new javax.swing.JCheckBox(ResImg3D.L_PANORAMIC_CONTOUR);
		m_PanContourCB.setSelected(true);
		m_PanContourCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowHideContour(aEvent);}});
		vEditPanel.add(m_PanContourCB);
		m_PanAutofocusCB = new javax.swing.JCheckBox(ResImg3D.L_PANORAMIC_AUTOFOCUS);
		m_PanAutofocusCB.setSelected(true);
		m_PanAutofocusCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowPanoramicAutofocus(aEvent);}});
		vEditPanel.add(m_PanAutofocusCB);
		m_PanAutofocusLayersCB = new javax.swing.JCheckBox(ResImg3D.L_PANORAMIC_AUTOFOCUS_LAYERS);
		m_PanAutofocusLayersCB.setSelected(true);
		m_PanAutofocusLayersCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowPanoramicAutofocusLayers(aEvent);}});
		vEditPanel.add(m_PanAutofocusLayersCB);
		m_NervesCB = new javax.swing.JCheckBox(ResImg3D.L_NERVES);
		m_NervesCB.setSelected(true);
		m_NervesCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowNerves(aEvent);}});
		if(isNerve)
			vEditPanel.add(m_NervesCB);
		
		m_ImplantsCB = new javax.swing.JCheckBox(ResImg3D.L_IMPLANTS);
		m_ImplantsCB.setSelected(true);
		m_ImplantsCB.addItemListener(new ItemListener(){public void itemStateChanged(ItemEvent aEvent){onShowImplants(aEvent);}});
		if(isImplant)
			vEditPanel.add(m_ImplantsCB);
		return vEditPanel;
	}
   
    /**
     * Shows or hides the axial line, then sets or clears bit 2. For example, m_Values 0x0003
     * becomes 0x0007 when the box is checked and 0x0003 again when it is unchecked.
     */
    protected void onShowAxial(ItemEvent anEvent)
    {
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
    	m_Controller.showAxialCursor(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<2;
		else
			m_Values &= 0xfffb;
    }
	
	/**
	 * The same pattern as onShowAxial applied to bit 3, the sagittal line.
	 */
	protected void onShowSagittal(ItemEvent anEvent)
    {
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
    	m_Controller.showSagittalCursor(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<3;
		else
			m_Values &= 0xfff7;
    }
	
	/**
	 * The same pattern as onShowAxial applied to bit 4, the panoramic line.
	 */
	protected void onShowPanoramic(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
    	m_Controller.showPanoramicCursor(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<4;
		else
			m_Values &= 0xffef;
	}
	
	/**
	 * The same pattern as onShowAxial applied to bit 5, the panoramic contour.
	 */
	protected void onShowHideContour(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
    	m_Controller.showPanoramicContour(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<5;
		else
			m_Values &= 0xffdf;
	}
	
	/**
	 * Uses the fixed code "PA" rather than m_UIKey. Bit 6 is inverted, so it is set when the
	 * secondary axial lines are hidden: unchecking turns 0x0007 into 0x0047.
	 */
	protected void onShowAllAxial(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showAllSlices("PA", checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values &= 0xffbf;
		else
			m_Values |=  (1<<6);
	}
	
	/**
	 * Inverted like bit 6, using bit 7 and the code "PS".
	 */
	protected void onShowAllSagittal(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showAllSlices("PS", checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values &= 0xff7f;
		else
			m_Values |=  (1<<7);
	}
	
	/**
	 * Inverted like bit 6, using bit 8 and the code "PP".
	 */
	protected void onShowAllPanoramic(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showAllSlices("PP", checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values &= 0xfeff;
		else
			m_Values |=  (1<<8);
	}
	
	/**
	 * The same pattern as onShowAxial applied to bit 9, the panoramic autofocus.
	 */
	protected void onShowPanoramicAutofocus(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showPanoramicAutofocus(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<9;
		else
			m_Values &= 0xfdff;
	}
	
	/**
	 * The same pattern as onShowAxial applied to bit 10, the autofocus layers.
	 */
	protected void onShowPanoramicAutofocusLayers(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showPanoramicAutofocusLayers(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<10;
		else
			m_Values &= 0xfbff;
	}
	
	/**
	 * The same pattern as onShowAxial applied to bit 11, showing ruler values in millimetres.
	 */
	protected void onShowRulersInMilli(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showRulersInMillimeters(m_UIKey, checkBox.isSelected());
		if(checkBox.isSelected())
			m_Values |= 1<<11;
		else
			m_Values &= 0xf7ff;
	}
	
	
	/**
	 * Nerves and implants tell the controller and update the bits. Bit 12 set means hidden, and
	 * the 20-bit mask 0xfefff keeps bits up to 19.
	 */
	protected void onShowNerves(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showNerves(checkBox.isSelected());
		if(checkBox.isSelected())
    		m_Values &= 0xfefff;
    	else
    		m_Values |=  (1<<12);
	}
	
	/**
	 * Follows onShowNerves but uses bit 13, which is set when implants are hidden. The mask
	 * 0xfdfff clears only that bit among the low 20.
	 */
	protected void onShowImplants(ItemEvent anEvent)
	{
		JCheckBox checkBox = (JCheckBox)anEvent.getSource();
		m_Controller.showImplants(checkBox.isSelected());
		if(checkBox.isSelected())
    		m_Values &= 0xfdfff;
    	else
    		m_Values |=  (1<<13);
	}
    
    /**
     * Reads the checkbox itself rather than m_Values, so it needs createGUI to have run first.
     */
    public boolean panContourSelected()
	{
		return m_PanContourCB.isSelected();
	}
    
    /**
     * Bits 0 and 1 drive the ruler and value boxes. Bits 6, 7, 8, 12 and 13 are read inverted, so
     * a clear bit means checked. When setSelected changes a box, Swing fires its ItemListener,
     * which calls the controller and writes the same bit back.
     */
    public void setValues()
    {
    	boolean store = (m_Values & 1<<0) == 1<<0;
    	m_RulerCB.setSelected(store);
    	store = (m_Values & 1<<1) == 1<<1;
    	m_NumberCB.setSelected(store);
    	store = (m_Values & 1<<2) == 1<<2;
    	m_AxialLineCB.setSelected(store);
    	store = (m_Values & 1<<3) == 1<<3;
    	m_SagittalLineCB.setSelected(store);
    	store = (m_Values & 1<<4) == 1<<4;
    	m_PanLineCB.setSelected(store);
    	store = (m_Values & 1<<5) == 1<<5;
    	m_PanContourCB.setSelected(store);
    	store = (m_Values & 1<<6) == 0;
    	m_AxialAllLinesCB.setSelected(store);
    	store = (m_Values & 1<<7) == 0;
    	m_SagittalAllLinesCB.setSelected(store);
    	store = (m_Values & 1<<8) == 0;
    	m_PanAllLineCB.setSelected(store);
    	store = (m_Values & 1<<9) == 1<<9;
    	m_PanAutofocusCB.setSelected(store);
    	store = (m_Values & 1<<10) == 1<<10;
    	m_PanAutofocusLayersCB.setSelected(store);
    	store = (m_Values & 1<<11) == 1<<11;
    	m_RulerInMMCB.setSelected(store);
    	store = (m_Values & 1<<12) == 0;
    	m_NervesCB.setSelected(store);
    	store = (m_Values & 1<<13) == 0;
    	m_ImplantsCB.setSelected(store);
    	 
    }
	/**
	 * Closing through this button also clears the selected state of m_Source before the dialog is
	 * disposed.
	 */
	protected void onOK()
	{
		this.m_Source.setSelected(false);
		this.dispose();
	}
}
