/*
 * Swing panel that searches patients by ID or name, lists the hits in a table and runs actions on
 * the selected rows: open, add, edit, add template or virtual patients, assign, view assignments,
 * and inactivate or delete. onFind fills m_PatientList from the resource proxy, filters it by
 * regular expression when the server reports Firebird database info, attaches providers from the
 * cached user list and hands the list to the table. Every row action reads the table selection
 * back as an index into m_PatientList, so the list and the table rows must stay in the same order.
 * setUser has to run after construction because it sets button visibility from permissions and
 * clears any earlier results.
 */
package vallanix.patient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * The whole UI is built once in the constructor; the button fields are assigned in createButtons,
 * so every method that touches them depends on create_GUI having already run.
 */
public final class PatientSelectionPanel extends RxPanel
{

	/**
	 * Background colours of the search field, set by selectionTypeChanged: gray for search by ID
	 * (combo index 0) and light blue for search by name (index 1).
	 */
	private static final Color						LIGHT_BLUE = new Color(242, 242, 255);
	private static final Color						LIGHT_GRAY = new Color(245, 245, 245);

	private RxTextField								m_NameOrIDField;
	private JComboBox<String>						m_SelectionCombo;
	private DateComboBox							m_DateOfBirthCombo;
	private JButton									m_ButtonFind;
	private JButton									m_ButtonFindAssigned;
	private JButton									m_ButtonAddTemplate;
	private JButton									m_ButtonAddVirtual;
	private JButton									m_ButtonSelect;
	private JButton									m_ButtonAddPatient;
	private JButton									m_ButtonAssign;
	private JButton									m_ButtonAssignments;
	private JButton									m_ButtonInactivate;
	private JButton									m_ButtonDelete;

	/**
	 * Indexes into the selection combo; they must match the order of findItems in create_GUI,
	 * where the ID entry comes first.
	 */
	private static final int						IDX_ID = 0;
	private static final int						IDX_NAME = 1;

	/**
	 * Current search result; table row i shows element i. setUser sets it to null, onFind replaces
	 * it, and onInactivate removes patients from it.
	 */
	protected AbstractList<CPatient>				m_PatientList;
	/**
	 * Lazily loaded user list used to attach providers to patients and to resolve assignment
	 * providers; getUsers fills it, and setVisible(true) and onRefresh reset it to null so the
	 * next use reloads it.
	 */
	private LinkedList<CUser>						m_CUsers;
	private CUser									m_CUser;
	private JPanel									m_TablePanel;
	protected RxTable								m_PatientTable;
	private IFiles									m_FilesService;
	private IResourceProxy							m_ResourceProxy;
	private IRxApplication							m_App;
	/**
	 * Other patient list panes that must drop a patient after it is inactivated or deleted here;
	 * setPatientListScroll keeps it free of duplicates.
	 */
	private LinkedList<PatientListScrollPane>		m_PatientListScrolls = new LinkedList<PatientListScrollPane>();
	private IImagingProxy							m_ImagingProxy;

	/**
	 * Set for the whole run of onSelect(CPatient) so that a second select or double click during
	 * an open is ignored; the finally block and the access-reason cancel path clear it again.
	 */
	public volatile boolean							m_PatientOpening = false;


	/**
	 * The services are stored before create_GUI runs because create_GUI reads m_App for the local
	 * settings and the main frame's screen size.
	 */
	public PatientSelectionPanel(IRxApplication app, IResourceProxy resProxy, IImagingProxy imagingProxy, IFiles filesService)
	{
		super(BoxLayout.Y_AXIS, null);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		m_App = app;
		m_ResourceProxy = resProxy;
		m_FilesService = filesService;
		m_ImagingProxy = imagingProxy;
		create_GUI();
		revalidate();
	}

	/**
	 * Duplicates are detected with contains, which compares with equals; a repeated pane is only
	 * reported on standard output and is not added again.
	 */
	public void setPatientListScroll(PatientListScrollPane patientListScroll)
	{
		if (!m_PatientListScrolls.contains(patientListScroll))
			m_PatientListScrolls.add(patientListScroll);
		else
			System.out.println("PatientSelectionPanel:setPatientListScroll:already contains:"+patientListScroll);
	}

	@Override
	public void setInitialFocus()
	{
		// The panel takes focus first and then hands it to the search field, so typing starts in
		// the name or ID field.
		requestFocusInWindow();
		m_NameOrIDField.requestFocusInWindow();
	}

	public CUser getUser()
	{
		return m_CUser;
	}

	/**
	 * A null user hides every permission-controlled button. The template and virtual buttons are
	 * also hidden whenever m_App reports feature 9 as unlicensed, whatever the permissions. The
	 * list and the table are cleared so one user's results never remain visible for the next.
	 */
	public void setUser(CUser user)
	{
		m_CUser = user;
		m_ButtonFind.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_VIEW_ALL_PATIENTS):false);
		m_ButtonAddPatient.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS):false);
		m_ButtonAssign.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_ASSIGN_PATIENTS):false);
		m_ButtonAssignments.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_ASSIGN_PATIENTS):false);
		// The license check overrides the permission checks only for the two template-related
		// buttons; the other buttons depend on permissions alone.
		if ( !m_App.isModuleOrFeatureLicensed(9) )
		{
			m_ButtonAddTemplate.setVisible(false);
			m_ButtonAddVirtual.setVisible(false);
		}
		else
		{
			m_ButtonAddTemplate.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_MANAGE_TEMPLATE_PATIENTS):false);
			m_ButtonAddVirtual.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_ADD_PATIENTS):false);
		}
		m_ButtonInactivate.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_INACTIVATE_PATIENTS):false);
		m_ButtonDelete.setVisible( m_CUser!=null?m_CUser.hasPermission(CUser.PERM_INACTIVATE_PATIENTS):false);
		m_PatientList = null;
		m_PatientTable.setTableData(null);
		repaint();
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		// Dropping the cached users on each show makes the next getUsers call fetch a current
		// list.
		if ( isVisible )
			m_CUsers = null;
		super.setVisible(isVisible);
	}

	/**
	 * Builds a toolbar row (search type combo, text field, buttons) above the patient table. The
	 * buttons move onto two stacked rows when the single row would be wider than the screen.
	 */
	private void create_GUI()
	{
		// The order of these entries defines IDX_ID (0) and IDX_NAME (1).
		String[] findItems = {
			ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
			ResResource.L_FIND_BY + " " + ResResource.L_NAME
		};

		m_NameOrIDField = new RxTextField(32);
		m_NameOrIDField.setMaxLength(64);
		m_NameOrIDField.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_NameOrIDField.setAlignmentY(Component.TOP_ALIGNMENT);

		AbstractAction  enterAction = new AbstractAction ()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Enter runs an assigned-only search whenever the Find button is hidden, which
				// setUser does for users without PERM_VIEW_ALL_PATIENTS.
				boolean findAssigned = (m_ButtonFind.isVisible()?false:true);
				onFind(findAssigned);
			}
		};
		m_NameOrIDField.addActionListener(enterAction);
		m_Fields = new RxTextField[] { m_NameOrIDField };

		m_SelectionCombo = new JComboBox<String>(findItems);
		m_SelectionCombo.setEditable(false);
		m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
		m_SelectionCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SelectionCombo.setAlignmentY(Component.TOP_ALIGNMENT);
		AbstractAction comboAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectionTypeChanged();
			}
		};
		m_SelectionCombo.addActionListener(comboAction);
		// Restores the search type stored by selectionTypeChanged under local setting 200, falling
		// back to index 0 (search by ID).
		m_SelectionCombo.setSelectedIndex(m_App.getLocalSettings().getIntVal(200, 0));

		JPanel lineFields = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		lineFields.add(m_SelectionCombo);
		lineFields.add(PanelFactory.createFillerX());
		lineFields.add(m_NameOrIDField);
		lineFields.add(PanelFactory.createFillerX());
		m_DateOfBirthCombo = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
		m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());

		// The order of the array returned by createButtons decides the layout; index 4 is the
		// Refresh button, so the glue after it pushes the add, assign and inactivate buttons to
		// the right end.
		JButton[] buttons = createButtons();
		for (int i = 0; i < buttons.length; i++)
		{
			buttons[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			buttons[i].setAlignmentY(Component.TOP_ALIGNMENT);
			lineFields.add(PanelFactory.createFillerX());
			lineFields.add(buttons[i]);
			if (i == 4)
				lineFields.add(Box.createHorizontalGlue());
		}
		// The 44 pixel allowance lets the row be slightly wider than the screen before it is
		// split. For example, with a 1280 pixel screen a 1320 pixel row stays on one line (1276 is
		// not > 1280), while a 1330 pixel row is split (1286 > 1280).
		int scw = UITools.getScreenSize( m_App.getMainFrame()).width;
		int pcw = lineFields.getPreferredSize().width;
		if (pcw-44 > scw)
		{
			// too wide for the screen: split the buttons into two rows
			lineFields = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			// Adding the combo and the field to the new panel moves them out of the discarded one,
			// because a Swing component can have only one parent.
			lineFields.add(m_SelectionCombo);
			lineFields.add(PanelFactory.createFillerX());
			lineFields.add(m_NameOrIDField);
			lineFields.add(PanelFactory.createFillerX());
			
			// Buttons 0 to 7 go into the upper row, with glue after Refresh at index 4; the
			// remaining buttons go into the lower row, with glue after index 9 pushing the last
			// button right.
			JPanel buttonLeftLinesField = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			JPanel buttonLeftField = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			JPanel buttonRightField = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			buttonLeftLinesField.setOpaque(false);
			buttonLeftField.setOpaque(false);
			buttonRightField.setOpaque(false);
			buttonLeftLinesField.add(buttonLeftField);
			buttonLeftLinesField.add(buttonRightField);
			lineFields.add(buttonLeftLinesField);
			
			for (int i = 0; i < buttons.length; i++)
			{
				if(i<=7){
					buttonLeftField.add(PanelFactory.createFillerX());
					buttonLeftField.add(buttons[i]);
					if (i == 4)
						buttonLeftField.add(Box.createHorizontalGlue());
				}else
				{
					buttonRightField.add(PanelFactory.createFillerX());
					buttonRightField.add(buttons[i]);
					if (i == 9)
						buttonRightField.add(Box.createHorizontalGlue());
				}
			}
			lineFields.revalidate();
			pcw = lineFields.getPreferredSize().width;
		}
		lineFields.setCursor(null);
		lineFields.setBackground(LAFConstants.TAB_BLUE);
		add(lineFields);
		revalidate();
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		String[] columnNames = { ResourceLabels.L_PersonID , ResourceLabels.L_LastName , ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth, ResResource.L_AGE, ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER,
				ResResource.L_PROVIDER ,ResResource.L_TYPE, ResResource.L_ASSIGNMENTS};
		final TableModelPatient patientModel = new TableModelPatient(columnNames , null );
		m_PatientTable = new RxTable(patientModel);
		m_PatientTable.setCursor(null);

		// The ARGB buffer has the size of the splash icon and is reused on every paint of the
		// scroll pane.
		ImageIcon imsplash = ResBase.loadIcon("romexis_splash_black.png");
		final BufferedImage bi = new BufferedImage(imsplash.getIconWidth(), imsplash.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

		// After normal painting, the splash icon is drawn at 10% opacity, centred horizontally and
		// 20 pixels from the top. Before that, yellow stripes are drawn into the buffer on every
		// other unselected row under the image. SRC_ATOP on the buffer limits the stripes to
		// pixels where the icon is not transparent.
		final JScrollPane sp = new JScrollPane(m_PatientTable) 
		{
			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				Graphics2D g2 = (Graphics2D)g;
	
				Composite save0 = g2.getComposite();

				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.10f));
				Graphics2D big = bi.createGraphics();
				imsplash.paintIcon(this, big, 0, 0);
				int offset = getViewport().getViewPosition().y;

				int row_h = m_PatientTable.getRowHeight();
				offset += 20;
				// Rows are counted from 20 pixels below the scroll position. For example, with 16
				// pixel rows and no scrolling, offset is 20 and topMostRowIndex is 1; because that
				// index is odd, first_y moves on to 32, and the loop then advances 32 pixels (two
				// rows) at a time.
				int topMostRowIndex = offset / row_h;
 
				big.setColor(new Color(255, 255, 85, 165));
				int delta = topMostRowIndex % 2;

				int first_y = topMostRowIndex * row_h + (delta == 0 ? 0 : row_h);

				int last_y = offset+imsplash.getIconHeight();
				int row;
				big.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
				// With a 16 pixel row height the right side is 4, so stripes are drawn as soon as
				// the table has any row; an empty table gives 0 and only the plain icon is drawn.
				if( m_PatientTable.getRowCount()*row_h>20-row_h)
				{
					// stripe every other unselected row behind the splash image
					for (int y = first_y; y-offset < last_y; y += 2 * row_h)
					{
						row = m_PatientTable.rowAtPoint(new Point(0, y-offset+6+offset-20));
						if(row>=0 && !m_PatientTable.isRowSelected(row))
						{
							big.fillRect(0, y-offset + 6, imsplash.getIconWidth(), row_h);
						}
					}
				}
				big.dispose();
				int new_x = (getWidth() - imsplash.getIconWidth()) / 2;
				g2.drawImage(bi,new_x,20,null);
				// Restoring the saved composite keeps the 10% alpha from affecting anything
				// painted after this component.
				g2.setComposite(save0);
			}
		};
		// The viewport takes the table background so the area below the last row matches the rows.
		// Simple scroll mode repaints the whole view on each scroll, which the fixed overlay needs
		// because it does not move with the rows.
		sp.getViewport().setBackground(m_PatientTable.getBackground());
		sp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		if ( !UITools.isMac() )
			sp.getVerticalScrollBar().setUnitIncrement(m_PatientTable.getRowHeight() / 3);
		sp.setCursor(null);
		// The overlay skips selected rows, so every selection change needs a repaint of the scroll
		// pane.
		m_PatientTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				sp.repaint();
			}
		});
		// Multiple selection is used by inactivate and delete through getSelectedPatients; the
		// single-patient actions use getSelectedRow, which returns the lowest selected index.
		m_PatientTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		m_TablePanel.add(sp);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);

		MouseAdapter patmouse = new MouseAdapter()
		{
			// A double click opens the patient under the selection, just like the Select button.
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					onSelect();
			}
		};
		m_PatientTable.addMouseListener(patmouse);
		add(PanelFactory.createFillerY());
		add(m_TablePanel);
		// Column widths are derived from the preferred width of the table panel at build time.
		patientModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
	}

	/**
	 * Creates the actions and assigns the button fields that setUser later shows or hides. The
	 * order of the returned array is what create_GUI's index checks (4, 7 and 9) refer to.
	 */
	private JButton[] createButtons()
	{
		AbstractAction findAction = new AbstractAction(RxText.L_FIND)
				  {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onFind(false);
			}
				  };

				  AbstractAction findAssignedAction = new AbstractAction(ResResource.L_FIND_ASSIGNED)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onFind(true);
					}
				  };

				  AbstractAction clearAction = new AbstractAction(RxText.L_CLEAR)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onClear();
					}
				  };


				  AbstractAction refreshAction = new AbstractAction(RxText.L_REFRESH)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onRefresh();
					}
				  };


				  AbstractAction selectAction = new AbstractAction(RxText.L_SELECT)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onSelect();
					}
				  };


				  AbstractAction addPatientAction = new AbstractAction(ResResource.L_ADD_PATIENT)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onAddPatient();
					}
				  };


				  AbstractAction editPatientAction = new AbstractAction(ResResource.L_EDIT_PATIENT)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onEditPatient();
					}
				  };


				  AbstractAction addTemplateAction = new AbstractAction(ResResource.L_ADD_TEMPLATE)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onAddTemplate();
					}
				  };


				  AbstractAction addVirtualAction = new AbstractAction(ResResource.L_ADD_VIRTUAL)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onAddVirtual();
					}
				  };


				  AbstractAction assignPatientAction = new AbstractAction(ResResource.L_ASSIGN_PATIENT)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onAssignPatient();
					}
				  };


				  AbstractAction assignmentsAction = new AbstractAction(ResResource.L_ASSIGNMENTS)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onViewAssignments();
					}
				  };

				  AbstractAction inactivateAction = new AbstractAction(RxText.L_INACTIVATE)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onInactivate(false);
					}
				  };

				  AbstractAction deleteAction = new AbstractAction(RxText.L_DELETE)
				  {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						onInactivate(true);
					}
				  };


				  m_ButtonFind = new JButton(findAction);
				  m_ButtonFindAssigned = new JButton(findAssignedAction);
				  JButton button2 = new JButton(clearAction);
				  JButton button3 = new JButton(refreshAction);
				  m_ButtonSelect = new JButton(selectAction);
				  m_ButtonAddPatient = new JButton(addPatientAction);
				  m_ButtonAddTemplate = new JButton(addTemplateAction);
				  m_ButtonAddVirtual = new JButton(addVirtualAction);
				  m_ButtonAssign = new JButton(assignPatientAction);
				  m_ButtonAssignments = new JButton(assignmentsAction);
				  m_ButtonInactivate = new JButton(inactivateAction);
				  m_ButtonDelete = new JButton(deleteAction);

				  return new JButton[] { m_ButtonFind, m_ButtonFindAssigned, m_ButtonSelect, button2, button3, m_ButtonAddPatient, m_ButtonAddTemplate, m_ButtonAddVirtual, m_ButtonAssign, m_ButtonAssignments, m_ButtonInactivate };
	}

	/**
	 * Colours the field for the chosen search type and stores the index as local setting 200 for
	 * this workstation's device ID. A failure to store it is only printed, so the new search type
	 * still takes effect for this session.
	 */
	private void selectionTypeChanged()
	{
		int index = m_SelectionCombo.getSelectedIndex();
		if (index == 0)
			m_NameOrIDField.setBackground(LIGHT_GRAY);
		else
			if (index == 1)
				m_NameOrIDField.setBackground(LIGHT_BLUE);

		LocalSetting setting = new LocalSetting();
		setting.setIntValue(index);
		try
		{
			DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 200, m_App.getClientWorkstation().getDeviceID(), setting);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Global setting 52 decides which ID field receives the text. With 2 the trimmed text must
	 * parse as an integer, so "00123" becomes person ID 123 and "12a" gives null. With 1 the text
	 * goes to the other ID, and with any other value to the external ID.
	 */
	static Person getPersonWithID(Person p, String fnameOrID)
	{
		int id_type = RxSettings.getGN(52,0);
		if(id_type == 2)
		{
			int id;
			try
			{
				id = Integer.parseInt(fnameOrID.trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			p.setPersonID(id);
		}else
			if (id_type == 1)
			{
				p.setOtherID(fnameOrID);
			}else
			{
				p.setExternalID(fnameOrID);
			}

		return p;
	}

	/**
	 * Splits "Last, First" at the first comma and skips blanks and control characters after it.
	 * For example "Doe,  Ann" gives last name "Doe" and first name "Ann", while "Doe," sets no
	 * first name. A comma at index 0 is not treated as a separator, so ",Ann" becomes the whole
	 * last name.
	 */
	static Person getPersonWithName(Person p, String fnameOrID)
	{
		int comma = fnameOrID.indexOf(',');
		int len = fnameOrID.length();
		if ( comma > 0 )
		{
			p.setLastName(fnameOrID.substring(0, comma));
			++comma;
			while (comma < len && fnameOrID.charAt(comma) <= ' ')
				++comma;
			if (comma < len)
				p.setFirstName(fnameOrID.substring(comma, len));
		}
		else
			p.setLastName(fnameOrID); //one name only, assume last name (can't assume whether separated by blank)

		// escape single quotes
		String name = p.getLastName();
		// Single quotes are doubled, so "a'b" becomes "a''b"; onFind reverses this before it
		// builds its regular expressions.
		if (name!=null && name.length()>0)
		{
			name = name.replaceAll("[']","''");
			p.setLastName(name);
		}
		name = p.getFirstName();
		if (name!=null && name.length()>0)
		{
			name = name.replaceAll("[']","''");
			p.setFirstName(name);
		}

		return p;
	}

	/**
	 * Uses the lowest selected row as an index into m_PatientList. When nothing usable is selected
	 * it shows the please-select message next to parent and returns null, so callers only need the
	 * null check.
	 */
	private CPatient getSelectedPatient(Component parent)
	{
		int selRow = m_PatientTable.getSelectedRow();
		if (selRow >= 0 && m_PatientList != null)
		{
			CPatient p = m_PatientList.get(selRow);
			if (p != null)
				return p;
		}

		JOptionPane.showMessageDialog(parent , ResResource.MSG_PLEASE_SELECT_PATIENT , null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * Never returns null. An empty list means the please-select message has already been shown, so
	 * callers can simply return.
	 */
	private LinkedList<CPatient> getSelectedPatients(Component parent)
	{
		LinkedList<CPatient> patients = new LinkedList<CPatient>();

		int[] selRows = m_PatientTable.getSelectedRows();
		for(int row: selRows)
		{
			if (row >= 0 && m_PatientList != null)
			{
				CPatient p = m_PatientList.get(row);
				if (p != null)
					patients.add(p);
			}
		}

		if ( patients.isEmpty() )
			JOptionPane.showMessageDialog(parent , ResResource.MSG_PLEASE_SELECT_PATIENT , null, JOptionPane.PLAIN_MESSAGE);

		return patients;
	}

	private void getUsers()
	{
		if (m_CUsers == null)
			m_CUsers = m_App.getUserList(true);
	}

	/**
	 * Linear search of the cached users by person ID; returns null when the cache is not loaded or
	 * no user has that ID.
	 */
	private CUser getCUser(int providerID)
	{
		if (m_CUsers != null)
		{
			for(CUser cu: m_CUsers)
			{
				if (cu.getPersonID() == providerID)
					return cu;
			}
		}
		return null;
	}

	/**
	 * Assignments whose provider is missing from m_CUsers are dropped, so the caller must load the
	 * users first; onViewAssignments calls getUsers before this.
	 */
	private ArrayList<CAssignment> getCAssignments(CPatient cPatient, LinkedList<Assignment> assignments)
	{
		ArrayList<CAssignment> cas = new ArrayList<CAssignment>(assignments.size());

		for(Assignment a: assignments)
		{
			CUser cu = getCUser(a.getProviderID());
			if (cu != null)
				cas.add(new CAssignment(a, cPatient, cu.getCPerson()));
		}
		return cas;
	}

	@Override
	protected void onOK()
	{
		//do nothing
	}

	@Override
	protected void onCancel()
	{
		//do nothing
	}

	/**
	 * Reloads the current user and the user cache from the server. Any failure, including having
	 * no current user, is logged and keeps the previous m_CUser. It does not re-run setUser, so
	 * button visibility stays unchanged.
	 */
	protected void onRefresh()
	{
		try
		{
			m_CUser = m_ResourceProxy.getCUser(m_CUser.getUser());
		}catch(Exception e)
		{
			RxLogWriter.writeLogMsg("PatientSelectionPanel: onRefresh: ", e);
		}

		m_CUsers = null;
		getUsers();

		JOptionPane.showMessageDialog(this, ResResource.MSG_REFRESH_DONE, ResResource.L_REFRESH_DONE, JOptionPane.INFORMATION_MESSAGE);
	}

	protected void onClear()
	{
		if(m_PatientTable!=null)m_PatientTable.resetTable();
		clearFields();
		revalidate();
	}

	/**
	 * Resolves the search text into Person criteria, queries the resource proxy (or fetches all
	 * patients and filters them), and shows the result. If the text is empty and the search is
	 * assigned-only, the current user's assignments are loaded instead. Errors return early with a
	 * dialog, and any other empty outcome ends with the no-patients message.
	 */
	protected void onFind(boolean findAssigned)
	{
		boolean listAll = false;
		// When global setting 54 is 1, listing every patient needs a yes in a confirmation dialog;
		// any other answer leaves without searching.
		boolean confirmList = (RxSettings.getGN(54,0) == 1);
		String str = m_NameOrIDField.getText();
		// Empty text, "%" or "*" means list everything for a normal find. For an assigned find it
		// sets str to null, which selects the assignment branch further down.
		if (str == null || str.length() == 0 || str.equals("%") || str.equals("*"))
		{
			if (!findAssigned)
			{
				if ( confirmList )
				{
					int choice = JOptionPane.showConfirmDialog(this, ResResource.MSG_FETCH_ALL, "Find Patients", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (choice != JOptionPane.YES_OPTION)
						return; 
				}
				listAll = true;
				str = "%";
			}else
				str = null;
		}

		int selectionType = m_SelectionCombo.getSelectedIndex();
		Person p = new Person();

		// The table is cleared and repainted before the query starts, so an error or an empty
		// result never leaves the old rows on screen.
		setCursor(UITools.WAIT_CURSOR);
		m_PatientTable.setTableData(null);
		repaint(0);

		boolean patientsFound = false;
		if (str != null)
		{
			// "*" is turned into the SQL wildcard, so "Do*" becomes "Do%". A lone "%" leaves p
			// without criteria.
			str = str.replaceAll("[*]", "%");
			if (!str.equals("%"))
				p = ((selectionType == IDX_ID) ? getPersonWithID(p, str) : getPersonWithName(p, str));

			try
			{
				// ID searches always pass true. Name searches pass true only when some character
				// of the last or first name has a code above 255. For example "José" stays false
				// because é is 233.
				boolean notUnicode = (selectionType == IDX_ID);
				if (selectionType != IDX_ID && (p.getLastName() != null || p.getFirstName() != null))
				{
					char code;
					int n;
					String qry0;
					qry0 = p.getLastName();
					if (qry0 != null)
					{
						for (n=0; n<qry0.length(); n++)
						{
							code = qry0.charAt(n);
							if (code > 255)
							{
								notUnicode = true;
								break;
							}
						}
					}
					qry0 = p.getFirstName();
					if (!notUnicode && qry0 != null)
					{
						for (n=0; n<qry0.length(); n++)
						{
							code = qry0.charAt(n);
							if (code > 255)
							{
								notUnicode = true;
								break;
							}
						}
					}
				}

				String ctyp = null;
				// Firebird info is taken to be present only when the proxy returns it without an
				// exception; any failure counts as absent.
				boolean hasFirebirdDBInfo = false;
				try
				{
					if(m_ResourceProxy.getFirebirdDBInfo()!=null)
						hasFirebirdDBInfo =true;
				}catch(Exception e)
				{
				}
				
				// With a Firebird database every patient is fetched and filtered below with
				// regular expressions rather than queried by criteria, except for a search by
				// numeric or other ID, which is queried by criteria.
				if(!listAll && (!hasFirebirdDBInfo || (selectionType == IDX_ID && p.getExternalID() == null)))
				{
					m_PatientList = m_ResourceProxy.selectCPatient(p,notUnicode, ctyp); //query by criteria
				}else
				{
					m_PatientList = m_ResourceProxy.getCPatients(); //fetch all patients
				}

				// An empty result gets one more criteria query with "%%" appended to the last
				// name, for example "Do" becomes "Do%%". This is skipped when no last name was
				// given.
				if (m_PatientList == null || m_PatientList.isEmpty())
				{
					String lastName = p.getLastName();
					if (lastName != null && lastName.length() > 0)
					{
						p.setLastName(lastName + "%%");
						m_PatientList = m_ResourceProxy.selectCPatient(p, notUnicode, ctyp);
					}
				}
				if (m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null)
				{
					String last_name = p.getLastName();
					String first_name = p.getFirstName();
					String ext_id = p.getExternalID();
					// The doubled quotes from getPersonWithName are turned back into single quotes
					// before StrTools.makeRegExp runs. Matching is case-insensitive and uses find,
					// so a match anywhere in the name is enough unless the expression itself
					// anchors it.
					if(hasFirebirdDBInfo&&(last_name!=null||first_name!=null)&&(selectionType != IDX_ID))
					{
						Pattern p1 = null;
						Pattern p2 = null;
						Matcher m1 = null;
						Matcher m2 = null;
						
						if(last_name!=null)
						{
							last_name = StrTools.makeRegExp(last_name.replace("''", "'"));
							p1 = Pattern.compile(last_name, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
						}
						if(first_name!=null)
						{
							first_name = StrTools.makeRegExp(first_name.replace("''", "'"));
							p2 = Pattern.compile(first_name, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
						}
						AbstractList<CPatient> plist = new LinkedList<CPatient>();
						boolean add_it=false;
						for(CPatient ct: m_PatientList)
						{
							Person sel_p = ct.getPerson();
							String pl_last_name = sel_p.getLastName();
							String pl_first_name = sel_p.getFirstName();
							// A patient lacking a searched name part does not match.
							if((p1!=null&&pl_last_name==null)||(p2!=null&&pl_first_name==null))continue;
							// When both name parts were given, a patient is kept only if both
							// match; with one part, only that part is checked.
							if(p1!=null&&p2!=null)
							{
								add_it=false;
								m1 = p1.matcher(pl_last_name);
								if(m1.find())
								{
									add_it=true;
									m2 = p2.matcher(pl_first_name);
									if(!m2.find())add_it=false;
								}
							}
							else if(p1!=null)
							{
								add_it=false;
								m1 = p1.matcher(pl_last_name);
								if(m1.find())add_it=true;
							}
							else if(p2!=null)
							{
								add_it=false;
								m2 = p2.matcher(pl_first_name);
								if(m2.find())add_it=true;
							}

							if(add_it)plist.add(ct);
						}
						m_PatientList = plist;
					}else if(hasFirebirdDBInfo && (ext_id!=null)&&(selectionType == IDX_ID))
					{
						Pattern p1 = null;
						Matcher m1 = null;
						
						if(ext_id!=null)
						{
							ext_id = StrTools.makeRegExp(ext_id);
							p1 = Pattern.compile(ext_id, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
						}

						AbstractList<CPatient> plist = new LinkedList<CPatient>();
						boolean add_it=false;
						for(CPatient ct: m_PatientList)
						{
							Person sel_p = ct.getPerson();
							String id_str = sel_p.getExternalID();
							if(p1!=null)
							{
								add_it=false;
								m1 = p1.matcher(id_str);
								if(m1.find())
								{
									add_it=true;
								}
							}
							if(add_it)plist.add(ct);
						}
						m_PatientList = plist;
					}
					
					// An assigned find passes the list to ResTools.removeNotOwned together with
					// the current user before providers are attached.
					if ( findAssigned )
						ResTools.removeNotOwned(m_CUser, m_PatientList);
					// The users are loaded first because setProvidersToPatients needs m_CUsers to
					// fill in each patient's provider before the table shows it.
					getUsers();
					ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
					m_PatientTable.setTableData(m_PatientList);
					patientsFound = true;
				}
			}
			catch (Throwable e)
			{
				setCursor(null);
				RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
				JOptionPane.showMessageDialog(this, ResResource.E_FIND_PATIENT +"\n"+ e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

		}else
		if (findAssigned)
		{
			// An assigned find without text queries the patients from the current user's
			// assignments. A user with no assignments skips the query and ends in the no-patients
			// message.
			LinkedList<Assignment> assignments = m_CUser.getAssignments();

			if (assignments != null && !assignments.isEmpty())
			{
				try
				{
					m_PatientList = m_ResourceProxy.selectAssignedPatients(assignments);
				}
				catch (Exception e)
				{
					setCursor(null);
					RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
					JOptionPane.showMessageDialog(this, ResResource.E_FIND_PATIENT +"\n"+ e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable!=null)
				{
					getUsers();
					ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
					m_PatientTable.setTableData(m_PatientList);
					patientsFound = true;
				}
			}
		}

		if ( !patientsFound )
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.MSG_NO_PATIENTS_FOUND, "Find Patients", JOptionPane.WARNING_MESSAGE);

		setCursor(null);
		repaint();
	}

	protected void onSelect()
	{
		CPatient cp = getSelectedPatient(m_ButtonSelect);

		if (cp == null)
			return;

		onSelect(cp);
	}

	/**
	 * When the patient has no access reason yet, the default is 1 if the person's updated date is
	 * 0 or today's date, and 5 otherwise. With global setting 53 equal to 1, the AccessReasonDlg
	 * lets the user change that reason or cancel. The finally block restores the cursor and clears
	 * m_PatientOpening even when activating the patient throws.
	 */
	protected void onSelect(CPatient cp)
	{
		if(m_PatientOpening)
		{
			System.out.println("PatientSelectionPanel:onSelect:Patient already being opened");
			return;
		}
		m_PatientOpening = true;

		int updDate = 0;
		int reason = 0;
		updDate = cp.getPerson().getUpdatedDate();
		RxDateTime now = RxTimeTools.getRxDateTime();
		if (cp.getAccessReason() > 0)
			reason = cp.getAccessReason();
		else
			reason = ((updDate == 0 || updDate == now.m_Date) ? 1 : 5);
		if(RxSettings.getGN(53, 0)==1)
		{
			AccessReasonDlg dlg = new AccessReasonDlg(m_App.getMainFrame(), m_ButtonFind, reason);
			dlg.setVisible(true);
			// Cancelling the dialog must clear the guard flag here, because this return happens
			// before the try/finally that normally clears it.
			if (dlg.getReturnValue() != RxDialog.IDOK)
			{
				m_PatientOpening = false;
				return;
			}
			cp.setAccessReason(dlg.getReason());
		}else cp.setAccessReason(reason); //use the default access reason

		m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			m_App.setActivePatient(cp);
			m_FilesService.patientSelected();
		}
		finally
		{
			m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_PatientOpening = false;
		}
	}

	protected void onAddPatient()
	{
		clearFields();
		m_FilesService.addPatient();
	}

	protected void onEditPatient()
	{
		CPatient cp = getSelectedPatient(m_ButtonSelect);

		if (cp != null)
			m_FilesService.editPatient(cp);
	}

	protected void onAddTemplate()
	{
		m_FilesService.addTemplatePatient();
	}

	/**
	 * Only a selected patient of person type 1 is accepted. In the option dialog, index 0 hands
	 * the patient to the files service to create one virtual patient. Index 1 opens AssignmentDlg
	 * to create one virtual patient per chosen provider. Cancel or closing the dialog does
	 * nothing.
	 */
	protected void onAddVirtual()
	{
		CPatient cp;

		int selRow = m_PatientTable.getSelectedRow();
		if (selRow < 0 || m_PatientList == null )
		{
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.E_TEMPLATE_NOT_SELECTED, ResResource.L_ADD_VIRTUAL, JOptionPane.WARNING_MESSAGE);
			return;
		}
		cp = m_PatientList.get(selRow);
		if (cp == null || !cp.isPersonType(1))
		{
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.E_TEMPLATE_NOT_SELECTED, ResResource.L_ADD_VIRTUAL, JOptionPane.WARNING_MESSAGE);
			return;
		}

		Object[] obuts = {ResResource.L_CREATE_VIRTUAL_SINGLE, ResResource.L_CREATE_VIRTUAL_MULTIPLE, RxText.L_CANCEL};
		int button = JOptionPane.showOptionDialog(this, null, ResResource.L_CREATE_VIRTUAL_PATIENT, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, obuts, obuts[0]);
		if (button == 1) //( create virtual patients )
		{
			String title = ResResource.MSG_CREATE_VIRTUAL_PATIENT +" "+ cp.getName(RxSettings.getGN(51, 0));
			AssignmentDlg dlg = new AssignmentDlg(m_App.getMainFrame(), m_ButtonAssign, m_ResourceProxy, cp, true, m_CUsers, m_CUser, title, true);
			dlg.setVisible(true);
			// choose multiple providers

			int result = dlg.getResult();
			if (result == AssignmentDlg.RESULT_OK)
			{
				int counter=0;
				int [] selected = dlg.m_ProviderTable.getSelectedRows();
				if(selected==null||selected.length==0)
				{
					JOptionPane.showMessageDialog(this, null, ResResource.MSG_SELECT_PROVIDER, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				for(int index : selected )
				{
					CPerson pers = dlg.m_Providers.get(index);
					// The counter gives each provider a three-digit suffix: 0 gives "000" and 12
					// gives "012". The ID is the group seed text plus that suffix, so seed "VP"
					// yields "VP000", "VP001" and so on. The counter advances even for providers
					// that are skipped later.
					String sid = String.format("%03d", Integer.valueOf(counter++));
					String suffix = dlg.m_GroupSeed.getText() + sid;
					String firstName = cp.getFirstName().trim() + sid;
					String lastName = cp.getLastName().trim() + sid;
					// With include-provider checked, the new last name is the full name of the
					// source patient and the first name is the provider's name, replacing the
					// suffixed names.
					if ( dlg.m_IncludeProvider.isSelected() )
					{
						lastName = cp.getName(RxSettings.getGN(51, 0));
						firstName = pers.getName(RxSettings.getGN(51, 0));
					}

					// check for existing virtual patient
					LinkedList pids = ResTools.findPersonByID(m_ResourceProxy, suffix);
					if (pids != null && !pids.isEmpty())
					{
						RxLogWriter.writeLogMsg("PatientSelectionPanel.onAddVirtual:patient already exists with id:"+suffix);
						continue;
					}
					Person p = new Person();
					// With global setting 52 equal to 2, the ID must be numeric: seed "12" with
					// suffix "000" gives person ID 12000. A non-numeric ID is logged and leaves
					// person ID 0. Otherwise the text is stored as both the other ID and the
					// external ID.
					if ( RxSettings.getGN(52, 0) == 2 )
					{
						int idGen = 0;
						try
						{
							idGen = Integer.parseInt(suffix.trim());
						}
						catch (NumberFormatException nfe)
						{
							RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: invalid parameter: sid = "+ suffix, nfe);
						}
						p.setPersonID(idGen);
					}
					else
					{
						p.setOtherID(suffix);
						p.setExternalID(suffix);
					}
					p.setFirstName(firstName);
					p.setLastName(lastName);
					System.out.println("PatientSelectionPanel:onAddVirtual:creating virtual patient:"+suffix+":"+firstName+":"+lastName);
					CPatient vp = m_FilesService.addVirtualPatient(cp, p);
					if (vp != null)
					{
						Assignment as = new Assignment();
						as.setPatientID(vp.getPersonID());
						as.setProviderID(pers.getPersonID());

						LinkedList<Assignment> alist = null;
						try
						{
							alist = m_ResourceProxy.selectAssignments(as);
						}
						catch (Throwable t)
						{
							RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: selectAssignments: ", t);
						}

						// A primary assignment, ending on the date chosen in the dialog, is
						// inserted only when none exists yet for this patient and provider. Lookup
						// and insert failures are logged, and the loop moves on to the next
						// provider.
						if (alist == null || alist.isEmpty())
						{
							as.setEndDate(dlg.m_ComboEndDate.getDateInt());
							as.setUpdatedBy(m_CUser.getPersonID());
							as.setIsPrimary(1);

							try
							{
								m_ResourceProxy.insertAssignment(as);
							}
							catch (Exception e)
							{
								RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: insertAssignment: ", e);
							}
						}else
						{
							RxLogWriter.writeLogMsg("PatientSelectionPanel.onAddVirtual:patient already assigned");
						}
					}
					else
					{
						RxLogWriter.writeLogMsg("PatientSelectionPanel:onAddVirtual:error adding virtual patient:"+suffix);
					}
				}
				// onRefresh reloads the user and the user cache so the new assignments can be
				// seen; it also shows its refresh-done message.
				onRefresh();
			}
		}

		if (button == 0)
		{
			System.out.println("PatientSelectionPanel:onAddVirtual:template patient id:"+cp.getPersonID());
			m_FilesService.addVirtualPatient(cp);
		}
	}

	/**
	 * A patient of person type 1 is refused. If the patient already has a provider, YES replaces
	 * the primary provider, NO adds a secondary one, and cancel or closing the dialog aborts. The
	 * selected row is read before the dialog opens so it can be selected again after the table is
	 * refreshed.
	 */
	protected void onAssignPatient()
	{
		CPatient cp = getSelectedPatient(m_ButtonAssign);
		int selRow = m_PatientTable.getSelectedRow();

		if (cp != null)
		{
			if ( cp.isPersonType(1) )
			{
				JOptionPane.showMessageDialog(m_ButtonAssign, ResResource.E_ASSIGN_TEMPLATE_PATIENT, ResResource.L_ASSIGN_PATIENT, JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (m_CUsers == null)
				getUsers();
			boolean asPrimary = true;
			if (cp.getProvider()!=null)     //patient already has a provider, ask how to assign
			{
				Object[] options = { ResResource.L_ASSIGNMENT_REPLACE_PRIMARY, ResResource.L_ASSIGNMENT_SECONDARY, RxText.L_CANCEL };
				int opt = JOptionPane.showOptionDialog(m_ButtonAssign, ResResource.MSG_PRIMARY_ASSIGNMENT_EXISTS, ResResource.L_REG_ASSIGNMENT, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);

				if (opt == JOptionPane.YES_OPTION)
					asPrimary = true;
				else
					if (opt == JOptionPane.NO_OPTION)
						asPrimary = false;
					else
						return;
			}

			String title = ResResource.L_ASSIGN_PATIENT +" "+ cp.getName(RxSettings.getGN(51, 0));
			AssignmentDlg dlg = new AssignmentDlg(m_App.getMainFrame(), m_ButtonAssign, m_ResourceProxy, cp, asPrimary, m_CUsers, m_CUser, title, false);
			dlg.setVisible(true);
			m_PatientTable.onTableChanged();
			m_PatientTable.setRowSelectionInterval(selRow , selRow );
		}
	}

	/**
	 * Loads every assignment for the selected patient and turns it into a CAssignment using the
	 * cached users, so an assignment whose provider is not a known user is dropped. It warns when
	 * nothing remains and shows the database error with the exception text when the lookup fails.
	 */
	protected void onViewAssignments()
	{
		CPatient cp = getSelectedPatient(m_ButtonAssign);

		if (cp != null)
		{
			if ( cp.isPersonType(1) )
			{
				JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.E_ASSIGN_TEMPLATE_PATIENT, ResResource.L_ASSIGNMENTS, JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (m_CUsers == null)
				getUsers();

			LinkedList<Assignment> db_asgns = null;
			ArrayList<CAssignment> cas = null;
			try
			{
				Assignment as = new Assignment();
				as.setPatientID(cp.getPersonID());
				db_asgns = m_ResourceProxy.selectAssignments(as);
				cas = getCAssignments(cp, db_asgns);
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(m_ButtonAssignments,  ResResource.ERR_FAILED_TO_GET_ASSIGNMENTS +"\n"+ e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (cas.size() == 0)
			{
				JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.MSG_NO_ASSIGNMENTS, ResResource.L_ASSIGNMENTS, JOptionPane.WARNING_MESSAGE);
				return;
			}

			AssignmentViewDlg dlg = new AssignmentViewDlg(m_App.getMainFrame(), m_ButtonAssign, m_ResourceProxy, cp, cas, m_CUser);
			dlg.setVisible(true);
		}
	}

	protected void onInactivate(boolean delete)
	{
		// A null patient means the current table selection is used.
		onInactivate(null,delete);
	}
	/**
	 * Asks once for confirmation, naming the patient or giving a count such as "3 patients?". Each
	 * patient's person-type attribute is then copied with status 3 for delete or 5 for inactivate,
	 * and the patient's assignments are removed. A patient without that attribute stops the loop,
	 * and patients already processed stay changed.
	 */
	protected void onInactivate(CPatient patient, boolean delete)
	{
		LinkedList<CPatient> patients = null;
		if (patient == null)	{
			patients = getSelectedPatients(m_ButtonAssign);
			if(patients==null||patients.isEmpty())return;
		}else
		{
			patients = new LinkedList<CPatient>();
			patients.add(patient);
		}

		String fullName = "";
		String dlgMsg = "";
		if (patients.size() == 1)
		{
			fullName = patients.getFirst().getName(RxSettings.getGN(51, 0));
			dlgMsg = (delete ? RxText.L_DELETE : RxText.L_INACTIVATE) +"   "+ fullName +"?";
		}
		else
			dlgMsg = (delete? RxText.L_DELETE : RxText.L_INACTIVATE) +"   "+ patients.size() +" patients?";

		int confOption = JOptionPane.showConfirmDialog(this, dlgMsg, (delete ? RxText.L_DELETE : RxText.L_INACTIVATE), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (confOption != JOptionPane.YES_OPTION)
			return;


		for(CPatient cp: patients)
		{
			PersonAttrib oldPa = cp.getAttrib(CPerson.AT_PERSON_TYPE);
			if (oldPa == null)
			{
				fullName = cp.getName(RxSettings.getGN(51, 0));
				System.out.println("Error: person is not marked as a patient\n"+ fullName);
				return;
			}

			int updater = 0;
			if (m_CUser != null)
				updater = m_CUser.getPersonID();

			PersonAttrib newPa = new PersonAttrib(oldPa);
			if ( delete )
				newPa.setStatus(3);
			else
				newPa.setStatus(5);
			if (m_CUser != null)
				newPa.setUpdatedBy(updater);

			try
			{
				// For a delete, each of the patient's images is deleted on the imaging server
				// first. A failed image shows a dialog and the next image is tried. A failure to
				// list the images is only logged and the attribute update still runs.
				if ( delete )
				{
					// delete images on server
					try
					{
						ImageInfo tmpImg = new ImageInfo();
						tmpImg.setPatientID(cp.getPerson().getPersonID());
						LinkedList imgInfos = m_ImagingProxy.getImageInfos(tmpImg);
						if ( imgInfos != null && imgInfos.size() > 0 )
						{
							LinkedList cImages = m_ImagingProxy.getCImagesForImageInfos(imgInfos);
							if ( cImages != null && cImages.size() > 0 )
							{
								Iterator it = cImages.iterator();
								while(it.hasNext())
								{
									CImage img = (CImage)it.next();
									try
									{
										img.getImageInfo().setUpdatedBy(updater);
										m_ImagingProxy.deleteImage(img);
										System.out.println("PatientSelectionPanel:onInactivate:deleted image:"+img.getImageID());
									}
									catch (Exception e)
									{
										String exMsg = ResAdmin.E_IMAGE_DELETE +": "+ img.getImageID();
										e.printStackTrace(System.out);
										JOptionPane.showMessageDialog(this, exMsg +"\n\n"+ e.getMessage(),  exMsg, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("Patient: delete: error getting images from server: ", e);
					}

				}

				// The images are deleted before this call, so if it fails, any images already
				// deleted stay deleted while the patient keeps its old status; the error dialog
				// then ends the whole loop.
				m_ResourceProxy.updatePersonAttrib(oldPa, newPa);
				// remove assignments
				m_ResourceProxy.deletePatientsAssignments(oldPa.getPersonID());
				if ( delete )
					System.out.println("PatientSelectionPanel:onInactivate:deleted patient:"+oldPa.getPersonID());
			}
			catch (Exception e)
			{
				String exMsg = ResResource.E_UPDATE_PATIENT;
				RxLogWriter.writeLogMsg(exMsg +"\n"+ e, true);
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, exMsg +"\n\n"+ e.getMessage(),  exMsg, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Successfully changed patients leave both the local list and every registered list
			// pane, so the shown lists stay in step with the database.
			m_PatientList.remove(cp);
			if (m_PatientListScrolls != null && !m_PatientListScrolls.isEmpty())
			{
				for(PatientListScrollPane pls: m_PatientListScrolls)
					pls.removePatient(cp);
			}
		}
		// An empty list clears the table and the search field; otherwise the table gets the
		// shortened list, so the rows again match m_PatientList.
		if(m_PatientList.isEmpty())
		{
			onClear();
		} else	m_PatientTable.setTableData(m_PatientList);
		
		this.repaint();
	}	

	/**
	 * Border that paints an image centred in the component's bounds, takes up no layout space and
	 * reports itself as opaque.
	 */
	public class CentredBackgroundBorder implements Border
	{
		private final BufferedImage image;

		public CentredBackgroundBorder(BufferedImage image)
		{
			this.image = image;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			// Centres the image in the component's bounds: for a 400 pixel wide area and a 100
			// pixel wide image, the image starts 150 pixels from x; an image larger than the area
			// gets a negative offset and is clipped equally on both sides.
			int imageX = x + (width - image.getWidth()) / 2;
			int imageY = y + (height - image.getHeight()) / 2;

			g.drawImage(image, imageX, imageY, null);
		}

		@Override
		public Insets getBorderInsets(Component c)
		{
			// Zero insets mean the border adds no space around the component's content, so the
			// image is drawn under it.
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque()
		{
			return true;
		}
	}
}
