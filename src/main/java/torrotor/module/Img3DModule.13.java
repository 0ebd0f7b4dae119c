package torrotor.module;
import java.awt.Frame;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.SmartPanRecoverer;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanelPainter;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener,
  I3DImagingServices, ICloudSteward {

  public IImagingProxy m_ImagingProxy;

  public LinkedList<ImageInfo> m_CTImages;

  public IRxApplication m_App;

  public Device m_ClientWorkstation;

  private SettingsDelegator m_SettingsDelegator;

  public CWorklistEntry m_WorklistEntry;

  private IImagingServices m_ImagingServices;

  public VoxelCubeUI m_VoxelCubeUI;

  public SurfaceScanUI m_SurfaceScanUI;

  private JPanel m_MainPanel;

  public ImageController m_ImageController;

  protected JTabbedPane m_TabbedPane;

  private NorreVia m_NORREVIA;

  public CPatient m_CPatient;

  protected CUser m_CUser;

  public JPanel m_ToolBarPanel;

  /**
   * Set by initStitching when a volume carries a vertical rotation id. It is reset at the start of
   * every capture.
   */
  protected boolean m_VerticalStitchingMode = false;

  /**
   * Smallest stitch offsets seen by initStitching, starting from 1000 on each stitch check.
   */
  private double m_MinStitchX = 1000;

  private double m_MinStitchY = 1000;

  /**
   * When false, image type 8 (ProFace) results are neither selected nor added to the image list.
   */
  protected boolean m_ProFaceEnabled = false;

  /**
   * Launches the modal CBCT capture dialog. When not in measuring mode the module's components are hidden
   * while the dialog is shown; afterwards they are shown again and the captured images are displayed.
   */
  public void onCaptureCBCTInner(boolean askHuCorrection, boolean inMeasuringMode, String dataSetID, boolean inARSMode) {
    //
    // do nothing while the voxel cube is busy
    //
    if (m_VoxelCubeUI.isBusy() == true) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
      return;
    }
    //
    // now get the reconstruction IP and port
    //
    String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
    int reconstructionPort = m_SettingsDelegator.getIntVal(1);
    //
    // If we are not running in Viewer Mode and Reconstructionstation is not configured then do not allow
    // the user to use this feature
    //
    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // Outside viewer mode a reconstruction link is required. A missing or empty address, or a
    // negative port, stops the capture here.
    if (!isViewer &&
      (sReconstructionIP == null || sReconstructionIP.length() == 0 || reconstructionPort < 0)) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED,
        null, JOptionPane.WARNING_MESSAGE);
      return;
    }
    //
    // in viewer mode use fixed reconstruction link values
    //
    if (isViewer) {
      // Viewer mode ignores the configured link and always uses these fixed values.
      sReconstructionIP = "10.0.0.5";
      reconstructionPort = 5000;
    }
    boolean stitched = false;
    //
    // reset the vertical stitch flag
    //
    m_VerticalStitchingMode = false;
    //
    // prepare a list we will use for determining what has been stitched
    //
    LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();

    try {
      CImage cimage = null;
      VoxelCubeUI voxelCubeUIToPass = null;
      SlicePanelPainter painter = null;
      //
      // if this is the first time the user is trying to capture, create a new one
      //
      if (m_NORREVIA == null) {
        // The API object is created on first use with the link values current at that moment and
        // is reused by later calls. The station address is still passed explicitly to each
        // request.
        m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
      }
      //
      // when not in measuring mode, hide the module's components during the capture
      //
      if (inMeasuringMode == false) {
        // The current image is cleared before the components are hidden, and the components are
        // shown again once the modal dialog returns.
        setCImage(null, false);
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          m_MainPanel.setVisible(false);
        } else {
          m_TabbedPane.setVisible(false);
        }
        m_ToolBarPanel.setVisible(false);
      } else {
        cimage = m_ImageController.getCImage();
        if (cimage != null) {
          //
          // a CImage is given, so this run is meant for removing artifacts
          //
          m_VoxelCubeUI.m_ReReconstruct = false;
          // An image whose attribute 8 is positive is refused for artifact removal before any
          // dataset lookup.
          if (cimage.getIntAttrib(8) > 0) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL,
              ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
            return;
          }
          //
          // reuse the dataset id stored in the CImage if there is one, otherwise ask for it
          //
          dataSetID = cimage.getStringParam(605);
          if (dataSetID == null || dataSetID.trim().length() < 1) {
            dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
          }
          if (dataSetID == null) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID,
              ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
            return;
          }
        } else { //there was no CImage passed to us
          //
          // re-reconstruction
          //
          m_VoxelCubeUI.m_ReReconstruct = true;
          //
          // ask whether to do the HU Correction on Re-Reconstruction if needed,
          // then ask the user for the dataset id. If the user cancels return.
          //
          if (askHuCorrection) {
            String[] list = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION,
              ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
            Object selected = JOptionPane.showInputDialog(m_VoxelCubeUI,
              ResImg3D.MSG_RERECONSTRUCTION,
              ResApp.L_RERECONSTRUCTION, JOptionPane.QUESTION_MESSAGE, null, list, list[0]);
            if (selected == null) {
              // cancelled: show the components again
              if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                m_MainPanel.setVisible(true);
              } else {
                m_TabbedPane.setVisible(true);
              }
              m_ToolBarPanel.setVisible(true);
              return;
            } else if (selected == list[0]) {
              m_VoxelCubeUI.m_HUCorrection = true;
            } else {
              m_VoxelCubeUI.m_HUCorrection = false;
            }

            if (dataSetID == null) {
              // this is used only if we dont have a cimage passed to us and
              // if we dont have a dataset id passed to us
              //
              dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
            }
          } else {
            dataSetID = getDataSetID(cimage, m_NORREVIA, sReconstructionIP, reconstructionPort, false, false);
          }
          if (dataSetID == null) {
            return;
          }
        }
        //
        // embedded versions of the SlicePanelPainter(s) are used any way.
        //
        voxelCubeUIToPass = m_VoxelCubeUI;
        // In measuring mode the dialog draws into the embedded Z-direction slice painter. Outside
        // it, painter and voxelCubeUIToPass stay null.
        painter = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
      }

      boolean showStraightenForSelectedVolume = m_App.isModuleOrFeatureLicensed(8);
      //
      // this is the modal dialog controlling the capture and reconstruction of images.
      // In measuring mode we pass the VoxelCubeUI and its slice painter.
      //
      CBCTCaptureDlg dlg = new CBCTCaptureDlg(m_App.getMainFrame(), painter, this,
        m_NORREVIA, m_ImagingProxy, sReconstructionIP, reconstructionPort, m_CPatient, m_CUser, m_WorklistEntry,
        m_ClientWorkstation.getDeviceID(), inMeasuringMode, voxelCubeUIToPass,
        dataSetID, showStraightenForSelectedVolume, inARSMode);
      dlg.setVisible(true);

      if (inMeasuringMode == false) {
        // show the components again since the capture dlg is done
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          m_MainPanel.setVisible(true);
        } else {
          m_TabbedPane.setVisible(true);
        }
        m_ToolBarPanel.setVisible(true);
      }

      //
      // if we have a 2D image we exit now
      //
      if (m_NORREVIA.wasIt2DImage()) {
        m_VoxelCubeUI.setVisible(true);
        // clear the selected image
        m_ImagingServices.setSelectedWithCDImages(null);
        return;
      }

      //
      // we may have stitched volumes in here
      //
      if (dlg.getReturnValue() == 0) {
        // The return value 0 is taken as a completed capture. An empty saved list still counts as
        // a failure, and the saved images are reset before returning.
        if (dlg.getSavedImages().size() < 1) {
          System.out.println("SAVED:" + dlg.getSavedImage());
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" +
            ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
          dlg.resetSavedImage();
          return;
        }
        setCImage(null, false);
        //
        // ensure any old data pointers are finalized
        //
        System.gc();

        //
        // check whether the saved volumes are to be stitched
        //
        stitched = initStitching(dlg.getSavedImages(), imagesToOpen);

        if (!inARSMode) {
          if (!stitched) {
            System.out.println("Img3DModule:onCaptureCBCT:only one volume:calling setCImage");
            //
            // check if there is a ProFace volume in the list
            //
            boolean profaceVolumeInSavedImages = false;
            boolean normalVolumeInSavedImages = false;
            // flag to indicate the ProFace image had existed in the list before
            boolean volumeInListBeforeReconstruction = false;
            int index = 0;
            CImage profaceSavedImage = null;
            for (CImage ci : dlg.getSavedImages()) {
              if (ci.getImageType() == 8) {
                System.out.println("Img3DModule:onCaptureCBCT:ProFace image found in SavedImages:" + index);
                profaceVolumeInSavedImages = true;
                profaceSavedImage = ci;
                //
                // check whether the ProFace image is already in the list
                //
                for (ImageInfo info : m_CTImages) {
                  if (info.getImageID() == profaceSavedImage.getImageID()) {
                    volumeInListBeforeReconstruction = true;
                  }
                }
              } else if (ci.getImageType() == 5) {
                normalVolumeInSavedImages = true;
              }
              index++;
            }
            boolean bothExisted =
              profaceVolumeInSavedImages && normalVolumeInSavedImages;
            //
            // handle the case that both ProFace and CT volumes exist
            //
            if (bothExisted) {
              ImageInfo infoProface = new ImageInfo(profaceSavedImage.getImageInfo());
              if (m_CTImages == null) {
                m_CTImages = new LinkedList<ImageInfo>();
              }
              // addFirst puts the ProFace entry at the head of the list before the list is
              // reapplied.
              m_CTImages.addFirst(infoProface);
              // move the ProFace image to the front of the list
              setImageList(m_CTImages, false, false);
            }
            // we have to make the profaceSavedImage the best m_CImage
            else if (profaceVolumeInSavedImages) {
              if (profaceSavedImage != null) {
                setCImage(profaceSavedImage, !volumeInListBeforeReconstruction);
              }
            }
            // nothing more is selected if the first image is a ProFace image and ProFace is not enabled
            if (dlg.getSavedImages().getFirst() == null ||
              dlg.getSavedImages().getFirst().getImageType() != 8 ||
              m_ProFaceEnabled) {
              if (dlg.getSavedImages().getFirst().getImageType() == 8
                && (dlg.getSavedImages().size() > 1)) {
                // there are multiple images but the first image is a ProFace image
                setCImage(dlg.getSavedImages().get(1), /*notifySelection*/ true);
              } else if (!profaceVolumeInSavedImages || profaceSavedImage == null || bothExisted) {
                setCImage(dlg.getSavedImages().getFirst(), true);
              }
            }

          } else {
            //
            // case of adding a series of volumes
            //
            System.out.println("Img3DModule:onCaptureCBCT:multiple volumes:adding to list:" + dlg.getSavedImages().size());
            for (CImage ci : dlg.getSavedImages()) {
              ImageInfo info = new ImageInfo(ci.getImageInfo());
              if (m_CTImages == null) {
                m_CTImages = new LinkedList<ImageInfo>();
              }
              // skip ProFace images unless ProFace is enabled
              if (info.getImageType() == 8 && !m_ProFaceEnabled) {
                continue;
              }
              // addFirst reverses the saved order: saved A then B gives a list starting B, A,
              // followed by the earlier entries.
              m_CTImages.addFirst(info);
            }
            setImageList(m_CTImages, false, false);
          }
        }
        //
        // finalize the PM3D captured images
        //
        dlg.resetSavedImage();
      } else {
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
          this.setIndex(0); // display first image
        }
      }
    } catch (Throwable ex) {
      //
      // an unexpected error occured
      //
      ex.printStackTrace(System.out);
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ex, ResImg3D.L_CAPTURE_CBCT,
        JOptionPane.ERROR_MESSAGE);
      return;
    } finally {
      // This finally block also runs after every early return inside the try, so the cube is shown
      // again and the lookup table refreshed on each exit path, including the error path.
      m_VoxelCubeUI.setVisible(true);
      //
      // if we have several volumes carry on with stitching now
      //
      if (true == stitched) {
        // Stitching is queued with invokeLater so it starts only after this method and its finally
        // block have finished on the event thread. imagesToOpen and m_VerticalStitchingMode must
        // already be filled by initStitching at that point. The stitch is started even in ARS
        // mode.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            onStitch(imagesToOpen, m_VerticalStitchingMode);
          }
        });
      }
      m_VoxelCubeUI.lookupTableChanged();
    }
  }

  /**
   * support function
   * initialize the stitching logic and return whether this is a stitching case;
   * the ids of the volumes are added to volumeList
   */
  protected boolean initStitching(LinkedList<CImage> allVolumes, LinkedList<Integer> volumeList) {
    try {
      //
      // only stitch if the list contains more than one single volume
      //
      int volumeCounter = 0;
      for (CImage ci : allVolumes) {
        if ((ci.getImageType() == 5) && (ci.getRawImage() != null)) {
          volumeCounter++;
        }
      }
      // A stitch needs at least two entries of image type 5 that carry raw image data. Other
      // entries do not count here, but they are still added to volumeList below.
      if (volumeCounter <= 1) {
        return false;
      }
      //
      // reset the minimal stitch coordinates
      //
      m_MinStitchX = 1000;
      m_MinStitchY = 1000;

      //
      // check all volumes for the vertical stitching mode and the minimal x,y coordinates
      //
      for (CImage ci : allVolumes) {
        ImageParam irotationidc = ci.getImageParam(1000);
        //
        // check for vertical stitching mode By checking for the Rotation
        // Ids for all of the currently supported vertical stitch modes
        //
        if (irotationidc != null &&
          (((int) irotationidc.getDoubleValue() == 203) ||
          ((int) irotationidc.getDoubleValue() == 216) ||
          ((int) irotationidc.getDoubleValue() == 225) ||
          ((int) irotationidc.getDoubleValue() == 320))) {
          m_VerticalStitchingMode = true;
        }
        ImageParam irxx = ci.getImageParam(601);
        ImageParam irxy = ci.getImageParam(602);

        if (irxx != null && irxx.getDoubleValue() < m_MinStitchX) {
          m_MinStitchX = irxx.getDoubleValue();
        }
        if (irxy != null && irxy.getDoubleValue() < m_MinStitchY) {
          m_MinStitchY = irxy.getDoubleValue();
        }
        volumeList.add(new Integer(ci.getImageID()));
      }
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("Init stitching failed!", e);
    }
    // Callers read true as "stitch these volumes". Once the count check has passed, true is
    // returned even if the loop below failed partway, so volumeList may be incomplete.
    return true;
  }

  @Override
  public CImage stitchForViewer(LinkedList<CImage> images) {
    return null;
  }

  //
  // Smart Pan Reconstruction
  //
  @Override
  public void reconstructSmartPan(IImagingServices imagingServices) {
    //
    // Check to see if recon provider, if configured than get a framesetId
    //
    String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
    int reconstructionPort = m_SettingsDelegator.getIntVal(1);
    //
    // if reconstruction station is not configured then do not allow the user to use this feature
    //
    if (sReconstructionIP == null || sReconstructionIP.length() == 0 || reconstructionPort < 0) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
      return;
    }
    // check if DIDAPI available for SmartPan recon.
    boolean isAvailable = false;
    if (imagingServices != null) {
      isAvailable = imagingServices.isDidapiAvailable();
    }
    if (isAvailable == false) {
      JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
      return;
    }

    //
    // Get the Data Set Id
    //
    // if this is the first time the user is trying to capture, create a new one
    if (m_NORREVIA == null) {
      m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
    }

    // Here the dataset list is requested with testRPCOffline set. Recovery starts only for a
    // non-empty id.
    String dataSetID = getDataSetID(null, m_NORREVIA, sReconstructionIP, reconstructionPort, true, false);
    if (dataSetID != null && dataSetID.length() > 0) {
      (new SmartPanRecoverer(m_NORREVIA, imagingServices, m_ImagingProxy, this,
        sReconstructionIP, reconstructionPort, m_ClientWorkstation.getDeviceID())).
        startRecovery(dataSetID, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
    }
  }

  @Override
  public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
    // Without a surface scan UI these calls report false and do nothing.
    return m_SurfaceScanUI != null ? m_SurfaceScanUI.loadProFaceCalibrationModelsAndAutocalibrate() : false;
  }

  @Override
  public boolean loadProFaceCalibrationModels() {
    return m_SurfaceScanUI != null ? m_SurfaceScanUI.loadProFaceCalibrationModels() : false;
  }

  @Override
  public boolean saveProFaceCalibration() {
    if (m_SurfaceScanUI != null) {
      String sReconstructionIP = m_SettingsDelegator.getStringVal(1);
      int reconstructionPort = m_SettingsDelegator.getIntVal(1);
      // Creates the shared API object with the configured link if no capture has created it yet.
      if (m_NORREVIA == null) {
        m_NORREVIA = new NorreVia(null, sReconstructionIP, reconstructionPort);
      }
      return m_SurfaceScanUI.saveProFaceCalibration(m_NORREVIA);
    } else {
      return false;
    }
  }

  /**
   * Returns true if the current patient is reported pregnant by the dental record services.
   * Returns false if there is no patient or no such service.
   */
  private boolean isPatientPregnant() {
    boolean isPregnant = false;
    IDentalRecordServices dentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
    if (m_CPatient != null && dentalRecordServices != null) {
      isPregnant = dentalRecordServices.isPatientPregnant();
    }
    return isPregnant;

  }

  /**
   * get the dataset id: requests the list of known datasets from the reconstruction station.
   * A dataset matching the image date and time exactly is returned directly; otherwise the user
   * chooses one in a dialog, with the closest match preselected.
   */
  private String getDataSetID(CImage ci, NorreVia pmApi, String sIP, int port, boolean testRPCOffline, boolean fetch) {
    //
    // ask the user for the dataset id.
    //
    class FrameIDDialog extends RxDialog {

      public FrameIDDialog(Frame parent, String title, boolean modal,
        boolean resizable, CImage ci, String dateTime,
        String interval, JComboBox choice) {
        super(parent, title, modal, resizable);
        setHelpText((ci == null) ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);
        JLabel lapplies = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + dateTime);
        JLabel linterval = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + interval);

        lapplies.setAlignmentX(0f);
        choice.setAlignmentX(0f);
        add(Box.createVerticalStrut(8));
        add(linterval);
        add(lapplies);
        add(choice);
        addOkCancelPanel();
        pack();
      }

      @Override
      public void onOK() {
        this.setVisible(false);
      }

      @Override
      protected int getHelpCode() {
        return 0;
      }
    }

    JComboBox choice = new JComboBox();
    // image time of the current image
    String cit1 = "" + ((ci == null) ? "         " : ci.getImageInfo().getImageTime());

    // pad the time to nine digits
    if (cit1.length() < 9) {
      cit1 = "0" + cit1;
    }
    //
    // build the date and time down to the first six digits of the time
    //
    String time = cit1.substring(0, 6);
    String dateTime = "" + ((ci == null) ? "-       " : ci.getImageInfo().getImageDate()) + time;
    Object testFrameID = null;

    String[] frameSetList = null;
    //
    // wrap the api call in a try / catch block due to possible exceptions (bad connection to reco pc etc)
    //
    try {
      // A failure to reach the reconstruction station is reported to the user and yields null.
      frameSetList = pmApi.getFrameSetList(sIP, port, testRPCOffline);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO,
        JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // The station time is only displayed in the dialog. "-" stands in when it is not available.
    String interval = pmApi.getRecPCTime(sIP, port);
    if (interval == null) {
      interval = "-";
    }
    System.out.println("Img3DModule:getDataSetID:Reco PC Time:" + interval);
    //
    // show all values, preselect the one that matches the most.
    //
    if ((frameSetList != null) && frameSetList.length >= 1) {
      LinkedList<String> sortedList = new LinkedList<String>();
      int highMatch = 0;
      String sHighId = null;
      for (String id : frameSetList) {
        // if the match is perfect, return this id without asking the user
        if (id.equals(dateTime)) {
          return id;
        }
        int match = 0;
        int lid = id.length();
        int ldt = dateTime.length();
        // Counts the leading characters shared with dateTime. For example, "ABCDEF" against
        // "ABCXYZ" gives 3. The first id with the longest shared prefix is preselected, and later
        // ties do not replace it.
        while ((match < lid && match < ldt) &&
          (id.charAt(match) == dateTime.charAt(match))) {
          match++;
        }
        if (match > highMatch) {

          sHighId = id;
          highMatch = match;
        }
        sortedList.add(id);
      }
      Collections.sort(sortedList, new Comparator<String>() {

        @Override
        public int compare(String obj1, String obj2) {
          // The comparison is negated to sort in descending order, so "a", "c", "b" is listed as
          // "c", "b", "a".
          return -(obj1.compareTo(obj2));
        }
      });
      for (String sid : sortedList) {
        choice.addItem(sid);
      }
      if (sHighId != null) {
        choice.setSelectedItem(sHighId);
      }
    } else {
      choice.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
    }
    String L_RERECONSTRUCTION = (ci == null) ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
    if (fetch) {
      L_RERECONSTRUCTION = ResApp.L_FETCH_DATASET_FROM_RECO;
    }

    FrameIDDialog d = new FrameIDDialog(m_App.getMainFrame(), L_RERECONSTRUCTION, true, true, ci, dateTime,
      interval, choice) {
      };
    //
    // center the dialog and show it.
    //
    LoginDialog.centerOnComponent(m_App.getMainFrame(), d);
    d.setVisible(true);
    if (d.getReturnValue() == 0) {
      // The placeholder entry shown when the station returned no datasets counts as no selection.
      // null is returned for it, just as on cancel or on a failed list request, and callers treat
      // null as "abort".
      if (!((String) choice.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)) {
        return (String) choice.getSelectedItem();
      }
    }
    return null;
  }
}
