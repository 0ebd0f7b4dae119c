/*
 * Answers the server-proxy interface without contacting any server, so a viewer can run against
 * local data. Local-setting reads and writes are handed to the ViewerData passed to the
 * constructor, which is the only state the class holds. Liveness and workstation checks always
 * report true. File-name and launch-target queries return fresh empty lists, and getManual returns
 * null. Every other operation prints its name to standard output and throws
 * UnsupportedOperationException, so callers must keep to the supported subset.
 */
package telravex.proxy;

import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisVersion;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.TaskResult;

public class BaseProxyAdapter implements IBaseProxy {

    /**
     * Target of the three local-setting methods; if the constructor receives null, only those
     * methods fail, with a NullPointerException.
     */
    private ViewerData m_ViewerData = null;

    public BaseProxyAdapter(ViewerData viewerData) {
        // The reference is stored as given, not copied, so local settings written here are visible
        // to any other holder of the same ViewerData.
        super();
        m_ViewerData = viewerData;
    }

    @Override
    public boolean isAlive() throws RemoteException {
        // Returns true unconditionally, so a caller polling liveness never sees this adapter as
        // down.
        return true;
    }

    @Override
    public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: selectGlobalSettings");
        // The name is printed before the throw so the console shows which unsupported call was
        // reached; UnsupportedOperationException is unchecked and passes through handlers that
        // catch only RemoteException, though a catch of Exception still takes it.
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> oldGlobalSettingsList, LinkedList<GlobalSetting> newGlobalSettingsList) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: saveGlobalSettings");
        throw new UnsupportedOperationException();
    }

    @Override
    public GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: replaceGlobalSettingValue");
        throw new UnsupportedOperationException();
    }

    @Override
    public GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: insertGlobalSettingValue");
        throw new UnsupportedOperationException();
    }

    @Override
    public String getServerPath(int romexisSystem) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getServerPath");
        throw new UnsupportedOperationException();
    }

    @Override
    public void setServerPath(int romexisSystem, String serverPath) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: setServerPath");
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<LocalSetting> selectLocalSettings(LocalSetting localSetting) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: selectLocalSettings");
        // Results and exceptions from ViewerData pass back unchanged; this log line prints on
        // every call, unlike the one in selectLaunchTargets.
        return m_ViewerData.selectLocalSettings(localSetting);
    }

    @Override
    public LocalSetting insertLocalSetting(LocalSetting localSetting) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: insertLocalSetting");
        return m_ViewerData.insertLocalSetting(localSetting);
    }

    @Override
    public LocalSetting updateLocalSetting(LocalSetting oldLocalSetting, LocalSetting newLocalSetting) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: updateLocalSetting");
        // Both the old and the new value are forwarded, leaving ViewerData to decide how the old
        // one identifies the record to replace.
        return m_ViewerData.updateLocalSetting(oldLocalSetting, newLocalSetting);
    }

    // launch targets
    @Override
    public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget launchTarget) throws RemoteException, Exception {
        // This is the only log line gated by the RxViewer debug flag; every other logging method
        // here prints unconditionally.
        if (RxViewer.isDebug()) {
            System.out.println("---___---BaseProxyAdapter: selectLaunchTargets");
        }
        // A new list on each call, so a caller that adds to it does not affect later results; the
        // filter argument is ignored.
        return new LinkedList<LaunchTarget>();
    }

    @Override
    public LaunchTarget insertLaunchTarget(LaunchTarget launchTarget) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: insertLaunchTarget");
        // Since insert and update both throw, no launch target can be stored, which keeps
        // selectLaunchTargets consistent in always returning none.
        throw new UnsupportedOperationException();
    }

    @Override
    public LaunchTarget updateLaunchTarget(LaunchTarget oldLaunchTarget, LaunchTarget newLaunchTarget) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: updateLaunchTarget");
        throw new UnsupportedOperationException();
    }

    // servertyp und version
    @Override
    public RomexisVersion getServerVersion() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getServerVersion");
        throw new UnsupportedOperationException();
    }

    @Override
    public ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getServerClinicCareVersion");
        throw new UnsupportedOperationException();
    }

    @Override
    public RxDateTime getServerTime() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getServerTime");
        throw new UnsupportedOperationException();
    }

    // workstation check
    @Override
    public boolean isServerWorkstation(String hostName, String userName) throws RemoteException, Exception {
        // Both parameters are ignored, so every host and user pair is treated as the server
        // workstation.
        return true;
    }

    // dateienaustausch mit dem server
    @Override
    public byte[] getSysFile(String fileName) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getSysFile");
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getSysFile(String fileName, String subDir) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getSysFile");
        // Both getSysFile overloads print the same message, so the console cannot tell which one
        // was called or which subdirectory was asked for.
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveSysFile(String fileName, byte[] bytes) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: saveSysFile");
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<String> getViewerFileNames() throws RemoteException, Exception {
        // Returns an empty list silently, without logging, so file-list queries succeed with no
        // entries rather than failing like the file transfer methods.
        return new LinkedList<String>();
    }

    @Override
    public LinkedList<String> getBurnerFileNames() throws RemoteException, Exception {
        return new LinkedList<String>();
    }

    @Override
    public LinkedList<String> getManualFileNames() throws RemoteException, Exception {
        return new LinkedList<String>();
    }

    @Override
    public Manual getManual(String fileName) throws RemoteException, Exception {
        // Returns null rather than an empty Manual, so callers must check for null; since
        // getManualFileNames lists no names, a correct caller has no name to pass here.
        return null;
    }

    //Taskmanager
    @Override
    public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getTasks");
        // All four task-manager operations throw, including the read-only getTasks and
        // getTaskResults, so a task list cannot even be shown empty.
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getTaskResults");
        throw new UnsupportedOperationException();
    }

    @Override
    public CTaskConfig updateTask(CTaskConfig oldCTaskConfig, CTaskConfig newCTaskConfig) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: updateTask");
        throw new UnsupportedOperationException();
    }

    @Override
    public CTaskConfig insertTask(CTaskConfig cTaskConfig) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: insertTask");
        throw new UnsupportedOperationException();
    }

    // analysetypen, dateiorientiert
    @Override
    public File[] getAnalysisTypes() throws RemoteException, Exception {
        // The analysis-type methods cover listing, reading, checksumming and saving files, and
        // every one of them throws here.
        System.out.println("---___---BaseProxyAdapter: getAnalysisTypes");
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getAnalysisTypeFile(String analysisTypeFilePath) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFile");
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAnalysisTypeFileMD5(String analysisTypeFilePath) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFileMD5");
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveAnalysisTypeFile(String analysisTypeFilePath, byte[] analysisTypeFileBytes) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: saveAnalysisTypeFile");
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteSmileDesignFile(String deleteFilePath) throws RemoteException, Exception {
        System.out.println("---___---BaseProxyAdapter: deleteSmileDesignFile");
        // Like the analysis-type file operations, deletion throws after logging; deleteFilePath is
        // never inspected, so nothing is removed.
        throw new UnsupportedOperationException();
    }
}
