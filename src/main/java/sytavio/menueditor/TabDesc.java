/*
 * Describes a tabbed page in the menu tree and builds its Swing tab. createComponent picks the
 * container (a nested tabbed pane or a horizontal box), attaches it to the parent, and routes
 * special tab types. Alert and chief-concern tabs go to the record's status pane. Plan, high-level
 * plan and scheduling tabs are filled from the sibling progress tab's children. The static name
 * fields are shared by every instance, so the tab built last sets each of them.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.xml.sax.Attributes;

import sytavio.auxs.AuxStuff;
import sytavio.enums.NoteTypeType;
import sytavio.enums.TabType;
import sytavio.res.ResDR;
import sytavio.ui.AlertTab;
import sytavio.ui.ChiefConcernTab;
import sytavio.ui.DentalRecord;
import sytavio.ui.PerioButtonsPanel;
import sytavio.ui.StatusTextPane;

import cyrerex.LAFConstants;

/**
 * A TabDesc is a descriptor class for tabbed pages.
 */
public class TabDesc extends Descriptor
{
	private static final long serialVersionUID = 2;
	private static final String XML_NAME = "tabbed-page";
	/**
	 * Minimum size given to a nested tabbed pane, 300 by 290 pixels.
	 */
	private static final Dimension minSize = new Dimension(300, 290);

	private static ImageIcon m_Icon = ResDR.loadIcon("i_me_tab.gif");
	private TabType m_TabType = TabType.NORMAL;
	private NoteTypeType m_DefaultNoteType = NoteTypeType.NONE;
	/**
	 * Set as tabs are built: the progress, high-level plan, plan and scheduling tab names
	 * respectively.
	 */
	public static String m_PxTabName;
	public static String m_HLTxTabName;
	public static String m_LLTxTabName;
	public static String m_SchedulingTabName;

	@Override
	public void writeXMLAttributes(XMLOutputStream _OutputStream)
	{
        super.writeXMLAttributes(_OutputStream);
		_OutputStream.writeAttribute("tab-type", m_TabType.asString());
		_OutputStream.writeAttribute("note-type", m_DefaultNoteType.asString());
	}

	@Override
	public void readXMLAttributes(Attributes _Attrs)
	{
        super.readXMLAttributes(_Attrs);
		// Called after the superclass has read the shared descriptor attributes, mirroring the
		// write order.
		m_TabType = TabType.fromString(_Attrs.getValue("tab-type"));
		m_DefaultNoteType = NoteTypeType.fromString(_Attrs.getValue("note-type"));
	}

	public TabDesc(String _Name, TabType _TabType, DragableNode ... _ChildNodes)
	{
		super(_Name, _ChildNodes);
		m_TabType = _TabType;
	}

	public TabDesc(String _Name, DragableNode ... _ChildNodes)
	{
		super(_Name, _ChildNodes);
	}

	public TabDesc(){}

	/**
	 * The retrieved child is ignored; the new tab is named "New Tab" and has no children.
	 */
	public TabDesc(DragableNode _RetrievedChild)
    {
		super("New Tab");
	}

	@Override
	public Image getNodeIcon()
	{
		return m_Icon.getImage();
	}

	@Override
	public boolean canInsert(Object _Obj)
	{
		// Exact class match, so only TabDesc or ColumnDesc themselves are accepted; for instance
		// UIRoot.class is refused.
		if(!(_Obj instanceof Class))
			_Obj = _Obj.getClass();
		return _Obj.equals(TabDesc.class) || _Obj.equals(ColumnDesc.class);
	}

	public String getTabName()
	{
		return m_Name;
	}

	@Override
	public void createComponent( DentalRecord _DentalRecord, Descriptor _Descriptor, JComponent _Comp
        , boolean _RadioSP, boolean _RadioST, boolean _RadioPL3, boolean _DisplayUnconnectedPNs)
	{
		JTabbedPane tabbedPane;
		JComponent comp;
		boolean tabbedChildren = false;;
		PerioButtonsPanel panel = null;


		// A nested tabbed pane is needed when some child is a TabDesc.
		if(m_TabType != TabType.PLAN_TAB && m_TabType != TabType.HL_PLAN_TAB && m_TabType != TabType.SCHEDULING_TAB)
        {
			for(int i = 0; i < getChildCount(); i++)
				if(getChildAt(null, i) instanceof TabDesc)
					tabbedChildren = true;
		}
        else// else this is a plan or scheduling page, look at the children of the progress tab among its siblings
        {
	    	// Plan and scheduling pages show the progress tab's children, so the nesting test uses
	    	// that sibling's children instead.
	    	for(int i = 0; i < _Descriptor.getChildCount(); i++)
	    	{
	    		Descriptor desc = (Descriptor)_Descriptor.getChildAt(null, i);
	    		if (desc instanceof TabDesc)
                {
		    		TabDesc plan = (TabDesc)desc;
		    		if (plan.m_TabType == TabType.PROGRESS_TAB)
                    {
			    		for(int j = 0; j < plan.getChildCount(); j++)
				    		if(plan.getChildAt(null, j) instanceof TabDesc)
							    tabbedChildren = true;

		    		}
    			}
	    	}
        }

		if(tabbedChildren)
        {
			tabbedPane = new JTabbedPane();
			comp = tabbedPane;
			tabbedPane.setOpaque(false);
			tabbedPane.setAlignmentX(0);
			tabbedPane.setAlignmentY(0);
			tabbedPane.setMinimumSize(minSize);
		}
        else
        {
			comp = AuxStuff.createHorizontalBox();
		}

		if(_Comp instanceof JTabbedPane)
        {
			tabbedPane = (JTabbedPane)_Comp;

			if(m_TabType == TabType.ALERT_TAB)
            {
				// The flag is static on StatusTextPane, so at most one alert tab is added across
				// all records. The component built above is not attached in this case.
				if(!StatusTextPane.m_HasAlertTab)
                {
					AlertTab comaTab = new AlertTab(_DentalRecord, _DentalRecord.m_StatusTextPane,
							_DentalRecord.m_StatusTextPane.getComponentCount());
					_DentalRecord.m_StatusTextPane.add(getTabName(), comaTab);
					_DentalRecord.m_StatusTextPane.setBackgroundAt
						(_DentalRecord.m_StatusTextPane.indexOfTab(getTabName()), LAFConstants.TAB_BLUE);
					StatusTextPane.m_HasAlertTab = true;
					_DentalRecord.m_StatusTextPane.m_AlertTab = comaTab;
				}
			}
            else if(m_TabType == TabType.CHIEF_CONCERN_TAB)
            {
				if(!StatusTextPane.m_HasChiefConcernTab)
                {
					ChiefConcernTab chiefConcernTab = new ChiefConcernTab(_DentalRecord, _DentalRecord.m_StatusTextPane,
							_DentalRecord.m_StatusTextPane.getComponentCount());
					_DentalRecord.m_StatusTextPane.add(getTabName(), chiefConcernTab);
					_DentalRecord.m_StatusTextPane.setBackgroundAt
						(_DentalRecord.m_StatusTextPane.indexOfTab(getTabName()), LAFConstants.TAB_BLUE);
					StatusTextPane.m_HasChiefConcernTab = true;
					_DentalRecord.m_StatusTextPane.m_ChiefConcernTab = chiefConcernTab;
				}
			}
            else
            {
				tabbedPane.addTab(getTabName(), comp);
				tabbedPane.setBackgroundAt(tabbedPane.getTabCount() - 1, LAFConstants.TAB_BLUE);
			}

			// The panel is created only in this branch. A perio entry tab must therefore sit under
			// a JTabbedPane parent, or the later call to panel.getButtonPanel() throws
			// NullPointerException.
			if(m_TabType == TabType.PERIO_ENTRY_TAB)
            {
				panel = new PerioButtonsPanel(_DentalRecord);
				comp.add(panel);
			}


			// Finds the progress sibling and lets it fill this tab, then returns. Its own children
			// and the 318 by 318 sizing are skipped. With no progress sibling, control falls
			// through to the normal child build.
			if(m_TabType == TabType.PLAN_TAB)
			{
				m_LLTxTabName = getTabName();
				//find if there is a progress child tab
				for(int i = 0; i < _Descriptor.getChildCount(); i++)
				{
					Descriptor desc = (Descriptor)_Descriptor.getChildAt(null, i);

					if ((desc instanceof TabDesc && ((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB))
					{
						desc.createChildren(_DentalRecord, this, comp, true, false, false, false);
						return;
					}
				}
			}
			//find if any of the children is a progress tab
			if(m_TabType == TabType.HL_PLAN_TAB)
			{
				m_HLTxTabName = getTabName();
				for(int i = 0; i < _Descriptor.getChildCount(); i++)
				{
					Descriptor desc = (Descriptor)_Descriptor.getChildAt(null, i);

					if ((desc instanceof TabDesc && ((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB))
					{
						// Same as the plan case, but with the second flag set to true.
						desc.createChildren(_DentalRecord, this, comp, true, true, false, false);
						return;
					}
				}
			}

			if(m_TabType == TabType.SCHEDULING_TAB)
			{
				m_SchedulingTabName = getTabName();
				for(int i = 0; i < _Descriptor.getChildCount(); i++)
				{
					Descriptor desc = (Descriptor)_Descriptor.getChildAt(null, i);

					if ((desc instanceof TabDesc && ((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB))
					{
						// Same again, but with the last flag set to true instead.
						desc.createChildren(_DentalRecord, this, comp, true, false, false, true);
						return;
					}
				}
			}
		}
        else
		{
			// Without a tabbed parent, the container is simply appended to the parent component.
			_Comp.add(comp);
		}

		// now create the children inside the tab
		if(m_TabType == TabType.PERIO_ENTRY_TAB)
        {
			createChildren(_DentalRecord, this, panel.getButtonPanel(), false/*_DisplayPN*/, false/*_DisplayUnConnPN*/, false, false);
		}
        else if (m_TabType == TabType.PROGRESS_TAB)
        {
        	m_PxTabName = getTabName();
			// A progress tab builds its own children with only the third flag set, whatever the
			// caller passed.
			createChildren(_DentalRecord, this, comp, false/*_DisplayPN*/, false/*_DisplayUnConnPN*/, true, false);
		}
        else
        {
			createChildren(_DentalRecord, this, comp, _RadioSP, _RadioST, _RadioPL3, false);
		}

		comp.setPreferredSize(new Dimension(318, 318));
		comp.setMinimumSize(new Dimension(318,318));
	}

	@Override
	public void oldPostReadProcess(RootDesc _Root)
	{
		super.oldPostReadProcess(_Root);

		// A null default note type is replaced with NONE, so getDefaultNoteType never returns null
		// after this step.
		if (m_DefaultNoteType == null)
		{
			m_DefaultNoteType = NoteTypeType.NONE;
		}
	}

	public TabType getTabType()
	{
		return m_TabType;
	}

	public NoteTypeType getDefaultNoteType()
	{
		return m_DefaultNoteType;
	}

	@Override
	public String cannotBeDeleted(DragableTree _Tree, DragableNode _Node)
	{
		return null;
	}
}
