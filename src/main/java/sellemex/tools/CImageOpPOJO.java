package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;

/**
 * Serializable bean describing one image operation: nine int fields plus a list of operation
 * parameters. Fields are plain values with matching getters and setters that store and return them
 * unchanged.
 */
public class CImageOpPOJO implements Serializable{
	/**
	 * All int fields start at 0 until they are set.
	 */
	private int m_OperationID, m_HistoryID, m_ImageID,m_AnnotationNumber,m_Status,m_UpdatedBy,m_UpdatedDate,m_UpdatedTime,m_OperationCode;
	/**
	 * Starts null until setImageOpParams is called, unlike the lists in CImagePOJOLists.
	 */
	private LinkedList<ImageOpParam> m_ImageOpParams;
	
	/**
	 * Returns the stored list itself, so changes to it show up here.
	 */
	public LinkedList<ImageOpParam> getImageOpParams() {
		return m_ImageOpParams;
	}
	public void setImageOpParams(LinkedList<ImageOpParam> m_ImageOpParams) {
		this.m_ImageOpParams = m_ImageOpParams;
	}
	public int getOperationID() {
		return m_OperationID;
	}
	public void setOperationID(int m_OperationID) {
		this.m_OperationID = m_OperationID;
	}
	public int getHistoryID() {
		return m_HistoryID;
	}
	public void setHistoryID(int m_HistoryID) {
		this.m_HistoryID = m_HistoryID;
	}
	public int getImageID() {
		return m_ImageID;
	}
	public void setImageID(int m_ImageID) {
		this.m_ImageID = m_ImageID;
	}
	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}
	public void setAnnotationNumber(int m_AnnotationNumber) {
		this.m_AnnotationNumber = m_AnnotationNumber;
	}
	public int getStatus() {
		return m_Status;
	}
	public void setStatus(int m_Status) {
		this.m_Status = m_Status;
	}
	public int getUpdatedBy() {
		return m_UpdatedBy;
	}
	public void setUpdatedBy(int m_UpdatedBy) {
		this.m_UpdatedBy = m_UpdatedBy;
	}
	public int getUpdatedDate() {
		return m_UpdatedDate;
	}
	public void setUpdatedDate(int m_UpdatedDate) {
		this.m_UpdatedDate = m_UpdatedDate;
	}
	public int getUpdatedTime() {
		return m_UpdatedTime;
	}
	public void setUpdatedTime(int m_UpdatedTime) {
		this.m_UpdatedTime = m_UpdatedTime;
	}
	public int getOperationCode() {
		return m_OperationCode;
	}
	public void setOperationCode(int m_OperationCode) {
		this.m_OperationCode = m_OperationCode;
	}
	
}
