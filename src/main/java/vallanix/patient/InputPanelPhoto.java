/*
 * Shows a patient's face photo with the patient's name below it, and lets the user import a new
 * photo or remove the shown one. setPatientPhoto fetches the photo from the application's imaging
 * proxy. onImportImage checks permission, lets the user pick files and passes each one through
 * importImage's parameter dialog, which puts the result into the panel. onRemoveImage changes the
 * stored image's subtype and then reloads through setPatientPhoto. The user and patient stored by
 * the constructor or by setPatientPhoto are used by all of these paths, and the last import folder
 * is kept in a static field shared by every instance.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class InputPanelPhoto extends JPanel {

    /**
     * Fixed at 250 by 300 in create_GUI, and public so other code can reach the displayed image.
     */
    public RxSimpleImagePanel m_photoPanel;

    JLabel m_labelName;
    IRxApplication m_App;
    CUser m_CUser;
    CPatient m_CPatient;
    JButton upload;
    JButton remove;
    
    // static to remember the last folder for session
    private static File m_ImportFolder  = null;
    
    
    public InputPanelPhoto(IRxApplication app, CUser cUser, CPatient cPatient) {
        super();
        m_App = app;
        m_CUser = cUser;
        m_CPatient = cPatient;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setAlignmentX(Component.LEFT_ALIGNMENT);
	setAlignmentY(Component.TOP_ALIGNMENT);
        create_GUI();
    }
    
    private void create_GUI()
    {
        // Setting preferred, current, maximum and minimum size alike keeps BoxLayout from
        // stretching or shrinking the photo.
        m_photoPanel = new RxSimpleImagePanel(false, false);
        Dimension dim = new Dimension(250,300);
        m_photoPanel.setPreferredSize(dim);
        m_photoPanel.setSize(dim);
        m_photoPanel.setMaximumSize(dim);
        m_photoPanel.setMinimumSize(dim);

        JPanel photoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        photoPanel.add(m_photoPanel);
	photoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        namePanel.add(PanelFactory.createFillerY());
        // The temporary text only lets the label's preferred height be measured at 1.5 times the
        // font size. Once the size is fixed at 250 wide, the text is replaced by a blank, and that
        // height stays reserved while no name is shown.
        m_labelName = new JLabel(" PygÄ ");
        float f = m_labelName.getFont().getSize();
        m_labelName.setFont(m_labelName.getFont().deriveFont(1.5f * f));
        m_labelName.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_labelName.setAlignmentY(Component.TOP_ALIGNMENT);
        m_labelName.setHorizontalAlignment(SwingConstants.CENTER);

        Dimension dimName = new Dimension(250,m_labelName.getPreferredSize().height);
        m_labelName.setPreferredSize(dimName);
        m_labelName.setSize(dimName);
        m_labelName.setMaximumSize(dimName);
        m_labelName.setMinimumSize(dimName);
        m_labelName.setText(" ");
        namePanel.add(m_labelName);

        photoPanel.add(namePanel);
        photoPanel.setBorder(BorderFactory.createEmptyBorder(8, 2, 2, 2));
        

    	// Glue on both sides centres the two buttons 8 pixels apart within a row fixed at 250
    	// wide.
    	JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        upload = new JButton(ResResource.L_IMPORT_PHOTO);
        upload.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) 
        { 
            onImportImage();
        }});

        remove = new JButton(ResResource.L_REMOVE_PHOTO);
        remove.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) 
        { 
            onRemoveImage();
        }});

    	buttonPanel.add(Box.createHorizontalGlue());
    	buttonPanel.add(upload);
    	buttonPanel.add(Box.createHorizontalStrut(8));
    	buttonPanel.add(remove);
    	buttonPanel.add(Box.createHorizontalGlue());

    	Dimension dim2 = new Dimension(250, buttonPanel.getPreferredSize().height);
    	buttonPanel.setPreferredSize(dim2);
    	buttonPanel.setSize(dim2);
    	buttonPanel.setMaximumSize(dim2);
    	buttonPanel.setMinimumSize(dim2);
    	
    	photoPanel.add(PanelFactory.createFillerY());
    	photoPanel.add(buttonPanel);
    	photoPanel.add(PanelFactory.createFillerY());
    	
	    add(photoPanel);
    }
        
    /**
     * Returns at once when no image is shown. The image is not deleted: a copy of its info gets
     * subtype 0 and the current user as updater, and both the old and the new info go to
     * updateImageInfo, while setPatientPhoto looks photos up by the face-photo subtype. Remote and
     * other errors are caught and dropped.
     */
    public void onRemoveImage() 
    {
        CDecodedImage cd = m_photoPanel.getImage();
        if (cd == null)
            return;
        int choice = JOptionPane.showConfirmDialog(this, ResResource.MSG_REMOVE_PHOTO,
                ResResource.L_REMOVE_PHOTO, JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) 
        {
            try 
            {
                ImageInfo iio = new ImageInfo(cd.getImageInfo());
                iio.setImageSubType(0);
                iio.setUpdatedBy(m_CUser.getPersonID());
                m_App.getImagingProxy().updateImageInfo(cd.getImageInfo(), iio);
            } catch (RemoteException e) {
            } catch (Exception e) {
            }
        } 
      
        // This runs whether the user answered yes or no. The panel is cleared and reloaded from
        // the server, so after a declined removal the stored photo shows again.
        m_photoPanel.setImage(null);
        m_labelName.setText(" ");
        setPatientPhoto(m_CUser, m_CPatient);
    }

        
    
    /**
     * A user holding PERM_IMPORT_IMAGE passes without a dialog. Anyone else gets a login dialog
     * asking for approval, and the approving user must hold that permission; otherwise a warning
     * is shown and false is returned. Setting 7 equal to 1 passes false as the fourth dialog
     * argument, and a positive setting 12 sets the last one.
     */
    public boolean authorizedForImport()
    {
        if (!m_CUser.hasPermission(CUser.PERM_IMPORT_IMAGE))
        {
            boolean permResult = true;
            int domain = RxSettings.getGN(7, -1);
            if (domain == 1)
                permResult = false;
            boolean bPermInterval = (RxSettings.getGN(12, 0) > 0);
            LoginDialog login = new LoginDialog(m_App.getMainFrame(),
        					    m_App.getResourceProxy(), 
        					    true, permResult,
        					    ResImg.L_APPROVAL_FOR_IMPORT,
        					    RxText.T_ERR_APPROVAL, true, 
        					    bPermInterval);
            CUser cu = login.getApproval(this);
            if (cu == null || !cu.hasPermission(CUser.PERM_IMPORT_IMAGE))
            {
        	JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_IMPORT, ResImg.L_IMPORT,
		    JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }
    
    public void onImportImage() 
    {

        if (!authorizedForImport())
            return;
        
        boolean importedOnce = false;

	      // open file dialogue
        File importFolder = null;
                
        // Reuses the folder saved by an earlier successful import in this session; on first use no
        // folder is given.
        if (m_ImportFolder != null)
            importFolder = m_ImportFolder;
                
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("jpg");
        filter.addExtension("tif");
        filter.addExtension("bmp");
        filter.setDescription("JPG, GIF & BMP Images");
        File[] filesNew = UITools.openFileChooser(m_App.getMainFrame(), filter, importFolder,
                                                                        null, null, true, true, true, false, true);

	      // A cancelled or empty selection ends the import with no effect.
	      if (filesNew == null || filesNew.length < 1)
	      {
	        return;
	      }
	      File fileNew = null;
	      // Each file gets its own parameter dialog with a fresh ImageInfo, keeping the original
	      // file and skipping the validity check.
	      for (int nf = 0; nf < filesNew.length; nf++) 
        {
            // open dialogue to input image parameters
            fileNew = filesNew[nf];
            boolean statusOk = importImage(ResImg.L_IMPORT, fileNew, false, new ImageInfo(), false);
            
            if (statusOk) 
            {
                if (!importedOnce) 
                {
                    // Saves the folder of the first selected file, even when the first success was
                    // a later file. importedOnce limits this to one save per run.
                    m_ImportFolder = filesNew[0].getParentFile();
                    importedOnce = true;
                }
            } 
            else 
            {
                // After a failure, the user is asked whether to continue only when files remain;
                // any answer but yes stops the loop.
                if (nf < filesNew.length - 1)
                {
            	    // errors: ask if to import the rest of files
                    int answ = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
							     ResResource.MSG_CONTINUE_IMPORTING,
							     ResResource.L_IMPORT,
							     JOptionPane.YES_NO_OPTION,
							     JOptionPane.QUESTION_MESSAGE);
		                
            	    if (answ != JOptionPane.YES_OPTION) 
            	    {
                        return;
            	    }
                }
            }
        }
    }
        
    /**
     * Opens the parameter dialog for one file. The dialog is shown unless checkImageValid is true
     * and the dialog produced no image. Returns true only when the dialog returns IDOK with a
     * non-null image; the image is then displayed, the label shows the patient name in the format
     * from setting 51, and the image is passed to IImagingServices if the application provides
     * that service.
     */
    public boolean importImage(String title, File fileNew, boolean deleteOriginal,
    			       ImageInfo iiDefaults, boolean checkImageValid)
    { 
	ImageParamDlg dlg = new ImageParamDlg(m_App.getMainFrame(),
						title,
						fileNew,
						deleteOriginal,
						m_App.getImagingProxy(),
						m_CPatient,
						m_CUser,
						m_App.getClientWorkstation().getDeviceID(),
						checkImageValid,
						true);
	if (! checkImageValid || dlg.getImage() != null)
    	    dlg.setVisible(true);
	if (dlg.getReturnValue() == RxDialog.IDOK) 
	{
	    // put image into photo panel
	    CDecodedImage diNew = dlg.getImage();
	    if (diNew != null)
	    {
    		m_photoPanel.setImage(diNew);
                if (m_labelName != null && m_CPatient != null)
                    m_labelName.setText(m_CPatient.getName(RxSettings.getGN(51, 0)));
    		revalidate();
    		repaint();
                IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
                if (imagingServices != null)
                    imagingServices.addImage(diNew);
    		return true;
	    }
	}
	
        return false;
    }
    
    /**
     * Both buttons are enabled or disabled together, following act.
     */
    public void setEditable(boolean act) {
    if (act) {
        upload.setEnabled(true);
        remove.setEnabled(true);
    } else {
        upload.setEnabled(false);
        remove.setEnabled(false);
    }
    }

    /**
     * Loads the photo as the patient's image of type 4, subtype 10; a null patient clears the
     * panel. When no image is found the panel is cleared, and any error shows the "not
     * available" text instead.
     */
    public void setPatientPhoto(CUser cUser, CPatient cPat)
    {
        // Replacing the stored user and patient means later imports and removals act for them.
        m_CUser = cUser;
        m_CPatient = cPat;
        if (cPat == null) {
            m_labelName.setText("");
            m_photoPanel.setImage(null);
            m_photoPanel.invalidate();
            repaint();
        } else {
            try {
                CDecodedImage cdi = null;
                CImage cImg = null;
                // The lookup key is the patient's person ID with the photo type and face-photo
                // subtype.
                ImageInfo ii = new ImageInfo();
                ii.setPatientID(m_CPatient.getPersonID());
                ii.setImageType(CImage.TYPE_PHOTO);
                ii.setImageSubType(CImage.IST_FACE_PHOTO);
                cImg = m_App.getImagingProxy().getCImage(ii, true, false);
                if (cImg != null) {
                    cdi = new CDecodedImage(cImg);
                    // The image is decoded before it is handed to the panel for display.
                    cdi.decode(true);
                    m_photoPanel.setImage(cdi);
                    m_photoPanel.invalidate();
                    m_labelName.setText(m_CPatient.getName(RxSettings.getGN(51, 0)));
                } else {
                    m_photoPanel.setImage(null);
                    m_photoPanel.invalidate();
                    m_labelName.setText(" ");
                }
            } catch (Exception ex) {
                // The failure is only printed to standard output; no exception leaves this method.
                System.out.println("InputPanelPhoto:setPatientPhoto:no photo found for patient" + ex);
                m_labelName.setText(ResResource.L_PHOTO_NOT_AVAILABLE);
                m_photoPanel.setImage(null);
                m_photoPanel.invalidate();
                repaint();
            }
            invalidate();
            repaint();
        }
    }
}
