package ralradex.iserver;

import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;

import ralradex.tools.RxDateTime;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisVersion;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.TaskResult;

import zendania.iserver.IRomexisProxy;

/**
 * Interface to the server side settings, files and tasks.
 */
public interface IBaseProxy extends IRomexisProxy {
    
    // System files
    public static final String FILENAME_LOGO = "logo.png";
    /**
     * These are file names under the server's system file area, as read with getSysFile and
     * written with saveSysFile.
     */
    public static final String FILENAME_PMLOGO = "pm.png";
    public static final String FILENAME_FOOTER = "footer.png";
    /**
     * The folder constants end with a slash, so a file name can be appended directly. For example,
     * FOLDER_VIEWR + "x.exe" gives "viewer/x.exe". Keep the trailing slash when editing.
     */
    public static final String FOLDER_VIEWR = "viewer/";
    /**
     * These relative folders are nested, for example "geometries/implants/". They are meant as the
     * sDir argument of getSysFile(String, String) or as a prefix for saveSysFile paths.
     */
    public static final String FOLDER_IMPLANT = "geometries/implants/";
    public static final String FOLDER_CDR = "tools/cdrtools/";
    public static final String FOLDER_MANUAL_TOOLS = "tools/manuals/";
    public static final String FOLDER_JRE = "tools/jre/";
    /**
     * This is a bare file name without a folder. Combine it with FOLDER_JRE to address the
     * archive.
     */
    public static final String JRE_ZIP_FILE = "jre.zip";
    
    // paths
    public static final int SERVER_IMAGE_PATH = 1;
    /**
     * These ids are the only pathType values named here for getServerPath and setServerPath. They
     * are plain ints, so any other number compiles and its handling is left to the server.
     */
    public static final int SERVER_CACHE_PATH = 2;
    /**
     * The numbering starts at 1, so 0 is not one of the named path types.
     */
    public static final int SERVER_ERGO_PATH = 3;
    
    /**
     * Selects global settings. 
     * @return All global settings.
     */
    public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;
    
    /**
     * Save global settings to server.
     * @param inserted Inserted global settings
     * @param updated  Updated global settings
     * @return Updated list of global settings from server.
     */
    public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> inserted,
            LinkedList<GlobalSetting> updated) throws RemoteException, Exception;
    
    /**
     * Replaces given old global setting.
     * @param setting Global setting to replace.
     * @return The replaced global setting.
     */
    public GlobalSetting replaceGlobalSettingValue(GlobalSetting setting) throws RemoteException, Exception;

    /**
     * Unlike replaceGlobalSettingValue, this adds a single setting instead of replacing an
     * existing one. It returns the setting as the server holds it afterward.
     */
    public GlobalSetting insertGlobalSettingValue(GlobalSetting setting) throws RemoteException, Exception;
    
    /**
     * Get servers path (image, cache, ergo)
     * @param pathType standard paths SERVER_*
     * @return String path
     * @throws RemoteException
     * @throws Exception
     */
    public String getServerPath(int pathType) throws RemoteException, Exception;

    /**
     * Set server path.
     * @param pathType standard paths SERVER_*
     * @throws RemoteException
     * @throws Exception
     */
    public void setServerPath(int pathType, String path) throws RemoteException, Exception;
    
    /**
     * Selects local settings.
     * @param setting Local settings filter
     * @return All matching local settings.
     */
    public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception;
    
    /**
     * Inserts local setting.
     * @param setting Setting to insert.
     * @return The inserted setting.
     */
    public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception ;

    /**
     * Updates a given local setting.
     * @param oldSetting Old setting to update.
     * @param newSetting New setting.
     * @return Returns the updated settings.
     */
    public LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) throws RemoteException, Exception;

    /**
     * Retrieves the given user manual.
     */
    public Manual getManual(String fileName) throws RemoteException, Exception;

    /**
     * Selects launch targets. 
     * @return All matching launch targets.
     */
    public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception;
    
    /**
     * Inserts launch target
     * @param target LaunchTarget to insert.
     * @return The inserted LaunchTarget.
     */
    public LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception;

    /**
     * Both the old and the new target are passed, as in updateLocalSetting and updateTask. The old
     * one identifies the stored row, and the returned target reflects the server's state after the
     * change.
     */
    public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception;
    
    /**
     * Get's the server's version.
     * @return RomexisVersion
     */
    public RomexisVersion getServerVersion() throws RemoteException, Exception;
    
    /**
     * Get's the server's ClinicCare version.
     * @return ClinicCareVersion
     */
    public ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception;
    
    /**
     * Get's the current server time.
     * @return RxDateTime
     */
    public RxDateTime getServerTime() throws RemoteException, Exception;
    
    /**
     * Checks if the client belongs to the server group.
     * @return boolean
     */
    public boolean isServerWorkstation(String workstationId, String workstationIp) throws RemoteException, Exception;
    
    /**
     * Retrieves the given system file.
     */
    public byte[] getSysFile(String sFileName) throws RemoteException, Exception;
    
    /**
     * Retrieves the given system file from the given directory. 
     */
    public byte[] getSysFile(String sDir, String sFileName) throws RemoteException, Exception;
    
    /**
     * Gets file names of all files in the viewer directory. 
     */
    public LinkedList<String> getViewerFileNames() throws RemoteException, Exception;
    
    /**
     * Gets file names of all files in the Burner directory. 
     */
    public LinkedList<String> getBurnerFileNames() throws RemoteException, Exception;
    
    /**
     * Gets file names of all files in the manuals directory.
     */
    public LinkedList<String> getManualFileNames() throws RemoteException, Exception;
    
    /**
     * Save or alter any system file.
     */
    public void saveSysFile(String sRelativePath, byte[] baData) throws RemoteException, Exception;
    
    /**
     * Get's the task configurations.
     * 
     * @return LinkedList<CTaskConfig>
     * @throws RemoteException
     * @throws Exception
     */
    public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception;
    
    /**
     * This returns results from task runs, separate from the CTaskConfig entries returned by
     * getTasks.
     */
    public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception;

    /**
     * This follows the same old/new pattern as the other update methods. The old config selects
     * which stored task is changed.
     */
    public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception;

    /**
     * This mirrors insertLaunchTarget and insertLocalSetting and returns the inserted config.
     */
    public CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception;
    
    /**
     * Get's all analysis type files.
     *
     */
    public File[] getAnalysisTypes() throws RemoteException, Exception;
    
    /**
     * Returns content of the analysis file of the given name.
     * 
     * @param sName
     * @return
     * @throws RemoteException
     * @throws Exception
     */
    public byte[] getAnalysisTypeFile(String sName) throws RemoteException, Exception;
    
    /**
     * Get's MD5 of the analysis type file of given label, just its checksum.
     * 
     * @param label name of the analysis type
     * @return MD5 of the file
     * @throws RemoteException
     * @throws Exception
     */
    public String getAnalysisTypeFileMD5(String label) throws RemoteException, Exception;

    /**
     * Adds the given file to the repository.
     * 
     * @param sName
     * @param baData
     * @throws RemoteException
     * @throws Exception
     */
    public void saveAnalysisTypeFile(String sName, byte[] baData) throws RemoteException, Exception;
    
    /**
     * Deletes smile design file from repository.
     * @param sName Relative path of the file
     */
    public void deleteSmileDesignFile(String sName) throws RemoteException, Exception;
    
}
