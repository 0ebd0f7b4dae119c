/*
 * Shows a grid of slice panels around one focus panel, with a vertical scroll bar and toolbar
 * buttons, all tied to an ActionController through a UI key derived from the module key. Slice
 * events from the controller update the cached slice position, section count and slice spacing,
 * and updatePanel rescales the scroll bar from them. Moving the scroll bar sends the target slice
 * back through sliceChange. The grid dialog reports a chosen size to setGridSize, which shows a
 * window of the sixteen prebuilt panels through setVisiblePanels, while mode events switch the
 * scroll bar between slice units and slice-distance units.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SectionSliceEditor;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

/**
 * Listens to the controller for slice changes and action-mode changes, and receives the size
 * picked in the grid dialog through setGridSize.
 */
@SuppressWarnings("serial")
public class SectionalScrollPanelReslice extends JPanel implements
		ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {
	
	/**
	 * The parent window's glass pane must be a JPanel, because it is cast at once. createPanels
	 * must run before createGUI: createGUI calls setVisiblePanels, which reads m_Panels and
	 * overwrites m_PanelCnt, the count that createPanels uses to build its panels.
	 */
	public SectionalScrollPanelReslice(
			CubeOrientation orient, 
			AbstractUI cubeContainer, 
			ImageController imgController, 
			ActionController controller, 
			String key, 
			RxDialog parentWindow) 
	{    	
		this.m_Orientation = orient;
		this.m_CubeContainer = cubeContainer;
		this.m_ImageController = imgController;
		this.m_Controller = controller;
		this.m_ModuleKey = key;
	        	
        this.m_ParentWindow = parentWindow;
       	this.m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
        this.m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
        this.m_GlassPanel = (JPanel)m_ParentWindow.getGlassPane();
            	
        createPanels();
        createGUI();
        // Puts the controller into full cross-section mode for this view, while the local flag
        // m_FullArcSelected changes only through actionModeChangePerformed or the full-arc button.
        this.m_Controller.setFullCrossSectionMode(Constant3D.getUIKey(m_ModuleKey), true);
        addMouseListener(new MouseAdapter() {
        	public void mouseExited(MouseEvent e) {
        		// Leaving the panel sends highlighted index -1 to the controller for this module.
        		m_Controller.setHighlightedIndex(-1, m_ModuleKey);
        	}
        });
	}
	
	private void createGUI() {
		
        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        m_ScrollBar.setMaximumSize(new Dimension(15,9999));
        m_ScrollBar.setPreferredSize(new Dimension(15,9999));
        m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        
        m_AdjustmentListener = new AdjustmentListener() {
        
        	public void adjustmentValueChanged(AdjustmentEvent e) {
        		// In normal mode the scroll value is a slice index. In full-arc mode it counts
        		// slice distances and is turned back into a slice position below.
        		double value = e.getValue();
        		if (m_FullArcSelected) {
        			// scroll value counts whole slice distances; keep the fractional part of the current slice
        			double off = (m_CurrentDSlice / m_SliceDistance - (int)(m_CurrentDSlice / m_SliceDistance)) * m_SliceDistance; 
        			// Example: distance 2.5 and current slice 7.0 give off = 0.8 * 2.5 = 2.0, so
        			// scroll value 3 maps to 3 * 2.5 + 2.0 = 9.5.
        			value = value * m_SliceDistance + off;
        		}
        		// offset plus m_CurrentDSlice equals value, so the controller receives the
        		// absolute target slice along with whether the knob is still being dragged.
        		double offset = value - m_CurrentDSlice;
        		m_Controller.sliceChange(m_ModuleKey, offset + m_CurrentDSlice, m_ScrollBar.getValueIsAdjusting());
        	}
        };
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
        // The slice editor listens under the same controller key, and its panel is embedded in the
        // grid dialog, which reports back to this object as the size receiver.
        SectionSliceEditor editor = new SectionSliceEditor(m_Controller, m_ModuleKey);
        m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), editor);
        m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, editor.getPanel(), 4, 4, 20);
        // The glass pane is shown while the grid dialog is open, and any press on it disposes the
        // dialog and hides the pane, so a click elsewhere in the parent window closes the dialog.
        m_GlassPanel.addMouseListener(new MouseAdapter() {
    		
    		public void mousePressed(MouseEvent e) {
    			m_Dialog.dispose();
    			m_GlassPanel.setVisible(false);
    		}
    	});
        
        m_GridButton = UITools.createButton(
        		new AbstractAction() {
	        		// Shows the glass pane before the dialog so that presses outside the dialog
	        		// are caught, then opens the dialog at the button's screen position.
	        		public void actionPerformed(ActionEvent e) {
	        			m_GlassPanel.setVisible(true);
	        			m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
	        			m_Dialog.setVisible(true);
	        		}
        		}, 
        		ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), 
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), 
				ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
        m_Dialog.setLocationRelativeTo(m_GridButton);
        
        m_QuickshotButton = UITools.createButton(
				new AbstractAction() {	
                    public void actionPerformed(ActionEvent event) {
                        onQuickshot();                        
                    }	    
                },                  
                ResImg.loadIcon("i_snapshot_shadow_16.png"),
				ResImg.loadIcon("i_snapshot_16_h.png"),
				ResImg.loadIcon("i_snapshot_16_s.png"),
				ResImg3D.TIP_QUICKSHOT, true);
         m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
    	m_MaximizeButton = UITools.createButton(
				new AbstractAction() {	
                    public void actionPerformed(ActionEvent event) {
                        // Maximize and restore replace each other, so only one is visible at a
                        // time, and setButtonState applies the same rule when the state comes from
                        // outside.
                        m_Controller.maximize(true, Constant3D.getUIKey(m_ModuleKey));
                        m_MaximizeButton.setVisible(false);
                        m_RestoreButton.setVisible(true);
                    }	    
                },                  
                ResImg.loadIcon("i_image_maximize_black_16.png"),
				ResImg.loadIcon("i_image_maximize_black_16_h.png"),
				ResImg.loadIcon("i_image_maximize_black_16_s.png"),
				ResImg.TIP_IMAGE_MAXIMIZE, true);
    	
    	m_RestoreButton = UITools.createButton(
				new AbstractAction() {	
                    public void actionPerformed(ActionEvent event) {
                        m_Controller.maximize(false, Constant3D.getUIKey(m_ModuleKey));
                        m_RestoreButton.setVisible(false);
                        m_MaximizeButton.setVisible(true);
                    }	    
                },                  
                ResImg.loadIcon("i_image_restore_black_16.png"),
				ResImg.loadIcon("i_image_restore_black_16_h.png"),
				ResImg.loadIcon("i_image_restore_black_16_s.png"),
				ResImg.TIP_IMAGE_RESTORE, true);
    	
    	m_MirrorButton = Img3DModule.createButton(
    			new AbstractAction() {	
	            	public void actionPerformed(ActionEvent event) {
	            		// Toggles the local mirror flag and pushes it to the controller, and
	            		// setMirrorValue and getMirrorValue carry the same flag in and out of bit
	            		// 0x400.
	            		m_MirrorSelected = !m_MirrorSelected;
	                    m_Controller.mirrorView(m_ModuleKey, m_MirrorSelected);                    
	                }	    
           	 	},
    	    			
				ResImg.loadIcon("i_mirror_white_20.png"),
				ResImg.loadIcon("i_mirror_white_20_s.png"),
				ResImg.loadIcon("i_mirror_white_20_h.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS, true);
    	m_MirrorButton.setEnabled(true);
    	m_MirrorButton.setAlignmentX(0f);
    	m_MirrorButton.setAlignmentY(0f);
    	
    	m_FullArcButton = Img3DModule.createButton(
    			new AbstractAction() {	
	            	public void actionPerformed(ActionEvent event) {
	            		// Takes the mode from the button's selection state, tells the controller,
	            		// and rescales the scroll bar for the new units.
	            		m_FullArcSelected = m_FullArcButton.isSelected();
	                    m_Controller.setFullCrossSectionMode(Constant3D.getUIKey(m_ModuleKey), m_FullArcSelected);
	                    updatePanel();
	                }	    
           	 	},
    	    			
				ResImg.loadIcon("i_locked_16.png"),
				ResImg.loadIcon("i_locked_16_s.png"),
				ResImg.loadIcon("i_locked_16_h.png"), ResImg3D.L_FULL_ARC_MODE, true);
    	m_FullArcButton.setEnabled(true);
    	m_FullArcButton.setAlignmentX(0f);
    	m_FullArcButton.setAlignmentY(0f);
        
        m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);          
        m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_MirrorButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_FullArcButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    	m_RestoreButton.setVisible(false);
        
        // The east strip holds the quickshot and grid buttons above the vertical scroll bar, and
        // the centre holds the grid of slice panels.
        m_EastPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        JPanel innerPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        JPanel innerInnerPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        innerInnerPanel.add(Box.createVerticalStrut(1));
        innerInnerPanel.add(m_QuickshotButton);        
        innerInnerPanel.add(m_GridButton);
        innerInnerPanel.add(Box.createVerticalStrut(1));
        
        innerPanel.add(Box.createVerticalStrut(1));
        innerPanel.add(m_ScrollBar);
        
        buttonPanel.add(innerInnerPanel);        
        buttonPanel.add(innerPanel);
        m_EastPanel.add(Box.createVerticalStrut(1));
        m_EastPanel.add(buttonPanel);
        m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        innerInnerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BasePanel = new JPanel();
        m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // At start only the focus panel is shown, in a single cell, and this call also sets
        // m_PanelCnt to 1.
        setVisiblePanels(1, 0, 1);
        setLayout(new BorderLayout());
        add(m_BasePanel, BorderLayout.CENTER);
        add(m_EastPanel, BorderLayout.EAST);

        buttonPanel.setOpaque(false);
        innerInnerPanel.setOpaque(false);
        innerPanel.setOpaque(false);
        m_EastPanel.setOpaque(false);
        
        // Each resize is forwarded to the controller under this view's UI key.
        addComponentListener(new ComponentAdapter() {
        	
        	public void componentResized(ComponentEvent e) {
        		m_Controller.panelResized(Constant3D.getUIKey(m_ModuleKey));
        	}
        });
	}
	
	
	/**
	 * Detaches the scroll listener so that moving the bar no longer changes slices. updatePanel
	 * attaches it again, so the freeze lasts only until the next scroll bar update.
	 */
	public void freezeScroll() {
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
    public void setGlassPanelVisible(boolean b){
    	m_GlassPanel.setVisible(false);
    }
	
	/**
	 * Turns a grid of x columns and y rows into the cell of the focus panel: the middle row (the
	 * upper one for even y) and the middle column (right of centre for even x). For x=3, y=3, cur
	 * = 1*3 + 1 = 4, so setVisiblePanels(9, 4, 3) shows list panels 2 to 10 with panel 6 in the
	 * centre. For x=4, y=4, cur = 1*4 + 2 = 6, and all sixteen show. An x of zero or less changes
	 * nothing.
	 */
	public void setGridSize(int x, int y) {
		m_GridButton.setSelected(false);
		if (x > 0) {
			int cur = 0;
			if ((y % 2) == 0) {
				cur = ((int)(1.0 * y / 2.0)) - 1;
			} else {
				cur = (int)(1.0 * y / 2.0);
			}
			cur = cur * x + (int)(1.0 * x / 2.0);
			// The controller is told only when the panel count or row count actually changed.
			if (setVisiblePanels(x * y, cur, y))
				m_Controller.gridSizeChanged(x * y, y, cur, false, m_ModuleKey);
		}	
	}
	
	public void colorQuickShot(boolean colorQuickShot) {
		this.m_ColorQuickShot = colorQuickShot;
	}
	
	/**
	 * The snapshot of the visible panels goes to the container first. Only afterwards does the
	 * thread start, which turns the controller's quickshot state on, waits 200 ms and turns it off
	 * again.
	 */
	private void onQuickshot() {
    	Thread thread = new Thread(new Runnable() {
		
			@SuppressWarnings("synthetic-access")
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);					
					m_Controller.quickshot(m_ModuleKey, false);
				} catch(Exception e) {
					
				}
			}	
		});
    	
    	IPrintablePanel[] printablePanels = getVisiblePanels();
    	// Only the colour flag varies, and it comes from colorQuickShot.
    	PrintOptions options = new PrintOptions(m_ColorQuickShot, false, false, false);
        m_CubeContainer.onQuickshot(printablePanels, m_CurrentRowCnt, false, false, false, false, options);        
                         
        thread.start();
    } 
	
    /**
     * Builds one panel per position relative to the focus, from -m_Focus up to m_PanelCnt -
     * m_Focus - 1. With the defaults 6 and 16 that is -6 to 9, sixteen panels, and position 0
     * (list index 6) gets the primary colour while the rest get the secondary one. Each panel
     * listens to the controller for slice and mode changes.
     */
    private void createPanels() {
    	Color color = null;
    	int end = m_PanelCnt - m_Focus;
    	for (int i = -1 * m_Focus; i < end; i++) {
    		if (i == 0)
    			color = CubeOrientation.SAGITTAL;
    		else
    			color = CubeOrientation.SECONDARY_SAGITTAL;
    		SectionalPlanPanelReslice panel = new SectionalPlanPanelReslice(m_Orientation, m_CubeContainer, m_ImageController,
    				m_Controller, color, i, m_ModuleKey);
    		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), panel);
    		m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), panel);
    		m_Panels.add(panel);
    	}
    }
    
    /**
     * m_Focus is both this list index and the panel that createPanels gave relative position 0.
     */
    public SectionalPlanPanelReslice getFocusPanel() {
    	return m_Panels.get(m_Focus);
    }
    
    /**
     * Registers every panel, shown or not, as a slice listener on another controller under this
     * view's UI key.
     */
    public void linkSliceChanges(ActionController controller) {
    	for (int i = 0; i < m_Panels.size(); i++) {
    		controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), m_Panels.get(i));
    	}
    }
    
    public void setButtonState(boolean isMaximized) {
    	m_MaximizeButton.setVisible(!isMaximized);
    	m_RestoreButton.setVisible(isMaximized);
    }
    
    // bit 0x400 of the flags marks mirrored cross sections
    public void setMirrorValue(int flags) {
    	// A set bit always re-sends the mirror state to the controller. A clear bit sends only
    	// when the view was mirrored, so an unchanged unmirrored state makes no call.
    	if ((flags & 0x400) == 0x400) {
    		m_MirrorSelected = true;
    		m_MirrorButton.setSelected(true);
    		m_Controller.mirrorView(m_ModuleKey, m_MirrorSelected); 
    	} else if (m_MirrorSelected) {
    		m_MirrorSelected = false;
    		m_MirrorButton.setSelected(false);
    		m_Controller.mirrorView(m_ModuleKey, m_MirrorSelected);
    	}
    }
    
    /**
     * Sets or clears bit 0x400 from the current mirror flag, for example 0x0C01 becomes 0x0801
     * when not mirrored, and 0x0001 becomes 0x0401 when mirrored.
     */
    public int getMirrorValue(int flags) {
    	int result = flags;
    	if (m_MirrorSelected)
    		result |= 0x400;
    	else
    		result &= 0xfbff;
    	return result;
    }
    
    public boolean getFullArcMode() {
    	return m_FullArcSelected;
    }
    
    /**
     * Rebuilds the grid only when the panel count or row count differs, returns whether it did,
     * and stores the row count either way. The shown panels are count consecutive list entries
     * starting offset places before the focus, so offset is the focus panel's cell, and start and
     * end must stay within the created panels.
     */
    public boolean setVisiblePanels(int count, int offset, int rowCnt) {
    	boolean changed = false;
    	if (count != m_PanelCnt || rowCnt != m_CurrentRowCnt) {
    		m_PanelCnt = count;
    		changed = true;
			m_BasePanel.removeAll();	
			// With a non-zero row count, GridLayout ignores the column argument and derives
			// columns from the rows and the number of panels added.
			m_BasePanel.setLayout(new GridLayout(rowCnt, m_PanelCnt));
			int start = m_Focus - offset;
			int end = start + count;
			for (SectionalPlanPanelReslice p : m_Panels) {
				// deselect all panels before selecting the visible ones
				p.setSelected(false, false);
			}
			
			for (int i = start; i < end; i++) {
				SectionalPlanPanelReslice panel = m_Panels.get(i);
				m_BasePanel.add(panel);
				// Each shown panel is selected and handed the current generation state.
				panel.setSelected(true, m_GenerationState);
	    	}    	
			
			// validate lays out the new children right away, after removeAll and add have changed
			// them.
			m_BasePanel.validate();
    	}
    	m_CurrentRowCnt = rowCnt;
    	return changed;
    }
    
    public int getRowCnt() {
    	return m_CurrentRowCnt;
    }
    
    public int getPanelCnt() {
    	return m_PanelCnt;
    }
    
    /**
     * Casts every child of the base panel, which holds because setVisiblePanels adds only slice
     * panels there.
     */
    public IPrintablePanel[] getVisiblePanels() {
    	Component[] comp = m_BasePanel.getComponents();
    	IPrintablePanel[] result = new IPrintablePanel[comp.length];
    	for (int i = 0; i < comp.length; i++) {
    		result[i] = (IPrintablePanel)comp[i];
    	}
    	return result;
    }
	
    public String getModuleKey() {
    	return m_ModuleKey;
    }
	
	
	/**
	 * All slice panels built by createPanels, in relative order, of which only a window is placed
	 * in m_BasePanel.
	 */
	private Vector<SectionalPlanPanelReslice> m_Panels = new Vector<SectionalPlanPanelReslice>();
	JScrollBar m_ScrollBar = null;
	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	private AbstractButton m_MirrorButton;
	private AbstractButton m_FullArcButton;
	private boolean m_MirrorSelected = false;
	private boolean m_FullArcSelected = false;
	JPanel m_BasePanel;
	JPanel m_EastPanel;
	
	protected RxDialog m_ParentWindow;
	GridSelectionDlg m_Dialog;
	/**
	 * List index of the focus panel, also the offset of relative position 0 in createPanels.
	 */
	private int m_Focus = 6;
	/**
	 * Number of panels createPanels builds, and afterwards the number currently shown.
	 */
	private int m_PanelCnt = 16;
	LinkedList<BufferedImage> m_ImageCache = null;
	private CubeOrientation m_Orientation;
	private int m_CurrentRowCnt = 1;
	private ImageController m_ImageController;
	private ActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
    private AbstractUI m_CubeContainer;
	private String m_ModuleKey;
	/**
	 * Current slice rounded to the nearest index, used as the scroll value in normal mode.
	 */
	private int m_CurrentSlice;
	/**
	 * Exact current slice as reported by the slice controller.
	 */
	private double m_CurrentDSlice;
	private int m_SliceCnt;
	/**
	 * Slice spacing in pixels, the controller's distance divided by the pixel size, and in
	 * full-arc mode one scroll step moves by this amount.
	 */
	private double m_SliceDistance;
	/**
	 * Gates slice events and is passed to panels when they are selected.
	 */
	private boolean m_GenerationState = false;
	protected JPanel m_GlassPanel;
	private boolean m_ColorQuickShot = false;
	
	
	/**
     * 
     * {@inheritDoc}
     */
   
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
    	// Generation-state events only record the flag, while full cross-section events sync the
    	// button and flag and rescale the scroll bar.
    	int activityId = event.getID();
    	boolean on = event.on();
		if (activityId == ActionModeChangeEvent.GENERATION_STATE) {
			m_GenerationState = on;
		} else if (activityId == ActionModeChangeEvent.FULL_CROSSEC) {
			m_FullArcButton.setSelected(on); 
    		m_FullArcSelected = on;
    		updatePanel();
		}
    }

    /**
     * 
     * {@inheritDoc}
     */
    
    @SuppressWarnings("synthetic-access")
	@Override
    public void sliceChangePerformed(SliceChangeEvent event) {
    	// Only event types 1, 4 and 29 are handled, and only while the generation state is on.
    	int type = event.getID();
    	if (type == 1 
    			|| type == 4
    			|| type == 29) {
    		if (!m_GenerationState)
    			return;
    		SliceControllerPan source = (SliceControllerPan)event.getSource();
    		boolean needUpdateScrollBar = false;
    		double currentSlice = source.getCurrentSlice(m_ModuleKey);
    		// Rounds half up for non-negative slices, so 7.6 becomes 8 and 7.4 becomes 7.
    		m_CurrentSlice = (int)(currentSlice + 0.5);
    		if (currentSlice != m_CurrentDSlice) {
    			m_CurrentDSlice = currentSlice;
    			needUpdateScrollBar = true;
    		}
    		int cnt = source.getSections().size();
    		if (cnt != m_SliceCnt) {
    			m_SliceCnt = cnt;
    			needUpdateScrollBar = true;
    		}
    		double dist = source.getDistance(m_ModuleKey) / source.getPixelSize();
    		if (dist != m_SliceDistance) {
    			m_SliceDistance = dist;
    			needUpdateScrollBar = true;
    		}
    		// Rebuilding only when position, section count or spacing changed leaves the bar alone
    		// for events that carry no new values.
    		if (needUpdateScrollBar)
    			updatePanel();
    	}
    
    }
    
    public void updatePanel() {
		// The listener is detached during setValues so that updating the bar does not fire an
		// adjustment that would send a slice change back to the controller.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		int min = 0;
		int max = m_SliceCnt - 1;
		int val = m_CurrentSlice;
		// Normal mode has range 0 to slice count minus 1, the knob at the rounded slice, and a
		// block step of the distance rounded to an integer.
		int extent = (int)(m_SliceDistance + 0.5);
        if (m_FullArcSelected) {		    			
			// Example with 101 slices, distance 2.5 and slice 7: val = 2, max = 100 / 2.5 = 40,
			// toStart = 2, toEnd = (int)(93 / 2.5) = 37. Since 39 is less than 40, max becomes 39,
			// and the listener then maps 39 to 39 * 2.5 + 2.0 = 99.5, still within slice 100,
			// where 40 would give 102.
			val = (int)(m_CurrentDSlice / m_SliceDistance);
			max = (int)(max / m_SliceDistance);
			int toStart = (int)(m_CurrentSlice / m_SliceDistance);
			int toEnd = (int)((m_SliceCnt - 1 - m_CurrentSlice) / m_SliceDistance);
			if (toStart + toEnd < max)
				max = toStart + toEnd;		    			
		}
		// The extent is 0, so the knob can reach max itself.
		m_ScrollBar.setValues(val, 0, min, max);
		m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : extent);
		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
    }

}
