/*
 * Builds one shared set of radiology parts on first request. These are the dental record taken
 * from the application's dental record services, the shared RadiologyController, which is
 * subscribed to image loads and given the overview listener, and a 2D X-ray panel built on that
 * record. getInstance returns null until createModule runs, and both getters return null if the
 * record was missing, not a DentalRecord, or construction failed.
 */
package renvitec.module;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;

import sytavio.radiology.RadiologyController;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;
import renvitec.ui.RadiologyPanelXray;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;

/**
 * Creates DR Radiology module
 * 
 */
public class RadiologyModule {
	
	private DentalRecord m_DR;
	
	private RadiologyPanelXray m_2dRadiologyPanel;

	private RadiologyController m_radController;

	private static RadiologyModule m_Instance;

	private RadiologyModule(IRxApplication app, IImagingServices imgServices, MultiImageFrame multiImageFrame, IImgOverviewListener imageOverviewListener) {
		// Failures are only logged; the instance still exists with null fields, and createModule
		// won't retry because m_Instance is then set.
		try {
			IDentalRecordServices drServices =
				(IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
			if (drServices != null) {
				Object dr = drServices.getDentalRecord();
				// A record of any other type is skipped without logging, which leaves all fields
				// null.
				if (dr != null && dr instanceof DentalRecord) {
					m_DR = (DentalRecord)dr;

					m_radController = RadiologyController.getInstance();
					if(imgServices != null) {
						imgServices.registerImageLoadListener(m_radController);
					}
					m_radController.addResources(imageOverviewListener);
					m_2dRadiologyPanel = new RadiologyPanelXray(m_DR, multiImageFrame);
				}
			}
			else {
				RxLogWriter.writeLogMsg("RadiologyModule: cannot initialize, Dental Record missing!" );
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("RadiologyModule: failed to create Module: ", ex);
		}
	}

	public static void createModule(IRxApplication app, IImagingServices imgServices, MultiImageFrame multiImageFrame, IImgOverviewListener imageOverviewListener) {
		// Not synchronized; once an instance exists, later calls and their arguments are ignored.
		if (m_Instance == null) {
			m_Instance = new RadiologyModule(app, imgServices, multiImageFrame, imageOverviewListener);
		}
	}
	
	public static RadiologyModule getInstance() {
		return m_Instance;
	}
	
	public RadiologyPanel getXrayRadiologyPanel() {
		return m_2dRadiologyPanel;
	}
	
	public RadiologyController getRadiologyController() {
		return m_radController;
	}

}
