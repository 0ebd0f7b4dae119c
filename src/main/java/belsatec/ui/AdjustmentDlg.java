package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.LinkedList;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/**
 * Base class for non-modal image adjustment dialogs.
 */
public abstract class AdjustmentDlg extends RxDialog {

	protected BufferedImage	m_OrigImage;
	protected BufferedImage	m_ProcessedImage;
	protected int			m_BitDepth;
	
	protected LookupTable	m_LookupTable;
	protected LookupOp		m_LookupOp;
	
	protected IAdjustListener m_AdjustListener;
	protected LinkedList<IAdjustListener> m_AdjustListeners = new LinkedList<IAdjustListener>();  
	
	protected Component m_Source;
	private static final boolean IS_MODAL = false;
	
	protected boolean m_IsHorizontal = false;
	protected int m_PanelWidth = 260;
	
	/**
	 * Drops every image, table and listener reference; the separate list of m_AdjustListeners is
	 * left untouched.
	 */
	public void clear() {
		m_ProcessedImage = null;
		m_OrigImage = null;
		m_AdjustListener = null;
		m_LookupTable = null;
		m_LookupOp = null;
		m_Source = null;
	}

	/**
	 * Construct AdjustmentDialog.
	 * 
	 * @param frame		Parent frame
	 * @param title		Title of the dialog
	 * @param parent	Source component
	 * @param listener	Put here who's going to listen the results.
	 * @param img		Image to be adjusted, may be null.
	 * @param lookup	<code>true</code> if lookup table is needed (histogram).
	 */
	public AdjustmentDlg(Frame frame, String title, Component parent, IAdjustListener listener, BufferedImage img, boolean lookup) {
		this(frame, title, parent, listener, img, lookup, false);
	}	

	/**
	 * Construct AdjustmentDialog.
	 * 
	 * @param frame		Parent frame
	 * @param title		Title of the dialog
	 * @param parent	Source component
	 * @param listener	Put here who's going to listen the results.
	 * @param img		Image to be adjusted, may be null.
	 * @param lookup	<code>true</code> if lookup table is needed (histogram).
	 * @param horizontal Horizontal mode?
	 */
	public AdjustmentDlg(Frame frame, String title, Component parent, IAdjustListener listener, BufferedImage img, boolean lookup, boolean horizontal) {
		this(frame, title, parent, listener, img, lookup, horizontal, 0);
	}

	/**
	 * Construct AdjustmentDialog.
	 * 
	 * @param frame		Parent frame
	 * @param title		Title of the dialog
	 * @param parent	Source component
	 * @param listener	Put here who's going to listen the results.
	 * @param img		Image to be adjusted, may be null.
	 * @param lookup	<code>true</code> if lookup table is needed (histogram).
	 * @param horizontal horizontal mode
	 * @param panelwidth width of the panels (0=default)
	 */
	public AdjustmentDlg(Frame frame, String title, Component parent, IAdjustListener listener, BufferedImage img, boolean lookup, boolean horizontal, int panelwidth) {
		super(frame, title, IS_MODAL);
		m_AdjustListener = listener;
		m_Source = parent;
		m_IsHorizontal = horizontal;
		m_PanelWidth = panelwidth;

		if (img != null) {
			m_BitDepth = ImageTools.getBitDepth(img);

			// Only vertical dialogs that are not an OverviewDlg keep a private copy of the input;
			// otherwise m_OrigImage stays null and m_ProcessedImage is the caller's image itself,
			// so subclasses must not assume an original to restore from.
			if (!m_IsHorizontal && !(this instanceof OverviewDlg)) m_OrigImage = ImageTools.copyImageData(img, null, m_BitDepth);
			 
			m_ProcessedImage = img;
		}
		
		if (lookup) {
			// When img was null, m_BitDepth is still 0 here, so the table is built for a zero bit
			// depth.
			m_LookupTable = Lut.createLookupTable(m_BitDepth);
			m_LookupOp = new java.awt.image.LookupOp(m_LookupTable, null);
		}

		// Runs while the subclass constructor has not yet started, so subclass fields with
		// initializers are not set yet inside create_GUI.
		create_GUI();
	}  // AdjustmentDlg()
	
	/**
	 * Internal.
	 */
	public AdjustmentDlg() {
	}
	
	public void setAdjustListeners(LinkedList<IAdjustListener> adjustListeners) {
		m_AdjustListeners = adjustListeners;
	} // setAdjustListeners();
	
	public void addAdjustListener(IAdjustListener listener) {
		// The list may have been replaced with null through setAdjustListeners, so it is recreated
		// on demand.
		if (m_AdjustListeners == null) m_AdjustListeners = new LinkedList<IAdjustListener>();
		m_AdjustListeners.add(listener);
	} // addAdjustListener();
	
	/**
	 * Only the single m_AdjustListener is told; listeners in m_AdjustListeners are not notified.
	 */
	public void onCancel() {
		if (m_AdjustListener != null) 
			m_AdjustListener.adjustmentRejected();
		dispose();
	}

	public abstract void onOK();

	protected int getHelpCode() {
		return 0;
	}

	public abstract void mouseDragged(int x, int y);

	/**
	 * Internal method.
	 */
	protected abstract void create_GUI();

	protected boolean isGlobalAdjustment() {
		return false;
	}
	
	/**
	 * For subclasses to read the given value in the given <code>RxTextField</code>.
	 */
	protected double getFieldValue(RxTextField field) {
		String s = field.getText();
		// Returns -1 for text that does not parse, which callers cannot tell apart from a typed
		// -1.
		double retVal = -1;
		try {
			retVal = Double.parseDouble(s);
		} catch (Throwable t) {
		}
		return retVal;
	}
	
	/**
	 * For subclasses to read the given value in the given <code>RxTextField</code>.
	 */
	protected int getFieldIntValue(RxTextField field) {
		// Truncates toward zero, so 2.9 gives 2 and -0.5 gives 0; unparsable text gives -1.
		return (int) getFieldValue(field);
	}


}
