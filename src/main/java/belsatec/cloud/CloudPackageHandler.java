/*
 * Assembles a cloud case package on disk and describes it in serializable content objects. Callers
 * fill in the source images, surface models, 3D volume and CAD/CAM case image through the setters,
 * then run updateCloudContent2DAndFiles. That pass writes each 2D image and attachment, with an
 * info file, under the case's images folder and records copies of their metadata, with database
 * ids cleared, in m_cloudContent2D. updateCloudContent3D then builds m_cloudContent3D from surface
 * models, the volume or a single order file. For CYS cases it only reuses the UID-to-file map that
 * the 2D pass filled, so the 2D pass must run first. writeCloudCaseXmlToCaseFolder then encodes
 * the content objects into the case XML, and progress is reported to the sender dialog throughout.
 */
package belsatec.cloud;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;

import belsatec.ui.CloudSenderDlg;

import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageView;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class CloudPackageHandler {
   /**
    * Replaced by a new object on every 2D pass and stays null until the first one. The XML writer
    * encodes it in both of its modes.
    */
   private CloudContent m_cloudContent2D;
   /**
    * Created by updateCloudContent3D and encoded only when the XML is written in three-dimensional
    * mode.
    */
   private CloudContent3D m_cloudContent3D;
   /**
    * Maps the instance UID of each CAD/CAM case image to the file name recorded for it in the 2D
    * pass. Nothing in this class clears it, so repeated 2D passes add to the same table, which CYS
    * cases hand to the 3D content.
    */
   private Hashtable<String, String> m_listOfCadcamCases = new Hashtable();
   /**
    * Primary 2D images for the package. When only the selected image is requested, just the first
    * element is exported.
    */
   private LinkedList<CDecodedImage> m_imageList;
   private LinkedList<CDecodedImage> m_attachmentList;
   /**
    * Volume exported by exportVolymeOr3x3D. When it is null, the 3D content holds only the
    * patient.
    */
   private CImage m_3DImage;
   /**
    * CAD/CAM case image. It feeds the CAD file, summary XML, pts and 3oxz exports, so it must be
    * set before the passes that use it.
    */
   private CImage m_CadcamCaseCImage;
   private LinkedList<CImage> m_surfaceModels;
   private CPatient m_CPatient;
   /**
    * Directory the DICOM export writes into. It is separate from the zip assembly images folder
    * used for the other files.
    */
   private String m_caseFolder;
   private String m_konakartId;
   private String m_caseId;
   /**
    * Written as the double value of each image's cloud id attribute, next to the case id.
    */
   private long m_caseTimestamp;
   private ICloudSteward m_CloudSteward;
   private IImagingProxy m_ImagingProxy;
   private CloudSenderDlg m_cloudSenderDlg;
   /**
    * Adds up the byte length of every original 2D file fetched, across all 2D passes on this
    * handler.
    */
   private long m_2DImageSizesTotal = 0L;
   private long m_2DdcmImageSizesTotal = 0L;
   private long m_3DImageSizesTotal = 0L;
   private long m_AttachmentFileSizesTotal = 0L;
   /**
    * Together with m_img3dContainsIOscan, selects the 3x3D branch in export3DCaseFiles. When both
    * are false, the volume is saved as an image file instead.
    */
   private boolean m_img3dContainsProface;
   private boolean m_img3dContainsIOscan;
   /**
    * When true, 2D images are never converted to DICOM, even when conversion is requested.
    */
   private boolean m_isSmileDesignExport;

   /**
    * Only stores its arguments. Nothing is fetched or written until the update methods run.
    */
   public CloudPackageHandler(IImagingProxy imagingProxy, ICloudSteward cloudSteward, CloudSenderDlg cloudSenderDlg, String caseId, CPatient patient, String caseDirectory, String konakartId, boolean img3dContainsProface, boolean img3dContainsIOscan, long caseTimestamp, boolean m_isSmileDesignExport) {
      this.m_caseId = caseId;
      this.m_ImagingProxy = imagingProxy;
      this.m_CPatient = patient;
      this.m_CloudSteward = cloudSteward;
      this.m_caseFolder = caseDirectory;
      this.m_konakartId = konakartId;
      this.m_cloudSenderDlg = cloudSenderDlg;
      this.m_img3dContainsProface = img3dContainsProface;
      this.m_img3dContainsIOscan = img3dContainsIOscan;
      this.m_caseTimestamp = caseTimestamp;
      this.m_isSmileDesignExport = m_isSmileDesignExport;
   }

   public void setImageList(LinkedList<CDecodedImage> imageList) {
      this.m_imageList = imageList;
   }

   public void set3DImage(CImage img3D) {
      this.m_3DImage = img3D;
   }

   public void setSurfaceModels(LinkedList<CImage> surfaceModels) {
      this.m_surfaceModels = surfaceModels;
   }

   /**
    * Copies the elements into a new LinkedList, so later adds or removes on the caller's ArrayList
    * do not change this handler's list.
    */
   public void setAttachmentList(ArrayList<CDecodedImage> attachmentList) {
      this.m_attachmentList = new LinkedList();

      for(CDecodedImage x : attachmentList) {
         this.m_attachmentList.add(x);
      }

   }

   /**
    * Runs the full 2D pass with CAD file export, order XML inclusion and pts export all turned
    * off.
    */
   public void updateCloudContent2DAndFiles(boolean convertToDicom, boolean useDonglePassphrase, String binaryAttachmentExt, boolean useProcessedImage, String assemblyRoot, boolean selectedImageOnly) {
      this.updateCloudContent2DAndFiles(convertToDicom, useDonglePassphrase, binaryAttachmentExt, useProcessedImage, false, assemblyRoot, false, false, selectedImageOnly);
   }

   /**
    * Gathers the images, the dialog's selected attachments and the optional CAD/CAM extras into
    * one list. For each entry it fetches the original bytes, copies the metadata with ids cleared,
    * writes the file and its info file, and appends one element to each of three parallel lists.
    * Those lists then become m_cloudContent2D, replacing any earlier content.
    */
   public void updateCloudContent2DAndFiles(boolean convertToDicom, boolean useDonglePassphrase, String binaryAttachmentExt, boolean useProcessedImage, boolean exportCADFiles, String assemblyRoot, boolean includeOrderXml, boolean exportPtsFile, boolean selectedImageOnly) {
      // allImages lists primary images first and exported attachments after them. The loop index
      // over this list decides the default file names "image", "image_2" and so on.
      LinkedList<CDecodedImage> imagesToExport = new LinkedList();
      LinkedList<CDecodedImage> allImages = new LinkedList();
      if (this.m_imageList != null) {
         if (selectedImageOnly) {
            allImages.add(this.m_imageList.getFirst());
         } else {
            allImages.addAll(this.m_imageList);
         }
      }

      // Attachments come from the dialog's selection at the time of the call, not from the list
      // given to setAttachmentList.
      ArrayList<CDecodedImage> attachmentList = this.m_cloudSenderDlg.getSelectedAttachments();
      if (attachmentList != null) {
         for(CDecodedImage attachement : attachmentList) {
            imagesToExport.add(attachement);
            // When not converting to DICOM, an order PDF also pulls in the order XML linked to it,
            // placed right after the PDF.
            if (!convertToDicom && attachement.getImageInfo().getImageSubType() == CImage.IST_CADCAM_ORDER_PDF) {
               CDecodedImage orderXML = this.getOrderXmlByPdfCImage(attachement.getCImage());
               if (orderXML != null) {
                  imagesToExport.add(orderXML);
               }
            }
         }
      }

      // These extras depend on setCadcamCaseCImage having been called. Without it, all three flags
      // have no effect.
      if (this.m_CadcamCaseCImage != null) {
         if (exportCADFiles) {
            imagesToExport.add(new CDecodedImage(this.m_CadcamCaseCImage));
         }

         if (includeOrderXml) {
            CDecodedImage orderXML = this.getSummaryXml(this.m_CadcamCaseCImage);
            if (orderXML != null) {
               imagesToExport.add(orderXML);
            }
         }

         if (exportPtsFile) {
            // pts files go straight to disk. They are never added to the export list, so they get
            // no ImageInfo and no info file.
            this.exportPtsFiles(this.m_CadcamCaseCImage);
         }
      }

      if (imagesToExport != null && imagesToExport.size() > 0) {
         allImages.addAll(imagesToExport);
      }

      int imageCount = allImages.size();
      this.m_cloudContent2D = new CloudContent();
      // The person is copied so that the prefix is applied only to the package's patient. For
      // example, external id "123" with a stored shop id of "77" becomes "pmc77_123". An id that
      // already starts with "pmc" is kept as it is, so a second pass does not add the prefix
      // twice.
      Person personCopy = new Person(this.m_CPatient.getPerson());
      String tempExternalId = personCopy.getExternalID();
      if (tempExternalId != null && !tempExternalId.startsWith("pmc")) {
         personCopy.setExternalID("pmc" + this.m_konakartId + "_" + tempExternalId);
      }

      this.m_cloudContent2D.setPatient(personCopy);
      LinkedList<ImageInfo> clonedImageInfoList = new LinkedList();
      LinkedList<CImagePOJO> clonedCImagePOJOList = new LinkedList();
      LinkedList<CImagePOJOLists> clonedCImagePOJOListsList = new LinkedList();
      byte percentageShare = 30;
      // Truncated share of a 30 percent band per file: with 4 files it is (int)7.5 = 7. With no
      // files the loop never runs, so the value is not used.
      int shareOfBar = (int)((double)percentageShare / (double)imageCount);
      // Lives for the whole pass, so every image carrying the same old value of attribute type 171
      // gets the same newly generated UID.
      HashMap<String, String> uidUsedMap = new HashMap<String, String>();

      for(int i = 0; i < imageCount; ++i) {
         CImagePOJO clonedCImagePOJO = new CImagePOJO();
         CImagePOJOLists clonedCImagePOJOLists = new CImagePOJOLists();
         CDecodedImage imageToClone = allImages.get(i);
         CImage imageToClone_CImage = imageToClone.getCImage();
         // The POJO lists keep the image's original id, while the ImageInfo copy below has its id
         // cleared.
         clonedCImagePOJOLists.setImageID(imageToClone_CImage.getImageID());
         byte[] image_data = null;

         try {
            image_data = this.m_ImagingProxy.getOrigImageData(imageToClone_CImage);
         } catch (RemoteException e) {
            RxLogWriter.writeLogMsg("Error: RemoteException occurred while fetching cloud file bytes. File not imported to cloud package.");
            e.printStackTrace(System.out);
            // A failed fetch ends the loop. Files not yet processed are left out, but the entries
            // already built are still stored in the content.
            break;
         } catch (Exception e) {
            RxLogWriter.writeLogMsg("Error: Exception occurred while fetching cloud file bytes. File not imported to cloud package.");
            e.printStackTrace(System.out);
            break;
         }

         // Entries with no info or empty data are skipped without adding list elements or updating
         // progress.
         if (imageToClone_CImage == null || imageToClone_CImage.getImageInfo() == null || image_data == null || image_data.length <= 0) {
            RxLogWriter.writeLogMsg("Error exporting cloud file, file not included in cloud package. Image info or file bytes missing.");
            continue;
         }

         this.m_2DImageSizesTotal += (long)image_data.length;
         // The fetched bytes are attached to the image object itself, and that object is what the
         // DICOM and info-file exports below receive.
         imageToClone_CImage.setImageArr(image_data);
         if (useProcessedImage) {
            imageToClone.setProcessedImage(imageToClone.getProcessedImage());
         }

         // Image, patient and history ids are cleared only in the copy. The source ImageInfo keeps
         // its values.
         ImageInfo clonedImageInfo = new ImageInfo(imageToClone.getImageInfo());
         clonedImageInfo.setImageID(0);
         clonedImageInfo.setPatientID(0);
         clonedImageInfo.setHistoryID(0);
         clonedCImagePOJO.setImageID(imageToClone_CImage.getImageID());
         clonedCImagePOJO.setImageDateTime(imageToClone_CImage.getImageDateTime());
         clonedCImagePOJO.setUpdatedDate(imageToClone_CImage.getUpdatedDate());
         clonedCImagePOJO.setUpdatedTime(imageToClone_CImage.getUpdatedTime());
         clonedCImagePOJO.setIsThumbnail(imageToClone_CImage.isThumbnail());
         clonedCImagePOJO.setRadiologicalFindings(imageToClone_CImage.getRadiologicalFindings());
         clonedCImagePOJO.setUpdatedBy(imageToClone_CImage.getUpdatedBy());
         // Each parameter is copied with its image id cleared. When the image has no parameter
         // list, none is set on the POJO lists.
         LinkedList<ImageParam> oldImageParams = imageToClone_CImage.getImageParams();
         if (oldImageParams != null) {
            LinkedList<ImageParam> clonedImageParams = new LinkedList();

            for(ImageParam imageParam : oldImageParams) {
               ImageParam clonedImageParam = new ImageParam(imageParam);
               clonedImageParam.setImageID(0);
               clonedImageParams.add(clonedImageParam);
            }

            clonedCImagePOJOLists.setImageParams(clonedImageParams);
         }

         String ORIG_DEFAULT_FILENAME_BASE = "image";
         // For example, the file at index 2 gets the default base "image_3".
         String default_filename_base = i == 0 ? ORIG_DEFAULT_FILENAME_BASE : ORIG_DEFAULT_FILENAME_BASE + "_" + (i + 1);
         // The cloud id attribute is rewritten before the attributes are read, so the copied list
         // already carries this case's id and timestamp.
         this.updateCloudAttribForCImage(imageToClone_CImage);
         LinkedList<ImageAttrib> oldListImageAttrib = imageToClone_CImage.getAttributes();
         LinkedList<ImageAttrib> clonedListImageAttrib = new LinkedList();

         for(ImageAttrib imageAttrib : oldListImageAttrib) {
            int attrib_type = imageAttrib.getAttribType();
            // Attributes of the listed types are left out of the package. All others are copied
            // with their attribute and image ids cleared.
            if (attrib_type != 1 && attrib_type != 101 && attrib_type != 300 && attrib_type != 1400 && attrib_type != 1420 && attrib_type != 1440 && attrib_type != 1460 && attrib_type != 1480) {
               ImageAttrib clonedImageAttrib = new ImageAttrib(imageAttrib);
               clonedImageAttrib.setAttribID(0);
               clonedImageAttrib.setImageID(0);
               if (useProcessedImage) {
                  // For processed output, the attribute of type 3 is given a UID generated from
                  // this image instead of its stored value.
                  if (attrib_type == 3) {
                     clonedImageAttrib.setStringValue(DicomTools.generateImageInstanceUID(imageToClone_CImage));
                  }

                  if (attrib_type == 171) {
                     String oldUID = clonedImageAttrib.getStringValue();
                     // A negative slice index counts as 0. Slice index 4 gives generateUID(5), and
                     // an absent index gives generateUID(1).
                     int imageUidIndex = imageToClone_CImage.getIntAttrib(CImage.AT_SMARTPAN_SLICE);
                     int offset = imageUidIndex >= 0 ? imageUidIndex : 0;
                     // Only the first image carrying an old value creates its new UID. Later
                     // images with that value reuse it whatever their own slice index.
                     if (!uidUsedMap.keySet().contains(oldUID)) {
                        String newUID = DicomTools.generateUID(offset + 1);
                        uidUsedMap.put(oldUID, newUID);
                     }

                     clonedImageAttrib.setStringValue(uidUsedMap.get(oldUID));
                  }
               }

               clonedListImageAttrib.add(clonedImageAttrib);
            }
         }

         clonedCImagePOJOLists.setImageAttribs(clonedListImageAttrib);
         // Stays true only while the stored bytes can be written unchanged under the recorded
         // format.
         boolean imageFormatRemains = true;
         String origImageFormat = clonedImageInfo.getImageFormat();
         String imageFormatTemp = new String(origImageFormat.getBytes());
         if (imageToClone_CImage != null && imageToClone_CImage.isSmartPanImage()) {
            System.out.println("img.isSmartPanImage():" + imageToClone_CImage.isSmartPanImage());
         }

         // DICOM sources and processed output are always packaged as PNG. "dcm" becomes png with
         // imageFormatRemains false, while a "PNG" original with processed output keeps it true
         // because the comparison ignores case.
         if (imageFormatTemp.equalsIgnoreCase("dcm") || useProcessedImage) {
            imageFormatTemp = "png";
            clonedImageInfo.setImageFormat(imageFormatTemp);
            if (!imageFormatTemp.equalsIgnoreCase(origImageFormat)) {
               imageFormatRemains = false;
            }
         }

         String image_format = imageFormatTemp;
         String imgInstUID = imageToClone_CImage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
         if (imgInstUID != null && !imgInstUID.isEmpty()) {
            // The file base name is the instance UID when present, otherwise "image", numbered
            // after the first image so that UID-less images do not overwrite each other.
            default_filename_base = imgInstUID;
         }

         // The name recorded for the XML, built from the UID or numbered base plus the chosen
         // format. It can still change in the fallback export below.
         String imageFilenameForXML = new String(default_filename_base + "." + image_format);
         LinkedList<CAnnotation> oldCAnnotations = imageToClone_CImage.getCAnnotations();
         // Annotations are copied only when the original, unprocessed image is exported.
         if (!useProcessedImage && oldCAnnotations != null) {
            Hashtable<Annotation, LinkedList<AnnotationVertex>> annotationHashMap = new Hashtable();
            LinkedList<CAnnotation> measurementTextAnnotationsTmp = new LinkedList();

            for(CAnnotation annotationToClone : oldCAnnotations) {
               int oldAnnotationID = annotationToClone.getAnnotationID();
               LinkedList<CAnnotation> measurementTextAnnotations = annotationToClone.getChildren();
               // Measurement text children of annotations that already have ids are appended to
               // a copy of the image's own annotation list.
               if (oldAnnotationID != 0 && measurementTextAnnotations != null && measurementTextAnnotations.size() > 0) {
                  measurementTextAnnotationsTmp.addAll(measurementTextAnnotations);
               }
            }

            // A new list is built so that adding the measurement texts does not grow the image's
            // own annotation list.
            oldCAnnotations = new LinkedList<CAnnotation>(oldCAnnotations);
            oldCAnnotations.addAll(measurementTextAnnotationsTmp);
            // lowest id in negated form; new parent ids are assigned below it
            int max_id = -1;

            // For example, ids 5, 12, -3 and 0 leave max_id at -12, so the first generated parent
            // id is -13.
            for(CAnnotation annotationToClone : oldCAnnotations) {
               int oldAnnotationID = annotationToClone.getAnnotationID();
               if (oldAnnotationID > 0) {
                  if (max_id > -1 * oldAnnotationID) {
                     max_id = -1 * oldAnnotationID;
                  }
               } else if (oldAnnotationID < 0 && max_id > oldAnnotationID) {
                  max_id = oldAnnotationID;
               }
            }

            int new_parent_id = max_id - 1;

            for(CAnnotation annotationToClone : oldCAnnotations) {
               // Positive ids and parent ids are both negated, so links between copies still
               // match. Id 5 becomes -5, and a child with parent 5 gets parent -5.
               Annotation clonedAnnotation = new Annotation(annotationToClone.getAnnotation());
               int old_annotationID = clonedAnnotation.getAnnotationID();
               if (old_annotationID > 0) {
                  clonedAnnotation.setAnnotationID(-1 * old_annotationID);
               }

               int parent_id = clonedAnnotation.getParentID();
               if (parent_id > 0) {
                  clonedAnnotation.setParentID(-1 * parent_id);
               }

               clonedAnnotation.setImageID(0);
               LinkedList<AnnotationVertex> clonedAnnotationVertices = new LinkedList();
               // Vertices are copied with vertex and annotation ids cleared. An annotation that
               // cannot have vertices maps to an empty list.
               if (annotationToClone.canHaveVertices()) {
                  LinkedList<AnnotationVertex> oldAnnotationVertices = annotationToClone.getVertices();
                  for(AnnotationVertex oldAnnotationVertex : oldAnnotationVertices) {
                     AnnotationVertex clonedAnnotationVertex = new AnnotationVertex(oldAnnotationVertex);
                     clonedAnnotationVertex.setVertexID(0);
                     clonedAnnotationVertex.setAnnotationID(0);
                     clonedAnnotationVertices.add(clonedAnnotationVertex);
                  }
               }

               LinkedList<CAnnotation> measurements;
               // An annotation without an id that has children gets the next generated negative
               // id. Each child is copied with that parent and id 0, then the counter moves down,
               // so with -13 first the next such annotation gets -14.
               if (old_annotationID == 0 && (measurements = annotationToClone.getChildren()) != null) {
                  clonedAnnotation.setAnnotationID(new_parent_id);
                  LinkedList<AnnotationVertex> clonedMeasurementVertices = null;

                  for(CAnnotation measurement : measurements) {
                     clonedMeasurementVertices = new LinkedList();
                     if (measurement.canHaveVertices()) {
                        LinkedList<AnnotationVertex> tempList = new LinkedList();
                        if (measurement.getVertices() != null) {
                           tempList.addAll(measurement.getVertices());
                        }

                        // Cloned vertices go to the new list, so the measurement's own vertex
                        // list keeps only its originals.
                        for(AnnotationVertex tempVertex : tempList) {
                           AnnotationVertex clonedAnnotationVertex = new AnnotationVertex(tempVertex);
                           clonedAnnotationVertex.setVertexID(0);
                           clonedAnnotationVertex.setAnnotationID(0);
                           clonedMeasurementVertices.add(clonedAnnotationVertex);
                        }
                     }

                     Annotation clonedAnnotationTemp = new Annotation(measurement.getAnnotation());
                     clonedAnnotationTemp.setParentID(new_parent_id);
                     clonedAnnotationTemp.setAnnotationID(0);
                     clonedAnnotationTemp.setImageID(0);
                     annotationHashMap.put(clonedAnnotationTemp, clonedMeasurementVertices);
                  }

                  --new_parent_id;
               }

               // Every copied annotation, with or without children, is stored with its own vertex
               // copies. The map is keyed by the Annotation objects themselves.
               annotationHashMap.put(clonedAnnotation, clonedAnnotationVertices);
            }

            clonedCImagePOJOLists.setAnnotations(annotationHashMap);
         }

         LinkedList<CImageOp> oldImageOps = imageToClone_CImage.getImageOps();
         // Operations are copied only for unprocessed export. Positive annotation numbers are
         // negated to match the renumbered annotations, so 7 becomes -7, while 0 and negative
         // numbers stay as they are.
         if (!useProcessedImage && oldImageOps != null) {
            LinkedList<CImageOpPOJO> clonedImageOpPOJOS = new LinkedList();
            int imageNumber = 0;

            for(CImageOp oldImageOp : oldImageOps) {
               CImageOpPOJO clonedImageOp = new CImageOpPOJO();
               clonedImageOp.setImageOpParams(oldImageOp.getOpParams());
               clonedImageOp.setUpdatedBy(oldImageOp.getUpdatedBy());
               clonedImageOp.setOperationCode(oldImageOp.getOperationCode());
               int oldAnnotationNumber = oldImageOp.getAnnotationNumber();
               if (oldAnnotationNumber > 0) {
                  clonedImageOp.setAnnotationNumber(-1 * oldAnnotationNumber);
               } else {
                  clonedImageOp.setAnnotationNumber(oldAnnotationNumber);
               }

               clonedImageOp.setUpdatedDate(oldImageOp.getUpdatedDate());
               clonedImageOp.setUpdatedTime(oldImageOp.getUpdatedTime());
               clonedImageOp.setStatus(oldImageOp.getStatus());
               clonedImageOpPOJOS.add(clonedImageOp);
            }

            clonedCImagePOJOLists.setImageOpPOJOs(clonedImageOpPOJOS);
         }

         // The file goes under the zip assembly images folder for this case id.
         String filename = this.createOutputFilename(imageFilenameForXML);
         // Info file base, without extension, under the assemblyRoot argument.
         String filenameForInfofile = assemblyRoot + "images" + FileTools.getFileSeparator() + default_filename_base;
         RxLogWriter.writeLogMsg("Cloud: Writing 2d image file " + filename);
         // Binary files are written as their raw bytes. They get an info file only when they are a
         // CAD/CAM case or their original type attribute is "xml"; other binaries have none.
         if (imageToClone.getImageType() == CImage.TYPE_BINARY) {
            try {
               if (image_data != null) {
                  FileTools.writeByteArr(filename, image_data, false);
                  if (imageToClone.getCImage() != null) {
                     int imageSubType = imageToClone.getCImage().getImageSubType();
                     String originalFileFormat = imageToClone.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
                     if (imageSubType == CImage.IST_CADCAM_CASE || originalFileFormat != null && originalFileFormat.equalsIgnoreCase("xml")) {
                        this.m_CloudSteward.writeCloudImageInfoFile(imageToClone, image_format, this.m_CPatient, filenameForInfofile, false, binaryAttachmentExt);
                     }
                  }
               } else {
                  System.out.println("Binary file was null -> not exported to package.");
               }
            } catch (Exception e) {
               RxLogWriter.writeLogMsg("Error during binary file Cloud export: " + e.getMessage());
               e.printStackTrace(System.out);
            }
         } else {
            // DICOM output needs conversion requested, no dongle passphrase and no smile design
            // export. The recorded format then becomes "dcm", and filename is not used in this
            // branch.
            if (!this.m_isSmileDesignExport && convertToDicom && !useDonglePassphrase) {
               int bitsPerPixel = imageToClone.getBitsPerPixel();
               // Images of 12 to 16 bits per pixel are set to 8 before DICOM export. Other depths
               // pass through unchanged.
               if (12 <= bitsPerPixel && bitsPerPixel <= 16) {
                  imageToClone.setBitsPerPixel(8);
               }

               this.m_CloudSteward.exportDicomImage(imageToClone, new File(this.m_caseFolder), default_filename_base);
               image_format = "dcm";
               clonedImageInfo.setImageFormat(image_format);
            } else {
               try {
                  if (useProcessedImage) {
                     // Processed images skip the fallback chain and are written once as PNG.
                     ImageIO.write(imageToClone.getProcessedImage(), "png", new File(filename));
                  } else {
                     // Up to four attempts run in order: raw bytes when the format is unchanged,
                     // an ImageIO writer in the target format, raw bytes under the original
                     // extension, and plain PNG. Each later attempt runs only when the earlier
                     // ones left no file, or a file shorter than 2 bytes.
                     if (imageFormatRemains) {
                        try {
                           FileTools.writeByteArr(filename, image_data, false);
                        } catch (Exception e) {
                           RxLogWriter.writeLogMsg("Cloud export exp 1: " + e.getMessage());
                        }
                     }

                     File f = new File(filename);
                     // A file of 0 or 1 byte counts as a failed write, as it does in each later
                     // check.
                     if (!imageFormatRemains || !f.isFile() || f.length() < 2L) {
                        RxLogWriter.writeLogMsg("Cloud file export with method 2: " + filename);
                        ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(f);

                        try {
                           // next() throws when no writer exists for the format. That throw is
                           // caught below and only logged.
                           ImageWriter imageWriter = ImageIO.getImageWritersByFormatName(image_format).next();
                           ImageWriteParam imageWriteParam = imageWriter.getDefaultWriteParam();
                           // Quality 1.0 asks for the least lossy output.
                           // It throws, and is caught, for formats without compression.
                           imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                           imageWriteParam.setCompressionQuality(1.0F);
                           imageWriter.setOutput(imageOutputStream);
                           // This attempt encodes the decoded original image rather than the
                           // fetched bytes.
                           imageWriter.write(imageToClone.getOrigImage());
                        } catch (Exception e) {
                           RxLogWriter.writeLogMsg("Cloud export exp 2: " + e.getMessage());
                        } finally {
                           // ImageIO.createImageOutputStream may return null, so the stream is
                           // closed only when one was created.
                           if (imageOutputStream != null) {
                              imageOutputStream.close();
                           }

                        }
                     }

                     if (!f.isFile() || f.length() < 2L) {
                        RxLogWriter.writeLogMsg("Cloud file export with method 3: " + filename);
                        if (image_data != null) {
                           System.out.println("arrImage length:" + image_data.length);
                           // The original extension goes into both the ImageInfo copy and the XML
                           // name. The XML name is also what the CAD/CAM case table records
                           // further down.
                           imageFilenameForXML = default_filename_base + "." + origImageFormat;
                           clonedImageInfo.setImageFormat(origImageFormat);
                           filename = this.createOutputFilename(imageFilenameForXML);
                           RxLogWriter.writeLogMsg("Trying to export original file... " + filename);

                           try {
                              FileTools.writeByteArr(filename, image_data, false);
                           } catch (Exception e) {
                              RxLogWriter.writeLogMsg("Cloud export exp 3: " + e.getMessage());
                           }
                        } else {
                           RxLogWriter.writeLogMsg("Array image was null, could not export");
                        }
                     }

                     if (!f.isFile() || f.length() < 2L) {
                        RxLogWriter.writeLogMsg("Cloud file export with method 4: " + filename);
                        // The last attempt records png as the format before writing.
                        image_format = "png";
                        clonedImageInfo.setImageFormat(image_format);

                        try {
                           ImageIO.write(imageToClone.getOrigImage(), image_format, f);
                        } catch (Exception e) {
                           RxLogWriter.writeLogMsg("Cloud export exp 4: " + e.getMessage());
                        }
                     }

                     // Only logged. The image is still added to the content lists whatever the
                     // outcome.
                     if (f.isFile() && f.length() >= 2L) {
                        RxLogWriter.writeLogMsg("Cloud file export was successful.");
                     } else {
                        RxLogWriter.writeLogMsg("Cloud file export might have failed...");
                     }
                  }
               } catch (Exception e) {
                  RxLogWriter.writeLogMsg("Export failed: " + e.getMessage());
                  e.printStackTrace(System.out);
               }
            }

            // Every non-binary image gets an info file, written with the format chosen by the
            // steps above.
            this.m_CloudSteward.writeCloudImageInfoFile(imageToClone, image_format, this.m_CPatient, filenameForInfofile, false, binaryAttachmentExt);
         }

         // The three lists grow together, so one index refers to the same file in each of them.
         clonedImageInfoList.add(clonedImageInfo);
         clonedCImagePOJOList.add(clonedCImagePOJO);
         clonedCImagePOJOListsList.add(clonedCImagePOJOLists);
         // Only CAD/CAM case images that have an instance UID enter the table that CYS 3D content
         // later uses.
         if (imageToClone_CImage.getImageSubType() == CImage.IST_CADCAM_CASE && imgInstUID != null && !imgInstUID.isEmpty()) {
            this.m_listOfCadcamCases.put(imgInstUID, imageFilenameForXML);
         }

         // Sets the bar to 60 plus one share on every file, rather than adding up the shares.
         this.m_cloudSenderDlg.setProgress(60 + shareOfBar);
      }

      // With no files and DICOM conversion on, an info file named Case_Description is written from
      // an empty ImageInfo with zero bytes.
      if (imageCount == 0 && convertToDicom) {
         byte[] emptyData = new byte[0];
         ImageInfo tempImageInfo = new ImageInfo();
         CDecodedImage descriptionImage = new CDecodedImage(tempImageInfo, emptyData);
         String filenameForEmptyCase = CloudTools.getZipAssemblyFolder(this.m_caseId) + "images" + FileTools.getFileSeparator() + "Case_Description";
         this.m_CloudSteward.writeCloudImageInfoFile(descriptionImage, "", this.m_CPatient, filenameForEmptyCase, false, binaryAttachmentExt);
      }

      // Set even when the lists are empty, so the content always holds these three lists after a
      // pass.
      this.m_cloudContent2D.setImageInfos(clonedImageInfoList);
      this.m_cloudContent2D.setImagePOJOs(clonedCImagePOJOList);
      this.m_cloudContent2D.setImagePOJOLists(clonedCImagePOJOListsList);
      this.m_cloudSenderDlg.setProgress(90);
   }

   /**
    * Looks up the binary image whose id is stored in the PDF's parent image attribute. Returns it
    * only when it is an order XML; a missing image, another subtype or any exception gives null.
    */
   private CDecodedImage getOrderXmlByPdfCImage(CImage pdfCImage) {
      CDecodedImage orderXmlFound = null;
      int orderId = pdfCImage.getIntAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
      ImageInfo imageInfoTemp = new ImageInfo();
      imageInfoTemp.setImageType((short)CImage.TYPE_BINARY);
      imageInfoTemp.setImageSubType((short)CImage.IST_CADCAM_ORDER_XML);
      imageInfoTemp.setImageID(orderId);

      try {
         CImage foundCimage = this.m_ImagingProxy.getCImage(imageInfoTemp, false, false);
         if (foundCimage != null && foundCimage.getImageSubType() == CImage.IST_CADCAM_ORDER_XML) {
            orderXmlFound = new CDecodedImage(foundCimage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return orderXmlFound;
   }

   /**
    * Exports as many pts files as the range attribute states. File i comes from attribute type
    * 1201+i and is named after string attribute 1251+i. A count of 2 reads types 1201 and 1202
    * with names 1251 and 1252; a count of 0 or less writes nothing.
    */
   private void exportPtsFiles(CImage caseCImageForPtsFiles) {
      String fileExt = ".pts";
      int ptsUploadsRemaining = caseCImageForPtsFiles.getIntAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);

      for(int i = 0; i < ptsUploadsRemaining; ++i) {
         int attribute_type = i + 1201;
         String name_filename_attrib = caseCImageForPtsFiles.getStringAttrib(i + 1251);
         String assemblyRoot = CloudTools.getZipAssemblyFolder(this.m_caseId) + "images";
         String filename_base = getFilenameBase(name_filename_attrib);
         // The stored name loses its extension and gets ".pts", with a numbered suffix when that
         // file already exists.
         File file = this.checkForIdenticalFilenames(assemblyRoot + FileTools.getFileSeparator() + filename_base, fileExt);
         this.exportBinAttachmentForCimage(caseCImageForPtsFiles, file, attribute_type);
      }

   }

   /**
    * Cuts at the last dot: "scan.v2.pts" gives "scan.v2", "README" stays the same and ".pts" gives
    * "". Null and empty input are returned unchanged.
    */
   public static String getFilenameBase(String original) {
      String result = original;
      if (original != null && !original.isEmpty()) {
         int lastDot = original.lastIndexOf('.');
         result = lastDot >= 0 ? original.substring(0, lastDot) : original;
      }

      return result;
   }

   /**
    * Returns the first free name: base.ext, then "base (2).ext", "base (3).ext" and so on. Only
    * existing regular files count as taken.
    */
   private File checkForIdenticalFilenames(String filename_base, String filename_ext) {
      File f = new File(filename_base + filename_ext);
      int i = 2;

      for(boolean filenameUsed = f.isFile(); filenameUsed; ++i) {
         String test = filename_base + " (" + i + ")" + filename_ext;
         f = new File(test);
         filenameUsed = f.isFile();
      }

      return f;
   }

   /**
    * Fetches the binary stored under the attribute type and writes it to destFile. A fetch that
    * fails or returns null writes nothing, and errors are only printed.
    */
   private void exportBinAttachmentForCimage(CImage image, File destFile, int attributeType) {
      byte[] binAttachment = null;

      try {
         binAttachment = this.m_ImagingProxy.getImageSpecificBinaryFile(image, attributeType);
      } catch (RemoteException e) {
         e.printStackTrace(System.out);
      } catch (Exception e) {
         e.printStackTrace(System.out);
      }

      if (binAttachment != null) {
         try {
            RxLogWriter.writeLogMsg("Exporting bin attachment " + attributeType + " to " + destFile);
            FileTools.writeByteArr(destFile.getAbsolutePath(), binAttachment, false);
         } catch (IOException e) {
            e.printStackTrace(System.out);
         }
      }

   }

   /**
    * Reads the summary file id from the case image. An id of 0 or less gives null; otherwise the
    * last ImageInfo returned for that id is loaded and wrapped.
    */
   private CDecodedImage getSummaryXml(CImage oriCase) {
      CDecodedImage orderXmlCImage = null;
      int orderXmlImageId = oriCase.getIntAttrib(CImage.AT_CADCAM_SUMMARY_FILE);
      if (orderXmlImageId > 0) {
         ImageInfo imageInfoTemp = new ImageInfo();
         imageInfoTemp.setImageID(orderXmlImageId);
         LinkedList<ImageInfo> imageInfoList = new LinkedList();

         try {
            // When the lookup throws, the list stays empty, so null is returned.
            imageInfoList = this.m_ImagingProxy.getImageInfos(imageInfoTemp);
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (imageInfoList != null && imageInfoList.size() > 0) {
            CImage summaryCImage = null;

            try {
               summaryCImage = this.m_ImagingProxy.getCImage(imageInfoList.getLast(), false, false);
               orderXmlCImage = new CDecodedImage(summaryCImage);
            } catch (Exception e) {
               e.printStackTrace(System.out);
            }
         }
      }

      return orderXmlCImage;
   }

   /**
    * Builds the path of a packaged file from the zip assembly folder for this case id, the
    * "images" folder and the given name.
    */
   private String createOutputFilename(String imageFilenameForXML) {
      String assemblyRoot = CloudTools.getZipAssemblyFolder(this.m_caseId);
      return assemblyRoot + "images" + FileTools.getFileSeparator() + imageFilenameForXML;
   }

   /**
    * Builds m_cloudContent3D. CYS cases only attach the CAD/CAM map from the 2D pass. 3oxz export
    * writes a single order file and returns. Otherwise either separate surface models or the
    * volume are exported. Returns false when the volume could not be saved.
    */
   public boolean updateCloudContent3D(boolean asStl, boolean isBinaryStl, String stlSourceFilename, boolean createdByCYS, boolean asPly, String root, boolean is3shape3oxzFormat) {
      this.m_cloudSenderDlg.setProgress(10);
      this.m_cloudContent3D = new CloudContent3D();
      // The same "pmc" prefix rule as in the 2D pass is applied to a fresh copy of the person.
      Person personCopy = new Person(this.m_CPatient.getPerson());
      String tempExternalId = personCopy.getExternalID();
      if (tempExternalId != null && !tempExternalId.startsWith("pmc")) {
         personCopy.setExternalID("pmc" + this.m_konakartId + "_" + tempExternalId);
      }

      this.m_cloudContent3D.setPatient(personCopy);
      // Nothing is written here. The table comes from earlier 2D passes, so it is empty when none
      // has run.
      if (createdByCYS) {
         this.m_cloudContent3D.setCadcamCaseFiles(this.m_listOfCadcamCases);
      } else {
         // Writes the data of attribute type 1122 to "order.3oxz", or a numbered variant, in the
         // zip assembly images folder. Returns true even when no case image was set.
         if (is3shape3oxzFormat) {
            String assemblyRoot = CloudTools.getZipAssemblyFolder(this.m_caseId) + "images";
            String filename_base = "order";
            String filename_ext = ".3oxz";
            File f = this.checkForIdenticalFilenames(assemblyRoot + FileTools.getFileSeparator() + filename_base, filename_ext);
            if (this.m_CadcamCaseCImage != null) {
               this.exportBinAttachmentForCimage(this.m_CadcamCaseCImage, f, 1122);
            } else {
               RxLogWriter.writeLogMsg("Could not export 3Shape data, containing cimage unknown");
            }

            return true;
         }

         // Surface model and volume files go under the root argument, not the zip assembly folder
         // used for the 3oxz file.
         String assemblyRoot = root + "images" + FileTools.getFileSeparator();
         // The surface model path always reports success. Only the volume path can return false.
         if (asStl) {
            this.exportSeparateSurfaceModels(isBinaryStl, assemblyRoot, asPly);
         } else {
            return this.exportVolymeOr3x3D(assemblyRoot, stlSourceFilename);
         }
      }

      return true;
   }

   /**
    * With a null or empty model list nothing is exported, and neither surface model table is set
    * on the 3D content.
    */
   private void exportSeparateSurfaceModels(boolean isBinaryStl, String root, boolean asPly) {
      if (this.m_surfaceModels != null && !this.m_surfaceModels.isEmpty()) {
         this.m_cloudSenderDlg.setProgress(60);
         Hashtable<String, Integer> stlSubTypes = new Hashtable();
         Hashtable<String, String> attribFiles = new Hashtable();

         for(CImage surfaceModelImage : this.m_surfaceModels) {
            try {
               File surfaceModelFile = null;
               String stlSourceFilenameAttrib = surfaceModelImage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
               String DEFAULT_STL_FILENAME = surfaceModelImage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
               // The base is "SM" plus the current milliseconds, followed by the parts of the
               // original name before its last dot, joined without dots. For example,
               // "jaw.upper.stl" at time 1000 gives "SM1000jawupper", and "" gives "SM1000".
               // Without an original name, the instance UID is used.
               String stlSourceFilename = "SM" + (new Date()).getTime();
               if (stlSourceFilenameAttrib != null) {
                  String[] fnParts = stlSourceFilenameAttrib.split("\\.");
                  if (fnParts != null) {
                     if (fnParts.length == 1) {
                        stlSourceFilename = stlSourceFilename + fnParts[0];
                     } else if (fnParts.length > 1) {
                        for(int fnPartCount = 0; fnPartCount < fnParts.length - 1; ++fnPartCount) {
                           stlSourceFilename = stlSourceFilename + fnParts[fnPartCount];
                        }
                     }
                  } else {
                     stlSourceFilename = DEFAULT_STL_FILENAME;
                  }
               } else {
                  stlSourceFilename = DEFAULT_STL_FILENAME;
               }

               // Only this file's name is used, as the key of the two tables below.
               if (stlSourceFilenameAttrib != null && !stlSourceFilenameAttrib.isEmpty()) {
                  surfaceModelFile = new File(stlSourceFilenameAttrib);
               } else {
                  surfaceModelFile = new File(stlSourceFilename);
               }

               // In STL mode the steward writes the model, and the exported file's name is mapped
               // to its subtype. PLY mode writes no STL and adds nothing to the subtype table.
               if (!asPly) {
                  String surfaceModelExportPath = this.m_CloudSteward.exportSTLToCloudPackage(root, surfaceModelImage, stlSourceFilename, isBinaryStl);
                  RxLogWriter.writeLogMsg("Surface model exported with exportName: " + surfaceModelExportPath);
                  surfaceModelFile = new File(surfaceModelExportPath);
                  stlSubTypes.put(surfaceModelFile.getName(), surfaceModelImage.getImageInfo().getImageSubType());
               }

               // Tries the ten attribute types 1001 to 1010, each written as "<base>_att<type>".
               // The table holds one value per model name, so the last attachment found is the one
               // recorded.
               for(int i = 1001; i < 1011; ++i) {
                  File f = this.exportBinAttachment(root, surfaceModelImage, stlSourceFilename, i, "");
                  if (f != null && f.isFile()) {
                     attribFiles.put(surfaceModelFile.getName(), f.getName());
                  }
               }

               if (asPly) {
                  // The PLY file comes from attribute type 1121 as "<base>.ply". Because it runs
                  // after the attachment loop, when it exists it replaces that model's recorded
                  // attachment.
                  File f = this.exportBinAttachment(root, surfaceModelImage, stlSourceFilename, 1121, "ply");
                  if (f != null && f.isFile()) {
                     attribFiles.put(surfaceModelFile.getName(), f.getName());
                  }
               }

               // The cloud id attribute is updated only after the model's files were written. An
               // exception skips it and moves on to the next model.
               this.updateCloudAttribForCImage(surfaceModelImage);
            } catch (Exception e) {
               e.printStackTrace(System.out);
            }
         }

         this.m_cloudContent3D.setSeparateSMs(stlSubTypes);
         this.m_cloudContent3D.setSeparateSMsAttachments(attribFiles);
      }

   }

   /**
    * Builds a cloud id attribute holding the case id and timestamp, from a copy of the existing
    * one or a new one. It sends the old and new attributes to the proxy and then replaces the
    * attribute locally, even when the remote update failed.
    */
   private void updateCloudAttribForCImage(CImage surfaceModelImage) {
      ImageAttrib foundImageAttrib = surfaceModelImage.getAttrib(CImage.AT_CLOUD_ID);
      ImageAttrib imageAttribToReplace = null;
      if (foundImageAttrib != null) {
         imageAttribToReplace = new ImageAttrib(foundImageAttrib);
      } else {
         imageAttribToReplace = new ImageAttrib();
      }

      imageAttribToReplace.setAttribType(CImage.AT_CLOUD_ID);
      imageAttribToReplace.setImageID(surfaceModelImage.getImageID());
      imageAttribToReplace.setStringValue(this.m_caseId);
      // A millisecond timestamp fits the double exactly, since it stays far below 2^53.
      imageAttribToReplace.setDoubleValue(this.m_caseTimestamp);

      try {
         this.m_ImagingProxy.updateImageAttrib(foundImageAttrib, imageAttribToReplace);
      } catch (RemoteException e) {
         e.printStackTrace(System.out);
      } catch (Exception e) {
         e.printStackTrace(System.out);
      }

      surfaceModelImage.replaceAttribute(imageAttribToReplace);
   }

   /**
    * Returns the written file, or null when the attachment is missing or could not be written.
    * With an extension the name is "<base>.<ext>"; without one it is, for example,
    * "SM1000jaw_att1003".
    */
   private File exportBinAttachment(String root, CImage surfaceModelImage, String stlSourceFilename, int attribType, String file_ext) {
      File outFile = null;
      byte[] binFile = null;

      try {
         binFile = this.m_ImagingProxy.getImageSpecificBinaryFile(surfaceModelImage, attribType);
      } catch (Exception e) {
         System.out.println("Binary attachment not found. " + e.getMessage());
      }

      if (binFile != null) {
         String tempFilenameSource = stlSourceFilename;
         if (file_ext != null && !file_ext.isEmpty()) {
            tempFilenameSource = stlSourceFilename + "." + file_ext;
         } else {
            tempFilenameSource = stlSourceFilename + "_att" + attribType;
         }

         tempFilenameSource = root + FileTools.getFileSeparator() + tempFilenameSource;

         try {
            outFile = FileTools.writeByteArr(tempFilenameSource, binFile, false);
         } catch (IOException e) {
            e.printStackTrace(System.out);
         }
      }

      return outFile;
   }

   /**
    * Copies the volume's ImageInfo with patient and history ids cleared but keeps the image id,
    * which export3DCaseFiles uses as the key for related surface models. Without a 3D image it
    * returns true and adds nothing.
    */
   private boolean exportVolymeOr3x3D(String root, String stlSourceFilename) {
      boolean volumeSaved = true;
      String DEFAULT_STL_FILENAME = "image";
      if (this.m_3DImage != null) {
         ImageInfo imageInfoCopy = new ImageInfo(this.m_3DImage.getImageInfo());
         imageInfoCopy.setPatientID(0);
         imageInfoCopy.setHistoryID(0);
         // As in the 2D pass, the cloud id is refreshed before the attributes are copied.
         this.updateCloudAttribForCImage(this.m_3DImage);
         LinkedList<ImageAttrib> oldListImageAttrib = this.m_3DImage.getAttributes();
         LinkedList<ImageAttrib> clonedListImageAttrib = new LinkedList();

         for(ImageAttrib imageAttrib : oldListImageAttrib) {
            int attrib_type = imageAttrib.getAttribType();
            // The same types as in the 2D pass are dropped, except that type 300 is kept for CBCT
            // images.
            if (attrib_type != 1 && attrib_type != 101 && (attrib_type != 300 || imageInfoCopy.getImageType() == CImage.TYPE_CBCT) && attrib_type != 1400 && attrib_type != 1420 && attrib_type != 1440 && attrib_type != 1460 && attrib_type != 1480) {
               ImageAttrib clonedImageAttrib = new ImageAttrib(imageAttrib);
               clonedImageAttrib.setAttribID(0);
               clonedImageAttrib.setImageID(0);
               clonedListImageAttrib.add(clonedImageAttrib);
            }

            // The file base becomes the instance UID, or "image" when there is none. With several
            // UID attributes, the last one wins.
            if (imageAttrib.getAttribType() == CImage.AT_IMAGE_INSTANCE_UID) {
               DEFAULT_STL_FILENAME = imageAttrib.getStringValue();
            }
         }

         this.m_cloudContent3D.setImageInfo(imageInfoCopy);
         Hashtable<View3d, LinkedList<ViewAttrib>> cViewsExportValuesHashtable = TransferTools.convertCView3dToExport(this.m_3DImage.get3DViews(), false);
         this.m_cloudContent3D.setCViews(cViewsExportValuesHashtable);
         this.m_cloudContent3D.setImageAttribs(clonedListImageAttrib);
         LinkedList<CAnnotation> oldCAnnotations = this.m_3DImage.getCAnnotations();
         if (oldCAnnotations != null) {
            Hashtable<Annotation, LinkedList<AnnotationVertex>> annotationHashMap = new Hashtable();
            int new_annotation_id = 0;
            int new_parent_id = 0;
            // lowest id in negated form; new parent ids are assigned below it
            int max_id = -1;

            for(CAnnotation annotationToClone : oldCAnnotations) {
               int oldAnnotationID = annotationToClone.getAnnotationID();
               if (oldAnnotationID > 0) {
                  if (max_id > -1 * oldAnnotationID) {
                     max_id = -1 * oldAnnotationID;
                  }
               } else if (oldAnnotationID < 0 && max_id > oldAnnotationID) {
                  max_id = oldAnnotationID;
               }
            }

            new_parent_id = max_id - 1;

            for(CAnnotation annotationToClone : oldCAnnotations) {
               Annotation clonedAnnotation = new Annotation(annotationToClone.getAnnotation());
               clonedAnnotation.setImageID(0);
               int old_annotationID = clonedAnnotation.getAnnotationID();
               if (old_annotationID > 0) {
                  clonedAnnotation.setAnnotationID(-1 * old_annotationID);
               }

               int parent_id = clonedAnnotation.getParentID();
               if (parent_id > 0) {
                  clonedAnnotation.setParentID(-1 * parent_id);
               }

               LinkedList<AnnotationVertex> clonedAnnotationVertices;
               if (annotationToClone.canHaveVertices()) {
                  clonedAnnotationVertices = new LinkedList();
                  LinkedList<AnnotationVertex> oldAnnotationVertices = annotationToClone.getVertices();

                  for(AnnotationVertex oldAnnotationVertex : oldAnnotationVertices) {
                     AnnotationVertex clonedAnnotationVertex = new AnnotationVertex(oldAnnotationVertex);
                     clonedAnnotationVertex.setVertexID(0);
                     clonedAnnotationVertex.setAnnotationID(0);
                     clonedAnnotationVertices.add(clonedAnnotationVertex);
                  }
               } else {
                  clonedAnnotationVertices = new LinkedList();
               }

               // Measurement texts are copied with id 0 and an empty vertex list, and their
               // positive parent ids are negated.
               LinkedList<CAnnotation> measurementTextAnnotations = annotationToClone.getMeasurementTextAnnotations();
               if (measurementTextAnnotations != null) {
                  for(CAnnotation measurementTextAnnotation : measurementTextAnnotations) {
                     Annotation clonedTextAnnotation = new Annotation(measurementTextAnnotation.getAnnotation());
                     clonedTextAnnotation.setAnnotationID(0);
                     parent_id = clonedTextAnnotation.getParentID();
                     if (parent_id > 0) {
                        clonedTextAnnotation.setParentID(-1 * parent_id);
                     }

                     annotationHashMap.put(clonedTextAnnotation, new LinkedList());
                  }
               }

               // Uses the same generated negative parent ids as the 2D pass, but here the copied
               // children get empty vertex lists.
               if (old_annotationID == 0) {
                  LinkedList<CAnnotation> measurements;
                  if ((measurements = annotationToClone.getChildren()) != null) {
                     clonedAnnotation.setAnnotationID(new_parent_id);

                     for(CAnnotation measurement : measurements) {
                        Annotation clonedAnnotationTemp = new Annotation(measurement.getAnnotation());
                        clonedAnnotationTemp.setParentID(new_parent_id);
                        clonedAnnotationTemp.setAnnotationID(0);
                        clonedAnnotationTemp.setImageID(0);
                        annotationHashMap.put(clonedAnnotationTemp, new LinkedList());
                     }

                     --new_parent_id;
                  }
               }

               annotationHashMap.put(clonedAnnotation, clonedAnnotationVertices);
            }

            this.m_cloudContent3D.setAnnotations(annotationHashMap);
            this.m_cloudSenderDlg.setProgress(60);
            // The UID-based base names the volume files, while the caller's source name is passed
            // through as the info file's last argument.
            volumeSaved = this.export3DCaseFiles(root, DEFAULT_STL_FILENAME, imageInfoCopy, stlSourceFilename);
            LinkedList<CImplant> oldCImpants = this.m_3DImage.getImplants();
            HashMap clonedImplants = new HashMap();

            // Surface scans and segmented teeth get their export coordinates, diameter and length
            // and the model "Surface scan". Only surface scans also get apical diameter and zero
            // rotation. Abutment implants map to their abutment, and all others map to null.
            for(CImplant oldImplant : oldCImpants) {
               try {
                  Implant clonedImplant = new Implant(oldImplant.getImplant());
                  if (oldImplant.isSurfaceScan()) {
                     Point3d pointOccl = oldImplant.getExportUpperCtrl();
                     if (pointOccl != null) {
                        Point3d pointApic = oldImplant.getExportLowerCtrl();
                        double implantLength = oldImplant.getExportLength();
                        double implantDiam = oldImplant.getExportDiam();
                        clonedImplant.setOcclusalX(pointOccl.x);
                        clonedImplant.setOcclusalY(pointOccl.y);
                        clonedImplant.setOcclusalZ(pointOccl.z);
                        clonedImplant.setApicalX(pointApic.x);
                        clonedImplant.setApicalY(pointApic.y);
                        clonedImplant.setApicalZ(pointApic.z);
                        clonedImplant.setApicalDiam(implantDiam);
                        clonedImplant.setOcclusalDiam(implantDiam);
                        clonedImplant.setDisplayDiam(implantDiam);
                        clonedImplant.setImplantLength(implantLength);
                        clonedImplant.setRotation(0.0D);
                     }

                     String surfScanExportName = oldImplant.getExportName();
                     if (surfScanExportName != null) {
                        clonedImplant.setSourceFile(surfScanExportName);
                     }

                     clonedImplant.setModel("Surface scan");
                     clonedImplants.put(clonedImplant, null);
                  } else if (oldImplant.isSegmentedTooth()) {
                     Point3d pointOccl = oldImplant.getExportUpperCtrl();
                     if (pointOccl != null) {
                        Point3d pointApic = oldImplant.getExportLowerCtrl();
                        double implantLength = oldImplant.getExportLength();
                        double implantDiam = oldImplant.getExportDiam();
                        clonedImplant.setOcclusalX(pointOccl.x);
                        clonedImplant.setOcclusalY(pointOccl.y);
                        clonedImplant.setOcclusalZ(pointOccl.z);
                        clonedImplant.setApicalX(pointApic.x);
                        clonedImplant.setApicalY(pointApic.y);
                        clonedImplant.setApicalZ(pointApic.z);
                        clonedImplant.setOcclusalDiam(implantDiam);
                        clonedImplant.setDisplayDiam(implantDiam);
                        clonedImplant.setImplantLength(implantLength);
                     }

                     String segToothExportName = oldImplant.getExportName();
                     if (segToothExportName != null) {
                        clonedImplant.setSourceFile(segToothExportName);
                     }

                     clonedImplant.setModel("Surface scan");
                     clonedImplants.put(clonedImplant, null);
                  } else if (oldImplant.hasAbutment()) {
                     clonedImplants.put(clonedImplant, oldImplant.getAbutment());
                  } else {
                     clonedImplants.put(clonedImplant, null);
                  }
               } catch (Exception e) {
                  // A failure on one implant leaves only that implant out. The rest are still
                  // exported.
                  RxLogWriter.writeLogMsg("Failed to export data of one implant in Cloud case: " + e.getMessage());
               }
            }

            // Implants are set only when at least one was copied.
            if (!clonedImplants.isEmpty()) {
               this.m_cloudContent3D.setImplants(clonedImplants);
            }
         }
      }

      return volumeSaved;
   }

   /**
    * Plain volumes are saved as a file with an info file and values. Images holding a face scan or
    * intraoral scan go through the 3x3D export, and the resulting files are linked to the image
    * id. Returns false when the volume or its info file could not be saved.
    */
   private boolean export3DCaseFiles(String root, String stlSourceFilename, ImageInfo imgCopy, String stlSourceFilename_guid) {
      // Plain volumes are saved to "<root><base>.<format>", with the info file at the same path
      // without extension and the values exported next to them.
      if (!this.m_img3dContainsProface && !this.m_img3dContainsIOscan) {
         String img_format = imgCopy.getImageFormat();
         String filename = root + stlSourceFilename + "." + img_format;
         String filenameForInfofile = root + stlSourceFilename;
         CDecodedImage dci_3DImage = new CDecodedImage(this.m_3DImage);
         System.out.println("CloudPackageHandlerexport3DCaseFiles(): writing image to local file:" + stlSourceFilename);
         String programName = "ROMEXIS";
         boolean selectedImageOnlyTemp = false;
         boolean exportCADUnitTemp = false;
         String[] measurementFilenamesTemp = null;
         String[] screenshotFilenamesTemp = null;

         try {
            RxLogWriter.writeLogMsg("Cloud: Writing 3d image file " + filename);
            DcmImage.saveImage(programName, this.m_CPatient, dci_3DImage, false, true, null, filename, null, selectedImageOnlyTemp, exportCADUnitTemp, measurementFilenamesTemp, screenshotFilenamesTemp);
            RxLogWriter.writeLogMsg("Cloud: Writing info file " + filenameForInfofile);
            this.m_CloudSteward.writeCloudImageInfoFile(dci_3DImage, img_format, this.m_CPatient, filenameForInfofile, false, stlSourceFilename_guid);
            TransferTools.exportCImageValues(dci_3DImage.getCImage(), filename, true, true, true, true, false, true);
         } catch (Exception e) {
            System.out.println(e);
            // Any failure while saving makes the caller report that the volume was not saved.
            return false;
         }
      } else {
         // Each surface model path the steward returns is mapped by file name to the volume's
         // image id. Two paths with the same file name keep only one entry.
         LinkedList<String> localSurfaceModelPaths = this.m_CloudSteward.export3x3DforCloudPackage(root, stlSourceFilename, this.m_img3dContainsProface, this.m_img3dContainsIOscan);
         Hashtable<String, Integer> relatedSurfaceModels = new Hashtable();

         for(String path : localSurfaceModelPaths) {
            relatedSurfaceModels.put(new File(path).getName(), imgCopy.getImageID());
         }

         this.m_cloudContent3D.setRelatedSurfaceModels(relatedSurfaceModels);
      }

      return true;
   }

   /**
    * Encodes only the 2D content, or the 3D content followed by the 2D content. XMLEncoder writes
    * objects in sequence, so a reader must take them back in that order. Errors are only printed,
    * and the path is returned in every case.
    */
   public String writeCloudCaseXmlToCaseFolder(boolean asTwoDimensional, String cloudAssemblyCaseFolder) {
      String xmlPathname = CloudTools.getXMLPathName(cloudAssemblyCaseFolder, false, this.m_caseId);
      File xmlFileOut = new File(xmlPathname);
      FileOutputStream fos = null;
      XMLEncoder encoder = null;

      try {
         fos = new FileOutputStream(xmlFileOut);
         encoder = new XMLEncoder(new BufferedOutputStream(fos));
         if (asTwoDimensional) {
            encoder.writeObject(this.m_cloudContent2D);
         } else {
            encoder.writeObject(this.m_cloudContent3D);
            encoder.writeObject(this.m_cloudContent2D);
         }

         // Progress reaches 100 only when both writes completed without an exception.
         this.m_cloudSenderDlg.setProgress(100);
      } catch (Exception e) {
         e.printStackTrace(System.out);
      } finally {
         try {
            if (encoder != null) {
               // Closing the encoder also closes the wrapped streams. The separate close of fos
               // then only covers the case where no encoder was created.
               encoder.flush();
               encoder.close();
            }

            if (fos != null) {
               fos.close();
            }
         } catch (IOException e) {
            e.printStackTrace(System.out);
         } catch (Exception e) {
            e.printStackTrace(System.out);
         }

      }

      return xmlPathname;
   }

   /**
    * Paints the display image with its annotations and measurements into an RGB buffer of the same
    * size, using a font size scaled to the image's calibration.
    */
   public BufferedImage getPaintedImage(CDecodedImage image) {
      BufferedImage bufferedImage = image.getDisplayImage(false);
      int width = bufferedImage.getWidth();
      int height = bufferedImage.getHeight();
      // Annotations are painted in print mode with the selection cleared,
      // so selection highlights are not drawn.
      BufferedImage bufferedImagePainted = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      ImageView imageView = new ImageView(image);
      imageView.setShowAnnotationsMode(true);
      imageView.setShowMeasurementsMode(true);
      imageView.setViewSize(width, height);
      imageView.resetAnnotationShapes();
      imageView.deselectAnnotations();
      Graphics2D g2d = bufferedImagePainted.createGraphics();
      g2d.setFont(new Font("afont", Font.PLAIN, this.getScaledFontSize(image)));
      imageView.setIsPrinting(true);
      imageView.paintImage(g2d, null, false);
      g2d.dispose();
      // Cached annotation shapes are reset before and after painting, so the print-mode shapes do
      // not stay on the shared image.
      imageView.resetAnnotationShapes();
      return bufferedImagePainted;
   }

   /**
    * Reads setting 203, using 12 when the value is missing or below 1, and converts points to
    * millimetres at 0.3527 mm per point. Dividing by the calibration scale and rounding gives, for
    * 12 points and a scale of 0.1, 4.2324 / 0.1 = 42.3, which becomes 42.
    */
   public int getScaledFontSize(CDecodedImage image) {
      int fontSize = RxSettings.getGN(203, 12);
      if (fontSize < 1) {
         fontSize = 12;
      }

      double mmoftextF = fontSize * 0.3527;
      CImage fieldImage = image.getCImage();
      double calibscale = fieldImage.getCalibScale();
      double scaledFontSize = mmoftextF / calibscale;
      return (int)(scaledFontSize + 0.5);
   }

   /**
    * Must be called before the 2D pass for the CAD file, summary XML and pts exports, and before
    * the 3D pass for the 3oxz export.
    */
   public void setCadcamCaseCImage(CImage CadcamCaseCImage) {
      this.m_CadcamCaseCImage = CadcamCaseCImage;
   }
}
