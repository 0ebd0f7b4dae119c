package renvitec.module;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxPanel;

import sytavio.radiology.RadiologyController;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

public class XRayModule extends RxPanel 
       implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
   protected IImagingProxy m_ImagingProxy;

   protected IRxApplication m_App;

   protected Frame m_MainFrame;

   protected CPatient m_CPatient;

   protected ImgLoader m_ImgContext;

   protected CUser m_CUser;

   public static DidapiWrapper m_DidapiWrapper = null;

   private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
   /**
    * list of input buttons 
    */
   protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
   /**
    * list of view buttons 
    */
   protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
   /**
    * list of output buttons 
    */
   protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();

   /*
    * main toolbar with button groups: capture, input, view, output.
    */
   protected JPanel m_ToolBarPanel;

   private ImgOverviewPanel m_OverviewPopup;

   protected ImgOverviewPanel2 m_OverviewPanel;

   protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

   protected MainImageFrame m_ImageFrame;
   
   private RadiologyController m_RadiologyController;


   /**
    * Moves the given images to another patient selected in a dialogue.
    * Asks for approval if the user has no permission to move images.
    * @param parent  Component to be used as parent for next dialogue windows 
    * @param moveList  List of images to be moved
    * @return true on success.</br>Error messages are shown and logged.
    */
   @Override
   public boolean moveImage(final Component parent, final ArrayList<CDecodedImage> moveList)
   {
      // Without permission 76 the user must get approval through a login dialogue. That approver
      // must hold permission 76, otherwise nothing is moved and false is returned.
      if (! m_CUser.hasPermission(76))
      {
         final boolean approveOptional = RxSettings.getGN(7, -1) != 1;
         final boolean overridePermitted = RxSettings.getGN(12, 0) > 0;
         final LoginDialog authDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approveOptional,
               ResImg.L_APPROVAL_FOR_MOVE_IMAGE, RxText.T_ERR_APPROVAL, true, overridePermitted);
         authDlg.setLocationRelativeTo(parent);
         final CUser pc = authDlg.getApproval(this);
         if (pc == null || !pc.hasPermission(76))
         {
            JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
         }
      }
      final PatientSelectionDlg patDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
      patDlg.setVisible(true);
      if (patDlg.getReturnValue() != 0)
         return false;
      final CPatient targetPatient = patDlg.getSelectedPatient();
      // Moving images to the patient they already belong to is refused with a warning. Comparison
      // is by person ID, not by object identity.
      if (targetPatient.getPersonID() == m_CPatient.getPersonID())
      {
         JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
         return false;
      }
      // A failure on any image stops the loop and returns false. Images earlier in the list stay
      // moved, and the contexts are not reloaded in that case.
      for (int i = 0; i < moveList.size(); i++)
      {
         final CDecodedImage selImg = moveList.get(i);
         // A failure while cleaning up attributes is only logged. The move itself still goes ahead
         // for that image.
         try
         {
            // clean up study and series instance UID attributes of the moved image
            final ImageAttrib studyAttr = selImg.getCImage().getAttrib(4);
            if (studyAttr != null)
            {
               final ImageAttrib newStudyAttr = new ImageAttrib(studyAttr);
               newStudyAttr.setStatus(3);
               newStudyAttr.setUpdatedBy(m_CUser.getPersonID());
               // A date and time of 0 are passed for the update stamp. This pattern is repeated
               // for every attribute and info update in this class.
               newStudyAttr.setUpdatedDate(0);
               newStudyAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(studyAttr, newStudyAttr);
            }
            final ImageAttrib seriesAttr = selImg.getCImage().getAttrib(16);
            if (seriesAttr != null)
            {
               final ImageAttrib newSeriesAttr = new ImageAttrib(seriesAttr);
               newSeriesAttr.setStatus(3);
               newSeriesAttr.setUpdatedBy(m_CUser.getPersonID());
               newSeriesAttr.setUpdatedDate(0);
               newSeriesAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(seriesAttr, newSeriesAttr);
            }
            final ImageAttrib flagAttr = selImg.getCImage().getAttrib(102);
            // Attribute 102 is written only when it is present and not already 1, which avoids a
            // redundant server update.
            if (flagAttr != null && flagAttr.getIntValue() != 1)
            {
               final ImageAttrib newFlagAttr = new ImageAttrib(flagAttr);
               newFlagAttr.setIntValue(1);
               newFlagAttr.setUpdatedBy(m_CUser.getPersonID());
               newFlagAttr.setUpdatedDate(0);
               newFlagAttr.setUpdatedTime(0);
               m_ImagingProxy.updateImageAttrib(flagAttr, newFlagAttr);
            }
         }
         catch (final Throwable t)
         {
            RxLogWriter.writeLogMsg("XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs",
                  true);
         }
         final ImageInfo newii = new ImageInfo(selImg.getImageInfo());
         newii.setPatientID(targetPatient.getPersonID());
         newii.setUpdatedBy(m_CUser.getPersonID());
         newii.setUpdatedDate(0);
         newii.setUpdatedTime(0);
         // The moved image is sent as a new CImage carrying only the changed info, with null as
         // the second argument. It is then detached from its studies on the server.
         final CImage movedImg = new CImage(newii, null);
         try
         {
            m_ImagingProxy.updateImage(movedImg);
            m_ImagingProxy.detachImageFromStudies(movedImg.getImageInfo());
            // The success message is shown once, after the last image only, rather than once per
            // image.
            if (i == moveList.size() - 1)
            {
               JOptionPane.showMessageDialog(this,
                     ResImg.L_IMAGE_MOVED_TO + " " + targetPatient.getName(RxSettings.getGN(51, 0)),
                     ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
            }
         }
         catch (final Throwable t)
         {
            final String err = ResImg.E_UPDATE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
            return false;
         }
         // The image is dropped from the local context only after the server update has succeeded.
         m_ImgContext.removeImage(selImg.getImageID());
      }
      // Studies are reloaded and images regrouped once after the loop. The overview is then
      // refreshed while keeping the current selection.
      m_ImgContext.loadStudies(m_ImagingProxy);
      m_ImgContext.addImagesToStudies();
      setOverviewImages(false);
      return true;
   }

   @Override
   public ImgContext getImageContext()
   {
      return m_ImgContext;
   }

   @Override
   public IRxApplication getApp()
   {
      return m_App;
   }

   /**
    * Deletes a single image, see deleteImage(Component, ArrayList).
    */
   @Override
   public boolean deleteImage(final Component comp, final CDecodedImage selImg)
   {
      // Wraps the single image in a one-element list so both delete paths go through the same
      // code.
      final ArrayList<CDecodedImage> deleteList = new ArrayList<CDecodedImage>(1);
      deleteList.add(selImg);
      return deleteImage(comp, deleteList);
   }
   
   /**
    * May delete more than one image.  
    * e.g. includes pop-up dialogue which may be used by all through functions/subfunctions.
    * <pre>
    * function calls
    *   authorizedForDelete() -> user login dialogue
    *   delete images in DB
    *   delete onthe database relations
    *   reload images: loadStudies()
    *   update: setOverviewImages(false)
    * </pre>
    * @param comp  Component to be used as parent for next dialogue windows 
    * @param deleteList  List of images to be deleted
    * @return true on success.</br>Error messages are shown and logged.
    */
   public boolean deleteImage(final Component comp, final ArrayList<CDecodedImage> deleteList)
   {
      // Stops before any image is touched if authorization fails or the user does not answer OK.
      // YES_OPTION and OK_OPTION share the same value, so the Yes button passes this check.
      if ((! authorizedForDelete(XRayModule.this)) ||
          (JOptionPane.showConfirmDialog(comp, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE,
                                         JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)) return false;
      for (final CDecodedImage selImg : deleteList) 
      {
         try
         {
            // delete image on server, reset shapes to avoid image shape relationship conflier
            // before deleting
            selImg.getCImage().resetShapes();
            m_ImagingProxy.deleteImage(selImg.getCImage());
            // update info attribute in client for the maintenance module 
            selImg.getCImage().getImageInfo().setStatus(3);
            // Studies are reloaded only when the image was actually present in the context. The
            // overview is refreshed either way.
            if (m_ImgContext.removeImage(selImg.getImageID()))
            {
               // created the relations on the database.
               m_ImgContext.loadStudies(m_ImagingProxy);
               // connecting image to series and studies
               m_ImgContext.addImagesToStudies();
            }
            // refresh imgOverview panels display
            setOverviewImages(false);
            notifyImageLoadListeners();
         }
         catch (final Throwable t)
         {
            // On the first failure, deletion stops and false is returned. Images already deleted
            // stay deleted.
            final String err = ResImg.E_DELETE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
         }
      }
      return true;
   }  
   
   /**
    * Inactivate image; returns if succcessful; error handling is done here.
    * Requests permission to inactivate image, permission is made by pop-up window with 
    *           asking approval.<p>
    * <pre>
    * function call tree:
    *    -> permission       approval dialogue or confirmation
    *    -> does m_ImagingProxy.updateImageInfo()
    *    -> does m_ImgContext.removeImage(cimg.getImageID()) for each image in the list,
    *    -> loadStudies() -> reload of images; 
    * </pre>
    * 
    * @param parent  Component to be used as parent for next dialogue windows 
    * @param clistInactivate  List of images to be inactivated
    */
   @Override
   public boolean inactivateImage(final Component parent, final ArrayList<CDecodedImage> clistInactivate, final boolean inactivateDXM)
   {
      // Users holding permission 75 or 77 only confirm. With more than one image, the dialog title
      // shows the image count.
      if (m_CUser.hasPermission(75) ||
          m_CUser.hasPermission(77))
      {
         int conf = 0;
         if (clistInactivate.size() > 1) // more than one image, main difference is the confirmation message
         {
            final String msg = " " + clistInactivate.size() + " " + ResImg.Q_INACTIVATE_IMAGES2;
            conf = JOptionPane.showConfirmDialog(parent, ResImg.Q_INACTIVATE_IMAGES1, RxText.L_INACTIVATE + msg, JOptionPane.YES_NO_OPTION);
         }
         else
         {
            conf = JOptionPane.showConfirmDialog(parent, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
         }
         if (conf != JOptionPane.YES_OPTION) 
            return false;
      }
      else
      {
         final boolean approveOptional = RxSettings.getGN(7, -1) != 1;
         final boolean overridePermitted = RxSettings.getGN(12, 0) > 0;
         final LoginDialog authDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, approveOptional,
               ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE, RxText.T_ERR_APPROVAL, true, overridePermitted);
         authDlg.setLocationRelativeTo(parent);
         final CUser pc = authDlg.getApproval(this);
      // The approver must hold permission 75, unless the current user holds 77. If the dialog is
      // cancelled and returns null, the inactivation is always refused.
      if (pc == null
            || (!pc.hasPermission(75) 
                  && !m_CUser.hasPermission(77))) 
      { 
         JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
         return false;
      }
      }
      boolean ret = true;
      // perform here the inactivation in the image.
      // then update the preLoadedImages in ImgContent

      // unloading selected interactive images from imgContent (ImagePreLoader)
      // they will be loaded again in "loadstudies" after inactivation on the database
      for (final CDecodedImage selImg : clistInactivate) 
      {
         try
         {
            final ImageInfo ii = selImg.getCImage().getImageInfo();
            // newii is an unmodified copy, while ii itself is changed to status 5. Both are passed
            // to updateImageInfo, and the returned info replaces the image's info.
            final ImageInfo newii = new ImageInfo(ii);
            ii.setStatus(5);
            ii.setUpdatedBy(m_CUser.getPersonID());
            ii.setUpdatedDate(0);
            ii.setUpdatedTime(0);
            final ImageInfo finalii = m_ImagingProxy.updateImageInfo(newii, ii);
            selImg.getCImage().setImageInfo(finalii);
            // call "imgContext" method to unload the images
            m_ImgContext.removeImage(selImg.getImageID());
         }
         catch (final Throwable t)
         {
            final String err = ResImg.E_DELETE_IMAGE + " " + selImg.getImageID() + "\n" + t;
            RxLogWriter.writeLogMsg(err, true);
            JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            // A failed image does not stop the loop. The remaining images are still processed, and
            // false is reported at the end.
            ret = false; // just for communicating an error. (for bookeepinging)
         }
      }
      // Reloading happens even if some images failed, so the display matches the server state.
      m_ImgContext.loadStudies(m_ImagingProxy);
      // Only organise the database relations
      m_ImgContext.addImagesToStudies();
      // reset viewpane if any of the inactivated image is loaded in a viewPane
      setOverviewImages(false);
      notifyImageLoadListeners();
      return ret;
   }


   /**
    * Called if an image is selected for inactivation.
    * Request permission to inactivate image, permission is made by popup window with asking 
    * approval.<p>
    * The image is put into a temporary ArrayList and "inactivateImage()" is called for 
    * that list.  
    */
   @Override   
   public boolean inactivateImage(final Component parent, final CDecodedImage selImg) 
   {
      final ArrayList<CDecodedImage> clistInactivate = new ArrayList<CDecodedImage>(1);
      clistInactivate.add(selImg);

      // The list is cleared after the call, so the caller's image is not kept alive through it.
      final boolean ret = inactivateImage(parent, clistInactivate);

      clistInactivate.clear();
      return ret;
   }
   
   /**
    * Called if images are selected for inactivation.
    * Request permission to inactivate image, permission is made by popup window with asking 
    * approval.<p>
    * Calls "inactivateImage()" for the given group with the flag set to false.  
    */
   @Override   
   public boolean inactivateImage(final Component parent, final ArrayList<CDecodedImage> clistInactivate)
   {
      // The inactivateDXM flag is always passed as false from this overload.
      return inactivateImage(parent, clistInactivate, false);
   }
   

   @Override
   public boolean getSelectedAsFullSized() {return false;}

   @Override
   public void setOverviewImages(boolean removeAll) 
   {
       // removeAll resets the navigator state and the frame layout, and also clears the selection
       // when images are set.
       if (removeAll)
       {
           m_IntraNavigatorState.initState();
       }
       if (removeAll)
           m_ImageFrame.resetLayout(2);
       // The overview is cleared when there is no context or no images are loaded yet.
       if (m_ImgContext == null || m_OverviewPanel == null || !m_ImgContext.imagesLoaded()) 
       {
           m_OverviewPanel.clearImages();
           if (m_OverviewPopup != null)
              m_OverviewPopup.clearImages();
       }
       else
       {
          m_ImgContext.resetThumbnails(false); 
          final boolean resetSelection = removeAll;
          // The navigator state is saved before setting images so that a refresh without removeAll
          // keeps the user's position.
          if (! resetSelection) {
             m_OverviewPanel.saveNavigatorState();
             if (m_OverviewPopup != null)
                m_OverviewPopup.saveNavigatorState();
          }
          m_OverviewPanel.setImages(m_ImgContext, resetSelection);
          // Images of type 9 are passed separately as attachments.
          m_OverviewPanel.setAttachments(m_ImgContext.getImages(9));
          if (m_OverviewPopup != null)
             m_OverviewPopup.setImages(m_ImgContext, resetSelection);
          if (m_RadiologyController != null)
          {
             m_RadiologyController.updateThumbnails(m_ImgContext);
          }
       }
       repaint();
  }

   
  /**
   * Create if licensed and return radiology module
   */
  protected RadiologyModule createRadiologyModule()
  {
     RadiologyModule radioModule = null;
     // The radiology module is created only when feature 25 is licensed. Otherwise null is
     // returned and m_RadiologyController stays unset, so thumbnail updates skip it.
     if (m_App.isModuleOrFeatureLicensed(25))
     {
        // createModule registers the instance, which getInstance then returns.
        RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
        radioModule = RadiologyModule.getInstance();
        m_RadiologyController = radioModule.getRadiologyController();
     }
     return radioModule;
  }

  /**
   * Creates the toolbar layout, steps: First creating the buttons, 
   * then setting toolbar layout, and adding
   * created components (capture, input, view, output) in a horizontal layout.
   *
   */
  protected void createToolBar()
  {
     // create buttons in each toolbar panel
     createButtons();
     // create the main toolbar panel
     if (! RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
     {
        final ImageIcon roundedCorner = ResBase.loadIcon("i_rounded_corner.png");
        m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
        {
           @Override
           public void paint(final Graphics g)
           {
				super.paint(g);
				// The corner icon is painted after the children, at the bottom-left, so that it
				// stays on top of the toolbar contents.
				roundedCorner.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - roundedCorner.getIconHeight());
           }
        };
     }
     else
     {
        m_ToolBarPanel = new JPanel();
        m_ToolBarPanel.setBackground(new Color(0x6e82b7));
     }
     m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
     m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
     m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);
     RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);
     // The capture group is added only when a Didapi wrapper exists. The static field is shared by
     // all instances.
     if (m_DidapiWrapper != null) 
     {
        // CAPTURE 
        final JPanel pnlCap = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, 
              RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1);
        m_ToolBarPanel.add(pnlCap);
     }
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));

     JPanel tmpButtonPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, 
           RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2);
     // The input group is made transparent so the toolbar background shows through.
     tmpButtonPanel.setOpaque(false);
     m_ToolBarPanel.add(tmpButtonPanel);
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));

     m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, 
           RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3));

     m_ToolBarPanel.add(Box.createHorizontalStrut(2));
     // OUTPUT 
     m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, 
           m_OutputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4));
     m_ToolBarPanel.add(Box.createHorizontalStrut(2));
     // GLUE
     m_ToolBarPanel.add(Box.createHorizontalGlue());

     m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
     m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
  }
}
