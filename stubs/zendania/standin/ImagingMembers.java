/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the imaging proxy (sellemex.iserver.IImagingProxy) that the clients call.
 */
package zendania.standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;

import valroro.service.DcmImage;

/**
 * The images. The image list, import, reading, updates, thumbnails, image-specific binary files,
 * overlays and implants are the viewer's own, over its ViewerData (the members named in
 * HANDED_ON, and the image list, import and update below); this adds what a server does besides:
 * only images of the queried status are listed (1 active, 5 inactivated, 3 deleted), an update
 * keeps the stored pixel data, image infos and attributes are updated, 2D image files, 3D
 * volume files and the binary files of the images (such as the 3D module's meshes) are kept in
 * the data folder's images folder, and the 2D studies with their
 * templates, the imaging plans, the DICOM application entities (the DICOM settings), the image
 * groups (3D volumes superimposed) and the 3D views stored on their own are kept.
 */
final class ImagingMembers
{
	/** Members handed on to the viewer's ImagingProxyAdapter. */
	static final String[] HANDED_ON = { "getCImage", "replaceThumbnail", "getCImageProgress",
		"isImageArchived", "saveImageSpecificBinaryFile", "getImageSpecificBinaryFile", "deleteImageSpecificBinaryFile",
		"insertOverlay", "updateOverlay", "deleteOverlay", "getOverlays", "insertSurfaceOverlay", "insertImplant",
		"updateImplant", "deleteImplant", "getImplants", "insertLibraryImplant", "updateLibraryImplant",
		"deleteLibraryImplant", "getLibraryImplants", "updateLibraryAbutment", "getLibraryAbutments" };

	/** Members that change data. */
	static final String[] CHANGES = { "insertImage", "updateImage", "replaceThumbnail", "updateImageInfo", "deleteImage",
		"saveImageSpecificBinaryFile", "deleteImageSpecificBinaryFile", "saveBinaryFile", "insertOverlay", "updateOverlay",
		"deleteOverlay", "insertSurfaceOverlay", "insertImplant", "updateImplant", "deleteImplant", "insertLibraryImplant",
		"updateLibraryImplant", "deleteLibraryImplant", "updateLibraryAbutment", "updateImageAttrib", "insertCImagingPlan",
		"updateCImagingPlan", "updatePlanImage", "insertDicomAe", "updateDicomAe", "insertStudy", "updateStudy",
		"deleteStudy", "insertStudyImage", "updatedStudyImage", "insertCTemplate", "updateCTemplate", "updateTemplate",
		"updateImageGroup", "insertCView3d", "detachImageFromStudies" };

	/** The DICOM application entity title the stand-in writes and sends DICOM under when none is set. */
	static final String AE_TITLE = "STANDIN";

	private final StandInStore m_Store;

	ImagingMembers(StandInStore _store)
	{
		m_Store = _store;
	}

	/**
	 * Returns the images of the query's patient, type and sub-type (as the viewer lists them) that
	 * have the query's status. An image moved to another patient stays in the viewer's list of the
	 * first, its info naming the other (updateImage): an image is the patient's its info names, or
	 * whose list holds it if it names none.
	 */
	public LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws Exception
	{
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		ImageInfo query = new ImageInfo(imageInfo);
		for (Integer listed : m_Store.m_Persons.keySet())
		{
			query.setPatientID(listed.intValue());
			for (ImageInfo info : m_Store.m_ImagingAdapter.getImageInfos(query))
			{
				if (((info.getPatientID() > 0) ? info.getPatientID() : listed.intValue()) == imageInfo.getPatientID()
					&& info.getStatus() == imageInfo.getStatus())
					infos.add(info);
			}
		}
		return infos;
	}

	public int getImageCount(ImageInfo imageInfo, boolean activeOnly, boolean includeArchived) throws Exception
	{
		return getImageInfos(imageInfo).size();
	}

	public LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> list) throws Exception
	{
		LinkedList<CImage> images = new LinkedList<CImage>();
		for (ImageInfo info : list)
		{
			CImage image = m_Store.m_ImagingAdapter.getCImage(info, false, false);
			if (image != null)
				images.add(image);
		}
		return images;
	}

	/**
	 * The folder where a client writes the file of a 3D volume it stores (Img3DModule.insertImage).
	 */
	public String getImagePath(ImageInfo imageInfo) throws Exception
	{
		return m_Store.imageFolder().getAbsolutePath();
	}

	/**
	 * Writes a binary file of the image (a mesh the 3D module stores) to the images folder, named
	 * by the image's id and the name and extension the client gives, and returns its path there,
	 * which getBinaryFile reads.
	 *
	 * @param binaryType the file's name
	 * @param binaryName the file's extension, such as ".stl"
	 */
	public String saveBinaryFile(CImage cimage, String binaryType, byte[] binaryData, String binaryName) throws Exception
	{
		String path = cimage.getImageID() + "_" + binaryType + binaryName;
		Files.write(new File(m_Store.imageFolder(), path).toPath(), binaryData);
		return path;
	}

	/**
	 * Returns the content of a binary file that saveBinaryFile wrote, by the path it returned.
	 */
	public byte[] getBinaryFile(String binaryPath) throws Exception
	{
		return Files.readAllBytes(new File(m_Store.imageFolder(), binaryPath).toPath());
	}

	/**
	 * Stores the image as the viewer does; surface scans (type 8) and files (type 9, such as a
	 * CAD/CAM case's zip) are no pictures, so their data is kept as sent, not decoded. The
	 * attributes get the new image's id. For a 3D volume (type 5) the file named by attribute 1 is
	 * then in the images folder: given a folder as imageExtension (by a client that writes the file
	 * itself after the call) attribute 1 names the volume's file there; else a file named by
	 * attribute 1 is copied there; else voxels sent along (by the import dialog) are written there
	 * as a DICOM file. The data of a 2D image (types other than 5, 8 and 9, and the 2D snapshots of
	 * a volume, type 5 with sub-type 2) is written there as a file named by the image's id and
	 * format, and attribute 1 names that file.
	 */
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution, boolean noCompression,
		String imageExtension) throws Exception
	{
		RawImage voxels = cimage.getRawImage();
		int type = cimage.getImageInfo().getImageType();
		if ((type == CImage.TYPE_SURFACE_SCAN || type == CImage.TYPE_BINARY) && imageData != null)
		{
			cimage.setImageArr(imageData);
			imageData = null;
		}
		CImage stored = m_Store.m_ImagingAdapter.insertImage(cpatient, cstudy, cimage, imageData, resolution, noCompression, imageExtension);
		if (stored.getAttributes() != null)
		{
			for (ImageAttrib a : stored.getAttributes())
				a.setImageID(stored.getImageID());
		}
		if (stored.getImageInfo().getImageType() == 5 && stored.getImageInfo().getImageSubType() != 2)
		{
			File target = new File(m_Store.imageFolder(), stored.getImageID() + ".dcm");
			String path = stored.getStringAttrib(1);
			if (imageExtension != null && new File(imageExtension).isDirectory())
				stored.replaceAttribute(1, new File(imageExtension, target.getName()).getAbsolutePath());
			else if (path != null && new File(path).isFile() && !new File(path).getAbsoluteFile().equals(target.getAbsoluteFile()))
			{
				Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				stored.replaceAttribute(1, target.getAbsolutePath());
			}
			else if (voxels != null && voxels.getData16() != null && voxels.getNumFrames() > 0)
			{
				CImage volume = new CImage(stored.getImageInfo(), null);
				volume.setAttributes(stored.getAttributes());
				volume.setRawImage(voxels);
				DcmImage.saveImage(AE_TITLE, cpatient, new CDecodedImage(volume), false, true, null, target.getAbsolutePath(), null, false,
					false, null, null);
				stored.replaceAttribute(1, target.getAbsolutePath());
			}
		}
		else if (imageData != null)
		{
			File file = new File(m_Store.imageFolder(), stored.getImageID() + "." + stored.getImageInfo().getImageFormat());
			Files.write(file.toPath(), imageData);
			stored.replaceAttribute(1, file.getAbsolutePath());
		}
		return stored;
	}

	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] imageData, int resolution, boolean noCompression)
		throws Exception
	{
		return insertImage(cpatient, cstudy, cimage, imageData, resolution, noCompression, null);
	}

	/**
	 * Stores the image's rows (info, operations, annotations, attributes, views ...) as the viewer
	 * does. The clients send no pixel data with an update (they drop it once decoded), so the
	 * stored image's pixel data is kept. The image's place in an image group that the store
	 * doesn't have yet is stored as a new element of that group. The clients move an image to
	 * another patient by an update of its info alone (no attributes): the image is then that
	 * patient's, its info in the viewer's list naming the patient too, and the stored image takes
	 * that info and keeps all else it holds (attributes, annotations, views). An update of the whole
	 * image keeps the image's patient (the 2D module saves a moved image it still shows, with the
	 * info it read before the move).
	 */
	public CImage updateImage(CImage cimage) throws Exception
	{
		for (ImageInfo info : m_Store.m_ViewerData.getImageInfos())
		{
			if (info.getImageID() != cimage.getImageID())
				continue;
			if (cimage.getAttributes() == null)
				info.setPatientID(cimage.getImageInfo().getPatientID());
			else
				cimage.getImageInfo().setPatientID(info.getPatientID());
		}
		CImage held = storedImage(cimage.getImageID());
		if (cimage.getAttributes() == null && held != null)
		{
			held.setImageInfo(cimage.getImageInfo());
			return held;
		}
		takeStoredData(cimage);
		if (cimage.getImageGroupElements() != null)
		{
			for (ImageGroupElem e : cimage.getImageGroupElements())
			{
				if (groupElement(e.getGroupID(), cimage.getImageID()) == null && m_Store.m_ImageGroups.containsKey(Integer.valueOf(e.getGroupID())))
				{
					ImageGroupElem stored = new ImageGroupElem(e);
					stored.setElementID(m_Store.nextID("imagegroupelem"));
					stored.setImageID(cimage.getImageID());
					m_Store.m_ImageGroupElems.put(Integer.valueOf(stored.getElementID()), stored);
				}
			}
		}
		return m_Store.m_ImagingAdapter.updateImage(cimage);
	}

	/**
	 * Gives an image sent without pixel data the stored image's. Returns false if there is no
	 * stored image of its id.
	 */
	boolean takeStoredData(CImage cimage) throws Exception
	{
		CImage stored = storedImage(cimage.getImageID());
		if (stored != null && cimage.getArrImage() == null && cimage.getTransferImage() == null && cimage.getRawImage() == null
			&& cimage.getSurfaceScanImage() == null)
		{
			cimage.setImageArr(stored.getArrImage());
			cimage.setTransferImage(stored.getTransferImage());
			cimage.setRawImage(stored.getRawImage());
			cimage.setSurfaceScanImage(stored.getSurfaceScanImage());
		}
		return stored != null;
	}

	/**
	 * The same update, made by the user of that id (set in the image's rows by the client).
	 */
	public CImage updateImage(int userID, CImage cimage) throws Exception
	{
		return updateImage(cimage);
	}

	/**
	 * Stores the new info of the image in place of the old one, in the list that holds it (a moved
	 * image's is the first patient's) and in the image.
	 */
	public ImageInfo updateImageInfo(ImageInfo imageInfo1, ImageInfo imageInfo2) throws Exception
	{
		ImageInfo listed = new ImageInfo(imageInfo1);
		listed.setPatientID(listedIn(imageInfo1));
		ImageInfo stored = m_Store.m_ViewerData.updateImageInfo(listed, imageInfo2);
		ImageInfo query = new ImageInfo();
		query.setImageID(stored.getImageID());
		CImage image = m_Store.m_ViewerData.getCImage(query, false, false);
		if (image != null)
			image.setImageInfo(stored);
		return stored;
	}

	/**
	 * The patient in whose viewer list the image's info stands, the info's own if none holds it.
	 */
	private int listedIn(ImageInfo _imageInfo) throws Exception
	{
		ImageInfo query = new ImageInfo();
		for (Integer listed : m_Store.m_Persons.keySet())
		{
			query.setPatientID(listed.intValue());
			for (ImageInfo info : m_Store.m_ImagingAdapter.getImageInfos(query))
			{
				if (info.getImageID() == _imageInfo.getImageID())
					return listed.intValue();
			}
		}
		return _imageInfo.getPatientID();
	}

	/**
	 * Marks the image deleted (status 3); it is no longer listed as active.
	 */
	public void deleteImage(CImage cimage) throws Exception
	{
		ImageInfo deleted = new ImageInfo(cimage.getImageInfo());
		deleted.setStatus(3);
		updateImageInfo(cimage.getImageInfo(), deleted);
	}

	/**
	 * Returns the attributes like the query: of its image (of all images if it names none), its
	 * type, its status, and its int or string value where it sets one (a CAD/CAM case finds the
	 * images bound to it by their attribute 625 holding its id).
	 */
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib imageAttrib1) throws Exception
	{
		LinkedList<ImageAttrib> found = new LinkedList<ImageAttrib>();
		LinkedList<CImage> images = new LinkedList<CImage>();
		if (imageAttrib1.getImageID() > 0)
			images.add(storedImage(imageAttrib1.getImageID()));
		else
		{
			for (ImageInfo info : m_Store.m_ViewerData.getImageInfos())
				images.add(storedImage(info.getImageID()));
		}
		for (CImage image : images)
		{
			if (image == null || image.getAttributes() == null)
				continue;
			for (ImageAttrib a : image.getAttributes())
			{
				if ((imageAttrib1.getAttribType() <= 0 || imageAttrib1.getAttribType() == a.getAttribType())
					&& imageAttrib1.getStatus() == a.getStatus()
					&& (imageAttrib1.getIntValue() == 0 || imageAttrib1.getIntValue() == a.getIntValue())
					&& (imageAttrib1.getStringValue() == null || imageAttrib1.getStringValue().equals(a.getStringValue())))
					found.add(a);
			}
		}
		return found;
	}

	/**
	 * Stores the new attribute of the image in place of the old one (same row id, else same type;
	 * with no old one, in place of the image's attribute of that type).
	 */
	public ImageAttrib updateImageAttrib(ImageAttrib imageAttrib1, ImageAttrib imageAttrib2) throws Exception
	{
		if (imageAttrib1 == null)
			imageAttrib1 = imageAttrib2;
		int imageID = (imageAttrib2.getImageID() > 0) ? imageAttrib2.getImageID() : imageAttrib1.getImageID();
		CImage image = storedImage(imageID);
		if (image == null)
			throw new Exception("No image " + imageID);
		LinkedList<ImageAttrib> attributes = new LinkedList<ImageAttrib>();
		if (image.getAttributes() != null)
		{
			for (ImageAttrib a : image.getAttributes())
			{
				if ((imageAttrib1.getAttribID() > 0) ? a.getAttribID() == imageAttrib1.getAttribID() : a.getAttribType() == imageAttrib1.getAttribType())
				{
					if (imageAttrib2.getAttribID() <= 0)
						imageAttrib2.setAttribID(a.getAttribID());
				}
				else
					attributes.add(a);
			}
		}
		if (imageAttrib2.getAttribID() <= 0)
			imageAttrib2.setAttribID(m_Store.nextID("imageattrib"));
		imageAttrib2.setImageID(imageID);
		attributes.add(imageAttrib2);
		image.setAttributes(attributes);
		return imageAttrib2;
	}

	private CImage storedImage(int _imageID) throws Exception
	{
		ImageInfo query = new ImageInfo();
		query.setImageID(_imageID);
		return m_Store.m_ViewerData.getCImage(query, false, false);
	}

	/* ------------------------------------------------------------ 2D studies and their templates */

	/**
	 * Returns the studies of the query's patient (and study id, if set) that have the query's
	 * status, each with a copy of its template whose slots hold the study's active images.
	 */
	public ArrayList<CStudy> selectCStudies(Study study) throws Exception
	{
		ArrayList<CStudy> found = new ArrayList<CStudy>();
		for (Study s : m_Store.m_Studies.values())
		{
			if ((study.getPatientID() <= 0 || study.getPatientID() == s.getPatientID())
				&& (study.getStudyID() <= 0 || study.getStudyID() == s.getStudyID()) && study.getStatus() == s.getStatus())
			{
				CTemplate stored = m_Store.m_Templates.get(Integer.valueOf(s.getTemplateID()));
				CTemplate template = (stored != null) ? stored.cloneTemplate() : null;
				if (template != null)
				{
					for (StudyImage si : m_Store.m_StudyImages)
					{
						if (si.getStudyID() == s.getStudyID() && si.getStatus() == 1)
						{
							for (CTemplateImage slot : template.getCTemplateImages())
							{
								if (slot.getTemplateImageID() == si.getTemplateImageID())
									slot.addCStudyImage(new CStudyImage(new StudyImage(si)));
							}
						}
					}
				}
				found.add(new CStudy(new Study(s), template));
			}
		}
		return found;
	}

	public Study insertStudy(Study study) throws Exception
	{
		study.setStudyID(m_Store.nextID("study"));
		m_Store.m_Studies.put(Integer.valueOf(study.getStudyID()), study);
		return study;
	}

	/**
	 * Stores the new study row in place of the old one.
	 */
	public Study updateStudy(Study study1, Study study2) throws Exception
	{
		study2.setStudyID(study1.getStudyID());
		m_Store.m_Studies.put(Integer.valueOf(study2.getStudyID()), study2);
		return study2;
	}

	/**
	 * Marks the study deleted (status 3); it is no longer listed as active.
	 */
	public void deleteStudy(Study study) throws Exception
	{
		Study deleted = new Study(study);
		deleted.setStatus(3);
		updateStudy(study, deleted);
	}

	/**
	 * Stores the image's place in a study slot as a new row, with a new id.
	 */
	public StudyImage insertStudyImage(StudyImage image) throws Exception
	{
		image.setStudyImageID(m_Store.nextID("studyimage"));
		m_Store.m_StudyImages.add(image);
		return image;
	}

	/**
	 * Stores the new row in place of the old one (same id); a detached image gets status 3.
	 */
	public StudyImage updatedStudyImage(StudyImage study1, StudyImage study2) throws Exception
	{
		study2.setStudyImageID(study1.getStudyImageID());
		for (Iterator<StudyImage> it = m_Store.m_StudyImages.iterator(); it.hasNext();)
		{
			if (it.next().getStudyImageID() == study1.getStudyImageID())
				it.remove();
		}
		m_Store.m_StudyImages.add(study2);
		return study2;
	}

	/**
	 * Returns copies of the active templates (status 1; 5 is inactivated).
	 */
	public ArrayList<CTemplate> selectCTemplates() throws Exception
	{
		ArrayList<CTemplate> found = new ArrayList<CTemplate>();
		for (CTemplate t : m_Store.m_Templates.values())
		{
			if (t.getTemplate().getStatus() == 1)
				found.add(t.cloneTemplate());
		}
		return found;
	}

	/**
	 * Returns a copy of the template, inactivated or not (old studies keep theirs), or null.
	 */
	public CTemplate selectCTemplate(int cTemplateID) throws Exception
	{
		CTemplate t = m_Store.m_Templates.get(Integer.valueOf(cTemplateID));
		return (t != null) ? t.cloneTemplate() : null;
	}

	public Template selectTemplate(int templateID) throws Exception
	{
		CTemplate t = m_Store.m_Templates.get(Integer.valueOf(templateID));
		return (t != null) ? new Template(t.getTemplate()) : null;
	}

	/**
	 * Stores a new template with its slots, giving each an id.
	 */
	public CTemplate insertCTemplate(CTemplate ctemplate) throws Exception
	{
		ctemplate.getTemplate().setTemplateID(m_Store.nextID("template"));
		return storeTemplate(ctemplate);
	}

	/**
	 * Stores the new template and slots in place of the old ones; new slots get ids.
	 */
	public CTemplate updateCTemplate(CTemplate ctemplate1, CTemplate ctemplate2) throws Exception
	{
		ctemplate2.getTemplate().setTemplateID(ctemplate1.getTemplateID());
		return storeTemplate(ctemplate2);
	}

	/**
	 * Stores the new template row (its status, name ...) in place of the old one; the slots stay.
	 */
	public Template updateTemplate(Template template1, Template template2) throws Exception
	{
		CTemplate stored = m_Store.m_Templates.get(Integer.valueOf(template1.getTemplateID()));
		if (stored == null)
			throw new Exception("No template " + template1.getTemplateID());
		template2.setTemplateID(template1.getTemplateID());
		m_Store.m_Templates.put(Integer.valueOf(template2.getTemplateID()), new CTemplate(template2, stored.getCTemplateImages()));
		return template2;
	}

	private CTemplate storeTemplate(CTemplate _template)
	{
		LinkedList<CTemplateImage> slots = new LinkedList<CTemplateImage>();
		for (CTemplateImage slot : _template.getCTemplateImages())
		{
			TemplateImage ti = slot.getTemplateImage();
			if (ti.getTemplateImageID() <= 0)
				ti.setTemplateImageID(m_Store.nextID("templateimage"));
			ti.setTemplateID(_template.getTemplateID());
			slots.add(slot);
		}
		CTemplate stored = new CTemplate(_template.getTemplate(), slots);
		m_Store.m_Templates.put(Integer.valueOf(stored.getTemplateID()), stored);
		return stored;
	}

	/* ------------------------------------------------------------ imaging plans */

	/**
	 * Returns the plans of the query's patient that have the query's status, with their plan
	 * images if asked.
	 */
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan imagingPlan, boolean getImages) throws Exception
	{
		LinkedList<CImagingPlan> found = new LinkedList<CImagingPlan>();
		for (CImagingPlan p : m_Store.m_ImagingPlans.values())
		{
			if ((imagingPlan.getPatientID() <= 0 || imagingPlan.getPatientID() == p.getPlan().getPatientID())
				&& imagingPlan.getStatus() == p.getPlan().getStatus())
				found.add(getImages ? p : new CImagingPlan(p.getPlan(), new LinkedList<PlanImage>()));
		}
		return found;
	}

	public CImagingPlan insertCImagingPlan(CImagingPlan cimagingPlan) throws Exception
	{
		cimagingPlan.getPlan().setPlanID(m_Store.nextID("plan"));
		return storePlan(cimagingPlan);
	}

	public CImagingPlan updateCImagingPlan(CImagingPlan cimagingPlan1, CImagingPlan cimagingPlan2) throws Exception
	{
		if (cimagingPlan2.getPlan().getPlanID() <= 0)
			cimagingPlan2.getPlan().setPlanID(cimagingPlan1.getPlan().getPlanID());
		return storePlan(cimagingPlan2);
	}

	private CImagingPlan storePlan(CImagingPlan _plan)
	{
		LinkedList<PlanImage> images = (_plan.getPlanImages() != null) ? _plan.getPlanImages() : new LinkedList<PlanImage>();
		for (PlanImage pi : images)
		{
			if (pi.getPlanImageID() <= 0)
				pi.setPlanImageID(m_Store.nextID("planimage"));
			pi.setPlanID(_plan.getPlan().getPlanID());
		}
		CImagingPlan stored = new CImagingPlan(_plan.getPlan(), images);
		m_Store.m_ImagingPlans.put(Integer.valueOf(_plan.getPlan().getPlanID()), stored);
		return stored;
	}

	/**
	 * Stores the new plan image in place of the old one in its plan.
	 */
	public PlanImage updatePlanImage(PlanImage planImage1, PlanImage planImage2) throws Exception
	{
		if (planImage2.getPlanImageID() <= 0)
			planImage2.setPlanImageID(planImage1.getPlanImageID());
		CImagingPlan plan = m_Store.m_ImagingPlans.get(Integer.valueOf(planImage1.getPlanID()));
		if (plan == null)
			throw new Exception("No imaging plan " + planImage1.getPlanID());
		for (Iterator<PlanImage> it = plan.getPlanImages().iterator(); it.hasNext();)
		{
			if (it.next().getPlanImageID() == planImage2.getPlanImageID())
				it.remove();
		}
		planImage2.setPlanID(plan.getPlan().getPlanID());
		plan.getPlanImages().add(planImage2);
		return planImage2;
	}

	/* ------------------------------------------------------------ DICOM application entities */

	public ArrayList<CDicomAe> selectDicomAes() throws Exception
	{
		return new ArrayList<CDicomAe>(m_Store.m_DicomAes.values());
	}

	public CDicomAe insertDicomAe(CDicomAe cdicomAe) throws Exception
	{
		cdicomAe.getAe().setAeID(m_Store.nextID("dicomae"));
		return storeAe(cdicomAe);
	}

	public CDicomAe updateDicomAe(CDicomAe cdicomAe1, CDicomAe cdicomAe2) throws Exception
	{
		if (cdicomAe2.getAe().getAeID() <= 0)
			cdicomAe2.getAe().setAeID(cdicomAe1.getAe().getAeID());
		return storeAe(cdicomAe2);
	}

	private CDicomAe storeAe(CDicomAe _ae)
	{
		if (_ae.getAttributes() != null)
		{
			for (DicomAeAttrib a : _ae.getAttributes())
			{
				if (a.getAttribID() <= 0)
					a.setAttribID(m_Store.nextID("dicomaeattrib"));
				a.setAeID(_ae.getAe().getAeID());
			}
		}
		m_Store.m_DicomAes.put(Integer.valueOf(_ae.getAe().getAeID()), _ae);
		return _ae;
	}

	/* ------------------------------------------------------------ image groups */

	/**
	 * Returns the active groups that the image belongs to, each with its active elements in the
	 * order they were stored (the first is the group's master image).
	 */
	public LinkedList<CImageGroup> getImageGroups(int imagingDoctorID) throws Exception
	{
		LinkedList<CImageGroup> found = new LinkedList<CImageGroup>();
		for (ImageGroup g : m_Store.m_ImageGroups.values())
		{
			ImageGroupElem ofImage = groupElement(g.getGroupID(), imagingDoctorID);
			if (g.getStatus() != 1 || ofImage == null || ofImage.getStatus() != 1)
				continue;
			LinkedList<ImageGroupElem> elements = new LinkedList<ImageGroupElem>();
			for (ImageGroupElem e : m_Store.m_ImageGroupElems.values())
			{
				if (e.getGroupID() == g.getGroupID() && e.getStatus() == 1)
					elements.add(new ImageGroupElem(e));
			}
			found.add(new CImageGroup(new ImageGroup(g), elements));
		}
		return found;
	}

	/**
	 * Stores the group (a new one, without an id, gets one) and the elements it is sent with;
	 * status 3 deletes the group and its elements. The images join a new group by their own
	 * update (updateImage).
	 */
	public CImageGroup updateImageGroup(CImageGroup cimage) throws Exception
	{
		ImageGroup group = new ImageGroup(cimage.getGroup());
		if (group.getGroupID() <= 0)
			group.setGroupID(m_Store.nextID("imagegroup"));
		m_Store.m_ImageGroups.put(Integer.valueOf(group.getGroupID()), group);
		LinkedList<ImageGroupElem> elements = new LinkedList<ImageGroupElem>();
		for (ImageGroupElem e : cimage.getGroupElements())
		{
			ImageGroupElem stored = new ImageGroupElem(e);
			if (stored.getElementID() <= 0)
				stored.setElementID(m_Store.nextID("imagegroupelem"));
			stored.setGroupID(group.getGroupID());
			m_Store.m_ImageGroupElems.put(Integer.valueOf(stored.getElementID()), stored);
			elements.add(new ImageGroupElem(stored));
		}
		if (elements.isEmpty())
		{
			CImageGroup empty = new CImageGroup(group.getGroupType(), group.getGroupName());
			empty.setImageGroup(new ImageGroup(group));
			return empty;
		}
		return new CImageGroup(new ImageGroup(group), elements);
	}

	/**
	 * @return the stored element of the image in the group, or null
	 */
	private ImageGroupElem groupElement(int _groupID, int _imageID)
	{
		for (ImageGroupElem e : m_Store.m_ImageGroupElems.values())
		{
			if (e.getGroupID() == _groupID && e.getImageID() == _imageID)
				return e;
		}
		return null;
	}

	/* ------------------------------------------------------------ 3D views stored on their own */

	/**
	 * Stores the view (such as a radiology interpretation's) with a new id among the views of its
	 * image, or of its parent view if it names one; its own sub views are stored by calls of their
	 * own. Returns the stored view.
	 */
	public CView3d insertCView3d(CView3d cview3d) throws Exception
	{
		View3d view = new View3d(cview3d.getView3d());
		CImage image = storedImage(view.getImageID());
		if (image == null)
			throw new Exception("No image " + view.getImageID());
		view.setViewID(m_Store.nextID("view3d"));
		CView3d stored = new CView3d(view);
		stored.setViewAttributes(new LinkedList<ViewAttrib>(cview3d.getViewAttributes()));
		CView3d parent = (view.getParentID() > 0) ? view3d(image.get3DViews(), view.getParentID()) : null;
		if (parent != null)
			parent.addSubView(stored);
		else
			image.add3DView(stored);
		return stored;
	}

	/**
	 * Returns the views of the query's image, sub views included, that have the query's status.
	 */
	public LinkedList<View3d> selectView3Ds(View3d view3d) throws Exception
	{
		LinkedList<View3d> found = new LinkedList<View3d>();
		CImage image = storedImage(view3d.getImageID());
		if (image != null)
			addViews(found, image.get3DViews(), view3d.getStatus());
		return found;
	}

	private static void addViews(LinkedList<View3d> _found, LinkedList<CView3d> _views, int _status)
	{
		if (_views == null)
			return;
		for (CView3d v : _views)
		{
			if (v.getStatus() == _status)
				_found.add(new View3d(v.getView3d()));
			addViews(_found, v.getSubViews(), _status);
		}
	}

	private static CView3d view3d(LinkedList<CView3d> _views, int _viewID)
	{
		if (_views == null)
			return null;
		for (CView3d v : _views)
		{
			CView3d found = (v.getViewID() == _viewID) ? v : view3d(v.getSubViews(), _viewID);
			if (found != null)
				return found;
		}
		return null;
	}

	/* ------------------------------------------------------------ moving images, finding patients */

	/**
	 * Takes the image out of the 2D studies it is placed in (its places get status 3), as when it
	 * is moved to another patient.
	 */
	public void detachImageFromStudies(ImageInfo imageInfo) throws Exception
	{
		for (StudyImage si : new ArrayList<StudyImage>(m_Store.m_StudyImages))
		{
			if (si.getImageID() == imageInfo.getImageID() && si.getStatus() != 3)
			{
				StudyImage detached = new StudyImage(si);
				detached.setStatus(3);
				updatedStudyImage(si, detached);
			}
		}
	}

	/**
	 * Returns the patients that have an active image of the type (0 for any) taken between the
	 * dates (0 for no limit) whose comments hold the text (empty for any), as the patient module's
	 * find by image asks.
	 *
	 * @param condition1 the image type
	 * @param condition2 the first exposure date
	 * @param conditionStudyLinked the last exposure date
	 * @param binaryData the text of the comments
	 */
	public ArrayList<CPatient> findPatientsByImageProperties(int condition1, int condition2, int conditionStudyLinked, String binaryData)
		throws Exception
	{
		ArrayList<CPatient> found = new ArrayList<CPatient>();
		for (CPatient patient : new ResourceMembers(m_Store, null).getCPatients())
		{
			ImageInfo query = new ImageInfo();
			query.setPatientID(patient.getPersonID());
			query.setStatus(1);
			for (ImageInfo info : getImageInfos(query))
			{
				CImage image = storedImage(info.getImageID());
				if ((condition1 == 0 || info.getImageType() == condition1)
					&& (condition2 <= 0 || info.getImageDate() >= condition2)
					&& (conditionStudyLinked <= 0 || info.getImageDate() <= conditionStudyLinked) && image != null
					&& ResourceMembers.like((binaryData != null) ? "%" + binaryData + "%" : null, image.getStringAttrib(CImage.AT_IMAGE_COMMENTS)))
				{
					found.add(patient);
					break;
				}
			}
		}
		return found;
	}
}
