/*
 * Builds and runs the volume list table. Each row shows one image's date, size, exposure values
 * and comment, plus a preview cell that holds a thumbnail and a vertical slice slider.
 * setVolumeImagesToVolumesTab sizes the parallel row arrays m_CImages, m_Files, m_Indices,
 * m_RowPanels and m_PreviewImages, loads each CImage, then starts a low-priority thread that calls
 * updatePreviewImage for each row. updatePreviewImage gets slice data from a local DICOM file
 * through readDicomPreview or fetches a preview from the imaging proxy. The preview renderer turns
 * the row's CImage into an icon, and sortData permutes all five arrays together so one row index
 * stays valid in each. Selection, double click and the popup menu hand the chosen row on to the
 * module.
 */
package torrotor.ui;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import valroro.service.DcmImage;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

public class VolumePreview {
	/* Bilder für das "Vorschau"-Feld der Volumen-Liste */
	public static ImageIcon m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
	public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
	public static ImageIcon m_ProFaceImage = ResImg.loadIcon("icon_proface.png");
	public static ImageIcon m_STLImage = ResImg.loadIcon("icon_stl.png");
	public static ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
	public static ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
	public static ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
	public static ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
	public static ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
	public static ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
	public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
	public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
	public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
	public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");
	
	/**
	 * Table and model are created in addVolumeList, so that method must run before anything fills,
	 * sorts or reads the list.
	 */
	public RxTable m_VolumeTable;
	public VolumeTableModel m_VolumeTableModel;
	/**
	 * Read only when the list is rebuilt: setVolumeImagesToVolumesTab then keeps just the entries
	 * of image type 8 with subtype 111.
	 */
	public boolean m_SurfaceOnly = false; // nur CAD/CAM-Oberflächen anzeigen
	
	/**
	 * Per-row preview panels, with the thumbnail label as component 0 and the slider as component
	 * 1. The preview renderer creates each one lazily, and every rebuild resets the array to
	 * nulls. It is indexed like m_CImages.
	 */
	JPanel m_RowPanels[];
	/**
	 * Full-size preview per row, reset on every rebuild. For rows of image type 8, a non-null
	 * entry stops the icon from being built again.
	 */
	public volatile BufferedImage m_PreviewImages[];
	/**
	 * Disposed and cleared whenever the table selection settles; the slider handler repaints it
	 * only while it is set.
	 */
	JDialog m_Popup;
	/**
	 * Built on the first popup trigger by createPopupMenu and reused afterwards.
	 */
	private JPopupMenu m_PopupMenu;
	Img3DModule m_Module;
		
	boolean m_PickMode = false; // a double click makes a pick action
	IPickInterface m_PickAction = null; // it's possible to pick a single row
	/**
	 * Written by the selection listener in pick mode and read by the double-click handler, so a
	 * double click picks the row that its first click selected.
	 */
	int m_PickRow = 0; // selected table row for the pick action
	
	/**
	 * Pick-mode callback; it receives the row's entry in m_Indices, which is the position in the
	 * module's image list, not the table row.
	 */
	public interface IPickInterface{
		public void picked(int index_in_list);
	}
	
	// das ist die Volume-Liste
	public void addVolumeList(JPanel panel){
		// The column order fixes the indices used below: 1 and 8 get the wrapping text renderer,
		// and 9 is the preview column with its own editor and renderer.
		String[] columns = new String[]{ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_IMAGE_SIZE, ResImg3D.L_VOXEL_SIZE, ResImg.L_XRAY_SERIAL_NUMBER, "kV", "mA", "s", "DAP(mGy"+"\u00d7"+"cm\u00b2)", ResImg3D.L_COMMENTS, ResImg.L_PREVIEW};
		// Widths pair with columns by position in createColumns, so both arrays need the same
		// length.
		int[] widths = new int[]{100, 60, 50, 50, 15, 15, 15, 45, 140, 130};
		m_VolumeTableModel = new VolumeTableModel(columns, widths);

		m_VolumeTable = new RxTable(m_VolumeTableModel, false);
		// Rows are exactly as tall as the placeholder icon is wide, so each square thumbnail fills
		// one row.
		m_VolumeTable.setRowHeight(m_NoPreviewImage.getIconWidth());

		// to make the slider working, we set a rowEditor
		class myTableCellEditor extends AbstractCellEditor implements TableCellEditor{
			JSlider slider;			
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				if(m_RowPanels[row] != null){
					JSlider slider = (JSlider)m_RowPanels[row].getComponent(1);
					return m_RowPanels[row];
				}else
					return null;
			}
			
			@Override
			public Object getCellEditorValue() {
				return new Integer(0);
			}
			
		};
		m_VolumeTable.getColumnModel().getColumn(9).setCellEditor(new myTableCellEditor());

		// shows strings as word-wrapping text areas, vertically centered in the row
		class TextAreaRenderer extends DefaultTableCellRenderer{
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column){
				// The default renderer still runs so that non-string cells keep its look and a
				// wrapping text area can copy its border.
				Component dcr = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	      		if (value instanceof String) {
	          		JTextArea text = new JTextArea();
	          		text.setWrapStyleWord(true);
	          		text.setLineWrap(true);
	          		text.setText((String)value);
	          		if(isSelected){
		          		text.setBackground(m_VolumeTable.getSelectionBackground());
	          		}else{
	          			// Even rows take the table background and odd rows the look-and-feel table
	          			// colour, the same striping used in every branch of this renderer.
	          			if(row % 2 == 0)
	          				text.setBackground(m_VolumeTable.getBackground());
	          			else
	          				text.setBackground(LAFConstants.TABLE_BACKGROUND);
	          		}

	          		int col_width = m_VolumeTable.getColumnModel().getColumn(column).getWidth();
	          		// Fixing the width at the column width with a large height lets the preferred
	          		// height reflect the number of wrapped lines.
	          		text.setSize(new Dimension(col_width, 9999));
	          		int h = text.getPreferredSize().height;

	          		// Text shorter than the row is padded to sit in the middle; taller text is
	          		// returned as it is and gets clipped to the row height.
	          		if(h < m_VolumeTable.getRowHeight()){
	          			/* if the text is lower than the row, it is centered
	          			 * vertically by strut elements above and below it.
	          		 	 */
	          			JPanel panel = PanelFactory.createEmptyPanel(1);
	          			if(isSelected){
	          				panel.setBackground(m_VolumeTable.getSelectionBackground());
	          				text.setForeground(m_VolumeTable.getSelectionForeground());
	          			}
	          			else{
	          				text.setForeground(m_VolumeTable.getForeground());
	          				if(row % 2 == 0)
	          					panel.setBackground(m_VolumeTable.getBackground());
	          				else
	          					panel.setBackground(LAFConstants.TABLE_BACKGROUND);
	          			}

	          			// Splits the free height evenly above and below; e.g. a row height of 130
	          			// and a text height of 34 give struts of 48 pixels each.
	          			int pixels = (m_VolumeTable.getRowHeight() - h) / 2;
	          			panel.add(Box.createVerticalStrut(pixels));
	          			panel.add(text);
	          			panel.add(Box.createVerticalStrut(pixels));
	          			
	          			// draw the right grid line of the cell
	          			panel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, isSelected?new Color(51,99,179):new Color(220,220,220)));
	          			return panel;
	          		}else{
	          			if(dcr instanceof JComponent)
	          				text.setBorder(((JComponent)dcr).getBorder());
	          			return text;
	          		}
	          	}else{
	          		if(isSelected){
	          			dcr.setBackground(m_VolumeTable.getSelectionBackground());
	          		}else{
	          			if(row % 2 == 0)
	          				dcr.setBackground(m_VolumeTable.getBackground());
	          			else
	          				dcr.setBackground(LAFConstants.TABLE_BACKGROUND);
	          		}
	          		return dcr;
	          	}
			}
		}
		m_VolumeTable.getColumnModel().getColumn(8).setCellRenderer(new TextAreaRenderer());
		m_VolumeTable.getColumnModel().getColumn(1).setCellRenderer(new TextAreaRenderer());

		// make preview panel shown in "Preview" column
		m_VolumeTable.getColumnModel().getColumn(9).setCellRenderer(new DefaultTableCellRenderer(){
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column){
				Component dcr = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	      		if (dcr instanceof JLabel) {
	          		
	      			if(m_RowPanels[row] == null){
		          		final JPanel p = PanelFactory.createEmptyPanel(0);
		          		p.add(new JLabel(m_NoPreviewImage));
		          		// Starts at range 0..500 with value 250. The frame index is always max
		          		// minus value, so the top of the slider is frame 0. Once raw data is
		          		// present, the renderer resets the range to the frame count.
		          		final JSlider slider = new JSlider(JSlider.VERTICAL, 0, 500, 250);
		          		slider.addChangeListener(new ChangeListener(){
		          			public void stateChanged(ChangeEvent arg0) {
		          				// Acts only after the knob is released, so a drag doesn't reload a
		          				// slice at every step.
		          				if(slider.getValueIsAdjusting()) return;
		          				// Works on the selected row, not on this panel's row; the wheel
		          				// handler likewise only moves the slider of the selected row.
		          				int row = m_VolumeTable.getSelectedRow();
		          				if(row >= 0 ){
		          					CImage cimage = m_VolumeTableModel.m_CImages[row];
		              				if(cimage.isArchived()) return;
		          					if(cimage == m_Module.m_ImageController.getCImage()){
		          					}
		          					// Images of type 5 that have a local file reread the chosen
		          					// slice straight from disk. All others ask the imaging proxy
		          					// for a preview at that slice and replace the row's CImage.
		          					// With max 500 and value 100, slice 400 is requested.
		          					if((m_VolumeTableModel.m_Files[row] != null) && (cimage.getImageInfo() != null) && (cimage.getImageInfo().getImageType() == 5)){
		          						cimage.setRawImage(readDicomPreview(m_VolumeTableModel.m_Files[row], cimage, slider.getMaximum() - slider.getValue()));
		          					}
		          					else{
		          						try{
		          							CImage preview = m_Module.m_ImagingProxy.getPreviewCImage(m_VolumeTableModel.m_CImages[row], slider.getMaximum() - slider.getValue());
		          							m_VolumeTableModel.m_CImages[row] = preview;
		          						}catch (Exception e) {
		          							e.printStackTrace(System.out);
		          						}
		          					}
		          					// After the update event the edit on the preview cell is
		          					// stopped, so the cell is painted by the renderer, which
		          					// rebuilds the thumbnail. The later runnable reselects the row
		          					// and returns focus to the slider.
		          					m_VolumeTableModel.fireTableRowsUpdated(row, row);
		          					m_VolumeTable.getColumnModel().getColumn(9).getCellEditor().stopCellEditing();
		          					SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
										{
											m_VolumeTable.repaint();
											if(m_Popup != null)
												m_Popup.repaint();
											m_VolumeTable.setRowSelectionInterval(row, row);
											slider.requestFocus(true);
										}
									});
		          				}
		          			}

		          		});
		          		p.add(slider);
		          		// Rows whose CImage has image type 8 hide the slider from the start.
		          		if((m_VolumeTableModel.m_CImages[row] != null) && (m_VolumeTableModel.m_CImages[row].getImageType() == 8)){
		          			slider.setVisible(false);
		          		}
		          		m_RowPanels[row] = p;
	      			}
	      			
	          		// A row whose CImage is still null (not loaded, or its load failed) gets the
	          		// plain default label below; the panel made above stays cached for later
	          		// paints.
	          		if(m_VolumeTableModel.m_CImages[row] != null){
		          		JLabel preview = (JLabel)m_RowPanels[row].getComponent(0);
		          		CImage cimage = m_VolumeTableModel.m_CImages[row];
	
		              	boolean isArchived = false;
		              	// An exception from isArchived counts as not archived, so the row still
		              	// gets a preview.
		              	try{
		              		isArchived = cimage.isArchived();
		              	}catch (Exception e) {
		              	}
		              		
		              	if(isArchived){
		              		preview.setIcon(m_ArchivedImage);
		              	}else{
		              		// For image type 8 the icon is built only while m_PreviewImages[row]
		              		// is null. The attribute-chosen icons below never fill that entry, so
		              		// those rows choose their icon again on each paint.
		              		if((cimage.getImageInfo() != null) && (cimage.getImageInfo().getImageType() == 8)){
		              			// set icon image
		              			if(m_PreviewImages[row] == null){
		              				{
		              					JSlider slider = (JSlider)m_RowPanels[row].getComponent(1);
		              					slider.setVisible(false);
		              				}
		              				CDecodedImage cdecoded = new CDecodedImage(cimage);
		              				// Without array image data the icon comes from attributes.
		              				// Subtype 111 goes by attribute 1100 or else by the file name
		              				// in attribute 1000, subtypes 112 and 113 go by the comment
		              				// text, and any other subtype gets m_ProFaceImage.
		              				if(cimage.getArrImage() == null){
		              					if(cimage.getImageInfo().getImageSubType() == 111){
			              					ImageAttrib cadcam_int = cimage.getAttrib(1100);
			              					ImageAttrib filename = cimage.getAttrib(1000);
			              					if(cadcam_int != null){
				              					int type = cadcam_int.getIntValue();
				              					// Values 5, 6, 4, 3 and 1 select the preop, prep,
				              					// opposing, buccal and bite icons; any other value
				              					// gets the restoration icon.
				              					if(type == 5)
				              						preview.setIcon(m_CadCamPreop);
				              					else if(type == 6)
				              						preview.setIcon(m_CadCamPrep);
				              					else if(type == 4)
				              						preview.setIcon(m_CadCamOpposing);
				              					else if(type == 3)
				              						preview.setIcon(m_CadCamBuccal);
				              					else if(type == 1)
				              						preview.setIcon(m_CadCamBite);
				              					else
				              						preview.setIcon(m_CadCamRestoration);
			              					}else if(filename != null){
			              						// try to detect it from filename
			              						String fname = (filename.getStringValue()!=null?filename.getStringValue():"").toLowerCase();
			              						if(fname.endsWith("pre-op.stl") || fname.endsWith("pre-opstl.stl"))
			              							preview.setIcon(m_CadCamPreop);
			              						else if(fname.endsWith("prep.stl") || fname.endsWith("prepstl.stl"))
			              							preview.setIcon(m_CadCamPrep);
			              						else if(fname.endsWith("opposing.stl") || fname.endsWith("opposingstl.stl"))
			              							preview.setIcon(m_CadCamOpposing);
			              						else if(fname.endsWith("buccal.stl") || fname.endsWith("buccalstl.stl"))
			              							preview.setIcon(m_CadCamBuccal);
			              						else if(fname.endsWith("bite.stl") || fname.endsWith("bitestl.stl"))
			              							preview.setIcon(m_CadCamBite);
			              						else if(fname.endsWith("bite_trimmed.stl") || fname.endsWith("bite_trimmedstl.stl"))
			              							preview.setIcon(m_CadCamBite);
			              						else if(fname.contains("bridge") || fname.contains("crown") || fname.contains("restoration"))
			              							preview.setIcon(m_CadCamRestoration);
			              						else
			              							preview.setIcon(m_STLImage);
			              					}else
			              						preview.setIcon(m_STLImage);
		              					}
		              					else if(cimage.getImageInfo().getImageSubType() == 112){
		              						// Only an exact, case-sensitive match of the comment
		              						// selects the upper icon; any other comment gets the
		              						// lower one.
		              						if(cimage.getStringAttrib(2).equals("Segmented upper jaw"))
		              							preview.setIcon(m_JawTrackingUpperSegment);
		              						else
		              							preview.setIcon(m_JawTrackingLowerSegment);
		              					}
		              					else if(cimage.getImageInfo().getImageSubType() == 113){
		              						if(cimage.getStringAttrib(2).equals("IO-Scan upper"))
		              							preview.setIcon(m_JawTrackingUpperIoScan);
		              						else
		              							preview.setIcon(m_JawTrackingLowerIoScan);
		              					}
		              					else
		              						preview.setIcon(m_ProFaceImage);
		              				}else{
		              					// warp image to no_preview frame
		              					try{
		              						// Decodes the array data into a display image and
		              						// stores it in m_PreviewImages, so later paints skip
		              						// this block. Any failure leaves the ProFace icon.
		              						cdecoded.decode();
		              						BufferedImage buffered = cdecoded.getDisplayImage(false);
		              						m_PreviewImages[row] = buffered;

		              						// The difference between the longer and the shorter
		              						// side becomes a border, half of it on each side after
		              						// dividing by the ratio, so the image sits in the
		              						// middle of the square thumbnail.
		              						int w = buffered.getWidth();
		              						int h = buffered.getHeight();
		              						double wh_ratio;
		              						int x_border = 0;
		              						int y_border = 0;
		              						wh_ratio = w/m_NoPreviewImage.getIconWidth();
		              						double hw_ratio = h/m_NoPreviewImage.getIconHeight();
		              						double ratio = wh_ratio;
		              						if(w < h){ // narrow. padding left and right
		              							ratio = hw_ratio;
		              							x_border = h - w;
		              						}
		              						if(h < w){ // flat. padding top and bottom
		              							ratio = wh_ratio;
		              							y_border = w - h;
		              						}
		              						// The thumbnail is square; both sides equal the
		              						// placeholder icon's width.
		              						BufferedImage scaled = new BufferedImage(m_NoPreviewImage.getIconWidth(), m_NoPreviewImage.getIconWidth(), BufferedImage.TYPE_3BYTE_BGR);

		              						Graphics2D g = (Graphics2D)scaled.getGraphics();
		              						g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		              						
		              						g.drawImage(m_PreviewImages[row],(int)(x_border/2/ratio), (int)(y_border/2/ratio), m_NoPreviewImage.getIconWidth()-(int)(x_border/ratio), m_NoPreviewImage.getIconWidth()-(int)(y_border/ratio), null);
		              						g.dispose();
		              						
		              						ImageIcon preview_icon = new ImageIcon(scaled);
		              						preview.setIcon(preview_icon);

		              					}catch (Exception e) {
		              						// let icon been set as ProFace image
		              						preview.setIcon(m_ProFaceImage);
		              					}
		              				}
		              			}
		              		}else{
		              			// Volume rows draw one slice of the raw image. The slider selects
		              			// the frame, and the thumbnail is rebuilt on every paint.
		              			RawImage raw = cimage.getRawImage();

		              			if((raw != null) && (raw.getWidth() > 1) && (raw.getHeight() > 1) && (raw.getData16() != null) && (raw.getData16()[0] != null)){
		              					
		              				if(m_RowPanels[row] != null){
			              				short[] data = raw.getData16()[0];
			              				JSlider slider = (JSlider)m_RowPanels[row].getComponent(1);
			              				slider.setVisible(true);
			              					
			              				// Clamps the frame index into 0..frames-1; e.g. 300 frames
			              				// with the default slider at value 100 give index 400,
			              				// which is cut to 299.
			              				int frame_idx = slider.getMaximum() - slider.getValue();
			              				if(frame_idx >= raw.getNumFrames())
			              					frame_idx = raw.getNumFrames() - 1;
			              				if(frame_idx < 0)
			              					frame_idx = 0;
			              				// If the chosen frame's array is missing, frame 0's data
			              				// taken above is drawn.
			              				if(raw.getData16()[frame_idx] != null)
			              					data = raw.getData16()[frame_idx];
			              				slider.updateUI();
			              					
			              				int dlen = data.length;
			              				// dlen only sizes the buffer; the loop still runs over
			              				// data.length, so any extra bytes stay zero.
			              				if(dlen < 1)
			              					dlen = raw.getWidth() * raw.getHeight();
			              				byte[] buff = new byte[dlen + raw.getHeight()];
			              				for(int k = 0; k < data.length; k++){
			              					// Each 16-bit sample becomes a gray byte: a negative
			              					// sample is raised by 1000, then divided by 15 and
			              					// capped at 255. E.g. -400 gives 600/15 = 40, and 4000
			              					// gives 266, which is capped to 255.
			              					short v = data[k];
			              					if(v < 0){
			              						v = (short) (v + 1000);
			              					}
			              					v = (short) (v / 15);
			              						
			              					if(v > 255) v = 255;
			              						
			          						buff[k] = (byte)v;
			              				}

			              				// When the slider range doesn't yet match the frame count,
			              				// it is set to frames-1 and centred; e.g. 401 frames give
			              				// max 400 and value 200, which is frame 200. The frame
			              				// drawn in this paint was chosen before the reset.
			              				if(slider.getMaximum() != raw.getNumFrames() - 1){
			              					slider.setMaximum(raw.getNumFrames() - 1);
			              					slider.setValue(slider.getMaximum()/2);
			              				}
			              					
			              				double wh_ratio;
			              				int x_border = 0;
			              				int y_border = 0;
			              				int w = raw.getWidth();
			              				int h = raw.getHeight();
			              				wh_ratio = w / m_NoPreviewImage.getIconWidth();
			              				double hw_ratio = h/m_NoPreviewImage.getIconHeight();
			              				double ratio = wh_ratio;
			              				if(w < h){ // narrow. padding left and right
			              					ratio = hw_ratio;
			              					x_border = h - w;
			              				}
			              				if(h < w){ // flat. padding top and bottom
			              					ratio = wh_ratio;
			              					y_border = w - h;
			              				}

			              				// The grayscale image holds the full-size slice, and the
			              				// thumbnail is drawn scaled from it.
			              				m_PreviewImages[row] = ImageTools.createGrayscaleImage(raw.getWidth(), raw.getHeight(), buff);
			              				BufferedImage scaled = new BufferedImage(m_NoPreviewImage.getIconWidth(), m_NoPreviewImage.getIconWidth(), BufferedImage.TYPE_BYTE_GRAY);

			              				Graphics2D g = (Graphics2D) scaled.getGraphics();
			              				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			              				g.drawImage(m_PreviewImages[row], (int)(x_border/2/ratio), (int)(y_border/2/ratio), m_NoPreviewImage.getIconWidth()-(int)(x_border/ratio), m_NoPreviewImage.getIconWidth()-(int)(y_border/ratio), null);
			              					
		              					// badges for segmented jaws, IO scans and segmented teeth
		              					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		              					// Up to three badges stack down the left edge in the order
		              					// 4D, IO, tooth. Each is a 20-pixel translucent circle
		              					// placed 24 pixels below the one before.
		              					int pos_x = 4;
		              					int pos_y = 4;
	                          	 		g.setStroke(new BasicStroke(2f));
	                          	 	 		
	                          	 		if(cimage.hasSegmentedJaws()){
				              				g.setColor(new Color(128, 128, 128, 148));
				              				g.fillOval(pos_x, pos_y, 20, 20);
				              				g.setColor(new Color(0, 0, 0, 148));
				              				g.drawOval(pos_x, pos_y, 20, 20);
				              	 				
				              				Font store = g.getFont();
				              				g.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				              				g.setColor(new Color(0, 0, 0, 120));
				              				// Drawing the label twice, one pixel apart, thickens
				              				// the strokes on the translucent circle.
				              				g.drawString("4D", pos_x + 3, pos_y + 14);
				              				g.drawString("4D", pos_x + 4, pos_y + 14);
				              				g.setFont(store);
				              				pos_y += 24;
				              			}
	                          			if(cimage.hasIOScans()){
				              				g.setColor(new Color(128, 128, 128, 148));
				              				g.fillOval(pos_x, pos_y, 20, 20);
				              				g.setColor(new Color(0, 0, 0, 148));
				              				g.drawOval(pos_x, pos_y, 20, 20);
				              	 				
				              				Font store = g.getFont();
				              				g.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				              				g.setColor(new Color(0, 0, 0, 120));
				              				g.drawString("IO", pos_x + 5, pos_y + 14);
				              				g.drawString("IO", pos_x + 6, pos_y + 14);
				              				g.setFont(store);
				              				pos_y += 24;
				              			}
	                          			if(cimage.hasSegmentedTooth()){
				              				g.setColor(new Color(128, 128, 128, 148));
				              				g.fillOval(pos_x, pos_y, 20, 20);
				              				g.setColor(new Color(0, 0, 0, 148));
				              				g.drawOval(pos_x, pos_y, 20, 20);
				              	 				
				              				Font store = g.getFont();
				              				g.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				              				g.setColor(new Color(0, 0, 0, 80));
				              				ImageIcon tooth_icon = ResImg.loadIcon("small_tooth.png");
				              				// The tooth icon is drawn at 60% opacity at a fixed x
				              				// of 6 rather than at pos_x; this is the last drawing
				              				// before dispose.
				              				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
				              				g.drawImage(tooth_icon.getImage(), 6, pos_y+4, null);
				              				g.setFont(store);
				              				pos_y += 24;
		                         		}
	                          	 	 		
	                      				g.dispose();
			              				preview.setIcon(new ImageIcon(scaled));
			              			}	// m_RowPanels[row] != null
		              			}
		              		}
		              	}
		              	// The cached panel is returned even when this call left its icon
		              	// unchanged, e.g. a type 8 row whose preview image already exists.
		              	return m_RowPanels[row];
	          		}
	          	}
	          	return dcr;
			}
		});
		// selecting a row selects the image in the module's image list
		m_VolumeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent lse){
				// Only settled selections act, and any open popup dialog is closed first.
				if(!lse.getValueIsAdjusting()){
		      		if(m_Popup != null){
		          		m_Popup.dispose();
		          		m_Popup = null;
		          	}
		      		int row = m_VolumeTable.getSelectedRow();
		      		
		      		// In pick mode the row is only recorded; the module's image list is left
		      		// alone.
		      		if(m_PickMode){
		      			m_PickRow = row;
		      			return;
		      		}
		      		
		      		if(row >= 0){
		      			// m_Indices turns the table row into the position in the module's image
		      			// list, and sortData keeps it in step. The properties button follows the
		      			// selection only while the image controller has no image open.
		      			m_Module.m_ComboImageList.setSelectedIndex(m_VolumeTableModel.m_Indices[m_VolumeTable.getSelectedRow()]);
		      			if(m_Module.m_ImageController.getCImage() == null){
		      				m_Module.m_ButtonProperties.setEnabled(true);
		      			}
		            }else{
		        		if(m_Module.m_ImageController.getCImage() == null){
		        			m_Module.m_ButtonProperties.setEnabled(false);
		        		}
		            }
				}
			}
		});
		
		m_VolumeTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e){
				// Popup triggers are checked on both press and release because platforms differ in
				// which event carries them.
				if(e.isPopupTrigger()){
					popup(e);
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e){
				if(e.isPopupTrigger()){
					popup(e);
				}
			}
			
			private void popup(MouseEvent e){
				if(m_PickMode)
					return;
	      		Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), e.getY(), m_VolumeTable);

	          	int row = m_VolumeTable.rowAtPoint(new Point(p.x, p.y));
	          	// Selecting the clicked row first makes the menu actions, which read the selected
	          	// row, act on that row.
	          	m_VolumeTable.getSelectionModel().setSelectionInterval(row, row);
	      		
	          	if(m_PopupMenu == null){
	          		createPopupMenu();
	          	}
	          	if(m_VolumeTable.isShowing())
	          		m_PopupMenu.show(m_VolumeTable, p.x, p.y);
			}
			public void mouseClicked(MouseEvent e)
			{
				if(SwingUtilities.isLeftMouseButton(e)){
					// ignore clicks on the preview column
					Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), e.getY(), m_VolumeTable);
					Component c = SwingUtilities.getDeepestComponentAt(m_VolumeTable, p.x, p.y);
					
					int col = m_VolumeTable.getColumnModel().getColumnIndexAtX(e.getX());
					// A left click in column 9 does nothing when the deepest component at the
					// point is the table itself; other left clicks go on to double-click handling.
					if((c != null) && (c instanceof RxTable) && (col == 9)){
						return;
					}
					// A double click opens the image through the module, or in pick mode passes
					// the recorded row's list index to the pick callback.
					if (e.getClickCount() > 1)
					{
						if (!m_PickMode)
							m_Module.onViewImage();
						else
							m_PickAction.picked(m_VolumeTableModel.m_Indices[m_PickRow]);
							
					}
				}
			}
		});
		JScrollPane volume_scroll = new JScrollPane(m_VolumeTable);
		// A page step scrolls one row height; a single wheel or arrow step scrolls 5 pixels.
		volume_scroll.getVerticalScrollBar().setBlockIncrement(m_NoPreviewImage.getIconWidth());
		volume_scroll.getVerticalScrollBar().setUnitIncrement(5);
		
		m_VolumeTable.addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Over the preview column the wheel moves the selected row's slider instead of
				// scrolling. Elsewhere the event is forwarded by hand to the scroll pane's own
				// wheel listeners, since a wheel listener on the table keeps the event from
				// reaching the pane by itself.
				int column= m_VolumeTable.getColumnModel().getColumnIndexAtX(e.getX());
				if(column == 9){
					// in der Preview-Spalte können wir durch die Slice-Slider-Position scrollen.
					int row = m_VolumeTable.rowAtPoint(e.getPoint());
	                // A wheel over a row that isn't selected is ignored, which matches the slider
	                // handler acting on the selected row.
	                if (row < 0 || row != m_VolumeTable.getSelectedRow()){
	                	return;
	                }
	                JSlider m_Slider = (JSlider) m_RowPanels[row].getComponent(1);
	                // Each notch moves 3 steps; e.g. value 250 and one notch down (+1) give 247.
	                // Because the value isn't adjusting, the change listener then loads the new
	                // slice.
	                m_Slider.setValue(m_Slider.getValue() - e.getWheelRotation() * 3);   // mouse wheel rotation: +1 -> scroll down; -1 -> scroll up
				}else{
					// dispatch this event to the scroll pane's own wheel listeners
					JScrollPane p = volume_scroll;
					MouseWheelListener[] listeners = p.getMouseWheelListeners();
					for(MouseWheelListener l : listeners){
						if(l != this)
							l.mouseWheelMoved(e);
					}
				}

			}
		});
		panel.add(volume_scroll);

		// In black mode the borders around the pane, the viewport and the table are all removed.
		if(FadeBoxPanel.m_BlackMode){
			volume_scroll.setBorder(BorderFactory.createEmptyBorder());
			volume_scroll.setViewportBorder(BorderFactory.createEmptyBorder());
			m_VolumeTable.setBorder(BorderFactory.createEmptyBorder());
		}
	}
	
	private void createPopupMenu(){
		// Three entries, properties, move and inactivate, each act on the selected row's CImage
		// through getSelectedImage and do nothing when it is null.
		m_PopupMenu = new JPopupMenu();
		
		AbstractAction tempAction_properties = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				showProperties();
			}
		};
		JMenuItem item_properties = new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
		item_properties.addActionListener(tempAction_properties);
		m_PopupMenu.add(item_properties);
		m_PopupMenu.addSeparator();

		AbstractAction tempAction_move = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveSelectedImage();
			}
		};
		JMenuItem item_move = new JMenuItem(ResImg.L_MOVE_IMAGE);
		item_move.addActionListener(tempAction_move);
		m_PopupMenu.add(item_move);
		m_PopupMenu.addSeparator();
		
		AbstractAction tempAction_delete = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				inactivateSelectedImage();
			}
		};
		ImageIcon delete_icon = ResImg.loadIcon("icon_delete.png");
		JMenuItem item_delete = new JMenuItem(RxText.L_INACTIVATE, delete_icon);
		item_delete.addActionListener(tempAction_delete);
		m_PopupMenu.add(item_delete);
	}
	
	
    /**
     * Returns false without doing anything when no row is selected. Otherwise it selects the row's
     * list entry in the module and opens it.
     */
    public boolean openSelectedImage(){
	      	int selected_row = m_VolumeTable.getSelectedRow();
	        if (selected_row >= 0){
	        	m_Module.m_ComboImageList.setSelectedIndex(m_VolumeTableModel.m_Indices[m_VolumeTable.getSelectedRow()]);
	          	m_Module.onViewImage();
	          	return true;
	        }
	        return false;
	}
	
	/**
	 * Null when no row is selected or when that row's CImage failed to load.
	 */
	private CImage getSelectedImage(){
      	int sel_row = m_VolumeTable.getSelectedRow();
      	CImage cimage = null;
        if (sel_row >= 0){
        	cimage = m_VolumeTableModel.m_CImages[sel_row];
        }   
        return cimage;
	}
	
	private void moveSelectedImage(){
		CImage cimage = getSelectedImage();
        if (cimage != null){
        	m_Module.onMoveImageToOtherPatient(cimage);
        }    
	}
	private void showProperties(){
		CImage cimage = getSelectedImage();
        if (cimage != null){
        	m_Module.showProperties(cimage);
        }
	}
	
	/**
	 * Backs the menu's inactivate entry by calling the module's deleteImage.
	 */
	private void inactivateSelectedImage()
	{
		CImage cimage = getSelectedImage();
        if (cimage != null){
        	m_Module.deleteImage(cimage);
        }
	}
	
	// lädt die Bilder in die Vorschau-Liste
	public void setVolumeImagesToVolumesTab(){
		// Rebuilds all row arrays for the module's current image list and loads each CImage
		// synchronously. It then starts a background thread for the previews and hands the list to
		// the model last, so rows appear only once the arrays are sized.
		ArrayList<ImageInfo> limited_list = new ArrayList<ImageInfo>();
		if(m_Module.m_CTImages != null){
			LinkedList<ImageInfo> limited_images = m_Module.m_CTImages;
			if(m_SurfaceOnly){
				limited_images = new LinkedList<ImageInfo>();
				for(ImageInfo info : m_Module.m_CTImages){
					if((info.getImageType() == 8) && (info.getImageSubType() == 111))
						limited_images.add(info);
				}
			}
			// The arrays are replaced under the model's lock, which the preview thread and the
			// synchronized sortData also hold, so those two see all arrays swapped together.
			synchronized(m_VolumeTableModel){
				m_VolumeTableModel.m_CImages = new CImage[limited_images.size()];
				m_RowPanels = new JPanel[limited_images.size()];
				m_PreviewImages = new BufferedImage[limited_images.size()];
				
				m_VolumeTableModel.m_Files = new File[limited_images.size()];
				m_VolumeTableModel.m_Indices = new int[limited_images.size()];
			}
			// Indices start as the identity mapping; sortData permutes them.
			for(int i = 0; i < m_VolumeTableModel.m_Indices.length; i++){
				m_VolumeTableModel.m_Indices[i] = i;
			}
			int index = 0;
			for (ImageInfo info : limited_images){
				limited_list.add(info);
				try {
					boolean delay_preview = false;
					// Image type 8 sets getCImage's delay flag; for those rows updatePreviewImage
					// later only fires a row update.
					if(info.getImageType() == 8)
						delay_preview = true;
					CImage cimage = m_Module.m_ImagingProxy.getCImage(info, false, delay_preview);

					m_VolumeTableModel.m_CImages[index] = cimage;						
				} catch (Throwable e) {
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("Failed to get 3D image ", e);
				}
				index++;
			}

			Thread load_previews =  new Thread(new Runnable() {
				public void run() {
					// Iterates the array captured when the thread starts. An image no longer
					// present after a rebuild gives index -1 and is skipped.
					for(CImage cimage : m_VolumeTableModel.m_CImages){
						// the row is looked up again, since sorting or a rebuild may have moved it
						synchronized(m_VolumeTableModel){
							int index = Arrays.asList(m_VolumeTableModel.m_CImages).indexOf(cimage);
							if(index >= 0)
								updatePreviewImage(cimage, index);
						}
					}
				}
			});
			load_previews.setPriority(Thread.MIN_PRIORITY);
			load_previews.start();
			
			// In viewer mode with exactly one image, the caller waits for that preview before the
			// table gets its data.
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
				if(m_VolumeTableModel.m_CImages.length == 1){
					try{load_previews.join();}catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}
		else{
			synchronized(m_VolumeTableModel){
				m_VolumeTableModel.m_CImages = new CImage[0];
				m_RowPanels = new JPanel[0];
				m_PreviewImages = new BufferedImage[0];
				m_VolumeTableModel.m_Files = new File[0];
				m_VolumeTableModel.m_Indices = new int[0];
			}
		}
		
		// setData and the change event come after the arrays are filled, so getValueAt finds
		// m_CImages sized for the new rows.
		m_VolumeTableModel.setData(limited_list);
		m_VolumeTableModel.fireTableDataChanged();
	}
	
	// übernimmt das neue Vorschaubild für ein Bild aus der Vorschau-Liste in das CImage
	public void updatePreviewImage(CImage cimage){
		// Finds the row by image ID, stores the new CImage there and refreshes its preview. An ID
		// not in the list leaves idx equal to the length, so nothing changes.
		if(m_VolumeTableModel == null) return;
		// find current image in list
		int idx = 0;
		for(CImage cim : m_VolumeTableModel.m_CImages){
			if((cim != null) && (cim.getImageID() == cimage.getImageID())){
				break;
			}
			idx++;
		}
		
		// replace current preview with new one
		if(idx < m_VolumeTableModel.m_CImages.length){
			m_VolumeTableModel.m_CImages[idx] = cimage;
			updatePreviewImage(cimage, idx);
		}
	}
	
	// wird von 2 unterschiedlichen Funktionen genutzt.
	public void updatePreviewImage(CImage cimage, int row){
		// Archived images lose their file entry and get no preview, and rows of image type 8 are
		// only repainted. Any other image reads from the file named in attribute 1 when it exists,
		// or otherwise fetches a preview CImage from the server.
		if(cimage == null) return;
		if(cimage.isArchived()){
			m_VolumeTableModel.m_Files[row] = null;
			System.out.println("VolumePreview:updatePreviewImage: image archived:"+cimage.getImageID());
		}else if((cimage.getImageInfo() != null) && (cimage.getImageInfo().getImageType() == 8)){
			// no preview refresh
			try{
				m_VolumeTableModel.fireTableRowsUpdated(row, row);
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}else{
			ImageAttrib local_file = cimage.getAttrib(1);
			if((local_file != null) && (local_file.getStringValue() != null)){
				File one = new File(local_file.getStringValue());
				if(one.exists()){
					System.out.println("VolumePreview:setVolumeImages:reading local file:"+local_file.getStringValue());
					// -1 makes readDicomPreview read the middle slice.
					RawImage raw = readDicomPreview(one, cimage, -1);
					if(raw != null)
						cimage.setRawImage(raw);
					// A row past the end of the file array grows it to row+1 entries, copying the
					// old ones, so the store below stays in bounds.
					if(row > m_VolumeTableModel.m_Files.length - 1){
						// new row was added to the list
						File[] new_files = new File[row + 1];
						int fi = 0;
						for(File old_file : m_VolumeTableModel.m_Files)
							new_files[fi++] = old_file;
						m_VolumeTableModel.m_Files = new_files;
					}
					m_VolumeTableModel.m_Files[row] = one;
					m_VolumeTableModel.fireTableRowsUpdated(row, row);
				}else{
					System.out.println("VolumePreview:setVolumeImages:reading preview from server");
					try {
						// The fetched CImage replaces the row's entry, and the row keeps no local
						// file.
						CImage preview = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), false, true);
						m_VolumeTableModel.m_CImages[row] = preview;
						m_VolumeTableModel.fireTableRowsUpdated(row, row);

					} catch (Throwable e) {
						e.printStackTrace(System.out);
						RxLogWriter.writeLogMsg("Failed to get 3D image", e);
					}
				}
			}
		}	// image not archived
	}

	// liest eine Vorschau-Schicht aus der DICOM-Datei und hängt die Header-Attribute an das CImage an.
	public RawImage readDicomPreview(File one, CImage cimage, final int fw){
		// Reads one slice from a DICOM file and appends width, height, frame count and pixel data
		// offset to the CImage as attributes 140 to 143. A CImage without a raw image has its
		// header parsed up to the pixel data. One that has a raw image reuses the stored
		// attributes and skips straight to the data. Any failure returns null.
		DcmImage dcm = new DcmImage();
		RawImage raw = null;
		try{
			// Missing files and images of type 8 return null before any attribute is written.
			if((one == null) || (! one.exists()) || (cimage.getImageType() == 8))
				return null;
			dcm.m_ProgressMonitor = null;
			dcm.m_DoGarbaceCollection = false;
			FileInputStream is = new FileInputStream(one);
			DicomInputStream dis = new DicomInputStream(is);
			
			int width=0;
			int height=0;
			int frames=0;
			int offset=0;

			if(cimage.getRawImage() == null){
				AttributeList list = new AttributeList();
				// Reading stops at the pixel data tag, so only the header is parsed.
				list.read(dis, TagFromName.PixelData);

				long streampos = dis.getByteOffsetOfStartOfData();	// nach dem Lesen mit read(list, TagFromName...)

				// Takes the file length, subtracts the bytes still available in the stream and the
				// data start offset, and stores the result as attribute 143 for later calls.
				offset = (int)(one.length() - dis.available() - streampos);

				width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
				height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
				int bit_details = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
				// A file without NumberOfFrames counts as one frame; missing Columns or Rows count
				// as 0.
				frames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
			}else{
				width = cimage.getIntAttrib(140);
				height = cimage.getIntAttrib(141);
				frames = cimage.getIntAttrib(142);
				offset = cimage.getIntAttrib(143);
				// Reuses values stored by an earlier call and skips the header by the saved
				// offset.
				dis.skip(offset);
				int bit_details = 16;
			}

			// Zero frames give no raw image, but the attributes are still appended below.
			if(frames > 0){
				int array_len = width * height * 2;
				short data16[] = new short[array_len];
				byte buff[] = new byte[array_len * 2];
				
				// With fw below 0 and 300 frames the stream skips 150 × array_len bytes; with fw =
				// 40 it skips 40 × array_len.
				if(fw < 0)
					dis.skip(frames/2 * array_len);// in die Mitte des Volumens springen
				else
					dis.skip(fw*array_len);	// zur gewählten Schicht springen
				
				dis.read(buff, 0, array_len * 2);
				// Each byte pair becomes one 16-bit sample, high byte first for a big-endian
				// stream and low byte first otherwise.
				for(int k = 0; k < array_len; k++){
					int hi = buff[k*2] & 0xFF;
				    int lo = buff[k*2+1] & 0xFF; 
					data16[k] = (short)(dis.isBigEndian()?((hi<<8) | lo):((lo<<8) | hi));
				}

				// bei negativen Werten alle Werte um 1000 verschieben

				boolean has_negative = false;
				// If any sample is negative, every sample is raised by 1000; e.g. -1000 becomes 0
				// and 500 becomes 1500. The display range is then set to 0..4095.
				for(int k = 0; k < array_len; k++)
					if(data16[k] < 0){
						has_negative = true;
						break;
					}
				if(has_negative)
					for(int k = 0; k < array_len; k++){
						data16[k] = (short)(data16[k] + 1000);
					}
				
				
				raw = new RawImage(width, height, frames, data16, null);
				raw.setMinValue(0);
				raw.setMaxValue(4095);
			}
			dis.close();
			
			// The four header values are appended to the CImage's attribute list, where getValueAt
			// and later calls of this method read them.
			LinkedList<ImageAttrib> attributes = cimage.getAttributes();
			ImageAttrib attrib_diameter = new ImageAttrib();
			attrib_diameter.setImageID(cimage.getImageID());
			attrib_diameter.setAttribType(140);
			attrib_diameter.setIntValue(width);
			attributes.add(attrib_diameter);

			ImageAttrib attrib_height = new ImageAttrib();
			attrib_height.setImageID(cimage.getImageID());
			attrib_height.setAttribType(141);
			attrib_height.setIntValue(height);
			attributes.add(attrib_height);

			ImageAttrib attrib_frames = new ImageAttrib();
			attrib_frames.setImageID(cimage.getImageID());
			attrib_frames.setAttribType(142);
			attrib_frames.setIntValue(frames);
			attributes.add(attrib_frames);
			
			ImageAttrib attrib_offset = new ImageAttrib();
			attrib_offset.setImageID(cimage.getImageID());
			attrib_offset.setAttribType(143);
			attrib_offset.setIntValue(offset);
			attributes.add(attrib_offset);
			return raw;
		}catch (Throwable e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Table model whose rows come from m_listData entries of ImageInfo, with per-row CImage, file
	 * and list-index arrays in the same order. sortData permutes them together with the outer
	 * panel and preview arrays.
	 */
	public class VolumeTableModel extends RxTableModel {
		public CImage[] m_CImages;
		public File[] m_Files;
		public int[] m_Indices;
		int[] m_ColWidths;
	
		public VolumeTableModel(String[] colNames, int[] colWidths) {
			super();
			m_ColWidths = colWidths;
			createColumns(colNames);
		}
		/**
		 * Only the preview column is editable, so its slider editor can receive mouse input.
		 */
		public boolean isCellEditable(int nRow, int nCol) {
			if(nCol == 9)
				return true;
			else
				return false;
		}
		
		public void createColumns(String[] sColumns) {
			m_columns = new ColumnData[sColumns.length];
			int i=0; 
			for (String s : sColumns) {
				// i is incremented before the width is read, so i-1 selects the width of the
				// current column.
				m_columns[i++] = new ColumnData(s, m_ColWidths[i-1], JLabel.LEFT);
			}
		}
		
		/**
		 * Only column 0 has a comparator; any other sort column leaves the order unchanged.
		 */
		public synchronized void sortData() {
			Comparator comp = null;
			switch (m_nSortCol) {
			case 0: // sort by date time
				comp = new Comparator() {
					public int compare(Object o1, Object o2) {

						long d1 = ((ImageInfo)o1).getImageDate();
						long t1 = ((ImageInfo)o1).getImageTime();
						long d2 = ((ImageInfo)o2).getImageDate();
						long t2 = ((ImageInfo)o2).getImageTime();
						
						// Packs date and time into one long as date × 10^9 + time, so a single
						// number orders both; e.g. d = 12 and t = 345 give 12000000345.
						long dt1 = d1*1000000000L+t1;
						long dt2 = d2*1000000000L+t2;
						
						long diff = 0L;
						if (m_bSortAsc)
							diff = dt1-dt2;
						else
							diff = dt2-dt1;

						// Reducing the long difference to its sign keeps the result from
						// overflowing an int.
						int res = 0;
						if (diff>0){
							res = 1;
						}else if(diff<0){
							res = -1;
						}
						return res;
					}
				};
				break;
			default:
				break;
			}
			if (comp!=null){
				// A copy of the old order maps each sorted entry back to its previous row. All
				// five row arrays are then rebuilt in the new order, so index n describes row n in
				// each of them.
				ArrayList<Object> previous = new ArrayList<Object>(m_listData);
				Collections.sort(m_listData, comp);
				CImage[] cimages = new CImage[m_listData.size()];
				File[] files = new File[m_listData.size()];
				BufferedImage[] images = new BufferedImage[m_listData.size()];
				JPanel[] panels = new JPanel[m_listData.size()];
				int[] indices = new int[m_listData.size()];
				
				int index = 0;
				// look for the new order of the previous index
				for(ImageInfo info : (ArrayList<ImageInfo>)(ArrayList)m_listData){
					int data_row = previous.indexOf(info);
					cimages[index] = m_CImages[data_row];
					files[index] = m_Files[data_row];
					images[index] = m_PreviewImages[data_row];
					panels[index] = m_RowPanels[data_row];
					indices[index] = m_Indices[data_row];
					index++;
				}
				
				m_CImages = cimages;
				m_Files = files;
				m_Indices = indices;
				m_PreviewImages = images;
				m_RowPanels = panels;
				fireTableDataChanged();
			}
		}
	
		public boolean removeRow(Object key){
			return true;
		}
		public Object getValueAt(int nRow, int nCol) {
			Object value = null;
			
			ImageInfo info = (ImageInfo)m_listData.get(nRow);
			
			if (info!=null) {

				// Rows beyond the CImage array, or with a null CImage, show a single blank in
				// every column until the images are filled in.
				if(nRow < m_CImages.length){
					if(m_CImages[nRow] == null) {
						return " ";
					}
				}else{
					return " ";
				}

				if (nCol==0){
					value = RxTimeTools.formatDate(info.getImageDate())+" "+RxTimeTools.formatTime(info.getImageTime());
					ImageParam param = m_CImages[nRow].getImageParam(606);
					int bit_details = m_CImages[nRow].getIntAttrib(610);
					// Attribute 610 equal to 1 appends "(ROI)". Otherwise a positive parameter 606
					// appends "(AR)". Attribute 613 equal to 1 appends a further tag.
					if(bit_details == 1)
						value += " (ROI)";
					else if((param != null) && (param.getDoubleValue() > 0))
						value += " (AR)";
					int is_segmented = m_CImages[nRow].getIntAttrib(613);
					if(is_segmented == 1)
						value += " (AINO)";
					
				}else if (nCol==1){
					// Type 8 rows show attributes 600 × 601, or "-" when either is not positive.
					if(m_CImages[nRow].getImageType() == 8){
						int x = m_CImages[nRow].getIntAttrib(600);
						int y = m_CImages[nRow].getIntAttrib(601);
						if((x > 0) && (y > 0))
							value = x + " \u00d7 " + y;
						else
							value = "-";
					}
					else{
						int w = m_CImages[nRow].getIntAttrib(140);
						int h = m_CImages[nRow].getIntAttrib(141);
						int l = m_CImages[nRow].getIntAttrib(142);
						// E.g. 400 × 400 × 300 voxels at 0.2 mm give 400 × 0.2 / 10 = 8.0 and 300
						// × 0.2 / 10 = 6.0, shown as "Ø8.0 × 6.0 cm" with the voxel counts on a
						// second line.
						if((w > 0) && (h > 0) && (l > 0)){
							// calculate for any direction the image size
							double pixel_spacing =  m_CImages[nRow].getPixelSize_mm();
							
							double slice_size = Math.max(w, h) * pixel_spacing;
							slice_size /= 10.;
							double length = l * pixel_spacing / 10.;
							value = "\u00d8" + String.format(Locale.US, "%.01f", slice_size) + " \u00d7 " + String.format(Locale.US, "%.01f", length) + " cm\n(" + w + " \u00d7 " + h + " \u00d7 " + l + ")";
						}else
							value = "-";
					}
					
				}else if(nCol == 2){
					value = info.getPixelSize();
					
				}else if(nCol == 3){
					// Parameter 500 is used first, and attribute 19 when it is null.
					value = m_CImages[nRow].getStringParam(500);
					if(value == null){
						// Fallback auf das String-Attribut
						value = m_CImages[nRow].getStringAttrib(19);
					}
				}else if(nCol == 4){
					// A negative exposure parameter means the string attribute is shown instead.
					// Otherwise kV and dose print with no decimals, mA with one and time with
					// three; e.g. 90.0 kV shows "90".
					double kv = m_CImages[nRow].getDoubleParam(100);
					if(kv < 0){
						value = m_CImages[nRow].getStringAttrib(11);
					}else
						value = String.format(Locale.US, "%.0f", kv);
					
				}else if(nCol == 5){
					double ma = m_CImages[nRow].getDoubleParam(101);
					if(ma < 0){
						value = m_CImages[nRow].getStringAttrib(12);
					}else
						value = String.format(Locale.US, "%.1f", ma);
					
				}else if(nCol == 6){
					double ms = m_CImages[nRow].getDoubleParam(102);
					if(ms < 0){
						value = m_CImages[nRow].getStringAttrib(13);
					}else
						value = String.format(Locale.US, "%.3f", ms);
					
				}else if(nCol == 7){
					double dose = m_CImages[nRow].getDoubleParam(107);
					if(dose < 0){
						value = m_CImages[nRow].getStringAttrib(14);
					}else
						value = String.format(Locale.US, "%.0f", dose);
					
				}else if(nCol == 8){
					value = null;
					
					value = m_CImages[nRow].getStringAttrib(2);
					
				}else if(nCol == 9){
					// The preview column's value is only the placeholder icon; the renderer builds
					// the real cell from the row arrays.
					value = m_NoPreviewImage;
				}
			}
			return value;
		}
	}

	/**
	 * While pick mode is on, selection only records the row, popups are suppressed and a double
	 * click calls pick_action.
	 */
	public void setPickMode(boolean b, IPickInterface pick_action) {
		m_PickMode = b;
		m_PickAction = pick_action;
	}
	public VolumePreview(Img3DModule module){
		// Only stores the module; the table exists once addVolumeList has run.
		m_Module = module;
	}
}
