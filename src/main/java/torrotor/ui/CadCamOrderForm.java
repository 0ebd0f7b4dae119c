/*
 * Builds and runs a dialog for composing a lab order. The dialog has text fields for the receiving
 * lab, the referring clinic and the patient, two date combos, a notes area, and a scrollable list
 * of the restorations held in one CadCamOrder. The constructor either refills the fields from an
 * existing order or prefills contact fields from global settings and patient fields from a
 * CPatient. Adding and editing restorations is handed to a CadCamOrderFormAddRes dialog, and
 * removals rebuild the list through updateRestorationList. Save copies the fields into the order,
 * writes PDF and XML temp files, passes both to the CadCam service for upload and deletes them
 * afterwards. It then stores changed contact values back as per-user autofill settings.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.ExtJarLoader;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.OrderPdfGenerator;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.Tooth;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * The form passes itself, as the IOrderMainview, to the add-restoration dialog, and that dialog
 * shares m_order with it. All field edits, restoration edits and PDF image generation therefore
 * act on the same order object that Save serializes.
 */
public class CadCamOrderForm extends RxDialog implements IOrderMainview {

	/**
	 * Owner frame, used as the parent of every option and message dialog; the constructor refills
	 * an existing order only when this is non-null.
	 */
	Frame					m_owner;
	JPanel					m_basePanel;
	JPanel					m_OrderInfoPanel;
	JPanel					m_AddRestorationButtonPanel;
	JPanel					m_RestorationListPanel;
	/**
	 * Holder whose single child is m_RestorationListPanel; updateRestorationList swaps that child
	 * for a freshly built panel.
	 */
	JPanel					m_RestorationListPanelHolder;

	RxTextField				m_receivingLabField;
	RxTextField				m_clinicField;
	RxTextField				m_emailField;
	RxTextField				m_dentistField;

	DateComboBox			m_OrderDateCombo;
	DateComboBox			m_shippingDateCombo;
	JTextArea				m_notesTextArea;

	RxTextField				m_patNameField;
	RxTextField				m_patIdField;
	RxTextField				m_patAgeField;
	JComboBox				m_comboGender;

	/**
	 * Created at the end of the constructor, after createGUI, so the add, edit and save handlers
	 * can use it only once construction has finished.
	 */
	CadCamOrderFormAddRes	m_addRestorationDlg;

	JButton					m_addButton;

	/**
	 * Forced as the minimum, maximum, current and preferred size of the content pane, so pack()
	 * always yields a 1000x765 content area.
	 */
	Dimension				m_dialogDims				= new Dimension(1000, 765);
	Dimension				m_TextAreaSize				= new Dimension(400, 70);
	Dimension				m_restorationListDims		= new Dimension(930, 150);
	Dimension				m_restorationTopicDims		= new Dimension(930, 25);
	Dimension				m_restorationRowDims		= new Dimension(930, 40);
	/**
	 * Seven pixels narrower than a normal row, used only for the label of the empty-list row.
	 */
	Dimension				m_restorationRowDimsLess	= new Dimension(923, 40);
	/**
	 * Its width of 760 is also the pixel budget handed to shortenStringToPixels for each
	 * restoration row label.
	 */
	Dimension				m_restorationLabelDims		= new Dimension(760, 39);
	Dimension				m_infoAreaDim				= new Dimension(400, 240);
	Dimension				m_infoAreaDim2				= new Dimension(400, 140);
	Dimension				m_infoAreaDim3				= new Dimension(400, 90);
	Dimension				m_infoAreaDim4				= new Dimension(400, 140);

	/**
	 * The order being edited, never null after construction: a new CadCamOrder is made when none
	 * is passed in.
	 */
	CadCamOrder				m_order;

	IOrderMainview			m_thisView;
	ICadCamServices			m_cadcamModule;

	/**
	 * These three images are passed on each save to saveCadCamOrder; the XML and PDF entries are
	 * replaced by the uploaded results, so a second save hands over the newer binaries.
	 */
	CImage					m_caseImage;
	CImage					m_xmlBinImage;
	CImage					m_pdfBinImage;

	public static final Color	ORDERFORM_LABEL_COLOR	= new Color(16, 57, 106);
	public static final Color	LIST_BORDER_COLOR		= new Color(171, 171, 159);

	/**
	 * Used for the report templates in generatePdfFromOrder and for writing autofill settings in
	 * updateAutofillSetting.
	 */
	IBaseProxy						m_baseProxy;
	/**
	 * When null, updateAutofillSetting returns at once, so no autofill values are stored.
	 */
	CUser							m_currentUser;


	/**
	 * Development launcher that sets the dev-environment flag, which also enables the fallback PDF
	 * path in generatePdfFromOrder. With no order and a patient given, the constructor takes the
	 * prefill branch. Copying the fields into the order and then marking it clean makes the close
	 * action see no changes until the user edits something.
	 */
	public static void main(String[] args) {
		RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, Boolean.valueOf(true));
		UITools.setRomexisLookAndFeel();
		Person dummyPerson = new Person();
		dummyPerson.setGender("U");
		dummyPerson.setFirstName("Patient");
		dummyPerson.setLastName("Doe");
		dummyPerson.setPersonID(12345);
		dummyPerson.setDateOfBirth(20000101);
		CPatient dummyPatient = new CPatient(dummyPerson, null);

		CadCamOrderForm dummy = new CadCamOrderForm(null, null, null, null, null, null, null, true, false,
				null, dummyPatient, null);
		dummy.updateMainPageInfosToOrder();
		dummy.setClean();
		dummy.setVisible(true);
	}
	
	/**
	 * Resets the order's dirty state; the close action later checks isDirty against this baseline.
	 */
	public void setClean() {
		if (m_order != null ) {
			m_order.setClean();
		}
	}

	/**
	 * Loads extra jars, stores the collaborators, picks or creates the order, builds the GUI,
	 * fills the fields, creates the add-restoration dialog and finally marks the order clean. The
	 * fields must exist before they are filled, so createGUI has to run first.
	 */
	public CadCamOrderForm(Frame owner, ICadCamServices cadcamModule, IImagingProxy proxy,
			IBaseProxy baseProxy, CImage caseImage, CImage xmlBinImage, CImage pdfBinImage,
			boolean isEditable, boolean isAutoShow, CadCamOrder order, CPatient cpatient,
			CUser user) {
		super(owner, ResImg3D.L_LAB_ORDER_FORM, isAutoShow, true);
		
		// A failure to load a jar is only printed; construction carries on, and PDF generation may
		// then fail later.
		try {
			ExtJarLoader.addFile("jasperreports-6.0.0.jar");
			ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
			ExtJarLoader.addFile("htmlcomponent.jar");
		} catch (Throwable th) {
			th.printStackTrace(System.out);
		}	
		m_thisView = this;
		m_owner = owner;
		m_cadcamModule = cadcamModule;
		m_caseImage = caseImage;
		m_xmlBinImage = xmlBinImage;
		m_pdfBinImage = pdfBinImage;
		m_baseProxy = baseProxy;
		m_currentUser = user;

		boolean isNewOrder = false;

		// A null order means a new one: an empty CadCamOrder is created here and its restorations
		// list starts out empty.
		if (order == null) {
			isNewOrder = true;
			m_order = new CadCamOrder();
		} else {
			m_order = order;
		}

		//Create base GUI
		createGUI();

		// Fields are refilled from the order only when it already existed and an owner is present.
		// Otherwise, if a patient is given, the fields are prefilled from settings and the
		// patient; with neither, they keep their hints and defaults.
		if (isNewOrder == false && m_owner != null) {
			refillInfoInputFields();
		} else if (cpatient != null) {
			//If creating new order, autofill info input fields
			autofillFieldValues();

			fillPatientInfo(cpatient);
		}
		//Create the order restoration dialog
		m_addRestorationDlg = new CadCamOrderFormAddRes(m_owner, this, proxy, m_order);

		//Set order clean and pack dialog
		setClean();
		pack();
		validate();
		
		setLocationRelativeTo(owner);
	}

	/**
	 * Fill it automatically with what is stored.
	 */
	private void autofillFieldValues() {
		// An empty stored value has no visible effect, because HintTextField.setText ignores empty
		// text and leaves the hint showing.
		String sVal;
		//RECEIVING FIELD
		sVal = RxSettings.getGS(1701, "");
		m_receivingLabField.setText(sVal);

		//OTHER FIELDS
		sVal = RxSettings.getGS(1711, "");
		m_clinicField.setText(sVal);

		sVal = RxSettings.getGS(1721, "");
		m_emailField.setText(sVal);

		sVal = RxSettings.getGS(1731, "");
		m_dentistField.setText(sVal);

	}

	private void fillPatientInfo(CPatient cpatient) {
		// Joins the first and last name with one space; a patient with first name Ann and last
		// name Lee shows as "Ann Lee".
		String fullName = cpatient.getFirstName() + " " + cpatient.getLastName();
		m_patNameField.setText(fullName);

		// The shown ID comes from getDispID, which is given the numeric global setting 52,
		// defaulting to 0.
		String id = cpatient.getDispID(RxSettings.getGN(52, 0));
		m_patIdField.setText(id);

		String age = cpatient.getAge();
		m_patAgeField.setText(age);

		String gender = cpatient.getGender();
		// Selects the combo entry whose code in GENDER_CODES matches the patient's gender code.
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);

	}

	private void refillInfoInputFields() {

		// Kept as a guard, although the constructor always sets m_order before calling this.
		if (m_order == null) {
			return;
		}

		//RECEIVING FIELD
		m_receivingLabField.setText(m_order.getReceivingLab());

		//OTHER FIELDS
		m_clinicField.setText(m_order.getReferringClinic());
		m_emailField.setText(m_order.getContactEmail());
		m_dentistField.setText(m_order.getContactName());

		//DATES
		Calendar date = m_order.getOrderDate();
		if (date != null) {
			m_OrderDateCombo.setDate(date);
		}

		date = m_order.getShippingDate();
		if (date != null) {
			m_shippingDateCombo.setDate(date);
		}

		//NOTES
		m_notesTextArea.setText(m_order.getOrderDescription());

		//PATIENT INFOS
		m_patNameField.setText(m_order.getPatientName());
		m_patIdField.setText(m_order.getPatientId());

		// The age is stored as an int, so an order saved with an empty age field, stored as 0,
		// reopens showing "0". A failure is printed and leaves the field showing its hint.
		try {
			int age = m_order.getPatientAge();
			m_patAgeField.setText(Integer.toString(age));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		String patGender = m_order.getPatientGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, patGender);
	}


	private void createGUI() {
		// Stacks the content top to bottom: the order info panel, 15 px of space, the add button,
		// 15 px of space, then the restoration list wrapped in white padding.
		m_basePanel = PanelFactory.createEmptyPanel(1);

		m_OrderInfoPanel = createOrderInfoPanel();
		m_basePanel.add(m_OrderInfoPanel);

		m_AddRestorationButtonPanel = createAddRestorationPanel();

		m_basePanel.add(PanelFactory.createFillerY(15));
		m_basePanel.add(m_AddRestorationButtonPanel);
		m_basePanel.add(PanelFactory.createFillerY(15));

		// createRestorationListPanel also assigns m_RestorationListPanel itself, so this
		// assignment only repeats that.
		m_RestorationListPanel = createRestorationListPanel();

		// Two nested white panels place 10 px fillers on the left and right and above and below
		// the list holder.
		JPanel holderPanel = PanelFactory.createEmptyPanel(0);
		holderPanel.setBackground(Color.WHITE);

		JPanel listHolderPanel = PanelFactory.createEmptyPanel(1);
		listHolderPanel.setBackground(Color.WHITE);
		m_RestorationListPanelHolder = PanelFactory.createEmptyPanel(0);
		m_RestorationListPanelHolder.add(m_RestorationListPanel);
		m_RestorationListPanelHolder.setBackground(Color.WHITE);

		holderPanel.add(PanelFactory.createFillerX(10));
		holderPanel.add(m_RestorationListPanelHolder);
		holderPanel.add(PanelFactory.createFillerX(10));

		listHolderPanel.add(PanelFactory.createFillerY(10));
		listHolderPanel.add(holderPanel);
		listHolderPanel.add(PanelFactory.createFillerY(10));

		m_basePanel.add(listHolderPanel);

		getContentPane().add(m_basePanel);
		// The inherited OK and Cancel buttons are configured below, after this call adds the
		// button panel.
		addOkCancelPanel();

		// Shared close behaviour for the Close button. The current field values are copied into
		// the order first, so unsaved edits in the fields count toward isDirty.
		AbstractAction closeAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				updateMainPageInfosToOrder();
				if (m_order.isDirty()) {
					String[] cancelPrintingOptions = new String[] {
							ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
					int choice = JOptionPane
							.showOptionDialog(m_owner, ResImg.M_CLOSE_AND_DISCARD,
									ResApp.T_CADCAM, JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null,
									cancelPrintingOptions, cancelPrintingOptions[0]);
					// Index 0 is the discard option. Choosing Cancel, or dismissing the dialog
					// (result -1), leaves the form open with its edits.
					if (choice == 0) {
						m_cadcamModule.updateCaseList();
						dispose();
					}
				} else {
					m_cadcamModule.updateCaseList();
					dispose();
				}
			}
		};

		// setAction takes the button's properties from the action, which has no name, so the label
		// has to be set again afterwards.
		m_ButtonCancel.setAction(closeAction);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		m_ButtonOK.setText(ResImg3D.L_SAVE);
		// Save runs in this order: copy the fields into the order, build the PDF, which may open
		// the add dialog to render images, write the XML, upload both, then clean up in finally.
		m_ButtonOK.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				File pdfFile = null;
				File xmlFile = null;
				try {
					// Shows the wait cursor for the whole save; the finally block restores the
					// default cursor on every path.
					CadCamOrderForm.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					updateMainPageInfosToOrder();

					pdfFile = generatePdfFromOrder();
					xmlFile = exportOrderAsXmlFile();

					// Uploads only when the XML file really exists and a service is present;
					// pdfFile may still be null at this point and is passed on as it is.
					if (xmlFile != null && xmlFile.isFile() && m_cadcamModule != null) {
						CImage[] uploadedBinaries = null;
						uploadedBinaries = m_cadcamModule.saveCadCamOrder(m_caseImage, m_xmlBinImage, m_pdfBinImage, pdfFile, xmlFile);
						// Index 0 of the returned array is taken as the new XML binary and index 1
						// as the new PDF binary; a shorter or null array keeps the previous ones.
						if (uploadedBinaries != null && uploadedBinaries.length > 0) {
							m_xmlBinImage = uploadedBinaries[0];
						}
						if (uploadedBinaries != null && uploadedBinaries.length > 1) {
							m_pdfBinImage = uploadedBinaries[1];
						}
						JOptionPane.showMessageDialog(m_owner, "Order saved.",
								ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
					}
					// Runs even when the upload was skipped because no XML file or service was
					// present, so the order is marked clean in that case too.
					setClean();

				} catch (Exception e1) {
					e1.printStackTrace();
					RxLogWriter.writeLogMsg("ERROR Saving the order failed: " + e1.getMessage());
					JOptionPane.showMessageDialog(m_owner, "Order not saved: " + e1.getMessage(),
							ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				} finally {
					// The temp files are deleted after uploading, so the upload must be finished
					// before this point, and also when saving fails. In the development
					// environment this also deletes the reused fallback PDF.
					if (pdfFile != null && pdfFile.isFile()) {
						pdfFile.delete();
					}
					if (xmlFile != null && xmlFile.isFile()) {
						xmlFile.delete();
					}
					// Runs whether or not saving succeeded, so changed contact fields are stored
					// as autofill values even after a failed save.
					storeInfoInputFields();
					CadCamOrderForm.this.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		// Fixes the content pane to m_dialogDims in all four size properties so the layout cannot
		// grow or shrink the dialog.
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);

	}

	/**
	 * Handles each of the four contact fields the same way: read the stored global setting, then
	 * write the field only if it is non-empty and differs. For example, a stored "" and a field
	 * "Lab A" triggers an update. A field showing its hint reads as "", so it never clears a
	 * stored value.
	 */
	protected void storeInfoInputFields() {
		//RECEIVING_LAB
		String valueInDb = RxSettings.getGS(1701, "");
		String valueInField = m_receivingLabField.getText();
		if (valueInField != null && !valueInField.isEmpty() && !valueInField.equals(valueInDb)) {
			updateAutofillSetting(1701, valueInField);
		}

		//REFERRING_CLINIC
		valueInDb = RxSettings.getGS(1711, "");
		valueInField = m_clinicField.getText();
		if (valueInField != null && !valueInField.isEmpty() && !valueInField.equals(valueInDb)) {
			updateAutofillSetting(1711, valueInField);
		}

		//CONTACT_EMAIL
		valueInDb = RxSettings.getGS(1721, "");
		valueInField = m_emailField.getText();
		if (valueInField != null && !valueInField.isEmpty() && !valueInField.equals(valueInDb)) {
			updateAutofillSetting(1721, valueInField);
		}

		//CONTACT_NAME
		valueInDb = RxSettings.getGS(1731, "");
		valueInField = m_dentistField.getText();
		if (valueInField != null && !valueInField.isEmpty() && !valueInField.equals(valueInDb)) {
			updateAutofillSetting(1731, valueInField);
		}

	}

	/**
	 * Stores one per-user value under setting key id. The cached global settings are searched for
	 * an entry with that key whose int value equals the user's person ID, and a replacement is
	 * sent to the server if one is found, or an insert otherwise.
	 */
	private void updateAutofillSetting(int id, String valueInField) {
		if (m_currentUser == null) {
			return;
		}

		GlobalSetting existingSetting = null;
		GlobalSetting setting2Save = null;
		GlobalSetting savedSetting = null;
		java.util.LinkedList<GlobalSetting> settings = RxSettings.getGlobalSettings();
		// Stops at the first match, so only one cached entry per key and user is ever updated.
		for (GlobalSetting setting : settings) {
			if (setting.getSKey() == id && setting.getIntValue() == m_currentUser.getPersonID()) {
				existingSetting = setting;
				break;
			}
		}
		// The int value holds the user's person ID, which is what the search above uses to tell
		// users apart under the same key.
		setting2Save = new GlobalSetting();
		setting2Save.setSKey(id);
		setting2Save.setIntValue(m_currentUser.getPersonID());
		setting2Save.setStringValue(valueInField);
		setting2Save.setUpdatedBy(m_currentUser.getPersonID());

		try {
			if (existingSetting != null) {
				System.out.println("CadCamOrderForm#updateAutofillSetting: replacing old setting for:"+m_currentUser.getPersonID());
				m_baseProxy.replaceGlobalSettingValue(setting2Save);

				// Updates the cached entry in place and marks it clean, so the in-memory list
				// matches what was sent to the server.
				existingSetting.setStringValue(valueInField);
				existingSetting.setClean();
			} else {
				System.out.println("CadCamOrderForm#updateAutofillSetting: inserting new setting for:"+m_currentUser.getPersonID());
				savedSetting = m_baseProxy.insertGlobalSettingValue(setting2Save);
				// Appending the inserted entry lets the next call for this key and user find it
				// and replace it, instead of inserting a second one.
				RxSettings.getGlobalSettings().add(savedSetting);
			}
		} catch (Exception e) {
			// Server errors are only printed; the line after this still updates the local setting
			// value.
			System.out.println("CadCamOrderForm#updateAutofillSetting: error saving changes:"+e);
		}

		// Called on every path past the user check, so later reads through RxSettings see the new
		// value in this session.
		RxSettings.replaceGlobalSettingValue(setting2Save);

	}

	/**
	 * Copies every input field into m_order. Because hint fields read as "", an untouched field
	 * sets an empty string rather than the hint text.
	 */
	private void updateMainPageInfosToOrder() {

		// The order name is always set to the same label, whatever was stored before.
		m_order.setOrderName(ResImg3D.L_LAB_ORDER);

		m_order.setReceivingLab(m_receivingLabField.getText());
		m_order.setReferringClinic(m_clinicField.getText());
		m_order.setContactEmail(m_emailField.getText());
		m_order.setContactName(m_dentistField.getText());

		m_order.setOrderDate(m_OrderDateCombo.getDate());
		m_order.setShippingDate(m_shippingDateCombo.getDate());
		m_order.setOrderDescription(m_notesTextArea.getText());

		m_order.setPatientName(m_patNameField.getText());
		m_order.setPatientId(m_patIdField.getText());

		try {
			String ageTxt = m_patAgeField.getText();
			// An empty age becomes 0. A non-numeric text such as "12a" throws
			// NumberFormatException, which is printed, and the order keeps its previous age.
			int age = (ageTxt != null && ageTxt.length() > 0) ? Integer.parseInt(ageTxt) : 0;

			m_order.setPatientAge(age);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		String genderCode = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
		m_order.setPatientGender(genderCode);
	}

	/**
	 * Called at Save. Generates PDF file of the order. If PDF generation fails,
	 * returns null; in the development environment a previously generated temp
	 * PDF is returned instead if it exists.
	 * 
	 * @return PDF file of generated order.
	 */
	private File generatePdfFromOrder() {
		System.out.println("CadCamOrderForm:generatePdfFromOrder:called");
		File pdfFile = null;
		// The tooth area image is cleared on every save so it is rendered again from the current
		// restorations.
		m_order.removeToothAreaImage();
		ArrayList<OrderRestoration> restorations = m_order.getRestorations();
		//Attempt to fill images:
		if (restorations != null && restorations.size() > 0) {
			for (int i = 0; i < restorations.size(); i++) {
				OrderRestoration restoration = restorations.get(i);
				//1) Generate the tooth area image once:
				if (m_order.getToothAreaImage() == null) {					
					if (restoration.getSelectedIndication() != null && restoration.getSelectedIndication().isBridge() == false) {
						// only if this restoration is not a bridge
						m_addRestorationDlg.openDialogWithRestoration(restoration, false);
	
						Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
						m_order.insertToothAreaImage(toothAreaImage);
					}
				}

				//2) Attempt generating shade image:				
				Tooth tooth = restoration.getSelectedTooth();
				// Shade images are never cleared here, so each restoration gets one on the first
				// save on which it has a tooth, and keeps it afterwards.
				if (restoration.getShadeAreaImage() == null && tooth != null) {

					// Built with a null parent only to render the shade image for this
					// restoration's tooth, numbered in the current system.
					CadCamOrderFormCharacter charTabByTooth = new CadCamOrderFormCharacter(null, restoration, tooth.getToothNumberInCurrentSystem());
					BufferedImage shadeAreaImage = charTabByTooth.generateShadeAreaImage();
					if (shadeAreaImage != null) {
						restoration.insertShadeAreaImage(shadeAreaImage);
					}
				}
			}
		}

		//If tooth area image did not exist, open dialog and leave it there:
		if (m_order.getToothAreaImage() == null) {
			m_addRestorationDlg.openDialogWithRestoration(null, false);

			Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
			m_order.insertToothAreaImage(toothAreaImage);
		}
		try {
			final String MAINREPORT_NAME = "MainLabOrder";			
			final String SUBREPORT_NAME = "LabOrderSubRestoration";
			
			OrderPdfGenerator generator = new OrderPdfGenerator(m_baseProxy);
			// Both templates are loaded through the base proxy. If either is missing the user is
			// told, and pdfFile stays null unless the dev fallback below finds a file.
			boolean mainReportLoaded = generator.loadMainReport(MAINREPORT_NAME);
			boolean subReportLoaded = generator.loadSubReport(SUBREPORT_NAME);
			
			if (mainReportLoaded == false) {
				RxLogWriter.writeLogMsg("ERROR Template not found, cannot generate Order PDF: "+MAINREPORT_NAME);
				JOptionPane.showMessageDialog(m_owner, "Cannot generate PDF file, template file missing: "+MAINREPORT_NAME, 
						ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
			} else if (subReportLoaded == false) {
				RxLogWriter.writeLogMsg("ERROR Template not found, cannot generate Order PDF: "+SUBREPORT_NAME);
				JOptionPane.showMessageDialog(m_owner, "Cannot generate PDF file, template file missing: "+SUBREPORT_NAME, 
						ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
			} else {
				pdfFile = generator.generateOrderPdf(m_order);
			}
						
			// In the development environment, a missing PDF is replaced by a fixed temp file if
			// that file exists; the Save handler deletes it afterwards.
			if (pdfFile == null && RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV)) {
				pdfFile = new File(FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp" + FileTools.getFileSeparator() + "orderPDF.pdf");
				if (pdfFile.isFile()) {
					return pdfFile;
				} else {
					return null;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return pdfFile;
	}

	/**
	 * Writes the order object into an XML file in the temp directory.
	 * 
	 * @return xml file of the order.
	 */
	private File exportOrderAsXmlFile() {
		File xmlOrderFile = null;
		// The directory is created when it is missing, so the first save on a machine still has
		// somewhere to write.
		String tempDirectoryWithOutputFilename = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator() +  "orders" + FileTools.getFileSeparator();
		File tempDirectory = new File(tempDirectoryWithOutputFilename);
		if ( !tempDirectory.exists() || !tempDirectory.isDirectory()) {
			tempDirectory.mkdirs();
		}
		// The file name ends in the current time in milliseconds, so saves made at different
		// moments get different files.
		String filePath = tempDirectoryWithOutputFilename + "CADCAM_ORDER_" + (new Date()).getTime() + ".xml";
		xmlOrderFile = new File(filePath);
		FileOutputStream fos = null;
		XMLEncoder xe = null;
		try {
			fos = new FileOutputStream(xmlOrderFile);
			xe = new XMLEncoder(new BufferedOutputStream(fos));
			// XMLEncoder writes m_order through its bean getters; the catch mainly covers failing
			// to open the output file.
			xe.writeObject(m_order);
		} catch (Exception e) {
			System.out.println("Some notifications in encoding: " + e.getMessage());
		} finally {
			// Flushing and closing the encoder in finally makes sure the buffered XML reaches the
			// file before the caller checks and uploads it.
			try {
				if (xe != null) {
					xe.flush();
					xe.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException io) {
				io.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The File is returned even when writing failed; the Save handler checks isFile before it
		// uploads.
		return xmlOrderFile;
	}

	/**
	 * Development launcher that prints the pixel width of a sample sentence and its shortened form
	 * for a 150 px limit, measured with the default JLabel font.
	 */
	@SuppressWarnings("unused")
	public static void main_(String[] args) {
		String meeha = "this is test this is test this is test this is test this is test this is test is this test";
		JLabel label = new JLabel("asdf");
		int w = calculateStringLength(meeha, label.getFont());

		System.out.println("length: " + w);
		System.out.println("shortened:\n" + shortenStringToPixels(meeha, "...", label.getFont(), 150));
		System.out.println("ALL DONE");
	}

	/**
	 * Shortens string to given length, measuring it with JLabel provided font.
	 * 
	 * @param original Original string
	 * @param shorten Shortening notifier, for example "..."
	 * @param targetFont Target font that is used to measure the length.
	 * @param requiredLengthInPixels How long string is wanted to return.
	 * @return ( original, if original length is shorter then required length or: (String shortened from original with shorten added, if longer )
	 */
	public static String shortenStringToPixels(String original, String shorten, Font targetFont, int requiredLengthInPixels) {
		// Null or empty input is returned unchanged. Otherwise the text is cut two characters at a
		// time, trimmed, and measured again with the suffix appended, until the result fits the
		// pixel limit.
		String ret = original;
		if (original != null && original.length() > 0) {
			int currLength = calculateStringLength(original, targetFont);

			ret = original;

			// Each pass drops two characters and trailing spaces. For example, text of 200 px with
			// a limit of 150 is shortened until the text plus "..." measures 150 px or less.
			while (currLength > requiredLengthInPixels) {
				String tempRet = ret.substring(0, ret.length() - 2).trim();
				ret = tempRet;
				currLength = calculateStringLength(ret + shorten, targetFont);

			}

			// The suffix is added only when the text was cut, so text that already fits is
			// returned without "...".
			if (ret.length() != original.length() ) {
				ret = ret + shorten;
			}
		}
		return ret;

	}

	private static int calculateStringLength(String text, Font font) {
		// A 1x1 off-screen image provides a Graphics for FontMetrics, so widths can be measured
		// without a displayed component.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		FontMetrics fm = g.getFontMetrics(font);
		return fm.stringWidth(text);

	}

	/**
	 * Rebuilds the whole list from m_order.getRestorations() each time it is called: a blue title
	 * row, then one row per restoration, or a single "no restorations" row. Everything is placed
	 * inside a scroll pane that scrolls only vertically.
	 */
	private JPanel createRestorationListPanel() {

		// Also stores the new panel in the field, so updateRestorationList and createGUI both end
		// up holding the latest panel.
		m_RestorationListPanel = PanelFactory.createEmptyPanel(1);
		m_RestorationListPanel.setBackground(Color.WHITE);
		m_RestorationListPanel.setMinimumSize(m_restorationListDims);
		m_RestorationListPanel.setMaximumSize(m_restorationListDims);
		m_RestorationListPanel.setSize(m_restorationListDims);
		m_RestorationListPanel.setPreferredSize(m_restorationListDims);

		JPanel scrollPanel = PanelFactory.createEmptyPanel(1);

		scrollPanel.setBackground(Color.WHITE);

		m_RestorationListPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JLabel emptyLabel = new JLabel("");
		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 5;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		scrollPanel.add(emptyLabel, gbc);

		//row
		gbc.insets = new Insets(0, 10, 0, 10);
		JPanel restorationListTopic = PanelFactory.createEmptyPanel(0);
		restorationListTopic.setBorder(new TitledBorder(""));
		JLabel listTopicLabel = new JLabel(ResImg3D.L_RESTORATIONS);
		restorationListTopic.add(PanelFactory.createFillerX(5));
		restorationListTopic.add(listTopicLabel);
		restorationListTopic.setBackground(LAFConstants.TAB_BLUE);
		restorationListTopic.setMinimumSize(m_restorationTopicDims);
		restorationListTopic.setMaximumSize(m_restorationTopicDims);
		restorationListTopic.setSize(m_restorationTopicDims);
		restorationListTopic.setPreferredSize(m_restorationTopicDims);

		gbc.gridy = 1;
		scrollPanel.add(restorationListTopic, gbc);

		// Starts from an empty list, so a null order or a null list from the order both lead to
		// the "no restorations" row.
		ArrayList<OrderRestoration> restorations = new ArrayList<OrderRestoration>();
		if (m_order != null) {
			restorations = m_order.getRestorations();
		}
		if (restorations != null && restorations.size() > 0) {
			//add each

			int restorationCounter = 1;
			// The loop variable is final so the edit and remove listeners below can keep the
			// restoration that belongs to their row.
			for (final OrderRestoration restoration : restorations) {
				JPanel toothPanel = PanelFactory.createEmptyPanel(0);
				toothPanel.setBackground(Color.WHITE);
				Border matteBorder = BorderFactory.createMatteBorder(0, 1, 1, 1, LIST_BORDER_COLOR);
				toothPanel.setBorder(matteBorder);
				toothPanel.setMinimumSize(m_restorationRowDims);
				toothPanel.setMaximumSize(m_restorationRowDims);
				toothPanel.setSize(m_restorationRowDims);
				toothPanel.setPreferredSize(m_restorationRowDims);

				//counter - Tooth x - indication - material - shade - Description
				Tooth tooth = restoration.getSelectedTooth();
				//We need to force the numbering system here:
				tooth.resetToothNumberingSystem(RxSettings.getGN(100, 0));

				Indication indication = restoration.getSelectedIndication();
				Material material = restoration.getSelectedMaterial();
				Shade shade = restoration.getSelectedShade();
				String shadeExt = "";
				if (shade != null) {
					shadeExt = " - " + shade.getName();
				}
				String description = restoration.getDescription();

				// Builds counter - tooth - indication - material - shade - description. For
				// counter 2, tooth 14, no shade and description "x", the result is "2 - 14 -
				// <indication> - <material> - x", because shadeExt is empty.
				String fullString = restorationCounter + " - " + tooth.getToothNumberInCurrentSystem() + " - " + indication.getIndicationName() + " - " + material.getName() + shadeExt + " - " + description;

				JLabel restorationLabel = new JLabel(fullString);
				// The plain text is shortened to the 760 px label width before the HTML tags are
				// added, so the tags do not count toward the width.
				String workedLabel = shortenStringToPixels(fullString, "...", restorationLabel.getFont(), (int) m_restorationLabelDims.getWidth());

				//add implant info
				workedLabel = "<html>" + workedLabel;
				// Only indications that allow an implant and have one add a second, indented line
				// with the implant's text.
				if (indication.isCanHaveImplant() && indication.getOrderImplant() != null) {
					OrderImplant implant = indication.getOrderImplant();
					workedLabel += "<br /> &nbsp;&nbsp;&nbsp; IMPLANT: " + implant.toString();
				}
				workedLabel += " </html>";

				restorationLabel.setText(workedLabel);

				restorationLabel.setBackground(Color.WHITE);
				restorationLabel.setMinimumSize(m_restorationLabelDims);
				restorationLabel.setMaximumSize(m_restorationLabelDims);
				restorationLabel.setSize(m_restorationLabelDims);
				restorationLabel.setPreferredSize(m_restorationLabelDims);

				toothPanel.add(PanelFactory.createFillerX(5));
				toothPanel.add(restorationLabel);

				toothPanel.setBackground(Color.WHITE);

				JButton editButton = new JButton(ResImg3D.L_EDIT);
				editButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// The one-argument call opens the add dialog on this existing restoration
						// for editing.
						m_addRestorationDlg.openDialogWithRestoration(restoration);
					}
				});
				JButton removeButton = new JButton(ResImg3D.L_REMOVE);
				removeButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						//CHECK IF THIS IS PART OF BRIDGE 
						OrderRestoration bridge = null;
						Tooth myTooth = restoration.getSelectedTooth();
						ArrayList<OrderRestoration> allRestorations = m_order.getRestorations();
						for (OrderRestoration r : allRestorations) {
							Tooth t = r.getSelectedTooth();
							Indication i = r.getSelectedIndication();
							if (myTooth != null && t != null && i != null && i.isBridge() && t.getToothNumber() == myTooth.getToothNumber() && r != restoration) {
								bridge = r;
								break;
							}
						}
						String msgBridge = ResImg3D.MSG_REMOVING_BRIDGE_CONFIRM;
						String msgRestoration = ResImg3D.MSG_REMOVING_RESTORATION_CONFIRM;

						if (bridge != null) {
							String[] cancelPrintingOptions = new String[] {
									ResImg3D.L_REMOVE, ResImg.L_CANCEL };
							String msg = "<html>" + msgBridge + "<br />" + msgRestoration + "</html>";
							int choice = JOptionPane.showOptionDialog(m_owner, msg, ResImg3D.L_REMOVE_RESTORATION, JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, cancelPrintingOptions, cancelPrintingOptions[0]);
							// Choice 0 is Remove. Cancel or dismissing the dialog returns without
							// changing the order.
							if (choice == 0) {
								m_order.removeRestoration(bridge);
								m_order.removeRestoration(restoration);
								updateRestorationList();
							} else {
								return;
							}
						} else {
							String[] cancelPrintingOptions = new String[] {
									ResImg3D.L_REMOVE, ResImg.L_CANCEL };
							int choice = JOptionPane.showOptionDialog(m_owner, msgRestoration, ResImg3D.L_REMOVE_RESTORATION, JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, cancelPrintingOptions, cancelPrintingOptions[0]);
							if (choice == 0) {
								//NO BRIDGE
								m_order.removeRestoration(restoration);
								updateRestorationList();
							} else {
								return;
							}
						}

					}
				});

				toothPanel.add(Box.createHorizontalGlue());
				toothPanel.add(editButton);
				toothPanel.add(removeButton);
				toothPanel.add(PanelFactory.createFillerX(15));

				// Rows go to grid rows 4, 6, 8 and so on (2 + counter*2), so the title at row 1
				// and the empty row's area at row 2 stay clear.
				gbc.gridy = 2 + restorationCounter * 2;
				gbc.gridheight = 1;
				scrollPanel.add(toothPanel, gbc);
				restorationCounter++;
			}
		} else {
			//add row stating no restorations:
			JPanel emptyRow = PanelFactory.createEmptyPanel(0);
			emptyRow.setBackground(Color.WHITE);
			Border matteBorder = BorderFactory.createMatteBorder(0, 1, 1, 1, LIST_BORDER_COLOR);
			emptyRow.setBorder(matteBorder);
			JLabel emptyListLabel = new JLabel(ResImg3D.L_NO_RESTORATIONS);
			emptyListLabel.setBackground(Color.WHITE);
			emptyListLabel.setMinimumSize(m_restorationRowDimsLess);
			emptyListLabel.setMaximumSize(m_restorationRowDimsLess);
			emptyListLabel.setSize(m_restorationRowDimsLess);
			emptyListLabel.setPreferredSize(m_restorationRowDimsLess);

			emptyRow.add(PanelFactory.createFillerX(5));
			emptyRow.add(emptyListLabel);
			emptyRow.setBackground(Color.WHITE);

			gbc.gridy = 2;
			// The empty-list row spans grid rows 2 and 3, which no restoration row ever uses.
			gbc.gridheight = 2;
			scrollPanel.add(emptyRow, gbc);
		}

		// Shares the fixed list size with its panel and never shows a horizontal bar, so long rows
		// rely on the label shortening above.
		JScrollPane restorationScroll = new JScrollPane();
		restorationScroll.setBackground(Color.WHITE);

		restorationScroll.getViewport().add(scrollPanel);
		restorationScroll.setOpaque(false);
		restorationScroll.getViewport().setOpaque(false);
		restorationScroll.setViewportBorder(null);
		restorationScroll.setBorder(null);

		restorationScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		restorationScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		restorationScroll.setMinimumSize(m_restorationListDims);
		restorationScroll.setMaximumSize(m_restorationListDims);
		restorationScroll.setSize(m_restorationListDims);
		restorationScroll.setPreferredSize(m_restorationListDims);
		m_RestorationListPanel.add(restorationScroll);

		return m_RestorationListPanel;
	}

	private JPanel createOrderInfoPanel() {
		// Grid layout: receiving lab at (0,0) and referring clinic at (0,1), each two columns
		// wide; patient info at column 5 spanning four rows and five columns; order info at row 8,
		// ten columns wide.
		JPanel holderPanel = PanelFactory.createEmptyPanel(1);
		holderPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		gbc.weightx = 0.5;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 10, 10);
		JPanel receivingPanels = receiverInfoPanel();
		JPanel rightPanel = PanelFactory.createEmptyPanel(0);
		holderPanel.add(receivingPanels, gbc);

		gbc.gridy = 1;
		holderPanel.add(referringInfoPanel(), gbc);

		JPanel patPanel = patientInfoPanel();

		gbc.gridy = 0;
		gbc.gridx = 5;
		gbc.gridheight = 4;
		gbc.gridwidth = 5;
		holderPanel.add(patPanel, gbc);

		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 8;
		JPanel orderInfoPanel = orderInfoPanel();
		gbc.gridwidth = 10;
		holderPanel.add(orderInfoPanel, gbc);
		return holderPanel;
	}

	private JPanel orderInfoPanel() {

		// The order date combo covers 2000 to 2100 and starts at today's date. The shipping date
		// combo covers 2015 to 2100 and has no date set here.
		TitledGridBagPanel orderInfoPanel = new TitledGridBagPanel(m_infoAreaDim4, ResImg3D.L_ORDER_INFO);
		orderInfoPanel.setColor(Color.WHITE);
		JPanel orderInfoPanelGridbagLayout = orderInfoPanel.getSelectionPanelGridbag();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 5, 0, 5);
		gbc.weightx = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.ipady = 5;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel oLabel = new JLabel(ResImg3D.L_ORDER_DATE);
		JPanel oLabelPanel = PanelFactory.createEmptyPanel(0);
		oLabelPanel.setBackground(Color.WHITE);
		oLabelPanel.add(Box.createHorizontalGlue());
		oLabelPanel.add(PanelFactory.createFillerX(24));
		oLabelPanel.add(oLabel);
		oLabel.setForeground(ORDERFORM_LABEL_COLOR);
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridwidth = 1;
		orderInfoPanelGridbagLayout.add(oLabelPanel, gbc);

		m_OrderDateCombo = new DateComboBox(2000, 2100, true);
		m_OrderDateCombo.setOpaque(false);
		m_OrderDateCombo.setDate(Calendar.getInstance());
		gbc.gridx = 1;
		orderInfoPanelGridbagLayout.add(m_OrderDateCombo, gbc);

		JLabel sLabel = new JLabel(ResImg3D.L_SHIPPING_DATE);
		JPanel sLabelPanel = PanelFactory.createEmptyPanel(0);
		sLabelPanel.setBackground(Color.WHITE);
		sLabelPanel.add(Box.createHorizontalGlue());
		sLabelPanel.add(sLabel);
		sLabel.setForeground(ORDERFORM_LABEL_COLOR);
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.gridx = 0;
		orderInfoPanelGridbagLayout.add(sLabelPanel, gbc);

		m_shippingDateCombo = new DateComboBox(2015, 2100, true);
		gbc.gridx = 1;
		orderInfoPanelGridbagLayout.add(m_shippingDateCombo, gbc);

		JPanel cLabelPanel = PanelFactory.createEmptyPanel(0);
		cLabelPanel.setBackground(Color.WHITE);
		JLabel cLabel = new JLabel(ResImg3D.L_ORDER_COMMENTS);
		cLabel.setForeground(ORDERFORM_LABEL_COLOR);
		gbc.gridx = 4;
		gbc.gridy = 0;
		cLabelPanel.add(Box.createHorizontalGlue());
		cLabelPanel.add(cLabel);
		orderInfoPanelGridbagLayout.add(cLabelPanel, gbc);

		JScrollPane textScroll = new JScrollPane();

		m_notesTextArea = new JTextArea(1, 1);

		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		textScroll.getViewport().add(m_notesTextArea);
		textScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		textScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		textScroll.setPreferredSize(m_TextAreaSize);
		textScroll.setMinimumSize(m_TextAreaSize);
		textScroll.setMaximumSize(m_TextAreaSize);
		textScroll.setSize(m_TextAreaSize);

		// The notes area takes three columns and three rows starting at column 5, and a 34 px
		// filler at column 8 pads its right side.
		gbc.gridx = 5;
		gbc.gridwidth = 3;
		gbc.gridheight = 3;
		orderInfoPanelGridbagLayout.add(textScroll, gbc);
		gbc.gridx = 8;
		gbc.gridwidth = 1;
		orderInfoPanelGridbagLayout.add(PanelFactory.createFillerX(34), gbc);

		return orderInfoPanel;

	}


	private JPanel receiverInfoPanel() {
		// Holds one row: the name label, a 7 px gap and the receiving lab field, which is limited
		// to 50 characters.
		TitledGridBagPanel receiverPanel = new TitledGridBagPanel(m_infoAreaDim3, ResImg3D.L_RECEIVING_LAB_INFO);
		receiverPanel.setColor(Color.WHITE);

		JPanel receiverPanelGridbagLayout = receiverPanel.getSelectionPanelGridbag();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		//name component row
		JPanel namesPanelLoose = PanelFactory.createEmptyPanel(1);
		namesPanelLoose.setBackground(Color.WHITE);
		JPanel namesPanel = PanelFactory.createEmptyPanel(0);
		namesPanel.setBackground(Color.WHITE);
		//name
		JLabel firstnameLabel = new JLabel(ResImg3D.TIP_NAME);
		JPanel flabelHolder = PanelFactory.createEmptyPanel(0);
		flabelHolder.setBackground(Color.WHITE);
		flabelHolder.add(Box.createHorizontalGlue());
		flabelHolder.add(firstnameLabel);
		firstnameLabel.setForeground(ORDERFORM_LABEL_COLOR);

		gbc.gridy = 0;
		gbc.gridx = 0;
		m_receivingLabField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_receivingLabField.setMaxLength(50);
		gbc.gridx = 1;
		JPanel hb = PanelFactory.createEmptyPanel(0);
		hb.setBackground(Color.WHITE);
		hb.add(Box.createHorizontalGlue());
		// Adding the label to hb moves it out of flabelHolder, because a Swing component has only
		// one parent.
		hb.add(firstnameLabel);
		hb.add(PanelFactory.createFillerX(7));
		hb.add(m_receivingLabField);
		hb.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(hb);

		JPanel temp = PanelFactory.createEmptyPanel(0);
		temp.setBackground(Color.WHITE);
		temp.add(namesPanelLoose);
		temp.add(PanelFactory.createFillerX(0));

		gbc.gridy = 0;
		gbc.gridx = 0;
		receiverPanelGridbagLayout.add(temp, gbc);

		return receiverPanel;
	}

	private JPanel referringInfoPanel() {
		// Stacks three right-aligned rows, each with a label, a 7 px gap, a field limited to 50
		// characters and a 3 px filler: the clinic name, the contact email and the contact name.
		TitledGridBagPanel referringPanel = new TitledGridBagPanel(m_infoAreaDim2, ResImg3D.L_REFERRING_CLINIC_INFO);
		referringPanel.setColor(Color.WHITE);

		JPanel referringPanelGridbagLayout = referringPanel.getSelectionPanelGridbag();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		//clinic name, email and contact name rows
		JPanel namesPanelLoose = PanelFactory.createEmptyPanel(1);
		namesPanelLoose.setBackground(Color.WHITE);
		JPanel namesPanel = PanelFactory.createEmptyPanel(0);
		namesPanel.setBackground(Color.WHITE);
		//clinic name
		JLabel firstnameLabel = new JLabel(ResImg3D.TIP_NAME);
		JPanel flabelHolder = PanelFactory.createEmptyPanel(0);
		flabelHolder.setBackground(Color.WHITE);
		flabelHolder.add(Box.createHorizontalGlue());
		flabelHolder.add(firstnameLabel);
		firstnameLabel.setForeground(ORDERFORM_LABEL_COLOR);

		gbc.gridy = 0;
		gbc.gridx = 0;
		m_clinicField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		gbc.gridx = 1;
		namesPanel.add(Box.createHorizontalGlue());
		namesPanel.add(firstnameLabel);
		namesPanel.add(PanelFactory.createFillerX(7));
		namesPanel.add(m_clinicField);
		namesPanel.add(PanelFactory.createFillerX(3));
		namesPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(namesPanel);

		JLabel emailLabel = new JLabel(ResImg3D.L_CONTACT_EMAIL);
		JPanel emailLabelHolder = PanelFactory.createEmptyPanel(0);
		emailLabelHolder.setBackground(Color.WHITE);
		emailLabelHolder.add(Box.createHorizontalGlue());
		emailLabelHolder.add(emailLabel);
		emailLabel.setForeground(ORDERFORM_LABEL_COLOR);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		// The email field's hint is an example address, shown in gray while the field is empty.
		m_emailField = new HintTextField(20, 0, "example@email.com");
		m_emailField.setMaxLength(50);

		gbc.gridx = 1;
		JPanel elabelHolder = PanelFactory.createEmptyPanel(0);
		elabelHolder.setBackground(Color.WHITE);
		elabelHolder.add(Box.createHorizontalGlue());
		elabelHolder.add(emailLabel);
		elabelHolder.add(PanelFactory.createFillerX(7));
		elabelHolder.add(m_emailField);
		elabelHolder.add(PanelFactory.createFillerX(3));
		elabelHolder.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(elabelHolder);

		JLabel dentistNameLabel = new JLabel(ResImg3D.L_CONTACT_NAME);

		emailLabelHolder.setBackground(Color.WHITE);
		JPanel dentistNameLabelHolder = PanelFactory.createEmptyPanel(0);
		dentistNameLabelHolder.setBackground(Color.WHITE);
		dentistNameLabelHolder.add(Box.createHorizontalGlue());
		dentistNameLabelHolder.add(dentistNameLabel);
		dentistNameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 2;
		m_dentistField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_dentistField.setMaxLength(50);

		gbc.gridx = 1;
		JPanel dplabelHolder = PanelFactory.createEmptyPanel(0);
		dplabelHolder.setBackground(Color.WHITE);
		dplabelHolder.add(Box.createHorizontalGlue());
		dplabelHolder.add(dentistNameLabel);
		dplabelHolder.add(PanelFactory.createFillerX(7));
		dplabelHolder.add(m_dentistField);
		dplabelHolder.add(PanelFactory.createFillerX(3));
		dplabelHolder.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(dplabelHolder);

		JPanel temp = PanelFactory.createEmptyPanel(0);
		temp.setBackground(Color.WHITE);
		temp.add(namesPanelLoose);
		temp.add(PanelFactory.createFillerX(37));

		gbc.gridx = 0;
		gbc.gridy = 0;
		referringPanelGridbagLayout.add(temp, gbc);

		return referringPanel;
	}

	private JPanel patientInfoPanel() {
		// Stacks right-aligned rows for name, ID, age and gender, then an 80 px filler. The
		// fixed-width trailing fillers (31, 195 and 200 px) line up the narrower age field and
		// gender combo with the full-width rows above them.
		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(m_infoAreaDim, ResImg3D.L_PATIENT_INFO);
		patientInfoPanel.setColor(Color.WHITE);
		JPanel infoPanelHolder = patientInfoPanel.getSelectionPanelGridbag();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JPanel namesPanelLoose = PanelFactory.createEmptyPanel(1);
		namesPanelLoose.setBackground(Color.WHITE);
		JPanel namesPanel = PanelFactory.createEmptyPanel(0);
		namesPanel.setBackground(Color.WHITE);
		//name
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME);
		JPanel labelHolder = PanelFactory.createEmptyPanel(0);
		labelHolder.setBackground(Color.WHITE);

		labelHolder.add(Box.createHorizontalGlue());
		labelHolder.add(nameLabel);
		nameLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patNameField = new HintTextField(21, 0, ResImg3D.TIP_NAME);
		m_patNameField.setMaxLength(50);

		JPanel nameRow = PanelFactory.createEmptyPanel(0);
		nameRow.setBackground(Color.WHITE);
		nameRow.add(Box.createHorizontalGlue());
		nameRow.add(nameLabel);
		nameRow.add(PanelFactory.createFillerX(7));
		nameRow.add(m_patNameField);
		nameRow.add(PanelFactory.createFillerX(31));
		nameRow.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(nameRow);

		//patient id
		JLabel pLabel = new JLabel(ResImg3D.L_PATIENT_ID);
		JPanel patLabelHolder = PanelFactory.createEmptyPanel(0);
		patLabelHolder.setBackground(Color.WHITE);
		patLabelHolder.add(Box.createHorizontalGlue());
		patLabelHolder.add(pLabel);
		pLabel.setForeground(ORDERFORM_LABEL_COLOR);
		m_patIdField = new HintTextField(21, 0, ResImg3D.L_PATIENT_ID);
		m_patIdField.setMaxLength(50);
		JPanel idRow = PanelFactory.createEmptyPanel(0);
		idRow.setBackground(Color.WHITE);
		idRow.add(Box.createHorizontalGlue());
		idRow.add(pLabel);
		idRow.add(PanelFactory.createFillerX(7));
		idRow.add(m_patIdField);
		idRow.add(PanelFactory.createFillerX(31));
		idRow.setAlignmentX(Component.RIGHT_ALIGNMENT);

		namesPanelLoose.add(idRow);

		//Age
		JLabel aLabel = new JLabel(ResImg3D.L_PATIENT_AGE);
		JPanel aLabelHolder = PanelFactory.createEmptyPanel(0);
		aLabelHolder.setBackground(Color.WHITE);
		aLabelHolder.add(Box.createHorizontalGlue());
		aLabelHolder.add(aLabel);
		aLabel.setForeground(ORDERFORM_LABEL_COLOR);

		JPanel ageFieldHolder = PanelFactory.createEmptyPanel(0);
		ageFieldHolder.setBackground(Color.WHITE);
		// The age field is six columns wide and accepts at most five characters.
		m_patAgeField = new HintTextField(6, 4, ResImg3D.L_PATIENT_AGE);
		m_patAgeField.setMaxLength(5);
		ageFieldHolder.add(m_patAgeField);

		JPanel ageLabelHelper = PanelFactory.createEmptyPanel(1);
		ageLabelHelper.setBackground(Color.WHITE);
		ageLabelHelper.add(PanelFactory.createFillerY(3));
		ageLabelHelper.add(aLabelHolder);

		JPanel sab = PanelFactory.createEmptyPanel(0);
		sab.setBackground(Color.WHITE);
		sab.add(Box.createHorizontalGlue());
		sab.add(ageLabelHelper);
		sab.add(PanelFactory.createFillerX(7));
		sab.add(ageFieldHolder);
		sab.add(PanelFactory.createFillerX(195));
		sab.setAlignmentX(Component.RIGHT_ALIGNMENT);
		namesPanelLoose.add(sab);

		// The combo's display strings come from GENDER_STRINGS; the code selection elsewhere uses
		// GENDER_CODES, so the two arrays are used together.
		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		JLabel gLabel = new JLabel(ResImg3D.L_PATIENT_GENDER);
		JPanel genderLabelHelper = PanelFactory.createEmptyPanel(1);
		genderLabelHelper.setBackground(Color.WHITE);
		genderLabelHelper.add(PanelFactory.createFillerY(3));
		genderLabelHelper.add(gLabel);
		gLabel.setForeground(ORDERFORM_LABEL_COLOR);

		JPanel genderComboHolder = PanelFactory.createEmptyPanel(0);
		genderComboHolder.setBackground(Color.WHITE);
		genderComboHolder.add(m_comboGender);

		JPanel sse = PanelFactory.createEmptyPanel(0);
		sse.setBackground(Color.WHITE);

		sse.add(PanelFactory.createFillerX(17));
		sse.add(genderLabelHelper);
		sse.add(PanelFactory.createFillerX(7));
		sse.add(genderComboHolder);
		sse.add(PanelFactory.createFillerX(200));
		sse.setAlignmentX(Component.RIGHT_ALIGNMENT);
		namesPanelLoose.add(sse);

		namesPanelLoose.add(PanelFactory.createFillerY(80));
		JPanel temp = PanelFactory.createEmptyPanel(0);
		temp.setBackground(Color.WHITE);
		temp.add(namesPanelLoose);
		temp.add(PanelFactory.createFillerX(0));

		gbc.gridx = 0;
		gbc.gridy = 0;
		infoPanelHolder.add(temp, gbc);

		return patientInfoPanel;
	}

	private JPanel createAddRestorationPanel() {
		JPanel orderButtonRow = PanelFactory.createEmptyPanel(1);

		// The leading spaces keep the label apart from the left-aligned plus icon set below.
		m_addButton = new JButton("    " + ResImg3D.L_ADD_RESTORATION);
		m_addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				//Open add restoration dialog
				m_addRestorationDlg.openDialogWithRestoration(null);
			}
		});

		PanelFactory.createBlueFlatButton(m_addButton, null);

		Dimension newButtonSize = new Dimension(210, 36);

		m_addButton.setPreferredSize(newButtonSize);
		m_addButton.setSize(newButtonSize);
		m_addButton.setMinimumSize(newButtonSize);
		m_addButton.setMaximumSize(newButtonSize);

		URL imageURL = ResImg.class.getResource("addplus-24.png");
		m_addButton.setIcon(new ImageIcon(imageURL));
		m_addButton.setHorizontalAlignment(SwingConstants.LEFT);

		Font f = m_addButton.getFont();
		Font font = new Font(f.getName(), f.getStyle(), 15);
		m_addButton.setFont(font);

		orderButtonRow.add(PanelFactory.createFillerY(5));
		orderButtonRow.add(m_addButton);

		return orderButtonRow;
	}

	/**
	 * Left empty; the save work is done by the listener that createGUI adds to m_ButtonOK.
	 */
	protected void onOK() {

	}

	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Swaps the old list panel for a newly built one inside the same holder, then packs so the
	 * dialog lays out the new rows.
	 */
	public void updateRestorationList() {
		//remove old list
		m_RestorationListPanelHolder.remove(m_RestorationListPanel);
		//create new
		m_RestorationListPanel = createRestorationListPanel();
		m_RestorationListPanelHolder.add(m_RestorationListPanel);

		pack();
		validate();
	}


	/**
	 * Text field that shows a gray hint while it is empty and has no focus. While the hint is
	 * showing, getText returns "", so the hint never reaches the order or the autofill settings.
	 * setText ignores null and empty text, so clearing it through code leaves the current text or
	 * hint in place.
	 */
	class HintTextField extends RxTextField implements FocusListener {

		private final String hint;
		private boolean showingHint;
		//Same as super.getForeground()
		private Color defaultColor;

		/**
		 * Calling focusLost(null) here shows the hint at once: showingHint is already true, so
		 * getText returns "" and the empty check passes.
		 */
		public HintTextField(final int colums, final int align, final String hint) {
			super(colums, align);
			this.hint = hint;
			this.showingHint = true;
			defaultColor = super.getForeground();
			focusLost(null);
			super.addFocusListener(this);
		}

		@Override
		public void focusGained(FocusEvent e) {
			// getText reads "" while the hint is showing, so gaining focus removes the hint; text
			// the user typed is left untouched.
			if (this.getText().isEmpty()) {
				super.setText("");
				super.setForeground(defaultColor);
				showingHint = false;
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Restores the hint whenever the user leaves the field empty.
			if (this.getText().isEmpty()) {
				super.setText(hint);
				super.setForeground(Color.GRAY);
				showingHint = true;
			}
		}

		@Override
		public String getText() {
			// Returns "" while the hint is showing, so callers never see the hint text.
			return showingHint ? "" : super.getText();
		}

		@Override
		public void setText(String text) {
			// Non-empty text replaces the hint and uses the normal color; null or "" does nothing
			// at all.
			if (text != null && text.length() > 0) {
				super.setText(text);
				super.setForeground(defaultColor);
				showingHint = false;
			}
		}
	}
}
