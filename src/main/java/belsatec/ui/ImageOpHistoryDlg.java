/*
 * Shows a non-modal, undecorated dialog listing an image's operation history, with an "original"
 * entry at index 0 followed by the operations whose status is 1 or 5. Selecting an entry is turned
 * into revertToOriginal, redo(n) or undo(n) on the UndoController, using the distance from the
 * last active index. The controller then calls back through IUndoListener, and the dialog restores
 * the cursor and rebuilds the list. The dialog registers with the controller in its constructor
 * and unregisters in close(). Each rebuild detaches the selection listener while it repopulates,
 * so selections made by code never start undo or redo.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class ImageOpHistoryDlg extends RxDialog implements IUndoListener {

	/**
	 * False keeps the owner frame usable while the history is shown.
	 */
	private static final boolean 	IS_MODAL	= false; 
	private static final String 	TITLE 		= ResImg.T_IMAGE_OPERATIONS;      //$NON-NLS-1$

	private static final int 		WIDTH 	 	= 200;
	private static final int 		HEIGHT 		= 300;
	

	/**
	 * Receives the wait cursor during undo and redo, so it must be non-null by the time an entry
	 * is selected.
	 */
	private Component 				m_Owner 	= null;
	private UndoController 			m_UndoController;
	/**
	 * List position of the last active operation, with the original at 0. It stays -1 until the
	 * first rebuild, and the difference between this value and the clicked index gives the step
	 * count.
	 */
	private int 					m_lastActiveIndex = -1;
	// GUI
	private JList					m_List;
	private ListSelectionListener 	m_listSelectionListener;
	private JScrollPane       		m_ListScroll;
	
	private CDecodedImage 			m_CDImage;
	
	/**
	 * Holds the title row and the hint label; hideLowerButtons hides this whole panel.
	 */
	JPanel                      m_TitlePanel;
	JPanel                      m_BasePanel;
	

	/**
	 * Constructor
	 * 
	 * @param owner          owner frame of this dialog.
	 */
	public ImageOpHistoryDlg(Frame owner, CDecodedImage cdImage, UndoController undoController) {

		super(owner, TITLE, IS_MODAL);
		
		// Any failure during construction is only logged, so the dialog can exist with its GUI or
		// list partly built.
		try {
			this.m_Owner = owner;
			this.m_CDImage = cdImage;
			this.m_UndoController = undoController;
	
			if (m_UndoController != null) {
				m_UndoController.addListener(this);
			}
	
			createGui();
	
			setLocationRelativeTo(m_Owner);
	
			// Fills the list and selects the last active entry before the dialog is first shown.
			updateLists(true);
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("ImageOpHistoryDlg: constructor: ", ex);
		}
	}


	/**
	 * creates the Gui
	 */
	private void createGui() {

		Container contentPane = getContentPane(); 

		///////////////////////////////////////////////////////////////////////////
		// make the title panel and put the title and close button
		///////////////////////////////////////////////////////////////////////////
    	m_TitlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    	// Horizontal glue pushes the close button to the right edge, away from the title label.
    	JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    		
		JLabel titleLabel = new JLabel(TITLE);
		titleLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		titlePanel.add(titleLabel);
		
		titlePanel.add(Box.createHorizontalGlue());
		// The close button goes through close(), so the dialog stops listening to the controller
		// before it is disposed.
		UITools.addButton(new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		} ,ResImg.loadIcon("i_image_close_16.png"), null, true, titlePanel);
		
		m_TitlePanel.add(titlePanel);
		m_TitlePanel.add(new JLabel(ResImg.L_CLICK_TO_EDIT_HISTORY));
		
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		DefaultListModel listModel = new DefaultListModel();
		m_List = new JList(listModel);
		m_List.setCellRenderer(new OpListRenderer());
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate adjusting events are skipped, so only the final selection starts an
				// undo or redo.
				if (e.getValueIsAdjusting()) {
					return;
				}

				int index = m_List.getSelectionModel().getLeadSelectionIndex();
				if (index >= 0) {

					
					// Like the branches below, this one checks m_UndoController for
					// null.
					if (index == 0) { // revert only if it is at top
						// Index 0 always reverts, whatever the last active index is, and unlike
						// undo and redo it sets no wait cursor.
						if (m_UndoController != null) {
							m_UndoController.revertToOriginal();
						}
					}
					else if (index > m_lastActiveIndex) {
						if (m_UndoController != null) {
							// Example: last active 2 and a click on 5 give redo(3). A click on the
							// already active index matches no branch and does nothing.
							int steps = index - m_lastActiveIndex;
							if (steps > 0) {
								setWaitCursor();
								m_UndoController.redo(steps);
							}
						}
					}
					else if (index < m_lastActiveIndex) {
						if (m_UndoController != null) {
							// Example: last active 4 and a click on 1 give undo(3).
							int steps = m_lastActiveIndex - index;
							if (steps > 0) {
								setWaitCursor();
								m_UndoController.undo(steps);
							}
						}
					}

				}
			}
		};

		m_List.getSelectionModel().addListSelectionListener(m_listSelectionListener);

		// Clicking entry 0 while it is already selected fires no selection change, so this handler
		// reverts a pseudo-colored or contrast-optimized image in that case.
		m_List.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ev) {

				// clicking the original entry again reverts a pseudo colored or contrast optimized image
				boolean revertToOriginal	= 	(m_UndoController != null) &&	
												(m_CDImage != null) && 
												(m_List.getSelectedIndex() == 0) &&  
												(m_CDImage.isPseudoColored() || m_CDImage.isOptimizeContrast());   

				if (revertToOriginal) {
					m_UndoController.revertToOriginal();
				}
			}
		});


		listPanel.add(m_List, BorderLayout.CENTER);
		
		m_ListScroll = new JScrollPane();
		// The list sits in the center of a BorderLayout panel, and that panel, not the list
		// itself, is the scroll pane's view.
		m_ListScroll.getViewport().add(listPanel);

		listPanel.setOpaque(false);		// remove background color
		m_ListScroll.getViewport().setOpaque(false);
		m_ListScroll.setOpaque(false);
		m_ListScroll.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Gives the viewport the panel's background color.
		m_ListScroll.getViewport().setBackground(listPanel.getBackground());
		
		m_ListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// With no horizontal scroll bar, entries wider than the dialog are clipped.
		m_ListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);


		// All finished, lets create the base panel and assemble everything
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_BasePanel.add(m_TitlePanel);
		m_BasePanel.add(m_ListScroll);
	
		contentPane.add(m_BasePanel);
		
		// undecorate, remove borders
        setUndecorated(true);
        m_ListScroll.setBorder(null);
        m_ListScroll.getViewport().setBorder(null);
		// Sizes the dialog to the preferred sizes of the assembled panels.
		pack();
		
	}
	public JPanel getBasePanel() {
		return m_BasePanel;
	}
	
	public void hideLowerButtons() {
		m_TitlePanel.setVisible(false);
	}
	

	/**
	 * Sets wait cursor for owner and the panel
	 */	
	private void setWaitCursor() {
		// Must only run after createGui has built m_BasePanel.
		m_Owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_BasePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	/**
	 * Sets default cursor for owner and the panel
	 */	
	private void setDefaultCursor() {
		m_Owner.setCursor(Cursor.getDefaultCursor());
		m_BasePanel.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Replaces the image whose history is shown and rebuilds the list at once.
	 */
	public void setCDecodedImage(CDecodedImage cdImage) {
		m_CDImage = cdImage;
		this.updateLists();
	}
	/**
	 * Updates the lists
	 */
	public void updateLists() {
		updateLists(false);
	}

	/**
	 * Updates the lists
	 */
	private void updateLists(boolean doIt) {
		try {
			LinkedList<CImageOp> opList = null;
			// A null image, or one without a CImage, leaves only the original entry in the list.
			if (m_CDImage != null) {
				if (m_CDImage.getCImage() != null) {
					opList = m_CDImage.getCImage().getImageOps();
				}
			}
			if (opList == null) {
				opList = new LinkedList<CImageOp>(); // create empty list! 
			}

			// store listener and remove it from selection model
			final ListSelectionModel listModel = m_List.getSelectionModel();
			// Without this, clearing the model and setting the selection below would reach the
			// selection listener and trigger undo or redo.
			listModel.removeListSelectionListener(m_listSelectionListener);

			// update list
			DefaultListModel model = (DefaultListModel) m_List.getModel();
			model.clear();
			// Index 0 is always the original entry, which shifts every operation's list position
			// by one.
			model.addElement(ResBase.L_ORIGINAL_IMAGE);


			// Example: statuses [1, 1, 5, 3, 5] list the original plus four entries. The 3 is
			// skipped, and the last status-1 operation is at index 1, so lastActivIndex is 2. With
			// no status-1 operation the original stays selected.
			int lastActivIndex = 0;
			int index = -1;
			for (CImageOp imgop : opList) {
				
				int status = imgop.getStatus();
				
				if (status == 1 || status == 5) {

					model.addElement(imgop);
					index++;
					
					if (status == 1) {
						lastActivIndex = index + 1; // plus one is for the original 
					}
						

				}
			}

			// Stored before the listener is restored, so the next user selection is measured
			// against this rebuild.
			m_lastActiveIndex = lastActivIndex;

			// select last active cell
			listModel.setSelectionInterval(lastActivIndex, lastActivIndex);

			// restore listener 
			listModel.addListSelectionListener(m_listSelectionListener);


			// scroll the selected cell into view
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					int firstIndex = listModel.getAnchorSelectionIndex();
					int lastIndex = listModel.getLeadSelectionIndex();

					// if we have an invalid last index
					if (lastIndex < 0) { 
						// Nothing selected, last index is maxvalue

						JScrollBar sb = m_ListScroll.getVerticalScrollBar();

						if (sb != null) { 
							sb.setValue(sb.getMaximum());
						}
					}
					else {

						// Scrolls only when the selected cell's top edge is outside the visible
						// area, and then puts that edge at the top of the viewport.
						Rectangle cellBounds = m_List.getCellBounds(firstIndex, lastIndex);

						Point pViewPos = m_ListScroll.getViewport().getViewPosition();

						Rectangle rcVisibleRect = new Rectangle(pViewPos, m_ListScroll.getViewport().getSize());

						Point lastPos = new Point(0,cellBounds.y);

						if (!rcVisibleRect.contains(lastPos)) {
							m_ListScroll.getViewport().setViewPosition(lastPos);
						}
					}
				}
			});
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("ImageOpHistoryDlg: updateList(): ", ex);
		}
	}


	
	@Override
	public void onOK() {
	}

	
	@Override
	public int getHelpCode() {
		return 0;
	}
	
	/**
	 * Unregistering before dispose stops the controller from calling updateLists on a closed
	 * dialog.
	 */
	public void close() {
		if (m_UndoController != null) {
			m_UndoController.removeListener(this);
		}

		// close dialog
		dispose();
	}

	///////////////////////////////////////////////////////////////////////////////
	// IUndoListener impl.
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void revertToOriginalDone() {
		// Each controller callback clears the wait cursor set by the selection listener and
		// re-syncs the list and m_lastActiveIndex with the new operation statuses.
		setDefaultCursor();
		updateLists();		
	}
	
	@Override
	public void undoDone() {
		setDefaultCursor();
		updateLists();
	}

	@Override
	public void redoDone() {
		setDefaultCursor();
		updateLists();
	}

	public void update() {
		updateLists();
	}
}
