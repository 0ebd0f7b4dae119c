/*
 * Builds a panel with a title and button strip above a scroll pane that wraps a tree or tree
 * table, plus a right-click menu for editing notes and consultations on the selected Node items.
 * The selection listener sets which menu items are enabled and what they are labelled. Each action
 * loops over the selected paths, changes the Node, and then fires both the node's own change and a
 * BaseTreeModel nodes-changed event so the views repaint. Entering a consultation hands a problem
 * id to CaseHistoryPanel. Later on the event thread, it copies consult text back from the matching
 * NonProblem in TreatmentPlanDataModel.
 */
package sytavio.txplan;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import sytavio.auxs.AuxStuff;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.ui.CaseHistoryPanel;

import cyrerex.LAFConstants;

public class TreePanel extends JPanel {
	private boolean m_FirstTime = true;
	/**
	 * Two-pixel gap placed between adjacent action buttons; dSep is the wider twelve-pixel gap
	 * inserted for each null entry in the actions array.
	 */
	private final Dimension d = new Dimension( 2, 0 );
	private final Dimension dSep = new Dimension( 12, 0 );

	private JScrollPane m_ScrollPane;
	private JPanel m_ButtonPanel;
	private TreeTableCellRenderer m_Tree;
	private JTreeTable m_TreeTable;

	public TreePanel( JComponent child, String strTitle, Action actions[] ) {
		// Child must be a TreeTableCellRenderer or a JTreeTable, because m_Tree is dereferenced
		// unconditionally further down. For a JTreeTable the tree inside it becomes m_Tree.
		if( child instanceof TreeTableCellRenderer )
			m_Tree = (TreeTableCellRenderer) child;
		if( child instanceof JTreeTable ) {
			m_TreeTable = (JTreeTable) child;
			m_Tree = m_TreeTable.getTree();
		}

		// Registering the child with the shared ToolTipManager lets it show its own tooltips.
		ToolTipManager.sharedInstance().registerComponent( child );

		final JPopupMenu contextmenu = new JPopupMenu();

		// Each selected Node gets its own input dialog, prefilled with its current note or empty.
		// Cancel returns null and leaves the note as it was. Pressing OK stores the text, even
		// when it is empty.
		AbstractAction addNoteAction = new AbstractAction( "Enter A Free Text Note" ) {
			public void actionPerformed( ActionEvent e ) {
				TreePath aPaths[] = m_Tree.getSelectionModel().getSelectionPaths();
				if( aPaths == null || aPaths.length <= 0 )
					return;

				for( TreePath aPath : aPaths ) {
					Object node = aPath.getLastPathComponent();
					if( !( node instanceof Node ) )
						continue;

					Node selectednode = (Node) node;

					// With null selection values, showInputDialog offers a free-text field instead
					// of a combo box.
					String[] options = null;
					String strInitialValue = new String();

					if( selectednode.m_NoteText != null )
						strInitialValue = selectednode.m_NoteText;

					Object res = JOptionPane.showInputDialog( TreePanel.this, null, "Edit Item Note", JOptionPane.QUESTION_MESSAGE, null, options, strInitialValue );

					if( res != null && res instanceof java.lang.String ) {
						selectednode.m_NoteText = (String) res;
						selectednode.fireNodeChanged();
						// The model must be a BaseTreeModel, or this cast throws.
						BaseTreeModel dataModel = (BaseTreeModel) m_Tree.getModel();
						dataModel.fireTreeNodesChanged( dataModel.createEvent( selectednode ) );
					}
				}
			}
		};
		final JMenuItem addnoteitem = new JMenuItem( addNoteAction );
		// Starts disabled; only the selection listener below enables it.
		addnoteitem.setEnabled( false );
		contextmenu.add( addnoteitem );

		AbstractAction clearNoteAction = new AbstractAction( "Clear Free Text Note" ) {
			public void actionPerformed( ActionEvent e ) {
				TreePath aPaths[] = m_Tree.getSelectionModel().getSelectionPaths();
				if( aPaths == null || aPaths.length <= 0 )
					return;

				for( TreePath aPath : aPaths ) {
					Object node = aPath.getLastPathComponent();
					if( !( node instanceof Node ) )
						continue;

					Node selectednode = (Node) node;

					// Null, not an empty string, so the selection listener sees the node as having
					// no note.
					selectednode.m_NoteText = null;
					selectednode.fireNodeChanged();
					BaseTreeModel dataModel = (BaseTreeModel) m_Tree.getModel();
					dataModel.fireTreeNodesChanged( dataModel.createEvent( selectednode ) );
				}
			}
		};
		final JMenuItem clearnoteitem = new JMenuItem( clearNoteAction );
		clearnoteitem.setEnabled( false );
		contextmenu.add( clearnoteitem );

		AbstractAction addConsultAction = new AbstractAction( "Enter A Consultation" ) {
			public void actionPerformed( ActionEvent e ) {
				TreePath aPaths[] = m_Tree.getSelectionModel().getSelectionPaths();
				if( aPaths == null || aPaths.length <= 0 )
					return;

				for( TreePath aPath : aPaths ) {
					Object node = aPath.getLastPathComponent();
					if( !( node instanceof Node ) )
						continue;

					final Node n = (Node) node;

					// Zero means the node has no note, and it also skips the copy-back step below.
					// Example: note ID 42 with a map entry 42→7 gives problemId 7; with no entry
					// it stays 42.
					int problemId = 0;
					if( n.getNote() != null ) {
						problemId = n.getNote().getNoteID();
						Integer nid = ParseOralStatus.m_NoteIDMap.get( problemId );
						if( nid != null )
							problemId = nid;
					}

					CaseHistoryPanel.addConsult( problemId, TreePanel.this, false );

					if( problemId != 0 ) {
						// Deferred to a later event-thread cycle so it runs after addConsult
						// returns. It matches NonProblems on the node's own note ID, not the
						// mapped problemId, and copies only the first match that has non-null
						// consult text.
						SwingUtilities.invokeLater( new Runnable() {
							public void run() {
								for( NonProblem p : TreatmentPlanPanel.m_DataModel.m_NonProblems ) {
									if( p.getNote() == null )
										continue;

									if( p.getNote().getNote().getNoteID() != n.getNote().getNoteID() )
										continue;

									String strText = p.getConsultText();
									if( strText == null )
										continue;

									n.m_ConsultText = new String( strText );
									n.fireNodeChanged();
									BaseTreeModel dataModel = (BaseTreeModel) m_Tree.getModel();
									dataModel.fireTreeNodesChanged( dataModel.createEvent( n ) );
									break;
								}
							}
						} );
					}
				}
			}
		};
		final JMenuItem addconsultitem = new JMenuItem( addConsultAction );
		addconsultitem.setEnabled( false );
		contextmenu.add( addconsultitem );

		// Both press and release are checked because the popup trigger fires on press on some
		// platforms and on release on others.
		MouseAdapter popupListener = new MouseAdapter() {
			public void mousePressed( MouseEvent e ) {
				maybeShowPopup( e );
			}

			public void mouseReleased( MouseEvent e ) {
				maybeShowPopup( e );
			}

			private void maybeShowPopup( MouseEvent e ) {
				if( e.isPopupTrigger() ) {
					contextmenu.show( e.getComponent(), e.getX(), e.getY() );
				}
			}
		};

		// The menu opens from the panel, the tree and, when present, the table.
		TreePanel.this.addMouseListener( popupListener );
		m_Tree.addMouseListener( popupListener );
		if( m_TreeTable != null )
			m_TreeTable.addMouseListener( popupListener );

		// Menu state follows only the first selected path that ends in a Node, even when several
		// are selected. A note made only of whitespace counts as no note: the label reads "Enter"
		// and Clear stays disabled.
		m_Tree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener() {
			public void valueChanged( TreeSelectionEvent e ) {
				TreePath aPaths[] = m_Tree.getSelectionPaths();

				if( aPaths != null && aPaths.length > 0 ) {
					for( TreePath aPath : aPaths ) {
						Object lastPathComponent = aPath.getLastPathComponent();
						if( lastPathComponent instanceof Node ) {
							addnoteitem.setEnabled( ( (Node) lastPathComponent ).isEditable() );

							if( ( (Node) lastPathComponent ).isEditable() && ( (Node) lastPathComponent ).m_NoteText != null && ( (Node) lastPathComponent ).m_NoteText.trim().length() > 0 ) {
								clearnoteitem.setEnabled( true );
								addnoteitem.setText( "Edit Free Text Note" );
							}
							else {
								clearnoteitem.setEnabled( false );
								addnoteitem.setText( "Enter A Free Text Note" );
							}

							addconsultitem.setEnabled( ( (Node) lastPathComponent ).isEditable() );
							return;
						}
					}
				}

				// No selected node: disable all menu items
				addnoteitem.setEnabled( false );
				clearnoteitem.setEnabled( false );
				addconsultitem.setEnabled( false );
			}
		} );

		TreePanel.this.setAlignmentY( Component.TOP_ALIGNMENT );
		TreePanel.this.setAlignmentX( Component.LEFT_ALIGNMENT );

		// Stacks the button strip on top and the content below it.
		TreePanel.this.setLayout( new BoxLayout( TreePanel.this, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = AuxStuff.createHorizontalBox();
		m_ButtonPanel = buttonPanel;
		m_ButtonPanel.setBackground( LAFConstants.TAB_BLUE );

		JPanel contentPanel = AuxStuff.createHorizontalBox();
		TreePanel.this.add( buttonPanel );
		TreePanel.this.add( contentPanel );

		JLabel title = new JLabel( "  " + strTitle );
		buttonPanel.add( title );
		title.setPreferredSize( new Dimension( 500, title.getPreferredSize().height ) );

		// This button is never added; it only measures a standard button height so the strip
		// matches it.
		JButton bTemp = new JButton( "X" );
		int nHeight = bTemp.getPreferredSize().height;

		buttonPanel.setMinimumSize( new Dimension( 0, nHeight ) );
		// Zero preferred width lets the strip shrink to its container; the maximum width is set
		// after the buttons are added.
		buttonPanel.setPreferredSize( new Dimension( 0, nHeight ) );
		// Glue pushes the action buttons to the right, away from the title.
		buttonPanel.add( Box.createHorizontalGlue() );

		// Each non-null action becomes a button, followed by a 2px gap except at the last index;
		// each null entry becomes a 12px separator. Example: {A, null, B} yields A, 2px, 12px, B.
		if( actions != null ) {
			JButton bActions[] = new JButton[actions.length];

			for( int i = 0; i < actions.length; ++i ) {
				if( actions[i] != null ) {
					bActions[i] = new JButton( actions[i] );
					buttonPanel.add( bActions[i] );
					bActions[i].setAlignmentX( Component.LEFT_ALIGNMENT );
					// Stores the button in the action under the key "button", so code holding the
					// action can reach the button.
					actions[i].putValue( "button", bActions[i] );
					if( i < bActions.length - 1 )
						buttonPanel.add( Box.createRigidArea( d ) );
				}
				else {
					bActions[i] = null;
					buttonPanel.add( Box.createRigidArea( dSep ) );
				}
			}
		}

		int nH = buttonPanel.getPreferredSize().height;
		// Capping the height at the preferred height keeps BoxLayout from stretching the strip;
		// the extra vertical space goes to the content panel.
		buttonPanel.setMaximumSize( new Dimension( 10000, nH ) );

		m_ScrollPane = new JScrollPane( child );
		contentPanel.add( m_ScrollPane );
	}

	public JScrollPane getScrollPane() {
		return m_ScrollPane;
	}

	public JPanel getButtonPanel() {
		return m_ButtonPanel;
	}
}
