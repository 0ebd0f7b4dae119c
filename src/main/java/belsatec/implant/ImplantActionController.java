package belsatec.implant;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Implant;

/**
 * Controller of the implants of the 2D images: holds the implant library, the implant selected
 * in an image and the library implant being added, opens the library and properties dialogs and
 * applies their changes to the selected implant.
 * The image controls listen to it: ActionStateChangeEvent IMPLANT_ADDING tells them to start
 * (on) or that they ended (off) adding an implant; ModelChangeEvent IMPLANT_MODEL_CHANGED that
 * the selected implant has new values to show.
 */
public class ImplantActionController extends ImplantControl implements IImplantActionController
{
	private Frame m_ParentFrame;
	private DatabaseController m_DatabaseController;
	private boolean m_RenderingEnabled;
	private ImplantLibrary m_ImplantLibrary;

	private EventListenerList m_ModeListeners = new EventListenerList();

	/** The library implant being added, or null */
	private CImplantLib m_CurrentImplantLib;

	private ImplantLibraryDlg m_ImplantLibDlg;
	private ImplantPropertiesDlg m_ImplantPropDlg;
	private JToggleButton m_ImplantLibSource;
	private JToggleButton m_ImplantPropSource;

	/**
	 * @param parentFrame frame the dialogs are shown over
	 * @param databaseController access to the implant library of the server
	 * @param renderingEnabled true if the library dialog shows the shape of the implants in 3D
	 */
	public ImplantActionController(Frame parentFrame, DatabaseController databaseController, boolean renderingEnabled)
	{
		m_ParentFrame = parentFrame;
		m_DatabaseController = databaseController;
		m_RenderingEnabled = renderingEnabled;
		m_ImplantLibrary = new ImplantLibrary(databaseController);
	}

	@Override
	public DatabaseController getDatabaseController()
	{
		return m_DatabaseController;
	}

	/**
	 * Returns the implant library.
	 */
	public ImplantLibrary getImplantLibrary()
	{
		return m_ImplantLibrary;
	}

	// ---- action modes ------------------------------------------------------------------------

	/**
	 * Adds a listener of the action mode changes.
	 */
	public void addModeChangeListener(ActionStateChangeListener l)
	{
		m_ModeListeners.add(ActionStateChangeListener.class, l);
	}

	/**
	 * Removes a listener of the action mode changes.
	 */
	public void removeModeChangeListener(ActionStateChangeListener l)
	{
		m_ModeListeners.remove(ActionStateChangeListener.class, l);
	}

	private void fireModeChangeEvent(int id, boolean on)
	{
		ActionStateChangeEvent event = new ActionStateChangeEvent(this, id, on);
		Object[] listeners = m_ModeListeners.getListenerList();
		// Walks the pairs of listener class and listener from the end, so the last added listener
		// hears first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ActionStateChangeListener.class)
			{
				((ActionStateChangeListener)listeners[i + 1]).actionModeChangePerformed(event);
			}
		}
	}

	/**
	 * Switches adding an implant of the current library implant on or off.
	 */
	public void setImplantAdding(boolean on)
	{
		fireModeChangeEvent(ActionStateChangeEvent.IMPLANT_ADDING, on);
	}

	@Override
	public void setImplantAdding(CImplantLib implant)
	{
		// A null implant clears the entry but sends no event; adding is switched off only through
		// setImplantAdding(false).
		m_CurrentImplantLib = implant;
		if (implant != null)
		{
			// Only a non-null implant switches adding on.
			setImplantAdding(true);
		}
	}

	/**
	 * Returns the library implant being added, or null.
	 */
	public CImplantLib getCurrentImplantLib()
	{
		return m_CurrentImplantLib;
	}

	/**
	 * A 2D image has no abutment placement of its own: the library abutment is put on the
	 * selected implant.
	 */
	@Override
	public void setAbutmentAdding(CAbutmentLib abutment)
	{
		// Nothing happens if no implant is selected or the abutment is null, because addAbutment
		// returns early then.
		addAbutment(abutment);
	}

	@Override
	public void setDefaultImplant(CImplantLib implant)
	{
		m_ImplantLibrary.setDefaultImplant(implant);
	}

	/**
	 * A 2D image has no arch to lay out a whole product line along; implants are placed one at a
	 * time, so nothing is added here.
	 */
	@Override
	public void addAllImplants(Vector<CImplantLib> implants)
	{
	}

	// ---- the library -------------------------------------------------------------------------

	@Override
	public void addLibraryImplant(CImplantLib implant) throws Exception
	{
		m_ImplantLibrary.addImplant(implant);
	}

	@Override
	public void updateLibraryImplant(CImplantLib implant) throws Exception
	{
		m_ImplantLibrary.updateImplant(implant);
	}

	@Override
	public void updateLibraryAbutment(CAbutmentLib abutment) throws Exception
	{
		m_ImplantLibrary.updateAbutment(abutment);
	}

	@Override
	public void deleteLibraryImplant(CImplantLib implant) throws Exception
	{
		m_ImplantLibrary.deleteImplant(implant);
	}

	@Override
	public void deleteLibraryImplants(String modality, String description) throws Exception
	{
		m_ImplantLibrary.deleteImplants(modality, description);
	}

	// ---- the selected implant ----------------------------------------------------------------

	@Override
	public void matchCurrentImplant(CImplantLib lib)
	{
		// With no implant selected this returns without an event. This copies more values than
		// applyImplantValues does, such as the lengths, the pivot height and the angles, but
		// leaves the name as it is.
		if (m_CurrentImplant == null)
		{
			return;
		}
		Implant implant = m_CurrentImplant.getImplant();
		implant.setManufacturer(lib.getManufacturer());
		implant.setProductLine(lib.getProductLine());
		implant.setModel(lib.getModel());
		implant.setImplantLength(lib.getLength());
		implant.setCollarLength(lib.getCollarLength());
		implant.setOcclusalDiam(lib.getOcclusalDiameter());
		implant.setApicalDiam(lib.getApicalDiameter());
		implant.setDisplayDiam(lib.getDisplayDiameter());
		// The library entry must have a colour, or this line throws.
		implant.setColor(lib.getColor().getRGB());
		implant.setImplantLibID(lib.getExternalId());
		implant.setSourceFile(lib.getSourceFile());
		implant.setTotalLength(lib.getTotalLength());
		implant.setCatalogLength(lib.getCatalogLength());
		implant.setIntraOssLength(lib.getIntraOsseousLength());
		implant.setIntraOssDiam(lib.getIntraOsseousDiameter());
		implant.setPivotHeight(lib.getPivotHeight());
		implant.setExtensionAngle(lib.getExtensionAngle());
		implant.setPlatformDiam(lib.getPlatformDiameter());
		implant.setCatalogDiam(lib.getCatalogDiameter());
		implant.setImplantType(lib.getImplantType());
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void updateCurrentImplant(Implant influences)
	{
		if (m_CurrentImplant == null)
		{
			return;
		}
		applyImplantValues(influences);
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void updateCurrentImplant(Implant influences, Abutment abutInfluences)
	{
		if (m_CurrentImplant == null)
		{
			return;
		}
		// Both sets of values are applied before the single event, so listeners see the implant
		// and its abutment changed together.
		applyAbutmentValues(abutInfluences);
		applyImplantValues(influences);
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void updateCurrentAbutment(Abutment abutInfluences)
	{
		if (m_CurrentImplant == null)
		{
			return;
		}
		applyAbutmentValues(abutInfluences);
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	/**
	 * Gives the selected implant the values the properties dialog edits.
	 */
	private void applyImplantValues(Implant influences)
	{
		Implant implant = m_CurrentImplant.getImplant();
		implant.setManufacturer(influences.getManufacturer());
		implant.setProductLine(influences.getProductLine());
		implant.setModel(influences.getModel());
		implant.setName(influences.getName());
		implant.setImplantLength(influences.getImplantLength());
		implant.setCollarLength(influences.getCollarLength());
		implant.setOcclusalDiam(influences.getOcclusalDiam());
		implant.setApicalDiam(influences.getApicalDiam());
		implant.setDisplayDiam(influences.getDisplayDiam());
		implant.setColor(influences.getColor());
		implant.setSourceFile(influences.getSourceFile());
		implant.setImplantLibID(influences.getImplantLibID());
	}

	/**
	 * Gives the abutment of the selected implant the values the properties dialog edits; nothing
	 * if either is missing.
	 */
	private void applyAbutmentValues(Abutment influences)
	{
		// Callers check m_CurrentImplant for null before calling this.
		Abutment abutment = m_CurrentImplant.getAbutment();
		if (abutment == null || influences == null)
		{
			return;
		}
		abutment.setManufacturer(influences.getManufacturer());
		abutment.setProductLine(influences.getProductLine());
		abutment.setModel(influences.getModel());
		abutment.setAbutmentLength(influences.getAbutmentLength());
		abutment.setCollarLength(influences.getCollarLength());
		abutment.setPlatformDiam(influences.getPlatformDiam());
		abutment.setExtensionAngle(influences.getExtensionAngle());
		abutment.setExtensionLength(influences.getExtensionLength());
		abutment.setExtensionHeight(influences.getExtensionHeight());
		abutment.setColor(influences.getColor());
		abutment.setAbutmentLibID(influences.getAbutmentLibID());
		abutment.setSourceFile(influences.getSourceFile());
		abutment.setName(influences.getName());
		abutment.setPivotHeight(influences.getPivotHeight());
		abutment.setImplantOverlap(influences.getImplantOverlap());
		abutment.setAbutmentDiam(influences.getAbutmentDiam());
		abutment.setOcclusalDiam(influences.getOcclusalDiam());
		abutment.setTiltAngle(influences.getTiltAngle());
		abutment.setAbutmentType(influences.getAbutmentType());
		// Hands the changed abutment back to the implant, as matchCurrentAbutment(CAbutmentLib)
		// also does.
		m_CurrentImplant.setAbutment(abutment);
	}

	/**
	 * Turns the selected implant (and its abutment) about its axis: by rad if steal, else to rad;
	 * a turn out of 0..2 pi starts again at 0. Nothing while onlyTransform, a turn still being
	 * dragged.
	 */
	@Override
	public void axisRotateImplant(double rad, boolean steal, boolean onlyTransform)
	{
		// The parameter is named align in the interface.
		if (onlyTransform || m_CurrentImplant == null)
		{
			return;
		}
		Implant implant = m_CurrentImplant.getImplant();
		double rotation = rad;
		if (steal)
		{
			// Example: a rotation of 6.0 plus 0.5 gives 6.5, which is more than 2 pi (about
			// 6.283), so the result is 0 rather than 0.217. A result below 0, such as 0.2 minus
			// 0.5, also becomes 0.
			rotation = implant.getRotation() + rad;
			if (rotation > 2 * Math.PI || rotation < 0)
			{
				rotation = 0;
			}
		}
		// Without steal, rad is set as given, with no range check.
		implant.setRotation(rotation);
		if (m_CurrentImplant.hasAbutment())
		{
			// The abutment gets the same angle so it stays turned with its implant.
			m_CurrentImplant.getAbutment().setRotation(rotation);
		}
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void matchCurrentAbutment(CAbutmentLib abutment)
	{
		// Only an existing abutment is matched; this never creates one.
		if (m_CurrentImplant == null || !m_CurrentImplant.hasAbutment())
		{
			return;
		}
		applyLibraryAbutment(m_CurrentImplant.getAbutment(), abutment);
		m_CurrentImplant.setAbutment(m_CurrentImplant.getAbutment());
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void matchCurrentAbutment(Abutment abutment)
	{
		if (m_CurrentImplant == null || !m_CurrentImplant.hasAbutment())
		{
			return;
		}
		// applyAbutmentValues also does nothing if the given abutment is null.
		applyAbutmentValues(abutment);
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void addAbutment(CAbutmentLib abut)
	{
		if (m_CurrentImplant == null || abut == null)
		{
			return;
		}
		Abutment abutment = new Abutment();
		// The new abutment belongs to the same image as its implant.
		abutment.setImageID(m_CurrentImplant.getImplant().getImageID());
		// The library values carry no name, so the name is set here.
		abutment.setName("");
		applyLibraryAbutment(abutment, abut);
		m_CurrentImplant.setAbutment(abutment);
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	@Override
	public void addAbutment(Abutment abut, IVoxelSource source)
	{
		if (m_CurrentImplant == null || abut == null)
		{
			return;
		}
		// Replaces any abutment the implant already has.
		m_CurrentImplant.setAbutment(new Abutment(abut));
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	/**
	 * Gives the abutment the values of the library abutment.
	 */
	private static void applyLibraryAbutment(Abutment abutment, CAbutmentLib lib)
	{
		// The colour comes from the wrapper lib, while the other values come from aLib. The name,
		// rotation and image ID of the abutment are left as they are.
		AbutmentLib aLib = lib.getAbutmentLib();
		abutment.setManufacturer(aLib.getManufacturer());
		abutment.setProductLine(aLib.getProductLine());
		abutment.setModel(aLib.getModel());
		abutment.setAbutmentLength(aLib.getAbutmentLength());
		abutment.setCollarLength(aLib.getCollarLength());
		abutment.setPlatformDiam(aLib.getPlatformDiam());
		abutment.setExtensionAngle(aLib.getExtensionAngle());
		abutment.setExtensionLength(aLib.getExtensionLength());
		abutment.setExtensionHeight(aLib.getExtensionHeight());
		// The library abutment must have a colour, or this line throws.
		abutment.setColor(lib.getColor().getRGB());
		abutment.setAbutmentLibID(aLib.getExternalID());
		abutment.setSourceFile(aLib.getSourceFile());
		abutment.setPivotHeight(aLib.getPivotHeight());
		abutment.setImplantOverlap(aLib.getImplantOverlap());
		abutment.setAbutmentDiam(aLib.getAbutmentDiam());
		abutment.setOcclusalDiam(aLib.getOcclusalDiam());
		abutment.setTiltAngle(aLib.getTiltAngle());
		abutment.setAbutmentType(aLib.getAbutmentType());
	}

	@Override
	public void deleteAbutmentOfCurrentImplant()
	{
		if (m_CurrentImplant == null || !m_CurrentImplant.hasAbutment())
		{
			return;
		}
		m_CurrentImplant.deleteAbutment();
		fireModelChangeEvent(ModelChangeEvent.IMPLANT_MODEL_CHANGED);
	}

	/**
	 * A 2D image has no volume to cut abutments from: null.
	 */
	@Override
	public IVoxelSource getAbutmentVoxelSource()
	{
		return null;
	}

	// ---- dialogs -----------------------------------------------------------------------------

	private ImplantLibraryDlg getImplantLibraryDlg()
	{
		// The dialog is built once, on first use. Later selection changes reach it as a model
		// change listener, so the implant passed here matters only for its first showing.
		if (m_ImplantLibDlg == null)
		{
			// no default implant and no abutments in 2D
			m_ImplantLibDlg = new ImplantLibraryDlg(m_ParentFrame, this, false, m_RenderingEnabled, false, true);
			m_ImplantLibDlg.populateLibraries(m_ImplantLibrary);
			m_ImplantLibDlg.setCurrentImplant(m_CurrentImplant);
			m_ImplantLibrary.addModelChangeListener(m_ImplantLibDlg);
			addModelChangeListener(m_ImplantLibDlg);
		}
		return m_ImplantLibDlg;
	}

	private ImplantPropertiesDlg getImplantPropertiesDlg()
	{
		if (m_ImplantPropDlg == null)
		{
			// Building this dialog also builds the library dialog.
			m_ImplantPropDlg = new ImplantPropertiesDlg(m_ParentFrame, this, getImplantLibraryDlg(), null, false, true);
		}
		return m_ImplantPropDlg;
	}

	/**
	 * Sets the toggle button that shows the library dialog; the dialog releases it when closed.
	 */
	public void setImplantLibSource(JToggleButton source)
	{
		m_ImplantLibSource = source;
	}

	/**
	 * Shows or hides the library dialog.
	 */
	public void setImplantLibDlgVisible(boolean visible)
	{
		// Hiding a dialog that was never shown does not build it.
		if (!visible && m_ImplantLibDlg == null)
		{
			return;
		}
		ImplantLibraryDlg dlg = getImplantLibraryDlg();
		// The source button is set again on each showing, so a button set after the dialog was
		// built is still used.
		dlg.setSource(m_ImplantLibSource);
		dlg.setVisible(visible);
	}

	/**
	 * Sets the toggle button that shows the properties dialog; the dialog releases it when
	 * closed.
	 */
	public void setImplantPropSource(JToggleButton source)
	{
		m_ImplantPropSource = source;
	}

	/**
	 * Shows the properties dialog of the selected implant, or hides it.
	 *
	 * @return false if it was to be shown but no implant is selected
	 */
	public boolean setImplantPropDlgVisible(boolean visible)
	{
		if (!visible)
		{
			if (m_ImplantPropDlg != null)
			{
				m_ImplantPropDlg.setVisible(false);
			}
			return true;
		}
		// The properties dialog is not a model change listener, so it gets the selected implant
		// each time it is shown.
		if (m_CurrentImplant == null)
		{
			return false;
		}
		ImplantPropertiesDlg dlg = getImplantPropertiesDlg();
		dlg.setSource(m_ImplantPropSource);
		dlg.setCurrentImplant(m_CurrentImplant);
		// If the dialog cannot take the values, it stays hidden and false is returned.
		if (!dlg.setValues())
		{
			return false;
		}
		dlg.setVisible(true);
		return true;
	}
}
