/*
 * Builds a small undecorated dialog that plots the grey-level histogram of an image, or of the
 * region an annotation marks, and shows its minimum, maximum, average and standard deviation. init
 * works out the effective bit depth, computes the statistics, counts every pixel value into the
 * histogram array and fills the plot tables before passing the log histogram to a scalable plot
 * panel. Buttons change the plot scale, an expand button reveals the linear-scale check box and
 * the statistics, and dragging over the input-value label row moves the window. Both OK and cancel
 * notify the adjust listener with adjustmentRejected and dispose the dialog.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;

/**
 * Read-only histogram view built on the levels dialog; the 2D flag, sizes and tables it fills are
 * inherited state.
 */
public class HistogramDlg extends LevelsDlg {
	
	public HistogramDlg(Frame owner, Component parent, IAdjustListener adjustListener, BufferedImage origImg, ImageView view, CAnnotation roi, boolean adjustEnabled) {
		super(owner, parent, adjustListener, origImg, view, roi, adjustEnabled);
	}
	
	/**
	 * Must finish the bit depth, statistics and histogram before any panel is built, because the
	 * plot panel and the statistics labels read those values once at construction.
	 */
	protected void init() {
		m_Is2D = true;
		
		m_Width = 256;
		m_Height = 90;
		short[] bufImg = null;
		
		// The view image's bit depth is read first; a 16-bit image may later be reduced to 12.
		m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
		ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
		
		// Only the 16-bit path fills bufImg; for 8-bit images it stays null and is passed that way
		// to the whole-image statistics.
		if (m_nBitsPerPixel == 16) {
			bufImg = ImageTools.getContiguousArray16(m_OrigImage);
			// 16 bit images whose values fit into 12 bits are treated as 12 bit
			if (ImageStatistics.getMinMax16(bufImg)[1] <= 4095) {
				m_nBitsPerPixel = 12;
			}
		}
		
		// With an annotation, statistics are computed on the cropped region only, and a lookup
		// table and op for the current bit depth are created first if either is missing.
		if (m_ROI != null) {
			
			if (m_LookupTable == null || m_LookupOp == null) {
				m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
				m_LookupOp = new LookupOp(m_LookupTable, null);
			}

			calculateStatistics(ImageTools.cropImage(m_OrigImage, m_ROI.getAnnotation().getX1(), 
					m_ROI.getAnnotation().getY1(), m_ROI.getAnnotation().getX2(), m_ROI.getAnnotation().getY2(), true), null);
		} else {
			calculateStatistics(m_OrigImage, bufImg);
		}
		
		// Range follows the effective depth: 8 bits gives 256 grey levels, 12 bits 4096, 16 bits
		// 65536; the high level starts at the top value, 255 for 8 bits.
		m_MaxGray = (int)Math.pow(2, m_nBitsPerPixel); // 2^bits per pixel	
		AllocateArrays(m_MaxGray);
		
		setUndecorated(true);

	    int w = m_OrigImage.getWidth();
	    int h = m_OrigImage.getHeight();

	      
	    //--- Levels dialog data --------------------------------
	    m_OldThreshold = (int)m_Threshold;   // dialog data
	    m_OldGamma     = m_Gamma;
	    m_Low   	 = 0;
	    m_High  	 = (double)(m_MaxGray-1);
	    
	    m_OldLow = (int)m_Low;
	    m_OldHigh = (int)m_High;
	    //--------------------------------------------------
	    
	    JPanel imgPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    // Two extra pixels leave room for the one-pixel line border on each side of the 256-wide
	    // plot.
	    imgPanel.setPreferredSize(new Dimension(m_Width+2, m_Height));
		imgPanel.setBackground(Color.WHITE);
		imgPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
	    
	    // Undecorated frame, add a border manually to window
	    getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
	      
	    // Create histogram data for histogram plot 
		int pixels = w*h;
		
		// Histogram source defaults to the whole image and is replaced by the crop when an
		// annotation exists; the counts are zeroed first.
		m_BufImgHisto = m_OrigImage;
	    for (int v=0; v<m_MaxGray; v++) {
	      m_Histo[v] = 0;
	    }
	    
	    if (m_ROI != null) {
	    	
	    	int rX = m_ROI.getAnnotation().getX1();
	    	int rY = m_ROI.getAnnotation().getY1();
	    	int rW = m_ROI.getAnnotation().getX2()-m_ROI.getAnnotation().getX1();
	    	int rH = m_ROI.getAnnotation().getY2()-m_ROI.getAnnotation().getY1();
	    	// Pixel count for the region is width times height from the annotation corners, e.g.
	    	// (10,20) to (110,70) gives 100 × 50 = 5000.
	    	pixels = rW * rH;
	    	
			m_BufImgHisto = ImageTools.cropImage(m_OrigImage, rX, rY, rX+rW, rY+rH, true);
		}
	    
		// The 12-bit case takes the 16-bit branch, and its values are all at most 4095, one below
		// m_MaxGray, so every index lands inside the 4096 levels.
		if (m_nBitsPerPixel == 8) {
			byte[] bufImg8 = ImageTools.getContiguousArray8(m_BufImgHisto); 
			for (int x=0; x<pixels; x++) {
			      // Masking makes the signed byte unsigned, so byte -1 counts as level 255.
			      int dat8 = bufImg8[x] & 0xFF;   // Get Data
			      m_Histo[dat8]++; 
			}
		} else {
			short[] bufImg16 = ImageTools.getContiguousArray16(m_BufImgHisto);
			
			for (int x=0; x<pixels; x++) {
				// Masking makes the signed short unsigned, so short -1 becomes 65535.
				int dat16 = bufImg16[x]&0xFFFF;   // get data
				m_Histo[dat16]++;
			}
		}
	    
	    // Both tables start as identity mappings, each level v mapped to v.
	    m_PlotLUTable[0] = 0;
	    m_LinearLUTable[0] = 0;
	    
	    for (int v = 1; v < m_MaxGray; v++){	
	      m_PlotLUTable[v] = v;
	      m_LinearLUTable[v] = v;
		}
	    
	    calculatePlotHisto();
	    
	    m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    final HistoPanel histoPanel = new HistoPanel(m_LogHisto, false);
	    imgPanel.add(histoPanel);
	    
	    //Top wrapper
	    JPanel topWrapperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    topWrapperPanel.add(imgPanel);

	    JPanel scaleButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    // The label shows the plot's current scale and each scale action refreshes it after
	    // changing the scale.
	    final JLabel scaleLbl = new JLabel(""+histoPanel.getScale());
	    
	    AbstractAction scaleUpAction = new AbstractAction("\u2191") {

			public void actionPerformed(ActionEvent arg0) {
				histoPanel.scaleUp();
				scaleLbl.setText(""+histoPanel.getScale());
			}
	    	
	    };
	    
	    AbstractAction resetSizeAction = new AbstractAction("1:1") {

			public void actionPerformed(ActionEvent arg0) {
				histoPanel.setScale(1.0);
				scaleLbl.setText(""+histoPanel.getScale());
			}
	    	
	    };
	    
	    AbstractAction scaleDownAction = new AbstractAction("\u2193") {

			public void actionPerformed(ActionEvent arg0) {
				histoPanel.scaleDown();
				scaleLbl.setText(""+histoPanel.getScale());
			}
	    	
	    };
	    
	    JButton zoomplus = new JButton(scaleUpAction);
	    zoomplus.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
	    zoomplus.setAlignmentY(Component.TOP_ALIGNMENT);
	    scaleButtonPanel.add(zoomplus);
	    scaleButtonPanel.add(Box.createHorizontalStrut(4));
	    
	    JButton resetsize = new JButton(resetSizeAction);
	    resetsize.setAlignmentY(Component.TOP_ALIGNMENT);
	    scaleButtonPanel.add(resetsize);
	    scaleButtonPanel.add(Box.createHorizontalStrut(4));
	    
	    JButton zoomminus = new JButton(scaleDownAction);
	    zoomminus.setAlignmentY(Component.TOP_ALIGNMENT);
	    scaleButtonPanel.add(zoomminus);
	    
	    zoomminus.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
	    
	    JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    minmaxpanel.add(new JLabel("0"));
	    minmaxpanel.add(Box.createHorizontalGlue());
	    minmaxpanel.add(new JLabel("Input Values"));
	    minmaxpanel.add(Box.createHorizontalGlue());
	    minmaxpanel.add(new JLabel(String.valueOf(m_MaxGray-1)));
	    add(minmaxpanel);
	    
 	    m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    
	    add(topWrapperPanel);
	    
	    //Create the bottom panel
	    JPanel middlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    m_ExpandButton.setAlignmentY(Component.TOP_ALIGNMENT);
	    scaleButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
	    middlePanel.add(m_ExpandButton, 0);
	    middlePanel.add(Box.createHorizontalGlue());
	    middlePanel.add(scaleButtonPanel);
	    middlePanel.add(Box.createHorizontalGlue());
	    // A strut as wide as the expand icon on the right balances the expand button on the left,
	    // so the glue keeps the scale buttons centred.
	    middlePanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null),0)));
	    add(middlePanel);
	     
	    JPanel scalePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_LinearChkBox = new JCheckBox("Linear scale");
		AbstractAction linearAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
			
				// Toggling linear scale recomputes the plotted histogram before the panel repaints
				// from it.
				calculatePlotHisto();
				updateValues();
				histoPanel.updateGraphics();
			}
			
		};
		
		m_LinearChkBox.addActionListener(linearAction);
	    
		JLabel minlbl = new JLabel(ResBase.L_MIN);
	    JLabel maxlbl = new JLabel(ResBase.L_MAX);
	    JLabel avglbl = new JLabel(ResBase.L_AVERAGE);
	    JLabel stdlbl = new JLabel(ResBase.L_STD_DEV);
	    
	    JLabel minval = new JLabel(String.valueOf(m_Min));
	    JLabel maxval = new JLabel(String.valueOf(m_Max));
	    // Values are shown with two decimals, rounded away from zero: an average of 12.341 shows
	    // as 12.35.
	    JLabel avgval = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
	    JLabel stdval = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
	    
	    GridLayout statsLayout = new GridLayout(2,4, 10, 5);
	    JPanel statsPanel = new JPanel(statsLayout);
	    statsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	    statsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    statsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
	    
	    statsPanel.add(minlbl);
	    statsPanel.add(minval);
	    statsPanel.add(avglbl);
	    statsPanel.add(avgval);
	    
	    statsPanel.add(maxlbl);
	    statsPanel.add(maxval);
	    statsPanel.add(stdlbl);
	    statsPanel.add(stdval);
	    
	    minval.setHorizontalAlignment(SwingConstants.RIGHT);
	    maxval.setHorizontalAlignment(SwingConstants.RIGHT);
	    avgval.setHorizontalAlignment(SwingConstants.RIGHT);
	    stdval.setHorizontalAlignment(SwingConstants.RIGHT);
	    
	    scalePanel.add(m_LinearChkBox);
	    
		m_ExtraPanel.add(scalePanel);
		m_ExtraPanel.add(statsPanel);
		
	    m_ExtraPanel.setVisible(false);
	    add(m_ExtraPanel);  
	    
	    // Toggles the statistics section and swaps the button icons; pack() resizes the dialog to
	    // fit the shown or hidden section.
	    AbstractAction expAction = new AbstractAction() {

			public void actionPerformed(ActionEvent evt) {
				
				if (m_ExtraPanel.isVisible()) {
					m_ExtraPanel.setVisible(false);
					m_ExpandButton.setIcon(m_ExpandDown);
					m_ExpandButton.setRolloverIcon(m_ExpandDownH);
					m_ExpandButton.setToolTipText("");
					pack();
				} else {
					m_ExtraPanel.setVisible(true);
					m_ExpandButton.setIcon(m_CollapseUp);
					m_ExpandButton.setRolloverIcon(m_CollapseUpH);
					m_ExpandButton.setToolTipText("");
					pack();
				}
			}
		};
		
		m_ExpandButton.addActionListener(expAction);
	    
	    m_ExpandButton.setIcon(m_ExpandDown);
	    m_ExpandButton.setRolloverIcon(m_ExpandDownH);
	    m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));
	    
	    // The undecorated dialog can be dragged by its top label row
	    addMouseMotionListener(new MouseMotionAdapter() {

	    	// Drag state: the screen point where the drag can start and the dialog location at
	    	// that moment.
	    	Point orig = null;
	    	Point loca = null;
	    	int nLocX = 0, nLocY = 0;
	    	
			@Override
			public void mouseMoved(MouseEvent evt) {
				
				// A drag is armed only while the pointer rests over the input-value label row;
				// moving elsewhere clears the start point so later drags are ignored.
				if (minmaxpanel.getBounds().contains(evt.getPoint())) {
					Point p = new Point(evt.getPoint());
					SwingUtilities.convertPointToScreen(p, evt.getComponent());
					orig = p;
					loca = getLocation();
				} else {
					orig = null;
				}
			}
			
			@Override
			public void mouseDragged(MouseEvent evt) {
				// The current point is converted to screen coordinates so that moving the dialog
				// does not shift the reference frame of later events.
				final Point curp = new Point(evt.getPoint());
				SwingUtilities.convertPointToScreen(curp, evt.getComponent());
				if (orig != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// New location is the start location plus the pointer travel: start
							// location (100,50), start point (300,60), current (320,70) gives
							// (120,60).
							nLocX = (loca.x-(orig.x-curp.x));
							nLocY = (loca.y-(orig.y-curp.y));
							setLocation(nLocX, nLocY);
						}
					});
				}
			}
		});
	    
	    pack();
	    
	    // A negative stored X means no saved position, so the dialog is centred on its owner
	    // instead.
	    if (m_LocationX < 0) {
	    	UITools.centerOnComponent(m_Owner, this);
	    } else {
	    	setLocation(m_LocationX, m_LocationY);
	    }
	}
	
	@Override
	public void updateValues() {
		
	}
	
	/**
	 * Notifies the listener, if any, with adjustmentRejected and disposes the dialog.
	 */
	public void onOK() {
		
		if (m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}
		
		dispose();
	}

	/**
	 * Notifies the listener, if any, that the adjustment was rejected, then disposes the dialog.
	 */
	public void onCancel() {
		if (m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}
		
		dispose();
	}
}
