/*
 * Runs one grayscale DICOM print job over a single association. printImage stores the image,
 * orientation, magnification and printer entry in fields, opens the association, then runs printer
 * N-GET, film session N-CREATE, film box N-CREATE, image box N-SET, film session N-ACTION and
 * N-DELETE in that fixed order before releasing. Each step sends a request on the negotiated
 * presentation context and blocks until the shared PrintMsgResponseHandler has the reply, throwing
 * when the status is not accepted. Later steps read fields set by earlier ones: the session UID
 * feeds the film box, action and delete, and the film box's image box UIDs feed the N-SET. Any
 * failure aborts the association and rethrows.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.DicomOutputStream;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.CopyStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMFilmBoxRequestCommandMessage;
import valroro.pmdicom.PMFilmSessionRequestCommandMessage;
import valroro.pmdicom.PMImageBoxNSetCommandMessage;
import valroro.pmdicom.PMNActionRequestCommandMessage;
import valroro.pmdicom.PMNDeleteRequestCommandMessage;
import valroro.pmdicom.PMPrinterRequestCommandMessage;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;

/**
 * <p>
 * Class for sending image with DICOM Print N.
 * Uses synchronized communication method.
 * </p>
 */
public class DcmPrint {

    private CDecodedImage   m_CDImage;              // Image to print
    /**
     * Scale factor applied to the requested image size in imageBox_N_SET; a value of 0.5 or below
     * turns that size into -1.
     */
    private double          m_Magnification;
    private String          m_FilmOrientation;      //PORTRAIT or LANDSCAPE

    /**
     * Printer entry: supplies host, port, title and transfer syntaxes, the two logged string
     * attributes, and is passed whole to the film box attributes.
     */
    private CDicomAe        m_CDicomAe;
    /**
     * Set only by initAssociation, true when the optional job context looked up there was
     * accepted.
     */
    private boolean         m_PrintJobNegotiated = false;
    private Association     m_Association;

    /**
     * Film session instance UID from the session N-CREATE response; film box create, action and
     * delete all send it, so they must run after filmSession_N_CREATE.
     */
    private String m_SessionInstanceUID;
    
    private int m_DebugLevel = 0;
    /**
     * Presentation context ID and its transfer syntax are fixed in initAssociation and used by
     * every later send and attribute encoding.
     */
    private byte m_PresentationContextID;
    private String m_TransferSyntaxUID;
    /**
     * Filled from the film box N-CREATE response and cleared on each film box create; only the
     * first entry is set by the N-SET.
     */
    private final LinkedList<String> m_ImageBoxUIDs = new LinkedList<>();

    /**
     * One handler serves all requests; each step resets it first so a success flag or attribute
     * list from the previous reply is not read again.
     */
    private PrintMsgResponseHandler  m_ReceivedDataHandler;


    /**
     * printImage is a function that sends the image to a DICOM printer.
     * @param cDecodedImage image that is sent to printer
     * @param filmOrientation film orientation PORTRAIT/LANDSCAPE
     * @param magnification magnification (enlarging/reducing the image, 1.0 value is 1:1 ratio)
     * @param cDicomAe destination printer AE (ip and port)
     * @param callingAet calling AE title (own AE title)
     * @throws Throwable throw exception
     */
    public void printImage(CDecodedImage cDecodedImage, String filmOrientation, double magnification,
                           CDicomAe cDicomAe, String callingAet)
            throws Throwable {
        
        // Stored in fields because the individual request steps read them instead of taking
        // parameters.
        m_CDImage =           cDecodedImage;
        m_FilmOrientation =         filmOrientation;
        m_Magnification =           magnification;
        m_CDicomAe =                cDicomAe;
        // Attributes 101 and 102 are only written to the log here; a missing value is logged as
        // Default.
        String paperSize = cDicomAe.getStringAttrib(101);
        if (paperSize == null){
            paperSize = "Default";
        }
        String magnificationType = cDicomAe.getStringAttrib(102);
        if (magnificationType == null){
            magnificationType = "Default";
        }
        RxLogWriter.writeLogMsg("Remote AE Title: " + cDicomAe.getAe().getAeTitle() +
                "  Calling AE Title " + callingAet, false);
        RxLogWriter.writeLogMsg("Orientation: " + m_FilmOrientation + "  Magnification Type: " + magnificationType +
                "   Magnification: " + m_Magnification + "   FilmSize: " + paperSize, false);
        try {
            //Get destination printer AE
            DicomAe ae = m_CDicomAe.getAe();
            //Get image transfer syntaxes.
            String[] transferSynatax = m_CDicomAe.getTransferSyntaxes();
            //Init association
            RxLogWriter.writeLogMsg("Init Association", true);
            // Must run first: it creates m_Association, the presentation context ID, the transfer
            // syntax and the response handler that every later step uses.
            initAssociation(callingAet, ae.getAeTitle(), ae.getHostName(), ae.getPortNumber(),
                            transferSynatax);
            RxLogWriter.writeLogMsg("Printer NGET", true);
            printer_N_GET();
            RxLogWriter.writeLogMsg("Film Session NCREATE", true);
            filmSession_N_CREATE();
            RxLogWriter.writeLogMsg("Film Box NCREATE", true);
            filmBox_N_CREATE();
            RxLogWriter.writeLogMsg("Image Box NSET", true);
            imageBox_N_SET();
            RxLogWriter.writeLogMsg("Film Session NACTION", true);
            filmSession_N_ACTION();
            RxLogWriter.writeLogMsg("Film Session NDELETE", true);
            filmSession_N_DELETE();
            RxLogWriter.writeLogMsg("Release Association", true);
            // Reached only when every step returned without throwing; any exception skips the
            // release and goes to the abort below.
            m_Association.release();
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg("DICOM print failed", true);
            RxLogWriter.writeLogMsg(e.toString(), false);
            e.printStackTrace(System.out);
            if (m_Association != null) {
                m_Association.abort();
            }
            // Rethrown after the abort so the caller still receives the original error.
            throw e;
        }
    }

    /**
     * initAssociation is a function used to open a association with the printer.
     * The sent data is sent together with this association.
     * @param callingAeTitle own AE title
     * @param remoteAeTitle printer AE title
     * @param hostName ip address of printer
     * @param portNumber port of printer
     * @param transfersyntaxUIDs transfer syntax UIDs
     * @throws Exception exception
     */
    private void initAssociation(String callingAeTitle, String remoteAeTitle, String hostName, int portNumber,
                                 String[] transfersyntaxUIDs) throws Exception {
        PresentationContextListFactory presentationContextListFactory
                                                    = new PresentationContextListFactory();
        // Only the grayscale print management meta class is proposed, combined with each transfer
        // syntax from the printer entry.
        Set<String> abstractSyntaxUIDs = new HashSet<>();
        abstractSyntaxUIDs.add(SOPClass.BasicGrayscalePrintManagementMeta);
        LinkedList presentationContexts = PresentationContextListFactory.
                createNewPresentationContextList(
                     abstractSyntaxUIDs, 0, false, true, false, transfersyntaxUIDs);
        System.out.println( "debug level:" + m_DebugLevel);
        m_Association = AssociationFactory.createNewAssociation(hostName, portNumber, remoteAeTitle, callingAeTitle,
                                                presentationContexts, null, false, m_DebugLevel);
        // Cleared before the lookup so a repeated call does not keep the result of an earlier
        // association.
        m_PrintJobNegotiated = false;
        try {
            // The lookup throws when the context was not accepted; that is caught and only logged,
            // so printing continues without it.
            m_Association.getSuitablePresentationContextID("1.2.840.10008.5.1.1.14");
            m_PrintJobNegotiated = true;
        } catch (Exception e) {
            System.out.println("PrintJob not negotiated\n" + e);
            RxLogWriter.writeLogMsg("PrintJob not negotiated\n" + e);
        }
        // Not caught here: if the meta class was not accepted the exception reaches printImage,
        // which aborts the association.
        m_PresentationContextID = m_Association.getSuitablePresentationContextID(SOPClass.BasicGrayscalePrintManagementMeta);
        m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);
        RxLogWriter.writeLogMsg("PrintJob Negotiated:TransferSyntaxUID:" + m_TransferSyntaxUID);

        // Installed only after the association exists; the request steps call reset, waits and
        // getters on this same instance.
        m_ReceivedDataHandler = new PrintMsgResponseHandler(m_DebugLevel);
        m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
    }

    private void printer_N_GET() throws Exception {
        m_ReceivedDataHandler.reset();
        PMPrinterRequestCommandMessage printerCommand = new PMPrinterRequestCommandMessage();
        m_Association.send(m_PresentationContextID, printerCommand.getBytes(), null);
        // Waits for the command part of the reply; the handler's evaluateStatusAndSetSuccess sets
        // the success flag checked next.
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for Printer N_GET");
        }
        // At this point the list is the command response, because the data set has not been
        // received yet.
        AttributeList rspAttributeList = m_ReceivedDataHandler.getAttributeList();
        if (rspAttributeList!=null) {
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                DicomOutputStream dout = new DicomOutputStream(out,null,TransferSyntax.ImplicitVRLittleEndian);
                rspAttributeList.write(dout);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        // The printer reply is always expected to carry a data set, so this wait is not guarded by
        // hasDataSet as in later steps.
        m_Association.waitForDataPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for Printer N_GET");
        }
        // After the data wait makeUseOfDataSet has replaced the command list with the data set, so
        // PrinterName is read from the printer attributes.
        rspAttributeList = m_ReceivedDataHandler.getAttributeList();
        //Print a printer name to screen
        if (rspAttributeList!=null) {
            String printerName = Attribute.getSingleStringValueOrNull(rspAttributeList, TagFromName.PrinterName);
            System.out.println("Printer name: " + printerName);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                DicomOutputStream dout = new DicomOutputStream(out,null,TransferSyntax.ImplicitVRLittleEndian);
                rspAttributeList.write(dout);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private void filmSession_N_CREATE() throws Exception {
        PMFilmSessionRequestCommandMessage filmSessionCommand = new PMFilmSessionRequestCommandMessage();
        // The attribute bytes are encoded with the negotiated transfer syntax so the printer
        // decodes the data set the same way.
        byte[] attributeList = filmSessionCommand.getAttributeListBytes((short)1,m_TransferSyntaxUID);
        m_ReceivedDataHandler.reset();
        m_Association.send(m_PresentationContextID, filmSessionCommand.getBytes(), attributeList);
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N_CREATE");
        }
        // The session UID is read before any data wait, because receiving a data set overwrites
        // the handler's list with it.
        AttributeList rspAttributeList = m_ReceivedDataHandler.getAttributeList();
        if (rspAttributeList!=null) {
            m_SessionInstanceUID = Attribute.getSingleStringValueOrNull(rspAttributeList, TagFromName.AffectedSOPInstanceUID);
        }
        // A data set is awaited only when the command's DataSetType did not say none follows;
        // waiting otherwise would block.
        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
            rspAttributeList = m_ReceivedDataHandler.getAttributeList();
            if (rspAttributeList!=null) {
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    DicomOutputStream dout = new DicomOutputStream(out,null,TransferSyntax.ImplicitVRLittleEndian);
                    rspAttributeList.write(dout);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    private void filmBox_N_CREATE() throws Exception {
        PMFilmBoxRequestCommandMessage filmboxCommand = new PMFilmBoxRequestCommandMessage();
        // The film box attributes reference the session UID, so a session create that returned no
        // AffectedSOPInstanceUID leaves this reference null.
        byte[] attributeList = filmboxCommand.getAttributeListBytes(
            "1.2.840.10008.5.1.1.1",m_SessionInstanceUID,m_TransferSyntaxUID,m_CDicomAe, m_FilmOrientation);
        m_ImageBoxUIDs.clear();
        m_ReceivedDataHandler.reset();
        m_Association.send(m_PresentationContextID, filmboxCommand.getBytes(), attributeList);
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmBox N_CREATE");
        }
        // Like the printer N-GET, this reply is always expected to carry a data set holding the
        // image box references.
        m_Association.waitForDataPDataPDUs();
        AttributeList rspAttributeList = m_ReceivedDataHandler.getAttributeList();
        if (rspAttributeList!=null) {
            // The cast assumes the element is a sequence; any other attribute type throws and ends
            // the print through printImage's catch.
            SequenceAttribute attr = (SequenceAttribute)rspAttributeList.get(TagFromName.ReferencedImageBoxSequence);
            if (attr!=null) {
                SequenceItem item = null;
                for(Iterator i = attr.iterator(); i.hasNext(); ) {
                    item = (SequenceItem)i.next();
                    // A UID is added even when null, so the list can hold null entries.
                    String imageBoxUID = Attribute.getSingleStringValueOrNull(item.getAttributeList(),TagFromName.ReferencedSOPInstanceUID);
                    System.out.println("ImageBoxUID "+imageBoxUID);
                    m_ImageBoxUIDs.add(imageBoxUID);
                }
            }
        }
    }


    private void imageBox_N_SET() throws Exception {
        // Guarded because the method can be reached without initAssociation having created the
        // handler.
        if (m_ReceivedDataHandler != null) {
            m_ReceivedDataHandler.reset();
        }
        if (m_ImageBoxUIDs.isEmpty()) {
            // With no image box reference from the film box reply, this fixed UID is used so the
            // N-SET still has a target instance.
            m_ImageBoxUIDs.add("1.2.392.200036.9107.404.229.20081209.85927.200400000035");
        }
        // Falls back to implicit VR little endian when no syntax was negotiated, so both the
        // attribute encoding and the re-parsing below use one syntax.
        if (m_TransferSyntaxUID == null) {
            m_TransferSyntaxUID = TransferSyntax.ImplicitVRLittleEndian;
        }

        // Only the first image box is filled; a film box with several boxes gets just this one
        // image.
        PMImageBoxNSetCommandMessage imageBoxCommand = new PMImageBoxNSetCommandMessage(m_ImageBoxUIDs.getFirst());
        int imageBoxIndex =  1;
        double requestedImageSize = 0;
        // Example: width 2000 and pixel size 100 give 2000 * 100 / 1000 = 200; magnification 1.0
        // keeps 200, 1.5 gives 300, and 0.4 gives -1.
        int pixelSize = m_CDImage.getCImage().getImageInfo().getPixelSize();
        if (pixelSize > 0){
            requestedImageSize = (double) m_CDImage.getWidth() * pixelSize / 1000.0;
            if (m_Magnification > 0.5){
                requestedImageSize = requestedImageSize * m_Magnification;
            }
            else{
                requestedImageSize = -1; //print as it is
            }
        }
        else{ //if there is no pixel size information ....
            // A pixel size of zero or less yields 0.0 whatever the magnification.
            requestedImageSize = 0.0;
        }
        System.out.println("DcmPrint:imageBox_N_SET:origina image width:" + m_CDImage.getWidth() + ":height:" + m_CDImage.getHeight() + ":reqsize:" + requestedImageSize);
        System.out.println("DcmPrint:imageBox_N_SET:display image width:" + m_CDImage.getImage().getWidth() + ":height:" + m_CDImage.getImage().getHeight());
        byte[] attributeList = imageBoxCommand.getAttributeListBytes(
                imageBoxIndex, requestedImageSize, m_CDImage, m_TransferSyntaxUID);
        if (m_Association == null) {
            return; //there is no error handling
        }
        // The command goes out with a null data part; the data set is streamed separately below
        // instead of passed to send.
        m_Association.send(m_PresentationContextID, imageBoxCommand.getBytes(), null);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(attributeList);
        DicomInputStream dicomInputStream;
        // The encoded bytes are parsed back with the same transfer syntax and copied element by
        // element into the association's output stream for this context.
        dicomInputStream = new DicomInputStream(byteArrayInputStream, m_TransferSyntaxUID,false);
        OutputStream os = m_Association.getAssociationOutputStream(m_PresentationContextID);
        CopyStream.copy(dicomInputStream, os);
        // Closed before the response wait so the whole data set has been handed to the association
        // first.
        os.close();
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for ImageBox N_SET");
        }
        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }

    private void filmSession_N_ACTION() throws Exception {
        m_ReceivedDataHandler.reset();
        PMNActionRequestCommandMessage filmSessionCommand = new PMNActionRequestCommandMessage(
                "1.2.840.10008.5.1.1.1",257,m_SessionInstanceUID,(short)1);
        m_Association.send(m_PresentationContextID, filmSessionCommand.getBytes(),null);
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N_ACTION");
        }
        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }


    /**
     * Deletes the film session after the action step so the printer drops the session instance
     * that was printed.
     */
    private void filmSession_N_DELETE() throws Exception {
        m_ReceivedDataHandler.reset();
        PMNDeleteRequestCommandMessage filmSessionCommand = new PMNDeleteRequestCommandMessage(
                "1.2.840.10008.5.1.1.1",m_SessionInstanceUID);
        m_Association.send(m_PresentationContextID, filmSessionCommand.getBytes(),null);
        m_Association.waitForCommandPDataPDUs();
        if (!m_ReceivedDataHandler.wasSuccessful()) {
            throw new Exception("Failed to get response message for FilmSession N_DELETE");
        }
        if (m_ReceivedDataHandler.hasDataSet()) {
            m_Association.waitForDataPDataPDUs();
        }
    }

    /**
     * Main method for debug print.
     * @param args params
     */
    public static void main(String[] args) {

        // Debug entry point: builds a panoramic image from a file, prints it with 1.0
        // magnification in portrait, then writes the original image back to a file.
        ImageInfo imageinfo = new ImageInfo();
        imageinfo.setImageType(CImage.TYPE_PAN);
        imageinfo.setImageSource(CImage.SOURCE_PM_SENSOR);
        File inputFile = new File("c:/temp/frames/100_8.tif");
        BufferedImage image = null;
        try {
            image = javax.imageio.ImageIO.read(inputFile);
        } catch (Exception e){
            System.out.println("Failed to read " + inputFile.getAbsoluteFile() + "\n" + e);
            return;
        }

        // The image data comes only from the decoded image set below; the CImage carries just the
        // image info.
        CImage cImage = new CImage(imageinfo, null);
        CDecodedImage cDecodedImage = new CDecodedImage(cImage);
        cDecodedImage.setImage(image);

        String localAet = "ROMEXIS";
        String localHost = "MERGE_PRINT_SCP";
        String localLocation = "localhost";
        int localPort = 104;

        String remoteAet = "KODAK1860";
        String remoteLocation = "192.168.0.232";
        int remotePort = 5040;

        DicomAe ae = new DicomAe();
        ae.setAeTitle(remoteAet);
        ae.setHostName(remoteLocation);
        ae.setPortNumber(remotePort);
        // The printer entry has no extra attributes here, so printImage logs paper size and
        // magnification type as Default.
        CDicomAe cDicomAe = new CDicomAe(ae, null);

        DcmPrint printClient = new DcmPrint();
        try {
            printClient.printImage(cDecodedImage, "PORTRAIT", 1.0, cDicomAe, localAet);
        } catch (Throwable e) {
            System.out.println("print failed\n" + e);
            return;
        }
        try {
            // Runs only after a successful print, because a print failure returns above.
            javax.imageio.ImageIO.write(cDecodedImage.getOrigImage(), "tif",
                    new File("c:/temp/100_8_out.tif"));
        } catch (Exception e) {
            System.out.println("Failed to read " + inputFile.getAbsoluteFile() + "\n" + e);
        }
    }

    /**
     * Collects one reply at a time for the request steps: the command response sets status,
     * success and whether a data set follows, and a following data set replaces the stored
     * attribute list.
     */
    private class PrintMsgResponseHandler extends CompositeResponseHandler {

        private boolean m_Done = false;

        private AttributeList m_AttributeList;
        private boolean m_HasDataSet;
        /**
         * Status defaults to 0xffff when the response has no Status element, which counts as
         * failure.
         */
        private int m_Status = 0x0000;

        PrintMsgResponseHandler(int m_Debug) {
            super(m_Debug);
            // Data sets are accepted because the printer, film session and film box replies can
            // carry one after the command.
            allowData = true;
        }
        
        @Override
        protected void evaluateStatusAndSetSuccess(AttributeList attributeList) {
            // The command response is kept so callers can read elements such as
            // AffectedSOPInstanceUID before any data set arrives.
            m_AttributeList = attributeList;
            // 0x0101: no data set follows the command
            if (Attribute.getSingleIntegerValueOrDefault(attributeList,
                    TagFromName.DataSetType, -1) == 0x0101) {
                m_HasDataSet = false;
            } else {
                // A missing DataSetType gives -1 and is treated as a data set following, so the
                // caller then waits for data.
                m_HasDataSet = true;
            }
            m_Status = Attribute.getSingleIntegerValueOrDefault(
                    attributeList, TagFromName.Status, 0xffff);
            // Success means status 0x0000, 0x0107 or 0x0116; any other value, including the 0xffff
            // default, makes the calling step throw.
            success = (m_Status == 0x0000 || m_Status == 0x0107 || m_Status == 0x0116);
        }

        @Override
        protected void makeUseOfDataSet(AttributeList attributeList) {
            // Overwrites the command response, so after a data wait getAttributeList returns the
            // data set.
            m_AttributeList = attributeList;
        }

        @Override
        public void setDone(boolean isDone) {
            super.setDone(isDone);
            m_Done = true;
        }

        public boolean hasDataSet() {
            return m_HasDataSet;
        }

        public AttributeList getAttributeList() {
            return m_AttributeList;
        }

        /**
         * Clears all per-reply state so a step never reads the success flag or attributes left by
         * the previous request.
         */
        public void reset() {
            m_Done = false;
            m_AttributeList = null;
            m_HasDataSet = false;
            success = false;
        }
    }
}
