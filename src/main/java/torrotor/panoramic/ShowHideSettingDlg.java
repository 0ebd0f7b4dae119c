/*
 * Lets the user switch the overlays of a 3D view on and off and keeps their state in one int
 * bitmask. Each checkbox listener, except the one for rotation around the cross, first sends the
 * new state to the ActionController and then sets or clears its own bit in m_Values. setValues
 * works the other way, driving the checkboxes from the mask, and getValues hands the mask back to
 * the caller. createGUI must have run before setValues or setRotationAroundCross, since both use
 * the checkboxes it builds. Cancel deselects the toggle button that opened the dialog.
 */
package torrotor.panoramic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ShowHideSettingDlg extends RxDialog {

	/**
	 * Receives each visibility change. The axis letters "Z", "X" and "Y" are passed for the axial,
	 * sagittal and coronal lines.
	 */
	protected ActionController m_Controller;
	
	protected JCheckBox m_RulerCB;
	protected JCheckBox m_RulerInMMCB;
	protected JCheckBox m_NumberCB;
	protected JCheckBox m_AxialLineCB;
	protected JCheckBox m_AxialAllLinesCB;
	protected JCheckBox m_SagittalLineCB;
	protected JCheckBox m_SagittalAllLinesCB;
	protected JCheckBox m_CoronalLineCB;
	protected JCheckBox m_CoronalAllLinesCB;
	protected JCheckBox m_NervesCB;
	protected JCheckBox m_ImplantsCB;
	protected JCheckBox m_RotateAroundCrossCB;
	
	/**
	 * Bit layout: 1 rulers, 2 values, 4 axial line, 8 all axial, 16 sagittal line, 32 all
	 * sagittal, 64 coronal line, 128 all coronal. Bits 256 and 512 are inverted and are set when
	 * nerves or implants are hidden. Rotation has no bit.
	 */
	protected int m_Values;
	/**
	 * The constructor casts the given Component to JToggleButton, so a source of any other type
	 * throws ClassCastException.
	 */
	protected JToggleButton m_Source;
	/**
	 * Only showNumbers and showScale receive this key; the other calls go without it.
	 */
	protected String m_UIKey;

	public ShowHideSettingDlg(
			Frame parent, 
		    ActionController controller,
		    int values, 
		    boolean createControls, 
		    Component source, 
		    String key
	) {
		
		super(parent, ResImg3D.L_USER_SETTINGS, false, true);

		m_Controller = controller;
		// createGUI runs before the fields below are assigned. No handler fires while it runs,
		// because each box is selected before its listener is attached. With createControls false
		// the checkbox fields stay null, and setValues would then throw NullPointerException.
		if(createControls) {
			createGUI();
		}
		
		m_Values = values;
		m_Source = (JToggleButton) source;
		m_UIKey = key;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	public void createGUI() {
		Container container = getContentPane();

		JPanel mainPanel = PanelFactory.createEmptyPanel(
			BoxLayout.Y_AXIS
		);

		mainPanel.add(createSingleEditPanel());
		container.add(mainPanel);
		addOkCancelPanel();

		// The first pack gives the content pane the real width that the title is measured against.
		pack();

		// processing case when text is too wide
		String title = getTitle();
		Graphics g = container.getGraphics();
		FontMetrics metrics = g.getFontMetrics();
		Rectangle2D bounds = metrics.getStringBounds(title, g);
		int fontWidth = (int) bounds.getWidth();
		// The margin is 28 pixels. For example, a 300-pixel title gives 328; if the packed content
		// is 250 wide, the content pane is forced to 328 wide in its minimum, maximum, preferred
		// and actual size.
		int minWidth = fontWidth + 28;
		if(minWidth > container.getWidth()) {
			setResizable(true);
			Dimension minSize = container.getMinimumSize();
			container.setMinimumSize(new Dimension(minWidth, minSize.height));
			container.setMaximumSize(new Dimension(minWidth, minSize.height));
			container.setPreferredSize(new Dimension(minWidth, minSize.height));
			container.setSize(new Dimension(minWidth, minSize.height));
			setResizable(false);
		}

		// With OK hidden, onCancel is the only way to close. The second pack lays the dialog out
		// again after the button change and any width change.
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();
	}
	
	protected JPanel createSingleEditPanel() {
		JPanel perioPanel = PanelFactory.createEmptyPanel(
			BoxLayout.Y_AXIS
		);

		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
		// Every box starts selected, which matches a mask with bits 1 to 128 set and 256 and 512
		// clear, even before setValues runs.
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowHideRulers(evt);
				}});
		perioPanel.add(m_RulerCB);

		// show values
		
		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowHideNumbers(evt);
				}});
		perioPanel.add(m_NumberCB);
		
		// show axial line

		m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE);
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowAxial(evt);
				}});
		perioPanel.add(m_AxialLineCB);

		// show all axial lines
		m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
		m_AxialAllLinesCB.setSelected(true);
		m_AxialAllLinesCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowAllAxial(evt);
				}});
		perioPanel.add(m_AxialAllLinesCB);
	
		// show sagittal line
		
		m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE);
		m_SagittalLineCB.setSelected(true);
		m_SagittalLineCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowSagittal(evt);
				}});
		perioPanel.add(m_SagittalLineCB);

		// show all sagittal lines
		
		m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
		m_SagittalAllLinesCB.setSelected(true);
		m_SagittalAllLinesCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowAllSagittal(evt);
				}});
		perioPanel.add(m_SagittalAllLinesCB);

		// show coronal line
		
		m_CoronalLineCB = new JCheckBox(ResImg3D.L_CORONAL);
		m_CoronalLineCB.setSelected(true);
		m_CoronalLineCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowCoronal(evt);
				}});
		perioPanel.add(m_CoronalLineCB);

		// show all coronal lines
		
		m_CoronalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_CORONAL_LINES);
		m_CoronalAllLinesCB.setSelected(true);
		m_CoronalAllLinesCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowAllCoronal(evt);
				}});
		perioPanel.add(m_CoronalAllLinesCB);
		
		//processing nerves
		
		m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
		m_NervesCB.setSelected(true);
		m_NervesCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowNerves(evt);
				}});
		perioPanel.add(m_NervesCB);

		//processing implants
		
		m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
		m_ImplantsCB.setSelected(true);
		m_ImplantsCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onShowImplants(evt);
				}});
		perioPanel.add(m_ImplantsCB);
		
		//processing rotation around cross
		
		m_RotateAroundCrossCB = new JCheckBox(ResImg3D.L_ROTATE_AROUND_CROSS);
		m_RotateAroundCrossCB.setSelected(true);
		m_RotateAroundCrossCB.addItemListener(
			new ItemListener() { 
				public void itemStateChanged(ItemEvent evt) {
					onRotateAroundCross(evt);
				}});
		perioPanel.add(m_RotateAroundCrossCB);


		// return panel
		return perioPanel;
	}
	
	protected void onShowHideNumbers(ItemEvent evt) {
		JCheckBox cb = (JCheckBox) evt.getSource();
		m_Controller.showNumbers(m_UIKey, cb.isSelected());
		
		if(cb.isSelected()) {
			// Sets bit 2. The clearing mask 0xFFFD also zeroes every bit from 16 up, so 0x10002
			// becomes 0x0.
			m_Values |= 2;
		} else {
			m_Values &= 0xFFFD;
		}
	}
	
	protected void onShowHideRulers(ItemEvent evt) {
		JCheckBox cb = (JCheckBox) evt.getSource();
		m_Controller.showScale(m_UIKey, cb.isSelected());

		if(cb.isSelected()) {
			m_Values |= 1;
		} else {
			m_Values &= 0xFFFE;
		}
	}

	protected void onShowAxial(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		// showCursor toggles the main line on axis "Z", while showAllSlices in onShowAllAxial
		// toggles that axis's secondary lines.
		m_Controller.showCursor("Z", cb.isSelected());
		
		if(cb.isSelected()) {
			m_Values |= 4;
		} else {
			m_Values &= 0xFFFB;
		}
	}

	protected void onShowAllAxial(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showAllSlices("Z", cb.isSelected());
	
		if(cb.isSelected()) {
			m_Values |= 8;
		} else {
			m_Values &= 0xFFF7;
		}
	}

	protected void onShowSagittal(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showCursor("X", cb.isSelected());
	
		if(cb.isSelected()) {
			m_Values |= 16;
		} else {
			m_Values &= 0xFFEF;
		}
	}

	protected void onShowAllSagittal(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showAllSlices("X", cb.isSelected());
	
		if(cb.isSelected()) {
			m_Values |= 32;
		} else {
			m_Values &= 0xFFDF;
		}
	}

	protected void onShowCoronal(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showCursor("Y", cb.isSelected());
	
		if(cb.isSelected()) {
			m_Values |= 64;
		} else {
			m_Values &= 0xFFBF;
		}
	}

	protected void onShowAllCoronal(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showAllSlices("Y", cb.isSelected());
	
		if(cb.isSelected()) {
			m_Values |= 128;
		} else {
			m_Values &= 0xFF7F;
		}
	}
	
	protected void onShowNerves(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showNerves(cb.isSelected());

		if(cb.isSelected()) {
			// Inverted bit: checking the box clears 256 and unchecking sets it. With 0xFFEFF the
			// clear also zeroes bits from 20 up.
			m_Values &= 0xFFEFF;
		} else {
			m_Values |= 256;
		}
	}
	
	protected void onShowImplants(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		m_Controller.showImplants(cb.isSelected());
		if(cb.isSelected()) {
			// Same inversion as nerves, on bit 512.
			m_Values &= 0xFFDFF;
		} else {
			m_Values |= 512;
		}
	}
	
	protected void onRotateAroundCross(ItemEvent event) {
		JCheckBox cb = (JCheckBox) event.getSource();
		// Rotation is not stored in m_Values, so setValues never restores it;
		// setRotationAroundCross does that separately.
		m_Controller.rotateAroundCross(cb.isSelected());
	}
	
	/**
	 * setSelected fires an ItemEvent only when the state changes. Each box whose bit differs
	 * therefore runs its handler, which calls the controller and rewrites that same bit. For
	 * example, 0xFE on a fresh dialog unchecks rulers: showScale(false) runs and bit 1, already
	 * clear, stays clear.
	 */
	public void setValues(){
		
		boolean bv;
		
		//show rulers
		bv = (m_Values & 1) == 1;
		m_RulerCB.setSelected(bv);

		//show numbers
		bv = (m_Values & 2) == 2;
		m_NumberCB.setSelected(bv);

		//show axial
		bv = (m_Values & 4) == 4;
		m_AxialLineCB.setSelected(bv);
		
		//show all axial
		bv = (m_Values & 8) == 8;
		m_AxialAllLinesCB.setSelected(bv);
		
		//show sagittal
		bv = (m_Values & 16) == 16;
		m_SagittalLineCB.setSelected(bv);
		
		//show all sagittal
		bv = (m_Values & 32) == 32;
		m_SagittalAllLinesCB.setSelected(bv);
		
		//show coronal
		bv = (m_Values & 64) == 64;
		m_CoronalLineCB.setSelected(bv);
		
		//show all coronal
		bv = (m_Values & 128) == 128;
		m_CoronalAllLinesCB.setSelected(bv);
		
		//show nerves
		bv = (m_Values & 256) !=256;
		m_NervesCB.setSelected(bv);

		//show implants
		bv = (m_Values & 512) != 512;
		m_ImplantsCB.setSelected(bv);
	}
	
	public void setRotationAroundCross(boolean rotationAroundCross){
		m_RotateAroundCrossCB.setSelected(rotationAroundCross);
	}
	
	/**
	 * Holds every change made through the boxes since construction or the last setValues.
	 */
	public int getValues(){
		return m_Values;
	}
	
	protected void onCancel(){
		// The opening button is deselected before dispose, so its state follows the dialog being
		// closed.
		m_Source.setSelected(false);
		dispose();
	}

	@Override
	protected void onOK() {
	}
}
