/*
 * Parses an INI-style text file into top-level properties and named sections of key/value pairs.
 * The constructor reads the file once. getParameter and setParameter then work only on the
 * in-memory tables. saveIni rewrites a file from those tables through printToStream, so comments
 * and the original line order are not kept.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxIniReader
{

	private String m_FileName;

	private Matcher 	matcher;
	private Pattern 	sectionPattern;
	/**
	 * Matches from a leading [ to the last ] on the line; lines are trimmed first, so [Main] gives
	 * section Main.
	 */
	public final static String SECTION		= "^\\[.+\\]";

	private Hashtable<String, Hashtable<String, String>>  m_Sections = new Hashtable<String, Hashtable<String, String>>(); // Keys are sections list as hashtable
	private Hashtable<String, String> 				  		 m_Props		= new Hashtable<String, String>();		  // Keys are properties

	/**
	 * Throws a plain Exception if the file is missing or unreadable; a failure while parsing is
	 * caught and keeps whatever was parsed so far.
	 */
	public RxIniReader(String fileName) throws Throwable
	{
		m_FileName = fileName;

		File f = new File( fileName );

		if ((!f.exists()) || (!f.canRead()))
		{
			System.err.println("Romexis IniReader: Can't read " + f);
			throw new Exception();
		}

		try
		{
			sectionPattern = Pattern.compile(SECTION);
			FileReader fr         = new FileReader( f );
			BufferedReader bufread  = new BufferedReader( fr );
			String line 	 	 = "";
			boolean inSection		 = false;
			String sectionName   = "";
			Hashtable<String, String> propList = new Hashtable<String, String>();

			while ((line = bufread.readLine()) !=null)
			{
				line = line.trim();
				matcher	   = sectionPattern.matcher(line);
				if (matcher.find())
				{
					// Got section, put last to list
					inSection = true;
					// The previous section is stored only if it has entries, so an empty section
					// is dropped; a later section with the same name replaces an earlier one.
					if (propList != null && propList.size() > 0 && m_Sections != null)
					{
						m_Sections.put(sectionName, propList);
					}
					// Get new section name and init
					sectionName  	= line.substring(matcher.start()+1, matcher.end()-1) ;
					propList 		= new Hashtable<String, String>();
				}
				// Lines without = after their first character, such as plain comments, are
				// ignored.
				if (line.indexOf('=')>0)
				{
					if (line.indexOf(';') == 0 ||		// Ini comment char
						line.indexOf('#') == 0 ||		// Unix comment char
						line.indexOf((char)39) == 0 ||	// ' comment
						line.indexOf("//") == 0)		// C comment
						continue;
					// Splits at the first =, so a=b=c gives key a and value b=c; a repeated key
					// keeps its last value.
					String key	  = line.substring( 0, line.indexOf( '=' ) );
					String value = line.substring( line.indexOf( '=' )+1, line.length() );
					key			= key.trim();
					value		= value.trim();
					if (inSection)
					{
						propList.put( key, value );
					}
					else
					{
						m_Props.put( key, value );	
					}
				}
			}
			// The last section has no following header to store it, so it is stored here.
			if (inSection && propList.size() > 0)
			{
				m_Sections.put(sectionName, propList);
			}
			fr.close();
		}
		catch (Exception e)
		{
		}
		return;
	}

	public void printToStream(PrintStream pnt)
	{
		// Top-level properties print first, then the sections; keys are sorted through a TreeSet,
		// but sections follow the Hashtable's own iteration order.
		Enumeration<String> e = m_Sections.keys();
		String key;
		String value;
		
		Iterator<String> keys;
		TreeSet<String> keyList = new TreeSet<String>();
		keyList.addAll(m_Props.keySet());
		keys = keyList.iterator();
		while (keys.hasNext())
		{
			key	= keys.next();
			value = m_Props.get(key);
			pnt.println(key + " = " + value);
		}
		if (m_Props.size()>0)
		{
			pnt.println();
		}
				
		while (e.hasMoreElements())
		{
			key			  = e.nextElement();
			pnt.println("[" + key + "]");
			Hashtable<String,String> h = m_Sections.get(key);
			keyList.clear();
			keyList.addAll(h.keySet());
			keys = keyList.iterator();
			while (keys.hasNext())
			{
				key	= keys.next();
				value = h.get(key);
				pnt.println( key + " = " + value );
			}
			pnt.println();
		}
	}
	
	public void printIni()
	{
		printToStream(System.out);
	}

	public void saveIni(String fileName)
	{
		try
		{
			File f = new File( fileName );
			FileOutputStream fr = new FileOutputStream( f );
			printToStream(new PrintStream(fr, true));
			fr.close();
		}
		catch (Exception e)
		{
		}
	}
	public void saveIni()
	{
		saveIni( this.m_FileName );
	}
	
	// Setzt einen Wert in einem Abschnitt
	public void setParameter(String SectionName, String key, String value)
	{
		Hashtable<String, String> parameter;
		
		// A null SectionName addresses top-level properties. A missing section is created with
		// this single entry. Hashtable rejects null keys and values.
		if(SectionName == null)
		{
			m_Props.remove(key);
			m_Props.put(key, value);
		}
		else
		{
			if (m_Sections.get(SectionName) != null)
			{
				parameter = m_Sections.get(SectionName);
				parameter.remove(key);
				parameter.put(key, value);
			}
			else
			{
				parameter = new Hashtable<String, String>();
				parameter.put(key,value);
				m_Sections.put(SectionName, parameter);
			}
		}
	}
	
	// Liest einen Wert aus einem Abschnitt
	public String getParameter(String SectionName, String key, String defaultValue)
	{
		Hashtable<String, String> parameter;
		
		// Returns defaultValue when the section or the key is absent.
		if(SectionName == null)
		{
			if (m_Props.get(key) != null)
			{
				return m_Props.get(key);
			}
		}
		else
		{
			if (m_Sections.get(SectionName) != null)
			{
				parameter = m_Sections.get(SectionName);
				if (parameter.get(key) != null)
				{
					return parameter.get(key);
				}
			}
		}
		return defaultValue;
	}
}
