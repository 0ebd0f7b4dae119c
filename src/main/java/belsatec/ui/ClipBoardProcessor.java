package belsatec.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

import ralradex.tools.RxLogWriter;

/**
 * Puts an image on the system clipboard: constructing one copies the image there, as an image
 * other programs can paste.
 */
public class ClipBoardProcessor implements Transferable, ClipboardOwner
{
	private final BufferedImage m_Image;

	/**
	 * Copies the image to the system clipboard. A clipboard that cannot be reached (no display,
	 * or held by another program) is logged and the copy is dropped.
	 *
	 * @param image the image to copy
	 */
	public ClipBoardProcessor(BufferedImage image)
	{
		m_Image = image;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// This object is both the contents and the owner; getTransferData hands out the stored
			// image itself, not a copy.
			clipboard.setContents(this, this);
		} catch (Exception e) {
			// Covers, for example, the HeadlessException without a display and the
			// IllegalStateException when the clipboard is not available.
			RxLogWriter.writeLogMsg("ClipBoardProcessor: copy to clipboard failed", e);
		}
	}

	/**
	 * The only flavor offered: an image.
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	/**
	 * True for the image flavor only.
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}

	/**
	 * Returns the image for the image flavor.
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any other flavor throws, as the Transferable contract requires.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return m_Image;
	}

	/**
	 * Nothing to release when another program takes the clipboard.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}
