package obrevex;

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

/**
 * Reads key = value lines, either at the top level or under [section] headers, into hashtables.
 * Output is sorted by key, but sections come out in hashtable order.
 */
public class RxIniReader
{

	// Ini settings are stored in a Hashtable
	// filename, saved from constructor
	private String m_FileName;
	// Sections in ini file
	private Hashtable<String, Hashtable<String, String>> m_Sections = new Hashtable<String, Hashtable<String, String>>();
	// Properties that lie outside the sections
	private Hashtable<String, String> m_Props = new Hashtable<String, String>();
	// Regex section pattern match
	private Pattern sectionPat;
	private Matcher match;
	/**
	 * Matches a line that starts with '[' and has at least one character before a ']'. Text after
	 * the ']' is allowed.
	 */
	public static final String SECTION = "^\\[.+\\]";
	
	

	//Constructor
	public RxIniReader(String fileName) throws Throwable
	{
		m_FileName = fileName;
		File file = new File(fileName);
		
		if (!file.exists() || !file.canRead())
		{
			System.err.println("Romexis IniReader: Can't read " + file);
			// Thrown with no message. Read errors after this point are swallowed, which leaves
			// whatever was parsed up to that point.
			throw new Exception();
		}
		else
		{
			try
			{
				//init regex section pattern
				sectionPat = Pattern.compile(SECTION);
				//init file reader
				FileReader filReader = new FileReader(file);
				BufferedReader in = new BufferedReader(filReader);
				//init pointers and set-up line with ini setting
				String str;
				// Properties go to m_Props until the first header is seen. After that they always
				// go to a section.
				String section = "";
				boolean inSection = false;
				Hashtable<String, String> currSec = new Hashtable<String, String>();
				//Read file line by line
				while ((str = in.readLine()) != null)
				{
					// trim whitespaces
					str = str.trim();
					//Regex on section pattern
					match = sectionPat.matcher(str);
					//if section header is found
					if (match.find())
					{
						// change state
                        inSection = true;
                        // put old section if present
                        if (currSec != null && currSec.size() > 0 && m_Sections != null)
                        {
                            // put section in sections Hashtable
                        	m_Sections.put(section, currSec);
                        }
                        // get section name to use as key in Hashtable
                        section = str.substring((match.start() + 1), (match.end() - 1));
                        //create new Hashtable 
                        currSec = new Hashtable<String, String>();
					}
					// if key/value pair found
					if (str.indexOf('=') > 0)
					{
						//Skip comment lines starting with ; # ' or //  (no multiline comments)
						if(str.indexOf(';') == 0|| 
								str.indexOf('#') == 0|| 
								str.indexOf('\'') == 0|| 
								str.indexOf("//") == 0)
						{
							// Comment markers count only at the start of the line after trimming.
							// An inline ';' stays part of the value.
							continue; // comment line
						}
						//get the key and value
						String k =str.substring(0, str.indexOf('='));
						// Splits at the first '=', so values may contain '='.
						String v =str.substring((str.indexOf('=') + 1), str.length());
						// trim whitespace
						k = k.trim();
						v = v.trim();
						if(inSection)
						{
							// put in sec hashtable
							currSec.put(k, v);
						}
						else
						{
							// put in main hashtable
							m_Props.put(k, v);
						}
					}
				}
				//Only if reading is completed--------------------------------------------------------------------//
				// if reading has ended then we have to submit the last section
				if(inSection && currSec.size() > 0)
				{
					// put the current section
					m_Sections.put(section, currSec);
				}
				//  close stream
				filReader.close();
				//------------------------------------------------------------------------------------------------//
			}//try end----------------------------------------------------------------------------------------------------------
			catch (Exception e)
			{
			}
		}
	
	}//constructor end

	//Handy print method by default to stdout 
	public void printToStream(PrintStream ps)
	{
		// seek out sections
		Enumeration<String> sections = m_Sections.keys();
        String section;
        String k;
        String v;
        
        // get all main properties
        Hashtable<String, String> tblMain = m_Props;
        TreeSet<String> sortMain = new TreeSet<String>();
        // sort for more readable view
        sortMain.addAll(tblMain.keySet());
        // loop to print out main properties
        for (Iterator<String> enm = sortMain.iterator(); enm.hasNext(); )
        {
            k = enm.next();
            v = tblMain.get(k);
            ps.println(k + " = " + v);
        }

        //If there were main properties then we need a spacer
        if (tblMain.size() > 0)
        {
            ps.println();
        }
        
        // Now start printing sections
        while (sections.hasMoreElements())
        {
            // get next section from enumeration
            section = sections.nextElement();
            // print out section name
            ps.println("[" + section + "]");
            // get the same section's hashtable of properties
            Hashtable<String, String> tblSection = m_Sections.get(section);
            // get all the hashtable keys
            TreeSet<String> sortSec = new TreeSet<String>();
            // Sorts keys so the file layout stays the same on each save.
            sortSec.addAll(tblSection.keySet());
            // Loop the keys to put out the properties
            for (Iterator<String> enm = sortSec.iterator(); enm.hasNext(); )
            {
                // print key=value pairs of the section
                k = enm.next();
                v = tblSection.get(k);
                ps.println(k + " = " + v);
            }
            // add a spacer between sections
            ps.println();
        }
	}
	//Default to std output
	public void printIni()
	{
		printToStream(System.out);
	}
	
	//Saver
	 public void saveIni(String path)
     {
        // Write errors are swallowed. Saving drops comments and empty sections.
        try
        {
            File iniFile = new File(path);
            FileOutputStream fos = new FileOutputStream(iniFile);
            PrintStream ps = new PrintStream(fos, true);
            printToStream(ps);
            fos.close();
        }
        catch (Exception e)
        {
        }
     }

     public void saveIni()
     {
        saveIni(m_FileName);
     }
     //Set value in Hashtable
	public void setParameter(String section, String key, String value)
	{
		// If no section is set, save prop in main table
        if (section == null)
        {
            // remove old value
            m_Props.remove(key);
            // add prop
            m_Props.put(key, value);
        }
        //If section is present
        else if (m_Sections.get(section) != null)
        {
        	//Link to the right section and remove old values
            Hashtable<String, String> tblSection = m_Sections.get(section);
            tblSection.remove(key);
            tblSection.put(key, value);
        }
        else
        {
            // Section does not exist, create it
        	Hashtable<String, String> tblSection = new Hashtable<String, String>();
            // put key/value pair in Hashtable
        	tblSection.put(key, value);
            // put the Hashtable in the sections Hashtable
            m_Sections.put(section, tblSection);
        }
	}
	
	//Get value from Hashtable
	public String getParameter(String section, String key, String defaultValue)
	{
		//If no section is present then get property from main hashtable
        if (section == null)
        {
        	if(m_Props.get(key) != null)
        	{
        		return m_Props.get(key);
        	}
        }
        else if(m_Sections.get(section) != null)
        {
        	Hashtable<String, String> sect = m_Sections.get(section);
        	if(sect.get(key) != null)
        	{
        		return sect.get(key);
        	}
        }
        //If requested value is not found return defaultvalue
        return defaultValue;
	}

	

}//class end
