package belsatec.imodule;

import sellemex.types.CImage;

import solmetra.types.CPatient;

/**
 * Provides the Viewer (3D, Imaging) Module with callbacks
 **/
public interface IRxViewer
{
    /**
     * Show open DICOMDIR dialog. If a DICOMDIR is selected, the user will be invited
     * whether to create a patient if it does not exist.
     **/
    public void showOpenDicomDirDialog();
    
    /**
     * Show open DCM dialog. If a DCM is selected, the user will be invited
     * whether to create a patient and image.
     **/
    public void showOpenDcmDialog();
    
    /**
     * Create patient and show patient dialog.
     * 
     * @param _patient whose patient data are preset (e.g. read from DICOMDIR)
     * @return created patient or null
     **/
    public CPatient createPatient(CPatient _patient) ;
    
    /** 
     * Insert image and show message in case of success or failure
     * 
     * @param _image
     * @param _patient
     * @return status code
     * @see IImagingProxy
     */
    public int insertImage(CImage _image, CPatient _patient);



}
