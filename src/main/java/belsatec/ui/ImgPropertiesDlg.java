/*
 * Shows and edits the properties of one decoded image, or of one image picked from a stack, in a
 * modal dialog with three tabs: general settings, a diagnosis text, and tables of device, image
 * and DICOM parameters. The constructors snapshot the image's attributes, then init copies its
 * ImageInfo and create_GUI builds every panel, a preview image m_TmpImage, and the static
 * parameter tables that other callers can reuse. Controls edit the copied ImageInfo, the template
 * image and the preview. onOK writes changed values back to the real CImage and spreads tooth
 * mask, comments and diagnosis over m_CDImageStack. onCancel puts the attribute snapshot back.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.DidapiParams;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.TemplateImage;

import solmetra.types.CUser;

/**
 * The modal dialog overrides onOK, onCancel and getHelpCode from RxDialog. The OK/Cancel row comes
 * from addOkCancelPanel in create_GUI.
 */
public class ImgPropertiesDlg extends RxDialog {
	private JTabbedPane m_TabPane;
	/**
	 * Built in init before create_GUI, because create_GUI places it and takes the preview's square
	 * size from its preferred width.
	 */
	private ToothRangePanel m_ToothRangePanel;
	/**
	 * Preview of m_TmpImage. The mirror checkbox and ImgParamListener replace and repaint its
	 * image when the user changes mirroring or rotation.
	 */
	private IntraOffsetPanel m_ImagePanel;

	/**
	 * Stays null when createExpDatePanel shows the date only as a label. onOK then leaves the
	 * image date untouched.
	 */
	private DateComboBox m_ExpDateCombo;
	/**
	 * Editable only for non-PM images. onOK checks its text with parseInt before getPixelSize
	 * parses it again, so getPixelSize never sees non-numeric text.
	 */
	private RxTextField m_PixelSizeField;
	private RxTextField m_SerialNumberField;
	private RxTextField m_VoltageField;
	private RxTextField m_CurrentField;
	private RxTextField m_ExpTimeField;
	private RxTextField m_DapField;
	private RxTextField m_ExpQualityField;
	/**
	 * Holds the comment for the whole stack. deleteSelectedText clears its selection when tab 0 is
	 * active.
	 */
	private RxTextField m_CommentsField;
	private JCheckBox m_MirrorCheckBox;
	private JPanel m_MirrorPanel;
	/**
	 * Shows m_TemplateImage and reports rotation changes through ImgParamListener. It is made
	 * read-only in stack mode.
	 */
	private OrientationPanel m_OrientationPanel;
	/**
	 * Created only when createDicomStatusPanel offers storage scheduling. create_GUI and onOK both
	 * test it for null.
	 */
	private JCheckBox m_DicomStorageCheckBox;

	/**
	 * Status texts found by createDicomStatusPanel. They are handed to createParamTables, so that
	 * panel must be built first.
	 */
	private String m_DicomStorageStatus, m_DicomStorageCommitmentStatus;

	private int m_NumFrames;
	private IImagingProxy m_ImagingProxy;

	private CUser m_CUser;
	/**
	 * Image currently shown. In stack mode it is the list element at firstImgIndex.
	 */
	private CDecodedImage m_CDImage;
	/**
	 * Images that receive the tooth mask, comments and diagnosis on OK. In single mode it holds
	 * only m_CDImage and is cleared when the dialog closes. In stack mode it is the caller's own
	 * list.
	 */
	protected ArrayList<CDecodedImage> m_CDImageStack;
	private CImage m_CImage;

	/**
	 * Working copy of the image info that the controls edit. The stored info changes only when
	 * onOK compares the two.
	 */
	private ImageInfo m_ImageInfo;
	/**
	 * Model behind the orientation panel. onOK reads the chosen rotation back from its
	 * getOrientation.
	 */
	private final TemplateImage m_TemplateImage = new TemplateImage();
	/**
	 * Preview image assembled in create_GUI from the working info and the image's attributes. The
	 * DICOM storage checkbox writes into it, and onOK compares its storage and left-offset
	 * attributes with the real image.
	 */
	private CDecodedImage m_TmpImage;
	/**
	 * Diagnosis editor on the second tab, limited to 5000 characters. Its text is written to every
	 * stack image when it differs from the stored diagnosis.
	 */
	private RxTextArea m_DiagTextArea;

	/**
	 * Indices match the order in which create_GUI adds the tabs, and setActiveTab takes these
	 * values.
	 */
	public static final int TAB_GENERAL = 0;
	public static final int TAB_DIAGNOSE = 1;
	public static final int TAB_PARAMETERS = 2;
	/**
	 * Set only when the stack constructor gets valid arguments. It locks orientation and mirroring
	 * and keeps the caller's list alive on close.
	 */
	public boolean m_IsInStackMode = false;
	/**
	 * Attribute copies taken when the dialog opens. onCancel installs them back on the image.
	 */
	LinkedList<ImageAttrib> m_OrigAttrs;

	//----------------------------------------------------------------------------------------------------------------------------
	public ImgPropertiesDlg(Frame parent, IImagingProxy image_proxy,
			Component relativeposition, CUser user, CDecodedImage cdimage) {

		super(parent, ResBase.L_IMAGE_PROPERTIES, true);
		this.m_CDImage = cdimage;
		this.m_CDImageStack = new ArrayList<CDecodedImage>();
		// The single image becomes a one-element stack, so onOK applies shared values with the
		// same loop in both modes.
		this.m_CDImageStack.add(this.m_CDImage);

		// keep a copy of the original attributes to restore them on cancel
		LinkedList<ImageAttrib> attr = m_CDImage
				.getCImage().getAttributes();
		// Each attribute is rebuilt with new ImageAttrib(a), so this list holds objects distinct
		// from the live ones. DICOM table edits change the live ones through replaceAttribute.
		this.m_OrigAttrs = new LinkedList<ImageAttrib>();
		ListIterator<ImageAttrib> li = attr.listIterator();
		while (li.hasNext()){
			ImageAttrib a = li.next();
			ImageAttrib newA = new ImageAttrib(a);
			this.m_OrigAttrs.add(newA);
		}

		// init must run after the snapshot, because building the GUI already creates the preview
		// and tables from the image.
		init(image_proxy, relativeposition, user, cdimage);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public ImgPropertiesDlg(Frame parent, IImagingProxy image_proxy,
			Component relativeposition, CUser user,
			ArrayList<CDecodedImage> m_CDImageStack, int firstImgIndex) {

		super(parent, ResBase.L_IMAGE_PROPERTIES, true);

		// On a null or empty list, or an index outside 0..size-1, the dialog is only disposed.
		// init is not called, so no controls are built and m_CDImage stays null.
		if (m_CDImageStack == null || m_CDImageStack.isEmpty()
				|| firstImgIndex < 0 || firstImgIndex >= m_CDImageStack.size()) {
			dispose();
		} else {
			// The title gets the stack label and a counter of size minus firstImgIndex over size.
			// For example, 5 images with firstImgIndex 1 give "4/5", and index 0 gives "5/5".
			this.m_IsInStackMode = true;

			// So user knows what images he's cycling through
			super.setTitle(super.getTitle()
					+ " ["
					+ ResBase.T_IMAGE_STACK.toUpperCase()
					+ " "
					+ String.valueOf(m_CDImageStack.size() - firstImgIndex)
					+ "/" + String.valueOf(m_CDImageStack.size()) + "]");

			// The caller's list is stored by reference, so OK edits reach the caller's images, and
			// onOK does not clear it in stack mode.
			CDecodedImage cdimage = m_CDImageStack.get(firstImgIndex);
			this.m_CDImage = cdimage;
			this.m_CDImageStack = m_CDImageStack;
			LinkedList<ImageAttrib> attr = cdimage
					.getCImage().getAttributes();
			// Same snapshot as in the single-image constructor, taken from the chosen stack
			// element.
			this.m_OrigAttrs = new LinkedList<ImageAttrib>();
			ListIterator<ImageAttrib> li = attr.listIterator();
			while (li.hasNext()) {
				ImageAttrib a = li.next();
				ImageAttrib newA = new ImageAttrib(a);
				this.m_OrigAttrs.add(newA);
			}
			init(image_proxy, relativeposition, user, cdimage);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public void init(IImagingProxy image_proxy, Component relativeposition,
			CUser user, CDecodedImage cdimage) {


		// Called once from a constructor. Every field set here is read by create_GUI, so they must
		// be assigned before it runs.
		this.m_ImagingProxy = image_proxy;
		this.m_CUser = user;
		this.m_CImage = cdimage.getCImage();
		// The copy is what the radio buttons, orientation and tooth controls modify. setClean is
		// called on it before any control touches it.
		this.m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
		this.m_ImageInfo.setClean();

		// Seeded with the current tooth mask. onOK reads the edited mask back with getToothMask.
		m_ToothRangePanel = new ToothRangePanel(m_ImageInfo.getToothMask());
		create_GUI();

		// Without a reference component the dialog keeps its default position.
		if (relativeposition != null)
			setLocationRelativeTo(relativeposition);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	protected void create_GUI() {
		// Builds the three tabs. Several steps depend on earlier ones: createOrientationPanel must
		// set m_OrientationPanel and m_MirrorPanel before the makeSameSize calls, m_TmpImage must
		// exist before the DICOM checkbox can fire, and createDicomStatusPanel must fill the
		// status strings before createParamTables reads them.
		this.m_TabPane = new JTabbedPane(SwingConstants.TOP);

		Container contPane = getContentPane();

		// top panels -------------------------------------------------
		JPanel paramPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);

		// left panel with image parameters ---------------------------

		JPanel navPanel = new JPanel();
		navPanel.setLayout(new BorderLayout());

		JPanel leftPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);


		JPanel imagePanel, expDatePanel;

		JPanel pnlImgType = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		// For PM images every type button is disabled, so the type can only change for other
		// images.
		imagePanel = createImageTypePanel(m_CImage.isPmImage());
		expDatePanel = createExpDatePanel();
		pnlImgType.add(imagePanel);
		pnlImgType.add(Box.createVerticalGlue());
		pnlImgType.add(expDatePanel);

		leftPanel.add(pnlImgType);

		// Image Orientation panel
		JPanel imgViewPanel = createOrientationPanel(this.m_IsInStackMode);
		// Read once; used below to decide whether the x-ray parameter panel is shown.
		// createOrientationPanel has just set the panel fields used by the size pairing that
		// follows.
		int imageType = m_ImageInfo.getImageType();

		// Image itself
		Dimension min = imgViewPanel.getMinimumSize();
		// Preferred and maximum size are pinned to the minimum so the box layout cannot stretch
		// the orientation view.
		imgViewPanel.setPreferredSize(new Dimension(min));
		imgViewPanel.setMaximumSize(new Dimension(min));

		leftPanel.add(imgViewPanel);

		// Pairs the image-type box with the orientation panel and the mirror box with the date
		// box, so the two columns line up.
		LayoutTools.makeSameSize(new JComponent[] { imagePanel, m_OrientationPanel }, (short)2);
		LayoutTools.makeSameSize(new JComponent[] { m_MirrorPanel, expDatePanel }, (short)2);

		// image ---------------------------------------------------------
		JPanel pnlVert = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		// Created now but added to pnlVert only after the comments panel. Its size is set once the
		// tooth panel's width is known.
		m_ImagePanel = new IntraOffsetPanel();
		paramPanel.add(pnlVert);

		leftPanel.add(createFileInfoPanel());

		// The preview CImage takes attributes and annotations through the clone methods, and image
		// ops, implants and surface overlays through plain getters. Values written into the
		// preview's attributes by the checkbox are therefore compared in onOK instead of going
		// straight to the image.
		LinkedList imageops = this.m_CDImage.getCImage()
				.getImageOps();
		LinkedList attr = this.m_CDImage.getCImage()
				.cloneAttributes();
		LinkedList highlights = this.m_CDImage.getCImage()
				.cloneCAnnotations();

		LinkedList implants = this.m_CDImage.getCImage()
				.getImplants();
		LinkedList cso = this.m_CDImage.getCImage()
				.getActiveCSurfaceOverlays();

		// Built on m_ImageInfo, the working copy, so the preview reflects the edited info and not
		// the stored one.
		CImage cImage4TmpImg = new CImage(this.m_ImageInfo, null, attr, null,
				null, highlights, imageops, implants);
		cImage4TmpImg.setCSurfaceOverlays(cso);
		this.m_TmpImage = new CDecodedImage(cImage4TmpImg);

		LayoutTools.makeSameSize(new JComponent[] { imagePanel, expDatePanel }, (short)1);
		// The x-ray panel is left out only for a PM photo. The test is false just when the image
		// is PM and its type is TYPE_PHOTO.
		if (!m_CImage.isPmImage() || imageType != CImage.TYPE_PHOTO) {
			leftPanel.add(createXRayParamsPanel());
		}

		// Runs after m_TmpImage exists, because its checkbox writes there, and before
		// createParamTables, which reads the status strings it sets. A null result means there was
		// nothing to show.
		JPanel statusPanel = createDicomStatusPanel();
		if (statusPanel != null)
			leftPanel.add(statusPanel);

		paramPanel.add(leftPanel);
		paramPanel.add(PanelFactory.createFillerY());

		// Comments
		JPanel commentsPanel = createCommentsPanel(leftPanel.getPreferredSize().width);

		// The comments panel was widened toward the left column's preferred width when it was
		// built. It is now sized to match that column.
		LayoutTools.makeSameSize(new JComponent[] { leftPanel, commentsPanel },
				(short)1);
		paramPanel.add(commentsPanel);
		paramPanel.add(PanelFactory.createFillerY());

		// Image Preview
		pnlVert.add(Box.createHorizontalGlue());
		pnlVert.add(m_ImagePanel);
		pnlVert.add(Box.createHorizontalGlue());

		// Tooth Panel
		JPanel pnl = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);

		pnl.add(Box.createHorizontalGlue());
		pnl.add(m_ToothRangePanel);
		pnl.add(Box.createHorizontalGlue());

		paramPanel.add(pnl);
		paramPanel.add(PanelFactory.createFillerY());

		// The preview is first made square at the tooth panel's preferred width, halved in either
		// small mode. For example, 400 becomes 200 by 200.
		Dimension pnlHorix = m_ToothRangePanel.getPreferredSize();
		if (UITools.isInSmallXMode() || UITools.isInSmallYMode())
			pnlHorix.width /= 2;

		LayoutTools.setComponentSize(m_ImagePanel, pnlHorix.width, pnlHorix.width);
		// Without a processed image, the preview regenerates from the original. Otherwise it takes
		// over the existing processed image and skips regeneration.
		if (m_CDImage.getProcessedImage() == null) {
			m_TmpImage.setImage(m_CDImage.getOrigImage());
			m_TmpImage.regenerateImage();
		} else {
			m_TmpImage.setImage(m_CDImage.getOrigImage());
			m_TmpImage.setProcessedImage(m_CDImage.getProcessedImage());
		}

		m_ImagePanel.setImage(m_TmpImage);

		/*************************************************************************************************/

		paramPanel.add(PanelFactory.createFillerY());

		// -------------------area for diagnoses----------------------------------------------------------------
		this.m_DiagTextArea = new RxTextArea(0);
		this.m_DiagTextArea.setMaxLength(5000);
		this.m_DiagTextArea.setLineWrap(true);
		this.m_DiagTextArea.setWrapStyleWord(true);


		JScrollPane scrollpanel = new JScrollPane(this.m_DiagTextArea);
		navPanel.add(scrollpanel, BorderLayout.CENTER);
		

		// ---------------parameter lists tab panel--------------------------------------------------------------
		Boolean storeObj= null;
		// storeObj stays null when there is no scheduling checkbox. createParamTables then adds no
		// "scheduled to be stored" row.
		if (this.m_DicomStorageCheckBox != null){
			storeObj = new Boolean(this.m_DicomStorageCheckBox.isSelected());
		}
		// The last argument false selects the normal look instead of the ProFace styling.
		JPanel allParmsPanel = createParamTables(this, this.m_CDImage, this.m_CImage, storeObj
				, this.m_DicomStorageStatus, this.m_DicomStorageCommitmentStatus, false);
		// -------------------------------------------------------------------------------------------------------		

		this.m_TabPane.add(ResImg.TAB_GENERAL, paramPanel);
		this.m_TabPane.add(ResImg.TAB_DIAGNOSIS, navPanel);
		this.m_TabPane.add(ResBase.L_ALL_PARAMETERS, allParmsPanel);
		contPane.add(this.m_TabPane);

		((JComponent) contPane).setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));

		JPanel buttonpanel = addOkCancelPanel();
		buttonpanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// pack must come before the getWidth call below, which sizes the preview from the packed
		// dialog.
		pack();

		/*** add diag data from cdimage to diagtextarea *******************************************************************/

		if (this.m_CImage != null) {
			// The diagnosis is loaded into the area here. onOK later compares the area's text with
			// getDiagnose to decide whether to write it.
			String diag = this.m_CImage.getDiagnose();
			this.m_DiagTextArea.setText(diag);
		}

		if (this.m_ImagePanel != null) {
			pnlHorix = m_ToothRangePanel.getPreferredSize();
			// The preview is resized to the packed width minus 18, halved in small-X mode. Its
			// height is the tooth panel width, halved in small-Y mode. A 700-pixel dialog gives
			// 682, or 341 in small-X mode.
			int width = getWidth() - 18;

			if (UITools.isInSmallXMode())
				width /= 2;

			if (UITools.isInSmallYMode())
				pnlHorix.width /= 2;

			LayoutTools.setComponentSize(m_ImagePanel, width, pnlHorix.width);

		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public void deleteSelectedText() {

		// Acts on the active tab. Index 0 (General) edits the comments field and index 1
		// (Diagnosis) the text area. The parameter tab has no target and is ignored.
		int idx = this.m_TabPane.getSelectedIndex();
		if (idx == 0) { // comments
			m_CommentsField.replaceSelection("");
		} else if (idx == 1) { // diagnosis
			m_DiagTextArea.replaceSelection("");
		}
	}


	//----------------------------------------------------------------------------------------------------------------------------
	/*
	 * Creates a panel with all image/scan parameters. These include Didapi
	 * parameters, general image parameters and parameters read from the DICOM
	 * header. It can be used for both a PM photo or an X-Ray; the flag
	 * IsProFace, when set, switches the tables and panels to the plain ProFace
	 * look.
	 */
	public static JPanel createParamTables(Component parent, CDecodedImage cdImage, CImage cimage, Boolean dicomstorageselected,
			String dicomstoragestatus, String dicomstoragecommitmentstatus, boolean IsProFace) {

		// For intraoral images, parameter 108 gets no resolution label or value.
		boolean isIntraoral = (cimage.getImageInfo().getImageType() == CImage.TYPE_INTRA);

		// --------------Didapi parameter list tab----------------------------------------------------------
		Vector<Vector<String>> didapiRowData = new Vector<Vector<String>>();
		Vector<String> didapiHeaderName = null;
		Vector<String> didapiRow = null;
		new DidapiParams() {
		};
		// Each flag turns to 1 when the first parameter of its frame range (1100-1119, 1200-1219,
		// 1300-1319, 1400-1419) is met. So one header row goes before that parameter. For example,
		// params 1100, 1101 and 1200 produce a "Frame 1" header before 1100 and a "Frame 2" header
		// before 1200.
		int panFrameAFound = 0;
		int panFrameBFound = 0;
		int panFrameCFound = 0;
		int panFrameDFound = 0;
		int panFrameNum;

		// Without image params the device table stays empty, and its panel later keeps a one-row
		// height.
		if (cimage.getImageParams() != null) {
			for (ImageParam ip : cimage.getImageParams()) {
				didapiRow = new Vector<String>();

				// Reset per parameter so a header is only added when one of the flags above was
				// just set.
				panFrameNum = -1;
				// Pano number frames A
				if ((ip.getParamNumber() >= 1100) && (ip.getParamNumber() <= 1119)
						&& (panFrameAFound == 0)) {
					panFrameNum = 1;
					panFrameAFound = 1;
				}
				// Pano number frames B
				if ((ip.getParamNumber() >= 1200) && (ip.getParamNumber() <= 1219)
						&& (panFrameBFound == 0)) {
					panFrameNum = 2;
					panFrameBFound = 1;
				}
				// Pano number frames C
				if ((ip.getParamNumber() >= 1300) && (ip.getParamNumber() <= 1319)
						&& (panFrameCFound == 0)) {
					panFrameNum = 3;
					panFrameCFound = 1;
				}
				// Pano number frames D
				if ((ip.getParamNumber() >= 1400) && (ip.getParamNumber() <= 1419)
						&& (panFrameDFound == 0)) {
					panFrameNum = 4;
					panFrameDFound = 1;
				}

				// The header row pairs the frame label with a dash line. A fresh vector then holds
				// the parameter's own row.
				if (panFrameNum > 0) {
					didapiRow.add(ResBase.L_FRAME + " " + panFrameNum);
					didapiRow.add("------------------------------------------");

					didapiRowData.add(didapiRow);
					didapiRow = new Vector<String>();
				}

				// Only the default case sets this flag. Every recognised number therefore adds its
				// row.
				boolean unknownDidapiParm = false;
				Double pv;
				int p;
				// Frame numbers share cases with the single-exposure ones: 1100, 1200, 1300 and
				// 1400 render like 100, and the same pattern holds for the other offsets. Numbers
				// are formatted with Locale.US, so the decimal separator is always a dot.
				switch (ip.getParamNumber()) {
				case 100:
				case 1100:
				case 1200:
				case 1300:
				case 1400:
					didapiRow.add(ResImg.L_XRAY_VOLTAGE);
					pv = ip.getDoubleValue();
					// Voltage has no decimals. For example, 69.6 shows as "70".
					didapiRow.add(String.format(Locale.US, "%.0f", pv));
					break;
				case 101:
				case 1101:
				case 1201:
				case 1301:
				case 1401:
					didapiRow.add(ResImg.L_XRAY_CURRENT);
					pv = ip.getDoubleValue();
					// Current shows one decimal, e.g. 8.0 as "8.0". Exposure time below shows
					// three.
					didapiRow.add(String.format(Locale.US, "%.1f", pv));
					break;
				case 102:
				case 1102:
				case 1202:
				case 1302:
				case 1402:
					didapiRow.add(ResImg.L_XRAY_EXP_TIME);
					pv = ip.getDoubleValue();
					didapiRow.add(String.format(Locale.US, "%.3f", pv));
					break;
				case 108:
					if (isIntraoral) {
						break;
					}

					didapiRow.add(ResBase.L_RESOLUTION);
					p = (int) ip.getDoubleValue();
					// The stored double is truncated to int. 2 shows the high label, 3 the medium
					// label, and any other value the normal label.
					switch (p) {
					case 2:
						didapiRow.add(RxText.L_HIGH);
						break;
					case 3:
						didapiRow.add(RxText.L_MEDIUM);
						break;
					default:
						didapiRow.add(RxText.L_NORMAL);
						break;
					}
					break;
				case 106:
					didapiRow.add(ResBase.L_MAGNIFICATION);
					pv = ip.getDoubleValue();
					// Values are divided by 100, and a result below 0.05 is scaled back. A raw 125
					// gives "1.25", while a raw 1.3 gives 0.013 and then "1.30".
					pv = pv / 100.0;
					if (pv < 0.05)
						pv *= 100.0;
					didapiRow.add(String.format(Locale.US, "%.2f", pv));
					break;
				case 110:
					didapiRow.add(ResBase.L_DEVICE_NAME);
					didapiRow.add(ip.getStringValue());
					break;
				case 111:
					didapiRow.add(ResBase.L_SW_VERSION);
					didapiRow.add(ip.getStringValue());
					break;
				case 200:
					didapiRow.add(ResBase.L_SENSOR_TYPE);
					didapiRow.add(ip.getStringValue());
					break;

				case 300:
					didapiRow.add(ResBase.L_PROGRAM);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 107:
					didapiRow.add(ResImg.L_XRAY_DAP);
					pv = ip.getDoubleValue();
					didapiRow.add(String.format(Locale.US, "%.1f", pv));
					break;
				case 500:
					didapiRow.add(ResImg.L_XRAY_SERIAL_NUMBER);
					didapiRow.add(ip.getStringValue());
					break;
				case 508:
					didapiRow.add(ResBase.L_EQN_VALUE);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1000:
					// program number if below 100000000
					p = (int) ip.getDoubleValue();
					// Values of 100000000 or more get no program label or value.
					if (p < 100000000) {
						didapiRow.add(ResBase.L_PROGRAM);
						didapiRow.add(Integer.toString(p));
					}
					break;
				case 1001:
					didapiRow.add(ResBase.L_PROGRAM_MAIN_NAME);
					didapiRow.add(ip.getStringValue());
					break;
				case 1002:
					didapiRow.add(ResBase.L_PROGRAM_SUB_NAME);
					didapiRow.add(ip.getStringValue());
					break;

				case 1003:
					p = (int) ip.getDoubleValue();
					// A zero or negative frame count gives no label or value.
					if (p > 0) {
						didapiRow.add(ResBase.L_NUMBER_OF_FRAMES);
						didapiRow.add(Integer.toString(p));
					}
					break;

				case 1004:
				case 1111:
				case 1211:
				case 1311:
				case 1411:

					didapiRow.add(ResBase.L_JAW_SHAPE);
					// 1 shows the square label, 2 the protrusive label, and anything else the
					// normal jaw shape.
					int val = (int) ip.getDoubleValue();
					switch (val) {
					case 1:
						didapiRow.add(ResBase.L_JAW_SHAPE_SQUARE);
						break;
					case 2:
						didapiRow.add(ResBase.L_JAW_SHAPE_PROTRUSIVE);
						break;
					default:
						didapiRow.add(ResBase.L_JAW_SHAPE_NORMAL);
						break;
					}
					break;
				case 1005:
				case 1112:
				case 1212:
				case 1312:
				case 1412:

					didapiRow.add(ResBase.L_JAW_SIZE);
					// 1 shows the large label, 2 the narrow label, and anything else the normal
					// jaw size.
					int val2 = (int) ip.getDoubleValue();
					switch (val2) {
					case 1:
						didapiRow.add(ResBase.L_JAW_SIZE_LARGE);
						break;
					case 2:
						didapiRow.add(ResBase.L_JAW_SIZE_NARROW);
						break;
					default:
						didapiRow.add(ResBase.L_JAW_SIZE_NORMAL);
						break;
					}
					break;
				case 1006:
				case 1113:
				case 1213:
				case 1313:
				case 1413:

					didapiRow.add(ResBase.L_CHILD_MODE);
					// Any positive value counts as yes, and zero or less as no.
					double val3 = ip.getDoubleValue();
					if (val3 > 0.0) {
						didapiRow.add(RxText.L_YES);
					} else {
						didapiRow.add(RxText.L_NO);
					}
					break;
				// These numbers skip the rest of the loop body, so no row at all is added for
				// them.
				case 109:
				case 502:
				case 503:
				case 504:
					// not shown
					continue;

				case 1007:
					didapiRow.add(ResBase.L_SEGMENTATION_MASK_X);
					// The stored value is inverted before bits 0..4 are read. Each set bit prints
					// its 1-based position, and a clear bit prints "-". For value 5 the inverted
					// bits give "-2-45".
					int mask = ~((int) ip.getDoubleValue());

					String bitNum = "";
					for (int i = 1; i <= 5; i++) {
						if (((mask >> (i - 1)) & 1) > 0) {
							bitNum += String.format(Locale.US, "%d", i);
						} else {
							bitNum += "-";
						}
					}
					didapiRow.add(bitNum);

					break;
				case 1008:
					didapiRow.add(ResBase.L_SEGMENTATION_MASK_Y);
					// Same scheme with three bits. For value 0 every inverted bit is set, giving
					// "123".
					mask = ~((int) ip.getDoubleValue());

					bitNum = "";
					for (short i = 1; i <= 3; i++) {
						if (((mask >> (i - 1)) & 1) > 0) {
							bitNum += String.format(Locale.US, "%d", i);
						} else {
							bitNum += "-";
						}
					}
					didapiRow.add(bitNum);
					break;
				case 1009:
					didapiRow.add(ResBase.L_TOMO_TYPE);
					// Only 0 and 1 have a value text here, narrow or trans.
					int val4 = (int) ip.getDoubleValue();
					switch (val4) {
					case 0:
						didapiRow.add(ResBase.L_TOMO_NARROW);
						break;
					case 1:
						didapiRow.add(ResBase.L_TOMO_TRANS);
						break;
					}
					break;

				case 1010:

					didapiRow.add(ResBase.L_LAYER_POSITION);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1015:

					didapiRow.add(ResBase.L_PA_RULER);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1016:
				case 1107:
				case 1207:
				case 1307:
				case 1407:

					didapiRow.add(ResBase.L_LEFT_ANGLE);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1017:
				case 1108:
				case 1208:
				case 1308:
				case 1408:

					didapiRow.add(ResBase.L_RIGHT_ANGLE);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1103:
				case 1203:
				case 1303:
				case 1403:

					didapiRow.add(ResBase.L_TOMO_X);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1104:
				case 1204:
				case 1304:
				case 1404:

					didapiRow.add(ResBase.L_TOMO_Y);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1106:
				case 1206:
				case 1306:
				case 1406:

					didapiRow.add(ResBase.L_TOMO_LAYER_THICKNESS);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1109:
				case 1209:
				case 1309:
				case 1409:

					didapiRow.add(ResBase.L_LEFT_POS);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1110:
				case 1210:
				case 1310:
				case 1410:

					didapiRow.add(ResBase.L_RIGHT_POS);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1114:
				case 1214:
				case 1314:
				case 1414:

					didapiRow.add(ResBase.L_TOMO_TARGET);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1115:
				case 1215:
				case 1315:
				case 1415:

					didapiRow.add(ResBase.L_TOMO_JAW);
					int val1 = (int) ip.getDoubleValue();
					switch (val1) {
					case 0:
						didapiRow.add(ResBase.L_TOMO_JAW_LOWER);
						break;
					case 1:
						didapiRow.add(ResBase.L_TOMO_JAW_UPPER);
						break;
					case 2:
						didapiRow.add(ResBase.L_TOMO_JAW_BOTH);
						break;
					}
					break;
				case 1116:
				case 1216:
				case 1316:
				case 1416:

					didapiRow.add(ResBase.L_TOMO_SIDE);
					double val5 = ip.getDoubleValue();
					switch ((int) val5) {
					case 0:
						didapiRow.add(ResBase.L_TOMO_LEFT);
						break;
					case 1:
						didapiRow.add(ResBase.L_TOMO_RIGHT);
						break;
					}
					break;
				case 1117:
				case 1217:
				case 1317:
				case 1417:

					didapiRow.add(ResBase.L_TOMO_DISTANCE);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;

				case 1118:
				case 1218:
				case 1318:
				case 1418:

					didapiRow.add(ResBase.L_TOMO_ANGLE);
					p = (int) ip.getDoubleValue();
					didapiRow.add(Integer.toString(p));
					break;
				case 1119:
				case 1219:
				case 1319:
				case 1419:

					didapiRow.add(ResBase.L_TOMO_SIZE);
					int val6 = (int) ip.getDoubleValue();
					switch (val6) {
					case 0:
						didapiRow.add(ResBase.L_TOMO_SIZE_STANDARD);
						break;
					case 1:
						didapiRow.add(ResBase.L_TOMO_SIZE_FULL);
						break;
					}
					break;
				default:
					unknownDidapiParm = true; // did not add parm due to no match
					break;
				}
				// Recognised parameters are appended after their optional frame header.
				if (!unknownDidapiParm) {
					didapiRowData.add(didapiRow);
				}
			}
		}

		didapiHeaderName = new Vector<String>();
		didapiHeaderName.add("Parameter");
		didapiHeaderName.add("Value");
		// Every cell of the device table is read-only.
		DefaultTableModel didapiParmsModel = new DefaultTableModel(
				didapiRowData, didapiHeaderName) {
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				return false; // make them read-only
			}
		};
		// This table only contains the header labels...
		final RxTable didapiParmsTable = new RxTable(didapiParmsModel);
		if (IsProFace)
			didapiParmsTable.m_Black = true;
		// The header row is dropped because column 0 of each row already carries its label.
		didapiParmsTable.setTableHeader(null);
		JScrollPane didapiParmsPane = new JScrollPane(didapiParmsTable);

		// --------------Image parameter list tab--------------------------------
		Vector<Vector<String>> imageRowData = new Vector<Vector<String>>();
		Vector<String> imageRow = null;
		// Types 1 to 5 map to panoramic, ceph, intraoral, photo and CBCT labels. Any other value
		// shows a single space.
		imageRow = new Vector<String>();

		imageRow.add(RxText.L_IMAGE_TYPE);
		int it = cimage.getImageInfo().getImageType();
		String itstring = " ";
		if (it == 1) {
			itstring = RxText.L_PANORAMIC;
		} else if (it == 2) {
			itstring = RxText.L_CEPHALOMETRIC;
		} else if (it == 3) {
			itstring = RxText.L_INTRAORAL;
		} else if (it == 4) {
			itstring = RxText.L_PHOTO;
		} else if (it == 5) {
			itstring = RxText.L_CBCT;
		}
		imageRow.add(itstring);
		imageRowData.add(imageRow);

		// Image Date
		imageRow = new Vector<String>();
		imageRow.add(ResBase.L_EXPOSURE_DATE);
		// The exposure date int is formatted by RxTimeTools.formatDate.
		imageRow.add(RxTimeTools.formatDate(cimage.getImageInfo().getImageDate()));
		imageRowData.add(imageRow);

		imageRow = new Vector<String>();
		// The layer row appears only when the image has that attribute. imageRow is renewed after
		// each optional row, so the next row starts empty.
		ImageAttrib ia = cimage.getAttrib(CImage.AT_SMARTPAN_LAYER); // Layer number
		if (ia != null) {
			imageRow.add(ResBase.L_LAYER);
			imageRow.add(Integer.toString(ia.getIntValue()));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}

		// Shown only for a positive value; no row is added for "no".
		int pregnantint = cimage.getIntAttrib(CImage.AT_IS_PATIENT_PREGNANT);
		if (pregnantint > 0) {
			imageRow.add(ResBase.L_PREGNANT_DURING_EXPOSURE);
			imageRow.add(RxText.L_YES);
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}

		// Image Orientation
		imageRow.add(ResBase.L_ROTATION_ANGLE);
		// imageRow is fresh at this point whether or not the optional rows were added, so the
		// rotation row is never merged with another row.
		imageRow.add(Integer.toString(cimage.getImageInfo().getRotationAngle()));
		imageRowData.add(imageRow);

		// Mirrored
		imageRow = new Vector<String>();
		imageRow.add(ResBase.L_MIRRORED);
		imageRow.add(cimage.isMirrored() ? RxText.L_YES : RxText.L_NO);
		imageRowData.add(imageRow);

		// Pixel size
		imageRow = new Vector<String>();
		imageRow.add(ResImg.L_PIXEL_SIZE);
		imageRow.add(Integer.toString(cimage.getImageInfo().getPixelSize()));
		imageRowData.add(imageRow);
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 8 LINES
		int bdepth;
		int w;
		int h;
		// With a decoded image, size and depth come from its original image. Otherwise they come
		// from the raw image with depth set to 15, or, lacking that, from the width and height
		// attributes and the info's bit depth.
		if (cdImage != null) {
			BufferedImage img = cdImage.getOrigImage();
			w = img.getWidth();
			h = img.getHeight();
			bdepth = ImageTools.getBitDepth(img);
		} else {
			if (cimage.getRawImage() != null) {
				w = cimage.getRawImage().getWidth();
				h = cimage.getRawImage().getHeight();
				bdepth = 15;
			} else {
				w = cimage.getIntAttrib(CImage.AT_WIDTH);
				h = cimage.getIntAttrib(CImage.AT_HEIGHT);
				bdepth = cimage.getImageInfo().getBitDepth();
			}
		}
		// Bits per pixel
		imageRow = new Vector<String>();
		imageRow.add(ResImg.L_BITS_PER_PIXEL);
		imageRow.add(Integer.toString(bdepth));
		imageRowData.add(imageRow);
		// Width
		imageRow = new Vector<String>();
		imageRow.add(RxText.L_WIDTH);
		imageRow.add(Integer.toString(w));
		imageRowData.add(imageRow);
		// Height
		imageRow = new Vector<String>();
		imageRow.add(RxText.L_HEIGHT);
		imageRow.add(Integer.toString(h));
		imageRowData.add(imageRow);
		// Image Format
		imageRow = new Vector<String>();
		imageRow.add(ResImg.L_IMAGE_FORMAT);
		imageRow.add(cimage.getImageInfo().getImageFormat());
		imageRowData.add(imageRow);

		imageRow = new Vector<String>();

		// Comments and Diagnoses
		if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
			imageRow.add(ResBase.L_COMMENTS);
			imageRow.add(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}
		if ((cimage.getDiagnose() != null)
				&& (cimage.getDiagnose().trim().length() > 0)) {
			imageRow.add(ResImg.TAB_DIAGNOSIS);
			imageRow.add(cimage.getDiagnose());
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}

		// Tooth Sites
		if (cimage.getImageInfo().getToothMask() != 0) {
			imageRow.add(ResBase.L_TOOTH_SITES);
			imageRow.add(new ToothMask(cimage.getImageInfo().getToothMask())
					.makeQuadString(RxSettings.getGN(100, 0)));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}

		// The operator id attribute wins. When it is zero or negative, the id stored in the image
		// info is used instead.
		int opid = cimage.getIntAttrib(CImage.AT_OPERATOR_ID);
		if (opid <= 0) {
			opid = cimage.getImageInfo().getOperatorID();
		}
		imageRow.add(ResBase.L_IMAGE_CAPTURER);
		String opname = DbTools.getName(opid);
		imageRow.add(opname);
		imageRowData.add(imageRow);

		imageRow = new Vector<String>();
		int wsid = cimage.getIntAttrib(CImage.AT_CLIENT_WS_ID);
		// The workstation row is only added for a positive id.
		if (wsid > 0) {
			imageRow.add(ResBase.L_CAPTURE_WORKSTATION);
			String wsname = DbTools.getDeviceName(wsid);
			imageRow.add(wsname);
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}

		// The image source value indexes this array directly, so it must lie in 0..7. Value 0
		// shows a blank.
		String[] sources = { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA,
			ResBase.L_IMPORTED,
			ResBase.L_CR_SCANNER,
			ResBase.L_TWAIN,
			ResBase.L_DICOM,
			"ProFace"
		};
		imageRow.add(ResBase.L_IMAGE_SOURCE);
		int isrc = cimage.getImageInfo().getImageSource();
		imageRow.add(sources[isrc]);
		imageRowData.add(imageRow);

		imageRow = new Vector<String>();
		// The cloud id row appears only when the attribute exists.
		String cloudSource = cimage.getStringAttrib(CImage.AT_CLOUD_ID);
		if (cloudSource != null) {
			imageRow = new Vector<String>();
			imageRow.add(ResBase.L_CLOUD_SOURCE);
			imageRow.add(cloudSource);
			imageRowData.add(imageRow);
		}

		imageRow = new Vector<String>();
		// The provider, scanner and clinic rows each need a non-empty string attribute. Their
		// labels are literal strings rather than resource texts.
		if ((cimage.getStringAttrib(CImage.AT_PROVIDER_ID) != null) && (cimage.getStringAttrib(CImage.AT_PROVIDER_ID).length() > 0)){
			imageRow.add("HSA-Provider-ID");
			imageRow.add(cimage.getStringAttrib(CImage.AT_PROVIDER_ID));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}
		
		if ((cimage.getStringAttrib(CImage.AT_SCANNER_ID) != null) && (cimage.getStringAttrib(CImage.AT_SCANNER_ID).length() > 0)){
			imageRow.add("HSA-Scanner-ID");
			imageRow.add(cimage.getStringAttrib(CImage.AT_SCANNER_ID));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}
				
		if ((cimage.getStringAttrib(CImage.AT_CLINIC_ID) != null) && (cimage.getStringAttrib(CImage.AT_CLINIC_ID).length() > 0)){
			imageRow.add("HSA-Clinic-ID");
			imageRow.add(cimage.getStringAttrib(CImage.AT_CLINIC_ID));
			imageRowData.add(imageRow);
			imageRow = new Vector<String>();
		}	
		
		// ----------------------------------------------------------------------------------
		Vector<String> imageHeaderName = new Vector<String>();
		imageHeaderName.add("Parameter");
		imageHeaderName.add("Value");
		DefaultTableModel imageParmsModel = new DefaultTableModel(imageRowData,
				imageHeaderName) {
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				return false; // make them read-only
			}
		};
		// This table only contains the header labels...
		final RxTable imageParmsTable = new RxTable(imageParmsModel);
		if (IsProFace)
			imageParmsTable.m_Black = true;
		imageParmsTable.setTableHeader(null);
		JScrollPane imageParmsPane = new JScrollPane(imageParmsTable);
		// ------------------------------------------------------------------------------------------------------
		// DICOM parameter list tab ---------------------------------
		final Vector<Vector<String>> dicomRowData = new Vector<Vector<String>>();
		Vector<String> dicomRow = null;
		dicomRow = new Vector<String>();
		final ArrayList<Integer> linkedAttribs = new ArrayList<Integer>();
		final ArrayList<Integer> allAttribs = new ArrayList<Integer>();
		if (cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID) != null) {
			dicomRow.add(ResBase.L_IMAGE_INSTANCE_UID);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(3);
		}
		// allAttribs gets each code whether or not its row exists. Its nine entries therefore
		// follow the inames order in the Add menu; for example, index 4 gives code 5 for the
		// accession number.
		allAttribs.add(3);
		if (cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null) {
			dicomRow.add(ResBase.L_STUDY_INSTANCE_UID);

			dicomRow.add(cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(4);
		}
		allAttribs.add(4);
		if (cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID) != null) {
			dicomRow.add(ResBase.L_SERIES_INSTANCE_UID);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(16);
		}
		allAttribs.add(16);
		if (cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null) {
			dicomRow.add(RxText.L_REQUESTING_PHYSICIAN);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(184);
		}
		allAttribs.add(184);
		if (cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null) {
			dicomRow.add(RxText.L_ACCESSION_NUMBER);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(5);
		}
		allAttribs.add(5);
		if (cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null) {
			dicomRow.add(RxText.L_REFERRING_PHYSICIAN);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(182);
		}
		allAttribs.add(182);
		if (cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null) {
			dicomRow.add(RxText.L_PERFORMING_PHYSICIAN);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(183);
		}
		allAttribs.add(183);
		if (cimage.getStringAttrib(CImage.AT_MODALITY) != null) {
			dicomRow.add(RxText.L_MODALITY);
			dicomRow.add(cimage.getStringAttrib(CImage.AT_MODALITY));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(6);
		}
		allAttribs.add(6);
		if (cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null) {
			dicomRow.add("Study Description");
			dicomRow.add(cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(154);
		}
		allAttribs.add(154);

		// storage rows are read-only (-1) ----------------------------------
		if (dicomstorageselected != null) {
			dicomRow.add(ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED);
			dicomRow.add(dicomstorageselected ? RxText.L_YES : RxText.L_NO);
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(-1);
		}

		ImageAttrib a;
		// Destination, status and commitment rows appear only when the image has a storage
		// attribute. Status and commitment also need the texts found by createDicomStatusPanel.
		a = cimage.getAttrib(CImage.AT_DICOM_STORAGE); // dicomstorage_Status
		if (a != null) {
			dicomRow.add(AdmText.L_STORAGE + " " + ResBase.L_DESTINATION);
			dicomRow.add(a.getStringValue());
			dicomRowData.add(dicomRow);
			dicomRow = new Vector<String>();
			linkedAttribs.add(-1);

			if (dicomstoragestatus != null) {
				dicomRow.add(ResBase.L_STORAGE_STATUS);
				dicomRow.add(RxTimeTools.formatDate(a.getUpdatedDate()) + " "
						+ RxTimeTools.formatTime(a.getUpdatedTime()) + " "
						+ dicomstoragestatus);
				dicomRowData.add(dicomRow);
				dicomRow = new Vector<String>();
				linkedAttribs.add(-1);
			}
			a = cimage.getAttrib(CImage.AT_DICOM_STORAGE_CMT); // dicomstorage_commitment_state
			// Date and time for the commitment row come from the commitment attribute, not from
			// the storage one.
			if ((a != null) && (dicomstoragecommitmentstatus != null)) {
				dicomRow.add(AdmText.L_STORAGE + " " + ResBase.L_COMMITMENT);
				dicomRow.add(RxTimeTools.formatDate(a.getUpdatedDate()) + " "
						+ RxTimeTools.formatTime(a.getUpdatedTime()) + " "
						+ dicomstoragecommitmentstatus);
				dicomRowData.add(dicomRow);
				dicomRow = new Vector<String>();
				linkedAttribs.add(-1);
			}
		}

		// -----------------------------------------------------------------------------
		Vector<String> dicomHeaderName = new Vector<String>();
		dicomHeaderName.add("Parameter");
		dicomHeaderName.add("Value");
		DefaultTableModel DICOMParmsModel = new DefaultTableModel(dicomRowData,
				dicomHeaderName) {
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				boolean editable = false;
				// Only the value column of rows linked to a positive code can be edited. Storage
				// rows (-1) and the label column stay fixed.
				if ((vColIndex == 1) && (rowIndex < linkedAttribs.size())) {
					int codeRI = (int) (linkedAttribs.get(rowIndex));
					editable = (codeRI > 0);
				}
				return editable;
			}

			/**
			 * Automatically called whenever a table cell is modified by a user.
			 */
			public void setValueAt(Object value, int table_row, int table_col) {
				// Edits are not passed to the superclass. This method writes the attribute on
				// cimage at once and patches the row vector in dicomRowData itself.
				if ((value != null) && (value instanceof String)
						&& (table_col == 1)
						&& (table_row < linkedAttribs.size())) {
					int dicomtag = (int) (linkedAttribs.get(table_row));
					String valstring = (String) value;

					if (dicomtag > 0) {
						// Clearing the text asks for confirmation. Yes sets the attribute to null
						// and blanks the cell, and No keeps both as they were.
						if (valstring.length() == 0) { // delete value
							int ret = JOptionPane.showConfirmDialog(parent,
									null, "Do you want to clear this tag?",
									JOptionPane.YES_NO_OPTION);
							if (ret == JOptionPane.YES_OPTION) {
								cimage.replaceAttribute(dicomtag, null);
								dicomRowData.get(table_row).remove(1);
								dicomRowData.get(table_row).add(1, "");
							}
							return;
						}

						boolean valid = true; // verify that the string is
												// valid
						if (dicomtag == 6) { // modality
							int valuelength = valstring.length();
							for (int i = 0; i < valuelength; i++) {
								if (!Character.isUpperCase(valstring.charAt(i))) {
									valid = false;
									break;
								}
							}
						}
						// Physician rows accept uppercase letters, '^' and spaces. "ABC^DE" passes
						// and "Abc" fails.
						if ((dicomtag == 182) || (dicomtag == 183)
								|| (dicomtag == 184)) {
							int valuelength = valstring.length();
							for (int i = 0; i < valuelength; i++) {
								if (!(Character.isUpperCase(valstring.charAt(i)))
										&& (valstring.charAt(i) != '^')
										&& (valstring.charAt(i) != ' ')) {
									valid = false;
									break;
								}
							}
						}
						// UID and accession rows accept digits and dots only. "1.2.3" passes and
						// "1.2a" fails.
						if ((dicomtag == 3) || (dicomtag == 4)
								|| (dicomtag == 16) || (dicomtag == 5)) {
							int valuelength = valstring.length();
							for (int i = 0; i < valuelength; i++) {
								if (!(Character.isDigit(valstring.charAt(i)))
										&& (valstring.charAt(i) != '.')) {
									valid = false;
									break;
								}
							}
						}

						// A failed check only warns. The user may still accept the value, and No
						// leaves the attribute and cell unchanged.
						if (!valid) {
							int ret = JOptionPane
									.showConfirmDialog(
											parent,
											"Entered value appears to be invalid for this tag.  Accept anyway?",
											"Invalid value for tag",
											JOptionPane.YES_NO_OPTION);
							if (ret != JOptionPane.YES_OPTION)
								return;
						}
						// The value goes to the live CImage immediately. onCancel reverts such
						// edits by restoring the attribute snapshot.
						cimage.replaceAttribute(dicomtag, (String) value);
						// replaces existing row in dicomRowData but not in
						// table !

						dicomRowData.get(table_row).remove(1);
						dicomRowData.get(table_row).add(1, (String) value);
					}
				}
			}
		};
		// This table only contains the header labels...
		final RxTable DICOMParmsTable = new RxTable(DICOMParmsModel) {
			@Override // this tells table to go into edit mode (no F2 needed)
			public boolean editCellAt(int row, int column, EventObject e) {
				// After editing starts, the editor gets focus, and a text editor has its whole
				// content selected so typing replaces the old value.
				boolean result = super.editCellAt(row, column, e);
				if (result) {
					editorComp.requestFocus();

					if (editorComp instanceof JTextField) {
						final JTextField tf = (JTextField) editorComp;
						// Deferred to a later event so the selection is applied after the editor
						// is set up and shown.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								tf.selectAll();
							}
						});
					}
				}
				return result;
			}
		};
		if (IsProFace)
			DICOMParmsTable.m_Black = true;
		// As with the other tables, labels sit in column 0, so no header is shown.
		DICOMParmsTable.setTableHeader(null);
		JScrollPane DICOMParmsPane = new JScrollPane(DICOMParmsTable);
		// ------------------------------------------------------------------------------------
		JPanel pnlMain = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);

		JPanel pnlDidapi = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		// ProFace callers get PanelFactory's title border, and the dialog gets a standard titled
		// border.
		if (IsProFace)
			PanelFactory.setTitleBorder(pnlDidapi, ResBase.L_DIDAPI_PARAMETERS);
		else
			pnlDidapi.setBorder(BorderFactory.createTitledBorder(ResBase.L_DIDAPI_PARAMETERS));

		pnlDidapi.add(didapiParmsPane);
		JPanel pnlImg = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		if (IsProFace)
			PanelFactory.setTitleBorder(pnlImg, ResBase.L_IMAGE_PARAMETERS);
		else
			pnlImg.setBorder(BorderFactory.createTitledBorder(ResBase.L_IMAGE_PARAMETERS));

		pnlImg.add(imageParmsPane);
		JPanel pnlDicom = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		if (IsProFace)
			PanelFactory.setTitleBorder(pnlDicom, ResBase.L_DICOM_PARAMETERS);
		else
			pnlDicom.setBorder(BorderFactory.createTitledBorder(ResBase.L_DICOM_PARAMETERS));

		pnlDicom.add(DICOMParmsPane);

		JPanel pnlButtons = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);

		DICOMParmsPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		DICOMParmsPane.setAlignmentY(Component.TOP_ALIGNMENT);

		// Edit and Delete stay disabled until the selection listener below sees a selected row.
		final JButton buttonEdit = new JButton(RxText.L_EDIT);
		pnlButtons.add(buttonEdit);
		buttonEdit.setEnabled(false);
		final JButton buttonAdd = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
		pnlButtons.add(buttonAdd);
		final JButton buttonDelete = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
		buttonDelete.setEnabled(false);
		pnlButtons.add(buttonDelete);
		pnlButtons.add(Box.createVerticalGlue());

		if (IsProFace)
			pnlDicom.add(Box.createHorizontalStrut(2));
		pnlDicom.add(pnlButtons);

		if (IsProFace)
			pnlButtons.setOpaque(false);

		// The three action buttons share one size.
		LayoutTools.makeSameSize(new JComponent[] { buttonEdit, buttonAdd,
				buttonDelete }, (short)1);

		// ProFace styling sets a client property on the buttons, gives them rounded borders, and
		// makes the scroll panes borderless and transparent.
		if (IsProFace) {
			buttonEdit.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			buttonAdd.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			buttonDelete.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			PanelFactory.createRoundShadedBorder(buttonEdit);
			PanelFactory.createRoundShadedBorder(buttonAdd);
			PanelFactory.createRoundShadedBorder(buttonDelete);
			didapiParmsPane.setBorder(BorderFactory.createEmptyBorder());
			imageParmsPane.setBorder(BorderFactory.createEmptyBorder());
			DICOMParmsPane.setBorder(BorderFactory.createEmptyBorder());
			didapiParmsPane.getViewport().setOpaque(false);
			imageParmsPane.getViewport().setOpaque(false);
			DICOMParmsPane.getViewport().setOpaque(false);
			didapiParmsPane.setOpaque(false);
			imageParmsPane.setOpaque(false);
			DICOMParmsPane.setOpaque(false);
		}

		buttonAdd.addActionListener(new ActionListener() {
			/**
			 * Adds a DICOM parameter to the table.
			 * 
			 * @param event
			 *            The ActionEvent initiating this listener.
			 */
			public void actionPerformed(ActionEvent event) {
				// A new popup with one item per addable tag is built on every click.
				final JPopupMenu menu = new JPopupMenu();
				final String[] inames = new String[] {
						ResBase.L_IMAGE_INSTANCE_UID,
						ResBase.L_STUDY_INSTANCE_UID,
						ResBase.L_SERIES_INSTANCE_UID,
						RxText.L_REQUESTING_PHYSICIAN,
						RxText.L_ACCESSION_NUMBER,
						RxText.L_REFERRING_PHYSICIAN,
						RxText.L_PERFORMING_PHYSICIAN, RxText.L_MODALITY,
						"Study Description" };

				for (String iname : inames) {
					final JMenuItem item = new JMenuItem(iname);
					menu.add(item);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getSource() instanceof JMenuItem) {
								String inputItem = ((JMenuItem) e.getSource())
										.getText();

								// incrementor follows the position in inames. Because allAttribs
								// uses the same order, it selects the matching attribute code.
								int incrementor = 0;
								for (String str : inames) {
									if (inputItem.equals(str)) {
										Integer ai = allAttribs
												.get(incrementor);

										// A tag that already has a string value is not added
										// twice. The user is told to edit the existing row
										// instead.
										ImageAttrib a = cimage.getAttrib(ai);
										if ((a != null)
												&& (a.getStringValue() != null)) {
											JOptionPane
													.showMessageDialog(
															buttonAdd,
															"Select the Parameter and click on Edit to change its value",
															"Parameter Already Exists",
															JOptionPane.ERROR_MESSAGE);
											return;
										} else {
											// The placeholder is written to the image at once, so
											// cancelling the dialog is what removes it again.
											cimage.replaceAttribute(ai,
													"Enter Value");

											Vector<String> addItem = new Vector<String>();
											addItem.add(inputItem);
											addItem.add("Enter Value");

											// The new row is appended at the end of the model and
											// the table is told to refresh.
											DICOMParmsModel
													.addRow(addItem);
											DICOMParmsModel
													.fireTableDataChanged();

											// Appended after the row, keeping row index and code
											// index aligned for the new last row.
											linkedAttribs.add(ai);

											// start editing the new last row
											SwingUtilities
													.invokeLater(new Runnable() {
														public void run() {
															// Runs after the refresh, then opens the editor on
															// the value cell of the row just added.
															int r = DICOMParmsModel
																	.getRowCount() - 1;
															DICOMParmsTable
																	.editCellAt(
																			r, 1);
														}
													});
											return;
										}
									}
									incrementor++;
								}
							}
						}
					});
				}
				// The menu opens at the Add button's top-left corner.
				menu.show(buttonAdd, 0, 0);
			}
		});

		buttonDelete.addActionListener(new ActionListener() {
			/**
			 * Delete a DICOM parameter from the table.
			 * 
			 * @param event
			 *            The ActionEvent initiating this listener.
			 */
			public void actionPerformed(ActionEvent event) {
				// Only a selected row that has a linked code is handled.
				int rI = DICOMParmsTable.getSelectedRow();
				if (rI >= 0 && rI < linkedAttribs.size()) {
					// the row is kept; its value is replaced by an empty string
					DICOMParmsModel.setValueAt("", rI, 1);
					// The value is cleared through the model's setValueAt override, which asks the
					// user to confirm. Only if the cell is empty afterwards is the attribute set
					// to null here. Rows coded -1 ignore the call, so they keep their value.
					if (((String) DICOMParmsModel
							.getValueAt(rI, 1)).length() == 0) {
						int dicomtag = (int) (linkedAttribs.get(rI));
						cimage.replaceAttribute(dicomtag, null);
					}
				}
			}
		});

		buttonEdit.addActionListener(new ActionListener() {
			/**
			 * Selects a row to be edited.
			 * 
			 * @param event
			 *            The ActionEvent initiating this listener.
			 */
			public void actionPerformed(ActionEvent event) {
				// Opens the value cell of the selected row. isCellEditable still refuses rows
				// coded -1.
				int rI = DICOMParmsTable.getSelectedRow();
				if (rI >= 0) {
					DICOMParmsTable.editCellAt(rI, 1);
				}
			}
		});

		// Edit and Delete are enabled exactly while at least one row is selected.
		DICOMParmsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						if (DICOMParmsTable.getSelectedRowCount() > 0) {
							buttonEdit.setEnabled(true);
							buttonDelete.setEnabled(true);
						} else {
							buttonEdit.setEnabled(false);
							buttonDelete.setEnabled(false);
						}
					}
				});

		Dimension s;
		// Minimum height is two rows. The preferred height holds between 1 and 20 rows; for
		// example, 35 rows with height 16 and margin 1 give 20 × 17 = 340 pixels.
		s = new Dimension(300, 2 * (didapiParmsTable.getRowHeight() + didapiParmsTable
				.getRowMargin()));
		pnlDidapi.setMinimumSize(s);
		int numDidapiRows = didapiParmsTable.getRowCount();
		if (numDidapiRows > 20) // limit number of rows
			numDidapiRows = 20;
		if (numDidapiRows < 1)
			numDidapiRows = 1;
		s = new Dimension(300, numDidapiRows
				* (didapiParmsTable.getRowHeight() + didapiParmsTable
						.getRowMargin()));
		pnlDidapi.setPreferredSize(s);
		System.out.println("d1:" + s);

		s = new Dimension(300, 2 * (imageParmsTable.getRowHeight() + imageParmsTable
				.getRowMargin()));
		pnlImg.setMinimumSize(s);
		// Capped at 20 rows only. The image table always has at least eleven unconditional rows,
		// so no lower bound is needed.
		int numImgRows = imageParmsTable.getRowCount();

		if (numImgRows > 20) // limit number of rows
			numImgRows = 20;

		s = new Dimension(300, numImgRows
				* (imageParmsTable.getRowHeight() + imageParmsTable
						.getRowMargin()));
		pnlImg.setPreferredSize(s);
		System.out.println("d2:" + s);

		// The DICOM panel is never shorter than four button heights. With 25-pixel buttons and
		// three 17-pixel rows, 51 is raised to 100.
		int minButtonHeight = 4 * buttonEdit.getPreferredSize().height;
		pnlDicom.setMinimumSize(new Dimension(300, minButtonHeight));
		int numDicomRows = DICOMParmsTable.getRowCount();

		if (numDicomRows > 20) // limit number of rows to 20
			numDicomRows = 20;
		int dicomH = numDicomRows
				* (DICOMParmsTable.getRowHeight() + DICOMParmsTable
						.getRowMargin());
		if (dicomH < minButtonHeight)
			dicomH = minButtonHeight;
		s = new Dimension(300, dicomH);
		pnlDicom.setPreferredSize(s);
		System.out.println("d3:" + s);
		pnlMain.add(pnlDidapi);
		if (IsProFace)

			pnlMain.add(Box.createVerticalStrut(2));
		pnlMain.add(pnlImg);
		if (IsProFace)
			pnlMain.add(Box.createVerticalStrut(2));
		pnlMain.add(pnlDicom);
		if (IsProFace) {
			pnlDidapi.setOpaque(false);
			pnlImg.setOpaque(false);
			pnlDicom.setOpaque(false);
		}
		// The three titled panels stack vertically inside a 300 by 500 preferred area.
		pnlMain.setPreferredSize(new Dimension(300, 500));
		return pnlMain;
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public void setActiveTab(int index) {
		// Expects one of the TAB_* constants, which follow the order in which create_GUI adds the
		// tabs.
		this.m_TabPane.setSelectedIndex(index);
	}

	/*
	 * Return the help code.
	 * 
	 * @return the help code.
	 */
	@Override
	protected int getHelpCode() {
		return 411;
	}

	/**
	 * Save the data and closes the dialog.
	 * 
	 */
	@Override
	protected void onOK() {
		// Pixel size is validated before anything is written. A non-numeric entry shows an error,
		// focuses the field and keeps the dialog open, so no partial save happens.
		if (!this.m_CImage.isPmImage()) {
			String sps = m_PixelSizeField.getText();
			if (sps != null && sps.length() > 0) {
				try {
					Integer.parseInt(sps);
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(this,
							ResBase.MSG_ONLY_NUMBERS_ALLOWED,
							ResImg.L_PIXEL_SIZE, JOptionPane.ERROR_MESSAGE);
					m_PixelSizeField.requestFocus();
					return;
				}
			}
		}

		// The rotation chosen in the orientation panel is read from the template image it was
		// given.
		this.m_ImageInfo.setRotationAngle(this.m_TemplateImage.getOrientation());

		this.m_ImageInfo.setToothMask(this.m_ToothRangePanel.getToothMask());

		// The stored ImageInfo of the real image. Each value below is written only where the
		// working copy differs from it.
		ImageInfo imgInfo = this.m_CImage.getImageInfo();

		if (this.m_ImageInfo.getRotationAngle() != imgInfo.getRotationAngle()) {
			imgInfo.setRotationAngle(this.m_ImageInfo.getRotationAngle());
		}

		if (this.m_ImageInfo.getIsMirrored() != imgInfo.getIsMirrored()) {
			imgInfo.setIsMirrored(this.m_ImageInfo.getIsMirrored());
		}

		// the tooth mask is taken over for all images of the stack
		if (this.m_ImageInfo.getToothMask() != imgInfo.getToothMask()) {
			// A changed tooth mask is set on every image in m_CDImageStack, not only on the one
			// shown.
			for (CDecodedImage cdImage : m_CDImageStack) {
				cdImage.getImageInfo().setToothMask(
						this.m_ImageInfo.getToothMask());
			}
		}

		if (this.m_ImageInfo.getImageType() != imgInfo.getImageType()) {
			imgInfo.setImageType(this.m_ImageInfo.getImageType());
		}

		// The pixel size is read from the field only for non-PM images, the only case where it is
		// editable. Non-numeric text was already rejected at the start of this method.
		if (!this.m_CImage.isPmImage())
			getPixelSize(imgInfo);

		// Skipped when the date is only displayed as a label, because m_ExpDateCombo is then null.
		if ((this.m_ExpDateCombo != null)
				&& (imgInfo.getImageDate() != this.m_ExpDateCombo.getDateInt())) {
			CImage cimage = this.m_CImage;
			cimage.setImageDate(this.m_ExpDateCombo.getDateInt());
		}

		// For intraoral images, the left offset held by the preview image replaces the image's own
		// value when they differ.
		if (imgInfo.getImageType() == CImage.TYPE_INTRA) { // intraoral

			int oldType = this.m_CImage.getIntAttrib(CImage.AT_LEFT_OFFSET);
			int newType = this.m_TmpImage.getCImage().getIntAttrib(CImage.AT_LEFT_OFFSET);
			if (oldType != newType) {
				this.m_CImage.replaceAttribute(CImage.AT_LEFT_OFFSET,
						newType);

			}
		}
		// Typed x-ray values are stored for intraoral and all non-PM images, the cases in which
		// their fields may be editable.
		if ((imgInfo.getImageType() == CImage.TYPE_INTRA)
				|| (!this.m_CImage.isPmImage()))
			getTypedExpValues();

		// The scheduling choice lives in the preview image's attributes until now. It is copied
		// only when it differs from the image's value.
		if (this.m_DicomStorageCheckBox != null) {
			int oldValue = this.m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
			int newValue = this.m_TmpImage.getCImage().getIntAttrib(CImage.AT_DICOM_STORAGE);
			if (oldValue != newValue) {
				this.m_CImage.replaceAttribute(
						CImage.AT_DICOM_STORAGE, newValue);
			}
		}
		// comments
		String comments = this.m_CommentsField.getText();
		// An empty comments field leaves the stored comments as they are. A different non-empty
		// text is set on every stack image.
		if ((comments != null) && (comments.length() > 0)) {
			if (!(comments.equals(this.m_CImage.getStringAttrib(
					CImage.AT_IMAGE_COMMENTS, "")))) {
				for (CDecodedImage cdImage : m_CDImageStack) {
					cdImage.getCImage().replaceAttribute(
							CImage.AT_IMAGE_COMMENTS, comments);
				}
			}
		}

		// diagnoses
		String diag = this.m_DiagTextArea.getText();
		// Any difference, including an emptied area, is written to all stack images.
		if (diag != null && !diag.equals(this.m_CImage.getDiagnose())) {
			for (CDecodedImage cdImage : m_CDImageStack) {
				cdImage.getCImage().setDiagnose(diag);
			}
		}

		// In single mode the one-element list is released. The caller's stack is never cleared.
		if (!m_IsInStackMode && m_CDImageStack != null) {
			m_CDImageStack.clear();
			m_CDImageStack = null;
		}

		dispose();
	}

	/**
	 * Cancel the operation
	 * 
	 */
	@Override
	protected void onCancel() {
		// Replaces the image's attributes with the snapshot from the constructor, which undoes
		// DICOM table edits and added placeholders. The stack list is released as in onOK.
		this.m_CDImage.getCImage().setAttributes(this.m_OrigAttrs);
		
		if (!m_IsInStackMode && m_CDImageStack != null) {
			m_CDImageStack.clear();
			m_CDImageStack = null;
		}

		dispose();
	}

	//---------------------------------------------------------------------------------------------------
	// creates a radio button panel, the current image type is set and the
	// according radio button is selected
	private JPanel createImageTypePanel(boolean isPM) {
		// names and types are parallel: the radio button at index i shows names[i] and sets type
		// types[i].
		String[] names = new String[] { RxText.L_PANORAMIC,
				RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO,
				RxText.L_CBCT };
		int[] types = new int[] { 1, 2, 3, 4, 5 };

		JRadioButton[] buttons = new JRadioButton[types.length];
		for (int i = 0; i < types.length; i++) {
			// The action command carries the type number as text, and the handler parses it back
			// and sets it on the working info and the template image.
			Action action = new AbstractAction(names[i]) {
				public void actionPerformed(ActionEvent e) {
					String command = e.getActionCommand();
					m_ImageInfo.setImageType(Integer.parseInt(command));
					m_TemplateImage.setImageType(m_ImageInfo.getImageType());
					getContentPane().repaint();
				}
			};
			action.putValue(Action.ACTION_COMMAND_KEY,
					Integer.toString(types[i]));
			buttons[i] = new JRadioButton(action);

			// The button matching the current type starts selected.
			if (m_ImageInfo.getImageType() == types[i])
				buttons[i].setSelected(true);

			// if a PM image, or if this option is for CBCT
			// and the image is not a CBCT image...
			if (isPM || (i == types.length - 1 // CBCT
					&& m_CDImage.getImageType() != CImage.TYPE_CBCT)) {
				// Disabled for every PM image. The CBCT button, the last one, is also disabled
				// unless the image itself is CBCT.
				buttons[i].setEnabled(false);
				buttons[i].setFocusable(false);
			}
		}

		// The radio buttons are placed in a titled panel built by PanelFactory.
		return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, buttons);
	}

	// creates the panel which is used to enter and display the exposure date
	private JPanel createExpDatePanel() {

		// Passed unchanged to DateComboBox as its third argument.
		boolean confirm = true;
		JPanel panel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		int dateInt = m_ImageInfo.getImageDate();

		// PM X-ray and user without permission: just display plain text
		if (m_CImage.isPmXRay() && m_CUser != null
				&& !m_CUser.hasPermission(1)) {
			// PM x-ray images are shown read-only to users lacking permission 1. m_ExpDateCombo
			// stays null, which onOK checks.
			String date = RxTimeTools.formatDate(dateInt);
			JLabel dateLabel = new JLabel(date);
			panel.add(Box.createHorizontalGlue());
			panel.add(dateLabel);
			panel.add(Box.createHorizontalGlue());
		}

		// otherwise the date can be changed
		else {
			// CHECKSTYLE IGNORE MagicNumber FOR NEXT LINE
			m_ExpDateCombo = new DateComboBox(1990,
					RxTimeTools.getCurrentYear(), confirm);
			// The combo covers 1990 up to the current year.
			panel.add(m_ExpDateCombo);

			// A missing date (0) is shown as today. onOK then stores it if it differs from the
			// stored 0.
			if (dateInt == 0) {
				dateInt = RxTimeTools.getDateInt();
			}

			m_ExpDateCombo.setDateInt(dateInt);
		}
		panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_EXPOSURE_DATE));
		return panel;
	}

	//---------------------------------------------------------------------------------------------------
	/** creates the panel with the file info and the pixel size */
	private JPanel createFileInfoPanel() {
		// Titles pair with the five fields by index: pixel size, bits per pixel, width, height and
		// format.
		String[] title = { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL,
				RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT };
		BufferedImage brImg = m_CDImage.getOrigImage();
		int width = brImg.getWidth();
		int height = brImg.getHeight();
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT LINE
		int depth = ImageTools.getBitDepth(brImg);
		int pixelSize = m_ImageInfo.getPixelSize();
		// Only the pixel size field is kept in a member, because onOK and getPixelSize read it
		// later.
		m_PixelSizeField = new RxTextField(4);
		RxTextField[] text = { m_PixelSizeField, new RxTextField(4),
				new RxTextField(4), new RxTextField(4), new RxTextField(4) };

		// A size of zero or less leaves the field blank. getPixelSize then changes nothing.
		if (pixelSize > 0)
			text[0].setText(Integer.toString(pixelSize));
		text[1].setText(Integer.toString(depth));
		text[2].setText(Integer.toString(width));
		text[3].setText(Integer.toString(height));
		text[4].setText(m_ImageInfo.getImageFormat());

		// only pixel size is editable, and only for non-PM images
		for (int i = 0; i < text.length; i++) {
			// Index 0, the pixel size, stays editable for non-PM images. All other fields are
			// always read-only.
			if (i > 0 || m_CImage.isPmImage())
				text[i].setEditable(false);
			text[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}
		JPanel panel = PanelFactory.createInputPanel(title, text, null);
		panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_FILE_INFO));
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	//---------------------------------------------------------------------------------------------------
	/** creates a panel for the status of a DICOM storage */
	private JPanel createDicomStatusPanel() {
		// Stays true until a checkbox or status fields are added. The method then returns null
		// instead of an empty bordered panel.
		boolean containedNothing = true;

		JPanel panel = PanelFactory
				.createEmptyPanel(SwingConstants.VERTICAL);

		ImageAttrib rqaStorAttrib = null;
		ImageAttrib rqaCommitAttrib = null;
		// Cleared first, so createParamTables gets null when no status is found.
		this.m_DicomStorageStatus = null;
		if (m_ImagingProxy != null) {

			// storage status
			try {
				// Asks the imaging server for the storage attribute of this image ID and takes the
				// first match. On any exception it uses the copy held in the CImage instead.
				ImageAttrib filter = new ImageAttrib();
				filter.setImageID(this.m_CImage.getImageID());
				filter.setAttribType(CImage.AT_DICOM_STORAGE);
				LinkedList<ImageAttrib> foundAttribList = m_ImagingProxy
						.selectImageAttrib(filter);
				if (foundAttribList != null && foundAttribList.size() > 0) {
					rqaStorAttrib = foundAttribList.getFirst();
				}

			} catch (Exception e) {

				rqaStorAttrib = this.m_CImage
						.getAttrib(CImage.AT_DICOM_STORAGE);
			}

			// storage commitment
			try {
				// Same lookup for the commitment attribute, again falling back to the local copy
				// on failure.
				ImageAttrib filter = new ImageAttrib();
				filter.setImageID(this.m_CImage.getImageID());
				filter.setAttribType(CImage.AT_DICOM_STORAGE_CMT);
				LinkedList<ImageAttrib> foundAttribList = m_ImagingProxy
						.selectImageAttrib(filter);
				if (foundAttribList != null && foundAttribList.size() > 0) {
					rqaCommitAttrib = foundAttribList.getFirst();
				}

			} catch (Exception e) {

				rqaCommitAttrib = this.m_CImage
						.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
			}

		}

		// The checkbox needs setting 175 to equal 1. A missing storage attribute counts as
		// STORAGE_NOT_SCHEDULED.
		boolean scheduledToBeStored = (RxSettings.getGN(175, 0) == 1);
		int rqaStorStatus = (rqaStorAttrib != null) ? rqaStorAttrib
				.getIntValue() : CImage.STORAGE_NOT_SCHEDULED;

		// Scheduling is offered unless the image was already stored successfully. The box starts
		// checked for any status other than not scheduled.
		if (scheduledToBeStored && rqaStorStatus != CImage.STORAGE_SUCCESSFUL) {
			String text = ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
			m_DicomStorageCheckBox = new JCheckBox(text,
					(rqaStorStatus != CImage.STORAGE_NOT_SCHEDULED));
			m_DicomStorageCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_TmpImage != null) {
						// set temporary image to allow revert on cancel
						int newValue = (m_DicomStorageCheckBox.isSelected()) ? CImage.STORAGE_SCHEDULED
								: CImage.STORAGE_NOT_SCHEDULED;
						// The choice goes only to the preview image. onOK copies it to the real
						// image, so cancelling drops it.
						m_TmpImage
								.getCImage()
								.replaceAttribute(
										CImage.AT_DICOM_STORAGE,
										newValue);

					}
				}
			});

			panel.add(m_DicomStorageCheckBox);
			containedNothing = false;
		}

		// Status fields appear only after a successful or failed storage. The status text is kept
		// for the parameter table.
		if (rqaStorStatus == CImage.STORAGE_SUCCESSFUL
				|| rqaStorStatus == CImage.STORAGE_FAILED) {

			if (rqaStorAttrib != null) {

				String[] title = {
						ResBase.L_STORAGE_STATUS,
						RxText.L_DATE,
						RxText.L_TIME,
						ResBase.L_DESTINATION,
						ResBase.L_COMMITMENT
				};

				RxTextField ns0 = new RxTextField(10);
				ns0.setText((rqaStorStatus == CImage.STORAGE_SUCCESSFUL) ? ResBase.L_SUCCESS
						: ResBase.L_FAILED);
				ns0.setEditable(false);
				ns0.setFocusable(false);
				m_DicomStorageStatus = ns0.getText();

				JTextField ns1 = new JTextField(10);
				// Date and time stay blank when the attribute's value is not positive.
				if (rqaStorAttrib.getUpdatedDate() > 0) {
					ns1.setText(RxTimeTools.formatDate(rqaStorAttrib
							.getUpdatedDate()));
				}
				ns1.setEditable(false);
				ns1.setFocusable(false);

				JTextField ns2 = new JTextField(10);
				if (rqaStorAttrib.getUpdatedTime() > 0) {
					ns2.setText(RxTimeTools.formatTime((rqaStorAttrib
							.getUpdatedTime())));
				}
				ns2.setEditable(false);
				ns2.setFocusable(false);

				RxTextField ns3 = new RxTextField(16);
				ns3.setText(rqaStorAttrib.getStringValue());
				ns3.setEditable(false);
				ns3.setFocusable(false);

				RxTextField ns4 = new RxTextField(16);
				ns4.setMaxLength(50);
				if (rqaCommitAttrib != null) {

					String commitStatus;
					// Known commitment codes map to a success text or to "failure:" plus a reason.
					// Unlisted codes show the unknown-failure text without the prefix.
					switch (rqaCommitAttrib.getIntValue()) {
					case CImage.STORAGE_CMT_SUCCESSFUL:
						commitStatus = ResBase.T_SC_SUCCESS;
						break;

					case CImage.STORAGE_CMT_FAILED:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_UNKNOWN_FAILURE;
						break;

					case 281:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
						break;

					case 305:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
						break;

					case 274:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
						break;

					case 272:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_PROCESSING_FAILURE;
						break;

					case 290:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
						break;

					case 531:
						commitStatus = ResBase.L_FAILURE + ": "
								+ ResBase.T_SC_RESOURCE_LIMITATION;
						break;

					default:
						commitStatus = ResBase.T_SC_UNKNOWN_FAILURE;
					}

					ns4.setText(commitStatus);
					m_DicomStorageCommitmentStatus = commitStatus;
				}

				ns4.setEditable(false);
				ns4.setFocusable(false);

				JComponent[] fields = new JComponent[] { ns0, ns1, ns2, ns3,
						ns4 };
				panel.add(PanelFactory.createInputPanel(title, fields, null));
				containedNothing = false;
			}
		}

		// null tells create_GUI to leave the panel out. Otherwise the panel gets glue and a
		// "DICOM" status border.
		if (containedNothing) {
			panel = null;
		} else {
			panel.add(Box.createVerticalGlue());
			panel.setBorder(BorderFactory.createTitledBorder("DICOM "
					+ ResBase.L_STATUS));
		}
		return panel;
	}

	//---------------------------------------------------------------------------------------------------
	/** creates the panel to enter or display a comment */
	private JPanel createCommentsPanel(int cparamWidth) {

		// A 50-column field holding at most 260 characters.
		this.m_CommentsField = new RxTextField(50);
		this.m_CommentsField.setMaxLength(260);

		JPanel panel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		panel.add(this.m_CommentsField);

		panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_COMMENTS));

		// let the size of text field be as large as the above panels
		int wi = this.m_CommentsField.getPreferredSize().width;
		int count = 0;
		// Adds one column at a time until the field is as wide as the panels above. It stops after
		// at most 20 extra columns, so it never exceeds 70.
		while (wi < cparamWidth) {
			if ((count++) >= 20)
				break;

			int col = this.m_CommentsField.getColumns();
			this.m_CommentsField.setColumns(col + 1);
			wi = this.m_CommentsField.getPreferredSize().width;
		}

		String comments = this.m_CImage
				.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// Existing comments are loaded only when non-empty. setClean is called afterwards, once
		// the field holds its initial text.
		if (comments != null && comments.length() > 0) {
			this.m_CommentsField.setText(comments);
		}
		this.m_CommentsField.setClean();

		return panel;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Create the orientation panel.
	 * @param imgInStack if set, orientation and mirroring are read-only
	 * 
	 * @return The orientation panel.
	 */
	private JPanel createOrientationPanel(boolean imgInStack) {
		// initialize template image
		System.out.println("ImgPropertiesDlg:createOrientationPanel:getRotationAngle:" + this.m_ImageInfo.getRotationAngle());
		// The template is seeded with the working type and rotation. The panel edits the template,
		// and onOK reads the rotation back from it.
		m_TemplateImage.setImageType(m_ImageInfo.getImageType());
		m_TemplateImage.setOrientation(m_ImageInfo.getRotationAngle());
		m_OrientationPanel = new OrientationPanel(m_TemplateImage, 85,
				new ImgParamListener());

		// Any non-zero mirrored flag starts the box checked.
		boolean flip = (m_ImageInfo.getIsMirrored() != 0);
		m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, flip);
		m_MirrorCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (m_TmpImage != null) {
					// mirror immediately in preview
					int newValue = (m_MirrorCheckBox.isSelected()) ? 1 : 0;
					// Mirroring is applied to the preview at once, with 1 for checked and 0 for
					// unchecked. The panel then gets the regenerated image and repaints.
					m_TmpImage.mirrorAndRegen(newValue);
					m_ImagePanel.replaceImage(m_TmpImage);
					m_ImagePanel.repaint();

				}
			}
		});

		// In stack mode, rotation and mirroring cannot be changed, since they are not spread over
		// the stack.
		if (imgInStack) {
			this.m_OrientationPanel.setReadOnly(true);
			this.m_MirrorCheckBox.setEnabled(false);
			this.m_MirrorCheckBox.setFocusable(false);
		}

		JPanel cnt = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		cnt.add(m_OrientationPanel);
		m_MirrorPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		m_MirrorPanel.add(m_MirrorCheckBox);
		m_MirrorPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_MIRROR));
		cnt.add(m_MirrorPanel);

		// Orientation and mirror boxes share one size.
		LayoutTools.makeSameSize(new JComponent[] { m_OrientationPanel,
				m_MirrorPanel }, (short) 1);
		return cnt;
	}

	//---------------------------------------------------------------------------------------------------
	// creates the panel to display the xray parameters
	private JPanel createXRayParamsPanel() {
		// Titles pair by index with the six fields and with the six entries returned by
		// getXRayParms.
		String[] title = { ResImg.L_XRAY_SERIAL_NUMBER,
				ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT,
				ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP,
				ResImg.L_XRAY_QUALITY };
		m_SerialNumberField = new RxTextField(12);
		m_SerialNumberField.setMaxLength(256);
		m_VoltageField = new RxTextField(7, 5);
		m_CurrentField = new RxTextField(7, 5);
		m_ExpTimeField = new RxTextField(7, 5);
		m_DapField = new RxTextField(7);
		m_ExpQualityField = new RxTextField(7);
		RxTextField[] text = { m_SerialNumberField, m_VoltageField,
				m_CurrentField, m_ExpTimeField, m_DapField, m_ExpQualityField };

		// already saved entries must be here
		String[] p = getXRayParms(this.m_CImage);

		// if there are no xray parameters taken from the Didapi structure,
		// check if there are parameters added to the CImage.

		m_SerialNumberField.setText(p[0]);
		// The array p follows the title order: serial, voltage, current, exposure time, DAP and
		// quality.
		m_VoltageField.setText(p[1]);
		m_CurrentField.setText(p[2]);
		m_ExpTimeField.setText(p[3]);
		m_DapField.setText(p[4]);
		m_ExpQualityField.setText(p[5]);

		// When the image has device voltage for a single exposure or for frame 1, voltage, current
		// and time come from the device and become read-only.
		if (this.m_CImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_KV) > 0.0
				|| this.m_CImage
						.getDoubleParam(DidapiParams.DIDAPI_PTAG_F1_KV) > 0.0) {

			m_VoltageField.setEditable(false);
			m_CurrentField.setEditable(false);
			m_ExpTimeField.setEditable(false);
		}

		// DAP, quality and serial number are never editable. The quality field also cannot take
		// focus.
		m_DapField.setEditable(false);
		m_ExpQualityField.setEditable(false);
		m_ExpQualityField.setFocusable(false);
		m_SerialNumberField.setEditable(false);

		JPanel panel = PanelFactory.createInputPanel(title, text, null);
		panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_XRAY_PARAMETERS));

		panel.add(Box.createVerticalGlue());
		return panel;
	}

	//---------------------------------------------------------------------------------------------------
	public static String[] getXRayParms(CImage cImage) {
		String[] didapiparms = null;
		// PM panoramic images go through the frame-aware path. All others use the single-exposure
		// tags.
		if (cImage.isPmImage() && cImage.getImageType() == CImage.TYPE_PAN) { // PM pan
			didapiparms = initPanImageParams(cImage);

		} else {
			didapiparms = setXRayParams(cImage);
		}
		return didapiparms;
	}

	//----------------------------------------------------------------------------------------------------------------------------
	/*
	 * Check if this is a pano and if it is a multi-frame pano. If it is
	 * multi-frame pano then we are concerned about adding up the exposure times
	 * of each frame; each frame has a separate voltage, current and exposure
	 * time Didapi parameter.
	 */
	private static String[] initPanImageParams(CImage cImage) {
		// Frame-aware pano values. For example, 3 frames with exposure times 2.5, 2.5, 0 and 0
		// read from the frame-1 time tag and the tags 100, 200 and 300 above it give 5.0, shown as
		// "5.000".
		double sumExpTime = 0.0;
		int fra;
		int expT;
		int current;
		int voltage;
		int numFrames = (int)cImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_NUMBER_OF_FRAMES);

		// Frame counts of 1 or less, or above 5, use the single tags. Counts from 2 to 5 use the
		// frame-1 voltage and current and the summed time.
		if (numFrames <= 1 || numFrames > 5) {
			// not multi-frame pano
			voltage = DidapiParams.DIDAPI_PTAG_KV;
			current = DidapiParams.DIDAPI_PTAG_MA;
			expT = DidapiParams.DIDAPI_PTAG_EXPTIME;

		} else {
			// could be multi-frame pano
			voltage = DidapiParams.DIDAPI_PTAG_F1_KV;
			current = DidapiParams.DIDAPI_PTAG_F1_MA;
			expT = DidapiParams.DIDAPI_PTAG_F1_EXPTIME;

			// exposure times of frames A to D
			fra = DidapiParams.DIDAPI_PTAG_F1_EXPTIME;
			for (int i = 0; i < 4; i++) {
				Double dv = cImage.getDoubleParam(fra);
				// Only positive times are added, so frames without a value contribute nothing.
				if (dv > 0.0) {
					sumExpTime += dv.doubleValue();
				}
				fra += 100;
			}
		}
		String[] didapiparms = setXRayParams(cImage, voltage, current, expT,
				sumExpTime);
		return didapiparms;
	}

	/**
	 * Uses the single-exposure tags with no summed time.
	 */
	private static String[] setXRayParams(CImage cImage) {
		return setXRayParams(cImage, DidapiParams.DIDAPI_PTAG_KV,
				DidapiParams.DIDAPI_PTAG_MA, DidapiParams.DIDAPI_PTAG_EXPTIME,
				0.0);
	}

	private static String[] setXRayParams(CImage cImage, int voltage,
			int current, int expT, double sumExpTime) {
		// Six display strings: serial, voltage, current, exposure time, DAP and quality.
		String[] didapiparms = new String[6];
		// tube number stored here
		String sv = cImage.getStringParam(DidapiParams.DIDAPI_PTAG_SENSOR_SERIALNUMBER);

		// An empty or missing sensor serial falls back to the detector id attribute, or to "" if
		// that is missing too.
		if ((sv != null) && (sv.length() > 0)) {
			didapiparms[0] = sv;
		} else {
			didapiparms[0] = cImage.getStringAttrib(
					CImage.AT_DETECTOR_ID, "");
		}

		Double dv_voltage = cImage.getDoubleParam(voltage);
		Double dv_current = cImage.getDoubleParam(current);
		// A positive summed time replaces the single time tag.
		Double dv_expT = sumExpTime > 0.0 ? sumExpTime : cImage
				.getDoubleParam(expT);
		Double dv_dap = cImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_DAP);
		Double dv_quality = cImage
				.getDoubleParam(DidapiParams.DIDAPI_PTAG_EQN);
		// Device values are shown only when voltage and current are positive and the time is not
		// negative. Otherwise the typed string attributes are shown.
		if (dv_expT >= 0.0 && dv_current > 0.0 && dv_voltage > 0.0) {

			didapiparms[1] = String.format(Locale.US, "%.0f", dv_voltage);
			didapiparms[2] = String.format(Locale.US, "%.1f", dv_current);
			didapiparms[3] = String.format(Locale.US, "%.3f", dv_expT);

			// A DAP of zero or less shows an empty string.
			if (dv_dap > 0.0) {
				didapiparms[4] = String.format(Locale.US, "%.1f", dv_dap);
			} else {
				didapiparms[4] = "";
			}
			// CHECKSTYLE IGNORE MagicNumber FOR NEXT LINE
			didapiparms[5] = String.format(Locale.US, "%.0f", dv_quality);

		} else {

			// Each fallback defaults to "". Quality is always empty in this branch.
			didapiparms[1] = cImage.getStringAttrib(
					CImage.AT_VOLTAGE, "");
			didapiparms[2] = cImage.getStringAttrib(
					CImage.AT_CURRENT, "");
			didapiparms[3] = cImage.getStringAttrib(
					CImage.AT_EXP_TIME, "");
			didapiparms[4] = cImage.getStringAttrib(
					CImage.AT_DAP, "");
			didapiparms[5] = "";
		}
		return didapiparms;
	}

	//---------------------------------------------------------------------------------------------------
	/** gets the specified pixel size from the text field and writes
	    this value to the image info */
	private void getPixelSize(ImageInfo imgInfo) {
	    // An empty field leaves the pixel size as it is. parseInt cannot fail here because onOK
	    // validated the text first.
	    String sps = m_PixelSizeField.getText();
	    if (sps != null && sps.length() > 0) {
	      int ips = Integer.parseInt(sps);
	      /** value changed, save pixel size */
	      if (ips != imgInfo.getPixelSize()) {
	        imgInfo.setPixelSize(ips);
	      }
	    }
	  }


	//---------------------------------------------------------------------------------------------------
	// writes the entered values of the xray parameters into the CImage
	private void getTypedExpValues() {
		// When none of the three device doubles read here is positive, the typed voltage, current
		// and time texts are stored under attribute codes 11, 12 and 13.
		Double dv_voltage = this.m_CImage
				.getDoubleParam(DidapiParams.DIDAPI_PTAG_KV);
		Double dv_current = this.m_CImage
				.getDoubleParam(DidapiParams.DIDAPI_PTAG_MA);
		Double dv_expT = this.m_CImage
				.getDoubleParam(DidapiParams.DIDAPI_PTAG_MA);
		if (dv_voltage <= 0.0 && dv_current <= 0.0 && dv_expT <= 0.0) {
			// no Didapi params found, store the typed values as attributes
			replaceModifiedAttrib(11,
					this.m_VoltageField.getText());
			replaceModifiedAttrib(12,
					this.m_CurrentField.getText());
			replaceModifiedAttrib(13,
					this.m_ExpTimeField.getText());
		}
	}

	//---------------------------------------------------------------------------------------------------
	/*
	 * Does not replace the attribute if the values are the same
	 */
	private void replaceModifiedAttrib(int a, String newVal) {
		// A missing attribute is always written, even with an empty string. An existing equal
		// value is left alone.
		String curVal = this.m_CImage.getStringAttrib(a);
		if (curVal == null || !curVal.equals(newVal)) {
			this.m_CImage.replaceAttribute(a, newVal);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	/** Listener for orientation changes. */
	private class ImgParamListener implements IImageParamListener {
	    
		/**
		 * Rotation changes from the orientation panel are applied to the preview only. The stored
		 * angle is updated in onOK from m_TemplateImage.
		 */
		public void orientationChanged(int rotation) {
			System.out.println("ImgPropertiesDlg:ImgParamListener:orientationChanged:" + rotation);
			if (m_TmpImage != null) {

				m_TmpImage.rotateAndRegen(rotation);
				m_ImagePanel.replaceImage(m_TmpImage);
				m_ImagePanel.repaint();
			}
		}
	}
}
