/*
 * Holds a help title and its lines, which HelpPopup shows as a heading and body text.
 */
package sytavio.txplan;

public class HelpText
	{
	public String m_Title;
	public String[] m_Help;
	
	public HelpText(String title, String[] help)
		{
		m_Title = title;
		m_Help = help;
		}
	}
