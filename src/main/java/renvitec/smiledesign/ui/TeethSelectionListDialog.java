/*
 * Shows teeth library entries as thumbnail-and-title cells in a list inside an undecorated dialog
 * that can be dragged and resized. createListItems fills the list model from two element lists and
 * caches a thumbnail for each shape id in imageMap, which TeethListRenderer reads when it paints
 * each cell. Clicks on list rows go to onSelected or onDelete, which pass the element to the
 * TeethLibraryUI given through setTeethLibrary. That library must be set before createListItems
 * runs, because createImage calls it for every element. Dragging the title bar moves the window,
 * and the close button hides it.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;

import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.ui.PanelFiFo;

import sellemex.tools.ImageTools;

public class TeethSelectionListDialog extends JDialog {
	
    /**
     * Thumbnails keyed by shape id. Filled by createListItems and looked up by TeethListRenderer
     * for each painted cell; a missing key paints the cell with no image.
     */
    private Map<String, ImageIcon> imageMap;
    
    /**
     * Shape id to title, cleared and filled together with the model and pruned in removeItem.
     */
    private Map<String, String> titleMap;
	
	private JScrollPane scroll; 
	
	private JList list;
	
	private DefaultListModel model;
	
	private ITeethLibrarySelectionListener m_SelectionListener;
	
	private TeethLibraryUI m_teethLibrary;
	
	private Frame m_Frame;
	
	/**
	 * Preferred size of the scroll pane; its width of 180 is also passed as the title panel width.
	 */
	private Dimension m_Dim = new Dimension(180, 250);
	
	private JButton m_CloseButton;
	
	private boolean DEBUG = false;
	
	private MouseAdapter m_MouseListener;
	
	private static final boolean DARK = true;

	/**
	 * createUI runs here, so the model, maps and list exist before any public method can be
	 * called.
	 */
	public TeethSelectionListDialog(Frame frame) {
		super(frame);
		setBackground(new Color(67, 91, 121));
		createUI();
	}
	
	public void createUI() {

		 imageMap = new HashMap<String, ImageIcon>();
		
		 titleMap = new HashMap<String, String>();
		 
	     // Holds TeethLibraryElement items normally, or plain Strings after setTestData; the
	     // renderer handles both kinds.
	     model = new DefaultListModel<String>();
	        	        
	     list = new JList(model);
	     
	 	 list.setBackground(new Color(67, 91, 121));
	        
        	list.setCellRenderer(new TeethListRenderer());
        
	     list.addListSelectionListener(new ListSelectionListener() {						
			@Override
			public void valueChanged(ListSelectionEvent e) {
	               if (e.getValueIsAdjusting()) {
	                 return;
	               }
	               JList list = (JList) e.getSource();
	               ListSelectionModel lsm = list.getSelectionModel();
	               int firstIndex = e.getFirstIndex();
	               int lastIndex = e.getLastIndex();
			}
	     });
	     
	     
	     // Double click selects and keeps the library open. A single left click selects. A single
	     // right click asks to delete. locationToIndex returns the nearest row, so the checks below
	     // also require the click to lie inside that row's bounds.
	     list.addMouseListener(new MouseAdapter() {
	            public void mouseClicked(MouseEvent e) {
	                JList source = (JList) e.getSource();
	                // Swing first delivers a click count of 1 and then 2, so a double click runs
	                // onSelected(index, false) and then onSelected(index, true). This branch also
	                // catches a right double click, which therefore selects instead of deleting.
	                if (e.getClickCount() >= 2) {
	                	int index = source.locationToIndex(e.getPoint());
	                	if(index > -1 && source.getCellBounds(index, index).contains(e.getPoint())) {
	                		onSelected(index, true);                		
	                	}
	                } else if (e.getClickCount() == 1) {
	                	int index = source.locationToIndex(e.getPoint());
	                	if(index > -1 && source.getCellBounds(index, index).contains(e.getPoint())) {

	                		if(SwingUtilities.isRightMouseButton(e)) {
		                		onDelete(index);
	                			
	                		} else {
                        		onSelected(index, false);
	                		}
	                		
	                	}
	                }
	            }});
	     
		  scroll = new JScrollPane(list);
		  scroll.setPreferredSize(m_Dim);
	        
	      setResizable(true);
	      setUndecorated(true);
	        
	      // m_Frame has not been assigned by this point, so the dialog is centred on the screen.
	      setLocationRelativeTo(m_Frame);
	        
	      JPanel panel = new JPanel();
	      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	      panel.setBackground(new Color(67, 91, 121));
	        
	      int w = (int) m_Dim.getWidth();
	      JPanel title = PanelFiFo.getLabelPanel(ResImg.L_TEETH_LIBRARY, true, w, false);
	        
	      // make title draggable panel
	        MouseAdapter al2 = new MouseAdapter() {
	            // orig is the screen point where the press happened and loca is the dialog
	            // location at that moment; each drag offsets loca by the pointer's travel from
	            // orig.
	            Point orig = null;
	            Point loca = null;
		        @Override
		        public void mousePressed(MouseEvent e) {
		            // A double press on the title hides the dialog instead of starting a move.
		            if (e.getClickCount() > 1) {
		            	setVisible(false);
	            	} else {
		            	System.out.println("Move mousePressed on title");
		                Point p = new Point(e.getPoint());
		                // Screen coordinates are used because the dialog moves while dragging, so
		                // points relative to the dialog would shift along with it.
		                SwingUtilities.convertPointToScreen(p, TeethSelectionListDialog.this);
		                orig = p;
		                loca = TeethSelectionListDialog.this.getLocation();
		            }
		        }
		        
		        @Override
		        public void mouseReleased(MouseEvent e) {
		            // Clearing orig stops mouseDragged from moving the window until the next
		            // press.
		            orig = null;
		        }
		        
		        @Override
		        public void mouseDragged(MouseEvent e) {
		        	System.out.println("Move mouseDragged on title");
		            Object s = e.getSource();
		        	Point dest = e.getPoint();
		            Point p = new Point(e.getPoint());
		        	SwingUtilities.convertPointToScreen(p, TeethSelectionListDialog.this);
		            dest = p;
		            
		            // DRAG WINDOW
		            if (orig != null) {
		                int dx = 0;
		                int dy = 0;
		                
		                // Example: loca is (100,100), the press was at screen (150,110) and the
		                // pointer is now at (170,130). Then _x = 100-(150-170) = 120 and _y =
		                // 100-(110-130) = 120, so the window follows the pointer by (20,20).
		                int _x = loca.x - (orig.x - dest.x);
		                int _y = loca.y - (orig.y - dest.y);
		                TeethSelectionListDialog.this.setLocation(_x, _y);
		            }
		        }
	        };
	        
	        // The same adapter is registered twice because press and release events arrive through
	        // the mouse listener, while drag events arrive through the motion listener.
	        title.addMouseListener(al2);
	        title.addMouseMotionListener(al2);
	        
	    	Icon ic = ResImg.loadIcon("i_image_close_16.png");
	    	m_CloseButton = new JButton(ic);
		   	m_CloseButton.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
		   	m_CloseButton.setRolloverIcon(ResImg.loadIcon("i_image_close_16_h.png"));
		   	m_CloseButton.setRolloverSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
		   	m_CloseButton.setSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
		   	m_CloseButton.setPressedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
		   	m_CloseButton.setOpaque(false);
		   	
		   	// The minimum, preferred and maximum sizes are all set to the icon's size so layouts
		   	// that honour them never stretch the button.
		   	Dimension dim = new Dimension(ic.getIconWidth(), ic.getIconHeight());
		   	
		   	m_CloseButton.setMinimumSize(dim);
	    	m_CloseButton.setPreferredSize(dim);
	    	m_CloseButton.setMaximumSize(dim);
		   	m_CloseButton.setSize(dim);
		   	// The button only hides the dialog, so the list and its cached thumbnails are kept for
		   	// the next time it is shown; onClose disposes instead.
		   	m_CloseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
		   	});
		   	
	        // Inserting glue at index 2 pushes the close button to the far edge. Container.add
	        // with an index requires the title panel to already have at least two children.
	        title.add(Box.createHorizontalGlue(), 2);
	        title.add(m_CloseButton);
	        title.validate();
	        
	        panel.add(title);
	        panel.add(scroll);
	        
	        // h is read once here, before pack lays out the dialog, and the resize handler below
	        // keeps reusing that value.
	        int h = title.getHeight();
	        
	        title.addComponentListener(new ComponentListener() {
				@Override
				public void componentResized(ComponentEvent e) {
					// On each resize the title's maximum size is capped to the panel width and h,
					// so the vertical BoxLayout cannot give the title extra height.
					Dimension dim = new Dimension(panel.getWidth(), h);
					title.setMaximumSize(dim);
					title.setSize(dim);
					panel.revalidate();
					panel.repaint();
				}
				
				@Override
				public void componentMoved(ComponentEvent e) {
				}
				
				@Override
				public void componentShown(ComponentEvent e) {
					
				}
				
				@Override
				public void componentHidden(ComponentEvent e) {
					
				}
	        });
	        
	        getContentPane().add(panel);
	        
	        // pack sizes the dialog from the preferred sizes above before the resizer is attached
	        // with a 600 by 800 maximum.
	        pack();
	        ComponentResizer cr = new ComponentResizer(this, getContentPane());
	        cr.setTarget(this);
	        cr.setMaximumSize(new Dimension (600, 800));
	        
			panel.setBorder(BorderFactory.createLineBorder(new Color(67, 91, 121), 2));
	}
	
	/**
	 * Selects the right-clicked row so the user can see which item is meant. Only elements of type
	 * 2 are passed to the library for deletion. The row is not removed here; removeItem removes it
	 * by shape id.
	 */
	protected void onDelete(int index) {
	      
		TeethLibraryUI.TeethLibraryElement elem = (TeethLibraryUI.TeethLibraryElement) model.get(index);
	      
		if(elem == null) {
			return;
		}
	
         list.setSelectedIndex(index);

	     if(elem.type == 2) {
	    		        	      
	     	m_teethLibrary.onToothItemDelete(new ActionEvent(this, index, elem.getTitle()), elem);
	      }
	}

	/**
	 * Does nothing until setTeethLibrary has been called. keepTeethLibraryOpen is true for double
	 * clicks and is passed straight to the library.
	 */
	protected void onSelected(int index, boolean keepTeethLibraryOpen) {
		
		if(m_teethLibrary == null) {
			return;
		}
		
		TeethLibraryUI.TeethLibraryElement elem = (TeethLibraryUI.TeethLibraryElement) model.get(index);
	
		int action = 0;
		
		if(keepTeethLibraryOpen) {
	    	action = 1;
	    }
		      
		if(DEBUG) {
				System.out.println("TeethSelectionListDialog::onSelected() " + index);
		}
		
        // The row is selected before the library is notified, so the list already shows the choice
        // when the library reacts.
        list.setSelectedIndex(index);
	     	     
	     m_teethLibrary.onToothItemSelected(index, elem, keepTeethLibraryOpen);
	     
	     list.revalidate();
	}

	protected void onClose() {
		// Disposes the dialog, unlike the close button and title double press, which only hide it.
		dispose();
	}

	/**
	 * Clears the model, title map and thumbnail cache, then appends the standard elements followed
	 * by the user elements. Row indices therefore run across both lists: with 3 standard and 2
	 * user elements, the first user element is index 3. A later element with the same shape id
	 * overwrites the earlier thumbnail. Elements without an image are still listed and render with
	 * the title only.
	 */
	public void createListItems(ArrayList<TeethLibraryUI.TeethLibraryElement> std_teeth, ArrayList<TeethLibraryUI.TeethLibraryElement> user_teeth) {
		
		if(DEBUG) {
				System.out.println("TeethSelectionLisDialog::createListItems()");
		}
		
		imageMap.clear();
		titleMap.clear();
		model.clear();
		
		for(TeethLibraryUI.TeethLibraryElement te: std_teeth) {

			titleMap.put(te.getShapeId(), te.getTitle());

			ImageIcon icon = createImage(te);
			if(icon != null) {
				if(DEBUG) {
					System.out.println("added thumb for STD: " + te);
				}
				if(DEBUG && imageMap.containsKey(te.getShapeId())) {
					new RuntimeException("teeth thumnail already exists");
				}
				imageMap.put(te.getShapeId(), icon);
			}
			
			model.addElement(te);
		}
		
		for(TeethLibraryUI.TeethLibraryElement te: user_teeth) {

			titleMap.put(te.getShapeId(), te.getTitle());

			ImageIcon icon = createImage(te);
			if(icon != null) {
				if(DEBUG) {
					System.out.println("added thumb for USER: " + te);
				}
				if(DEBUG && imageMap.containsKey(te.getShapeId())) {
					new RuntimeException("teeth thumnail already exists");
				}
				imageMap.put(te.getShapeId(), icon);
			}
						
			model.addElement(te);
		}
		
	}

	/**
	 * Returns null when the library produces no image. Otherwise it scales the image to fit within
	 * 100 by 120 with its aspect ratio preserved.
	 */
	private ImageIcon createImage(TeethLibraryUI.TeethLibraryElement teethElement) {
		
		BufferedImage img = m_teethLibrary.creatTeethImage(teethElement);
		if(img != null) {
			
			BufferedImage thmb = ImageTools.resizeImageWithAspectRatePreserved(img, 100, 120);
			return new ImageIcon(thmb);
			
		}
		
		return null;
	}

	public JScrollPane getScrollPanel() {
		return scroll;
	}
	
	/**
	 * Fills the list with plain Strings for a standalone preview. The renderer's String branch
	 * uses each string as both the title and the thumbnail key.
	 */
	public void  setTestData() {
		
	    String[] data = { "Test1", "Test2", "Test3", "Test4", "Test5" };
	    
	    imageMap = new HashMap<String, ImageIcon>();
	    
	    try {
	    	imageMap.put("test1", ResImg.loadIcon("i_sd_teeth_32.png"));
		    imageMap.put("test2", ResImg.loadIcon("i_sd_teeth_32.png"));
		    imageMap.put("test3", ResImg.loadIcon("i_sd_teeth_32.png"));
		    imageMap.put("test4", ResImg.loadIcon("i_sd_teeth_32.png"));
		    imageMap.put("test5", ResImg.loadIcon("i_sd_teeth_32.png"));
			
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    
	    for(String s : data) {
	    	model.addElement(s);
	    }
	}
	
	

	public static void main(String[] args) {
		// Builds and shows the dialog on the event dispatch thread with no owner frame and test
		// data only.
		SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			TeethSelectionListDialog dialog = new TeethSelectionListDialog(null);
			dialog.setTestData();
			dialog.setVisible(true);
			}
		});
	}
	
	
	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void addActionListener (ITeethLibrarySelectionListener selectionListener) {
		this.m_SelectionListener = selectionListener;		
	}

	
	/**
	 * Must be called before createListItems and before clicks can take effect, since both
	 * createImage and onSelected depend on this reference.
	 */
	public void setTeethLibrary(TeethLibraryUI teethLibrary) {
		this.m_teethLibrary = teethLibrary;
	}

	
	/**
	 * Removes only the first row whose shape id equals the given element's. The loop stops there
	 * because removing a row shifts the indices of the rows after it. Null rows are skipped.
	 */
	public void removeItem(TeethLibraryUI.TeethLibraryElement elem) {
		for(int i = 0; i < model.size(); i ++) {
			TeethLibraryUI.TeethLibraryElement item = (TeethLibraryUI.TeethLibraryElement) model.getElementAt(i);
			if(item == null) {
				continue;
			}
			if(item.shapeId.equals(elem.shapeId)) {
				model.removeElement(item);
				titleMap.remove(item.shapeId);
				list.updateUI();
				list.invalidate();
				list.repaint();
				list.repaint();
				this.repaint();
				break;
			}
		}
	}

	/**
	 * Changes the highlight only; unlike onSelected, the library is not notified.
	 */
	public void setSelectedItem(int index) {
		list.setSelectedIndex(index);
		list.revalidate();
	}
	

	/**
	 * Selects the first element whose shape id matches type, ignoring case. String rows are
	 * skipped, and if nothing matches the current selection is left as it is.
	 */
	public void setSelectedItemType(String type) {
		if(DEBUG) {
				System.out.println("setSelectedItemType: " + type);
		}
		
		for(int i = 0; i < model.size(); i ++) {
			Object o = model.getElementAt(i);
			if(!(o instanceof TeethLibraryUI.TeethLibraryElement)) {
				continue;
			}
			
			TeethLibraryUI.TeethLibraryElement item = (TeethLibraryUI.TeethLibraryElement) o;

			if(!item.getShapeId().equalsIgnoreCase(type)) {
				continue;
			}
			
			if(DEBUG) {
				System.out.println("setSelectedItemType: setItem: ["+ i + "]:" + item);
			}
			
			list.setSelectedIndex(i);
			break;
		}
	}

	
	/**
	 * Renders every cell with one shared label that shows the default teeth icon and the element
	 * title. The border colour marks selection and the background colour marks focus.
	 */
	class TeethListRendererSimpleIcon extends DefaultListCellRenderer {

        ImageIcon defaulIcon;
        JLabel label;
        JPanel panel;
        
        Color m_DefColor = UIManager.getColor("List.textBackground");
        Color m_FocusColor = Color.WHITE;
        
        public TeethListRendererSimpleIcon() {
            setBackground(UIManager.getColor("List.textBackground"));
            setForeground(UIManager.getColor("List.textForeground"));
            
            defaulIcon = RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png"));
            
            	label = new JLabel();
            	label.setIcon(defaulIcon);
            	label.setOpaque(true);
            	label.setFont(label.getFont().deriveFont(14.0f));
           	
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {

        	String txt = "";
        	
        	// Text is updated only for library elements; any other value keeps whatever text the
        	// label showed last.
        	if (value instanceof TeethLibraryUI.TeethLibraryElement) {
        		txt = ((TeethLibraryUI.TeethLibraryElement) value).getTitle();
        		label.setText(txt);
        	}
        
        	
            if(isSelected) {
            	label.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
            } else {

            	label.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            }  
            
            if(cellHasFocus) {
            	label.setBackground(m_FocusColor);
            } else {
            	label.setBackground(m_DefColor);           	
            }
            
            label.setSize(getMinimumSize());
            
            return label;
        }

    }
	

	/**
	 * Paints each row as a centred thumbnail above a white title on the dialog's blue background.
	 * One panel is reused for every cell, as JList paints renderer components as stamps, so each
	 * call must reset the icon, text and border.
	 */
	public class TeethListRenderer implements ListCellRenderer {

		private static final boolean DARK = true;
		ImageIcon defaulIcon = RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png"));
		JLabel labelImg;
		JLabel labelTitle;
		JPanel panel;
		
		Color bg = new Color(67, 91, 121);
		
		{
			labelImg = new JLabel();
			
			labelTitle = new JLabel();
			labelTitle.setHorizontalTextPosition(JLabel.LEFT );
			labelTitle.setForeground(Color.WHITE);
			
			JPanel pImg = new JPanel();
			pImg.setLayout(new BoxLayout(pImg, BoxLayout.X_AXIS));
			pImg.setAlignmentX(Component.CENTER_ALIGNMENT);
			// Glue on both sides centres the image horizontally; the title row below is built the
			// same way.
			pImg.add(Box.createHorizontalGlue());
			pImg.add(labelImg);
			pImg.add(Box.createHorizontalGlue());
			pImg.setBorder(BorderFactory.createEmptyBorder());
			pImg.setOpaque(false);
			
			JPanel pTit = new JPanel();
			pTit.setLayout(new BoxLayout(pTit, BoxLayout.X_AXIS));
			pTit.setAlignmentX(Component.CENTER_ALIGNMENT);
			pTit.add(Box.createHorizontalGlue());
			pTit.add(labelTitle);
			pTit.add(Box.createHorizontalGlue());
			pTit.setBorder(BorderFactory.createEmptyBorder());
			pTit.setOpaque(false);
			
			panel = new JPanel();
			
			JPanel p2 = new JPanel();
			p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
			p2.setBorder(BorderFactory.createEmptyBorder());
			
			p2.add(Box.createVerticalStrut(1));
			p2.add(pImg);
			p2.add(pTit);
			p2.add(Box.createVerticalStrut(1));
			
			p2.setOpaque(false);
			
			// Strips of 2 pixels above and below, plus 1 pixel inside p2, leave a gap between
			// neighbouring cells.
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalStrut(2));
			panel.add(p2);
			panel.add(Box.createVerticalStrut(2));
			
			panel.setBackground(bg);

		}

		@Override
		public Component getListCellRendererComponent(
				JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			

			String txt = "";
			String imgKey = "";
			
			if (value instanceof TeethLibraryUI.TeethLibraryElement) {
		        imgKey = ((TeethLibraryUI.TeethLibraryElement) value).getShapeId();
				txt = ((TeethLibraryUI.TeethLibraryElement) value).getTitle();
			} else {
				// Any value that is not a library element is cast to String and used both as the
				// thumbnail key and as the title.
				String key = (String) value;
				imgKey = key;
				txt = (String) value;
			}
			

			int w = list.getWidth();
			
			// Rows with no cached thumbnail get a null icon, which clears the image left from the
			// previously painted row.
			ImageIcon img = imageMap.get(imgKey);
			labelImg.setIcon(img);
			labelTitle.setText(txt);
			
			Color bg = new Color(67, 91, 121);
		
			// A selected cell gets a white 2 pixel border, and an unselected cell gets a border of
			// the same width in the background colour, so selecting a row never changes its size.
			if(isSelected) {
				
				panel.setBackground(bg);
				panel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 2));
			

			} else {
				panel.setBackground(bg);
				panel.setBorder(BorderFactory.createLineBorder(bg, 2));
			}

			panel.validate();
			panel.repaint();
			
			return panel;
		}
	}

}
