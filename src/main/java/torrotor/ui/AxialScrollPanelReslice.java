/*
 * Shows one axial plan slice view with an east strip that holds a quickshot button and a vertical
 * slice scroll bar. Scroll bar moves are sent to the ActionController as slice changes. Slice
 * events from a SliceControllerReslice come back and reset the scroll bar's value and range
 * through updatePanel, which first detaches the adjustment listener so its own update is not sent
 * out as a new slice change. The range choice depends on the rotated sections held from the last
 * event, which checkSwapState inspects. The panel, a SliceEditor and the axial panel are all
 * registered as listeners under the module's UI key.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.SliceEditor;
import torrotor.res.ResImg3D;

public class AxialScrollPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener
{
	private AxialPlanPanel m_AxialPanel;

	JScrollBar m_ScrollBar = null;
	private JButton m_GridButton, m_QuickshotButton, m_MaximizeButton, m_RestoreButton;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;

	private int m_Focus = 1;
	private int m_PanelCnt = 1;

	LinkedList<BufferedImage> m_ImageCache = null;

	private CubeOrientation m_Orientation;

	private int m_CurrentRowCnt = 0;
	private ImageController m_ImageController;
	private ActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
	private AbstractUI m_CubeContainer;
	private String m_ModuleKey;

	/**
	 * Last slice read from the controller during a slice event; getSlice returns it.
	 */
	private int m_CurrentSlice;
	protected boolean m_GenerationState=false;
	protected JPanel m_GlassPanel;
	protected Window m_ParentWindow;
	/**
	 * Filled by slice events; updatePanel reads it through checkSwapState, so it must be set and
	 * non-empty before updatePanel runs.
	 */
	protected ArrayList<Vec3[]> m_RotSections;
	private boolean m_ColorQuickShot=false;

	public AxialScrollPanelReslice(CubeOrientation orientation, AbstractUI cubeContainer,
			ImageController imgController, 
			ActionController controller, String moduleKey, Window parentWindow)
	{
		m_Orientation = orientation;
		m_ImageController = imgController;
		m_CubeContainer = cubeContainer;
		m_Controller = controller;
		m_ModuleKey=moduleKey;
		
		// Listeners are registered under the UI key derived from the module key, while slice
		// changes are sent with the raw module key.
		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
		m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
		
		// The cast assumes the frame's glass pane is a JPanel; the grid button shows it and
		// removeGlassPanel hides it.
		m_GlassPanel=(JPanel)m_CubeContainer.getMainFrame().getGlassPane();

		m_ParentWindow=parentWindow;

		createGUI();
		
		addMouseListener(new MouseAdapter() 
		{
			public void mouseExited(MouseEvent e) 
			{
				// Leaving the panel clears any highlight by sending index -1.
				m_Controller.setHighlightedIndex(-1, m_ModuleKey);
			}
		}
		);
	}

	private void createGUI()
	{ 
		m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		// A block increment of 1 makes track clicks step one slice at a time.
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
		m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
		m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		m_AdjustmentListener=new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent arg0)
			{
				int value=arg0.getValue();
				// getValueIsAdjusting is passed along, so listeners can tell a drag in progress
				// from the final value.
				m_Controller.sliceChange(m_ModuleKey, value, m_ScrollBar.getValueIsAdjusting());
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		SliceEditor editor = new SliceEditor(m_Controller, m_ModuleKey);
		// The editor gets slice events only; no reference to it is kept here.
		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), editor);

		m_GridButton=UITools.createButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
			}
		}, 
		ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"), 
		ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), 
		ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), 
		ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_QuickshotButton=UITools.createButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent event)
			{
				onQuickshot();
			}
		},
		ResImg.loadIcon("i_snapshot_shadow_16.png"), 
		ResImg.loadIcon("i_snapshot_16_h.png"), 
		ResImg.loadIcon("i_snapshot_16_s.png"), ResImg3D.TIP_QUICKSHOT, true);
		
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_QuickshotButton.setOpaque(false);

		m_MaximizeButton=UITools.createButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Maximize and restore swap which of the two buttons is visible; setButtonState
				// does the same from outside.
				m_Controller.maximize(true, Constant3D.getUIKey(m_ModuleKey));
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		}, 
		ResImg.loadIcon("i_image_maximize_black_16.png"), 
		ResImg.loadIcon("i_image_maximize_black_16_h.png"), 
		ResImg.loadIcon("i_image_maximize_black_16_s.png"), 
		ResImg.TIP_IMAGE_MAXIMIZE, true);

		m_RestoreButton=UITools.createButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent event)
			{
				m_Controller.maximize(false, Constant3D.getUIKey(m_ModuleKey));
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		}, 
		ResImg.loadIcon("i_image_restore_black_16.png"), 
		ResImg.loadIcon("i_image_restore_black_16_h.png"), 
		ResImg.loadIcon("i_image_restore_black_16_s.png"), 
		ResImg.TIP_IMAGE_RESTORE, true);

		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);

		m_EastPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel toolsPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		toolsPanel.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(0.5f);
		toolsPanel.add(Box.createVerticalStrut(4));
		toolsPanel.add(m_ScrollBar);
		m_EastPanel.add(toolsPanel);
		m_EastPanel.add(Box.createHorizontalStrut(1));
		
		m_GridButton.setAlignmentX(0.5f);
		m_MaximizeButton.setAlignmentX(0.5f);

		m_AxialPanel = new AxialPlanPanel(m_Orientation, m_CubeContainer, m_ImageController, m_Controller,
				0, m_ModuleKey, CubeOrientation.AXIAL);
		m_AxialPanel.setSelected(true, false);
		
		AbstractSlicePanel allSlicePanels[] = new AbstractSlicePanel[]{ m_AxialPanel};
		// The painter wraps an array holding only the axial panel.
		SlicePanelPainter slicePanelPainter = new SlicePanelPainter(allSlicePanels);
		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), m_AxialPanel);
		m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), m_AxialPanel);

		setLayout(new BorderLayout());
		add(slicePanelPainter, BorderLayout.CENTER);
		add(m_EastPanel, BorderLayout.EAST);
		
		toolsPanel.setOpaque(false);
		m_EastPanel.setOpaque(false);

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent ce)
			{
				// Every resize is reported to the controller under the UI key.
				m_Controller.panelResized(Constant3D.getUIKey(m_ModuleKey));
			}
		});
	}
	
	public void removeGlassPanel(){
		m_GlassPanel.setVisible(false);
	}
	
	public void colorQuickShot(boolean colorQuickShot){
		m_ColorQuickShot=colorQuickShot;
	}
	
	private void onQuickshot()
	{
		// The worker thread is created first but started only after the container's quickshot call
		// returns. It sends quickshot true, waits 200 ms, then sends false. Any exception,
		// including an interrupt, is dropped, so the false call may not happen.
		Thread thread=new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e)
				{
					// ignore
				}
			}
		});
		IPrintablePanel[] panels=getVisiblePanels();
		// The first flag is the value set by colorQuickShot.
		PrintOptions options=new PrintOptions(m_ColorQuickShot, false, false, false);
		m_CubeContainer.onQuickshot(panels, 1, false, false, false, false, options);
		thread.start();
	}

	public void setButtonState(boolean bState)
	{
		// true means maximized, so the restore button is shown.
		m_MaximizeButton.setVisible(!bState);
		m_RestoreButton.setVisible(bState);
	}

	public IPrintablePanel[] getVisiblePanels()
	{
		return new IPrintablePanel[] { m_AxialPanel};
	}

	public int getSlice()
	{
		return m_CurrentSlice;
	}
	
	public String getModuleKey(){
		return m_ModuleKey;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id=event.getID();
		boolean value=event.on();
		
		if (id==ActionModeChangeEvent.GENERATION_STATE)
		{
			m_GenerationState=value;
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id=event.getID();
		boolean state=event.getChangeState();
		
		// Events 17, 18 and 19 always refresh the scroll bar. Event 2 refreshes it only when its
		// change state is false, its key is this module's, and the slice differs from the scroll
		// bar value.
		if (id==17||id==18||id==19)
		{
			SliceControllerReslice sc=(SliceControllerReslice)event.getSource();
			// The event source must be a SliceControllerReslice, or the cast throws
			// ClassCastException; the slice is truncated to int.
			m_CurrentSlice=(int)sc.getCurrentSlice(m_ModuleKey);
			m_RotSections=sc.getRotatedSections(true);
			updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
		} else if (id==2)
		{
			String key = event.getKey();
			if(!state&&key.equals(m_ModuleKey))
			{
				SliceControllerReslice sc=(SliceControllerReslice)event.getSource();
				m_CurrentSlice=(int)sc.getCurrentSlice(m_ModuleKey);
				m_RotSections=sc.getRotatedSections(true);
				if (m_CurrentSlice!=m_ScrollBar.getValue()) updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
			}
		}
	}

	/**
	 * setValues uses an extent of 0. In the swapped case the range is 0 to the cube's X size (e.g.
	 * slice 300 with X size 512 gives 0 to 512); otherwise it is the controller's data range.
	 */
	public void updatePanel(int slice, int rangeMin, int rangeMax)
	{
		boolean bSwap = checkSwapState();
		// Detaching the listener keeps setValues from firing sliceChange back to the controller.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		if(bSwap)
			m_ScrollBar.setValues(slice, 0, 0, m_Orientation.getSize(CubeOrientation.DIR_X));
		else
			m_ScrollBar.setValues(slice, 0, rangeMin, rangeMax);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
	
	private boolean checkSwapState()
	{
		// Uses the middle section; its points 0, 1 and 2 give the origin and the two in-plane edge
		// directions, which are scaled to unit length.
		Vec3[] actRotSection=m_RotSections.get(m_RotSections.size()/2);
		
		Vec3 origin=actRotSection[0];
		Vec3 vecU=actRotSection[1].sub(origin);
		vecU=vecU.scale(1.0/vecU.len());
		Vec3 vecV=actRotSection[2].sub(origin);
		vecV=vecV.scale(1.0/vecV.len());
		
		// The orientation turns the two unit directions into labels: index 0 is for width (U) and
		// index 1 for height (V).
		String[] labels = m_Orientation.getLabels(vecU, vecV);
		String lU=labels[0];
		String lV=labels[1];
		
		// Left/right width label or missing height label: use the swapped range
		if(lU!=null) {
			if(lU.equals("R")||lU.equals("L"))
				return true;
			if(lV==null)
				return true;
		}
		
		// A null width label, or a width label other than R or L with a height label present,
		// keeps the data range.
		return false;
	}
	
	public void mirrorWidthDir(boolean mirror){
		// Only the axial panel is mirrored; the scroll bar range is not changed.
		m_AxialPanel.mirrorWidthDir(mirror);
	}
}
