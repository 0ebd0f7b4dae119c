/*
 * Dialog for DICOM printer film box settings. It lays out eight labelled inputs in the base
 * class's input panel. initFields copies the AE's stored attributes into them, and onOK writes the
 * inputs back into the AE with getValues before the base class sends the update through the
 * imaging proxy.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Printer dialog
 * 
 */
public class DicomPrinterSetupDlg extends DicomSetupDlg {

	private JComboBox m_OrientationCombo;
	private JComboBox m_MagnificationTypeCombo;
	private JComboBox m_FilmSizeCombo;
	private JTextField m_SmoothingTypeField;
	private JTextField m_MagnificationFactorField;
	private JTextField m_HeaderTextHeightField;
	private JTextField m_FooterTextHeightField;
	private JTextField m_AnnotationTextHeightField;



	public DicomPrinterSetupDlg(Frame owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}

	public DicomPrinterSetupDlg(JDialog owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}


	private void initDlg() {
		addToGUI();
		initFields();
	}


	protected void onCancel() {
		dispose();
	}

	protected void onOK()
	{
		getValues();
		super.onOK();		
	}

	private void addToGUI() {
        	JPanel formatPanel = createFilmBoxPanel();
        	this.m_InputPanel.add(formatPanel);
        	this.m_InputPanel.add(PanelFactory.createFillerY());
		// Packs after the film box panel is added so the dialog size fits the new controls.
		pack();
	}


	/**
	 * labels and fields are paired by position, so any new input needs an entry at the same index
	 * in both arrays.
	 */
	private JPanel createFilmBoxPanel() {
        // Entry 0 is the default label, which getValues treats as "leave unchanged". The other two
        // entries are stored literally.
        String[] orientations = { RxText.L_DEFAULT, "PORTRAIT", "LANDSCAPE" };
        m_OrientationCombo = new JComboBox( orientations );
        String[] filmSizes = DcmConstants.getFilmSizes();
        filmSizes[0] = RxText.L_DEFAULT;
        m_FilmSizeCombo = new JComboBox(DcmConstants.FILM_SIZES);
        m_FilmSizeCombo.setMaximumRowCount( filmSizes.length + 1 );
        String[] m_MagnificationTypes = 
        	{RxText.L_DEFAULT, AdmText.L_MAGN_REPLICATE, AdmText.L_MAGN_BILINEAR, AdmText.L_MAGN_CUBIC, AdmText.L_MAGN_NONE};
        m_MagnificationTypeCombo = new JComboBox(m_MagnificationTypes);
        m_SmoothingTypeField = new RxTextField(16);
        m_MagnificationFactorField = new RxTextField(4,5);
        m_HeaderTextHeightField = new RxTextField(2,4);
        m_FooterTextHeightField = new RxTextField(2,4);
        m_AnnotationTextHeightField = new RxTextField(2,4);
        String[] labels = { 
        		AdmText.L_ORIENTATION, 
        		AdmText.L_FILM_SIZE,
        		AdmText.L_MAGN_TYPE,
        		AdmText.L_SMOOTHING_TYPE,
        		AdmText.L_MAGN_FACTOR,
        		AdmText.L_HEADER_HEIGHT,
        		AdmText.L_FOOTER_HEIGHT,
        		AdmText.L_ANNOTATION_HEIGHT,
        };
        JComponent[] fields = { 
        		m_OrientationCombo, 
        		m_FilmSizeCombo,
        		m_MagnificationTypeCombo,
        		m_SmoothingTypeField,
        		m_MagnificationFactorField,
        		m_HeaderTextHeightField,
        		m_FooterTextHeightField,
        		m_AnnotationTextHeightField
        	};
        
        JPanel formatPanel = PanelFactory.createInputPanel( labels, fields, null );
        formatPanel.setBorder( BorderFactory.createTitledBorder( AdmText.L_FILM_BOX ));
        return formatPanel;
	}

	private void initFields() {
		// String attributes are applied only when present. A non-editable JComboBox keeps its
		// current selection when setSelectedItem gets a value not in its list, so an unknown
		// stored value leaves the default entry selected.
		String value = m_CAe.getStringAttrib(100);
		if ( value != null )
			m_OrientationCombo.setSelectedItem( value );
		value = m_CAe.getStringAttrib(102);
		if ( value != null )
			m_MagnificationTypeCombo.setSelectedItem( value );
		value = m_CAe.getStringAttrib(101);
		if ( value != null )
			m_FilmSizeCombo.setSelectedItem( value );
		value = m_CAe.getStringAttrib(106);
		if ( value != null )
			m_SmoothingTypeField.setText( value );
		value = m_CAe.getStringAttrib(103);
		if ( value != null )
			m_MagnificationFactorField.setText( value );

		// Integer heights are shown only when greater than 0, so 0 or a negative value leaves the
		// field blank.
		int ivalue = m_CAe.getIntAttrib(104);
		if ( ivalue > 0 )
			m_HeaderTextHeightField.setText(Integer.toString(ivalue));
		ivalue = m_CAe.getIntAttrib(105);
		if ( ivalue > 0 )
			m_FooterTextHeightField.setText(Integer.toString(ivalue));
		ivalue = m_CAe.getIntAttrib(107);
		if ( ivalue > 0 )
			m_AnnotationTextHeightField.setText(Integer.toString(ivalue));
	}

	private void getValues() {
		// Index 0 is the default entry and is never written, so choosing it keeps whatever value
		// the AE already holds rather than clearing it. The stored value is the item's displayed
		// text.
		if ( m_OrientationCombo.getSelectedIndex() > 0 ) {
			String val = (String)m_OrientationCombo.getSelectedItem();
			m_CAe.replaceAttribute( 100, val);
		}
		
		if ( m_MagnificationTypeCombo.getSelectedIndex() > 0 ) {
			String val = (String)m_MagnificationTypeCombo.getSelectedItem();
			m_CAe.replaceAttribute( 102, val);
		}

		if ( m_FilmSizeCombo.getSelectedIndex() > 0 ) {
			String val = (String)m_FilmSizeCombo.getSelectedItem();
			m_CAe.replaceAttribute( 101, val);
		}
		
		// Empty text fields are skipped throughout, so clearing a field does not remove the stored
		// attribute.
		String val = m_SmoothingTypeField.getText();
		if ( val != null && val.length() > 0 ) {
			m_CAe.replaceAttribute( 106, val);
		}

		val = m_MagnificationFactorField.getText();
		if ( val != null && val.length() > 0 ) {
			// The factor is kept as typed only in the range 0.5 to 3. For example, "1.5" is stored
			// as "1.5", while "4" or "0.2" is stored as "0". Non-numeric text makes parseDouble
			// throw NumberFormatException, which leaves getValues before super.onOK is reached.
			double n = Double.parseDouble(val) ;
			if ( n < 0.5 || n > 3 )
				val = "0";
			m_CAe.replaceAttribute( 103, val);
		}
		
		val = m_HeaderTextHeightField.getText();
		if ( val != null && val.length() > 0 ) {
			// Header, footer and annotation heights are stored as int attributes. Non-integer text
			// throws NumberFormatException out of getValues.
			int n = Integer.parseInt(val);
			m_CAe.replaceAttribute( 104, n); 
		}
		val = m_FooterTextHeightField.getText();
		if ( val != null && val.length() > 0 ) {
			int n = Integer.parseInt(val);
			m_CAe.replaceAttribute( 105, n); 
		}
		val = m_AnnotationTextHeightField.getText();
		if ( val != null && val.length() > 0 ) {
			int n = Integer.parseInt(val);
			m_CAe.replaceAttribute( 107, n); 
		}
		
	}
}
