/*
 * Picks a locale from static language and country fields and loads resource bundles and strings
 * for it. setLocale and setAltPath change shared static state that getResBundle reads on every
 * call. getResBundle also records the bundle name it was given, and getResString uses that name
 * when it must reload an en_US bundle. With an alternate path set, a matching properties file on
 * disk is read in place of the classpath lookup.
 */
package jallanex.res;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class RxRes 
{
    // Default Locale
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String DEFAULT_COUNTRY  = "US";
    
    // Vars
    private static String m_strLanguage = DEFAULT_LANGUAGE;
    private static String m_strCountry  = DEFAULT_COUNTRY;
    /**
     * Null until setAltPath runs; while null, getResBundle loads only from the classpath.
     */
    private static String m_AltPath;
    
    
    // c-tor
    protected RxRes()
    {
    }

    
    public static Locale getLocale()
    {
        return new Locale(m_strLanguage,m_strCountry);
    }
    
    public static String getLanguage()
    {
        return new String(m_strLanguage);
    }
    
    public static boolean canUseBasicFont()
    {
        boolean canUse = false;
        return (canUse);
    }

    
    // In case when resource files are not located in the application JAR-file
    public static void setAltPath(String path)
    {
        // Removes at most one leading and one trailing quote, then makes sure the path ends in a
        // separator; on Unix the argument "/opt/res" in quotes becomes /opt/res/. A null path
        // throws NullPointerException here.
        if (path.startsWith("\""))
            path = path.substring(1, path.length());
        if (path.endsWith("\""))
            path = path.substring(0, path.length()-1);
        if (!path.endsWith(File.separator))
            path += File.separator;
        
        m_AltPath = new String(path);
        System.out.println("RxRes:setAltPath:" + path + ":" + File.separator);
    }
    
    
    public static void setLocale(String strLanguage, String strCountry)
    {
        m_strLanguage = strLanguage;
        // && binds tighter than ||, so the country is replaced when it is non-blank or when the
        // language is not en; setLocale("en", " ") keeps the previous country, while any other
        // language takes the country as given, even null or blank.
        if (strCountry != null && strCountry.trim().length() >= 1 || !m_strLanguage.equals("en"))
            m_strCountry = strCountry;
    }

	protected static ResourceBundle getResBundle(String strFileName)
	{
        m_LastBundle = new String(strFileName);
        // Get Locale
        Locale currentLocale;
        if (m_strLanguage.equals(DEFAULT_LANGUAGE) && m_strCountry.equals(DEFAULT_COUNTRY))
            currentLocale = Locale.US;
        else
            currentLocale = new java.util.Locale(m_strLanguage, m_strCountry);

        // Load from resoure file if available (outside of the application's JAR-file)
        if (m_AltPath != null)
        {
            // e.g. "<name>_en.properties"
            String filename = m_AltPath + strFileName + "_" + m_strLanguage + ".properties";
            // Only the language goes into the file name: with path /opt/res/, name Texts and
            // language fi the file is /opt/res/Texts_fi.properties, whatever the country is.
            File file = new File(filename);
            if (file.exists())
            {
                System.out.println("RxRes:getResBundle:loading resource from file:" + filename);
                try
                {
                    return new PropertyResourceBundle(new FileInputStream(file));
                }
                catch (IOException ex)
                {
                    ex.printStackTrace(System.out);
                    return ResourceBundle.getBundle(strFileName, currentLocale);
                }
            }
            else
            {
                System.out.println("RxRes:getResBundle:resource file:" + filename + " does not exist");
                return ResourceBundle.getBundle(strFileName, currentLocale);
            }
        }
        else
        {
            Locale oldDefault = Locale.getDefault();
            // Setting the default locale for the lookup keeps getBundle's default-locale fallback
            // from choosing the machine's locale; the old default is put back right after.
            Locale.setDefault(currentLocale);
            ResourceBundle rb = ResourceBundle.getBundle(strFileName, currentLocale);
            Locale.setDefault(oldDefault);
            return rb;
        }
	}

    // Set by getResBundle and used in getResString
    static String m_LastBundle;

	/**
	 * A missing key or a blank value counts as failure. The key is then looked up in the en_US
	 * bundle of the same base name. If that fails too, the first exception's message is returned,
	 * such as the text built for a blank value.
	 */
	protected static String getResString(ResourceBundle bundle, String strKey)
	{
        String str = null;
		try
        {
			str = bundle.getString(strKey);
            if (str.trim().length() < 1)
                throw new Exception("Empty String for:"+strKey+":in:"+m_LastBundle+"_"+bundle.getLocale());
		}
        catch (Exception ex)
        {
			System.out.println("RxRes:getResString:" + ex.getLocalizedMessage());
            
            // If couldn't find a String localized to "default" for this resource bundle
            // use the US counterpart
            java.util.ResourceBundle rb = null;
            // Reloads by the base name of the bundle passed in; a bundle read from a file has
            // none, and then m_LastBundle is used.
            String base = bundle.getBaseBundleName();
            rb = ResourceBundle.getBundle(
                    base != null ? base : m_LastBundle,
                    new Locale(DEFAULT_LANGUAGE, DEFAULT_COUNTRY)
                    );
            if (rb != null)
                try
                {
                    str = rb.getString(strKey);
                    return str.trim();
                }
                catch (Exception exx){}
            
            str = ex.getMessage();
		}
		
        if (str != null)
            return str.trim();
        else
            return str;
        
	}
    
	protected static String getResString(ResourceBundle bundle, String strKey, String defaultValue)
	{
        // A null bundle or a missing key yields defaultValue; unlike the two-argument form, a
        // blank value comes back as an empty string with no en_US retry.
        if (bundle == null) return defaultValue;
		String str = null;
		
		try
		{
			str = bundle.getString(strKey);
		}
        catch (Exception ex)
        {
			str = defaultValue;
		}
        
        if (str != null)
            return str.trim();
        else
            return str;
	}

}
