/*
 * Reads an INI-style text file into memory when constructed. Lines before the first bracketed
 * header go into a global property table, and later lines go into a per-section table keyed by the
 * header text. getParameter and setParameter read and change these tables, and getParameter falls
 * back to a caller default. printToStream writes the global properties and then each section;
 * printIni and saveIni send that output to standard output or a file. Comment and blank lines are
 * not kept, so saving rewrites the file without them.
 */
package jallanex.uitools;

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

   private Hashtable<String, Hashtable<String, String>> m_Sections =
        new Hashtable<String, Hashtable<String, String>>();
   private Hashtable<String, String> m_Props =
        new Hashtable<String, String>();

   private Matcher match;
   private Pattern sectionPat;

   /**
    * Applied to a trimmed line, this matches a '[' at the start up to the last ']' on the line, so
    * "[net] x" yields the header "[net]".
    */
   public static final String SECTION ="^\\[.+\\]";

   public RxIniReader(String fileName)
   {
      m_FileName = fileName;
      File file = new File(fileName);
      // A missing or unreadable file leaves both tables empty, but the object stays usable, and
      // saveIni can still create the file.
      if( !file.exists() || !file.canRead() )
     {
        System.err.println("Can't read " + file);

      } else {
	 try {
            sectionPat = Pattern.compile(SECTION);
            String line;

            FileReader fr = new FileReader(file);
            BufferedReader in = new BufferedReader(fr);

            String section = "";
            boolean bSection = false;

            Hashtable<String, String> params = new Hashtable<String, String>();
            while ((line = in.readLine()) != null) {
               line = line.trim();
               match = sectionPat.matcher(line);
               if(match.find()) {
                  bSection = true;

                  // A section's table is stored only when the next header arrives. An empty
                  // section is dropped, and a repeated header replaces the earlier table.
                  if (params != null && params.size() > 0
                        && m_Sections != null) {
                     m_Sections.put(section, params);
                  }

                  // This strips the brackets: for "[net]", start is 0 and end is 5, so
                  // substring(1, 4) gives "net".
                  section = line.substring(match.start()+1, match.end()-1);
                  params = new Hashtable<String, String>();
               }

               // A property line needs an '=' after its first character, so "=x" is ignored. Lines
               // starting with ';', '#', '\'' or "//" are skipped as comments.
               if (line.indexOf('=') > 0
                   && line.indexOf(';') != 0
                   && line.indexOf('#') != 0
                   && line.indexOf('\'') != 0
                   && line.indexOf("//") != 0)
               {
                  // Process the property lines.
                  String paramName = line.substring(0, line.indexOf('='));
                  // The value is everything after the first '=', so "url=a=b" gives the name "url"
                  // and the value "a=b".
                  String paramValue = line.substring(line.indexOf('=') + 1, line.length());
                  paramName = paramName.trim();
                  paramValue = paramValue.trim();
                  if (bSection) {
                     params.put(paramName, paramValue);
                  }
                  else
                  {
                     m_Props.put(paramName, paramValue);
                  }
               }
            }

            // The last section has no following header, so it is stored here.
            if (bSection && params.size() > 0)
                m_Sections.put(section, params);

            fr.close();
         }
         catch (Exception e) {
         }
      }
   }

   public void printToStream(PrintStream out)
   {
      String key, paramValue;
      Hashtable<String, String> params;
      // Property and parameter names are printed sorted through TreeSet, but sections come out in
      // the Hashtable's key order.
      Enumeration eSections = m_Sections.keys();
      TreeSet propSet = new TreeSet();
      propSet.addAll(m_Props.keySet());
      Iterator iterator = propSet.iterator();
      while (iterator.hasNext()) {
          key = (String)iterator.next();
          paramValue = m_Props.get( key );
          out.println(key + " = " + paramValue);
      }
      if (m_Props.size() > 0)
         out.println();

      while (eSections.hasMoreElements()) {
	 key = (String)eSections.nextElement();

	 out.println("[" + key + "]");
	 params = m_Sections.get(key);

         TreeSet paramSet = new TreeSet();
         paramSet.addAll(params.keySet());
         Iterator paramIterator = paramSet.iterator();
         while (paramIterator.hasNext()) {
            key = (String)paramIterator.next();
            paramValue = params.get( key );
	    out.println(key + " = " + paramValue);
         }
	 out.println();
      }
   }

   public void printIni()
   {
     printToStream(System.out);
   }

   public void saveIni( String fileName )
   {
      try
      {
          File out = new File(fileName);
          FileOutputStream ios = new FileOutputStream( out );
          PrintStream ps = new PrintStream(ios, true);
          printToStream( ps );
          ios.close();
      }
      catch( Exception ex )
      {
         System.err.println("Can't write " + fileName + ": " + ex);
      }
	  
   }

   public void saveIni()
   {
     saveIni( m_FileName );
   }
   
   /**
    * A null section targets the global properties. An unknown section is created holding just this
    * parameter.
    */
   public void setParameter(String section, String parameter, String value)
   {
      if (section == null) {
         m_Props.remove(parameter);
	 m_Props.put(parameter, value);
      }
      else if (m_Sections.get(section) != null) {
	 Hashtable params = m_Sections.get(section);
         params.remove(parameter);
	 params.put(parameter, value);
      }
      else {
	 Hashtable param = new Hashtable();
	 param.put(parameter, value);
	 m_Sections.put(section, param);
      }
   }

   /**
    * The default is returned when the section or the parameter is absent.
    */
   public String getParameter(String section, String parameter, String defaultValue)
   {
      String val = null;
      Hashtable params;

      if (section == null)
      {
         if (m_Props.get(parameter) != null) {
	    val = m_Props.get(parameter);
	 }
	 else {
	    val = defaultValue;
	 }
      }
      else if (m_Sections.get(section) != null) {
	 params = m_Sections.get(section);
	 if ((String)params.get(parameter) != null) {
            val = (String)params.get(parameter);
	 }
	 else {
	    val = defaultValue;
	 }
      }
      else {
	 val = defaultValue;
      }
      return val;
   }
}
