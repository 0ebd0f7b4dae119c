package renvitec.smiledesign;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;

/**
 * 
 * SmileDesignUI the User Interface class for the Smile Design module.
 * 
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
    protected CPatient m_Patient;
    protected MainImageFrame m_ImageFrame;
    protected ImageAdjustment m_ImageAdjustmentDlg;
    protected IRxApplication m_App;
    protected IImagingProxy m_ImagingProxy;
    private final JPanel m_Panel;
    SmileDesignImageList m_ProjectImageBrowser;
    public Project m_Project;

    private IControl m_TeethControl, m_SmileAreaControl;
    private ImageControlHandler m_ImageControlHandler = null;
    private ImagePaint m_TeethContolPaintListener;

    SmileDesignDB m_DB;
    private IImagingServices m_ImagingService;
    private int m_TeethShapeStyle = 113;
    private boolean m_ImageOpen = false;
    Timer m_LoadTimer = null;
    int m_LoadTimerTryCount = 0;

    private void loadControlsFromAnnotations(Shell shell)
    {
        System.out.println("\nLOAD SMILEDESIGN loadImagesAndControls - begin");

        XRayModule xrayModule = (XRayModule) m_ImagingService;
        if (xrayModule == null)
            return;

        ImgContext ctx = xrayModule.getImageContext();
        if (ctx == null)
            return;

        LayerImage facelayerImage = (LayerImage) shell.getFaceImage();
        if (facelayerImage != null)
        {
            CDecodedImage decodedFaceImage = facelayerImage.getDecodedImage();

            // Controls are loaded from the face image's annotations; with no face layer, no
            // controls and no layer positions are restored.
            for (IControl control : m_DB.loadControls(decodedFaceImage.getCImage()))
                shell.addControls(control);

            SmileDesignAnnotation.setFaceImageFromAnnotation(facelayerImage,
                    decodedFaceImage.getCImage().getActiveCAnnotations());
            facelayerImage.updateDisplayImage();

            LayerImage layerIntraImage = (LayerImage) shell.getIntraImage();

            if (layerIntraImage != null)
            {
                CDecodedImage decodedIntraImage = layerIntraImage.getDecodedImage();
                CImage cImage = decodedIntraImage.getCImage();

                // The return value is not used here; the intra layer settings are read from the
                // layer's own image annotations below.
                m_DB.getSmileIntraImages(ctx, decodedFaceImage);

                layerIntraImage.setTransparency(SmileDesignAnnotation.getTransparency(cImage));
                layerIntraImage.setVisible(SmileDesignAnnotation.getIsVisible(cImage));
                layerIntraImage.setType(1);

                LinkedList annos = decodedIntraImage.getCImage().getActiveCAnnotations();
                System.out.println("Setting Intra Position: intraImage: annos.count: " + annos.size());
                SmileDesignAnnotation.setIntraImageFromAnnotation(layerIntraImage, annos);

                layerIntraImage.updateDisplayImage();
            }
        }

        // After loading, the teeth shape style is set to 112 in both the image frame and the teeth
        // holder so the two agree.
        m_TeethShapeStyle = 112;
        m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
        TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
        if (teethHolder != null)
        {
            teethHolder.setTeethShapeStyle(m_TeethShapeStyle);
            teethHolder.setSmileArea(shell.getSmileArea());
        }

        System.out.println("LOAD SMILEDESIGN loadImagesAndControls - done\n");
    }

    public void removeContolPointers()
    {
        // remove old pointers
        releaseAllCurrentControls();
    }

    public void createContolPainters()
    {
        Shell shell = (Shell) m_Project.getShell();
        ImageControl ctrl = getImageControl();
        if (shell.getSelectedImage() == null)
            return;

        if (m_ImageControlHandler == null)
            return;

        m_TeethControl = shell.getTeethHolder();
        m_SmileAreaControl = shell.getSmileArea();

        if (m_TeethControl != null)
        {
            // Any earlier teeth painter is unregistered first, so repeated calls never leave two
            // painters drawing the teeth.
            if (m_TeethContolPaintListener != null)
            {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
                m_TeethContolPaintListener = null;
            }
            m_TeethContolPaintListener = new ImagePaint(shell, ctrl, m_TeethControl);
            // The same paint order value is passed to the handler and stored on the listener, so
            // the two stay in step.
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 30);
            m_TeethContolPaintListener.zorder = 30;

            // The teeth overlay follows the state of toolbar button 105.
            boolean state = getButtonState(105);
            m_TeethControl.setVisible(state);
            System.out.println("setControlPainters - set teeth visible: " + state);
        }
        if (m_SmileAreaControl != null)
        {
        }

        // A visible intra layer is shown again on top of the new painters.
        LayerImage layerIntraImage = (LayerImage) shell.getIntraImage();
        if (layerIntraImage != null && layerIntraImage.isVisible())
        {
            onShowIntraOral(1);
        }
    }

    /**
     * Saves the changes of the current project to the database annotations.
     */
    public void saveProjectToDatabase()
    {
        saveProjectToDatabase(m_Project);
    }

    public void saveProjectToDatabase(final Project project)
    {
        Thread thread;
        thread = new Thread()
        {
            public void run()
            {
                m_DB.saveToAnnotation(project, false);
            }
        };
        // run() executes on the calling thread, so the save is synchronous
        thread.run();

        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Images may not be in the imaging context yet when this is called, so the context is polled
     * once a second until it holds at least one image.
     */
    public void loadSmileImages()
    {
        System.out.println("SmileDesignUI::loadSmileImages - waiting for images from xraymodule");
        // The retry budget is reset on every call, so each request gets the full wait even if an
        // earlier one was partly used up.
        m_LoadTimerTryCount = 0;
        // An existing timer is reused and restarted rather than replaced, so at most one poller
        // with this listener exists per instance.
        if (m_LoadTimer != null)
        {
            if (m_LoadTimer.isRunning())
            {
                System.out.println("already waiting for images, Restart image loading");
                m_LoadTimer.restart();
            }
            else
            {
                m_LoadTimer.restart();
                System.out.println("not waiting, Restart image loading");
            }
        }
        if (m_LoadTimer == null)
        {
            m_LoadTimer = new Timer(1000, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // A null imaging service can never produce images, so polling stops for
                        // good instead of retrying.
                        XRayModule xrayModule = (XRayModule) m_ImagingService;
                        if (xrayModule == null)
                        {
                            if (m_LoadTimer != null)
                                m_LoadTimer.stop();
                            return;
                        }

                        ImgContext ctx = xrayModule.getImageContext();
                        if (ctx != null)
                        {
                            int numImages = ctx.getImageCount();
                            if (numImages > 0)
                            {
                                // The timer is stopped before loading so that a slow load cannot
                                // let another tick start a second, overlapping load of the same
                                // context.
                                m_LoadTimer.stop();
                                System.out
                                        .println("SmileDesignUI::loadSmileImages onTimer:  call for loadSmileImages");
                                loadSmileImages(false, ctx);
                            }
                        }
                        else
                            System.out
                                    .println("SmileDesignUI::loadSmileImages  on timer: m_ImgContext is null, waiting for");

                        // The counter is checked before it is incremented, so the timer stops on
                        // the tick where the count is already 601. At 1000 ms per tick that gives
                        // up after roughly ten minutes if no image context ever shows images.
                        if (m_LoadTimerTryCount > 600)
                            m_LoadTimer.stop();
                        m_LoadTimerTryCount++;
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            });

            // Coalescing drops queued ticks, so a blocked event thread does not cause a burst of
            // back-to-back load attempts afterwards.
            m_LoadTimer.setCoalesce(true);
            m_LoadTimer.setRepeats(true);
            m_LoadTimer.start();
        }
    }

    public void imageLoader(Project project, ImgContext ctx)
    {

        if (ctx == null)
            return;
        // The progress value starts at 2 and goes up by one for every face or intra image actually
        // added; skipped duplicates do not advance it.
        int prGrowth = 2;
        int direction = 1;
        // The context is put in a fixed sort order first so that getSmileImages sees the images in
        // the same order on every load.
        ctx.setSortMode(direction);
        ctx.sortData();

        ArrayList<CDecodedImage> arr = m_DB.getSmileImages(ctx, false);
        System.out.println("\nLoading DB image to project");
        System.out.println("Patient: ID:" + m_Patient.getPersonID() + " " + m_Patient.getFirstName() + " "
                + m_Patient.getLastName());
        System.out.println("Got image count: " + arr.size());
        for (CDecodedImage decodedImage : arr)
        {
            // Images already in the project are skipped, so calling this again on the same project
            // adds only the new images and creates no duplicate shells.
            if (project.containsImage(decodedImage))
            {
                System.out.println("Image already loaded, skipped: " + decodedImage.getImageID());
                continue;
            }

            ImageInfo imageInfo = decodedImage.getImageInfo();
            String datetxt = String.format(
                    "imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                    imageInfo.getImageDate(),
                    imageInfo.getImageTime(),
                    imageInfo.getUpdatedDate(),
                    imageInfo.getUpdatedTime());

            System.out.println("FACE adding image to project: ID:" + decodedImage.getImageID() + datetxt);
            updateProgressMonitor(prGrowth++);

            // Every face image gets its own new shell; its intra images go into that same shell
            // below.
            Shell shell = (Shell) project.createShell();

            LayerImage faceImage = new LayerImage(decodedImage);
            // Type 0 marks a face layer and type 1 an intra layer; the delete and load code
            // elsewhere in this class branches on these values.
            faceImage.setType(0);
            faceImage.updateDisplayImage();

            SmileDesignAnnotation
                    .setFaceImageFromAnnotation(faceImage, decodedImage.getCImage().getActiveCAnnotations());

            shell.addImage(faceImage, false);

            ArrayList<CDecodedImage> intraImages = m_DB.getSmileIntraImages(ctx, decodedImage);
            for (CDecodedImage decodedIntra : intraImages)
            {
                if (project.containsImage(decodedIntra))
                {
                    System.out.println("Intra image already loaded, skipped: " + decodedIntra.getImageID());
                    continue;
                }
                updateProgressMonitor(prGrowth++);

                CImage cImage = decodedIntra.getCImage();

                ImageInfo intraimageInfo = decodedIntra.getImageInfo();
                String intradatetxt = String.format(
                        "imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                        intraimageInfo.getImageDate(),
                        intraimageInfo.getImageTime(),
                        intraimageInfo.getUpdatedDate(),
                        intraimageInfo.getUpdatedTime());
                System.out.println("INTRA adding image to project: ID:" + decodedIntra.getImageID() + intradatetxt);

                LayerImage intraImage = new LayerImage(decodedIntra);
                intraImage.setType(1);
                intraImage.updateDisplayImage();
                // The intra layer is linked to its face layer so that its position from the
                // annotation is applied relative to that face image.
                intraImage.setParentImage(faceImage);

                SmileDesignAnnotation.setIntraImageFromAnnotation(intraImage,
                        cImage.getActiveCAnnotations());
                shell.addImage(intraImage, false);
            }

        }

    }

    /**
     * Loads the smile design images of the context into the project (a new one if requested or none
     * exists yet) and shows them in the image browser.
     */
    public void loadSmileImages(boolean createEmptyProject, final ImgContext ctx)
    {
        if (m_ImageFrame == null)
        {
            System.out.println("SmileDesignUI::loadSmileImages - m_ImageFrame is null");
            return;
        }

        System.out.println("SmileDesignUI::loadSmileImages - processing image list");
        // An existing project is kept unless a new one is asked for, and imageLoader skips images
        // it already holds, so a reload adds only what is missing.
        if (createEmptyProject || m_Project == null)
            m_Project = new Project(this);

        final Project loadedProject = m_Project;
        Thread thread;
        thread = new Thread()
        {
            public void run()
            {
                imageLoader(loadedProject, ctx);
            }
        };
        // run() executes on the calling thread, so the loading is synchronous
        thread.run();

        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // if no images then we create a new empty shell
        if (m_Project.getShell() == null)
        {
            System.out.println("No smile design images in db");
            m_Project.createShell();
        }

        // Sorting has to happen before the shell indexes are renumbered, because the indexes
        // follow list order.
        sortAllByDateDesc();
        m_Project.updateShellIndexes();

        m_ProjectImageBrowser.setProject(m_Project);
        updateImageBrowserUI();
        stopProgressMonitor();// close down the monitor
    }

    public void onClosePatient()
    {

        System.out.println("SmileDeisgn::onClosePatient()");

        // Nothing is saved for a project with no shell or no items, and the UI state is left as it
        // is in that case.
        if (m_Project == null || m_Project.getShell() == null || m_Project.getItems().isEmpty())
            return;
        createProgressMonitor("Saving smile design project");

        // The teeth holder is put back into face image mode and any control being edited is
        // finished before saving, so the saved annotations hold the final control state.
        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl();
        // The view offset and zoom of the selected image are stored before the save so they are
        // written with the project.
        saveImageViewPosition();
        saveProjectToDatabase();

        // The shell and the browser are cleared only after the save has finished.
        onCloseShell();
        m_ProjectImageBrowser.cleanup();
        m_ProjectImageBrowser.setProject(null);
        updateImageBrowserUI();

        removeContolPointers(); // remove old pointers
        stopProgressMonitor();

        disableSmileDesignButtons();
        m_ImageOpen = false;
    }

    public void cleanup()
    {
        if (m_ProjectImageBrowser != null)
            m_ProjectImageBrowser.cleanup();
        if (m_ImageFrame != null)
        {
            // Setting a null image releases the image the ImageView was holding before the
            // project's images are cleaned up.
            m_ImageFrame.setImageToFrame(null, 0); // release
                                                   // ImageView Image
            m_ImageFrame.repaintFrame();
        }
        if (m_Project != null)
        {
            m_Project.cleanup();
            m_Project = null;
        }
        if (m_ImageFrame != null)
            m_ImageFrame.closeAll();
        if (m_ImageAdjustmentDlg != null)
        {
            m_ImageAdjustmentDlg.setVisible(false);
            m_ImageAdjustmentDlg.clear();
        }
    }

    @SuppressWarnings("unused")
    public void onDeactivateImageOld(int shellId, int imageId)
    {

        Shell shell = (Shell) m_Project.getShell(shellId);
        int savedShellIndex = m_Project.getShellIndex();
        int savedImageIndex = m_Project.getShell().getSelectedIndex();

        if (shell != null)
        {
            if (JOptionPane
                    .showConfirmDialog(m_Panel, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;

            LayerImage image = (LayerImage) shell.getImage(imageId);
            CImage impl = image.getDecodedImage().getCImage();

            try
            {
                ArrayList<LayerImage> intraImages = shell.getIntraImages(impl.getImageID());

                System.out.println("deleting Cimage Id: " + impl.getImageID());
                if (m_ImagingProxy != null)
                    m_ImagingProxy.deleteImage(impl);
                shell.deleteImageWithId(imageId);

                shell.removeTeethHolder();
                shell.removeSmileArea();

                for (LayerImage intra : intraImages)
                {
                    CImage intraImplIntra = intra.getDecodedImage().getCImage();
                    System.out.println("deleting intra image Cimage Id: " + intraImplIntra.getImageID());
                    if (m_ImagingProxy != null)
                        m_ImagingProxy.deleteImage(intraImplIntra);
                    shell.removeImage(intra);
                }

                IFiles fileModule = (IFiles) m_App.getServiceProvider(IFiles.class);
                if (fileModule != null)
                {
                    System.out.println("MultiImageFrame:assignPhoto:refresh to files module");
                    fileModule.setPatient(m_Patient);
                }

            }
            catch (Throwable e)
            {
                String msg = ResImg.E_DELETE_IMAGE + " " + impl.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            }
        }

        updateImageBrowserUI();

        // selected image was deleted
        if (shellId == savedShellIndex && imageId == savedImageIndex && shell.getSelectedIndex() == -1)
        {
            int imageIndex = 0;
        }
        onSelectImage(m_Project.getImageIndex());

    }

    public void onDeactivateImage(int shellId, int imageIndex)
    {
        Shell shell = (Shell) m_Project.getShell(shellId);
        if (shell == null)
            return;

        // Control editing is finished before deleting so that no control keeps working on an image
        // that is about to be removed.
        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl(); // disable control editing

        int savedShellIndex = m_Project.getShellIndex();
        int savedImageIndex = m_Project.getShell().getSelectedIndex();
        ArrayList<CDecodedImage> deleteList = new ArrayList<CDecodedImage>();

        LayerImage image = (LayerImage) shell.getImage(imageIndex);
        if (image == null)
        {
            System.out.println("can't deactivate, is null: shell: " + shellId + " imageid: " + imageIndex
                    + " " + "\n");
            return;
        }
        CImage impl = image.getDecodedImage().getCImage();
        deleteList.add(image.getDecodedImage());
        System.out.println("add to deletelist image Id: " + impl.getImageID() + " type: "
                + (image.getType() == 0 ? "face" : "intra"));

        // Intra images linked to the image by its ID are deleted together with it, so that no
        // intra image is left without its face image.
        ArrayList<LayerImage> subimages = shell.getIntraImages(impl.getImageID());
        for (LayerImage subimg : subimages)
        {
            CDecodedImage decodedSubImage = subimg.getDecodedImage();
            CImage cSubImage = decodedSubImage.getCImage();
            deleteList.add(decodedSubImage);
            System.out.println("add to deletelist subimage Id: " + cSubImage.getImageID() + " type: "
                    + (subimg.getType() == 0 ? "face" : "intra"));
        }

        try
        {
            boolean deleted = false;
            XRayModule xrayModule = (XRayModule) m_ImagingService;
            // In standalone mode images are really deleted; otherwise they are only marked
            // inactive in the imaging module.
            if (UITools.isSmileDesignStandalone())
            {
                System.out.println("Deleting image: " + impl.getImageID());
                deleted = xrayModule.deleteImage(m_Panel, deleteList);
                System.out.println("Image deleted: " + deleted);
            }
            else
            {
                System.out.println("Inactivating image: " + impl.getImageID());
                deleted = xrayModule.inactivateImage(m_Panel, deleteList);
                System.out.println("Image inactivated: " + deleted);
            }
            // Local state changes only when the imaging module reports success, so a refused or
            // cancelled delete leaves the project as it was.
            if (deleted)
            {
                shell.setModified();

                for (CDecodedImage cimg : deleteList)
                    shell.deleteImageWithId(cimg.getImageID());

                // if face image, then need remove teeth and smileare
                if (image.getType() == 0)
                {
                    shell.removeTeethHolder();
                    shell.removeSmileArea();
                }

                // A shell that has no images left is removed from the project completely.
                if (shell.getImageCount() == 0)
                {
                    System.out.println("Last image was deleted, remove the empty shell");
                    m_Project.deleteShell(shell);
                }

                updateImageBrowserUI();

                // The project's current image is selected again, because the selected image may
                // have been the one deleted.
                onSelectImage(m_Project.getImageIndex());
            }

        }
        catch (Throwable e)
        {
            String msg = ResImg.E_DELETE_IMAGE + " " + impl.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }
    }

    public void saveImageViewPosition()
    {
        // The shell and its selected image are used as they are, so this needs a project that has
        // a shell.
        Shell shell = (Shell) m_Project.getShell();
        LayerImage imgOld = (LayerImage) shell.getSelectedImage();
        // Without a selected image or an image view there is nothing to store.
        if (imgOld == null || getImageControl() == null || getImageControl().getImageView() == null)
            return;
        ImageControl ctrl = getImageControl();

        Point pos = ctrl.getImageView().getOffset();
        double scale = ctrl.getImageView().getZoomFactor();
        if (pos != null)
        {
            imgOld.setImageViewOffset(pos); // save last position
            imgOld.setImageViewScale(scale);

            int imageid = 0;
            if (imgOld != null
                    && imgOld.getDecodedImage() != null
                    && imgOld.getDecodedImage().getCImage() != null)
                imageid = imgOld.getDecodedImage().getCImage().getImageID();
            System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n", imageid, pos.x,
                    pos.y, scale);
        }
    }

    /**
     * Restores the offset and zoom that saveImageViewPosition stored on the layer, or fits the
     * image to the screen when nothing was stored.
     */
    public void restoreImageViewPosition(LayerImage imgNew)
    {
        // Get saved position
        ImageControl ctrl = getImageControl();
        if (imgNew == null)
            return;

        Point2D pos = imgNew.getImageViewOffset();
        double scale = imgNew.getImageViewScale();
        if (pos != null)
        {

            int imageid = 0;
            if (imgNew != null
                    && imgNew.getDecodedImage() != null
                    && imgNew.getDecodedImage().getCImage() != null)
                imageid = imgNew.getDecodedImage().getCImage().getImageID();
            System.out.format("restoreImageViewPosition imageid %d: pos (%f,%f) scale: %f\n", imageid,
                    pos.getX(), pos.getY(), scale);
            ImageView view = ctrl.getImageView();
            if (view != null)
            {
                // An offset of (0,0) with scale 1 is read as "no stored position", so an image
                // whose saved view really was at the origin and unzoomed gets fitted to the screen
                // instead of restored.
                if (pos.getX() == 0 && pos.getY() == 0 && scale == 1)
                {
                    System.out.println("no stored pos found, fit to screen instead");
                    view.zoomToFit();
                }
                else
                {
                    // The offset is set both before and after the scale, so the stored offset is
                    // what remains once setImageScale has run; resized(true, false) then lets the
                    // view recompute its layout from those values.
                    view.setOffset(new Point((int) pos.getX(), (int) pos.getY()));
                    view.setImageScale(scale);
                    view.setOffset(new Point((int) pos.getX(), (int) pos.getY()));
                    view.resized(true, false);
                }
            }
        }
    }

    /**
     * The user wants to edit the comment text box for the image
     */
    public void onEditComment(int shellId, int imageId)
    {
        Shell shell = (Shell) m_Project.getShell(shellId);
        if (shell == null)
            return;
        LayerImage image = (LayerImage) shell.getImage(imageId);
        if (image == null)
            return;
        CImage impl = image.getDecodedImage().getCImage();

        // Attribute 2 of the image holds its comment text.
        String comment = impl.getStringAttrib(2);
        JTextField commentField = new JTextField(comment);

        commentField.setVisible(true);
        // The shell is marked modified so that the next save writes its annotations.
        shell.setModified();
    }

}
