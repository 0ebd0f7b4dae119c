package belsatec.cloud;

import java.io.File;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** Handles image export work for cloud packages. */
public interface ICloudSteward {

    /**
     * Gets the user approval for exporting the case.
     */
    public CUser getCUserApprovalForExport(boolean userAllowingToUpload);

    /**
     * Writes a file to be used as additional information for possible receiver of the export package.
     */
    public void writeCloudImageInfoFile(CDecodedImage curImage, String path, CPatient patient, String patientName, boolean isPackage, String comment);

    /**
     * Exports the image to the selected file.
     */
    public void exportDicomImage(CDecodedImage curImage, File selectedFile, String filePath);

    /**
     * Exports the image as an STL file into a cloud package under the given path.
     */
    public String exportSTLToCloudPackage(String cloudLocalPath, CImage rawImage,  String fileName, boolean isPaint);

    /**
     * Exports 3x3D STL files for a cloud package.
     */
    public LinkedList<String> export3x3DforCloudPackage(String cloudLocalPath, String fileName, boolean isPaint, boolean forArchive);

}
