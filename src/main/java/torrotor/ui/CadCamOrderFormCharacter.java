/*
 * Runs a modal dialog in which the user clicks on a tooth image to mark numbered areas, gives each
 * one a text description, and on Done writes them back into an OrderRestoration. The constructor
 * copies the restoration's area map into shadeAreaMap. A click on the embedded CharacterMapView
 * adds an entry in state 2 with a focused text field; Enter, focus loss or the next click on the
 * image either saves it as state 3 or removes it when the text is empty. Every add, save or
 * removal rebuilds the list panel from shadeAreaMap, and the map view paints its area numbers from
 * that same map. Done hands the map and a rendered image of the map view to the restoration before
 * disposing the dialog.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;

public class CadCamOrderFormCharacter extends RxDialog implements IToothSelector {
	
	/**
	 * Order being edited; its selected tooth must be set before construction, and only the Done
	 * button writes back to it.
	 */
	OrderRestoration restoration;
	
	/**
	 * Working set of areas; putting an entry whose area number already exists replaces the old
	 * one. The entries are the objects taken from the map the restoration returned, so state and
	 * description changes act on those objects directly.
	 */
	HashMap<Integer, ShadeCharacter> shadeAreaMap = new HashMap<>(); // key is area number
	
	/**
	 * Clickable tooth image; also the component rendered into the image stored on Done.
	 */
	CharacterMapView m_charMapView;
	
	/**
	 * Rebuilt on every change and swapped into the holder panel below, which stays in the layout.
	 */
	JPanel m_CharacterizationListPanel;
	JPanel m_CharacterizationListHolderPanel;
	
	JPanel m_basePanel;
	/**
	 * These sizes are set as minimum, maximum and preferred so the layouts keep each part at a
	 * fixed size.
	 */
	Dimension m_dialogDims = new Dimension(690, 410);
	Dimension m_characterListDims = new Dimension(390, 220);
	Dimension m_selectionPanelDims = new Dimension(200, 250);
	
	// UI components for characterization description
	Dimension m_characterDescriptionDims = new Dimension(305, 24);
	Dimension m_charTopicDims = new Dimension(390, 25);
	Dimension m_charRowDims = new Dimension(390, 35);
	Dimension m_charRowDimsLess = new Dimension(383, 35); // for "no characteristics" label
	
	/**
	 * Copies any existing areas into the working map; a null or empty map leaves it empty, so the
	 * list starts with the no-characteristics row.
	 */
	public CadCamOrderFormCharacter(JDialog parent, OrderRestoration restoration, String toothNumber) {
		super(parent, ResImg3D.L_ADD_CHARACTERISTICS + " - " + ResImg3D.L_TOOTH + " " + toothNumber, true, true);
		
		this.restoration = restoration;
		HashMap<Integer, ShadeCharacter> areaCharList = restoration.getShadeCharacteristics();
		if (areaCharList != null && areaCharList.size() > 0) {
			for (Integer key : areaCharList.keySet()) {
				ShadeCharacter shadeChar = areaCharList.get(key);
				// reset parent
				shadeChar.resetParent(this);
				// Keys are kept as given, so area numbers already stored by the restoration stay
				// the same here.
				shadeAreaMap.put(key, shadeChar);
			}
		}
		
		// Must run before the sizing and pack calls, because it fills the content pane and reads
		// the selected tooth's type.
		greateGUI();
		
		// The content pane is pinned to 690x410 before pack, so pack sizes the dialog around that.
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);
		
		
		pack();
		validate();
		setLocationRelativeTo(parent);
	}

	/**
	 * Standalone launcher that builds a minimal restoration with a tooth, indication, material and
	 * shade, then shows the dialog for tooth "1".
	 */
	public static void main(String[] args) {
		OrderRestoration restoration = new OrderRestoration();
		// A selected tooth is required, because greateGUI reads its tooth type.
		Tooth tooth = new Tooth(null, 1, 0, 0);
		Indication indication = new Indication(1, "testPlan", Color.GRAY, "i_crown.png");
		Material material = new Material("testmetal");
		restoration.setSelectedMaterial(material);
		Shade shade = new Shade("harmaa", Color.GRAY);
		restoration.setSelectedTooth(tooth);
		restoration.setSelectedShade(shade);
		restoration.setSelectedIndication(indication);
		
		
		UITools.setRomexisLookAndFeel();
		CadCamOrderFormCharacter orderform = new CadCamOrderFormCharacter(null, restoration, "1");
		orderform.setVisible(true);
		
		System.out.println("all done");
	}
	
	/**
	 * Lays out the base panel with GridBag: the map view on the left at column 0, rows 1 to 6; the
	 * characteristics list at column 3, row 4; a filler at row 6. It then adds the OK/Cancel
	 * buttons and the Done handler.
	 */
	private void greateGUI() {
		
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_basePanel.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		// The horizontal part of the layout
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        // The first part of the firstParts part of the form
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipady = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(10, 10, 10, 10);
        // Only this second insets value takes effect, because the earlier assignment is
        // overwritten before any add.
        c.insets = new Insets(0, 10, 0, 10);
        c.gridwidth = 2;
        c.gridheight = 6;
        c.gridx = 0;
        c.gridy = 1;
        
        Tooth selectedTooth = restoration.getSelectedTooth();
        m_charMapView = new CharacterMapView(this, selectedTooth.getToothType());
        m_charMapView.setMinimumSize(m_selectionPanelDims);
        m_charMapView.setMaximumSize(m_selectionPanelDims);
        m_charMapView.setSize(m_selectionPanelDims);
        m_charMapView.setPreferredSize(m_selectionPanelDims);
        
        m_basePanel.add(m_charMapView, c);

        
        c.gridwidth = 3;
        c.gridheight = 3;
        c.gridx = 3;
        c.gridy = 1;
		//-----------------------------------------------------------------------------
 		
        m_CharacterizationListHolderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_CharacterizationListHolderPanel.setBackground(Color.WHITE);
 		c.gridheight = 1;
 		c.gridy = 4;
 		
 		// createCharacterizationListPanel also assigns this field itself and returns the same
 		// object.
 		m_CharacterizationListPanel = createCharacterizationListPanel();
 		JPanel _panelH = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
 		_panelH.setBackground(Color.WHITE);
 		JPanel _panelV = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
 		_panelV.setBackground(Color.WHITE);
 		m_CharacterizationListHolderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
 		m_CharacterizationListHolderPanel.add(m_CharacterizationListPanel);
 		m_CharacterizationListHolderPanel.setBackground(Color.WHITE);
 		
 		// The fillers give the list a 10-pixel margin on each side inside the white frame.
 		_panelH.add(PanelFactory.createFillerX(10));
 		_panelH.add(m_CharacterizationListHolderPanel);
 		_panelH.add(PanelFactory.createFillerX(10));
 		_panelV.add(PanelFactory.createFillerY(10));
 		_panelV.add(_panelH);
 		_panelV.add(PanelFactory.createFillerY(10));
 		 
 		m_basePanel.add(_panelV, c);
 		//-----------------------------------------------------------------------------
 		
 		c.gridy = 6;
		// Same column and insets as the list, one row lower, adding 35 pixels of space under the
		// list.
		m_basePanel.add(PanelFactory.createFillerY(35), c);

        getContentPane().add(m_basePanel);
		
		// The OK and Cancel button fields are relabelled after this call.
		addOkCancelPanel();
		
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonOK.setText(ResImg3D.L_DONE);
		
		// onOK is empty, so the saving happens in this listener. The map is created with the
		// object and never reassigned, so this branch runs on every Done, including for entries
		// still in state 2.
		m_ButtonOK.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// resets shade characteristics in restoration
				if (shadeAreaMap != null) {
					restoration.resetShadeCharacteristics(shadeAreaMap);
					// generate shade area image and insert it into restoration
					BufferedImage shadeAreaImage = generateShadeAreaImage();
					restoration.insertShadeAreaImage(shadeAreaImage);
				}
				dispose();
			}
		});
		
		
	}
	
	/**
	 * Renders the map view at its current pixel size through its overridden paint, so the tooth
	 * icon and area numbers end up in the image. Returns null if the view does not exist yet. A
	 * view with zero width or height, for example one never laid out, makes the BufferedImage
	 * constructor throw.
	 */
	public BufferedImage generateShadeAreaImage() {
		BufferedImage img = null;
		if (m_charMapView != null) {
			// create image with targets image dimensions
			img = new BufferedImage(m_charMapView.getWidth(), m_charMapView.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = img.createGraphics();
			// Draw the content of the selection panel using overridden paint -method
			m_charMapView.print(g);
			// dispose graphics if we've used it
			g.dispose();
		}
		return img;
	}
	
	
	/**
	 * Called by the map view with a new state-2 entry; a matching area number overwrites the
	 * existing entry.
	 */
	public void addCharacterizationDesc(ShadeCharacter shadeChar) {
		shadeAreaMap.put(shadeChar.getAreaNumber(), shadeChar);
		updateCharacterizationList();
	}
	
	
	/**
	 * The old panel is removed before the rebuilt one is added, so the holder only ever contains
	 * one list. pack and validate then resize the dialog and lay it out again to fit the new rows.
	 */
	public void updateCharacterizationList() {
		m_CharacterizationListHolderPanel.remove(m_CharacterizationListPanel);
		m_CharacterizationListPanel = createCharacterizationListPanel();
		m_CharacterizationListHolderPanel.add(m_CharacterizationListPanel);
		
		
		this.pack();
		this.validate();
	}
	
	/**
	 * Builds a 390x220 panel holding a scroll pane. The scroll pane's view stacks an empty label,
	 * a blue header, and then either one row per map entry or a single no-characteristics row. Row
	 * order follows HashMap iteration over the values, not the order in which areas were added.
	 */
	private JPanel createCharacterizationListPanel() {

		m_CharacterizationListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CharacterizationListPanel.setBackground(Color.WHITE);
		m_CharacterizationListPanel.setMinimumSize(m_characterListDims);
		m_CharacterizationListPanel.setMaximumSize(m_characterListDims);
		m_CharacterizationListPanel.setSize(m_characterListDims);
		m_CharacterizationListPanel.setPreferredSize(m_characterListDims);

		JPanel _panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		_panel.setBackground(Color.WHITE);
		

		m_CharacterizationListPanel.setLayout(new GridBagLayout());
        GridBagConstraints glc = new GridBagConstraints();

        glc.fill = GridBagConstraints.HORIZONTAL;
        JLabel lbr = new JLabel("");
        glc.weightx = 0.5;
        glc.fill = GridBagConstraints.HORIZONTAL;
        glc.ipady = 5;
        glc.gridwidth = 1;
        glc.gridx = 0;
        glc.gridy = 0;
        // _panel uses BoxLayout, which ignores the GridBag constraints passed here, so rows stack
        // in the order they are added.
        _panel.add(lbr, glc);
        
        glc.insets = new Insets(0, 10, 0, 10);
        
        JPanel toothTypePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        toothTypePanel.setBorder(new TitledBorder(""));
		JLabel lblTopic = new JLabel(ResImg3D.L_CHARACTERISTICS);
        toothTypePanel.add(PanelFactory.createFillerX(5));
        toothTypePanel.add(lblTopic);
        toothTypePanel.setBackground(LAFConstants.TAB_BLUE);
        toothTypePanel.setMinimumSize(m_charTopicDims);
        toothTypePanel.setMaximumSize(m_charTopicDims);
        toothTypePanel.setSize(m_charTopicDims);
        toothTypePanel.setPreferredSize(m_charTopicDims);
        
        glc.gridy = 1;
        _panel.add(toothTypePanel, glc);
        
        if (shadeAreaMap != null && shadeAreaMap.size() > 0) {
        	
        	// all this is repeated for every ShadeChar
        	
			int itemRow = 1;
			for (ShadeCharacter shadeChar: shadeAreaMap.values()) {
				// A final alias for the anonymous listeners and the focus Runnable below.
				final ShadeCharacter _shadeChar = shadeChar;
		        JPanel itemPanelOrderFormRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        itemPanelOrderFormRow.setBackground(Color.WHITE);
		        itemPanelOrderFormRow.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, CadCamOrderForm.LIST_BORDER_COLOR));
		        itemPanelOrderFormRow.setMinimumSize(m_charRowDims);
		        itemPanelOrderFormRow.setMaximumSize(m_charRowDims);
		        itemPanelOrderFormRow.setSize(m_charRowDims);
		        itemPanelOrderFormRow.setPreferredSize(m_charRowDims);
		        
		        JPanel itemPanelOrderNameHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        itemPanelOrderNameHolder.setBackground(Color.WHITE);
		        // put label and textfield together
		        JLabel descLabel = new JLabel(ResImg3D.L_PLACE);
		        // An entry keeps its text field across rebuilds, so text typed before a rebuild is
		        // still there afterwards. Storing the field back lets later checks read that same
		        // field.
		        JTextField descField = new JTextField();
		        if (shadeChar.getDescriptionField() != null) {
		        	descField = shadeChar.getDescriptionField(); 
		        }
		        shadeChar.setDescriptionField(descField);
		        // state 2: new area waiting for a description, state 3: description saved
		        if(shadeChar.getState()==2) {
		        	// new description, add textfield
			        itemPanelOrderNameHolder.add(new JLabel(ResImg3D.L_PLACE + " " + shadeChar.getAreaNumber() + ": "));
			        itemPanelOrderNameHolder.add(descField);
			        // focus manager
			        descField.addFocusListener(new FocusListener() {
						
						@Override
						public void focusGained(FocusEvent e) {
							
						}
						
						@Override
						public void focusLost(FocusEvent e) {
							// The state test skips entries that were already saved by Enter before
							// focus moved away; checkDescriptionField itself ignores areas no
							// longer in the map.
							if (shadeChar!=null && shadeChar.getState()==2) {
								checkDescriptionField(_shadeChar);
							}
						}
					});
			        // If user presses enter with empty textfield --> characteristic is removed
			        // If user presses enter when textfield has data --> add data like with focus manager
			        descField.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							// Enter saves non-empty text, or removes the entry when the text is
							// empty.
							checkDescriptionField(_shadeChar);
						}
					});
			        
			        
			        // move keyboard focus to the created JTextField
			        EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							JTextField _descField = _shadeChar.getDescriptionField();
							if (_descField!=null) {
								_descField.grabFocus();
								_descField.requestFocus();
							}
						}
			        });
		        } else {
		        	// A saved entry shows as a fixed label made of the place label, the area
		        	// number and the stored description, with no editing field.
		        	itemPanelOrderNameHolder.add(new JLabel(ResImg3D.L_PLACE + " " + shadeChar.getAreaNumber() + ":  " + shadeChar.getDescription()));
		        }
		        itemPanelOrderNameHolder.setMinimumSize(m_characterDescriptionDims);
		        itemPanelOrderNameHolder.setMaximumSize(m_characterDescriptionDims);
		        itemPanelOrderNameHolder.setSize(m_characterDescriptionDims);
		        itemPanelOrderNameHolder.setPreferredSize(m_characterDescriptionDims);
		        JPanel _pnl = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		        _pnl.setBackground(Color.WHITE);
		        _pnl.add(PanelFactory.createFillerY(5));
		        _pnl.add(itemPanelOrderNameHolder);
		        
		        itemPanelOrderFormRow.add(PanelFactory.createFillerX(5));
		        itemPanelOrderFormRow.add(_pnl);
		        
		        itemPanelOrderFormRow.setBackground(Color.WHITE);
		        
		        JButton btnRemoveShadeCharacteristic = new JButton(ResImg3D.L_REMOVE);
		        btnRemoveShadeCharacteristic.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Removal is by area number, so it deletes whatever entry currently holds
						// that number.
						removeCharacteristic(_shadeChar.getAreaNumber());
					}
				});
		        JPanel pnl = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		        pnl.setBackground(Color.WHITE);
		        pnl.add(PanelFactory.createFillerY(4));
		        pnl.add(btnRemoveShadeCharacteristic);
		        
		        itemPanelOrderFormRow.add(Box.createHorizontalGlue());
		        itemPanelOrderFormRow.add(pnl);
		        
		        itemPanelOrderFormRow.add(PanelFactory.createFillerX(15));
		        
		        // Produces gridy 4, 6, 8 for rows 1, 2, 3; as noted above, BoxLayout does not use
		        // it.
		        glc.gridy = 2+(itemRow*2);
		        glc.gridheight = 1;
		        _panel.add(itemPanelOrderFormRow, glc);
				
				itemRow++;
			}
		} else {
	        
			// Shown only when the map is empty; it is 383 wide instead of 390 to sit inside the
			// row border.
			JPanel c5_1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			c5_1.setBackground(Color.WHITE);
			c5_1.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, CadCamOrderForm.LIST_BORDER_COLOR));
			JLabel lcNoChars = new JLabel(ResImg3D.L_NO_CHARACTERISTICS);
			lcNoChars.setBackground(Color.WHITE);
			lcNoChars.setMinimumSize(m_charRowDimsLess);
			lcNoChars.setMaximumSize(m_charRowDimsLess);
			lcNoChars.setSize(m_charRowDimsLess);
			lcNoChars.setPreferredSize(m_charRowDimsLess);
			c5_1.add(PanelFactory.createFillerX(5));
			c5_1.add(lcNoChars);
			c5_1.setBackground(Color.WHITE);
			
			glc.gridy = 2;
			glc.gridheight = 2;
			_panel.add(c5_1, glc);
			
		}
        
        // Only vertical scrolling is allowed. Excluding the empty top label, the 25-pixel header
        // plus five 35-pixel rows fill 200 of the 220 pixels, so a sixth row needs 235 and brings
        // up the scroll bar.
        JScrollPane scrollpane = new JScrollPane();
        scrollpane.setBackground(Color.WHITE);
        scrollpane.getViewport().add(_panel);
        scrollpane.setOpaque(false);
        scrollpane.getViewport().setOpaque(false);
        scrollpane.setViewportBorder(null);
        scrollpane.setBorder(null);
        scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollpane.setMinimumSize(m_characterListDims);
        scrollpane.setMaximumSize(m_characterListDims);
        scrollpane.setSize(m_characterListDims);
        scrollpane.setPreferredSize(m_characterListDims);
		
		m_CharacterizationListPanel.add(scrollpane);
		
		return m_CharacterizationListPanel;
	}
	
	/**
	 * Saves non-empty text and moves the entry to state 3. Empty text removes the entry. Does
	 * nothing if the area number is no longer in the map.
	 */
	void checkDescriptionField(ShadeCharacter shadeChar) {
		ShadeCharacter sc = shadeAreaMap.get(shadeChar.getAreaNumber());
		if (sc == null) {
			return;
		}
		// The text comes from the field of the entry passed in, while the state and description
		// are written to the entry found in the map under the same number.
		String desc = shadeChar.getDescriptionField().getText();
		if (desc!=null && desc.length()>0) {
			sc.setDescription(desc);
			sc.setState(3);
			// The save path only rebuilds the list; the number already drawn on the tooth stays as
			// it is.
			System.out.println("added shadeArea " + sc.getAreaNumber() + " to restoration");
			// update characterization list panel
			updateCharacterizationList();
		}
		else {
			// no description, remove sc from list
			removeCharacteristic(sc.getAreaNumber());
		}
	}
	
	/**
	 * Removing an absent number changes nothing in the map, but the list is still rebuilt.
	 * Remaining areas are not renumbered, and the next new area gets the highest saved number plus
	 * one.
	 */
	void removeCharacteristic(int areaNumber) {
		shadeAreaMap.remove(areaNumber);
		// update characterization list panel
		updateCharacterizationList();
		
		// repaint tooth icon
		repaintToothArea();
	}
	
	/**
	 * Draws the jaw icon with the area numbers and turns clicks on non-white icon pixels into new
	 * entries. It reads the enclosing dialog's shadeAreaMap directly but adds entries through
	 * parent.
	 */
	class CharacterMapView extends JPanel {
		
		
		
		BufferedImage toothIcon;
		CadCamOrderFormCharacter parent;
		/**
		 * Upper jaw is used unless the constructor is given the lower-jaw type.
		 */
		int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		
		public CharacterMapView(CadCamOrderFormCharacter parent, int toothType) {
			this.parent = parent;
			this.toothType = toothType;
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					System.out.println("mousePressed");
					int x = me.getX();
					int y = me.getY();
					System.out.println("x:" + x + " y:" + y);
					checkShadeAreaSelection(me.getX(), me.getY());
				}
				public void mouseReleased(MouseEvent me) {}
				public void mouseEntered(MouseEvent me) {}
				public void mouseExited(MouseEvent me) {}
			});
	    addMouseMotionListener(new MouseMotionAdapter() {
	    	public void mouseMoved(MouseEvent me) {}
	    	public void mouseDragged(MouseEvent me) {}
	    });
	    // load tooth icon
	    loadToothIcon();
			
		}
		
		/**
		 * Picks the image resource next to the ResImg class according to the tooth type. On
		 * IOException the stack trace is printed and toothIcon stays null. A missing resource
		 * gives a null URL, which ImageIO.read rejects with IllegalArgumentException.
		 */
		private void loadToothIcon() {
			URL url = ResImg.class.getResource("char5.png"); // upper jaw is default
			if (toothType==CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW) {
				url = ResImg.class.getResource("char4.png");
			}
			try {
				toothIcon = ImageIO.read(url);
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		/**
		 * First flushes every pending state-2 entry, either saving it or removing it when empty.
		 * It then numbers the new area as the highest saved number plus one. For example, saved
		 * areas 1 and 3 give 4, and no saved areas give 1. Entries still in state 2 are not
		 * counted, but one saved by the first loop is.
		 */
		public void checkShadeAreaSelection(int x, int y) {
			// check if toothicon is clicked
			boolean isToothIconClicked = isToothIconClicked(x, y);
			if (isToothIconClicked) {
				
				int desc = 1;
				
				// check if any "new", textfield is in focus
				for (Integer i: shadeAreaMap.keySet()) {
					ShadeCharacter shadeChar = shadeAreaMap.get(i);
					if (shadeChar.getState() == 2) {
						// call "check" and save to restoration, if there is data in textfield
						checkDescriptionField(shadeChar);
					}
				}
				
				for (Integer i: shadeAreaMap.keySet()) {
					ShadeCharacter shadeChar = shadeAreaMap.get(i);
					// search max area number
					if (shadeChar.getState()==3 && shadeChar.getAreaNumber()>=desc) {
						desc = shadeChar.getAreaNumber()+1; // number starts from 1
					}
				}
				
				// The click point is stored and later used as the text baseline when the area
				// number is painted.
				ShadeCharacter shadeChar = new ShadeCharacter(parent, desc, x, y);
				shadeChar.setState(2);
				
				parent.addCharacterizationDesc(shadeChar);
			}
		}
		
		/**
		 * Hit test in view coordinates against the icon's own bounds. The strict greater-than
		 * checks mean column 0 and row 0 never count as a hit.
		 */
		public boolean isToothIconClicked(int x, int y) {
			boolean isToothIconClicked = false;
			// check dimensions
			if (x>0 && x<toothIcon.getWidth()) {
				if (y>0 && y<toothIcon.getHeight()) {
					int val = toothIcon.getRGB(x, y);
					// getRGB returns the alpha byte too, so it is masked off; a white pixel is
					// no hit, opaque or not.
					if ((val & 0xFFFFFF)!=0xFFFFFF) {
						isToothIconClicked = true;
					}
					
					System.out.println("toothIcon area ("+x + " " + y + ") val:"+val + " isClickedArea:" + isToothIconClicked);
				}
			}
			
			return isToothIconClicked;
		}
		
		/**
		 * Paints the background, then the icon: at the origin for the upper jaw, or offset by
		 * (2,5) for the lower jaw. It then draws each state-2 and state-3 area number in 20-point
		 * type in the current font family, at the point where it was clicked.
		 */
		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D)g;
			
			super.paint(g2d);
			
			// tooth icon
			if (toothType==CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW) {
				g.drawImage(toothIcon, 2, 5, null);
			} else {
				g.drawImage(toothIcon, 0, 0, null);
			}
			
			
			g.setColor(CadCamOrderForm.ORDERFORM_LABEL_COLOR);
			Font curFont = g.getFont();
			Font font = new Font(curFont.getName(), curFont.getStyle(), 20);
			g.setFont(font);
			for (Integer i: shadeAreaMap.keySet()) {
				ShadeCharacter shadeChar = shadeAreaMap.get(i);
				if (shadeChar.getState()==3 || shadeChar.getState()==2) {
					g.drawString(""+shadeChar.getAreaNumber(), shadeChar.getAreaX(), shadeChar.getAreaY());
				}
			}
			g2d.dispose();
		}
	}
	
	/**
	 * Left empty; saving is done by the Done button's listener added in greateGUI.
	 */
	@Override
	protected void onOK() {
		
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * This IToothSelector method has no behaviour in this dialog.
	 */
	@Override
	public void setSelectedToothArea(int screenX) {
		
	}

	/**
	 * This IToothSelector method has no behaviour in this dialog.
	 */
	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean resetCharacters) {
		
	}

	/**
	 * Repaints the whole dialog, so the map view drops the number of a removed area.
	 */
	@Override
	public void repaintToothArea() {
		repaint();
	}

}
