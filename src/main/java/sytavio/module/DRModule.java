package sytavio.module;

import java.util.LinkedList;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import sytavio.admin.AdminModuleDR;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The dental record module inside DRImagingModule: loads the clinical content, offers the
 * IDentalRecordServices, builds the DentalRecord with its UI and hands the module calls (patient,
 * user, closing, help) on to it. The record is built once, by createUI or, when another module
 * asks for it first, by createUILazy.
 */
public class DRModule
{
	private IRxModule m_Container;
	private IRxApplication m_App;
	private RootDesc m_ClinicalContent;
	private DentalRecord m_DR;
	private DentalRecordServices m_DentalRecordServices;
	private AdminModuleDR m_AdminModule;
	private IImagingServices m_ImagingServices;
	private I3DImagingServices m_3DImagingServices;
	private IDRImagingServices m_DRImagingServices;
	private CPatient m_Patient;
	private CUser m_User;

	/**
	 * @param container the module that holds the dental record and its imaging panels
	 */
	public DRModule(IRxModule container)
	{
		m_Container = container;
	}

	/**
	 * Loads the clinical content from the server and registers the dental record services; the
	 * record itself is built later.
	 */
	public void initModule(IRxApplication app) throws Exception
	{
		m_App = app;
		m_ClinicalContent = DentalRecord.loadMenus(app.getDentalRecordProxy());
		// The services exist before the record does. setDR hands them the record once createLazy
		// has built it.
		m_DentalRecordServices = new DentalRecordServices(null);
		m_DentalRecordServices.setDRModule(this);
		m_App.registerService(IDentalRecordServices.class, m_DentalRecordServices);
		m_AdminModule = new AdminModuleDR(app.getDentalRecordProxy(), app.getMainFrame());
	}

	/**
	 * Fetches the imaging services the record uses; a service whose module is missing stays null.
	 */
	public void loadServices()
	{
		m_ImagingServices = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
		m_3DImagingServices = (I3DImagingServices)m_App.getServiceProvider(I3DImagingServices.class);
		m_DRImagingServices = (IDRImagingServices)m_App.getServiceProvider(IDRImagingServices.class);
	}

	/**
	 * Builds the dental record and its UI, if not done yet.
	 */
	public void createUI()
	{
		createUILazy();
	}

	/**
	 * Builds the dental record and its UI unless it exists, and gives it the current user and
	 * patient. Called by createUI and by the services when another module needs the record first.
	 */
	public void createUILazy()
	{
		// Every call after the first does nothing, so the record is built only once.
		if (m_DR != null)
		{
			return;
		}
		DentalRecord dr = new DentalRecord(false, m_ClinicalContent, m_App);
		dr.init(this, m_App.getBaseProxy(), m_App.getDentalRecordProxy(), m_App.getResourceProxy(),
				true);
		dr.createUI(m_App.getMainFrame());
		// The field is set only after init and createUI returned. If either throws, the field
		// stays null and the next call tries again.
		m_DR = dr;
		m_DentalRecordServices.setDR(m_DR);
		// setUser and setPatient only store their values while there is no record, so the stored
		// ones are handed on here.
		if (m_User != null)
		{
			m_DR.setUser(m_User);
		}
		if (m_Patient != null)
		{
			m_DR.setPatient(m_Patient);
		}
	}

	/**
	 * Adds the imaging panels (image strip and overview) below the record.
	 */
	public void addImagingComponent(JComponent origImgs, JComponent overview)
	{
		// Throws NullPointerException until createUI has run.
		m_DR.addImagingComponent(origImgs, overview);
	}

	/**
	 * Returns the record's main panel; createUI must have run.
	 */
	public JComponent getMainPanel()
	{
		return m_DR.getMainPanel();
	}

	/**
	 * Sets the patient of the record; the cached image evaluation texts belong to the previous one.
	 */
	public void setPatient(CPatient patient)
	{
		m_Patient = patient;
		// The reset happens even while the record is not built yet.
		m_DentalRecordServices.resetAbbreviations();
		if (m_DR != null)
		{
			m_DR.setPatient(patient);
		}
	}

	public void setUser(CUser user)
	{
		m_User = user;
		if (m_DR != null)
		{
			m_DR.setUser(user);
		}
	}

	/**
	 * Nothing to refresh: the record follows patient and user changes as they come.
	 */
	public void setSelected()
	{
	}

	/**
	 * The record has no windows of its own to move along.
	 */
	public void frameMoved()
	{
	}

	/**
	 * Returns the help code of the selected record tab; 300 before the record exists.
	 */
	public int getHelpCode()
	{
		if (m_DR == null)
		{
			return 300;
		}
		return m_DR.getHelpCode();
	}

	public IAdminModule getAdminModule()
	{
		return m_AdminModule;
	}

	/**
	 * Asks the record whether it can close (unsaved history, plans ...).
	 */
	public boolean canClose()
	{
		// Without a record nothing is held open, so closing is allowed.
		return m_DR == null || m_DR.canClose();
	}

	/**
	 * Saves what the record holds open (plan, history, notes, perio).
	 */
	public void exitModule()
	{
		if (m_DR != null)
		{
			m_DR.doExit();
		}
	}

	public IRxApplication getApp()
	{
		return m_App;
	}

	public DentalRecordServices getDentalRecordServices()
	{
		return m_DentalRecordServices;
	}

	public IImagingServices getImaginServices()
	{
		return m_ImagingServices;
	}

	public I3DImagingServices get3DImaginServices()
	{
		return m_3DImagingServices;
	}

	public IDRImagingServices getDRImaginServices()
	{
		return m_DRImagingServices;
	}

	/**
	 * Returns the image infos of the current patient, empty without patient or imaging services.
	 */
	public LinkedList<ImageInfo> getPatientImages()
	{
		Object infos = null;
		if (m_DRImagingServices != null && m_Patient != null)
		{
			infos = m_DRImagingServices.getImageInfos(m_Patient);
		}
		// Without a patient or services, or when the services return null, callers get a new empty
		// list instead of null.
		if (infos == null)
		{
			return new LinkedList<ImageInfo>();
		}
		return (LinkedList<ImageInfo>)infos;
	}
}
