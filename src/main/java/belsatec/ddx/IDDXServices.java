/*
 * Contract for the DDX client that DDXServices implements. Request methods return an HTTP status
 * code and browser methods return whether the launch succeeded; the rest manage export settings,
 * change listeners and task progress tracking.
 */
package belsatec.ddx;

import java.util.Map;

import ralradex.tools.ICloudProgressCounter;

public interface IDDXServices 
{
	
  	public int appGetInfo( String _appKey, String _fileName );

  	public int getAccounts( String _fileName );

	public void setUserKeys( String _AppKey, String _PrvKey );
	
	public boolean setCaseNewWB( String _token, Map<String, String> _params );
	
	public boolean openFileWithWB( String _fileName );
	
	public int getCaseTokenTranslate( String _token, String _fileName );
	
	public int getCasesGetPractice( String _status, String _page, String _fileName );
	
	/**
	 * In DDXServices, the first argument here and in the other _hostName methods is a subdomain
	 * that replaces the base host's first three characters, not a full host.
	 */
	public int getCasesGetLab( String _hostName, String _status, String _page, String _fileName );
	
	public int getCasesGet( String _status, String _page, String _fileName );
	
	public int getCaseGet( String _hostName, String _xid, String _practice_pm_id, String _fileName );
	
	public int getFileGet( String _hostName, String _xid, String _practice_pm_id, String _src, 
   							String _fileName, ICloudProgressCounter _ICloudProgressCounter );
	
	public int setCaseFileReplaceExt( String _hostName, String _xid, String _practice_pm_id, String _fileName,
									String _fileNameToReplace, String _method, ICloudProgressCounter _ICloudProgressCounter );
	
	public String getExportFolderName();
	
	public boolean setExportFileName( String _fullPathExportName );
	
	public String getExportFileName();

	public void addDDXChangeListener(DDXChangeListener _l);
	
	public void removeDDXChangeListener(DDXChangeListener _l);
	
	public void setExportStatusFlag( int _nStatus );

	public int getExportStatusFlag();
	
	public void addTask( TaskProgDDX _taskProgDDX );
}
