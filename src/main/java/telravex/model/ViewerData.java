/*
 * Keeps the viewer's patients, images, thumbnails, per-image binary attachments, implants,
 * overlays, library parts and local settings in memory, handing out integer IDs from per-kind
 * counters. Images enter through insertImage, which decodes their pixels by format and files them
 * under the patient's ID. They are read back through getImageInfos and getCImage, with
 * replaceThumbnail and the static writeImage helpers producing JPEG thumbnail bytes. Patient
 * batches are marked by nextPatient, after which the next insertImage or insertCPatient clears the
 * patient and image tables before storing. Implants, overlays and library parts use one update
 * pattern: status 1 replaces the old entry, any other status removes it.
 */
package telravex.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * In-memory store for the viewer's patients, images and related data.
 */
public class ViewerData {

    /**
     * Image ID counter; it is incremented before use, so the first image inserted gets ID 2.
     */
    private int m_imageID = 1;
    /**
     * Image metadata lists keyed by patient ID; insertImage appends to them and updateImageInfo
     * swaps entries in them.
     */
    private Hashtable<Integer, LinkedList<ImageInfo>> m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
    /**
     * Full image objects keyed by image ID, filled by insertImage and updateImage and read by
     * getCImage.
     */
    private Hashtable<Integer, CImage> m_CImageTable = new Hashtable<Integer, CImage>();
    /**
     * Encoded JPEG thumbnail bytes keyed by image ID, written only by replaceThumbnail.
     */
    private Hashtable<Integer, byte[]> m_ThumbnailTable = new Hashtable<Integer, byte[]>();
    /**
     * Binary attachments in two levels: image ID, then attribute type, then the bytes. reset()
     * does not clear this table.
     */
    private Hashtable<Integer, Hashtable<Integer, byte[]>> m_BinTable = new Hashtable<Integer, Hashtable<Integer, byte[]>>();
    private int m_implantID = 1;
    private int m_libImplantID = 1;
    private LinkedList<ImplantLib> m_libImplantList = new LinkedList<ImplantLib>();
    private LinkedList<Implant> m_implantList = new LinkedList<Implant>();
    private LinkedList<AbutmentLib> m_libAbutmentList = new LinkedList<AbutmentLib>();
    private int m_overlayID = 1;
    private LinkedList<Overlay> m_overlayList = new LinkedList<Overlay>();
    private int m_stlOverlayID = 1;
    private LinkedList<SurfaceOverlay> m_stlOverlayList = new LinkedList<SurfaceOverlay>();
    private CUser m_CUser;
    private CPatient m_CPatient;
    /**
     * Current patient ID; unlike the other counters it is used as-is by insertCPatient and only
     * advanced by nextPatient.
     */
    private int m_cpatientID = 1;
    private LinkedList<CPatient> m_allInsertedPatients = new LinkedList<CPatient>();
    /**
     * Set by nextPatient so that the next insertImage or insertCPatient first calls reset().
     */
    private boolean m_resetAtNextInsert = false;
    private Hashtable<Integer, CPatient> m_patientTable = new Hashtable<Integer, CPatient>();
    private LinkedList<LocalSetting> m_localSettings = new LinkedList<LocalSetting>();
    private int m_localSettingID = 1;

    public ViewerData() {
        reset();
    }

    /**
     * Replaces the image info, image, patient and thumbnail tables and the inserted-patient list
     * with empty ones. Binary attachments, implants, overlays, library lists, settings, the user,
     * the selected patient and every ID counter are kept. References handed out earlier still
     * point at the old collections.
     */
    private void reset() {
        try {
            m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
            m_CImageTable = new Hashtable<Integer, CImage>();
            m_patientTable = new Hashtable<Integer, CPatient>();
            m_ThumbnailTable = new Hashtable<Integer, byte[]>();
            m_allInsertedPatients = new LinkedList<CPatient>();
            System.gc();
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ViewerData: reset()", e);
            RxLogWriter.writeAllStackTraces();
        }
    }

    /**
     * Starts a new patient batch: the next insertCPatient gets the advanced ID, and the first
     * insert after this clears the patient and image tables. For example, with the counter at 1,
     * patient A is stored as 1; after nextPatient, patient B is stored as 2 and A's images are
     * dropped.
     */
    public void nextPatient() {
        m_cpatientID++;
        m_resetAtNextInsert = true;
    }

    /**
     * Undoes nextPatient, but only usefully before any insert has run, because an insert clears
     * the flag and performs the reset, which this cannot restore.
     */
    public void rollBackNextPatient() {
        m_cpatientID--;
        m_resetAtNextInsert = false;
    }

    /**
     * Flattens every patient's list into one new list; the order across patients follows Hashtable
     * iteration and is not defined.
     */
    public LinkedList<ImageInfo> getImageInfos() {
        LinkedList<ImageInfo> imageInfoList = new LinkedList<ImageInfo>();
        for (LinkedList<ImageInfo> imageInfos : m_patientImageInfoTable.values()) {
            imageInfoList.addAll(imageInfos);
        }
        return imageInfoList;
    }


    /**
     * For each image ID in the table, only stored images of type TYPE_CBCT with a non-null path
     * get their AT_IMAGE_PATH attribute replaced and their image array reset. Unknown IDs, null
     * paths and other image types are skipped silently.
     */
    public void update3dFilePaths(Hashtable<Integer, String> table) {
        if (table == null) {
            System.out.println("Internal error in ViewerData: update3dFilePaths(): table is null!");
            return;
        }
        for (Integer imageID : table.keySet()) {
            String path = table.get(imageID);
            CImage cimage = m_CImageTable.get(imageID);
            if (cimage != null && path != null) {
                if (cimage.getImageInfo().getImageType() == CImage.TYPE_CBCT) {
                    ImageAttrib attrib = new ImageAttrib();
                    attrib.setAttribType(CImage.AT_IMAGE_PATH);
                    attrib.setStringValue(path);
                    cimage.replaceAttribute(attrib);
                    cimage.resetImageArr();
                }
            }
        }
    }

    private void checkResetFlag() {
        if (m_resetAtNextInsert) {
            reset();
            m_resetAtNextInsert = false;
        }
    }

    /**
     * Assigns the next image ID, fills in the current date and time when they are zero, decodes
     * pixels according to type and format, and stores the image under the patient. With a null
     * patient, an ID is still used up but nothing is decoded or stored, and the image is returned
     * as given. If decoding throws, the ID is also consumed and nothing is stored.
     */
    public synchronized CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] bytes,
                                           int offsetX, boolean noBinaryFile) throws Exception {
        // Must run before the ID is assigned, so that a pending patient switch clears the old
        // tables and the new image is not wiped right after insertion.
        checkResetFlag();
        m_imageID++;
        ImageInfo imageInfo = cimage.getImageInfo();
        imageInfo.setImageID(m_imageID);
        if (imageInfo.getImageDate() == 0) {
            imageInfo.setImageDate(RxTimeTools.getDateInt());
        }
        if (imageInfo.getImageTime() == 0) {
            imageInfo.setImageTime(RxTimeTools.getTimeInt());
        }
        if (cpatient != null) {
            int patientID = cpatient.getPersonID();
            String format = imageInfo.getImageFormat();
            // For a 3D volume (TYPE_CBCT, IST_3D_IMAGE), no pixels are decoded here. The image data is dropped unless
            // attribute 500 is present.
            if (imageInfo.getImageType() == CImage.TYPE_CBCT &&
                    imageInfo.getImageSubType() == CImage.IST_3D_IMAGE) {
                if (cimage.getAttrib(500) == null) {
                    cimage.resetImageData();
                }

            } else {
                // Raw images are decoded only for the "dcm" format; other raw formats are logged
                // and stored without a transfer image.
                if (cimage.isRawImage()) {
                    if (format.equals("dcm")) {
                        BufferedImage readImage = readDicomImage(bytes);
                        TransferImage imageImage = new TransferImage(readImage);
                        cimage.resetImageData();
                        cimage.setTransferImage(imageImage);
                    } else {
                        RxLogWriter.writeLogMsg("ViewerData: insertCImage: Internal Error: Unknown Raw Image Format!");
                    }
                } else if (format.equals("dcm")) {
                    // An existing transfer image is kept, so DICOM bytes are decoded only when no
                    // pixels are attached yet.
                    if (cimage.getTransferImage() == null) {
                        System.out.println("ViewerData:insertImage:reading DICOM image");
                        // load image
                        BufferedImage readImage = readDicomImage(bytes);
                        TransferImage imageImage = new TransferImage(readImage);
                        cimage.resetImageArr();
                        cimage.setTransferImage(imageImage);
                    }
                } else {
                    System.out.println("ViewerData:insertImage: reading 2d image with suffix " + format);
                    // With null bytes, no decoding happens and the image is still stored with
                    // whatever pixels it already had.
                    if (bytes != null) {
                        String fileSuffix = format;
                        // On macOS a "tif" suffix is passed to the loader as null instead of the
                        // suffix.
                        if (RxTools.isMacOS()) {
                            if (fileSuffix.equals("tif")) {
                                fileSuffix = null;
                            }
                        }
                        BufferedImage readImage = sellemex.tools.ImageTools.loadFromByteArr(bytes, fileSuffix);
                        // The JPEG fallback reads from the file named in the image's AT_IMAGE_PATH
                        // attribute rather than from the bytes.
                        if (readImage == null && format.equals("jpg")) {
                            // try ImageProJ
                            readImage = sellemex.tools.ImageTools.readJpegWithImageProJ(cimage.getStringAttrib(CImage.AT_IMAGE_PATH));
                        }
                        if (readImage != null) {
                            TransferImage imageImage = new TransferImage(readImage);
                            cimage.resetImageArr();
                            cimage.setTransferImage(imageImage);
                        } else {
                            RxLogWriter.writeLogMsg("ViewerData: insertImage: Failed to load image from byte array! array size = " + bytes.length);
                            throw new Exception("Failed to decode image type " + format);
                        }
                    }
                }
            }

            // The info list is created on the patient's first image; images keep insertion order
            // within a patient.
            LinkedList<ImageInfo> imageInfos = m_patientImageInfoTable.get(patientID);
            if (imageInfos == null) {
                imageInfos = new LinkedList<ImageInfo>();
            }
            imageInfos.add(imageInfo);
            m_patientImageInfoTable.put(patientID, imageInfos);
            m_CImageTable.put(m_imageID, cimage);
        }
        return cimage;
    }

    /**
     * Stores or replaces the bytes for one image ID and attribute type pair. The returned
     * attribute carries only the image ID and the type, not the bytes.
     */
    public synchronized ImageAttrib saveImageSpecificBinaryFile(int imageID, int attribType, byte[] arr) throws Exception {
        ImageAttrib imageAttrib = new ImageAttrib();
        imageAttrib.setImageID(imageID);
        imageAttrib.setAttribType(attribType);
        Hashtable<Integer, byte[]> arrTable = m_BinTable.get(imageID);
        if (arrTable == null) {
            arrTable = new Hashtable<Integer, byte[]>();
        }
        arrTable.put(attribType, arr);
        m_BinTable.put(imageID, arrTable);
        return imageAttrib;
    }

    /**
     * Returns null when either the image has no attachments or that attribute type is absent.
     */
    public synchronized byte[] getImageSpecificBinaryFile(int imageID, int attribType) throws Exception {
        Hashtable<Integer, byte[]> arrTable = m_BinTable.get(imageID);
        byte[] arr;
        if (arrTable != null) {
            arr = arrTable.get(attribType);
        } else {
            arr = null;
        }
        return arr;
    }

    /**
     * Removing the last attribute leaves an empty inner table for the image; unknown image IDs are
     * ignored.
     */
    public synchronized void deleteImageSpecificBinaryFile(int imageID, int attribType) throws Exception {
        Hashtable<Integer, byte[]> arrTable = m_BinTable.get(imageID);
        if (arrTable != null) {
            arrTable.remove(attribType);
        }
    }

    /**
     * Replaces the stored image object under its own image ID; the metadata lists in
     * m_patientImageInfoTable are left unchanged.
     */
    public synchronized CImage updateImage(CImage newImage) throws Exception {
        int imageID = newImage.getImageID();
        if (newImage.getImageInfo().getImageType() == CImage.TYPE_CBCT) {
            ImageAttrib attr = newImage.getAttrib(CImage.AT_IMAGE_PATH);
            if (attr != null) {
                attr.getStringValue();
            }
        }
        m_CImageTable.put(imageID, newImage);
        return newImage;
    }

    /**
     * Looks the entry up by the old info's patient ID, removes the first entry with the old image
     * ID, gives the new info that ID and appends it at the end of the list. If the patient has no
     * list, nothing is stored and the new info is returned without an ID being set.
     */
    public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws Exception {
        int patientID = oldImageInfo.getPatientID();
        LinkedList<ImageInfo> imageInfos = m_patientImageInfoTable.get(patientID);
        if (imageInfos != null) {
            // remove the object oldImageInfo
            Iterator<ImageInfo> iter = imageInfos.iterator();
            int imageIDOld = oldImageInfo.getImageID();
            while (iter.hasNext()) {
                ImageInfo info = iter.next();
                if (info.getImageID() == imageIDOld) {
                    iter.remove();
                    break;
                }
            }
            newImageInfo.setImageID(imageIDOld);
            imageInfos.add(newImageInfo);
            // update table
            m_patientImageInfoTable.put(patientID, imageInfos);
        }
        return newImageInfo;
    }

    /**
     * Returns a new filtered list, so callers can change it without touching the stored lists; an
     * unknown patient yields an empty list.
     */
    public synchronized LinkedList<ImageInfo> getImageInfos(ImageInfo filterImageInfo) throws Exception {
        int patientID = filterImageInfo.getPatientID();
        LinkedList<ImageInfo> imageInfos = m_patientImageInfoTable.get(patientID);
        if (imageInfos == null) {
            imageInfos = new LinkedList<ImageInfo>();
        }
        imageInfos = keepOnlyThese(imageInfos, filterImageInfo.getImageType(), filterImageInfo.getImageSubType());
        return imageInfos;
    }

    /**
     * A zero type keeps everything, and a zero sub-type keeps every entry of the given type. For
     * example, type 3 with sub-type 0 keeps all type-3 entries, and type 3 with sub-type 2 keeps
     * only those with sub-type 2.
     */
    private LinkedList<ImageInfo> keepOnlyThese(LinkedList<ImageInfo> imageInfos, int type, int subType) {
        LinkedList<ImageInfo> newList = new LinkedList<ImageInfo>();
        for (ImageInfo info : imageInfos) {
            boolean keep = false;
            if (type == 0) {
                keep = true;
            } else {
                if (info.getImageType() == type) {
                    if (subType == 0) {
                        keep = true;
                    } else {
                        if (info.getImageSubType() == subType) {
                            keep = true;
                        }
                    }
                }
            }
            if (keep) {
                newList.add(info);
            }
        }
        return newList;
    }

    /**
     * With thumbnail set and a thumbnail stored, it returns a new image holding the thumbnail
     * bytes, copied from the stored image when one exists. Otherwise it returns the stored object
     * itself, or null after logging when the ID is unknown. The readImageData argument is not read
     * here.
     */
    public CImage getCImage(ImageInfo imageInfo, boolean readImageData, boolean thumbnail) throws Exception {
        int imageID = imageInfo.getImageID();
        CImage cimg = null;
        boolean success = false;
        if (thumbnail) {
            // try to find thumbnail
            byte[] tumbnailArr = m_ThumbnailTable.get(imageID);
            if (tumbnailArr != null) {
                // check obj
                CImage dbItem = m_CImageTable.get(imageID);
                if (dbItem != null) {
                    cimg = new CImage(dbItem);
                    cimg.setImageArr(tumbnailArr);
                    // The copy carries the stored image's active surface overlays, so thumbnails
                    // show the same overlays.
                    cimg.setCSurfaceOverlays(dbItem.getActiveCSurfaceOverlays());
                } else {
                    cimg = new CImage(imageInfo, tumbnailArr);
                }
                success = true;
                cimg.setIsThumbnail(true);
            }
        }
        if (!success) {
            cimg = m_CImageTable.get(imageID);
            if (cimg == null) {
                RxLogWriter.writeLogMsg("ViewerData.getCImage: Internal Error: Image is null!!");
            } else {
                // These values are written into the stored object, so every non-thumbnail read of
                // a CBCT image re-imports from the path and sets the five STIF offsets back to X
                // 0.0 and rotation M00 -1.0.
                if (imageInfo.getImageType() == CImage.TYPE_CBCT) {
                    // import values from the stored path and reset the attributes below
                    ImageAttrib attr = cimg.getAttrib(CImage.AT_IMAGE_PATH);
                    if (attr != null) {
                        String path = attr.getStringValue();
                        TransferTools.importCImageValues(cimg, path);
                        cimg.replaceAttribute(CImage.AT_STIF1_OFFSET_X, 0.0);
                        cimg.replaceAttribute(CImage.AT_STIF1_OFFSET_ROT_M00, -1.0);
                        cimg.replaceAttribute(CImage.AT_STIF2_OFFSET_X, 0.0);
                        cimg.replaceAttribute(CImage.AT_STIF2_OFFSET_ROT_M00, -1.0);
                        cimg.replaceAttribute(CImage.AT_STIF3_OFFSET_X, 0.0);
                        cimg.replaceAttribute(CImage.AT_STIF3_OFFSET_ROT_M00, -1.0);
                        cimg.replaceAttribute(CImage.AT_STIF4_OFFSET_X, 0.0);
                        cimg.replaceAttribute(CImage.AT_STIF4_OFFSET_ROT_M00, -1.0);
                        cimg.replaceAttribute(CImage.AT_STIF5_OFFSET_X, 0.0);
                        cimg.replaceAttribute(CImage.AT_STIF5_OFFSET_ROT_M00, -1.0);
                    }
                }
            }
        }
        return cimg;
    }

    /**
     * Encodes the image's transfer image at full size as JPEG with quality 0.9 and stores it under
     * the image ID. Failures are logged and swallowed, so the previous thumbnail, if any, stays in
     * place.
     */
    public void replaceThumbnail(CImage cimage) throws Exception {
        if (cimage != null) {
            try {
                TransferImage img = cimage.getTransferImage();
                if (img != null) {
                    byte[] arr = writeImageToArray(img.getAsBufferedImage(), "jpg", 1);
                    m_ThumbnailTable.put(cimage.getImageID(), arr);
                } else {
                    System.out.println("Failed to update thumbnail, Thumbnail image not available");
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ViewerData: replaceThumbnail failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes through a temporary file, since writeImage only writes to a file name, and then
     * reads the file back into a byte array and deletes it.
     */
    private static byte[] writeImageToArray(BufferedImage img, String fileSuffix, int compress) throws IOException, Exception {
        float qualityPercent = 0.9f;
        // create temp file
        File tmpFile = File.createTempFile("_PM_TMP_", ("." + fileSuffix));
        String outputFile = tmpFile.getAbsolutePath();
        writeImage(img, outputFile, fileSuffix, compress, qualityPercent, false);
        byte[] bytes = FileTools.readAsBytes(outputFile);
        tmpFile.delete();
        return bytes;
    }

    /**
     * Tries each ImageIO writer registered for the suffix in turn until one succeeds. An
     * IOException while opening the output file stops the loop and is rethrown, while errors
     * during encoding move on to the next writer. If no writer succeeds, including when none is
     * registered, an IOException is thrown.
     */
    public static void writeImage(BufferedImage img, final String fileName, final String fileSuffix,
                                  final int compress, final float qualityPercent, final boolean readOnly)
            throws IOException {
        // With compression on, images with alpha are first flattened, because the JPEG writers
        // used here cannot store an alpha channel.
        if (compress == 1) {
            img = checkAlpha(img);
        }
        Iterator<?> iter = null;
        try {
            iter = ImageIO.getImageWritersBySuffix(fileSuffix);
        } catch (Exception e) {
            throw new IOException("writeImage() " + e);
        }
        boolean done = false;
        while ((iter.hasNext()) && (!done)) {
            ImageWriter writer = (ImageWriter) iter.next();
            try {
                writeImage(fileName, compress, img, writer, qualityPercent, readOnly);
                done = true;
            } catch (IOException e) {
                writer.dispose();
                throw e;
            } catch (Exception e) {
                // try the next writer
            } finally {
                writer.dispose();
            }
        }
        if (!done) {
            throw new IOException("writeImage() failed for " + fileName);
        }
    }

    /**
     * Draws an image with alpha onto a new TYPE_INT_RGB image; that image starts with zero pixels,
     * so transparent areas end up black. Images without alpha are returned unchanged.
     */
    private static BufferedImage checkAlpha(BufferedImage img) {
        if (img.getColorModel().hasAlpha()) {
            System.out.println("JPEG with transparency!!");
            int iWidth = img.getWidth();
            int iHeight = img.getHeight();
            BufferedImage newImg = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
            newImg.createGraphics().drawImage(img, null, 0, 0);
            img = newImg;
        }
        return img;
    }

    /**
     * Opens the file, sets explicit compression at the given quality when compressionType is 1,
     * and then writes. An IOException while opening is rethrown as is. Any failure while writing,
     * IOException included, is rethrown as a plain Exception with the file name appended, which is
     * what lets the public writeImage go on to the next writer.
     */
    private static void writeImage(final String fileName, final int compressionType, final BufferedImage img,
                                   ImageWriter writer, final float qualityPercent, final boolean readOnly) throws IOException, Exception {
        FileImageOutputStream ios = null;
        ImageWriteParam param = null;
        File inFile = null;
        try {
            inFile = new File(fileName);
            ios = new FileImageOutputStream(inFile);
            writer.setOutput(ios);
            if (compressionType == 1) {
                param = writer.getDefaultWriteParam();
                if (param != null) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.getCompressionMode();
                    param.setCompressionQuality(qualityPercent);
                }
            }
        } catch (IOException e) {
            System.out.println(e);
            if (ios != null) {
                ios.close();
                ios = null;
            }
            throw e;
        }
        try {
            if (param != null) {
                writer.write(null, new IIOImage(img, null, null), param);
            } else {
                writer.write(img);
            }
            ios.close();
            // The read-only flag is set only after the stream is closed and the write has
            // succeeded.
            if (readOnly) {
                inFile.setReadOnly();
            }
        } catch (Exception e) {
            System.out.println(e);
            ios.close();
            throw new Exception(e.getMessage() + "\n" + fileName);
        }
    }

    /**
     * Decodes DICOM bytes through DcmImage and returns its rendered image.
     */
    private BufferedImage readDicomImage(byte[] bytes) throws Exception {
        DcmImage img = new DcmImage();
        img.loadImage(bytes);
        return img.getImage();
    }

    /**
     * Library implant IDs come from their own counter, so the first one gets ID 2.
     */
    public ImplantLib insertLibraryImplant(ImplantLib libImplant) throws Exception {
        m_libImplantID++;
        libImplant.setImplantLibID(m_libImplantID);
        m_libImplantList.add(libImplant);
        return libImplant;
    }

    /**
     * Status 1 means update: entries with the old ID are removed and the new item is appended,
     * keeping the new item's own ID. Any other status removes entries matching either item's ID.
     * The same pattern is used for abutments, implants and overlays.
     */
    public ImplantLib updateLibraryImplant(ImplantLib oldItem, ImplantLib newItem) throws Exception {
        int status = newItem.getStatus();
        if (status != 1) {
            // delete
            deleteLibraryImplant(oldItem, newItem);
        } else {
            // update
            deleteLibraryImplant(oldItem, oldItem);
            m_libImplantList.add(newItem);
        }
        return newItem;
    }

    public AbutmentLib updateLibraryAbutment(AbutmentLib oldItem, AbutmentLib newItem) throws Exception {
        int status = newItem.getStatus();
        if (status != 1) {
            // delete
            deleteLibraryAbutment(oldItem, newItem);
        } else {
            // update
            deleteLibraryAbutment(oldItem, oldItem);
            m_libAbutmentList.add(newItem);
        }
        return newItem;
    }

    /**
     * Removes every entry whose ID equals either argument's ID, duplicates included; passing the
     * same item twice removes by one ID only.
     */
    public void deleteLibraryImplant(ImplantLib oldItem, ImplantLib newItem) throws Exception {
        int id1 = oldItem.getImplantLibID();
        int id2 = newItem.getImplantLibID();
        ListIterator<ImplantLib> iter = m_libImplantList.listIterator();
        while (iter.hasNext()) {
            ImplantLib item = iter.next();
            int itemID = item.getImplantLibID();
            if ((itemID == id1) || (itemID == id2)) {
                iter.remove();
            }
        }
    }

    public void deleteLibraryAbutment(AbutmentLib oldItem, AbutmentLib newItem) throws Exception {
        int id1 = oldItem.getAbutmentLibID();
        int id2 = newItem.getAbutmentLibID();
        ListIterator<AbutmentLib> iter = m_libAbutmentList.listIterator();
        while (iter.hasNext()) {
            AbutmentLib item = iter.next();
            int itemID = item.getAbutmentLibID();
            if ((itemID == id1) || (itemID == id2)) {
                iter.remove();
            }
        }
    }

    /**
     * Returns a new list so that callers cannot change the stored list's membership; the items
     * themselves are shared.
     */
    public LinkedList<ImplantLib> getLibraryImplants() throws Exception {
        return new LinkedList<ImplantLib>(m_libImplantList);
    }

    /**
     * Implant IDs come from m_implantID, so the first implant gets ID 2.
     */
    public Implant insertImplant(Implant implant) throws Exception {
        m_implantID++;
        implant.setImplantID(m_implantID);
        m_implantList.add(implant);
        return implant;
    }

    /**
     * Surface overlays get IDs from their own counter and are kept in a separate list from the
     * other overlays.
     */
    public SurfaceOverlay insertStlOverlay(SurfaceOverlay surface) throws Exception {
        m_stlOverlayID++;
        surface.setSurfaceOverlayID(m_stlOverlayID);
        m_stlOverlayList.add(surface);
        return surface;
    }

    public Implant updateImplant(Implant oldItem, Implant newItem) throws Exception {
        int status = newItem.getStatus();
        if (status != 1) {
            // delete
            deleteImplant(oldItem, newItem);
        } else {
            // update
            deleteImplant(oldItem, oldItem);
            m_implantList.add(newItem);
        }
        return newItem;
    }

    public void deleteImplant(Implant oldItem, Implant newItem) throws Exception {
        int id1 = oldItem.getImplantID();
        int id2 = newItem.getImplantID();
        ListIterator<Implant> iter = m_implantList.listIterator();
        while (iter.hasNext()) {
            Implant item = iter.next();
            int itemID = item.getImplantID();
            if ((itemID == id1) || (itemID == id2)) {
                iter.remove();
            }
        }
    }

    /**
     * Returns a new list holding the implants attached to the given image; an unknown image ID
     * yields an empty list.
     */
    public LinkedList<Implant> getImplants(int imageID) throws Exception {
        LinkedList<Implant> implants = new LinkedList<Implant>();
        for (Implant implant : m_implantList) {
            if (implant.getImageID() == imageID) {
                implants.add(implant);
            }
        }
        return implants;
    }

    public LinkedList<AbutmentLib> getLibraryAbutments() throws Exception {
        return new LinkedList<AbutmentLib>();
    }

    public Overlay insertOverlay(Overlay overlay) throws Exception {
        m_overlayID++;
        overlay.setOverlayID(m_overlayID);
        m_overlayList.add(overlay);
        return overlay;
    }

    public Overlay updateOverlay(Overlay oldItem, Overlay newItem) throws Exception {
        int status = newItem.getStatus();
        if (status != 1) {
            // delete
            deleteOverlay(oldItem, newItem);
        } else {
            // update
            deleteOverlay(oldItem, oldItem);
            m_overlayList.add(newItem);
        }
        return newItem;
    }

    public void deleteOverlay(Overlay oldItem, Overlay newItem) throws Exception {
        int id1 = oldItem.getOverlayID();
        int id2 = newItem.getOverlayID();
        ListIterator<Overlay> iter = m_overlayList.listIterator();
        while (iter.hasNext()) {
            Overlay item = iter.next();
            int itemID = item.getOverlayID();
            if ((itemID == id1) || (itemID == id2)) {
                iter.remove();
            }
        }
    }

    /**
     * Returns a new list holding the overlays attached to the given image, in insertion order.
     */
    public LinkedList<Overlay> getOverlays(int imageID) throws Exception {
        LinkedList<Overlay> overlays = new LinkedList<Overlay>();
        for (Overlay overlay : m_overlayList) {
            if (overlay.getImageID() == imageID) {
                overlays.add(overlay);
            }
        }
        return overlays;
    }

    public void setCurrentUser(CUser user) throws Exception {
        m_CUser = user;
    }

    public CUser getCurrentUser() throws Exception {
        return m_CUser;
    }

    public void setSelectedPatient(CPatient cpatient) throws Exception {
        m_CPatient = cpatient;
    }

    public CPatient getSelectedPatient() throws Exception {
        return m_CPatient;
    }

    public LinkedList<Person> selectPerson(Person filter) throws Exception {
        return new LinkedList<Person>();
    }

    /**
     * Uses the current patient counter without advancing it, so several inserts without
     * nextPatient share one ID. Each later one replaces the earlier in the patient table, but all
     * are appended to the inserted-patient list.
     */
    public CPatient insertCPatient(CPatient cPatient) throws Exception {
        checkResetFlag();
        cPatient.setPersonID(m_cpatientID);
        m_patientTable.put(m_cpatientID, cPatient);
        m_allInsertedPatients.addLast(cPatient);
        return cPatient;
    }

    /**
     * LinkedList.getLast throws NoSuchElementException when no patient has been inserted since the
     * last reset.
     */
    public CPatient getLastImportedPatient() {
        return m_allInsertedPatients.getLast();
    }

    /**
     * Returns the live list, which reset() replaces rather than clears, so a reference held across
     * a reset keeps the old patients.
     */
    public LinkedList<CPatient> getLastInsertedPatients() {
        return m_allInsertedPatients;
    }

    /**
     * Ignores the filter and returns the live settings list.
     */
    public LinkedList<LocalSetting> selectLocalSettings(LocalSetting filter) throws RemoteException, Exception {
        return m_localSettings;
    }

    public LocalSetting insertLocalSetting(LocalSetting s) throws RemoteException, Exception {
        m_localSettingID++;
        s.setSettingID(m_localSettingID);
        m_localSettings.add(s);
        return s;
    }

    /**
     * Removes the original setting using equals, gives the new setting the original's ID and
     * appends it at the end; if the original is not found, the new setting is still added.
     */
    public LocalSetting updateLocalSetting(LocalSetting origSetting, LocalSetting newSetting) throws RemoteException, Exception {
        m_localSettings.remove(origSetting);
        newSetting.setSettingID(origSetting.getSettingID());
        m_localSettings.add(newSetting);
        return newSetting;
    }


}
