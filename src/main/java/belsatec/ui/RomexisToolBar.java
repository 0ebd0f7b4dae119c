/*
 * Builds the toolbar sections of the main window, registers them per main toolbar, and saves each
 * user's choice of visible buttons, labels and borders. Callers register a main toolbar panel with
 * registerMainToolBar and then build its sections with createToolBarPanel. Each section is
 * recorded as a ToolBarInfo in the static registries, and its visibility is applied at once.
 * Visibility comes from the user's permission words first and then from the user's saved key 700
 * setting. Every change made through the popup menus is packed into hex words by encodeBits and
 * written back as that setting by saveChanges. The static methods reach the current user,
 * application and settings through m_Instance, so the constructor and setUser must run before
 * per-user rules take effect.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import solmetra.types.CUser;
import solmetra.typesg.Device;

public class RomexisToolBar {

	/**
	 * Last constructed instance; the static methods read the user, application, proxy and global
	 * settings through it, and skip user-dependent steps while it or its user is null.
	 */
	static RomexisToolBar			m_Instance;
	
	IRxApplication	m_App;
	
	private IBaseProxy m_BaseProxy;			
	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWS;
	/*current user*/
	CUser m_User; 
	/**
	 * Global settings list given to the constructor; resetToGlobalSettings reads key 700 entries
	 * from it, and saveChanges updates the matching entry in place after replacing it on the
	 * server.
	 */
	private LinkedList<GlobalSetting> m_GlobalSettings;

	static Hashtable<Integer, LinkedList<Integer>> m_UserSettings;

	/*sub toolbars types*/
	public static int					TOOLBAR_2DIMAGING_HORIZONTAL = 1;
	/**
	 * Main toolbar IDs and sub toolbar IDs are packed into 7 bits each by encodeBits and
	 * encodeToolBarButton, so they must stay within 0..127. Sub IDs form their own numbering under
	 * each main ID, which is why values such as 1 and 2 repeat.
	 */
	public static int					TOOLBAR_2DIMAGING_HORIZONTAL_S1 = 1;
	public static int					TOOLBAR_2DIMAGING_HORIZONTAL_S2 = 2;
	public static int					TOOLBAR_2DIMAGING_HORIZONTAL_S3 = 3;
	public static int					TOOLBAR_2DIMAGING_HORIZONTAL_S4 = 4;
	public static int					TOOLBAR_2DIMAGING_VERTICAL = 2;
	public static int					TOOLBAR_2DIMAGING_VERTICAL_S1 = 1;
	public static int					TOOLBAR_2DIMAGING_VERTICAL_S2 = 2;
	public static int					TOOLBAR_2DIMAGING_VERTICAL_S3 = 3;
	public static int					TOOLBAR_2DIMAGING_VERTICAL_S4 = 4;
	
	public static int					TOOLBAR_2DIMAGING_TITLE = 3;
	public static int					TOOLBAR_2DIMAGING_PROCESSING = 4;
	
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL = 10;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S1 = 1;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S2 = 2;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S3 = 3;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S4 = 4;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S5 = 5;
	public static int					TOOLBAR_PRINTEDITOR_HORIZONTAL_S6 = 6;

	public static int					TOOLBAR_3DIMAGING_HORIZONTAL = 20;
	public static int					TOOLBAR_3DIMAGING_HORIZONTAL_S1 = 1;
	public static int					TOOLBAR_3DIMAGING_HORIZONTAL_S2 = 2;
	public static int					TOOLBAR_3DIMAGING_HORIZONTAL_S3 = 3;
	public static int					TOOLBAR_3DIMAGING_HORIZONTAL_S4 = 4;
	public static int					TOOLBAR_3DIMAGING_HORIZONTAL_S5 = 5;
	public static int					TOOLBAR_SMILEDESIGN_TITLE = 100;
	public static int					TOOLBAR_SMILEDESIGN_HORIZONTAL_S1 = 101;
	public static int					TOOLBAR_SMILEDESIGN_HORIZONTAL_S2 = 102;	
	public static int					TOOLBAR_CLINIC_HORIZONTAL = 30;
	public static int					TOOLBAR_CLINIC_HORIZONTAL_S1 = 1;

	
	/**
	 * Registries keyed by main toolbar ID: the display name, the registered main panel, and every
	 * section built for it. One main ID may hold several entries with the same sub ID.
	 */
	public static Hashtable<Integer, String>	m_ToolBarNames = new Hashtable<Integer, String>();
	public static Hashtable<Integer, JPanel>	m_MainToolBars = new Hashtable<Integer, JPanel>();
	public static Hashtable<Integer, LinkedList<ToolBarInfo>>	m_SubToolBars = new Hashtable<Integer, LinkedList<ToolBarInfo>>();
	

	
	/**
	 * Icons for the small popup button in section titles: normal, selected/pressed, and rollover.
	 */
	static Icon 	iup = ResBase.loadIcon("i_toolbar_mod.png");
	static Icon 	iup_s = ResBase.loadIcon("i_toolbar_mod_s.png");
	static Icon 	iup_h = ResBase.loadIcon("i_toolbar_mod_h.png");






	/**
	 * Stores the application services and makes this object the shared m_Instance used by all
	 * static methods. No toolbar state is touched until setUser is called.
	 */
	public RomexisToolBar(IRxApplication app, LinkedList<GlobalSetting> globalSettings)
	{
				
		m_Instance = this;
		m_App = app;
		m_BaseProxy = app.getBaseProxy();
		m_CLocalSettings = app.getLocalSettings();	
		m_ClientWS = app.getClientWorkstation();   		
		m_GlobalSettings = globalSettings;
		
	}





	/**
	 * A null user is stored, but the toolbars keep their current state. Otherwise every section is
	 * reset to fully visible, then the permission words hide buttons, and then the saved custom
	 * setting is applied last so that it overrides them.
	 */
	public void setUser(CUser user){

		m_User = user;
		// Returning here leaves m_User null, so later permission checks and reset paths treat the
		// session as having no user.
		if (user == null)
			return;
		else {

			/*remove all toolbars setting*/
			resetToolbars(-1,-1);
			
			/*traverse permissions and setup toolbars*/
			for (int permission : user.getPermissions())
				if (permission > 0x10000)	
					decodeBits(permission,-1,-1,false); 
			/*traverse custom settings and setup toolbars*/
			if (m_GlobalSettings == null)
				return;
			// Skipped when no global settings were supplied, so only the permission-based
			// visibility remains.
			resetToGlobalSettings(m_GlobalSettings,user,-1,-1);

		}

	}

	/**
	 * Applies setting key 700 entries whose int value equals the user's person ID. The string
	 * value is a ";"-separated list of hex-encoded toolbar words, as written by saveChanges.
	 * Entries that are not valid hex, or that parse to 0, are ignored. Layout flags are
	 * applied here (updateToolbarType true), unlike for permissions.
	 */
	private static void resetToGlobalSettings(LinkedList<GlobalSetting> globalSettings,CUser user,int pannelID,int subToolbarID) {

		for (GlobalSetting gs : globalSettings){

			// Only entries with key 700 whose int value is this user's person ID are read, so each
			// user has at most one effective custom toolbar entry when saveChanges maintains it.
			if (gs.getSKey() != 700)
				continue;
			if (gs.getIntValue() != user.getPersonID()) //not for this user
				continue;						
			String customToolbars = gs.getStringValue();
			if (customToolbars == null)
				continue;

			// For example, "280c0005;2080008" yields two words. A trailing ";" written by
			// saveChanges produces no extra element.
			String[] settings = customToolbars.split(";");
			if (settings == null || settings.length <= 0)
				continue;
			for (String setting:settings){

				int permission = 0;
				try {
					// Parsing as long and then casting keeps words whose top bit is set.
					// Integer.toHexString writes those as 8 unsigned hex digits, which would
					// overflow Integer.parseInt.
					permission = (int) Long.parseLong(setting,16);
				} catch (NumberFormatException e) {;}	
				if (permission != 0)
					decodeBits(permission,pannelID,subToolbarID,true);
			}


		}

	}





	/**
	 * Rebuilds the state of a single section, or of all sections of a panel, in the same order as
	 * setUser: reset, then permissions, then custom settings. createToolBarPanel calls it so that
	 * a newly built section shows the current user's layout immediately.
	 */
	private static void resetToolbar(int pannelID,int subToolbarID) {

		/*remove all toolbars setting*/
		resetToolbars(pannelID,subToolbarID);


		// Only positive permission values above 0x10000 are treated as toolbar words. Plain
		// permission numbers, such as 22 checked elsewhere, fall below this bound.
		if (m_Instance != null && m_Instance.m_User != null)/*traverse permissions and setup toolbars*/
			for (int permission : m_Instance.m_User.getPermissions())
				if (permission > 0x10000)	
					decodeBits(permission,pannelID,subToolbarID,false); 


		if (m_Instance != null && m_Instance.m_GlobalSettings != null){
			if (m_Instance.m_User != null)/*traverse custom settings and setup toolbars*/
				resetToGlobalSettings(m_Instance.m_GlobalSettings,m_Instance.m_User,pannelID,subToolbarID);
		}



	}





	/**
	 * Makes every matching section and its button panels visible and restores the default title
	 * and label layout for its perRow. A pannelID or subToolbarID of 0 or less means all. The
	 * changed flag of each main toolbar is flipped as a signal.
	 */
	private static void resetToolbars(int pannelID,int subToolbarID) {

		int totalToolBarCount = 0;

		for (Integer mainToolBarPanelID : m_MainToolBars.keySet()){		

			if (pannelID > 0 && mainToolBarPanelID != pannelID)
				continue; /*skip if sepcified*/

			JPanel mainToolBar = m_MainToolBars.get(mainToolBarPanelID);					
			// The flag is inverted on every call rather than set to true, so each call stores a
			// new value and putClientProperty fires a property change that listeners on the main
			// toolbar can react to.
			Boolean changed = (Boolean) mainToolBar.getClientProperty("Romexis.ToolBarChanged");

			if (changed != null){
				changed = !changed;

			}else{
				changed = Boolean.valueOf(true);
			}

			mainToolBar.putClientProperty("Romexis.ToolBarChanged", changed);




			LinkedList<ToolBarInfo> subToolBars = m_SubToolBars.get(mainToolBarPanelID); //one main toolbar can have many different sub toolbars=>can have same ID 

			if (subToolBars != null && subToolBars.isEmpty() == false){

				totalToolBarCount += subToolBars.size();

				// The entries with the first entry's sub ID have their mini component hidden. This
				// happens before the sub ID filter, so even a reset of one section hides it.
				int firstID = subToolBars.getFirst().subID;

				// Any exception during the pass is retried after a 100 ms pause, up to 10
				// attempts, and each retry starts again from the first section. After the tenth
				// failure the method returns silently.
				int retryCount = 10;
				do{
					try{
						for (ToolBarInfo subToolBar : subToolBars){

							boolean visibleInLayout = false;
							if (subToolBar.panel.getParent() != null && subToolBar.panel.getParent().isDisplayable())
								visibleInLayout = true;

							if (subToolBar.subID == firstID)
								subToolBar.mini.setVisible(false);

							if (subToolbarID > 0 && subToolbarID != subToolBar.subID)
								continue;/*skip if sepcified*/	

							boolean showFullTitle = true;
							boolean showLabels = false;


							// Default layout by perRow: 0 shows title and labels; greater than 1
							// shows the title only; 1 and -1 show neither; -2 and below show
							// neither, since the next check clears both.
							if (subToolBar.perRow < 1 && subToolBar.perRow != -1) /*update labels visibility for horizontal toolbars only*/
								showLabels = true;

							if (subToolBar.perRow == 1 || subToolBar.perRow == -1) /*update title visibility for vertical toolbars only*/
								showFullTitle = false;

							if (subToolBar.perRow < -1){
								showLabels = false;
								showFullTitle = false;
							}


							// In either small screen mode, labels stay hidden whatever the perRow
							// default.
							if (m_Instance != null && (m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode()))
								showLabels = false;	



							toggleTitleAndBorder(subToolBar, showFullTitle, showLabels);

							/*make all panels visible*/
							for (JPanel panel : subToolBar.panels){
								// Button panels created as TextButtonPanel also have m_FakeButton
								// shown again.
								panel.setVisible(true);				
								if (panel instanceof TextButtonPanel)
									((TextButtonPanel)panel).m_FakeButton.setVisible(true);				
							}

							/*make toolbar visible*/
							subToolBar.panel.setVisible(true);							

						}
						// Setting the counter to 0 ends the do-while loop after a pass that
						// completed without an exception.
						retryCount = 0;
					}catch (Exception e){
						try {
							Thread.sleep(100);
						} catch (Exception e1) {;}	
						retryCount--;
					}

				}while (retryCount > 0);

			}//end has subtoolbar



		}//end main toolbars cycle

	}

	/**
	 * Applies one 32-bit toolbar word to every section whose main ID and sub ID match the word.
	 * Bits 0..15 hide or show buttons; when updateToolbarType is true, bits 16 and 17 also set the
	 * title/border and labels. Both pannelID and subToolbarID must be positive for the filter to
	 * apply; otherwise any matching section is changed.
	 */
	private static void decodeBits(int permission,int pannelID,int subToolbarID,boolean updateToolbarType) {

		// Layout: main ID in bits 25..31, sub ID in bits 18..24, bits 16..17 layout, bits 0..15
		// button mask. For example, 0x280F0005 gives main 20, sub 3, layout 3, mask 5.
		int mainToolbarID = (permission >> 25) & 0x7F; //7 bits
		int subToolbarType = (permission >> 18) & 0x7F; //7 bits
		int subToolbarLayoutType = (permission >> 16) & 0x03; //2 bits

		if (pannelID > 0 && subToolbarID > 0)
			if (mainToolbarID != pannelID || subToolbarType != subToolbarID) /*sepcified and id does not match*/
				return;


		// A word for a main ID with no sections built yet is ignored.
		LinkedList<ToolBarInfo> subToolBars = m_SubToolBars.get(mainToolbarID);
		if (subToolBars == null)
			return;

		int retryCount = 10;
		do{
			try{
				

				for (ToolBarInfo subToolBar : subToolBars){

					if (subToolBar.subID != subToolbarType)
						continue;

					int bitPosition = 0;
					// Bit i corresponds to the i-th button panel in creation order. A set bit
					// hides it and a clear bit shows it, so every panel is set explicitly. With
					// mask 5, panels 0 and 2 are hidden and panel 1 is shown.
					for (JPanel panel : subToolBar.panels){

						if ((permission & (1 << bitPosition)) != 0)						
							panel.setVisible(false);
						else
							panel.setVisible(true);				
						bitPosition++;
					}


					// Permission words pass false here, so they only change button visibility;
					// layout bits come into play only from saved custom settings.
					if (updateToolbarType){

						boolean showTitle = false;
						boolean showLabels = false;

						// Layout value 1 shows the title and border only, 2 shows labels only, 3
						// shows both, and 0 shows neither.
						if (subToolbarLayoutType == 1 || subToolbarLayoutType == 3)
							showTitle = true;					
						if (subToolbarLayoutType == 2 || subToolbarLayoutType == 3)
							showLabels = true;


						// The small-Y check here goes through UITools, unlike resetToolbars, which
						// asks the application for both small modes.
						if (UITools.isInSmallYMode())
							showLabels = false;

						// Sections built with perRow below -1 never show a title, whatever the
						// stored bit says.
						if (subToolBar.perRow < -1)
							showTitle = false;



						toggleTitleAndBorder(subToolBar, showTitle, showLabels);


					}


				}
				
				retryCount = 0;
			}catch (Exception e){
				try {
					Thread.sleep(100);
				} catch (Exception e1) {;}
				retryCount--;
			}
		}while (retryCount > 0);

	}





	/**
	 * Builds a word that hides a single button. For example, encodeToolBarButton(1, 2, 3) gives
	 * 1<<25 | 2<<18 | 8 = 0x02080008. Layout bits stay 0, and IDs are cut to 7 bits.
	 */
	public static int encodeToolBarButton(int pannelID, int subToolbarID,int key){

		int mainToolbarID = pannelID & 0x7F; //7 bits
		int subToolbarType = subToolbarID & 0x7F; //7 bits
		int info = 1 << key;		
		// Keys 16 and above give a mask of 0, so the word hides nothing.
		info &= 0xffff;// only 16 bits

		return  (mainToolbarID << 25 | subToolbarType << 18| info);

	}



	/**
	 * Packs a section's current state into the word format that decodeBits reads. A hidden button
	 * panel at index i sets bit i, label visibility sets bit 17, and any border on the section
	 * panel sets bit 16. Only element 0 of the returned array is filled.
	 */
	private static int[] encodeBits(ToolBarInfo toolLabel) {

		int mainToolbarID = toolLabel.mainID;
		int subToolbarType = toolLabel.subID;
		int info = 0;


		int bitPosition = 0;
		for (JPanel panel : toolLabel.panels){

			if (!panel.isVisible()){
				info |= (1 << bitPosition);
			}
			bitPosition++;
		}

		/*main ID [25:31]
		 * sub id  [18:24]
		 * mask    [0:15]
		 *          
		 */

		int [] permission = new int[2];
		// For example, main 20, sub 3 with panels 0 and 2 hidden gives 0x28000000 | 0xC0000 | 5 =
		// 0x280C0005.
		permission[0] = ((mainToolbarID & 0x7F) << 25 | (subToolbarType & 0x7F) << 18 | (info & 0xffff));


		// Label visibility is read from component 1 of the first button panel, which
		// createToolBarPanel uses as the text label. With no button panels, the labels bit stays
		// clear.
		Component label = null;
		if (toolLabel != null)
			if (toolLabel.panels != null)
				if (toolLabel.panels.size() > 0)
					if (toolLabel.panels.get(0).getComponentCount() > 1)
						label = toolLabel.panels.get(0).getComponent(1); /*component 1 is text label*/

		boolean showLabels = false;
		// Labels are recorded only for perRow 0 or at most -2, the cases where resetToolbars would
		// show them.
		if (toolLabel.perRow < 1 && toolLabel.perRow != -1 && label != null)
			showLabels = label.isVisible();

		// toggleTitleAndBorder removes the border exactly when it hides the title, so the border
		// presence stands for the title state. Decoding layout 1 or 3 restores it.
		boolean showBorders = (toolLabel.panel.getBorder() != null);

		if (showLabels){
			permission[0] |= (1 << (17));//bit 17
		}

		if (showBorders){

			permission[0] |= (1 << (16));//bit 16
		}

		return permission;

	}


	/**
	 * Writes a local setting for the given person and this workstation's device ID through
	 * DbTools. Any Throwable is reported to the user in an error dialog over the main frame
	 * instead of propagating.
	 */
	private void updateSetting(int personID, LocalSetting setting) 
	{
		try {DbTools.updateSetting(
				m_BaseProxy, m_CLocalSettings, personID, m_ClientWS.getDeviceID(), setting);} 
		catch (Throwable e) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(), e.getMessage(),
					AdmText.L_TAB_LOCAL_SETTINGS, JOptionPane.ERROR_MESSAGE);
		}
	}




	/*show/hide toolbars*/
	public static void registerMainToolBar(final JPanel mainToolBar,final int panelID,String panelName) {

		// Must run before createToolBarPanel is called with this panel ID, because that method
		// adds to the panel stored here without a null check.
		m_MainToolBars.put(panelID, mainToolBar);	
		m_ToolBarNames.put(panelID, panelName);


		/*mouse listener*/
		mainToolBar.addMouseListener(new MouseAdapter() {	    	

			// Popup triggers arrive on press on some platforms and on release on others, so
			// mouseClicked and mousePressed both forward trigger events to mouseReleased, which
			// builds the menu.
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger())
					mouseReleased(e);
			}

			public void mousePressed(MouseEvent e){
				if (e.isPopupTrigger()){
					MouseEvent newme = new MouseEvent((Component)e.getSource(), e.getID(), e.getWhen(),
							e.getModifiers(), 
							e.getX(), e.getY(), 
							e.getClickCount(), 
							e.isPopupTrigger());				    	 
					mouseReleased(newme);
				}//end is popup trigger

			}

			public void mouseReleased(MouseEvent e){

				// Users without permission 22 get no menu. When no instance or no user is set, the
				// check is skipped and the menu is shown.
				if (m_Instance != null && m_Instance.m_User != null)
					if (!m_Instance.m_User.hasPermission(22))
						return;

				if (e.isPopupTrigger()){

					// The menu acts on every section registered under this main toolbar. With none
					// registered, only a console message is printed.
					final LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(panelID);		

					if (tbs == null || tbs.isEmpty() == true){
						System.out.println("registerMainToolBar:MouseListener:no sub toolbars");
						return;
					}

					/*create popup*/
					JPopupMenu popUp = new JPopupMenu();

					/*toolbars menu*/
					final JMenu toolbarsMenu = new JMenu(ResBase.L_TOOLBAR_TOOLBARS);

					/*hide*/
					JMenuItem hideAll = new JMenuItem(ResBase.L_TOOLBAR_HIDE_ALL);
					hideAll.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {

							// Hiding all sections shows the mini component of the entries with the
							// first entry's sub ID; Show all hides it again. Both then store the
							// new state through saveChanges.
							int firstID = tbs.getFirst().subID;
							for (ToolBarInfo tb : tbs){
								tb.panel.setVisible(false);
								if (tb.subID == firstID)
									tb.mini.setVisible(true);

							}

							saveChanges();
						}
					});
					/*show*/
					JMenuItem showAll = new JMenuItem(ResBase.L_TOOLBAR_SHOW_ALL);
					showAll.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {

							int firstID = tbs.getFirst().subID;
							for (ToolBarInfo tb : tbs){
								tb.panel.setVisible(true);	
								if (tb.subID ==  firstID)
									tb.mini.setVisible(false);
							}

							saveChanges();
						}
					});
					toolbarsMenu.add(hideAll);
					toolbarsMenu.add(showAll);

					/*number of sub toolbars*/
					LinkedList<Integer> ids = new LinkedList<Integer>();
					// Counts distinct sub IDs. Per-section check items are offered only when there
					// are at least two, so a main toolbar with one section gets only Hide all and
					// Show all.
					for (ToolBarInfo tb : tbs){
						if (ids.contains(new Integer(tb.subID)) == false)
							ids.add(new Integer(tb.subID));
					}
					int numberS = ids.size(); 

					LinkedList<Integer> idsDone = new LinkedList<Integer>();
					/*individual sections*/
					if (numberS > 1){

						toolbarsMenu.addSeparator();

						// A check item and listener are built for every entry, but only the first
						// entry of each sub ID is added to the menu, so that item shows and
						// toggles that entry's panel.
						for (final ToolBarInfo tb : tbs){

							JCheckBoxMenuItem mi = new JCheckBoxMenuItem(tb.title);

							if (tb.panel.isVisible()){

								mi.setSelected(true);

							}else{

								mi.setSelected(false);

							}
							mi.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {

									if (mi.isSelected()){

										tb.panel.setVisible(true);
									}else{

										tb.panel.setVisible(false);
									}


									// After a toggle, the first entry's mini component is shown
									// only when every section of this main toolbar is hidden.
									boolean isAllClosed = true;
									for (ToolBarInfo tb : tbs){
										if (tb.panel.isVisible()){
											isAllClosed = false;
											break;

										}

									}

									if (isAllClosed)
										tbs.getFirst().mini.setVisible(true);							
									else
										tbs.getFirst().mini.setVisible(false);


									saveChanges();						
								}
							});

							// idsDone keeps duplicate sub IDs out of the menu.
							if (!idsDone.contains(new Integer(tb.subID))){
								toolbarsMenu.add(mi);
								idsDone.add(new Integer(tb.subID));
							}

						}
					}



					popUp.add(toolbarsMenu);


					/*reset*/
					JMenuItem resetToolBars = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
					resetToolBars.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {

							// Resets the sections of this main toolbar and reapplies only the
							// permission words whose main ID equals panelID. Saved custom settings
							// are not reapplied, and the following saveChanges overwrites them
							// with the reset state.
							resetToolbars(panelID,-1);

							/*traverse permissions and setup toolbars*/
							if (m_Instance != null && m_Instance.m_User != null)
								for (int permission : m_Instance.m_User.getPermissions())
									if (permission > 0x10000 && ((permission >> 25) & 0x7F) == panelID)	
										decodeBits(permission,panelID,-1,false); 



							saveChanges();


						}
					});
					popUp.addSeparator();
					popUp.add(resetToolBars);

					// The popup opens at the click position relative to the main toolbar that
					// received the event.
					popUp.show((Component) e.getSource(), e.getX(), e.getY());	 
				}

			}
		});

		/*eof mouse listener*/

	}







	/**
	 * Encodes every registered section into ";"-terminated hex words and stores the string as the
	 * current user's key 700 global setting. For example, two sections give "280c0005;2080008;".
	 * Each main toolbar's changed flag is also flipped, whether or not a user is set.
	 */
	private static void saveChanges() {

		// Tracks the sub IDs already written per main ID, so only the first entry of each main and
		// sub pair is encoded and decodeBits receives one word per pair.
		Hashtable<Integer, LinkedList<Integer>> doneLabels = new Hashtable<Integer, LinkedList<Integer>>();					

		String val = "";
		// Hashtable key order is unspecified, so the word order in the string can vary. Decoding
		// does not depend on it, since each word names its own main and sub ID.
		for (Integer id : m_MainToolBars.keySet()){							

			LinkedList<ToolBarInfo> subToolBars = m_SubToolBars.get(id);	
			if (subToolBars != null){
				for (ToolBarInfo subToolBar : subToolBars){				

					LinkedList<Integer> lll = doneLabels.get(id);
					Integer sid = new Integer(subToolBar.subID);

					if (lll == null){
						lll = new LinkedList<Integer>();
					}else{					
						if (lll.contains(sid))
							continue;				
					}

					lll.add(sid);
					doneLabels.put(id, lll);

					int[] ppp = encodeBits(subToolBar);
					val += Integer.toHexString(ppp[0])+";";					

				}//end label 
			}//end no toolbars

			JPanel mainToolBar = m_MainToolBars.get(id);
			// Same flip as in resetToolbars: the stored value always changes, so property change
			// listeners on the main toolbar are notified after each save.
			Boolean changed = (Boolean) mainToolBar.getClientProperty("Romexis.ToolBarChanged");

			if (changed != null){
				changed = !changed;

			}else{
				changed = Boolean.valueOf(true);
			}

			mainToolBar.putClientProperty("Romexis.ToolBarChanged", changed);






		}//end toolbars

		// Persisting needs an instance, a user and a loaded global settings list. Otherwise only
		// the in-memory layout and the changed flags are updated.
		if (m_Instance != null && m_Instance.m_User != null && m_Instance.m_GlobalSettings != null){

			boolean isChanged = false;
			GlobalSetting gs = null;
			for (GlobalSetting cgs:m_Instance.m_GlobalSettings){
				if (cgs.getSKey() == 700 && 
						cgs.getIntValue() == m_Instance.m_User.getPersonID()){
					isChanged = true;
					gs = cgs;
					break;
				}
			}

			// The new value is keyed by 700 and the user's person ID, matching what
			// resetToGlobalSettings looks for, and records the user as the updater.
			GlobalSetting cgss = new GlobalSetting();
			cgss.setSKey(700);
			cgss.setIntValue(m_Instance.m_User.getPersonID());
			cgss.setStringValue(val);
			cgss.setUpdatedBy(m_Instance.m_User.getPersonID());

			try{
				// An existing entry is replaced on the server, and the local copy then takes the
				// new string and is marked clean. A new one is inserted, and the returned setting
				// is added to RxSettings.getGlobalSettings().
				if (isChanged){

					m_Instance.m_BaseProxy.replaceGlobalSettingValue(cgss);
					gs.setStringValue(cgss.getStringValue());
					gs.setClean();

				}else{

					GlobalSetting rgss = m_Instance.m_BaseProxy.insertGlobalSettingValue(cgss);

					RxSettings.getGlobalSettings().add(rgss);

				}
			}catch (Exception e){
				// Server failures are only printed, so the on-screen layout stays changed even
				// when it was not saved.
				System.out.println("RomexisToolBar:error saving changes:"+e);
			}



		}

	}

	


	/**
	 * Shows or hides a section's title panel (component 0 of the section panel, added first by
	 * createToolBarPanel) together with its border, and shows or hides component 1 of every button
	 * panel as the label.
	 */
	private static void toggleTitleAndBorder(ToolBarInfo toolLabel,boolean showTitle,boolean showLabels){

		//titlePanel
		Component p = toolLabel.panel.getComponent(0);


		if (showTitle == false){		
			p.setVisible(false);

		}else{		
			p.setVisible(true);
		}


		/*borders*/
		if (showTitle == false)
			toolLabel.panel.setBorder(null);

		else{

			// With the title shown, viewer mode gets an empty border wrapped around a rounded
			// dark-blue border; otherwise the border is only the 1,2,2,1 empty inset.
			RoundedBorder r = RoundedBorder.createRoundedBorder(10,1.5f , LAFConstants.DARK_BLUE);          	    
			Border border = BorderFactory.createEmptyBorder(1,2,2,1);  
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){

				toolLabel.panel.setBorder( BorderFactory.createCompoundBorder(border, r));
			} else { 

				toolLabel.panel.setBorder(border);  
			}

		}


		/*labels*/
		for (JPanel p2 : toolLabel.panels){

			if (showLabels){
				p2.getComponent(1).setVisible(true);

			}else{
				p2.getComponent(1).setVisible(false);
			}


		}

	}

	/**
	 * Renders the button's icon at full size into an ARGB image, then draws it scaled to 16x16 at
	 * x=10 in a 26x16 canvas. This leaves a 10-pixel transparent margin on the left for the menu's
	 * check mark. An icon reporting zero width or height makes the BufferedImage constructor
	 * throw.
	 */
	public static ImageIcon getScaledIcon(AbstractButton srcButton){

		Icon icon = srcButton.getIcon();
		BufferedImage image = new BufferedImage(icon.getIconWidth(), 
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(srcButton, image.createGraphics(), 0, 0);

		/*scale icon*/
		BufferedImage image2 = new BufferedImage(26, 16, 
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D tmp = image2.createGraphics();    
		tmp.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Bilinear interpolation is set before drawImage so the downscaled icon is smoothed rather
		// than pixel-sampled.
		tmp.drawImage(image,10, 0,16,16, null);
		tmp.dispose();

		ImageIcon scaledIcon = new ImageIcon(image2);

		return scaledIcon;
	}
	
	public static ImageIcon getScaledIcon(Icon icon){

		return getScaledIcon(icon,10);

	}
	/**
	 * Same as the button variant, but the left margin is diff pixels and the canvas is diff+16
	 * wide. The one-argument overload uses 10, giving the same 26x16 result.
	 */
	public static ImageIcon getScaledIcon(Icon icon,int diff){

		BufferedImage image = new BufferedImage(
				icon.getIconWidth(),
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		// paintIcon requires a component, so a fresh JButton stands in as the paint context for
		// icons that are not attached to a button.
		icon.paintIcon(new JButton(), image.createGraphics(), 0, 0);
		
		
		/*scale icon*/
		BufferedImage image2 = new BufferedImage(diff+16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D tmp = image2.createGraphics();    
		tmp.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		tmp.drawImage(image,diff,0,16,16,null);
		tmp.dispose();

		ImageIcon scaledIcon = new ImageIcon(image2);

		return scaledIcon;
	}	

	/**
	 * Builds one section: a vertical main panel holding a title bar and a body with the buttons,
	 * each button wrapped in a TextButtonPanel. The section's popup offers labels, borders,
	 * per-button customizing and reset. It is then registered as a ToolBarInfo under panelID, and
	 * the current user's layout is applied through resetToolbar. registerMainToolBar must already
	 * have been called for panelID, because the section's mini component is added to that panel.
	 */
	public static JPanel createToolBarPanel(  String title, 
			LinkedList<AbstractButton> toolButtons, 
			/* 0, -1 = buttons in a single horizontal row (-1 = original icons, no labels)
			 * 1, >1 = rows of perRow buttons
			 * <-2   = rows of -perRow buttons with spacing
			 */
			int perRow, 
			int panelID,
			int subToolBarID)
	{

		final JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		mainPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		final JPanel bodyPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);




		JPanel tmpPanel = null;

		/*check property*/
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
			// Only in viewer mode, and only when perRow is neither 1 nor -1, is the body a
			// GradientJPanel. It gets a top title flag unless perRow is 0 or -1.
			if (perRow == 1 || perRow == -1)
				tmpPanel = new JPanel();
			else{
				boolean top_title = (perRow != 0 && perRow != -1);
				tmpPanel = new GradientJPanel(new Color(222, 228, 241), true,top_title,panelID,subToolBarID);
				

			}
		} else 
			tmpPanel = new JPanel();

		// Multi-row layouts stack rows vertically; perRow 0 and -1 lay all buttons out in one
		// horizontal line.
		tmpPanel.setLayout(new BoxLayout(tmpPanel, 
				(perRow != 0 && perRow != -1) ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));

		tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		tmpPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		tmpPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		bodyPanel.setOpaque(false);
		mainPanel.setOpaque(false);
		tmpPanel.setOpaque(false);

		final ArrayList<JPanel> panels = new ArrayList<JPanel>();

		int perRow_orig;
		// Only values below -2 are turned positive. For example, -3 gives 3 buttons per row with
		// spacing, while -2 stays negative and falls into the single-row branch.
		if (perRow < -2)
			perRow_orig = -perRow;
		else
			perRow_orig = perRow;

		if (perRow_orig > 0)
		{    	  
			tmpPanel.setAlignmentX(0.5f);
			for (int i = 0; (i < toolButtons.size());)
			{
				JPanel horizontalPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				horizontalPanel.setOpaque(false);
				
				for (int j = 0; (j < perRow_orig) && (i < toolButtons.size()); j++, i++)
				{
					AbstractButton srcButton = toolButtons.get(i);
					// Buttons are taken in list order, so panels index i matches toolButtons index
					// i. encodeBits, decodeBits and the customize menu all rely on this.
					JPanel tmpPan = new TextButtonPanel(srcButton,tmpPanel);
					panels.add(tmpPan);
					tmpPan.setBorder(BorderFactory.createEmptyBorder(1, 1, 0,1));
					tmpPan.getComponent(1).setVisible(false); //make label invisible
					horizontalPanel.add(tmpPan);

					// With spaced rows, a 4-pixel strut follows every button except the last one
					// in the whole list.
					if (perRow < -2)
						if (i < toolButtons.size() - 1)
							horizontalPanel.add(Box.createHorizontalStrut(4)); //dont add space if last element
				}

				// Capping each row at its preferred size keeps the vertical BoxLayout from
				// stretching it, and the glue on both sides keeps it centred.
				horizontalPanel.setMaximumSize(horizontalPanel.getPreferredSize());
				horizontalPanel.setAlignmentX(Component.CENTER_ALIGNMENT);


				tmpPanel.add(Box.createHorizontalGlue());				
				tmpPanel.add(horizontalPanel);
				tmpPanel.add(Box.createHorizontalGlue());

				if (perRow < -2)
					tmpPanel.add(Box.createVerticalStrut(4));
			}

			// The final 4-pixel vertical strut after the last row is removed, so spacing appears
			// only between rows.
			if (perRow < -2)
				if (tmpPanel.getComponentCount() > 0)
					tmpPanel.remove(tmpPanel.getComponentCount()-1); //remove last spacer
		}
		else
		{			
			// Glue at both ends centres the single row inside the body.
			tmpPanel.add(Box.createHorizontalGlue());
			for (AbstractButton srcButton : toolButtons){
				JPanel tmpPan = new TextButtonPanel(srcButton,tmpPanel);

				panels.add(tmpPan);

				// perRow -1 makes each button panel use the original icons, with no border and no
				// label, and adds a 4-pixel strut after each button.
				if (perRow == -1){
					((TextButtonPanel)tmpPan).m_UseOrigIcons = true;
					tmpPan.setBorder(null);
					tmpPan.getComponent(1).setVisible(false); //make label invisible
				}



				// In either small screen mode, labels start hidden for single-row sections.
				if (m_Instance != null && (m_Instance.m_App.isInSmallXMode() ||m_Instance.m_App.isInSmallYMode()))
					tmpPan.getComponent(1).setVisible(false);	



				tmpPanel.add(tmpPan);

				if (perRow == -1)
					tmpPanel.add(Box.createHorizontalStrut(4));

			}

			tmpPanel.add(Box.createHorizontalGlue());
		}    




		RoundedBorder r = RoundedBorder.createRoundedBorder(10,1.5f , LAFConstants.DARK_BLUE);          	    
		Border border = BorderFactory.createEmptyBorder(1,2,2,1);         

		// The outer border is set only for perRow 0 or greater than 1. Viewer mode adds the
		// rounded border, and the other layouts get no border at all.
		if (perRow != 1 && perRow > -1){
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
				mainPanel.setBorder( BorderFactory.createCompoundBorder(border, r));
			} else { 
				mainPanel.setBorder(border);  
			}

		} else {
			mainPanel.setBorder(null);
		}
		// Multi-row bodies get 2 pixels of padding on all sides; single-row bodies get 1 pixel
		// only at left and right.
		tmpPanel.setBorder( (perRow != 0 && perRow != -1) ? BorderFactory.createEmptyBorder(2,2,2,2) : BorderFactory.createEmptyBorder(0, 1, 0, 1));
		
		
		 

		bodyPanel.setBorder(border);          

		bodyPanel.add(tmpPanel);



		/*popup menu*/
		final AbstractAction a = new AbstractAction()
		{


			// Builds and shows the section's popup, from the title button or a right click on the
			// body. Users without permission 22 get nothing when a user is set.
			public void actionPerformed(ActionEvent e) {

				if (m_Instance != null && m_Instance.m_User != null)
					if (!m_Instance.m_User.hasPermission(22))
						return;


				JPopupMenu popUp = new JPopupMenu();

				final JCheckBoxMenuItem showLabels = new  JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_LABELS);

				// Show labels is available only for perRow 0, and its state is read from the first
				// button panel's label. This expects at least one button.
				if (perRow == 0){

					if (panels.get(0).getComponent(1).isVisible())					
						showLabels.setSelected(true);						
					else							
						showLabels.setSelected(false);

				}else{
					showLabels.setSelected(false);
					showLabels.setEnabled(false);
				}


				showLabels.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {

						// The labels and borders toggles change every section under this main
						// toolbar, not only the one whose menu was opened.
						LinkedList<ToolBarInfo> labels = m_SubToolBars.get(panelID);			

						for (ToolBarInfo l : labels){


							for (JPanel tmpPan : l.panels)
								tmpPan.getComponent(1).setVisible(	showLabels.isSelected());

						}

						saveChanges();



					}
				});

				JMenuItem showTitles = new  JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_BORDERS);
				// Show borders is disabled for layouts that never display a title (perRow 1 or at
				// most -1). A disabled item is left out of the menu.
				if (perRow == 1 || perRow <= -1){
					showTitles.setSelected(false);
					showTitles.setEnabled(false);
				}



				showTitles.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {

						LinkedList<ToolBarInfo> labels = m_SubToolBars.get(panelID);		

						for (ToolBarInfo linfo : labels){			

							Component c = linfo.panel.getComponent(0);								

							if (showTitles.isSelected()){

								c.setVisible(true);

								RoundedBorder r = RoundedBorder.createRoundedBorder(10,1.5f , LAFConstants.DARK_BLUE);          	    
								Border border = BorderFactory.createEmptyBorder(1,2,2,1);  
								if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){

									linfo.panel.setBorder( BorderFactory.createCompoundBorder(border, r));
								} else { 

									linfo.panel.setBorder(border);  
								}
							}else{
								c.setVisible(false);
								linfo.panel.setBorder(null);


							}							
						}


						saveChanges();

					}
				});

				/*get current title visibility*/
				Component c = mainPanel.getComponent(0);
				// The check state mirrors the title panel, component 0 of this section's main
				// panel.
				if (c.isVisible())					
					showTitles.setSelected(true);					
				else						
					showTitles.setSelected(false);






				if (showLabels.isEnabled())
					popUp.add(showLabels);	

				if (showTitles.isEnabled())
					popUp.add(showTitles);



				if (showLabels.isEnabled() || showTitles.isEnabled())
					popUp.addSeparator();



				/*customize toolbar*/
				JMenu customToolBar = new JMenu(ResBase.L_TOOLBAR_CUSTOMIZE);

				if (toolButtons != null){

					int cur = 0;								
					// One check item per button, in list order, so cur matches the button panel
					// index used by the bit mask.
					for (AbstractButton tb : toolButtons){

						final ImageIcon icon = getScaledIcon(tb);						
						// The menu text comes from the button's "Romexis.ButtonTitle" client
						// property, or from its tooltip when that is not set.
						String title = (String) tb.getClientProperty("Romexis.ButtonTitle");
						if (title == null)
							title = tb.getToolTipText();
						/*create a check box menu item*/							
						final JCheckBoxMenuItem ttb = new  JCheckBoxMenuItem(title, icon);
						final int cur1 = cur;
						final AbstractButton tb1 = tb;

						ttb.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {

								tb1.setVisible(ttb.isSelected());

								// The toggle hides the button itself and the panel at the same
								// index in every entry with this main and sub ID. The index check
								// skips entries with fewer panels.
								LinkedList<ToolBarInfo> toolLabels = m_SubToolBars.get(panelID);	

								for (ToolBarInfo toolLabel : toolLabels){

									if (toolLabel.subID == subToolBarID){

										if (cur1 < toolLabel.panels.size()){

											JPanel tmpPan = toolLabel.panels.get(cur1);

											tmpPan.setVisible(ttb.isSelected());

										}

									}

								}

								saveChanges();
							}
						});

						// Initial check state comes from this section's own button panel.
						if (panels.get(cur).isVisible())														
							ttb.setSelected(true);														
						else														
							ttb.setSelected(false);

						customToolBar.add(ttb);
						cur++;
					}

				}


				popUp.add(customToolBar);




				JMenuItem resetToolBar = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBAR);
				popUp.addSeparator();
				resetToolBar.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {

						// Resets only this section, reapplies the permission words for this exact
						// main and sub pair without the saved custom setting, and then saves the
						// result.
						resetToolbars(panelID,subToolBarID);


						if (m_Instance != null && m_Instance.m_User != null)
							for (int permission : m_Instance.m_User.getPermissions())
								if (permission > 0x10000)	
									decodeBits(permission,panelID,subToolBarID,false); 


						saveChanges();

					}
				});


				popUp.add(resetToolBar);





				// The menu opens at a fixed 8,8 offset inside the component that fired the action.
				popUp.show((Component) e.getSource(), 8, 8);

			}
		};

		/*tool bar title*/
		JPanel titlePanel = getLabelPanel(title,true,a);
		/*add mouse listener*/


		tmpPanel.addMouseListener(new MouseAdapter() {

			// A popup trigger on the body opens the same menu as the title button. Release is
			// forwarded to the same handler because the trigger comes on press or on release
			// depending on the platform.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					a.actionPerformed(new ActionEvent(e.getSource(), e.getID(),null));

			}

			public void mouseReleased(MouseEvent e) {
				mousePressed(e);
			}



		});


		mainPanel.add(titlePanel);
		mainPanel.add(bodyPanel);

		// Both title builders return a GradientJPanel, so when the body is one the casts hold and
		// the two panels are linked to each other.
		if (tmpPanel instanceof GradientJPanel){
			((GradientJPanel)tmpPanel).linkPanel((GradientJPanel) titlePanel);
			((GradientJPanel)titlePanel).linkPanel((GradientJPanel) tmpPanel);
		}

		// Single-row layouts (perRow 0 and -1) are fixed to their preferred size so the main
		// toolbar does not stretch them.
		if (perRow < 1 && perRow >= -1){
			mainPanel.setMaximumSize(mainPanel.getPreferredSize());
		}

		// Layouts that never show a title start with the title bar hidden; toggleTitleAndBorder
		// uses the same rule later.
		if (perRow == 1 || perRow <= -1){
			titlePanel.setVisible(false);
		}


		/*create toolbar info*/
		ToolBarInfo toolLabel = new ToolBarInfo();

		toolLabel.title = new String(title);
		toolLabel.buttons = toolButtons;
		toolLabel.subID = subToolBarID;
		toolLabel.mainID = panelID;
		toolLabel.panel = mainPanel;
		toolLabel.perRow = perRow;	
		toolLabel.panels = panels; 
		toolLabel.action = a;



		// Index 2 holds the title label in the getLabelPanelO layout. When it holds anything else,
		// titleLabel stays null and setSubToolBarTitle skips this entry.
		if (titlePanel.getComponent(2) instanceof JLabel){ //getComponent(2) is title label
			toolLabel.titleLabel = (JLabel) titlePanel.getComponent(2);
		}


		/*get main toolbar*/
		JPanel mainToolBar = m_MainToolBars.get(panelID);

		/*add mini title bar to main toolbar*/
		mainToolBar.add(toolLabel.mini);

		toolLabel.main = mainToolBar;




		// The new entry is appended, so an older entry with the same sub ID stays first.
		// saveChanges and the menus act on that first entry.
		LinkedList<ToolBarInfo> subToolBars = m_SubToolBars.get(panelID);
		if (subToolBars == null)
			subToolBars = new LinkedList<ToolBarInfo>();


		subToolBars.add(toolLabel);

		m_SubToolBars.put(panelID, subToolBars);


		// Applies the current user's permissions and saved setting to this section right away; it
		// has no effect on other sections.
		resetToolbar(panelID,subToolBarID);



		/*listener*/
		mainPanel.addAncestorListener(new AncestorListener() {

			public void ancestorAdded(AncestorEvent event) {

			}

			public void ancestorMoved(AncestorEvent event) {				
			}

			// When a section panel leaves the hierarchy, its entry is removed only if at least two
			// entries with the same main and sub ID have a null or hidden mini component. This
			// drops duplicates while keeping the last such entry registered.
			public void ancestorRemoved(AncestorEvent event) {


				LinkedList<ToolBarInfo> subToolBars2 = m_SubToolBars.get(panelID);	

				int counter = 0;				
				for (ToolBarInfo label1 : subToolBars2){
					if (label1.mainID == toolLabel.mainID && label1.subID == toolLabel.subID &&
							(label1.mini == null || label1.mini.isVisible() ==false))
						counter++;

				}


				if (counter > 1)
					subToolBars2.remove(toolLabel);

				
			}

		});




		return mainPanel;
	}



	/**
	 * Updates the title text of every section with the given sub ID under a main toolbar. The main
	 * ID must already have sections, since the list is used without a null check.
	 */
	public static void setSubToolBarTitle(int mainToolBarID,int subToolBarID,String title){


		LinkedList<ToolBarInfo> subToolBars2 = m_SubToolBars.get(mainToolBarID);	

		for (ToolBarInfo label1 : subToolBars2){
			if (label1.subID == subToolBarID){
				if (label1.titleLabel != null)
					label1.titleLabel.setText(title);
			}
		}


	}




	/**
	 * Shortcut with no explicit label, width or alignment. The showPopUp argument is not
	 * forwarded.
	 */
	public static JPanel getLabelPanel(String text, boolean showPopUp, ActionListener a) {
		return getLabelPanel(null,text,false,0,a,0.0f);
	}




	public  static JPanel getLabelPanel(JLabel label,String t, boolean showPopUp, 
			int widthT,ActionListener a,float j){

		// Viewer mode uses the other title style, and the label, width and alignment arguments are
		// then ignored.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
			return getLabelPanelO(t,showPopUp,a);
		}
		Icon iup = RomexisToolBar.iup;

		final Color colorBG = LAFConstants.DARK_BLUE;

		final JPanel panel = new GradientJPanel(new Color(90, 139, 176), false, true);




		panel.setLayout( new BoxLayout(panel, BoxLayout.X_AXIS) );
		// An alignment of 0.0 falls back to LEFT_ALIGNMENT, which is also 0.0, so the result is
		// the same either way.
		if (j != 0.0f)
			panel.setAlignmentX(j);
		else
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);





		final JLabel tmp = label != null ? label : new JLabel(t);
		tmp.setHorizontalTextPosition(SwingConstants.LEFT);
		tmp.setBackground(new Color(51, 105, 146));
		panel.setBackground(new Color(51, 105, 146));
		tmp.setForeground(Color.WHITE);
		tmp.setFont( new Font( RomexisLookAndFeel.getFontName(), Font.PLAIN, 14));


		// Without an action the label is centred between glue. With one, the label sits 6 pixels
		// from the left and the popup button is pushed to the right edge.
		if (a == null){ //no show button
			panel.add(Box.createHorizontalGlue()); 
			panel.add(tmp);
			panel.add(Box.createHorizontalGlue());

		}else {
			panel.add(Box.createHorizontalStrut(6));
			panel.add(tmp);
		}

		Border border = BorderFactory.createEmptyBorder(2, 0, 2, 0);



		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, new Color(172, 201, 220)), border));
		panel.setOpaque(false);


		JLabel img = null;

		if (a != null){

			img = new JLabel(iup);
			img.setHorizontalTextPosition(SwingConstants.RIGHT);
			img.setBackground(colorBG);

			// The button is fixed to the icon's size in every dimension so BoxLayout cannot grow
			// it. The CYREREX_PLAIN_BUTTON client property is set on it for the look and feel to
			// read.
			final JButton b = new JButton(iup);
			b.setRolloverIcon(iup_h);
			b.setSelectedIcon(iup_s);
			b.setPressedIcon(iup_s);
			b.addActionListener(a);		
			Dimension d = new Dimension(iup.getIconWidth(),iup.getIconHeight());	         

			b.setMaximumSize(d);
			b.setMinimumSize(d);
			b.setPreferredSize(d);
			b.setSize(d);
			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);			

			b.setOpaque(false);

			panel.add(Box.createHorizontalGlue());
			panel.add(b);				
			panel.add(Box.createHorizontalStrut(6));


			img.setHorizontalAlignment(SwingConstants.RIGHT);
		}


		// The maximum width is left effectively unbounded while the height is capped, so the bar
		// stretches only horizontally. A positive widthT also sets the preferred width.
		if (widthT <= 0)
			panel.setMaximumSize(new Dimension(9999,panel.getPreferredSize().height));
		else {
			panel.setMaximumSize(new Dimension(9999,panel.getPreferredSize().height));
			panel.setPreferredSize(new Dimension(widthT,panel.getPreferredSize().height));		
		}




		return panel;
	}


	/**
	 * Viewer-mode title bar: a GradientJPanel holding a bold 11-point white label. When an action
	 * is given, an icon-sized popup button sits at the right edge.
	 */
	public  static JPanel getLabelPanelO(String t, boolean showPopUp, ActionListener a){

		Icon iup = RomexisToolBar.iup;
		Icon iup_s = RomexisToolBar.iup_s;
		Icon iup_h = RomexisToolBar.iup_h;    	    	


		final JPanel panel = new GradientJPanel();

		panel.setLayout( new BoxLayout(panel, BoxLayout.X_AXIS) );
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));



		final Color colorBG = LAFConstants.DARK_BLUE;
		// Custom painting draws only the text, antialiased, at x=0 with its baseline at the font
		// size. Mnemonic, alignment and icon settings of the label are not drawn.
		final JLabel tmp = new JLabel(t){
			public void paintComponent(Graphics g)
			{  
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				int mindex =  getDisplayedMnemonicIndex();

				Color color = getForeground();															

				g.setColor( color );
				Font f = getFont();									

				int s = f.getSize();

				String text = getText();													
				if ((text == null) || (text.length() == 0)) 
					return;									
				g.drawString(text, 0, s);

			}
		};
		tmp.setHorizontalTextPosition(SwingConstants.CENTER);
		tmp.setBackground(colorBG);
		panel.setBackground(colorBG);
		tmp.setForeground(Color.WHITE);
		tmp.setFont( new Font( RomexisLookAndFeel.getFontName(), Font.BOLD, 11));

		// The label sits between glue, so it is centred in the space left after the 8-pixel left
		// strut and, when present, the button and its 8-pixel right strut.
		panel.add(Box.createHorizontalStrut(8));
		panel.add(Box.createHorizontalGlue());		
		panel.add(tmp);



		JButton b = null;
		if (a != null){

			b = new JButton(iup);
			b.setRolloverIcon(iup_h);
			b.setSelectedIcon(iup_s);
			b.setPressedIcon(iup_s);
			b.addActionListener(a);		
			Dimension d = new Dimension(iup.getIconWidth(),iup.getIconHeight());	         
			b.setMaximumSize(d);
			b.setMinimumSize(d);
			b.setPreferredSize(d);
			b.setSize(d);
			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);			
			b.setOpaque(false);

		}



		JLabel img = new JLabel(iup);
		img.setHorizontalTextPosition(SwingConstants.RIGHT);
		img.setBackground(colorBG);

		if (b != null){
			panel.add(Box.createHorizontalGlue());
			panel.add(b);		
			panel.add(Box.createHorizontalStrut(8));
		}else
			panel.add(Box.createHorizontalGlue());




		img.setHorizontalAlignment(SwingConstants.RIGHT);

		// Same sizing as getLabelPanel: the bar stretches in width only and keeps its preferred
		// height.
		panel.setMaximumSize(new Dimension(9999,panel.getPreferredSize().height));		

		return panel;
	}
	
	
	
}
