package ralradex.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;

/**
 * Loads optional library jars of the client at run time. A jar is looked up in the client's lib
 * folder (or its own folder); found jars are put on one class loader that becomes the current
 * thread's context class loader, so libraries that load classes by name find them. A jar that is
 * not found is only logged: its classes may already be on the class path.
 */
public final class ExtJarLoader
{
	private static final HashSet<String> m_Added = new HashSet<String>();
	private static ExtClassLoader m_Loader;

	private ExtJarLoader()
	{
	}

	/**
	 * Adds one jar.
	 *
	 * @param jarName file name of the jar, e.g. "itextpdf-5.5.0.jar"
	 * @throws MalformedURLException when the found file cannot be turned into a URL
	 */
	public static synchronized void addFile(String jarName) throws MalformedURLException
	{
		// Each jar name is added once. A jar that was not found is never recorded, so a later call
		// looks for it and logs again.
		if (m_Added.contains(jarName))
			return;
		File file = RxTools.findClientFile("lib/" + jarName);
		if (file == null)
			file = RxTools.findClientFile(jarName);
		if (file == null || !file.isFile())
		{
			RxLogWriter.writeLogMsg("ExtJarLoader: " + jarName + " not found, using the class path");
			return;
		}
		// All jars share one loader. Its parent is the context class loader of the thread that
		// first added a jar.
		if (m_Loader == null)
			m_Loader = new ExtClassLoader(Thread.currentThread().getContextClassLoader());
		m_Loader.add(file.toURI().toURL());
		// Only the calling thread gets the loader. Other threads keep their own context class
		// loader.
		Thread.currentThread().setContextClassLoader(m_Loader);
		m_Added.add(jarName);
		RxLogWriter.writeLogMsg("ExtJarLoader: added " + file.getAbsolutePath());
	}

	private static class ExtClassLoader extends URLClassLoader
	{
		ExtClassLoader(ClassLoader parent)
		{
			super(new URL[0], parent);
		}

		void add(URL url)
		{
			addURL(url);
		}
	}
}
