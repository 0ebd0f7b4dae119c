package belsatec.iadmin;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.typesg.GlobalSetting;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Clinic;

/**
 * Static cache of groups and clinics shared across callers; once loaded, the proxy is not queried
 * again until the set methods replace the cache.
 */
public class AdmTools {

	static LinkedList<CGroup> m_CGroups = null;
	static LinkedList<Clinic> m_Clinics = null;

	private AdmTools() {

	}

	public static LinkedList<CGroup> getCGroups(Component pnl,
			IResourceProxy proxy) {

		// On failure the error is shown and the cache stays null, so the next call tries again.
		if (m_CGroups == null) {
			try {
				m_CGroups = proxy.selectCGroups();
			} catch (Exception e) {

				String err = RxText.T_ERR_DB;
				e.printStackTrace();
				JOptionPane.showMessageDialog(pnl, e.getMessage(), err,
						JOptionPane.ERROR_MESSAGE);
			}
		}
		return m_CGroups;

	}

	public static void setGroups(LinkedList<CGroup> cgroups) {
		m_CGroups = cgroups;

	}

	/**
	 * Returns null, not an empty array, when no groups are cached.
	 */
	public static String[] getGroupNames() {
		String[] gnames = null;
		if (m_CGroups == null || m_CGroups.isEmpty())
			return null;
		gnames = new String[m_CGroups.size()];
		int i = 0;
		Iterator<CGroup> iter = m_CGroups.iterator();
		while (iter.hasNext()) {
			CGroup cg = iter.next();
			gnames[i++] = cg.getGroup().getGroupName();
		}
		return gnames;

	}

	public static LinkedList<Clinic> getClinics(Component pnl,
			IResourceProxy proxy) {

		if (m_Clinics == null) {
			try {
				m_Clinics = proxy.selectClinics(null);
			} catch (Exception e) {

				String err = RxText.T_ERR_DB;
				e.printStackTrace();
				JOptionPane.showMessageDialog(pnl, e.getMessage(), err,
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		return m_Clinics;

	}

	public static void setClinics(LinkedList<Clinic> clinics) {
		m_Clinics = clinics;

	}

	/**
	 * creates a setting for JRadio Button
	 * @param rb
	 * @param key
	 * @param returnValue When saving this settings, index in radio button array is  replaced with this value. 
	 * @param oldList
	 * @return the new setting, or an empty setting if the selected index has no return value
	 */
	public static GlobalSetting getRbSetting(JRadioButton rb[], int key,
			int returnValue[], LinkedList<GlobalSetting> oldList) {
		GlobalSetting gSet = null;
		int nNewValue = UITools.getSelectedRadioButton(rb);
		// An index outside returnValue, including -1 for no selection, yields a fresh setting with
		// no key set.
		if(nNewValue >= 0 && nNewValue < returnValue.length) {
			gSet = getNewSettingGN(key, returnValue[nNewValue], oldList);
		} else {
			gSet = new GlobalSetting();
		}
		return gSet;
	}
	/**
	 * creates a setting for JRadio Button
	 * @param rb
	 * @param key
	 * @param oldList
	 * @return
	 */
	public static GlobalSetting getRbSetting(JRadioButton rb[], int key, LinkedList<GlobalSetting> oldList) {
		int nNewValue = UITools.getSelectedRadioButton(rb);
		// The selected button index itself is stored as the value.
		return getNewSettingGN(key, nNewValue,oldList);

	}

	public static GlobalSetting getTextFieldSettingD(int key,
			JTextField jTextField, LinkedList<GlobalSetting> oldList) {

		double nNewValue = 0;
		try {
			// Text that does not parse saves 0.
			nNewValue = Double.parseDouble(jTextField.getText());
		} catch (Exception se) {
		}
		return getNewSettingGD(key, nNewValue, oldList);
	}
	/**
	 * Creates a new GlobalSetting for the key 'nNewValue' with the double value 'dNewValue'.
	 * If the key exists in oldList, the old setting is copied, and the new setting is
	 * marked clean when its value is unchanged.
	 * @param nNewValue setting key
	 * @param dNewValue new value
	 * @param oldList
	 * 
	 * @return 
	 */
	public static GlobalSetting getNewSettingGD(int nNewValue, double dNewValue, LinkedList<GlobalSetting> oldList) {

		GlobalSetting oldVal = null;
		// -1 doubles as "no old value", so a new key saved with -1 is also marked clean.
		double dOldValue = -1.0;
		GlobalSetting gSet = null;
		// Settings available in database? Replace old GlobalSetting's value

		oldVal = getSetting(oldList, nNewValue);
		if (oldVal != null) {
			dOldValue = oldVal.getDoubleValue();
			gSet = new GlobalSetting(oldVal);
		}

		else {
			gSet = new GlobalSetting();
			gSet.setSKey(nNewValue);
		}
		gSet.setDoubleValue(dNewValue);
		if(dNewValue == dOldValue) {
			gSet.setClean();
		}
		
		return gSet;
	}

	public static GlobalSetting getTextFieldSetting(int key,
			JTextField jTextField, LinkedList<GlobalSetting> oldList) {

		int nNewValue = 0;
		try {
			// Text that does not parse saves 0.
			nNewValue = Integer.parseInt(jTextField.getText());
		} catch (Exception se) {
		}
		return getNewSettingGN(key, nNewValue, oldList);
	}

	/**
	 * Creates a new GlobalSetting for the key 'nNewValue' with the int value 'nNewKey'.
	 * If the key exists in oldList, the old setting is copied, and the new setting is
	 * marked clean when its value is unchanged.
	 * @param nNewValue setting key
	 * @param nNewKey new value
	 * @param oldList
	 * 
	 * @return 
	 */
	public static GlobalSetting getNewSettingGN(int nNewValue, int nNewKey, LinkedList<GlobalSetting> oldList) {

		GlobalSetting oldVal = null;
		// As in getNewSettingGD, a new key with value -1 is marked clean.
		int nOldValue = -1;
		GlobalSetting gSet = null;
		// Settings available in database? Replace old GlobalSetting's value

		oldVal = getSetting(oldList, nNewValue);
		if (oldVal != null) {
			nOldValue = oldVal.getIntValue();
			gSet = new GlobalSetting(oldVal);
		}

		else {
			gSet = new GlobalSetting();
			gSet.setSKey(nNewValue);
		}
		gSet.setIntValue(nNewKey);
		if(nNewKey == nOldValue) {
			gSet.setClean();
		}
		
		return gSet;
	}

	public static GlobalSetting getNewSettingGS(int nNewValue, String sValue, LinkedList<GlobalSetting> oldList) {

		GlobalSetting oldVal = null;
		String sOldValue = "";
		GlobalSetting gSet = null;
		// Settings available in database? Replace old GlobalSetting's value

		oldVal = getSetting(oldList, nNewValue);
		if (oldVal != null) {
			sOldValue = oldVal.getStringValue();
			gSet = new GlobalSetting(oldVal);
		}

		else {
			gSet = new GlobalSetting();
			gSet.setSKey(nNewValue);
		}
		gSet.setStringValue(sValue);
		// sValue must not be null. Saving "" for a key with no old setting marks it clean.
		if(sValue.equals(sOldValue)) {
			gSet.setClean();
		}
		
		return gSet;
	}

	/**
	 * getSetting  returns the GlobalSetting element marked with nKey, if exists, else null.
	 * 
	 * @param oldList GlobalSetting list.
	 * @param nKey key
	 * @return found setting
	 */
	public static GlobalSetting getSetting(LinkedList<GlobalSetting> oldList, int nKey) {
		GlobalSetting oldVal = null;
		if (oldList != null) {
			for (GlobalSetting g : oldList) {
				// The first match wins if keys are duplicated.
				if (g.getSKey() == nKey) {
					oldVal = g;
					break;
				}
			}
		}
		return oldVal;
	}
	
	/**
	 * Returns -1 when the key is absent, which cannot be told apart from a stored -1.
	 */
	public static int getSettingsGNValue(LinkedList<GlobalSetting> oldList,
			int nKey) {
		GlobalSetting gs = getSetting(oldList, nKey);
		if(gs == null) {
			return -1;
		}
		return gs.getIntValue();
		
	}
	public static int getSettingsGNValue(LinkedList<GlobalSetting> oldList,
			int nKey, int nInitValue) {
		GlobalSetting gs = getSetting(oldList, nKey);
		if(gs == null) {
			return nInitValue;
		}
		return gs.getIntValue();
		
	}
	public static double getSettingsGDValue(LinkedList<GlobalSetting> oldList,
			int nKey, double eInitValue) {
		GlobalSetting gs = getSetting(oldList, nKey);
		if(gs == null) {
			return eInitValue;
		}
		return gs.getDoubleValue();
		
	}
	
	public static String getSettingsGSValue(LinkedList<GlobalSetting> oldList,
			int nKey) {
		GlobalSetting gs = getSetting(oldList, nKey);
		if(gs == null) {
			return "";
		}
		return gs.getStringValue();
		
	}

}
