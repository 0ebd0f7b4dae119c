/*
 * Integer codes for transfer direction, stored case status (STATUS_*), a wider ISTATUS_* set
 * numbered 20 to 35, and negative upload error codes. Transfer types 1 and 2 reuse numbers from
 * the STATUS set, so a value's meaning depends on which field holds it.
 */
package ralradex.cloud;

public class CloudConstants {
	
	public static final int TRANSFER_TYPE_UPLOAD = 1;
	public static final int TRANSFER_TYPE_DOWNLOAD = 2;
	
	/**
	 * The only negative status; the rest run from 1 to 7, then 10.
	 */
	public static final int STATUS_CASE_CREATED = -1;
	public static final int STATUS_UPLOAD_IN_PROGRESS = 1;
	public static final int STATUS_UPLOAD_OK = 2;
	public static final int STATUS_DOWNLOAD_IN_PROGRESS = 3;
	public static final int STATUS_DOWNLOAD_OK = 4;
	public static final int STATUS_DELETED = 5;
	public static final int STATUS_DELETE_IN_PROGRESS = 6;
	public static final int STATUS_OBSOLETE = 7;
	public static final int STATUS_DOWNLOAD_FAILED = 10;
		
	public static int ISTATUS_UPDATING_STATUS = 20;
	public static final int ISTATUS_CASE_CREATED = 21;
	public static final int ISTATUS_UPLOAD_IN_PROGRESS = 22;
	public static final int ISTATUS_UPLOAD_OK = 23;
	public static final int ISTATUS_UPLOAD_FAILED = 24;
	public static final int ISTATUS_DOWNLOADABLE = 25;
	public static final int ISTATUS_DOWNLOAD_IN_PROGRESS = 26;
	public static final int ISTATUS_DOWNLOAD_FAILED = 27;
	public static final int ISTATUS_DOWNLOADED_BUT_UNKNOWN = 28;
	public static final int ISTATUS_DOWNLOADED_NOT_IMPORTED = 29;
	public static final int ISTATUS_IMPORTING = 30;
	public static final int ISTATUS_DOWNLOADED_AND_IMPORTED = 31;
	public static final int ISTATUS_IMPORTED_BUT_DELETED_IN_CLOUD=32;
	public static final int ISTATUS_FILE_DELETED= 33;
	public static final int ISTATUS_FILE_OBSOLETE=34;
	
	/**
	 * 35 follows FILE_OBSOLETE, so the ISTATUS codes stay contiguous.
	 */
	public static final int ISTATUS_UPLOAD_FAILED_WAITING_RETRY = 35;
	
	/**
	 * Both are below zero and distinct from every status code, including -1.
	 */
	public static final int ERROR_UPLOAD_FILE_MISSING=-11;
	public static final int ERROR_UPLOAD_UNKNOWN_PROBLEM=-12;
}
