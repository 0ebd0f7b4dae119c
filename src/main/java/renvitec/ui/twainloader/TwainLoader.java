/*
 * Runs a TWAIN scan helper from the command line and hands its result to other processes through
 * text files in the temp directory. main sends standard output and error to a log file, parses
 * key=value arguments into static fields, then either starts an external scanner program or builds
 * a TwainLoader whose constructor does all the work. That constructor reads the static fields to
 * pick a mode, calls the wrapper to acquire images, pick a source or list source names, and writes
 * the returned text to twainsources.txt or twainfiles.txt.
 */
package renvitec.ui.twainloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import pelvanex.TwainWrapper;

public class TwainLoader
{
	/**
	 * Shared by every instance; only the first constructor call creates and initialises it.
	 */
	public static TwainWrapper m_TwainWrapper = null;

	public static boolean m_WaitForClose = false;

	public static boolean m_PreferMemxfer = false;

	public static int m_nPatID = -1;

	public static boolean m_SelectSource = false;

	public static boolean m_GetSourceNames = false;

	public static boolean m_SetSource = false;

	public static int m_nStudyOrder = 0;

	private static String m_sourceName = "";

	private Process m_TWAINProcess;

	private static boolean m_UseNativeApp = false;

	/**
	 * Builds an instance that does no work, for the path where the external program scans instead.
	 */
	public TwainLoader( boolean unused )
	{
		// only used to overload 0-param ctor
	}

	public TwainLoader()
	{
		// Modes 0 to 3 come from the two transfer flags (neither, wait only, memory only, both); 4
		// picks a source and 5 lists source names. The checks run in order, so with both
		// selectsource and getsourcenames set the mode is 5.
		int mode = 0;
		if ( m_TwainWrapper == null )
		{
			// After a failed init the wrapper stays set, so later constructions check isLoaded
			// instead of calling init again.
			m_TwainWrapper = new TwainWrapper();
			try
			{
				m_TwainWrapper.init();
			}
			catch ( Throwable e )
			{
				e.printStackTrace( System.out );
				return;
			}
		}
		else
		if ( !TwainWrapper.isLoaded() )
			return;

		String retVal = null;
		try
		{
			if ( m_WaitForClose == true && m_PreferMemxfer == false )
			{
				mode = 1;
			}
			if ( m_WaitForClose == false && m_PreferMemxfer == true )
			{
				mode = 2;
			}
			if ( m_WaitForClose == true && m_PreferMemxfer == true )
			{
				mode = 3;
			}

			if ( m_SelectSource == true )
			{
				mode = 4;
			}
			if ( m_GetSourceNames == true )
			{
				mode = 5;
			}
			if ( m_SetSource == true )
			{
				// The source is set before any acquire or listing, so this call already uses it.
				m_TwainWrapper.setSource( m_sourceName );
			}
			if ( mode < 4 )
			{
				// A positive study order scans through acquireStudy with that order; otherwise a
				// plain acquire for the patient runs.
				if ( m_nStudyOrder > 0 )
					retVal = m_TwainWrapper.acquireStudy( mode, m_nPatID, m_nStudyOrder );
				else
					retVal = m_TwainWrapper.acquire( mode, m_nPatID );
			}
			else
			{
				if ( mode == 4 )
				{
					m_TwainWrapper.selectSource();
					return;
				}
				else
				{
					if ( mode == 5 )
						retVal = m_TwainWrapper.getSourceNames();

				}
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace( System.out );
		}

		// A failed or empty call removes the old result file and writes none, and selectSource
		// returns earlier without writing one.
		if ( retVal == null )
		{
			new File( System.getProperty( "java.io.tmpdir" ) + ( mode == 5 ? "twainsources.txt" : "twainfiles.txt" ) ).delete();
			return;
		}
		FileWriter out = null;
		try
		{
			String property = System.getProperty( "java.io.tmpdir" );
			File outFile = null;
			if ( mode == 5 )
			{
				outFile = new File( property + "twainsources.txt" );
			}
			else
			{
				outFile = new File( property + "twainfiles.txt" );
			}
			outFile.delete();

			out = new FileWriter( outFile, false );
			out.write( retVal );
		}
		catch ( Exception exc )
		{
			exc.printStackTrace( System.out );
		}
		finally
		{
			try
			{
				out.close();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Starts the external scanner program on a background thread and returns true at once without
	 * waiting; the thread waits for the process, logs its start and end, and drops any error.
	 */
	public boolean scanWithExec()
	{
		boolean started = true;

		Thread myextractor = new Thread( new Runnable() {

			public void run()
			{
				try
				{
					int property = 0;
					// The same flag-to-mode mapping as in the constructor, passed with the patient
					// ID on the program's command line; patid=7 with both flags set gives "patid=7
					// mode=3".
					if ( TwainLoader.m_WaitForClose == true && TwainLoader.m_PreferMemxfer == false )
					{
						property = 1;
					}
					if ( TwainLoader.m_WaitForClose == false && TwainLoader.m_PreferMemxfer == true )
					{
						property = 2;
					}
					if ( TwainLoader.m_WaitForClose == true && TwainLoader.m_PreferMemxfer == true )
					{
						property = 3;
					}
					String test = "PmTwainApp.exe  patid=" + TwainLoader.m_nPatID + "  mode=" + property;

					m_TWAINProcess = Runtime.getRuntime().exec( test );
					System.out.println( "Native app:starting scanner process" );
					System.out.println( test );
					m_TWAINProcess.waitFor();
					System.out.println( "Native app:scanner process ended" );
				}
				catch ( Throwable e )
				{
				}
			}
		} );

		myextractor.start();
		return started;
	}

	public static void main( String[] args )
	{
		String cmdLine = "";
		boolean unmatchedArgs = false;
		//redirect System.out prints to a file:
		try
		{
			// The log file name is joined with a backslash; if opening it fails, prints keep going
			// to the console.
			final String tmpDirPar = System.getProperty( "java.io.tmpdir" ).toLowerCase();
			final String sysOut = tmpDirPar + "\\Twainloader.system.out.txt";
			final FileOutputStream fos = new FileOutputStream( sysOut );
			PrintStream outPS = new PrintStream( fos );
			System.setOut( outPS );
			System.setErr( outPS );
		}
		catch ( Exception exc )
		{
			System.out.println( "Could not redirect System.out prints to a log file" );
		}
		
		if ( args.length > 0 )
		{
			for ( String s : args )
			{
				boolean matched = false;
				// Each argument is checked against every option by its lower-cased, trimmed
				// prefix, with the value after '='. "true" is compared case-insensitively, patid
				// and studyorder are parsed as integers, and selectsource and getsourcenames
				// switch on even without a value.
				if ( s.toLowerCase().trim().startsWith( "waitforclose" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						if ( sp[1].toLowerCase().equals( "true" ) )
						{
							m_WaitForClose = true;
							cmdLine += "true";
						}
					}
					matched = true;
					cmdLine += " ";
				}

				if ( s.toLowerCase().trim().startsWith( "prefermemxfer" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						if ( sp[1].toLowerCase().equals( "true" ) )
						{
							m_PreferMemxfer = true;
						}
					}
					matched = true;
					cmdLine += " ";
				}

				if ( s.toLowerCase().trim().startsWith( "patid" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						m_nPatID = Integer.parseInt( sp[1] );
					}
					matched = true;
					cmdLine += " ";
				}
				if ( s.toLowerCase().trim().startsWith( "selectsource" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						if ( sp[1].toLowerCase().equals( "true" ) )
							m_SelectSource = true;
					}
					m_SelectSource = true;
					m_UseNativeApp = false;
					matched = true;
					cmdLine += " ";
				}

				if ( s.toLowerCase().trim().startsWith( "studyorder" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						m_nStudyOrder = Integer.parseInt( sp[1] );
					}
					matched = true;
					cmdLine += " ";
				}

				if ( s.toLowerCase().trim().startsWith( "getsourcenames" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						if ( sp[1].toLowerCase().equals( "true" ) )
							m_GetSourceNames = true;
					}
					m_GetSourceNames = true;
					matched = true;
					cmdLine += " ";
				}

				if ( s.toLowerCase().trim().startsWith( "setsource" ) )
				{
					cmdLine += s;
					String[] sp = s.split( "\\=" );
					if ( sp != null && sp.length > 1 )
					{
						m_sourceName = sp[1];
						System.out.println( "***Source name parsed: " + m_sourceName );
						// A source name containing this marker switches to the external scanner
						// program.
						if ( sp[1].contains( "CarestreamHealth" ) )
						{
							m_UseNativeApp = true;
						}
					}
					m_SetSource = true;
					matched = true;
					cmdLine += " ";
				}
				if ( s.toLowerCase().startsWith( "nativeapp" ) )
				{
					cmdLine += s;
					m_UseNativeApp = true;
					matched = true;
					cmdLine += " ";
				}

				// Unmatched arguments are appended with a leading space, since a source name can
				// be split over several arguments: setsource=My followed by Scanner gives "My
				// Scanner".
				if ( matched == false )
				{
					// got an unmatched param, may be part of source name
					unmatchedArgs = true;
					m_sourceName += " " + s; // source name may have more than 1 word
				}

			}
		}
		System.out.println( "CMD line: " + cmdLine );

		// A quote anywhere in the name drops its first and last characters: setsource='My followed
		// by Scanner' builds "'My Scanner'", which becomes "My Scanner".
		int i = m_sourceName.indexOf( '\'' );
		if ( i > -1 )
		{
			int len = m_sourceName.length();
			m_sourceName = m_sourceName.substring( 1, len - 1 );
			unmatchedArgs = true;
		}

		if ( unmatchedArgs )
		{
			System.out.println( "Final source name parsed: " + m_sourceName );
		}

		// The external-program path uses the no-work constructor so only scanWithExec runs;
		// otherwise the plain constructor performs the whole scan or source action.
		if ( m_UseNativeApp )
		{
			System.out.println( "****Special version for CareStream: Using nativeapp PmTwainApp.exe\n" );
			TwainLoader tl = new TwainLoader( true );
			tl.scanWithExec();
			System.out.println( "****Native app ended\n" );
		}
		else
		{
			TwainLoader tl = new TwainLoader();
		}
	}

}
