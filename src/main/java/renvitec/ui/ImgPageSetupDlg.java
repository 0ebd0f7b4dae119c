/*
 * Edits the page layout used for image printing: margins, orientation, page or DICOM film size,
 * custom page width and height, header and footer visibility, editability and height, and a
 * background colour. It also uploads replacement logo images. The caller sets the public fields
 * and then calls showDialog, which builds the controls from those fields; onOK copies the controls
 * back into the fields. The header, footer, reset and colour controls write through at once, both
 * to the fields and to the owning print editor. The page-size combo and the custom size fields
 * keep each other in step, and logo uploads take effect at once whether the dialog ends with OK or
 * Cancel.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.printing.RomexisHeader;
import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;

import valroro.types.DcmConstants;

import solmetra.typesg.Device;

/**
 * The controls are created only inside createGUI, so the control fields stay null until showDialog
 * runs, and onOK and the listeners depend on that call having happened first.
 */
final public class ImgPageSetupDlg extends RxDialog
{
 	/**
 	 * These are indices into the non-DICOM size combo, and the same index selects a row of
 	 * PAGE_WIDTHS and PAGE_HEIGHTS and is stored as m_PageSize. The label order in createGUI must
 	 * therefore match them. CUSTOM (0) is also the fallback that checkSize selects in DICOM mode.
 	 */
 	static public final int PAGE_SIZE_CUSTOM 	= 0;
 	static public final int PAGE_SIZE_A3 		= 1;
 	static public final int PAGE_SIZE_A4 		= 2;
 	static public final int PAGE_SIZE_A5 		= 3;
 	static public final int PAGE_SIZE_B4_JIS	= 4;
 	static public final int PAGE_SIZE_LEGAL 	= 5;
 	static public final int PAGE_SIZE_LETTER	= 6;
 	static public final int PAGE_SIZE_EXECUTIVE	= 7;
 	
 	// page dimensions in millimetres, indexed by PAGE_SIZE_*
 	static public final double PAGE_WIDTHS[] =
 	{
 		0.0,
 		297.0,
 		210.0,
 		148.0,
 		257.0,
 		215.9,
 		215.9,
 		184.1
 	};
 	
 	/**
 	 * Parallel to PAGE_WIDTHS: row i is the height of the same preset. For example, index 2 (A4)
 	 * gives 210 x 297, and orientation is kept separately in m_Orientation.
 	 */
 	static public final double PAGE_HEIGHTS[] =
 	{
 		0.0,
 		420.0,
 		297.0,
 		210.0,
 		364.0,
 		355.6,
 		279.4,
 		266.7
 	};
 	
 	/**
 	 * The header and footer check boxes and reset buttons change this editor's header1..3 and
 	 * footer1..3 parts directly. The reset buttons also read their restored heights from it.
 	 */
 	ImgPrintEditor m_IPE;		// owner

	private Frame					m_Owner;
    private JTextField             m_ScaleFactorField;
    private RxTextField			   m_MarginLeftField;
    private RxTextField			   m_MarginRightField;
    private RxTextField			   m_MarginTopField;
    private RxTextField			   m_MarginBottomField;
    private JComboBox	           m_OrientationCombo;
    private JComboBox	           m_FilmSizeCombo;
    private JCheckBox              m_ShowSysPrintDlgCB;
    private JCheckBox	           m_FitToPageCB;
    private JCheckBox	           m_ShowHeaderCB;
    private JCheckBox	           m_ShowFooterCB;
    private JCheckBox	           m_EditableHeaderCB;
    private JCheckBox	           m_EditableFooterCB;
    private RxTextField			   m_HeaderHeightTF;
    private RxTextField			   m_FooterHeightTF;
    private RxTextField			   m_CustomPageWTF;
    private RxTextField			   m_CustomPageHTF;
    private RxTextField			   m_MagnificationTF;
    /**
     * The public fields are both input and result. createGUI loads them into the controls and onOK
     * reads them back. After Cancel they keep their earlier values, except the show and editable
     * flags, the background and the reset heights, which listeners update immediately.
     */
    public  boolean		           m_EditableHeader;
	public  boolean		           m_EditableFooter;
	public  boolean		           m_ShowHeader;
	public  boolean		           m_ShowFooter;
	public  double		           m_HeaderHeight;
	public  double		           m_FooterHeight;
	public  double		           m_MarginLeft;
	public  double		           m_MarginRight;
	public  double		           m_MarginTop;
	public  double		           m_MarginBottom;
	/**
	 * Index into the orientation combo: 0 is portrait and 1 is landscape, following the label
	 * order in createGUI.
	 */
	public  int				       m_Orientation;
	/**
	 * Combo index. In DICOM mode the combo action uses the same index into
	 * DcmConstants.FILM_SIZES.
	 */
	public  int				       m_PageSize;
	public  Color		           m_Background;
	/**
	 * Custom page size in millimetres. DICOM film sizes are converted from centimetres by
	 * multiplying by 10 so they can be compared with these values.
	 */
	public  double				   m_CustomWidth;
	public  double				   m_CustomHeight;
	public  double				   m_Magnification;
	public  String			       m_HeaderFont;
	public  float			       m_HeaderFontSize;
	public  String			       m_FooterFont;
	public  float			       m_FooterFontSize;
	public  int[]			       m_HeaderFieldsLeft;
	public  int[] 			       m_HeaderFieldsCenter;
	public  int[]			       m_HeaderFieldsRight;
	public  int[]			       m_FooterFieldsLeft;
	public  int[]			       m_FooterFieldsCenter;
	public  int[]			       m_FooterFieldsRight;
	private Device                 m_ClientWS;
	private CLocalSettings         m_CLocalSettings;
    private IBaseProxy             m_BaseProxy;
	private Component     	       m_Source;
	/**
	 * Chooses between the DcmConstants film list and the PAGE_* tables for the size combo, the
	 * size matching and the default background.
	 */
	private boolean		           m_DICOMMode;
	/**
	 * Kept in a field so that checkSize can detach it while it changes the combo selection
	 * programmatically.
	 */
	private AbstractAction		   m_PageComboAction;

	/**
	 * Only stores references and picks the default background, black for DICOM and white
	 * otherwise. Values the caller assigns to the public fields afterwards are the ones the dialog
	 * shows.
	 */
	public ImgPageSetupDlg(Frame owner,ImgPrintEditor ipe,Device device,IBaseProxy baseProxy,CLocalSettings cLocalSettings,boolean dicomPrint)
	{
		super(owner,ResImg.L_PAGE_SETUP,true,true);
		m_Owner = owner;
		m_IPE = ipe;
		m_ClientWS    = device;
		m_BaseProxy   = baseProxy;
		m_CLocalSettings= cLocalSettings;
		m_DICOMMode	 = dicomPrint;
		if (m_DICOMMode)
			m_Background  = Color.BLACK;
		else
			m_Background  = Color.WHITE;
	}

	/**
	 * Centres on m_Source when it is set, otherwise on the owner frame.
	 */
	public void showDialog()
	{
		createGUI();
        if (m_Source != null)
	        setLocationRelativeTo(m_Source);
        else
	        setLocationRelativeTo(m_Owner);
		setVisible(true);
	}

	/**
	 * Only disposes. Changes already written through by the check box, reset and colour listeners
	 * are not reverted.
	 */
	@Override
    public void onCancel()
	{
		dispose();
	}
	
	@Override
    protected int getHelpCode()
	{
		return 431;
	}

	/**
	 * Copies the controls into the public fields, then disposes.
	 */
	@Override
    public void onOK()
	{
        m_ShowHeader = m_ShowHeaderCB.isSelected();
        m_ShowFooter = m_ShowFooterCB.isSelected();
        // getDoubleValue can return null for a field that does not parse, and unboxing that null
        // into a double throws. The first such field ends the block, so it and every later field
        // in this list keep their old values. For example, an empty footer height keeps the header
        // height but skips the margins and custom size.
        try
        {
        	m_HeaderHeight = m_HeaderHeightTF.getDoubleValue();
        	m_FooterHeight = m_FooterHeightTF.getDoubleValue();
        	m_MarginLeft   = m_MarginLeftField.getDoubleValue();
        	m_MarginRight  = m_MarginRightField.getDoubleValue();
        	m_MarginTop    = m_MarginTopField.getDoubleValue();
        	m_MarginBottom = m_MarginBottomField.getDoubleValue();
        	m_CustomHeight = m_CustomPageHTF.getDoubleValue();
        	m_CustomWidth  = m_CustomPageWTF.getDoubleValue();
        	if (m_MagnificationTF != null)
        		m_Magnification = m_MagnificationTF.getDoubleValue();
        }
        catch(NumberFormatException e)
        {
        }
        catch(NullPointerException e)
        {
        }
    	// Read outside the try, so page size and orientation are stored even when a numeric field
    	// failed.
    	m_PageSize = m_FilmSizeCombo.getSelectedIndex();
    	m_Orientation = m_OrientationCombo.getSelectedIndex();
		dispose();
	}

    /**
     * Builds every control, loads the public field values into them, and then attaches the
     * listeners. Each call creates a fresh set of components.
     */
    private void createGUI()
    {
        Container cp = getContentPane();

        m_MarginLeftField = new RxTextField(4,5);
        m_MarginRightField = new RxTextField(4,5);
        m_MarginTopField = new RxTextField(4,5);
        m_MarginBottomField = new RxTextField(4,5);
        m_HeaderHeightTF = new RxTextField(4,5);
        m_FooterHeightTF = new RxTextField(4,5);
        m_CustomPageWTF = new RxTextField(4,5);
        m_CustomPageHTF = new RxTextField(4,5);
        m_MagnificationTF = new RxTextField(4,5);

        m_MarginLeftField.setMaxLength(8);
        m_MarginRightField.setMaxLength(8);
        m_MarginTopField.setMaxLength(8);
        m_MarginBottomField.setMaxLength(8);
        m_HeaderHeightTF.setMaxLength(8);
        m_FooterHeightTF.setMaxLength(8);
        m_CustomPageWTF.setMaxLength(8);
        m_CustomPageHTF.setMaxLength(8);

        // The label order fixes the meaning of m_Orientation: 0 is portrait and 1 is landscape.
        String[] oJAs = { ResImg.L_PRINT_PAGE_SETUP_PORTRAIT,ResImg.L_PRINT_PAGE_SETUP_LANDSCAPE };
        m_OrientationCombo = new JComboBox(oJAs);
        if (m_DICOMMode)
		{
	        m_FilmSizeCombo = new JComboBox(DcmConstants.getFilmSizes());
	        // An out-of-range m_PageSize leaves the combo on its default first entry. This
	        // selection happens before m_PageComboAction is attached, so it does not overwrite the
	        // custom size fields.
	        if (m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
	        	m_FilmSizeCombo.setSelectedIndex(m_PageSize);
		}
		else
		{
			// The order must match PAGE_SIZE_* and the page tables, because the selected index is
			// used directly as a table row.
			LinkedList<String> sizes = new LinkedList<String>();

			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_CUSTOM);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A3);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A4);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A5);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_B4);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LEGAL);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LETTER);
			sizes.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE);

	        m_FilmSizeCombo = new JComboBox(sizes.toArray());
	        
	        if (m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
	        	m_FilmSizeCombo.setSelectedIndex(m_PageSize);
		}

	   	// selects the page size matching the typed custom dimensions, or custom if none matches
	   	final DocumentListener customAction = new DocumentListener()
	   	{
	   		@Override
			public void changedUpdate(DocumentEvent e)
	   		{
	   			checkSize();
	   		}
	   		@Override
			public void insertUpdate(DocumentEvent e)
	   		{
	   			checkSize();
	   		}
	   		@Override
			public void removeUpdate(DocumentEvent e)
	   		{
	   			checkSize();
	   		}

	   		// Called on every edit of either custom field, so typing 210 checks 2, 21 and 210 in
	   		// turn.
	   		private void checkSize()
	   		{
	           	// A null value means the text does not parse, for example while the field is
	           	// empty. The method beeps and leaves the combo as it is.
	           	Double  width = m_CustomPageWTF.getDoubleValue();
	           	Double  height = m_CustomPageHTF.getDoubleValue();

	           	if (width == null ||
	           		height == null)
	           	{
					Toolkit.getDefaultToolkit().beep();
	           		return;
	           	}
				if (m_DICOMMode)
				{
		           	// Skips index 0, which is the entry the fallback below selects when no film
		           	// size matches.
		           	for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++)
		           	{
		           		// Film sizes are given in centimetres and are multiplied by 10 to compare
		           		// with the millimetre fields. The match must be exact.
		           		if (width == DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i])*10.0 && 
		           			height == DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i])*10.0)
		           		{
		           			if (m_FilmSizeCombo.getSelectedIndex() != i)
		           			{
			           			// Detaching the combo action stops it from writing back into the
			           			// field that is being edited, since this code runs inside a
			           			// document notification.
			           			m_FilmSizeCombo.removeActionListener(m_PageComboAction);
				           		m_FilmSizeCombo.setSelectedIndex(i);
			           			m_FilmSizeCombo.addActionListener(m_PageComboAction);
		           			}
		           			return;
		           		}
		           	}
				}
				else
				{
		           	// A match needs both values to be equal in this orientation. For example, 210
		           	// x 297 selects A4 (index 2), while the landscape 297 x 210 matches no row and
		           	// falls through to custom.
		           	for (int i = 1; i < PAGE_WIDTHS.length; i++)
		           	{
		           		if (width == PAGE_WIDTHS[i] &&
		           			height == PAGE_HEIGHTS[i])
		           		{
		           			if (m_FilmSizeCombo.getSelectedIndex() != i)
		           			{
			           			m_FilmSizeCombo.removeActionListener(m_PageComboAction);
				           		m_FilmSizeCombo.setSelectedIndex(i);
			           			m_FilmSizeCombo.addActionListener(m_PageComboAction);
		           			}
		           			return;
		           		}
		           	}
				}
	           	// Reached when no preset matched, and the combo is switched to custom only if it
	           	// is not already there.
	           	if (m_FilmSizeCombo.getSelectedIndex() != PAGE_SIZE_CUSTOM)
	           	{
	           		m_FilmSizeCombo.removeActionListener(m_PageComboAction);
		        	m_FilmSizeCombo.setSelectedIndex(PAGE_SIZE_CUSTOM);
	           		m_FilmSizeCombo.addActionListener(m_PageComboAction);
	           	}
	   		}
	   	};

	   	// Fills the custom size fields from the chosen preset. Choosing index 0 (custom) leaves
	   	// the fields untouched.
	   	m_PageComboAction = new AbstractAction()
	   	{
	   		@Override
			public void actionPerformed(ActionEvent ae)
	   		{
				if (m_FilmSizeCombo.getSelectedIndex() > 0)
				{
					// The document listeners are detached while writing. Otherwise the
					// intermediate state would be checked: changing from A4 to A3 writes width 297
					// while the height is still 297, which matches nothing, and checkSize would
					// switch the combo to custom.
					m_CustomPageWTF.getDocument().removeDocumentListener(customAction);
					m_CustomPageHTF.getDocument().removeDocumentListener(customAction);

					if (m_DICOMMode)
					{
			           	// This assumes the combo list from getFilmSizes is in the same order as
			           	// FILM_SIZES, because the same index is used for both.
			           	double width = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10.0;
			           	double height = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10.0;
			           	// Each field is rewritten only when its value differs, so a field already
			           	// holding the preset size is left as it is. An empty field is rewritten
			           	// as well.
			           	if (m_CustomPageWTF.getDoubleValue() == null || m_CustomPageWTF.getDoubleValue().doubleValue() != width)
			           		m_CustomPageWTF.setDoubleValue(width);
			           	if (m_CustomPageHTF.getDoubleValue() == null || m_CustomPageHTF.getDoubleValue().doubleValue() != height)
			           		m_CustomPageHTF.setDoubleValue(height);
					}
					else
					{
			           	// Direct table lookup by combo index, which relies on the label order set
			           	// up in createGUI.
			           	double width = PAGE_WIDTHS[m_FilmSizeCombo.getSelectedIndex()];
			           	double height = PAGE_HEIGHTS[m_FilmSizeCombo.getSelectedIndex()];
			           	if (m_CustomPageWTF.getDoubleValue() == null || m_CustomPageWTF.getDoubleValue().doubleValue() != width)
			           		m_CustomPageWTF.setDoubleValue(width);
			           	if (m_CustomPageHTF.getDoubleValue() == null || m_CustomPageHTF.getDoubleValue().doubleValue() != height)
			           		m_CustomPageHTF.setDoubleValue(height);
					}

					// Reattached only after both fields hold the preset, so the next user edit is
					// checked again.
					m_CustomPageWTF.getDocument().addDocumentListener(customAction);
					m_CustomPageHTF.getDocument().addDocumentListener(customAction);
				}
	   		}
	   	};

	   	// Attached only after the initial selection was made, so opening the dialog does not
	   	// overwrite the loaded custom size.
	   	m_FilmSizeCombo.addActionListener(m_PageComboAction);

        m_ShowHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
        m_ShowHeaderCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_HEADER);
        // The check boxes start from the public fields. Later clicks update those fields through
        // the listeners attached at the end of createGUI.
        m_ShowHeaderCB.setSelected(m_ShowHeader);

        m_ShowFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
        m_ShowFooterCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_FOOTER);
        m_ShowFooterCB.setSelected(m_ShowFooter);

        m_EditableHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
        m_EditableHeaderCB.setSelected(m_EditableHeader);

        m_EditableFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
        m_EditableFooterCB.setSelected(m_EditableFooter);

        JPanel headerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        final JButton resetHeader = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
        resetHeader.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_HEADER);
        headerPanel.add(m_ShowHeaderCB);
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.add(m_EditableHeaderCB);
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
        headerPanel.add(m_HeaderHeightTF);
        headerPanel.add(Box.createHorizontalGlue());
        headerPanel.add(resetHeader);

        JPanel footerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        final JButton resetFooter = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
        resetFooter.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_FOOTER);
        footerPanel.add(m_ShowFooterCB);
        footerPanel.add(Box.createHorizontalGlue());
        footerPanel.add(m_EditableFooterCB);
        footerPanel.add(Box.createHorizontalGlue());
        footerPanel.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
        footerPanel.add(m_FooterHeightTF);
        footerPanel.add(Box.createHorizontalGlue());
        footerPanel.add(resetFooter);

        // Labels and components are passed as parallel arrays, so the order top, bottom, left,
        // right must stay the same in both.
        JPanel marginPanel = PanelFactory.createInputPanel(new String[] { ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN,ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN,ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN,ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN },
        													 new JComponent[]{ m_MarginTopField,m_MarginBottomField,m_MarginLeftField,m_MarginRightField }, null);

        JPanel sizePanel = null;
        JPanel scalePanel = null;
        sizePanel = PanelFactory.createInputPanel(new String[] { ResImg.L_PRINT_PAGE_SETUP_ORIENTATION,ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE,ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH,ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT },
                                                  new JComponent[] { m_OrientationCombo,m_FilmSizeCombo,m_CustomPageWTF,m_CustomPageHTF }, null);

        marginPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_MARGINS));
        sizePanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE));
        headerPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_HEADER));
        footerPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_FOOTER));

        JPanel settingsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        settingsPanel.add(marginPanel);
        settingsPanel.add(sizePanel);

		// Logo upload rows. Each row has a read-only-style name field, a label and a browse button
		// that uploads immediately.
		JPanel updatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			JTextField tf1 = new JTextField(20);
			JTextField tf2 = new JTextField(20);
			JTextField tf3 = new JTextField(20);
			JLabel label1 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_1);
			JLabel label2 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_2);
			JLabel label3 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_3);
			AbstractAction importAction1 = new AbstractAction(ResAdmin.L_BROWSE)
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					File f = selectFile("",ResAdmin.L_SEL_CLIENT_LOGO);
					if (f != null)
					{
						tf1.setText(f.getName());
						// The chosen file name is shown even if the upload fails. The cached image
						// is refreshed only when updateSysFile returns null, which means success.
						String err = updateSysFile(f,"logo.png");
						if (err == null)
						{
							// Clears the shared static cached logo and then calls its getter, so
							// later header drawing uses the getter's result after the upload.
							RomexisHeader.m_ClientLogo = null;
							RomexisHeader.getClientLogo();
						}
					}
				}
			};

			JButton button1 = new JButton(importAction1);

			AbstractAction importAction2 = new AbstractAction(ResAdmin.L_BROWSE)
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					File f = selectFile("",ResAdmin.L_SEL_ROMEXIS_LOGO);
					if (f != null)
					{
						tf2.setText(f.getName());
						String err = updateSysFile(f,"pm.png");
						if (err == null)
						{
							RomexisHeader.m_RomexisLogo = null;
							RomexisHeader.getRomexisLogo();
						}
					}
				}
			};

			JButton button2 = new JButton(importAction2);

			AbstractAction importAction3 = new AbstractAction(ResAdmin.L_BROWSE)
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					File f = selectFile("",ResAdmin.L_SEL_FOOTER_LOGO);
					if (f != null)
					{
						tf3.setText(f.getName());
						String err = updateSysFile(f,"footer.png");
						if (err == null)
						{
							RomexisHeader.m_Footer = null;
							RomexisHeader.getFooter();
						}
					}
				}
			};

			JButton button3 = new JButton(importAction3);

			JPanel pFile1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			pFile1.add(label1);
			pFile1.add(tf1);
			pFile1.add(Box.createHorizontalGlue());
			pFile1.add(button1);

			JPanel pFile2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			pFile2.add(label2);
			pFile2.add(tf2);
			pFile2.add(Box.createHorizontalGlue());
			pFile2.add(button2);

			JPanel pFile3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			pFile3.add(label3);
			pFile3.add(tf3);
			pFile3.add(Box.createHorizontalGlue());
			pFile3.add(button3);

			updatePanel.add(pFile1);
			updatePanel.add(pFile2);
			updatePanel.add(pFile3);

		cp.add(updatePanel);
		updatePanel.setBorder(BorderFactory.createTitledBorder(ResAdmin.L_UPDATING));

        // The left side holds the background swatch and the right side stacks the header and
        // footer panels.
        JPanel tables = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel left = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        right.add(headerPanel);
        right.add(footerPanel);
        tables.add(left);
        tables.add(right);
        final JPanel backgroundPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        backgroundPanel.setOpaque(false);
        final JPanel bgcolor = new JPanel();
        bgcolor.setPreferredSize(new Dimension(40,40));
        bgcolor.setMaximumSize(new Dimension(40,40));
        bgcolor.setBackground(m_Background);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
        backgroundPanel.add(bgcolor);
        bgcolor.addMouseListener(new MouseAdapter()
		{
			@Override
            public void mousePressed(MouseEvent me)
			{
		        // The colour chosen in the pop-up chooser goes straight into m_Background and the
		        // swatch, without waiting for OK.
		        QuickColorChooser qcc = new QuickColorChooser(ImgPageSetupDlg.this,bgcolor,m_Background,true);
		        Color c = qcc.getColor();
				m_Background = c;
				bgcolor.setBackground(c);
			}
		});

        backgroundPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT));
        
        left.add(backgroundPanel);
        
        cp.add(tables);
        cp.add(settingsPanel);
       	addOkCancelPanel();
        pack();

        // Values are loaded before the document listeners are attached, so loading m_CustomWidth
        // and m_CustomHeight does not reselect the combo. A stored custom size that differs from
        // the stored preset therefore keeps both as they are.
        m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
        m_FooterHeightTF.setDoubleValue(m_FooterHeight);
     	m_CustomPageWTF.setDoubleValue(m_CustomWidth);
     	m_CustomPageHTF.setDoubleValue(m_CustomHeight);
     	m_MagnificationTF.setDoubleValue(m_Magnification);
     	m_MarginTopField.setDoubleValue(m_MarginTop);
     	m_MarginBottomField.setDoubleValue(m_MarginBottom);
     	m_MarginLeftField.setDoubleValue(m_MarginLeft);
     	m_MarginRightField.setDoubleValue(m_MarginRight);
        m_OrientationCombo.setSelectedIndex(m_Orientation);
        m_CustomPageWTF.getDocument().addDocumentListener(customAction);
        m_CustomPageHTF.getDocument().addDocumentListener(customAction);

        // Showing or hiding the header takes effect at once. It enables or disables the related
        // controls, sets visibility on all three header parts of the editor and repaints it, all
        // before OK.
        m_ShowHeaderCB.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		if (m_ShowHeaderCB.isSelected())
        		{
					m_EditableHeaderCB.setEnabled(true);
					m_HeaderHeightTF.setEnabled(true);
					resetHeader.setEnabled(true);
					m_IPE.header1.m_Visible = true;
					m_IPE.header2.m_Visible = true;
					m_IPE.header3.m_Visible = true;
					m_ShowHeader = true;
        		}
        		else
        		{
					m_EditableHeaderCB.setEnabled(false);
					m_HeaderHeightTF.setEnabled(false);
					resetHeader.setEnabled(false);
					m_IPE.header1.m_Visible = false;
					m_IPE.header2.m_Visible = false;
					m_IPE.header3.m_Visible = false;
					m_ShowHeader = false;
        		}
        		m_IPE.repaint();
        	}
        });

        // Same write-through as the header listener, applied to the three footer parts.
        m_ShowFooterCB.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		if (m_ShowFooterCB.isSelected())
        		{
        			m_EditableFooterCB.setEnabled(true);
        			m_FooterHeightTF.setEnabled(true);
					resetFooter.setEnabled(true);
        			m_IPE.footer1.m_Visible = true;
        			m_IPE.footer2.m_Visible = true;
        			m_IPE.footer3.m_Visible = true;
        			m_ShowFooter = true;
        		}
        		else
        		{
        			m_EditableFooterCB.setEnabled(false);
        			m_FooterHeightTF.setEnabled(false);
					resetFooter.setEnabled(false);
        			m_IPE.footer1.m_Visible = false;
        			m_IPE.footer2.m_Visible = false;
        			m_IPE.footer3.m_Visible = false;
        			m_ShowFooter = false;
        		}
        		m_IPE.repaint();
        	}
        });

        // Sets editability on all three header parts and on m_EditableHeader. Unlike the
        // visibility toggles, it does not repaint the editor.
        m_EditableHeaderCB.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		if (m_EditableHeaderCB.isSelected())
        		{
        			m_IPE.header1.m_Editable = true;
        			m_IPE.header2.m_Editable = true;
        			m_IPE.header3.m_Editable = true;
        			m_EditableHeader = true;
        		}
        		else
        		{
        			m_IPE.header1.m_Editable = false;
        			m_IPE.header2.m_Editable = false;
        			m_IPE.header3.m_Editable = false;
        			m_EditableHeader = false;
        		}
        	}
        });

        m_EditableFooterCB.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		if (m_EditableFooterCB.isSelected())
        		{
        			m_IPE.footer1.m_Editable = true;
        			m_IPE.footer2.m_Editable = true;
        			m_IPE.footer3.m_Editable = true;
        			m_EditableFooter = true;
        		}
        		else
        		{
        			m_IPE.footer1.m_Editable = false;
        			m_IPE.footer2.m_Editable = false;
        			m_IPE.footer3.m_Editable = false;
        			m_EditableFooter = false;
        		}
        	}
        });
        
        // Lets the editor reset its header, then takes the editor's resulting header height into
        // both the field and m_HeaderHeight so that onOK keeps it.
        resetHeader.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent e)
        	{
        		m_EditableHeaderCB.setSelected(false);
        		m_IPE.resetHeader();
        		m_IPE.repaint();
        		m_HeaderHeight = m_IPE.m_HeaderHeight;
        		m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
        	}
        });

        resetFooter.addActionListener(new ActionListener()
        {
        	@Override
            public void actionPerformed(ActionEvent e)
        	{
        		m_EditableFooterCB.setSelected(false);
        		m_IPE.resetFooter();
        		m_IPE.repaint();
        		// Mirrors the header reset: the footer height after the editor's reset becomes the
        		// new field and field-backed value.
        		m_FooterHeight = m_IPE.m_FooterHeight;
        		m_FooterHeightTF.setDoubleValue(m_FooterHeight);
        	}
        });
    }

    /**
     * Offers png files, returns the first selected file, or null when the chooser returns nothing
     * or an empty array.
     */
    private File selectFile(String title,String titleDlg)
    {
		RxFileFilter filter = new RxFileFilter(new String [] { "png" });
		File[] files = UITools.openFileChooser(m_Owner,filter,importDir,titleDlg,RxText.L_SELECT,
											   false,true,true,false,true,false,JFileChooser.FILES_AND_DIRECTORIES);
		if (files != null && files.length > 0)
		{
			// Remembers the parent folder of the chosen file and passes it back to the chooser on
			// the next browse.
			importDir = files[0].getParentFile();
			return files[0];
		}
		return null;
    }

    /**
     * Shared by all three browse actions and null until a file has been chosen once in this
     * dialog.
     */
    File importDir = null;

	/**
	 * Returns null on success, or an error text after logging it and showing an error box. The
	 * callers use the null result to decide whether to refresh the cached images.
	 */
	private String updateSysFile(File f,String fileName)
	{
		String 	err = null;
		try
		{
			// Reads the whole file into memory and saves it through the base proxy under the given
			// fixed name, replacing what is stored under that name.
			byte[]  fData = FileTools.readAsBytes(f);
			m_BaseProxy.saveSysFile(fileName,fData);
			JOptionPane.showMessageDialog(this,"",ResAdmin.L_LOGO_UPDATED,JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			// Any exception from reading or saving ends up here, including failures from the
			// proxy.
			err = "ImgPageSetupDlg:Unable to update " + fileName + ":" + e;
			System.out.println(err);
			JOptionPane.showMessageDialog(this,"",ResAdmin.E_LOGO_UPDATE,JOptionPane.ERROR_MESSAGE);
		}
		return err;
	}
}
