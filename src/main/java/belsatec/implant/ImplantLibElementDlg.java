/*
 * Shows one implant or abutment library entry in a dialog and, for simple cylinder implants, lets
 * the user create or edit one. The constructor picks a title and builds one of three layouts from
 * the usage code. The caller then fills that layout through setRealisticValues, setAbutmentValues
 * or setCylinderValues, each of which also sets the element being shown. On OK, the cylinder
 * layouts check the input, write it into m_CurrentImplant and pass it to ImplantLibraryDlg. The
 * realistic implant and abutment layouts pass back only the color, which a shared ColorChooserDlg
 * reports through setColor.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;

/**
 * A dialog whose layout and OK behaviour are fixed at construction by a usage code, with the
 * edited element supplied afterwards through one of the set...Values methods.
 */
public final class ImplantLibElementDlg extends RxDialog implements
		IColorReceiver {
	
	/* ----------------------------------------------------------------------- */
	/* ----    CONSTANTS   ----------------------------------------------- */
	/* ----------------------------------------------------------------------- */
	
	/** Dialog usage code. */
	public static final int		ADD						= 1;
	
	/** Dialog usage code. */
	public static final int		PROPERTIES_CYLINDER		= 2;
	
	/** Dialog usage code. */
	public static final int		PROPERTIES_REALISTIC	= 3;
	
	/** Dialog usage code. */
	public static final int		COPY					= 4;

        /**
         * Usage code that selects the read-only abutment layout. Its OK path calls updateAbutment
         * instead of updateImplant.
         */
        public static final int		PROPERTIES_ABUTMENT				= 5;
	/* ----------------------------------------------------------------------- */
	/* ----    MEMBERS ------------------------------------------------------- */
	/* ----------------------------------------------------------------------- */
	
	private int					m_UsageType				= ADD;
        
	/**
	 * Parent for the error message boxes and for the ColorChooserDlg created on the first color
	 * button press.
	 */
	Frame						m_DialogOwner;
	
	/**
	 * Assigned only in setRealisticValues and setCylinderValues, so one of them must run before OK
	 * or a color choice in implant modes. For ADD and COPY it is a fresh CImplantLib, not the
	 * template passed in.
	 */
	private CImplantLib			m_CurrentImplant;
        /**
         * Assigned only in setAbutmentValues. It is read only when the usage code is
         * PROPERTIES_ABUTMENT.
         */
        private CAbutmentLib			m_CurrentAbutment;

        /**
         * Only the widgets of the layout built in the constructor are created; the rest stay null.
         * For example, m_ManuCombo exists only in the cylinder layout and m_CatalogDiamField only
         * in the realistic implant layout.
         */
        private JTextField	m_ManufacturerField;
	private JTextField	m_ProductLineField;
	private JTextField	m_ModelField;
	private RxTextField	m_CatalogDiamField;
	private RxTextField	m_CatalogLenField;
	private JTextField	m_PlatformDiamField;
	private JTextField	m_ApicalDiamField;
	private RxTextField	m_OcclusalDiamField;
	private RxTextField	m_TotalLenField;
	private JTextField	m_CollarHeightField;
	private JTextField	m_IntraOssLenField;
	private JTextField	m_IntraOssDiamField;
	private RxTextField	m_ExtensionAngleField;
	
	private RxTextField	m_LenField;
	private RxTextField	m_DiameterField;
	
	private RxTextField	m_ColorField;
	private JTextField      m_ConnectionTypeField;
        private RxTextField	m_ExtensionHeightField;
        
	/**
	 * Its selected state tells onCancel and checkCylinderInput that the color chooser is open and
	 * must be concluded and disposed before this dialog closes.
	 */
	private JToggleButton	m_ColorButton;

	/**
	 * Cylinder layout only. The product line items depend on the manufacturer selected here,
	 * through m_ProdLnByManufac and onManuAction.
	 */
	private JComboBox		m_ManuCombo;
	private JComboBox		m_ProdLnCombo;

	/**
	 * Calls onManuAction. setCylinderValues removes it before refilling the combos, so that
	 * removeAllItems and the preselection do not trigger a refill. It is added back only in the
	 * ADD/COPY branch.
	 */
	private ActionListener	m_ManuActionListener;
	/**
	 * Maps each manufacturer name to its product lines. It is stored only for ADD and COPY, and
	 * onManuAction reads it.
	 */
	private Hashtable<String, Vector<String>>	m_ProdLnByManufac;

	private double	m_PixelSize		= 0.16d;
	
	private Color	 m_DefaultColor;
	
	/**
	 * Created lazily on the first press of the color button and reused after that. It reports the
	 * chosen color back through setColor.
	 */
	ColorChooserDlg m_ColorDlg;
	/**
	 * The toggle that opened this dialog; both onOK and onCancel deselect it when closing. The
	 * constructor casts the source argument, so a non-null source must be a JToggleButton.
	 */
	JToggleButton	m_Source;
	/**
	 * Receives the results: updateImplant, createNewImplant or updateAbutment.
	 */
	ImplantLibraryDlg m_ImpLibDlg;

	
	
	
	/**
	 * US symbols force a '.' decimal separator whatever the default locale. For example, 4.1 is
	 * shown as "4.10 mm".
	 */
	protected DecimalFormat	m_TwoDigitFormatMillim	=
																		new DecimalFormat("0.00 mm", new DecimalFormatSymbols(Locale.US));

	/**
	 * Same as above without the unit. For example, 3.5 becomes "3.50", which Double.parseDouble in
	 * checkCylinderInput can read back unchanged.
	 */
	protected DecimalFormat	m_TwoDigitFormat	=
																	new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/**
	 * The GUI is built inside the constructor, so usageType fixes which widgets exist for the
	 * dialog's lifetime.
	 */
	public ImplantLibElementDlg(
			ImplantLibraryDlg dlg,
			Frame theOwner,
			Component source,
			int usageType) {
		super(theOwner, "", false, true);
		m_DialogOwner = theOwner;
		m_ImpLibDlg = dlg;
		UITools.setRomexisLookAndFeel();

		
		m_UsageType = usageType;
		m_Source = (JToggleButton) source;
		
		// Codes 2 and 3 share the implant properties title. A code outside 1 to 5 leaves the title
		// empty but still falls through to the cylinder layout below.
		if (m_UsageType == PROPERTIES_CYLINDER
				|| m_UsageType == PROPERTIES_REALISTIC) {
			
			super.setTitle(ResImg.L_IMPLANT + " " + ResImg.L_PROPERTIES);
		} else if (m_UsageType == ADD || m_UsageType == COPY) {
			super.setTitle(ResImg.L_CREATE_NEW_IMPLANT);
		} else if (m_UsageType == PROPERTIES_ABUTMENT) {
                super.setTitle(ResImg.L_ABUTMENT + " " + ResImg.L_PROPERTIES);
                }
		
		// Only PROPERTIES_REALISTIC and PROPERTIES_ABUTMENT get read-only layouts. ADD, COPY and
		// PROPERTIES_CYLINDER all use the editable cylinder layout.
		if (usageType == PROPERTIES_REALISTIC) {
			createRealisticImplantGUI();
		}
                else if (usageType == PROPERTIES_ABUTMENT){
                    createRealisticAbutmentGUI();
                }
		else
			createCylinderImplantGUI();

		
		// position dialog into center of the parent
		if (theOwner != null) {
			// The layout was already packed above, so getHeight returns the real size when the
			// dialog is instead placed half its height below the source component's screen
			// position.
			setLocationRelativeTo(theOwner);
		} else if (source != null) {
			Point pos = new Point(source.getLocationOnScreen());
			pos.y += getHeight() / 2;
			setLocation(pos);
		}
		
	}
	
	/**
	 * Returns 0 as this dialog's help code.
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Closes the color chooser first, so it does not stay open after this dialog is disposed.
	 */
	@Override
	protected void onCancel() {
		
		if (m_ColorButton.isSelected()) {
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		
		// set unselected the source button
		m_Source.setSelected(false);
		
		dispose();
		
		// clear values in input fields
		if (m_UsageType != PROPERTIES_REALISTIC
				&& m_UsageType != PROPERTIES_ABUTMENT) clearValues();
	}
	
	
	/**
	 * In the read-only layouts only the color can change, so only the color field's background is
	 * copied into the element before handing it back. Cylinder modes go through
	 * checkCylinderInput, and a false result returns early so the dialog stays open.
	 */
	@Override
	protected void onOK() {
		
		if (m_UsageType == PROPERTIES_REALISTIC) {
			// update implant lib element
			m_CurrentImplant.setColor(m_ColorField.getBackground());
			m_ImpLibDlg.updateImplant(m_CurrentImplant);
		} 
                else if (m_UsageType == PROPERTIES_ABUTMENT) {
			// update abutment lib element
			m_CurrentAbutment.setColor(m_ColorField.getBackground());
			m_ImpLibDlg.updateAbutment(m_CurrentAbutment);
		} 
                else {
			if (!checkCylinderInput()) {
				return;
			}
		}
	
		// set unselected the source button
		m_Source.setSelected(false);
		
		dispose();
		
	}
	
	/**
	 * Validates the cylinder form, copies it into m_CurrentImplant and passes it to the library
	 * dialog. It returns true only when all five values are present and the length and diameter
	 * are positive numbers. A null combo selection becomes "" and so fails the required check.
	 */
	private boolean checkCylinderInput() {
		
		// Concludes an open color chooser even when validation fails later. The color it reported
		// has already reached m_ColorField through setColor.
		if (m_ColorButton.isSelected()) {
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		
		String modelName = m_ModelField.getText().trim();
		String manuName =
																(String) m_ManuCombo.getSelectedItem();
		if (manuName == null) {
			manuName = "";
		} 
		else {
			manuName = manuName.trim();
		}
		
		String prodLnName =
																(String) m_ProdLnCombo.getSelectedItem();
		if (prodLnName == null) {
			prodLnName = "";
		} 
		else {
			prodLnName = prodLnName.trim();
		}
		
		String len = m_LenField.getText().trim();
		String diam = m_DiameterField.getText().trim();
		
		if (modelName.equals("")
				|| manuName.equals("")
				|| prodLnName.equals("")
				|| len.equals("")
				|| diam.equals("")) {
			
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_VALUES_MISSING, 
                                ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
			
			// On missing values the method returns false without disposing anything, and onOK
			// keeps the dialog open so the input can be corrected.
			return false;
		}
		else {
			double length = 0f;
			double diameterDefaultValue = 0d;
			double diameter = 0d;
			String lenStr = null;
			String diamStr = null;
			
			try {		
				// A comma is accepted as the decimal separator. For example, "4,5" becomes "4.5",
				// which parses to 4.5.
				lenStr = len.replace(",", ".");
				NumberFormat format = new DecimalFormat();
				format.setMaximumFractionDigits(2);
				format.setMinimumFractionDigits(2);
			
				length = Double.parseDouble(lenStr);
                
				// Zero or a negative value is routed to the same catch block as unparsable text,
				// so it gets the same invalid-input message.
				if (length <= 0) {
                    throw new NumberFormatException();
                }
			
				// diamStr stays null until the length has passed. The message below therefore
				// shows lenStr when the length failed and diamStr when the diameter failed.
				diamStr = diam.replace(",", ".");
				diameter = Double.parseDouble(diamStr);
                
				if (diameter <= 0) {
                    throw new NumberFormatException();
                }
			} 
			catch (NumberFormatException e) {
				// show the value that was being parsed when it failed
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT + ": "
						+ (diamStr != null ? diamStr : lenStr) + "!",
						ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
				// Same as above: the caller keeps the dialog open after this return, and the entered
				// values are not written to the implant.
				return false;
			}
			
			// Both branches write the same values; they differ only in the library call. The one
			// diameter fills the apical, occlusal and platform diameters, and the length fills the
			// length, catalog, intra-osseous and total lengths, with a collar of 0. For example,
			// length 10 and diameter 4 give catalog and intra-osseous diameters of 4.0 and a
			// platform diameter string of "4.0".
			if (m_UsageType == PROPERTIES_CYLINDER) {
				
				m_CurrentImplant.setModel(modelName);
				m_CurrentImplant.setManufacturer(manuName);
				m_CurrentImplant.setProductLine(prodLnName);
				m_CurrentImplant.setLength(length);
				m_CurrentImplant.setCollarLength(0d);
				m_CurrentImplant.setDiameters(diameter, diameter, diameter);
				m_CurrentImplant.getImplantLib().setCatalogDiam(diameter);
				m_CurrentImplant.getImplantLib().setCatalogLength(length);
				m_CurrentImplant.getImplantLib().setIntraOssDiam(diameter);
				m_CurrentImplant.getImplantLib().setIntraOssLength(length);
				m_CurrentImplant.getImplantLib().setPlatformDiam(
				    String.valueOf(diameter));
				m_CurrentImplant.getImplantLib().setTotalLength(length);
				// The color comes from the field's background, which setColor or setCylinderValues
				// set.
				m_CurrentImplant.setColor(m_ColorField.getBackground());
				
				// handle working data
				m_ImpLibDlg.updateImplant(m_CurrentImplant);
			} else { // ADD and COPY
				
				// ADD and COPY write into the fresh CImplantLib made in setCylinderValues, so a
				// COPY template is never changed.
				m_CurrentImplant.setModel(modelName);
				m_CurrentImplant.setManufacturer(manuName);
				m_CurrentImplant.setProductLine(prodLnName);
				m_CurrentImplant.setLength(length);
				m_CurrentImplant.setCollarLength(0d);
				m_CurrentImplant.setDiameters(diameter, diameter, diameter);
				m_CurrentImplant.getImplantLib().setCatalogDiam(diameter);
				m_CurrentImplant.getImplantLib().setCatalogLength(length);
				m_CurrentImplant.getImplantLib().setIntraOssDiam(diameter);
				m_CurrentImplant.getImplantLib().setIntraOssLength(length);
				m_CurrentImplant.getImplantLib().setPlatformDiam(
				    String.valueOf(diameter));
				m_CurrentImplant.getImplantLib().setTotalLength(length);
				m_CurrentImplant.setColor(m_ColorField.getBackground());
				
				// handle working data
				m_ImpLibDlg.createNewImplant(m_CurrentImplant);
			}
			
			/* if everything is ok -> clear values in input fields */
			clearValues();
			return true;
		}
		
	}
	
	/**
	 * Resets the cylinder form. The item count checks guard against empty combos, which have no
	 * index 0. Selecting the first manufacturer first can fire m_ManuActionListener and refill the
	 * product lines, and the second selection then picks the first entry of that refilled list.
	 */
	private void clearValues() {
		
		// clear values in input fields
		if (m_ManuCombo.getItemCount() > 0) {
			m_ManuCombo.setSelectedIndex(0);
		}
		if (m_ProdLnCombo.getItemCount() > 0) {
			m_ProdLnCombo.setSelectedIndex(0);
		}
		m_ModelField.setText("");
                // A null background makes the field show its parent's background again.
                m_ColorField.setBackground(null);
		m_LenField.setText("");
		m_DiameterField.setText("");
	}
	
	/* ----------------------------------------------------------------------- */
	/* ----    INTERFACE   ----------------------------------------------- */
	/* ----------------------------------------------------------------------- */
	
	/* @see belsatec.ui.IColorReceiver#setColor() */
	@Override
	public void setColor(Color color) {
		m_ColorField.setBackground(color);
                if(m_UsageType==PROPERTIES_ABUTMENT)
                    m_CurrentAbutment.setColor(color);
                else
                    m_CurrentImplant.setColor(color);
	}
	
	/* ----------------------------------------------------------------------- */
	/* ----    GETTERS-AND-SETTERS -------------------------------------- */
	/* ----------------------------------------------------------------------- */
	
	public void setRealisticValues(CImplantLib dbImp) {
		
		m_CurrentImplant = dbImp;
		
		m_ManufacturerField.setText(dbImp.getManufacturer());
		m_ProductLineField.setText(dbImp.getProductLine());
		m_ModelField.setText(dbImp.getModel());
		
		// Tooltips repeat the name texts, so values wider than the field can still be read in
		// full.
		m_ManufacturerField.setToolTipText(dbImp.getManufacturer());
		m_ProductLineField.setToolTipText(dbImp.getProductLine());
		m_ModelField.setToolTipText(dbImp.getModel());
		
		double value = dbImp.getCatalogDiameter();
		
		if (value < 0d) {
			m_CatalogDiamField.setText("N/A");
		} else {
			m_CatalogDiamField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getCatalogLength();
		
		if (value < 0d) {
			m_CatalogLenField.setText("N/A");
		} else {
			m_CatalogLenField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		// The platform diameter is a String, so null rather than a negative value marks it as
		// missing. It is shown as stored, without reformatting.
		if (dbImp.getPlatformDiameter() == null) {
			m_PlatformDiamField.setText("N/A");
		} else {
			m_PlatformDiamField.setText(dbImp.getPlatformDiameter());
		}
		
		value = dbImp.getApicalDiameter();
		
		if (value < 0d) {
			m_ApicalDiamField.setText("N/A");
		} else {
			m_ApicalDiamField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getOcclusalDiameter();
		if (value < 0d) {
			m_OcclusalDiamField.setText("N/A");
		} else {
			m_OcclusalDiamField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getTotalLength();
		
		if (value < 0d) {
			m_TotalLenField.setText("N/A");
		} else {
			m_TotalLenField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getCollarLength();
		
		if (value < 0d) {
			m_CollarHeightField.setText("N/A");
		} else {
			m_CollarHeightField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getIntraOsseousLength();
		
		if (value < 0d) {
			m_IntraOssLenField.setText("N/A");
		} else {
			m_IntraOssLenField.setText(m_TwoDigitFormatMillim.format(value));
		}
		
		value = dbImp.getIntraOsseousDiameter();
		
		if (value < 0d) {
			m_IntraOssDiamField.setText("N/A");
		} else {
			m_IntraOssDiamField.setText(
			    m_TwoDigitFormatMillim.format(value));
		}
		
		// The angle uses the format without the "mm" unit.
		value = dbImp.getExtensionAngle();
		
		if (value < 0d) {
			m_ExtensionAngleField.setText("N/A");
		} else {
			m_ExtensionAngleField.setText(m_TwoDigitFormat.format(value));
		}
		
		m_ColorField.setBackground(dbImp.getColor());
	}
        
        /**
         * Fills the read-only abutment layout and makes abu the element that OK and setColor
         * update. Unlike setRealisticValues there is no "N/A" case, so a negative value is shown
         * as is, for example -1 as "-1.00 mm".
         */
        public void setAbutmentValues(CAbutmentLib abu) {
		
		m_CurrentAbutment = abu;
		
		m_ManufacturerField.setText(abu.getManufacturer());
		m_ProductLineField.setText(abu.getProductLine());
		m_ModelField.setText(abu.getModel());
		
		m_ManufacturerField.setToolTipText(abu.getManufacturer());
		m_ProductLineField.setToolTipText(abu.getProductLine());
		m_ModelField.setToolTipText(abu.getModel());
		
                m_PlatformDiamField.setText(m_TwoDigitFormatMillim.
                        format(abu.getPlatformDiameter()));
                m_ConnectionTypeField.setText(abu.getConnection());
                m_CollarHeightField.setText(m_TwoDigitFormatMillim.
                        format(abu.getCollarLength()));
                m_ExtensionHeightField.setText(m_TwoDigitFormatMillim.
                        format(abu.getExtensionHeight()));
                m_ExtensionAngleField.setText(m_TwoDigitFormat.
                        format(abu.getExtensionAngle()));
                
		m_ColorField.setBackground(abu.getColor());
	}
        
        
	/**
	 * Fills the cylinder layout. For PROPERTIES_CYLINDER the combos hold only dbImp's own
	 * manufacturer and product line, and dbImp itself is edited. For ADD and COPY the combos
	 * become editable and list every manufacturer in prodLnByManufac. When dbImp (the COPY
	 * template) names a listed manufacturer or product line, that entry is preselected; otherwise
	 * the first entry is.
	 */
	public void setCylinderValues(
			Hashtable<String, Vector<String>> prodLnByManufac,
			CImplantLib dbImp) {
		
		// Detaching the listener first stops removeAllItems from triggering onManuAction while the
		// map may still be unset or stale. In the PROPERTIES_CYLINDER branch it is not added back.
		m_ManuCombo.removeActionListener(m_ManuActionListener);
		m_ManuCombo.removeAllItems();
		m_ProdLnCombo.removeAllItems();
		
		if (m_UsageType == PROPERTIES_CYLINDER) {
			m_CurrentImplant = dbImp;
			m_ManuCombo.addItem(dbImp.getManufacturer());
			m_ProdLnCombo.addItem(dbImp.getProductLine());
			m_ManuCombo.setToolTipText(dbImp.getManufacturer());
			m_ProdLnCombo.setToolTipText(dbImp.getProductLine());
		} else { // ADD, COPY
			// New elements start at zero size with blue; the real size is written in
			// checkCylinderInput.
			m_CurrentImplant = new CImplantLib(0d, 0d, 0d, 0d, Color.BLUE);
			
			int selInd = 0;
			int i = 0;
			
			m_ProdLnByManufac = prodLnByManufac;
			
			m_ManuCombo.setEditable(true);
			m_ProdLnCombo.setEditable(true);
			m_LenField.setEditable(true);
			m_DiameterField.setEditable(true);
			
			if (m_ProdLnByManufac != null) {
				
				String manu;
				
				// Hashtable key order is unspecified, so the manufacturer order in the combo can
				// differ from the order of insertion. selInd records the position of dbImp's
				// manufacturer as the keys are added.
				Enumeration<String> keys = m_ProdLnByManufac.keys();
				
				while (keys.hasMoreElements()) {
					
					manu = keys.nextElement();
					m_ManuCombo.addItem(manu);
					
					if (dbImp != null
                            && manu.equals(dbImp.getManufacturer())) {
						selInd = i;
					}
					i++;
				}
				
				if (m_ManuCombo.getItemCount() > 0) {
					
					System.out.println("manu cnt "
							+ m_ManuCombo.getItemCount());
					
					// The selection is made before the listener is attached, so onManuAction does
					// not run here; the product lines are filled explicitly below.
					m_ManuCombo.setSelectedIndex(selInd);
					m_ManuCombo.addActionListener(m_ManuActionListener);
					
					// Assumes every key in the map has a non-null list, because vec is used
					// without a null check.
					Vector<String> vec =
																		m_ProdLnByManufac.get(m_ManuCombo.getSelectedItem());
					
					String prodLn;
					selInd = 0;
					
					for (int j = 0; j < vec.size(); j++) {
						
						prodLn = vec.get(j);
						m_ProdLnCombo.addItem(prodLn);
						
						if (dbImp != null
                                && prodLn.equals(dbImp.getProductLine())) {
							
							selInd = j;
						}
					}
					
					if (m_ProdLnCombo.getItemCount() > 0) {
						m_ProdLnCombo.setSelectedIndex(selInd);
					}
				}
			}
		}
		
		// dbImp is null for a plain ADD, which leaves the form empty with the same blue preset as
		// the new element.
		if (dbImp != null) {
			
			m_ModelField.setText(dbImp.getModel());
			
			m_ColorField.setBackground(dbImp.getColor());
			// The length and the display diameter are shown with two decimals. For example, 11.5
			// shows as "11.50", which checkCylinderInput parses back to 11.5.
			m_LenField.setText(m_TwoDigitFormat.format(dbImp.getLength()));
			m_DiameterField.setText(m_TwoDigitFormat.format(dbImp
					.getDisplayDiameter()));
		} else {
			
			m_ColorField.setBackground(Color.BLUE);
			m_LenField.setText("");
			m_DiameterField.setText("");
		}
	}
	
	/**
	 * Refills the product lines after the manufacturer changes. A manufacturer typed into the
	 * editable combo that is not in the map returns null, which leaves the product line list
	 * empty, so OK then reports missing values.
	 */
	private void onManuAction() {
		
		m_ProdLnCombo.removeAllItems();
		
		Vector<String> vec =
															m_ProdLnByManufac.get(m_ManuCombo.getSelectedItem());
		
		if (vec != null) {
			for (int i = 0; i < vec.size(); i++) {
				String prodLn = vec.get(i);
				m_ProdLnCombo.addItem(prodLn);
			}
		}
	}
	
	/**
	 * Builds the read-only implant layout. The descriptions and fields arrays are paired by index
	 * in createInputPanel, so an entry added to one needs a matching entry at the same position in
	 * the other. The blank description pairs with an empty JLabel spacer.
	 */
	private JPanel createRealisticImplantGUI() {

		int maxCols = 15;
		String[] descriptions =
			new String[] {
						ResImg.L_MANUFACTURER,
						ResImg.L_PRODUCT_LINE,
						ResImg.L_MODEL,
						"",	// blank line
						ResImg.L_CATALOG_DIAMETER,
						ResImg.L_CATALOG_LENGTH,
						ResImg.L_PLATFORM,
						ResImg.L_APICAL_DIAMETER,
						ResImg.L_OCCLUSAL_DIAMETER,
						ResImg.L_TOTAL_LENGTH,
						ResImg.L_COLLAR_HEIGHT,
						ResImg.L_INTRA_OSSEOUS_DIAMETER,
						ResImg.L_INTRA_OSSEOUS_LENGTH,
						ResImg.L_EXTENSION_ANGLE,
						ResImg.L_COLOR
						};
		
		m_ManufacturerField = new JTextField(maxCols + 1);
		m_ManufacturerField.setHorizontalAlignment(JTextField.LEFT);
		
		m_ProductLineField = new JTextField(maxCols + 1);
		m_ProductLineField.setHorizontalAlignment(JTextField.LEFT);

		m_ModelField = new JTextField(maxCols + 1);
		m_ModelField.setHorizontalAlignment(JTextField.LEFT);
		
		m_CatalogDiamField = new RxTextField(maxCols);

		m_CatalogLenField = new RxTextField(maxCols);

		m_PlatformDiamField = new JTextField(maxCols + 1);

		m_ApicalDiamField = new RxTextField(maxCols);
		
		m_OcclusalDiamField = new RxTextField(maxCols);
	
		m_TotalLenField = new RxTextField(maxCols);
		
		m_CollarHeightField = new RxTextField(maxCols);
		
		m_IntraOssLenField = new RxTextField(maxCols);
		
		m_IntraOssDiamField = new RxTextField(maxCols);
		
		m_ExtensionAngleField = new RxTextField(maxCols);

		m_ColorField = new RxTextField(maxCols);
		
		// create color button
		ImageIcon colorButtonIcon =
				ResImg.loadIcon("i_choose_color.png");
		
		ImageIcon colorButtonIconS =
				ResImg.loadIcon("i_choose_color_s.png");
		
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(colorButtonIcon);
		m_ColorButton.setSelectedIcon(colorButtonIconS);
		m_ColorButton.setPressedIcon(colorButtonIconS);
		m_ColorButton.setRolloverIcon(colorButtonIconS);
		m_ColorButton.setRolloverSelectedIcon(colorButtonIconS);
		
		// The button is fixed to the icon's pixel size for its minimum, preferred and maximum
		// sizes, so BoxLayout does not stretch it.
		Image theImage = colorButtonIcon.getImage();
		int width =
				 theImage.getWidth(null);
		int height =
		 theImage.getHeight(null);
		m_ColorButton
				.setMinimumSize(new Dimension(width, height));
		m_ColorButton.setPreferredSize(new Dimension(
				width,
				height));
		m_ColorButton.setMaximumSize(new Dimension(
				width,
				height));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		// add listener to button
		m_ColorButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				
				// when initially missing, create color dialog
				if (m_ColorDlg == null) {
					m_ColorDlg =
					 new ColorChooserDlg(m_DialogOwner,
					   ImplantLibElementDlg.this,
					   m_ColorButton);
				}
				
				m_ColorDlg.setVisible(true);
			}
		});
		
		JComponent [] fields =
													new JComponent[] {
													m_ManufacturerField,
													m_ProductLineField,
													m_ModelField,
													new JLabel(),	// spacer
													m_CatalogDiamField,
													m_CatalogLenField,
													m_PlatformDiamField,
													m_ApicalDiamField,
													m_OcclusalDiamField,
													m_TotalLenField,
													m_CollarHeightField,
													m_IntraOssDiamField,
													m_IntraOssLenField,
													m_ExtensionAngleField,
													m_ColorField
													};
		
		// Every JTextField in the list is made read-only, including the color field, which only
		// shows the color as its background.
		for (JComponent item : fields) {
			if (item instanceof JTextField) {
				((JTextField)item).setEditable(false);
			}
		}
		
		// build panel with input fields
		JPanel result = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel inputPanel = PanelFactory.createInputPanel(descriptions, fields, null);
		result.add(inputPanel);
		// Bottom alignment on both children lines the color button up with the last row, which is
		// the color row.
		inputPanel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		result.add(m_ColorButton);
		m_ColorButton.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		
		// assemble main layout
		Container content = getContentPane();
		result.add(Box.createVerticalGlue());
		content.add(result);
		addOkCancelPanel();
		// overwrite CANCEL button text
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();

		// give a minimal width for the dialog
		String title = getTitle();
		// Closing the window with its close box does not dispose the dialog by itself.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Graphics g = content.getGraphics();
		FontMetrics fontMetrics = g.getFontMetrics();
		java.awt.geom.Rectangle2D bounds = fontMetrics.getStringBounds(title, g);
		
		int minWidth = 300;
		// After the first pack, a content pane narrower than 300 pixels is widened to 300 while
		// keeping its minimum height. Resizing is enabled only for that change, and the second
		// pack applies the new size.
		if (minWidth > content.getWidth()) {
			// to set new minimal size, enable resizable temporarily
			setResizable(true);
			LayoutTools.setComponentSize(
					content,
					minWidth,
					content.getMinimumSize().height);
			setResizable(false);
		}
		
		pack();
		
		return result;
	}
	
	/**
	 * Create dialog that can be used as a GUI for simple implant creation.
	 */
	private JPanel createCylinderImplantGUI() {

		int maxCols = 13;
		String[] descriptions =
			new String[] {
						ResImg.L_MANUFACTURER,
						ResImg.L_PRODUCT_LINE,
						ResImg.L_MODEL,
						ResImg.L_LENGTH + " (mm)",
						ResImg.L_DIAMETER + " (mm)",
						ResImg.L_COLOR
						};
		
		m_ManuCombo = new JComboBox<String>();
		// The listener is created here but attached to m_ManuCombo only in the ADD/COPY branch of
		// setCylinderValues.
		m_ManuActionListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onManuAction();
			}
		};
		m_ProdLnCombo = new JComboBox<String>();

		m_ModelField = new RxTextField(maxCols);

		m_LenField = new RxTextField(maxCols, 5);
		
		m_DiameterField = new RxTextField(maxCols, 5);

		m_ColorField = new RxTextField(maxCols);
		
		// create color button
		ImageIcon colorButtonIcon =
				ResImg.loadIcon("i_choose_color.png");
		
		ImageIcon colorButtonIconS =
				ResImg.loadIcon("i_choose_color_s.png");
		
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(colorButtonIcon);
		m_ColorButton.setSelectedIcon(colorButtonIconS);
		m_ColorButton.setPressedIcon(colorButtonIconS);
		m_ColorButton.setRolloverIcon(colorButtonIconS);
		m_ColorButton.setRolloverSelectedIcon(colorButtonIconS);
		
		Image theImage = colorButtonIcon.getImage();
		int width =
				 theImage.getWidth(null);
		int height =
		 theImage.getHeight(null);
		m_ColorButton
				.setMinimumSize(new Dimension(width, height));
		m_ColorButton.setPreferredSize(new Dimension(
				width,
				height));
		m_ColorButton.setMaximumSize(new Dimension(
				width,
				height));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		// add listener to button
		m_ColorButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				
				// when initially missing, create color dialog
				if (m_ColorDlg == null) {
					m_ColorDlg =
					 new ColorChooserDlg(m_DialogOwner,
					   ImplantLibElementDlg.this,
					   m_ColorButton);
				}
				
				m_ColorDlg.setVisible(true);
			}
		});
		
		// place color representation together with color button
		JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorField);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorButton);

		int prefHeight = 24;
		// Both combos are given the same fixed size of 162 by 24 pixels.
		LayoutTools.setComponentSize(m_ManuCombo, 162, prefHeight);
		LayoutTools.setComponentSize(m_ProdLnCombo, 162, prefHeight);

		// Paired by index with descriptions: six labels and six widgets.
		JComponent [] fields =
										new JComponent[] {
										m_ManuCombo,
										m_ProdLnCombo,
										m_ModelField,
										m_LenField,
										m_DiameterField,
										m_ColorField
										};
		
        
		// build panel with input fields
		JPanel result = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel inputPanel = PanelFactory.createInputPanel(descriptions, fields, null);
		result.add(inputPanel);
		inputPanel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		result.add(m_ColorButton);
		m_ColorButton.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		
		// assemble main layout
		Container content = getContentPane();
		result.add(Box.createVerticalGlue());
		content.add(result);
		addOkCancelPanel();
		// overwrite CANCEL button text
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();

		// give a minimal width for the dialog
		String title = getTitle();
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Graphics g = content.getGraphics();
		FontMetrics fontMetrics = g.getFontMetrics();
		java.awt.geom.Rectangle2D bounds = fontMetrics.getStringBounds(title, g);
		
		int minWidth = 300;
		if (minWidth > content.getWidth()) {
			// to set new minimal size, enable resizable temporarily
			setResizable(true);
			LayoutTools.setComponentSize(
					content,
					minWidth,
					content.getMinimumSize().height);
			setResizable(false);
		}
		
		pack();
		
		return result;
	}
 
        /**
         * Builds the read-only abutment layout with the same button, panel and sizing steps as the
         * implant layouts. The descriptions and fields arrays again correspond by index, with the
         * connection type just before the color row.
         */
        private JPanel createRealisticAbutmentGUI() {
	int maxCols = 15;
		String[] descriptions =
			new String[] {
						ResImg.L_MANUFACTURER,
						ResImg.L_PRODUCT_LINE,
						ResImg.L_MODEL,
						"",	// blank line
						ResImg.L_PLATFORM_DIAMETER,
						ResImg.L_COLLAR_HEIGHT,
						ResImg.L_EXTENSION_HEIGHT,
						ResImg.L_EXTENSION_ANGLE,
                                                ResImg.L_CONNECTION_TYPE,
						ResImg.L_COLOR
						};
		
		m_ManufacturerField = new JTextField(maxCols + 1);
		m_ManufacturerField.setHorizontalAlignment(JTextField.LEFT);
		
		m_ProductLineField = new JTextField(maxCols + 1);
		m_ProductLineField.setHorizontalAlignment(JTextField.LEFT);

		m_ModelField = new JTextField(maxCols + 1);
		m_ModelField.setHorizontalAlignment(JTextField.LEFT);
		
		m_PlatformDiamField = new RxTextField(maxCols);

		m_ConnectionTypeField = new JTextField(maxCols + 1);
		
		m_CollarHeightField = new RxTextField(maxCols);
		
		m_ExtensionHeightField = new RxTextField(maxCols);
		
		m_ExtensionAngleField = new RxTextField(maxCols);

		m_ColorField = new RxTextField(maxCols);
		
		// create color button
		ImageIcon colorButtonIcon =
				ResImg.loadIcon("i_choose_color.png");
		
		ImageIcon colorButtonIconS =
				ResImg.loadIcon("i_choose_color_s.png");
		
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(colorButtonIcon);
		m_ColorButton.setSelectedIcon(colorButtonIconS);
		m_ColorButton.setPressedIcon(colorButtonIconS);
		m_ColorButton.setRolloverIcon(colorButtonIconS);
		m_ColorButton.setRolloverSelectedIcon(colorButtonIconS);
		
		Image theImage = colorButtonIcon.getImage();
		int width =
				 theImage.getWidth(null);
		int height =
		 theImage.getHeight(null);
		m_ColorButton
				.setMinimumSize(new Dimension(width, height));
		m_ColorButton.setPreferredSize(new Dimension(
				width,
				height));
		m_ColorButton.setMaximumSize(new Dimension(
				width,
				height));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		// add listener to button
		m_ColorButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				
				// when initially missing, create color dialog
				if (m_ColorDlg == null) {
					m_ColorDlg =
					 new ColorChooserDlg(m_DialogOwner,
					   ImplantLibElementDlg.this,
					   m_ColorButton);
				}
				
				m_ColorDlg.setVisible(true);
			}
		});
		
		JComponent [] fields =
													new JComponent[] {
													m_ManufacturerField,
													m_ProductLineField,
													m_ModelField,
													new JLabel(),	// spacer
													m_PlatformDiamField,
													m_CollarHeightField,
													m_ExtensionHeightField,
                                                                                                        m_ExtensionAngleField,
													m_ConnectionTypeField,
													m_ColorField
													};
		
		// Every JTextField in the abutment field list is made read-only, so only the color can
		// change through the chooser.
		for (JComponent item : fields) {
			if (item instanceof JTextField) {
				((JTextField)item).setEditable(false);
			}
		}
		
		// build panel with input fields
		JPanel result = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel inputPanel = PanelFactory.createInputPanel(descriptions, fields, null);
		result.add(inputPanel);
		inputPanel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		result.add(m_ColorButton);
		m_ColorButton.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		
		// assemble main layout
		Container content = getContentPane();
		result.add(Box.createVerticalGlue());
		content.add(result);
		addOkCancelPanel();
		// overwrite CANCEL button text
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();

		// give a minimal width for the dialog
		String title = getTitle();
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Graphics g = content.getGraphics();
		FontMetrics fontMetrics = g.getFontMetrics();
		java.awt.geom.Rectangle2D bounds = fontMetrics.getStringBounds(title, g);
		
		int minWidth = 300;
		if (minWidth > content.getWidth()) {
			// to set new minimal size, enable resizable temporarily
			setResizable(true);
			LayoutTools.setComponentSize(
					content,
					minWidth,
					content.getMinimumSize().height);
			setResizable(false);
		}
		
		pack();
		
		return result;
        }
	
	
	/**
	 * Create and show GUI.
	 * NOTE: should only be invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI() {


		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ImplantLibElementDlg self =
					new ImplantLibElementDlg(
					null,
					frame,
					null,
					ImplantLibElementDlg.PROPERTIES_REALISTIC);
		frame.getContentPane().add(self.createRealisticAbutmentGUI());
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Testing
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				createAndShowGUI();
			}
		});
	}



}
