package sytavio.txplan;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Implements a transferable node. This allows the TransferHandler to pass the node object instead of a string.
 */
public class TransferableNode implements Transferable {

	/**
	 * The flavor for the node transfer, defined as a Node type
	 */
	public static final DataFlavor NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "Node");

	/**
	 * The flavor for the node transfer, defined as a BufferedImage type
	 */
	public static final DataFlavor IMAGE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "BufferedImage");

	/**
	 * The flavor for the node transfer, defined as a Rectangle type
	 */
	public static final DataFlavor REC_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "Rectangle");

	/**
	 * The flavor for the node transfer, defined as a Point type
	 */
	public static final DataFlavor POINT_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "Point");

	// The array of Node objects that were dragged.
	private Object[] m_Nodes;

	// The buffered images
	private BufferedImage[] m_Images;

	// The rectangles
	private Rectangle[] m_Recs;

	// The point
	private Point m_Point;

	// The flavors for transfer
	private DataFlavor flavors[] = {NODE_FLAVOR, IMAGE_FLAVOR, REC_FLAVOR, POINT_FLAVOR};

	/**
	 * Constructs a new transferable node collection.
	 *
	 * @param ro the array of Node objects that were dragged
	 */
	public TransferableNode(Object[] ro) {
		// The given array is stored as it is, so the caller must not change it after the drag
		// begins.
		super();
		m_Nodes = ro;
	}

	/**
	 * Constructs a new transferable node collection.
	 *
	 * @param ro the Node object that was dragged
	 */
	public TransferableNode(Object ro) {
		super();
		m_Nodes = new Object[1];
		m_Nodes[0] = ro;
	}

	/**
	 * Constructs a new transferable node collection.
	 *
	 * @param ro the array of Node objects that were dragged
	 * @param ri the buffered images of the nodes
	 * @param rr the rectangles
	 * @param rp the point
	 */
	public TransferableNode(Object[] ro, BufferedImage[] ri, Rectangle[] rr, Point rp) {
		super();
		m_Nodes = ro;
		m_Images = ri;
		m_Recs = rr;
		m_Point = rp;
	}

	/**
	 * Returns an object which represents the data to be transferred.  The class
	 * of the object returned is defined by the representation class of the flavor.
	 *
	 * @param flavor the requested flavor for the data
	 * @return an object representing the data to be transferred
	 * @throws java.awt.datatransfer.UnsupportedFlavorException
	 *          if the requested data flavor is
	 *          not supported.
	 */
	public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Flavors are compared by identity, so only these exact constant instances work; an equal
		// flavor built elsewhere causes UnsupportedFlavorException.
		if (flavor == NODE_FLAVOR) {
			return m_Nodes;
		} else if (flavor == IMAGE_FLAVOR) {
			// The images, rectangles and point are null unless the four-argument constructor was
			// used, even though their flavors are still advertised.
			return m_Images;
		} else if (flavor == REC_FLAVOR) {
			return m_Recs;
		} else if (flavor == POINT_FLAVOR) {
			return m_Point;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Returns an array of flavors in which it can provide the data. A
	 * concrete implementation must offer its data in at least one
	 * DataFlavor.
	 *
	 * @return an array of data flavors in which this data can be transferred
	 */
	public DataFlavor[] getTransferDataFlavors() {
		// The internal array itself is returned, so a caller that changes it changes the flavors
		// this object reports.
		return flavors;
	}

	/**
	 * Returns whether or not the specified data flavor is supported for
	 * this object.
	 *
	 * @param flavor the requested flavor for the data
	 * @return boolean indicating whether or not the data flavor is supported
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// This test uses equals, unlike getTransferData, which compares by identity. All four
		// flavors share one MIME type and differ only in name, so they may compare equal here.
		return Arrays.asList(flavors).contains(flavor);
	}
}
