package sellemex.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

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

import zendania.iserver.IRomexisProxy;

/**
 * Remote access to the imaging data of the server: images and their files, attributes and
 * binaries, studies, templates, 3D views, imaging plans, DICOM AEs, implant and abutment libraries,
 * implants and overlays. Every call can fail with a RemoteException.
 */
public interface IImagingProxy extends IRomexisProxy
{
	public String getImagePath(ImageInfo imageInfo) throws RemoteException, Exception;
	public CImage getPreviewCImage(CImage cimage, int sizeLimit) throws RemoteException, Exception;
	public LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws RemoteException, Exception;
	public LinkedList<ImageInfo> getDeletedImages(boolean removeDupes) throws RemoteException, Exception;
	public LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> list) throws RemoteException, Exception;
	public int getImageCount(ImageInfo imageInfo, boolean activeOnly, boolean includeArchived) throws RemoteException, Exception;
	public int getActiveImageInfoCount() throws RemoteException, Exception;
	public int getCImageProgress(int imageID) throws RemoteException, Exception;
	public CImage getCImage(ImageInfo imageInfo, boolean details, boolean stlData) throws RemoteException, Exception;
	/**
	 * getAsByteArray turns a TransferImage back into bytes; both take the image type as a String.
	 */
	public TransferImage readAsTransferImage(byte[] bytes, String imageType) throws RemoteException, Exception;
	public byte[] getAsByteArray(TransferImage transimg, String imageType) throws RemoteException, Exception;
	public byte[] cropImage(byte[] bytes, String imageType, int width, int height, int xlimit, int ylimit) throws RemoteException, Exception;
	/**
	 * Stores a binary file for the image under an int type; getImageSpecificBinaryFile and
	 * deleteImageSpecificBinaryFile reach it by the same int value.
	 */
	public ImageAttrib saveImageSpecificBinaryFile(int m_ImageID, CImage cimage, int bianryType, byte[] fileData) throws RemoteException, Exception;
	public byte[] getBinaryFile(String binaryPath) throws RemoteException, Exception;
	/**
	 * Declares only Exception, which RMI accepts because RemoteException is a subclass of it. The
	 * binary type here is a String, while the image-specific binary methods key their files by an
	 * int.
	 */
	public String saveBinaryFile(CImage cimage, String binaryType, byte[] binaryData, String binaryName) throws Exception;
	public byte[] getImageSpecificBinaryFile(CImage cimage, int binaryType) throws RemoteException, Exception;
	public void deleteImageSpecificBinaryFile(CImage cimage, int binaryType) throws RemoteException, Exception;
	public byte[] getOrigImageData(CImage cimage) throws RemoteException, Exception;
	public TransferImage getOrigImage(CImage cimage) throws RemoteException, Exception;
	public CImage insertImageAndCode(CPatient cpatient, CStudy cstudy, CImage cimage, TransferImage transimg, int resolution, boolean noCompression) throws RemoteException, Exception;
	/**
	 * The two insertImage overloads differ only in imageExtension. insertImageAndCode takes a
	 * TransferImage in place of the raw bytes.
	 */
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution, boolean noCompression, String imageExtension) throws RemoteException, Exception;
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution, boolean noCompression) throws RemoteException, Exception;
	public void updateImageParam(ImageParam imageParams) throws RemoteException, Exception;
	public CImage updateImage(CImage cimage) throws RemoteException, Exception;
	/**
	 * Overload of updateImage with an int imageParameter before the image.
	 */
	public CImage updateImage(int imageParameter, CImage cimage) throws RemoteException, Exception;
	public ImageInfo updateImageInfo(ImageInfo imageInfo1, ImageInfo imageInfo2) throws RemoteException, Exception;
	public void deleteImage(CImage cimage) throws RemoteException, Exception;
	/**
	 * Like saveBinaryFile, this and updateImageGroup declare only Exception. A failed remote call
	 * still arrives as a RemoteException, so a catch of Exception covers it.
	 */
	public LinkedList<CImageGroup> getImageGroups(int imagingDoctorID) throws Exception;
	public CImageGroup updateImageGroup(CImageGroup cimage) throws Exception;
	public CImage replaceThumbnail(CImage cimage) throws RemoteException, Exception;
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo imageInfo) throws RemoteException, Exception;
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib imageAttrib1) throws RemoteException, Exception;
	public LinkedList<Annotation> selectAnnotation(Annotation annotation) throws RemoteException, Exception;
	public LinkedList<ImageOperation> selectImageOperation(ImageOperation imageOperation) throws RemoteException, Exception;
	public ImageAttrib updateImageAttrib(ImageAttrib imageAttrib1, ImageAttrib imageAttrib2) throws RemoteException, Exception;
	public boolean isImageArchived(int imageID) throws RemoteException, Exception;
	public CImage retrieveImageFromArchive(CPatient cpatient, CImage cimage, byte[] imageData, boolean imageOnServer) throws RemoteException, Exception;
	public CView3d insertCView3d(CView3d cview3d) throws RemoteException, Exception;
	public View3d insertView3D(View3d view3d) throws RemoteException, Exception;
	public View3d updateView3D(View3d view3d1, View3d view3d2) throws RemoteException, Exception;
	public LinkedList<View3d> selectView3Ds(View3d view3d) throws RemoteException, Exception;
	public LinkedList<ViewAttrib> selectViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception;
	public ViewAttrib insertViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception;
	public ViewAttrib updateViewAttrib(ViewAttrib viewAttrib1, ViewAttrib viewAttrib2) throws RemoteException, Exception;
	public ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception;
	public CTemplate selectCTemplate(int cTemplateID) throws RemoteException, Exception;
	public Template selectTemplate(int templateID) throws RemoteException, Exception;
	public CTemplate insertCTemplate(CTemplate ctemplate) throws RemoteException, Exception;
	public CTemplate updateCTemplate(CTemplate ctemplate1, CTemplate ctemplate2) throws RemoteException, Exception;
	public Study updateStudy(Study study1, Study study2) throws RemoteException, Exception;
	public Template updateTemplate(Template template1, Template template2) throws RemoteException, Exception;
	public void deleteTemplate(Template template) throws RemoteException, Exception;
	public LinkedList<StudyImage> selectStudyImages(StudyImage studyimage) throws RemoteException, Exception;
	public ArrayList<CStudy> selectCStudies(Study study) throws RemoteException, Exception;
	public Study insertStudy(Study study) throws RemoteException, Exception;
	public StudyImage insertStudyImage(StudyImage image) throws RemoteException, Exception;
	public StudyImage updatedStudyImage(StudyImage study1, StudyImage study2) throws RemoteException, Exception;
	public void deleteStudy(Study study) throws RemoteException, Exception;
	public void detachImageFromStudies(ImageInfo imageInfo) throws RemoteException, Exception;
	public CImagingPlan insertCImagingPlan(CImagingPlan cimagingPlan) throws RemoteException, Exception;
	public CImagingPlan updateCImagingPlan(CImagingPlan cimagingPlan1, CImagingPlan cimagingPlan2) throws RemoteException, Exception;
	public ImagingPlan updateImagingPlan(ImagingPlan imagingPlan1, ImagingPlan imagingPlan2) throws RemoteException, Exception;
	public PlanImage updatePlanImage(PlanImage planImage1, PlanImage planImage2) throws RemoteException, Exception;
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan imagingPlan, boolean getImages) throws RemoteException, Exception;
	public LinkedList<PlanImage> selectPlanImages(PlanImage planImage) throws RemoteException, Exception;
	public ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception;
	public CDicomAe selectDicomAe(DicomAe dicomAe) throws RemoteException, Exception;
	public CDicomAe insertDicomAe(CDicomAe cdicomAe) throws RemoteException, Exception;
	public CDicomAe updateDicomAe(CDicomAe cdicomAe1, CDicomAe cdicomAe2) throws RemoteException, Exception;
	public ArrayList<CPatient> findPatientsByImageProperties(int condition1, int condition2, int conditionStudyLinked, String binaryData) throws RemoteException, Exception;
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageID, int imagingDoctorID, int studyID, String imageName) throws RemoteException, Exception;
	/**
	 * Shares its first three parameter types with the overload above and differs only in the
	 * fourth: an int selects by expiry date status and link status, a String by image name, so the
	 * type of that last argument decides which query runs.
	 */
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageID, int imagingDoctorID, int expiryDateStatus, int linkStatus) throws RemoteException, Exception;
	public ImplantLib insertLibraryImplant(ImplantLib libraryImplant) throws RemoteException, Exception;
	public ImplantLib updateLibraryImplant(ImplantLib libraryImplant1, ImplantLib libraryImplant2) throws RemoteException, Exception;
	public AbutmentLib updateLibraryAbutment(AbutmentLib abutmentLib1, AbutmentLib abutmentLib2) throws RemoteException, Exception;
	public void deleteLibraryImplant(ImplantLib libraryImplant1, ImplantLib libraryImplant2) throws RemoteException, Exception;
	public LinkedList<ImplantLib> getLibraryImplants() throws RemoteException, Exception;
	public Implant insertImplant(Implant implant) throws RemoteException, Exception;
	public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay stl) throws RemoteException, Exception;
	public Implant updateImplant(Implant implant1, Implant implant2) throws RemoteException, Exception;
	public void deleteImplant(Implant implant1, Implant implant2) throws RemoteException, Exception;
	public LinkedList<Implant> getImplants(int cimageID) throws RemoteException, Exception;
	public LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception;
	public Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception;
	public Overlay updateOverlay(Overlay overlay1, Overlay overlay2) throws RemoteException, Exception;
	public void deleteOverlay(Overlay overlay1, Overlay overlay2) throws RemoteException, Exception;
	public LinkedList<Overlay> getOverlays(int imageID) throws RemoteException, Exception;
	/**
	 * Declares only Exception; a RemoteException from the call is caught as an Exception.
	 */
	public CImage updateExistingImage(CImage cimage, byte[] thumbnail, byte[] imageData) throws Exception;
	/**
	 * Returns the size for an image at the given resolution; the overload below takes a hash
	 * String instead.
	 */
	public long getImageSizeOnDisk(CImage image, int resolution) throws RemoteException, Exception;
	public long getImageSizeOnDisk(String hash) throws RemoteException, Exception;
	/**
	 * Takes a file path on the server, unlike ICloudServices.getFileMd5OnServer, which takes a
	 * file name in the download folder.
	 */
	public String getFileMD5OnServer(String filePath) throws RemoteException, Exception;
}
