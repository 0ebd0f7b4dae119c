/*
 * Serializable named document made of an ordered list of pages; the public fields and plain
 * accessors share the stored list rather than copying it.
 */
package renvitec.ui;

import java.io.Serializable;
import java.util.LinkedList;

public class ImgPrintEditorDocument implements Serializable {
	private static final long serialVersionUID = 1L;
	public String m_Name;
	public LinkedList<ImgPrintEditorPage> m_Pages;
	
    public String getName() {
		return m_Name;
	}
	public void setName(String m_Name) {
		this.m_Name = m_Name;
	}
	public LinkedList<ImgPrintEditorPage> getPages() {
		return m_Pages;
	}
	public void setPages(LinkedList<ImgPrintEditorPage> m_Pages) {
		this.m_Pages = m_Pages;
	}
}
