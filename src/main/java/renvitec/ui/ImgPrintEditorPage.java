/*
 * Serializable description of one print page: its name, an ordered list of image layouts, header
 * and footer flags and heights, page dimensions and margins, orientation, page size, page number
 * and background colour. All fields are public and the accessors simply read or replace them, so
 * code may use either route. getLayout hands out the stored list itself.
 */
package renvitec.ui;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

public class ImgPrintEditorPage implements Serializable {
	/**
	 * Set explicitly, so Java serialization keeps the same identifier when fields are added or
	 * removed.
	 */
	private static final long serialVersionUID = 1L;
	public String m_Name;
	/**
	 * Holds ImgPrintEditorLayout entries in order. It is null until assigned, so callers must set
	 * it before iterating.
	 */
	public LinkedList<ImgPrintEditorLayout> m_Layout;
	public boolean m_ShowHeader;
	public boolean m_ShowFooter;
	public boolean m_DICOMMode;
	/**
	 * Sizes and margins are plain doubles with no checks. Unset ones read as 0.0, and nothing here
	 * ties the margins to the page size.
	 */
	public double m_PageWidth;
    public double m_PageHeight;
	public double m_FooterHeight;
    public double m_HeaderHeight;
    public double m_TopMargin;
    public double m_BottomMargin;
    public double m_LeftMargin;
    public double m_RightMargin;
	/**
	 * Integer settings read as 0 when never set.
	 */
	public int m_Orientation;
    public int m_PageSize;
    public int m_PageNumber;
    /**
     * Null until assigned; Color is serializable, so it is saved with the page.
     */
    public Color m_Background;
    
    public String getName() {
		return m_Name;
	}
	public void setName(String m_Name) {
		this.m_Name = m_Name;
	}
	/**
	 * Returns the stored list, not a copy, so adding or removing entries edits this page directly.
	 */
	public LinkedList<ImgPrintEditorLayout> getLayout() {
		return m_Layout;
	}
	public void setLayout(LinkedList<ImgPrintEditorLayout> m_Layout) {
		this.m_Layout = m_Layout;
	}
	public boolean getShowHeader() {
		return m_ShowHeader;
	}
	public void setShowHeader(boolean m_ShowHeader) {
		this.m_ShowHeader = m_ShowHeader;
	}
	public boolean getShowFooter() {
		return m_ShowFooter;
	}
	public void setShowFooter(boolean m_ShowFooter) {
		this.m_ShowFooter = m_ShowFooter;
	}
	public boolean getDICOMMode() {
		return m_DICOMMode;
	}
	public void setDICOMMode(boolean m_DICOMMode) {
		this.m_DICOMMode = m_DICOMMode;
	}
	public double getPageWidth() {
		return m_PageWidth;
	}
	public void setPageWidth(double m_PageWidth) {
		this.m_PageWidth = m_PageWidth;
	}
	public double getPageHeight() {
		return m_PageHeight;
	}
	public void setPageHeight(double m_PageHeight) {
		this.m_PageHeight = m_PageHeight;
	}
	public double getFooterHeight() {
		return m_FooterHeight;
	}
	public void setFooterHeight(double m_FooterHeight) {
		this.m_FooterHeight = m_FooterHeight;
	}
	public double getHeaderHeight() {
		return m_HeaderHeight;
	}
	public void setHeaderHeight(double m_HeaderHeight) {
		this.m_HeaderHeight = m_HeaderHeight;
	}
	public double getTopMargin() {
		return m_TopMargin;
	}
	public void setTopMargin(double m_TopMargin) {
		this.m_TopMargin = m_TopMargin;
	}
	public double getBottomMargin() {
		return m_BottomMargin;
	}
	public void setBottomMargin(double m_BottomMargin) {
		this.m_BottomMargin = m_BottomMargin;
	}
	public double getLeftMargin() {
		return m_LeftMargin;
	}
	public void setLeftMargin(double m_LeftMargin) {
		this.m_LeftMargin = m_LeftMargin;
	}
	public double getRightMargin() {
		return m_RightMargin;
	}
	public void setRightMargin(double m_RightMargin) {
		this.m_RightMargin = m_RightMargin;
	}
	public int getOrientation() {
		return m_Orientation;
	}
	public void setOrientation(int m_Orientation) {
		this.m_Orientation = m_Orientation;
	}
	public int getPageSize() {
		return m_PageSize;
	}
	public void setPageSize(int m_PageSize)
	{
		this.m_PageSize = m_PageSize;
	}
	public int getPageNumber() {
		return m_PageNumber;
	}
	public void setPageNumber(int m_PageNumber) {
		this.m_PageNumber = m_PageNumber;
	}
	public Color getBackground() {
		return m_Background;
	}
	public void setBackground(Color m_Background) {
		this.m_Background = m_Background;
	}

}
