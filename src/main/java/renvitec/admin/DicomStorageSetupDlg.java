/*
 * Builds a setup dialog for a DICOM application entity of storage type on top of DicomSetupDlg,
 * and moves its settings between Swing controls and the shared m_CAe object through numeric
 * attribute keys. Construction runs addToGUI before initFields, because initFields fills the
 * widgets that addToGUI creates. The widgets sit in General, SOP class, Modality and Storage
 * commitment tabs inside the inherited m_InputPanel. Three checkboxes gate groups of controls:
 * forcing SOP classes enables six SOP-class combos, forcing modalities enables six modality
 * combos, and two-association mode enables the commitment port and timeout fields. On OK,
 * getValues writes the controls back into m_CAe under the same keys before the base onOK runs;
 * cancel just disposes the dialog.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * DicomSetupDlg for DICOM-AEs of type 'STORAGE'
 */
public class DicomStorageSetupDlg extends DicomSetupDlg
{
	// General
	private JCheckBox m_ViaServerCheckBox;
	private JCheckBox m_ReuseAssocForSFCheckBox;
	private JCheckBox m_EnhancedCTCheckBox;
	private JCheckBox m_SendRotatedCheckBox;
	private JCheckBox m_SendProcessedCheckBox;
	private JCheckBox m_SendAnnotationsCheckBox;
	private JCheckBox m_SendVOI_LUT;
	private JCheckBox m_ForceSOPClassesCheckBox;
	/**
	 * One combo per image type, each filled from its DcmConstants array; initFields passes that
	 * same array to UITools.setComboBoxSelection when it restores a stored value.
	 */
	private JComboBox m_PanSOPClassCombo;
	private JComboBox m_CephSOPClassCombo;
	private JComboBox m_IntraSOPClassCombo;
	private JComboBox m_PhotoSOPClassCombo;
	private JComboBox m_CBVTSOPClassCombo;
	private JComboBox m_SnapshotSOPClassCombo;
	/**
	 * Holds the six SOP-class combos in label order. It stays null until addToGUI assigns it,
	 * which is why initFields checks it before setting enablement.
	 */
	private JComponent [] m_SOPClassCombos = null;
	private JCheckBox m_ForceModalitiesCheckBox;
	private JComboBox m_PanModalityCombo;
	private JComboBox m_CephModalityCombo;
	private JComboBox m_IntraModalityCombo;
	private JComboBox m_PhotoModalityCombo;
	private JComboBox m_CBVTModalityCombo;
	private JComboBox m_SnapshotModalityCombo;
	/**
	 * Holds the six modality combos in the same order as m_SOPClassCombos, and is likewise null
	 * until addToGUI runs.
	 */
	private JComponent [] m_ModalityCombos = null;
	// Storage-Commitment
	private JCheckBox m_SCEnabledCheckBox;
	private JCheckBox m_SCTwoAssocModeCheckBox;
	private JCheckBox m_SCThreadedCheckBox;
	/**
	 * The port and timeout are edited as text and parsed back to int in getValues. They are
	 * enabled only while two-association mode is checked.
	 */
	private RxTextField m_CommitmentPort;
	private RxTextField m_CommitmentTimeout;
	
	/**
	 * @param owner
	 * @param locationRelativeTo
	 * @param sAet Application Entity Title (AET) of this client
	 * @param iImagingProxy The server connection
	 * @param aCAe Object for setting up the DICOM-AE of type 'STORAGE'
	 */
  public DicomStorageSetupDlg(Frame owner, Component locationRelativeTo, String sAet, IImagingProxy iImagingProxy, CDicomAe aCAe)
	{
		// initDlg uses m_CAe and m_InputPanel, so the base constructor must have prepared them
		// before this call.
		super(owner, locationRelativeTo, sAet, iImagingProxy, aCAe);
		initDlg();
	}

	/**
	 * @param owner
	 * @param locationRelativeTo
	 * @param sAet Application Entity Title (AET) of this client
	 * @param iImagingProxy The server connection
	 * @param aCAe Object for setting up the DICOM-AE of type 'STORAGE'
	 */
  public DicomStorageSetupDlg(JDialog owner, Component locationRelativeTo, String sAet, IImagingProxy iImagingProxy, CDicomAe aCAe)
	{
		// Same sequence as the Frame-owned constructor, for a dialog whose owner is another
		// dialog.
		super(owner, locationRelativeTo, sAet, iImagingProxy, aCAe);
		initDlg();
	}

  /**
   * Add components to GUI and set initial values 
   */
  private void initDlg()
  {
  	// addToGUI must come first. initFields writes into the widgets it creates and reads the combo
  	// arrays it assigns, so reversing the order would hit null fields.
  	addToGUI();
  	initFields();
  }
  
	/**
	 * @see renvitec.admin.DicomSetupDlg#onCancel()
	 */
	protected void onCancel()
	{
		// Closes without calling getValues, so no edit made in the dialog reaches m_CAe.
		dispose();
	}

	/**
	 * @see renvitec.admin.DicomSetupDlg#onOK()
	 */
	protected void onOK()
	{
		// Controls are copied into m_CAe before the base onOK runs, so whatever the base class
		// does next sees the edited values.
		getValues();
		super.onOK();
	}

	/**
	 * Adds components to GUI
	 */
	private void addToGUI()
	{
		// Kept outside the tab pane; it is added straight to m_InputPanel near the end of this
		// method, above the tabs.
		m_ViaServerCheckBox = new JCheckBox(AdmText.L_COMMUNICATE_THROUGH_SERVER);
		m_ViaServerCheckBox.setAlignmentX(JCheckBox.RIGHT_ALIGNMENT);
		
		// General
		m_ReuseAssocForSFCheckBox = new JCheckBox(AdmText.L_REUSE_ASSOCIATION_FOR_SF);
		m_EnhancedCTCheckBox = new JCheckBox(AdmText.L_SUPPORT_MF_CT_IMAGES);
		m_SendRotatedCheckBox = new JCheckBox(AdmText.L_SEND_WITH_ROTATION);
		m_SendProcessedCheckBox = new JCheckBox(AdmText.L_SEND_WITH_PROCESSING);
		m_SendAnnotationsCheckBox = new JCheckBox(AdmText.L_SEND_WITH_ANNOTATIONS);
		m_SendVOI_LUT = new JCheckBox(AdmText.L_SEND_WITH_LUT);
				
		// Each tab panel is a vertical box with a 2-pixel empty border on every side.
		JPanel generalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		generalPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		generalPanel.add(m_ReuseAssocForSFCheckBox);
		generalPanel.add(m_EnhancedCTCheckBox);
		generalPanel.add(m_SendRotatedCheckBox);
		generalPanel.add(m_SendProcessedCheckBox);
		generalPanel.add(m_SendAnnotationsCheckBox);
		generalPanel.add(m_SendVOI_LUT);

		// SOP classes
		m_ForceSOPClassesCheckBox = new JCheckBox(AdmText.L_FORCE_SOP_CLASSES);
		m_PanSOPClassCombo = new JComboBox(DcmConstants.PAN_SOP_CLASSES);
		m_CephSOPClassCombo = new JComboBox(DcmConstants.CEPH_SOP_CLASSES);
		m_IntraSOPClassCombo = new JComboBox(DcmConstants.INTRA_SOP_CLASSES);
		m_PhotoSOPClassCombo = new JComboBox(DcmConstants.PHOTO_SOP_CLASSES);
		m_CBVTSOPClassCombo = new JComboBox(DcmConstants.CBVT_SOP_CLASSES);
		m_SnapshotSOPClassCombo = new JComboBox(DcmConstants.SNAPSHOT_SOP_CLASSES);
		
		// One label per combo, in the same order as sopClassCombos below. The two trailing spaces
		// on the snapshot label are part of the displayed text.
		final String [] sopClassLabels = new String [] { RxText.L_PANO,
				                                               RxText.L_CEPH,
				                                               RxText.L_INTRAORAL,
		                                               RxText.L_PHOTO,
		                                               RxText.L_CBCT,
		                                               RxText.L_CBCT + " " + AdmText.L_SNAPSHOT + "  " };

		// Declared final so the anonymous listener below can capture it. It is also kept in
		// m_SOPClassCombos so initFields can set the starting enabled state.
		final JComponent [] sopClassCombos = new JComponent [] { m_PanSOPClassCombo,
				                                                     m_CephSOPClassCombo,
				                                                     m_IntraSOPClassCombo,
		                                                     m_PhotoSOPClassCombo,
		                                                     m_CBVTSOPClassCombo,
		                                                     m_SnapshotSOPClassCombo };
		m_SOPClassCombos = sopClassCombos;
		
		// Toggling the checkbox makes all six SOP-class combos follow it: checked enables them,
		// unchecked disables them. setSelected fires no ActionEvent, so initFields repeats this
		// rule for the loaded value.
		m_ForceSOPClassesCheckBox.addActionListener(new AbstractAction()
				                                        {
			                                            public void actionPerformed(ActionEvent ev)
			                                            {
			                                            	if (m_ForceSOPClassesCheckBox.isSelected())
			                                            	{
			                                            		for (int i = 0; i < sopClassCombos.length; i++)
			                                            			sopClassCombos[i].setEnabled(true);
			                                            	}
			                                            	else
			                                            	{
			                                            		for (int i = 0; i < sopClassCombos.length; i++)
			                                            			sopClassCombos[i].setEnabled(false);
			                                            	}
			                                            }
		                                            } );

		JPanel sopClassPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sopClassPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel sopClassInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		PanelFactory.addInputPanel(sopClassInputPanel, sopClassLabels, sopClassCombos, null, true, null, true);
		for (int i = 0; i < sopClassCombos.length; i++)
			sopClassCombos[i].setAlignmentX(JComboBox.LEFT_ALIGNMENT);

		sopClassPanel.add(m_ForceSOPClassesCheckBox);
		// Two vertical fillers separate the checkbox from the combo block. The modality tab and
		// the top of m_InputPanel use the same pair.
		sopClassPanel.add(PanelFactory.createFillerY());
		sopClassPanel.add(PanelFactory.createFillerY());
		sopClassPanel.add(sopClassInputPanel);

		// modalities
		m_ForceModalitiesCheckBox = new JCheckBox(AdmText.L_FORCE_MODALITIES);
		m_PanModalityCombo = new JComboBox(DcmConstants.PAN_MODALITIES);
		m_CephModalityCombo = new JComboBox(DcmConstants.CEPH_MODALITIES);
		m_IntraModalityCombo = new JComboBox(DcmConstants.INTRA_MODALITIES);
		m_PhotoModalityCombo = new JComboBox(DcmConstants.PHOTO_MODALITIES);
		m_CBVTModalityCombo = new JComboBox(DcmConstants.CBVT_MODALITIES);
		m_SnapshotModalityCombo = new JComboBox(DcmConstants.SNAPSHOT_MODALITIES);

		// Same labels and order as the SOP-class tab, so row n in both tabs refers to the same
		// image type.
		final String [] modalityLabels = new String [] { RxText.L_PANO,
				                                         RxText.L_CEPH,
				                                         RxText.L_INTRAORAL,
		                                             RxText.L_PHOTO,
		                                             RxText.L_CBCT, 
		                                             RxText.L_CBCT + " " + AdmText.L_SNAPSHOT + "  " };

		// Final for capture by the listener below and stored in m_ModalityCombos for initFields,
		// like the SOP-class array.
		final JComponent [] modalityCombos = new JComponent [] { m_PanModalityCombo,
			                                                     m_CephModalityCombo,
			                                                     m_IntraModalityCombo,
		                                                     m_PhotoModalityCombo,
		                                                     m_CBVTModalityCombo,
		                                                     m_SnapshotModalityCombo };
		m_ModalityCombos = modalityCombos;
		
		// Same enable rule as the SOP-class listener, applied to the six modality combos.
		m_ForceModalitiesCheckBox.addActionListener(new AbstractAction()
				                                        {
			                                            public void actionPerformed(ActionEvent ev)
			                                            {
			                                            	if (m_ForceModalitiesCheckBox.isSelected())
			                                            	{
			                                            		for (int i = 0; i < modalityCombos.length; i++)
			                                            			modalityCombos[i].setEnabled(true);
			                                            	}
			                                            	else
			                                            	{
			                                            		for (int i = 0; i < modalityCombos.length; i++)
			                                            			modalityCombos[i].setEnabled(false);
			                                            	}
			                                            }
		                                            } );
		
		JPanel modalityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		modalityPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel modalityInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		PanelFactory.addInputPanel(modalityInputPanel, modalityLabels, modalityCombos, null, true, null, true);

		modalityPanel.add(m_ForceModalitiesCheckBox);
		modalityPanel.add(PanelFactory.createFillerY());
		modalityPanel.add(PanelFactory.createFillerY());
		modalityPanel.add(modalityInputPanel);

		// Storage commitment
		m_SCEnabledCheckBox = new JCheckBox(AdmText.L_SC_ENABLED);
		m_SCTwoAssocModeCheckBox = new JCheckBox(AdmText.L_SC_TWO_ASSOCIATION_MODE);
		m_SCThreadedCheckBox = new JCheckBox(AdmText.L_SC_THREADED_MODE);
		
		// Only the two-association box controls the port and timeout fields; the SC enabled box
		// has no effect on them. The listener reads the fields at click time, and by then they
		// exist, because they are created a few lines below.
		m_SCTwoAssocModeCheckBox.addActionListener(new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (m_SCTwoAssocModeCheckBox.isSelected())
						{
							m_CommitmentPort.setEnabled(true);
							m_CommitmentTimeout.setEnabled(true);
						}
						else
						{
							m_CommitmentPort.setEnabled(false);
							m_CommitmentTimeout.setEnabled(false);
						}
					}
				});
		JPanel commitmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		commitmentPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// Five columns wide. The text is parsed back to int in getValues, with fallbacks when
		// parsing fails.
		m_CommitmentPort = new RxTextField(5);
		m_CommitmentTimeout = new RxTextField(5);
		final String commitmentPortLabel = AdmText.L_SC_PORT;
		final String commitmentTimeoutLabel = AdmText.L_SC_TIMEOUT;
		final JTextField [] commintmentCtls = new JTextField [] { m_CommitmentPort, m_CommitmentTimeout };
		final String [] commitmentLabels = new String [] { commitmentPortLabel, commitmentTimeoutLabel };
		JPanel commitmentInputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// A 21-pixel rigid area at the start of this horizontal box indents the port and timeout
		// row under the checkboxes.
		commitmentInputPanel.add(Box.createRigidArea(new Dimension(21, 1)));
		commitmentPanel.add(PanelFactory.addInputPanel(commitmentInputPanel, commitmentLabels, commintmentCtls, null, true, null, true));
			
		JPanel storageCommitmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The checkboxes come in the order enabled, threaded, two-association, so the port and
		// timeout block sits directly under the checkbox that enables it.
		storageCommitmentPanel.add(m_SCEnabledCheckBox);
		storageCommitmentPanel.add(m_SCThreadedCheckBox);
		storageCommitmentPanel.add(m_SCTwoAssocModeCheckBox);
		storageCommitmentPanel.add(commitmentPanel);
		
		// Add subpanels to GUI
		m_InputPanel.add(m_ViaServerCheckBox);
		m_InputPanel.add(PanelFactory.createFillerY());
		m_InputPanel.add(PanelFactory.createFillerY());
		
		// Tabs are added in the order General, SOP class, Modality, Storage commitment.
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(AdmText.L_GENERAL, generalPanel);
		tabbedPane.addTab(AdmText.L_SOP_CLASS, sopClassPanel);
		tabbedPane.addTab(AdmText.L_MODALITY, modalityPanel);
		tabbedPane.addTab(AdmText.L_STORAGE_COMMITMENT, storageCommitmentPanel);
		m_InputPanel.add(tabbedPane);

		// pack sizes the dialog to the finished layout, so it has to follow every add call.
		pack();
	}
	
	/**
	 * Sets initial values into GUI
	 */
	private void initFields()
	{
		int intValue;
		String strValue;
		
    // An integer flag counts as on only when it equals 1; any other value leaves the checkbox
    // cleared. For example, attribute 9 holding 0 or -1 shows the via-server box unchecked.
    int isViaServer = m_CAe.getIntAttrib(9);
    m_ViaServerCheckBox.setSelected(isViaServer == 1);

    // General
    intValue = m_CAe.getIntAttrib(8);
    m_ReuseAssocForSFCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(1);
    m_EnhancedCTCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(25);
    m_SendRotatedCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(2);
    m_SendProcessedCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(3);
    m_SendAnnotationsCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(10);
    m_SendVOI_LUT.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(11);
    m_ForceSOPClassesCheckBox.setSelected(intValue == 1);
    // Sets the combos' starting enabled state from the loaded flag, because the listener does not
    // fire on setSelected. The null check covers an array that addToGUI has not assigned.
    if (m_SOPClassCombos != null)
    {
    	if (m_ForceSOPClassesCheckBox.isSelected())
    	{
    		for (int i = 0; i < m_SOPClassCombos.length; i++)
    			m_SOPClassCombos[i].setEnabled(true);
    	}
    	else
    	{
    		for (int i = 0; i < m_SOPClassCombos.length; i++)
    			m_SOPClassCombos[i].setEnabled(false);
    	}
    }

    String value = "";
    // A stored string is matched against the DcmConstants array that filled the combo. When
    // nothing is stored, index 0 is selected instead; on an empty combo setSelectedIndex(0) throws
    // IllegalArgumentException, the catch swallows it, and the combo keeps no selection.
    strValue = m_CAe.getStringAttrib(12);
    if (strValue != null && m_PanSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_PanSOPClassCombo, DcmConstants.PAN_SOP_CLASSES, strValue);
    else
    {
    	try { m_PanSOPClassCombo.setSelectedIndex(0);	} catch (Exception ex) {}
    }
    
    // Attributes 12 to 17 hold the SOP class for each image type in label order, and each block
    // restores its combo the same way as the pano block above.
    strValue = m_CAe.getStringAttrib(13);
    if (strValue != null && m_CephSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_CephSOPClassCombo, DcmConstants.CEPH_SOP_CLASSES, strValue);
    else
    {
    	try { m_CephSOPClassCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(14);
    if (strValue != null && m_IntraSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_IntraSOPClassCombo, DcmConstants.INTRA_SOP_CLASSES, strValue);
    else
    {
    	try { m_IntraSOPClassCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(15);
    if (strValue != null && m_PhotoSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_PhotoSOPClassCombo, DcmConstants.PHOTO_SOP_CLASSES, strValue);
    else
    {
    	try { m_PhotoSOPClassCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(16);
    if (strValue != null && m_CBVTSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_CBVTSOPClassCombo, DcmConstants.CBVT_SOP_CLASSES, strValue);
    else
    {
    	try { m_CBVTSOPClassCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(17);
    if (strValue != null && m_SnapshotSOPClassCombo != null)
    	UITools.setComboBoxSelection(m_SnapshotSOPClassCombo, DcmConstants.SNAPSHOT_SOP_CLASSES, strValue);
    else
    {
    	try { m_SnapshotSOPClassCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }

  	// The modality flag and attributes 19 to 24 are restored like the SOP classes. The flag sets
  	// the combos' enabled state, and each string selects its matching entry or falls back to index
  	// 0.
  	intValue = m_CAe.getIntAttrib(18);
    m_ForceModalitiesCheckBox.setSelected(intValue == 1);
    if (m_ModalityCombos != null)
    {
    	if (m_ForceModalitiesCheckBox.isSelected())
    	{
    		for (int i = 0; i < m_ModalityCombos.length; i++)
    			m_ModalityCombos[i].setEnabled(true);
    	}
    	else
    	{
    		for (int i = 0; i < m_ModalityCombos.length; i++)
    			m_ModalityCombos[i].setEnabled(false);
    	}
    }
 
    strValue = m_CAe.getStringAttrib(19);
    if (strValue != null && m_PanModalityCombo != null)
    	UITools.setComboBoxSelection(m_PanModalityCombo, DcmConstants.PAN_MODALITIES, strValue);
    else
    {
    	try { m_PanModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(20);
    if (strValue != null && m_CephModalityCombo != null)
    	UITools.setComboBoxSelection(m_CephModalityCombo, DcmConstants.CEPH_MODALITIES, strValue);
    else
    {
    	try { m_CephModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(21);
    if (strValue != null && m_IntraModalityCombo != null)
    	UITools.setComboBoxSelection(m_IntraModalityCombo, DcmConstants.INTRA_MODALITIES, strValue);
    else
    {
    	try { m_IntraModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }

    strValue = m_CAe.getStringAttrib(22);
    if (strValue != null && m_PhotoModalityCombo != null)
    	UITools.setComboBoxSelection(m_PhotoModalityCombo, DcmConstants.PHOTO_MODALITIES, strValue);
    else
    {
    	try { m_PhotoModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(23);
    if (strValue != null && m_CBVTModalityCombo != null)
    	UITools.setComboBoxSelection(m_CBVTModalityCombo, DcmConstants.CBVT_MODALITIES, strValue);
    else
    {
    	try { m_CBVTModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    strValue = m_CAe.getStringAttrib(24);
    if (strValue != null && m_SnapshotModalityCombo != null)
    	UITools.setComboBoxSelection(m_SnapshotModalityCombo, DcmConstants.SNAPSHOT_MODALITIES, strValue);
    else
    {
    	try { m_SnapshotModalityCombo.setSelectedIndex(0); } catch (Exception ex) {}
    }
    
    // Storage commitment
    intValue = m_CAe.getIntAttrib(4);
    // Storage commitment counts as enabled only when the stored value is 1, while two-association
    // mode below also accepts -1.
    m_SCEnabledCheckBox.setSelected(intValue == 1);
    intValue = m_CAe.getIntAttrib(5);
    m_SCTwoAssocModeCheckBox.setSelected(intValue == 1 || intValue == -1); // an unset value (-1) counts as enabled
    intValue = m_CAe.getIntAttrib(26);
    m_SCThreadedCheckBox.setSelected(intValue == 1);

  	// An unset port (-1) shows 146 and an unset timeout shows 30; any other stored value, 0
  	// included, is shown as stored. getValues uses the same fallbacks when the text does not
  	// parse.
  	intValue = m_CAe.getIntAttrib(6);
  	if (intValue == -1)
  		intValue = 146;
  	m_CommitmentPort.setText(Integer.toString(intValue));
  	
  	intValue = m_CAe.getIntAttrib(7);
  	if (intValue == -1)
  		intValue = 30;
  	m_CommitmentTimeout.setText(Integer.toString(intValue));
  	
  	// This only disables. The fields start enabled after creation, so a checked two-association
  	// box needs no call here, and the listener handles later toggles.
  	if (!m_SCTwoAssocModeCheckBox.isSelected())
  	{
  		m_CommitmentPort.setEnabled(false);
  		m_CommitmentTimeout.setEnabled(false);
  	}
	}
	
	/**
	 * Place GUI data into 'm_CAe'
	 */
	private void getValues()
	{
		int intValue;
		String strValue;
		
	  // Every checkbox is written back as 1 or 0. A flag loaded as -1 is saved as 0 unless
	  // checked, while two-association mode loaded as -1 shows checked and is therefore saved as
	  // 1.
	  intValue = m_ViaServerCheckBox.isSelected() ? 1 : 0;
	  m_CAe.replaceAttribute(9, intValue);

	  // General
		intValue = m_ReuseAssocForSFCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(8, intValue);
		intValue = m_EnhancedCTCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(1, intValue);
		intValue = m_SendRotatedCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(25, intValue);
		intValue = m_SendProcessedCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(2, intValue);
		intValue = m_SendAnnotationsCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(3, intValue);
    intValue = m_SendVOI_LUT.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(10, intValue);
		intValue = m_ForceSOPClassesCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(11, intValue);
		
		// Combos are written whether or not their force flag is set, so a disabled combo still
		// saves the entry it shows. A null selection, as on an empty combo, leaves the stored
		// attribute unchanged.
		strValue = (String) m_PanSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(12, strValue);
		strValue = (String) m_CephSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(13, strValue);
		strValue = (String) m_IntraSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(14, strValue);
		strValue = (String) m_PhotoSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(15, strValue);
		strValue = (String) m_CBVTSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(16, strValue);
		strValue = (String) m_SnapshotSOPClassCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(17, strValue);
		
		intValue = m_ForceModalitiesCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(18, intValue);
		
		// Modality attributes 19 to 24 follow the same rule: the shown selection is written, and a
		// null selection is skipped.
		strValue = (String) m_PanModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(19, strValue);
		strValue = (String) m_CephModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(20, strValue);
		strValue = (String) m_IntraModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(21, strValue);
		strValue = (String) m_PhotoModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(22, strValue);
		strValue = (String) m_CBVTModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(23, strValue);
		strValue = (String) m_SnapshotModalityCombo.getSelectedItem();
		if (strValue != null)
			m_CAe.replaceAttribute(24, strValue);
		
		// Storage commitment

    intValue = m_SCEnabledCheckBox.isSelected() ? 1 : 0;
    // Storage-commitment flags use the same 1/0 encoding, written to keys 4, 5 and 26.
    m_CAe.replaceAttribute(4, intValue);
    intValue = m_SCTwoAssocModeCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(5, intValue);
    intValue = m_SCThreadedCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(26, intValue);

    // The preset 146 stays when parseInt throws. For example, " 104 " is trimmed and saved as 104,
    // while "abc" or an empty field saves 146. Any integer that parses, negative included, is
    // stored as typed, even while the field is disabled.
    intValue = 146;
		try { intValue = Integer.parseInt(m_CommitmentPort.getText().trim()); } catch (Exception ex) {}
		m_CAe.replaceAttribute(6, intValue);

		// Same rule for the timeout: text that does not parse saves 30, otherwise the trimmed
		// integer is stored.
		intValue = 30;
		try { intValue = Integer.parseInt(m_CommitmentTimeout.getText().trim()); } catch (Exception ex) {}
		m_CAe.replaceAttribute(7, intValue);
	}
	
}
