package belsatec.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.ImplantLib;

/**
 * The implant, abutment and crown library of the server as the implant dialogs and the plan
 * controllers use it: the entries grouped by manufacturer and product line, the crowns by tooth,
 * the library implant chosen for the next placement and the default one, and the size and colour
 * of an implant placed without a library entry.
 * Every change of the library is stored on the server, the library is read again and the
 * listeners get IMPLANT_LIBRARY_CHANGED (or ABUTMENT_LIBRARY_CHANGED) with this as source.
 */
public class ImplantLibrary
{
	/** Implant type of the crowns in the library (see CImplant.isCrown) */
	public static final int CROWN_TYPE = 3;

	/** Length (mm) of an implant placed without a library entry, until it is set */
	public static final double DEFAULT_LENGTH = 10.0;

	/** Diameter (mm) of an implant placed without a library entry, until it is set */
	public static final double DEFAULT_DIAMETER = 4.0;

	private DatabaseController m_DatabaseController;

	private EventListenerList m_Listeners = new EventListenerList();

	/** Implants (no crowns) by "manufacturer|productLine" */
	private HashMap<String, Vector<CImplantLib>> m_Implants = new HashMap<String, Vector<CImplantLib>>();

	/** Product lines of the implants by manufacturer */
	private Hashtable<String, Vector<String>> m_ImplantProdLines = new Hashtable<String, Vector<String>>();

	/** Crowns by tooth number (their model) */
	private Hashtable<String, CImplantLib> m_Crowns = new Hashtable<String, CImplantLib>();

	/** Abutments by "manufacturer|productLine" */
	private HashMap<String, Vector<CAbutmentLib>> m_Abutments = new HashMap<String, Vector<CAbutmentLib>>();

	/** Product lines of the abutments by manufacturer */
	private Hashtable<String, Vector<String>> m_AbutmentProdLines = new Hashtable<String, Vector<String>>();

	/** The entries as read from the server, the old values of an update */
	private Map<CImplantLib, ImplantLib> m_StoredImplants = new IdentityHashMap<CImplantLib, ImplantLib>();

	private CImplantLib m_CurrentImplant;
	private CAbutmentLib m_CurrentAbutment;
	private CImplantLib m_DefaultImplant;

	private double m_Length = DEFAULT_LENGTH;
	private double m_Diameter = DEFAULT_DIAMETER;
	private Color m_DefaultColor;

	/**
	 * Reads the library through the given controller.
	 */
	public ImplantLibrary(DatabaseController databaseController)
	{
		m_DatabaseController = databaseController;
		m_DefaultColor = databaseController.getDefaultImplantColor();
		loadImplants();
		loadAbutments();
	}

	/**
	 * Adds a listener of the library changes.
	 */
	public void addModelChangeListener(ModelChangeListener ml)
	{
		m_Listeners.add(ModelChangeListener.class, ml);
	}

	/**
	 * Removes a listener of the library changes.
	 */
	public void removeModelChangeListener(ModelChangeListener ml)
	{
		m_Listeners.remove(ModelChangeListener.class, ml);
	}

	private void fireModelChangeEvent(int id)
	{
		ModelChangeEvent event = new ModelChangeEvent(this, id);
		Object[] listeners = m_Listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ModelChangeListener.class)
			{
				((ModelChangeListener)listeners[i + 1]).modelChangePerformed(event);
			}
		}
	}

	/**
	 * Reads the implants and crowns again; every call builds new groups, so groups handed out
	 * before stay as they were.
	 */
	private void loadImplants()
	{
		// The new maps are built apart from the old ones and swapped in only at the end, so a
		// reader never sees them half filled.
		HashMap<String, Vector<CImplantLib>> implants = new HashMap<String, Vector<CImplantLib>>();
		Hashtable<String, Vector<String>> prodLines = new Hashtable<String, Vector<String>>();
		Hashtable<String, CImplantLib> crowns = new Hashtable<String, CImplantLib>();
		Map<CImplantLib, ImplantLib> stored = new IdentityHashMap<CImplantLib, ImplantLib>();

		for (Map.Entry<String, Vector<CImplantLib>> group : m_DatabaseController.getLibraryImplants().entrySet())
		{
			for (CImplantLib lib : group.getValue())
			{
				// Keeps a copy of the values as read, to send as the old values of an update or
				// delete. The map compares keys by identity, so an entry object that did not come
				// from the last read is not found.
				stored.put(lib, new ImplantLib(lib.getImplantLib()));
				if (lib.getImplantType() == CROWN_TYPE)
				{
					// A crown without a model is left out. Of two crowns with the same model, the
					// one read last is kept.
					if (lib.getModel() != null)
					{
						crowns.put(lib.getModel(), lib);
					}
					continue;
				}
				// The group key is the one the server map gives; it is not built here from the
				// manufacturer and product line.
				Vector<CImplantLib> implantGroup = implants.get(group.getKey());
				if (implantGroup == null)
				{
					implantGroup = new Vector<CImplantLib>();
					implants.put(group.getKey(), implantGroup);
				}
				implantGroup.add(lib);
				addProductLine(prodLines, lib.getManufacturer(), lib.getProductLine());
			}
		}
		m_Implants = implants;
		m_ImplantProdLines = prodLines;
		m_Crowns = crowns;
		m_StoredImplants = stored;
	}

	/**
	 * Reads the abutments again.
	 */
	private void loadAbutments()
	{
		// The server's map is kept as returned, and no old values are stored for abutments.
		HashMap<String, Vector<CAbutmentLib>> abutments = m_DatabaseController.getLibraryAbutments();
		Hashtable<String, Vector<String>> prodLines = new Hashtable<String, Vector<String>>();
		for (Vector<CAbutmentLib> group : abutments.values())
		{
			for (CAbutmentLib lib : group)
			{
				addProductLine(prodLines, lib.getManufacturer(), lib.getProductLine());
			}
		}
		m_Abutments = abutments;
		m_AbutmentProdLines = prodLines;
	}

	/**
	 * Adds the product line under the manufacturer once, keeping the lines in alphabetical order.
	 */
	private static void addProductLine(Hashtable<String, Vector<String>> prodLines, String manufacturer, String productLine)
	{
		// An entry without a manufacturer or product line still stays in its group, but no product
		// line is listed for it.
		if (manufacturer == null || productLine == null)
		{
			return;
		}
		Vector<String> lines = prodLines.get(manufacturer);
		if (lines == null)
		{
			lines = new Vector<String>();
			prodLines.put(manufacturer, lines);
		}
		if (!lines.contains(productLine))
		{
			lines.add(productLine);
			// Sorting uses String order, which is case-sensitive: "Zeta" comes before "alpha".
			Collections.sort(lines);
		}
	}

	/**
	 * Returns the implants (crowns left out) by "manufacturer|productLine".
	 */
	public HashMap<String, Vector<CImplantLib>> getImplants()
	{
		return m_Implants;
	}

	/**
	 * Returns the product lines of the implants by manufacturer.
	 */
	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturer()
	{
		return m_ImplantProdLines;
	}

	/**
	 * Returns the crowns by tooth number.
	 */
	public Hashtable<String, CImplantLib> getCrowns()
	{
		return m_Crowns;
	}

	/**
	 * Returns the abutments by "manufacturer|productLine".
	 */
	public HashMap<String, Vector<CAbutmentLib>> getAbutments()
	{
		return m_Abutments;
	}

	/**
	 * Returns the product lines of the abutments by manufacturer.
	 */
	public Hashtable<String, Vector<String>> getAbutmentProdLinesByManufacturer()
	{
		return m_AbutmentProdLines;
	}

	private IImagingProxy getProxy() throws Exception
	{
		IImagingProxy proxy = m_DatabaseController.getImagingProxy();
		if (proxy == null)
		{
			// This is thrown before anything is sent, so the library and the listeners are left
			// untouched.
			throw new Exception("No connection to the imaging server");
		}
		return proxy;
	}

	/**
	 * Stores a new library implant.
	 */
	public void addImplant(CImplantLib implant) throws Exception
	{
		getProxy().insertLibraryImplant(implant.getImplantLib());
		// If the server call throws, the library is not read again and no event is sent.
		loadImplants();
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_LIBRARY_CHANGED);
	}

	/**
	 * Stores the changed values of a library implant.
	 */
	public void updateImplant(CImplantLib implant) throws Exception
	{
		getProxy().updateLibraryImplant(getStoredValues(implant), implant.getImplantLib());
		loadImplants();
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_LIBRARY_CHANGED);
	}

	/**
	 * Stores the changed values of a library abutment.
	 */
	public void updateAbutment(CAbutmentLib abutment) throws Exception
	{
		// Without kept old values, the new values are sent as the old ones too.
		getProxy().updateLibraryAbutment(
			abutment.getOldAbutmentLib() != null ? abutment.getOldAbutmentLib() : abutment.getAbutmentLib(),
			abutment.getAbutmentLib());
		loadAbutments();
		fireModelChangeEvent(ModelChangeEvent.ABUTMENT_LIBRARY_CHANGED);
	}

	/**
	 * Deletes a library implant.
	 */
	public void deleteImplant(CImplantLib implant) throws Exception
	{
		getProxy().deleteLibraryImplant(getStoredValues(implant), implant.getImplantLib());
		loadImplants();
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_LIBRARY_CHANGED);
	}

	/**
	 * Deletes the implants of a manufacturer, or only those of one of its product lines if
	 * productLine is not null.
	 */
	public void deleteImplants(String manufacturer, String productLine) throws Exception
	{
		IImagingProxy proxy = getProxy();
		// Only m_Implants is searched, so crowns are never deleted here. The manufacturer must not
		// be null. If one delete throws, the deletes before it stay on the server, but the library
		// is not read again and no event is sent.
		for (Vector<CImplantLib> group : m_Implants.values())
		{
			for (CImplantLib implant : group)
			{
				if (manufacturer.equals(implant.getManufacturer())
					&& (productLine == null || productLine.equals(implant.getProductLine())))
				{
					proxy.deleteLibraryImplant(getStoredValues(implant), implant.getImplantLib());
				}
			}
		}
		loadImplants();
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_LIBRARY_CHANGED);
	}

	/**
	 * The values of the entry as read from the server; an entry not read from there is its own.
	 */
	private ImplantLib getStoredValues(CImplantLib implant)
	{
		ImplantLib stored = m_StoredImplants.get(implant);
		return stored != null ? stored : implant.getImplantLib();
	}

	/**
	 * Sets the library implant of the next placement; null clears it.
	 */
	public void setCurrentImplant(CImplantLib implant)
	{
		m_CurrentImplant = implant;
	}

	/**
	 * Returns the library implant of the next placement, or null.
	 */
	public CImplantLib getCurrentImplant()
	{
		return m_CurrentImplant;
	}

	/**
	 * Returns true if a library implant is chosen for the next placement.
	 */
	public boolean currentImplantIsSet()
	{
		return m_CurrentImplant != null;
	}

	/**
	 * Sets the library abutment of the next placement; null clears it.
	 */
	public void setCurrentAbutment(CAbutmentLib abutment)
	{
		m_CurrentAbutment = abutment;
	}

	/**
	 * Sets the library implant placed when none is chosen; null clears it.
	 */
	public void setDefaultImplant(CImplantLib implant)
	{
		m_DefaultImplant = implant;
	}

	/**
	 * Returns the library implant placed when none is chosen, or null.
	 */
	public CImplantLib getDefautlImplant()
	{
		return m_DefaultImplant;
	}

	/**
	 * Returns true if there is a default library implant.
	 */
	public boolean defaultIsSet()
	{
		return m_DefaultImplant != null;
	}

	/**
	 * Sets the size (mm) of implants placed without a library entry.
	 */
	public void setDimensions(double length, double diameter)
	{
		m_Length = length;
		m_Diameter = diameter;
	}

	/**
	 * Returns the length, in pixels of the given size (mm), of an implant placed without a
	 * library entry.
	 */
	public double getLength(double pixelSize)
	{
		// Example: 10 mm at a pixel size of 0.25 mm gives 40 pixels. A pixel size of 0 gives
		// infinity.
		return m_Length / pixelSize;
	}

	/**
	 * Returns the diameter, in pixels of the given size (mm), of an implant placed without a
	 * library entry.
	 */
	public double getDiameter(double pixelSize)
	{
		return m_Diameter / pixelSize;
	}

	/**
	 * Returns the colour of implants placed without a library entry.
	 */
	public Color getDefaultImplantColor()
	{
		return m_DefaultColor;
	}

	/**
	 * Sets the colour of implants placed without a library entry.
	 */
	public void setDefaultImplantColor(Color color)
	{
		m_DefaultColor = color;
	}

	/**
	 * The library implant the next placement uses: the chosen one, else the default one, else
	 * null (an implant of the set size and colour).
	 */
	private CImplantLib getNextImplant()
	{
		if (m_CurrentImplant != null)
		{
			// The chosen implant wins over the default one.
			return m_CurrentImplant;
		}
		return m_DefaultImplant;
	}

	/**
	 * Returns the colour of the implant the next placement adds.
	 */
	public Color getImplantColor()
	{
		CImplantLib next = getNextImplant();
		return next != null ? next.getColor() : m_DefaultColor;
	}

	/**
	 * The outline of the implant the next placement adds, in screen pixels, at the origin: a
	 * circle of its diameter in the axial view, else a rectangle of its diameter and length.
	 *
	 * @param axial true for the axial view
	 * @param scaleFactor screen pixels per image pixel
	 * @param pixelSize image pixel size (mm)
	 */
	public RectangularShape getImplantShape(boolean axial, double scaleFactor, double pixelSize)
	{
		CImplantLib next = getNextImplant();
		double length = next != null ? next.getLength() : m_Length;
		// The display diameter is used, not the catalog diameter.
		double diameter = next != null ? next.getDisplayDiameter() : m_Diameter;
		// Example: a 4 mm diameter at 0.2 mm pixels and a scale factor of 1.5 gives 4 / 0.2 * 1.5
		// = 30 px wide. A 10 mm length gives 75 px high.
		double w = diameter / pixelSize * scaleFactor;
		if (axial)
		{
			return new Ellipse2D.Double(0, 0, w, w);
		}
		return new Rectangle2D.Double(0, 0, w, length / pixelSize * scaleFactor);
	}

	/**
	 * Forgets the implant and abutment chosen for the next placement.
	 */
	public void resetData()
	{
		// The default implant, the size and the colour are kept.
		m_CurrentImplant = null;
		m_CurrentAbutment = null;
	}
}
