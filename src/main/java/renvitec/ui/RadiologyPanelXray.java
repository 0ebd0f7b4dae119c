/*
 * Two-dimensional X-ray variant of the radiology panel. It places the findings column and the
 * odontogram (tooth graphics plus menu pane) side by side, each in a captioned frame. Its toolbar
 * has a show-all toggle and the free-text button. It registers as a radiology view with the
 * controller and listens to an image frame. Image-list and study changes are forwarded to the
 * controller and switch the UI through enableUI. The toggle's state is pushed to the controller on
 * each click and read back for the table properties.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;

import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import cyrerex.LAFConstants;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;

public class RadiologyPanelXray extends RadiologyPanel implements IImageFrameListener {
	/**
	 * Assigned in createToolbarButtons while the base constructor runs; having no initializer
	 * keeps that assignment from being overwritten afterwards.
	 */
	private JToggleButton m_showAllBtn;

	
	/**
	 * When this body runs, createGUI has already built the toggle, so updateShowAll pushes its
	 * initial unselected state to the controller.
	 */
	public RadiologyPanelXray(final DentalRecord record, MultiImageFrame imgFrame) {
		super(record, RadiologyPanel.MODULE_2D);

		m_controller.registerRadiologyView(100, this);
		imgFrame.addImageFrameListener(this);
		
		updateShowAll();
	}

	
	/**
	 * Panes come first because createFindingsPanel adds the case-history pane and the odontogram
	 * container adds the menu pane.
	 */
	protected void createGUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setBackground(LAFConstants.TAB_BLUE);
		
		
		// Create the case history panes
		createAndRegisterPanes(m_moduleID);
		
		// Create the findings panel
		JPanel findingsPanel = createFindingsPanel();

		// Create the odontogram panel
		JPanel odontogramPanelContainer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		odontogramPanelContainer.setBackground(LAFConstants.TAB_BLUE);
		odontogramPanelContainer.setOpaque(false);
		
        // Tooth graphics
		JPanel toothGraphicsPanel = createToothGraphics(m_DR);
		if (toothGraphicsPanel != null) {
			toothGraphicsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			odontogramPanelContainer.add(toothGraphicsPanel);
		}

        
		// Holds only vertical glue and an empty rigid area, between the tooth graphics and the
		// menu pane.
		JPanel tempPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        tempPanel.add(Box.createVerticalGlue());
        tempPanel.add(Box.createRigidArea(new Dimension(0, 0)));
            
        odontogramPanelContainer.add(tempPanel);
		odontogramPanelContainer.add(m_menuRootPane);

			
		
		add(wrapIntoBorderPanel(findingsPanel, ResImg.L_RADIOLOGICAL_FINDINGS));
		add(wrapIntoBorderPanel(odontogramPanelContainer, ResImg.L_ODONTOGRAM));
		revalidate();
	}


	/**
	 * Creates and returns the toolbar buttons
	 */
	@Override
	protected AbstractButton[] createToolbarButtons() {
		// Show all images
		m_showAllBtn =  new JToggleButton(ResImg.L_SHOW_ALL_IMGS);		
		m_showAllBtn.setBorder(BorderFactory.createEmptyBorder(BTN_BORDER_WIDTH, BTN_BORDER_WIDTH, BTN_BORDER_WIDTH, BTN_BORDER_WIDTH));
		m_showAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateShowAll();
			}
		});

		JButton freeTextButton = createFreeTextButton();

		return new AbstractButton[] {m_showAllBtn, freeTextButton};
	}
	
	
	private void updateShowAll() {
		if (m_controller != null)
			m_controller.setViewAllImages(m_showAllBtn.isSelected());
	}
	

	/**
	 * Decoded images without an underlying image are skipped. The rest, possibly empty, go to the
	 * controller under "xray". The UI is enabled only if RadiologyTools reports the list as a
	 * single image or stack.
	 */
	public void imageListChanged(LinkedList<CDecodedImage> imagesShown) {
		LinkedList<CImage> dicomImageList = new LinkedList<CImage>();

		// Collect the images of the shown decoded images that have one
		for (CDecodedImage decodedImage : imagesShown) {
			CImage image = decodedImage.getCImage();

			if (image != null)
				dicomImageList.add(image);
		}

		if (m_controller != null)
			m_controller.setSelectedImages("xray", dicomImageList);
		
		enableUI(RadiologyTools.containSingleImageOrStack(dicomImageList));
	}

	
	/**
	 * A null study is still passed on but leaves the UI state unchanged; a non-null one enables
	 * it.
	 */
	public void studyChanged(CStudy study) {
		m_controller.setSelectedStudy(study);
		
		if (study != null)
			enableUI(true);
	}
	

	/**
	 * Lists studies but no views or 3D images; whether all images show follows the toggle.
	 */
	public RadiologyTableModel.ModelProperties getTableProperties() {
		RadiologyTableModel.ModelProperties props = new RadiologyTableModel.ModelProperties();
		props.showAllImages = m_showAllBtn.isSelected();
		props.showViews = false;
		props.showStudies = true;
		props.show3dImages = false;
		return props;
	}
}
