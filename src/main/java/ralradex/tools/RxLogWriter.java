/*
 * Keeps one shared log file writer for the whole program. The open, write and close methods are
 * synchronized on the class, so threads write one at a time. openLogFile must run first, and it is
 * ignored while a file is open; closeLogFile allows another open. Lines end in \r\n, and output is
 * flushed after each message.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class RxLogWriter 
{
	private static FileWriter m_LogFileWriter 	= null;

	private RxLogWriter()
	{
	}
	
	private static String m_logFilePath;

	public static synchronized void openLogFile(String logFilePath)
	{
		openLogFile(logFilePath, false);
	}

	public static synchronized void openLogFile(String logFilePath, boolean append) 
	{
		if(m_LogFileWriter != null) 
		{
			return;
		}

		m_logFilePath = logFilePath;
		
		File logFile = new File(logFilePath);
		try {
			// With append false an existing file is truncated. On failure the writer stays null,
			// so later messages only reach standard output.
			m_LogFileWriter = new FileWriter(logFile, append);
		} 
		catch (Exception e)
		{
			System.out.println("Failed to open log file" + "\n" + m_logFilePath + "\n" + e);
		}

	}
	
	public static synchronized void writeLogMsg(String message)
	{
		writeLogMsg(message, true);		
	}
	
	public static synchronized void writeLogMsg(String message, boolean withDate) 
  	{
		if(m_LogFileWriter != null) 
		{
			try 
			{
				String dateStr = ""; 
				if(withDate)
				{
					// Two tabs separate the timestamp from the message.
					dateStr = getDateString() + "\t\t";
				}
		        String out = dateStr + message + "\r\n"; 
				m_LogFileWriter.write(out);
				m_LogFileWriter.flush();
			} 
			catch (Exception e) 
			{
				 System.out.println(message +"\nFailed to write to log file"+ "\n" + e); 
			}
		}
		// Echoed to standard output whether or not a file is open or the write succeeded.
		System.out.println(message);
	}
	
	public static synchronized void writeLogMsg(String message, Throwable e)
	{
		// Without an open file nothing is printed at all. Only the exception's toString is logged,
		// not its frames.
		if (m_LogFileWriter != null)
		{
			writeLogMsg(message, true);
			writeLogMsg(e.toString(), false);
		}

	}

	public static synchronized void closeLogFile() 
	{
		if(m_LogFileWriter != null) 
		{
			try 
			{
				m_LogFileWriter.close();
			} 
			catch (Exception e)
			{
				
			} 
			finally 
			{
				// Cleared in finally, so a failed close still allows a new openLogFile.
				m_LogFileWriter = null;
			}
		}
	}
	
	public static synchronized void writeStackTrace(Throwable e)
	{
		if (m_LogFileWriter == null)
		{
			e.printStackTrace();
			return;
		}
		
		// Only the frames are written, not the exception's message.
		StackTraceElement[] stackTrace = e.getStackTrace();
		try
		{
			for (StackTraceElement stackTraceElement : stackTrace)
			{
				m_LogFileWriter.write(stackTraceElement.toString()+ "\r\n");
			}
			m_LogFileWriter.write("\r\n\r\n");
			m_LogFileWriter.flush();
		} catch (Throwable e1)
		{
			System.out.println("Failed to write to log file"+ "\n" + e1); 
		}
		
	}

	public static synchronized void writeAllStackTraces()
	{
		if (m_LogFileWriter == null)
		{
			return;
		}
		
		try
		{
			Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
			
			for(Thread t : allStackTraces.keySet())
			{
				// Each thread gets a header line with its name, id, state and group, followed by
				// its numbered frames.
				m_LogFileWriter.write("Thread " + t.getName() + " " + t.getId() + " " + t.getState() + " " + t.getThreadGroup() + "\r\n");
				StackTraceElement[] stackTraceElements = allStackTraces.get(t);
				
				for (int i=0; i<stackTraceElements.length; i++)
				{
					m_LogFileWriter.write("[" + i + "] " + stackTraceElements[i] + "\r\n");
				}
				m_LogFileWriter.write("\r\n\r\n");
				m_LogFileWriter.flush();
			} 
		}
		catch (Throwable e) {
			System.out.println("Failed to write to log file"+ "\n" + e); 
		}
	}
	
	public static String getLogFilePath() {
		return m_logFilePath;
	}
	/**
	 * Returns the date string for log file format
	 * 
	 * @return the date string for log file format
	 */
	public static String getDateString() {
		RxDateTime rxDateTime = RxTimeTools.getRxDateTime();
		String dateString = RxTimeTools.formatDate(rxDateTime.m_Date);
		String timeString = RxTimeTools.formatTimeWithSecs(rxDateTime.m_Time);
		return dateString + " " + timeString;
	}

	@Override
	protected void finalize()
	{
		closeLogFile();
	}
  }
