package torrotor.module;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import belsatec.archive.ArchiveRetriever;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.VolumePreview;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * 
 * UI for Romexis 3D Imaging
 */
public class Img3DModule extends RxPanel 
                         implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {

    /** interface to Imaging service */
    public IImagingProxy m_ImagingProxy;

    /** 3D images about current patient */
    public LinkedList<ImageInfo> m_CTImages;

    /** current application instance */
    public IRxApplication m_App;

    /** current workstation */
    public Device m_ClientWorkstation;

    /** UI that handles surface scan files */
    public SurfaceScanUI m_SurfaceScanUI;

    /** image controller to handle different aspect of image handling */
    public ImageController m_ImageController;

    /** current open patient */
    public CPatient m_CPatient;

    /** current user */
    protected CUser m_CUser;
    
    /** drop down list of all images loaded */
    public JComboBox m_ComboImageList;

    /** cursor to use while opening/saving image */
    protected final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /** cursor to use when image opened/saved done */
    protected final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /** progress monitor shown while an image is read */
    public ProgressMonitor m_ProgressMonitor;

    /** Romexis VolumePreview */
    public VolumePreview m_VolumePreview;

    /** surface scan index */
    protected int m_SurfaceScanIndex=6;

    /** name of the image currently being read */
    private String m_CurrentImage;

    /** this is set to true if client is romexis_mpr */
    private boolean m_isMPRClient;

    /** set to true when the surface scan panel has been initialized */
    public boolean m_SurfaceScanInitDone=false;

    /** set while an image is being read */
    boolean m_ReadingImage=false;
    
    /** set while an archived image is being retrieved */
    boolean m_RetreavingImage=false;

    /** Reads image from database and loads its raw data from the local file. <br> - calls getCImage in RMI API
     * <p>
     * NOTE!!! Does not show cImage by itself!!! <br> Use setCImage(CImage) <br>
     * 
     * @param info info to image to read
     * 
     * @return cimage consisting of image info and rawimage, or null if the local file could not be read
     * 
     * @throws RemoteException
     * @throws Exception */
    public CImage readImageFromDB(ImageInfo info) throws RemoteException, Exception {
        CImage cimage=m_ImagingProxy.getCImage(info, false, false);
        ImageAttrib fileParam=cimage.getAttrib(1);
        // No progress monitor and no server fallback are used here. The result is null when
        // attribute 1 has no path, the file is missing or the load yields no raw data.
        if (fileParam!=null&&fileParam.getStringValue()!=null) {
            File file=new File(fileParam.getStringValue());
            if (file.exists()) {
                System.out.println("Img3DModule:readImageFromDB:reading local file:"+fileParam.getStringValue());
                DcmImage dcmimage=new DcmImage();
                dcmimage.loadFile(file);
                RawImage raw=dcmimage.getCDImage().getCImage().getRawImage();
                if (raw!=null) {
                    // Logs the buffer shape next to the header, e.g. 400 frames of 512*512 =
                    // 262144 values each, so that a mismatch between data and header shows in the
                    // log.
                    System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                       +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                       +":header framel:"+raw.getWidth()*raw.getHeight());
                    cimage.setRawImage(raw);

                    return cimage;
                }
            }
        }

        return null;
    }

    /**
     * Reads the image with the given id from the local file and opens it as the second image of the image controller.
     * If the image is no longer in the image list, it is removed from the current group.
     * 
     * @param imageId id of the image to read
     * @return true if the image was read and opened
     */
    public boolean readSubImageFromDB(int imageId) {
        boolean result=false;
        CImage cimage=null;
        if (m_ImagingProxy!=null&&m_CTImages!=null) {
            ImageInfo info=null;
            // The id is looked up in m_CTImages. When it is absent, the image is dropped from the
            // current group instead of being read.
            for (Iterator<ImageInfo> iterator=m_CTImages.iterator(); iterator.hasNext();) {
                ImageInfo element=iterator.next();
                if (element.getImageID()==imageId) {
                    info=element;
                    break;
                }
            }
            if (info!=null) {
                // The monitor is created only when none exists, so one instance is shared by later
                // reads.
                if (m_ProgressMonitor==null) {
                    m_ProgressMonitor=
                    new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_READING_IMAGE,
                                        ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
                    // we always show progressmonitor
                    m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
                    m_ProgressMonitor.setProgress(1);
                }
                try {
                    RawImage raw=null;
                    m_CurrentImage=(String)m_ComboImageList.getSelectedItem();
                    boolean readHeaderOnly=false;

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(info, readHeaderOnly, false);

                    if (cimage!=null) {
                        ImageAttrib fileParam=cimage.getAttrib(1);
                        if (fileParam!=null&&fileParam.getStringValue()!=null) {
                            File file=new File(fileParam.getStringValue());
                            // Only image type 5, the type handled as a CT volume, is loaded into
                            // the second slot. Any other type leaves the result false.
                            if (file.exists()&&cimage.getImageType()==5) {
                                System.out.println("Img3DModule:readImageFromDB:reading local file:"
                                                   +fileParam.getStringValue());
                                raw=readDicomFile(file);
                                if (raw!=null) {

                                    System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                                       +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                                       +":header framel:"+raw.getWidth()*raw.getHeight());
                                    m_ProgressMonitor.setProgress(90);

                                    cimage.setRawImage(raw);
                                    m_ImageController.setCImage(cimage,1);
                                    // The image in slot 1 is scaled to the pixel size of the image
                                    // in slot 0, e.g. 0.2 mm over 0.4 mm gives 0.5. The exact
                                    // comparison with 1 skips scaling only for identical pixel
                                    // sizes.
                                    double currentScale=cimage.getPixelSize_mm()/m_ImageController.getCImage(0).getPixelSize_mm();
                                    if(currentScale!=1){
                                    	m_ImageController.scaleData(currentScale,1);
                                    }
                                    m_ImageController.openImage(1);
                                    // done; close progress monitor if open
                                    m_ProgressMonitor.close();
                                    result=true; 
                                 }
                            }else {
                                // local file not found or image is not a CT volume
                            }
                        }
                    } else {
                        // image not found
                    }

                } catch (Throwable th) {
                    System.out.println("Img3DModule:readImageFromDB:"+th);
                    StackTraceElement[] stack=th.getStackTrace();
                    for (int elem=0; elem<stack.length; elem++) {
                        System.out.println(stack[elem]);
                    }
                    JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+th, RxText.T_ERR_DB,
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }else{
                //image not found, probably overwritten   
                m_ImageController.removeImageFromCurrentGroup(imageId);                
            }
        }

        return result;
    }

    /** Reads image from database. <br> - calls getCImage in RMI API
     * <p>
     * Archived images are offered for retrieval, surface scan images are shown in the surface scan panel.
     * 
     * @param info info to image to read, or null to read the image selected in the drop down list
     * @param displayImage if false, image is not displayed
     * 
     * @return cimage consisting of image info and rawimage */
    public CImage readImageFromDB(ImageInfo info, boolean displayImage) {
        CImage cimage=null;
        if (m_ProgressMonitor==null) {
            m_ProgressMonitor=
            new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
                                100);
            // we always show progressmonitor
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);
        }
        if (m_ImagingProxy!=null&&m_CTImages!=null) {
            int index=m_ComboImageList.getSelectedIndex();
            if (index>=0||info!=null) {
                ImageInfo currImage;
                // depending on the call, we get image info either directly from function parameter, or
                // we pick it up from list based on the current selection in drop down list
                if (info!=null) {
                    currImage=info;
                } else {
                    // With no info given, the combo selection index is used directly as an index
                    // into m_CTImages, so both lists must keep the same order.
                    currImage=(ImageInfo)m_CTImages.get(index);
                }
                try {
                    RawImage raw=null;
                    // m_CurrentImage is set from the combo even when info is passed in. It is
                    // cleared again when the read fails or the image is archived.
                    m_CurrentImage=(String)m_ComboImageList.getSelectedItem();

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(currImage, false, false);
                    // check if image is archived and issue retrieve image here...
                    if (cimage!=null) {
                        if (cimage.isArchived()) {
                            // An archived image has no readable data yet. The monitor is closed
                            // before the dialog, and the archived cimage is returned at once while
                            // retrieval continues on its own thread.
                            m_CurrentImage=null;
                            if (m_ProgressMonitor!=null) {
                                m_ProgressMonitor.close();
                            }

                            String id="unknown";
                            ImageAttrib archiveIdAttr=cimage.getAttrib(131);
                            if (archiveIdAttr!=null) {
                                id=Integer.toString(archiveIdAttr.getIntValue());
                            }
                            if (JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_IMAGE_ARHIVED_INTO
                                                                                +" ID "+id+". "
                                                                                +ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA,
                                                              JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                                // m_RetreavingImage stays true until the retrieve thread ends,
                                // whether it succeeds or fails.
                                m_RetreavingImage=true;
                                m_ReadingImage=false;  
                                final CImage retrieveImage=cimage;                                
                                Thread retrieveThread=
                                                new Thread("ImageRetrieveThread "+RxTimeTools.getDateTimeString()) {
                                                    public void run() {
                                                        try {
                                                            // Only a result that is no longer archived counts as
                                                            // success. A null or still archived image goes to
                                                            // the failure path, whose message is shown to the
                                                            // user.
                                                            CImage c=retrieveImage(retrieveImage);
                                                            m_RetreavingImage=false;
                                                            if(c!=null&&!c.isArchived()) {
                                                                m_VolumePreview.setVolumeImagesToVolumesTab();
                                                                onViewImage();
                                                                m_CurrentImage=(String)m_ComboImageList.getSelectedItem();
                                                            }
                                                            else {
                                                                throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);                                                              
                                                            }
                                                        }catch(Exception e) {
                                                            m_RetreavingImage=false;
                                                            RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
                                                            RxLogWriter.writeAllStackTraces();
                                                            String msg=e.getMessage();
                                                            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResBase.L_LTA, JOptionPane.OK_OPTION);
                                                            // imageLoadFinished is called only on failure; on
                                                            // success onViewImage takes over the display.
                                                            imageLoadFinished();
                                                        }
                                                    }
                                                };
                                retrieveThread.start();
                            }else {
                                // On refusal both flags are cleared and the cursors are restored.
                                m_RetreavingImage=false;
                                m_ReadingImage=false;
                                m_ImageController.resetCursor();
                                setCursor(DEFAULT_CURSOR);
                            }
                            return cimage;

                        }
                        // Attribute 1 holds the path of a local copy. When it is missing, the file
                        // is absent or the DICOM load yields no raw data, control falls through to
                        // the server read below.
                        ImageAttrib fileParam=cimage.getAttrib(1);
                        if (fileParam!=null&&fileParam.getStringValue()!=null) {
                            File file=new File(fileParam.getStringValue());
                            if (file.exists()) {
                                if (cimage.getImageType()!=5) {
                                    //
                                    // this image is surface scanner image, not CT
                                    //
                                    byte[] contents=null;

                                    // A failed file read is only printed, and setSurfaceScanImage
                                    // then receives null.
                                    try {
                                        contents=FileTools.readAsBytes(fileParam.getStringValue());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    cimage.setSurfaceScanImage(contents);
                                    // The surface scan panel is built once, when the first surface
                                    // scan image is shown.
                                    if (!m_SurfaceScanInitDone)
                                        initSurfaceScanPanel(m_SurfaceScanIndex);

                                    setCImage(cimage,false);
                                    enableImagingButtons(false);
                                    enableProFaceButtons(m_SurfaceScanUI.getCurrentScan()!=null);
                                    return cimage;
                                } else {
                                    // image could be loaded from local computer
                                    System.out.println("Img3DModule:readImageFromDB:reading local file:"
                                                       +fileParam.getStringValue());

                                    // pass the progress monitor to the DICOM loader for progress updates
                                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                                    DcmImage dcmimage=new DcmImage();
                                    // DcmImage.m_ProgressMonitor is static, so every DcmImage
                                    // reports into it. It is cleared right after loading so that
                                    // later loads do not update this monitor.
                                    DcmImage.m_ProgressMonitor=m_ProgressMonitor;

                                    dcmimage.loadFile(file);
                                    
                                    raw=dcmimage.getCDImage().getCImage().getRawImage();
                                    DcmImage.m_ProgressMonitor=null;

                                    if (raw!=null) {
                                        System.out.println("Img3DModule:readImageFromDB:frames in buffer:"+raw.getData16().length+":framel:"
                                                           +raw.getData16()[0].length+":header frames:"+raw.getNumFrames()
                                                           +":header framel:"+raw.getWidth()*raw.getHeight());
                                        m_ProgressMonitor.setProgress(90);
                                        m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);

                                        cimage.setRawImage(raw);
                                        if (displayImage) {
                                            setCImage(cimage,false);
                                            // update tabs only if display true,
                                            // else this is readImage, select of current data etc
                                            enableImagingButtons(cimage!=null);
                                        }
                                        // done; close progress monitor if open
                                        m_ProgressMonitor.close();
                                        return cimage;

                                    } else {
                                        // failed to read image; terminate
                                        m_CurrentImage=null;
                                    }
                                }
                            }
                        }
                    } else {
                        System.out.println("Img3DModule:readImageFromDB:no cimages");
                    }

                    // ******** READ PART **********************************************************
                    // add thread to update progressmonitor from the server progress while the image is read.
                    final ImageInfo ii=currImage;
                    // Polls the server every 100 ms and maps its progress steps onto the monitor,
                    // e.g. server step 30 shows 40 and step 60 shows 70. Polling stops after step
                    // 60 or on any other value, including the -1 left when the remote call fails.
                    Thread t=new Thread("ImageProgressUpdaterThread "+RxTimeTools.getDateTimeString()) {
                        public void run() {
                            while (true) {
                                if (m_ProgressMonitor!=null) {
                                    int value=-1;
                                    try {
                                        value=m_ImagingProxy.getCImageProgress(ii.getImageID());
                                    } catch (RemoteException e) {
                                    } catch (Exception e) {
                                    }
                                    switch (value) {
                                        case 0:
                                            m_ProgressMonitor.setProgress(5);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
                                            break;
                                        case 10:
                                            m_ProgressMonitor.setProgress(10);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
                                            break;
                                        case 20:
                                            m_ProgressMonitor.setProgress(15);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                                            break;
                                        case 30:
                                            m_ProgressMonitor.setProgress(40);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
                                            break;
                                        case 40:
                                            m_ProgressMonitor.setProgress(50);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
                                            break;
                                        case 50:
                                            m_ProgressMonitor.setProgress(60);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
                                            break;
                                        case 60:
                                            m_ProgressMonitor.setProgress(70);
                                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
                                            // last server side progress step
                                            return;
                                        default:
                                            // unknown or failed progress; stop updating
                                            return;
                                    }
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    };
                    t.start();

                    boolean readHeaderOnly=true;

                    // The server read asks for the header only, except for subtype 112, which is
                    // read in full.
                    if (currImage.getImageSubType()==112) {
                        readHeaderOnly=false;
                    }

                    // try to load image info from database
                    cimage=m_ImagingProxy.getCImage(currImage, readHeaderOnly, false);
                    if (m_ProgressMonitor!=null) {
                        m_ProgressMonitor.setProgress(95);
                        m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
                    }

                    if (displayImage) {
                        setCImage(cimage,false);
                        // update tabs only if display true,
                        // else this is readImage, select of current data etc

                        // activate correct tab
                        enableImagingButtons(cimage!=null);

                    }

                } catch (Throwable th) {
                    System.out.println("Img3DModule:readImageFromDB:"+th);
                    StackTraceElement[] stack=th.getStackTrace();
                    for (int elem=0; elem<stack.length; elem++) {
                        System.out.println(stack[elem]);
                    }

                    JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+th, RxText.T_ERR_DB,
                                                  JOptionPane.ERROR_MESSAGE);
                    m_CurrentImage=null;
                }
            }

        }
        // Closing here covers the server path and the failures. The local DICOM path and the
        // archive path close the monitor themselves before returning.
        if (m_ProgressMonitor!=null) {
            m_ProgressMonitor.close();
        }

        return cimage;
    }

    private CImage retrieveImage(CImage selectedImage) throws Exception {
        CImage cimage=null;
        if(selectedImage==null) {
            return null;
        }
        ArchiveRetriever retriever=new ArchiveRetriever(m_ImagingProxy);
        ImageAttrib archiveIdAttribute=selectedImage.getAttrib(131);
        // Attribute 131 holds the archive ID the retriever needs; without it there is nothing to
        // retrieve.
        if(archiveIdAttribute==null) {
            throw new Exception("Could not find Archive ID. Cannot retrieve image.");
        }
        int archiveId=archiveIdAttribute.getIntValue();
        // With no stored directory in attribute 132, the chooser starts in the working directory.
        String recentDir=".";
        ImageAttrib recentDirAtr=selectedImage.getAttrib(132);
        if(recentDirAtr!=null) {
            recentDir=recentDirAtr.getStringValue();
        }      
        
        File retrieveDir=retriever.showFileChooser(this, recentDir, archiveId);
        if(retrieveDir==null) {
            // A cancelled chooser is reported as an exception; its message is the text the
            // retrieve thread shows in its dialog.
            throw new Exception("Select folder to retrieve image.");
        }
        cimage=retriever.retrieveImage(m_CPatient, selectedImage, retrieveDir, false);
        return cimage;
       
    }
    
    /** read multi-frame 16 bit DICOM volume file
     * 
     * @param file -> file to read
     * 
     * @return the image if read ok, else null */
    protected RawImage readDicomFile(File file) {
        DcmImage dcmImage=new DcmImage();
        int width=0;
        int height=0;
        int framen=0;
        int depth=0;
        RawImage image=null;

        try {
            // The monitor is used only for non-MPR clients and must then be non-null.
            // readSubImageFromDB creates it before calling here.
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(10);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                DcmImage.m_ProgressMonitor=m_ProgressMonitor;
            }
            FileInputStream fis=new FileInputStream(file);
            DicomInputStream dis=new DicomInputStream(fis);
            AttributeList aList=new AttributeList();

            aList.read(dis);
            dis.close();
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(90);
            }

            // read image geometry
            width=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.Columns, 0);
            height=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.Rows, 0);
            depth=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.BitsAllocated, 0);
            framen=Attribute.getSingleIntegerValueOrDefault(aList, TagFromName.NumberOfFrames, 1);
            // Only multi-frame volumes with 16 bits allocated are read. A single frame or another
            // bit depth returns null without an error dialog.
            if (framen>1) {
                if (depth==16) {
                    short[] in;
                    Attribute al2=aList.get(TagFromName.PixelData);
                    if (al2 instanceof PixelDataAttribute) {
                        short[][] c=((PixelDataAttribute)al2).getPixelValues();
                        image=new RawImage(width, height, framen, c, null);
                        double itc=Attribute.getSingleDoubleValueOrDefault(aList, TagFromName.RescaleIntercept, -1);
                        // The shift is applied only when the intercept is exactly 0. A missing
                        // RescaleIntercept tag yields the default -1 and leaves the data
                        // unchanged.
                        if (itc==0) {
                            System.out
                            .println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                            for (int j=0; j<c.length; j++) {
                                for (int i=0; i<c[j].length; i++) {
                                    // The sum is stored back into a short, so it wraps: a stored
                                    // value of 31768 becomes -32768.
                                    c[j][i]+=1000;
                                }
                            }
                        }
                    } else {
                        in=al2.getShortValues();
                        image=new RawImage(width, height, framen, in, null);
                        double itc=Attribute.getSingleDoubleValueOrDefault(aList, TagFromName.RescaleIntercept, -1);
                        if (itc==0) {
                            System.out
                            .println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                            for (int i=0; i<in.length; i++) {
                                // shift value upwards
                                in[i]+=1000;
                            }
                        }
                    }
                    // The value range is fixed at 0..4095, whatever the pixel data contains.
                    image.setMinValue(0);
                    image.setMaxValue(4095);
                }
            }

            // Clears the static monitor set above so that later DcmImage loads do not report into
            // this one.
            DcmImage.m_ProgressMonitor=null;

        } catch (Throwable e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_READ_DICOM + '\n' + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return image;
    }

    /**
     * import reconstructed images <br> - showfilechooser <br> - add to db and show the imported image
     */
    @Override
    public void importRawImage() {
        RxFileFilter filter=new RxFileFilter();
        filter.addExtension("rec");
        filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);
        JFrame frame=m_App.getMainFrame();
        // The system look and feel is active only while the chooser is open and is restored right
        // after it closes.
        UITools.setSystemLookAndFeel();
        JFileChooser fc=new JFileChooser();
        fc.setFileFilter(filter);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(true);
        int returnVal=fc.showOpenDialog(frame);
        UITools.setRomexisLookAndFeel();

        if (returnVal==JFileChooser.APPROVE_OPTION) {
            File filet=fc.getSelectedFile();
            String fname=filet.getAbsolutePath();
            // save to image db
            m_ImageController.resetCursor();
            setCursor(WAIT_CURSOR);
            CImage cimage=saveImageToDB(fname);
            setCImage(cimage,true);
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Reads a raw reconstruction file and inserts it into the database as a new 3D image of the current patient.
     * 
     * @param filename file to read
     * @return the saved image, or null if reading or saving failed
     */
    private CImage saveImageToDB(String filename) {
        ImageInfo iinfo=new ImageInfo();
        // Requires an open patient. m_CUser may be null, in which case UpdatedBy stays unset.
        iinfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser!=null) {
            iinfo.setUpdatedBy(m_CUser.getPersonID());
        }
        iinfo.setImageType(5);
        iinfo.setImageSubType(1);
        iinfo.setBitDepth(16);
        iinfo.setImageFormat("dcm");
        iinfo.setImageSource(1);

        // init default image params
        // image params just stored into db
        ImageParam imgparam;
        LinkedList<ImageParam> images=new LinkedList<ImageParam>();
        imgparam=new ImageParam();
        imgparam.setParamNumber(106);
        imgparam.setDoubleValue(100);
        images.add(imgparam);

        RawImage raw=null;
        try {
            raw=RawImage.readRawImage(filename, true);
        } catch (Throwable th) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " "+filename+"\n"+th,
                                          "", JOptionPane.ERROR_MESSAGE);

            return null;
        }
        // The pixel size comes from the reconstruction file itself.
        iinfo.setPixelSize(raw.getRawPixelSize());

        CImage cimage=new CImage(iinfo, null);
        cimage.setRawImage(raw);
        cimage.setImageParams(images);
        try {
            cimage.updateContents(m_ImagingProxy.insertImage(m_CPatient, null, cimage, cimage
                                                             .getArrImage(), m_ClientWorkstation.getDeviceID(), false));
        } catch (Throwable th) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_SAVE_FAILED+"\n"+th, "",
                                          JOptionPane.ERROR_MESSAGE);

            return null;
        }
        // set the raw image again after the contents update
        cimage.setRawImage(raw);
        return cimage;
    }

}
