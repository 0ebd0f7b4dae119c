/*
 * Enables or disables the tabs of a Swing tabbed pane according to which devices the setup
 * selects. On each refresh it reads the use flags and device names from CSetup, matches tab titles
 * case-insensitively against CViewCnst, and turns device tabs on only where the chosen name fits
 * them. The constructor registers the pane with CBasePagePanel as a refresh listener, and
 * ForceRefresh runs the same logic on demand.
 */
package jallanex.viewmodel;

import jallanex.datamodel.CSensorCfgData;
import jallanex.datamodel.CSetup;
import jallanex.viewmodel.interfaces.IRefreshListener;

import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class CTabbedPane extends JTabbedPane implements IRefreshListener {
	CSetup m_setup;
	CViewCnst m_viewCnst;
	CSensorCfgData m_dataCnst;

	/**
	 * Static, so one list is shared by every CTabbedPane instance; getObjectList returns this same
	 * list, so changes made through it are seen by all callers.
	 */
	private static LinkedList<JComponent> m_objList = new LinkedList<JComponent>();

	public CTabbedPane(CSetup setp) {
		super();
		CBasePagePanel.AddRefreshListener(this);
		m_setup = setp;
		m_viewCnst = new CViewCnst();
		new CSensorCfgData();
	}

	public void addObjectList(JComponent j) {
		m_objList.add(j);
	}

	public LinkedList<JComponent> getObjectList() {
		return m_objList;
	}

	public void OnRefresh() {
		boolean bUseIntra = m_setup.getUseIntraSensor();
		boolean bUsePan = m_setup.getUsePanDevice();
		int nTabs = this.getTabCount();
		// With neither device in use, only the device specific tabs are disabled; general ones such
		// as Log or Setup stay enabled.
		if (!bUseIntra && !bUsePan) {
			for (int i = 0; i < nTabs; i++) {
				this.setEnabledAt(i, !isDeviceTab(this.getTitleAt(i)));
			}
			return;
		}

		String szIBoxName = null;
		String szPDevName = null;

		szIBoxName = m_setup.getIntraCtrlName();
		szPDevName = m_setup.getPanDeviceName();

		// With a device in use but no name set for either, this returns before touching any tab,
		// so tabs keep the state the last refresh left.
		if (szIBoxName == null && szPDevName == null)
			return;

		// Every tab starts enabled so that non-device tabs end up enabled; the device tabs are
		// narrowed down in the steps below.
		for (int i = 0; i < nTabs; i++) {
			this.setEnabledAt(i, true);
		}

		String tabName = null;

		// Disable device specific tabs first, then re-enable the ones matching the selected devices
		for (int i = 0; i < nTabs; i++) {
			tabName = this.getTitleAt(i);
			if (isDeviceTab(tabName)) {
				this.setEnabledAt(i, false);
			}
		}

		// A name only counts while its use flag is set, so a stored controller name is ignored
		// while the intra sensor is off. Matches only ever enable, so one PCI controller name can
		// turn on both the PCI interface tab and the Dixi settings tab.
		if (szIBoxName != null && bUseIntra) {
			for (int i = 0; i < nTabs; i++) {
				tabName = this.getTitleAt(i);
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_ETHINTERFACE) == 0) {
					if (szIBoxName
							.compareToIgnoreCase("Dixi2/3 Ethernet") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName
							.compareToIgnoreCase("ProSensor Ethernet") == 0)
						this.setEnabledAt(i, true);
				}
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PCIINTERFACE) == 0) {
					if (szIBoxName
							.compareToIgnoreCase("Dixi 2/3 PCI") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName.compareToIgnoreCase("Dixi1 PCI") == 0)
						this.setEnabledAt(i, true);
				}
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PROSENSORSETINGS) == 0) {
					if (szIBoxName
							.compareToIgnoreCase("ProSensor Ethernet") == 0)
						this.setEnabledAt(i, true);
				}
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_DIXISETTINGS) == 0) {
					if (szIBoxName.compareToIgnoreCase("Dixi1 ISA") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName
							.compareToIgnoreCase("Dixi 2/3 PCI") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName.compareToIgnoreCase("Dixi1 PCI") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName
							.compareToIgnoreCase("Dixi 2/3 USB") == 0)
						this.setEnabledAt(i, true);
					if (szIBoxName
							.compareToIgnoreCase("Dixi2/3 Ethernet") == 0)
						this.setEnabledAt(i, true);
				}
			}
		}
		// Runs after the intra pass and again only enables, so with both devices in use a tab ends
		// enabled if either name matches it.
		if (szPDevName != null && bUsePan) {
			for (int i = 0; i < nTabs; i++) {
				tabName = this.getTitleAt(i);
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_ETHINTERFACE) == 0) {
					if (szPDevName.compareToIgnoreCase("Proline Ethernet") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName.compareToIgnoreCase("ProMax Ethernet") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName.compareToIgnoreCase("ProOne") == 0)
						this.setEnabledAt(i, true);
				}
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PCIINTERFACE) == 0) {
					if (szPDevName.compareToIgnoreCase("ProMax (->1.16) PCI") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName.compareToIgnoreCase("ProMax (1.17 ->) PCI") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName
							.compareToIgnoreCase("Proline EC/CC with Dimax2") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName
							.compareToIgnoreCase("Proline EC/CC with Dimax1") == 0)
						this.setEnabledAt(i, true);
				}
				if (tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PANSETTINGS) == 0) {
					if (szPDevName.compareToIgnoreCase("ProMax (->1.16) PCI") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName.compareToIgnoreCase("ProMax (1.17 ->) PCI") == 0)
						this.setEnabledAt(i, true);
					if (szPDevName.compareToIgnoreCase("ProMax Ethernet") == 0)
						this.setEnabledAt(i, true);
				}
			}
		}
	}

	/**
	 * True for the five device-specific titles, compared case-insensitively; any other tab counts
	 * as general.
	 */
	private boolean isDeviceTab(String tabName) {
		return tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_ETHINTERFACE) == 0
				|| tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PCIINTERFACE) == 0
				|| tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_DIXISETTINGS) == 0
				|| tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PROSENSORSETINGS) == 0
				|| tabName.compareToIgnoreCase(m_viewCnst.NAME_TAB_PANSETTINGS) == 0;
	}

	public void ForceRefresh() {
		OnRefresh();
	}

	public static void main(String[] args) {
	}
}
