/*
 * Converts Colors to and from hex RGB text for the XML classes.
 */
package renvitec.smiledesign.xml;

import java.awt.Color;

public class ToolsXML 
{

	public ToolsXML()
	{ 

	}
	
    public static String colorToString(final Color c) 
    {
    	
    	if(c==null) return null;
    	
        // Keeps the low 24 RGB bits: opaque blue, 0xFF0000FF, becomes "FF".
        final Integer rgb = new Integer(c.getRGB() & ((1 << 24) - 1));
        final String hex = Integer.toHexString(rgb.intValue()).toUpperCase();
        // the alpha channel is dropped; leading zeros are not kept
        return hex;
    }
    
    public static Color stringToColor( String s ) 
    {
    	
        // Longer strings lose their first two characters, e.g. "FF00FF00" becomes "00FF00"; a null
        // string throws.
        if(s.length()>6)
        {
        	s = s.substring(2, s.length());
        }
        
        final Integer stc = Integer.parseInt( s, 16);
        return new Color( stc.intValue() );
    }
    
}
