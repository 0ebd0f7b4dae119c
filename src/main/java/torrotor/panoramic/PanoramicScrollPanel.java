/*
 * Shows a scrollable grid of panoramic slice panels together with an east-side control column
 * holding a slice scroll bar, maximize/restore, quickshot and grid-settings buttons. The
 * constructor builds a fixed list of sixteen panels whose positions run from -m_Focus upward.
 * setVisiblePanels then places a contiguous window of that list into m_BasePanel's GridLayout, and
 * setGridSize works out that window from the chosen column and row counts. Scroll bar and
 * mouse-wheel moves are debounced through a one-shot Swing Timer before they reach the
 * ActionController. Controller events arrive through sliceChangePerformed and
 * actionModeChangePerformed, which write back into the scroll bar and the grid.
 */
package torrotor.panoramic;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PanoramicPlanPanel;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanelPainter;

import ralradex.types.CLocalSettings;

/**
 * PanelContainer for panoramic views.
 */
public class PanoramicScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
	/**
	 * Every panel created by createPanels, in position order; list index equals position plus
	 * m_Focus.
	 */
	protected Vector<PanoramicPanel> m_Panels = new Vector<PanoramicPanel>();
	JScrollBar m_ScrollBar = null;
	protected JButton m_GridButton;
	protected JButton m_QuickshotButton;
	protected JButton m_MaximizeButton;
	protected JButton m_RestoreButton;
	protected JPanel m_BasePanel;
	JPanel m_EastPanel;
	JPanel m_InnerEast;
	GridSelectionDlg m_Dialog;
	PanoramaSliceEditor m_sliceEditor;
	/**
	 * List index of the position-0 panel; createPanels, setVisiblePanels and the focus-image
	 * getters all depend on this offset.
	 */
	protected int m_Focus = 6;
	/**
	 * Number of panels currently in the grid; it starts at 16, so the first setVisiblePanels(1, 0,
	 * 1) call from createGUI always sees a change.
	 */
	protected int m_PanelCnt =  16;
	LinkedList<BufferedImage> m_ImageCache = null;
	
	protected CubeOrientation m_Orientation;
	
	/**
	 * Starts at 0 so the first layout is never skipped; setVisiblePanels updates it even when
	 * nothing else changes.
	 */
	protected int m_CurrentRowCnt = 0;
	
	protected ActionController m_Controller;
	protected ImageController m_ImageController;
	protected AdjustmentListener m_AdjustmentListener;
	protected AbstractUI m_CubeContainer;
	
	protected String m_ModuleKey = new String(); 
	protected int m_CurrentSlice;
	
	/**
	 * Last GENERATION_STATE value from the controller, handed to each panel that setVisiblePanels
	 * makes visible.
	 */
	protected boolean m_GenerationState = false;
	
	AWTEventListener m_EventListener;
	
	/**
	 * 
	 * @param imageController
	 * @param cont
	 * @param controller
	 * @param moduleKey
	 */
	public PanoramicScrollPanel(ImageController imageController, AbstractUI cont, ActionController controller, String moduleKey)
	{
		// Set before createPanels, which passes this orientation to every panel it builds.
		m_Orientation = imageController.getPanoramicOrientations()[0];
		
		m_CubeContainer = cont;
		m_ImageController = imageController;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		// Both listeners are keyed by the container's UI key, not by m_ModuleKey.
		m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), this);
		m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), this);
		
		// Must exist before createGUI, whose setVisiblePanels call clears and fills it;
		// createPanels must also run first so that m_Panels holds the panels the grid takes.
		m_VisiblePanels = new ArrayList<Integer>();
		createPanels();
		createGUI();
		
	    this.addMouseListener(new MouseAdapter() 
	    {
	        public void mouseExited(MouseEvent event) 
	        {
	        	// Mouse leaves the panel -> remove highlight
	        	 m_Controller.setHighlightedIndex(-1, m_ModuleKey);;
	        }
	    });
	}
	
	/**
	 * Creates the GUI for the scroll slider, grid button etc. right of the slice display.
	 */
	protected void createGUI()
	{
		setBackground(Color.BLACK);
		
		m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", true);
		m_ScrollBar.setBackground(Color.BLACK);
		
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));
		
		// Debounce for slice changes: each scroll bar adjustment or wheel step restarts this
		// one-shot timer, so the controller only hears about the slice once input pauses.
		// sliceChangePerformed later changes the delay to 100 or 300 ms.
		m_ScrollBarTimer = new Timer(500, new ActionListener() 
		{
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				int slice = m_ScrollBar.getValue();
				// While the thumb is being dragged, a value equal to the last sent slice is not
				// resent; once dragging ends the slice is always sent, so the controller gets a
				// final non-adjusting update.
				if (!m_ScrollBarAdjusting || m_CurrentSlice != slice)
				{
					m_CurrentSlice = slice;
					m_Controller.sliceChange(m_ModuleKey, slice, m_ScrollBarAdjusting);
				}
			}
		});
		m_ScrollBarTimer.setRepeats(false);
		
		m_AdjustmentListener = new AdjustmentListener() 
		{
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) 
			{
				// Records the drag state for the timer callback to use.
				m_ScrollBarAdjusting = m_ScrollBar.getValueIsAdjusting();
				m_ScrollBarTimer.restart();
			}
		};
		
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		MouseWheelListener mouseWheelListener = new MouseWheelListener() 
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) 
			{
				int slice = m_ScrollBar.getValue();
				// Wheel rotation down (positive) moves to a lower slice and rotation up to a
				// higher one, one step per event whatever the rotation amount.
				if (e.getWheelRotation() > 0)
					slice--;
				if (e.getWheelRotation() < 0)
					slice++;
				// With the zero extent set by updatePanel, the minimum-to-maximum range checked
				// here matches the values setValue accepts, so out-of-range steps are dropped
				// rather than clamped.
				if (slice >= m_ScrollBar.getMinimum() && slice <= m_ScrollBar.getMaximum())
				{
					// The adjustment listener is detached so setValue does not overwrite
					// m_ScrollBarAdjusting; the timer is restarted directly instead.
					m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
					m_ScrollBar.setValue(slice);
					m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
					
					m_ScrollBarTimer.restart();
				}
				
			}
		};
		m_ScrollBar.addMouseWheelListener(mouseWheelListener);
		
		m_sliceEditor = new PanoramaSliceEditor(m_Controller, m_ModuleKey);
				
		m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, m_sliceEditor.getPanel(), 3,4,16);
		m_GridButton = UITools.createButton(new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				
				// The editor is refreshed from the controller's current thickness, distance and
				// button state each time before the dialog is shown.
				m_sliceEditor.updateThicknessSlider((m_Controller.getThickness(m_ModuleKey)));
					m_sliceEditor.updateDistanceSlider(m_Controller.getDistance(m_ModuleKey));
				
				
				m_sliceEditor.updateButtons();
				
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
				// Turns on the global click watcher (m_EventListener), which closes the dialog on
				// an outside click.
				setGlassPanelVisible(true);
			}
		}, ResImg.loadIcon("i_properties_white_20.png"), ResImg.loadIcon("i_properties_white_20_h.png"), ResImg.loadIcon("i_properties_white_20_s.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		m_GridButton.setBackground(Color.BLACK);
		m_GridButton.setOpaque(false);
		m_Dialog.setLocationRelativeTo(m_GridButton);
		
		m_QuickshotButton = UITools.createButton(new AbstractAction() 
		{
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				onQuickshot();
			}
		}, ResImg.loadIcon("i_snapshot_white_20.png"), ResImg.loadIcon("i_snapshot_white_20_h.png"), ResImg.loadIcon("i_snapshot_white_20_s.png"), ResImg3D.TIP_QUICKSHOT, true);
		m_QuickshotButton.setOpaque(false);
		m_QuickshotButton.setBackground(Color.BLACK);
		
		m_QuickshotButton.setOpaque(false);
		
		m_MaximizeButton = UITools.createButton(new AbstractAction()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// Maximize is keyed by the module key, while restore below uses the container's UI
				// key.
				m_Controller.maximize(true, m_ModuleKey);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		}, ResImg.loadIcon("i_maximize_white_20.png"), ResImg.loadIcon("i_maximize_white_20_h.png"), ResImg.loadIcon("i_maximize_white_20_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);
		
		m_RestoreButton = UITools.createButton(new AbstractAction()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.maximize(false, m_CubeContainer.getUIKey());
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		}, ResImg.loadIcon("i_restore_white_20.png"), ResImg.loadIcon("i_restore_white_20_h.png"), ResImg.loadIcon("i_restore_white_20_s.png"), ResImg.TIP_IMAGE_RESTORE, true);
		
		m_MaximizeButton.setBackground(Color.BLACK);
		m_MaximizeButton.setOpaque(false);
		m_RestoreButton.setBackground(Color.BLACK);
		m_RestoreButton.setOpaque(false);
		m_RestoreButton.setVisible(false);
		
		m_InnerEast = PanelFactory.createEmptyPanel(1);
		m_InnerEast.setBackground(Color.BLACK);
		
		m_InnerEast.add(Box.createVerticalStrut(16));
        m_InnerEast.add(m_MaximizeButton);
        m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_InnerEast.add(m_RestoreButton);
        m_RestoreButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_InnerEast.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_InnerEast.add(m_GridButton);
		m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		m_InnerEast.add(Box.createVerticalStrut(4));
		m_InnerEast.add(m_ScrollBar);
		m_InnerEast.add(Box.createVerticalStrut(16));
		m_InnerEast.setOpaque(false);
		
		m_EastPanel = PanelFactory.createEmptyPanel(0);
		m_EastPanel.setBackground(Color.BLACK);
		m_EastPanel.add(m_InnerEast);
		m_EastPanel.add(Box.createHorizontalStrut(1));
		m_EastPanel.setOpaque(false);
		// The east control column starts hidden and is not added to this panel's layout; it is
		// passed to UITools.initScrollerPanel and resized again on each componentResized.
		m_EastPanel.setVisible(false);
		
		
		m_BasePanel = new JPanel();
		m_BasePanel.setBackground(Color.BLACK);
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		
		// Starts with a single panel (the focus panel) on one row.
		this.setVisiblePanels(1, 0, 1); 
		

		setLayout(new BorderLayout());
		this.add(m_BasePanel, BorderLayout.CENTER);
		
		// Fixed 25-pixel black strip that reserves the east edge of the BorderLayout.
		JPanel p_tmp = PanelFactory.createEmptyPanel(1);
		p_tmp.setBackground(Color.BLACK);
		p_tmp.setMaximumSize(new Dimension(25,9999));
		p_tmp.setPreferredSize(new Dimension(25,9999));
		this.add(p_tmp, BorderLayout.EAST);
		
		UITools.initScrollerPanel(this, m_CubeContainer.getMainFrame(), m_EastPanel, 0);
		
		this.addComponentListener(new ComponentAdapter() 
		{
            public void componentResized(ComponentEvent e) 
            {
            	UITools.resizeScrollerPanel(PanoramicScrollPanel.this, m_CubeContainer.getMainFrame(), m_EastPanel, 0);
            	m_ScrollBar.revalidate();
            	// Also tells the controller that this container was resized.
            	m_Controller.panelResized(m_CubeContainer.getUIKey());
            }
		});
		
		// Listener registered with the Toolkit only while the grid dialog is open. Any click
		// outside both the dialog and the grid button, or any click once the grid button is no
		// longer on screen, disposes the dialog and unregisters this listener.
		m_EventListener = new AWTEventListener() 
		{
			@Override
			public void eventDispatched(AWTEvent e) 
			{
				if (e instanceof MouseEvent)
				{
					MouseEvent evt = (MouseEvent) e;
					if (evt.getID() == MouseEvent.MOUSE_CLICKED)
					{
						if (m_Dialog != null && m_Dialog.isShowing() && m_GridButton.isShowing())
						{
							Point dialogLoc = m_Dialog.getLocationOnScreen();
							Point l_i3DBLoc = m_GridButton.getLocationOnScreen();
							Rectangle dialogBounds = new Rectangle(dialogLoc.x, dialogLoc.y, m_Dialog.getWidth(), m_Dialog.getHeight());
							Rectangle i3DBBounds = new Rectangle(l_i3DBLoc.x, l_i3DBLoc.y, m_GridButton.getWidth(), m_GridButton.getHeight());
							Point clickLoc = evt.getLocationOnScreen();
							if (!dialogBounds.contains(clickLoc) && !i3DBBounds.contains(clickLoc))
							{								
								m_Dialog.dispose();
								setGlassPanelVisible(false);
							}
						}
						else if (!m_GridButton.isShowing()) 
						{
							m_Dialog.dispose();
							setGlassPanelVisible(false);
						}
					}				
				}
			}
		};
	}
	
	public void setScrollBarVisible(boolean state)
	{
		m_InnerEast.setVisible(state);
	}
	
	public void setGlassPanelVisible(boolean state)
	{
		// While the dialog is open, the container's object browser keys are disabled; closing
		// restores them.
		if (state)
		{
			Toolkit.getDefaultToolkit().addAWTEventListener(m_EventListener, 0x0000000000000038L); //0x0000000000000038L = key, mouse and mouse motion events 
			// disable buttons
			m_CubeContainer.setObjectBrowserKeysEnabled(false);
		}
		else
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(m_EventListener);
			m_CubeContainer.setObjectBrowserKeysEnabled(true);
		}
	}
	
	@Override
	public void setGridSize(int colCnt, int rowCnt)
	{
		// The grid dialog is closed and the global click watcher removed before any layout change,
		// even when colCnt is not positive.
		m_GridButton.setSelected(false);
		m_Dialog.dispose();
		setGlassPanelVisible(false);
		if (colCnt > 0 ){
			int row_factor=0;
			// Picks the row that holds the focus panel: the lower middle row for an even count,
			// the middle row for an odd one. Integer division handles the odd case, e.g. 3 rows
			// gives 1, and 4 rows gives 4/2-1 = 1.
			if (rowCnt % 2 == 0){ //even
				row_factor=(int)( (1.0 * rowCnt / 2.0))-1;
			} else {
				row_factor=(int)( (1.0 * rowCnt / 2.0));
			}
			// index of the focus panel within the visible grid
			int focus = row_factor*colCnt + (int)( (1.0 * colCnt / 2.0));
			
			boolean sthChanged = setVisiblePanels (colCnt * rowCnt, focus, rowCnt);
			// Do global update
	        if (sthChanged){
	        	// The controller is notified only when the panel count or row count actually
	        	// changed.
	        	m_Controller.gridSizeChanged(colCnt*rowCnt, rowCnt, focus, sthChanged, m_ModuleKey);
				// changing gridsize -> autofocus mode is forced to OFF from Panoramic Autofocus
				if (m_Controller.getPanoramicAutofocus(m_ModuleKey) && (colCnt > 1 || rowCnt > 1))
					m_Controller.setPanoramicAutofocusMode(m_CubeContainer.getUIKey(), false);
	        }
		}
	}
	
	private void onQuickshot()
	{
		// Thread built here but started only after the container has taken the snapshot. It raises
		// the controller's quickshot flag, waits 200 ms and clears it again.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				}
				catch (Exception e)
				{
					
				}
			}
		});
	
		IPrintablePanel[] panels = getVisiblePanels();
		boolean printPatient = false;
		
		// The patient-name option defaults to printed (1) when unset; the other three default to
		// not printed (0).
		boolean printPatName = CLocalSettings.getIntVal(530, 1) == 1;
		boolean printPatMeta = CLocalSettings.getIntVal(531, 0) == 1;
		boolean printInfos = CLocalSettings.getIntVal(533, 0) == 1;
		boolean printMeta = CLocalSettings.getIntVal(534, 0) == 1;
		
		PrintOptions printopt = new PrintOptions(printPatName, printPatMeta, printInfos, printMeta);
		
		// Panels are passed in grid order, and the row count lets the container rebuild the grid.
		m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, true, printPatient, false, false, printopt);
		
		t.start();
	}
	protected void createPanels()
	{
		//Create 16 Panels
		if (m_ModuleKey.equals("PP"))
		{
			// Builds sixteen panels with positions -m_Focus to 15-m_Focus, e.g. -6 to 9. Only
			// position 0 gets the primary select colour and so marks the focus panel, which ends
			// up at list index m_Focus.
			for (int i=(-1*m_Focus);i<(16-m_Focus);i++)
			{			
				Color selectColor = null;
				if (i == 0)
				{
					selectColor = CubeOrientation.PANORAMA;
				}
				else
				{
					selectColor = CubeOrientation.SECONDARY_PANORAMA;
				}
				Color panelColor = CubeOrientation.PANORAMA;
				
				PanoramicPanel p = new PanoramicPanel(m_Orientation, m_CubeContainer, m_Controller, m_ImageController, selectColor, panelColor, i, m_ModuleKey);
				
				AbstractSlicePanel[] panels = new AbstractSlicePanel[1];
				panels[0] = p;
				// The painter is not stored here; setVisiblePanels later adds whatever
				// p.getSlicePanelPainter() returns to the grid.
				new SlicePanelPainter(panels);
				
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);
				m_Panels.add(p);
				
			}
		}
		else
		{
			// Same construction as the "PP" branch, except that every other module key gets
			// PanoramicPlanPanel instances.
			for (int i=(-1*m_Focus);i<(16-m_Focus);i++)
			{			
				Color selectColor = null;
				if (i == 0)
				{
					selectColor = CubeOrientation.PANORAMA;
				}
				else
				{
					selectColor = CubeOrientation.SECONDARY_PANORAMA;
				}
				Color panelColor = CubeOrientation.PANORAMA;
				
				PanoramicPlanPanel p = new PanoramicPlanPanel(m_ImageController, m_Orientation, m_CubeContainer, m_Controller, selectColor, panelColor, i, m_ModuleKey);
				
				AbstractSlicePanel[] panels = new AbstractSlicePanel[1];
				panels[0] = p;
				new SlicePanelPainter(panels);
				
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);
				m_Panels.add(p);
				
			}
			
			
		}

	}
	
	public void linkSliceChanges(ActionController controller)
	{
		// Registers every panel, visible or not, on the given controller.
		for (int i = 0; i < m_Panels.size(); i++)
			controller.addSliceChangeListener(m_CubeContainer.getUIKey(), m_Panels.get(i));
	}
	
	/**
	 * visibility of the maximize button is toggled here
	 * @param status
	 */
	public void setMaximizeButtonState(boolean status)
	{
		m_MaximizeButton.setVisible(!status);
		m_RestoreButton.setVisible(status);
	}
	
	/*
	 * return a list of Integers describing the
	 * positions of the currently visible panels.
	 * 
	 * @return ArrayList<Integer>
	 * 
	 */
	public ArrayList<Integer> getVisiblePanelPositions()
	{
		// Translates list indices into panel positions, e.g. for a 1x1 grid this yields [0].
		ArrayList<Integer> list = new ArrayList<Integer>(m_VisiblePanels.size());
		for (Integer panel: m_VisiblePanels)
		{
			list.add(m_Panels.get(panel).getPosition());
			System.out.println ("getVisiblePanelIds add: id:" + m_Panels.get(panel).getPosition());
		}
		return list;
	}
	
	
	// focus: index of the focus panel within the visible grid
	public boolean setVisiblePanels(int panels, int focus, int rows)
	{
		boolean sthChanged = false;
		// Relayout happens only when the panel count or the row count differs; a call that changes
		// only the focus index with the same counts leaves the grid untouched.
		if (panels != m_PanelCnt || rows != m_CurrentRowCnt)
		{
			m_PanelCnt = panels;
			sthChanged = true;
			m_VisiblePanels.clear();
			m_BasePanel.removeAll();
			// Because rows is non-zero, GridLayout derives the column count from rows and the
			// number of added components, so passing m_PanelCnt as columns does not force that
			// many columns.
			m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
			// Window of list indices to show, chosen so that list index m_Focus lands at grid cell
			// focus. Example: 12 panels with focus 4 gives indices 2 to 13 (positions -4 to 7); 16
			// panels with focus 6 gives indices 0 to 15.
			int l_MinPanelIndex = m_Focus - focus;
			int l_MaxPanelIndex = l_MinPanelIndex + panels;
			// set all panels to inactive
			for (PanoramicPanel p : m_Panels)
				p.setSelected(false, false);
			
			for (int i = l_MinPanelIndex; i < l_MaxPanelIndex; i++)
			{
				// skip indices outside the panel list
				if (i < 0 || i >= m_Panels.size())
					continue;
				
				PanoramicPanel p = m_Panels.get(i);
				
				m_BasePanel.add(p.getSlicePanelPainter());
				p.setSelected(true, m_GenerationState);
				// m_VisiblePanels keeps the list indices in grid order, which all the
				// visible-panel getters follow.
				m_VisiblePanels.add(i);
			}
				
			
			//try to force an update
			m_BasePanel.validate();
		}
		m_CurrentRowCnt = rows;
		return sthChanged;
	}
	
	public int getRowCnt()
	{
		return m_CurrentRowCnt;
	}
	
	public int getPanelCnt()
	{
		return m_PanelCnt;
	}
	
	public IPrintablePanel[] getVisiblePanels()
	{
		IPrintablePanel[] panels = new IPrintablePanel[m_VisiblePanels.size()];
		int cnt = 0;
		
		
		for (int panel: m_VisiblePanels)
		{
			panels[cnt++] = m_Panels.get(panel);
		}
		
		return panels;
	}
	
	public int getSlice()
	{
		return m_CurrentSlice;
	}
	
	public String getModuleKey()
	{
		return m_ModuleKey;
	}
	
	public boolean regenInProgress()
	{
		// Reads the position-0 panel directly by index, whatever the current grid shows.
		return m_Panels.get(m_Focus).regenInProgress;
	}
	
	public BufferedImage getFullSizeImage()
	{
		return m_Panels.get(m_Focus).getFullSizeImage();
	}
	
	public BufferedImage getFullSizeFastImage()
	{
		return m_Panels.get(m_Focus).getFullSizeFastImage();		
	}
	
	public void actionModeChangePerformed(ActionModeChangeEvent evt) 
	{
		int mode = evt.getID();
		boolean state = evt.on();
		
		// A GENERATION_STATE change only updates the flag; it is applied to panels the next time
		// setVisiblePanels makes them visible.
		if (mode == ActionModeChangeEvent.GENERATION_STATE)
		{
			m_GenerationState = state;
		}
		else if (mode == ActionModeChangeEvent.GRID_TO_SINGLE)
		{
			String modKey = evt.getModuleKey();
			if (m_ModuleKey.equals(modKey))
			{
				// reset grid size
				setGridSize(1, 1);
			}
		}
		// Checked independently of the branches above. The event object must be an int array of
		// {columns, rows}.
		if (mode == ActionModeChangeEvent.CHANGE_GRID_SIZE && evt.getModuleKey().equals(m_ModuleKey))
		{
			int[] gridSize = (int[]) evt.getObject();
			setGridSize(gridSize[0], gridSize[1]);
		}
	}
	
	public void sliceChangePerformed(SliceChangeEvent evt) 
	{
		int id = evt.getID();
				
		if (id == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE || id == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE || id == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE)
		{
			// The event source is always cast to SliceControllerPan, so these IDs must come from
			// that controller.
			SliceControllerPan ctrl = (SliceControllerPan) evt.getSource();
			m_CurrentSlice = ctrl.getCurrentPanoramic();
			updatePanel(m_CurrentSlice, ctrl.getSplineCount());
		}
		else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED || id == SliceChangeEvent.CUBE_CHANGED)
		{
			SliceControllerPan ctrl = (SliceControllerPan) evt.getSource();
			m_CurrentSlice = ctrl.getCurrentPanoramic();
			// For cube changes, the scroll bar is only rewritten when the current panoramic
			// differs from its value.
			if (m_CurrentSlice != m_ScrollBar.getValue())
				updatePanel(m_CurrentSlice, ctrl.getSplineCount());
		}
		
		if (id == SliceChangeEvent.PANORAMIC_TYPE_CHANGE)
		{
			SliceControllerPan ctrl = (SliceControllerPan) evt.getSource();
			
			// Shorter debounce (100 ms) only when nothing is rendered and a single panel is shown;
			// any other combination uses 300 ms.
			if (ctrl.getRendMode(m_ModuleKey) == RenderMode.REND_NOREND && getPanelCnt() == 1)
				m_ScrollBarTimer.setDelay(100);
			else
				m_ScrollBarTimer.setDelay(300);
		}
	}
	
	private Timer m_ScrollBarTimer;
	
	private boolean m_ScrollBarAdjusting = false;

	public void updatePanel(int slice, int sliceCount)
	{
		// The listener is detached so this programmatic update does not restart the timer and echo
		// the slice back to the controller.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		// Sets value slice, extent 0, minimum 0, maximum sliceCount, so both 0 and sliceCount
		// itself can be selected.
		m_ScrollBar.setValues(slice, 0, 0, sliceCount);
		m_ScrollBar.setUnitIncrement(1);
	
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
	private ArrayList<Integer> m_VisiblePanels;
	
	/**
	 * Linear search of the visible panels only, returning the first whose title equals title
	 * exactly, or null. A null title throws NullPointerException from compareTo.
	 */
	public PanoramicPanel getPanelWithTitle(String title){
		PanoramicPanel tmp;
		for (int panel: m_VisiblePanels)
		{
			tmp= m_Panels.get(panel);
			System.out.println("getPanelWithTitle: p.getPanelTitle():" +tmp.getPanelTitle()+ "  title: "+title);
			if (title.compareTo(tmp.getPanelTitle())==0){
				return tmp;
			}
		}
		System.out.println("getPanelWithTitle not found");
		return null;
	}
	
	/**
	 * Returns the visible panel at the given position,
	 * or null if no visible panel has it.
	 * @param id
	 */
	public PanoramicPanel getVisiblePanelById(int id){

		for (int panel: m_VisiblePanels)
		{
			if (m_Panels.get(panel).getPosition()==id){
				return m_Panels.get(panel);
			}
		}
		return null;
	}
	
	public PanoramicPanel getFocusPanel()
	{
		PanoramicPanel p;
		// Returns the first visible panel that reports itself as the focus panel, or null when
		// none of the visible panels does.
		for (int panel: m_VisiblePanels)
		{
			p = m_Panels.get(panel);
			if (p.isFocusPanel()){
				return p;
			}
		}
		System.out.println("\n PANORAMICSCROLLPANEL -> can't find focus panel! \n");
		return null;
	}
	
	
}
