/*
 * Shows a dialog for sending the pages of an IPrintImage source to a DICOM printer AE, and prints
 * them when OK is pressed. The constructor checks that a printer AE is present and then builds the
 * form in create_GUI, filling magnification, film size and the margin choice from the AE's
 * attributes. onSelectAe can swap the AE before printing. onOK reads the form back and writes film
 * size and the margin choice into the AE. For each page it may crop to the rectangle from
 * setMargins, saves a PNG copy to the temp directory and hands the page to DcmPrint.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.ui.IPrintImage;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import valroro.service.DcmPrint;
import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DicomPrintDlg extends RxDialog
{
	/**
	 * Indices follow the order of the two entries placed in m_OrientationCombo by create_GUI.
	 */
	protected static int IDX_PORTRAIT = 0;
	protected static int IDX_LANDSCAPE = 1;

	private Frame		m_Owner;	
	private CPatient		m_CPatient;
	private CUser		m_CUser;
	private IImagingProxy	m_ImagingProxy;
	
	private IPrintImage		m_ImageSource;

	/**
	 * Static, so the last value accepted in onOK carries over to later dialogs; -1.0 means not yet
	 * set, which lets create_GUI seed it from the AE attribute 103.
	 */
	private static double	m_Magnification   = -1.0;
	
	private RxTextField			m_MagnField;
	private JComboBox			m_OrientationCombo;
	private JComboBox			m_FilmSizeCombo;
	private JCheckBox			m_IncludeMargins;
	private JTextField			m_RemoteAeField;
	private CDicomAe			m_CDicomAe;
	private String				m_ClientAeTitle;
	
	/**
	 * Crop rectangle set by setMargins; while width or height stays 0, pages are printed
	 * uncropped.
	 */
	int								m_MarginLeft;
	int								m_MarginTop;
	int								m_Width;
	int								m_Height;
	
	public DicomPrintDlg(	Frame 			owner, Component origin,
							 IImagingProxy	imagingProxy,
							 CPatient		cPatient,
							 CUser			cUser,
							 IPrintImage	imageSource,
							 CDicomAe		cDicomAe,
							 String			clientAeTitle)
	{
		super(owner, ResImg.L_DICOM_PRINT, true, true);
		
		m_Owner					= owner;
		m_ImagingProxy			= imagingProxy;
		m_CPatient				= cPatient;
		m_CUser					= cUser;

		m_ImageSource			= imageSource;
		
		m_CDicomAe				= cDicomAe;
		m_ClientAeTitle			= clientAeTitle;
		
		// Without a printer AE, no GUI is built and the dialog is disposed at once, so
		// setOrientation and setFilmBoxSize would find null combos.
		if (m_CDicomAe == null || m_CDicomAe.getAe() == null)
		{
			JOptionPane.showMessageDialog( owner, 	ResImg.MSG_NO_PRINTER_AE_DEFINED, 
											ResImg.ERR_NO_PRINTER_AE_DEFINED,  JOptionPane.ERROR_MESSAGE);
			dispose();
		}
		else
		{
			create_GUI();
			
			if (origin != null)
				setLocationRelativeTo( origin );
		}
	}


	/**
	 * Expects at least four entries in the order left, top, width, height; for example {10, 20,
	 * 500, 400} makes onOK copy a 500x400 block starting at pixel (10, 20).
	 */
	public void setMargins(int[] margins)
	{
		m_MarginLeft	= margins[0];
		m_MarginTop		= margins[1];
		m_Width			= margins[2];
		m_Height		= margins[3];
	}
	

	@Override
	protected int getHelpCode()
	{
		return 432;
	}	
	
	@Override
	protected void onOK()
	{
		DicomAe ae = m_CDicomAe.getAe();
		
		String remoteAeTitle 	= ae.getAeTitle();
		String remoteHost    	= ae.getHostName();
		int    remotePort    	= ae.getPortNumber();		
				

		try
		{
			// On a parse failure, the exception is swallowed and the previous static value stays.
			// Traced: "0.3" gives -1.0, "4" gives 3.0, and "1.5" is kept.
			double value = Double.parseDouble(m_MagnField.getText());
			
			if (value < 0.5)
				value = -1.0;
			else if (value > 3.0)
				value = 3.0;
			
			m_Magnification = value;
		}
		catch(Throwable t){}


		int index = m_OrientationCombo.getSelectedIndex();
		
		String orientation;
		
		// Any other index, such as -1 when nothing is selected, falls back to the first entry.
		if (index == IDX_PORTRAIT || index == IDX_LANDSCAPE)
			orientation = (String) m_OrientationCombo.getItemAt( index );
		else
			orientation = (String) m_OrientationCombo.getItemAt( 0 );
		
		index = m_FilmSizeCombo.getSelectedIndex();
		
		// Index 0, the first entry, and -1 leave attribute 101 with its earlier film size.
		if (index > 0)
		{
			String size = (String) m_FilmSizeCombo.getSelectedItem();
			
			m_CDicomAe.replaceAttribute( 101, size );
		}
		
		m_CDicomAe.replaceAttribute( 108, m_IncludeMargins.isSelected() ? 1 : 0);

		DcmPrint 			dcmPrint;
		CDecodedImage		printImg = null;
		int					pageIdx = 0;
		BufferedImage 		origImage = null;
		
		try
		{
			int	nPages = m_ImageSource.getNumberOfPages();

			for(pageIdx = 0; pageIdx < nPages; ++pageIdx)
			{
				// Each page is sent with its own DcmPrint instance.
				dcmPrint = new DcmPrint();
			
				printImg = m_ImageSource.getPrintImage( pageIdx );
	
				if (printImg != null)
				{
					if (!m_IncludeMargins.isSelected())
					{
						// getSubimage throws if the rectangle reaches outside the image; the outer
						// catch then reports the error and keeps the dialog open.
						if (m_Width > 0 && m_Height > 0)
						{
							origImage = printImg.getImage();
						
							BufferedImage clippedImage = new BufferedImage( m_Width, m_Height, origImage.getType() );
							
							if (clippedImage != null)
							{
								clippedImage.createGraphics().drawImage(origImage.getSubimage( m_MarginLeft, m_MarginTop, m_Width, m_Height), 0, 0, null);

								// The cropped copy replaces the image inside the source's page
								// object for the duration of the print.
								printImg.setImage( clippedImage );
							
								System.out.println("DicomPrintDlg:onOK:clipping margins from image:" + m_MarginLeft + ":" + m_MarginTop + ":" + m_Width + ":" + m_Height);
							}
							else
								System.out.println("DicomPrintDlg:onOK:error creating subimage");
						}
					}
					
					try
					{
						// File names are numbered from 1, e.g. PmDicomPrint_1.png for the first
						// page. A failed write is only logged and does not stop printing.
						String pngPathname = FileTools.getTempDir() + "PmDicomPrint_" + (pageIdx + 1) + ".png";						
						
						ImageIO.write(printImg.getImage(), "png", new File(pngPathname));
					}
					catch (Exception e)
					{
						System.out.println("write failed\n" + e);
					}
				
					dcmPrint.printImage( printImg, orientation, m_Magnification, m_CDicomAe, m_ClientAeTitle);

					// Puts the uncropped image back, so the source is not left holding the cropped
					// version.
					if (origImage != null)
						printImg.setImage( origImage );
					
					// pause between the single pages
					Thread.sleep(1000);
				}
			}
		}
		catch(Throwable t)
		{
			// Reports the failure and, when an image was cropped, restores it on the page that was
			// in progress. The return skips dispose, so the user can change settings and retry.
			JOptionPane.showMessageDialog( this,	ResImg.T_DICOM_ERROR + "\n" + t,
											ResImg.T_DICOM_ERROR,  JOptionPane.ERROR_MESSAGE);
			
			//
			// hier müssen wir ber auch das veränderte Image wiederherstellen
			//
			if (origImage != null)
			{
				printImg = m_ImageSource.getPrintImage( pageIdx );
				printImg.setImage( origImage );
			}
			
			return;
		}

		dispose();
	}

	public void setOrientation(int index)
	{
		m_OrientationCombo.setSelectedIndex(index);
	}
	
	public void setFilmBoxSize(int index)
	{
		m_FilmSizeCombo.setSelectedIndex(index);
	}
	
	@Override
	protected void onCancel()
	{
		dispose();
	}
	

	/**
	 * Hier wird der Dialog zusammengebaut.
	 */
	private void create_GUI()
	{
		// The remote AE field is read-only; it only changes through the "..." button, which calls
		// onSelectAe.
		Container pane = getContentPane();
		
		AbstractAction		action;
		JButton				selectAeButton;
		JPanel				noDrawBox;
		RxTextField			clientAeField;

		action = new AbstractAction("...")
		{
            @Override
            public void actionPerformed(ActionEvent event)
            {
            	onSelectAe();
            }
		};
		
		selectAeButton = new JButton(action);

		m_RemoteAeField   = new RxTextField(16);

		noDrawBox = PanelFactory.createEmptyPanel(0);
		noDrawBox.add( m_RemoteAeField );
		noDrawBox.add(PanelFactory.createFillerX());
		noDrawBox.add( selectAeButton );
		
		clientAeField 		= new RxTextField( 	16 );
		
		pane.add( PanelFactory.createInputPanel(	new String[]{ResImg.L_DICOM_AE_TITLE,     ResResource.L_CALLING_AE_TITLE}, 
													new JComponent[]{noDrawBox, clientAeField}, null));
		pane.add( PanelFactory.createFillerY() );

		pane.add( PanelFactory.createFillerY() );

		
		DicomAe ae = m_CDicomAe.getAe();
		
		m_RemoteAeField.setText( 	ae.getAeTitle() );	

		clientAeField.setText(m_ClientAeTitle);
		
		m_RemoteAeField.setEditable( false );
		clientAeField.setEditable( false );
		clientAeField.setFocusable( false );
		
		m_MagnField 			= new RxTextField( 4, 5 );

		// The AE attribute is consulted only while the static value is still unset. If that
		// attribute is missing, the field shows -1.0.
		if (m_Magnification < 0.0)
		{
			double magn = 1.0;
				
			String value = m_CDicomAe.getStringAttrib( 103 );
			
			if (value != null)
			{
				try
				{
					magn = Double.parseDouble(value);
				}
				catch(Throwable t){ magn = 1.0; }

				// The range check here maps values below 0.5 to 0.0, while onOK maps them to -1.0.
				if (magn < 0.5)
					magn = 0.0;
				else if (magn > 3.0)
					magn = 3.0;
			
				m_Magnification = magn;
			}
		}

		m_MagnField.setText( Double.toString(m_Magnification) );

		String[]		filmOris   = { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox( filmOris );
			
		filmOris  =  DcmConstants.getFilmSizes();
		filmOris[0] = RxText.L_DEFAULT;
		
		m_FilmSizeCombo   = new JComboBox( DcmConstants.FILM_SIZES );
		m_FilmSizeCombo.setMaximumRowCount( filmOris.length + 1);
		
		String magnText = ResImg.L_DICOM_MAGNIFICATION + " (" + 0.5 + "..." + 3.0 + ", " + ResImg.L_DICOM_MAGNIFICATION_NOT_USED + ")";
		
		m_IncludeMargins = new JCheckBox();
		
		String  labels[] 		= {   magnText              		            	, 
									  ResImg.L_DICOM_FILM_ORIENTATION    		,
									  ResImg.L_DICOM_FILM_SIZE           		,
									  ResImg.L_DICOM_INCLUDE_MARGINS     		};
		
		JComponent comps[]	= {		m_MagnField,
									m_OrientationCombo,
									m_FilmSizeCombo,
									m_IncludeMargins   		};

		// Attribute 101 holds the film size string that onOK writes back, and is used here to
		// preselect it.
		String filmSize = m_CDicomAe.getStringAttrib( 101 );
		
		if (filmSize != null)
			m_FilmSizeCombo.setSelectedItem(filmSize);

		// Attribute 108 holds the margin choice that onOK stores as 1 or 0.
		m_IncludeMargins.setSelected( m_CDicomAe.getIntAttrib( 108 ) == 1 );
		
		pane.add( PanelFactory.createInputPanel( labels, comps, null) );
				
		pane.add( PanelFactory.createFillerY() );
		
		// Preselects the orientation from the first page: wider than tall gives landscape, and
		// square or taller gives portrait. The source must have a page at index 0.
		if (m_ImageSource.getPrintImage( 0 ).getWidth() > m_ImageSource.getPrintImage( 0 ).getHeight())
			m_OrientationCombo.setSelectedIndex(IDX_LANDSCAPE);
		else
			m_OrientationCombo.setSelectedIndex(IDX_PORTRAIT);

		addOkCancelPanel();
		
		pack();

		setLocationRelativeTo( m_Owner );
	}

	public void onSelectAe()
	{
		int retval;
		
		DicomAeSelectionDlg		dlg;
		DicomAe					ae;
		CDicomAe				cDicomAe;
		
		dlg = new DicomAeSelectionDlg( 	m_Owner, 		this, 
										ResImg.L_SELECT_PRINTER_AE,  
										m_ImagingProxy, 
										null, m_CDicomAe);

		dlg.setVisible( true );
		
		retval = dlg.getReturnValue();

		// The current AE is replaced only on OK with a non-null selection, so the next onOK prints
		// to the new AE.
		if (retval == JOptionPane.OK_OPTION)
		{
			cDicomAe = dlg.getSelectedAe();

			if (cDicomAe != null)
			{
				m_CDicomAe = cDicomAe;
				
				ae = m_CDicomAe.getAe();
				
				m_RemoteAeField.setText( ae.getAeTitle() );
			}
		}
	
	}
}
