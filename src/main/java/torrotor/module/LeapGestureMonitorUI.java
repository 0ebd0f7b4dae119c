/*
 * Non-modal dialog that shows the Leap Motion state the controller currently reports, as an icon,
 * a title and a description, with one toggle button per gesture ID for switching that gesture on
 * or off in the controller. An observer on the controller's current state refreshes the labels and
 * rebuilds the hand-info panel on the Swing thread each time the state changes. Clicking the
 * gesture icon shows or hides the button grid, which starts hidden. The ID list, buttons and
 * labels must exist before listeners are attached and before createUI lays them out.
 */
package torrotor.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;

public class LeapGestureMonitorUI extends RxDialog {
	
	private IRxApplication m_App;
	private JFrame mainFrame;
	private LeapMotionControl controller;
	private JLabel gestureHeader;
	private JLabel currentGestureInfo;
	private JLabel currentGestureImage;
	private JLabel currentGestureDescription;
	private ArrayList<Integer> gridButtonList; // list of integer ID:s for states
	/**
	 * Toggle buttons in the same order as gridButtonList, each named with its state ID as a
	 * decimal string.
	 */
	private ArrayList<JToggleButton> leapActiveButtonList;
	private JPanel bgPane;
	private JPanel boxContentPane;
	private JPanel buttonGridPanel;
	private JPanel handInfoPanel;
	/**
	 * Starts false, so the button grid is removed when createUI first refreshes the dialog.
	 */
	boolean isToggleButtonsVisible = false;
	private static int COMPONENT_GAP_SMALL = 5;
	private static int COMPONENT_GAP_MEDIUM = 10;
	private static int COMPONENT_GAP_LARGE = 20;
	private static int GRID_CUTTER = 3;
	private static String MONITOR_HEADER = "GESTURE MONITOR";
	
	public LeapGestureMonitorUI(IRxApplication app, LeapMotionControl leapControl)
	{
		super(app.getMainFrame(), MONITOR_HEADER, false, false, true);
		m_App = app;
		leapActiveButtonList = new ArrayList<JToggleButton>();
		controller = leapControl;
		mainFrame = m_App.getMainFrame();
		initComponents();
		createUI();
	}
	
	private void initComponents()
	{
		bgPane = PanelFactory.createEmptyPanel(1);
		boxContentPane = PanelFactory.createEmptyPanel(0);
		buttonGridPanel = new JPanel();
		handInfoPanel = new JPanel();
		buttonGridPanel.setLayout(new GridBagLayout());
		handInfoPanel.setLayout(new GridBagLayout());
		
		createGridButtonList();
		initializeButtonPanelComponents();
		initializeHandInfoPanelComponents();
		
		// Listeners are attached only after createButtons has selected every button, so that
		// initial selection does not call addState.
		addObserverToState(); // add observer function, fires when new states are set
		addListenersToToggleButtons(); // add listener function to actual toggle buttons
	}
	
	private void initializeArrowLabel()
	{
		JLabel label = new JLabel(ResImg.loadIcon("right_arrow_16.png"));
		Border bd = label.getBorder();
		Border bdRed = BorderFactory.createLineBorder(Color.red);
		label.setBorder(BorderFactory.createCompoundBorder(bdRed, bd));
	}
	
	private void createUI()
	{
		setFocusable(false);
		setGridBagLayoutForButtons();
		setGridBagLayoutForHandInfo();
		// Both panels are added here, and updateGestureMonitor then removes the button grid again
		// because it starts hidden.
		boxContentPane.add(handInfoPanel);
		boxContentPane.add(buttonGridPanel);
		resizeDlg(null, 400, 400);
		bgPane.add(boxContentPane);
		bgPane.setBorder(BorderFactory.createEmptyBorder(8,8,16,8));
		m_OutermostPanel.add(bgPane);
		
		PanelFactory.setDockedLookAndFeel(bgPane);
		bgPane.setOpaque(false);
		pack();
		updateGestureMonitor();
	}
	
	private void createGridButtonList()
	{
		// Each ID becomes one toggle button, which takes its label and name from the ID; the order
		// here sets the grid positions.
		gridButtonList = new ArrayList<Integer>();
		
		gridButtonList.add(101); // open hand
		gridButtonList.add(107); // click
		gridButtonList.add(109); // reset
		gridButtonList.add(105); // pinch
		gridButtonList.add(106); // grab
		gridButtonList.add(104); // swipe
	}
	
	private void setGridBagLayoutForButtons()
	{ 
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0,COMPONENT_GAP_SMALL,COMPONENT_GAP_SMALL,0);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		buttonGridPanel.add(gestureHeader, c);
		c.insets = new Insets(COMPONENT_GAP_SMALL,COMPONENT_GAP_SMALL,
				COMPONENT_GAP_SMALL,COMPONENT_GAP_SMALL);
		
		// Needs at least GRID_CUTTER buttons; with six, indices 0-2 fill rows 1-3 of column 0 and
		// indices 3-5 fill rows 1-3 of column 1, under the header in row 0.
		for(int i = 0; i < GRID_CUTTER; i++)
		{
			c.gridx = 0;
			c.gridy = i + 1;
			buttonGridPanel.add(leapActiveButtonList.get(i), c);
		} 
			
		for( int i = 0; (i + GRID_CUTTER) < leapActiveButtonList.size(); i++)
		{
			c.gridx = 1;
			c.gridy = i + 1;
			buttonGridPanel.add(leapActiveButtonList.get(i + GRID_CUTTER), c);
		} 
	}
	
	private void setGridBagLayoutForHandInfo()
	{ 	
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.CENTER;
		c.ipady = COMPONENT_GAP_MEDIUM;
		c.ipadx = COMPONENT_GAP_MEDIUM;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,COMPONENT_GAP_LARGE,0, COMPONENT_GAP_LARGE);
		// Runs again on every state update, and each time currentGestureImage is a new label from
		// getGestureImage, so every label gets exactly one click listener.
		currentGestureImage.setToolTipText(getToolTipText());
		currentGestureImage.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent me) 
			{	// listener for gesture image, which will toggle buttons
				// Flips visibility and refreshes, which adds or removes the grid panel and
				// switches the tooltip wording.
				isToggleButtonsVisible =! isToggleButtonsVisible;
				updateGestureMonitor();
			}
		});
		handInfoPanel.add(currentGestureImage, c);
		c.insets = new Insets(0,0,0,0);
		c.gridy = 1;
		handInfoPanel.add(currentGestureInfo, c);
		c.gridy = 2;
		c.ipady = 0;
		handInfoPanel.add(currentGestureDescription,c);
		
	}
	
	private void updateGestureMonitor()
	{
		updateBoxContentPane();
		currentGestureImage.setToolTipText(getToolTipText());
		updateUI();
	}
	
	private void updateBoxContentPane() 
	{
		// Adding a child that is already present moves it to the end of the box, so the grid
		// always sits after the hand-info panel.
		if (isToggleButtonsVisible)
			boxContentPane.add(buttonGridPanel);
		else
			boxContentPane.remove(buttonGridPanel);
	}
	
	private void initializeButtonPanelComponents()
	{
		createButtons();
		gestureHeader = new JLabel("Toggle active:");
		gestureHeader.setName("header");
	}
	
	private void initializeHandInfoPanelComponents()
	{
		// The monitor shows state 108 until the first state change arrives.
		int startIcon = 108; // no hand
		currentGestureInfo = new JLabel(LeapMotionState.getTypeString(startIcon).toUpperCase());
		currentGestureImage = getGestureImage(startIcon);
		currentGestureDescription = new JLabel(LeapMotionState.getTypeDescription(startIcon));
		currentGestureDescription.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 10));
	}
	
	private void addObserverToState()
	{
		// On every change notified on the controller's current state, the labels are refreshed
		// first and the panel is rebuilt after, so the replaced image label is shown.
		controller.m_CurrentState.addObserver(
				new Observer() 
				{
					@Override
					public void update(Observable o, Object arg) 
					{
						updateGestureObjects(o);
						updateGestureInfo();
					}
				}
			);
	}
	
	private void addListenersToToggleButtons()
	{
		for(int i = 0; i < leapActiveButtonList.size(); i++)
		{
			leapActiveButtonList.get(i).addItemListener
			(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent event) {
					if (event.getStateChange() == ItemEvent.SELECTED) 
						buttonClickedOn(event);
					if (event.getStateChange() == ItemEvent.DESELECTED) 
						buttonClickedOff(event);	
					
				}
			});
		}
		
		
	}
	
	private void createButtons()
	{
		int type;
		
		for (Integer integer : gridButtonList)
		{
			type = integer;
			JToggleButton button = new JToggleButton();
			button.setName(Integer.toString(type));
			button.setText(LeapMotionState.getTypeString(type));
			// Every gesture starts active, and the button's name holds its ID so the listeners can
			// map it back.
			button.setSelected(true);
			button.setOpaque(true);
			leapActiveButtonList.add(button);
		}
	}
	
	private void addComponentToPane(Component comp, JPanel panel)
	{
		panel.add(comp);
		panel.add(Box.createRigidArea(new Dimension(0, COMPONENT_GAP_MEDIUM)));
	}

	
	private void updateGestureInfo()
	{
		try 
		{
			// invokeAndWait blocks until the rebuild has run on the Swing thread and throws an
			// Error if called from that thread, so state changes must be notified from another
			// thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				
				@Override
				public void run() 
				{
					// The panel is emptied and laid out again because updateGestureObjects swapped
					// in a new image label that is not yet one of its children.
					handInfoPanel.removeAll();
					setGridBagLayoutForHandInfo();
					handInfoPanel.revalidate();
					handInfoPanel.repaint();
				}
			});
		} 
		catch (InterruptedException e) 
		{
			// On interruption or a failure in the rebuild, the trace is printed and the panel may
			// keep its old contents.
			e.printStackTrace();
		} 
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void buttonClickedOn(ItemEvent event)
	{
		JToggleButton button = (JToggleButton)event.getSource();
		// Example: selecting the button named "105" calls addState(105), and deselecting it calls
		// removeState(105) below.
		controller.addState(Integer.parseInt(button.getName()));
	}
	
	private void buttonClickedOff(ItemEvent event)
	{
		JToggleButton button = (JToggleButton)event.getSource();
		controller.removeState(Integer.parseInt(button.getName()));
	}
	
	private void updateGestureObjects(Object o)
	{
		LeapMotionState state = (LeapMotionState)o;
		currentGestureInfo.setText(LeapMotionState.getTypeString(state.m_Type).toUpperCase());
		// Text labels change in place, but the image label is replaced and only appears once
		// updateGestureInfo re-adds it.
		currentGestureImage = getGestureImage(state.m_Type);
		currentGestureDescription.setText(LeapMotionState.getTypeDescription(state.m_Type));
	}
	
	private void updateButtons(Object o)
	{
		LeapMotionState state = (LeapMotionState)o;
		
		for (Component comp : buttonGridPanel.getComponents()) 
		{
			if(comp.getName() != null)
			{
				// The component named with the current state's ID turns green and every other
				// named component turns red, including the header label named "header"; unnamed
				// components are left alone.
				if(comp.getName().equals(Integer.toString(state.m_Type)))
					comp.setBackground(Color.GREEN);
				else
					comp.setBackground(Color.RED);
			}
		}
	}
	
	public void showLeapPopUp()
	{
		// A dialog that is already visible is not repositioned.
		if(!this.isVisible())
		{
			this.setLocationRelativeTo(mainFrame);
			this.setVisible(true);
		}
	}
	
	public void closeDialog()
	{
		this.dispose();
	}
	
	private void updateUI()
	{
		pack();
		repaint();
	}
	
	private JLabel getGestureImage(int type)
	{
		ImageIcon image = null;
		String pre = "leap_monitor_";
		String post = "_out_100.png";
		String name = "";
		
		// Each known ID maps to an icon file leap_monitor_<word>_out_100.png; for example, 105
		// gives leap_monitor_pinch_out_100.png, and unknown IDs reuse the 108 icon.
		switch(type)
		{
		case 107:
			name = pre+"click"+post;
			image = ResApp.loadIcon(name);
			break;
		case 101:
			name = pre+"openhand"+post;
			image = ResApp.loadIcon(name);
			break;
		case 109:
			name = pre+"reset"+post;
			image = ResApp.loadIcon(name);
			break;
		case 105:
			name = pre+"pinch"+post;
			image = ResApp.loadIcon(name);
			break;
		case 106:
			name = pre+"grab"+post;
			image = ResApp.loadIcon(name);
			break;
		case 104:
			name = pre+"swipe"+post;
			image = ResApp.loadIcon(name);
			break;
		case 110:
			name = pre+"point"+post;
			image = ResApp.loadIcon(name);
			break;
		case 100:
			name = pre+"hand"+post;
			image = ResApp.loadIcon(name);
			break;
		case 108:
			name = pre+"nohand"+post;
			image = ResApp.loadIcon(name);
			break;
		default:
			name = pre+"nohand"+post;
			image = ResApp.loadIcon(name);
		}
		
		// Always a new label, which is why callers must re-add it to the panel.
		return new JLabel(image);
	}
	
	private String getToolTipText()
	{
		return isToggleButtonsVisible ? "Click to hide Gesture buttons" : "Click to show Gesture buttons";
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
	
	}
}
