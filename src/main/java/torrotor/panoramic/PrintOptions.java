/*
 * Holds four print flags, set in constructor argument order; all fields stay public and mutable
 * after construction.
 */
package torrotor.panoramic;

public class PrintOptions
{
	public boolean m_ColorOption;	// color or black-white
    public boolean m_HighResolution;
    public boolean m_LargeFonts;	// small or big fonts
    public boolean m_Wysiwyg;
    
	public PrintOptions(boolean aColorOption, boolean aHighResolution, boolean aLargeFonts, boolean aWysiwyg)
	{
		m_ColorOption = aColorOption;
		m_HighResolution = aHighResolution;
		m_LargeFonts = aLargeFonts;
		m_Wysiwyg = aWysiwyg;
	}	
}
