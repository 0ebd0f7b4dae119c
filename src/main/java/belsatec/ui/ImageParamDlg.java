package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.MarshalException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.TemplateImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * This class is used to enter the parameters corresponding to an image
 * when a new image is being inserted in the database.
 */
@SuppressWarnings("serial")
public class ImageParamDlg extends RxDialog {

	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final int m_ClientWsID;

	private CWorklistEntry m_WorklistEntry;

	// to display the image in question
	private Rectangle m_rectBounds;
	private ImageControl m_ImageControl;
	private JRadioButton[] m_rbImageTypes;
	private int[] m_ImageTypes;
	private ToothRangePanel m_ToothRangePanel;
	private JPanel m_ImageTypePanel;

	private JCheckBox m_MirrorCheckBox;
	private JPanel m_MirrorPanel;

	// facility to flip/rotate the image
	private OrientationPanel m_OrientationPanel;
	private final TemplateImage m_TemplateImage = new TemplateImage();

	private DateComboBox m_ExpDateCombo;

	private JToggleButton m_CropButton;

	// Decoded CDecodedImage
	private CDecodedImage m_CDImage;
	private DcmImage m_DicomImage;
	private boolean m_IsDicomFile;

	// save the image as a DICOM object
	private boolean m_bConvertToDicom = false;

	// true when the image was decoded on the client instead of the server
	private boolean m_DecodedByClient;

	// to control whether the user should see the alert box in error conditions
	private boolean m_Auto;
	private boolean m_FacePhoto;
	private String m_ScannerID;
	private double m_Resolution;
	private boolean m_TWAINMode;
	// ProScanner import mode
	private boolean m_ProScannerMode;

	private int m_TWAINSourceOrientation = -1;
	private boolean m_bSaveStatus;
	private LinkedList<ImageParam> m_ImageParams = null;

	/*
	 * references to the threads spawned from this class
	 */
	public Thread m_ProgressThread = null;

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto, int imageType, String ScannerID, double Resolution,
	        CWorklistEntry aWorklistEntry, boolean aTWAINMode, LinkedList<ImageParam> anImageParams, int anOrientation,
	        boolean aConvertToDicom) {
		super(frame, title + " - " + file.getAbsolutePath(), true);
		m_ImagingProxy = imagingProxy;
		m_CPatient = patient;
		m_CUser = user;
		m_ClientWsID = clientWsID;
		m_Auto = auto;
		m_FacePhoto = facePhoto;
		m_ScannerID = ScannerID;
		m_Resolution = Resolution;
		m_WorklistEntry = aWorklistEntry;
		m_TWAINMode = aTWAINMode;
		m_ImageParams = anImageParams;
		m_TWAINSourceOrientation = anOrientation;
		m_bConvertToDicom = aConvertToDicom;
		m_ProScannerMode = false;

		// A first entry with parameter number 9999 marks the whole list as a ProScanner import; an
		// empty list or a null list leaves ProScanner mode off.
		if (m_ImageParams != null) {
			if (m_ImageParams.size() > 0) {
				ImageParam anImageParam = m_ImageParams.getFirst();
				if (anImageParam.getParamNumber() == 9999)
					m_ProScannerMode = true;
			}
		}

		// The dialog is packed before its bounds are set so the children have their preferred
		// sizes when setBounds overrides the packed size.
		pack();

		// set bounds slightly inside the parent frame
		Rectangle bounds = frame.getBounds();
		m_rectBounds = new Rectangle(bounds);
		m_rectBounds.width -= 4;
		m_rectBounds.x += 2;
		m_rectBounds.height -= 4;
		m_rectBounds.y += 2;

		m_IsDicomFile = isDicomFile;

		// set bounds
		setBounds(m_rectBounds);

		// create GUI
		create_GUI();

		// set the image type
		if (imageType >= 1 && imageType <= 5)
			setImageType(imageType);

		// read the image
		if (m_IsDicomFile) {
			// DICOM loading runs on a separate thread, so the constructor returns before m_CDImage
			// is set; the other paths decode synchronously.
			readDicomFile(file);
		} else
			readImageFile(file);

		// in TWAIN mode the window close button does nothing
		if (m_TWAINMode)
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto, int imageType, String ScannerID, double Resolution,
	        CWorklistEntry aWorklistEntry, boolean aTWAINMode, LinkedList<ImageParam> anImageParams, int anOrientation) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, facePhoto, imageType, ScannerID,
		        Resolution, aWorklistEntry, aTWAINMode, anImageParams, anOrientation, false);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto, int imageType, String ScannerID, double Resolution,
	        CWorklistEntry aWorklistEntry, boolean aTWAINMode, LinkedList<ImageParam> anImageParams) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, facePhoto, imageType, ScannerID,
		        Resolution, aWorklistEntry, aTWAINMode, anImageParams, -1, false);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto, int imageType, String ScannerID, double Resolution,
	        CWorklistEntry aWorklistEntry, boolean aTWAINMode) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, facePhoto, imageType, ScannerID,
		        Resolution, aWorklistEntry, aTWAINMode, null, -1, false);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto, int imageType, String ScannerID, double Resolution,
	        CWorklistEntry aWorklistEntry) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, facePhoto, imageType, ScannerID,
		        Resolution, aWorklistEntry, false);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, false, -1, null, -1.0,
		        null);
	}

	public ImageParamDlg(Frame frame, String title, File file, boolean isDicomFile, IImagingProxy imagingProxy, CPatient patient,
	        CUser user, int clientWsID, boolean auto, boolean facePhoto) {
		this(frame, title, file, isDicomFile, imagingProxy, patient, user, clientWsID, auto, facePhoto, -1, null,
		        -1.0, null);
	}

	/**
	 * @return the decoded image
	 */
	public CDecodedImage getImage() {
		return m_CDImage;
	}

	/*
	 * no references must be left permitting the GC to free up the objects
	 */
	public void resetImage() {
		m_CDImage = null;
		m_DicomImage = null;
	}

	private void create_GUI() {
		// panel to display the image
		// add the image viewer to the central part of the dialog
		m_ImageControl = new ImageControl(null, null, false, false, 1, 1);

		// at the bottom, show the orientation options and a
		// tooth range
		JPanel pnlControl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ImageTypePanel = createImageTypePanel();
		JPanel panel2 = createOrientationPanel(false);
		m_ToothRangePanel = new ToothRangePanel();

		LayoutTools.makeSameSize(new JComponent[] { m_ImageTypePanel, m_OrientationPanel }, (short) 2);

		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		p.add(m_ImageTypePanel);

		JPanel pnlControls2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// crop button
		if (!m_IsDicomFile) {
			AbstractAction cropAction = new AbstractAction(ResBase.L_CROP) {
				public void actionPerformed(ActionEvent evt) {
					if (m_CropButton.isSelected()) {
						m_OrientationPanel.setReadOnly(true);
						m_MirrorCheckBox.setEnabled(false);
					} else {
						m_OrientationPanel.setReadOnly(false);
						m_MirrorCheckBox.setEnabled(true);
					}
					onCropMode();
				}
			};
			m_CropButton = new JToggleButton(cropAction);
		}

		if (!m_FacePhoto) {
			pnlControl.add(Box.createHorizontalGlue());
			pnlControl.add(p);

			pnlControl.add(PanelFactory.createFillerX());
			pnlControl.add(panel2);

			pnlControl.add(PanelFactory.createFillerX());
			boolean editable = true;
			JPanel panel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			// years from 1990 up to the current one
			m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
			panel4.add(m_ExpDateCombo);
			m_ExpDateCombo.setDateInt(RxTimeTools.getDateInt());
			panel4.setBorder(BorderFactory.createTitledBorder(ResBase.L_EXPOSURE_DATE));

			// must adjust these so that the list doesn't take up the whole
			// space!
			Dimension comboSize = new Dimension(m_ExpDateCombo.getPreferredSize());
			comboSize.width = comboSize.width * 4 / 3;
			m_ExpDateCombo.setMaximumSize(comboSize);

			p.add(panel4);
			LayoutTools.makeSameSize(new JComponent[] { panel4, m_ImageTypePanel }, (short) 1);
			LayoutTools.makeSameSize(new JComponent[] { panel4, m_MirrorPanel }, (short) 2);

			// add the crop button padded with free space
			if (m_CropButton != null) {
				m_CropButton.setAlignmentX(0);
				m_CropButton.setAlignmentY(0);

				p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				p.add(PanelFactory.createFillerY());
				p.add(PanelFactory.createFillerY());
				p.add(m_CropButton);
				p.add(PanelFactory.createFillerY());
				p.add(PanelFactory.createFillerY());

				JPanel px = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				px.add(p);
				pnlControls2.add(px);
			}
			pnlControls2.add(m_ToothRangePanel);

			// add free space
			pnlControls2.add(Box.createVerticalGlue());
			pnlControl.add(pnlControls2);

			// add free space
			pnlControl.add(Box.createHorizontalGlue());
		} else {
			if (m_CropButton != null) {
				m_CropButton.setAlignmentX(0);
				m_CropButton.setAlignmentY(0);

				JPanel p1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				p1.add(Box.createHorizontalGlue());
				p1.add(m_CropButton);
				p1.add(Box.createHorizontalGlue());

				pnlControl.add(p1);
			}
		}
		pnlControl.setBorder(BorderFactory.createEtchedBorder());

		Container pnlContainer = getContentPane();
		pnlContainer.setLayout(new BorderLayout());
		pnlContainer.add(m_ImageControl, BorderLayout.CENTER);

		// also add the Ok button
		JPanel okPanel = createOkCancelPanel();
		okPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

		// stack up these two panels
		JPanel stackPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		stackPanel.add(pnlControl);
		stackPanel.add(okPanel);

		pnlContainer.add(stackPanel, BorderLayout.SOUTH);

		// set flag
		m_bSaveStatus = true;
	}

	/*
	 * orientation panel and mirror panel stacked in a single panel
	 */
	private JPanel createOrientationPanel(boolean isReadOnly) {
		// reset orientation
		m_TemplateImage.setImageType(7);
		m_TemplateImage.setOrientation(0);
		m_OrientationPanel = new OrientationPanel(m_TemplateImage, 85, new ImgParamListener());

		m_OrientationPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_ORIENTATION));

		m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, false);
		m_MirrorCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (m_CDImage != null) {
					int mirrorState = m_MirrorCheckBox.isSelected() ? 1 : 0;
					m_CDImage.mirrorAndRegen(mirrorState);
					m_ImageControl.setImage(m_CDImage, true);
					m_ImageControl.repaint();
				}
			}
		});

		if (isReadOnly) {
			m_OrientationPanel.setReadOnly(true);
			m_MirrorCheckBox.setEnabled(false);
			m_MirrorCheckBox.setFocusable(false);
		}

		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		p.add(m_OrientationPanel);

		// create a new titled border panel to hold the checkbox
		m_MirrorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_MirrorPanel.add(m_MirrorCheckBox);
		m_MirrorPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_MIRROR));
		p.add(m_MirrorPanel);
		LayoutTools.makeSameSize(new JComponent[] { m_OrientationPanel, m_MirrorPanel }, (short) 1);
		return p;
	}

	private JPanel createImageTypePanel() {
		String[] cmds = new String[] { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL,
		        RxText.L_PHOTO, RxText.L_CBCT };
		m_ImageTypes = new int[] { CImage.TYPE_PAN, CImage.TYPE_CEPH, CImage.TYPE_INTRA, CImage.TYPE_PHOTO, CImage.TYPE_CBCT };
		m_rbImageTypes = new JRadioButton[m_ImageTypes.length];
		for (int i = 0; i < cmds.length; i++) {
			AbstractAction action = new AbstractAction(cmds[i]) {
				public void actionPerformed(ActionEvent evt) {
					int acmd = Integer.parseInt(evt.getActionCommand());
					onImageTypeChanged(acmd);
				}
			};
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(m_ImageTypes[i]));
			m_rbImageTypes[i] = new JRadioButton(action);

			Insets insets = m_rbImageTypes[i].getInsets();
			insets.bottom = 0;
			insets.top = 0;
			m_rbImageTypes[i].setMargin(insets);
		}
		m_rbImageTypes[m_rbImageTypes.length - 1].setEnabled(false);

		return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, m_rbImageTypes);
	}

	private void setImageType(int anImageType) {
		for (int i = 0; i < m_ImageTypes.length; i++) {
			if (anImageType == m_ImageTypes[i]) {
				m_rbImageTypes[i].setSelected(true);
				break;
			}
		}
	}

	/*
	 * read the Dicom file. If it has no image part, set the arr image part as
	 * the whole file data. If it has raw data, show its middle frame
	 */
	private void readDicomFile(File file) {
		m_DicomImage = new DcmImage();

		// show a progress bar to load the big data
		final ProgressMonitor m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM, ResBase.MSG_READING_DATA, 0, 100);

		// The thread name carries the current date-time string so that several imports can be told
		// apart.
		m_ProgressThread = new Thread("Import3DThread " + RxTimeTools.getDateTimeString()) {
			public void run() {
				try {
					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);

					// The progress monitor is handed over through a static field of DcmImage, so
					// only one DICOM import at a time can report its progress correctly.
					DcmImage.m_ProgressMonitor = m_ProgressMonitor;

					m_DicomImage.loadFile(file);
					m_CDImage = m_DicomImage.getCDImage();

					// my image will be associated with the raw data
					// implicitly
					RawImage raw = m_CDImage.getCImage().getRawImage();
					if (raw != null) {
						int totalFrames = raw.getNumFrames();
						// The middle frame is chosen with rounding up; 7 frames give frame 4 and 8
						// frames give frame 4.
						int midFrame = (totalFrames + 1) / 2;

						// show the middle frame as the preview image
						BufferedImage previewImg = raw.getFrameAsBufferedImage(midFrame, 16);
						m_CDImage.setImage(previewImg);

						// disable the image type radio buttons and hide the
						// parameter panels
						for (int i = 0; i < m_rbImageTypes.length; i++)
							m_rbImageTypes[i].setEnabled(false);

						m_MirrorPanel.setVisible(false);
						m_OrientationPanel.setVisible(false);
						m_ImageTypePanel.setVisible(false);
						m_ToothRangePanel.setVisible(false);
					} else {
						byte[] mainBytes = m_CDImage.getCImage().getArrImage();
						// When the DICOM has no encoded image part, the whole file is stored as
						// the image array so that something can still be saved.
						if (mainBytes == null) {
							byte[] allBytes = FileTools.readAsBytes(file);
							m_CDImage.getCImage().setImageArr(allBytes);
						}
					}

					// let UI controls be set according to the image info
					m_ImageControl.setImage(m_CDImage, true);
					ImageInfo iinfo = m_CDImage.getImageInfo();
					setImageType(iinfo.getImageType());
					m_ToothRangePanel.setToothMask(iinfo.getToothMask());

					// set the exposure date
					if (iinfo.getImageDate() > 0)
						m_ExpDateCombo.setDateInt(iinfo.getImageDate());

					// close the progress bar
					m_ProgressMonitor.close();
				} catch (Throwable e) {
					m_ProgressMonitor.close();
					e.printStackTrace();
					JOptionPane.showMessageDialog(ImageParamDlg.this, ResBase.ERR_FAILED_TO_READ_DICOM_FILE + "\n" + e.getMessage(),
					        getTitle(), JOptionPane.ERROR_MESSAGE);

					// cancel this dialog
					onCancel();
				}
			}
		};

		m_ProgressThread.start();
	}

	/*
	 * read the image in the file, decoding it on the client or, failing that,
	 * by the imaging server
	 */
	private void readImageFile(File file) {
		byte[] arrImage = null;
		try {
			arrImage = FileTools.readAsBytes(file);
		} catch (Throwable e) {
			e.printStackTrace(System.out);

			// In auto mode errors are only logged, and the dialog is cancelled without asking the
			// user anything.
			if (!m_Auto) {
				JOptionPane.showMessageDialog(this, ResBase.ERR_FAILED_TO_READ_FILE + "\n" + e.getMessage(), getTitle(),
				        JOptionPane.ERROR_MESSAGE);
			}
			onCancel();
			return;
		}

		ImageInfo iinfo = new ImageInfo();
		// The format is taken only from the file name ending; other endings leave the format
		// unset, and the decoders must cope with that.
		String strFormat = file.getName().toLowerCase();
		if (strFormat.endsWith("tif") || strFormat.endsWith("tiff"))
			iinfo.setImageFormat("tif");
		else if (strFormat.endsWith("jpg") || strFormat.endsWith("jpeg"))
			iinfo.setImageFormat("jpg");
		else if (strFormat.endsWith("png"))
			iinfo.setImageFormat("png");
		else if (strFormat.endsWith("bmp"))
			iinfo.setImageFormat("bmp");

		// ProScanner import
		if (m_ProScannerMode)
			iinfo.setImageSubType(CImage.IST_PROSCANNER);

		m_CDImage = new CDecodedImage(iinfo, arrImage);

		// try decoding the image by client code first;
		// the server is used as a fall-back
		boolean useFileFirstPriority = false;
		try {
			if (m_CDImage.decode(useFileFirstPriority)) {
				System.out.println("Decoded by client()");
				m_DecodedByClient = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// otherwise get it from server
		if (!m_DecodedByClient) {
			try {
				TransferImage tyi = m_ImagingProxy.readAsTransferImage(arrImage, iinfo.getImageFormat());
				BufferedImage img = tyi.getAsBufferedImage();
				m_CDImage.setImage(img);
				System.out.println("Decoded by server");
			} catch (Throwable e) {
				e.printStackTrace();
				if (!m_Auto)
					JOptionPane.showMessageDialog(this, ResBase.ERR_FAILED_TO_DECODE_IMAGE + "\n" + e.getMessage(), "Romexis",
					        JOptionPane.ERROR_MESSAGE);

				System.out.println("Failed to decode " + file.getName());
				// in auto mode, nothing more to do
				if (m_Auto) {
					m_CDImage = null;
					return;
				}
			}
		}

		if (m_TWAINMode || m_ProScannerMode) {

			// Local setting 88 holds the default scanner rotation index; -1 means none.
			int curRotation = CLocalSettings.getIntVal(88, -1);

			// An orientation passed by the caller takes precedence over the stored setting.
			if (m_TWAINSourceOrientation > -1)
				curRotation = m_TWAINSourceOrientation;

			// Index 0, 1 and 2 map to 90, 180 and 270 degrees; any other index leaves the image
			// unrotated.
			if (curRotation >= 0 && curRotation < 3) {
				// rotation degrees
				switch (curRotation) {
				case 0:
					m_TemplateImage.setOrientation(90);
					break;
				case 1:
					m_TemplateImage.setOrientation(180);
					break;
				case 2:
					m_TemplateImage.setOrientation(270);
					break;
				}

				m_OrientationPanel.setTemplateImage(m_TemplateImage);
				m_CDImage.rotateAndRegen(m_TemplateImage.getOrientation());
			}
		}

		// The image control is given the image only when decoding produced an original image.
		if (m_CDImage.getOrigImage() == null) {
			return;
		}

		m_ImageControl.setImage(m_CDImage, true);
	}

	/*
	 * switches the image control into or out of the print crop drawing mode
	 */
	private void onCropMode() {
		// set joystick in default mode
		m_ImageControl.setDefaultMode();

		if (m_CropButton.isSelected()) {
			// show outline on the image control
			m_ImageControl.setDrawMode(51, true);
			m_ImageControl.getImageView().setShowPrintCrop(true);
		} else {
			// restore things to their original state
			m_ImageControl.getImageView().setShowPrintCrop(false);
			// remove the print crop shape
			CDecodedImage viewImage = m_ImageControl.getImageView().getViewImage();
			LinkedList<CAnnotation> allAnnotations = viewImage.getCImage().getCAnnotations();
			if (allAnnotations != null && !allAnnotations.isEmpty()) {
				CAnnotation last = allAnnotations.getLast();
				// An annotation ID of 0 means the shape was never stored, so leaving crop mode
				// throws away the unsaved crop rectangle.
				if (last != null && last.getAnnotation().getAnnotationID() == 0)
					// temporary shape,remove this from the pool
					allAnnotations.remove(last);
			}
			// repaint
			getContentPane().repaint();
		}
	}

	/**
	 * This method is empty; selecting a type only changes the selection read later by
	 * getImageType.
	 */
	private void onImageTypeChanged(int anImageType) {
	}

	/*
	 * make sure that UID does not already exist in the DBase
	 */
	private boolean checkUID() {
		if (m_CDImage != null && m_CDImage.getCImage() != null) {
			try {
				// String attribute 3 is the one compared against the database; an empty or missing
				// value skips the check.
				String UID = m_CDImage.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);

				// if UID is empty, return since no check is possible;
				if (UID == null || UID.length() <= 0)
					return true;

				// attempt to search the DBase for an equivalent image
				ImageAttrib iattrParams = new ImageAttrib();
				iattrParams.setAttribType(CImage.AT_IMAGE_INSTANCE_UID);
				iattrParams.setStringValue(UID);

				// returns a list of existing images
				LinkedList<ImageAttrib> images = m_ImagingProxy.selectImageAttrib(iattrParams);

				// if there are values, then something is wrong!
				// ask the user to cancel unless they did not know about this
				// problem
				if (images != null && images.size() > 0) {
					if (!m_Auto) {
						int ret = JOptionPane.showConfirmDialog(this, ResBase.MSG_UID_EXISTS + "\n\n" + "UID: " + UID, getTitle(),
						        JOptionPane.YES_NO_OPTION);
						// Any answer other than yes, including closing the box, stops the save.
						if (ret != JOptionPane.OK_OPTION)
							return false;
					} else {
						System.out.println("ImagePramaDlg:checkUID:instance found already in auto import mode");
						// take over the IDs of the existing image
						m_CDImage.getImageInfo().setImageID(images.getFirst().getImageID());
						m_CDImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
						return false;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace(System.out);
				return false;
			}
		} else
			return false;

		return true;
	}

	/**
	 * Shows an error box and returns -1 when no type is selected; callers treat a negative value
	 * as "stop, already reported".
	 */
	private int getImageType() {
		int type = UITools.getSelectedRadioButton(m_rbImageTypes);
		if (type >= 0)
			return m_ImageTypes[type];

		JOptionPane.showMessageDialog(m_ImageTypePanel, ResBase.ERR_IMAGE_TYPE_REQUIRED, getTitle(), JOptionPane.PLAIN_MESSAGE);

		return -1;
	}

	/**
	 * Types 1, 2 and 3 are the radiograph types. Because getImageType is called, a missing type
	 * shows its message box here too.
	 */
	private boolean isXRay() {
		int type = getImageType();
		return (type == CImage.TYPE_PAN || type == CImage.TYPE_CEPH || type == CImage.TYPE_INTRA);
	}

	/**
	 * is used to claim the image is grayscale in nature if enough samples match
	 * that criteria. This method makes an initial assumption that the image is
	 * truly grayscale but comes into a colour format.
	 * 
	 * @return true if the sampled pixels are all gray
	 */
	private boolean isRedundantRGB() {
		if (m_IsDicomFile)
			return false;

		// if not a radiograph, return false
		if (!isXRay())
			return false;

		BufferedImage image = m_CDImage.getOrigImage();
		int depth = ImageTools.getBitDepth(image);

		// we only work with 8 bits per pixels
		if (depth != 24)
			return false;

		int nRedunant = 0;
		int totalTested = 0;
		TransferImage imgTf = new TransferImage(image);
		byte[][] bands = imgTf.getByteArrays();
		if (bands != null) {
			// either 3 bands or a single band with 3 pixels as once

			if (bands.length >= 3) {
				byte[] reds = bands[0];
				byte[] greens = bands[1];
				byte[] blues = bands[2];

				for (int i = 0; i < bands[0].length; i++) {
					// all non-black pixels
					if (reds[i] != 0 && greens[i] != 0 && blues[i] != 0) {
						totalTested++;
						if (reds[i] == greens[i] && greens[i] == blues[i])
							nRedunant++;
					}
					// if more than 100 samples, its enough of the image
					if (totalTested > 100)
						break;
				}
			} else {
				if (bands.length == 1) {
					int[] offsets = imgTf.getBandOffsets();
					int pixelStride = imgTf.getPixelStride();
					byte[] reds = bands[0]; // only one band
					byte v1, v2, v3;

					// x counts array elements, not pixels, while offset steps by pixelStride. The
					// loop usually ends early once 101 samples have been tested.
					for (int offset = 0, x = 0; x < reds.length; x++, offset += pixelStride) {

						v1 = reds[offset + offsets[0]];
						v2 = reds[offset + offsets[1]];
						v3 = reds[offset + offsets[2]];

						// all non-black pixels
						// and a pixel is not highly black (for even a very
						// dark pixel colour information would be more
						// pronounced in an actual colour image
						if (v1 != 0 && v2 != 0 && v3 != 0 && Math.abs(v1) > 20) {
							totalTested++;
							if (v1 == v2 && v2 == v3)
								nRedunant++;
						}
						// if more than 100 samples, its enough of the image
						if (totalTested > 100)
							break;
					}
				}
			}
		}

		// assume grey if more than 100 samples match the above criteria
		if (totalTested > 100)
			if (nRedunant == totalTested)
				return true;

		return false;
	}

	/**
	 * replaces the image with a grayscale version of it
	 */
	private void convertToGrayscale() throws Exception {
		BufferedImage image = m_CDImage.getOrigImage();
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage dstImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);

		Graphics2D g = dstImage.createGraphics();

		// draw onto the destination image with the intention of obtaining a
		// grayscale color model
		g.drawImage(image, 0, 0, null);
		g.dispose();

		String format = m_CDImage.getCImage().getImageInfo().getImageFormat();
		byte[] arrData = null;

		// encode on the client if the image was decoded there,
		// otherwise use the proxy
		if (m_DecodedByClient)
			arrData = ImageTools.getImageAsByteArr(dstImage, format);
		else {
			TransferImage imgTf = new TransferImage(dstImage);
			arrData = m_ImagingProxy.getAsByteArray(imgTf, format);
		}

		// replace original data with a grayscale version
		m_CDImage.getCImage().setImageArr(arrData);
		m_CDImage.setImage(dstImage);
	}

	/*
	 * crop the image as marked by the last print crop shape; if there is no
	 * such shape nothing happens
	 */
	private boolean cropImage() throws Exception {
		// there must be 1 transformed image on which this operation should be
		// based
		CDecodedImage viewImage = m_ImageControl.getImageView().getViewImage();

		// get the marker rectangle generated by the mouse press and drag
		// events in the Annotation and Select modes
		LinkedList<CAnnotation> allAnnotations = viewImage.getCImage().getCAnnotations();
		// With no annotations there is nothing to crop, and true lets the save go on uncropped.
		if (allAnnotations == null || allAnnotations.isEmpty())
			return true;

		// get the last shape
		CAnnotation last = allAnnotations.getLast();
		// A stored annotation of another type ends the crop without change. A shape with ID 0 is
		// used as the crop rectangle whatever its type.
		if (last != null && last.getAnnotation().getAnnotationID() != 0) {
			if ((last.getType() != 51)) // if not the print crop rectangle then return gracefully
				return true;
		}

		Annotation overlayShape = last.getAnnotation();
		Point p1 = new Point(overlayShape.getX1(), overlayShape.getY1());
		Point p2 = new Point(overlayShape.getX2(), overlayShape.getY2());

		// extract the subimage and its format
		BufferedImage origImage = viewImage.getOrigImage();

		// if the CDecodedImage was decoded by the client side, then it must be encoded
		// again by the client;
		// 12/16-bit JPEG images are cropped by the server
		ImageInfo info = m_CDImage.getCImage().getImageInfo();
		// A 12-bit or 16-bit JPEG that was not decoded on the client is cropped on the server from
		// the original bytes, not by re-encoding the client subimage.
		String saveFormat = info.getImageFormat();
		boolean isJpeg2KBWImage = saveFormat.equals("jpg")
		        && (ImageTools.getBitDepth(origImage) == 16 || ImageTools.getBitDepth(origImage) == 12);
		byte[] arrData = null;

		// rotate the cropping area if required
		int rotationAngle = m_CDImage.getCImage().getImageInfo().getRotationAngle();
		int w = origImage.getWidth();
		int h = origImage.getHeight();

		// With mirroring, x is reflected over the width of the displayed image; at 90 and 270
		// degrees the displayed width is the original height.
		if (viewImage.getCImage().isMirrored()) {
			switch (rotationAngle) {
			case 90:
				p1.x = h - p1.x;
				p2.x = h - p2.x;
				break;
			case 180:
				p1.x = w - p1.x;
				p2.x = w - p2.x;
				break;
			case 270:
				p1.x = h - p1.x;
				p2.x = h - p2.x;
				break;
			// 0 or -1
			default:
				p1.x = w - p1.x;
				p2.x = w - p2.x;
				break;
			}
		}
		// Turning by the angle around the origin sends points to negative coordinates, and the
		// switch below shifts them back by w or h. At 90 degrees, (x,y) becomes (-y,x) and then
		// (w-y,x).
		if (rotationAngle > 0) {
			AffineTransform at = new AffineTransform();
			at.setToRotation(Math.toRadians(rotationAngle));

			double[] src = new double[4];
			double[] dst = new double[4];

			src[0] = p1.x;
			src[1] = p1.y;
			src[2] = p2.x;
			src[3] = p2.y;

			at.transform(src, 0, dst, 0, 2);

			// The casts truncate the values, so a crop corner can move by up to one pixel.
			p1.x = (int) dst[0];
			p1.y = (int) dst[1];
			p2.x = (int) dst[2];
			p2.y = (int) dst[3];

			// shift the rotated points back into the image area
			switch (rotationAngle) {
			case 90:
				p1.x += w;
				p2.x += w;
				break;

			case 180:
				p1.x += w;
				p2.x += w;
				p1.y += h;
				p2.y += h;
				break;

			case 270:
				p1.y += h;
				p2.y += h;
				break;
			}
		}

		// A null subimage is reported as an exception, which onOK shows as a crop failure.
		BufferedImage subImage = ImageTools.cropImage(origImage, p1, p2, true);
		if (subImage == null)
			throw new Exception("Failed to create subImage");

		if (m_DecodedByClient)
			arrData = ImageTools.getImageAsByteArr(subImage, saveFormat);
		else {
			// if this is a 12/16-bit JPEG then do the cropping on the server
			if (isJpeg2KBWImage) {
				arrData = m_ImagingProxy.cropImage(m_CDImage.getCImage().getArrImage(), saveFormat, p1.x, p1.y, p2.x, p2.y);
			} else {
				TransferImage imgTf = new TransferImage(subImage);
				arrData = m_ImagingProxy.getAsByteArray(imgTf, saveFormat);
			}
		}

		// replace original data with a cropped version
		m_CDImage.getCImage().setImageArr(arrData);

		// delete the annotation shape
		allAnnotations.remove(last);

		m_CDImage.setImage(subImage);

		// fix up the display etc and sub-sequent repaint
		m_ImageControl.resizeContents();
		getContentPane().repaint();

		return true;
	}

	/**
	 * @return false if saving the image failed
	 */
	public boolean getSaveStatus() {
		return m_bSaveStatus;
	}

	/**
	 * Fills the image metadata and inserts the image only when it has no ID yet. Returns false
	 * after showing an error; with no patient nothing is saved but true is returned.
	 */
	private boolean saveImage() {
		if (m_CPatient != null) {
			// show a wait cursor meantime
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// clear the shapes
			CImage img = m_CDImage.getCImage();
			// Shapes are cleared before saving so that temporary drawings such as the crop
			// rectangle are not stored.
			img.resetShapes();

			String tacSerialNo = "";

			// ProScanner parameters are extracted into the image attributes
			if (m_ImageParams != null) {
				// In ProScanner mode parameter 20 is stored as a double attribute, parameter 19 as
				// the scanner ID, and parameter 151 as the serial number; all other parameters are
				// dropped.
				if (m_ProScannerMode) {
					try {
						Iterator<ImageParam> theParamsIt = m_ImageParams.iterator();
						// The first entry is only the 9999 marker that identifies the list.
						theParamsIt.next(); // skip the header entry
						while (theParamsIt.hasNext()) {
							ImageParam theParam = theParamsIt.next();
							int paramNo = theParam.getParamNumber();

							// handle the parameter value
							if (paramNo == 20) {
								img.replaceAttribute(paramNo, theParam.getDoubleValue());
							} else if (paramNo == 19) {
								img.replaceAttribute(paramNo, theParam.getStringValue());
								m_ScannerID = theParam.getStringValue();
							} else if (paramNo == 151) {
								tacSerialNo = theParam.getStringValue();
							}
						}

					} catch (Exception e) {
						// ignored
					}
				} else {
					// all standard params
					m_CDImage.getCImage().setImageParams(m_ImageParams);
				}
			}

			// provide defaults
			ImageInfo iinfo = img.getImageInfo();

			// set the patient reference if it is missing
			if (m_CPatient != null && iinfo.getPatientID() == 0) {
				iinfo.setPatientID(m_CPatient.getPerson().getPersonID());
			}

			// update the update and operator information
			// into the image
			if (m_CUser != null) {
				iinfo.setUpdatedBy(m_CUser.getPersonID());
				img.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
				// An operator ID below 1 counts as missing and is filled in with the current user.
				if (iinfo.getOperatorID() < 1)
					iinfo.setOperatorID(m_CUser.getPersonID());

				// set the width/height information
				img.replaceAttribute(CImage.AT_WIDTH, m_CDImage.getWidth());
				img.replaceAttribute(CImage.AT_HEIGHT, m_CDImage.getHeight());
			}

			// attach worklist information to the image
			if (m_WorklistEntry != null) {
				System.out.println("ImageParamDlg:saveImage:adding worklist information to CImage:"
				        + m_WorklistEntry.getProviderID());
				PMDcmTools.addWorklistInfo(img, m_WorklistEntry);
			} else
				System.out.println("ImageParamDlg:saveImage:worklist is null");

			// add workstation info
			PMDcmTools.addWorkstationInfo(img);

			// image type and tooth numbers
			int imageType;
			if (!m_FacePhoto) {
				imageType = getImageType();
				if (imageType < 0) {
					// restore the cursor
					setCursor(Cursor.getDefaultCursor());
					return false;
				}
				iinfo.setImageType(imageType);
			} else {
				// Face photos are always type 4 with subtype 10.
				imageType = CImage.TYPE_PHOTO;
				iinfo.setImageType(imageType);
				// mark this photo as a facial photo
				iinfo.setImageSubType(CImage.IST_FACE_PHOTO);
			}

			// save tooth mask in case tooth numbers have been entered
			int toothMask = m_ToothRangePanel.getToothMask();
			// A tooth mask of 0 means no teeth were entered, and any mask already in the image is
			// kept.
			if (toothMask != 0)
				iinfo.setToothMask(toothMask);

			// use the exposure date entered in the dialog;
			// in case of a facial photo record, today is the exposure date!
			if (!m_FacePhoto) {
				int imgDate = m_ExpDateCombo.getDateInt();
				if (imgDate > 0)
					iinfo.setImageDate(imgDate);
			}
			// Missing date and time fall back to now, which is how face photos get today as their
			// exposure date.
			if (iinfo.getImageDate() == 0)
				iinfo.setImageDate(RxTimeTools.getDateInt());
			if (iinfo.getImageTime() == 0)
				iinfo.setImageTime(RxTimeTools.getTimeInt());

			// set bit depth
			iinfo.setBitDepth(ImageTools.getBitDepth(m_CDImage.getOrigImage()));

			// default image source
			if (iinfo.getImageSource() == 0)
				iinfo.setImageSource(CImage.SOURCE_IMPORTED);

			// With a scanner ID, source 4 marks a ProScanner image that has a serial number and
			// source 5 marks any other scanner. Parameter 500 stores the scanner ID and parameter
			// 110 the serial number.
			if (m_ScannerID != null) {
				if (!tacSerialNo.isEmpty()) {
					iinfo.setImageSource(CImage.SOURCE_CR_SCANNER);
				} else
					iinfo.setImageSource(CImage.SOURCE_TWAIN);

				LinkedList<ImageParam> imgParams = img.getImageParams();
				if (imgParams == null)
					imgParams = new LinkedList<ImageParam>();
				ImageParam imgParam = new ImageParam();
				imgParam.setParamNumber(500);
				imgParam.setStringValue(m_ScannerID);
				imgParams.add(imgParam);

				// for ProScanner store the TAC serial number
				if (!tacSerialNo.isEmpty()) {
					ImageParam sp = new ImageParam();
					sp.setParamNumber(110);
					sp.setStringValue("ProScanner S/N:" + tacSerialNo);
					imgParams.add(sp);
				}

				img.setImageParams(imgParams);

				System.out.println("ImageParamDlg:saveImage:sensor id string:" + m_ScannerID);
			}

			// set the pixel size information
			if (m_Resolution > 0.0)
				iinfo.setPixelSize((int) m_Resolution);

			try {
				// A non-zero ID means the image is already stored, as when checkUID took over an
				// existing ID, so nothing is inserted.
				if (m_CDImage.getImageID() == 0) {
					boolean isJpeg2K = false;

					byte[] mainArrImage = null;
					if (m_bConvertToDicom) {
						iinfo.setImageFormat("dcm");
						mainArrImage = img.getArrImage();

						System.out.println("ImageParamDlg::saveImage():storing capture in DICOM format...");

						// write the DICOM file
						BufferedImage newImg = m_ImagingProxy.readAsTransferImage(mainArrImage, "tif").getAsBufferedImage();
						CDecodedImage accumImage = new CDecodedImage(img);
						accumImage.setImage(newImg);
						String tmpFileName = FileTools.getTempDir() + "LastExp.dcm";
						DcmImage.saveImage("DUMMY", m_CPatient, accumImage, false, false, null, tmpFileName, null, false, false,
						        1, false, null, null);
						mainArrImage = FileTools.readAsBytes(tmpFileName);
					} else {
						mainArrImage = img.getArrImage();
					}

					// set the updatedBy information in case it is missing
					img.getImageInfo().setUpdatedBy(m_CUser.getPersonID());

					// keep the raw image only for CBCT images
					RawImage rawImg = m_CDImage.getCImage().getRawImage();

					// Raw data is removed before the insert unless the type is 5, and restored
					// afterwards so that the dialog's image still has it.
					if (imageType != CImage.TYPE_CBCT)
						m_CDImage.getCImage().setRawImage(null);

					// insert the entry in the DB;
					// this is the step that sets the ID!
					CImage newImg = m_ImagingProxy.insertImage(m_CPatient, null, img, mainArrImage, m_ClientWsID, isJpeg2K);

					CImage decImg = m_CDImage.getCImage();
					decImg.updateContents(newImg);

					// The local byte array is dropped once stored; regenerateImage then rebuilds
					// the view from the updated contents.
					decImg.resetImageArr();

					// restore the raw image
					if (rawImg != null)
						decImg.setRawImage(rawImg);

					m_CDImage.regenerateImage();
				}
			} catch (Throwable e) {
				String strHint = "";
				// A MarshalException adds a hint that the server may have run out of memory.
				if (e instanceof MarshalException)
					strHint = "\n\nPossible Reason: Server Ran Out Of Memory";

				setCursor(Cursor.getDefaultCursor());
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, RxText.T_ERR_DB + "\n" + e.getMessage() + strHint, getTitle(),
				        JOptionPane.ERROR_MESSAGE);
				setCursor(Cursor.getDefaultCursor());
				return false;
			}
		}
		// restore the cursor
		setCursor(Cursor.getDefaultCursor());
		return true;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	public void onCancel() {
		// check for TWAIN only mode and give a warning
		if (m_TWAINMode && !m_ProScannerMode) {
			int ires = JOptionPane.showConfirmDialog(this, ResBase.MSG_CANCEL_TWAIN_IMPORT, ResBase.L_CANCEL_TWAIN_IMPORT,
			        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (ires == JOptionPane.NO_OPTION)
				return;
		} else {
			if (m_ProScannerMode) {
				int ires = JOptionPane.showConfirmDialog(this, ResBase.MSG_CANCEL_PROSCANNER_IMPORT, ResBase.L_CANCEL_PROSCANNER_IMPORT,
				        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (ires == JOptionPane.NO_OPTION)
					return;
			}
		}

		super.onCancel();
	}

	/**
	 * image has been decoded; available in DecodedImage
	 */
	@Override
	public void onOK() {
		// image has been decoded already
		if (m_CDImage == null || !checkUID()) {
			// cancel the task and also close this window
			onCancel();
			return;
		}

		// verify the image type etc
		if (!m_FacePhoto)
			if (getImageType() < 0) {
				m_bSaveStatus = false;
				return; // message already produced
			}

		// depending on what happens here, onOK may need to return
		// without closing this dialog
		if (m_CropButton != null) {
			if (m_CropButton.isSelected()) {
				try {
					// crop the image only if everything is ok
					if (!cropImage())
						return;
					// the cropping was successful and the marker disappeared
					// and is no longer needed
					m_CropButton.setSelected(false);
					// The button is nulled after a successful crop so that a later OK after a
					// failed save does not crop the same image again.
					m_CropButton = null;
				} catch (Throwable e) {
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(this, "Failed to crop the image" + "\n" + e, getTitle(),
					        JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}

		// check for redundant data in an RGB image and convert to grayscale
		// but this is only so for radiographs!
		try {
			if (!m_FacePhoto) {
				if (isRedundantRGB()) {
					int res = JOptionPane.showConfirmDialog(this, ResBase.MSG_CONVERT_TO_GRAYSCALE, getTitle(),
					        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (res == JOptionPane.YES_OPTION) {
						convertToGrayscale();
					}
				}
			}
		} catch (Throwable th) {
			// do nothing, still continue the process of saving!
			System.out.println("Failed to check for redundant RGB or to convert to grayscale" + "\n" + th);
			th.printStackTrace(System.out);
		}

		// save the image
		try {
			// apply default preprocessing from the settings
			// based on the image type when importing data from the twain
			// interface
			if (m_TWAINMode) {
				CImage cimg = m_CDImage.getCImage();
				int imagetype = getImageType();
				ImageInfo imginfo = cimg.getImageInfo();
				int imageSubType = imginfo.getImageSubType();
				// The subtype is kept unchanged while the type comes from the dialog.
				imginfo.setImageType(imagetype);
				imginfo.setImageSubType(imageSubType);
				cimg.setImageInfo(imginfo);
				// Each type and subtype has its own setting that chooses custom preprocessing;
				// otherwise five fixed operation numbers are added.
				if (imagetype == CImage.TYPE_PAN) {
					if (RxSettings.getGN(1300, 0) > 0) {
						ImageTools.applyCustomPreprocessOps(cimg);
					} else {
						ImageTools.addPreprocessOp(cimg, 116, 117, 118, 119, 120);
					}
				} else if (imagetype == CImage.TYPE_INTRA) {
					if (imageSubType == CImage.IST_PROSCANNER) {
						if (RxSettings.getGN(1304, 0) > 0) {
							ImageTools.applyCustomPreprocessOps(cimg);
						} else {
							ImageTools.addPreprocessOp(cimg, 226, 227, 228, 229, 230);
						}
					} else {
						if (RxSettings.getGN(1301, 0) > 0) {
							ImageTools.applyCustomPreprocessOps(cimg);
						} else {
							ImageTools.addPreprocessOp(cimg, 146, 147, 148, 149, 150);
						}
					}

				} else if (imagetype == CImage.TYPE_CEPH) {
					if (RxSettings.getGN(1302, 0) > 0) {
						ImageTools.applyCustomPreprocessOps(cimg);
					} else {
						ImageTools.addPreprocessOp(cimg, 131, 132, 133, 134, 135);
					}
				}

				// convert the image to the archive format, quality and bit depth
				// configured for its type, if necessary
				try {
					if (imagetype == CImage.TYPE_CEPH || imagetype == CImage.TYPE_INTRA || imagetype == CImage.TYPE_PAN) {
						// setting numbers for the archive format, JPEG quality and bit depth
						int formatSetting;
						int qualitySetting;
						int bppSetting;
						if (imagetype == CImage.TYPE_CEPH) {
							formatSetting = 127;
							qualitySetting = 128;
							bppSetting = 125;
						} else if (imagetype == CImage.TYPE_INTRA) {
							if (imageSubType == CImage.IST_PROSCANNER) {
								formatSetting = 222;
								qualitySetting = 223;
								bppSetting = 220;
							} else {
								formatSetting = 142;
								qualitySetting = 143;
								bppSetting = 140;
							}
						} else {
							formatSetting = 112;
							qualitySetting = 113;
							bppSetting = 110;
						}
						// A quality outside 70 to 100, including the default -1, becomes 100.
						int archiveFormat = RxSettings.getGN(formatSetting, 0);
						short reqBpp = (short) RxSettings.getGN(bppSetting, 16);
						int quality = RxSettings.getGN(qualitySetting, -1);
						String newFormat = (archiveFormat == 0 || archiveFormat == 4) ? "tif" : "jpg";
						if (quality < 70 || quality > 100)
							quality = 100;

						boolean changedFormat = false;
						int bitsPerPixel = m_CDImage.getBitsPerPixel();
						// A depth change, or an archive format that differs from the current one,
						// triggers re-encoding. Format 4 with a non-DICOM image is written as
						// TIFF.
						if (bitsPerPixel == 8 && reqBpp != 8)
							changedFormat = true;
						if ((bitsPerPixel == 12 || bitsPerPixel == 16) && reqBpp != 12 && reqBpp != 16)
							changedFormat = true;
						if (archiveFormat == 0 && !m_CDImage.getImageInfo().getImageFormat().equals("tif")) {
							changedFormat = true;
							newFormat = "tif";
						}
						if (archiveFormat == 1 && !m_CDImage.getImageInfo().getImageFormat().equals("jpg")) {
							changedFormat = true;
							newFormat = "jpg";
						}
						if (archiveFormat == 4 && !m_CDImage.getImageInfo().getImageFormat().equals("dcm")) {
							changedFormat = true;
							newFormat = "tif";
						}

						if (changedFormat) {
							// resolution in dpi from the calibration scale
							int dpi = 0;
							double calibScale = m_CDImage.getCImage().getCalibScale();
							if (calibScale > 0.0)
								dpi = (int) (25.4 / calibScale);

							System.out.println("ImageParamDlg:onOK:need to reformat image from TWAIN:" + archiveFormat + ":"
							        + quality + ":" + reqBpp + " - " + m_CDImage.getImageInfo().getImageFormat() + ":100:"
							        + bitsPerPixel);
							byte[] newData = IpFile.writeImageToArray(m_CDImage.getOrigImage(), newFormat, quality / 100.0F, dpi);
							m_CDImage.getCImage().setImageArr(newData);
							m_CDImage.getImageInfo().setImageFormat(newFormat);
						}
					}
				} catch (Throwable e) {
					System.out.println("ImageParamDlg:onOK:exception when converting image from TWAIN");
					e.printStackTrace(System.out);
				}

				try {
					// The image is decoded again so that the view reflects the new bytes and the
					// preprocessing; a failure here does not stop the save.
					m_CDImage.decode(false);
					m_CDImage.regenerateImage();
				} catch (Exception e) {
					System.out.println("ImageParamDlg: Cannot process level setting for TWAIN image" + "\r\n");
				}
			}

			if (!saveImage()) {
				m_bSaveStatus = false;
				return;
			}
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Failed to save the image" + "\n" + e, getTitle(), JOptionPane.ERROR_MESSAGE);
			m_bSaveStatus = false;
			return;
		}

		// in modal mode, we are to close
		dispose();
	}

	private class ImgParamListener implements IImageParamListener {

		/**
		 * Rotation is applied only once an image is present; before decoding ends the change is
		 * ignored.
		 */
		public void orientationChanged(int orientation) {
			if (m_CDImage != null) {
				// rotate the image
				m_CDImage.rotateAndRegen(orientation);
				// re-set the image
				m_ImageControl.setImage(m_CDImage, true);
				m_ImageControl.repaint();
			}
		}

	} // end of class

}// end of class
