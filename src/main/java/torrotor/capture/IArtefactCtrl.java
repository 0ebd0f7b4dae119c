package torrotor.capture;

/**
 * Artefact control
 *
 * Wrapper for 3D model module
 */
public interface IArtefactCtrl {


    /**
     * @return lookup table of rgba values
     */
    int[] getLookupTable ();

    /**
     * Recreate lookup table of rgba values from current artefact parameters
     * and the spectrum chosen.
     */
    void refreshLookupTable ();

    /**
     * Let lookup table and other components know that lookup table has been changed externally
     */
    void lookupTableChanged();

    /**
     * Check if re-reconstruction is needed
     *
     * @return true can be used to set a RedBall symbol in the UI,
     * indicating re-reconstruction is needed to apply current
     * parameters.
     */
    boolean reReconstruct ();

    /**
     * Check if hardening (HU) correction is used
     *
     * @return true if HU correction is used for the current image
     */
    boolean useHUCorrection();
}
