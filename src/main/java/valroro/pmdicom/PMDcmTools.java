package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.DicomOutputStream;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.RequestCommandMessage;

import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/*****************************************************************
 
 Static methods to facilitate access to common functions.
 
 *****************************************************************
 */
public final class PMDcmTools {

    /*****************************************************************
     
     Do not allow external instantiation of this utility class.
     
     *****************************************************************
     */
    private PMDcmTools() {
    }

    /*****************************************************************
     
     Read the middle frame of an image and return a thumbnail.
     
     *****************************************************************
     */
    public static CDecodedImage getImageThumb(String m_ImageFilePath, boolean m_isBlackPage) {
        File f = new File(m_ImageFilePath);
        DcmImage dicomImage = new DcmImage();

        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DicomInputStream din = new DicomInputStream(bis);

            AttributeList list = new AttributeList();
            // Reading stops at PixelData, so only the header is parsed to decide whether to build
            // a thumbnail.
            AttributeTag stopTag = TagFromName.PixelData;
            list.read(din, stopTag);
            din.close();

            // Get some information about the SOP and modality
            String sopClass = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.MediaStorageSOPClassUID);
            String modality = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Modality);

            // CT and enhanced CT images get no thumbnail unless m_isBlackPage is set.
            if (!(m_isBlackPage)
                    && ((sopClass.isEmpty() && modality.equalsIgnoreCase("CT"))|| sopClass.equalsIgnoreCase(SOPClass.EnhancedCTImageStorage))) {
                        // CT images get no thumbnail (null) unless m_isBlackPage is set. A plain
                        // CT is matched by modality only when the SOP class is absent; the other
                        // case is matched by the SOP class UID.
                        return null;
                    }
            dicomImage.loadFile(f);
            CDecodedImage cDecImage = dicomImage.getCDImage();
            RawImage rawImage = cDecImage.getCImage().getRawImage();
            if (rawImage != null) {
                // Uses the middle frame, 1-based: with 5 frames this is (5+1)/2 = 3, and with 1
                // frame it is 1.
                cDecImage.setImage(rawImage.getFrameAsBufferedImage(
                        (rawImage.getNumFrames() + 1) / 2,
                        16));
            } else {
                if (cDecImage.getCImage().getArrImage() == null) {
                    // When the image is not in raw form, the whole file is kept as bytes so the
                    // decoded image has something to render.
                    byte[] b = FileTools.readAsBytes(f);
                    cDecImage.getCImage().setImageArr(b);
                }
            }

            //  Update the thumbnail and replace the display image with it.
            updateThumbnail(cDecImage);
            // The display image is replaced by the thumbnail. If updateThumbnail did not scale,
            // this takes whatever thumbnail was already set.
            cDecImage.setImage(cDecImage.getImageThumbnail());

            return cDecImage;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }

    /*****************************************************************

    Update the thumbnail on a CDecodedImage.

     *****************************************************************
     */
    private static boolean updateThumbnail(CDecodedImage cDecodedImage) {
        CImage cImage = cDecodedImage.getCImage();
        int l_ScaleAlgo = AffineTransformOp.TYPE_BILINEAR;
        //  Set the image thumbnail
        BufferedImage thisImage = cDecodedImage.getDisplayImage(false);
        if (null == thisImage) {
            // The return value is always true, so callers cannot tell whether a thumbnail was
            // made.
            return true;
        }
        //  Calculate scale factor from the maximum thumbnail size.
        double l_MaxSize = cImage.getMaxThumbnailSize();
        // Fits the larger side to the maximum size. A 1000x500 image with a maximum of 100 gives
        // min(0.1, 0.2) = 0.1, so the thumbnail is 100x50.
        double scaleFactor =
                Math.min(l_MaxSize / thisImage.getWidth(),
                l_MaxSize / thisImage.getHeight());
        // Small images are never enlarged, and in that case no thumbnail is set at all.
        if (scaleFactor > 1) {
            return true;
        }
        cDecodedImage.setImageThumbnail(ImageTools.scaleImage(thisImage, scaleFactor, l_ScaleAlgo));

        return true;
    }

    /*****************************************************************
     
     Get a forced set of SOP Classes that can be used between two 
     application entities, or return null if no forced set is 
     specified.
     
     *****************************************************************
     */
    public static String[] getForcedSOPClassesForAE(CDicomAe dicomAE) {
        String[] theSOPs;
        theSOPs = null;

        if (dicomAE == null) {
            return theSOPs;
        }

        // Forcing is on only when attribute 11 is exactly 1. The array always has 6 slots, and
        // unset slots may hold null.
        if (dicomAE.getIntAttrib(11) == 1) {
            theSOPs = new String[6];

            theSOPs[0] = dicomAE.getStringAttrib(12);
            theSOPs[1] = dicomAE.getStringAttrib(13);
            theSOPs[2] = dicomAE.getStringAttrib(14);
            theSOPs[3] = dicomAE.getStringAttrib(15);
            theSOPs[4] = dicomAE.getStringAttrib(16);
            theSOPs[5] = dicomAE.getStringAttrib(17);
        }
        return theSOPs;
    }

// ------------ End-of-method getForcedSOPClassesForAE ---------------------

    /*****************************************************************
     
     Get a forced set of modalities that can be used between two AEs, 
     or return null if no forced set is specified.
     
     *****************************************************************
     */
    public static String[] getForcedModalitiesForAE(CDicomAe dicomAE) {
        String[] theModalities;
        theModalities = null;

        if (dicomAE == null) {
            return theModalities;
        }

        // If forced modalities are enabled, get the list of modalities
        if (dicomAE.getIntAttrib(18) == 1) {
            // The same scheme as the SOP classes: enabled only when the flag is 1, always 6 slots,
            // possibly null.
            theModalities = new String[6];

            theModalities[0] = dicomAE.getStringAttrib(19);
            theModalities[1] = dicomAE.getStringAttrib(20);
            theModalities[2] = dicomAE.getStringAttrib(21);
            theModalities[3] = dicomAE.getStringAttrib(22);
            theModalities[4] = dicomAE.getStringAttrib(23);
            theModalities[5] = dicomAE.getStringAttrib(24);
        }
        return theModalities;
    }

// ------------ End-of-method getForcedModalitiesForAE -----------------------

    /*****************************************************************
     
     Create an N-Create message, by adding the different UIDs and 
     parameters specified. The returned bytes can then be sent to
     an SCP.
     
     *****************************************************************
     */
    public static byte[] getNCreateRqCommandMessageBytes(
            String affectedSOPClassUID,
            String affectedSOPInstanceUID,
            int dataSetType)
            throws Throwable {
        AttributeList list;
        AttributeTag tag;
        Attribute a;
        int messageID;
        byte[] data;

        // Message IDs come from the shared library counter, so they do not clash with other
        // requests from this process.
        messageID = RequestCommandMessage.getNextAvailableMessageID();
        list = new AttributeList();
        //  Add an empty group length element -- we will patch in the real value later
        tag = TagFromName.GroupLength;
        a = new UnsignedLongAttribute(tag);
        // The group length must be the first element with a placeholder value.
        // getCommandMessageBytes overwrites bytes 8 to 11 assuming this exact layout.
        a.addValue(0);
        list.put(tag, a);
        //  SOP class UID
        tag = TagFromName.AffectedSOPClassUID;
        a = new UniqueIdentifierAttribute(tag);
        a.addValue(affectedSOPClassUID);
        list.put(tag, a);
        // The instance UID may be left out, letting the SCP assign one.
        if (affectedSOPInstanceUID != null) {
            //  SOP instance UID (only if non-null)
            tag = TagFromName.AffectedSOPInstanceUID;
            a = new UniqueIdentifierAttribute(tag);
            a.addValue(affectedSOPInstanceUID);
            list.put(tag, a);
        }
        //  Command Field (N-CREATE-RQ)
        tag = TagFromName.CommandField;
        a = new UnsignedShortAttribute(tag);
        // 320 is 0x0140, the N-CREATE-RQ command field.
        a.addValue(320);
        list.put(tag, a);
        //  MessageID
        tag = TagFromName.MessageID;
        a = new UnsignedShortAttribute(tag);
        a.addValue(messageID);
        list.put(tag, a);
        //  Data set type
        tag = TagFromName.DataSetType;
        a = new UnsignedShortAttribute(tag);
        a.addValue(dataSetType);
        list.put(tag, a);
        //  Construct the byte stream for the command message
        data = getCommandMessageBytes(list);
        return data;
    }

// ------------ End-of-method getNCreateRqCommandMessageBytes -----------------------

    /*****************************************************************
     
     Create an N-Set message, by adding the different UIDs and 
     parameters specified. The returned bytes can then be sent to
     an SCP.
     
     *****************************************************************
     */
    public static byte[] getNSetRqCommandMessageBytes(
            String aRequestedSOPClassUID,
            String aRequestedSOPInstanceUID,
            int aDataSetType)
            throws Exception {
        AttributeList list;
        AttributeTag tag;
        Attribute a;
        int messageID;
        byte[] data;

        messageID = RequestCommandMessage.getNextAvailableMessageID();
        list = new AttributeList();
        //  Add an empty group length element -- we will patch in the real value later
        tag = TagFromName.GroupLength;
        a = new UnsignedLongAttribute(tag);
        a.addValue(0);
        list.put(tag, a);
        //  SOP class UID
        tag = TagFromName.RequestedSOPClassUID;
        a = new UniqueIdentifierAttribute(tag);
        a.addValue(aRequestedSOPClassUID);
        list.put(tag, a);
        //  SOP instance UID
        tag = TagFromName.RequestedSOPInstanceUID;
        a = new UniqueIdentifierAttribute(tag);
        a.addValue(aRequestedSOPInstanceUID);
        list.put(tag, a);
        //  Command Field (N-SET-RQ)
        tag = TagFromName.CommandField;
        a = new UnsignedShortAttribute(tag);
        // 288 is 0x0120, the N-SET-RQ command field.
        a.addValue(288);
        list.put(tag, a);
        //  MessageID
        tag = TagFromName.MessageID;
        a = new UnsignedShortAttribute(tag);
        a.addValue(messageID);
        list.put(tag, a);
        //  Data set type
        tag = TagFromName.DataSetType;
        a = new UnsignedShortAttribute(tag);
        a.addValue(aDataSetType);
        list.put(tag, a);
        //  Produce the byte stream for the command message
        data = getCommandMessageBytes(list);
        return data;
    }

// ------------ End-of-method getNSetRqCommandMessageBytes -----------------------

    /*****************************************************************
     
     Get the bytes for a response command message.
     
     *****************************************************************
     */
    public static byte[] getResponseCommandMessageBytes(int commandField,
            int messageIDBeingRespondedTo,
            String affectedSOPClassUID,
            String affectedSOPInstanceUID,
            int dataSetType,
            int status,
            int eventTypeID)
            throws Throwable {
        AttributeList list;
        AttributeTag tag;
        Attribute a;
        byte[] data;

        list = new AttributeList();
        // CommandGroupLength is used here, while the request builders use GroupLength; the patch
        // in getCommandMessageBytes relies on either one being the first element written.
        tag = TagFromName.CommandGroupLength;
        a = new UnsignedLongAttribute(tag);
        a.addValue(0);      // will be set later
        list.put(tag, a);
        if (affectedSOPClassUID != null) {
            tag = TagFromName.AffectedSOPClassUID;
            a = new UniqueIdentifierAttribute(tag);
            a.addValue(affectedSOPClassUID);
            list.put(tag, a);
        }
        if (affectedSOPInstanceUID != null) {
            tag = TagFromName.AffectedSOPInstanceUID;
            a = new UniqueIdentifierAttribute(tag);
            a.addValue(affectedSOPInstanceUID);
            list.put(tag, a);
        }
        tag = TagFromName.CommandField;
        a = new UnsignedShortAttribute(tag);
        a.addValue(commandField);
        list.put(tag, a);
        tag = TagFromName.MessageIDBeingRespondedTo;
        a = new UnsignedShortAttribute(tag);
        a.addValue(messageIDBeingRespondedTo);
        list.put(tag, a);

        tag = TagFromName.DataSetType;
        a = new UnsignedShortAttribute(tag);
        a.addValue(dataSetType);
        list.put(tag, a);
        tag = TagFromName.Status;
        a = new UnsignedShortAttribute(tag);
        a.addValue(status);
        list.put(tag, a);
        tag = TagFromName.EventTypeID;
        a = new UnsignedShortAttribute(tag);
        a.addValue(eventTypeID);
        list.put(tag, a);

        data = getCommandMessageBytes(list);
        return data;
    }

// ------------end-of-method getResponseCommandMessageBytes -----------------------

    /*****************************************************************
     
     Serialize the command message and patch in its group length.
     
     *****************************************************************
     */
    public static byte[] getCommandMessageBytes(AttributeList list)
            throws Exception {

        byte[] data;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Command sets are always encoded implicit VR little endian, whatever transfer syntax is
        // used for the data set. The group length patch depends on this 4-byte tag, 4-byte length
        // layout.
        DicomOutputStream dout = new DicomOutputStream(bo, null, TransferSyntax.ImplicitVRLittleEndian);
        list.write(dout);
        data = bo.toByteArray();
        setGroupLengthToCmdMsg(data);
        return data;
    }

// ------------ End-of-method getCommandMessageBytes -----------------------

    /*****************************************************************
     
     Group Length is the first 12 bytes of the command message: 4 for
     the tag, 4 for the length, then 4 for the value. The value is 
     the number of bytes that follow it.
     
     *****************************************************************
     */
    private static void setGroupLengthToCmdMsg(byte[] messageBytes) {
        final int headerSize = 12;      // Header size, see above
        int numBytesMessage, pos;

        // Calculate the number of bytes, not including the header.
        numBytesMessage = messageBytes.length - headerSize;
        pos = 8;
        // Command group length is in little-endian byte order, i.e., least significant byte first.
        messageBytes[pos] = (byte) numBytesMessage;
        messageBytes[++pos] = (byte) (numBytesMessage >> 8);
        messageBytes[++pos] = (byte) (numBytesMessage >> 16);
        messageBytes[++pos] = (byte) (numBytesMessage >> 24);
    }

    /*****************************************************************
     
     Add workstation/client information to a CImage object.
     
     *****************************************************************
     */
    static public void addWorkstationInfo(CImage a_CImage) {
        String l_Institution = CLocalSettings.getDefaultInstitutionName();
        String l_Department = CLocalSettings.getDefaultDepartmentName();
        String l_StationName = CLocalSettings.getDefaultStationName();
        //  Set the image Institution Name
        if (l_Institution != null) {
            // Null settings leave the existing attribute unchanged rather than clearing it.
            a_CImage.replaceAttribute(CImage.AT_DICOM_INSTITUTION_NAME, l_Institution);
        }
        //  Set the image Department Name
        if (l_Department != null) {
            a_CImage.replaceAttribute(CImage.AT_DICOM_DEPARTMENT_NAME, l_Department);
        }
        //  Set the image Station Name
        if (l_StationName != null) {

            a_CImage.replaceAttribute(CImage.AT_DICOM_STATION_NAME, l_StationName);
        }
    }

    /*****************************************************************
     
     Add selected worklist information to a CImage object. 
     
     *****************************************************************
     */
    static public void addWorklistInfo(CImage a_CImage, CWorklistEntry a_WorklistEntry) {
        // Only non-null worklist fields overwrite the image; a_WorklistEntry must not be null.
        if (a_WorklistEntry.getStudyInstanceUID() != null) // Study Instance UID
        {
            a_CImage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, a_WorklistEntry.getStudyInstanceUID());
        }
        if (a_WorklistEntry.getAccessionNumber() != null) // Accession Number
        {
            a_CImage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, a_WorklistEntry.getAccessionNumber());
        }	// Referring Physicians Name
        if (a_WorklistEntry.getReferringPhysiciansName() != null) {
            a_CImage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, a_WorklistEntry.getReferringPhysiciansName());
        }
        if (a_WorklistEntry.getPerformingPhysiciansName() != null) // Performing Physicians Name
        {
            a_CImage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, a_WorklistEntry.getPerformingPhysiciansName());
        }
        if (a_WorklistEntry.getRequestingPhysiciansName() != null) // Requesting Physicians Name
        {
            a_CImage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, a_WorklistEntry.getRequestingPhysiciansName());
        }	// Requested Procedure Description
        if (a_WorklistEntry.getRequestedProcedureDescription() != null) {
            a_CImage.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION, a_WorklistEntry.getRequestedProcedureDescription());
        }
        if (a_WorklistEntry.getStudyDescription() != null) // Study Description
        {
            a_CImage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, a_WorklistEntry.getStudyDescription());
        }
        if (a_WorklistEntry.getProviderID() != null) // Provider ID
        {
            a_CImage.replaceAttribute(CImage.AT_PROVIDER_ID, a_WorklistEntry.getProviderID());
        }
        if (a_WorklistEntry.getScannerID() != null) // Scanner ID
        {
            a_CImage.replaceAttribute(CImage.AT_SCANNER_ID, a_WorklistEntry.getScannerID());
        }
        if (a_WorklistEntry.getClinicID() != null) // Clinic ID
        {
            a_CImage.replaceAttribute(CImage.AT_CLINIC_ID, a_WorklistEntry.getClinicID());
        }
    }

    /*****************************************************************
     
     Copy worklist information from the old image to the new image. 
     
     *****************************************************************
     */
    static public void copyWorklistInfo(CImage a_OldImage, CImage a_NewImage) {
        // Copies the same attribute set as addWorklistInfo. A null value in the old image leaves
        // the new image's value unchanged.
        if (a_OldImage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null) // Study Instance UID
        {
            a_NewImage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, a_OldImage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null) // Accession Number
        {
            a_NewImage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, a_OldImage.getStringAttrib(CImage.AT_ACCESSION_NUMBER));
        }	// Referring Physicians Name
        if (a_OldImage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null) {
            a_NewImage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, a_OldImage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null) // Performing Physicians Name
        {
            a_NewImage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, a_OldImage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null) // Requesting Physicians Name
        {
            a_NewImage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, a_OldImage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
        }	// Requested Procedure Description
        if (a_OldImage.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION) != null) {
            a_NewImage.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION, a_OldImage.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null) // Study Description
        {
            a_NewImage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, a_OldImage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));
        }

        if (a_OldImage.getStringAttrib(CImage.AT_PROVIDER_ID) != null) // Provider ID
        {
            a_NewImage.replaceAttribute(CImage.AT_PROVIDER_ID, a_OldImage.getStringAttrib(CImage.AT_PROVIDER_ID));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_SCANNER_ID) != null) // Scanner ID
        {
            a_NewImage.replaceAttribute(CImage.AT_SCANNER_ID, a_OldImage.getStringAttrib(CImage.AT_SCANNER_ID));
        }
        if (a_OldImage.getStringAttrib(CImage.AT_CLINIC_ID) != null) // Clinic ID
        {
            a_NewImage.replaceAttribute(CImage.AT_CLINIC_ID, a_OldImage.getStringAttrib(CImage.AT_CLINIC_ID));
        }
    }
}
