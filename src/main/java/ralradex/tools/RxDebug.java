/*
 * Static debug helpers that write to standard output or to files. print(String), printTrace and
 * the timer methods do nothing unless m_enabled is true. The timers share one start time, so a
 * second timerStart discards the first. The int and short array variants of writeToFile and
 * readFromFile store values as an object stream of ints and read them back into a caller-sized
 * buffer. The byte and line variants use plain files.
 */
package ralradex.tools;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class RxDebug 
{
	private RxDebug()
	{
	}
	
	/**
	 * Starts true; enableDebug sets it to true.
	 */
	private static Boolean m_enabled = true;

	public static void enableDebug()
	{
		m_enabled = true;
	}
	
	public static void print(String msg)
	{
		if(m_enabled == false)
		{
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		
		// Local time with milliseconds, for example 14:03:07:042.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");

		System.out.println("Debug " + sdf.format(cal.getTime()) + " :  " + msg);		
	}

	public static void print(LinkedList<Point> linkedList)
	{
        for (Point temp: linkedList)
        {
            System.out.printf(" (%d, %d)", temp.x, temp.y);
        }        
    	System.out.printf("\n");
	}

	public static void printTrace()
	{
		if(m_enabled == false)
		{
			return;
		}

		try 
		{
			// Throwing and catching a dummy exception captures the current call stack, which is
			// then printed to standard output rather than standard error.
			throw new Exception("DEBUG");
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.out);
		}
	}
	
	
	
	private static long m_startTime = 0;

	public static void timerStart()
	{
		if(m_enabled == false)
		{
			return;
		}

		m_startTime = System.nanoTime();
		
	}
	
	public static void timerPrint(String timerName)
	{
		if(m_enabled == false)
		{
			return;
		}
		// Dividing the nanosecond difference by 1000000 gives whole milliseconds, so 2,999,999 ns
		// prints as 2 ms.
		long elaipsedTime = (System.nanoTime() - m_startTime) / 1000000;

		System.out.println(timerName + ": elapsed " + elaipsedTime + " ms");
	}

	
	public static void timerPrint()
	{
		timerPrint("DebugTimer");
	}

	public static void timerRestart()
	{
		timerRestart("DebugTimer");
	}

	public static void timerRestart(String timerName)
	{
		if(m_enabled == false)
		{
			return;
		}

		// Prints the time since the last start, then restarts the clock, so consecutive calls
		// report each interval separately.
		timerPrint(timerName);
		m_startTime = System.nanoTime();
	}

	public static void dumpArray(int[] buf, String fileName, String arrayName)
	{
		PrintWriter fileStream = null;

		try
        {
			fileStream = new PrintWriter(fileName);
		
			// An empty arrayName omits the BEGIN and END marker lines; each value is followed by a
			// comma.
			if(arrayName.isEmpty() == false)
			{
				fileStream.println("-BEGIN- " + arrayName);
			}

			for (int i = 0; i < buf.length; ++i)
			{
				fileStream.print(buf[i] + ",");
			}

			if(arrayName.isEmpty() == false)
			{
				fileStream.println("-END- " + arrayName);
			}
        }
		catch (IOException e)
		{
        }
		finally
		{

			if(fileStream != null)
			{
				fileStream.close();
			}
		}	
	}
	
	public static void dumpArray(short[] buf, String fileName, String arrayName)
	{
		PrintWriter fileStream = null;
		
		try
        {
			fileStream = new PrintWriter(fileName);
		
			if(arrayName.isEmpty() == false)
			{
				fileStream.println("-BEGIN- " + arrayName);
			}

			for (int i = 0; i < buf.length; ++i)
			{
				fileStream.print(buf[i] + ",");
			}

			if(arrayName.isEmpty() == false)
			{
				fileStream.println("-END- " + arrayName);
			}
        }
		catch (IOException e)
		{
        }
		finally
		{

			if(fileStream != null)
			{
				fileStream.close();
			}
		}

	}

	public static void dumpArray(short[][] buf, String fileName)
	{
		PrintWriter fileStream = null;

		try
        {
			fileStream = new PrintWriter(fileName);
		

			// Writes one output line per row; rows may differ in length.
			for (int i = 0; i < buf.length; ++i)
			{
				short []temp = buf[i];
				for(int j = 0; j < temp.length; j++)
				{
					fileStream.print(temp[j] + ",");
				}
				fileStream.println();
			}
        }
		catch (IOException e)
		{
        }
		finally
		{

			if(fileStream != null)
			{
				fileStream.close();
			}
		}

	}
	

	
	
	
	
	public static void writeToFile(String fileName, int[] buf)
    {
		ObjectOutputStream fileStream = null;

		try
        {
			System.out.println("writeToFile: " + fileName + " buf.length: " + buf.length);
			// The same stream and int format as writeToFile(short[]), so readFromFile(int[]) reads
			// the values back whole.
			fileStream = new ObjectOutputStream(new FileOutputStream(fileName));			

            for (int i = 0; i < buf.length; ++i)
            {
            	fileStream.writeInt(buf[i]);
            }
        } 
		catch (IOException e) 
		{
			e.printStackTrace();
        } 
		try 
		{
			if(fileStream != null)
			{
				fileStream.flush();
				fileStream.close();
			}
		} 
		catch (IOException e) 
		{
		}
    }

	public static void writeToFile(String fileName, byte[] buf)
    {
		FileOutputStream fileStream = null;

		try
        {
			System.out.println("writeToFile: " + fileName + " buf.length: " + buf.length);
			fileStream = new FileOutputStream(fileName);			

			// Raw bytes with no stream header, unlike the int and short variants.
			fileStream.write(buf);
        } 
		catch (IOException e) 
		{
			e.printStackTrace();
        } 
		try 
		{
			if(fileStream != null)
			{
				fileStream.flush();
				fileStream.close();
			}
		} 
		catch (IOException e) 
		{
		}
    }
	
	public static void writeToFile(String fileName, short[] buf)
    {
		ObjectOutputStream fileStream = null;

		try
        {
			System.out.println("writeToFile: " + fileName + " length: " + buf.length);
			fileStream = new ObjectOutputStream(new FileOutputStream(fileName));			

			// Each value is stored as an int
            for (int i = 0; i < buf.length; ++i)
            {
            	// The short widens with its sign, so -2 is written as the int -2 and
            	// readFromFile(short[]) narrows it back to -2.
            	fileStream.writeInt(buf[i]);
            }
        } 
		catch (IOException e) 
		{
			e.printStackTrace();
        } 
		try 
		{
			if(fileStream != null)
			{
				fileStream.flush();
				fileStream.close();
			}
		} 
		catch (IOException e) 
		{
		}
    }	
	

	public static void readFromFile(String fileName, int[] buffer)
    {
		ObjectInputStream fileStream = null;

		try
        {
			// The constructor reads and checks the header that ObjectOutputStream writes, so a
			// file not made that way fails here and is caught below.
			fileStream = new ObjectInputStream (new FileInputStream (fileName));

            // Reads exactly buffer.length ints. A shorter file ends in a caught EOFException,
            // which keeps the entries already read and leaves the rest unchanged.
            for (int i = 0; i < buffer.length; ++i)
            {
            	buffer[i] = fileStream.readInt();
            }
        } 
		catch (Exception e) 
		{
			e.printStackTrace();
        } 
		try 
		{
			if(fileStream != null)
			{
				fileStream.close();
			}
		} 
		catch (IOException e) 
		{
		}
    }
	
	public static void readFromFile(String fileName, short []buffer)
    {
		ObjectInputStream fileStream = null;

		try
        {
			fileStream = new ObjectInputStream (new FileInputStream (fileName));

            for (int i = 0; i < buffer.length; ++i)
            {
            	buffer[i] = (short)fileStream.readInt();
            }
        } 
		catch (Exception e) 
		{
			e.printStackTrace();
        } 
		try 
		{
			if(fileStream != null)
			{
				fileStream.close();
			}
		} 
		catch (IOException e) 
		{
		}		
	}	
	
	
	public static void writeToFile(String fileName, ArrayList<String> lines)
    {
		BufferedWriter outputWriter = null;
		
		try 
        {
			outputWriter = new BufferedWriter(new FileWriter(fileName));
			for (String line : lines) 
			{
				outputWriter.write(line);
			}
			outputWriter.flush();  
			outputWriter.close();  
		}
        catch (IOException e) 
        {
        	e.printStackTrace();
        } 
    }
	
	public static ArrayList<String> readFromFile(String fileName)
	{
		BufferedReader br 		= null;
		ArrayList<String> lines = new ArrayList<String>();
		
		try 
        {
			// A missing file throws FileNotFoundException, which is caught below, so the caller
			// gets an empty list.
			br 	 = new BufferedReader(new FileReader(fileName));
			String line = new String();
			
			while ((line = br.readLine()) != null) 
			{
				lines.add(line);
			}				
			
			br.close();
		}
        catch (IOException e) 
        {
        	e.printStackTrace();
        } 

		return(lines);
	}
}
