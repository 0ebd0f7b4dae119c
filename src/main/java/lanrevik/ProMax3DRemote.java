/*
 * Declares a Java RMI remote interface whose methods start acquisitions and calibrations, move
 * images, volumes, files and parameters across the network, and query status, logs and job
 * progress, together with integer constants for parameter indices and result codes. No work
 * happens here: an exported implementation does it, and clients call through a stub, so each
 * argument and result that is not itself remote is serialized and copied in each direction. Every
 * method declares RemoteException, so any call can fail in transport whatever it would have
 * returned. Many methods are overloaded, and RMI tells overloads apart by full signature, so
 * client and server must both be compiled against the same declarations.
 */
package lanrevik;

import java.rmi.Remote;
import java.rmi.RemoteException;

import libreco.capture.StitchingInfo;

/**
 * Extending java.rmi.Remote marks this as a remote interface, and RMI requires each of its methods
 * to declare RemoteException or a supertype of it. All of them do, so a caller must handle that
 * checked exception on every call.
 */
public interface ProMax3DRemote extends Remote {
    /**
     * The param_ indices from here down run from 0 to 39 with no gaps or repeats, forming one
     * dense numbering.
     */
    public static final int param_mA = 0;
    public static final int param_kV = 1;
    public static final int param_exptime = 2;
    public static final int param_DAP = 3;
    public static final int param_xPos = 4;
    public static final int param_yPos = 5;
    public static final int param_mas = 6;
    public static final int param_ctdi = 7;
    public static final int param_artefactUsed = 8;
    public static final int param_ArtefactLevel = 9;
    public static final int param_flatPanelType = 10;
    public static final int param_program = 11;
    public static final int param_jaw_shape = 12;
    public static final int param_jaw_size = 13;
    public static final int param_totalVolumes = 14;
    public static final int param_currentVolume = 15;
    public static final int param_voxelSize = 16;
    public static final int param_dimx = 17;
    public static final int param_dimy = 18;
    public static final int param_dimz = 19;
    public static final int param_doseMode = 20;
    public static final int param_volDiaIndex = 21;
    public static final int param_volHeigthIndex = 22;
    public static final int param_nRawFrames = 23;
    public static final int param_CuFilter = 24;
    public static final int param_mAsProfile = 25;
    public static final int param_dimx_final = 26;
    public static final int param_dimy_final = 27;
    public static final int param_dimz_final = 28;
    public static final int param_voxelSize_final = 29;
    public static final int param_smartPanWidth = 30;
    public static final int param_smartPanHeight = 31;
    public static final int param_profacemode = 32;
    public static final int param_angleError = 33;
    public static final int param_zPos = 34;
    public static final int param_chasisType = 35;
    public static final int param_uld = 36;
    public static final int param_aino_used = 37;
    public static final int param_motionValue = 38;
    public static final int param_calibrationAge = 39;
    
    /**
     * Equals one more than the highest param_ index above, 39 + 1, so an array of this length has
     * exactly one slot for each of those indices.
     */
    public static final int nDOUBLE_PARAMS = 40;
    
    /**
     * Matches the eight string indices that follow, which run from 0 to 7, so an array of this
     * length has one slot per string index.
     */
    public static final int nSTRING_PARAMS = 8;
    /**
     * These indices restart at 0 and overlap the numeric ones; param_devSW and param_mA are both
     * 0. Both sets are plain ints, so the compiler cannot catch an index used against the wrong
     * kind of array.
     */
    public static final int param_devSW = 0;
    public static final int param_sensorSW = 1;
    public static final int param_recpcSW = 2;
    public static final int param_promaxSN = 3;
    public static final int param_sensorSN = 4;
    public static final int param_target = 5;
    public static final int param_mainName = 6;
    public static final int param_subName = 7;

    /**
     * The nonzero codes 1, 2 and 4 each occupy a single distinct bit, so a value that ORs several
     * of them, for example 1 | 4 = 5, can still be tested one check at a time with a bitwise AND.
     * Zero has no bits set.
     */
    public static final int CALIBRATION_UNKNOWN_OR_OK = 0;
    public static final int CALIBRATION_CHECK1_FAILED = 1;
    public static final int CALIBRATION_CHECK2_FAILED = 2;
    public static final int CALIBRATION_CHECK3_FAILED = 4;

    /**
     * These codes are consecutive, 0 to 2, rather than single bits, so they name alternatives;
     * OR-ing them gives 1 | 2 = 3, which matches none of them.
     */
    public static final int FRAMESET_ALL = 0;
    public static final int FRAMESET_3D = 1;
    public static final int FRAMESET_SMARTPAN = 2;
    
    /**
     * Its value 100 lies outside both index ranges above, 0 to 39 and 0 to 7, so it cannot be
     * mistaken for either kind of index.
     */
    public static final int CALIB_PARAM_N_USE_LINEAR_FLAT_CALIBRATION = 100;

    /**
     * The int result is the only outcome the caller sees from the remote side; a lost connection
     * or failed lookup arrives as RemoteException, not as a return value.
     */
    public int capture() throws RemoteException;

    /**
     * Further overloads below add parameters such as exposure time, copper filter count and
     * geometry values. RMI identifies each remote method by its full signature, so changing any
     * parameter here creates a different method that an older stub cannot reach.
     */
    public int flatFieldCalibration(int grossFov_effFov_onlyEff) throws RemoteException;

    public int beamcheck() throws RemoteException;
    
    public int centerBeamCalibration() throws RemoteException;
    
    /**
     * Being void, this call gives no result code; apart from a RemoteException thrown by the
     * transport, the caller gets no signal back from it.
     */
    public void cancel() throws RemoteException;
    
    public int getStatus(int stage) throws RemoteException;

    public int getNumberOfDarkFrames() throws RemoteException;

    public int getNumberOfFrames() throws RemoteException;
    
    /**
     * Arrays returned through RMI are serialized on the server and rebuilt on the client, so each
     * call transfers the whole image and the client receives its own array.
     */
    public short[] getFlatfieldImage() throws RemoteException;
    
    public short[] getBadPixelMap() throws RemoteException;
    
    /**
     * The array is serialized when the call is made, so edits the caller makes to it afterwards
     * never reach the remote side. Overloads further down add a dimensions, identifier and scaling
     * context.
     */
    public void setFlatfieldImage(short[] grossFov_effFov_onlyEff_oneimg) throws RemoteException;
    
    public void setBadPixelMap(short[] grossFov_effFov_onlyEff_oneimg) throws RemoteException;
    
    public int[] getRawDimensions() throws RemoteException;
    
    /**
     * Overloads the no-argument form by taking a directory name; Java picks between the two at
     * compile time from the argument count.
     */
    public int[] getRawDimensions(String dirname) throws RemoteException;

    public short[] getDarkFrame(int ind) throws RemoteException;

    public short[] getRawFrame(int ind) throws RemoteException;

    public short[] getFrameNotUpsideDown(int ind) throws RemoteException;
    
    /**
     * Takes a frame argument, as getPreviewHeight and getPreviewImage do, so a width and height
     * for one frame come from two separate remote round trips.
     */
    public int getPreviewWitdh(int frame) throws RemoteException;
    
    public int getPreviewHeight(int frame) throws RemoteException;
    
    public short[] getPreviewImage(int index, int frame) throws RemoteException;

    /**
     * The same kind of data is offered in three shapes, byte[] here, short[] below and short[][]
     * further down; each shape is a separate remote method with its own serialized payload.
     */
    public byte[] getVoxelData() throws RemoteException;
    
    public short[] getVoxelDataAsShort() throws RemoteException;
    
    public float[] getCenterBeamCoordinates() throws RemoteException;
    
    public void setCenterBeamCoordinate(float newCoord) throws RemoteException;

    public int[] getVoxelDimensions() throws RemoteException;

    /**
     * The whole file travels as one byte array in a single call, so it must fit in one Java array
     * and in memory on both sides at once.
     */
    public int putNewSoftware(byte[] fileintext) throws RemoteException;

    public int getSwUpdateProgress() throws RemoteException;

    public String getVersion() throws RemoteException;

    public String getSensorVersion() throws RemoteException;
    
    public String getProMaxVersion() throws RemoteException;

    /**
     * Sends a host string and an int port together; the string format is not checked by the
     * compiler, only by whatever reads it remotely.
     */
    public void setProMaxIP(String ip, int port) throws RemoteException;

    public String getProMaxIP() throws RemoteException;

    public int getProMaxErrorCode() throws RemoteException;

    public double[] getExposureParams() throws RemoteException;

    public String[] getNames() throws RemoteException;

    public String[] getSerialNumbers() throws RemoteException;

    public double[] get3DPos() throws RemoteException;

    public double[] getJawInfo() throws RemoteException;

    public double getVoxelSize() throws RemoteException;

    public int updateRecPCSw(byte[] fileintext) throws RemoteException;
    
    /**
     * 
     * @param frameSetCode = zero-frames (FRAMESET_3D) or pans (FRAMESET_SMARTPAN)
     * @return a list of frameset id's (art, time).
     * @throws RemoteException
     */
    public String[] getFrameSetList(int frameSetCode) throws RemoteException;
    
    /**
     * Overloads the int-coded form; with a boolean argument Java selects this one, while
     * FRAMESET_ALL or any other int selects the other, so the two cannot be confused at a call
     * site.
     */
    public String[] getFrameSetList(boolean hiResAsWell) throws RemoteException;
    
    public String[] getFileListForFrameSet(String filename) throws RemoteException;
    
    /**
     * 
     * @return a list of system files under constants.sys_dir.
     * @throws RemoteException
     */
    public String[] getSystemFileList() throws RemoteException;
    
    public byte[] getFileFromFrameSet(String frameSet, String fileName) throws RemoteException;
    
    /**
     * 
     * @param fname // with out constants.sys_dir.
     * @return
     */
    public byte[] getSystemFile(String fname) throws RemoteException;
    
    /**
     * Declaring java.lang.Exception forces callers to catch or declare Exception itself. Because
     * Exception is a supertype of RemoteException, a catch for RemoteException must come before a
     * catch for Exception, or the code will not compile.
     */
    public byte[] getCalibrationFiles() throws RemoteException, java.lang.Exception;
    
    /**
     * Throws Exception as well as RemoteException, so the same catch-ordering rule as for
     * getCalibrationFiles applies. The whole archive is one byte array, serialized in a single
     * call.
     */
    public void setCalibrationFiles(byte[] zipfile) throws RemoteException, Exception;

    /**
     * A short[][] crosses RMI as an array of separately serialized row arrays, so the rows the
     * client receives need not all have the same length.
     */
    public short[][] getRawFramesForFrameSet(String frameSetId, boolean sensor1) throws RemoteException;
    
    public short[] getolderVoxelData(String artefact_thresholdUsed_id) throws RemoteException;

    public String getCurrentTimeString() throws RemoteException;
    
    public boolean isImageParamsSaved() throws RemoteException;
    
    public int getNumberOfPreImagesAvailable() throws RemoteException;
    
    public byte[] getPreImage(int nba) throws RemoteException;
    
    public int getNumberOfLogMessages() throws RemoteException;
    
    public String getNextLogMessage() throws RemoteException;
    
    public String[] getAllLogMessages() throws RemoteException;
    
    /**
     * Both arguments are booleans in adjacent positions, so swapping them still compiles; only the
     * order in this declaration tells which flag is which.
     */
    public void setLoggingOptions(boolean sendInfoMsg, boolean sendErrMsgToCloud) throws RemoteException;
    
    public void reboot() throws RemoteException;
    
    public boolean isTargetPractice() throws RemoteException;
    
    public void setArtefactRemoval(boolean onoff) throws RemoteException;
    
    public boolean isArtefactRemovalOn() throws RemoteException;
    
    /**
     * 
     * @return 1:launched, 0:busy
     * @throws RemoteException
     */
    public int reReconstruction(boolean onoff, double artefLevel, String studyAndSerie) throws RemoteException;
    
    /**
     * Returns the identifier as a String; a null reference can travel through RMI like any other
     * serializable return.
     */
    public String getImageID() throws RemoteException;
    
    /**
     * 
     * @return {artefact-level, used, (sensor-artef-img-calib)}.
     */
    public double[] getUsedImageArtefactSettings() throws RemoteException;
    
    /**
     * @return 0 if capture couldn't be started
     * @throws RemoteException
     */
    public int captureWithArtefact(boolean onoff, double artefLevel) throws RemoteException;
    
    public double[] getArtefactPresetLevels() throws RemoteException;

    /**
     * Overloaded below with a two-argument form taking height and width separately; the
     * one-argument call supplies a single value.
     */
    public void setPixelSize(double newSize) throws RemoteException;
    
    public int getFlatPanelType() throws RemoteException;
    
    public byte[] getDebugDataset(String name) throws RemoteException;

    public void setPixelSize(double height, double width) throws RemoteException;
    
    /**
     * The three-level jagged array is serialized whole, inner arrays included, so its size on the
     * wire grows with every level. An overload further down adds a calibration folder identifier
     * and dimensions.
     */
    public void setNonLinearCorrectionData(int iso, double[][][] x_y_amp) throws RemoteException;
    
    /**
     * 
     * @return 0 if fails to launch, else 1 (and successfully starts).
     * @throws RemoteException
     */
    public int doUpperReconstructions(String stlInfoFileContents, double[] trgVolTitles) throws RemoteException;
    
    /**
     * 
     * @return 0 if fails to launch, else 1 (and successfully starts).
     * @throws RemoteException
     */
    public int doLowerReconstructions(String stlInfoFileContents, double[] trgVolTitles) throws RemoteException;
    
    /**
     * Both geometry values are doubles in adjacent positions, so passing them in the wrong order
     * still compiles.
     */
    public void setGeometry(double sid, double sod) throws RemoteException;
    
    /**
     * Passes several numbers packed into one comma-separated string, so the compiler checks
     * neither how many there are nor their format; only the remote parser sees a malformed value.
     */
    public short[][] getUpperReconstructions(String startIndAndVoxelsPerLoop_comma_separated) throws RemoteException;
    
    public short[][] getLowerReconstruction(String startIndAndVoxelsPerLoop_comma_separated) throws RemoteException;
    
    public double[] getGeometryProgress(String stlInfoFile) throws RemoteException;
    
    /**
     * Overloaded further down with (int, int) and (int, int, int, int) forms; with the double[]
     * argument here, Java cannot mix them up at a call site.
     */
    public int centerBeamFineCalibration(double[] lattofront_vertical_and_artefact_roi) throws RemoteException;
    
    public void setGoodmAValueForFlatFieldAndGeometry(double mA) throws RemoteException;
    
    /**
     * 
     * @return id if successfully added, -1 if queue is full
     */
    public int addToArtefactRemovalQueue(String idAndStatus, double lowsizeOR_ORhigh, boolean renormalize2048VectorsToHighResAndCreateBadMapBeforeRemoval) throws RemoteException;
    
    public String[] getFinishedJobs() throws RemoteException;
    
    /**
     * 
     * @return id if was found, -1 if not found
     * @throws RemoteException
     */
    public int cancelArtefactRemoval(String id) throws RemoteException;
    
    /**
     * 
     * @return 0 if wasnt in stack, else 1
     * @throws RemoteException
     */
    public int removeFinishedJobs(String[] id_and_status) throws RemoteException;
    
    /**
     * 
     * @return id and status.
     * @throws RemoteException
     */
    public String[] getCurrentArtefactRemovalJob() throws RemoteException;
    
    /**
     * The int argument selects what is counted; no constant in this interface names its allowed
     * values.
     */
    public int howManyJobsAtTheTime(int searchOption) throws RemoteException;
    
    /**
     * 
     * @param id_and_status array of id and status.
     * @return progresses in same order, except 0 if isnt at al in list.
     * @throws RemoteException
     */
    public double[] getProgressOfArtefactRemovalJob(String[] id_and_status) throws RemoteException;
    
    public String[] getWaitingArtefactRemovalJobList() throws RemoteException;
    
    /**
     * 
     * @return = {data3D, extras[dimx,dimy,dimz,voxel_x10000,stopped(-1:notSucc,0:not,1:status!=2),rawDataUsed(-1:nonFound,0:stlUsed,1:rawUsed)}.
     * @throws RemoteException
     */
    public short[] getReconstructedData(String id_and_status, boolean removeAfterFetch) throws RemoteException;
    
    /**
     * Takes the same id_and_status key and removeAfterFetch flag as getReconstructedData and
     * getStringParameters; each of the three is its own remote call with its own flag.
     */
    public double[] getDoubleParameters(String id_and_status, boolean removeAfterFetch) throws RemoteException;
    
    /**
     * The fully qualified java.lang.String and java.rmi.RemoteException are the same types as the
     * short names used elsewhere, so this signature matches the style of the others.
     */
    public java.lang.String[] getStringParameters(String id_and_status, boolean removeAfterFetch) throws java.rmi.RemoteException;
    
    /**
     * @return {promax (mem,cpu,net%), receiver(mem,cpu,net%)}.
     */
    public double[] getRecPCLoad() throws RemoteException;
    
    //First param non-used.
    public int captureQA(boolean nonUsed, double mA, double[] cuFilterVoltsArray) throws RemoteException;
    
    /**
     * One of several setFlatfieldImage overloads; Java chooses among them by argument count and
     * types, and RMI keys each one by its own signature.
     */
    public void setFlatfieldImage(short[] grossFov_effFov_onlyEff_oneimg, boolean grossEffOrJustEff) throws RemoteException;
    
    /**
     * Pairs with getStitschingProgress and getStitschings below; each is a separate remote call,
     * so values read across them can come from different moments.
     */
    public String[] getStitschingIds() throws RemoteException;
    
    /**
     * 
     * @return + values if working, -1 for failed, null if not found.
     */
    public double[] getStitschingProgress() throws RemoteException;
    
    public double[] get17DoseParams() throws RemoteException;
    
    public String[] getFailedJobs() throws RemoteException;
    
    /**
     * Overloads the no-argument getFailString further down by taking a job id; the two forms
     * differ only in arity.
     */
    public String getFailString(String jobId) throws RemoteException;
    
    public boolean isStitchingInterrupted() throws RemoteException;
    
    public short[] getFactoryBadMap() throws RemoteException;
    
    /**
     * The boolean is the second argument, so this overload cannot be confused with the single-int
     * form.
     */
    public int flatFieldCalibration(int varianFov, boolean enablePrintouts) throws RemoteException;
    
    /**
     * The caller supplies the width and height, and the result comes back as one flat byte array.
     */
    public byte[] getScanningImage(int width, int height) throws RemoteException;
    
    public int capturePan() throws RemoteException;
    
    public short[][] getVoxelDataAsShort2D() throws RemoteException;
    
    public short[][] getReconstructedData2D(String id_and_status, boolean removeAfterFetch) throws RemoteException;
    
    public short[][] getolderVoxelData2D(String artefact_thresholdUsed_id) throws RemoteException;
    
    /**
     * Each pan fetch exists in short[] and int[] forms, with and without a trailing String; four
     * separate remote methods share this one int factor argument.
     */
    public short[] getPanDataAsShort(int smartPanCalcFactor) throws RemoteException;
    
    public int[] getPanDataAsInt(int smartPanCalcFactor) throws RemoteException;
    
    public short[] getPanDataAsShort(int smartPanCalcFactor, String smartPanConscutiveFix) throws RemoteException;
    
    public int[] getPanDataAsInt(int smartPanCalcFactor, String smartPanConscutiveFix) throws RemoteException;
    
    /**
     * The two trailing ints are dimensions of the same type, so swapping them still compiles.
     */
    public void setFlatfieldImage(short[] grossFov_effFov_onlyEff_oneimg, boolean grossEffOrJustEff, String calibFoldID, int remoteDimx, int remoteDimy) throws RemoteException;
    
    //First param non-used.
    public int captureQA(boolean nonUsed, double mA, double[] cuFilterVoltsArray, int mode, int extime_per, int preSnps) throws RemoteException;
    
    public void setFlatfieldImage(short[] grossFov_effFov_onlyEff_oneimg, int remoteWidth, int remoteHeigt, boolean grossEffOrJustEff, String calibFoldID, int z, int zscaledWidth) throws RemoteException;
    
    public void setFlatfieldImage(short[] grossFov_effFov_onlyEff_oneimg, int remoteWidth, int remoteHeigt, boolean grossEffOrJustEff, String calibFoldID, int z, int zscaledWidth, double mA) throws RemoteException;
    
    /**
     * Overloaded just below with a form that also takes a z value and a scaled width; the argument
     * order differs between the two, with the identifier before the dimensions here and after them
     * there.
     */
    public void setBadPixelMap(short[] badmap, String calibFoldID, int remoteDimx, int remoteDimy) throws RemoteException;
    
    public void setBadPixelMap(short[] badmap, int remoteWidth, int remoteHeigt, String callibFoldID, int z, int zscaledWidth) throws RemoteException;
    
    public void setNonLinearCorrectionData(int iso, double[][][] x_y_amp, String calibFoldID, int remoteDimx, int remoteDimy) throws RemoteException;
    
    /**
     * The int parameters are adjacent and of one type, so passing exposure time and filter count
     * in the wrong order still compiles.
     */
    public int flatFieldCalibration(int varianFov, boolean enablePrintouts, int extime_ms, int copperFilets) throws RemoteException;
    
    /**
     * Mixes ints and doubles in eight parameters; an int argument passed where a double is
     * declared widens silently, so a misplaced value may still compile.
     */
    public int flatFieldCalibration(int varianFov, boolean enablePrintouts, int extime_ms, int copperFilets, double nAveragedFrames, double coneIndDentalVar, double sidMm, int cokVoltage) throws RemoteException;
    
    /**
     * Overloaded further down with a two-int form; together with the no-argument form, each of the
     * three is a separate remote method.
     */
    public int beamcheck(int targetPracticeVarianUses) throws RemoteException;
    
    public byte[] getMetadataInProMaxFrmt() throws RemoteException;
    
    /**
     * The second parameter is a float, so a double expression must be cast or written with an f
     * suffix, since Java will not narrow it implicitly.
     */
    public void setSmartPanLayerTargets(int scoreDecrementFactor, float maxNothingBetterThan1_8) throws RemoteException;
    
    public int[] getFirstAndLastCalcIndex() throws RemoteException;
    
    /**
     * Returns raw bytes rather than a short[], so the caller must know the layout needed to turn
     * them back into pixels.
     */
    public byte[] getRawFrameFast(int zeroIsDarkAndMaxIsLast) throws RemoteException;
    
    /**
     * 
     * @return {SW SCAN, SW NOSCAN, HW NOSCAN}
     * @throws RemoteException
     */
    public int[] getPanDimensions() throws RemoteException;
    
    public int centerBeamFineCalibration(int centererRadiMm, int zSlices) throws RemoteException;
    
    /**
     * Paired by name with setCalcmAResults below; both are separate calls with no shared
     * transaction across the wire.
     */
    public int calcmA(int targetPracticeVarianUses) throws RemoteException;
    
    public void setBeamCheckResults(double sidMm, double tiltRad) throws RemoteException;
    
    public void setCalcmAResults(double resultOfSensorOutputToNormalizedTo_mAs, double outputTreshold) throws RemoteException;
    
    /**
     * Returns an int rather than a boolean, so more outcomes than yes and no can be reported; no
     * constant here names them.
     */
    public int isFlatFieldFilesForCurrentMode() throws RemoteException;
    
    public int isGeometryFilesForCurrentMode() throws RemoteException;
    
    public int[] getPanDimensions(int layer) throws RemoteException;
    
    /**
     * Both arguments are ints, so the compiler cannot catch a swapped layer and subsample value.
     */
    public int[] getPartOfPanImage(int layer, int subsample1248) throws RemoteException;
    
    public int getSmartPanColumns() throws RemoteException;
    
    /**
     * 
     * @return {tilt[rad], distance X[mm], distance Y[mm]}.
     * @throws RemoteException
     */
    public double[] getCenterCode(int snpCalcParamForThisCode) throws RemoteException;
    
    public void setNewArtefactThreshold(boolean _3D_yesno, double levelTo_0_1_0_15) throws RemoteException;
    
    public String getFailString() throws RemoteException;
    
    public boolean isProFaceUsed() throws RemoteException;
    
    public int getProFaceMode() throws RemoteException;
    
    public boolean isProFaceFinished() throws RemoteException;
    
    /**
     * Both parameters are booleans, so their order is unchecked; the boolean result is the only
     * sign of whether the call took effect.
     */
    public boolean profaceLiveDataEnable(boolean enablePrevBinningAndBackLowerLuminances__colorThts, boolean enableDistsOrFlatImg_zero) throws RemoteException;
    
    /**
     * Three arguments of different types, int, int and boolean, so only the two ints can be
     * swapped unnoticed.
     */
    public byte[] getProfaceLiveFrame(int frameInPairInd_zeroOrOne_ind0corr, int subpxierloop_zeroTo40, boolean getFinalPreviwInsteadOfLastArr) throws RemoteException;
    
    /**
     * Like the LED calls below, this returns void, so the only failure a caller can see is a
     * RemoteException from the transport.
     */
    public void laserOff() throws RemoteException;
    
    public void laserPulsingOn() throws RemoteException;
    
    public void ledsOn() throws java.rmi.RemoteException;
    
    public void ledsOff() throws java.rmi.RemoteException;
    
    public void ledPulsingOn() throws java.rmi.RemoteException;
    
    public byte[] getProfaceFrame(int ind) throws RemoteException;

    /**
     * These ProFace getters all key their results by the same pulseId string; nothing in the types
     * ties the id to a particular earlier call.
     */
    public byte[] getProfaceSurface(String pulseId) throws RemoteException;
    
    public byte[] getProFaceTexture(String pulseId) throws RemoteException;
    
    public byte[] getProFaceModel(String pulseId) throws RemoteException;
    
    /**
     * The String[] argument is serialized with the call, so the remote side works on a copy.
     */
    public byte[] getProFaceThumbnail(String pulseId, String[] patientIdAndName_info) throws RemoteException;
    
    public int[] getProFaceIntParams(String pulseId) throws RemoteException;
    
    public double[] getProFaceDoubleParameters(String pulseId) throws RemoteException;
    
    public String[] getProFaceStringParameters(String pulseId) throws RemoteException;
    
    public int getAFStatus() throws RemoteException;
    
    public int getNumberOfTMJSLices() throws RemoteException;
    
    /**
     * Returns an int[][], with each row a separate serialized array.
     */
    public int[][] getSliceStartAndEndColumns() throws RemoteException;
    
    /**
     * 
     * @return  data3D, extras[dimx,dimy,dimz,voxel_x10000,stopped(-1:notSucc,0:not,1:status!=2)]
     * @throws RemoteException
     */
    public short[] getAutolayerDataAsShort() throws RemoteException;
    
    /**
     * 
     * @return {data as chars in int's,width,height} or null if none
     * @throws RemoteException
     */
    public int[] getAutolayerDataAsInt() throws RemoteException;
    
    public void setSmartPanLayerTargets(int smartpanExt_50208_50210_789_774_floorPath_floorThickness, float maxNothingBetterThan1_8, boolean smartPanOrAutolayerOrTmjProFaOrAif) throws RemoteException;
    
    /**
     * Takes nine parameters, eight of them ints in a row, so swapping, for example, startX and
     * startY still compiles; only this declaration defines the order.
     */
    public short[][] getPartOfAnOldReconstruction(int startIndex_and_buffer1stMultiple, int bufferSlice, int previousVoxX10000AndMaxpackets, int getThisMany, int startX, int endX, int startY, int endY, String reconstruction_id) throws RemoteException;
    
    public boolean fastPartialHighResPossible(String replaced_removal_id) throws RemoteException;
    
    /**
     * Returns a boolean, separate from any RemoteException the transport may throw.
     */
    public boolean enableSensorPower(boolean onOrOff) throws RemoteException;
    
    public int[] getROIDetails() throws RemoteException;
    
    public int[] getFastDetails() throws RemoteException;
    
    public int[] getProFacePreviewFrame(int ind) throws RemoteException;
    
    /**
     * 
     * @return sensor1 {lensCorr[w,h],layerCAL[w,h]}+{sensor2...}+{layerWant[w,h]} or null if not applicable.
     * @throws RemoteException
     */
    public int[] getProfaceCalibratedFrameDimensions() throws RemoteException;
    
    public int getBadPixelSearchMethod() throws RemoteException;
    
    public int[] getBadPixelSearchMethodParameters() throws RemoteException;
    
    /**
     * For RMI to return this array, StitchingInfo must be serializable or itself remote; otherwise
     * marshalling fails at run time with an exception rather than at compile time.
     */
    public StitchingInfo[] getStitschings() throws RemoteException;
    
    public boolean isSoftwareVersionsOk() throws RemoteException;
    
    public String softwareVersionError() throws RemoteException;
    
    public int calibrateProFace() throws RemoteException;
    
    /**
     * The two overloads differ in arity, seven versus eight parameters, so a call always resolves
     * to exactly one of them.
     */
    public int saveProFaceOverlayCalibration(String pulseId, double distToZer0_corrSum, double dm_corrZero, double dx, double dy, double angle, double calibAge) throws RemoteException;
    public int saveProFaceOverlayCalibration(String pulseId, int calibCHessIndx, double distToZer0_corrSum, double dm_corrZero, double dx, double dy, double angle, double calibAge) throws RemoteException;
    
    /**
     * Four adjacent ints; the compiler cannot detect a startSlice and endSlice passed in reverse
     * order.
     */
    public int centerBeamFineCalibration(int mode, int zSlices, int startSlice, int endSlice) throws RemoteException;
    
    public int getConfiguredGeometryPhantomVersion(int geometTypeTMJVarianDental) throws RemoteException;
    
    /**
     * 
     * @param mode {var3D=0,tmjADT=1,tmjBIAN=2,tmjCRAN=4,dent3D=5}
     * @throws RemoteException
     */
    public void setGeometryPhantom(int mode, int version) throws RemoteException;
    
    /**
     * The single int is the whole argument; its allowed values are not named by any constant here.
     */
    public void setOutFovModel(int model1to9plus256set) throws RemoteException;
    
    /**
     * Overloads the three-argument form by adding an int and a boolean; the two differ in arity,
     * so calls never resolve ambiguously.
     */
    public int addToArtefactRemovalQueue(String idAndStatus, double avrgdFrmsOR1OR2Norm, boolean jsonRecoParamsOrNoMaps, int norm_prots_oofscaled_oofdamaged, boolean previewsContinuous) throws RemoteException;
    
    public double getProFaceGoodnessValue() throws RemoteException;
    
    public double[] getProFacePixelErrors() throws RemoteException;
    
    /**
     * The array is copied to the remote side on the call, and the getter below returns a fresh
     * copy, so neither side shares the array with the other.
     */
    public void setProFaceExpTimesAndThrs(int[] use24AndBelow52) throws RemoteException;
    public int[] getProFaceExpTimesAndThrs() throws RemoteException;
    
    public int[][] getProFaceLivePreview(int n936x624afterLivePrevInited, boolean inProMaxFrmtInsteadOf3planeJpegs) throws RemoteException;
    
    /**
     * Both arguments are ints, so a swapped id and value still compile.
     */
    public void setOneProFaceCameraParam(int paramId, int paramValue) throws RemoteException;
    
    public void restoreBackProFaceChessBoardCalFiles() throws RemoteException;
    
    public int isProFaceFilesForCurrentMode() throws RemoteException;
    
    public boolean is2DOn3DSensor() throws RemoteException;
    
    /**
     * A 16-bit companion to the byte[] getPreImage form; the two are separate methods with
     * different names, not overloads.
     */
    public short[] getPreImage16bit(int ind) throws RemoteException;
    
    public double getPixelSize() throws RemoteException;
    
    public double getMagnification() throws RemoteException;
    
    /**
     * Mixes int, int, double and String; the two leading ints can be swapped unnoticed.
     */
    public boolean setCalibrationParameter(int mode, int index, double dataAmpX1000, String isotopeInvalidUsesTradov) throws RemoteException;
    
    public int captureMultipurpose(boolean artefact, double mode, int threshold_x10001, boolean nothingBetterThanColLim, double infoToSUB) throws RemoteException;
    
    public int getImpressionProgress() throws RemoteException;
    
    /**
     * Overloaded further down with an extra int; the one-argument form and the two-argument form
     * are separate remote methods.
     */
    public byte[] getStlFile(String id_and_status) throws RemoteException;
    
    public double getImpressionThreshold(String id_and_status) throws RemoteException;
    
    public void releaseVolume(String id_and_status) throws RemoteException;
    
    public void setRomexisXmx(long  mb) throws RemoteException;
    
    public byte[] getStlFile(String id_and_status, int vertexjIzeDifference1_128_corr) throws RemoteException;
    
    /**
     * Takes nine parameters, eight ints and a boolean, so the order of the ints is checked only by
     * position against this declaration.
     */
    public int calibrateProfaceOverlay(int initOrCallib1_0, boolean puckOnMeassureOnly2, int stlCrvdOrSphereCrvdScnd, int youTrnslatn_xy_a, int fminCoefItrtions_height, int translPlusLims_rotat, int volLever10p071_0p151, int calibBox_bundel_0_100_1p2k, int initMthd_moveAxisRotateTime_time) throws RemoteException;
    
    public int[] getSmarterPanDimensions(String id_and_status) throws RemoteException;
    
    /**
     * 
     * @return {time,width,height}
     * @throws RemoteException
     */
    public int[] getSmarterPanDimensions(String pulse, int overlapPx0_2__overlapTeth1_3__related2_4__info0_8_10__tmjTypeOr0p1254forces, int panEndXalsoContainsImgSizeInRequestedLevelAndMathTransform, boolean enableRotatingAtCuda) throws RemoteException;
    
    /**
     * The two ints come first after the string, so y and level can be swapped unnoticed.
     */
    public short[] getSmarterPanImageLayer(String pulse, int y, int level, boolean highHitOrApruxIfTimeCritical) throws RemoteException;
    
    public short[][] getSmartPanStack(String pulse) throws RemoteException;
    
    public int beamcheck(int varianGeometFlag, int extime_per) throws RemoteException;
    
    /**
     * Takes the value as a String, while getRecoParameter below returns an int for the same kind
     * of name, so a value is read back in a different type from the one used to set it.
     */
    public boolean setRecoParameter(String parameter, String paramValue) throws RemoteException;
    
    public int[] getRecoInfo() throws RemoteException;
    
    public int getRecoParameter(String parameter) throws RemoteException;
    
    /**
     * A fourth setSmartPanLayerTargets overload, adding one int at the end; all four differ in
     * arity, so calls resolve to exactly one.
     */
    public void setSmartPanLayerTargets(int smartpanExt_50208_50210_789_774_floorPath_floorThickness, float maxNothingBetterThan1_8, boolean smartPanOrAutolayerOrTmjProFaOrAif, int _1_2or0or1_3) throws RemoteException;
    
    public int getSmartPanMode() throws RemoteException;
    
    public int opticalCameraCalibration(int illumination) throws RemoteException;
    
    public String[] getOpticalCameraHeadCalibrationResults() throws RemoteException;

    public byte[] getOpticalCameraHeadCalibrationFile() throws RemoteException;
    
    public String get3DSensorIP() throws RemoteException;
    
    /**
     * The int[] is serialized with the call, so any change the remote side makes to it never
     * reaches the caller's array.
     */
    public int initializeSensorForJawTracking(int[] throwAwayThenIntArray_xywh_setExposure) throws RemoteException;
    
    /**
     * Returns a byte[][], each row a separate serialized array, so the rows can differ in length.
     */
    public byte[][] getJawTrackingImagePair() throws RemoteException;
    
    public int stopJawTracking() throws RemoteException;
}
