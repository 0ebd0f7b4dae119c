/*
 * Gathers static helpers for platform detection, install and config file lookup, reflective
 * list-to-array conversion, and process-wide handling of uncaught exceptions. The lookups scan
 * java.class.path for known jar names, strip the jar name and step one directory up, and fall back
 * to user.dir when no entry matches or the result does not exist. The uncaught-exception handlers
 * log the failure and can open a modal report dialog. That dialog appends the log file named by
 * m_logFileName and offers mailing or copying the report when the platform Desktop supports mail.
 * The static initializer resolves Desktop by reflection once, and the dialog checks those cached
 * results before using Desktop directly.
 */
package ralradex.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;

import ralradex.types.RomexisVersion;

public final class RxTools
    {
    /**
     * Bare file name of the log. showErrorDialog joins it to FileTools.getTempDir() when it builds
     * the report, so setLogFileName must run before a dialog opens for a new name to be used.
     */
    static private String m_logFileName = "RomexisClient.log";
    

    /**
     * Empty parameter list for reflective lookups of no-argument methods. isDesktopAvailable also
     * passes it as the receiver of the static getDesktop call, where the receiver is ignored.
     */
    private static final Class[] NO_PARAMETERS =
        {};
    /**
     * Parameter list that selects the mail(URI) overload instead of mail().
     */
    private static final Class[] MAIL_PARAMETERS =
        {URI.class};
    private static final Object[] NO_ARGUMENTS =
        {};

    /**
     * Stays null when the Desktop class cannot be loaded; isDesktopAvailable then reports false
     * without touching Desktop.
     */
    private static Class desktopClass;
    /**
     * Null when getDesktop cannot be resolved, even if desktopClass was found.
     */
    private static Method getDesktopMethod;
    private static Method mailMethod, mailURIMethod;

    /**
     * Runs once when the class loads. All three lookups share one try block, so resolution stops
     * at the first missing method and the fields after it stay null. No exception escapes, so
     * class loading never fails here.
     */
    static
        {
        /// lets read Desktop, mail() and mail(URI) into some Method-objects
        try
            {
            desktopClass = Class.forName("java.awt.Desktop");
            getDesktopMethod = desktopClass.getMethod("getDesktop",
                    NO_PARAMETERS);
            mailMethod = desktopClass.getMethod("mail", NO_PARAMETERS);
            mailURIMethod = desktopClass.getMethod("mail", MAIL_PARAMETERS);
            }
        catch (NoSuchMethodException noSuchEx)
            {
            // cant even get getMethod - API-level too low?
            }
        catch (ClassNotFoundException clnfEx)
            {
            // cant even find class java.awt.Desktop - API-level too low?
            }
        }
        

    /**
     * Private constructor; every member is static, so no instances are made.
     */
    private RxTools()
        {
        }
        

    /**
     * Only changes the name that showErrorDialog reads. getLogFilePath does not use it.
     */
    public static void setLogFileName(String logFileName)
        {
        m_logFileName = logFileName;
        }
        

    /**
     * On macOS, returns a fixed logs folder and creates it with mkdirs when it is missing. If
     * creation fails, it prints a notice to stdout and falls back to FileTools.getTempDir(). Every
     * other platform gets the temp directory directly.
     */
    public static String getLogFilePath()
        {
        if( isMacOS() )
            {
            String strFolder = "/Library/Logs/Taltalor/";
            File folder = new File(strFolder);
            boolean dirExists = true;
            // dirExists stays true when the folder already exists, so mkdirs is called only for a
            // missing folder, and its false result triggers the fallback.
            if( !folder.exists() )
                dirExists = folder.mkdirs();
            if( dirExists )
                return strFolder;
            
            System.out
                    .println("Could not create logfile-path: " + strFolder
                            + ". Using temp directory instead.");
            return FileTools.getTempDir();
            }

        return FileTools.getTempDir();
        }
        

    /**
     * Reads the JVM data-model property. Any value containing "64" gives true. A missing property
     * gives false, so an unknown JVM is treated as 32-bit.
     */
    public static boolean is64bitProcess()
        {
        boolean is64Bit = false;

        String prop = System.getProperty("sun.arch.data.model");
        if( prop != null )
            {
            if( prop.contains("64") )
                is64Bit = true;
            }

        return is64Bit;
        }
        

    /**
     * True only when both checks hold, e.g. a 32-bit JVM on 64-bit Windows gives false.
     */
    public static boolean is64bitWindowsProcess()
        {
        return (isWindowsOS() && is64bitProcess());
        }
        

    /**
     * Case-insensitive substring test on os.name, so "Windows 10" lowercases to "windows 10" and
     * matches "win". A missing property gives false.
     */
    public static boolean isWindowsOS()
        {
        boolean isWindows = false;

        String os = System.getProperty("os.name");
        if( os != null )
            {
            if( os.toLowerCase().indexOf("win") >= 0 )
                isWindows = true;
            }

        return isWindows;
        }
        

    /**
     * Same substring test as isWindowsOS with "mac", so "Mac OS X" matches.
     */
    public static boolean isMacOS()
        {
        boolean isMac = false;

        String os = System.getProperty("os.name");
        if( os != null )
            {
            if( os.toLowerCase().indexOf("mac") >= 0 )
                isMac = true;
            }

        return isMac;
        }
        

    /*
     * Try to get client name.
     */

    public static String getClientName()
        {
        // The CLIENTNAME environment variable is preferred when set. An empty value, or "CONSOLE"
        // in any letter case, is treated as absent so that the local host name is used instead.
        String clientName = System.getenv("CLIENTNAME");

        if( clientName != null )
            {
            if( clientName.length() == 0 )
                clientName = null;
            else if( clientName.toUpperCase().equals("CONSOLE") )
                clientName = null;
            }

        // Fallback for an absent or rejected CLIENTNAME. If the local host lookup throws, the
        // error is logged and a padded placeholder text is returned, so the caller gets a string
        // instead of null.
        if( clientName == null )
            {
            // Couldn't get remote name. Try to get local host name.
            InetAddress inetAddress = null;
            try
                {
                inetAddress = InetAddress.getLocalHost();
                clientName = inetAddress.getHostName();
                }
            catch (Exception e)
                {
                RxLogWriter.writeLogMsg("Failed to get InetAddress\n" + e,
                        false);
                clientName = " clientName not available ";
                }
            }

        return clientName;
        }
        

    /**
     * Finds the named public no-argument getter on the class of the first element, calls it on
     * every element and unboxes each Integer result. Example: two elements whose getId returns 3
     * and 7, with "getId", give {3, 7}. The result is null for an empty list, an unknown method
     * name, or any element whose call fails. Failing calls include an element of an unrelated
     * class, a getter returning a non-Integer, and a null result, which throws on unboxing. The
     * list itself must not be null.
     */
    public static int[] arrListToIntArr(ArrayList arrlist, String strGetMethod)
        {
        int size = arrlist.size();
        if( size == 0 )
            return null;

        Object ob = arrlist.get(0);
        Method getMethod = null;
        try
            {
            // Resolved once from the first element, so every later element must be of that class
            // or a subclass for invoke to succeed.
            getMethod = ob.getClass().getMethod(strGetMethod);
            }
        catch (Exception ex)
            {
            return null;
            }

        int[] iarr = new int[size];

        for( int n = 0; n < size; n++ )
            {
            ob = arrlist.get(n);
            try
                {
                // A ClassCastException from a non-Integer result is caught below and turns the
                // whole result into null.
                Integer i = (Integer) getMethod.invoke(ob);
                iarr[n] = i.intValue();
                }
            catch (Exception ex)
                {
                return null;
                }
            }

        return iarr;
        }
        

    /**
     * Works like arrListToIntArr but casts each result to String. A getter that returns null
     * leaves a null entry instead of failing, while a non-String result makes the whole result
     * null.
     */
    public static String[] arrListToStringArr(ArrayList arrlist, String strGetMethod)
        {
        int size = arrlist.size();
        if( size == 0 )
            return null;

        Object ob = arrlist.get(0);
        Method getMethod = null;
        try
            {
            getMethod = ob.getClass().getMethod(strGetMethod);
            }
        catch (Exception ex)
            {
            return null;
            }

        String[] sarr = new String[size];

        for( int n = 0; n < size; n++ )
            {
            ob = arrlist.get(n);
            try
                {
                sarr[n] = (String) getMethod.invoke(ob);
                }
            catch (Exception ex)
                {
                return null;
                }
            }

        return sarr;
        }
        

    /**
     * Same contract as arrListToIntArr for a LinkedList. list.get(n) walks the links on each call,
     * so the loop takes time that grows with the square of the list size.
     */
    public static int[] linkedListToIntArr(LinkedList list, String strGetMethod)
        {
        int size = list.size();
        if( size == 0 )
            return null;

        Object ob = list.get(0);
        Method getMethod = null;
        try
            {
            getMethod = ob.getClass().getMethod(strGetMethod);
            }
        catch (Exception ex)
            {
            return null;
            }

        int[] iarr = new int[size];

        for( int n = 0; n < size; n++ )
            {
            ob = list.get(n);
            try
                {
                Integer i = (Integer) getMethod.invoke(ob);
                iarr[n] = i.intValue();
                }
            catch (Exception ex)
                {
                return null;
                }
            }

        return iarr;
        }
        

    /**
     * Same contract as arrListToStringArr for a LinkedList, with the same indexed-access cost as
     * linkedListToIntArr.
     */
    public static String[] linkedListToStringArr(LinkedList list, String strGetMethod)
        {
        int size = list.size();
        if( size == 0 )
            return null;

        Object ob = list.get(0);
        Method getMethod = null;
        try
            {
            getMethod = ob.getClass().getMethod(strGetMethod);
            }
        catch (Exception ex)
            {
            return null;
            }

        String[] sarr = new String[size];

        for( int n = 0; n < size; n++ )
            {
            ob = list.get(n);
            try
                {
                sarr[n] = (String) getMethod.invoke(ob);
                }
            catch (Exception ex)
                {
                return null;
                }
            }

        return sarr;
        }
        

    /**
     * Returns true when the lengths match and every value of the first array occurs somewhere in
     * the second. Order and repeat counts are not compared: {1,2} and {2,1} give true, {1,1,2} and
     * {1,2,2} also give true, and {1,2} and {1,3} give false. A null argument throws on the length
     * access.
     */
    public static boolean intArraysEqual(int[] iarr1, int[] iarr2)
        {
        boolean bEquals = true;

        // verify size is same
        if( iarr1.length != iarr2.length )
            {
            bEquals = false;
            }
        else
            {
            // then verify content is same
            boolean bFound = false;
            // The outer loop stops at the first value of iarr1 that has no match, since bEquals is
            // then false.
            for( int n1 = 0; bEquals && (n1 < iarr1.length); n1++ )
                {
                bFound = false;
                // The inner loop stops at the first match, so each search costs at most
                // iarr2.length comparisons.
                for( int n2 = 0; !bFound && (n2 < iarr2.length); n2++ )
                    if( iarr1[n1] == iarr2[n2] )
                        bFound = true;
                if( !bFound )
                    bEquals = false;
                }
            }

        return bEquals;
        }
        

    /**
     * Tries four sources in order: the server jar on the class path, the base server jar on the
     * class path, the server jar in user.dir, and the client jar in user.dir. It returns null when
     * none matches. Class-path results end in "../", but user.dir results are returned unchanged
     * with no trailing separator, so callers get two different shapes.
     */
    public static String locateApplicationPath()
        {
        String retPath = null;
        String jarModule = "RomexisServer.jar";

        String classpath = System.getProperty("java.class.path");
        // The class path is split on the platform path separator.
        StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
        boolean bFound = false;
        while( !bFound && tokenizer.hasMoreTokens() )
            {
            String path = tokenizer.nextToken();
            // The entry must end with the jar name and also exist on disk. Example: an existing
            // "/opt/app/jarfiles/" entry for the jar gives "/opt/app/jarfiles/../", which is the
            // parent directory.
            if( path.endsWith(jarModule) )
                {
                File file = new File(path);
                if( file.exists() )
                    {
                    // Remove jar module from file path.
                    path = path.substring(0, path.length() - jarModule.length());
                    // jar module is located in <EXE_ROOT_DIR>\jarfiles. EXE
                    // root dir is in upper level.
                    retPath = path + "../";

                    bFound = true;
                    }
                }
            }

        if( !bFound )
            {
            // We didn't find RomexisServer.jar. Try RomexisServerBase.jar.
            jarModule = "RomexisServerBase.jar";
            // A new tokenizer is needed because the first pass has consumed all tokens of the
            // previous one.
            tokenizer = new StringTokenizer(classpath, File.pathSeparator);
            while( !bFound && tokenizer.hasMoreTokens() )
                {
                String path = tokenizer.nextToken();
                if( path.endsWith(jarModule) )
                    {
                    File file = new File(path);
                    if( file.exists() )
                        {
                        // Remove jar module from file path.
                        path = path.substring(0, path.length() - jarModule.length());
                        // jar module is located in <EXE_ROOT_DIR>\jarfiles.
                        // EXE root dir is in upper level.
                        retPath = path + "../";

                        bFound = true;
                        }
                    }
                }
            }

        // Class-path search failed. The working directory is accepted only when the server jar
        // sits directly in it.
        if( !bFound )
            {
            // Couldn't find any usable jar module. Try to use user-dir.
            // user-dir at run time is located in root dir (= exe root).
            String userDir = System.getProperty("user.dir");
            // verify jar module exist under "user-dir".
            String RomexisServerPath = userDir + "/RomexisServer.jar";
            File file = new File(RomexisServerPath);
            if( (file != null) && file.exists() )
                {
                retPath = userDir;
                bFound = true;
                }
            }

        // Last fallback: the working directory qualifies when the client jar sits in it.
        if( !bFound )
            {
            // Couldn't find any usable jar module. Try to use user-dir.
            // user-dir at run time is located in root dir (= exe root).
            String userDir = System.getProperty("user.dir");
            // verify jar module exist under "user-dir".
            String RomexisServerPath = userDir + "/Romexis.jar";
            File file = new File(RomexisServerPath);
            if( (file != null) && file.exists() )
                {
                retPath = userDir;
                bFound = true;
                }
            }

        return retPath;
        }
        

    /**
     * Resolves relativePath one directory above the first class-path entry that ends with
     * jarModule. Example: "/opt/app/jarfiles/" with the jar and "conf/a.xml" give
     * "/opt/app/jarfiles/../conf/a.xml". If the result does not exist, it tries user.dir + "/../"
     * + relativePath, and it returns null when neither exists.
     */
    public static File locateConfigFile(String relativePath, String jarModule)
        {
        File file = null;

        String classpath = System.getProperty("java.class.path");

        StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
        // The loop ends at the first entry that ends with jarModule, whether or not the file
        // exists, because file becomes non-null. Later matching entries are never tried.
        while( (file == null) && tokenizer.hasMoreTokens() )
            {
            String path = tokenizer.nextToken();
            if( path.endsWith(jarModule) )
                {
                // A bare entry equal to the jar name has no directory to strip, so the path
                // resolves against the parent of the current working directory.
                if( path.equals(jarModule) )
                    {
                    path = "../" + relativePath;
                    }
                else
                    {
                    // Remove jar module from file path.
                    path = path.substring(0, path.length() - jarModule.length());
                    // jar module is located in <EXE_ROOT_DIR>\jarfiles. EXE
                    // root dir is in upper level.
                    path = path + "../" + relativePath;
                    }
                file = new File(path);
                }
            }

        // The existence check is made only here, after the loop, which is why a missing file found
        // by the class-path search falls through to the user.dir attempt.
        if( (file != null) && !file.exists() )
            file = null;

        if( file == null )
            {
            // Couldn't find any usable jar module. Try to use user-dir.
            // user-dir at run time is located in root dir (= exe root).
            String userDir = System.getProperty("user.dir");
            // verify config file exists one level above "user-dir".
            String configFilePath = userDir + "/../" + relativePath;
            file = new File(configFilePath);
            if( (file != null) && !file.exists() )
                {
                file = null;
                }
            }

        return file;
        }
        

    /**
     * Tries the server jar's install location, then the base server jar's, then a fixed absolute
     * directory. It returns the first file that exists, or null.
     */
    public static File findServerFile(String filename)
        {
        File file = null;

        file = locateConfigFile(filename, "RomexisServer.jar");

        if( file == null )
            {
            file = locateConfigFile(filename, "RomexisServerBase.jar");
            }

        if( file == null )
            {
            file = new File("c:/projects/romexis/" + filename);
            if( file != null && !file.exists() )
                {
                file = null;
                }
            }

        return file;
        }
        

    /**
     * Same sequence as findServerFile, using the client and viewer jar names before the fixed
     * absolute directory.
     */
    public static File findClientFile(String filename)
        {
        File file = null;

        file = locateConfigFile(filename, "Romexis.jar");

        if( file == null )
            {
            file = locateConfigFile(filename, "RomexisViewer.jar");
            }

        if( file == null )
            {
            file = new File("c:/projects/romexis/" + filename);
            if( file != null && !file.exists() )
                {
                file = null;
                }
            }

        return file;
        }
        

    /**
     * Installs a Security manager that allows everything, unless one is
     * already installed.
     */
    public static void installSecurityManager()
        {
        // An existing manager is kept, so calling this more than once, or after the host has set
        // its own manager, changes nothing.
        if( System.getSecurityManager() != null )
            return;

        System.setSecurityManager(createSecurityManager());
        }
        

    /**
     * Creates a Security Manager that allows everything.
     * 
     * @return SecurityManager that allows everything.
     */
    private static SecurityManager createSecurityManager()
        {
        // checkPermission and checkDelete have empty bodies, so they never throw. Most other
        // SecurityManager check methods route through checkPermission and so also pass.
        return new SecurityManager()
            {
            public void checkPermission(Permission perm)
                {
                }

            public void checkDelete(String file)
                {
                }
            };
        }
        

    /**
     * Sets default Romexis Policy, This will give all permissions.
     */
    public static void setRxPolicy()
        {
        // Replaces the JVM-wide policy with one that grants AllPermission to every code source.
        // refresh does nothing because the policy keeps no state to reload.
        Policy.setPolicy(new Policy()
            {
            public PermissionCollection getPermissions(CodeSource codesource)
                {
                Permissions perms = new Permissions();
                perms.add(new AllPermission());
                return perms;
                }

            public void refresh()
                {
                }
            });
        }
        

    /**
     * Installs a handler on one thread only. It logs the thread name and exception, writes the
     * stack trace to the log and to stdout, and then optionally opens the report dialog. The
     * dialog is modal and opens on the failing thread, which blocks until the dialog is closed.
     */
    public static void setUncatchedExpHandler(Thread tread, final boolean showDialog)
        {
        tread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
            public void uncaughtException(Thread t, Throwable e)
                {
                String msg = "Uncaught exception in thread: " + t.getName();
                RxLogWriter.writeLogMsg(msg, e);
                RxLogWriter.writeStackTrace(e);
                e.printStackTrace(System.out);
                if( showDialog )
                    RxTools.showErrorDialog(e, msg);
                }
            });
        }
        

    /**
     * Calls getDesktop reflectively and reports true only for a Desktop instance. The empty array
     * passed as receiver is ignored because getDesktop is static. Any exception thrown when the
     * platform has no desktop support is printed and yields false.
     */
    private static boolean isDesktopAvailable()
        {
        boolean available = false;

        if( (desktopClass != null) && (getDesktopMethod != null) )
            {
            try
                {
                Object desktop = getDesktopMethod.invoke(NO_PARAMETERS);

                // instanceof already rules out null, so the null test adds nothing to the outcome.
                if( (desktop != null) && (desktop instanceof Desktop) )
                    {
                    available = true;
                    }

                }
            catch (Exception ex)
                {
                ex.printStackTrace();
                }
            }

        return available;
        }
        

    /**
     * Builds and shows a modal report dialog. The method returns only after the user closes it,
     * because setVisible(true) on a modal dialog blocks.
     */
    private static void showErrorDialog(Throwable e, String msg)
        {
        // Local class so that its listeners can reach the report text area and the dialog's own
        // dispose and setVisible.
        class UnexpectedError extends JDialog
            {
            UnexpectedError()
                {
                // A null owner frame with the modal flag set to true: the dialog is modal and has
                // no parent window.
                super((Frame) null, "Taltalor Romexis", true);

                JPanel p;

                JPanel tp = new JPanel();
                tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));

                // The icon is looked up relative to the package of this local class.
                URL url = getClass().getResource("option_error.png");

                Image image;
                image = Toolkit.getDefaultToolkit().getImage(url);
                ImageIcon icon = new ImageIcon(image);

                p = new JPanel();
                p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                JTextArea error = new JTextArea(10, 40);
                JLabel title, text;
                title = new JLabel("An Unexpected Error Occured");
                title.setIcon(icon);
                Font f = title.getFont();
                float fs = f.getSize();
                // The title is enlarged by half, e.g. a 12-point default becomes 18 points.
                title.setFont(f.deriveFont((float) (fs * 1.5)));
                title.setForeground(new Color(55, 100, 130));
                text = new JLabel(
                        "                   Romexis needs to be closed.  Please save your work and restart Romexis.");
                p.add(title);
                p.add(text);
                p.add(Box.createVerticalStrut(8));
                JPanel scrp = new JPanel();
                scrp.setLayout(new BoxLayout(scrp, BoxLayout.X_AXIS));
                scrp.add(new JScrollPane(error));
                scrp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                p.add(scrp);

                RomexisVersion version = new RomexisVersion();
                // Report header line with the date from RxLogWriter and the version string,
                // followed by the message, the exception text and one line per stack frame.
                String er = new String("Romexis Error Report Generated on "
                        + RxLogWriter.getDateString() + " - "
                        + version.toString() + "\n\n");
                er += msg + "\n";
                er += e.toString() + "\n";
                for( StackTraceElement se : e.getStackTrace() )
                    {
                    er += se.toString() + "\n";
                    }

                er += "\n";

                // Appends the log file from the temp directory plus m_logFileName. This always
                // uses the temp directory, even on macOS, where getLogFilePath names another
                // folder. Any read error is swallowed, so the dialog still opens with the text
                // gathered so far.
                try
                    {
                    String path = FileTools.getTempDir();
                    path += m_logFileName;
                    File log = new File(path);
                    if( log.exists() )
                        {
                        FileReader r = new FileReader(log);
                        BufferedReader br = new BufferedReader(r);
                        String line = null;
                        do
                            {
                            line = br.readLine();
                            if( line != null )
                                {
                                // Lines longer than 128 characters are cut to their first 127. A
                                // line of exactly 128 characters is kept whole.
                                if( line.length() > 128 )
                                    er += line.substring(0, 127) + "\n";
                                else
                                    er += line + "\n";
                                }
                            }
                        while( line != null );
                        // Closed only on the success path. An exception while reading skips both
                        // close calls.
                        br.close();
                        r.close();
                        }
                    }
                catch (Exception z)
                    {
                    }

                error.setText(er);

                // Thin separator above the buttons: a fixed 10x8 label with two one-pixel top
                // borders on a tinted panel.
                JPanel t = new JPanel();
                t.setLayout(new GridLayout());
                JLabel l = new JLabel(" ");
                Dimension d = new Dimension(10, 8);
                l.setSize(d);
                l.setMinimumSize(d);
                l.setMaximumSize(d);
                l.setPreferredSize(d);
                CompoundBorder b = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(
                                224, 224, 244)),
                        BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(
                                254, 254, 254)));
                l.setBorder(b);
                l.setBackground(new Color(196, 207, 230));
                t.setBackground(new Color(196, 207, 230));
                t.add(l);
                p.add(Box.createVerticalStrut(8));
                JPanel bottommost = new JPanel();
                bottommost.setLayout(new BoxLayout(bottommost, BoxLayout.Y_AXIS));
                bottommost.setOpaque(false);

                tp.add(p);
                tp.add(bottommost);

                JPanel buttons = new JPanel();
                buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
                buttons.setBackground(new Color(196, 207, 230));

                bottommost.add(t);
                bottommost.add(buttons);

                JButton close = new JButton("Close");
                JButton send = new JButton("Send Error Report");
                // The close action disposes of the dialog, which ends the modal wait in
                // showErrorDialog.
                close.addActionListener(new ActionListener()
                    {
                    public void actionPerformed(ActionEvent ae)
                        {
                        dispose();
                        setVisible(false);
                        }
                    });

                // The send and copy buttons are added only when Desktop is available and supports
                // MAIL. Otherwise the dialog offers just the close button, still labelled "Close".
                if( isDesktopAvailable() )
                    {
                    final Desktop desktop = Desktop.getDesktop();
                    if( desktop.isSupported(Desktop.Action.MAIL) )
                        {
                        send.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent ae)
                                {
                                String mailTo = "error.reports@mailhost.example"; // to
                                                                                  // email
                                                                                  // address
                                URI uriMailTo = null;
                                try
                                    {
                                    // The mailto body is built from the text area, so any edits
                                    // the user made to the report are sent.
                                    String errt = error.getText();

                                    StringBuffer bb = new StringBuffer(
                                            errt.length());
                                    for( int i = 0; i < errt.length(); i++ )
                                        {
                                        char c = errt.charAt(i);
                                        // '?', '=' and '&' are dropped because inside a mailto URI
                                        // they would act as query delimiters, cutting the body
                                        // short or adding header fields.
                                        if( (c != '?') && (c != '=')
                                                && (c != '&') )
                                            {
                                            bb.append(c);
                                            }
                                        // The check runs after the append, so indices 0 through
                                        // 1701 are scanned, giving at most 1702 body characters
                                        // before the filtering is applied.
                                        if( i > 1700 ) // keep the mailto-URI
                                                       // short
                                            {
                                            break;
                                            }
                                        }

                                    // mailTo is a non-empty constant, so only the URI branch runs.
                                    // The mail() branch would open an empty message.
                                    if( mailTo.length() > 0 )
                                        {
                                        // The three-argument URI constructor quotes characters
                                        // that are illegal in a URI, such as spaces and newlines,
                                        // so the raw report text can be placed in the body.
                                        uriMailTo = new URI(
                                                "mailto",
                                                mailTo
                                                        + "?SUBJECT=Romexis Error Report&BODY="
                                                        + bb.toString(), null);
                                        System.out.println("uriMailTo:"
                                                + uriMailTo.toString().length()
                                                + ":" + uriMailTo.toString());
                                        desktop.mail(uriMailTo);
                                        }
                                    else
                                        {
                                        // start mail editor
                                        desktop.mail();
                                        }
                                    }
                                catch (IOException ioe)
                                    {
                                    ioe.printStackTrace();
                                    }
                                catch (URISyntaxException use)
                                    {
                                    use.printStackTrace();
                                    }
                                // The dialog closes after a send attempt even when mail failed;
                                // the failure is only printed.
                                dispose();
                                setVisible(false);
                                }
                            });

                        JButton copyto = new JButton("Copy Report To Clipboard");
                        copyto.addActionListener(new ActionListener()
                            {
                            public void actionPerformed(ActionEvent ae)
                                {
                                String selection = error.getText();
                                StringSelection data = new StringSelection(
                                        selection);
                                Clipboard clipboard = Toolkit
                                        .getDefaultToolkit()
                                        .getSystemClipboard();
                                // StringSelection acts as both the contents and the clipboard
                                // owner, so no separate owner object is needed.
                                clipboard.setContents(data, data);
                                }
                            });

                        buttons.add(Box.createHorizontalStrut(4));
                        buttons.add(copyto);
                        buttons.add(Box.createHorizontalGlue());
                        buttons.add(send);
                        buttons.add(Box.createHorizontalStrut(4));
                        // With a send option present, the close button is relabelled to show that
                        // it declines sending.
                        close.setText("Don't Send");
                        buttons.add(close);
                        buttons.add(Box.createHorizontalStrut(4));
                        Dimension dd = buttons.getPreferredSize();
                        // Caps the bottom panel's height at the button row's preferred height plus
                        // 4, so the vertical BoxLayout does not stretch it. The width limit of
                        // 9999 is effectively unbounded.
                        bottommost.setMaximumSize(new Dimension(9999,
                                dd.height + 4));
                        }
                    else
                        {
                        // desktop doesnt support mail, only close button
                        buttons.add(Box.createHorizontalGlue());
                        buttons.add(close);
                        buttons.add(Box.createHorizontalStrut(4));
                        }
                    }
                else
                    {
                    // no desktop available, only close button
                    buttons.add(Box.createHorizontalGlue());
                    buttons.add(close);
                    buttons.add(Box.createHorizontalStrut(4));
                    }

                // Padding of 10 below and 4 on the other sides separates the buttons from the
                // dialog edge.
                buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 10, 4));
                tp.add(buttons);

                // The content pane uses a vertical BoxLayout, which ignores add constraints, so
                // BorderLayout.WEST has no effect on placement.
                getContentPane().setLayout(
                        new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
                add(tp, BorderLayout.WEST);

                // Sized to fit its contents, then centred on screen because the reference
                // component is null.
                pack();
                setLocationRelativeTo(null);
                }
            }

        // Blocks here until the modal dialog is closed.
        UnexpectedError d = new UnexpectedError();
        d.setVisible(true);
        }
        

    /**
     * Same handling as setUncatchedExpHandler, but for every thread that has no handler of its
     * own.
     */
    public static void setDefaultUncatchedExpHandler(final boolean showDialog)
        {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
            public void uncaughtException(Thread t, Throwable e)
                {
                String msg = "Uncaught exception in thread: " + t.getName();
                RxLogWriter.writeLogMsg(msg, e);
                RxLogWriter.writeStackTrace(e);
                e.printStackTrace(System.out);
                if( showDialog )
                    RxTools.showErrorDialog(e, msg);
                }
            });
        }
        

    /**
     * Prints the four platform checks to stdout.
     */
    public static void main(String[] args)
        {
        System.out.println("Is mac: " + isMacOS());
        System.out.println("Is win: " + isWindowsOS());
        System.out.println("Is 64: " + is64bitProcess());
        System.out.println("Is win64: " + is64bitWindowsProcess());
        }
    }
