/*
 * Abstract base for device local-settings panels: init receives the two proxies and a Device,
 * initFields takes a CLocalSettings, and onSave returns LocalSetting values keyed by Integer; help
 * id and panel name go to RxPanel.
 */
package belsatec.iadmin;

import java.util.HashMap;

import belsatec.uikit.RxPanel;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import zendania.iserver.IRomexisProxy;

import solmetra.typesg.Device;

public abstract class ILocalSettingsPanel extends RxPanel {

	private static final long serialVersionUID = -386738656241794044L;


	public abstract void createUI();
	public abstract void init(IBaseProxy bproxy, IRomexisProxy proxy,
			Device device);
	public abstract void initFields(CLocalSettings m_LocalSet);
	
	/**
	 * Collects the local settings from the panel's fields.
	 */
	public abstract HashMap<Integer, LocalSetting> onSave();
	public abstract void updateFields();
		
	public ILocalSettingsPanel(int nHelpID, String a_PanelName) {
		super(nHelpID, a_PanelName);
	}
}
