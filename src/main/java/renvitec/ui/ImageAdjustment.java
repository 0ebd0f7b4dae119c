/*
 * Builds a floating side dialog of collapsible sections: image overview, histogram and levels,
 * contrast/brightness/sharpen sliders, undo/redo/revert, filter toolbar, view, measurement,
 * annotation, implant and operation history, or a narrower smile design set. createGUI lays out
 * empty placeholder sections once. setImageControl later fills them with dialogs built for the
 * selected image control and wires a shared slider listener. That listener turns slider moves into
 * levels values and writes them into the image's active operation with code 2. Undo, redo, revert
 * and image frame callbacks re-sync the levels dialog and the sliders from that operation. A grey
 * overlay on the main frame's layered pane can block the histogram and adjust sections.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.ContrastBrightnessDlg;
import belsatec.ui.IAdjustListener;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IUndoListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageOpHistoryDlg;
import belsatec.ui.LevelsDlg;
import belsatec.ui.OverviewDlg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;

/**
 * Image adjustment window. This view presents various image manipulation window on-screen.
 */
public class ImageAdjustment extends RxDialog implements IAdjustListener, IUndoListener, IImageFrameListener
	{
	/**
	 * Set only by the second constructor and read by createGUI. When true, the histogram, adjust,
	 * processing, measurement, implant and history sections are left out of the layout, and smile
	 * design, teeth shade and simulation sections are added.
	 */
	private boolean		m_SmileDesign		= false;
	public JPanel		innerPanel;
	public JPanel		overviewPanel;
	public JPanel		m_HistoLabelPanel;
	public JPanel		m_AdjustLabelPanel;
	public JPanel		histoPanel;
	public JPanel		adjustpanel;
	public JPanel		cbPanel;
	public JPanel		m_HistoryPanel;
	/**
	 * Disposed together with this dialog in onOK and onCancel when it is not null.
	 */
	public RxDialog		linked;
	public IRxApplication	m_App;
	public MainImageFrame	m_ImageFrame;
	public ImageControl	m_ImageControl;
	/**
	 * Image ID of the image shown by the current control. setImageControl resets it to -1 and then
	 * sets it only when the control has a view image. frameChanged uses it to find the image again
	 * after a layout change.
	 */
	public int			m_LastImageSeen;
	/**
	 * Width of every section and placeholder. It must be final before createGUI runs, because all
	 * the rigid areas and label panels are sized from it.
	 */
	public int			m_PanelWidth		= 260;
	/**
	 * Grey overlay added to the main frame's layered pane by disableAdjustmentPanel. Null while no
	 * overlay is shown, which is how disable avoids stacking a second one and how enable knows
	 * there is one to remove.
	 */
	JPanel				disabler			= null;
	JPanel				m_FilterPanel;
	LevelsDlg 			m_LevelsDlg;
	ContrastBrightnessDlg m_CBAdjustmentDlg;
	OverviewDlg 		m_OverviewDlg;
	ImageOpHistoryDlg 	m_HistoryDlg;
	/**
	 * Single slider listener created in setImageControl. Code that moves the sliders itself
	 * detaches it first and reattaches it afterwards, so those moves do not write a new levels
	 * operation back into the image.
	 */
	ChangeListener m_ChangeListener;


	/**
	 * Creates new adjustment window.
	 * @param owner Owner frame.
	 * @param parent Parent component.
	 * @param p Application.
	 * @param mainui Main image frame.
	 */
	public ImageAdjustment(Frame owner, Component parent, IRxApplication p, MainImageFrame mainui)
		{
		super(owner, "Adjust", false, false, true);
		m_App = p;
		m_App.getImagingProxy();
		m_ImageFrame = mainui;
		// Called only after m_App and m_ImageFrame are set, because createGUI registers with the
		// image frame and builds toolbars from its button sets.
		createGUI();
		}

	/**
	 * Creates new adjustment window. Shows the smile design menus when smile design mode is set.
	 * @param owner Owner frame.
	 * @param parent Parent component.
	 * @param p Application.
	 * @param mainui Main image frame.
	 * @param smileDesign Is this smile design mode.
	 */
	public ImageAdjustment(Frame owner, Component parent, IRxApplication p, MainImageFrame mainui, boolean smileDesign)
		{
		super(owner, "Adjust", false, false, true);
		m_SmileDesign = smileDesign;
		m_App = p;
		m_App.getImagingProxy();
		m_ImageFrame = mainui;
		if (m_SmileDesign) {
			// Set before createGUI, because every section width is taken from this value at build
			// time.
			m_PanelWidth = 200; // Smile Design is narrow.
		}
		createGUI();
		}

	
	@Override
	public void imageListChanged(LinkedList<CDecodedImage> m_ImageList) {	
		// Both image frame events lead to the same check: whether the image last adjusted now sits
		// in a different control.
		System.out.println("ImageAdjustment:IImageFrameListener:imageListChanged");
		frameChanged();		
	}

	@Override
	public void studyChanged(CStudy m_Study) {		
		System.out.println("ImageAdjustment:IImageFrameListener:studyChanged");		
		frameChanged();
	}

	/**
	 * Study or image list changed, see if the last seen image is now shown in another ImageControl.
	 * Switch to that control if this is the case.
	 */
	private void frameChanged()
		{
		// The lookup is deferred to run after the events already queued on the Swing thread, so
		// the image frame has finished rearranging its controls before findControlByImageId is
		// asked.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				// find the control that now shows the last seen image
				if(m_LastImageSeen > 0) {
					System.out.println("ImageAdjustment:frameChanged:see if layout change resulted in previous image being now in a different ImageControl");
					ImageControl control = m_ImageFrame.findControlByImageId(m_LastImageSeen);
					 
					// The panels are rebuilt only when the image moved to another control. If the
					// image is no longer shown anywhere (null), the current control and its
					// dialogs are kept as they are.
					if(control != null && control != m_ImageControl) {
						System.out.println("ImageAdjustment:frameChanged:set new control");
						setImageControl(control);
					}
				}
			}
		});
	}
	
	
	/**
	 * Create (or recreate) GUI widgets (sub windows, sub panels etc).
	 */
	private void createGUI()
		{
		// Registration with the image frame happens once per constructor call, because createGUI
		// is only called from the constructors.
		m_ImageFrame.addImageFrameListener(this);
		
		// Each section gets the next index from this counter. In normal mode the sections are
		// numbered 0 to 8, from overview to history. In smile design mode they are overview 0,
		// histogram 1 (registered but not laid out), smile 2, teeth shades 3, simulation 4, view 5
		// and annotation 6.
		int ffifo_counter = 0;
		PanelFiFo m_PanelFiFo = new PanelFiFo();
		JPanel labelPanel;
		final JPanel viewPanel;
		JPanel localContentPanel;
		
		// Vertical stack that receives every section in order: a header label panel, an 8 pixel
		// strut, then the content panel. It is attached to the dialog's outermost panel.
		innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setOpaque(false);
		innerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		m_OutermostPanel.add(innerPanel);
		
		// OVERVIEW
		final JPanel ocPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ocPanel.setOpaque(false);
		ocPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		overviewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		overviewPanel.setOpaque(false);
		// Placeholder of width by 102 pixels that holds the space until setOverviewDlg swaps in
		// the overview dialog's panel.
		overviewPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));
		overviewPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		labelPanel = PanelFiFo.getLabelPanel(ResImg.L_IMAGE_OVERVIEW, true, m_PanelWidth);
		// The post-increment hands this section the current index and advances the counter. The
		// final copy is what the mouse listener captures, because the counter itself keeps
		// changing.
		final int ffifo_counter1 = ffifo_counter++;
		labelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Each header toggles its own section: it closes it when its content panel is
				// visible and opens it otherwise. Showing and hiding are left to PanelFiFo under
				// that index.
				if (ocPanel.isVisible()) {
					m_PanelFiFo.close(ffifo_counter1);
				}
				else {
					m_PanelFiFo.open(ffifo_counter1);
				}
			}
		});
		// The cast relies on the label panel returned by getLabelPanel having a JLabel as its
		// fourth child. The same pattern is repeated for every section below.
		m_PanelFiFo.addElement(ffifo_counter1, ocPanel, (JLabel)labelPanel.getComponent(3), null, false);
		
		ocPanel.add(Box.createVerticalStrut(8));
		ocPanel.add(overviewPanel);
		ocPanel.add(Box.createVerticalStrut(1));
		
		final JPanel ocWrapper = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ocWrapper.setOpaque(false);
		ocWrapper.setAlignmentX(Component.CENTER_ALIGNMENT);
		ocWrapper.add(labelPanel);
		ocWrapper.add(ocPanel);
		innerPanel.add(ocWrapper);
		
		innerPanel.add(Box.createVerticalStrut(8));
		
		// OVERVIEW-END
		// HISTOGRAM
		histoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		histoPanel.setOpaque(false);
		histoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Placeholder of the same 102 pixel height that setHistoPanel later replaces and fixes in
		// size.
		histoPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));
		
		m_HistoLabelPanel = PanelFiFo.getLabelPanel(ResImg.L_IMAGE_HISTOGRAM, true,  m_PanelWidth);
		final int ffifo_counter2 = ffifo_counter++;
		m_HistoLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (histoPanel.isVisible()) {
					m_PanelFiFo.close(ffifo_counter2);
				}
				else {
					m_PanelFiFo.open(ffifo_counter2);
				}
			}
		});
		
		
		// The histogram is registered with PanelFiFo in both modes, but it is placed into
		// innerPanel only outside smile design mode.
		m_PanelFiFo.addElement(ffifo_counter2, histoPanel, (JLabel) m_HistoLabelPanel.getComponent(3), null, false);
		
		// HISTOGRAM-END
		
		if (!m_SmileDesign) {
			innerPanel.add(m_HistoLabelPanel);
			innerPanel.add(Box.createVerticalStrut(8));
			
			innerPanel.add(histoPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
		}
		
		// ADJUST
		adjustpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustpanel.setOpaque(false);
		adjustpanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		cbPanel.setOpaque(false);
		// The width is reduced by 16 to leave room for the 8 pixel struts placed on either side of
		// cbPanel in the row below.
		cbPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth - 16, 83)));
		
		localContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		localContentPanel.setOpaque(false);
		localContentPanel.add(Box.createHorizontalStrut(8));
		localContentPanel.add(cbPanel);
		localContentPanel.add(Box.createHorizontalStrut(8));
		adjustpanel.add(localContentPanel);
		
		// A fresh horizontal row for the undo, redo and revert buttons, placed under the slider
		// row inside adjustpanel.
		localContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		localContentPanel.setOpaque(false);
		
		// BUTTON REVERT TO ORIGINAL
		JButton btnRevertToOriginal = new JButton(ResImg.L_EDIT_REVERT
												  , ResImg.loadIcon("i_revert_to_original_20_w.png"));
		btnRevertToOriginal.setOpaque(false);
		PanelFactory.createRoundShadedBorder(btnRevertToOriginal, false);
		btnRevertToOriginal.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		btnRevertToOriginal.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// With no control selected yet, the revert click does nothing. When the revert
				// finishes, revertToOriginalDone is called back through the undo listener
				// registered in setImageControl.
				if(m_ImageControl != null) {
					m_ImageControl.getUndoController().revertToOriginal();
				}
				}
		});
		// All three buttons share this 83 by 30 size as both maximum and preferred, so the glue
		// between them takes any extra width.
		Dimension butDimension = new Dimension(83, 30);
		btnRevertToOriginal.setMaximumSize(butDimension);
		btnRevertToOriginal.setPreferredSize(butDimension);
		// END -- BUTTON REVERT TO ORIGINAL
		// BUTTON UNDO
		final JButton b1 = new JButton(ResImg.L_EDIT_UNDO, ResImg.loadIcon("i_edit_undo_20_w.png"));
		b1.setOpaque(false);
		b1.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				if(m_ImageControl != null) {
					// Undo runs synchronously on the event thread. The wait cursor is set on the
					// button only around that call.
					b1.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().undo();
					b1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 					
				}
				
				}
		});
		PanelFactory.createRoundShadedBorder(b1, false);
		b1.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		
		b1.setMaximumSize(butDimension);
		b1.setPreferredSize(butDimension);
		// END -- BUTTON UNDO
		// BUTTON REDO
		final JButton b2 = new JButton(ResImg.L_EDIT_REDO, ResImg.loadIcon("i_edit_redo_20_w.png"));
		b2.setOpaque(false);
		b2.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				if(m_ImageControl != null) {
					b2.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().redo();
					b2.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
				}
				}
		});
		PanelFactory.createRoundShadedBorder(b2, false);
		b2.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		
		b2.setMaximumSize(butDimension);
		b2.setPreferredSize(butDimension);
		// END -- BUTTON REDO
		
		localContentPanel.add(Box.createHorizontalStrut(4));
		localContentPanel.add(b1);
		localContentPanel.add(Box.createHorizontalGlue());
		localContentPanel.add(b2);
		localContentPanel.add(Box.createHorizontalGlue());
		localContentPanel.add(btnRevertToOriginal);
		localContentPanel.add(Box.createHorizontalStrut(4));
		adjustpanel.add(Box.createVerticalStrut(4));
		adjustpanel.add(localContentPanel);
		
		// Minimum, current and maximum sizes are fixed at the preferred size, so BoxLayout cannot
		// stretch or squeeze the adjust section.
		Dimension d = adjustpanel.getPreferredSize();
		adjustpanel.setMinimumSize(d);
		adjustpanel.setSize(d);
		adjustpanel.setMaximumSize(d);
		
		// Outside smile design mode the adjust section gets its own header and collapsible entry.
		// In smile design mode adjustpanel is built but is not placed in the layout.
		if (!m_SmileDesign) {
			
			m_AdjustLabelPanel = PanelFiFo.getLabelPanel(ResImg.L_IMAGE_ADJUST, true,  m_PanelWidth);
			final int ffifo_counter3 = ffifo_counter++;
			m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (adjustpanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter3);
					}
					else {
						m_PanelFiFo.open(ffifo_counter3);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter3, adjustpanel, (JLabel)m_AdjustLabelPanel.getComponent(3), null, false);
			
			innerPanel.add(m_AdjustLabelPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
			innerPanel.add(adjustpanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
		}
		
		// IMAGE PROCESSING m_FilterPanel
		m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_FilterPanel.setOpaque(false);
		m_FilterPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The filter panel itself is always created, because setImageControl refills it; only its
		// header and placement depend on the mode.
		if (!m_SmileDesign) {
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_IMAGE_PROCESSING, true,  m_PanelWidth);
			final int ffifo_counter4 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (m_FilterPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter4);
					}
					else {
						m_PanelFiFo.open(ffifo_counter4);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter4, m_FilterPanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			innerPanel.add(labelPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
			innerPanel.add(m_FilterPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
		}
		// END - IMAGE PROCESSING
		
				
		if(m_SmileDesign) {
			// The smile design toolbar is built from the image frame's smile design button set. It
			// shares one collapsible section with the image frame's slider panel.
			JPanel smileToolbar = RomexisToolBar.createToolBarPanel(ResImg.L_SMILEDESIGN, 
					m_ImageFrame.m_SmileDesignButtons, -5, 
					RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE, RomexisToolBar.TOOLBAR_SMILEDESIGN_HORIZONTAL_S1);
			
			m_ImageFrame.m_SmileDesignSliderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_ImageFrame.m_SmileDesignSliderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			
			final JPanel smilePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			smilePanel.setOpaque(false);
			smilePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_SMILEDESIGN, true,  m_PanelWidth);
			final int ffifo_counter5 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (smilePanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter5);
						// Closing the smile section also hides the image frame's teeth template
						// component, if it exists. Opening the section does not show it again.
						if (m_ImageFrame.m_SmileDesignTeethTemplatesComponent != null) {
							m_ImageFrame.m_SmileDesignTeethTemplatesComponent.setVisible(false);
						}
					}
					else {
						m_PanelFiFo.open(ffifo_counter5);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter5, smilePanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			smilePanel.add(Box.createVerticalStrut(8));
			
			smilePanel.add(smileToolbar);
			smilePanel.add(Box.createVerticalStrut(4));
			smilePanel.add(m_ImageFrame.m_SmileDesignSliderPanel);
			
			final JPanel smileWrapper = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			smileWrapper.setOpaque(false);
			smileWrapper.setAlignmentX(Component.CENTER_ALIGNMENT);
			smileWrapper.add(labelPanel);
			smileWrapper.add(smilePanel);
			
			innerPanel.add(smileWrapper);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
			final JPanel teethShadesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			teethShadesPanel.setOpaque(false);
			teethShadesPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_TEETH_SHADES, true,  m_PanelWidth);
			final int ffifo_counter6 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (teethShadesPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter6);
					}
					else {
						m_PanelFiFo.open(ffifo_counter6);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter6, teethShadesPanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			teethShadesPanel.add(Box.createVerticalStrut(8));
			teethShadesPanel.add(m_ImageFrame.m_SmileDesignTeethShadesPanel);
			teethShadesPanel.add(Box.createVerticalStrut(4));
			
			// Makes the shade panel and all of its children transparent so the dialog background
			// shows through.
			PanelFactory.setOpaqueRecursive(teethShadesPanel, false);
			
			final JPanel teethWrapper = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			teethWrapper.setOpaque(false);
			teethWrapper.setAlignmentX(Component.CENTER_ALIGNMENT);
			teethWrapper.setAlignmentY(Component.TOP_ALIGNMENT);
			teethWrapper.add(labelPanel);
			teethWrapper.add(teethShadesPanel);
			
			// Caps the teeth shade section at 200 by 65 pixels, which matches the narrow smile
			// design width.
			teethShadesPanel.setMaximumSize(new Dimension(200, 65));
			
			innerPanel.add(teethWrapper);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
			final JPanel smileSimPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			smileSimPanel.setOpaque(false);
			smileSimPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_SIMULATION, true,  m_PanelWidth);
			final int ffifo_counter7 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (smileSimPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter7);
					}
					else {
						m_PanelFiFo.open(ffifo_counter7);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter7, smileSimPanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			// Unlike the smile and teeth sections, the simulation header and content go straight
			// into innerPanel without a wrapper panel.
			innerPanel.add(labelPanel);
			
			smileSimPanel.add(Box.createVerticalStrut(8));
			smileSimPanel.add(m_ImageFrame.m_SmileDesignSimSliderPanel);
			innerPanel.add(smileSimPanel);

			innerPanel.add(Box.createVerticalStrut(8));
		}

		// VIEW panel (Zoom in / zoom out / fill to window)
		// *******************************************************************************
		viewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		viewPanel.setOpaque(false);
		viewPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		// tmpPanel is reused below for the annotation toolbar. The button-row argument is -5 in
		// smile design mode and -6 otherwise.
		JPanel tmpPanel =
				RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ImageFrame.m_ZoomingButtons, m_SmileDesign ? -5 : -6, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S1);
		labelPanel = PanelFiFo.getLabelPanel(ResImg.L_TB_V_G1, true,  m_PanelWidth);
		final int ffifo_counter8 = ffifo_counter++;
		labelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (viewPanel.isVisible()) {
					m_PanelFiFo.close(ffifo_counter8);
				}
				else {
					m_PanelFiFo.open(ffifo_counter8);
				}
			}
		});
		m_PanelFiFo.addElement(ffifo_counter8, viewPanel, (JLabel)labelPanel.getComponent(3), null, false);
		
		viewPanel.add(tmpPanel);
		
		final JPanel viewWrapper = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		viewWrapper.setOpaque(false);
		viewWrapper.setAlignmentX(Component.CENTER_ALIGNMENT);
		viewWrapper.add(labelPanel);
		viewWrapper.add(Box.createVerticalStrut(8));
		viewWrapper.add(viewPanel);
		
		innerPanel.add(viewWrapper);
		
		innerPanel.add(Box.createVerticalStrut(8));
		// END - VIEW panel (Zoom in / zoom out / fill to window)
		
		if (!m_SmileDesign) {
			// Measurement panel
			JPanel measPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_ImageFrame.m_MeasurementButtons, m_SmileDesign ? -5 : -6, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S2);
			measPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_TB_V_G2, true,  m_PanelWidth);
			final int ffifo_counter9 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (measPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter9);
					}
					else {
						m_PanelFiFo.open(ffifo_counter9);
					}
				}
			});
			m_PanelFiFo.addElement(ffifo_counter9, measPanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			innerPanel.add(labelPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
			
			innerPanel.add(measPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
		}
		// *******************************************************************************
		
		// Annotate
		// *******************************************************************************
		
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		annoPanel.setOpaque(false);
		
		// In smile design mode the measurement section is not built, so the annotation header
		// carries both group titles, joined as "<annotation> & <measurement>".
		String title = ResImg.L_TB_V_G3;
		if (m_SmileDesign) {
			title += " & " + ResImg.L_TB_V_G2;
		}
		tmpPanel = RomexisToolBar.createToolBarPanel(title, m_ImageFrame.m_DrawingButtons, 
				m_SmileDesign ? -5 : -6, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S3);
		annoPanel.add(tmpPanel);
		labelPanel = PanelFiFo.getLabelPanel(title, true,  m_PanelWidth);
		final int ffifo_counter10 = ffifo_counter++;
		labelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (annoPanel.isVisible()) {
					m_PanelFiFo.close(ffifo_counter10);
				}
				else {
					m_PanelFiFo.open(ffifo_counter10);
				}
			}
		});
		m_PanelFiFo.addElement(ffifo_counter10, annoPanel, (JLabel)labelPanel.getComponent(3), null, false);
		// In smile design mode the annotation section starts closed.
		if (m_SmileDesign) {
			m_PanelFiFo.close(ffifo_counter10);
		}
		
		innerPanel.add(labelPanel);
		
		innerPanel.add(Box.createVerticalStrut(8));
		
		innerPanel.add(annoPanel);
		
		innerPanel.add(Box.createVerticalStrut(8));
		// *******************************************************************************
		
		// Implant panel
		JPanel impPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4, m_ImageFrame.m_ImplantButtons, -6, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S4);
		impPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		if (!m_SmileDesign) {
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_TB_V_G4, true,  m_PanelWidth);
			final int ffifo_counter11 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (impPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter11);
					}
					else {
						m_PanelFiFo.open(ffifo_counter11);
					}
				}
			});
			
			m_PanelFiFo.addElement(ffifo_counter11, impPanel, (JLabel) labelPanel.getComponent(3), null, false);
			
			innerPanel.add(labelPanel);
			
			innerPanel.add(Box.createVerticalStrut(8));
			innerPanel.add(impPanel);
			innerPanel.add(Box.createVerticalStrut(8));
		}
		// *******************************************************************************

		// HISTORY panel
		// *******************************************************************************
		
		m_HistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_HistoryPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_HistoryPanel.setOpaque(false);
		// Reserves 144 pixels of height. setImageControl treats 144 as the minimum height for the
		// history dialog's panel.
		m_HistoryPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 144)));
		
		if (!m_SmileDesign) {
			labelPanel = PanelFiFo.getLabelPanel(ResImg.L_TB_V_G5, true,  m_PanelWidth);
			final int ffifo_counter12 = ffifo_counter++;
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (m_HistoryPanel.isVisible()) {
						m_PanelFiFo.close(ffifo_counter12);
					}
					else {
						m_PanelFiFo.open(ffifo_counter12);
					}
				}
			});
			
			m_PanelFiFo.addElement(ffifo_counter12, m_HistoryPanel, (JLabel)labelPanel.getComponent(3), null, false);
			
			innerPanel.add(labelPanel);
			innerPanel.add(m_HistoryPanel);
			innerPanel.add(Box.createVerticalStrut(8));
		}
		// *******************************************************************************
		}
	
	
	/**
	 * Handle "revert to original" done. Reload (possible) new levels image and reset internal controls.
	 * 
	 */
	@Override
	public void revertToOriginalDone() {
		System.out.println("ImageAdjustment:revertToOriginalDone");
		// The check on m_LevelsDlg doubles as a check for m_CBAdjustmentDlg, because
		// setImageControl always creates the two together.
		if(m_LevelsDlg != null) {
			BufferedImage [] pack = getCurrentImages();
			// Here the levels dialog gets the original image and the levels image separately, then
			// is reset to its defaults.
			m_LevelsDlg.setImages(pack[0], pack[1]);
			m_LevelsDlg.reset();
			
			// The listener is detached around reset so the slider movement it causes does not
			// write a new levels operation into the image that was just reverted.
			m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.reset();
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			
			// Re-reads whatever active operation remains after the revert and moves the sliders to
			// match it, or to defaults.
			checkForLevelsOp();
		}
	}
	
	
	/**
	 * Handle "undo" done. Reload (possible) new levels image and update internal controls.
	 * 
	 */
	@Override
	public void undoDone() {
		System.out.println("ImageAdjustment:undoDone");
		if(m_LevelsDlg != null) {
			BufferedImage [] pack = getCurrentImages();
			// After undo the levels dialog is given the current levels image (or the original,
			// when none exists) in both positions. The sliders are then re-synced from the image's
			// operation list.
			m_LevelsDlg.setImages(pack[1], pack[1]);
			
			checkForLevelsOp();
		}
	}

	/**
	 * On redoDone.
	 */
	@Override
	public void redoDone() {
		System.out.println("ImageAdjustment:redoDone");
		// Same re-sync as undoDone, run after a redo.
		if(m_LevelsDlg != null) {
			BufferedImage [] pack = getCurrentImages();
			m_LevelsDlg.setImages(pack[1], pack[1]);
			
			// update LevelsDlg
			checkForLevelsOp();
		}
	}
	
	
	
	/**
	 * May be called when something (Smilesign or 2Dimaging) may have changed the underlying image2d image.
	 */
	public void updateCurrentImage(boolean onlyHisto) {
		// The histogram part runs only when setImageControl has already created the levels dialog.
		if(m_LevelsDlg != null) {
			
			BufferedImage [] pack = getCurrentImages();
			m_LevelsDlg.setImages(pack[1], pack[1]);
			
			// update LevelsDlg
			checkForLevelsOp();
		}

		// When onlyHisto is true the overview is left as it is. Otherwise it is rebuilt later on
		// the event thread, after the image change has been applied.
		if(!onlyHisto) {
			// update OverviewDlg
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(m_ImageControl != null && m_ImageControl.getImageView() != null) {
						
						m_ImageControl.getImageView().getImageScale();

						if(m_OverviewDlg != null)
							m_OverviewDlg.clear();

						// The old overview dialog is cleared and a new one is built for the
						// current control and view, then installed in the overview section.
						m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame, null, m_ImageControl, m_ImageControl.getImageView(), m_PanelWidth);
						setOverviewDlg(m_OverviewDlg);
						
						// The control is given the same overview dialog so it can reach the one
						// shown here.
						m_ImageControl.m_OverviewDlg = m_OverviewDlg;
					}
				}
			});
		}
	}
	
	/**
	 * Adjust image contrast.
	 * @param x Adjust diffence along x-axis.
	 * @param y Adjust diffence along y-axis
	 */
	public void adjustContrast(int x, int y)
		{
		// Mouse drag deltas are forwarded to the contrast/brightness dialog at half size.
		System.out.println("ImageAdjustment:adjustContrast:dX:" + x + ":dY:" + y);
		
		if(m_CBAdjustmentDlg != null) {
			// Integer division truncates toward zero. For example, a drag of (9, -9) becomes (4,
			// -4), and a delta of 1 becomes 0.
			m_CBAdjustmentDlg.mouseDragged(x/2, y/2, false);
		}
		}
	
	// Disabler panel
	/**
	 * Disable advanced adjustment panel options. Used when other (smaller) panel(s) is(are) visible.
	 */
	public void disableAdjustmentPanel()
		{
		// Acts only when no overlay exists and at least one of the histogram or adjust sections is
		// on screen. Hidden or collapsed sections are not covered.
		if (disabler == null && histoPanel != null && adjustpanel != null &&
				(histoPanel.isShowing() || adjustpanel.isShowing()))
			{
			Dimension d = null;
			Point p = null;
			int mixSize = 0;
			if (histoPanel.isShowing())
				{
				p = m_HistoLabelPanel.getLocationOnScreen();
				// The overlay height adds up the header and body heights of each visible section
				// plus 16 pixels of struts each. For example, header 20 and body 102 give 138 for
				// the histogram alone.
				mixSize += m_HistoLabelPanel.getHeight() + histoPanel.getHeight();
				mixSize += 16;
				d = histoPanel.getSize();
				}
			else
				{
				// When only the adjust section shows, the overlay is anchored at its header and
				// takes its width from adjustpanel.
				p = m_AdjustLabelPanel.getLocationOnScreen();
				d = adjustpanel.getSize();
				}
			
			if (adjustpanel.isShowing())
				{
				adjustpanel.getLocationOnScreen();
				mixSize += m_AdjustLabelPanel.getHeight() + adjustpanel.getHeight();
				mixSize += 16;
				}
			else
				{
				Point shifted = new Point(p);
				shifted.y += d.height;
				}
			adjustpanel.getSize();
			disabler = new JPanel()
				{
				public void paint(Graphics g)
					{
					// The children are painted first, then the whole area is washed with 50
					// percent grey using SRC_OVER, and the previous composite is restored.
					super.paint(g);
					Graphics2D g2 = (Graphics2D) g;
					Composite old = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g2.setColor(Color.GRAY);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.setComposite(old);
					} };
			disabler.setBackground(Color.GRAY);
			// a mouse listener keeps clicks from reaching the panels below
			disabler.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
						{
						}
				});
			disabler.setOpaque(false);
			// The width comes from whichever section served as anchor, and the height from the sum
			// computed above.
			disabler.setSize(new Dimension(d.width, mixSize));
			JLayeredPane pane = m_App.getMainFrame().getLayeredPane();
			// The overlay goes on the main frame's layered pane, above the normal content layer,
			// so it covers this dialog's panels without changing their layout.
			pane.add(disabler, JLayeredPane.PALETTE_LAYER);
			// p is a screen position taken from the anchor header. It is converted to layered-pane
			// coordinates before being used as the overlay location.
			SwingUtilities.convertPointFromScreen(p, pane);
			disabler.setLocation(p);
			disabler.setVisible(true);
			}
		}

	
	/**
	 * Enable advanced adjustment panel options. Used when ALL other (smaller) panel(s) is(are) HIDDEN.
	 */
	public void enableAdjustmentPanel()
		{
		System.out.println("ImageAdjustment:enableAdjustmentPanel!");
		if (disabler != null)
			{
			// Removes the overlay and clears the field so disableAdjustmentPanel can add a new one
			// later.
			m_App.getMainFrame().getLayeredPane().remove(disabler);
			disabler.setVisible(false);
			disabler = null;
			
			// The panels under the removed overlay are invalidated and repainted so the grey wash
			// does not stay on screen.
			innerPanel.invalidate();
			innerPanel.repaint();
			histoPanel.invalidate();
			histoPanel.repaint();
			adjustpanel.invalidate();
			adjustpanel.repaint();
			}
		}

	
	
	/**
	 * Set brightness / contrast trackbar initial values.
	 */
	private void checkForLevelsOp() {
		// Without a control or a view image the sliders are left untouched.
		if(m_ImageControl == null || m_ImageControl.getImageView().getViewImage() == null)
			return;
		final CDecodedImage decodedImage = m_ImageControl.getImageView().getViewImage();
		LinkedList ops = decodedImage.getCImage().getImageOps();
		CImageOp new_op = null;
		// An image with no operations at all leaves both dialogs as they are; the defaults below
		// are applied only when operations exist but none of them is a matching active one.
		if(ops == null || ops.isEmpty()) { // no ops, nothing to restore
			
		} else { // ops exits
			// check if there's active levels-op
			CImageOp activeOp = null;
			
			// The loop keeps the last operation with status 1, so when several are marked that
			// way, the one latest in the list wins.
			Iterator ite = ops.iterator();			
			while(ite.hasNext()) {
				CImageOp op = (CImageOp)ite.next();
				if(op.getStatus() == 1) 
					activeOp = op;
			}								
			
			// The sliders are synced only when that last active operation has code 2. An active
			// operation with any other code falls through to the defaults branch.
			if(activeOp != null && activeOp.getOperationCode() == 2) {
				 new_op = activeOp;
				
				 int minTmp = new_op.getMinVal();
				 int maxTmp = new_op.getMaxVal();
				 double gammaTmp = new_op.getGamma();
				 int sharpTmp = (int)new_op.getFilterAmount();
				 
				 m_LevelsDlg.setValues(minTmp, maxTmp, gammaTmp, sharpTmp);
				 
				 
				 // LevelsDlg uses 1:1 scale range. ContrastBrightnessDlg uses 0-100 range!
				 // Rescaling values.				 
				 double range = m_LevelsDlg.getRange()[2];
				 					 
				 double brightness = 0;
				 double contrast = 0;
				 
				 // Maps the levels window to slider values. With range 255, min 64 and max 191:
				 // (64+191)/2 is the integer 127, and 127/255 ≈ 0.498, so brightness ≈
				 // (1-0.498)*100-50 ≈ 0.2.
				 brightness = (1-(maxTmp+minTmp)/2/range)*100-50;							
				 // A narrower window gives more contrast. For the same 64..191 window:
				 // -(127)*100/255+100 ≈ 50.2, then halved to about 25.1, and the full 0..255
				 // window gives 0.
				 contrast = -(double)(maxTmp-minTmp)*100/range +100;
				 				 				 
				 contrast = contrast/2;
				 
				 System.out.println("ImageAdjustment:setting initial values from CImageOp:b:" + brightness + ":C:" + contrast + ":s:" + sharpTmp + ":l:" + minTmp + ":h:" + maxTmp);
				 
				 final double brightness2 = brightness; 
				 final double contrast2 = contrast;
				 final int sharp = sharpTmp;
				 // Adding 0.5 before the int cast rounds positive values to the nearest integer.
				 // For example, 25.1 becomes 25 and 0.2 becomes 0.
				 final int contrastInt = (int)(contrast2 + 0.5);
				 final int brightnessInt = (int)(brightness2 + 0.5);
				 
				 
				 
				 // Slider updates are deferred to the event thread and done with the shared
				 // listener detached, so restoring values does not write them back into the
				 // operation.
				 SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						 if(m_CBAdjustmentDlg != null) {
							 m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
							 m_CBAdjustmentDlg.setSliders(contrastInt,brightnessInt,sharp);
							 m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
						 }						
					}
				 });							
				
			} else {
				 SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						System.out.println("ImageAdjustment:setting initial values to zero");
						 // default values (Brightness 0, Contrast 0, Sharp 0, full level range)
						 if(m_ImageControl != null) {

							 // The defaults cover the full level range: 0..255 for 8-bit images,
							 // or 0..4095 when the image reports 12 or 16 bits per pixel.
							 int maxVal = 255;
							 int tmpVal = decodedImage.getBitsPerPixel();
							 if(tmpVal == 12 || tmpVal == 16) 
								 maxVal = 2*2*2*2*2*2*2*2*2*2*2*2-1; // 12 bits...
							 
							 if(m_LevelsDlg != null) {
								 m_LevelsDlg.setValues(0, maxVal, 1.0d, 0);
							 }
							 
							 if(m_CBAdjustmentDlg != null) {
								 m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
								 m_CBAdjustmentDlg.setSliders(0,0,0);
								 m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
								 
							 }
							 
						 }					
					}
				 });
				
			}
		}
	}
	
	
	/**
	 * @return Inner panel.
	 */
	public JPanel getInnerPanel()
		{
		return innerPanel;
		}
	
	private JPanel createFilterPanel()
		{
		JButton f1 = new JButton("Filter1");
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(f1);
		return panel;
		}
	
	public void clear() {
		// The control is cleared first, so deferred tasks that check m_ImageControl do nothing.
		// Each embedded dialog is then hidden, cleared where it supports that, and disposed.
		m_ImageControl = null;
		
		if(m_CBAdjustmentDlg != null) {
			m_CBAdjustmentDlg.setVisible(false);
			m_CBAdjustmentDlg.clear();
			m_CBAdjustmentDlg.dispose();
		}
		
		if(m_OverviewDlg != null) {
			m_OverviewDlg.setVisible(false);
			m_OverviewDlg.clear();
			m_OverviewDlg.dispose();
		}

		if(m_LevelsDlg != null) {
			m_LevelsDlg.setVisible(false);
			m_LevelsDlg.clear();
			m_LevelsDlg.dispose();
		}
		
		if(m_HistoryDlg != null) {
			m_HistoryDlg.setVisible(false);
			m_HistoryDlg.dispose();
		}
		
	}
	
	// methods for overriding
	public void onOK() {
		// OK and Cancel behave the same: both dispose this dialog and the linked dialog, if there
		// is one.
		dispose();		
		if (linked != null) {
			linked.dispose();
		}
		
	}
	
	public void onCancel() {
		dispose();
		if (linked != null) {
			linked.dispose();
		}
	}
	
	protected int getHelpCode() {
		// Returns help code 0 for this dialog.
		return 0;
	}

	@Override
	public void repaintFrame() {
		
	}

	@Override
	public void adjustmentAccepted(CImageOp op) {
		// Reuse the active levels op of the image if there is one,
		// otherwise add the given op to the image.
		if(m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
			// Called by the levels dialog when it accepts a new operation. The active operation is
			// found with the same last-status-1, code-2 search used by checkForLevelsOp.
			CDecodedImage decodedImage = m_ImageControl.getImageView().getViewImage();
			LinkedList ops = decodedImage.getCImage().getImageOps();
			CImageOp new_op = null;
			if(ops == null || ops.isEmpty()) { // no ops yet
				
			} else { // ops exits
				// check if there's active levels-op
				CImageOp activeOp = null;

				Iterator ite = ops.iterator();			
				while(ite.hasNext()) {
					CImageOp tmpop = (CImageOp)ite.next();
					if(tmpop.getStatus() == 1) 
						activeOp = tmpop;
				}								
				if(activeOp != null && activeOp.getOperationCode() == 2) {
					new_op = activeOp;					
				}				
			}			
		
			// When an active code-2 operation exists, its values are overwritten in place, so the
			// image keeps one operation and the given op is not added.
			if(new_op != null) { // we got active version of this same operation, change it's values
				new_op.setMinVal(op.getMinVal());
				new_op.setMaxVal(op.getMaxVal());
				new_op.setGamma(op.getGamma());
				new_op.setFilterAmount(op.getFilterAmount());
				
			} else {
				new_op = op;
				
				// Before the new op is appended, all inactive operations are removed from the
				// image. Then the op is tagged with the image's ID.
				decodedImage.getCImage().removeInactiveImageOps();
				
				// add new op from view to image                               				
				decodedImage.getCImage().addImageOp(new_op);
				
				// Set ImageID
				new_op.setImageID(decodedImage.getImageID());
			}
			 
			 int min = new_op.getMinVal();
			 int max = new_op.getMaxVal();
			 int sharpness = (int)new_op.getFilterAmount();
			 
			 
			 // LevelsDlg uses 1:1 scale range. ContrastBrightnessDlg uses 0-100 range!
			 // Rescaling values.				 
			 double range = m_LevelsDlg.getRange()[2];
			 					 
			 double brightness = 0;
			 double contrast = 0;
			 
			 // Uses the same window-to-slider mapping as checkForLevelsOp. Here the sliders are
			 // updated at once instead of deferred, with the listener detached around the change.
			 brightness = (1-(max+min)/2/range)*100-50;							
			 contrast = -(double)(max-min)*100/range +100;
			 				 				 
			 contrast = contrast/2;
			 
			 System.out.println("ImageAdjustment:setting values from LevelsDlg:b:" + brightness + ":C:" + contrast + ":s:" + sharpness + ":l:" + min + ":h:" + max);
			 					
			m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.setSliders((int)(contrast + 0.5),(int)(brightness + 0.5),sharpness);
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			
			// Refreshes the history list so it shows the changed or added operation.
			m_HistoryDlg.update();
			
			// Marks the decoded image as modified after its operation list or values changed.
			decodedImage.setModifiedFlag(); // IMPORTANT!
		}		
		
	}

	@Override
	public void adjustmentRejected() {
	}
	
	
	private BufferedImage [] getCurrentImages()
		{
		// Always returns a two-element array: slot 0 is the original image and slot 1 is the
		// levels image, or the original when no levels image exists. Both slots are null when
		// there is no control, view or view image.
		BufferedImage [] pack = new BufferedImage[2];
		BufferedImage original = null;
		BufferedImage levels = null;
		
		if(m_ImageControl != null && m_ImageControl.getImageView() != null && m_ImageControl.getImageView().getViewImage() != null) {
			CDecodedImage decodedImage = m_ImageControl.getImageView().getViewImage();
			
			original = decodedImage.getImage();
			if(decodedImage.getLevelsImage() != null)
				levels = decodedImage.getLevelsImage();
			else
				levels = original;
		}
		
		pack[0] = original;
		pack[1] = levels;
		
		return pack;
		}
	
	
	
	/**
	 * @return Active image control.
	 */
	public ImageControl getImageControl()
		{
		return m_ImageControl;
		}
	
	public void setImageControl(ImageControl ic)
		{
		// Rebuilds every per-image part of the dialog for the given control. It disposes the old
		// dialogs, creates new levels, contrast/brightness, overview and history dialogs, and
		// refills the history and filter sections.
		m_ImageControl = ic;
		BufferedImage image = null;
		CDecodedImage img = null;
		// Reset before the checks, so a control without a view image leaves -1 and frameChanged
		// then has nothing to follow.
		m_LastImageSeen = -1; // reset first
		if(ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
			img = ic.getImageView().getViewImage();
			
			if(img.getCImage().isThumbnail()) {
				System.out.println("ImageAdjustment:setImageControl:image is thumbnail!");
			}
			
			// The levels image, when present, replaces the original as the image handed to the
			// levels and contrast dialogs below.
			image = img.getImage();
			System.out.println("ImageAdjustment:setImageControl:got image:" + image.getWidth() + ":" + image.getHeight());
			
			// Update image adjusting elements
			
			if(img.getLevelsImage() != null)
				image = img.getLevelsImage();
			
			m_LastImageSeen = img.getImageID();
		}
				
		// Old dialogs are cleared and disposed before new ones are built, so only one set is tied
		// to an image control at a time.
		if(m_CBAdjustmentDlg != null) {
			m_CBAdjustmentDlg.clear();
			m_CBAdjustmentDlg.dispose();
			m_CBAdjustmentDlg = null;
		}
		
		if(m_OverviewDlg != null) {
			m_OverviewDlg.clear();
			m_OverviewDlg.dispose();
			m_OverviewDlg = null;
		}

		if(m_LevelsDlg != null) {
			m_LevelsDlg.clear();
			m_LevelsDlg.dispose();
			m_LevelsDlg = null;
		}
		
		if(m_HistoryDlg != null) {
			m_HistoryDlg.dispose();
			m_HistoryDlg = null;
		}
		
		
		m_LevelsDlg = new LevelsDlg(m_App.getMainFrame(), null, ic, image, ic.getImageView(), null, true, true);		
		// Registering this class as adjust listener makes accepted levels changes come back
		// through adjustmentAccepted.
		m_LevelsDlg.addAdjustListener(this);
		setLevelsDlg(m_LevelsDlg);
		
		m_CBAdjustmentDlg = new ContrastBrightnessDlg(m_App.getMainFrame(), null, false, ic, image, ic.getImageView(), null, true);
		
		// Every slider event runs through this listener. The slider's "Romexis.SliderType" client
		// property picks the mapping: C for contrast, B for brightness, S for sharpen.
		m_ChangeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
				{
				if(e.getSource() instanceof JSlider) {
					JSlider slider = (JSlider)e.getSource();
					Object source = slider.getClientProperty("Romexis.SliderType");
					
					// Read from the levels dialog's getRange array: index 0 is the low bound, 1
					// the high bound, 2 the full-scale maximum and 3 the sharpness. Gamma is read
					// separately.
					int [] levelsRange = m_LevelsDlg.getRange();
					int tmpLow = levelsRange[0];
					int tmpHigh = levelsRange[1];
					int tmpMax = levelsRange[2];
					int tmpSharp = levelsRange[3];
					double gammaTmp = m_LevelsDlg.getGamma();
					
					if(source != null && source instanceof String) {
						String str = (String)source;
						
						if(str == "C") { // contrast
							int val = slider.getValue();
							
							// Contrast keeps the window centre and sets its width from the full
							// range. With max 255, low 64, high 191 and slider 25: mid 127.5,
							// width 255*(1-0.5) = 127.5, giving low 64 and high 191.
							double mid = (tmpHigh + tmpLow) / 2.0;
							double newRange = tmpMax * (1 - val * 2 /100.0d);
						    double newLow = mid - newRange/2.0;
					        double newHigh = mid + newRange/2.0;
														
							
							tmpLow = (int)(newLow + 0.5);
							tmpHigh = (int)(newHigh + 0.5);
							
							// Try not to spam
							int [] range = m_LevelsDlg.getRange();
							double gamma = m_LevelsDlg.getGamma();
							// The levels dialog is updated only when low, high, sharpness or gamma
							// would actually change.
							if(tmpLow == range[0] && tmpHigh == range[1] && tmpSharp == range[3] && gammaTmp == gamma) {
								System.out.println("ImageAdjustment:Contrast Slider:same values already set");
							} else {
								m_LevelsDlg.updateValues(tmpLow, tmpHigh, gammaTmp,tmpSharp);	
							}						
							
							System.out.println("Contrast value:" + slider.getValue() + ":low:" + tmpLow + ":high:" + tmpHigh + ":mid:" + mid);
						}
						
						if(str == "B") { // brightness
							System.out.println("Brigthness value:" + slider.getValue() + ":low:" + tmpLow + ":high:" + tmpHigh + ":max:" + tmpMax);
							
							double val = slider.getValue();
							
							
							// Brightness keeps the window width and moves its centre. For example,
							// with window 64..191 (width 127) and max 255, slider 0 puts the
							// centre at 127.5, giving 64..191 again.
							double center = (tmpHigh+tmpLow)/2.0d;
							double range = tmpHigh - tmpLow;
							
							// Slider 10 moves the centre to 255*(1-0.6) = 102, giving 39..166, so
							// a higher brightness moves the window toward lower input values.
							double newCenter = tmpMax*(1-(val+50)/100);
							
							tmpLow = (int)(newCenter - range/2 + 0.5);
							tmpHigh = (int)(newCenter + range/2 + 0.5);
							
							// Try not to spam
							int [] range2 = m_LevelsDlg.getRange();
							double gamma2 = m_LevelsDlg.getGamma();
							if(tmpLow == range2[0] && tmpHigh == range2[1] && tmpSharp == range2[3] && gammaTmp == gamma2) {
								System.out.println("ImageAdjustment:Brightness Slider:same values already set");
							} else {
								m_LevelsDlg.updateValues(tmpLow, tmpHigh, gammaTmp,tmpSharp);	
							}
							
							System.out.println("Brigthness value:" + slider.getValue() + ":low:" + tmpLow + ":high:" + tmpHigh + ":mid:" + center);							
						}
						
						if(str == "S") { // sharpen
							System.out.println("Sharpen value:" + slider.getValue());							
							
							// Sharpen changes only the sharpness; the window bounds and gamma stay
							// as read from the levels dialog.
							tmpSharp = slider.getValue();
							
							// Try not to spam
							int [] range3 = m_LevelsDlg.getRange();
							double gamma3 = m_LevelsDlg.getGamma();
							if(tmpLow == range3[0] && tmpHigh == range3[1] && tmpSharp == range3[3] && gammaTmp == gamma3) {
								System.out.println("ImageAdjustment:Sharpen Slider:same values already set");
							} else {
								m_LevelsDlg.updateValues(tmpLow, tmpHigh, gammaTmp,tmpSharp);	
							}		
							
							System.out.println("Sharpness value:" + slider.getValue() + ":low:" + tmpLow + ":high:" + tmpHigh + ":mid:" + tmpSharp);							
						}												
					}
					
					// Update CImageOP
					if(m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
						
						// ADJUST-OP
						final CDecodedImage decodedImage = m_ImageControl.getImageView().getViewImage();
						// This part runs for every slider event, even when the slider type is
						// missing or unknown. In that case the current levels values are written
						// unchanged.
						LinkedList ops = decodedImage.getCImage().getImageOps();
						CImageOp new_op = null;
						if(ops != null && !ops.isEmpty()) {
							// check if there's active levels-op
							CImageOp activeOp = null;
														
							Iterator ite = ops.iterator();			
							while(ite.hasNext()) {
								CImageOp op = (CImageOp)ite.next();
								if(op.getStatus() == 1) 
									activeOp = op;
							}								
							
							if(activeOp != null && activeOp.getOperationCode() == 2) {
								 new_op = activeOp;													
							}
						}
						
						// With no matching active operation, a new code-2 operation is created and
						// tagged with the image ID. The inactive operations are removed before it
						// is appended.
						if(new_op == null) { // add a new one
							new_op = new CImageOp(2);
							new_op.setImageID(decodedImage.getImageID());
							
							decodedImage.getCImage().removeInactiveImageOps();
							decodedImage.getCImage().addImageOp(new_op);
						}				
						
						// now set correct values to new op
						new_op.setMinVal(tmpLow);
						new_op.setMaxVal(tmpHigh);												
						new_op.setGamma(gammaTmp);
						new_op.setFilterAmount(tmpSharp);
						
						decodedImage.setModifiedFlag(); // IMPORTANT!
						
						// Refreshes the history list after every slider-driven change to the
						// operation.
						m_HistoryDlg.update();
					}											
				}				
				}
		};		
		
		// The listener is attached before checkForLevelsOp, because the task that method defers
		// detaches and reattaches this same instance.
		m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
		
		checkForLevelsOp();
		
		setCBDlg(m_CBAdjustmentDlg);
		
		
		// The overview is built only when an image was found. It is deferred so the layout changes
		// above are applied first.
		if(image != null) {
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(m_ImageControl != null && m_ImageControl.getImageView() != null) {
					
					m_ImageControl.getImageView().getImageScale();
	
					if(m_OverviewDlg != null)
						m_OverviewDlg.clear();
	
					m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame, null, m_ImageControl, m_ImageControl.getImageView(), m_PanelWidth);
					setOverviewDlg(m_OverviewDlg);
					
					m_ImageControl.m_OverviewDlg = m_OverviewDlg;
				}
			}
			});
		}
		
		// now create new imageopdlg and set visible
		m_HistoryDlg = new ImageOpHistoryDlg(m_App.getMainFrame(), img, m_ImageControl.getUndoController());
		// This dialog is added as a listener on the control's undo controller, so undoDone,
		// redoDone and revertToOriginalDone run after those actions.
		m_ImageControl.getUndoController().addListener(this);
		m_ImageControl.m_ImageOpHistoryDlg = m_HistoryDlg;
		m_HistoryDlg.hideLowerButtons();
		
		// The history section's content is replaced on every call.
		m_HistoryPanel.removeAll();
		JPanel panel = m_HistoryDlg.getBasePanel();
		
		Dimension d = panel.getPreferredSize();
		// The history panel keeps the section's current height, but never less than 144 pixels,
		// and is as wide as the section.
		int m_height = m_HistoryPanel.getSize().height;
		if(m_height < 144)
			m_height = 144;
		
		d.width = m_PanelWidth;
		d.height = m_height;
		panel.setPreferredSize(d);
		
		// The maximum height is set very large so the vertical layout can let the history list
		// grow taller than its preferred size.
		d.height = 9999;
		panel.setMaximumSize(d);
		
		m_HistoryPanel.add(panel);
		m_HistoryPanel.add(Box.createVerticalGlue());
		
		m_FilterPanel.removeAll();
		// IMAGE 2DIMAGING FILTERS...
		panel = RomexisToolBar.createToolBarPanel(
				"TITLE", 
				  m_ImageControl.getIpToolbarButtons(), 
				  -UITools.DEFAULT_BUTTONS_PER_ROW,
				  RomexisToolBar.TOOLBAR_2DIMAGING_TITLE,
				  1);		
		// The filter section is refilled from the control's image processing toolbar buttons each
		// time the control changes.
		m_FilterPanel.add(panel);
		// Revalidating the inner panel and then the dialog makes the replaced section contents get
		// laid out and shown.
		innerPanel.revalidate();
		
		invalidate();
		validate();
		
		
		}

	
	/**
	 * Change current overview panel to show latest image contents.
	 * @param dlg
	 */
	public void setOverviewDlg(OverviewDlg dlg)
		{
		// Installs the overview dialog's inner panel in the overview section. The dialog's root
		// pane gets an empty border.
		m_OverviewDlg = dlg;
		m_OverviewDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		
		if (overviewPanel.getComponentCount() > 0)
			overviewPanel.removeAll();
		
		JPanel panel = m_OverviewDlg.getInnerPanel();
		
		overviewPanel.add(panel);
		// The section and the embedded panel are both fixed at the panel width by 102 pixels, the
		// same size as the placeholder, so the section height does not change.
		Dimension d = new Dimension(m_PanelWidth, 102);
		overviewPanel.setMinimumSize(d);
		overviewPanel.setPreferredSize(d);
		overviewPanel.setMaximumSize(d);
		overviewPanel.setSize(d);
		panel.setMinimumSize(d);
		panel.setPreferredSize(d);
		panel.setMaximumSize(d);
		panel.setSize(d);
		panel.setOpaque(false);
		}
	
	public void setLevelsDlg(LevelsDlg dlg)
		{
		m_LevelsDlg = dlg;
		// The levels dialog's lower buttons are hidden, because it is embedded here rather than
		// shown as its own window.
		m_LevelsDlg.hideLowerButtons();
		m_LevelsDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		
		
		setHistoPanel(m_LevelsDlg.getContentPane());
		
		}
	
	
	public void setHistoPanel(Container con)
		{
		// Removes whatever was in the histogram section (the placeholder or an earlier dialog)
		// before adding the new content. The section is then fixed at the panel width by 102
		// pixels.
		if (histoPanel.getComponentCount() > 0)
			histoPanel.removeAll();
		
		histoPanel.add(con);
		Dimension d = new Dimension(m_PanelWidth, 102);
		histoPanel.setMinimumSize(d);
		histoPanel.setPreferredSize(d);
		histoPanel.setMaximumSize(d);
		histoPanel.setSize(d);
		}
	
	
	public void setCBDlg(ContrastBrightnessDlg dlg)
		{
		m_CBAdjustmentDlg = dlg;
		m_CBAdjustmentDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		// The root pane and content pane are made transparent so the section background shows
		// through. The cast on the next line requires the dialog's content pane to be a JPanel.
		m_CBAdjustmentDlg.getRootPane().setOpaque(false);
		((JPanel)m_CBAdjustmentDlg.getContentPane()).setOpaque(false);
		
		setCBPanel(m_CBAdjustmentDlg.getContentPane());
		}
	
	
	public void setCBPanel(Container con)
		{
		// Replaces the slider row content without fixing its size, so the size comes from the
		// embedded content pane.
		if (cbPanel.getComponentCount() > 0)
			cbPanel.removeAll();
		
		cbPanel.add(con);
		cbPanel.invalidate();
		}


	private JPanel createLabPanel(String i_sLabText)
		{
		// Builds a centred bold white caption on a grey background with alpha 128, so the
		// background is about half transparent. The glue on both sides centres the label.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel lab = new JLabel(i_sLabText);
		panel.setBackground(new Color(128, 128, 128, 128));
		lab.setFont(lab.getFont().deriveFont(java.awt.Font.BOLD));
		lab.setForeground(Color.WHITE);
		
		panel.add(Box.createHorizontalGlue());
		panel.add(lab);
		panel.add(Box.createHorizontalGlue());
		
		return panel;
		}
	
}
