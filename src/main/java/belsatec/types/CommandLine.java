package belsatec.types;

import java.util.LinkedList;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Expands %-placeholders in a configured external command with the current patient's data and
 * output file names.
 */
public class CommandLine
{
	// Options within the the command string which will be replaced with
	// the actual data:
	public static final String OPT_PATIENT_ID				= "%P";
	public static final String OPT_FIRST_NAME				= "%F";
	public static final String OPT_LAST_NAME				= "%L";
	public static final String OPT_DATE_OF_BIRTH			= "%D";
	public static final String OPT_UNFORMATTED_DOB			= "%U";
	public static final String OPT_OUTPUT_FILENAME			= "%O";
	public static final String OPT_PATIENT_OTHER_ID			= "%I";
	public static final String OPT_PATIENT_EXTERNAL_ID		= "%E";

	public static final String OPT_OUTPUT_FILE_LIST			= "%S";		// Output is "file1" "file2" "file3"...
	public static final String OPT_DOLPHIN_FILE_LIST		= "%T";		// Output is /FACESCAN "file1" /UPPER_ARCH "file2" /LOWER_ARCH "file3"..
	
	// Internal:
	private static final char I_PCT						= '%';
	private static final char I_ID						= 'P';
	private static final char I_OTHER_ID				= 'I';
	private static final char I_EXTERNAL_ID				= 'E';
	private static final char I_FIRST_NAME				= 'F';
	private static final char I_LAST_NAME				= 'L';
	private static final char I_DOB						= 'D';
	private static final char I_UNFORMATTED_DOB			= 'U';
	private static final char I_OUTPUT_FILENAME			= 'O';
	private static final char I_OUTPUT_FILE_LIST		= 'S';
	private static final char I_DOLPHIN_FILE_LIST		= 'T';

	private static final String	S_PCT						= "%";

/*****************************************************************************
*	Utility class is not instantiated.
*****************************************************************************/
	private CommandLine()
	{
	}

/*****************************************************************************
*	Format command line.
*	@param src String holding the command string containing the place holders
* 		for data elements.
*	@param person Reference to CPerson object that is used to retrieve the 
*		values for the place holders. 
*	@param outFile String holding the output file name to attach to the specified
*		command string.
*  @return A String that has the command string together with all values for the
*		places holders: ex. "cmd" patient_id "output_file_name"
*****************************************************************************/
	public static String formatCommandLine(String src, CPerson person, String outFile)
	{
		return formatCommandLine(src, person, outFile, null);
	}
	
	public static String formatCommandLine(String src, CPerson person, String outFile, LinkedList<String> fileList)
	{
		// Patient numbering setting
		int patientID = RxSettings.getGN( 52, 0 );
		Person INDIV = person.getPerson();
		char[] chars = src.toCharArray();
		int len = chars.length;
		// 5 times the template length is only a starting capacity; the buffer grows if needed.
		StringBuffer sb = new StringBuffer(5 * len);
		
		for(int idx = 0; idx < len; idx++)
		{
			// A trailing "%" fails this test and is copied as is. An unknown letter after "%"
			// yields null, and the pair is dropped.
			if( (chars[idx] == I_PCT) && (idx < (len -1)) )
			{
				String str = null;
				char nextChar = chars[idx+1];
				if(nextChar == I_ID )
					str = removeQuotes( person.getDispID(patientID) );
				else if(nextChar == I_OTHER_ID )
					str = removeQuotes( person.getPerson().getOtherID() );
				else if(nextChar == I_EXTERNAL_ID )
					str = removeQuotes( person.getPerson().getExternalID() );
				else if(nextChar == I_FIRST_NAME )
					str = removeQuotes( INDIV.getFirstName() );
				else if(nextChar == I_LAST_NAME )
					str = removeQuotes( INDIV.getLastName() );
				else if(nextChar == I_DOB )
					str = removeQuotes( person.getBirthDate() );
				else if(nextChar == I_UNFORMATTED_DOB )
					str = Integer.toString( INDIV.getDateOfBirth() );
				else if(nextChar == I_OUTPUT_FILENAME )
					str = outFile;
				else if( nextChar == I_OUTPUT_FILE_LIST && fileList != null)
				{
					// Create from fileList "file1" "file2" "file3"... list
					String attachment = "";
					for( String file : fileList )
						attachment += "\"" + file + "\" ";
					// Drops the trailing space. Example: files a and b give "a" "b".
					if( attachment.length() > 0 )
						str = attachment.substring( 0, attachment.length() - 1 );
					else
						str = attachment;
				}
				else if( nextChar == I_DOLPHIN_FILE_LIST && fileList != null)
				{
					// Create from fileList /FACESCAN "file1" /UPPER_ARCH "file2" /LOWER_ARCH "file3" list
					String attachment = "";
					String[] dolphinOpts = { "/FACESCAN", "/UPPER_ARCH", "/LOWER_ARCH" };
					int ops = 0;
					for( String file : fileList )
					{
						String fileOpt = dolphinOpts[ops++];
						attachment += fileOpt + " \"" + file + "\" ";
						// At most three files are used; any extra files in the list are ignored.
						if( ops >= dolphinOpts.length )
							break;
					}
					if( attachment.length() > 0 )
						str = attachment.substring( 0, attachment.length() - 1 );
					else
						str = attachment;
				}
				else if(nextChar == I_PCT )
					str = S_PCT;

				if(str != null)
					sb.append(str);

				// Skips the placeholder letter that was just consumed.
				idx++;
			}
			else
			{
				sb.append(chars[idx]);
			}
		}
		return sb.toString();
	}

	private static String removeQuotes(String value)
	{
		return value == null ? null : value.replace("\"", "");
	}
	
	
/*****************************************************************************
*	Format command line and return commandline components as a list. If
*		command line contains e.g. /FACESCAN "dolphin_yyyy.gif" the option
*		and the filename are separate list items.
*		If filename contains spaces use the quotation marks like above.
*
*	@param src String holding the command string containing the place holders
* 		for data elements.
*	@param person Reference to CPerson object that is used to retrieve the 
*		values for the place holders. 
*	@param outFile String holding the output file name to attach to the specified
*		command string.
*
*  @return List of the components of the formatted command line.
*****************************************************************************/	
	public static LinkedList<String> formatCommandLineAsList( 
			String src, CPerson person, String outFile, LinkedList<String> fileList )
	{
		Scanner s = new Scanner( src );
		// Each token is a quoted string, returned with its quotes, or a run of non-whitespace
		// characters.
		Pattern intsOnly = Pattern.compile( "\"([^\"]*)\"|(\\S+)" ); // Quoted strings or runs of non-whitespace characters
		
		String r;
		LinkedList<String> l = new LinkedList<String>();
		int i = 0;
		while((r = s.findInLine(intsOnly)) != null )
		{
			String formatted = formatCommandLine( r, person, outFile, fileList );
			// A token holding a file list placeholder is split again, so each option and each
			// quoted file name becomes its own list item.
			if( r.contains( OPT_OUTPUT_FILE_LIST ) || r.contains( OPT_DOLPHIN_FILE_LIST ) )
			{
				// File lists expand to several components
				Scanner fs = new Scanner( formatted );
				String f;
				while((f = fs.findInLine(intsOnly)) != null )
				{
					l.add(f);
					i++;
				}
			}
			else if( formatted.length() > 0 )
			{
				l.add(formatted);
				i++;
			}
		}
		return l;
		
	}
	
}
