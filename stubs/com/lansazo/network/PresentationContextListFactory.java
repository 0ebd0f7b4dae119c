package com.lansazo.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.lansazo.dicom.TransferSyntax;

/**
 * Stand-in for the DICOM toolkit's builder of the presentation contexts an association
 * proposes.
 */
public class PresentationContextListFactory {

	/** A factory. */
	public PresentationContextListFactory() {
	}

	/**
	 * Proposes each SOP class with the given transfer syntaxes, in the given order of preference;
	 * with none given, explicit then implicit VR little endian.
	 *
	 * @param sopClassUIDs the abstract syntaxes (String)
	 * @param compressionLevel not used: the syntaxes proposed are the ones given
	 * @param theirChoice one context per SOP class listing every syntax: the acceptor chooses
	 * @param ourChoice one context per SOP class and syntax: the acceptor accepts those it
	 *        supports and the first accepted in our order is used (when both flags are false
	 *        the same as theirChoice)
	 * @param addImplicitLittleEndian also offer implicit VR little endian, the default every
	 *        acceptor supports (PS3.5 section 10.1)
	 * @param transferSyntaxUIDs the syntaxes, or null
	 * @return the contexts, IDs 1, 3, 5, ...
	 */
	public static PresentationContextList createNewPresentationContextList(Set sopClassUIDs, int compressionLevel,
			boolean theirChoice, boolean ourChoice, boolean addImplicitLittleEndian, String[] transferSyntaxUIDs) {
		List<String> ts = new ArrayList<String>();
		if (transferSyntaxUIDs != null) {
			for (String t : transferSyntaxUIDs) if (t != null && t.trim().length() > 0 && !ts.contains(t.trim())) ts.add(t.trim());
		}
		if (ts.isEmpty()) {
			ts.add(TransferSyntax.ExplicitVRLittleEndian);
			ts.add(TransferSyntax.ImplicitVRLittleEndian);
		}
		if (addImplicitLittleEndian && !ts.contains(TransferSyntax.ImplicitVRLittleEndian)) ts.add(TransferSyntax.ImplicitVRLittleEndian);
		PresentationContextList l = new PresentationContextList();
		for (Iterator it = sopClassUIDs.iterator(); it.hasNext();) {
			String sop = (String)it.next();
			if (ourChoice && !theirChoice) {
				for (String t : ts) l.add(new PresentationContext(l.nextIdentifier(), sop, t));
			} else {
				l.add(new PresentationContext(l.nextIdentifier(), sop, ts));
			}
		}
		return l;
	}
}
