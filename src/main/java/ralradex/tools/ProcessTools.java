/*
 * Queries the operating system about processes. getJvmPid finds the current JVM's process id by
 * reflection into the runtime management bean. The other methods launch an external command (ps,
 * tasklist or a batch file) and read its standard output line by line. Instead of throwing, they
 * catch failures and print a stack trace.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import sun.management.VMManagement;

public class ProcessTools 
{
	/**
	 * Works in three reflective steps: it reads the runtime bean's private field jvm, takes its
	 * VMManagement value, then calls that object's private getProcessId. pid stays 0 if that call
	 * fails.
	 */
	public static int getJvmPid() 
	{
		int pid = 0;

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		
		Field jvm = null;
		
		try 
		{
			jvm = runtime.getClass().getDeclaredField("jvm");
		} 
		catch (SecurityException e) 
		{
		} 
		catch (NoSuchFieldException e) 
		{
		}
		// Declared members found this way may be private, so access checks are switched off before
		// reading or calling them.
		jvm.setAccessible(true);
		VMManagement mgmt = null;
		try 
		{
			mgmt = (VMManagement) jvm.get(runtime);
		} 
		catch (IllegalAccessException e) 
		{
			
		} 
		catch (IllegalArgumentException e) 
		{			
		}
		
		Method pidMethod = null;
		try {
			pidMethod = mgmt.getClass().getDeclaredMethod("getProcessId");
		} 
		catch (SecurityException e) 
		{			
		}
		catch (NoSuchMethodException e) 
		{			
		}
		pidMethod.setAccessible(true);

		try {
			pid = (Integer) pidMethod.invoke(mgmt);
		} 
		catch (InvocationTargetException e) {
		} 
		catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		return pid;
	}
	
	public static void listOSProcesses()
	{
	    try 
	    {
	        Process p = null;

	        // macOS uses ps -e; every other system is treated as Windows and runs tasklist from
	        // windir, as CSV without a header.
	        if(RxTools.isMacOS())
	        {
	        	p = Runtime.getRuntime().exec("ps -e");
	        }
	        else
	        {	        
		        String cmd = System.getenv("windir") + "\\system32\\" + "tasklist.exe /fo csv /nh ";
		        p = Runtime.getRuntime().exec(cmd);	        	
	        }

	        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String line;
	        while ((line = input.readLine()) != null) 
	        {
	        }
	        input.close();
	    } 
	    catch (Exception err) 
	    {
	        err.printStackTrace();
	    }		
	}
	
	/**
	 * With appName java.exe and appPid 1234 the command becomes tasklist.exe /nh /FI "IMAGENAME eq
	 * java.exe" /FI "PID eq 1234", so only a process matching both name and id is listed.
	 */
	public static boolean existsWindowsProcess(String appName, String appPid)
	{
		boolean exists = false;
	    try 
	    {	        	
	        String cmd = System.getenv("windir") + "\\system32\\" + "tasklist.exe ";
	        String options = "/nh ";  // /nh = no header
	        String filter = "/FI \"IMAGENAME eq " + appName + "\"";
	        String idFilter = " /FI \"PID eq " + appPid + "\"";

	        Process p = Runtime.getRuntime().exec(cmd + options + filter + idFilter);
	        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

	        String line;
	        while ((line = input.readLine()) != null) 
	        {
	            System.out.println(line);
	            // One non-empty line containing appName is enough to set exists; every line is
	            // also echoed to standard output.
	            if(line.isEmpty() == false)
	            {
	            	if(line.contains(appName))
	            	{
	            		exists = true;
	            	}
	            }
	        }
	        input.close();
	    } 
	    catch (Exception err) 
	    {
	        err.printStackTrace();
	    }
	    
	    return exists;
	}
	
	
	public static void listBatWindowsTask()
	{
	    ArrayList<String> taskList = new ArrayList<String>();
		
		
	    try 
	    {	        	
	        String commandStr = "C:\\tasklist.bat";
	        
	    	Process p = Runtime.getRuntime().exec(commandStr);

	    	java.io.OutputStream os = p.getOutputStream();
	    	InputStream is = p.getInputStream();
	    	InputStreamReader isr = new InputStreamReader(is);
	    	BufferedReader br = new BufferedReader(isr);
	    
	        // Closing the child's standard input signals that no input will come, so a script
	        // waiting on input does not block.
	        os.close();

	        String message="";
	      
	        while ((message = br.readLine()) != null) 
	        {
	        	// Keeps the text before the first comma of each line; a line without a comma is
	        	// kept whole.
	        	String[] splitFields = message.split(",");
	        	taskList.add(splitFields[0]);
        	}
        
	        // The first two lines are skipped
	        for(int index = 2; index < taskList.size(); index++)
	        {
	        	System.out.println(taskList.get(index));
	        }
	    }
	    catch (IOException e) 
	    {
			e.printStackTrace();
		}	
	}
}
