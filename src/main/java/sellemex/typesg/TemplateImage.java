/*
 * Holds one image slot of a template as integers only: the same six bookkeeping integers as the
 * other record classes, a template id, and eleven more integers named for type, ordering,
 * orientation, alignment, position, series, mask and a void marker. With every field an int,
 * copying and comparing need no null handling. Each setter writes its field and raises the dirty
 * flag, which isDirty reports and setClean clears. The eighteen fields are numbered by the IDX_
 * constants in declaration order.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Image slot of a template.
 *
 */
public class TemplateImage implements Serializable {

	/*-------------------------------------------------------------------------
	 *      attributes
	 *-----------------------------------------------------------------------*/

	private boolean m_bIsDirty = false;

	/**
	 * Protected, so subclasses and same-package code may write fields directly; those writes do
	 * not set the dirty flag.
	 */
	protected int m_nTemplateImageID;
	protected int m_nHistoryID;
	/**
	 * Status is the only field with a nonzero default, 1.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	protected int m_nTemplateID;
	protected int m_nImageType;
	protected int m_nExposureOrder;
	protected int m_nSendOrder;
	protected int m_nOrientation;
	protected int m_nAlignmentX;
	protected int m_nAlignmentY;
	protected int m_nX;
	protected int m_nY;
	protected int m_nSeriesNumber;
	protected int m_nToothMask;
	/**
	 * An int rather than a boolean, so isEqual and the copy treat any two distinct values, such as
	 * 1 and 2, as different.
	 */
	protected int m_nIsVoid;

	/*-------------------------------------------------------------------------
	 *      constants
	 *-----------------------------------------------------------------------*/

	public final static short IDX_TemplateImageID = 0;
	/**
	 * Index values run 0 to 17 in the order the fields are declared; there is no LEN_ constant and
	 * no String field in this class.
	 */
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2 ;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_TemplateID = 6 ;
	public final static short IDX_ImageType = 7;
	public final static short IDX_ExposureOrder = 8;
	public final static short IDX_SendOrder = 9;
	public final static short IDX_Orientation = 10 ;
	public final static short IDX_AlignmentX = 11;
	public final static short IDX_AlignmentY = 12;
	public final static short IDX_X = 13;
	public final static short IDX_Y = 14;
	public final static short IDX_SeriesNumber = 15 ;
	public final static short IDX_ToothMask = 16 ;
	public final static short IDX_IsVoid = 17 ;

	/**
	 * One past the highest index 17, matching both the eighteen IDX_ constants and the eighteen
	 * data fields.
	 */
	public final static short NUM_FIELDS = 18;

	/**
	 * Default Constructor
	 */
	public TemplateImage() {
	}

	/**
	 * Copy Constructor
	 */
	public TemplateImage(TemplateImage source) {
		// Copies all eighteen data fields as primitives; the dirty flag is not copied, so the copy
		// reports clean. A null source throws NullPointerException here.
		m_nTemplateImageID = source.m_nTemplateImageID;
		m_nHistoryID = source.m_nHistoryID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;

		m_nTemplateID = source.m_nTemplateID;
		m_nImageType = source.m_nImageType;
		m_nExposureOrder = source.m_nExposureOrder;
		m_nSendOrder = source.m_nSendOrder;
		m_nOrientation = source.m_nOrientation;
		m_nAlignmentX = source.m_nAlignmentX;
		m_nAlignmentY = source.m_nAlignmentY;
		m_nX = source.m_nX;
		m_nY = source.m_nY;
		m_nSeriesNumber = source.m_nSeriesNumber;
		m_nToothMask = source.m_nToothMask;
		m_nIsVoid = source.m_nIsVoid;
	}

	/**
	 * Are all fields equal to those of the given object
	 **/
	public boolean isEqual(TemplateImage arg) {
		// Field-by-field int comparison that stops at the first difference; the dirty flag is not
		// compared, and a null arg throws NullPointerException here.
		if (arg.m_nTemplateImageID != m_nTemplateImageID) return false;
		if (arg.m_nHistoryID != m_nHistoryID) return false;
		if (arg.m_nStatus != m_nStatus) return false;
		if (arg.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (arg.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (arg.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (arg.m_nTemplateID != m_nTemplateID) return false;
		if (arg.m_nImageType != m_nImageType) return false;
		if (arg.m_nExposureOrder != m_nExposureOrder) return false;
		if (arg.m_nSendOrder != m_nSendOrder) return false;
		if (arg.m_nOrientation != m_nOrientation) return false;
		if (arg.m_nAlignmentX != m_nAlignmentX) return false;
		if (arg.m_nAlignmentY != m_nAlignmentY) return false;
		if (arg.m_nX != m_nX) return false;
		if (arg.m_nY != m_nY) return false;
		if (arg.m_nSeriesNumber != m_nSeriesNumber) return false;
		if (arg.m_nToothMask != m_nToothMask) return false;
		if (arg.m_nIsVoid != m_nIsVoid) return false;
		// Reached only when all eighteen fields match; for example, an object edited and then set
		// back to its old values still compares equal to its copy, though it reports dirty.
		return true;
	}

	/**
	 * Has any of the fields changed
	 **/
	public boolean isDirty() {
		// Reports whether any setter ran since construction or the last setClean, regardless of
		// whether the value changed.
		return m_bIsDirty;
	}

	/**
	 * Set clean
	 */
	public void setClean() {
		// Clears only the flag; values remain, so a later setter call marks the object dirty
		// again.
		m_bIsDirty = false;
	}

	/**
	 *   get TemplateImageID
	 */
	public int getTemplateImageID() {
		return m_nTemplateImageID;
	}

	/**
	 *   set TemplateImageID
	 */
	public void setTemplateImageID(int nTemplateImageID) {
		m_nTemplateImageID = nTemplateImageID;
		// Every setter marks dirty unconditionally: setTemplateImageID(7) on an object already
		// holding 7 still makes isDirty true.
		m_bIsDirty = true;
	}

	/**
	 *   get HistoryID
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 *   set HistoryID
	 */
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 *   get Status
	 */
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 *   set Status
	 */
	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 *   set UpdatedBy
	 */
	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 *   set UpdatedDate
	 */
	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 *   set UpdatedTime
	 */
	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 *   get TemplateID
	 */
	public int getTemplateID() {
		return m_nTemplateID;
	}

	/**
	 *   set TemplateID
	 */
	public void setTemplateID(int nTemplateID) {
		m_nTemplateID = nTemplateID;
		m_bIsDirty = true;
	}

	/**
	 *   get ImageType
	 */
	public int getImageType() {
		return m_nImageType;
	}

	/**
	 *   set ImageType
	 */
	public void setImageType(int nImageType) {
		m_nImageType = nImageType;
		m_bIsDirty = true;
	}

	/**
	 *   get ExposureOrder
	 */
	public int getExposureOrder() {
		return m_nExposureOrder;
	}

	/**
	 *   set ExposureOrder
	 */
	public void setExposureOrder(int nExposureOrder) {
		m_nExposureOrder = nExposureOrder;
		m_bIsDirty = true;
	}

	/**
	 *   get SendOrder
	 */
	public int getSendOrder() {
		return m_nSendOrder;
	}

	/**
	 *   set SendOrder
	 */
	public void setSendOrder(int nSendOrder) {
		m_nSendOrder = nSendOrder;
		m_bIsDirty = true;
	}

	/**
	 *   get Orientation
	 */
	public int getOrientation() {
		return m_nOrientation;
	}

	/**
	 *   set Orientation
	 */
	public void setOrientation(int nOrientation) {
		m_nOrientation = nOrientation;
		m_bIsDirty = true;
	}

	/**
	 *   get AlignmentX
	 */
	public int getAlignmentX() {
		return m_nAlignmentX;
	}

	/**
	 *   set AlignmentX
	 */
	public void setAlignmentX(int nAlignmentX) {
		m_nAlignmentX = nAlignmentX;
		m_bIsDirty = true;
	}

	/**
	 *   get AlignmentY
	 */
	public int getAlignmentY() {
		return m_nAlignmentY;
	}

	/**
	 *   set AlignmentY
	 */
	public void setAlignmentY(int nAlignmentY) {
		m_nAlignmentY = nAlignmentY;
		m_bIsDirty = true;
	}

	/**
	 *   get X
	 */
	public int getX() {
		return m_nX;
	}

	/**
	 *   set X
	 */
	public void setX(int nX) {
		// X and Y here are ints, unlike the double coordinates in SurfaceParams, so a fractional
		// position cannot be stored.
		m_nX = nX;
		m_bIsDirty = true;
	}

	/**
	 *   get Y
	 */
	public int getY() {
		return m_nY;
	}

	/**
	 *   set Y
	 */
	public void setY(int nY) {
		m_nY = nY;
		m_bIsDirty = true;
	}

	/**
	 *   get SeriesNumber
	 */
	public int getSeriesNumber() {
		return m_nSeriesNumber;
	}

	/**
	 *   set SeriesNumber
	 */
	public void setSeriesNumber(int nSeriesNumber) {
		m_nSeriesNumber = nSeriesNumber;
		m_bIsDirty = true;
	}

	/**
	 *   get ToothMask
	 */
	public int getToothMask() {
		return m_nToothMask;
	}

	/**
	 *   set ToothMask
	 */
	public void setToothMask(int nToothMask) {
		// The mask is stored as given; no bits are checked or combined.
		m_nToothMask = nToothMask;
		m_bIsDirty = true;
	}

	/**
	 *   get IsVoid
	 */
	public int getIsVoid() {
		return m_nIsVoid;
	}

	/**
	 *   set IsVoid
	 */
	public void setIsVoid(int nIsVoid) {
		m_nIsVoid = nIsVoid;
		m_bIsDirty = true;
	}

}
