/*
 * Shows an undecorated, draggable panel that plots the pixel values of the image's first row as a
 * profile, scaled either to the full gray range or to the row's own minimum and maximum. A
 * collapsible grid below it shows min, max, average and standard deviation. init replaces the
 * parent's setup: it reads the bit depth, builds the raw profile from the row, wires the check
 * boxes to updateValues and a redraw, and then positions the dialog. updateValues turns the raw
 * values in m_PlotLUTable into fractions in m_ResultHisto and repaints the plot.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;

public class LineProfileDlg extends LevelsDlg {
	
	/**
	 * Plot component for the profile; updateValues repaints it, and the check-box action also
	 * calls its updateGraphics.
	 */
	HistoPanel				m_HistoPanel;
	/**
	 * When selected, updateValues stretches the profile between the row's own minimum and maximum
	 * instead of the full gray range.
	 */
	protected JCheckBox			m_RelativeChkBox;
	/**
	 * Statistics grid, hidden at start and switched by the expand button; each switch repacks the
	 * dialog.
	 */
	protected JPanel			m_StatPanel;

	public LineProfileDlg(Frame owner, Component locationPanel, IAdjustListener l, BufferedImage origImage, ImageView imageView, CAnnotation roi,
			boolean changeImageDirty) {
		super(owner, locationPanel, l, origImage, imageView, roi, changeImageDirty);
	}

	@Override
	protected void init() {
		// The 256 by 90 size is the plot panel's; it gets two extra pixels of width for its
		// one-pixel border on each side.
		m_Is2D = true;
		m_Width = 256;
		m_Height = 90;
		
		short buffer[];
		m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
		ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
		
		// A 16-bit image whose brightest pixel is at most 4095 is handled as 12-bit, which shrinks
		// the gray range below from 65536 to 4096; the buffer is kept only for the statistics
		// call.
		if (m_nBitsPerPixel == 16) {
			buffer = ImageTools.getContiguousArray16(m_OrigImage);
			if (ImageStatistics.getMinMax16(buffer)[1] <= 4095) { // optimize
																	// 12 bit
																	// images
				m_nBitsPerPixel = 12;
			}
		} else {
			buffer = null;
		}
		
		calculateStatistics(m_OrigImage, buffer);
		// Gray level count from the bit depth: 8 gives 256, 12 gives 4096, 16 gives 65536; m_High
		// becomes one less, the top level.
		m_MaxGray = (int) Math.pow(2.0, m_nBitsPerPixel);
		AllocateArrays(m_MaxGray);
		setUndecorated(true);
		
		
		// set size
		int histwidth = m_OrigImage.getWidth();
		m_OrigImage.getHeight();
		
		// One profile entry per image column, so both arrays take the image width, not the gray
		// range.
		m_PlotLUTable = new int[histwidth];
		m_ResultHisto = new float[histwidth];
		

		
		m_OldThreshold = (int) m_Threshold;
		m_OldGamma = m_Gamma;
		m_Low = 0;
		m_High = m_MaxGray - 1;
		m_OldLow = (int) m_Low;
		m_OldHigh = (int) m_High;
		JPanel histoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		histoPanel.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		histoPanel.setBackground(Color.WHITE);
		histoPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		m_BufImgHisto = m_OrigImage;
		for (int i = 0; i < m_MaxGray; i++) {
			m_Histo[i] = 0.0;
		}
		
		m_PlotLUTable[0]=0;
		m_LinearLUTable[0]=0;
		
		// the profile values are the pixels of the first image row
		if (m_nBitsPerPixel == 8) {
			// Masking with 0xFF reads each byte as unsigned, so a stored -1 becomes 255.
			byte byteHisto[] = ImageTools.getContiguousArray8(m_BufImgHisto);
			for (int i = 0; i < histwidth; i++) {
				m_PlotLUTable[i] = (byteHisto[i] & 0x000000FF);
			}
			
			
		}
		 else 
		 {
			// Both 12- and 16-bit images take this branch; the 0xFFFF mask reads each short as
			// unsigned, so -1 becomes 65535.
			short may[] = ImageTools.getContiguousArray16(m_BufImgHisto);
			for (int i = 0; i < histwidth; i++) {
				m_PlotLUTable[i] = (may[i] & 0x0000FFFF);
			}
		}
		
		m_ExtraPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		m_HistoPanel = new HistoPanel(m_LogHisto, false);
		histoPanel.add(m_HistoPanel);
		JPanel histoLimitsP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		histoLimitsP.add(histoPanel);
		
		// Axis labels run from 0 to the last column index, so a width of 640 ends at 639; the
		// mouse listener also uses this row as the handle for dragging the dialog.
		final JPanel minmaxpanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		minmaxpanel.add(new JLabel("0"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel("Input Values"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel(String.valueOf(histwidth-1)));
		add(minmaxpanel);
		
		m_ColorPanel=PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		add(histoLimitsP);
		JPanel chkBoxPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_LinearChkBox = new JCheckBox("Linear scale");
		m_LinearChkBox.setSelected(true);
		m_OverlayChkBox = new JCheckBox("Overlay profile");
		m_RelativeChkBox = new JCheckBox("Relative values");
		
		// Shared by all three check boxes: recompute the scaled profile, then redraw. Only the
		// relative box is placed in the row built below.
		AbstractAction chooseAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateValues();
				
				
				
				m_HistoPanel.updateGraphics();

			}
			

		};

		m_LinearChkBox.addActionListener(chooseAction);
		m_OverlayChkBox.addActionListener(chooseAction);
		m_RelativeChkBox.addActionListener(chooseAction);
		
		
		// Create the labels that will appear in the info panel
		
		JLabel minLabel = new JLabel(ResBase.L_MIN);
		JLabel maxLabel = new JLabel(ResBase.L_MAX);
		JLabel avgLabel = new JLabel(ResBase.L_AVERAGE);
		JLabel stdDevLabel = new JLabel(ResBase.L_STD_DEV);
		JLabel minLabelV = new JLabel(String.valueOf(m_Min));
		JLabel maxLabelV = new JLabel(String.valueOf(m_Max));
		
	
		
		// ROUND_UP rounds away from zero at two decimals, so an average of 12.341 shows as 12.35.
		JLabel avgLabelV = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
		JLabel stdDevLabelV = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));


		// Two rows of four cells, filled in add order: min and average with their values first,
		// then max and standard deviation.
		GridLayout gridl = new GridLayout(2, 4, 10, 5);
		
		m_StatPanel = new JPanel(gridl);
		m_StatPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		m_StatPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_StatPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		

		// Add the values JLabel to the info panel
		m_StatPanel.add(minLabel);
		m_StatPanel.add(minLabelV);
		m_StatPanel.add(avgLabel);
		m_StatPanel.add(avgLabelV);
		
		m_StatPanel.add(maxLabel);
		m_StatPanel.add(maxLabelV);
		m_StatPanel.add(stdDevLabel);
		m_StatPanel.add(stdDevLabelV);
		
		
		minLabelV.setHorizontalAlignment(SwingConstants.RIGHT);
		maxLabelV.setHorizontalAlignment(SwingConstants.RIGHT);
		avgLabelV.setHorizontalAlignment(SwingConstants.RIGHT);
		stdDevLabelV.setHorizontalAlignment(SwingConstants.RIGHT);
	
		
		chkBoxPanel.add(m_ExpandButton);
		chkBoxPanel.add(Box.createRigidArea(new Dimension(4, 0)));
		chkBoxPanel.add(m_RelativeChkBox);
		chkBoxPanel.add(Box.createHorizontalGlue());
		
		
		m_ExtraPanel.add(chkBoxPanel);
		m_ExtraPanel.add(m_StatPanel);
		m_StatPanel.setVisible(false);
		
		add(m_ExtraPanel);
		
		
		// toggles the statistics panel
		AbstractAction expandAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// pack resizes the undecorated dialog to fit the grid just shown or hidden.
				if (m_StatPanel.isVisible()){
					m_StatPanel.setVisible(false);
					m_ExpandButton.setIcon(m_ExpandDown);
					m_ExpandButton.setRolloverIcon(m_ExpandDownH);
					m_ExpandButton.setToolTipText("");
					pack();
				}else{
					m_StatPanel.setVisible(true);
					m_ExpandButton.setIcon(m_CollapseUp);
					m_ExpandButton.setRolloverIcon(m_CollapseUpH);
					m_ExpandButton.setToolTipText("");
					pack();
				}
			}

		};
		
		
		m_ExpandButton.addActionListener(expandAction);
		

		

		m_ExpandButton.setIcon(m_ExpandDown);
		m_ExpandButton.setRolloverIcon(m_ExpandDownH);

		// The button takes exactly the icon image's width and height.
		m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null),
				m_ExpandDownH.getImage().getHeight(null)));

		// the undecorated dialog is moved by dragging its value label row
		addMouseMotionListener(new MouseMotionAdapter() {

			// orig is the screen point where the pointer last hovered over the label row and loca
			// the dialog position at that moment; a null orig makes a drag do nothing.
			int nLocX = 0, nLocY = 0;
			Point orig = null;
			Point loca = null;

			@Override
			public void mouseMoved(final MouseEvent e) {
				// Recorded on every move, so the drag anchor is the last position before the
				// button went down; moving anywhere else clears it.
				if (minmaxpanel.getBounds().contains(e.getPoint())) {
					Point tmp = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(tmp, e.getComponent());
					orig = tmp;
					loca = getLocation();
				} else {
					orig = null;
				}

			}

			@Override
			public void mouseDragged(final MouseEvent distance) {

				Point tmp = new Point(distance.getPoint());
				SwingUtilities.convertPointToScreen(tmp, distance.getComponent());

				final Point curp = tmp;

				if (orig != null) {

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							// The new position is the start location shifted by how far the
							// pointer moved: with loca (100,200), orig (150,210) and pointer
							// (170,205) the dialog goes to (120,195).
							nLocX = (loca.x - (orig.x - curp.x));
							nLocY = (loca.y - (orig.y - curp.y));
							setLocation(nLocX, nLocY );
						}
					});
				}

			}

		});
		
		// Fills m_ResultHisto once before packing; a negative saved X means there is no saved
		// position, so the dialog is centered on its owner.
		updateValues();
		pack();
		if (m_LocationX < 0) {
			UITools.centerOnComponent(m_Owner, this);
		} else {
			setLocation(m_LocationX, m_LocationY);
		}
		
	}


	/**
	 * Turns each raw value into a fraction capped at 1. In relative mode the low bound is the row
	 * minimum and the span is max minus min, so a row spanning 100 to 300 maps 200 to 0.5;
	 * otherwise the low bound is 0 and the span is the gray count, so 128 in an 8-bit row gives
	 * 0.5.
	 */
	public void updateValues( ){
		// Holds the low bound of the scale; its start value m_MaxGray exceeds every pixel value,
		// so the loop lowers it to the row minimum.
		int m_MaxGray2= m_MaxGray;
		int max2=1;
		int delta2=m_MaxGray;
		if (m_RelativeChkBox.isSelected()) {
			for( int i=0; i<m_PlotLUTable.length; i++ ){
				if (m_PlotLUTable[i]<m_MaxGray2)
					m_MaxGray2=m_PlotLUTable[i];
				if (m_PlotLUTable[i]>max2)
					max2=m_PlotLUTable[i];
			}
			delta2 = max2-m_MaxGray2;
		}else{
			m_MaxGray2=0;
			
		}
		
		for( int i=0; i<m_PlotLUTable.length; i++ ){
			m_ResultHisto[i] = Math.min( 1, (m_PlotLUTable[i]-m_MaxGray2)/(float)delta2);
		}

		m_HistoPanel.repaint( );
	}
	
	
	
	
	@Override
	public void setVisible( boolean b ) {
		// Clears the inherited first flag on every show or hide.
		first=false;
		super.setVisible(b);
	}
	

	@Override
	public void onOK() {
		// Whichever button closes the dialog, the listener receives adjustmentRejected, so no
		// operation is passed back.
		if (m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}
		dispose();
	}

	@Override
	public void onCancel() {
		if (m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}
		dispose();
	}

}
