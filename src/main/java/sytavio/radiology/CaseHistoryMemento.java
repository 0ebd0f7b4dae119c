/*
 * Holds a few view flags and an array of dimensions as plain mutable state, set and read through
 * paired getters and setters without any checks.
 */
package sytavio.radiology;

import java.awt.Dimension;

public class CaseHistoryMemento 
{
	boolean m_buttonsVisible;
	boolean m_expanded;
	boolean m_tableMode;
	boolean m_inDR;
	Dimension[] m_dimension;
	
	public CaseHistoryMemento()
	{
		// Gives the same start state as the non-table case below.
		this(false);
	}
	
	/**
	 * Defaults are buttons visible, not expanded, not table mode, inDR true and no dimensions;
	 * passing true hides the buttons, turns table mode on and clears inDR.
	 */
	public CaseHistoryMemento(boolean tableMode)
	{
		m_buttonsVisible=true;
		m_expanded=false;
		m_tableMode=false;
		m_dimension=null;
		m_inDR=true;
		
		if(tableMode)
		{
			m_buttonsVisible=false;
			m_expanded=false;
			m_tableMode=true;
			m_inDR=false;
		}
	}

	public void setIsInDR(boolean inDR)
	{
		m_inDR=inDR;
	}
	
	public boolean isInDR()
	{
		return m_inDR;
	}
	
	public boolean getButtonsVisible()
	{
		return m_buttonsVisible;
	}
	
	public void setButtonsVisible(boolean isVisible)
	{
		m_buttonsVisible=isVisible;
	}
	
	public boolean getIsExpanded()
	{
		return m_expanded;
	}
	
	public void setIsExpanded(boolean isExpanded)
	{
		m_expanded=isExpanded;
	}
	
	public boolean getIsTableMode()
	{
		return m_tableMode;
	}
	
	public void setIsTableMode(boolean isTableMode)
	{
		m_tableMode=isTableMode;
	}
	
	public Dimension[] getDimensions()
	{
		return m_dimension;
	}
	
	public void setDimensions(Dimension[] dim)
	{
		m_dimension=dim;
	}
}
