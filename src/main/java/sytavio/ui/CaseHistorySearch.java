package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxDialog;

/**
 * A dialog for case history search.
 * 
 */

@SuppressWarnings({ "serial", "deprecation" })
public class CaseHistorySearch extends RxDialog {
	
	/**
	 * The text field where the string to be searched is entered by the user..
	 */
	private JTextField m_SearchString;
	
	/**
	 * 'Find next' button.
	 */
	private JButton m_FindNext;
	
	/**
	 * When checked, the search string must be a separate word (not a part of a word).
	 */
	private JCheckBox m_MatchWord;

	/**
	 * When checked, the search string is case sensitive.
	 */
	private JCheckBox m_MatchCase;

	/**
	 * Search up.
	 */
	private JRadioButton m_SearchUp;

	/**
	 * Search down.
	 */
	private JRadioButton m_SearchDown;
	
	
	/**
	 * The tree in which the string must be found.
	 */
	private JTree m_Tree;
	
	// Used as the parent of the "not found" message box.
	private Frame m_Owner;
	
	/**
	 * Constructor.
	 * 
	 * @param tree
	 *            the tree of CaseHistoryTreeNode to search in
	 * @param owner
	 *            the owner window
	 * @param title
	 *            the title of the dialog
	 * @param modal
	 *            is the dialog modal
	 */
	public CaseHistorySearch(JTree tree, Frame owner, String title, boolean modal, boolean showCloseButton) {
		super(owner, title, modal, showCloseButton);
		m_Tree = tree;
		m_Owner = owner;
		
		// Construct the GUI.
		JPanel dlgPanel = new JPanel();
		dlgPanel.setLayout(new BoxLayout(dlgPanel, BoxLayout.Y_AXIS));
		
		// The part where you enter the search string:
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
		searchPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		m_SearchString = new JTextField(20);
		searchPanel.add(m_SearchString);
		
		m_FindNext = new JButton("Find next");
		
		Dimension size = m_FindNext.getPreferredSize();
	    // Fixed width so the button does not resize with its label.
	    size.width = 74*1;
	    m_FindNext.setPreferredSize(size);
	    		
		searchPanel.add(m_FindNext);
		dlgPanel.add(searchPanel);
		
		// Pressing Enter in the dialog runs Find next.
		getRootPane().setDefaultButton(m_FindNext);

		// The part with all the options:
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel matchPanel = new JPanel();
		matchPanel.setLayout(new BoxLayout(matchPanel, BoxLayout.Y_AXIS));
		
		m_MatchWord = new JCheckBox("Match whole word only");
		m_MatchWord.setSelected(false);
		matchPanel.add(m_MatchWord);
		
		m_MatchCase = new JCheckBox("Match case");
		m_MatchCase.setSelected(false);
		matchPanel.add(m_MatchCase);
		
		JPanel directionPanel = new JPanel();
		directionPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		directionPanel.setLayout(new BoxLayout(directionPanel, BoxLayout.Y_AXIS));
		
		ButtonGroup group = new ButtonGroup();
		
		m_SearchUp = new JRadioButton("Search up");
		m_SearchUp.setSelected(false);
		group.add(m_SearchUp);
		directionPanel.add(m_SearchUp);
		
		m_SearchDown = new JRadioButton("Search down");
		m_SearchDown.setSelected(true);
		group.add(m_SearchDown);
		directionPanel.add(m_SearchDown);
		
		optionsPanel.add(matchPanel);
		optionsPanel.add(Box.createHorizontalGlue());
		optionsPanel.add(directionPanel);
		
		dlgPanel.add(optionsPanel);
		
		dlgPanel.setBorder(BorderFactory.createTitledBorder(""));
				
		add(dlgPanel);
		addOkCancelPanel();
		// Only a Close button is shown; both paths just hide the dialog.
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText("Close");
		setAlwaysOnTop(true);
		pack();
		
		// Add callbacks:
		m_FindNext.addActionListener(new ActionListener() { 
		    @Override
			public void actionPerformed(ActionEvent evt) {
		    	findMatch(true);
		    }
		});
		// Searching as you type.
		m_SearchString.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				findMatch(false);
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
		});
	}

	/**
	 * @see RxDialog#getHelpCode()
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Selects the first or the next row whose node matches the search string.
	 * @param findNext if true finds next else finds the first one that matches the string
	 */
	private void findMatch(boolean findNext) {
		// Find next starts one row past the current selection in the search direction, clamped to
		// the first or last row, so at an end the end row is checked again. Otherwise the search
		// starts at the first or last row.
		int[] selectedRows = m_Tree.getSelectionRows();
		int row = 0;
		if(m_SearchUp.isSelected()) {
	    	row = m_Tree.getRowCount()-1;
	    }
		if(selectedRows != null && findNext) {
			if(m_SearchUp.isSelected()) {
				row = selectedRows[0] - 1;
				if(row < 0)
					row = 0;
			} else {
				row = selectedRows[0] + 1;
				if(row > m_Tree.getRowCount()-1) {
					row = m_Tree.getRowCount()-1;;
				}
			}
		}
		String searchString = m_SearchString.getText();
    	while(row >= 0 && row < m_Tree.getRowCount()) {
	    	TreePath path = m_Tree.getPathForRow(row);
	    	CaseHistoryTreeNode node = (CaseHistoryTreeNode)path.getLastPathComponent();
	    	String str = node.toString();
	    	// Image link text is appended so that it is searchable as well.
	    	if (node.m_Note != null && node.m_Note.getImageLinksString() != null)
	    		str += node.m_Note.getImageLinksString();
	    	// The exact-case match is tried first; the upper-cased comparison is used only when
	    	// Match case is off.
	    	int pos = str.indexOf(searchString);
	    	
	    	if(pos >= 0) {
	    		if(m_MatchWord.isSelected()) {
	    			// A whole-word match needs a non-letter, non-digit or the string boundary on
	    			// both sides. For example, "cap" is rejected in "recap" but accepted in "cap."
	    			// Only the first occurrence in a row is tested, so a later whole-word hit in
	    			// the same row is missed.
	    			if((pos == 0 || !Character.isLetterOrDigit(str.charAt(pos-1))) &&
	    					(str.length() == pos + searchString.length() || !Character.isLetterOrDigit(str.charAt(pos + searchString.length())))) {
	    				m_Tree.setSelectionRow(row);
	    				m_Tree.scrollRowToVisible(row);
	    				return;
	    			}
	    		} else {
	    			m_Tree.setSelectionRow(row);
	    			m_Tree.scrollRowToVisible(row);
					return;
	    		}
	    	} else {
	    		if(!m_MatchCase.isSelected()) {
		    		pos = str.toUpperCase().indexOf(searchString.toUpperCase());
			    	if(pos >= 0) {
			    		if(m_MatchWord.isSelected()) {
			    			if((pos == 0 || !Character.isLetterOrDigit(str.charAt(pos-1))) &&
			    					(str.length() == pos + searchString.length() || !Character.isLetterOrDigit(str.charAt(pos + searchString.length())))) {
			    				m_Tree.setSelectionRow(row);
			    				m_Tree.scrollRowToVisible(row);
			    				return;
			    			}
			    		} else {
			    			m_Tree.setSelectionRow(row);
			    			m_Tree.scrollRowToVisible(row);
							return;
			    		}
			    	}
	    		}
	    	}
	    	if(m_SearchUp.isSelected()) {
	    		--row;
	    	} else {
	    		++row;
	    	}
    	}
    	// The message is shown only for an explicit Find next. Always-on-top is switched off
    	// meanwhile, so the message box is not hidden behind this dialog.
    	if(findNext) {
    		// Show a message box:
    		setAlwaysOnTop(false);
	    	JOptionPane.showMessageDialog(m_Owner,
	    			"Search string \""+searchString+"\" was not found.",
	    			"String not found",
	    			JOptionPane.WARNING_MESSAGE);
	    	setAlwaysOnTop(true);
    	}
    	
	}
	
	/**
	 * @see RxDialog#onOK()
	 */
	@Override
	public void onOK() {
		// Hidden rather than disposed, so the same dialog can be shown again with its settings
		// kept.
		setVisible(false);
	}
	
	/**
	 * @see RxDialog#onCancel()
	 */
	@Override
	public void onCancel() {
		setVisible(false);
	}


}
