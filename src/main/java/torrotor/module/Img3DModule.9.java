package torrotor.module;

import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Imaging module panel for 3D volumes and surface scans. It ties the volume preview list, the
 * stitch dialog and the properties dialogs to the imaging proxy.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
    public IImagingProxy m_ImagingProxy;
    public LinkedList<ImageInfo> m_CTImages;

    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    public CWorklistEntry m_WorklistEntry;
    private IImagingServices m_ImagingServices;

    public VoxelCubeUI m_VoxelCubeUI;
    public SurfaceScanUI m_SurfaceScanUI;
    private MyCardLayout m_MainCardLayout;

    public ImageController m_ImageController;

    protected JTabbedPane m_TabbedPane;
    protected CUser m_CUser;
    public CPatient m_CPatient;

    protected AbstractButton m_ButtonIOScanImport;

    protected AbstractButton[] m_ImagingButtons;
    protected AbstractButton[] m_ExplorerButtons;
    protected AbstractButton[] m_ProFaceButtons;
    protected AbstractButton[] m_CompareButtons;
    public JComboBox m_ComboImageList;
    public ProgressMonitor m_ProgressMonitor;
    public VolumePreview m_VolumePreview;

    /**
     * Tab index of the surface scan view. onDelete compares it with the selected tab.
     */
    protected int m_SurfaceScanIndex = 6;
    protected StitchDialog m_StitchDialog;
    Img3DPropertiesDlg m_PropertiesDlg;
    SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;

    @Override
    public CImage getPreviewImage(int iImageID)
    {
        // Stays -1 when no usable row matches, and then the method returns null.
        int iImage = -1;
        int a = 0;

        CImage previewImage = null;
        CImage foundImage = null;
        for (CImage cImage : m_VolumePreview.m_VolumeTableModel.m_CImages)
        {
            // Counted before the skip checks, so null and archived rows still advance it and a - 1
            // is a position in m_CImages, not among the listed rows.
            a++;
            if (cImage == null || cImage.isArchived())
                continue;

            if (cImage.getImageID() == iImageID)
            {
                iImage = a - 1; // Index of the matching row
                foundImage = cImage;
                break;
            }
        }

        if (iImage != -1)
        {
            // First try to read the preview image from database
            try
            {
                previewImage = m_ImagingProxy.getPreviewCImage(m_VolumePreview.m_VolumeTableModel.m_CImages[iImage], -1);
            }
            catch (Exception e)
            {
                System.out.println("(getPreviewImage:3D) Can not get preview image from DB\r\n");

                // Try to read the preview image from DICOM file
                File file = m_VolumePreview.m_VolumeTableModel.m_Files[iImage];
                // The file handle is retried once after one second. If it is still null, null is
                // returned rather than a preview.
                if (file == null)
                {
                    // Wait if the file handles are not ready yet
                    System.out.println("Img3DModule: getPreviewImage() - could not get file handle. Read  from database.");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e2)
                    {
                    }
                    // Try to get file handle once more
                    file = m_VolumePreview.m_VolumeTableModel.m_Files[iImage];
                    if (file == null)
                        return null;
                }

                // Read the preview image from the DICOM file
                RawImage rawImage = m_VolumePreview.readDicomPreview(file, foundImage, -1);
                // A copy of the row's image is returned even when the DICOM read yields no raw
                // image, just without pixel data.
                previewImage = new CImage(foundImage);
                if (rawImage != null)
                {
                    previewImage.setRawImage(rawImage);
                }
            }
        }
        return previewImage;
    }

    protected void enableImagingButtons(boolean enable)
    {
        if (m_ImagingButtons != null)
        {
            for (int a = 0; a < m_ImagingButtons.length; a++)
                m_ImagingButtons[a].setEnabled(enable);
        }
    }

    private void enableExplorerButtons(boolean enable)
    {
        if (m_ExplorerButtons != null)
        {
            for (int a = 0; a < m_ExplorerButtons.length; a++)
                m_ExplorerButtons[a].setEnabled(enable);
        }
    }

    private void enableProFaceButtons(boolean enable)
    {
        if (m_ProFaceButtons != null)
        {
            for (int a = 0; a < m_ProFaceButtons.length; a++)
                m_ProFaceButtons[a].setEnabled(enable);
        }
    }

    private void enableCompareButtons(boolean enable)
    {
        if (m_CompareButtons != null)
        {
            for (int a = 0; a < m_CompareButtons.length; a++)
                m_CompareButtons[a].setEnabled(enable);
        }
        // The import button is always set opposite to the compare buttons, and unlike them it is
        // not null-checked. It must exist before this is called.
        m_ButtonIOScanImport.setEnabled(!enable);
    }

    private void enableJawTrackingButtons(boolean enable)
    {
        if (m_ProFaceButtons != null)
        {
            for (int a = 0; a < m_ProFaceButtons.length; a++)
                m_ProFaceButtons[a].setEnabled(enable);
        }
    }

    protected void onStitch(final LinkedList<Integer> checkedImages, final boolean vertical)
    {
        // The dialog is built once and reused until a stitch finishes or the dialog closes without
        // a stitch thread. checkedImages and vertical only take effect when it is built, so the
        // retry with null keeps the earlier selection.
        if (m_StitchDialog == null)
            m_StitchDialog = new StitchDialog(Img3DModule.this, m_App.getMainFrame(), m_CTImages, m_ComboImageList,
                    m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), checkedImages, vertical);

        LoginDialog.centerOnComponent(this, m_StitchDialog);

        m_StitchDialog.setVisible(true);

        // The dialog leaves a thread behind only when a stitch was requested. Its run and the wait
        // happen on a separate thread so the caller is not blocked.
        if (StitchDialog.m_StitchThread != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The trailing spaces widen the message label, and so the popup.
                    m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,
                            ResImg3D.MSG_STITCHING_IMAGE + "                        ",
                            ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
                    // Both delays at zero plus the first setProgress call make the monitor pop up
                    // at once instead of after the default wait.
                    m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
                    m_ProgressMonitor.setProgress(1);

                    StitchDialog.m_StitchThread.start();
                    try
                    {
                        StitchDialog.m_StitchThread.join();

                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace(System.out);
                    }
                    m_ProgressMonitor.close();
                    // A negative code reopens the same dialog on the event thread. Otherwise the
                    // result is shown and the next stitch builds a fresh dialog.
                    if (StitchDialog.m_StitchReturnCode < 0)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onStitch(null, vertical);
                            }
                        });
                    }
                    else
                    {
                        if (m_StitchDialog.getSavedImage() != null)
                            setCImage(m_StitchDialog.getSavedImage(), true);
                        m_StitchDialog = null;
                    }
                }
            }).start();
        }
        else
        {
            m_StitchDialog = null;
        }

    }

    //////////////////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////////////////

    public void deleteImage(CImage cImage)
    {
        // Nothing happens without a services object that grants delete rights.
        if (m_ImagingServices != null && m_ImagingServices.authorizedForDelete(this))
        {
            if (JOptionPane.showConfirmDialog(this, ResImg.Q_INACTIVATE_IMAGE,
                    RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
            else
            {
                try
                {
                    // Shapes and image data are cleared before the server update, so they stay
                    // cleared even if the update fails.
                    cImage.resetShapes();
                    cImage.resetImageData();

                    ImageInfo imageInfo = cImage.getImageInfo();
                    // The copy is taken before any setter runs, so the proxy receives the values
                    // both before and after the change.
                    ImageInfo imageInfoOld = new ImageInfo(imageInfo);
                    imageInfo.setStatus(5);
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
                    cImage.setImageInfo(m_ImagingProxy.updateImageInfo(imageInfoOld, imageInfo));
                }
                catch (Throwable e)
                {
                    String strError = ResImg.E_UPDATE_IMAGE + " " + cImage.getImageID();
                    RxLogWriter.writeLogMsg(strError, e);
                    strError += "\n";
                    JOptionPane.showMessageDialog(this,
                            strError + e.getMessage(), RxText.L_INACTIVATE,
                            JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    // The displayed image is cleared whether or not the update succeeded, and the
                    // list is refreshed afterwards.
                    setCImage(null, false);
                }
                updateImageList(false);
            }

        }
    }

    private void onDelete()
    {
        // Deleting while the volume view is busy is refused.
        if (m_VoxelCubeUI.isBusy())
        {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
            return;
        }

        CImage cImage = m_ImageController.getCImage();

        // On the surface scan tab the current scan is deleted instead of the controller's image.
        if (m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null && m_TabbedPane != null
                && m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)
        {
            cImage = m_SurfaceScanUI.getCurrentScan();
        }
        deleteImage(cImage);
    }

    public void showProperties(CImage cImage)
    {
        // A null image opens nothing. Only one dialog of each kind is shown at a time.
        if (cImage != null && cImage.is3dVolume())
        {
            if (m_PropertiesDlg != null && m_PropertiesDlg.isShowing())
                return;

            m_PropertiesDlg = new Img3DPropertiesDlg(m_App.getMainFrame(), m_App
                    .getMainFrame(), m_ImagingProxy, cImage);

            // The volume dialog is modal only on the first tab. Elsewhere setVisible returns at
            // once and the return value is read before the user answers.
            if (m_TabbedPane.getSelectedIndex() == 0)
            {
                m_PropertiesDlg.setModal(true);
            }
            m_PropertiesDlg.setVisible(true);

            // A return value of 0 pushes the edited image back through the controller.
            if (m_PropertiesDlg.getReturnValue() == 0)
                m_ImageController.updateImage(this, cImage);
        }
        else if (cImage != null && cImage.getImageType() == 8)
        {
            if (m_SurfaceScanPropertiesDlg != null && m_SurfaceScanPropertiesDlg.isShowing())
                return;

            m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg(m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cImage);
            m_SurfaceScanPropertiesDlg.setModal(true);
            m_SurfaceScanPropertiesDlg.setVisible(true);

            if (m_SurfaceScanPropertiesDlg.getReturnValue() == 0)
            {
                m_ImageController.updateImage(this, cImage);
            }

        }
    }

    private void onShowProperties()
    {
        CImage cImage = m_ImageController.getCImage();

        if (m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
        {
            Object cardControl = m_MainCardLayout.getCurrentCard();

            // On the surface card a shape must be selected. Its image is the current scan when the
            // IDs match, and otherwise it is fetched by ID alone.
            if (cardControl.equals("SURF"))
            {
                if (m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected())
                {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                int iImageID = m_SurfaceScanUI.getCImageIDForSelected();

                if (m_SurfaceScanUI.getCurrentScan().getImageID() == iImageID)
                {
                    cImage = m_SurfaceScanUI.getCurrentScan();
                }
                else
                {
                    ImageInfo tempInfo = new ImageInfo();
                    tempInfo.setImageID(iImageID);

                    try
                    {
                        cImage = m_ImagingProxy.getCImage(tempInfo, false, false);
                    }
                    catch (Exception e)
                    {
                        // On failure cImage keeps the controller's image.
                        RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
                    }
                }
            }

        }

        if (cImage == null)
        {
            // Fall back to the image selected in the volume table
            if (m_VolumePreview.m_VolumeTable.getSelectedRow() >= 0)
                cImage = m_VolumePreview.m_VolumeTableModel.m_CImages[m_VolumePreview.m_VolumeTable.getSelectedRow()];

            if (cImage == null)
                return;
        }

        showProperties(cImage);
    }

}
