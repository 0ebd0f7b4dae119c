/*
 * Loads the images of one patient from an imaging proxy into the per-type caches inherited from
 * ImgContext, and answers template and retake queries against the cached studies. loadImages first
 * reloads the studies, then takes the image infos from the patient object or else from the server.
 * It fetches, decodes and thumbnails each image, appends it to the list for its type and reports
 * progress through IImgLoaderListener. Afterwards it attaches the images to their studies and sets
 * the loaded flags. m_bIsLoading stays true from the start of loadImages until its final step.
 */
package renvitec.types;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import renvitec.ui.MainImageFrame;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;

/**
 * Toolbox to load all images for a patient from Db and cache the images
 * Use and Dispose ImgLoader for each Patient
 *
 */
public class ImgLoader extends ImgContext {

        /**
         * Tells whether images for a patient are currently being loaded
         */
        private boolean m_bIsLoading = false;

        /**
         * Replaced by each loadImages call, either with the patient's own image list or with the
         * server result for the patient ID. It stays readable after loading.
         */
        public LinkedList<ImageInfo> listImageInfo = new LinkedList();

        /**
         * The patient is handed to ImgContext, which supplies getPatientID, getName and the caches
         * used here.
         */
        public ImgLoader(CPatient a_patient) {
                super(a_patient);
        }

        /**
         * Tells whether images for a patient are currently being loaded
         */
        public boolean isLoading() {
                return m_bIsLoading;
        }

        /**
         * Sets the loading flag before loadImages runs. Only the end of loadImages clears it
         * again.
         */
        public void initLoading(){
                m_bIsLoading = true;
        }

        /**
         * Lade die Studiendaten (ohne Bilder)
         */
        public boolean loadStudies(IImagingProxy a_imgProxy) {
                // Returns true whenever the server query did not throw, even when it found no
                // studies. An empty or null result leaves the cached studies unchanged.
                boolean isDone = false;

                Study dbStudy = new Study();
                dbStudy.setPatientID(getPatientID());

                ArrayList<CStudy> readStudies = null;
                try {
                        readStudies = a_imgProxy.selectCStudies(dbStudy);
                        isDone = true;
                } catch (Throwable e) {
                        // Every Throwable, including errors, is logged with the patient name and
                        // turned into a false result.
                        RxLogWriter.writeLogMsg("Failed to load studies for patient " + getName() + "\n" + e.getMessage(), true);
                }
                if (isDone) {
                        if (readStudies != null && !readStudies.isEmpty())
                                setCStudies(readStudies);

                        isDone = true;
                }

                return isDone;
        }

        /**
         * Lade alle Bilder des Patienten in den Cache fuer schnellen Zugriff
         *
         * a_skipLoadedImages == true: Nur noch nicht geladene Bilder hinzuladen
         */
        public void loadImages(IImagingProxy a_imgProxy, IImgLoaderListener a_listener, boolean a_skipLoadedImages) throws Exception {
                // Loads every image of the patient that is not yet cached. With a_skipLoadedImages
                // it also skips images already found anywhere in the cache. An image that fails to
                // fetch, decode or regenerate is logged and skipped, and the loop goes on.
                m_bIsLoading = true;
                // Clearing the studies first means that a failed or empty study query leaves
                // m_CStudies null instead of holding studies from an earlier load.
                m_CStudies = null;
                loadStudies(a_imgProxy);

                ImageInfo dbImageInfo = new ImageInfo();
                dbImageInfo.setPatientID(getPatientID());

                // A list already on the patient is preferred, so the server is queried for image
                // infos only when the patient carries none.
                if (m_CPatient.getImageList() != null) {
                        listImageInfo = (LinkedList<ImageInfo>) m_CPatient.getImageList();
                } else {
                        listImageInfo = getImageInfos(a_imgProxy);
                }

                Iterator<ImageInfo> imageInfoIter = listImageInfo.iterator();
                int count = 0;
                // The listener receives the full list size, even though some entries are skipped
                // below.
                a_listener.setNumImages(listImageInfo.size());
                ImageInfo imageInfo;
                long start = System.currentTimeMillis();
                while (imageInfoIter.hasNext()) {
                        imageInfo = imageInfoIter.next();
                        // Counted before any skip, so the progress value is the position in the
                        // list. The 5th entry reports 5 even if entries 2 to 4 were skipped.
                        count++;

                        int type = imageInfo.getImageType();
                        // Volume and surface scan entries are loaded only in their 2D snapshot
                        // subtype. All other subtypes of these types are passed over.
                        if (type == CImage.TYPE_CBCT || type == CImage.TYPE_SURFACE_SCAN) {
                                if (imageInfo.getImageSubType() != CImage.IST_2D_SNAPHSOT)
                                        continue;
                        }

                        int imageID = imageInfo.getImageID();

                        if (a_skipLoadedImages) {
                                CDecodedImage cDecodedImage = findImage(imageID);
                                if (cDecodedImage != null) { // Already in cache?
                                        continue;
                                }
                        }

                        ArrayList<CDecodedImage> decodedList = null;
                        // Intraoral images with a tooth mask of 0 go into the TYPE_OTHER list, and
                        // all others go into the list of their own type.
                        if (type == CImage.TYPE_INTRA && imageInfo.getToothMask() == 0)
                                decodedList = getImages(CImage.TYPE_OTHER);
                        else
                                decodedList = getImages(type);

                        // Even without a_skipLoadedImages, an image ID already present in its
                        // target list is not fetched again.
                        if (isLoaded(imageID, decodedList))
                                continue;

                        CImage cImage = null;
                        try {
                                // Binary images are requested with both flags false and are stored
                                // undecoded right below.
                                if (type == CImage.TYPE_BINARY) {
                                        cImage = a_imgProxy.getCImage(imageInfo, false, false);
                                } else {
                                        cImage = a_imgProxy.getCImage(imageInfo, true, true);
                                }

                        } catch (Throwable e) {
                                // A failed fetch goes both to stdout and to the log with ID, type
                                // and subtype, and the image is skipped.
                                e.printStackTrace(System.out);
                                RxLogWriter.writeLogMsg(ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + imageInfo.getImageID() + ":t:" + imageInfo.getImageType()
                                                + ":s:" + imageInfo.getImageSubType() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }

                        if (type == CImage.TYPE_BINARY) {
                                CDecodedImage cDecodedImage = new CDecodedImage(cImage);
                                // The modified flag is cleared so that a freshly loaded binary
                                // does not count as changed.
                                cDecodedImage.resetModifiedFlag();
                                decodedList.add(cDecodedImage);
                                continue;
                        }

                        CDecodedImage decodedImage = null;
                        try {
                                decodedImage = new CDecodedImage(cImage);
                                decodedImage.decode(true);

                                // A thumbnail delivered by the server is redrawn onto a
                                // TYPE_INT_RGB buffer of the same size when it has another pixel
                                // type.
                                if (decodedImage.getCImage().isThumbnail()) {
                                        if (decodedImage.getImage().getType() != BufferedImage.TYPE_INT_RGB) {
                                                BufferedImage bufImage = new BufferedImage(decodedImage.getImage().getWidth(), decodedImage
                                                                .getImage().getHeight(), BufferedImage.TYPE_INT_RGB);
                                                Graphics2D imgParent = bufImage.createGraphics();
                                                imgParent.drawImage(decodedImage.getImage(), 0, 0, null);
                                                imgParent.dispose();
                                                decodedImage.setImage(bufImage);
                                        }

                                } else if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {

                                        decodedImage.regenerateImage();
                                        decodedImage.setModifiedFlag();
                                        MainImageFrame.updateThumbnail(decodedImage, a_imgProxy, null);
                                        if (decodedImage.getImageThumbnail() != null)
                                                decodedImage.setImage(decodedImage.getImageThumbnail());

                                        decodedImage.getCImage().setIsThumbnail(true);
                                        decodedImage.resetModifiedFlag();
                                }

                        } catch (Throwable e) {
                                // A decode failure is logged with the image ID, and the image is
                                // not added.
                                RxLogWriter.writeLogMsg(ResImg.E_DECODE_IMAGE + " image id: " + cImage.getImageID() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }

                        try {
                                // Only images still marked as full size, such as those kept in
                                // viewer mode, get a thumbnail built here from their display
                                // image.
                                if (decodedImage.getCImage().isThumbnail() == false) {
                                        decodedImage.regenerateImage();
                                        decodedImage.setImageThumbnail(decodedImage.getDisplayImage(true));
                                }
                        } catch (Throwable e) {
                                RxLogWriter.writeLogMsg(ResImg.E_REGENERATE_IMAGE + " image id: " + decodedImage.getImageID() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }
                        // The cache is marked dirty and progress is reported only for images
                        // actually added.
                        decodedList.add(decodedImage);
                        m_bIsDirty = true;
                        a_listener.setNumImagesLoaded(count);
                }
                long duration = System.currentTimeMillis() - start;
                // Images are linked to their studies only after the loop, so the studies see
                // everything loaded in this pass.
                addImagesToStudies();
                // The final progress value is one more than the total from setNumImages, e.g. a
                // list of 10 entries ends with 11.
                a_listener.setNumImagesLoaded(listImageInfo.size() + 1);

                // The cache is resorted only when images were added to an already filled cache.
                if (a_skipLoadedImages) {
                        sortData();
                }

                m_bImagesLoaded = true;
                m_bIsLoading = false;
        }

        /**
         * Works like the other loadImages but only handles entries whose type is in
         * a_listImageType. Entries of other types are printed and skipped before the counter, so
         * progress counts only matching entries.
         */
        public void loadImages(IImagingProxy a_imgProxy, IImgLoaderListener a_listener, ArrayList<Integer> a_listImageType,
                        boolean a_skipLoadedImages) throws Exception {
                m_bIsLoading = true;
                m_CStudies = null;
                loadStudies(a_imgProxy);

                ImageInfo dbImageInfo = new ImageInfo();
                dbImageInfo.setPatientID(getPatientID());

                if (m_CPatient.getImageList() != null) {
                        listImageInfo = (LinkedList<ImageInfo>) m_CPatient.getImageList();
                } else
                        listImageInfo = getImageInfos(a_imgProxy);

                Iterator<ImageInfo> imageInfoIter = listImageInfo.iterator();
                int count = 0;
                a_listener.setNumImages(listImageInfo.size());
                ImageInfo imageInfo;
                final long start = System.currentTimeMillis();
                while (imageInfoIter.hasNext()) {
                        imageInfo = imageInfoIter.next();
                        // The int type is boxed, and contains matches it by value against the
                        // Integer entries.
                        if (!a_listImageType.contains(imageInfo.getImageType())) {
                                System.out.println("ImageInfo of image skipped " + imageInfo.getImageID() + " TYPE: "
                                                + imageInfo.getImageType());
                                continue;
                        } else {
                                count++;
                        }

                        int type = imageInfo.getImageType();

                        if (type == CImage.TYPE_CBCT || type == CImage.TYPE_SURFACE_SCAN) {
                                if (imageInfo.getImageSubType() != CImage.IST_2D_SNAPHSOT)
                                        continue;
                        }

                        int imageID = imageInfo.getImageID();

                        if (a_skipLoadedImages) {
                                CDecodedImage cDecodedImage = findImage(imageID);
                                if (cDecodedImage != null) { // Already in cache?
                                    continue;
                                }
                        }

                        ArrayList<CDecodedImage> decodedList = null;
                        if (type == CImage.TYPE_INTRA && imageInfo.getToothMask() == 0)
                                decodedList = getImages(CImage.TYPE_OTHER);
                        else
                                decodedList = getImages(type);

                        if (isLoaded(imageID, decodedList))
                                continue;

                        CImage cImage = null;
                        try {
                                if (type == CImage.TYPE_BINARY) {
                                        cImage = a_imgProxy.getCImage(imageInfo, false, false);
                                } else {
                                        cImage = a_imgProxy.getCImage(imageInfo, true, true);
                                }

                        } catch (Throwable e) {
                                e.printStackTrace(System.out);
                                RxLogWriter.writeLogMsg(ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + imageInfo.getImageID() + ":t:" + imageInfo.getImageType()
                                                + ":s:" + imageInfo.getImageSubType() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }

                        if (type == CImage.TYPE_BINARY) {
                                CDecodedImage cDecodedImage = new CDecodedImage(cImage);
                                cDecodedImage.resetModifiedFlag();
                                decodedList.add(cDecodedImage);
                                continue;
                        }

                        CDecodedImage decodedImage = null;
                        try {
                                decodedImage = new CDecodedImage(cImage);
                                decodedImage.decode(true);

                                if (decodedImage.getCImage().isThumbnail()) {
                                        if (decodedImage.getImage().getType() != BufferedImage.TYPE_INT_RGB) {
                                                BufferedImage bufImage = new BufferedImage(decodedImage.getImage().getWidth(), decodedImage
                                                                .getImage().getHeight(), BufferedImage.TYPE_INT_RGB);
                                                Graphics2D imgParent = bufImage.createGraphics();
                                                imgParent.drawImage(decodedImage.getImage(), 0, 0, null);
                                                imgParent.dispose();
                                                decodedImage.setImage(bufImage);
                                        }

                                } else if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {

                                        decodedImage.regenerateImage();
                                        decodedImage.setModifiedFlag();
                                        MainImageFrame.updateThumbnail(decodedImage, a_imgProxy, null);
                                        if (decodedImage.getImageThumbnail() != null)
                                                decodedImage.setImage(decodedImage.getImageThumbnail());

                                        decodedImage.getCImage().setIsThumbnail(true);
                                        decodedImage.resetModifiedFlag();
                                }

                        } catch (Throwable e) {
                                RxLogWriter.writeLogMsg(ResImg.E_DECODE_IMAGE + " image id: " + cImage.getImageID() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }

                        try {
                                if (decodedImage.getCImage().isThumbnail() == false) {
                                        decodedImage.regenerateImage();
                                        decodedImage.setImageThumbnail(decodedImage.getDisplayImage(true));
                                }
                        } catch (Throwable e) {
                                RxLogWriter.writeLogMsg(ResImg.E_REGENERATE_IMAGE + " image id: " + decodedImage.getImageID() + "\n\n" + e, true);
                                continue;
                                // Continue with next image
                        }
                        decodedList.add(decodedImage);
                        m_bIsDirty = true;
                        a_listener.setNumImagesLoaded(count);
                }
                long duration = System.currentTimeMillis() - start;
                addImagesToStudies();
                a_listener.setNumImagesLoaded(listImageInfo.size() + 1);

                if (a_skipLoadedImages) {
                        sortData();
                }

                m_bImagesLoaded = true;
                m_bIsLoading = false;
        }

        /**
         * Scans the cached studies in order and returns the template of the first study with a
         * matching ID. It returns null when no studies are cached or none matches.
         */
        private CTemplate getCTemplate(int templateID) {
                CTemplate cTemplate = null;
                if (m_CStudies != null) {
                        int nSize = m_CStudies.size();
                        for (int i = 0; i < nSize; ++i) {
                                CStudy cStudy = m_CStudies.get(i);
                                CTemplate ctempTemplate = cStudy.getCTemplate();
                                if (ctempTemplate.getTemplateID() == templateID)
                                        return cStudy.getCTemplate();
                        }
                }
                return cTemplate;
        }

        /**
         * From cached Template or from Template server
         */
        public String getTemplateName(int a_templateID, IImagingProxy a_imgProxy) {
                // Takes the description from the cached template if present, or else asks the
                // server. A server failure is logged and yields null.
                String name = null;
                CTemplate cTemplate = getCTemplate(a_templateID);
                if (cTemplate != null) {
                        name = cTemplate.getDescription();
                }
                if (name == null) {
                        try {
                                name = a_imgProxy.selectTemplate(a_templateID).getDescription();
                        } catch (Throwable e) {
                                RxLogWriter.writeLogMsg("Failed to get Template for ID " + a_templateID + "\n" + e, false);
                        }
                }
                return name;
        }

        /**
         * Zaehlt die nicht leeren Bilder dieses Templates, aus dem Cache oder aus der DB (Zaehler beginnt bei -1)
         */
        public int getTemplateImageCount(int a_templateID, IImagingProxy a_imgProxy) {
                // The counter starts at -1, so a template with 3 non-void images returns 2. An
                // unknown template, or one without images, returns -1.
                int nSize = -1;
                CTemplate cTemplate = getCTemplate(a_templateID);

                if (cTemplate == null) {
                        try {
                                // Any server failure is logged and treated like a missing
                                // template.
                                cTemplate = a_imgProxy.selectCTemplate(a_templateID);
                        } catch (Throwable e) {
                                RxLogWriter.writeLogMsg("Failed to get CTemplate for ID " + a_templateID + "\n" + e, false);
                        }
                }
                if (cTemplate != null) {
                        LinkedList<CTemplateImage> cTemplateImages = cTemplate.getCTemplateImages();
                        if (cTemplateImages != null) {
                                for (CTemplateImage tempImage : cTemplateImages) {
                                        if (tempImage.isVoid() == false)
                                                nSize++;

                                }

                        }
                }
                return nSize;
        }

        /**
         * Fuegt das neue, aufgenommene Bild in die Datenbank und die lokalen Daten ein
         */
        public CStudy addRetakeToStudy(IImagingProxy a_imgProxy, int a_sourceImageID, CDecodedImage a_cRetakeImage, int a_userID) throws Exception {
                // Searches all cached studies, their template images and study images for the
                // first one whose decoded image has the source ID. It returns null when no studies
                // are cached or nothing matches.
                if (m_CStudies == null)
                        return null;

                int retakeImageID = a_cRetakeImage.getImageID();
                int nSize = m_CStudies.size();
                for (int i = 0; i < nSize; ++i) {
                        CStudy cStudy = m_CStudies.get(i);
                        LinkedList<CTemplateImage> cTemplateImages = cStudy.getCTemplateImages();
                        if (cTemplateImages != null)
                                for (CTemplateImage tempImage : cTemplateImages) {
                                        LinkedList<CStudyImage> cStudyImages = tempImage.getCStudyImages();
                                        if (cStudyImages != null) {
                                                for (CStudyImage studyImage : cStudyImages) {
                                                        CDecodedImage cDecodedImage = studyImage.getCDecodedImage();
                                                        if (cDecodedImage.getImageID() == a_sourceImageID) {
                                                                // krieg studyimage und mach retake image to studyimage
                                                                StudyImage clonedSI = new StudyImage(studyImage.getStudyImage());
                                                                clonedSI.setImageID(retakeImageID);
                                                                clonedSI.setUpdatedDate(0);
                                                                clonedSI.setUpdatedTime(0);
                                                                clonedSI.setUpdatedBy(a_userID);
                                                                clonedSI = a_imgProxy.insertStudyImage(clonedSI);
                                                                CStudyImage ccloneSI = new CStudyImage(clonedSI);
                                                                ccloneSI.setCDecodedImage(a_cRetakeImage);
                                                                tempImage.addCStudyImage(ccloneSI);
                                                                // Only the first match is handled, and the study
                                                                // holding it is returned.
                                                                return cStudy;
                                                        }
                                                }
                                        }
                                }
                }
                return null;
        }

        /**
         * Queries the server for all image infos whose patient ID matches this loader's patient.
         */
        private LinkedList<ImageInfo> getImageInfos(IImagingProxy a_imgProxy) throws Exception {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPatientID(getPatientID());

                LinkedList<ImageInfo> imageInfoList = null;
                imageInfoList = a_imgProxy.getImageInfos(imageInfo);

                return imageInfoList;
        }

        /**
         * Linear scan that stops at the first entry with the given image ID. An empty list gives
         * false.
         */
        private boolean isLoaded(int a_imageID, ArrayList<CDecodedImage> a_decodedList) {
                boolean ret = false;

                Iterator<CDecodedImage> itDecImg = a_decodedList.iterator();
                while (itDecImg.hasNext() && ret == false) {
                        ret = itDecImg.next().getImageID() == a_imageID;
                }
                return ret;
        }
}
