package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

//--------------------------------------------------------------------------------------------------------------------------- C l a s s
public class SurfaceScanPropertiesDlg extends RxDialog {
  //------------------------------------------------------------------------------------------------------- f i e l d
  private DateComboBox     m_ExpDateCombo;
  private RxTextField      m_SerialNumberField;
  private RxTextField      m_ExpTimeField;
  private RxTextField      m_ExpQualityField;
	private RxTextField      m_CommentsField;
	private JCheckBox				 m_DicomStorageCheckBox;
  private IImagingProxy    m_ImagingProxy;
	private final CImage		 m_CImage;
  private final ImageInfo  m_ImageInfo;
  private CImage           m_TmpImage;
  
  //------------------------------------------------------------------------------------------------------ c o n s t r u c t o r
  public SurfaceScanPropertiesDlg(Frame parentFrame, Component pointTo, IImagingProxy imagingProxy, CImage ci) {
    super(parentFrame, ResImg3D.L_IMAGE_PROPERTIES, false, false, true);
    m_ImagingProxy = imagingProxy;
    m_CImage = ci;
    // The copy is marked clean after it is made, so the dialog's copy starts with no
    // pending changes.
    m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
    m_ImageInfo.setClean();
    create_GUI();
    if (pointTo != null) setLocationRelativeTo(pointTo);
  } // C o n s t r u c t o r

  //------------------------------------------------------------------------------------------------------------- c r e a t e _ G U I
  protected void create_GUI() {
    getContentPane();
        
    // galvena parskate
    JPanel mainOutPan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    mainOutPan.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
    mainOutPan.setOpaque(false);
    
    //------
    // expozicijas datuma panelis - kopejai informacijai
    JPanel fileInfoPan = createFileInfoPanel();
    mainOutPan.add(Box.createVerticalStrut(8));
    mainOutPan.add(fileInfoPan);
    mainOutPan.add(Box.createVerticalStrut(8));
    fileInfoPan.setOpaque(false);
    
    JPanel xrayParamsPan = createSurfaceScanParamsPanel();
    mainOutPan.add(Box.createVerticalStrut(8));
    mainOutPan.add(xrayParamsPan);
    mainOutPan.add(Box.createVerticalStrut(8));
    xrayParamsPan.setOpaque(false);
    
    // The argument is not read. The method only fills in the serial number.
    setSurfaceScanParams((short)0);
      
    // cementu panelis
    m_CommentsField = new RxTextField(30);
    m_CommentsField.setMaxLength(260);
    m_CommentsField.setBackground(Color.DARK_GRAY);
    m_CommentsField.setForeground(Color.WHITE);
    PanelFactory.createRoundShadedBorder(m_CommentsField);
    JPanel CommentsPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    CommentsPan.setOpaque(false);
    CommentsPan.add(m_CommentsField);
    PanelFactory.setTitleBorder(CommentsPan, ResImg3D.L_COMMENTS);
    mainOutPan.add(Box.createVerticalStrut(8));
    mainOutPan.add(CommentsPan);
    
	LinkedList imageOps = m_CImage.getImageOps();
    LinkedList attribsClone = m_CImage.cloneAttributes();
    LinkedList implants = m_CImage.getImplants();
    // A working copy built from the copied info and the cloned attributes, so edits in the dialog
    // leave m_CImage untouched until OK is pressed. onOK reads attribute 102 back from this copy.
    m_TmpImage = new CImage(m_ImageInfo, null, attribsClone, null, null, null, imageOps, implants);
    m_OutermostPanel.add(mainOutPan);

    // mygtuku panelis
    JPanel buttonsPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    buttonsPan.setOpaque(false);
    JButton OkButton = new JButton(ResBase.L_OK);
    OkButton.setOpaque(false);
    PanelFactory.createRoundShadedBorder(OkButton);
    JButton CancelButton = new JButton(ResBase.L_CANCEL);
    CancelButton.setOpaque(false);
    PanelFactory.createRoundShadedBorder(CancelButton);
    
    OkButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
    CancelButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
    	
    buttonsPan.add(Box.createHorizontalGlue());
    buttonsPan.add(OkButton);
    buttonsPan.add(Box.createHorizontalStrut(4));
    buttonsPan.add(CancelButton);

    // mygtuku panela novietojums un darbibu pievienosana
    mainOutPan.add(Box.createVerticalStrut(8));
    mainOutPan.add(buttonsPan);
        
    // cancel poga
    CancelButton.addActionListener(new ActionListener () {
      public void actionPerformed (ActionEvent e ) {onCancel();}
    } );
    
    OkButton.addActionListener( new ActionListener () {
      public void actionPerformed ( ActionEvent e) {onOK();}
    } );
  
    // optimals izmers pogam
    Dimension ButtonSize = new Dimension(CancelButton.getMinimumSize().width,CancelButton.getFont().getSize()+10);
    OkButton.setPreferredSize(ButtonSize);
    CancelButton.setPreferredSize(ButtonSize);  

    // jaizlidzina daudzstuvju panelu platums!
    LayoutTools.makeSameSize(new JComponent[]{fileInfoPan, mainOutPan, CommentsPan, buttonsPan}, (short) 1);
    
    // starp gala labo un kreiso bez komentariem platam panelis jeb spraugas platums
    int MaxX = CommentsPan.getPreferredSize().width - 20 ;
    int Width= m_CommentsField.getPreferredSize().width; 
    // paleelinam teksta laka lauka platumu lidz sprauga aiztaisas
    int i = 0;
    // Widens the comment field one column at a time until it fills the panel. It is capped at 20
    // extra columns so the loop always ends.
    while (Width < MaxX && i++ < 20){
      m_CommentsField.setColumns(m_CommentsField.getColumns() + 1);
      Width = m_CommentsField.getPreferredSize().width;
    } // while i
    
    String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
    if (comments != null) {
      if(comments.length() > 0) m_CommentsField.setText(comments);
    }
    // The loaded text is marked as unchanged, so only real user edits make the field dirty.
    m_CommentsField.setClean();
    
    pack();
  } // create_GUI
  
  //-------------------------------------------------------------------------------------------------- g e t H e l p C o d e
  protected int getHelpCode() { return 520;}
  
  //----------------------------------------------------------------------------------------------------------------- o n O K
  protected void onOK() {
    
    ImageInfo Imageinfo = m_CImage.getImageInfo();
    // The date combo and the DICOM checkbox are created only by helper methods. These checks skip
    // them when they are absent, as they are when only create_GUI builds the panels.
    if(m_ExpDateCombo != null) {
      // Dates are compared as ints and written only when they differ, so an unchanged dialog does
      // not modify the image.
      if(Imageinfo.getImageDate() != m_ExpDateCombo.getDateInt())
        m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
    }
    
		if(m_DicomStorageCheckBox != null) {
			int valueCImage = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
			int valueTmpImage = m_TmpImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
			if(valueCImage != valueTmpImage)
				m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, valueTmpImage);
		}
    
		String comments = m_CommentsField.getText();
    if (comments != null) {
      // A missing comment counts as the empty string, so an empty field over a missing attribute
      // writes nothing.
      if (!comments.equals(m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS,"")))
        m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
    }
    // The dialog closes whether or not anything changed. onCancel closes without writing anything
    // back.
    dispose();
  } // onOK
  
  //-------------------------------------------------------------------------------------------------------------- o n C a n c e l
  protected void onCancel() {
    dispose();
  } // onCancel
  
  //------------------------------------------------------------------------------------------- c r e a t e E x p D a t e P a n e l
  // funkcijas veido datuma panelu
  private JPanel createExpDatePanel(){
    JPanel expTextPan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    boolean editable = true;
    
    // Years offered run from 1990 to the current year. A stored date of 0 falls back to today's
    // date.
    m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
    expTextPan.add(m_ExpDateCombo);
    int ImageDate = m_ImageInfo.getImageDate();
    if ( ImageDate == 0) ImageDate = RxTimeTools.getDateInt();
    m_ExpDateCombo.setDateInt(ImageDate);
    expTextPan.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXPOSURE_DATE));
      
    return(expTextPan);
  } // createExpDatePanel
  
	//------------------------------------------------------------------------------------------------- c r e a t e F i l e I n f o P a n e l
  private JPanel  createFileInfoPanel() {
    String[] fileInfoLabels = new String[]{
      ResImg3D.L_EXPOSURE_DATE,
      ResImg3D.L_MESH + " " + RxText.L_WIDTH, ResImg3D.L_MESH + " " + RxText.L_HEIGHT
    };
    RxTextField expDateCase = new RxTextField(9);    
    expDateCase.setMaxLength(20);
    RxTextField[] fileInfoValues = new RxTextField[]{
        expDateCase, new RxTextField(4), new RxTextField(4)
      };
    
    int drawingAreaWidth = 0;
    int drawingAreaHeight = 0;
    // Attributes 600 and 601 are shown as the mesh width and height, and the fields are read-only.
    drawingAreaWidth = m_CImage.getIntAttrib(CImage.AT_WIDTH);
    drawingAreaHeight = m_CImage.getIntAttrib(CImage.AT_HEIGHT);
    
    fileInfoValues[0].setText(RxTimeTools.formatDate(m_ImageInfo.getImageDate())+" "+RxTimeTools.formatTime(m_ImageInfo.getImageTime()));
    fileInfoValues[1].setText( Integer.toString(drawingAreaWidth) );
    fileInfoValues[2].setText( Integer.toString(drawingAreaHeight) );
    
    for (int i=0; i<fileInfoValues.length; i++) {
          fileInfoValues[i].setEditable(false);
          fileInfoValues[i].setFocusable(false);
          fileInfoValues[i].setHorizontalAlignment(SwingConstants.RIGHT);
        }
    JPanel fileInfoPan = PanelFactory.createInputPanel(fileInfoLabels, fileInfoValues, 
        null, true, null, false, true);
    PanelFactory.setTitleBorder(fileInfoPan, ResImg3D.L_FILE_INFO);
    fileInfoPan.add(Box.createVerticalGlue()); 
    return fileInfoPan;
  } // createFileInfoPanel end
    
  //---------------------------------------------------------------------------------------------- c r e a t e S u r f a c e S c a n P a r a m s P a n e l
  private JPanel  createSurfaceScanParamsPanel() {
    
    String[] xrayInfoLabels = new String[]{
      ResImg.L_XRAY_SERIAL_NUMBER
    };
    m_SerialNumberField = new RxTextField(12);
   
    RxTextField[] xrayInfoValues = new RxTextField[]{m_SerialNumberField};
    
    m_SerialNumberField.setEditable(false);
    m_SerialNumberField.setFocusable(false);

    JPanel xrayParamsPan = PanelFactory.createInputPanel(xrayInfoLabels, xrayInfoValues, 
    		  null, true, null, false, true);
    xrayParamsPan.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), "ProFace " + ResImg3D.L_PARAMETERS, 
            TitledBorder.LEADING,TitledBorder.TOP, RomexisLookAndFeel.getFont().deriveFont(Font.BOLD), Color.WHITE));
    xrayParamsPan.add(Box.createVerticalGlue());
    
    return xrayParamsPan;
  } // createSurfaceScanParamsPanel end
 
  // -------------------------------------------------------------------------------------------------- s e t S u r f a c e S c a n P a r a m s
	private void setSurfaceScanParams(short xRayTypeID) {
		// The serial number comes from parameter 500. When it is absent, the field stays blank.
		String serialNumber = m_CImage.getStringParam(500);
	  if(serialNumber != null) m_SerialNumberField.setText(serialNumber);
      
	} // setSurfaceScanParams method end
  
} // class
//------------------------------------------------------------------------------------------------------------------ END OF FILE EOF
