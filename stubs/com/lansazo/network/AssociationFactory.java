package com.lansazo.network;

import java.io.IOException;
import java.util.Set;

/**
 * Stand-in for the DICOM toolkit's association factory.
 */
public class AssociationFactory {

	/**
	 * Connects to an acceptor and negotiates an association.
	 * @param host the acceptor's host
	 * @param port its port
	 * @param calledAETitle its AE title
	 * @param callingAETitle our AE title
	 * @param presentationContexts the contexts to propose; they receive the answers
	 * @param scuSCPRoleSelections role selections; not negotiated (this side is always the SCU)
	 * @param secureTransport TLS; not offered, so it must be false
	 * @param debugLevel diagnostics on standard error above 0
	 */
	public static Association createNewAssociation(String host, int port, String calledAETitle, String callingAETitle,
			java.util.LinkedList presentationContexts, Set scuSCPRoleSelections, boolean secureTransport, int debugLevel)
			throws DicomNetworkException, IOException {
		if (secureTransport) throw new DicomNetworkException("Secure transport is not supported");
		PresentationContextList l;
		if (presentationContexts instanceof PresentationContextList) {
			l = (PresentationContextList)presentationContexts;
		} else {
			l = new PresentationContextList();
			for (Object o : presentationContexts) l.add((PresentationContext)o);
		}
		return new Association(host, port, calledAETitle, callingAETitle, l, debugLevel);
	}
}
