/*
 * Builds the case-history tree by passing each dental note down its menu path, one tree level per
 * path element. The first level under the root is a date level, whose text is the note's recorded
 * date. At every level, insert either reuses an existing child that canCombine accepts, folding
 * the note and possibly its tooth selection into it, or appends a new CaseHistoryTreeNode through
 * insertNodeInto, which stamps a running insertion number. canCombine weighs text equality, group,
 * approval, bridge actions, perio attributes, X-ray items, depth and sibling position. hasPerio
 * caches its answer on the note so repeated comparisons skip the attribute scan.
 */
package sytavio.ui;

import java.awt.Point;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import sytavio.enums.ActionType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.ColumnDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

import evronia.typesg.DentalNoteAttr;

@SuppressWarnings("serial")
public class CaseHistoryTreeModel extends DefaultTreeModel {

	/**
	 * Menu definition from the dental record, used to resolve the final menu items of the notes'
	 * menu paths.
	 */
	private RootDesc m_ClinicalContent;

	public RootDesc getClinicalContent() {
		return m_ClinicalContent;
	}

	private DentalRecord m_DR;
	public CaseHistoryTreeModel( DentalRecord dr, CaseHistoryTreeNode root) {
		super( root);
		m_ClinicalContent = dr.getClinicalContent();
		m_DR = dr;
		// Insertion numbers start at 1; see insertNodeInto.
		m_Counter = 1;
	}

	/**
	 * Returns the number the next inserted node will get, which is one more than the count of
	 * insertions so far.
	 */
	public int getOpenCount() {
		return m_Counter;
	}
	private int m_Counter;

	/**
	 * Perio means any attribute of type 2000 to 2511 with a nonzero integer value. The result is
	 * cached in the note's m_HasPerio, so later calls skip the scan; a note without attributes
	 * yields false and nothing is cached.
	 */
	public static boolean hasPerio( ADentalNote note) {
		if( note.getDentalNoteAttrs() == null) {
			return false;
		}

		if( note.m_HasPerio != null) {
			return note.m_HasPerio;
		}
		for( DentalNoteAttr attr : note.getDentalNoteAttrs()) {
			// perio attribute types lie in [2000, 2512)
			if( attr.getAttrType() >= 2000 && attr.getAttrType() < 2512) {
				if( attr.getIntValue() != 0) {
					note.m_HasPerio = new Boolean( true);
					return true;
				}
			}
		}
		note.m_HasPerio = new Boolean( false);
		return false;
	}

	/**
	 * Decides whether the new node greater may be folded into the existing child less, with the
	 * first decisive check winning. Same-group MAF/CANAL leaves and same-group bridge leaves come
	 * first. Then text equality is refined by approval, bridge, X-ray and retake rules. Last come
	 * depth and sibling rules, which split on whether both notes carry perio values.
	 */
	private boolean canCombine( CaseHistoryTreeNode less, CaseHistoryTreeNode greater, int level, boolean final_node, boolean last_sibling, boolean pass_1) {
		MenuPath mp0 = less.m_Note.getMenuPath();
		MenuPath mp1 = greater.m_Note.getMenuPath();

		boolean same_group = (less.m_Note.getGroup() == greater.m_Note.getGroup());

		// Group 0 means no group, so two ungrouped notes never count as the same group.
		if( less.m_Note.getGroup() == 0) {
			same_group = false;
		}
		String ts1 = greater.toString( false);
		String ts0 = less.toString( false);

		// abutment / pontic problem
		boolean ra1 = false;
		boolean ra2 = false;
		// Bridge, abutment and pontic actions are recognised by their action names; both action
		// ids must be positive for either flag to be set.
		if( less.m_Note.getActionID() > 0 && greater.m_Note.getActionID() > 0) {
			String actname = ActionType.fromInt( less.m_Note.getActionID()).asString();
			if( actname.indexOf( "BRIDGE") >= 0 || actname.indexOf( "ABUTMENT") >= 0 || actname.indexOf( "PONTIC") >= 0) {
				ra1 = true;
			}
			actname = ActionType.fromInt( greater.m_Note.getActionID()).asString();
			if( actname.indexOf( "BRIDGE") >= 0 || actname.indexOf( "ABUTMENT") >= 0 || actname.indexOf( "PONTIC") >= 0) {
				ra2 = true;
			}
		}

		if( same_group && greater.getChildCount() == 0 && less.getChildCount() == 0) {
			// Same-group MAF or CANAL leaves merge when their text without tooth range matches and
			// less is the last child of its parent, so entries differing only in teeth collapse
			// into one line.
			if( less.getParent().getChildAt( less.getParent().getChildCount() - 1).equals( less)) {

				// compare strings excluding tooth range
				if( less.m_Note.getInputType() == NumericInputType.MAF && greater.m_Note.getInputType() == NumericInputType.MAF) {
					if( ts1.equals( ts0)) {
						return true;
					}
				} else if( less.m_Note.getInputType() == NumericInputType.CANAL && greater.m_Note.getInputType() == NumericInputType.CANAL) {
					if( ts1.equals( ts0)) {
						return true;
					}
				}
			}
			// Two bridge-type leaves of the same group always merge. Both get a shared bridge
			// name: the final menu item's parent label, else the text of the popup owning the
			// button's column, else ButtonDesc.m_BridgeName.
			if( ra1 && ra2) {

				MenuPath mp = less.m_Note.getMenuPath();
				if( mp != null && !mp.isEmpty()) {
					// get the last node
					DentalMenuItem dmi = mp.getFinalNode( m_DR.getClinicalContent());
					String name = "";
					if( dmi != null) {
						// get label of parent (the popup root)
						String parent_text = dmi.getParentText();
						if( parent_text == null || parent_text.trim().length() < 1) {

							ButtonDesc button = m_DR.getClinicalContent().getButtonDesc( dmi.getID());
							if( button != null && button.getParent() instanceof ColumnDesc) {
								ColumnDesc col = (ColumnDesc)button.getParent();
								if( col.getParent() instanceof PopupDesc) {
									parent_text = ((PopupDesc)col.getParent()).getNodeText();
								}
							}
							if( parent_text == null || parent_text.length() < 1) {
								parent_text = ButtonDesc.m_BridgeName;
							}
						}
						less.m_BridgeName = parent_text;
						greater.m_BridgeName = parent_text;
					}
				}
				return true;
			}
		}


		// From here on, equality means identical text without tooth range.
		boolean equal = ts1.equals( ts0);
		// leaves with different approval states are not merged
		if( equal && greater.m_Note.getApprovalState() != less.m_Note.getApprovalState()) {
			if( greater.getChildCount() == 0 && less.getChildCount() == 0) { // if any notes have children, leave them
				equal = false;
			}
		}

		// For two leaves, equality is dropped when only one is a bridge action, when either final
		// menu item is an X-ray or retake enabler, or when either menu path resolves to no menu
		// item.
		if( equal) {
			if( greater.getChildCount() == 0 && less.getChildCount() == 0) { // if any notes have children, leave them
				if( ra1 != ra2) {
					equal = false;
				}
				// X-ray and retake notes are never merged
				DentalMenuItem dmi0 = mp0.getFinalNode( m_ClinicalContent);
				DentalMenuItem dmi1 = mp1.getFinalNode( m_ClinicalContent);
				if( dmi0 != null && dmi1 != null) {
					if( dmi0.isXrayEnabler() || dmi1.isXrayEnabler() || dmi0.isRetakeEnabler() || dmi1.isRetakeEnabler()) {
						equal = false;
					}
				} else {
					equal = false;
				}
			}
		}
		boolean less_perio = hasPerio( less.m_Note);
		boolean greater_perio = hasPerio( greater.m_Note);


		// cases when the node is not combined via string representation:
		if( !(less_perio && greater_perio)) {
			// getLevel counts from the tree root, so a leaf deeper than 3 merges only when equal
			// and less is the last child. For example, an equal new leaf whose equal match is not
			// the last sibling starts its own node.
			if( (less.getLevel() > 3 && less.getChildCount() == 0) || (greater.getLevel() > 3 && greater.getChildCount() == 0)) { // is this leave?
				if( equal) { // then we might have a combinable case, if last sibling
					if( less.getParent().getChildAt( less.getParent().getChildCount() - 1).equals( less)) {
						return true;
					}
					return false;
				}
			}

			if( equal) { // here combinable only if not a dentist progress note or at least one leave node
				// An equal parent node of another group is judged more strictly. Progress notes
				// merge only as shallow (level below 3) last siblings. Other notes must also match
				// in ranged text, and extraoral or mucosal selections deeper than level 3 need the
				// same mucosal point.
				if( less.getChildCount() > 0 && !same_group) {

					if(	greater.m_Note.getNoteType() == NoteTypeType.PROGRESS_NOTE ||
						less.m_Note.getNoteType() == NoteTypeType.PROGRESS_NOTE) {
							if( less.getLevel() < 3) {

								if( less.getParent().getChildAt( less.getParent().getChildCount() - 1).equals( less)) {
									return true;
								}
								return false;
							}
							return false;
						} else {

							String s1 = greater.toString( true);
							String s0 = less.toString( true);


							if( s1.equals( s0)) {

								if( (!greater.m_Selection.containsExtraoral() && !greater.m_Selection.containsMucosal()) || less.getLevel() <= 3) {
									if( less.getLevel() == 2) {
										if( less.getParent().getChildAt( less.getParent().getChildCount() - 1).equals( less)) {
											return true;
										}
										return false;
									}
									return true;
								}
								if( greater.m_Selection.containsMucosal()) {
									// merge if pos is equal
									// collect all points
									Point p0 = null;
									// Keeps the point of the last mucosal area that has one;
									// earlier points are overwritten.
									for( SelectionEntry se : greater.m_Selection) {
										MucosalAreaSet mas = se.getMucosalAreas();
										for( Iterator it = mas.iterator(); it.hasNext();) {
											MucosalAreaType mats = (MucosalAreaType) it.next();
											if( mas.getPoint( mats.intValue()) != null) {
												p0 = mas.getPoint( mats.intValue());
											}
										}
									}
									Point p1 = null;
									for( SelectionEntry se : less.m_Selection) {
										MucosalAreaSet mas = se.getMucosalAreas();
										for( Iterator it = mas.iterator(); it.hasNext();) {
											MucosalAreaType mats = (MucosalAreaType) it.next();
											if( mas.getPoint( mats.intValue()) != null) {
												p1 = mas.getPoint( mats.intValue());
											}
										}
									}
									if( p0 != null && p1 != null) {
										if( p0.x == p1.x && p0.y == p1.y) {
											return true;
										}
									}
								}
								return false;
							}
							return false;
						}
				}
				// Equal text merges when less has no children or both share a group.
				return true;
			}
		}
		// cases when the node is not combined via string representation:
		if( (less.getLevel() > 2) && (less.getChildCount()) == 0 || (greater.getLevel() > 2 && greater.getChildCount() == 0)) { // is this leave?
			if( !less_perio || !greater_perio) {
				return false;
			}
		}

		if( equal) {
			if( greater.getChildCount() > 0 || less.getChildCount() > 0) {
				// insert always passes true here, so equal nodes with children merge.
				if( pass_1) {
					return true;  // for this case check all childs of the node
				}
			}
		}
		if( less_perio && greater_perio && same_group) {
			return true; // perios alway combinable with equal group
		}


		// combined now only if last sibling
		if( equal && last_sibling && same_group) {
			return true;
		}

		// Same-group nodes with different text merge only as the last sibling and when both
		// already have children.
		if( less.m_Note.getGroup() != 0 && same_group) {
			if( last_sibling) {
				if( less.getChildCount() != 0 && greater.getChildCount() != 0) { // combine only if both have children
					return true;
				}
			}
			return false;
		}

		return false; // not equal or no last sibling
	}

	/**
	 * Recomputes m_ShowRange down the subtree. A node hides its range when its note cannot display
	 * one at this nesting; otherwise it shows the range when the parent hides its own or has no
	 * note. When the parent already shows its range, the expression comes out false. The node
	 * passed in must have a parent.
	 */
	private void addjustTootrangeVisibility( CaseHistoryTreeNode node) {
		CaseHistoryTreeNode parent = (CaseHistoryTreeNode) node.getParent();

		if( !node.m_Note.canDisplayToothRange( m_ClinicalContent, node.m_Nesting)) {
			node.m_ShowRange = false; // don't show the range
		} else if( parent.m_Note != null) {
			if( !parent.m_ShowRange) {
				node.m_ShowRange = true;
			} else {
				node.m_ShowRange = !parent.m_Selection.equals( node.m_Selection) && !parent.m_ShowRange;
			}
		} else {
			node.m_ShowRange = true;
		}

		for( int i=0; i<node.getChildCount(); i++) {
			addjustTootrangeVisibility( (CaseHistoryTreeNode)node.getChildAt( i));
		}

	}

	/**
	 * Clearing both cached strings makes the next toString rebuild the text with the merged
	 * selection.
	 */
	private void mergeSelections( CaseHistoryTreeNode into, PlainSelection from) {
				into.m_StringWithRange = null;
				into.m_StringWithoutRange = null;
				into.m_Selection.add( from);
	}

	/**
	 * Places note at nest_level below outside and recurses one level deeper until the menu path is
	 * exhausted, returning the deepest node reached. orig_note is handed unchanged to every new
	 * node.
	 */
	private CaseHistoryTreeNode insert(	CaseHistoryTreeNode outside,
										ADentalNote note,  ADentalNote orig_note,
										int nest_level,
										boolean combine_equal, boolean pass_1) {
		outside.m_ShowRange = true;
		MenuPath mp = note.getMenuPath();

		if( nest_level >= mp.size()) {
			return outside; // end of the menu path reached
		}

		CaseHistoryTreeNode dnn = new CaseHistoryTreeNode( outside.getModel(), note, orig_note, nest_level, nest_level == note.getMenuPath().size() -1);
		dnn.m_Timer = 0;
		dnn.m_ShowRange = true;
		// check if note could be appended as identical note
		// or as progress note
		int count = outside.getChildCount();
		CaseHistoryTreeNode canditate = null;
		// Every child is tested and the last one canCombine accepts wins, so among several matches
		// the later sibling is chosen.
		for( int i=0; i<count; i++) {
			CaseHistoryTreeNode test = (CaseHistoryTreeNode) outside.getChildAt( i);
			if( combine_equal && canCombine( test, dnn, nest_level, combine_equal, i == count-1, true)) {
				canditate = test;
			}
		}
		if( canditate != null) { //  insert under current progress notes
			// Selections are merged only at the final menu level, and not when a same-group
			// progress note joins a candidate with children. For example, a grouped progress note
			// whose candidate is a leaf still adds its teeth.
			int same_group = ((canditate.m_Note.getGroup() == note.getGroup()) ? 1 : 0);
			if( note.getGroup() == 0) {
				same_group = 0;
			}
			if( note.getNoteType() != NoteTypeType.PROGRESS_NOTE) {
				same_group = 0;
			} else {
				if( canditate.getChildCount() == 0) {
					same_group = 0;
				}
			}
			if( note.getSelection() != null && canditate.m_Note.getSelection() != null) {
				if( nest_level == mp.size() -1) { // merge only at the final menu level
					if( same_group == 0) {
						mergeSelections( canditate, note.getSelection());
					}
				}
			}
			// The reused node records the note and becomes the parent for the next level; the
			// fresh dnn is dropped.
			canditate.addCombinedNote( note);
			dnn = canditate;
		} else {
			if( mp.getMenuIDat( 0) == MenuRoot.ORAL_STATUS_UPDATE_ID || mp.getMenuIDat( 0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) {
				if( nest_level != mp.size() - 1) {
				}
			}
			// Appended last so children keep insertion order, which the last-sibling rules in
			// canCombine rely on.
			insertNodeInto( dnn, outside, outside.getChildCount());
		}
		return insert( dnn, note, orig_note, nest_level+1, combine_equal, pass_1);
	}

	/**
	 * Also stamps each CaseHistoryTreeNode with the current counter; the counter advances on every
	 * insertion, whatever the node type.
	 */
	@Override
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		super.insertNodeInto(newChild, parent, index);
		if( newChild instanceof CaseHistoryTreeNode) {
			((CaseHistoryTreeNode)newChild).m_InsertOrder = m_Counter;
		}
		m_Counter++;
	}

	// return: deepest node for the note; null if the note has no menu path
	public CaseHistoryTreeNode  insert( ADentalNote dn, boolean combine_equal) {


		MenuPath mp = dn.getMenuPath();
		if( mp.isEmpty()) {
			return null;
		}

		if( mp.getMenuIDat( 0) == MenuRoot.ORAL_STATUS_UPDATE_ID || mp.getMenuIDat( 0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) {
		}
		// Starting at nesting -1 makes the first node under the root the date level.
		return insert( (CaseHistoryTreeNode)getRoot(), dn, dn, -1, combine_equal, false);
	}

}
