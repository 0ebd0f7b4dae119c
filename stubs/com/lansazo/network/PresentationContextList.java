package com.lansazo.network;

import java.util.LinkedList;

/**
 * Stand-in for the DICOM toolkit's list of presentation contexts of an association.
 */
public class PresentationContextList extends LinkedList<PresentationContext> {
	private static final long serialVersionUID = 1L;

	/** @return the context with this ID, or null */
	public PresentationContext getByIdentifier(byte id) {
		for (PresentationContext pc : this) if (pc.getIdentifier() == id) return pc;
		return null;
	}

	/** @return the next unused odd context ID */
	public byte nextIdentifier() {
		int id = 1;
		for (PresentationContext pc : this) id = Math.max(id, (pc.getIdentifier() & 0xff) + 2);
		if (id > 255) throw new IllegalStateException("More than 128 presentation contexts");
		return (byte)id;
	}
}
