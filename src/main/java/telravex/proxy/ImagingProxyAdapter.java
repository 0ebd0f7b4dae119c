/*
 * Makes the IImagingProxy interface run against a local ViewerData instance instead of a server,
 * so code written for the proxy can work on in-memory viewer data. Supported calls pass straight
 * through to ViewerData: image info lookup, fetching, inserting and updating images,
 * image-specific binary files, thumbnails, and implant, abutment and overlay records. Most other
 * calls throw UnsupportedOperationException. In debug mode they first print a marker line and a
 * stack trace. A few return fixed values (true, 100, false, 0, null or empty lists) without
 * touching ViewerData. The ViewerData reference is the only state, and this class adds no locking
 * or caching around it.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.tools.FileTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CView3d;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Annotation;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;

/**
 * Every method declares RemoteException because the interface does, but none of them throws it.
 * Failures come from ViewerData, from FileTools, from UnsupportedOperationException, or from a
 * null argument being dereferenced.
 */
public class ImagingProxyAdapter implements IImagingProxy {

  /**
   * The single collaborator for every delegating method. It is assigned once in the constructor
   * and never reassigned in this class, so all callers of one adapter share the same ViewerData.
   */
  private ViewerData m_ViewerData; 
  
  /**
   * There is no null check. A null viewerData is accepted here and only fails, with a
   * NullPointerException, on the first call that delegates to it.
   */
  public ImagingProxyAdapter(ViewerData viewerData) {
    m_ViewerData = viewerData;
  }
  
  // Prints the current call stack so the caller of an unsupported method can be traced
  private void debug() {
    // Throwing and catching a fresh Exception records the stack at this point without stopping the
    // caller. printStackTrace writes to standard error while the marker lines go to standard
    // output, so in a merged console the two can appear out of order. The top frame shown is debug
    // itself, then the adapter method, then its caller.
    try {
      throw new Exception("debug");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reports true every time without checking ViewerData or any other state. A liveness probe
   * through this adapter therefore never fails.
   */
  @Override
  public boolean isAlive() throws RemoteException {
    return true;
  }

  /**
   * This is the pattern for every unsupported operation below. In debug mode the method name and
   * caller stack are printed first, and in normal mode the exception is thrown silently.
   * UnsupportedOperationException is unchecked, so a caller that only catches RemoteException will
   * not catch it.
   */
  @Override
  public String getImagePath(ImageInfo imageInfo) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getImagePath");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CImage getPreviewCImage(CImage cimage, int sizeLimit) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getPreviewCImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * A supported path, so only the marker line is printed and no stack. The filter object and the
   * resulting list go to and from ViewerData untouched.
   */
  @Override
  public LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: getImageInfos");
    return m_ViewerData.getImageInfos(imageInfo);
  }

  @Override
  public LinkedList<ImageInfo> getDeletedImages(boolean removeDupes) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getDeletedImages");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> list) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getCImagesForImageInfos");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public int getImageCount(ImageInfo imageInfo, boolean activeOnly, boolean includeArchived) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getImageCount");
      debug();
    }
    throw new UnsupportedOperationException();
    

  }

  @Override
  public int getActiveImageInfoCount() throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getActiveImageCount");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the constant 100 for every imageID, printing a trace in debug mode, and never consults
   * ViewerData. A caller that polls this value sees the same result on the first call and on every
   * later one.
   */
  @Override
  public int getCImageProgress(int imageID) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getCImageProgress");
      debug();
    }
    return 100;
  }

  /**
   * All three arguments, including the details and stlData flags, are forwarded unchanged. What
   * gets filled in depends entirely on ViewerData.getCImage.
   */
  @Override
  public CImage getCImage(ImageInfo imageInfo, boolean details, boolean stlData) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: getCImage");
    return m_ViewerData.getCImage(imageInfo, details, stlData);
  }

  @Override
  public TransferImage readAsTransferImage(byte[] bytes, String imageType) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: readAsTransferImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Conversion back from TransferImage is unsupported, like readAsTransferImage above, so neither
   * direction of that conversion works through this adapter.
   */
  @Override
  public byte[] getAsByteArray(TransferImage transimg, String imageType) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getAsByteArray");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] cropImage(byte[] bytes, String imageType, int width, int height, int xlimit, int ylimit) throws RemoteException,
      Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: cropImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * The m_ImageID parameter is not used; the key comes from cimage.getImageID(). For example,
   * m_ImageID 5 with a cimage whose id is 7 saves the file under 7. A null cimage fails with a
   * NullPointerException. Unlike the other supported calls, this one also prints a stack trace in
   * debug mode.
   */
  @Override
  public ImageAttrib saveImageSpecificBinaryFile(int m_ImageID, CImage cimage, int bianryType, byte[] fileData)
      throws RemoteException, Exception {
    if (RxViewer.isDebug()) { 
      System.out.println("----------------ImagingProxyAdapter: saveImageSpecificBinaryFile");
      debug();
    }
    return m_ViewerData.saveImageSpecificBinaryFile(cimage.getImageID(), bianryType, fileData);
    
  }

  /**
   * Prints no trace and does not go through ViewerData. The path is handed to
   * FileTools.readAsBytes unchanged, and whatever that call returns or throws reaches the caller
   * directly.
   */
  @Override
  public byte[] getBinaryFile(String binaryPath) throws RemoteException, Exception {
    return FileTools.readAsBytes(binaryPath); 
  }

  /**
   * Throws without any debug output, so a call here leaves no marker line even in debug mode.
   */
  @Override
  public String saveBinaryFile(CImage cimage, String binaryType, byte[] binaryData, String binaryName) throws Exception {
    throw new UnsupportedOperationException();    
  }

  /**
   * Save, get and delete of image-specific binary files all key on the pair (cimage.getImageID(),
   * binaryType). A file saved above with image id 7 and type 2 is read back here with a cimage of
   * id 7 and type 2. A null cimage throws before ViewerData is reached.
   */
  @Override
  public byte[] getImageSpecificBinaryFile(CImage cimage, int binaryType) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getImageSpecificBinaryFile");
      debug();
    }
    return m_ViewerData.getImageSpecificBinaryFile(cimage.getImageID(), binaryType);
    
  }

  /**
   * Uses the same (image id, binary type) key as the save and get calls. Like them, it prints a
   * stack trace in debug mode.
   */
  @Override
  public void deleteImageSpecificBinaryFile(CImage cimage, int binaryType) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: deleteImageSpecificBinaryFile");
      debug();
    }
    m_ViewerData.deleteImageSpecificBinaryFile(cimage.getImageID(), binaryType);
  }

  /**
   * The original image data cannot be fetched in either raw bytes or TransferImage form; both this
   * and getOrigImage below are unsupported.
   */
  @Override
  public byte[] getOrigImageData(CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getOrigImageData");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public TransferImage getOrigImage(CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getOrigImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Inserting from a TransferImage is unsupported. Only the byte-array insertImage overloads below
   * reach ViewerData.
   */
  @Override
  public CImage insertImageAndCode(CPatient cpatient, CStudy cstudy, CImage cimage, TransferImage transimg, int resolution,
      boolean noCompression) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertImageAndCode");
      debug();
    }
    throw new UnsupportedOperationException();

  }

  /**
   * imageExtension is dropped. This overload makes exactly the same ViewerData call as the
   * six-argument one, so an insert with extension "png" and one with no extension behave
   * identically here.
   */
  @Override
  public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution, boolean noCompression, String imageExtension)
      throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: insertImage()");
    return m_ViewerData.insertImage(cpatient, cstudy, cimage, imageData, resolution, noCompression);
  }
  
  /**
   * The six-argument form passes patient, study, image, bytes, resolution and compression flag
   * straight to ViewerData and returns its CImage.
   */
  @Override
  public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution,
      boolean noCompression) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: insertImage()");
    return m_ViewerData.insertImage(cpatient, cstudy, cimage, imageData, resolution, noCompression);
  }

  /**
   * Does nothing except print in debug mode. The parameters are discarded and no exception is
   * raised, so the caller sees success though nothing is stored.
   */
  @Override
  public void updateImageParam(ImageParam imageParams) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: updateImageParam");
  }

  /**
   * Delegates to ViewerData.updateImage and returns its result, which may be a different object
   * from the one passed in.
   */
  @Override
  public CImage updateImage(CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: updateImage");
    return m_ViewerData.updateImage(cimage);
  }

  /**
   * imageParameter is ignored, so this behaves exactly like the one-argument updateImage above.
   * For example, calls with imageParameter 1 and imageParameter 9 for the same cimage make the
   * same ViewerData call.
   */
  @Override
  public CImage updateImage(int imageParameter, CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: updateImage");
    return m_ViewerData.updateImage(cimage);
  }

  @Override
  public ImageInfo updateImageInfo(ImageInfo imageInfo1, ImageInfo imageInfo2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateImageInfo");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Images cannot be deleted through this adapter, though they can be inserted and updated above.
   */
  @Override
  public void deleteImage(CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: deleteImage ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<CImageGroup> getImageGroups(int imagingDoctorID) throws Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: getImageGroups ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CImageGroup updateImageGroup(CImageGroup cimage) throws Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateImageGroup ");
      debug();
    }
    throw new UnsupportedOperationException();    
  }

  /**
   * Returns the same cimage instance it received, not a new object. Any change
   * ViewerData.replaceThumbnail makes to that object is therefore already visible to the caller
   * through its own reference.
   */
  @Override
  public CImage replaceThumbnail(CImage cimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: replaceThumbnail");
    
    m_ViewerData.replaceThumbnail(cimage);
    
    return cimage;
  }

  @Override
  public LinkedList<ImageInfo> selectImageInfo(ImageInfo imageInfo) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectImageInfo ");
      debug();
    }
    throw new UnsupportedOperationException();    
  }

  /**
   * Returns a new empty list on every call, whatever the filter. The caller may change it freely
   * without affecting anything else. Attribute lookups therefore find nothing, while
   * updateImageAttrib below throws.
   */
  @Override
  public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib imageAttrib1) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: selectImageAttrib");
    
    
    
    
    return new LinkedList<ImageAttrib>();
  }

  @Override
  public LinkedList<Annotation> selectAnnotation(Annotation annotation) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectAnnotation ");
      debug();
    }
    throw new UnsupportedOperationException();   
  }

  @Override
  public LinkedList<ImageOperation> selectImageOperation(ImageOperation imageOperation) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectImageOperation ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public ImageAttrib updateImageAttrib(ImageAttrib imageAttrib1, ImageAttrib imageAttrib2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateImageAttrib ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Returns false for every imageID with no trace. retrieveImageFromArchive below throws, so a
   * caller that retrieves only when this returns true never reaches that exception through this
   * check.
   */
  @Override
  public boolean isImageArchived(int imageID) throws RemoteException, Exception {
    return false;
  }

  @Override
  public CImage retrieveImageFromArchive(CPatient cpatient, CImage cimage, byte[] imageData, boolean imageOnServer)
      throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: retrieveImageFromArchive");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * All 3D view operations (insert, update, select, and the view attribute calls) are unsupported
   * here.
   */
  @Override
  public CView3d insertCView3d(CView3d cview3d) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertCView3d");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public View3d insertView3D(View3d view3d) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertView3D");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public View3d updateView3D(View3d view3d1, View3d view3d2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateView3D");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<View3d> selectView3Ds(View3d view3d) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectView3Ds");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<ViewAttrib> selectViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectViewAttrib");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public ViewAttrib insertViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertViewAttrib");
      debug();
    }
    throw new UnsupportedOperationException();
    
    
    
  }

  @Override
  public ViewAttrib updateViewAttrib(ViewAttrib viewAttrib1, ViewAttrib viewAttrib2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateViewAttrib");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Template selection, insertion, update and deletion are all unsupported in this adapter.
   */
  @Override
  public ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectCTemplates");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CTemplate selectCTemplate(int cTemplateID) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectCTemplate");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public Template selectTemplate(int templateID) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectTemplate");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CTemplate insertCTemplate(CTemplate ctemplate) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertCTemplate");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CTemplate updateCTemplate(CTemplate ctemplate1, CTemplate ctemplate2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateCTemplate");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public Study updateStudy(Study study1, Study study2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateStudy");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public Template updateTemplate(Template template1, Template template2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateTemplate");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteTemplate(Template template) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: deleteStudy");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a fresh empty list on every call without consulting ViewerData. Study inserts below
   * throw, so no study images can be added through this adapter for this list to show.
   */
  @Override
  public LinkedList<StudyImage> selectStudyImages(StudyImage studyimage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: selectCStudies");
    return new LinkedList<StudyImage>();
  }

  /**
   * Always returns a new empty ArrayList, so a study search through this adapter finds nothing for
   * any filter.
   */
  @Override
  public ArrayList<CStudy> selectCStudies(Study study) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: selectCStudies");
    return new ArrayList<CStudy>();
  }

  @Override
  public Study insertStudy(Study study) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertStudy");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public StudyImage insertStudyImage(StudyImage image) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertStudyImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public StudyImage updatedStudyImage(StudyImage study1, StudyImage study2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updatedStudyImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteStudy(Study study) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: deleteStudy");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public void detachImageFromStudies(ImageInfo imageInfo) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: detachImageFromStudies");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Imaging plans and plan images cannot be inserted, updated or selected; each of those calls
   * throws.
   */
  @Override
  public CImagingPlan insertCImagingPlan(CImagingPlan cimagingPlan) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertCImagingPlan");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CImagingPlan updateCImagingPlan(CImagingPlan cimagingPlan1, CImagingPlan cimagingPlan2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateCImagingPlan ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public ImagingPlan updateImagingPlan(ImagingPlan imagingPlan1, ImagingPlan imagingPlan2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateImagingPlan");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public PlanImage updatePlanImage(PlanImage planImage1, PlanImage planImage2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updatePlanImage");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan imagingPlan, boolean getImages) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectCImagingPlans");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<PlanImage> selectPlanImages(PlanImage planImage) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectPlanImages");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Every DICOM AE call (select, insert, update) is unsupported.
   */
  @Override
  public ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectDicomAes");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CDicomAe selectDicomAe(DicomAe dicomAe) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: selectDicomAe");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CDicomAe insertDicomAe(CDicomAe cdicomAe) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: insertDicomAe");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public CDicomAe updateDicomAe(CDicomAe cdicomAe1, CDicomAe cdicomAe2) throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: updateDicomAe");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Both property searches, for patients here and for images in the two overloads below, throw, so
   * searches work only through getImageInfos.
   */
  @Override
  public ArrayList<CPatient> findPatientsByImageProperties(int condition1, int condition2, int conditionStudyLinked, String binaryData)
      throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: findPatientsByImageProperties ");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<ImageInfo> findImagesByImageProperties(int imageID, int imagingDoctorID, int studyID, String imageName) throws RemoteException,
      Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: findImagesByImageProperties");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public LinkedList<ImageInfo> findImagesByImageProperties(int imageID, int imagingDoctorID, int expiryDateStatus, int linkStatus)
      throws RemoteException, Exception {
    if (RxViewer.isDebug()) {
      System.out.println("----------------ImagingProxyAdapter: findImagesByImageProperties");
      debug();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Implant library records go to ViewerData, which returns the stored object. In debug mode only
   * the marker line is printed, never a stack.
   */
  @Override
  public ImplantLib insertLibraryImplant(ImplantLib libraryImplant) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: insertLibraryImplant");

    return m_ViewerData.insertLibraryImplant(libraryImplant);
  }

  /**
   * The two-argument update and delete forms pass both objects in the order received. Which one
   * ViewerData treats as the match and which as the new value is decided there.
   */
  @Override
  public ImplantLib updateLibraryImplant(ImplantLib libraryImplant1, ImplantLib libraryImplant2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: updateLibraryImplant");

    return m_ViewerData.updateLibraryImplant(libraryImplant1, libraryImplant2);
  }

  /**
   * Abutment library records can be updated and listed, but this adapter has no insert or delete
   * for them.
   */
  @Override
  public AbutmentLib updateLibraryAbutment(AbutmentLib abutmentLib1, AbutmentLib abutmentLib2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: updateLibraryAbutment");

    return m_ViewerData.updateLibraryAbutment(abutmentLib1, abutmentLib2);
  }

  @Override
  public void deleteLibraryImplant(ImplantLib libraryImplant1, ImplantLib libraryImplant2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: deleteLibraryImplant");

    m_ViewerData.deleteLibraryImplant(libraryImplant1, libraryImplant2);
  }

  /**
   * Returns ViewerData's list directly. Whether the caller gets a copy or the stored collection
   * depends on ViewerData.
   */
  @Override
  public LinkedList<ImplantLib> getLibraryImplants() throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: getLibraryImplants");

    return m_ViewerData.getLibraryImplants();
  }

  @Override
  public Implant insertImplant(Implant implant) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: insertImplant");

    return m_ViewerData.insertImplant(implant);
  }

  /**
   * Surface overlays are sent to ViewerData.insertStlOverlay; there is no other surface overlay
   * operation in this adapter.
   */
  @Override
  public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay stl) throws RemoteException, Exception {
    if (RxViewer.isDebug()) System.out.println("----------------ImagingProxyAdapter: insertStlOverlay");
    
    return m_ViewerData.insertStlOverlay(stl);
  }

  @Override
  public Implant updateImplant(Implant implant1, Implant implant2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: updateImplant");

    return m_ViewerData.updateImplant(implant1, implant2);
  }

  @Override
  public void deleteImplant(Implant implant1, Implant implant2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: deleteImplant");

    m_ViewerData.deleteImplant(implant1, implant2);
  }

  /**
   * Implants are looked up by image id, the same id space used by getCImage and the image-specific
   * binary file calls.
   */
  @Override
  public LinkedList<Implant> getImplants(int cimageID) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: getImplants");

    return m_ViewerData.getImplants(cimageID);
  }

  /**
   * Returns ViewerData's abutment library list as is, with only a marker line printed in debug
   * mode.
   */
  @Override
  public LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: getImplants");

    return m_ViewerData.getLibraryAbutments();
  }

  /**
   * Overlay insert, update, delete and lookup all delegate to ViewerData, so overlays keep
   * whatever lifecycle ViewerData gives them.
   */
  @Override
  public Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: insertOverlay");

    return m_ViewerData.insertOverlay(overlay);
  }

  @Override
  public Overlay updateOverlay(Overlay overlay1, Overlay overlay2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: updateOverlay");

    return m_ViewerData.updateOverlay(overlay1, overlay2);
  }

  @Override
  public void deleteOverlay(Overlay overlay1, Overlay overlay2) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: deleteOverlay");

    m_ViewerData.deleteOverlay(overlay1, overlay2);
  }

  /**
   * Overlays are fetched by image id, matching the id that getImplants uses.
   */
  @Override
  public LinkedList<Overlay> getOverlays(int imageID) throws RemoteException, Exception {
    if (RxViewer.isDebug())
      System.out.println("----------------ImagingProxyAdapter: getOverlays");

    return m_ViewerData.getOverlays(imageID);
  }

  /**
   * Returns null with no trace and no call to ViewerData. A caller that uses the returned image
   * without a null check gets a NullPointerException.
   */
  @Override
  public CImage updateExistingImage(CImage cimage, byte[] thumbnail, byte[] imageData) throws Exception {
    return null;
  }

  /**
   * Returns 0 for every image and resolution without reading anything.
   */
  @Override
  public long getImageSizeOnDisk(CImage image, int resolution) throws RemoteException, Exception {
    return 0;
  }
  
  /**
   * The hash overload likewise returns 0 whatever hash is given.
   */
  @Override
  public long getImageSizeOnDisk(String hash) throws RemoteException, Exception {
    return 0;
  }

  /**
   * Returns null for every path, so a caller comparing this result with a checksum it computed
   * itself never finds a match.
   */
  @Override
  public String getFileMD5OnServer(String filePath) throws RemoteException, Exception {
    return null;
  }

}
