package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ToothMask;

/** Panel that displays thumbnails of a set of intra images in a (fixed) tooth position grid.<br>
 *  user component
 */
public class IntraNavigatorPanel extends RxPanel {
	private static final int N_TEETH = 32;									// number of teeth in the jaws
	private static final int ALL_DATES = 0;									// immaginary date for all images
	private static final String  CMD_ALL_DATES = Integer.toString(ALL_DATES);	

	// Tooth width in upper jaw
	private int[] UP_WIDTHS;
	
	// Tooth width in lower jaw 
	private int[] LO_WIDTHS;
	private int m_FontSize;
	private int m_NumIconHeight;		// icon height
	
	private static final int BEG_IDX_UP = 0;
	private static final int END_IDX_UP = 15;
	private static final int BEG_IDX_LO = 31;
	private static final int END_IDX_LO = 16;

	
	private final Dimension m_MinimumSize = new Dimension();
	
	private IntraNavigatorState m_NavigatorState;			//!< The navigator's state
	private ArrayList<CDecodedImage> m_arrImages;			//!< The images displayed in the navigator panel
	private int   m_DateFilter = ALL_DATES;					//!< The currently used date filter
	private double m_dImageScale = -1.0;					//!< Scaling factor for the navigator images.
	
	private JScrollPane m_DateSelectionPane;				//!< The scroll pane for the date selection 
	private JPanel m_SelectionPanel;			   			//!< The panel containing the selection checkboxes and buttons
	private JCheckBox m_cbPeriapicals;						//!< The "shot" checkbox
	private JCheckBox m_cbBitewings;						//!< The "bitewing" checkbox
	private JRadioButton[] m_rbDates;						//!< The radio buttons for the image dates
	private Color m_BackgroundColor;						//!< The background color of the navigator panel
	
	public static Font m_Font;			//!< The font to use
	
	private IIntraNavigatorListener m_parent;	//!< The parent wanting to know about the changes 
			
	private ImageRowPanel m_UpperJawPanel;			//!< The panel holding the upper jaw images
	private ImageRowPanel m_LowerJawPanel;			//!< The panel holding the lower jaw images
	private ImageRowPanel m_BitewingPanel;			//!< The panel holding the bitewing images
	
	private int m_nRowHeight;						//!< The row height of the image rows
	
	private JToolBar m_ToothNumBarUp;			//!< The tooth number buttons of the upper jaw
	private JToolBar m_ToothNumBarLo;			//!< The tooth number buttons of the lower jaw
	private JPanel   m_ToothNumPanel;			//!< The tooth number panel (containing the two buttons bars)
	private JToggleButton[] m_Buttons;			//!< The buttons for the separate tooth positions
	
	// The JLabels for the image counts on the tooth number icons
	private final JLabel[] m_ImageCntLabels = new JLabel[N_TEETH];
		
	private IImgOverviewListener m_ImgOverviewListener;		//!< Listener notified when a thumbnail is double clicked
	Dimension m_ScreenSize;
	
	private static double m_ThumbScale = 0.228;
	
	JPanel navigatorPanel;
	
	// The FontMetrics for the tooth number buttons
	private static FontMetrics m_FM = null;
	
	// Overall structure:
	// navigatorPanel
	// selectionPanel  (optional)
	// 
	// navigatorPanel:
	// - m_UpperJawPanel
	// - m_ImageCntLabels (upper)
	// - m_ToothNumPanel (m_ToothNumBarUp, m_ToothNumBarLo)
	// - m_ImageCntLabels (lower)
	// - m_LowerJawPanel
	// - m_BitewingPanel
	// 
	// selectionPanel:
	// - m_DateSelectionPane
	// - image type checkboxes
	//
	public IntraNavigatorPanel(IIntraNavigatorListener parent, 
							   IntraNavigatorState state, 
							   Dimension screenSize,
							   IImgOverviewListener imgOverviewListener
							   ) {
		super(0, null);
		setSizes(screenSize);
		m_NavigatorState = state;
		m_parent = parent;
		m_ImgOverviewListener = imgOverviewListener;
		m_BackgroundColor = new Color( RxSettings.getGN(200,0xFF37373C));
		m_ScreenSize = screenSize;
		create_GUI();
	}
	
	/** Sets the navigator's images.
	 *  @param arrImages		the new navigator images
	 *  @param bReset			if <b>true</b> reset the navigator's state
	 */
	public void setImages(ArrayList<CDecodedImage> arrImages,boolean bReset) {
		m_arrImages = arrImages;
		
		if(bReset) {
			// if new images -> initialize the state
			m_NavigatorState.initState();
			// Done before setDatePanel, which rebuilds the date radio buttons with "all dates"
			// selected, so the tooth and checkbox widgets hold the new state first.
			restoreState();									// restore the button/checkbox states of the new state
		} else {
			// Saved before the date buttons are rebuilt so the chosen date index survives and is
			// reapplied by restoreState below.
			saveState();									// not resetting, so save the old state
		}
		setDatePanel();
		setImageTypeButtons();
		updateSelectionFilter();
		// The scale depends on the indices set just above, so updateSelectionFilter must run
		// first.
		calcImageScale(m_nRowHeight);						// calculate the thumbnail's scale factor
		enableSelectable();
		setImageCounts();
		
		// if resetting the state, the state has already been initialized
		// and all widgets have been updated accordingly. Restoring here
		// would update according to the old state, overriding the new one.
		if(!bReset) {
			restoreState();									// not resetting, so restore the (old) state
		}
	}
	
	public void updateSelectionFilter() {
		m_UpperJawPanel.setIndices();
		m_LowerJawPanel.setIndices();
		m_BitewingPanel.setIndices();
	}

	/* Returns the nav's complete required height, consisting of:
	 * - the height of the tooth number panel
	 * - the 3 image rows
	 * - 2 times the height of the image count panel (above the upper jaw and below the lower jaw).
	 */
	public int getRequiredHeight() {
		// The extra 4 pixels cover the 1-pixel empty borders of the two count panels and the two
		// tool bars.
		return m_ToothNumPanel.getPreferredSize().height+
			   3*m_nRowHeight+4+
			   2*m_ImageCntLabels[0].getPreferredSize().height;
	}
	
	/** Sets the visibility of the intra navigator. 
	 * When it is set to true, the panel restores its state, i.e.
	 * the whole ui; when it is set to false, it saves the current state.
	 */
	public void setVisible(boolean bVisible) {
		super.setVisible(bVisible);
		if(bVisible) {
			restoreState();
		} else {
			saveState();
		}
	}
	
	/** Clears the current state and repaints the thumbnails 
	 *  @param bAll True: also clear date and image type selections.
	 */
	public void clearSelection(boolean bAll) {
		m_NavigatorState.clearSelection(bAll);
		restoreState();
	}
	
	/** Sets the panel's sizes 
	 */
	private void setSizes(Dimension screenSize) {
		// Base values, scaled below
		UP_WIDTHS = new int[] { 17, 22, 19, 20, 18, 14, 13, 13,  13, 13, 14, 18, 20, 19, 22, 17 };
		LO_WIDTHS = new int[] { 22, 20, 18, 14, 13, 10, 10, 13,  13, 10, 10, 13, 14, 18, 20, 22 };
		
		double fScale = 1.2;
		
		m_FontSize = 9;				// the used font size
		m_NumIconHeight = 15;		// icon height
		
		// Smaller thumbnails if a small Y resolution is used
		if( UITools.isInSmallYMode() ) {
			// Static field: once small mode is seen, every later instance also uses 0.18.
			m_ThumbScale = 0.18;
		}
		
		// Scale the upper jaw widths
		for(int i=0; i<UP_WIDTHS.length; i++) {
			// Widths are truncated after scaling, e.g. 17*1.2 = 20.4 becomes 20.
			UP_WIDTHS[i] = (int)(UP_WIDTHS[i]*fScale);
		}
		
		// Scale the lower jaw widths
		for(int i=0; i<LO_WIDTHS.length; i++) {
			LO_WIDTHS[i] = (int)(LO_WIDTHS[i]*fScale);
		}		
	}
	
	/** Saves the navigator's ui elements state in its state object
	 */
	public void saveState() {
		if( m_cbPeriapicals != null ) {
			m_NavigatorState.m_bShowPeriapicals = m_cbPeriapicals.isSelected();
		}
		
		if( m_cbBitewings != null ) {	
			m_NavigatorState.m_bShowBitewings = m_cbBitewings.isSelected();
		}
		
		// Assumes m_ToothSelection is no longer than m_Buttons (32 entries).
		for(int i=0; i<m_NavigatorState.m_ToothSelection.length; i++) {
			m_NavigatorState.m_ToothSelection[i] = m_Buttons[i].isSelected();
		}

		if( m_rbDates != null ) {
			for(int i=0; i<m_rbDates.length; i++)  {
				if( m_rbDates[i].isSelected()) {
					m_NavigatorState.m_nDateSelectionIndex = i;
				}
			}
		}
	}
	
	/** Restores the navigator's ui elements state using its state object, and update display.
	 */
	public void restoreState() {
		if( m_cbPeriapicals != null && m_cbBitewings != null ) {
			m_cbPeriapicals.setSelected(m_NavigatorState.m_bShowPeriapicals);
			m_cbBitewings.setSelected(m_NavigatorState.m_bShowBitewings);
		}
		
		for(int i=0; i<m_NavigatorState.m_ToothSelection.length; i++) {
			m_Buttons[i].setSelected(m_NavigatorState.m_ToothSelection[i]);
		}

		// The index is range-checked because the date buttons are rebuilt per image set and can be
		// fewer than the stored index.
		if( m_rbDates != null && m_NavigatorState.m_nDateSelectionIndex >= 0 &&
									  m_NavigatorState.m_nDateSelectionIndex < m_rbDates.length) {
			m_rbDates[m_NavigatorState.m_nDateSelectionIndex].setSelected(true);
			m_DateFilter = Integer.parseInt(m_rbDates[m_NavigatorState.m_nDateSelectionIndex].getActionCommand());
		}
		
		selChanged();
	}
	
	/** Enables those tooth buttons that are selectable depending on the
	 *  current image set.
	 */
	private void enableSelectable() {
		if( m_Buttons == null) return;
		
		for(int i=0; i<m_Buttons.length; i++) {
			m_Buttons[i].setEnabled(false);
		}

		if( m_arrImages == null) return;
		int nImages = m_arrImages.size();
		if( nImages == 0 ) return;
		
		int nPlacement = 0;			// no filter
		int nDate = 0;				// all dates
		
		for(int i=0; i < m_Buttons.length; i++) {
			int nTeeth = i+1;
			for(int j=0; j<nImages; j++) {
				if( m_arrImages.get(j).getCImage().isIncluded(nTeeth, nDate,nPlacement)) {
					m_Buttons[i].setEnabled(true);
					break;
				}
			}
		}
	}
	
	/** Creates the GUI components
	 */
	private void create_GUI() {
		m_Font = new Font( "NavigatorFont", Font.PLAIN, m_FontSize);
		ImageView.m_IntraNavigatorPanelFont = m_Font;
		
		add(createNavigatorPanel());
		// The selection panel is built only when a screen size was given; without it the
		// checkboxes and date buttons stay null and every use of them is guarded.
		if( m_ScreenSize != null) {
			addSelectionPanel();
		}

		// The width is taken from the maximum size before setMaximumSize, and the height from the
		// laid-out contents; getMinimumSize and getPreferredSize then return this same object.
		Dimension dimMax = getMaximumSize();
		m_MinimumSize.width = dimMax.width;
		m_MinimumSize.height = getRequiredHeight();
		setMaximumSize(new Dimension(m_MinimumSize));
		setPreferredSize(new Dimension(m_MinimumSize));
		setBackground(m_BackgroundColor);
	}
	
	public Dimension getMinimumSize() {
		return m_MinimumSize;
	}
	
	public Dimension getPreferredSize() {
		return m_MinimumSize;
	}

	/** Sets the background color of the panel and its components 
	 */
	public void setBackground(Color c) {
		m_BackgroundColor = c;
		super.setBackground(m_BackgroundColor);
		if( navigatorPanel != null) {
			navigatorPanel.setBackground(m_BackgroundColor);
		}

		if( m_ToothNumBarUp != null) {
			m_ToothNumBarUp.setBackground(m_BackgroundColor);
		}

		if( m_ToothNumBarLo != null) {
			m_ToothNumBarLo.setBackground(m_BackgroundColor);
		}
		
		if( m_ToothNumPanel != null) {
			m_ToothNumPanel.setBackground(m_BackgroundColor);
		}
		
		if( m_BitewingPanel != null) {
			m_BitewingPanel.setBackground(m_BackgroundColor);
		}
		
		if( m_UpperJawPanel != null) {
			m_UpperJawPanel.setBackground(m_BackgroundColor);
		}
		
		if( m_LowerJawPanel != null) {
			m_LowerJawPanel.setBackground(m_BackgroundColor);
		}
	}
	
	/** Creates the tooth number buttons and the thumbnail image rows
	 *  @return The navigator panel
	 */
	private JPanel createNavigatorPanel() {
		navigatorPanel = PanelFactory.createEmptyPanel(1);
		navigatorPanel.setBackground(m_BackgroundColor);
		
		// Tooth number panel
		m_ToothNumPanel = createToothNumPanel();
		Dimension dim = m_ToothNumPanel.getPreferredSize();
		
		// Rows of thumbnail images
		dim = new Dimension(dim.width,(int)(dim.width*m_ThumbScale));
		
		m_nRowHeight = dim.height;
		// UP JAW (placement 1)
		m_UpperJawPanel = new ImageRowPanel(dim,1);	// uses this.parent and this.images
		navigatorPanel.add(m_UpperJawPanel);
		m_UpperJawPanel.setRowHeight(m_nRowHeight);
		
		// UP COUNT
		JPanel panelUpCount = createImageCntPanel(UP_WIDTHS,m_ImageCntLabels,
												  BEG_IDX_UP,END_IDX_UP);
		panelUpCount.setOpaque(false);
		navigatorPanel.add(panelUpCount);
		panelUpCount.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		
		// TOOTH NUMBERS
		navigatorPanel.add(m_ToothNumPanel);
		
		// LO COUNT
		JPanel panelLoCount = createImageCntPanel(LO_WIDTHS,m_ImageCntLabels,
										  		  BEG_IDX_LO,END_IDX_LO);
		panelLoCount.setOpaque(false);
		navigatorPanel.add(panelLoCount);
		panelLoCount.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		
		m_ToothNumPanel.setBackground(m_BackgroundColor);
		
		// LO JAW (placement 2)
		m_LowerJawPanel = new ImageRowPanel(dim,2);	// uses this.parent and this.images
		navigatorPanel.add(m_LowerJawPanel);
		m_LowerJawPanel.setRowHeight(m_nRowHeight);
		
		// BITEWINGS (placement 3)
		
		// Flexible filler above the bitewings
		m_BitewingPanel = new ImageRowPanel(dim,3);	// uses this.parent and this.images
		navigatorPanel.add(PanelFactory.createFillerY());
		navigatorPanel.add(m_BitewingPanel);
		m_BitewingPanel.setRowHeight(m_nRowHeight);
		
		calcImageScale(m_nRowHeight);
		
		return navigatorPanel;
	}
	
	/** Creates the selection panel containing the "shots" and type "bitewing" chechboxes, 
	 *  and the buttons for the date selection
	 */
	private void addSelectionPanel() {
		
		//dates scroll pane
		m_DateSelectionPane = new JScrollPane();
		m_DateSelectionPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// dates scroll pane + buttons
		JPanel otherButtons = createImageTypeCheckBoxPanel();
		
		m_SelectionPanel = PanelFactory.createEmptyPanel(1);
		m_SelectionPanel.add(m_DateSelectionPane);
		m_SelectionPanel.add(otherButtons);
		
		add(m_SelectionPanel);
				
		Dimension dimPref = new Dimension(m_SelectionPanel.getPreferredSize());
		Dimension dimMax = new Dimension(m_SelectionPanel.getMaximumSize());
		dimMax.width = dimPref.width;
		dimMax.height = getRequiredHeight();
		m_SelectionPanel.setMaximumSize(dimMax);
	}

	/** Updates the image counts on top and below the respective images 
	 */
	private void setImageCounts() {
		// initialize (clear) labels
		for(int i=0; i<m_ImageCntLabels.length; i++) {
			m_ImageCntLabels[i].setText("");
		}
		
		int nImages;
		if( m_arrImages != null) {
			nImages = m_arrImages.size();
		} else {
			nImages = 0;
		}

		if( nImages == 0) {
			return;
		}
		
		// for each tooth position
		for(int j=0; j<m_ImageCntLabels.length; j++) {
			int nCount = 0;
			// read all images
			for(int i=0; i < nImages; i++) {
				if( ToothMask.isBitSet(m_arrImages.get(i).getImageInfo().getToothMask(),j+1)) {
					nCount++;
				}
			}

			// Only non-zero counts are shown to unclutter
			if( nCount > 0) {
				m_ImageCntLabels[j].setText(Integer.toString(nCount));
			}
		}
	}

	/** Updates the "shots" and "bitewings" checkboxes so that the currently checked
	 *  date matches the checkboxes:
	 *  i.e. if the current date includes only bitewings, this is preselected and disabled,
	 *  etc.
	 */
	private void setImageTypeButtons() {
		// Without the selection panel there are no checkboxes to update.
		if( m_cbPeriapicals == null || m_cbBitewings == null) return;
		
		int nBitewingImages = 0;
		int nAllImages = 0;
		int nToothNumber = 0;	// don't filter  
		int nPlacement = 0;		// don't filter
		
		if( m_arrImages != null) {
			int nImages = m_arrImages.size();
			for(int i=0; i<nImages; i++)  {
				if( m_arrImages.get(i).getCImage().isIncluded(nToothNumber,m_DateFilter,nPlacement)) {
					if( m_arrImages.get(i).getCImage().getImagePlacement() == 3)	{	// bitewing
						nBitewingImages++;
					}
					nAllImages++;
				}
			}
			
			// If the current date has only one image type, that type is forced on and both boxes
			// are locked. A date filter with no images also falls into this first branch.
			if( nBitewingImages == 0) {	// No bitewings, all shots
				m_cbBitewings.setSelected(false);
				m_cbBitewings.setEnabled(false);
				m_cbPeriapicals.setSelected(true);
				m_cbPeriapicals.setEnabled(false);
			} else if( nBitewingImages == nAllImages) {	// All bitewings, no shots
				m_cbBitewings.setSelected(true);
				m_cbBitewings.setEnabled(false);
				m_cbPeriapicals.setSelected(false);
				m_cbPeriapicals.setEnabled(false);
			} else { // Both bitewings and shots available
				m_cbBitewings.setSelected(true);
				m_cbBitewings.setEnabled(true);
				m_cbPeriapicals.setSelected(true);
				m_cbPeriapicals.setEnabled(true);
			}
		}
	}
		
	/** Called when a tooth button or a checkbox has changed, updates the nav's UI
	 */
	private void selChanged() {
		// At least one image type must be shown
		if( m_cbPeriapicals != null && m_cbBitewings != null) {
			// Turns periapicals back on when both types are off, so at least one image type is
			// always shown.
			if( !m_cbPeriapicals.isSelected() &&
				!m_cbBitewings.isSelected()) {
				m_cbPeriapicals.setSelected(true);
			}
		}
		updateSelectionFilter();
		if( m_arrImages != null) {
			// State is saved before updateSelection so the selection is computed from the current
			// widget values.
			saveState();
			m_NavigatorState.updateSelection(m_arrImages,m_DateFilter);
			if (m_parent != null) {
				m_parent.navigatorSelectionChanged(m_NavigatorState.getImageSelection());
			}
		}
		
		m_UpperJawPanel.repaint();
		m_LowerJawPanel.repaint();
		m_BitewingPanel.repaint();
		
		repaint(getBounds());
	}

	/** Creates the text labels above/below the thumbnail images
	 *  @param nWidths 		tooth button widths
	 *  @param labels		the labels holding the tooth image counts 
	 *  @param nIdxStart	Start tooth index (e.g. 0 for upper jaw).
	 *  @param nIdxEnd		End tooth index (e.g. 15 for upper jaw).
	 */
	private JPanel createImageCntPanel(int[] nWidths, JLabel[] labels,int nIdxStart,int nIdxEnd) {
		JPanel panel = PanelFactory.createEmptyPanel(0);
		panel.setBackground(m_BackgroundColor);
		int nPanelWidth = m_ToothNumPanel.getPreferredSize().width;
		
		int nTotal = 0;
		for(int i=0; i<nWidths.length; i++) {
			nTotal += nWidths[i];
		}

		// Half of the space left beside the label widths goes on each side to line up the counts
		// with the tooth buttons. A negative result would give a negative strut width.
		Dimension dimStrut = new Dimension((nPanelWidth-nTotal)/2,0); 
		panel.add(Box.createRigidArea(dimStrut));

		int nIdx = 0;
		if( nIdxStart < nIdxEnd) {
			for(int i=nIdxStart; i<=nIdxEnd; i++) {
				// nIdx walks the widths array in display order while i walks tooth indices,
				// descending for the lower jaw (31 down to 16).
				labels[i] = createToothCntLabel(nWidths[nIdx++]);
				panel.add(labels[i]);
			}
		} else {
			for(int i=nIdxStart; i>=nIdxEnd; i--) {
				labels[i] = createToothCntLabel(nWidths[nIdx++]);
				panel.add(labels[i]);
			}
		}
		panel.add(Box.createRigidArea(dimStrut));
		return panel;
	}
		
	/** Creates a JLabel for the tooth image count.
	 *  @param nWidth			The label's width
	 *  @return The created label
	 */
	private JLabel createToothCntLabel(int nWidth) {
		JLabel lbl = new JLabel("1");
		lbl.setFont(m_Font);
		lbl.setHorizontalAlignment(JLabel.CENTER);
		lbl.setForeground(Color.WHITE);
		Dimension dim = new Dimension(lbl.getPreferredSize());
		dim.width = nWidth;
		// Height is taken from a "1" label and then trimmed by 2 pixels to keep the count rows
		// compact.
		dim.height -= 2;
		LayoutTools.setComponentSize(lbl,dim.width,dim.height);
		return lbl;
	}
											   
	/** Returns the "1/2" (Periapicals / Bitewings) checkbox panel */
	private JPanel createImageTypeCheckBoxPanel() {		
		// Create the "1/2" (Perapicals / Bitewings) checkbox panel
		String cmd =  ResImg.L_PERIAPICALS;
		AbstractAction actSP = new AbstractAction(cmd) {
			public void actionPerformed(ActionEvent e) {
				selChanged();
			}
		};

		cmd =  ResImg.L_BITEWINGS;
		AbstractAction actSB = new AbstractAction(cmd) {
			public void actionPerformed(ActionEvent e) {
				selChanged();
			}
		};
		
		// The checkboxes allowing to selec/deselect the shots and bitewings panels
		m_cbPeriapicals = new JCheckBox(actSP);
		m_cbBitewings = new JCheckBox(actSB);

		// Removing vertical margins from checkboxes
		Insets inset1 = m_cbPeriapicals.getMargin();
		inset1.bottom=0;
		m_cbPeriapicals.setMargin(inset1);
		m_cbPeriapicals.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_cbPeriapicals.setAlignmentY(Component.TOP_ALIGNMENT);
		
		Insets inset2 = m_cbBitewings.getMargin();
		inset2.top=0;
		m_cbBitewings.setMargin(inset2);
		m_cbBitewings.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_cbBitewings.setAlignmentY(Component.TOP_ALIGNMENT);

		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.add(m_cbPeriapicals);
		panel.add(m_cbBitewings);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		return panel;
	}
		
	
	/** Updates the date radio button panel to the currently used images */
	private void setDatePanel() {
		m_DateFilter = ALL_DATES;
		createDateRadioButtons();
		JPanel panel = PanelFactory.createEmptyPanel(1);
		// An array of length 2 is "all dates" plus one real date, so date buttons only appear when
		// there are at least two distinct dates.
		if( m_rbDates != null && m_rbDates.length > 2) { // do not show single date 
			for( int i=0; i<m_rbDates.length; i++) {
				panel.add(m_rbDates[i]);
				m_rbDates[i].setMargin(new Insets(0,0,0,0));
			}
		}
		if( m_DateSelectionPane != null) {
			m_DateSelectionPane.setViewportView(panel);
		}
	}
		
	/** Called when another date has been selected, updates the image type checkboxes and
	 *  and the UI
	 */
	private void dateSelChanged() {
		setImageTypeButtons();
		selChanged();
	}

	/** Creates a radio button for a date.
	 *  @param nDate	The date for which the button should be created or null for all dates
	 *  @return The created radio button 
	 */ 
	private JRadioButton createDateButton(String nDate) {
		String text;
		String command;
		
		if( nDate== null) {
			text = ResImg.L_ALL_DATES;
			command = CMD_ALL_DATES;
		} else {
			text = RxTimeTools.formatDate(nDate);
			command = nDate;
		}

		AbstractAction act = new AbstractAction(text) {
			public void actionPerformed(ActionEvent e) {
				// The action command holds the date as a decimal string, with "0" (ALL_DATES) for
				// all dates; parseInt turns it back into the filter value.
				m_DateFilter = Integer.parseInt(e.getActionCommand());
				dateSelChanged();						
			}
		}; 
		act.putValue(Action.ACTION_COMMAND_KEY, command);
		return new JRadioButton(act);
	}
	
	/** Creates the radio buttons for the individual dates found in the images and sets the default date.
	 *  The "all dates" is selected for default.
	 */
	private void createDateRadioButtons() {
		m_rbDates = null;
		ButtonGroup bgDates = new ButtonGroup();
		
		ArrayList<String> alDates = getImageDates();
		
		// Leaves m_rbDates null when no image has a positive date, so saveState and restoreState
		// skip the date part.
		if( alDates == null || alDates.size() == 0) return;
		
		int nDates = alDates.size()+1;
		
		m_rbDates = new JRadioButton[nDates];
		
		// Add "All dates" button
		m_rbDates[0] = createDateButton(null);
		bgDates.add(m_rbDates[0]);
		
		for(int i=1; i<nDates; i++) {
		   String date = alDates.get(i-1); 
		   m_rbDates[i] = createDateButton(date);
		   bgDates.add(m_rbDates[i]);
		}
		
		m_rbDates[0].setSelected(true);
	}

	/** Collects the different image dates in an Arraylist. The list is NOT sorted,
	 *  it is assumed that the images are already sorted (e.g. by date). As soon as a different date is read,
	 *  it is inserted into the list and saved as previous date.
	 * @return The created image date arraylist, containing all image dates in one instance
	 */ 
	private ArrayList<String> getImageDates() {
		if( m_arrImages == null || m_arrImages.size() == 0) return null;
		
		int nPrevDate = 0;
		int nCurDate;
		int nImages = m_arrImages.size();

		ArrayList<String> alDates = new ArrayList<String>(nImages);
		
		// Note: images are assumed to be sorted (e.g. by date). As soon
		//       as a different date is read it is saved as previous date
		//	     and inserted into the list. 
		for(int i=0; i<nImages; i++) {
			nCurDate = m_arrImages.get(i).getCImage().getImageInfo().getImageDate();
			// if zero: ignore
			if( nCurDate > 0) {
				// only different dates
				if( nCurDate != nPrevDate) {
					alDates.add(Integer.toString(nCurDate));
					nPrevDate = nCurDate;
				}
			}
		}
		return alDates;
	}
	
	/** Calculates the image scale to make all images of the same height 
	 *  @param nRowHeight 	the row height in which all images must fit
	 **/
	private void calcImageScale(int nRowHeight) {
		if(m_arrImages == null) return;

		// Search for the biggest images
		int nHeightUp = m_UpperJawPanel.getMaxImageHeight();
		int nHeightLo = m_LowerJawPanel.getMaxImageHeight();
		int nHeightBW = m_BitewingPanel.getMaxImageHeight();
		
		// One common scale is taken from the tallest image across all three rows, so thumbnails in
		// every row are drawn at the same scale.
		nHeightUp = Math.max(nHeightUp, nHeightBW);
		nHeightUp = Math.max(nHeightUp, nHeightLo);
		// If no row has an image, or the rows are not laid out yet, the divisor is 0 and the scale
		// becomes Infinity, or NaN when the row height is also 0.
		m_dImageScale = (double)nRowHeight/(double)nHeightUp;
	}
	
	/** Creates the tooth number panel containing a button bar for each jaw,
	 *  made invisible to get sensitive tooth buttons without getting
	 *  a visible border/background.
	 */
	private JPanel createToothNumPanel() {
		// Create the buttons for all teeth. The buttons show
		// tooth numbers and allow selecting a tooth.
		// These buttons are then shown in two different button
		// bars, one for the upper and the other for the lower
		// jaw.
		// To center the buttons, they are put in separate panels
		// with surrounding horizontal struts.
		m_Buttons = createToothNumButtons();
		
		m_ToothNumBarUp = createToothNumBar(m_Buttons, BEG_IDX_UP,END_IDX_UP);
		m_ToothNumBarLo = createToothNumBar(m_Buttons, BEG_IDX_LO,END_IDX_LO);
		
		m_ToothNumBarUp.setBackground(m_BackgroundColor);
		m_ToothNumBarLo.setBackground(m_BackgroundColor);
		
		int nWidthUp = m_ToothNumBarUp.getPreferredSize().width;
		int nWidthLo = m_ToothNumBarLo.getPreferredSize().width;
				
		JPanel up = PanelFactory.createEmptyPanel(0);
		JPanel lo = PanelFactory.createEmptyPanel(0);
		
		Dimension dim = new Dimension(m_Buttons[0].getPreferredSize());
		dim.height = 0;

		up.add(Box.createHorizontalStrut(dim.width));
		up.add(m_ToothNumBarUp);
		up.add(Box.createHorizontalStrut(dim.width));
		
		// To center the lower teeth row, we add the difference
		// between up and loweer to the respective struts.
		Dimension dim2 = new Dimension(dim);
		// Integer division: an odd width difference leaves the lower bar 1 pixel left of centre.
		dim2.width += (nWidthUp-nWidthLo)/2;
		
		lo.add(Box.createHorizontalStrut(dim2.width));
		lo.add(m_ToothNumBarLo);
		lo.add(Box.createHorizontalStrut(dim2.width));
				
		up.setBackground(m_BackgroundColor);
		lo.setBackground(m_BackgroundColor);
		up.setOpaque(false);
		lo.setOpaque(false);
		
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.add(up);
		panel.add(lo);
		panel.setOpaque(false);
		
		return panel;
	}
	
	/** Creates a button bar for the tooth number buttons.
	 *  All buttons are added without spaces or struts.
	 *  The bars background is made transparent.
	 *  
	 *  @param buttons		The tooth buttons
	 *  
	 *  @param nIdxStart	Start tooth index (e.g. 0 for upper jaw).
	 *  @param nIdxEnd		End tooth index (e.g. 15 for upper jaw).
	 *  
	 * @return The upper or lower tooth number bar depending on the button index order
	 */
	private JToolBar createToothNumBar(JToggleButton[] buttons, int nIdxStart, int nIdxEnd) {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		if(nIdxStart < nIdxEnd) {
			for(int i=nIdxStart; i<=nIdxEnd; i++) {
				tb.add(buttons[i]);
			}
		} else {	// end < start 
			for(int i=nIdxStart; i>=nIdxEnd; i--) {
				tb.add(buttons[i]);
			}
		}
		tb.setBorderPainted(false);
		
		// The 1-pixel gap goes below the upper bar and above the lower bar, so the two bars are
		// separated by 2 pixels.
		if( nIdxStart == BEG_IDX_UP) {
			tb.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		} else {
			tb.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		}
		tb.setOpaque(false);
		return tb;
	}

	/** Selects or unselects the tooth button with the specified index (toggle).
	 *  @param actionCommand This is the tooth index, specified in the action listener of the button
	 */  
	private void updateToothSelection(String actionCommand) {
		int nIndex = Integer.parseInt(actionCommand);
		// Toggles the stored state rather than reading the button, and selChanged then calls
		// saveState, which writes the button states back.
		m_NavigatorState.m_ToothSelection[nIndex] = !m_NavigatorState.m_ToothSelection[nIndex];
		selChanged();
	}
	
	/** Creates the tooth buttons for the upper and lower jaw.
	 *  	 
	 *  @return The upper (0-15) and lower (16-31) tooth buttons
	 */
	private JToggleButton[] createToothNumButtons() {
		final Action acts[] = createToothActions();
		
		int numType = RxSettings.getGN(100,0);
		
		JToggleButton tb[] = new JToggleButton[N_TEETH];
		
		String key = "CYREREX_PLAIN_BUTTON";
		for(int i=0; i<N_TEETH; i++) {
			tb[i] = new JToggleButton(acts[i]);
	
			String strNum = ToothMask.getToothLabel(i+1,numType);
			
			int iconWidth, iconHeight;
			if(i < UP_WIDTHS.length) {		// upper jaw
				iconWidth = UP_WIDTHS[i];
			} else {
				// Buttons 16..31 take their widths from LO_WIDTHS at index i-16.
				iconWidth = LO_WIDTHS[i-UP_WIDTHS.length];
			}
			iconHeight = m_NumIconHeight;
			
			Icon normal = getToothNumIcon(strNum,iconWidth,iconHeight,Color.WHITE,Color.BLACK);
			tb[i].setIcon(normal);
			
			Icon iconSelected = getToothNumIcon(strNum,iconWidth,iconHeight,LAFConstants.DARK_BLUE,Color.WHITE);
			tb[i].setSelectedIcon(iconSelected);
			tb[i].setRolloverSelectedIcon(iconSelected);	// like getSelectedIcon()
			
			Icon iconRollOver = getToothNumIcon(strNum,iconWidth,iconHeight,Color.GRAY,Color.WHITE);
			tb[i].setPressedIcon(iconRollOver);
			tb[i].setRolloverIcon(iconRollOver);
			
			// Fixed sizes to eliminate the white space around the buttons
			tb[i].setMaximumSize(new Dimension(iconWidth, iconHeight));
			tb[i].setPreferredSize(new Dimension(iconWidth, iconHeight));
			tb[i].setMinimumSize(new Dimension(iconWidth, iconHeight));
						
			tb[i].setBorder(null);
			// The look-and-feel client property is set on every tooth button.
			tb[i].putClientProperty(key, "TRUE");
			tb[i].setOpaque(false);
		}
		return tb;
	}
		
	/** Creates the actions for the tooth buttons.
	 */
	private Action[] createToothActions() {
		final AbstractAction acts[] = new AbstractAction[N_TEETH];
		
		AbstractAction act = null;
		String cmd=null;
		for(int i=0;i<acts.length;i++) {
			// Each action carries its own tooth index string; the handler reads it from the event,
			// not from the loop variable.
			cmd = Integer.toString(i);
			acts[i] = new AbstractAction() {
			  	public void actionPerformed(ActionEvent e) {
			  		updateToothSelection(e.getActionCommand());
			  	}
		  	};
		  	acts[i].putValue(Action.ACTION_COMMAND_KEY,cmd);	// the tooth index
		}
		return acts;
	}	
	
	/** Returns an FDI tooth label for the specified tooth index.
	 *  Note: Internally an index is used being 0 for FDI 18 and 31 for FDI 48.
	 *  @param nIdx		The tooth index
	 */
	private static String getToothLabelFDI(int nIdx) {
		int nQuadrant;
		int nValue;
		// Index 0..7 gives 18..11, 8..15 gives 21..28, 16..23 gives 38..31 and 24..31 gives
		// 41..48, e.g. 16 -> 38 and 31 -> 48.
		if( nIdx<8 ) {			
			nQuadrant = 1;
			nValue =  8-nIdx;
		} else if( nIdx<16) {
			nQuadrant = 2;
			nValue =  nIdx-7;
		} else if( nIdx<24) {
			nQuadrant = 3;
			nValue =  16-(nIdx-8);
		} else {
			nQuadrant = 4;
			nValue =  nIdx-23;
		}
		return Integer.toString(nQuadrant)+Integer.toString(nValue);
	}
	
	/** Creates the view of tooth number buttons
	 *  @param strNum		the tooth label
	 *  @param nButtonWidth	the icon width
	 *  @param nButtonHeight	the icon height
	 *  @param fillColor 	Button fill color
	 *  @param textColor	Button text color
	 **/
	private Icon getToothNumIcon(String strNum, int nButtonWidth, int nButtonHeight, Color fillColor, Color textColor) {
		BufferedImage bi = new BufferedImage(nButtonWidth, nButtonHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		  
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
				
		g2.setFont(m_Font);
		
		g2.setColor(fillColor);
		// Fill and outline leave the top pixel row and the right and bottom edges as margin.
		g2.fillRoundRect(0,1,nButtonWidth-1,nButtonHeight-2,8,6);
		g2.setColor(Color.WHITE);
		g2.drawRoundRect(0,1,nButtonWidth-2,nButtonHeight-3,8,6);
	    
	    g2.setColor(textColor);
	    
        // The font metrics are fetched once and shared by all icons
        if( m_FM == null) {
        	m_FM = g2.getFontMetrics();
        }
        Rectangle2D stringBounds = m_FM.getStringBounds(strNum, g2);
        
		int nWidth = (int)stringBounds.getWidth();
		int nHeight = (int)stringBounds.getHeight();
		
		// The baseline sits 4 pixels above the bottom. The text is centred horizontally by the
		// measured string width.
		g2.drawString(strNum, (nButtonWidth-nWidth)/2, nButtonHeight-4);
		g2.dispose();
		return new ImageIcon(bi);
	}
	
	/** A panel showing a row of thumbnail images
	 */
	private class ImageRowPanel extends RxPanel {
		private int 	m_nPlacement;	//!< The row's placement (1 = upper jaw, 2 = lower jaw, 3 = bitewings)
		private int[]   m_Indices;		//!< Image indices of each tooth position
		
		private LinkedHashMap<Rectangle, Integer> m_ImageRects = new LinkedHashMap<Rectangle, Integer>();
		
		/**
		 * Creates a new instance of ImageRowPanel with the specified size.
		 * @param size Gives the preferred width and height.
		 * @param nPlacement The row's placement (1 = upper jaw, 2 = lower jaw, 3 = bitewings)
		 */
		public ImageRowPanel(Dimension size, int nPlacement) {
			super(1,null);
			m_nPlacement = nPlacement;
			m_Indices = new int[16];			
			setMinimumSize(size);
			setPreferredSize(size);
			setMaximumSize(size);
			setBackground(m_BackgroundColor);
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if( e.getClickCount() > 1) {
						Rectangle relevantRect = null;
						// If rectangles overlap, the last one in insertion order wins, which is
						// the image painted last and therefore on top.
						for (Rectangle rect : m_ImageRects.keySet()) {
							if (rect instanceof Rectangle && rect.contains(e.getPoint())) {
								relevantRect = rect;
							}
						}
						if (relevantRect != null) {
							Integer inImageID = m_ImageRects.get(relevantRect);
							// All images are deselected first so that only the double-clicked one
							// ends up selected.
							for (CDecodedImage cdIm : m_arrImages) {
								cdIm.setSelected(false);
							}
							for (CDecodedImage cdIm : m_arrImages) {
								// Integer is compared to an int here, so the value is unboxed and
								// compared numerically.
								if (cdIm.getImageID() == inImageID) {
									cdIm.setSelected(true);
									m_NavigatorState.updateSelection(m_arrImages);
									if (m_ImgOverviewListener != null) m_ImgOverviewListener.imageDblClicked(cdIm);
									break;
								}
							}
						}
					}
				}
			});
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Hit areas are rebuilt on every paint, so double clicks only match images drawn in
			// the latest paint.
			m_ImageRects = new LinkedHashMap<Rectangle, Integer>();
			if (m_arrImages == null) return;
			try {
				Rectangle rect = this.getBounds();
				for (int i = 0; i < m_Indices.length; i++) {
					// PAINT
					if (m_Indices[i] >= 0) {
						paintImage(g,rect,i);
					}
				}			
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}

		private void setRowHeight(int nHeight) {
			Dimension dim = new Dimension(getPreferredSize());
			dim.height = nHeight;
			setMinimumSize(dim);
			setPreferredSize(new Dimension(dim));
			setMaximumSize(new Dimension(dim));
			setSize(new Dimension(dim));
		}
		
		private void paintImage(Graphics g, Rectangle rect, int nRowIndex) {
			CImage ii = m_arrImages.get(m_Indices[nRowIndex]).getCImage();
			BufferedImage bim = getBufferedImage(m_arrImages.get(m_Indices[nRowIndex]));
			int nButtonIdx = nRowIndex;
			if(m_nPlacement == 2) {
				// Lower-jaw rows run left to right while buttons 16..31 are stored right to left,
				// so row index i maps to button 31-i (e.g. row 0 -> button 31, row 15 -> button
				// 16).
				nButtonIdx = BEG_IDX_LO-nRowIndex; // reversed tooth order
			}
			Rectangle recChildArea = 
				m_Buttons[nButtonIdx].getBounds();
			
			Dimension d = new Dimension(bim.getWidth(),bim.getHeight());
			d.width = (int)(d.width*m_dImageScale);
			d.height = (int)(d.height*m_dImageScale);
			
			// Button bounds are relative to their tool bar, so the tool bar's x is added to get a
			// position in this row panel's coordinates.
			Rectangle parentBounds = m_Buttons[nButtonIdx].getParent().getBounds();
			int x = recChildArea.x+parentBounds.x;
			int y = 0;
			double dTargetOffset = ii.getIntAttrib(10);
			if (dTargetOffset > 0) {
				// The attribute is read as a percentage of the scaled width; the image is shifted
				// so that point lands on the button centre. Example: width 80, offset 25, button
				// width 20 gives x -= 20-10 = 10.
				x = x-((int)(d.width*dTargetOffset/100)-(recChildArea.width/2)); 
			}
			// Upper-jaw images are bottom-aligned so they sit next to the tooth numbers below
			// them; the other rows stay at the top.
			if (m_nPlacement == 1) {
				y = rect.height - d.height;
			}
			g.drawImage(bim,x,y,d.width,d.height,this);
			Rectangle imageRect = new Rectangle(x, y, d.width, d.height);
			boolean bRectangleFound = false;
			// Rectangle equality is checked field by field along with the image ID, so repainting
			// the same image at the same place adds no duplicate hit area.
			for (Rectangle currentRect : m_ImageRects.keySet()) {
				if (imageRect.x == currentRect.x && 
					imageRect.y == currentRect.y &&
					imageRect.width == currentRect.width &&
					imageRect.height == currentRect.height) {
					if (ii.getImageID() == m_ImageRects.get(currentRect).intValue()) {
						bRectangleFound = true;
						break;
					}
				}
			}
			if (!bRectangleFound) {
				m_ImageRects.put(imageRect, ii.getImageID());				
			}
		}

		/** Checks which images must be drawn in which order/position
		 *  with the specified placement, date filter, image type, and tooth selection.
		 */
		private void setIndices() {
			// If no images -> return
			if( m_arrImages == null ) return;
			
			int nImages = m_arrImages.size();
			// Deselecting the image types in the selection panel allows to not show the image types matching those selections.
			boolean doDraw = true;
			if(m_cbPeriapicals != null && m_cbBitewings != null) {	
				if (m_nPlacement == 3) {
					doDraw = m_cbBitewings.isSelected();
				} else {
					doDraw = m_cbPeriapicals.isSelected();
				}
			}
			for(int i=0; i < m_Indices.length; i++) {
				// Same reversal as in paintImage: for the lower jaw, row index i looks for images
				// whose leftmost tooth is 32-i, so row 0 matches tooth 32 and row 15 matches tooth
				// 17.
				int nButtonIdx = m_nPlacement == 2 ? BEG_IDX_LO-i : i;
				
				m_Indices[i] = -1;
				// Check all tooth label buttons
				if(doDraw)	{
					// Stops at the first matching image, so when several images share a placement
					// and leftmost tooth only the earliest in the list is drawn in that slot.
					for(int j=0; j<nImages && m_Indices[i] < 0; j++) {
						CImage ii = m_arrImages.get(j).getCImage();
						// only right image placement and valid image dates
						if( ii.isIncluded(0, m_DateFilter,0) ) {
							int nWantedTooth = nButtonIdx+1;
							if(ii.getImagePlacement() == m_nPlacement &&
								ii.getLeftmostTooth(m_nPlacement) == nWantedTooth) {
								m_Indices[i] = j;
							}
						}
					}
				}
			}
		}
		
		/** Returns the height of the largest of the row's images 
		 */
		private int getMaxImageHeight() {
			int nMaxHeight = 0;
			int h = getBounds().height;
			// Returns 0 while the row has no height yet, that is before layout.
			if( h > 0) {
				for(int i=0; i<m_Indices.length; i++) {
					if(m_Indices[i] >= 0) {
						BufferedImage bim = getBufferedImage(m_arrImages.get(m_Indices[i]));
						if (bim != null) {
							nMaxHeight = Math.max(nMaxHeight, bim.getHeight());
						}
					}
				}
			}
			return nMaxHeight;
		}
	
		/** Returns the thumbnail or image for the specified decoded image. 
		 */
		private BufferedImage getBufferedImage(CDecodedImage cd) {
			// A cached thumbnail is used first; otherwise the display image is scaled down to the
			// maximum thumbnail size and cached on the decoded image.
			BufferedImage bim = cd.getImageThumbnail();
			if (bim == null) {
				// A thumbnail image is used as it is. A full image is scaled and cached only when
				// it is larger than the maximum thumbnail size.
				bim = cd.getDisplayImage(true); 
				if (!cd.getCImage().isThumbnail()) {
					bim = cd.getDisplayImage(true); 
					double dMaxSize = cd.getCImage().getMaxThumbnailSize();
					// The smaller of the two ratios keeps the aspect ratio and fits both sides.
					// Example: max 200 with a 800x400 image gives min(0.25, 0.5) = 0.25, so
					// 200x100.
					double dScale = Math.min(dMaxSize/bim.getWidth(), dMaxSize/bim.getHeight());
					// Images already within the size are used as they are and are not cached.
					if (dScale < 1.0) {
						bim = ImageTools.scaleImage(bim, dScale, 2);
						cd.setImageThumbnail(bim);
					}
				}					
			}
			return bim;
		}
		
  	}	// class ImageRowPanel

	/** For debugging */
	public static void main(String[] args) {
		for(int i=0; i<N_TEETH; i++) {
			System.out.println(getToothLabelFDI(i)+" "+i);		
		}
	}
}
