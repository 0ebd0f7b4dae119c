/*
 * Tree node for one case-history line, holding the note it was built from, its tooth selection,
 * its index in the note's menu path and display flags set by the model. Its text is built once per
 * range mode and cached. Code that changes the selection must therefore clear both caches, as the
 * model's selection merge does.
 */
package sytavio.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.enums.TargetType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;

import ralradex.tools.RxTimeTools;

public class CaseHistoryTreeNode extends DefaultMutableTreeNode {

	public ADentalNote m_Note;
	public ADentalNote m_OrigNote;
	public PlainSelection m_Selection;
	public LinkedList<PlainSelection> m_SelectionList = new LinkedList<PlainSelection>();

	/**
	 * Menu path index of this node; -1 marks the date level.
	 */
	public int m_Nesting;
	public boolean m_ShowRange;
	public boolean m_FinalNode;
	/**
	 * Set by the model's insertNodeInto from its running counter.
	 */
	public int m_InsertOrder;
	public CaseHistoryTreeModel m_Model;
	protected String m_StringWithRange;
	protected String m_StringWithoutRange;
	protected String m_BridgeName;
	protected LinkedList<Point> m_Links = new LinkedList<Point>();	// n-th link, type

	protected Hashtable<Integer, LinkedList<Rectangle>> m_LinkList = new Hashtable<Integer, LinkedList<Rectangle>>();
	public LinkedList<ADentalNote> m_CombinedNotes = new LinkedList<ADentalNote>();
	public long m_Timer;


	public CaseHistoryTreeNode( CaseHistoryTreeModel model, ADentalNote note, ADentalNote orig_note, int level, boolean final_node) {
		m_Model = model;
		m_Note = note;
		m_OrigNote = orig_note;
		if( note != null) {
			m_Selection = note.getSelection();
		}
		m_Nesting = level;
		m_FinalNode = final_node;
		// Both caches are still null here, so these calls compute and store the two texts.
		m_StringWithRange = toString( true);
		m_StringWithoutRange = toString( false);
	}

	public CaseHistoryTreeModel getModel() {
		return m_Model;
	}

	/**
	 * A note already in the list is ignored, so each note is recorded once.
	 */
	public void addCombinedNote( ADentalNote note) {
		if( !m_CombinedNotes.contains( note)) {
			m_CombinedNotes.add( note);
		}
	}
	public String toString( boolean show_range) {
		if( show_range && m_StringWithRange != null) {
			return m_StringWithRange;
		}
		if( !show_range && m_StringWithoutRange != null) {
			return m_StringWithoutRange;
		}
		// Root node without a note.
		if( m_Note == null) {
			return "Case History";
		}
		if( m_Nesting < 0) {
			return RxTimeTools.formatDate( m_Note.getRecordedDate());
		}
		String ret = m_Note.generateText( m_Nesting);
		DentalMenuItem dmi = m_Note.getDentalMenuItem();

		boolean is_range = false;
		if( dmi != null) {
			is_range = dmi.getTarget() == TargetType.TOOTH_RANGE;
		}

		String sel = "";
		if( show_range) {
			sel = m_Selection.asString( is_range);
			// If "root" starts within the last ten characters, a comma is appended; e.g. "12 root"
			// has it at index 3, above 7-11, so it becomes "12 root,".
			int last_root = sel.lastIndexOf( "root");
			if( last_root >= 0) {
				if( last_root > sel.length() - 11) {
					sel += ",";
				}
			}
		}

		ret = ADentalNote.plugInTootRange( ret, sel);

		boolean colorize = false;
		if( m_Note.getDentalMenuItem() != null) {
			if(	m_Note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID	||
				m_Note.getDentalMenuItem().getID() == MenuRoot.IMAGE_EXPORTED_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.IMAGE_PRINTED_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.ATTACHMENT_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.CONSULTATION_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.NO_LONGER_APPLIES_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.FREE_TEXT_NOTE_MENU_ID ||
				m_Note.getDentalMenuItem().getID() == MenuRoot.FREE_TEXT_MENU_ID) {
				colorize = true;
			}
		}
		// Top-level menu nodes append the note's access reason in parentheses.
		if( m_Nesting == 0) {
			ret += " (" + m_Note.getAccessReason() + ")";
		}
		return ret;
	}

	@Override
	public String toString() {
		return toString( m_ShowRange);
	}

}
