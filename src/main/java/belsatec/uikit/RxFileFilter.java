package belsatec.uikit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file extension, without regard to case. Directories always pass, so the
 * user can move through them; an empty extension lets files without an extension pass. Without a
 * description set, the description lists the extensions.
 */
public class RxFileFilter extends FileFilter {

	private final List<String> m_Extensions = new ArrayList<String>();
	private String m_Description;

	/**
	 * A filter without extensions, which lets only directories pass until extensions are added.
	 */
	public RxFileFilter() {
	}

	/**
	 * @param extensions the extensions without dot, e.g. "stl"
	 */
	public RxFileFilter(String[] extensions) {
		this(extensions, null);
	}

	/**
	 * @param extensions the extensions without dot, e.g. "stl"
	 * @param description the text the chooser shows for the filter
	 */
	public RxFileFilter(String[] extensions, String description) {
		for (String e : extensions) {
			addExtension(e);
		}
		m_Description = description;
	}

	/**
	 * Lets files with this extension (without dot) pass.
	 */
	public void addExtension(String extension) {
		// Lower-casing with Locale.ROOT keeps matching independent of the default locale, which
		// accept also uses.
		m_Extensions.add(extension.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the extensions that pass, in lower case
	 */
	public String[] getFilterExtensions() {
		return m_Extensions.toArray(new String[m_Extensions.size()]);
	}

	public void setDescription(String description) {
		m_Description = description;
	}

	@Override
	public String getDescription() {
		if (m_Description != null) {
			return m_Description;
		}
		StringBuilder sb = new StringBuilder();
		for (String e : m_Extensions) {
			// The empty extension is left out of the description, since it has no "*." form.
			if (e.length() > 0) {
				sb.append(sb.length() > 0 ? ", " : "").append("*.").append(e);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean accept(File f) {
		// A null file never passes.
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only the part after the last dot counts, so "a.tar.gz" gives "gz". A name without a dot,
		// or one ending in a dot, gives "", which passes only if an empty extension was added.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		return m_Extensions.contains(ext);
	}
}
