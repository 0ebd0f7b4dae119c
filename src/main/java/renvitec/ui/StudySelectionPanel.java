/*
 * Shows a list of studies beside an image preview and keeps the preview in step with the chosen
 * entry. All studies sit in m_CStudies, which the list model reads on every call, so each list
 * index is also a position in that list. fill and loadTemplates build the list from stored
 * templates and the image context's studies, replaceStudies and refreshStudies swap it, and
 * setStudyModel rebuilds the model after each change. Picking an entry lays out the study's
 * template in the preview, marks its image controls selected and notifies the overview listener.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;
import sellemex.typesg.Study;

public class StudySelectionPanel extends RxPanel
{

	private Frame m_Owner;

	private ArrayList<CStudy> m_CStudies;

	private JList m_StudyList;

	private StudyListModel m_ListModel;

	private StudyPreviewPanel m_StudyPanel;

	protected IImgOverviewListener m_ImgOverviewListener;

	private boolean m_SelectionEnabled;

	/**
	 * The fields are set before create_GUI because the inner preview panel reads the owner, the
	 * selection flag and the overview listener while it is built.
	 */
	public StudySelectionPanel( Frame owner, boolean selectionEnabled, int maxHeight, IImgOverviewListener imgOverviewListener )
	{
		super( 1, null );
		m_Owner = owner;
		m_SelectionEnabled = selectionEnabled;
		m_ImgOverviewListener = imgOverviewListener;
		create_GUI( maxHeight );
	}

	public ArrayList<CStudy> getStudies()
	{
		return m_CStudies;
	}

	public CStudy getSelectedStudy()
	{
		CStudy cStudy = null;
		if ( m_CStudies != null )
		{
			int idx = m_StudyList.getSelectedIndex();
			if ( idx >= 0 )
				cStudy = m_CStudies.get( idx );
		}
		return cStudy;
	}

	public void updateSelectedStudy( Study study )
	{
		if ( m_CStudies != null )
		{
			int idx = m_StudyList.getSelectedIndex();
			if ( idx >= 0 )
			{
				CStudy cStudy = m_CStudies.get( idx );
				cStudy.setStudy( study );
				m_StudyList.repaint();
			}
		}
	}

	/**
	 * Selects the first study whose ID equals studyId; with no match or a null list, the current
	 * selection stays as it is.
	 */
	public void setSelectedStudy( int studyId )
	{
		if ( m_CStudies != null )
		{
			int i=0;
			for ( CStudy cStudy : m_CStudies )
			{
				if ( cStudy.getStudy().getStudyID() == studyId )
				{
					m_StudyList.setSelectedIndex( i );
					break;
				}
				i++;
			}
		}
	}

	public void replaceStudies( ArrayList<CStudy> cStudies )
	{
		// Clearing the selection first lets the selection listener, once registered, reset the
		// preview before the list is swapped; an empty or null new list then ends with no
		// selection and a reset preview.
		m_StudyList.setSelectedIndex( -1 );
		m_StudyPanel.resetLayout( 1 );
		m_CStudies = cStudies;
		setStudyModel();

		if ( cStudies == null || cStudies.isEmpty() )
		{
			m_StudyList.setSelectedIndex( -1 );
			m_StudyPanel.resetLayout( 1 );
		}
	}

	/**
	 * Keeps the old index only when the new list has the same size as the old one, otherwise
	 * selects the first entry. With 5 studies and index 2 selected, a new list of 5 keeps index 2,
	 * while a list of 6 moves to 0. A count of -1 marks an empty or null old list, which never
	 * matches, and an equal size with nothing selected leaves the selection cleared.
	 */
	public void refreshStudies( ArrayList<CStudy> cStudies )
	{
		int idx = 0;
		int count = -1;
		int sel = -1;
		if ( m_CStudies != null && m_CStudies.size() > 0 )
		{
			idx = m_StudyList.getSelectedIndex();
			count = m_CStudies.size();
		}

		m_CStudies = cStudies;
		setStudyModel();

		m_StudyList.setSelectedIndex( -1 );
		if ( cStudies != null )
		{
			sel = cStudies.size();
			if ( sel == count && idx < sel )
				m_StudyList.setSelectedIndex( idx );
			else
				if ( sel > 0 )
					m_StudyList.setSelectedIndex( 0 );

		}
	}

	/**
	 * Clears the internal selected state of the selected study's images
	 */
	public void clearSelection()
	{
		CStudy cStudy = getSelectedStudy();
		if ( cStudy != null )
			cStudy.getCTemplate().selectAll( false );
	}

	/**
	 * Loads all study templates if requested and adds the studies of the image context if requested
	 */
	public boolean fill( IImagingProxy imgProxy, ImgContext ctx, boolean addImgContextStudies, boolean addAllStudies )
	{
		m_CStudies = null;

		if ( addAllStudies )
		{
			if ( !loadTemplates( imgProxy ) )
				return false;
		}

		if ( addImgContextStudies )
		{
			ArrayList<CStudy> ectStudies = ctx.getCStudies();
			if ( ectStudies != null && ectStudies.size() > 0 )
			{
				if ( m_CStudies == null )
				{
					// With no templates loaded, the context's own list object becomes the panel's
					// list, so adding to m_CStudies also adds to it.
					m_CStudies = ectStudies;
				}
				else
				{
					int c = ectStudies.size();
					for ( int i = 0; i < c; i++ )
					{
						m_CStudies.add( ectStudies.get( i ) );
					}
				}
			}
		}

		setStudyModel();
		// False means nothing was collected: no template was loaded and the context gave no study.
		return ( m_CStudies != null );
	}

	/**
	 * Loads the study templates and adds a new study for each of them to our list
	 */
	public boolean loadTemplates( IImagingProxy imgProxy )
	{
		ArrayList<CTemplate> cTemplates = null;
		try
		{
			cTemplates = imgProxy.selectCTemplates();
		}
		catch ( Throwable exc )
		{
			// A failed query shows its message in an error dialog and leaves m_CStudies as it was.
			JOptionPane.showMessageDialog( m_Owner, exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
			return false;
		}

		// A null or empty result adds nothing and still counts as success.
		if ( cTemplates != null && !cTemplates.isEmpty() )
		{
			if ( m_CStudies == null )
				m_CStudies = new ArrayList<CStudy>( cTemplates.size() );

			for ( CTemplate ct : cTemplates )
			{
				// With selection enabled, every image of each template starts out marked as
				// selected.
				if ( m_SelectionEnabled )
					ct.selectAll( true );
				Study study = new Study();
				study.setTemplateID( ct.getTemplateID() );
				CStudy cStudy = new CStudy( study, ct );
				m_CStudies.add( cStudy );
			}
		}
		return true;
	}

	private void setStudyModel()
	{
		m_ListModel = new StudyListModel();
		// Setting a new model clears the JList's selection, so the selectIndex below always fires
		// a change.
		m_StudyList.setModel( m_ListModel );
		if ( m_CStudies != null && !m_CStudies.isEmpty() )
		{
			ListSelectionListener[] list = m_StudyList.getListSelectionListeners();
			// The listener is added only while none is present, so repeated calls never register a
			// second one.
			if ( list == null || list.length == 0 )
				m_StudyList.addListSelectionListener( new StudyListListener() );

			// Selecting the first entry runs the listener, which lays out the template and marks
			// every image control selected; the loop below then unmarks them, so a freshly filled
			// list shows its first study with no image selected.
			m_StudyList.setSelectedIndex( 0 );
			for ( ImageControl imgCtrl : m_StudyPanel.m_ImageControls )
				imgCtrl.setSelected( false );

			if ( m_ImgOverviewListener != null )
				m_ImgOverviewListener.selectionChanged();
		}
	}

	private void create_GUI( int maxHeight )
	{
		add( PanelFactory.createFillerY() );
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
		m_StudyList = new JList();

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add( m_StudyList );
		scrollPane.setAlignmentY( Component.TOP_ALIGNMENT );
		splitPane.add( scrollPane );
		splitPane.setOpaque( false );

		m_StudyList.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent e )
			{
				if ( SwingUtilities.isLeftMouseButton( e ) )
				{
					// A click runs the selection steps even on a row that is already selected,
					// where no selection event fires, so clicking it again lays out the preview
					// anew.
					if ( m_StudyList.getModel().getSize() >= 1 )
					{
						int idx = m_StudyList.locationToIndex( e.getPoint() );
						if ( idx >= 0 )
						{
							listSelection();
						}
					}
				}
			}

		} );

		m_StudyPanel = new StudyPreviewPanel( m_ImgOverviewListener );

		// The default preview is 512 by 384; a smaller positive maxHeight keeps a 1024:768 ratio.
		// For maxHeight 300, w = 300 / 768 * 1024 = 400 and h = 300, and the list pane's preferred
		// width is 400 / 2 + 100 = 300.
		int w = 512;
		int h = 384;
		if ( maxHeight > 0 && h > maxHeight )
		{
			w = (int) ( ( (double) maxHeight / 768 ) * 1024 );
			h = maxHeight;
		}
		JComponent mainPanel = m_StudyPanel.getMainPanel();
		mainPanel.setPreferredSize( new Dimension( w, h ) );
		mainPanel.setMaximumSize( new Dimension( w, h ) );
		mainPanel.setBorder( BorderFactory.createEtchedBorder() );
		splitPane.add( mainPanel );
		scrollPane.setPreferredSize( new Dimension( w / 2 + 100, h ) );
		add( splitPane );

		add( PanelFactory.createFillerY() );
		add( PanelFactory.createFillerY() );
	}

	private void onSelectionChanged()
	{
		repaint();
		super.repaint();
	}

	private void listSelection()
	{
		int sel = m_StudyList.getSelectedIndex();
		if ( sel >= 0 )
		{
			CTemplate ct = m_CStudies.get( sel ).getCTemplate();
			// The controls of the old layout are unmarked before the new layout is set, then those
			// of the new layout are marked selected.
			for ( ImageControl imgCtrl : m_StudyPanel.m_ImageControls )
				imgCtrl.setSelected( false );

			m_StudyPanel.setTemplateLayout( ct );
			m_StudyPanel.repaintFrame();

			for ( ImageControl imgCtrl : m_StudyPanel.m_ImageControls )
				imgCtrl.setSelected( true );

			if ( m_ImgOverviewListener != null )
				m_ImgOverviewListener.selectionChanged();

			onSelectionChanged();
		}
		else
			m_StudyPanel.resetLayout( 1 );
	}

	// enable multiselection
	private class StudyPreviewPanel extends MultiImageFrame
	{
		public StudyPreviewPanel( IImgOverviewListener proxy )
		{
			super( m_Owner, null, null, proxy, null );
			// Mouse multi-selection on the preview is wired up only when the panel was built with
			// selection enabled.
			if ( m_SelectionEnabled == true )
			{
				m_MainPanel.addMouseListener( new MultiSelectionListener() );
			}
		}
	}

	private class StudyListModel extends AbstractListModel
	{

		@Override
		public Object getElementAt( int index )
		{
			if ( m_CStudies == null )
				return null;
			CStudy cStudy = m_CStudies.get( index );
			Study study = cStudy.getStudy();
			CTemplate ct = cStudy.getCTemplate();
			String entry = null;
			// A study ID of 0 shows only the template description, indented by spaces; any other
			// study shows its formatted date, two spaces, the description and, if present, a space
			// and the comment.
			if ( study.getStudyID() == 0 )
			{
				entry = "      " + ct.getDescription();
			}
			else
			{
				entry = RxTimeTools.formatDate( study.getStudyDate() );
				entry += "  " + ct.getDescription();
				if ( study.getStudyComment() != null )
					entry += " " + study.getStudyComment();
			}

			return entry;
		}

		@Override
		public int getSize()
		{
			if ( m_CStudies == null )
				return 0;
			return m_CStudies.size();
		}

		public void elementAdded( int idx )
		{
			fireIntervalAdded( this, idx, idx );
		}

		public void elementChanged( int idx )
		{
			fireContentsChanged( this, idx, idx );
		}

	}

	private class StudyListListener implements ListSelectionListener
	{

		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			// Runs the same steps as listSelection; a cleared selection resets the preview layout
			// instead.
			int sel = m_StudyList.getSelectedIndex();
			if ( sel >= 0 )
			{
				CTemplate ct = m_CStudies.get( sel ).getCTemplate();
				for ( ImageControl imgCtrl : m_StudyPanel.m_ImageControls )
					imgCtrl.setSelected( false );

				m_StudyPanel.setTemplateLayout( ct );
				m_StudyPanel.repaintFrame();

				for ( ImageControl imgCtrl : m_StudyPanel.m_ImageControls )
					imgCtrl.setSelected( true );

				if ( m_ImgOverviewListener != null )
					m_ImgOverviewListener.selectionChanged();

				onSelectionChanged();
			}
			else
				m_StudyPanel.resetLayout( 1 );
		}
	}
}
