/*
 * Shows a scrollable list of patient rows under a title bar. Each row is a clickable panel with a
 * photo, name, IDs, age and date, and the title bar holds three toggle buttons that sort by date,
 * ID or name and reverse direction on a repeat click. setPatientList builds one PatientListElement
 * per patient into m_CurrentPatientList and shows up to m_MaxShow rows. addPatient, removePatient
 * and filterPatients change that list or the filtered m_SearchPatientList, then call sortPatients,
 * which sorts the active list in place and rebuilds the visible panel from it. Photos load on
 * background threads, one per row, and the volatile flags m_SettingList and m_Sorting keep a sort
 * from running during a rebuild or twice at once.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.edu.ResEdu;
import belsatec.res.img.ResImg;
import belsatec.types.PatientListElement;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.TagLabel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Lays itself out vertically: the title bar, an 8-pixel gap, then the scroll pane whose view is
 * m_PatientPanel.
 */
public class PatientListScrollPane extends JPanel {
	
	AbstractList<CPatient> m_PatientList;	
	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	JScrollPane m_ScrollPane;
	AbstractAction m_Action;
	JLabel m_TitleLabel;
	TagToggleButton m_SortStyleDate;
	TagToggleButton m_SortStyleID;
	TagToggleButton m_SortStyleName;
	String m_Title;
	/**
	 * Every element built by the last setPatientList plus later addPatient calls, including those
	 * beyond m_MaxShow that are not on screen; sorting reorders this list in place.
	 */
	ArrayList<PatientListElement> m_CurrentPatientList = new ArrayList<PatientListElement>();
	/**
	 * Null when no search is active; otherwise the filtered subset that sortPatients shows instead
	 * of m_CurrentPatientList.
	 */
	ArrayList<PatientListElement> m_SearchPatientList = null;
	/**
	 * The exact list passed to the last setPatientList, returned by getPatientList;
	 * clearPatientList sets it to null, while addPatient and removePatient leave it unchanged.
	 */
	ArrayList<CPatient> m_CPatients;
	JPanel m_PatientPanel;
	/**
	 * Created in the constructor but shown only once showBusy adds it to m_PatientPanel.
	 */
	BusyIndicator m_BusyAnim;	
	JPopupMenu m_Popup;
	/**
	 * Upper bound on rows put on screen at once; further elements stay in the lists and can appear
	 * after filtering or re-sorting.
	 */
	int m_MaxShow = 200;
	/**
	 * True while setPatientList runs; volatile so the sort-waiter thread sees it drop back to
	 * false.
	 */
	volatile boolean m_SettingList = false;
	/**
	 * Holds the single waiting thread, so repeated sort clicks during a rebuild start only one
	 * waiter.
	 */
	Thread m_SortWaiter = null;
	
	/**
	 * Default photo: in black mode the dark placeholder cropped to a 56x56 circle, otherwise the
	 * light placeholder at its own size; the _big variant uses 70x70 and goes into each element's
	 * image field in black mode.
	 */
	static Image defpatsi = FadeBoxPanel.m_BlackMode ? ImageTools.getCircularScaledImage(ResApp.loadIcon("no_photo_black.png").getImage(),56,56) : ResApp.loadIcon("no_photo.png").getImage();
	static ImageIcon defpats = new ImageIcon( defpatsi );
	static Image defpatsi_big = FadeBoxPanel.m_BlackMode ? ImageTools.getCircularScaledImage(ResApp.loadIcon("no_photo_black.png").getImage(),70,70) : ResApp.loadIcon("no_photo.png").getImage();
	static ImageIcon defpats_big = new ImageIcon( defpatsi_big );
	/**
	 * Loaded photos are scaled to these placeholder dimensions so every row's icon takes the same
	 * space.
	 */
	static final int defw = defpats.getIconWidth(); 
	static final int defh = defpats.getIconHeight();
	static final int defw_big = defpats_big.getIconWidth(); 
	static final int defh_big = defpats_big.getIconHeight();
	/**
	 * Read once at class load; addPatientComponents maps 0 to the external ID, 1 to the other ID
	 * and any other value to the numeric person ID.
	 */
	static int pidUsage = RxSettings.getGN(52, 0);
	volatile int counter = 0;
	/**
	 * Guard against re-entrant sortPatients calls; a call made while it is true returns without
	 * sorting.
	 */
	volatile boolean m_Sorting = false;	

	/**
	 * Builds the title bar and the scroll pane; the busy indicator is prepared but not added here,
	 * and the popup menu is handed on to each row's PseudoButtonPanel.
	 */
	public PatientListScrollPane (IRxApplication application,IResourceProxy resourceProxy,AbstractAction action,String title,JPopupMenu popup){
		
		m_App = application;
		m_ResourceProxy = resourceProxy;
		m_Action = action;
		m_Title = title;
		m_Popup = popup;
		
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setOpaque(false);

		m_PatientPanel = new JPanel(){
			@Override
			public void paint(Graphics g) {
            	super.paint(g);   
            }			
		};
		m_PatientPanel.setLayout(new BoxLayout(m_PatientPanel,BoxLayout.Y_AXIS));
		m_PatientPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_PatientPanel.setAlignmentY(TOP_ALIGNMENT);
		
		m_ScrollPane = new JScrollPane(m_PatientPanel);
		m_ScrollPane.setAlignmentX(LEFT_ALIGNMENT);
		m_ScrollPane.setAlignmentY(TOP_ALIGNMENT);
		m_ScrollPane.setOpaque(false);
		m_ScrollPane.getViewport().setOpaque(false);
		m_ScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Zero-size scroll bars keep wheel and keyboard scrolling working while showing no bar and
		// reserving no gutter.
		m_ScrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0,0));
		m_ScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
		m_ScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Keeps each row as wide as the scroll pane so rows stretch with the window; widening the
		// pane to 800, for example, sets every row's maximum size to 800 wide with the first row's
		// preferred height.
		m_ScrollPane.addComponentListener( new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent e) {
				
				int newWidth = ((JScrollPane)e.getSource()).getWidth();
				if( m_CurrentPatientList.size() > 0 ){
					PatientListElement tempel = m_CurrentPatientList.get(0);
					Dimension newSize = tempel.display.getPreferredSize();
					newSize.width = newWidth;
					try{
						for( PatientListElement ple : m_CurrentPatientList ){
							final JPanel pan = ple.display;
							pan.setMaximumSize(newSize);
							// Each row's revalidate is queued on the event thread, so it runs
							// after the loop has set every new size.
							javax.swing.SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run(){
									pan.revalidate();
								}
							});
						}
					}catch(ConcurrentModificationException e2){}
				}
				
			}
			
		});
		
		m_PatientPanel.setOpaque(false);
		
		// Title strip drawn as a rounded rectangle with 16-pixel corner arcs, filled with a
		// diagonal white gradient from alpha 50 at the top-left to fully transparent at the
		// bottom-right, behind its children.
		class FadeTitlePanel extends JPanel {
			
			public FadeTitlePanel(){
				setOpaque(false);
				setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
				setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				setAlignmentX(LEFT_ALIGNMENT);
				setAlignmentY(TOP_ALIGNMENT);
			}
			@Override
			public void paintComponent(Graphics g){
				Graphics2D ga = (Graphics2D) g;
				int width = getWidth();
				int height = getHeight();
				
				// The previous Paint is restored so super.paintComponent and the children are not
				// painted with the gradient.
				Paint oldp = ga.getPaint();
				GradientPaint paint = new GradientPaint(0, 0, new Color(255,255,255,50), width, height, new Color(255,255,255,0) );
				ga.setPaint(paint);
				ga.fillRoundRect(0, 0, width, height, 16, 16);
				ga.setPaint(oldp);
				
				super.paintComponent(g);				
			}
		}
		
		JPanel fadepan = new FadeTitlePanel();
		
		m_TitleLabel = new JLabel(m_Title);
		m_TitleLabel.setAlignmentX(LEFT_ALIGNMENT);
		m_TitleLabel.setAlignmentY(TOP_ALIGNMENT);
       	Font f = m_TitleLabel.getFont();
       	f = f.deriveFont(20.0f);
       	m_TitleLabel.setFont(f);
		m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
		fadepan.add(m_TitleLabel);
		
		fadepan.add(Box.createHorizontalGlue());
		
		JPanel montagepan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		montagepan.setOpaque(false);
		fadepan.add(montagepan);

		JPanel sortpan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sortpan.setOpaque(false);
		montagepan.add(sortpan);
		
		// Date sorting is the starting mode and starts descending, so the newest rows come first.
		m_SortStyleDate = new TagToggleButton(" "+RxText.L_DATE+" "+" ");
		m_SortStyleDate.setSelected(true);
		m_SortStyleDate.m_Descending = true;
		m_SortStyleID = new TagToggleButton(" ID  ");
		m_SortStyleName = new TagToggleButton(" "+RxText.L_NAME+" "+" ");
		
		LayoutTools.makeSameSize( new JComponent[]{m_SortStyleDate,m_SortStyleID,m_SortStyleName}, (short) 1 );

		// The group lets only one button be selected at a time, so the sort normally receives a
		// single true selection flag.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_SortStyleDate);
		bg.add(m_SortStyleID);
		bg.add(m_SortStyleName);

		sortpan.add(Box.createHorizontalGlue());
		sortpan.add(m_SortStyleDate);
		sortpan.add(Box.createHorizontalStrut(4));
		sortpan.add(m_SortStyleID);
		sortpan.add(Box.createHorizontalStrut(4));
		sortpan.add(m_SortStyleName);
		
		// Shared by all three buttons. The pressed button's m_Descending has already been flipped
		// by its mousePressed listener before this action fires on release, so the sort uses the
		// new direction.
		ActionListener sortlist = new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				
				// while the list is still being built, wait for it in the background and sort afterwards
				if( m_SettingList ){
					// Only the first click during a rebuild starts a waiter. It polls
					// m_SettingList every 100 ms, then re-runs this handler on the event thread
					// with a null event, which reads the buttons' state at that moment rather than
					// at click time.
					if( m_SortWaiter == null ){
						System.out.println("PatientListScrollPane:patient list still being built, can't yet sort, waiting...");
						m_SortWaiter = new Thread( new Runnable(){
							
							public void run(){
								while(true){
									try{ Thread.sleep(100); }catch(InterruptedException e){}
									if( !m_SettingList )break;
								}
								javax.swing.SwingUtilities.invokeLater( new Runnable(){public void run(){actionPerformed(null);}});
								m_SortWaiter = null;
							}
						});
						m_SortWaiter.start();
					}
					return;
				}
				System.out.println("SortStyleDate.isSelected():"+m_SortStyleDate.isSelected());
				System.out.println("SortStyleDate.m_Descending:"+m_SortStyleDate.m_Descending);
				System.out.println("SortStyleID.isSelected():"+m_SortStyleID.isSelected());
				System.out.println("SortStyleID.m_Descending:"+m_SortStyleID.m_Descending);
				System.out.println("SortStyleName.isSelected():"+m_SortStyleName.isSelected());
				System.out.println("SortStyleName.m_Descending:"+m_SortStyleName.m_Descending);
				
				// The main frame shows a wait cursor for the length of the synchronous sort and is
				// reset afterwards.
				m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				sortPatients(m_SortStyleDate.isSelected(),m_SortStyleDate.m_Descending,m_SortStyleID.isSelected(),m_SortStyleID.m_Descending,m_SortStyleName.isSelected(),m_SortStyleName.m_Descending);
				
				m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			
		};
		
		m_SortStyleDate.addActionListener(sortlist);
		m_SortStyleID.addActionListener(sortlist);
		m_SortStyleName.addActionListener(sortlist);
		
		// Capping the title bar at its preferred height makes the vertical BoxLayout give spare
		// height to the scroll pane instead.
		fadepan.setMaximumSize(new Dimension(9999,fadepan.getPreferredSize().height));
		
		add(fadepan);

		add(Box.createVerticalStrut(8));			
		add(m_ScrollPane);
		
		m_BusyAnim = new BusyIndicator();
		m_BusyAnim.setOpaque(false);
		m_BusyAnim.setMessage("Reading Patient Information...");
		m_BusyAnim.setPreferredSize(new Dimension(100,100));
	}
	
	/**
	 * Replaces the rows with a read-only, word-wrapping text area sized to the scroll pane's
	 * current size. The element lists are untouched, so a later sortPatients brings the rows back.
	 * getParent must not be null when this is called.
	 */
	public void showErrorArea(String msg){
		
		m_PatientPanel.removeAll();
		
		JTextArea area = new JTextArea(10,10);
		area.setOpaque(false);
		area.setForeground(FadeBoxPanel.m_TextColor);
		area.setLineWrap(true);
		area.setEditable(false);
		area.setWrapStyleWord(true);
		area.setText(msg);
		
		int w = m_ScrollPane.getWidth();
		int h = m_ScrollPane.getHeight();
		Dimension d = new Dimension(w,h);
		
		area.setPreferredSize(d);
		area.setMinimumSize(d);
		area.setMaximumSize(d);
		
		area.setSize(d);
		
		m_PatientPanel.add(area);
		
		revalidate();
		repaint();
		getParent().repaint();
		
	}
	
	/**
	 * Replaces the rows with one label centered both ways: vertical glue above and below, and
	 * equal horizontal struts computed from the scroll pane width.
	 */
	public void showErrorMsg(String msg){
	
		m_PatientPanel.removeAll();
		m_PatientPanel.add(Box.createVerticalGlue());
		
		final JPanel southMiddle = new JPanel();
		southMiddle.setOpaque(false);
		southMiddle.setLayout(new BoxLayout(southMiddle,BoxLayout.X_AXIS));
		
		final JLabel errLabel = new JLabel(msg);
		errLabel.setOpaque(false);
		errLabel.setForeground(FadeBoxPanel.m_TextColor);
		
		// center the label horizontally with equal struts on both sides
		Dimension labSize = errLabel.getPreferredSize();
		int spaceW = m_ScrollPane.getWidth();
		int strutW = 0;
		// With a 400-pixel pane and a 200-pixel label each strut is 100; a label wider than the
		// pane gets zero-width struts rather than a negative width.
		if( spaceW > labSize.width ){
			strutW = (spaceW-labSize.width)/2;
		}
		
    	southMiddle.add( Box.createHorizontalStrut(strutW) );
		southMiddle.add( errLabel );
		southMiddle.add( Box.createHorizontalStrut(strutW) );
		
		// Recomputes the struts whenever the scroll pane resizes, so the label stays centered.
		m_ScrollPane.addComponentListener( new ComponentAdapter(){

			public void componentResized(ComponentEvent ce){
		    	
		    	southMiddle.removeAll();
		    	Dimension labSize = errLabel.getPreferredSize();
		    	int spaceW = m_ScrollPane.getWidth();
		    	int strutW = 0;
		    	if( spaceW > labSize.width ){
		    		strutW = (spaceW-labSize.width)/2;
		    	}
		    	southMiddle.add( Box.createHorizontalStrut(strutW) );
				southMiddle.add(errLabel);
				southMiddle.add( Box.createHorizontalStrut(strutW) );
			}
			
		}
		);
		
		m_PatientPanel.add(southMiddle);
		
		m_PatientPanel.add(Box.createVerticalGlue());
	}
	
	public void showBusy(){
		
		showBusy(null);
		
	}
	
	/**
	 * Appends glue, the indicator and more glue to whatever m_PatientPanel already holds, without
	 * clearing it; a null msg keeps the previous message. setPatientList later hides and stops the
	 * indicator.
	 */
	public void showBusy(String msg){
		
		m_PatientPanel.add(Box.createVerticalGlue());
		
		if( msg != null )m_BusyAnim.setMessage(msg);
		m_PatientPanel.add(m_BusyAnim);
		m_PatientPanel.add(Box.createVerticalGlue());

		m_BusyAnim.setVisible(true);
		m_BusyAnim.start();
		
	}
	
	public void setTitle(String title){
		
		m_TitleLabel.setText(title);
		
	}
	
	public ArrayList<CPatient> getPatientList(){
		
		return m_CPatients;

	}
	
	/**
	 * Removes every element whose patient_id equals the given person ID, then re-sorts, which also
	 * rebuilds the visible rows.
	 */
	public void removePatient(CPatient new_cpatient){
		
		if( m_CurrentPatientList != null ){
			
			// Matches are collected first and removed afterwards, because removing inside the
			// for-each loop would throw ConcurrentModificationException.
			LinkedList<PatientListElement> rlist = new LinkedList<PatientListElement>();
			for( PatientListElement pelem : m_CurrentPatientList ){
				if( pelem.patient_id == new_cpatient.getPersonID() ){
					rlist.add(pelem);
				}
			}
			
			if( !rlist.isEmpty() ){
				
				System.out.println("PatientListScrollPane:addPatient:patient found: remove patients from list:"+rlist.size());
				m_CurrentPatientList.removeAll(rlist);
			}
			
			
			sortPatients();
			
		}
		
	}

	/**
	 * Whether or not the patient is already listed, the result is one fresh element stamped with
	 * the current date and time, so under the default descending date sort the patient moves to
	 * the top. The element is always built as having a photo, so a photo lookup starts for any
	 * positive person ID.
	 */
	public void addPatient(CPatient new_cpatient){

		if( m_CurrentPatientList != null ){
			
			boolean found = false;
			int newdate = RxTimeTools.getDateInt();
			int newtime = RxTimeTools.getTimeInt();

			PatientListElement found_el = null;
			
			for( PatientListElement pelem : m_CurrentPatientList ){
					
				if( pelem.patient_id == new_cpatient.getPersonID() ){
					System.out.println("PatientListScrollPane:addPatient:patient found: update access date");
					found_el = pelem;
					found = true;
					break;
				}
				
			}

			if( !found ){
				
				System.out.println("PatientListScrollPane:addPatient:patient not found: insert new patient to list");
				JPanel add_el = addPatientComponents(new_cpatient,newdate,newtime,true);
				// The element is read back from the panel's client property, where
				// addPatientComponents stored it.
				m_CurrentPatientList.add((PatientListElement) add_el.getClientProperty("Romexis.PatientListElement"));
				
			}else{
				
				if( found_el != null ){
					// The old element is dropped first, so the patient does not appear twice.
					m_CurrentPatientList.remove(found_el);
				}
				
				JPanel add_el = addPatientComponents(new_cpatient,newdate,newtime,true);
				m_CurrentPatientList.add((PatientListElement) add_el.getClientProperty("Romexis.PatientListElement"));
				
			}
			
			sortPatients();
			
		}
		
	}
	
	public void setPatientList(ArrayList<CPatient> cpatients,ArrayList<Integer> dates){
		
		setPatientList(cpatients,dates,null);
		
	}
	
	/**
	 * Empties both the visible rows and the element list.
	 */
	public void clearPatientList(){
		
		m_PatientPanel.removeAll();
		m_CurrentPatientList.clear();
		m_CPatients = null;
		
		revalidate();
		
	}
	
	/**
	 * Rebuilds everything from cpatients. When dates and times are not null they are read at the
	 * same index as cpatients, so each needs at least as many entries. When they are null, each
	 * patient's own access date and time are used instead.
	 */
	public void setPatientList(ArrayList<CPatient> cpatients,ArrayList<Integer> dates,ArrayList<Integer> times){

		System.nanoTime();
		// Sort clicks from here until the flag is cleared are deferred by the waiter thread.
		m_SettingList = true;
		m_PatientPanel.removeAll();
		m_CurrentPatientList.clear();
		m_CPatients = cpatients;
		
		ImageInfo thislice = new ImageInfo();
		thislice.setImageType(CImage.TYPE_PHOTO);
		thislice.setImageSubType(CImage.IST_FACE_PHOTO);

		// ids of patients that have a photo
		HashMap<Integer,Boolean> map = new HashMap<Integer,Boolean>();
		
		try{
			
			// One query for all face photos yields the set of patient IDs that have one, so rows
			// without a photo start no loading thread; if the query fails the map stays empty and
			// every row keeps the placeholder.
			LinkedList<ImageInfo> pt_infos = m_App.getImagingProxy().getImageInfos(thislice);
			
			Iterator<ImageInfo> iterator =  pt_infos.iterator();
			while( iterator.hasNext() ){
				ImageInfo thislice2 = iterator.next();
				map.put(thislice2.getPatientID(), true);
			}
			
				
		}catch( Exception e ){

			e.printStackTrace(System.out);
		}
		
		int px = 0;
		int numCores = Runtime.getRuntime().availableProcessors();
        int psize = cpatients.size();
        
        Thread[] tparse = new Thread[numCores];
        JPanel[] panels = new JPanel[psize];
        
        counter = 0;
        
		Iterator<CPatient> pi =          cpatients.iterator();
		while( pi.hasNext() ){
			final CPatient cpat = pi.next();

			boolean haspic = false;
			if( ( map.get(cpat.getPersonID()) ) != null ){
				haspic = true;
			}
			
			// Every patient gets an element in m_CurrentPatientList, but only the first m_MaxShow
			// panels (200 by default) are added to the screen.
			JPanel pan = addPatientComponents(cpat,(dates!=null?dates.get(px):cpat.getAccessDate()),(times!=null?times.get(px):cpat.getAccessTime()),haspic);
			m_CurrentPatientList.add( (PatientListElement) pan.getClientProperty("Romexis.PatientListElement") );
			if( px < m_MaxShow ){
				m_PatientPanel.add( pan );
			}

			px++;
		}
		
		// The wheel scroll step is one sixth of the first row's preferred height; a 72-pixel row
		// scrolls 12 pixels per unit.
		int incunit = 0;
		if( m_PatientPanel.getComponentCount() > 0 ){
			Component getcomp = m_PatientPanel.getComponent(0);
			Dimension comdim = getcomp.getPreferredSize();
			incunit = (int) comdim.getHeight();
			m_ScrollPane.getVerticalScrollBar().setUnitIncrement(incunit/6);
		}

		m_BusyAnim.setVisible(false);
		m_BusyAnim.stop();

		revalidate();
		repaint();
		
		// Cleared last, so a waiting sort thread acts only after the rows and layout are in place.
		m_SettingList = false;
		
	}
	
	/**
	 * Builds one row: a PseudoButtonPanel holding the placeholder icon and a two-line text block,
	 * with a PatientListElement describing it stored under the client property key that callers
	 * read back. Label widths come from the scroll pane's size at the time of the call.
	 */
	private JPanel addPatientComponents(final CPatient cpat,final int date,final int time,final boolean haspic){
		
		Person p = cpat.getPerson();
		final int patient_id = p.getPersonID();
		
		JPanel montagepan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		montagepan.setOpaque(false);
		
		final PatientListElement ple = new PatientListElement();
		
		final PseudoButtonPanel petrus = new PseudoButtonPanel(m_ScrollPane,patient_id,m_Action,defpats,montagepan);
		petrus.setPopup(m_Popup);
		
		// In black mode the element's image starts as the large placeholder, and the photo thread
		// may replace it later.
		if( FadeBoxPanel.m_BlackMode )ple.image = defpatsi_big;
		
		// Only person IDs above zero with a known photo start a loader thread, and each thread
		// fetches the first face photo listed for that patient.
		if( patient_id > 0 && haspic ){
			
				// load the patient photo in the background and swap it in when ready
				new Thread( new Runnable(){
			
					public void run(){
						
						ImageInfo thisimginfo = new ImageInfo();
						thisimginfo.setPatientID(patient_id);
						thisimginfo.setImageType(CImage.TYPE_PHOTO);
						thisimginfo.setImageSubType(CImage.IST_FACE_PHOTO);
						
						LinkedList<ImageInfo> limginfos = null;
						try{
							
							limginfos = m_App.getImagingProxy().getImageInfos(thisimginfo);

						}catch(Exception e ){
							e.printStackTrace(System.out);
						}
						
						if( limginfos != null && limginfos.size() > 0 ){
									
							CImage actualcimage = null;
							try {
								// If the first fetch decodes to no image, the same image info is
								// fetched again with the two boolean arguments reversed and
								// decoded once more.
								actualcimage = m_App.getImagingProxy().getCImage(limginfos.getFirst(),false,true);
								
								CDecodedImage decodedImage = new CDecodedImage(actualcimage);
								decodedImage.decode();
								
								if( decodedImage.getImage() == null ){
									CImage actualcimage2 = null;
									actualcimage2 = m_App.getImagingProxy().getCImage(limginfos.getFirst(),true,false);
									decodedImage = new CDecodedImage(actualcimage2);
									decodedImage.decode();
								}
								
								if( decodedImage.getImage() != null ){
									BufferedImage actual_photo = decodedImage.getImage();
									BufferedImage scaledbi = null;
									// Black mode yields a circular small icon plus a circular
									// large image for the element; otherwise only a rounded small
									// icon is made.
									if( FadeBoxPanel.m_BlackMode ){
										scaledbi = ImageTools.getCircularScaledImage(actual_photo, PatientListScrollPane.defw, PatientListScrollPane.defh);
										ple.image = ImageTools.getCircularScaledImage(actual_photo, defw_big, defh_big);
									}else{
										scaledbi = ImageTools.getRoundedScaledImage(actual_photo, PatientListScrollPane.defw, PatientListScrollPane.defh);
									}
									petrus.setIcon(new ImageIcon(scaledbi));
								}else{
									System.out.println("PatientListScrollPane:addPatientComponents:cdimage.getImage() == null");
								}
								
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}	
						}
					}

				}).start();
		}
		
		montagepan.add(Box.createHorizontalStrut(8));
		
		// The shown and sorted date defaults to the birth date and is replaced by the given date
		// whenever that is positive; with date 0 the row both shows and sorts by the birth date.
		int pdate = p.getDateOfBirth();
		if( date > 0 )pdate = date;
		
		// -666 marks a patient that has never been accessed
		String datestr;
		if( date == -666 ){
			datestr = ResEdu.M_DATE_NEVER;
		}else{
			datestr = RxTimeTools.formatDate(pdate);
		}
		
		TagLabel fixel1 = new TagLabel(datestr);
		fixel1.setHorizontalTextPosition(SwingConstants.CENTER);
		fixel1.setHorizontalAlignment(SwingConstants.CENTER);
		// Fixing the minimum, preferred and maximum width at 90 keeps the date column aligned
		// across rows.
		fixel1.setPreferredSize(new Dimension(90,fixel1.getMinimumSize().height));
		fixel1.setMinimumSize(new Dimension(90,fixel1.getMinimumSize().height));
		fixel1.setMaximumSize(new Dimension(90,fixel1.getMinimumSize().height));

		petrus.m_DateLabel = fixel1;

		JPanel col2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel row2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel row3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		col2.add(Box.createVerticalStrut(4));
		col2.add(row2);
		col2.add(Box.createVerticalStrut(2));
		col2.add(row3);
		col2.setOpaque(false);
		row2.setOpaque(false);
		row3.setOpaque(false);
		montagepan.add( col2 );
		
		// When RxSettings.getGN(51,0) returns 1 the first name comes first; any other value shows
		// the last name first.
		String fullname = "";
		if( RxSettings.getGN(51,0) == 1 ){
			fullname += p.getFirstName();
			fullname += " ";
			fullname += p.getLastName();	
		}else{
			fullname += p.getLastName();
			fullname += " ";
			fullname += p.getFirstName();	
		}
		
		String pid = "";
		if( pidUsage == 0 ){
			pid = p.getExternalID();
		}else if( pidUsage == 1 ){
			pid = p.getOtherID();	
		}else{
			pid = Integer.toString(patient_id);
		}
		String ageformatted = cpat.getAge();
		// The right-hand text starts as attribute 31, is replaced by attribute 202 when that is
		// set, and both give way to attribute 203 when it is set, prefixed by "AE:" and attribute
		// 204 if present; with 204 = X and 203 = Y the text is "AE:X, Y".
		String final_otherid = cpat.getAttribString(31);
		
		String accNum_CloudCaseStatus = cpat.getAttribString(201);
		String registration_zone = cpat.getAttribString(202);
		final_otherid = registration_zone != null ? registration_zone : final_otherid;
		
		String aeTitle = cpat.getAttribString(204);
		String sourceAE = cpat.getAttribString(203);
		if( sourceAE != null ){
			final_otherid = aeTitle != null ? "AE:"+aeTitle+", "+sourceAE : sourceAE;
		}
		
		String pidtext = ResApp.L_PATIENT_ID_SHORT+":"+pid;
		final JLabel jp5 = new JLabel(pidtext);
		jp5.setForeground(FadeBoxPanel.m_TextColor);
		jp5.setFont(jp5.getFont().deriveFont(0, 14));
		
		final String final_ageformatted = ageformatted;
		
		String displage = final_ageformatted;
		// The age line shows the cloud case status instead whenever attribute 201 is present.
		if( accNum_CloudCaseStatus != null ){
			
			displage = ResImg.L_CloudCaseStatus+":"+accNum_CloudCaseStatus;
		}else{
			displage = ResResource.L_AGE+":"+displage;
		}
		
		final JLabel jp4 = new JLabel(displage);
		jp4.setForeground(FadeBoxPanel.m_TextColor);
		jp4.setFont(jp4.getFont().deriveFont(0, 14));
		
		final JLabel jp3 = new JLabel(final_otherid);
		jp3.setForeground(FadeBoxPanel.m_TextColor);
		jp3.setFont(jp4.getFont().deriveFont(0, 14));
		jp3.setHorizontalAlignment(JLabel.RIGHT);
		
		final JLabel jp2 = new JLabel(fullname);
		jp2.setForeground(FadeBoxPanel.m_TextColor);
		jp2.setFont(jp2.getFont().deriveFont(0, 18));

       	petrus.addTextLabel(jp2);
       	petrus.addTextLabel(jp3);
       	petrus.addTextLabel(jp4);
       	petrus.addTextLabel(jp5);
		
		// Widths start from the scroll pane width minus 40. Each label gets half of what remains
		// after the icon width plus 45 per preceding label. With 560 left and a 56-wide icon the
		// name gets 252, the other ID 229, the patient ID 207 and the age 184; in small mode the
		// name gets 560-56-30 = 474 instead.
		Dimension available = m_ScrollPane.getSize();
		available.width -= 40;
	
		int w2 = 45;
		
		int migpart = 0;
		
		if( defpats != null ){
			int w =defpats.getIconWidth(); 
			migpart += w;
		}
		
		row2.add(jp2);
		
		Dimension d4 = null;
		if( UITools.isInSmallYMode() ){
			d4 = new Dimension( available.width-migpart-30 , (int) jp2.getPreferredSize().getHeight() );
		}else{
			d4 = new Dimension( (available.width-migpart)/2 , (int) jp2.getPreferredSize().getHeight() );
		}
		jp2.setPreferredSize(d4);
		jp2.setMaximumSize(d4);
		
		row2.add(Box.createHorizontalGlue());
		
		// the other id is left out in small mode
		if( !UITools.isInSmallYMode() ){
			row2.add(jp3);
		}
		row2.add(Box.createHorizontalStrut(4));
		migpart += w2;
		
		Dimension d3 = new Dimension( (available.width-migpart)/2 , (int) jp3.getPreferredSize().getHeight() );
		jp3.setPreferredSize(d3);
		jp3.setMaximumSize(d3);
		
		row3.add(jp5);
		
		migpart += w2;
		
		Dimension d5 = new Dimension( (available.width-migpart)/2 , (int) jp5.getPreferredSize().getHeight() );
		jp5.setPreferredSize(d5);
		jp5.setMaximumSize(d5);
		
		row3.add(Box.createHorizontalGlue());
		row3.add(jp4);
		
		migpart += w2;
		
		Dimension d6 = new Dimension( (available.width-migpart)/2 , (int) jp4.getPreferredSize().getHeight() );
		jp4.setPreferredSize(d6);
		jp4.setMaximumSize(d6);

		row3.add(Box.createHorizontalGlue());
		row3.add(fixel1);
		row3.add(Box.createHorizontalStrut(4));
		
		ple.date = pdate;
		ple.time = time;
		ple.display = petrus;
		ple.id = pid;
		ple.name = fullname;
		ple.patient_id = patient_id;
		ple.patient = cpat;
		petrus.putClientProperty("Romexis.PatientListElement", ple);

		
		// Maximum height is pinned to the preferred height so the vertical BoxLayout does not
		// stretch rows. Width follows the scroll pane, or is 9999 while the pane has no width yet.
		int pheight = (int) petrus.getPreferredSize().getHeight();
		int addsize = 9999;
		if( m_ScrollPane.getWidth() > 1 ){
			addsize = m_ScrollPane.getWidth();
		}
		petrus.setMaximumSize(new Dimension(addsize,pheight));
		
		return petrus;
		
	}
	
	/**
	 * Case-insensitive substring search over each element's ID and name; "smi", for example,
	 * matches the name "SMITH JOHN". The hits become m_SearchPatientList and are sorted and shown
	 * under the title "Results". An empty string ends the search, restoring the full list and the
	 * original title. search must not be null.
	 */
	public void filterPatients(String search){

		if( !search.isEmpty() ){

			// retry a few times if the list is modified concurrently
			int trycount = 0;
			while( true ){
				try{
					
					search = search.toUpperCase();
					
					ArrayList<PatientListElement> newlist = new ArrayList<PatientListElement>();
					for( PatientListElement i : m_CurrentPatientList ){
						if( 
								(
									i.id != null && i.id.toUpperCase().indexOf(search) >= 0
								)
								||
								(
									i.name != null && i.name.toUpperCase().indexOf(search) >= 0
								)
								
							){
							newlist.add(i);
						}	
					}
					
					setTitle("Results");
						m_SearchPatientList = newlist;
						sortPatients();
						
						break;
					}catch( Exception e ){
						e.printStackTrace(System.out);
						// Waits half a second between attempts and gives up silently after the
						// tenth failure, leaving the previous display.
						try{ Thread.sleep(500); }catch(Exception e2){}
						if( ++trycount >= 10)return;
						
					}
				}
				
		
		}else{
			
			// An empty search does nothing when no search was active.
			if( m_SearchPatientList != null ){
				
				m_SearchPatientList = null;
				sortPatients();
				setTitle(m_Title);

			}
			
		}
		
	}
	
	/**
	 * Re-sorts using whatever the three buttons currently show; used after every list change.
	 */
	public void sortPatients(){
		
		sortPatients(m_SortStyleDate.isSelected(),m_SortStyleDate.m_Descending,m_SortStyleID.isSelected(),m_SortStyleID.m_Descending,m_SortStyleName.isSelected(),m_SortStyleName.m_Descending);
		
	}

	
	
	/**
	 * Sorts the active list in place, then refills m_PatientPanel from its head. The flags are
	 * applied in date, ID, name order. Collections.sort is stable, so elements with equal keys
	 * keep their previous relative order.
	 */
	private void sortPatients(final boolean sortByDate,final boolean descending_date,final boolean sortById,final boolean descending_id,final boolean sortByName,final boolean descending_name){
		
		if( m_Sorting ){
			System.out.println("PatientListScrollPane:sortPatients:already sorting patients...");
			return;
		}
		m_Sorting = true;
		// Because the list is sorted in place, the chosen order persists, and later adds and
		// removes start from it.
		ArrayList<PatientListElement> currents = m_CurrentPatientList;
		if( m_SearchPatientList != null )currents = m_SearchPatientList;
		
		if( sortByDate ){
			Collections.sort(currents, new Comparator<PatientListElement>(){

				@Override
				public int compare(PatientListElement el1,PatientListElement el2) {
					
					// Ascending order compares date, then time; descending swaps the operands, so
					// with dates 20 and 21 the element dated 21 comes first.
					if( !descending_date ){
						int eldiff = el1.date - el2.date;
						if( eldiff == 0 ){
							eldiff = el1.time - el2.time;
						}
						return eldiff;
					}else{
						int eldiff = el2.date - el1.date;
						if( eldiff == 0 ){
							eldiff = el2.time - el1.time;
						}
						return eldiff;
						
					}
				}

			});	
		}
		
		if( sortById ){
			Collections.sort(currents, new Comparator<PatientListElement>(){

				@Override
				public int compare(PatientListElement el1,PatientListElement el2) {
					
					// Elements with no ID sort after all others in both directions.
					if( el1.id == null ){
						if( el2.id == null )return 0;
						return 1;
					}else{
						if( el2.id == null )return -1;
					}
					
					if( !descending_id ){
						return el1.id.toUpperCase().compareTo(el2.id.toUpperCase());
					}else{
						return el2.id.toUpperCase().compareTo(el1.id.toUpperCase());
					}
				}
				
			});
		}
		
		if( sortByName ){
			Collections.sort(currents, new Comparator<PatientListElement>(){

				@Override
				public int compare(PatientListElement el1,PatientListElement el2) {
					
					// Elements with a null name sort after all others in both directions.
					if( el1.name == null ){
						if( el2.name == null )return 0;
						return 1;
					}else{
						if( el2.name == null )return -1;
					}
					
					if( !descending_name ){
						return el1.name.toUpperCase().compareTo(el2.name.toUpperCase());
					}else{
						return el2.name.toUpperCase().compareTo(el1.name.toUpperCase());
					}
				}
				
			});
		}
		
		// The visible rows are rebuilt from scratch, so the panel order matches the sorted list.
		m_PatientPanel.removeAll();
		
		int numadd = 0;
		for( PatientListElement i : currents ){
			m_PatientPanel.add(i.display);
			if( numadd >= m_MaxShow )break;
			numadd++;
		}
		
		invalidate();
		validate();
		revalidate();
		
		// The parent's layout pass and the repaint are queued until after the current event, so
		// the parent sees the new child sizes.
		SwingUtilities.invokeLater( new Runnable(){
			
			public void run(){
				
				PatientListScrollPane.this.getParent().invalidate();
				PatientListScrollPane.this.getParent().validate();
				
				PatientListScrollPane.this.repaint();
			}
			
		});

		m_Sorting = false;
	}
	
	/**
	 * Removes all rows from the screen but keeps both element lists, so the next sortPatients
	 * shows them again.
	 */
	public void redrawPatients(){
		
		m_PatientPanel.removeAll();
		
		invalidate();
		validate();
		revalidate();
		
	}
	
	/**
	 * Sort button that draws its own rounded face, label and direction arrow; each button keeps
	 * its own m_Descending, which changes only when the button is pressed while already selected.
	 */
	class TagToggleButton extends JToggleButton {
		
		/**
		 * Direction read by the sort; drawn as a down arrow when true and an up arrow when false.
		 */
		boolean m_Descending;
	    Font m_SansFont;
	    
	    public TagToggleButton(String l){
			
			super(l);
			
			setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,14.0f));
			
			// Font used only for drawing the arrow glyph.
			m_SansFont = new Font ("SansSerif", Font.BOLD, 14);
			
			setHorizontalAlignment(LEFT);

			putClientProperty("CYREREX_PLAIN_BUTTON",Boolean.TRUE);
			
			// put our listener first so the sort direction flips before the button's own handling
			MouseListener ml[] = getMouseListeners();
			MouseListener nml[] = new MouseListener[ml.length+1];
			for( int i = 0; i < ml.length; i++ ){
				
				nml[i+1] = ml[i];
			
				removeMouseListener(ml[i]);
				
			}
			nml[0] = new MouseAdapter(){
	        	
	            @Override
	            public void mousePressed(MouseEvent e) {

	            	System.out.println("TagToggleButton:mouseClicked:"+m_Descending);
	            	// Pressing the already-selected button reverses its direction; pressing an
	            	// unselected one only selects it, through the later listeners, and keeps its
	            	// stored direction.
	            	if( isSelected() ){
	            		m_Descending = !m_Descending;
	            		repaint();
	            	}
	            }
	            
	      };
	      
	      for( MouseListener mll : nml ){
				addMouseListener(mll);
	      }
		}
		
		
		@Override
		public Dimension getPreferredSize(){
			Dimension d = super.getPreferredSize();
			return new Dimension(d.width-2,d.height-2);
		}
		
	    /**
	     * Paints everything itself, without calling super: a light gray rounded face when selected
	     * and white otherwise, the text at x=1 and 8 pixels above the bottom, and the arrow 18
	     * pixels in from the right edge.
	     */
	    public void paintComponent(Graphics g) {
	    	
	    	Graphics2D g2 = (Graphics2D)g;
	    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	      if( isSelected() ){
	    	  
	    	  setForeground(Color.BLACK);
	    	  g.setColor(Color.LIGHT_GRAY);
	    	  
	    	  g.fillRoundRect(0, 2, getWidth(), getHeight()-3, 16, 16); 	
	      	
	      }else{

	    	  setForeground(Color.BLACK);
	    	  g.setColor(Color.WHITE);
	    	  g.fillRoundRect(0, 2, getWidth(), getHeight()-3, 16, 16); 
	    	  
	      }
	      
	      g2.setColor(getForeground());
	      
	      String text = getText();
	      
	      g2.drawString(text, 1, getHeight()-8);

	      g2.setFont(m_SansFont);
		  g2.drawString(m_Descending ? "\u25BC" : "\u25B2", getWidth()-18, getHeight()-7);
	      
	    }
	}
}
