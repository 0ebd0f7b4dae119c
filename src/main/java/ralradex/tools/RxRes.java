package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class returns a correct <code> ResourceBundle </code> and string
 * from that <code> ResourceBundle </code> for the current Locale.
 *  
 *  
 */
public class RxRes {
	/** default language **/
	public static final String DEFAULT_LANGUAGE = "en";
	/** default country **/
	public static final String DEFAULT_COUNTRY = "US";

	/** current language. **/
	private static String m_strLanguage = DEFAULT_LANGUAGE;
	/** current country **/
	private static String m_strCountry = DEFAULT_COUNTRY;

	/** Used to look for alternate resource path **/
	private static String m_AltPath = null;
	
	/**
	 * used for better error reporting
	 * last bundle (file) used  
	 */
	static String  m_LastBundle = null;
	
	/**
	 * Hidden constructor prevents any instantiation of this class.
	 */
	protected RxRes() {
		/* use static methods */
	}

	/**
	 * Return the current locale.
	 * 
	 * @return the current locale for this GUI to use
	 */
	public static Locale getLocale() {
		return new Locale(m_strLanguage, m_strCountry);
	}

	/**
	 * Return the current language.
	 * 
	 * @return the string that represents the current language the UI uses
	 */
	public static String  getLanguage(){
		return new String(m_strLanguage);
	}
	/**
	 * Tells whether the basic font can be used.
	 * 
	 * @return always false
	 */
	public static boolean canUseBasicFont() {
		return false;
	}
	
	/**
	 * used for finding the resource bundles 
	 * @param path path to resourcefile
	 */
	public static void setAltPath(String path){
		if(path.startsWith("\"")){ //$NON-NLS-1$
			// Strips one leading and one trailing quote, e.g. "\"C:\\res\"" becomes "C:\\res\\".
			path = path.substring(1,path.length());
		}
		if(path.endsWith("\"")){ //$NON-NLS-1$
			path = path.substring(0,path.length() - 1);
		}
		// Ensures a trailing separator so the file name can be appended directly.
		if(!path.endsWith(File.separator)){
			path = path + File.separator;
		}
		m_AltPath = new String(path);
		System.out.println("RxRes:setAltPath:" + path + ":" + File.separator); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Sets the current locale.
	 * 
	 * @param strLanguage
	 *          current language
	 * @param strCountry
	 *          choosen country
	 */
	public static void setLocale(final String strLanguage, final String strCountry) {
		m_strLanguage = strLanguage;
		// With the default language and a blank or null country, the previous country is kept.
		if ((strCountry != null && strCountry.trim().length() >= 1) || !m_strLanguage.equals(DEFAULT_LANGUAGE)) {
			m_strCountry = (strCountry != null) ? strCountry : "";
		}
	}

	/**
	 * Get a resource bundle.
	 * 
	 * @param strFileName
	 *          the filename to choose
	 * @return the resource bundle for the current locale
	 */
	protected static ResourceBundle getResBundle(String strFileName) {		
		m_LastBundle = new String(strFileName);
		Locale  currentLocale; 
		
		// en_US maps to Locale.US explicitly.
		if(m_strLanguage.equals(DEFAULT_LANGUAGE) && m_strCountry.equals(DEFAULT_COUNTRY)) {
			currentLocale = Locale.US;
		} else {
			currentLocale = new Locale(m_strLanguage, m_strCountry);
		}
		if(m_AltPath != null){
			
			// The alternate file is keyed by language only, e.g. "Strings_de.properties"; the
			// country is ignored.
			String filename = m_AltPath + strFileName +  "_" +m_strLanguage + ".properties"; //$NON-NLS-1$ //$NON-NLS-2$
			File file = new File(filename);
			if(file.exists()){
				System.out.println("RxRes:getResBundle:loading resource from file:" + filename); //$NON-NLS-1$
				try {
					// The stream is not closed here.
					return new PropertyResourceBundle(new FileInputStream(file));
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
					return ResourceBundle.getBundle(strFileName, currentLocale);
				}
			} else {
				System.out.println("RxRes:getResBundle:resource file:" + filename + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
				return ResourceBundle.getBundle(strFileName, currentLocale);
			}
		} else {
			//save setting used by JAVA
			Locale oldDefault = Locale.getDefault();
			//set to default to be able to find bundle
			Locale.setDefault(currentLocale);
			try {
				return ResourceBundle.getBundle(strFileName, currentLocale);
			} finally {
				//set back default to avoid side impacts on GUI
				Locale.setDefault(oldDefault);
			}
		}	
	}
	/**
	 * Get a string from the resource bundle.
	 * 
	 * @param bundle
	 *          the bundle (m_bundle-file)
	 * @param strKey
	 *          the strings key specifier
	 * @return the String which was found in the resource bundle
	 */
	protected static String getResString(ResourceBundle bundle, final String strKey) {
		String str = null;
		try {
			str = bundle.getString(strKey).trim();
			if (str.length() < 1) {
				// An empty value counts as missing and triggers the en_US fallback below.
				throw new Exception("Empty String for:" + strKey + ":" + "in:" + m_LastBundle + "_" + bundle.getLocale()); //$NON-NLS-1$  //$NON-NLS-2$
			}
		} catch (Exception ex) {
			//second try read default resource
			System.out.println("RxRes:getResString:" + ex.getLocalizedMessage()); //$NON-NLS-1$
			// Reloads by the base name of the bundle passed in; a bundle read from a file has
			// none, and then m_LastBundle is used.
			String base = bundle.getBaseBundleName();
			ResourceBundle rb = ResourceBundle.getBundle(base != null ? base : m_LastBundle, new Locale(DEFAULT_LANGUAGE, DEFAULT_COUNTRY));
			if (rb != null){
				try {
					str = rb.getString(strKey);
					return str.trim();
				}catch (Exception rb_ex){ // $codepro.audit.disable  emptyCatchClause
				}
			}
			//if not found return the error message
			str = ex.getMessage();
		}
		if (str != null){
			return str.trim();
		}
		else{
			return str;
		}
	}
	/**
	 * Get a string from the resource bundle.
	 * 
	 * @param bundle
	 *          the bundle (m_bundle-file)
	 * @param strKey
	 *          the strings key specifier
	 * @param defaultValue
	 *          the value returned if the bundle or key is missing
	 * @return the String which was found in the resource bundle
	 */
	protected static String getResString(ResourceBundle bundle, final String strKey, final String defaultValue) {
		// A null bundle returns the default untrimmed; found values are trimmed.
		if (bundle == null) {
			return defaultValue;
		}
		String str = null;
		try {
			str = bundle.getString(strKey);
		} catch (Exception ex) {
			//if not found return default value
			str = defaultValue;
		}
		if (str != null){
			return  str.trim();
		}
		else{
			return str;
		}
	}

} /* End of Class RxRes */
