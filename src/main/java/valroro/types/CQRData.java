package valroro.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a query/retrieve result as a flat entry list plus a map from a String key to lists of
 * study entries; both are kept as passed in, without copying.
 */
public class CQRData implements Serializable {
	
	private ArrayList<CQREntry> m_QREntryList; //List of CQREntry objects
	private HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap; //value = List of CQRStudyEntry objects
	
	public CQRData(ArrayList<CQREntry> qrEntryList, HashMap<String, ArrayList<CQRStudyEntry>> qrStudyEntryMap) {
		
		m_QREntryList = qrEntryList;
		m_QRStudyEntryMap = qrStudyEntryMap;
	}
	
	/**
	 * Returns an ArrayList of CQREntry objects
	 */
	public ArrayList<CQREntry> getQREntryList() {
		
		// Returns the stored list itself, so changes made by the caller are seen by every holder
		// of this object.
		return m_QREntryList;
	}
	
	/**
	 * Returns a HashMap of String and ArrayList&lt;CQRStudyEntry&gt; objects
	 */
	public HashMap<String, ArrayList<CQRStudyEntry>> getQRStudyEntryMap() {
		
		return m_QRStudyEntryMap;
	}
}
