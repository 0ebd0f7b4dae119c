/*
 * Modal dialog that collects clinic details, patient details, selected recordings, selected points
 * and free-text comments, plus a target PDF path, and passes them to JTReportGenerator to write a
 * jaw tracking report. The constructor builds every panel and then fills the patient fields, and
 * the caller loads list rows through setRecordings and setMeasurements before showing the dialog.
 * Mouse presses in either list and every edit of the path field call tryEnableGenerateBtn, which
 * keeps Save enabled only while both lists have a selection and the path is non-empty. Save runs
 * findTemplatesAndGeneratePdfReport, which checks both templates, copies the selections and form
 * values into the generator, asks before overwriting, and calls generatePdf. generatePdf offers a
 * preview and closes the dialog once a file exists, and chooseFile keeps the last used folder in
 * user Preferences.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Matrix4d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;
import torrotor.ui.TitledGridBagPanel;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.types.CAnnotation;
import sellemex.types.Record;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Extends RxDialog, whose addOkCancelPanel supplies m_ButtonOK; the report work is attached to
 * that button in createGUI rather than placed in onOK.
 */
public class JTReportDialog extends RxDialog {

	JPanel m_basePanel;
	JTextArea m_notesTextArea;

	/**
	 * The table's selected rows decide which records reach the report; the flag inside each row
	 * object is not consulted.
	 */
	RxTable m_RecordingsTable;
	RxTable m_PoiTable;
	/**
	 * Single-column headers, passed again on every setDataVector call so each list keeps exactly
	 * one column.
	 */
	private String[] m_RecordingHeaders = {"Recordings"};
	private String[] m_PoiHeaders = {"POIs"};
	/**
	 * Used as preferred, minimum and maximum size of both list scroll panes, so the lists keep
	 * this size when the dialog is resized.
	 */
	private Dimension m_ListSize = new Dimension(788, 94);

	/**
	 * commentAreaDim sizes the recording, point and comment sections, refInfoAreaDim sizes the
	 * clinic and patient sections that sit side by side, and textAreaSize fixes the notes scroll
	 * pane.
	 */
	Dimension commentAreaDim = new Dimension(810, 150);
	Dimension m_FileAreaDim = new Dimension(810, 75);
	Dimension refInfoAreaDim = new Dimension(400, 150);
	Dimension textAreaSize = new Dimension(788, 94);

	/**
	 * HintTextField instances; their getText returns "" while the grey hint is shown, so untouched
	 * fields reach the report empty rather than carrying the hint text.
	 */
	HintTextField m_clinicField, m_emailField, m_dentistField;
	/**
	 * Declared as RxTextField but assigned HintTextField objects in patientInfoPanel, so the
	 * overridden setText and getText still apply to them.
	 */
	RxTextField m_patNameField, m_patIdField, m_patAgeField;
	JComboBox m_comboGender;
	/**
	 * Foreground colour applied to every field label in the clinic and patient sections.
	 */
	public static final Color ORDERFORM_LABEL_COLOR = new Color(0x10, 0x39, 0x6a);

	public static final Color LIST_BORDER_COLOR = new Color(0xab, 0xab, 0x9f);

	/** Table models used in the recording and POI lists  */
	JTObjTableModel m_RecordingTableModel;
	JTObjTableModel m_PoiTableModel;

	/**
	 * Set by setRecordings, which swaps null for an empty list.
	 */
	ArrayList<Record> m_Records;
	/**
	 * Created lazily and only appended to, so repeated setMeasurements calls accumulate rows.
	 */
	ArrayList<SurfaceMeasurement> m_measAnnotations;
	IBaseProxy m_baseProxy;
	Frame m_owner;
	CPatient m_currentPatient;
	BufferedImage m_snapShot;
	/**
	 * Holds the full target PDF path, not just a folder; it is a plain RxTextField, so its text is
	 * read as typed.
	 */
	RxTextField m_Folder;
	JButton m_btnFile;
	/**
	 * Preference node path under the user root; chooseFile reads and writes LAST_USED_FOLDER
	 * inside this node.
	 */
	private String KEY_JAWTRACKING_SETTINGS = "Romexis.JawTracking.Settings.ReportDlg";
	private static final String LAST_USED_FOLDER = "Romexis.JawTracking.ReportDlg.LastUsedFolder";
	/**
	 * File name appended when the chosen path is an existing directory.
	 */
	private static final String JT_REPORT_DEF = "RomexisJawTrackingReport.pdf";
	private Preferences prefs;
	/**
	 * Handed to the JTReportGenerator constructor on each Save.
	 */
	int m_lowerGroupId = 0;
	/**
	 * Passed unchanged to the generator through setUserCoordinateSystem.
	 */
	Matrix4d m_UserCoordinateSystem = null;

	/**
	 * Stores the inputs, opens the preference node, builds the panels and only then fills the
	 * patient fields, because fillPatientInfo writes into fields that createGUI creates. The
	 * currentPatient argument must be non-null, since fillPatientInfo reads its names straight
	 * away.
	 */
	public JTReportDialog(Frame owner, IBaseProxy baseProxy, CPatient currentPatient, int lowerGroupId, BufferedImage snapShot, Matrix4d userCoordinateSystem) {
		super(owner, "Create Jaw Tracking Report", true, true);

		m_owner = owner;
		m_baseProxy = baseProxy;
		m_currentPatient = currentPatient;
		m_lowerGroupId = lowerGroupId;
		m_snapShot = snapShot;
		m_UserCoordinateSystem = userCoordinateSystem;
		prefs = Preferences.userRoot().node(KEY_JAWTRACKING_SETTINGS);
		createGUI();

		fillPatientInfo(m_currentPatient);
		// pack below resizes the dialog to its preferred size, so this size does not survive.
		setSize(new Dimension(300, 300));
		setResizable(true);

		pack();
		validate();
		// Centering runs after pack so it uses the final size.
		setLocationRelativeTo(owner);
	}


	/**
	 * Stand-alone demo that opens the dialog with a null owner, proxy, snapshot and coordinate
	 * system, three sample recordings and eight sample measurements.
	 */
	public static void main(String[] args) {
		UITools.setRomexisLookAndFeel();
		Person person = new Person();
		person.setFirstName("Etunimi");
		person.setLastName("Sukunimi");
		person.setPersonID(1234);
		CPatient patient = new CPatient(person, null);
		JTReportDialog dialog = new JTReportDialog(null, null, patient, 0, null, null);
		ArrayList<Record> recordings = new ArrayList<Record>();
		recordings.add(new Record(1));
		recordings.add(new Record(2));
		recordings.add(new Record(3));
		recordings.get(0).setComment("Record 1");
		recordings.get(1).setComment("Käyttäjän oma recording kommentti");
		recordings.get(2).setComment("Record 3");
		// Replaces the four placeholder rows with one row per record, each labelled with the
		// record's comment.
		dialog.setRecordings(recordings);
		Transform3D userCoordinateSystem = new Transform3D();
		userCoordinateSystem.setIdentity();

		ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>();
		int measurementGroupId = 999;
		int overlayId = 1;

		ArrayList<SurfaceMeasurement> list = new ArrayList<SurfaceMeasurement>();
		// Four measurements built with 61 as the third constructor argument, each given one vertex
		// on overlay 1.
		SurfaceMeasurement sm = new SurfaceMeasurement(measurementGroupId, "Point 0", 61, 0 , overlayId);
		CAnnotation cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(overlayId);
		cAnn1.setText("eka mittapiste");
		list.add(sm);
		sm = new SurfaceMeasurement(measurementGroupId, "Point 1", 61, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(overlayId);
		cAnn1.setText("toinen mittapiste");
		list.add(sm);
		sm = new SurfaceMeasurement(measurementGroupId, "Point 2", 61, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(overlayId);
		cAnn1.setText("kolmas mittapiste");
		list.add(sm);
		sm = new SurfaceMeasurement(measurementGroupId, "Point 3", 61, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(overlayId);
		cAnn1.setText("neljas mittapiste");
		list.add(sm);
		measurements.addAll(list);

		list = new ArrayList<SurfaceMeasurement>();
		// The next two use 62 and carry two vertices on overlay 0; the last two use 63 and carry
		// three.
		sm = new SurfaceMeasurement(measurementGroupId, "Length 0", 62, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.setText("viides, etäisyysmitta");
		list.add(sm);
		sm = new SurfaceMeasurement(measurementGroupId, "Length 1", 62, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.setText("kuudes, etäisyysmitta");
		list.add(sm);
		measurements.addAll(list);
		list = new ArrayList<SurfaceMeasurement>();
		sm = new SurfaceMeasurement(measurementGroupId, "Length 2", 63, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.setText("seiska, kulmamitta");
		list.add(sm);
		sm = new SurfaceMeasurement(measurementGroupId, "Length 3", 63, 0 , overlayId);
		cAnn1 = sm.getCAnnotation();
		cAnn1.addVertex(12, 13, 12);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.addVertex(20, 30, 40);
		cAnn1.getVertices().getLast().setSurfaceOverlayID(0);
		cAnn1.setText("kahdeksan, kulmamitta");
		list.add(sm);
		measurements.addAll(list);
		// Appends all eight measurements; each list row shows the annotation text set above.
		dialog.setMeasurements(measurements);
		dialog.setVisible(true);
	}


	/**
	 * Stacks the sections top to bottom with 10-pixel gaps: clinic and patient side by side,
	 * recordings, points, comments, then the output file row.
	 */
	private void createGUI() {
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel horizBox = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel refInfo = referringInfoPanel();
		horizBox.add(refInfo);
		JPanel patInfo = patientInfoPanel();
		horizBox.add(PanelFactory.createFillerX(10));
		horizBox.add(patInfo);
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(horizBox);
		JPanel recSelections = createRecordingListPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(recSelections);

		JPanel poiselections = createPoiListPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(poiselections);

		JPanel comments = commentPanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(comments);
		JPanel orderPanel = orderFilePanel();
		m_basePanel.add(PanelFactory.createFillerY(10));
		m_basePanel.add(orderPanel);
		add(m_basePanel);
		// addOkCancelPanel creates m_ButtonOK, so the button setup below must follow it.
		addOkCancelPanel();
		// Save starts disabled and is enabled only by tryEnableGenerateBtn once both lists have a
		// selection and a path is present.
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.setText(RxText.L_SAVE);
		m_ButtonOK.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				onButtonOkPress();
			}
		});
	}

	/**
	 * Builds the titled recording list: a headerless single-column table in a fixed-size scroll
	 * pane, with toggle selection and a mouse listener that rechecks the Save state.
	 */
	private JPanel createRecordingListPanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(commentAreaDim, ResImg3D.L_SELECT_RECORDINGS_IN_JT_REPORT);
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints gcl = new GridBagConstraints();
		gcl.fill = GridBagConstraints.HORIZONTAL;

		/** This panel holds the rows of the section  */
		JPanel fileSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fileSelectionPanel.setBackground(Color.WHITE);
		JPanel fileSelectionPaneHoriz = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		fileSelectionPaneHoriz.setBackground(Color.WHITE);

		gcl.gridy = 0;
		gcl.gridx = 0;

		// Four null placeholder rows fill the list until setRecordings replaces them;
		// findTemplatesAndGeneratePdfReport skips null rows.
		JTRecordRow[][] rowArray = new JTRecordRow[4][1];
		m_RecordingTableModel = new JTObjTableModel(rowArray, m_RecordingHeaders);
		m_RecordingsTable = new RxTable(m_RecordingTableModel);
		// A click toggles the selection of a row
		m_RecordingsTable.setSelectionModel(new DefaultListSelectionModel() {
			// A plain click calls setSelectionInterval(row, row), so this turns each click into a
			// toggle and keeps earlier rows selected. Example: with rows 0 and 2 selected,
			// clicking row 2 leaves only row 0, and clicking row 1 then gives rows 0 and 1.
			public void setSelectionInterval(int index0, int index1) {
				if (super.isSelectedIndex(index0)) {
					super.removeSelectionInterval(index0, index1);
				} else {
					super.addSelectionInterval(index0, index1);
				}
			}
		});

		// Removing the header leaves only the row texts visible.
		m_RecordingsTable.setTableHeader(null);
		m_RecordingsTable.setCursor(null);
		m_RecordingsTable.setPreferredScrollableViewportSize(m_ListSize);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(m_RecordingsTable.getBackground());
		scrollPane.getViewport().add(m_RecordingsTable);
		scrollPane.setPreferredSize(m_ListSize);
		scrollPane.setMinimumSize(m_ListSize);
		scrollPane.setMaximumSize(m_ListSize);
		scrollPane.setSize(m_ListSize);
		scrollPane.setCursor(null);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Repaints the table and rechecks whether Save may be enabled after each press.
		MouseAdapter tableMouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				System.out.println("Recording selected ");
				m_RecordingsTable.repaint();
				tryEnableGenerateBtn();
			}
		};

		m_RecordingsTable.addMouseListener(tableMouseListener);

		gcl.gridx = 1;
		/** Putting things together  */

		JPanel horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		// Leading glue pushes the fixed-size scroll pane to the right edge of its row.
		horizGlue4ListPanel.add(Box.createHorizontalGlue());
		horizGlue4ListPanel.add(scrollPane);
		fileSelectionPanel.add(horizGlue4ListPanel);

		horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		horizGlue4ListPanel.add(fileSelectionPanel);
		horizGlue4ListPanel.add(PanelFactory.createFillerX(0));
		gcl.gridy = 0;
		gcl.gridx = 0;
		// The whole section occupies the single cell at column 0, row 0 of the titled panel's
		// grid.
		selectionPanelGridbag.add(horizGlue4ListPanel, gcl);
		return titledPanelOuterFileSelectionPanel;
	}




	/**
	 * Same structure as createRecordingListPanel, but the rows are JTPoiRow objects wrapping
	 * SurfaceMeasurement annotations.
	 */
	private JPanel createPoiListPanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(commentAreaDim, ResImg3D.L_SELECT_ANNOTATIONS_IN_JT_REPORT);
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints gcl = new GridBagConstraints();
		gcl.fill = GridBagConstraints.HORIZONTAL;

		/** This panel holds the rows of the section  */
		JPanel fileSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fileSelectionPanel.setBackground(Color.WHITE);
		JPanel fileSelectionPaneHoriz = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		fileSelectionPaneHoriz.setBackground(Color.WHITE);
		gcl.gridy = 0;
		gcl.gridx = 0;
		// Four null placeholder rows remain until setMeasurements supplies real ones.
		JTPoiRow[][] rowArray = new JTPoiRow[4][1];
		m_PoiTableModel = new JTObjTableModel(rowArray, m_PoiHeaders);
		m_PoiTable = new RxTable(m_PoiTableModel);
		// A click toggles the selection of a row
		m_PoiTable.setSelectionModel(new DefaultListSelectionModel() {
			// Click-to-toggle selection, as in the recording list.
			public void setSelectionInterval(int index0, int index1) {
				if (super.isSelectedIndex(index0)) {
					super.removeSelectionInterval(index0, index1);
				} else {
					super.addSelectionInterval(index0, index1);
				}
			}
		});

		m_PoiTable.setTableHeader(null);
		m_PoiTable.setCursor(null);
		m_PoiTable.setPreferredScrollableViewportSize(m_ListSize);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(m_PoiTable.getBackground());
		scrollPane.getViewport().add(m_PoiTable);
		scrollPane.setPreferredSize(m_ListSize);
		scrollPane.setMinimumSize(m_ListSize);
		scrollPane.setMaximumSize(m_ListSize);
		scrollPane.setSize(m_ListSize);
		scrollPane.setCursor(null);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Rechecks the Save state on every press in the point list.
		MouseAdapter tableMouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				System.out.println("POI/Annotation selected ");
				m_PoiTable.repaint();
				tryEnableGenerateBtn();
			}
		};

		m_PoiTable.addMouseListener(tableMouseListener);
		gcl.gridx = 1;

		/** Putting things together  */

		JPanel horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		horizGlue4ListPanel.add(Box.createHorizontalGlue());
		horizGlue4ListPanel.add(scrollPane);
		fileSelectionPanel.add(horizGlue4ListPanel);

		horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		horizGlue4ListPanel.add(fileSelectionPanel);
		horizGlue4ListPanel.add(PanelFactory.createFillerX(0));
		gcl.gridy = 0;
		gcl.gridx = 0;
		selectionPanelGridbag.add(horizGlue4ListPanel, gcl);
		return titledPanelOuterFileSelectionPanel;
	}

	/**
	 * Save is enabled only when at least one point row, at least one recording row and a non-empty
	 * path are present. Example: two recordings, zero points and a path give false. m_Folder is
	 * created later in createGUI, but the listeners calling this method only fire after
	 * construction.
	 */
	protected void tryEnableGenerateBtn() {
		int poiRowsSelected = m_PoiTable.getSelectedRowCount();
		int recordingsSelected = m_RecordingsTable.getSelectedRowCount();
		boolean folderExists = !m_Folder.getText().isEmpty() ;
		m_ButtonOK.setEnabled((poiRowsSelected > 0) && (recordingsSelected > 0) && folderExists);
	}

	/**
	 * Builds the clinic section: three right-aligned rows, each a label, a 7-pixel gap, a hint
	 * field capped at 50 characters and a 3-pixel gap.
	 */
	private JPanel referringInfoPanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_CLINIC   );
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints gcl = new GridBagConstraints();
		gcl.fill = GridBagConstraints.HORIZONTAL;

		/** This panel holds the rows of the section  */
		JPanel fileSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fileSelectionPanel.setBackground(Color.WHITE);

		/** Line under: clinic name  */
		JPanel clinicRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		clinicRow.setBackground(Color.WHITE);

		JLabel lblClinicName = new JLabel(ResImg3D.TIP_NAME);
		JPanel instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		// A Swing component has only one parent, so adding lblClinicName to clinicRow below
		// removes it from instantRow, and instantRow is never added anywhere; the email and
		// dentist labels follow the same pattern.
		instantRow.add(lblClinicName);
		lblClinicName.setForeground(ORDERFORM_LABEL_COLOR );


		gcl.gridy = 0;
		gcl.gridx = 0;

		// Shows the name tip as a grey hint until the user types.
		m_clinicField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		gcl.gridx = 1;
		clinicRow.add(Box.createHorizontalGlue());
		clinicRow.add(lblClinicName);
		clinicRow.add(PanelFactory.createFillerX(7));
		clinicRow.add(m_clinicField);
		clinicRow.add(PanelFactory.createFillerX(3));
		clinicRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(clinicRow);

		/** Line under: email  */
		JLabel lblemail = new JLabel(ResImg3D.L_CONTACT_EMAIL);
		JPanel emailLabelRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		emailLabelRow.setBackground(Color.WHITE);
		emailLabelRow.add(Box.createHorizontalGlue());
		emailLabelRow.add(lblemail);
		lblemail.setForeground(ORDERFORM_LABEL_COLOR );

		gcl.gridwidth = 1;
		gcl.gridx = 0;
		gcl.gridy = 1;
		// The literal sample address is only a hint, so it reads back as "" through getText.
		m_emailField = new HintTextField(20, 0, "example@email.com");
		m_emailField.setMaxLength(50);
		gcl.gridx = 1;
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblemail);
		instantRow.add(PanelFactory.createFillerX(7));
		instantRow.add(m_emailField);
		instantRow.add(PanelFactory.createFillerX(3));
		instantRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(instantRow);

		/** Line under: dentist  */

		JLabel lbldentist = new JLabel(ResImg3D.L_CONTACT_NAME);
		emailLabelRow.setBackground(Color.WHITE);
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lbldentist);
		lbldentist.setForeground(ORDERFORM_LABEL_COLOR );

		gcl.gridwidth = 1;
		gcl.gridx = 0;
		gcl.gridy = 2;
		m_dentistField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_dentistField.setMaxLength(50);
		gcl.gridx = 1;
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lbldentist);
		instantRow.add(PanelFactory.createFillerX(7));
		instantRow.add(m_dentistField);
		instantRow.add(PanelFactory.createFillerX(3));
		instantRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(instantRow);

		/** Putting things together  */

		JPanel horizGlue4FilePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4FilePanel.setBackground(Color.WHITE);
		horizGlue4FilePanel.add(fileSelectionPanel);
		// A 37-pixel right filler keeps the clinic rows off the panel's right edge.
		horizGlue4FilePanel.add(PanelFactory.createFillerX(37));
		gcl.gridx = 0;
		gcl.gridy = 0;
		selectionPanelGridbag.add(horizGlue4FilePanel, gcl);
		return titledPanelOuterFileSelectionPanel;
	}


	/**
	 * Copies the stored patient's name, display ID, age and gender into the editable fields; the
	 * report later reads these fields, not the patient object.
	 */
	private void fillPatientInfo(CPatient patient) {
		// Names are joined with a space, so two empty names still yield " ", which is non-empty
		// and clears the hint, whereas an empty age is ignored by HintTextField.setText and leaves
		// the hint shown.
		String name = patient.getFirstName() + " " + patient.getLastName();
		m_patNameField.setText(name);
		String patId = patient.getDispID(RxSettings.getGN(52, 0));
		m_patIdField.setText(patId);

		String age = patient.getAge();
		m_patAgeField.setText(age);

		String sex = patient.getGender();
		// Selects the combo entry whose code in GENDER_CODES matches the patient's gender.
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, sex);
	}


	/**
	 * Builds the patient section: name and ID rows with 21-column hint fields, a narrow age field,
	 * and a gender combo box, padded with fillers above and below.
	 */
	private JPanel patientInfoPanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(refInfoAreaDim, ResImg.L_PATIENT    );
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints gcl = new GridBagConstraints();
		gcl.fill = GridBagConstraints.HORIZONTAL;

		/** This panel holds the rows of the section  */
		JPanel fileSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fileSelectionPanel.setBackground(Color.WHITE);
		fileSelectionPanel.add(PanelFactory.createFillerY(15));
		JPanel fileSelectionPaneHoriz = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		fileSelectionPaneHoriz.setBackground(Color.WHITE);

		/** Line under: patient name */
		JLabel lblPatName = new JLabel(ResImg3D.TIP_NAME);
		JPanel instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblPatName);
		lblPatName.setForeground(ORDERFORM_LABEL_COLOR );

		m_patNameField = new HintTextField(21, 0, ResImg3D.TIP_NAME);
		m_patNameField.setMaxLength(50);
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblPatName);
		instantRow.add(PanelFactory.createFillerX(7));
		instantRow.add(m_patNameField);
		instantRow.add(PanelFactory.createFillerX(31));
		instantRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(instantRow);

		/** Line under: patient id */

		JLabel lblPatientId = new JLabel(ResImg3D.L_PATIENT_ID);
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblPatientId);
		lblPatientId.setForeground(ORDERFORM_LABEL_COLOR );

		m_patIdField = new HintTextField(21, 0, ResImg3D.L_PATIENT_ID);
		m_patIdField.setMaxLength(50);
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblPatientId);
		instantRow.add(PanelFactory.createFillerX(7));
		instantRow.add(m_patIdField);
		instantRow.add(PanelFactory.createFillerX(31));
		instantRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(instantRow);


		/** Line under: age */
		
		JLabel lblPatAge = new JLabel(ResImg3D.L_PATIENT_AGE);

		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(Box.createHorizontalGlue());
		instantRow.add(lblPatAge);
		lblPatAge.setForeground(ORDERFORM_LABEL_COLOR );

		// Line under age field
		JPanel ageFieldRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		ageFieldRow.setBackground(Color.WHITE);
		
		// Age field six columns wide and capped at five characters.
		m_patAgeField = new HintTextField(6, 4, ResImg3D.L_PATIENT_AGE);
		m_patAgeField.setMaxLength(5);
		ageFieldRow.add(m_patAgeField);
		
		JPanel ageLblLayout = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ageLblLayout.setBackground(Color.WHITE);
		ageLblLayout.add(PanelFactory.createFillerY(3));
		ageLblLayout.add(instantRow);
		
		JPanel ageFieldLayout = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		ageFieldLayout.setBackground(Color.WHITE);
		ageFieldLayout.add(Box.createHorizontalGlue());
		ageFieldLayout.add(ageLblLayout);
		ageFieldLayout.add(PanelFactory.createFillerX(7));
		ageFieldLayout.add(ageFieldRow);
		ageFieldLayout.add(PanelFactory.createFillerX(195));
		ageFieldLayout.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(ageFieldLayout);


		/** Line under: gender */

		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		JLabel lblPatGender = new JLabel(ResImg3D.L_PATIENT_GENDER);

		JPanel sexLblLayout = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sexLblLayout.setBackground(Color.WHITE);
		sexLblLayout.add(PanelFactory.createFillerY(3));
		sexLblLayout.add(lblPatGender);
		lblPatGender.setForeground(ORDERFORM_LABEL_COLOR );
		
		JPanel sexFieldLayout = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sexFieldLayout .setBackground(Color.WHITE);
		sexFieldLayout.add(m_comboGender);
		
		instantRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		instantRow.setBackground(Color.WHITE);
		instantRow.add(PanelFactory.createFillerX(17));
		instantRow.add(sexLblLayout);
		instantRow.add(PanelFactory.createFillerX(7));
		instantRow.add(sexFieldLayout);
		instantRow.add(PanelFactory.createFillerX(200));

		instantRow.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		fileSelectionPanel.add(instantRow);
		fileSelectionPanel.add(PanelFactory.createFillerY(80));

		/** Putting things together  */

		JPanel horizGlue4FilePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4FilePanel.setBackground(Color.WHITE);
		horizGlue4FilePanel.add(fileSelectionPanel);
		horizGlue4FilePanel.add(PanelFactory.createFillerX(0));
		gcl.gridx = 0;
		gcl.gridy = 0;
		selectionPanelGridbag.add(horizGlue4FilePanel, gcl);
		return titledPanelOuterFileSelectionPanel;
	}

	/**
	 * Builds the comment section: a word-wrapping text area whose text becomes the report notes.
	 */
	private JPanel commentPanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(commentAreaDim, ResImg.L_COMMENTS  );
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		GridBagConstraints gcl = new GridBagConstraints();
		gcl.fill = GridBagConstraints.HORIZONTAL;

		/** This panel holds the rows of the section  */
		JPanel fileSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fileSelectionPanel.setBackground(Color.WHITE);
		JPanel fileSelectionPaneHoriz = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		fileSelectionPaneHoriz.setBackground(Color.WHITE);

		gcl.gridy = 0;
		gcl.gridx = 0;
		JScrollPane scrollPane = new JScrollPane();
		// The 1x1 size does not matter because the scroll pane is fixed at textAreaSize; word
		// wrapping leaves no need for a horizontal scroll bar.
		m_notesTextArea = new JTextArea(1, 1);
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		scrollPane.getViewport().add(m_notesTextArea);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(textAreaSize);
		scrollPane.setMinimumSize(textAreaSize);
		scrollPane.setMaximumSize(textAreaSize);
		scrollPane.setSize(textAreaSize);

		gcl.gridx = 1;
		/** Putting things together  */

		JPanel horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		horizGlue4ListPanel.add(Box.createHorizontalGlue());
		horizGlue4ListPanel.add(scrollPane);
		fileSelectionPanel.add(horizGlue4ListPanel);

		horizGlue4ListPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horizGlue4ListPanel.setBackground(Color.WHITE);
		horizGlue4ListPanel.add(fileSelectionPanel);
		horizGlue4ListPanel.add(PanelFactory.createFillerX(0));
		gcl.gridy = 0;
		gcl.gridx = 0;
		selectionPanelGridbag.add(horizGlue4ListPanel, gcl);
		return titledPanelOuterFileSelectionPanel;

	}

	/**
	 * Builds the output row: the path field on the left, taking the spare width, and a Browse
	 * button on the right.
	 */
	private JPanel orderFilePanel() {
		/** Outest panel with a titled border */
		TitledGridBagPanel titledPanelOuterFileSelectionPanel = new TitledGridBagPanel(m_FileAreaDim, ResImg3D.L_JT_REPORT_EXPORT_PANEL_TITLE   );
		titledPanelOuterFileSelectionPanel.setColor(Color.WHITE);
		JPanel selectionPanelGridbag = titledPanelOuterFileSelectionPanel.getSelectionPanelGridbag();
		m_Folder = new RxTextField(500, 0);
		m_btnFile = new JButton(RxText.L_BROWSE);
		m_btnFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Opens the chooser at the current path; chooseFile returns "" on cancel, which
				// leaves the field unchanged.
				String path = chooseFile(m_Folder.getText());
				if (!path.isEmpty()) {
					// Check if path is directory or file
					File tmpFile = new File(path);
					// If an existing directory comes back, the default report name is appended,
					// e.g. a folder "out" becomes "out" + separator + JT_REPORT_DEF.
					if (tmpFile.isDirectory()) {
						path = tmpFile.getAbsolutePath()+File.separator+JT_REPORT_DEF;
						m_Folder.setText(path);
					} else {
						// Other paths get ".PDF" unless they already end in ".pdf" in any case:
						// "report" becomes "report.PDF", while "report.Pdf" stays as it is.
						if (!tmpFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
							path = path+".PDF";
						}
						m_Folder.setText(path);
					}
				}
			}
		});
		// Any insert, removal or attribute change in the path text rechecks Save, so a typed path
		// counts the same as a chosen one.
		m_Folder.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent arg0) {
				tryEnableGenerateBtn();
			}

			public void insertUpdate(DocumentEvent arg0) {
				tryEnableGenerateBtn();
			}

			public void changedUpdate(DocumentEvent arg0) {
				tryEnableGenerateBtn();
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// 10-pixel left and right insets; the field's weight of 120 against the button's 0 gives
		// all extra width to the field.
		c.insets = new Insets(0, 10, 0, 10);
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0; //reset to default
		c.gridwidth = 1; //reset to default
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 120;
		selectionPanelGridbag.add(m_Folder, c);
		c.gridwidth   = 1;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;
		selectionPanelGridbag.add(m_btnFile, c);
		return titledPanelOuterFileSelectionPanel;
	}

	/**
	   * The target file is selected by means of a FileChooser and here we return
	   * the selected file with path included.
	   * @param defaultPath
	   * @return String
	   */
	public String chooseFile(String defaultPath) {
		// The chooser is shown in the system look and feel, and the application look and feel is
		// restored once the dialog returns.
		UITools.setSystemLookAndFeel();
		/** First read preferences */
		if (defaultPath == null || defaultPath.isEmpty()) {
			/** If not found by default take the application start directory */
			defaultPath = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath());
		}
		// With no path given, the chooser starts in the last folder stored in preferences, or the
		// working directory when none is stored.
		JFileChooser fileChooser = new JFileChooser(defaultPath);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// Only files can be approved; the filter below still lists directories so they can be
		// browsed.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(ResImg3D.L_JT_REPORT_EXPORT_DLG_TITLE);
		fileChooser.setApproveButtonText(RxText.L_OK);
		// Filter for report files; directories pass so navigation works, and files pass when their
		// lower-cased name ends in "pdf".
		FileFilter maf = new FileFilter() {
			String description = ResImg3D.L_JT_REPORT_FILES + " (*.PDF)";
			String extension = "pdf";

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public boolean accept(File f) {
				// A null entry is rejected before any File method is called on it.
				if (f == null) {
					return false;
				}
				if (f.isDirectory()) {
					return true;
				}
				// Matches names ending in "pdf" regardless of case. Directories are accepted so
				// they can be navigated.
				return (f.getName().toLowerCase().endsWith(extension));
			}
		};
		fileChooser.addChoosableFileFilter(maf);
		// A null parent places the chooser relative to the screen instead of over this dialog.
		Frame parent = null;
		int ret = fileChooser.showSaveDialog(parent);
		UITools.setRomexisLookAndFeel();
		if (ret == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			String filePath = selectedFile.getAbsolutePath();
			// Keeps everything before the last separator, e.g. a selection of "/data/out.pdf"
			// stores "/data" as the last used folder.
			String folderPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
			/** Keep a copy of the last used folder to preferences  */
			prefs.put(LAST_USED_FOLDER, folderPath);
			return selectedFile.getAbsolutePath() ;
		}
		// An empty string signals cancel; the Browse listener tests isEmpty and not null.
		return new String ("");
	}


	/**
	 * Save entry point; the returned File is not used here.
	 */
	private void onButtonOkPress() {
		findTemplatesAndGeneratePdfReport();
	}

	/**
	   * Checks that the main and sub report templates exist and generates the report PDF.
	   * @return File
	   */
	private File findTemplatesAndGeneratePdfReport() {
		// Loads both templates, and only when both are found builds the report from the current
		// selections and form values. It returns the written file, the development-time fallback
		// file, or null.
		System.out.println("JTReportDialog:findTemplatesAndGeneratePdfReport:called");
		File file = null;
		try {
			String templateFileName = "MainJTReport";
			String letterTemplateFileName = "SubJTReport";
			// A fresh generator per press, so no state carries over between attempts.
			JTReportGenerator generator = new JTReportGenerator(m_baseProxy, m_lowerGroupId);
			/** Load the main and sub report templates  */
			boolean rgTemplateFound = generator.loadMainReport(templateFileName);
			boolean loTemplateFound = generator.loadSubReport(letterTemplateFileName);
			if (!rgTemplateFound) {
				/** Report the missing template  */
				RxLogWriter.writeLogMsg("ERROR Template not found, cannot generate Order PDF: "+ templateFileName);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + templateFileName,
						ResImg3D.L_JAW_MOTION, JOptionPane.INFORMATION_MESSAGE);
			} else if (!loTemplateFound) {
				/** Report the missing template  */
				RxLogWriter.writeLogMsg("ERROR Template not found, cannot generate Order PDF: "+ letterTemplateFileName);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + " " + letterTemplateFileName,
						ResImg3D.L_JAW_MOTION, JOptionPane.INFORMATION_MESSAGE);
			} else {

				ArrayList<Record> recordings = new ArrayList<Record>();
				ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>();
				// getSelectedRows returns indices in ascending order, so records reach the
				// generator in list order rather than click order.
				int[] selectedRecordingRows =  m_RecordingsTable.getSelectedRows();
				for (int row : selectedRecordingRows) {
					// Placeholder rows hold null and are skipped.
					JTRecordRow recordingRow = (JTRecordRow) m_RecordingsTable.getValueAt(row, 0);
					if (recordingRow != null) {
						recordings.add(recordingRow.getRecord());
					}
				}
				int[] selectedPoiRows =  m_PoiTable.getSelectedRows();
				for (int row : selectedPoiRows) {
					JTPoiRow poiRow = (JTPoiRow) m_PoiTable.getValueAt(row, 0);
					if (poiRow != null) {
						measurements.add(poiRow.getSurfaceMeas());
					}
				}
				generator.setJtSnapShot(m_snapShot);
				generator.setUserCoordinateSystem(m_UserCoordinateSystem);
				generator.setSelectedRecords(recordings);
				generator.setSelectedAnnotations(measurements);
				// Converts the combo selection to its code and then back to display text for the
				// report.
				String genderCode = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
				String gender = UITools.getTextForCode(genderCode, ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
				// Uses the form's current text, including any user edits, not the stored patient.
				generator.setCurrentPatient(m_patNameField.getText(), m_patIdField.getText(), m_patAgeField.getText(), gender);
				if (m_Folder.getText() != null && !m_Folder.getText().isEmpty()) {
					File tempFile = new File(m_Folder.getText());
					// The target path is set before the overwrite check, so an aborted overwrite
					// still leaves the generator configured.
					generator.setTargetFile(tempFile.getAbsolutePath());
					if (tempFile.exists() && tempFile.isFile()) {
						RxLogWriter.writeLogMsg("Target file already exists " + tempFile.getAbsolutePath());
						// Give warning about overwriting of target file
						int yesNo = JOptionPane.showConfirmDialog(m_owner, ResImg3D.MSG_OVERWRITE_EXISTING_REPORT, RxText.Q_ARE_YOU_SURE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						// 0 is YES_OPTION; choosing No or closing the prompt leaves file null and
						// keeps the dialog open.
						if (yesNo == 0) {
							// An existing file that cannot be opened for writing is reported and
							// nothing is generated.
							if (isFileLocked(tempFile)) {
								RxLogWriter.writeLogMsg("Target file locked, cannot write raport PDF to " + tempFile.getAbsolutePath());
								JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_CANNOT_WRITE_TO_EXISTING_FILE,
										ResImg3D.L_JAW_MOTION, JOptionPane.INFORMATION_MESSAGE);
							} else {
								RxLogWriter.writeLogMsg("Target file existed but overwritten...");
								// Overwrite confirmed and file writable, so the report replaces
								// it.
								file = generatePdf(generator);
							}
						}
					} else {
						file = generatePdf(generator);
					}
				}
			}
			// In a development environment a missing result falls back to a fixed temp-folder
			// file, but only when that file already exists.
			if (file == null && RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV)) {
				file = new File(FileTools.getTempDir() + FileTools.getFileSeparator()+"JawTrackingTemp"+FileTools.getFileSeparator()+"orderPDF.pdf");
				if (!file.isFile()) {
					file =  null;
				}
			}
		} catch (Exception e) {
			// Any exception is printed and the method returns whatever file was set before it.
			e.printStackTrace(System.out);
		}
		return file;
	}

	/**
	 * Writes the report with the notes and clinic fields; on success asks whether to preview, then
	 * disposes the dialog. When no file exists the dialog stays open and null or the missing file
	 * is returned.
	 */
	private File generatePdf(JTReportGenerator generator) {
		File file;
		// Hint-showing fields return "", so unfilled clinic details are passed as empty strings.
		file = generator.generateReportPdf(m_notesTextArea.getText(), m_clinicField.getText(), m_emailField.getText(), m_dentistField.getText());
		if (file != null && file.exists()) {
			String[] buttons = new String[]{"Close and preview", "Close"};
			int selectedButton = JOptionPane.showOptionDialog(m_owner,
					ResImg3D.MSG_REPORT_PREVIEW_OR_CLOSE, ResImg3D.L_JAW_MOTION, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);

			// Index 0 opens the PDF before disposing; index 1 or -1 (prompt closed) just disposes.
			if (selectedButton == 0) {
				tryToViewPdf(file);
				dispose();
			} else {
				dispose();
			}
		}
		return file;
	}


	  /**
	   * Only for internal use. Tries to launch an external program to view the PDF
	   * @param pdfFile
	   */
	  private void tryToViewPdf(File pdfFile) {
	    // Opens the PDF with the desktop's default viewer and falls back to a shell command if
	    // that throws; failures show a warning instead of propagating.
	    try {
	      if (pdfFile != null && pdfFile.exists()) {
	        // The canonical path is used both for the desktop call and, quoted, for the fallback
	        // command.
	        String abs = pdfFile.getCanonicalPath();
	        System.out.println("JT Report: attachment/pdf:calling desktop:" + abs);
	        if (pdfFile.exists()) {
	          try {
	            // Desktop can throw, for instance when the action is unsupported on the platform,
	            // which triggers the fallback.
	            Desktop.getDesktop().open(new File(abs));
	          } catch (Exception eDesktop) {
	            /** Fall back to the Windows shell */
	            try {
	              // In the Windows start command the first quoted argument is the window title, so
	              // "view" fills that slot and the quoted path comes second.
	              String cmd = "cmd /c start \"view\" \"" + abs + "\"";
	              System.out.println(cmd);
	              Runtime.getRuntime().exec(cmd);
	            } catch (Exception ex) {
	              ex.printStackTrace(System.out);
	              JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_FAILED_TO_OPEN_PDF, ResImg3D.L_JAW_MOTION,
					JOptionPane.WARNING_MESSAGE);
	            }

	          }
	        }
	      }
	      System.out.println("JT Report: attachment/pdf:return from desktop");
	    } catch (Exception e) {
	      e.printStackTrace(System.out);
	      // Catches errors outside the fallback, such as getCanonicalPath failing.
	      JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_FAILED_TO_OPEN_PDF, ResImg3D.L_JAW_MOTION, JOptionPane.WARNING_MESSAGE);
	    }
	  }

	  /** To check if the file is locked  */
	  private boolean isFileLocked(File file) {
		  /** Determine if the file is locked  */
		  boolean isLocked = false;
		  // The file counts as locked when opening a FileOutputStream on it throws, e.g.
		  // FileNotFoundException because another process holds it; a stream that does open is
		  // closed at once.
		  FileOutputStream fos = null;
		  try {
			  fos = new FileOutputStream(file);
		  } catch (IOException e) {
			  isLocked = true;
		  } finally {
			  if (fos != null) {
				  try {
					  fos.close();
				  } catch (IOException ie) {
					  ie.printStackTrace(System.out);
				  }
			  }
		  }
		  return isLocked;
	  }

	/**
	 * Empty body; the report is produced by the listener createGUI attaches to m_ButtonOK.
	 */
	@Override
	protected void onOK() {

	}


	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Replaces the recording rows with one JTRecordRow per record; null gives an empty list, and
	 * an empty list also clears the placeholders.
	 */
	public void setRecordings(ArrayList<Record> recordings) {
		m_Records = recordings;
		if (m_Records == null) {
			m_Records = new ArrayList<Record>();
		}
		// One cell per row, because the model has a single column.
		Object[][] tableModelData = new Object[m_Records.size()][1];
		for (int i = 0 ; i < m_Records.size(); i ++) {
			Record record = m_Records.get(i);
			JTRecordRow recordRow = new JTRecordRow(record);
			tableModelData[i][0] = recordRow;
		}
		m_RecordingTableModel.setDataVector(tableModelData, m_RecordingHeaders);
	}
	/**
	 * Appends to the stored measurements rather than replacing them, then rebuilds the list; the
	 * argument must be non-null for addAll.
	 */
	public void setMeasurements(ArrayList<SurfaceMeasurement> annotations) {
		if (m_measAnnotations == null) {
			m_measAnnotations = new ArrayList<SurfaceMeasurement>();
		}
		m_measAnnotations.addAll(annotations);
		updateAnnotationList();
	}


	/**
	 * Rebuilds the whole point list from m_measAnnotations, which keeps the table in the same
	 * order as the stored list.
	 */
	private void updateAnnotationList() {
		if (m_measAnnotations == null) {
			return;
		}
		Object[][] tableModelData = new Object[m_measAnnotations.size()][1];
		for (int i = 0 ; i < m_measAnnotations.size(); i ++) {
			SurfaceMeasurement measurement = m_measAnnotations.get(i);
			JTPoiRow poiRow = new JTPoiRow(measurement);
			tableModelData[i][0] = poiRow;
		}
		m_PoiTableModel.setDataVector(tableModelData, m_PoiHeaders);
	}

	// #########################################################################################
	// #
	// #							JAWTRACKING TABLE ROW
	// #
	// #########################################################################################
	class JTRecordRow extends JTCheckBoxRow {
		Record record;
		/**
		 * Leaves record and text null; such a row renders as empty.
		 */
		public JTRecordRow() {
			super();
		}
		/**
		 * The row label is the record's comment; record must be non-null.
		 */
		public JTRecordRow(Record record) {
			super();
			this.record = record;
			super.setText(record.getComment());
		}
		public Record getRecord() {
			return record;
		}
	}

	// #########################################################################################
	// #
	// #							POINT OF INTEREST (ANNOTATION) TABLE ROW
	// #
	// #########################################################################################
	class JTPoiRow extends JTCheckBoxRow {
		/**
		 * Measurement whose annotation text labels the row and which is passed to the generator on
		 * Save.
		 */
		SurfaceMeasurement annotation;

		public JTPoiRow() {
			super();
		}
		/**
		 * The label comes from the measurement's CAnnotation text.
		 */
		public JTPoiRow(SurfaceMeasurement annotation) {
			super();
			this.annotation = annotation;
			super.setText(annotation.getCAnnotation().getText());
		}

		public SurfaceMeasurement getSurfaceMeas() {
			return annotation;
		}
	}

	/**
	 * Base row object holding a label and a flag; the table displays it through toString.
	 */
	class JTCheckBoxRow {
		String text;
		boolean isSelected;
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		@Override
		public String toString() {
			// The default renderer shows this text, so a null text gives an empty cell.
			return text;
		}
	}
	/**
	 * JT: Jaw tracking specific component that shows a grayed-out hint in the text box when
	 * the typed text is empty.
	 */
	class HintTextField extends RxTextField implements FocusListener {

		/**
		 * hint is shown in grey whenever the field is empty and unfocused, and showingHint tracks
		 * whether the visible text is that hint.
		 */
		private final String hint;
		private boolean showingHint;
		private Color defaultColor;

		/**
		 * Arguments c and s are passed straight to RxTextField. defaultColor is captured before
		 * focusLost turns the text grey, so typed text can return to the normal colour.
		 */
		public HintTextField(int c, int s, final String hint) {
			super(c, s);
			this.hint = hint;
			this.showingHint = true;
			defaultColor = super.getForeground();
			// showingHint is already true, so getText reports "" and focusLost puts the hint in
			// place.
			focusLost(null);
			super.addFocusListener(this);
		}

		@Override
		public void focusGained(FocusEvent e) {
			// While the hint shows, getText reports "", so focusing always clears the hint; real
			// text is left alone.
			if(this.getText().isEmpty()) {
				super.setText("");
				super.setForeground(defaultColor);
				showingHint = false;
			}
		}
		@Override
		public void focusLost(FocusEvent e) {
			// Puts the hint back only when the field is left empty.
			if(this.getText().isEmpty()) {
				super.setText(hint);
				super.setForeground(Color.GRAY);
				showingHint = true;
			}
		}

		@Override
		public String getText() {
			// Hides the hint from every reader, including the report generation and the focus
			// handlers above.
			return showingHint ? "" : super.getText();
		}

		@Override
		public void setText(String text) {
			// Null or empty input is ignored, so setText("") neither clears the field nor restores
			// the hint.
			if (text != null && text.length() > 0) {
				super.setText(text);
				super.setForeground(defaultColor);
				showingHint = false;
			}
		}
	}
	/** 
	 * Table model whose cells are not editable.
	 */
	class JTObjTableModel extends DefaultTableModel {

		/**
		 * Two constructors so either row-array type can seed the model; both reach the same
		 * DefaultTableModel constructor.
		 */
		public JTObjTableModel(JTRecordRow[][] tableModelData,
				String[] m_FileListHeaders) {
			super(tableModelData, m_FileListHeaders);
		}

		public JTObjTableModel(JTPoiRow[][] tableModelData,
				String[] m_FileListHeaders) {
			super(tableModelData, m_FileListHeaders);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// No cell can be edited, so clicks only change the selection.
			return false;
		}

	}
}
