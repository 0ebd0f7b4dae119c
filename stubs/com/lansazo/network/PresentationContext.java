package com.lansazo.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the DICOM toolkit's presentation context (PS3.8 section 7.1.1.13): an ID, an
 * abstract syntax (SOP class) and the transfer syntaxes proposed; once answered, the result and
 * the one transfer syntax accepted.
 */
public class PresentationContext {

	/** Result values of an A-ASSOCIATE-AC presentation context item (PS3.8 9.3.3.2). */
	public static final int ACCEPTANCE = 0;
	public static final int USER_REJECTION = 1;
	public static final int NO_REASON = 2;
	public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
	public static final int TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;

	private final byte m_ID;
	private final String m_AbstractSyntax;
	private final List<String> m_TransferSyntaxes;
	private int m_Result = -1;

	/** A proposed context. */
	public PresentationContext(byte id, String abstractSyntax, String... transferSyntaxes) {
		m_ID = id;
		m_AbstractSyntax = abstractSyntax;
		m_TransferSyntaxes = new ArrayList<String>(Arrays.asList(transferSyntaxes));
	}

	/** A proposed context. */
	public PresentationContext(byte id, String abstractSyntax, List<String> transferSyntaxes) {
		m_ID = id;
		m_AbstractSyntax = abstractSyntax;
		m_TransferSyntaxes = new ArrayList<String>(transferSyntaxes);
	}

	/** @return the odd ID of 1 to 255 */
	public byte getIdentifier() { return m_ID; }

	/** @return the abstract syntax (SOP class UID) */
	public String getAbstractSyntaxUID() { return m_AbstractSyntax; }

	/** @return the transfer syntaxes: proposed, or the one accepted */
	public List<String> getTransferSyntaxUIDs() { return m_TransferSyntaxes; }

	/** @return the accepted transfer syntax, or null */
	public String getTransferSyntaxUID() {
		return m_Result == ACCEPTANCE && !m_TransferSyntaxes.isEmpty() ? m_TransferSyntaxes.get(0) : null;
	}

	/** Records the acceptor's answer. */
	public void setAnswer(int result, String transferSyntax) {
		m_Result = result;
		if (result == ACCEPTANCE && transferSyntax != null) {
			m_TransferSyntaxes.clear();
			m_TransferSyntaxes.add(transferSyntax);
		}
	}

	/** @return true when the acceptor accepted it */
	public boolean isAccepted() { return m_Result == ACCEPTANCE; }

	@Override
	public String toString() {
		return "PC " + (m_ID & 0xff) + " " + m_AbstractSyntax + " " + m_TransferSyntaxes + (m_Result >= 0 ? " result " + m_Result : "");
	}
}
