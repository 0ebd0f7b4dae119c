package renvitec.module;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PlanChooserDlg;
import renvitec.ui.SendToiPhoneDlg;
import vallanix.tools.LoginDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{

  protected IImagingProxy    m_ImagingProxy;
  private IResourceProxy     m_ResourceProxy;
  private IBaseProxy         m_BaseProxy;
  private Device             m_ClientWorkstation;

  protected IRxApplication   m_App;
  protected Frame            m_MainFrame;
  private File               m_ImportFolder;
  public CLocalSettings      m_CLocalSettings;
  protected CPatient         m_CPatient;
  protected ImgLoader        m_ImgContext;
  protected CUser            m_CUser;
  private LinkedList<CImagingPlan> m_AcceptedPlans;
  private CDicomAe           m_StorageAE;
  private LaunchTarget       m_LaunchTarget;
  protected ImgOverviewPanel2 m_OverviewPanel;
  protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
  protected MainImageFrame   m_ImageFrame;
  public IDentalRecordServices m_DentalRecordServices;



  protected void onImportImage ()
  {
    if (!authorizedForImport())
      return;
    RxFileFilter filter = new RxFileFilter();
    filter.addExtension("jpg");
    filter.addExtension("tif");
    filter.addExtension("png");
    filter.addExtension("bmp");
    filter.setDescription("JPG, TIF, PNG & BMP Images");
    File[] files = UITools.openFileChooser(m_MainFrame, filter, m_ImportFolder, null, null, true, true, true, false, true);
    boolean ok = false;
    boolean module3dLicensed = m_App.isModuleOrFeatureLicensed(8);

    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        if (importImage(ResImg.L_IMPORT,
                        files[i],
                        false,
                        new ImageInfo(),
                        false,
                        -1,
                        null,
                        -1.0,
                        true,
                        false,
                        module3dLicensed,
                        null))
        {
          // The import folder is remembered from the first file that imports successfully only, so
          // the next chooser opens there; if every file fails, the folder stays unchanged.
          if (!ok)
          {
            m_ImportFolder = files[i].getParentFile();
            ok = true;
          }
        }
        else
        {
          // Only asks whether to go on when more files remain; a failure on the last file just
          // ends the loop. Any answer other than Yes stops the import, but files already imported
          // stay imported.
          if (i < files.length - 1)
            if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.Q_CONTINUE_IMPORTING_IMAGES, ResImg.L_IMPORT,
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
              break;
        }
      }
    }
    // Listeners and the overview are refreshed even when the chooser was cancelled or every import
    // failed.
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  /**
   * Adds the image to the loaded images if it belongs to the current patient.
   */
	@Override
	public void addImage(CDecodedImage cDecodedImage) { 
		if(cDecodedImage != null)
		{
			if(m_ImgContext != null)
			{
		     // Images for another patient are ignored silently. This compares IDs with ==, so it
		     // relies on getPersonID and getPatientID returning primitive values.
		     if(m_CPatient.getPersonID() == cDecodedImage.getImageInfo().getPatientID())
		     {
		       // The image is only added if its ID is not yet loaded, so a duplicate is not stored
		       // twice; sorting and refreshing still happen for a duplicate.
		       if (m_ImgContext.findImage(cDecodedImage.getImageID()) == null)
		         m_ImgContext.addImage(cDecodedImage);
		       m_ImgContext.sortData();
		       revalidate();
		       notifyImageLoadListeners();
		       setOverviewImages(false);
		     }
			}
		}
	}

  protected void onImportDicomImage ()
  {
    if (!authorizedForImport())
      return;
    Frame fr = m_MainFrame;
    File[] files = UITools.openFileChooser(this.m_MainFrame, null, null, null, null, true, true, true, false, true);
    if (files != null)
    {
      boolean module3dLicensed = m_App.isModuleOrFeatureLicensed(8);
      for (int i = 0; i < files.length; i++)
      {
        if (!importImage(ResImg.L_IMPORT_DICOM,
                         files[i],
                         true,
                         new ImageInfo(),
                         false,
                         -1,
                         null,
                         -1.0,
                         true,
                         false,
                         module3dLicensed,
                         null))
        {
          if (i < files.length - 1)
            if (JOptionPane.showConfirmDialog(this.m_MainFrame, ResImg.Q_CONTINUE_IMPORTING_IMAGES, ResImg.L_IMPORT_DICOM,
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
              break;
        }
      }
    }
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  protected void onImportDicomDirImages ()
  {
    Frame fr = m_MainFrame;
    // Permission 57 is checked before the import authorization, so a user without it gets this
    // warning and is never asked for import approval.
    if (!m_CUser.hasPermission(57))
    {
      JOptionPane.showMessageDialog(fr, ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
                                    ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (!authorizedForImport())
      return;
    String dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    DicomDirDlg dlg = new DicomDirDlg(fr, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame,
                                      m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, null, this, dcmAETitle,
                                      m_ClientWorkstation.getDeviceID(), false, true);
    dlg.setVisible(true);
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  private void onExportDicomDir ()
  {
    if (!authorizedForExport())
      return;
    Frame fr = m_MainFrame;
    String dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    IDentalRecordServices drProvider = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
    DicomDirDlg dlg = new DicomDirDlg(fr, m_ImgContext, m_CUser, m_CPatient, m_ImageFrame,
                                      m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, drProvider, this, dcmAETitle,
                                      m_ClientWorkstation.getDeviceID(), true, false);
    dlg.setVisible(true);
    notifyImageLoadListeners();
    setOverviewImages(false);
  }

  protected void onPrint ()
  {
    CUser approval = authorizedForPrinting();
    if (approval == null)
      return;
    m_ImageFrame.wsPrint(m_MainFrame, m_CLocalSettings, m_CPatient, m_DentalRecordServices, approval);
  }

  protected void onPrintSetup ()
  {
    if (authorizedForPrinting() == null)
      return;
    new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy, m_CLocalSettings, true).setVisible(true);
  }

  /**
   *
   * @param dicomFormat
   */
  private void onPrintEditor (final boolean dicomFormat)
  {
    if (authorizedForPrinting() == null)
      return;
    // The overview panel is made visible and laid out first. The editor is opened later on the
    // event thread, so it is built after that layout change has been handled.
    if (!m_OverviewPanel.isVisible())
    {
      m_OverviewPanel.setVisible(true);
      revalidate();
      repaint();
    }

    SwingUtilities.invokeLater(new Runnable()
                               {
                                 @Override
                                 public void run ()
                                 {
                                   ImgPrintEditor dlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
                                                                             m_ClientWorkstation, m_BaseProxy, m_ImagingProxy,
                                                                             m_DentalRecordServices, m_CLocalSettings, dicomFormat,
                                                                             m_App, m_IntraNavigatorState, m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, null, m_ImageFrame.getSTLSplitter());
                                   // Radiological findings are added to the print layout only
                                   // while the radiology tab of the overview is selected.
                                   if(m_OverviewPanel.isRadiologyTabSelected())
                                       dlg.addRadiologicalFindingsToLayout();
                                   dlg.setVisible(true);
                                 }
                               });

  }

  private void onSendToiPhone ()
  {
    onSendToiPhone(m_ImageFrame.getImageList());
  }

  public void onSendToiPhone(LinkedList<CDecodedImage> allImages)
  {
    CDecodedImage image;
    if (allImages == null || allImages.isEmpty())
      return;
    image = allImages.getFirst();

    // The first image is always passed. A combined single-frame image is added only when more than
    // one image is open; otherwise that argument is null.
    SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_MainFrame, image, 
    		(allImages.size()>1 ?  m_ImageFrame.getFrameAsSingleImage() : null ), m_CLocalSettings, m_CPatient);
    dlg.setVisible(true);
  }

  /**
   *
   * @param toiPhone
   */
  private void onDicomStorage (boolean toiPhone)
  {
    String dcmAETitle;
    if (toiPhone)
    {
      // With toiPhone the argument is always null, so the lookup gets no component. When it finds
      // nothing, an AE is built from the local settings instead of aborting.
      if (getStorageAE(toiPhone ? null : this) == null)
      {
        // fall back to the iPhone AE from the local settings
        DicomAe ae = new DicomAe();
        CLocalSettings local = m_CLocalSettings;
        // The values in quotes are the defaults used when setting 400, 402 or 401 is not stored
        // locally; the port defaults to 4096.
        String host = local.getStringVal(400, "myphone.addr");
        local = m_CLocalSettings;
        String title = local.getStringVal(402, "iPhone");
        local = m_CLocalSettings;
        int port = local.getIntVal(401, 4096);
        ae.setAeTitle(title);
        ae.setHostName(host);
        ae.setPortNumber(port);
        // The AE is created with an empty list of transfer syntaxes.
        LinkedList syntaxes = new LinkedList();
        m_StorageAE = new CDicomAe(ae, syntaxes);
      }
    }
    else if (getStorageAE(this) == null)
      return;
    dcmAETitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
    m_ImageFrame.dicomStorage(m_App, m_StorageAE, dcmAETitle, m_CPatient, toiPhone);
  }

  private void onLaunchApp ()
  {
    // The default launch target is looked up once and cached; later calls reuse it. A failed
    // lookup leaves the field null, so the lookup runs again next time.
    if (m_LaunchTarget == null)
      m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4, null,
                                                      m_CLocalSettings, 33);
    if (m_LaunchTarget == null)
    {
      JOptionPane.showMessageDialog(this, ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED, ResImg.L_LAUNCH_APP,
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }
    m_ImageFrame.launchApplication(m_LaunchTarget, this, m_CPatient);
  }

  /**
   * Returns the images currently viewed in the main image frame, or
   * all images of the main image frame.
   */
  @Override
  public LinkedList<CDecodedImage> getOpenImages (boolean onlyVisibleImages)
  {
    if (onlyVisibleImages)
    {
      LinkedList<CDecodedImage> result = new LinkedList<>();
      return m_ImageFrame.getViewedImages(result);
    }
    return m_ImageFrame.getImageList();
  }

  @Override
  public boolean sendEmail()
  {
    CUser approval = null;
    boolean retVal = false;
    if (m_CUser == null || m_CPatient == null)
      return retVal;
    if (!m_CUser.hasPermission(73))
    {
      // The approval dialog is locked to a user unless setting 7 is exactly 1; its user hint is
      // shown when setting 12 is above 0.
      boolean lockUserDlg = RxSettings.getGN(7, -1) != 1;
      boolean userHint = RxSettings.getGN(12, 0) > 0;
      LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                        RxText.T_ERR_APPROVAL, true, userHint);
      approval = dlg.getApproval(this);
      // An approver without permission 73 is rejected in the same way as a cancelled dialog.
      if (approval == null || !approval.hasPermission(73))
      {
        JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
        return retVal;
      }
    }
    else
      approval = m_CUser;
    // send email from SmileDesign-window ....
    MainImageFrame imgFrame = m_ImageFrame;
    // The image count is taken from this module's frame before the frame may be replaced by the
    // SmileDesign frame. So the empty check below looks at this module's images, even when the
    // export then uses the other frame.
    int imageCount = imgFrame.getImageCount();
    if ( imgFrame != null && UITools.isSmileDesignStandalone())
    {
      SmileDesignModule smileDesignModule =
        (SmileDesignModule)m_App.getServiceProvider(ISmileDesignServices.class);
      imgFrame = smileDesignModule.getMainImageFrame();
    }
    if (imageCount == 0)
    {
      JOptionPane.showMessageDialog(imgFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return retVal;
    }
    ImgExporter.exportImages(imgFrame.getMainPanel(),
                             m_CLocalSettings, approval, m_CPatient, m_App, true, imgFrame, imgFrame.getSTLSplitter(), imgFrame.isShowAnnotations(), imgFrame.isShowMesurements());
    // This always returns false, whether or not the export ran.
    return retVal;
  }

  protected void onExportImage ()
  {
    CUser approval = null;
    boolean lockUserDlg, userHint;
    // The viewer subclass skips the permission check and exports with a null approval.
    if (!(this instanceof XRayViewerModule))
    {
      if (m_CUser == null || m_CPatient == null)
        return;
      if (!m_CUser.hasPermission(73))
      {
        lockUserDlg = RxSettings.getGN(7, -1) != 1;
        userHint = RxSettings.getGN(12, 0) > 0;
        LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                                          RxText.T_ERR_APPROVAL, true, userHint);
        approval = dlg.getApproval(this);
        if (approval == null || !approval.hasPermission(73))
        {
          JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
          return;
        }
      }
      else
        approval = m_CUser;
    }
    if (m_ImageFrame.getImageCount() == 0)
    {
      JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                                    ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    ImgExporter.exportImages(m_ImageFrame.getMainPanel(),
                             m_CLocalSettings, approval, m_CPatient, m_App, false, m_ImageFrame, m_ImageFrame.getSTLSplitter(), m_ImageFrame.isShowAnnotations(), m_ImageFrame.isShowMesurements());
  }

  private void onExportDicomImage ()
  {
    CUser approval = null;
    boolean lockUserDlg, userHint;
    if (m_CUser == null || m_CPatient == null)
      return;
    if (!m_CUser.hasPermission(73))
    {
      lockUserDlg = RxSettings.getGN(7, -1) != 1;
      userHint = RxSettings.getGN(12, 0) > 0;
      LoginDialog dlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, lockUserDlg, ResImg.L_APPROVAL_FOR_EXPORT,
                                        RxText.T_ERR_APPROVAL, true, userHint);
      approval = dlg.getApproval(this);
      if (approval == null || !approval.hasPermission(73))
      {
        JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    else
      approval = m_CUser;
    ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, m_CLocalSettings, approval, m_App, m_ImageFrame);
  }

  private void getAcceptedImagingPlans ()
  {
    // The list is cleared first, so after a missing patient or user, or a failed query, it stays
    // null, and getPlanForImageType then returns null.
    m_AcceptedPlans = null;
    if (m_CPatient == null || m_CUser == null)
      return;
    try
    {
      ImagingPlan plan = new ImagingPlan();
      plan.setPatientID(m_CPatient.getPersonID());
      plan.setUpdatedBy(m_CUser.getPersonID());
      m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, true);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + t;
      JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      RxLogWriter.writeLogMsg(msg, true);
    }
  }

  /**
   * Finds the accepted imaging plan for the incoming image.
   * If any plans fit the image, then the user must decide.
   *
   * @param imageType - the image-type (panorama, teleradiogram, etc.)
   * @param stlFlag- the STLFlag to indicate which kind of plans (tc or stl-plans)
   *
   * @return the CImagingPlan, that is found for the incoming image
   */
  private CImagingPlan getPlanForImageType (int imageType, int stlFlag)
  {
    if (m_AcceptedPlans == null)
      return null;
    // there may be more than one fitting plan ...
   CImagingPlan retVal = null;
   ArrayList<CImagingPlan> fittingPlans = new ArrayList<>(m_AcceptedPlans.size());
   for (CImagingPlan cPlan : m_AcceptedPlans)
   {
    // With stlFlag 1, plans without a template (ID 0) are skipped. With stlFlag 2, plans with a
    // template are skipped. Any other value keeps all plans.
    if ((stlFlag == 1 && cPlan.getPlan().getTemplateID() == 0) ||
      (stlFlag == 2 && cPlan.getPlan().getTemplateID() > 0)) {
      continue;
    }

    if (cPlan.findFreeImage(imageType, 0, 0) != null)
    {
      retVal = cPlan;
      fittingPlans.add(cPlan);
    }
   }
   // Whenever at least one plan fits, even just one, the chooser dialog decides. Cancelling it
   // returns null, not the last fitting plan.
   if (fittingPlans.size() > 0)
     retVal = getSelectedPlan(fittingPlans);
   return retVal;
  }

  /**
   * Lets the user select one of the imaging plans that fit the incoming image.
   *
   * @param fittingPlans the plans
   * @return the selected plan or null, if there was no selection.
   */
  private CImagingPlan getSelectedPlan (ArrayList<CImagingPlan> fittingPlans)
  {
    PlanChooserDlg dlg = new PlanChooserDlg(m_MainFrame, null, fittingPlans);
    dlg.setVisible(true);
    if (dlg.getReturnValue() == JOptionPane.OK_OPTION)
    {
      return dlg.getSelectedPlan();
    }
    return null;
  }

  /**
   * Stores the ImagingPlan. If the CImagingPlan has no planID, then a new
   * plan is inserted, otherwise it is updated. The stored plan replaces
   * the old one in the list of accepted plans.
   *
   * @param images the images of the plan
   * @param plan the imaging plan
   * @param refStudy
   *
   * @return the updated imagingPlan
   */
  private CImagingPlan updatePlan (LinkedList<CDecodedImage> images,
                                   CImagingPlan plan,
                                   CStudy refStudy)
  {
    CImagingPlan resultPlan = null, tmp;
    // The ID is read before storing, so a new plan (ID 0) is matched against list entries that
    // still have ID 0.
    int planID = plan.getPlan().getPlanID();
    if (planID == 0)
    {
      resultPlan = insertImagingPlan (m_MainFrame, plan);
    }
    else
    {
      // The update is given both the plan and a copy of it made before the call.
      CImagingPlan planClone = CImagingPlan.cloneCPlan(plan);
      resultPlan = updateImagingPlan(m_MainFrame, plan, planClone);
    }

    tmp = null;
    // update the plan in the list
    if (m_AcceptedPlans != null)
    {
      for (CImagingPlan cplan : m_AcceptedPlans)
      {
        if (cplan.getPlan().getPlanID() == planID)
        {
          tmp = cplan;
          break;
        }
      }
    }
    // Only a plan already in the list is replaced. The stored plan is moved to the front, and a
    // plan that was not in the list is not added.
    if (tmp != null)
    {
      m_AcceptedPlans.remove(tmp);
      m_AcceptedPlans.addFirst(resultPlan);
    }
    return resultPlan;
  }

  /**
   * returns the study from the imaging plan.
   * First a search is done, if there is a cStudy for the plan in the
   * imgContext. If there is no such study, then the template of the
   * plan will be used.
   *
   * @param imgPlan The imaging-plan with or without study
   * @return the study, or null if none is found
   */
  private CStudy getStudyForImagingPlan (CImagingPlan imgPlan)
  {
    int studyID;
    CStudy retVal = null;
    Study selectedStudy;
    CTemplate template;
    int templateID;
    ImagingPlan p = imgPlan.getPlan();
    studyID = p.getStudyID();
    templateID = p.getTemplateID();
    if (studyID > 0)
    {
      // A study ID that is not loaded in the image context falls through to building a new study
      // from the template.
      retVal = m_ImgContext.getCStudy(studyID);
    }
    if (retVal == null && templateID > 0)
    {
      // new study requested
      try
      {
        template = m_ImagingProxy.selectCTemplate(templateID);
        if (template != null)
        {
          selectedStudy = new Study();
          selectedStudy.setPatientID(m_CPatient.getPersonID());
          selectedStudy.setTemplateID(templateID);
          // The new study is not stored here; it only gets the patient and the template ID.
          retVal = new CStudy(selectedStudy, template);
        }
      }
      catch (Throwable t)
      {
        // A database failure is shown to the user, and the method then returns null.
        JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + t, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      }
    }
    return retVal;
  }

  /**
   *
   * @return true, if the selected patient is pregnant.
   */
  private boolean isPatientPregnant ()
  {
    boolean retVal = false;
    // Without a patient or dental record services, the patient counts as not pregnant.
    if (m_CPatient != null && m_DentalRecordServices != null)
    {
      retVal = m_DentalRecordServices.isPatientPregnant();
    }
    return retVal;
  }

  /**
   * Returns the mask for the primary teeth.
   *
   * @return mask for the primary teeth.
   */
  private int getPrimaryToothMask ()
  {
    int retVal = 0;
    // The mask is 0 when there is no patient or no dental record services.
    if (m_CPatient != null && m_DentalRecordServices != null)
    {
      retVal = m_DentalRecordServices.getPrimaryTeethMask();
    }
    return retVal;
  }

  /**
   * Applies a study to the image frame.
   *
   * @param refCStudy the study
   */
  public void setStudyLayout (CStudy refCStudy)
  {
    LinkedList<CStudyImage> studyImages;
    LinkedList<CTemplateImage> templateImages = refCStudy.getCTemplate().getCTemplateImages();
    CDecodedImage cImage;

    m_ImageFrame.resetCursor();
    setCursor(UITools.WAIT_CURSOR);

    for (CTemplateImage cti : templateImages)
    {
      studyImages = cti.getCStudyImages();
      if (studyImages != null)
      {
        for (CStudyImage csi : studyImages)
        {
          cImage = csi.getCDecodedImage();
          if (cImage != null)
          {
            // Every study image that already has a decoded image is loaded at full size before the
            // frame takes over the layout.
            getFullSizedImage(cImage);
          }
        }
      }
    }
    m_ImageFrame.setStudyLayout(refCStudy);
    prepareImageView();
    // The wait cursor is reset only on a normal return; an exception above leaves it showing.
    setCursor(UITools.DEFAULT_CURSOR);
  }
}
