/*
 * Event telling listeners that something changed in cloud export or case lists, identified by one
 * of the constants below, with an optional numeric or text value.
 */
package sellemex.cloud;

import java.util.EventObject;

public class CloudChangeEvent extends EventObject{

	public static final int EXPORT_PROGRESS = 1;
	public static final int EXPORT_DONE = 2;

	public static final int CLOUD_SENT_LIST_AVAILABLE = 3;
	public static final int CLOUD_RECEIVING_LIST_AVAILABLE = 4;
	public static final int CLOUD_ADDED_CASE_TO_SENT_LIST = 5;
	public static final int PROGRESS_UPDATE = 6;
	public static final int UPDATED_CASE_TO_SENT_LIST = 7;
	public static final int UPDATED_CASE_TO_RECEIVING_LIST = 8;
	
	/**
	 * Each constructor sets at most one payload, so the other keeps its default of 0 or an empty
	 * string.
	 */
	private int m_Id;
	private int intValue = 0;
	private String strValue = "";

	public CloudChangeEvent(Object source, int Id, int val) {
		super(source);
		m_Id = Id;
		intValue = val;
	}

	public CloudChangeEvent(Object source, int Id, String str) {
		super(source);
		m_Id = Id;
		strValue = str;
	}

	public CloudChangeEvent(Object source, int Id) {
		super(source);
		m_Id = Id;
	}
		
	public int getId() {
		return m_Id;
	}
	public int getIntValue() {
		return intValue;
	}
	public String getStringValue() {
		return strValue;
	}
}
