/*
 * Opens a web address in an external browser by running a command built from a list of templates.
 * defaultCommands picks the templates from the os.name property; on Mac and other non-Windows,
 * non-SunOS systems it probes with which, so only programs found on the path are listed.
 * displayURL caches the list in m_ExecCommands on first use, percent-encodes the address,
 * substitutes it into each template in turn and runs it. It stops at the first command that exits
 * with 0 or is still running two seconds later. On a Mac with no command it falls back to
 * reflective calls into the platform's Java bridge classes.
 */
package sytavio.ui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Opens a URL in a web browser found on the system.
*/
public class BrowserLauncher {
	// cached for efficiency

	public static String[] m_ExecCommands = null;
    
    /**
     * Manual launch check: opens a fixed page and prints any failure.
     */
    public static void main(String[] args) {
 try{
displayURL("http://www.google.com");
}
 catch (Exception e){
 		e.printStackTrace();
 }
}//main
    
    /**
     * Each template holds {0} where MessageFormat later inserts the encoded address; a null result
     * means no usable command was found.
     */
    public  static String[] defaultCommands()
    {
    	String[] commands = null;
        if (System.getProperty("os.name").startsWith("Windows")) {
            commands = new String[] { "rundll32 url.dll,FileProtocolHandler {0}" };
        }
        else if (System.getProperty("os.name").startsWith("Mac")) {
 Vector execCmds = new Vector();
 try {
    // which exits with 0 only when the program is on the path; a failed or interrupted probe just
    // leaves that command out.
    if (Runtime.getRuntime().exec("which open").waitFor() == 0) {
 execCmds.add("open {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
if (execCmds.size() == 0) {
 commands = null;
}
 else {
 commands = (String[])execCmds.toArray(new String[0]);
 }
 }
 else if (System.getProperty("os.name").startsWith("SunOS")) {
 commands = new String[] { "/usr/dt/bin/sdtwebclient {0}" };
 }
 else {
 Vector execCmds = new Vector();
 try {
    // Where a browser supports it, the -remote openURL form is listed first to reuse a running
    // browser, and the plain form follows if that attempt fails.
    if (Runtime.getRuntime().exec("which firebird").waitFor() == 0) {
 execCmds.add("firebird -remote openURL({0})");
 execCmds.add("firebird {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
try {
    if (Runtime.getRuntime().exec("which mozilla").waitFor() == 0) {
 execCmds.add("mozilla -remote openURL({0})");
 execCmds.add("mozilla {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
try {
    if (Runtime.getRuntime().exec("which opera").waitFor() == 0) {
 execCmds.add("opera -remote openURL({0})");
 execCmds.add("opera {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }

try {
    if (Runtime.getRuntime().exec("which galeon").waitFor() == 0) {
 execCmds.add("galeon {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
try {
    if (Runtime.getRuntime().exec("which konqueror").waitFor() == 0) {
 execCmds.add("konqueror {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
try {
    if (Runtime.getRuntime().exec("which netscape").waitFor() == 0) {
 execCmds.add("netscape -remote openURL({0})");
 execCmds.add("netscape {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }
try {
    // lynx is text-only, so it is listed only when xterm is also present to give it a window.
    if (Runtime.getRuntime().exec("which xterm").waitFor() == 0 &&
Runtime.getRuntime().exec("which lynx").waitFor() == 0) {
 execCmds.add("xterm -e lynx {0}");
 }
 }
catch (IOException e) { ; }
catch (InterruptedException e) { ; }

if (execCmds.size() == 0) {
 commands = null;
}
 else {
 commands = (String[])execCmds.toArray(new String[0]);
 }
 }
    	return commands;
    }//defaultCommands
/**
* Opens the specified web page in a browser
* @param url A web address (URL) of a web page (ex: "http://www.google.com/")
*/
public static void displayURL(String url) throws Exception{
    // Templates are computed once and reused by later calls; assigning m_ExecCommands beforehand
    // replaces the defaults.
    if (m_ExecCommands == null)
    	m_ExecCommands = defaultCommands();
    if (m_ExecCommands == null || m_ExecCommands.length == 0) {
    	if (System.getProperty("os.name").startsWith("Mac")) {
    		boolean loaded = false;
    		try {
 
    			File NSWorkspaceClassFile = new File("/System/Library/Java/com/apple/cocoa/application/NSWorkspace.class");
    			// Loads NSWorkspace through a class loader rooted at /System/Library/Java when the
    			// class file exists there, otherwise from the normal class path.
    			Class NSWorkspaceClass = NSWorkspaceClassFile.exists() ? Class.forName("com.apple.cocoa.application.NSWorkspace", true, new URLClassLoader(new URL[] {new File("/System/Library/Java").toURI().toURL()})) : Class.forName("com.apple.cocoa.application.NSWorkspace");
    			Method sharedWorkspace = NSWorkspaceClass.getMethod("sharedWorkspace", new Class[] { });
    			Object workspace = sharedWorkspace.invoke(null, new Object[] { });
    			Method openURL = NSWorkspaceClass.getMethod("openURL", new Class[] {Class.forName("java.net.URL")});
    			loaded = ((Boolean)openURL.invoke(workspace, new Object[] {new URL(url) })).booleanValue(); // openURL returns true if succesful
    		}
 catch (Exception e) {
    		}
    		// If the first bridge was missing or its openURL returned false, MRJFileUtils.openURL
    		// is tried; a failure there ends the method with an IOException.
    		if (!loaded) 
    		{
 try {
    			Method openURL = Class.forName("com.apple.mrj.MRJFileUtils").getMethod("openURL", new Class[] {Class.forName("java.lang.String")});
    			openURL.invoke(null, new Object[] {url});
    		}
 catch (Exception e) {
    			System.err.println(e.getMessage());
    			throw new IOException("Failed");
    		}
    	}
    }//if(
    else {
 throw new IOException("No Comandss");
 }
 }
 else 
 {
 // validates the address
 new URL(url);
 // percent-encode every character outside the allowed set
 StringBuffer escaped = new StringBuffer(url.length());
 for (int k = 0; k < url.length(); k++) {
  char ch = url.charAt(k);
  // Characters outside this set are encoded so the address survives MessageFormat substitution and
  // the whitespace tokenizing below as one token, e.g. a space becomes %20.
  if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
    || ch == '.' || ch == ':' || ch == '&' || ch == '@' || ch == '/'
    || ch == '?' || ch == '%' || ch == '+' || ch == '=' || ch == '#'
    || ch == '-' || ch == '\\') {
   escaped.append(ch);
  }
  else {
   // Only the low 8 bits are encoded: 'é' (0xE9) becomes %e9, and a tab (0x09) gets a leading zero
   // as %09.
   char low = (char)(ch & 0xff);
   if (low < 0x10) escaped.append("%0" + Integer.toHexString(low));
   else escaped.append("%" + Integer.toHexString(low));
  }
 }
 boolean launched = false;
 Process process = null;
 try {
 for (int i = 0; i < m_ExecCommands.length && !launched; i++) {
  // Execute the command provided to the method
  try {
 String execCmd  = MessageFormat.format(m_ExecCommands[i], (Object[])new String[] { escaped.toString() });
 // split the command string into tokens for exec
 Vector tok = new Vector();
      StringTokenizer st = new StringTokenizer(execCmd);
      while(st.hasMoreTokens()) tok.add(st.nextToken()); 
      // The tokens are passed to exec as separate arguments, so no shell reinterprets the command
      // line.
      String[] execCmds = (String[])tok.toArray(new String[tok.size()]);
      
      
      // local files are opened through a temporary internet shortcut file
      boolean useMyTempFile = false;
      // Only the Windows template starts with these two tokens, so the file and html handling
      // below applies just to it, with execCmds[2] holding the encoded address.
      if ( execCmds[0].equals("rundll32") && execCmds[1].equals("url.dll,FileProtocolHandler"))
      {
      	if (execCmds[2].startsWith("file:/"))
      	{	
      		//fixing down path
      		if ( execCmds[2].charAt(6) != '/'  ) execCmds[2] = "file://" + execCmds[2].substring(6);
      		if ( execCmds[2].charAt(7) != '/'  ) execCmds[2] = "file:///" + execCmds[2].substring(7);
      		useMyTempFile = true;
      	}
      	else {
  	      	//html pages also go through the shortcut file
      		if ( execCmds[2].toLowerCase().endsWith("html") || execCmds[2].toLowerCase().endsWith("htm"))
      			useMyTempFile = true;      		
      	}
      }//if
      if ( useMyTempFile ) {
      	// The .url shortcut file holds the address, its path replaces the address as the handler's
      	// argument, and the file is removed when the JVM exits.
      	File tmp = File.createTempFile("OpenInBrowser",".url");
      	File tmpC = tmp.getCanonicalFile();
      	tmpC.deleteOnExit();
      	PrintWriter out = new PrintWriter(new FileWriter(tmpC));
      	out.println("[InternetShortcut]");
      	out.println("URL=" + execCmds[2]);
      	out.close();
      	//need to update exec command
      	execCmds[2] = tmpC.getCanonicalPath();
      }//if(
      
      
      
      
      process = Runtime.getRuntime().exec(execCmds);
      // Waits two seconds in total so that a quick failure has time to show up as a nonzero exit.
      for (int j = 0; j < 2; j++) {
   try {
   Thread.currentThread().sleep(1000);
   }
   catch (InterruptedException ie) {}; // sleep, don't eat cpu
  }
   // exitValue throws IllegalThreadStateException if the process is still running; a process
   // that is still running counts as launched.
   try {
   // A nonzero exit leaves launched false, so the loop moves on to the next template; an exception
   // for one template is logged and the next is tried.
   if (process.exitValue() == 0) { launched = true; }
   }
   catch (IllegalThreadStateException itse) { launched = true; }
  }
   catch (Exception e2) {
   System.err.println("Attempt to Launch Browser Exception:  "+e2.getMessage());
  }
 }
 // Reached when every template failed.
 if (!launched) 
 throw new Exception("Failed To Launch Any Browser");
 }
 catch (IllegalThreadStateException ie) {
 }
 }
}//displayURL
}
