/*
 * Looks up strings by key in the sytavio.auxs.Resources bundle, which is loaded once at class
 * initialization. Int keys become their decimal text, and a null bundle or absent key returns a
 * message instead of throwing.
 */
package sytavio.auxs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources
{
  public Resources()
  {
  }

  public static String getText( int key )
  {
    String	s = Integer.toString( key );
    return getText( s );
  }

  public static String getText( String key )
  {
    if( m_Tips == null )
      return "ResouceBundle failed to load.";
    try
    {
      return m_Tips.getString( key );
    }
    catch( MissingResourceException ex )
    {
      return "Missign text, key='" + key + "'";
    }
  }

  static ResourceBundle	m_Tips = ResourceBundle.getBundle( "sytavio.auxs.Resources" );
}
