/*
 * Lists a patient's surface-scan images in a modal table dialog and hands back the one the user
 * confirms. Each constructor stores the proxy and patient and then calls create_GUI. create_GUI
 * queries the image infos, optionally filters them, and loads each CImage, giving every row either
 * a decoded preview image or a fixed CAD/CAM icon. The third table column is drawn by a renderer
 * that scales previews to 150 by 150 on first paint and caches them in arrays shared with
 * create_GUI. A double click or the OK button runs onOK, which stores the selected image and
 * disposes the dialog; callers then read it through getSelectedImage.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class SurfaceScanSelectionDlg extends RxDialog {

	
	protected Frame m_ParentFrame;
	protected IImagingProxy m_ImagingProxy;
	
	protected CPatient m_CPatient;

	/**
	 * Filled by create_GUI in load order and given to the table model as its row list, so the
	 * model's sorting reorders this same list in place. Stays null if the image query itself
	 * fails.
	 */
	LinkedList<sellemex.types.CImage> m_SurfaceScanList = null;
	
	protected RxTable m_ImageTable;
	protected JPanel	 m_TablePanel;

	/**
	 * In this class only onOK assigns it, so it stays null until OK succeeds with a selection.
	 */
	protected sellemex.types.CImage m_SelectedImage;

	/**
	 * The three arrays are indexed by row in m_SurfaceScanList; they line up with table rows only
	 * while the table is not re-sorted.
	 */
	protected BufferedImage[]	m_Thumbnails;
	/**
	 * Each slot holds either a CAD/CAM icon chosen at load time or the 150 by 150 icon that the
	 * renderer builds from m_Thumbnails on first paint.
	 */
	protected ImageIcon[] m_Icons;
	/**
	 * True once m_Icons holds the icon for the slot. The renderer uses it to tell a preview that
	 * is not yet scaled apart from a slot that needs the default ProFace icon.
	 */
	protected boolean[] m_IconInitializedArray;
	/**
	 * Fallback icon for rows that have neither a preview image nor a CAD/CAM icon.
	 */
	protected ImageIcon m_ProFaceIcon = ResImg.loadIcon("icon_proface.png");
        /**
         * When false, create_GUI drops infos whose sub type is 110 before loading.
         */
        protected boolean m_IncludeRenderingSnapshots = true;
	
        /**
         * When true, create_GUI keeps only infos whose sub type is 111; the five-argument
         * constructor also uses it to pick the title wording.
         */
        protected boolean m_IncludeImportOnly = false;

	/**
	 * Icons for CAD/CAM models, chosen either from the numeric STL type attribute or from the
	 * imported file name.
	 */
	protected ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
	protected ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
	protected ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
	protected ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
	protected ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
	protected ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
        
	/**
	 * Uses the default filters: rendering snapshots are included and there is no import-only
	 * restriction.
	 */
	public SurfaceScanSelectionDlg(Frame a_ParentFrame, IImagingProxy a_ImagingProxy, CPatient a_CPatient) {
		super(a_ParentFrame, ResImg3D.L_SELECT + " ProFace " + ResImg3D.L_IMAGE, true, true);

		m_ParentFrame = a_ParentFrame;
		m_ImagingProxy = a_ImagingProxy;
		m_CPatient = a_CPatient;

		// create_GUI reads the fields assigned above, so they must be set before it runs; pack
		// then sizes the dialog to the panel it built.
		create_GUI();
		pack();
	}
        
        public SurfaceScanSelectionDlg(Frame a_ParentFrame, IImagingProxy a_ImagingProxy, CPatient a_CPatient, boolean includeRenderingSnapshots) {
		super(a_ParentFrame, ResImg3D.L_SELECT + " ProFace " + ResImg3D.L_IMAGE, true, true);

		m_ParentFrame = a_ParentFrame;
		m_ImagingProxy = a_ImagingProxy;
		m_CPatient = a_CPatient;
                
                m_IncludeRenderingSnapshots = includeRenderingSnapshots;

		create_GUI();
		pack();
	}
        
        public SurfaceScanSelectionDlg(Frame a_ParentFrame, IImagingProxy a_ImagingProxy, CPatient a_CPatient, boolean includeRenderingSnapshots, boolean includeImportOnly) {
            // The title switches between imported STL and ProFace wording depending on the
            // import-only flag.
            super(a_ParentFrame, ResImg3D.L_SELECT + (includeImportOnly ? " Imported STL " : " ProFace ") + ResImg3D.L_IMAGE, true, true);

            m_ParentFrame = a_ParentFrame;
            m_ImagingProxy = a_ImagingProxy;
            m_CPatient = a_CPatient;

            // Both flags are read by create_GUI, which is why they are assigned before the call.
            m_IncludeRenderingSnapshots = includeRenderingSnapshots;
            m_IncludeImportOnly = includeImportOnly;
            create_GUI();
            pack();
        }


	/**
	 * Loads the images first and builds the table afterwards, even when loading failed. A failure
	 * on a single image is logged and skipped, while a failure of the whole query shows an error
	 * dialog.
	 */
	protected  void create_GUI() {
		try {
                    
                    
                    ImageInfo searchImageInfo = new ImageInfo();
					
                    searchImageInfo.setPatientID(m_CPatient.getPersonID());
                    searchImageInfo.setImageType(8);
                    // Asks for this patient's infos with image type 8; the raw list is cast to
                    // ImageInfo elements in the loop below.
                    LinkedList imageInfoList = m_ImagingProxy.getImageInfos(searchImageInfo);
                    // The filters run in this order. An info with sub type 111 passes the first
                    // filter, so setting both flags still yields the imported models; each filter
                    // empties the list it is given.
                    if(m_IncludeRenderingSnapshots == false) {
                        imageInfoList = getOnlyProFaceImages(imageInfoList);
                    }
                    
                    if(m_IncludeImportOnly) {
                        imageInfoList = getOnlyImportModels(imageInfoList);
                    }

                    m_SurfaceScanList = new LinkedList<>();

                    // Arrays are sized before loading, so images that fail or come back null leave
                    // unused slots at the end.
                    m_Thumbnails = new BufferedImage[imageInfoList.size()];
                    m_IconInitializedArray = new boolean[imageInfoList.size()];
                    m_Icons = new ImageIcon[imageInfoList.size()];

                    int imgCount = 0;

                    for(ImageInfo imageInfo : (LinkedList<ImageInfo>)imageInfoList) {
                        try {
                            // A null result adds no row, and the slot index does not advance.
                            CImage cImage = m_ImagingProxy.getCImage(imageInfo, false, true);

                            if(cImage != null) {
                                // The image is added before decoding, so a decode failure below
                                // still leaves a row, which then has no preview or icon and shows
                                // the ProFace icon.
                                m_SurfaceScanList.add(cImage);

                                CDecodedImage decodedImage = new CDecodedImage(cImage);

                                decodedImage.decode();

                                BufferedImage decodedImageImg = decodedImage.getDisplayImage(false);
                                ImageAttrib attrib = cImage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);


                                // A decodable preview takes precedence over any icon; the renderer
                                // scales it lazily.
                                if(decodedImageImg != null) {
                                    m_Thumbnails[imgCount] = decodedImageImg;
                                } else if(cImage.getIntAttrib(CImage.AT_CADCAM_STL_TYPE) > 0) {
                                    // CAD/CAM picture type
                                    int cadCamAttrVal = cImage.getIntAttrib(CImage.AT_CADCAM_STL_TYPE);
                                    // Any positive value other than 5, 6, 4, 3 and 1, for example
                                    // 2, falls through to the restoration icon.
                                    if(cadCamAttrVal == 5) {
                                        m_Icons[imgCount] = m_CadCamPreop;
                                    } else if(cadCamAttrVal == 6) {
                                        m_Icons[imgCount] = m_CadCamPrep;
                                    } else if(cadCamAttrVal == 4) {
                                        m_Icons[imgCount] = m_CadCamOpposing;
                                    } else if(cadCamAttrVal == 3) {
                                        m_Icons[imgCount] = m_CadCamBuccal;
                                    } else if(cadCamAttrVal == 1) {
                                        m_Icons[imgCount] = m_CadCamBite;
                                    } else {
                                        m_Icons[imgCount] = m_CadCamRestoration;
                                    }
                                    m_IconInitializedArray[imgCount] = true;
                                    
                                } else if(attrib != null) {
                                        // Lower-casing makes the match ignore case; for example
                                        // "Lower_Prep.STL" becomes "lower_prep.stl" and gets the
                                        // prep icon. The checks run in order, and the first match
                                        // wins.
                                        String attribVal = attrib.getStringValue() != null ? attrib.getStringValue() : "";
                                        attribVal = attribVal.toLowerCase();

                                        if(attribVal.endsWith("pre-op.stl") || attribVal.endsWith("pre-opstl.stl")) {
                                            m_Icons[imgCount] = m_CadCamPreop;
                                        } else if(attribVal.endsWith("prep.stl") || attribVal.endsWith("prepstl.stl")) {
                                            m_Icons[imgCount] = m_CadCamPrep;
                                        } else if(attribVal.endsWith("opposing.stl") || attribVal.endsWith("opposingstl.stl")) {
                                            m_Icons[imgCount] = m_CadCamOpposing;
                                        } else if(attribVal.endsWith("buccal.stl") || attribVal.endsWith("buccalstl.stl")) {
                                            m_Icons[imgCount] = m_CadCamBuccal;
                                        } else if(attribVal.endsWith("bite.stl") || attribVal.endsWith("bitestl.stl")) {
                                            m_Icons[imgCount] = m_CadCamBite;
                                        } else if(attribVal.endsWith("bite_trimmed.stl") || attribVal.endsWith("bite_trimmedstl.stl")) {
                                            m_Icons[imgCount] = m_CadCamBite;
                                        } else if(attribVal.contains("bridge") || attribVal.contains("crown") || attribVal.contains("restoration")) {
                                            m_Icons[imgCount] = m_CadCamRestoration;
                                        }
                                        
                                        // Only a matched name marks the slot as initialized;
                                        // otherwise the renderer falls back to the ProFace icon.
                                        if(m_Icons[imgCount] != null) {
                                            m_IconInitializedArray[imgCount] = true;
                                        }
                                        
                                } else {
                                    m_Thumbnails[imgCount] = null;
                                }
                            }
                        } catch(Exception e) {
                            // Logs the failure and continues with the next info, so one bad image
                            // does not stop the rest from loading.
                            RxLogWriter.writeLogMsg("SurfaceScanSelectionDlg:create_GUI() - Failed to get image (id=" + imageInfo.getImageID() + ") - " + e.getMessage() , true);
                        }
                        
                        // Follows the loaded list so the arrays stay aligned with
                        // m_SurfaceScanList rows.
                        imgCount = m_SurfaceScanList.size();
                    }
                } catch(Throwable e) {
                        // Reached when the info query or setup fails. The table below is still
                        // built, possibly over a null list, which getSelectedCImage checks for.
                        e.printStackTrace(System.out);
                        System.out.println("SurfaceScanSelectionDlg:create_GUI() - " + e);
                        StackTraceElement[] elements = e.getStackTrace();
                        for(StackTraceElement element : elements) {
                            System.out.println(element);
                        }

                        JOptionPane.showMessageDialog( m_ParentFrame, ResImg3D.MSG_FAILED_GET_IMAGES,	RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}

		// Table
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		// The model identifies its columns by comparing these captions, so they must be the same
		// constants it tests against.
		String[]	header = new String[]{ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_COMMENTS, ResImg.L_PREVIEW};

		TableModelSurfaceScan	tmodel = new TableModelSurfaceScan(header, m_SurfaceScanList);

		m_ImageTable = new RxTable(tmodel);        

		m_ImageTable.setCursor(null);

		JScrollPane m_TableScroll = new JScrollPane();
		m_TableScroll.getViewport().setBackground(m_ImageTable.getBackground());

		m_TableScroll.getViewport().add(m_ImageTable);
		m_TableScroll.setCursor(null);

		m_TablePanel.add(m_TableScroll);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);
		// the mouse adapter 
		MouseAdapter m_mouseAdapter = new MouseAdapter() { 
			@Override
			public void mouseClicked(MouseEvent event) {
				// Only a double click confirms; a single click just selects the row.
				int clickCount = event.getClickCount();
				if(clickCount == 2)
					onOK();
			}
		}; 
		m_ImageTable.addMouseListener(m_mouseAdapter);


		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);

		//set the correct sizes for the columns
		tmodel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		// Matches the 150 by 150 icons that the renderer creates.
		m_ImageTable.setRowHeight(150);

		//change of the TableCellRenderer
		TableCellRenderer thumbnailRenderer = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				// The value is the model's ImageLabel, whose empty toString keeps the cell text
				// blank so that only the icon shows.
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if(c instanceof JLabel) {

					JLabel r = (JLabel)c;
					r.setToolTipText("");
					this.setToolTipText("");

					if(m_Thumbnails[row] != null) {
                                            if(m_IconInitializedArray[row] == false) {
                                                BufferedImage unscaledImg = new BufferedImage(150, 150, BufferedImage.TYPE_3BYTE_BGR);

                                                Graphics2D g2d = (Graphics2D)unscaledImg.getGraphics();
                                                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION ,
                                                                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                                                // Stretches the whole preview into the square icon
                                                // without keeping its aspect ratio; a 600 by 400
                                                // preview is scaled by 4 horizontally and about 2.67
                                                // vertically.
                                                g2d.drawImage(m_Thumbnails[row], 0, 0, unscaledImg.getWidth() - 1, unscaledImg.getHeight() - 1, 0, 0 , m_Thumbnails[row].getWidth() - 1, m_Thumbnails[row].getHeight() - 1, null);
                                                g2d.dispose();

                                                ImageIcon icon = new ImageIcon(unscaledImg);

                                                m_Icons[row] = icon;
                                                m_IconInitializedArray[row] = true;
                                                // Dropping the source image frees it, and later
                                                // paints of this row then take the cached-icon
                                                // branch below.
                                                m_Thumbnails[row] = null;
                                                r.setIcon(icon);
                                            } else {
                                                r.setIcon(m_Icons[row]);
                                            }
					} else if(m_IconInitializedArray[row] == false) { 
                                            r.setIcon(m_ProFaceIcon);
                                        } else if(m_Icons != null && m_Icons[row] != null) {
                                            r.setIcon(m_Icons[row]);
                                        }
				}
				return c;
			}
		};

		// Only the preview column gets this renderer; the other columns show the text supplied by
		// the model.
		m_ImageTable.getColumnModel().getColumn(2).setCellRenderer(thumbnailRenderer);

		// the selectionListener
		ListSelectionModel rowSM = m_ImageTable.getSelectionModel(); 
		rowSM.addListSelectionListener(new ListSelectionListener() { 
			@Override
			public void valueChanged(ListSelectionEvent e) { 
				//Ignore extra messages. 
				if (e.getValueIsAdjusting()) return; 
			}
		});		

		// the standard buttons at the bottom
		addOkCancelPanel();
	}
        
        /**
         * Keeps every info whose sub type is not 110 and empties the list passed in, so the caller
         * must use the returned list.
         */
        private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> imageInfoList) {
            LinkedList<ImageInfo> proFaceOnlyList = new LinkedList<>();
            for(ImageInfo imageInfo : imageInfoList) {
                if(imageInfo.getImageSubType() != 110) {
                    proFaceOnlyList.add(imageInfo);
                }
            }
            
            imageInfoList.clear();
            
            return proFaceOnlyList;
        }
        
        /**
         * Keeps only infos with sub type 111 and, like getOnlyProFaceImages, empties the input
         * list.
         */
        private LinkedList<ImageInfo> getOnlyImportModels(LinkedList<ImageInfo> imageInfoList) {
            LinkedList<ImageInfo> importOnlyList = new LinkedList<>();
            for(ImageInfo imageInfo : imageInfoList) {
                if(imageInfo.getImageSubType() == 111) {
                    importOnlyList.add(imageInfo);
                }
            }
            
            imageInfoList.clear();
            
            return importOnlyList;
        }
	
	@Override
	public int getHelpCode() {
		return 590;
	}

	@Override
        public void onOK() {

		// Without a valid selection a message is shown and the dialog stays open.
		CImage cImage = getSelectedCImage(m_ButtonOK);
		if(cImage == null)
			return;

		m_SelectedImage = cImage;
		dispose();
	}


	/**
	 * Uses the table's selected row directly as an index into m_SurfaceScanList. A negative row, a
	 * null list or a null entry each produce the same prompt and a null result.
	 */
	private sellemex.types.CImage getSelectedCImage(Component focus) {
		int selrow = m_ImageTable.getSelectedRow();
		if(selrow < 0 || m_SurfaceScanList == null) {
			JOptionPane.showMessageDialog(focus, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null, JOptionPane.PLAIN_MESSAGE);
			return null;
		}

		CImage cImage = m_SurfaceScanList.get(selrow);
		if(cImage == null) {
			JOptionPane.showMessageDialog(focus, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null, JOptionPane.PLAIN_MESSAGE);
			return null;
		}

		return cImage;
	}       

	public sellemex.types.CImage getSelectedImage() {
		return m_SelectedImage;
	}
}
