/*
 * Holds one node of an editable dental menu tree: its display and treatment texts, behaviour
 * flags, enum settings, accept and reject condition lists, attribute actions, and an ordered child
 * list in which one item may sit under several parents. Items are built from SAX attributes by the
 * attribute constructor or by readXMLAttributes, with children attached through addXMLElement.
 * They are written back by writeXMLAttributes or the two text writers. After loading, a post-read
 * pass registers items and rebuilds reference counts. In the editor, insert, remove and
 * createClone keep m_ReferenceCount equal to the number of parents, registering an item at its
 * first reference and unregistering it at its last.
 */
package sytavio.menus;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.xml.sax.Attributes;

import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.EnumeratedType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.SelectionType;
import sytavio.enums.TargetType;
import sytavio.enums.XrayImageType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menueditor.XMLInterface;
import sytavio.menueditor.XMLOutputStream;
import sytavio.notes.AttributeValue;
import sytavio.res.ResDR;

/**
 * Through DragableNode the item appears in the editor tree, and through XMLInterface a generic
 * reader and writer walk its children by index with getXMLElement and addXMLElement.
 */
public final class DentalMenuItem implements DragableNode, Serializable,
		Cloneable, XMLInterface {
	private static final String XML_NAME = "menu-item";
	private final static long serialVersionUID = 2;
	/**
	 * Both icons are loaded once when the class loads and are shared by every instance;
	 * getNodeIcon picks the first for items with children and the second for leaves.
	 */
	private static Image m_MenuIcon = ResDR.loadIcon("i_me_menu.gif").getImage();
	private static Image m_MenuItemIcon = ResDR.loadIcon("i_me_menuitem.gif").getImage();

	static final public int NEXT_FREE_GROUP_ID = -1;

	/**
	 * hasToothRange, hasMucosalArea and hasMaterial look for the first three tags inside
	 * m_MenuText, and stripDescription removes any bracketed tag such as these from a text.
	 */
	static final public String TOOTH_RANGE_TAG = "[r]";
	static final public String MUCOSAL_AREA_TAG = "[m]";
	static final public String MATERIAL_TAG = "[a]";
	static final public String MATERIAL_AMOUNT_TAG = "[av]";
	static final public String NUMERIC_TAG = "[n]";
	static final public String ATTRIBUTE_TAG = "[at]";
	static final public String TEXT_TAG = "[t]";
	static final public String IMAGE_TAG = "[i]";
	static final public String UNIT_USAGE_TAG = "[u]";
	static final public String TEMPLATE_TAG = "[tn]";
	static final public String DENTAL_NOTE_TAG = "[dn]";
	static final public String MINUS_TAG = "[-]";
	static final public String COMMA_TAG = "[,]";
	static final public String PARENT_TAG = "[parent]";
	static final public String IMAGING_PLAN_USED_TAG = "[iu]";
	static final public String IMAGING_PLAN_TOTAL_TAG = "[in]";

	private transient NoteTypeType m_InheritedNoteType;
	// Object/children relationship
	public LinkedList<DentalMenuItem> m_Children = new LinkedList<DentalMenuItem>();
	/**
	 * Written as "version" only when non-zero, and read back as 0 when the attribute is absent.
	 */
	private int m_MenuItemVersionNo = 0;

	private String m_XMLComment = "";
	private int m_MenuID;
	private String m_MenuText = "NEW MENU ITEM";
	private String m_TxMenuText = "";
	private String m_MenuNumber = "";
	private String m_ButtonIconName = "";
	private String m_ButtonText = "";
	private boolean m_AutoExecute;
	private boolean m_AutoExecuteHTx;
	private boolean m_AutoExecuteLTx;
	private boolean m_AutoExpand;
	private boolean m_CompleteTx;
	private boolean m_StartTx;
	private boolean m_TxPlanNotRequired;
	private ActionType m_ActionType = ActionType.NONE;
	private SelectionType m_WhichSelection = SelectionType.INITIAL_SELECTION;
	private TargetType m_Target = TargetType.NONE;
	public boolean m_ShowInHighLevel = false;
	public boolean m_ShowInLowLevel = true;
	public boolean m_ShowInScheduling = false;
	public boolean m_ShowInProgress = true;
	public boolean m_RequiresTxSelection = false;
	public boolean m_DisabledWTxSelection = false;
	private boolean m_HasCost;
	private boolean m_ReqScheduling;
	/**
	 * List of AcceptType values. Every constructor except the boolean one starts it as the single
	 * entry INHERITED, and writeXMLAttributes leaves the "accept" attribute out exactly when the
	 * list packs to "INHERITED".
	 */
	private LinkedList m_AcceptCollection = null;
	private LinkedList m_RejectCollection = null;

	private String m_IDC_10_Code = "";
	private String m_CustomCode = "";
	private boolean m_RequiresApproval;
	private boolean m_RequiresEvaluation;
	private boolean m_IsXrayEnabler;
	private boolean m_IsRetakeEnabler;
	private XrayImageType m_XrayImageType = XrayImageType.NONE;
	private int m_XrayImageCount;
	private String m_Abreviation = "";
	private boolean m_GroupWithPrevious;
	private boolean m_isOriginalItem = false;
	private boolean m_Hidden = false;
	private boolean m_TxHidden = false;
	private boolean m_CanHaveNote = false;

	// LINK TYPE ATTRIBUTES
	private boolean m_AllowMultiple = false;
	private boolean m_AutoSelection = false;
	private boolean m_DefaultChecked = false;
	private int m_GroupID = 0;

	private MaterialGroupType m_MaterialGroup = MaterialGroupType.NONE;

	public NumericInputType m_InputType = NumericInputType.NONE;

	private String m_InputPrompt;
	private boolean m_CanHaveText;

	/**
	 * Number of parents in the editor tree that currently hold this item. At 0 the item is not
	 * registered with the menu root. Clones and freshly read items start at 0, and
	 * newPostReadProcessing or insert raise it.
	 */
	private int m_ReferenceCount = 0;

	private boolean m_IsStatusText = false;
	private boolean m_MarksImageAsDiagnostic;

	private String m_CustomClinicalCondition;
	private String m_CustomPrecondition;
	private String m_CustomSelection;
	/**
	 * Older per-type table of input methods, filled only from the "attributes" XML value;
	 * readXMLAttributes also copies its entries into m_AttributeActions when the item has a custom
	 * condition.
	 */
	private Hashtable<AttributeType, AttributeInputMethod> m_Attributes = new Hashtable<AttributeType, AttributeInputMethod>();
	/**
	 * Each action ties a condition name, an attribute type and an input method; the list is stored
	 * in the "attributeactions" XML value in the format packInputAttributes builds.
	 */
	private LinkedList<AttributeAction> m_AttributeActions = new LinkedList();
	private boolean m_ExclusiveRules = false;
	private boolean m_DisableGuidance = false;

	private boolean m_ModifyInitial = false;
	private boolean m_ClearInitial = false;

	private String m_ParentText = "";
	private String m_FeeRule ="";

	private boolean m_PlanOnlyCustom = false;
	private boolean m_IgnoreCustomInPlan = false;

	private LinkedList<SelectionSpecifier> m_Expression = new LinkedList();

	/**
	 * Both condition lists start as the single entry INHERITED, which writeXMLAttributes treats as
	 * the default and does not write.
	 */
	public DentalMenuItem() {
		super();
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
	}

	// accepts always and rejects nothing
	public DentalMenuItem(boolean acceptAlways)
	{
		// The collections end as accept = [ALWAYS] and reject = [], which pack to "ALWAYS" and "",
		// so writeXMLAttributes writes both attributes because neither equals "INHERITED".
		super();
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.ALWAYS);
		m_RejectCollection = new LinkedList();
	}

	public String getParentText()
	{
		return m_ParentText;
	}
	public String getFeeRule()
	{
		return m_FeeRule;
	}
	public LinkedList<AttributeAction> getAttributeActions() {
		return m_AttributeActions;
	}

	public boolean isXrayEnabler() {
		return m_IsXrayEnabler;
	}

	public boolean isRetakeEnabler() {
		return m_IsRetakeEnabler;
	}

	int getReferenceCount() {
		return m_ReferenceCount;
	}

	public boolean isStatusText() {
		return m_IsStatusText;
	}

	public boolean isExclusiveRules() {
		return m_ExclusiveRules;
	}

	public boolean isDisableGuidance() {
		return m_DisableGuidance;
	}

	public boolean isModifyInitial() {
		return m_ModifyInitial;
	}

	public boolean isClearInitial() {
		return m_ClearInitial;
	}

	public boolean isPlanOnlyCustom() {
		return m_PlanOnlyCustom;
	}

	public boolean isIgnoreCustomInPlan() {
		return m_IgnoreCustomInPlan;
	}
	public boolean getGroupWithPrevious()
	{
		return m_GroupWithPrevious;
	}

	public boolean canHaveText() {
		return m_CanHaveText;
	}

	public MaterialGroupType getMaterialGroupType() {
		return m_MaterialGroup;
	}

	public SelectionType getWhichSelection() {
		return m_WhichSelection;
	}

	public boolean isOriGginalItem() {
		return m_isOriginalItem;
	}

	public int getGroupID() {
		return m_GroupID;
	}

	/**
	 * Only a null button text gives "?"; readXMLAttributes yields "" for an absent value, while
	 * the attribute constructor can leave the field null.
	 */
	public String getButtonText() {
		if (m_ButtonText == null)
			return "?";
		return m_ButtonText;
	}

	public String getButtonIconName() {
		return m_ButtonIconName;
	}

	public boolean allowMultiple() {
		return m_AllowMultiple;
	}

	public void setComment(String comment) {
		m_XMLComment = comment;
	}

	public int getID() {
		return m_MenuID;
	}

	public NumericInputType getInputType() {
		return m_InputType;
	}

	public ActionType getActionType() {
		return m_ActionType;
	}

	/**
	 * Writes children before their parent, and records each ID in writtenSet first, so an item
	 * shared by several parents, or reached again through a cycle, is written only once.
	 */
	public void writeXMLToTextStream(PrintWriter pw, Hashtable writtenSet) {
		// Keyed by menu ID, so two distinct items that share an ID also suppress each other.
		if (writtenSet.get(new Integer(getID())) != null)
			return;
		writtenSet.put(new Integer(getID()), this);
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			currentDesc.writeXMLToTextStream(pw, writtenSet);
		}
		// The field defaults to "" rather than null, so an empty comment block is printed unless
		// it has been set to null.
		if (m_XMLComment != null) {
			pw.println();
			pw.println("   <!-- " + m_XMLComment + " -->");
		}
		// '&' is escaped and quotes, '<' and '>' are replaced so the text cannot close the attribute,
		// form a tag or start an entity.
		String description = m_MenuText.replaceAll("&", "&amp;").replaceAll("\"", "\'");
		description = description.replaceAll("<", "[");
		description = description.replaceAll(">", "]");
		while (description.startsWith(" "))
			description = description.substring(1);
		pw.print("   <item" + " id=\"" + m_MenuID + "\"" + " num=\""
				+ m_MenuNumber + "\" text=\"" + description+"\"");
		// An item with children lists them only as subitem references by ID, since each child's
		// own element was already written by the recursion above; only leaves get the input,
		// range, action, artifact and accept details.
		if (m_Children.size() > 0) {
			pw.println(">");
			for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
				DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
				pw.println("      <subitem" + " id=\"" + currentDesc.m_MenuID
						+ "\"/>");
			}
			pw.println("   </item>");
		} else {
			pw.println();
			if (m_InputType != NumericInputType.NONE)
				pw.println("      input=\"" + m_InputType.asString() + "\"");
			// The default selection is INITIAL_SELECTION, not NONE, so a range line is printed for
			// a leaf unless the selection was set to NONE.
			if (m_WhichSelection != SelectionType.NONE)
				pw.println("      range=\"" + m_WhichSelection.asString()
						+ "\"");
			if (m_ActionType != ActionType.NONE)
				pw.println("      action=\"" + m_ActionType.asString() + "\"");
			if (m_MaterialGroup != MaterialGroupType.NONE)
				pw.println("      artifact=\"" + m_MaterialGroup.asString()
						+ "\"");
			// Leaves with an accept list nest one accept element per entry; a leaf whose accept
			// list is empty closes with "/>".
			if (m_AcceptCollection.size() > 0) {
				pw.println(">");
				for (AcceptType accept : (LinkedList<AcceptType>) m_AcceptCollection)
					pw.println("      <accept value=\"" + accept.asString()
							+ "\"/>");
				pw.println("</item>");
			} else
				pw.println("/>");
		}
	}

	/**
	 * Uses the same children-first order and ID-based deduplication as writeXMLToTextStream. Each
	 * item produces two lines: its ID followed by its children's IDs, then its number and text.
	 * For example, item 5 with children 7 and 9, number "12" and text "Exam" gives "5,7,9" and
	 * then "12,Exam".
	 */
	public void writeToTextStream(PrintStream ps, Hashtable writtenSet) {
		if (writtenSet.get(new Integer(getID())) != null)
			return;
		writtenSet.put(new Integer(getID()), this);
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			currentDesc.writeToTextStream(ps, writtenSet);
		}
		ps.print(m_MenuID);
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			ps.print("," + currentDesc.m_MenuID);
		}
		ps.println();
		ps.println(m_MenuNumber + "," + m_MenuText);
	}

	public boolean isAutoExecute() {
		return m_AutoExecute;
	}

	public boolean isAutoExecuteHTx() {
		return m_AutoExecuteHTx;
	}

	public boolean isAutoExecuteLTx() {
		return m_AutoExecuteLTx;
	}

	public boolean isAutoExpand() {
		return m_AutoExpand;
	}

	public boolean isCompleteTx() {
		return m_CompleteTx;
	}

	public boolean isStartTx() {
		return m_StartTx;
	}

	/**
	 * The stored flag is the negation, read from "txnotreq", so an item with no such attribute
	 * requires a plan.
	 */
	public boolean isTxRequired() {
		return !m_TxPlanNotRequired;
	}

	public void markAsNonOriginalItem() {
		m_isOriginalItem = false;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the child list, condition lists and
	 * attribute actions with this item; createClone is the variant that gives fresh lists and new
	 * IDs.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Merging is the inverse of allowing multiple entries, both driven by the "multiple"
	 * attribute.
	 */
	public boolean allowMerge() {
		return !m_AllowMultiple;
	}

	public boolean hasAction() {
		return m_ActionType != ActionType.NONE;
	}

	/**
	 * Both conditions are needed: a selection other than NONE and the tag inside the menu text.
	 */
	public boolean hasToothRange() {
		return m_WhichSelection != SelectionType.NONE
				&& m_MenuText.indexOf(TOOTH_RANGE_TAG) >= 0;
	}

	public boolean hasMucosalArea() {
		return m_WhichSelection != SelectionType.NONE
				&& m_MenuText.indexOf(MUCOSAL_AREA_TAG) >= 0;
	}

	/**
	 * True when any of the three tag checks succeeds, each requiring both its setting and its tag
	 * in the text.
	 */
	public boolean couldBeExpanded() {
		return hasToothRange() || hasMaterial() || hasMucosalArea();
	}

	public boolean hasMaterial() {
		return m_MaterialGroup != MaterialGroupType.NONE
				&& m_MenuText.indexOf(MATERIAL_TAG) >= 0;
	}

	public LinkedList getSubItems() {
		return m_Children;
	}

	public String getNumber() {
		return m_MenuNumber;
	}

	public String getDescription() {
		return m_MenuText;
	}

	public String getTxDescription() {
		return m_TxMenuText;
	}

	public boolean isDefaultChecked() {
		return m_DefaultChecked;
	}

	// removes every "[...]" tag from the text
	public static String stripDescription(String s) {
		// Repeatedly cuts from the first "[" through the next "]". "Fill [r] with [a]" becomes
		// "Fill  with " with the spaces kept, "[a[b]c]" becomes "c]" because the first "]" after
		// index 0 closes the cut, and "a [b" stays unchanged since no "]" follows.
		String ret = s;
		int index = 0;
		while ((index = ret.indexOf("[")) >= 0) {
			int endIndex = ret.indexOf("]", index);
			if (endIndex < 0)
				break;
			ret = ret.substring(0, index) + ret.substring(endIndex + 1);
		}
		return ret;
	}

	//
	// EXTERNAL CONSTRUCTION METHODS
	//
	public void add(DentalMenuItem menuItem) {
		// Appends without touching reference counts or registration, unlike insert, so it suits
		// building a tree before a post-read pass.
		m_Children.add(menuItem);
	}

	/**
	 * Returns the default only when the attribute is absent; a present but empty value is returned
	 * as "".
	 */
	private String getAttribute(Attributes a, String name, String defaultValue) {
		String s = a.getValue(name);
		if (s == null)
			return defaultValue;
		return s;
	}

	/**
	 * Returns null when the attribute is absent and no default is given, or when the text names no
	 * constant of theEnum, in which case a message is printed as well.
	 */
	private Object getAttribute(Class theEnum, Attributes a, String name,
			String defaultValue) {
		String s = a.getValue(name);
		if (s == null)
			if (defaultValue == null)
				return null;
			else
				s = defaultValue;
		EnumeratedType etables = EnumeratedType.fromString(theEnum, s);
		if (etables != null)
			return etables;

		System.out.println("Bad xml:  '" + name + " = \"" + s
				+ "\"', could not be converted to '" + theEnum.getName() + "'");

		return (null);
	}

	/**
	 * A present value is parsed with Integer.parseInt, so non-numeric text throws
	 * NumberFormatException instead of falling back to the default.
	 */
	private int getAttribute(Attributes a, String name, int defaultValue) {
		String s = a.getValue(name);
		if (s == null)
			return defaultValue;
		return Integer.parseInt(s);
	}

	/**
	 * Only the exact lowercase words are accepted, so "TRUE" prints a message and yields the
	 * default.
	 */
	private boolean getAttribute(Attributes a, String name, boolean defaultValue) {
		String s = a.getValue(name);
		if (s == null)
			return defaultValue;
		if (s.equals("true"))
			return true;
		if (s.equals("false"))
			return false;
		System.out.println("Bad xml attribute='" + name + "' value '" + s
				+ "', should have true or false");
		return defaultValue;
	}

	public void readAccessValues(Attributes att) {
		// The INHERITED placeholder from construction is removed first so the list holds only
		// explicit values; each call appends one more value, defaulting to ALL when the element
		// has no value.
		m_AcceptCollection.remove(AcceptType.INHERITED);
		AcceptType acceptType = (AcceptType) getAttribute(AcceptType.class,
				att, "value", "ALL");

		if (acceptType == null)
			acceptType = AcceptType.fromString(getAttribute(att, "value", "ALL"));
		else
			m_AcceptCollection.add(acceptType);
	}

	public void readRejectValues(Attributes att) {
		// Like readAccessValues, the placeholder is dropped and the values accumulate across
		// calls, with NOTHING as the default when no value is given.
		m_RejectCollection.remove(AcceptType.INHERITED);
		AcceptType acceptType = (AcceptType) getAttribute(AcceptType.class,
				att, "value", "NOTHING");
		if (acceptType != null)
			m_RejectCollection.add(acceptType);
	}

	/**
	 * Uses the attribute names of the older item format ("id", "num", "inputtype", "note",
	 * "checked", "inputtext"), which differ from those read by readXMLAttributes ("menuid",
	 * "number", "input", "default", "textable").
	 */
	public DentalMenuItem(Attributes att) {
		// RECONSTRUCT from Attributes list
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
		// Items built here are flagged as original, which markAsNonOriginalItem can clear and
		// writeXMLAttributes writes as "orginal".
		m_isOriginalItem = true;
		m_MenuID = getAttribute(att, "id", 0);
		// Icon and button text default to null here, while readXMLAttributes gives "" for both.
		m_ButtonIconName = getAttribute(att, "icon", null);
		m_ButtonText = getAttribute(att, "button", null);
		m_MenuNumber = getAttribute(att, "num", "");
		m_MenuText = getAttribute(att, "text", "");
		m_TxMenuText = getAttribute(att, "txtext", "");
		m_ActionType = (ActionType) getAttribute(ActionType.class, att,
				"action", null);
		// An action attribute that is present but names no ActionType prints a message, then the
		// field falls back to NONE like an absent one.
		if (att.getValue("action") != null && m_ActionType == null)
			System.out.println("BAD ACTION NAME: " + att.getValue("action"));
		if (m_ActionType == null)
			m_ActionType = ActionType.NONE;
		m_InputType = (NumericInputType) getAttribute(NumericInputType.class,
				att, "inputtype", "NONE");
		m_WhichSelection = (SelectionType) getAttribute(SelectionType.class,
				att, "selection", "INITIAL_SELECTION");
		m_MaterialGroup = (MaterialGroupType) getAttribute(
				MaterialGroupType.class, att, "material", "NONE");
		m_CanHaveNote = getAttribute(att, "note", true);
		m_AllowMultiple = getAttribute(att, "multiple", false);
		m_AutoExecute = getAttribute(att, "auto", false);
		m_AutoExecuteHTx = getAttribute(att, "autohtx", false);
		m_AutoExecuteLTx = getAttribute(att, "autoltx", false);
		m_AutoExpand = getAttribute(att, "autoexpand", false);
		m_CompleteTx = getAttribute(att, "complete", false);
		m_StartTx = getAttribute(att, "starttx", false);
		m_TxPlanNotRequired = getAttribute(att, "txnotreq", false);
		m_GroupID = getAttribute(att, "group", 0);
		m_Hidden = getAttribute(att, "hidden", false);
		m_TxHidden = getAttribute(att, "txhidden", false);
		m_Target = (TargetType) getAttribute(TargetType.class, att, "target",
				"NONE");
		m_DefaultChecked = getAttribute(att, "checked", false);
		m_CanHaveText = getAttribute(att, "inputtext", false);
	}

	//
	// DEBUG CODE
	//
	public void dump(int level) {
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			for (int i = 0; i < level; i++)
				System.out.print("   ");

			String showString = "" + currentDesc.m_MenuID + " ";
			showString += currentDesc.m_MenuText + " ";
			if (m_RejectCollection != null) {
				showString += " reject:";
				for (AcceptType reject : (LinkedList<AcceptType>) m_RejectCollection)
					showString += reject.asString() + " ";
			}
			if (m_AcceptCollection != null) {
				showString += " accept:";
				for (AcceptType reject : (LinkedList<AcceptType>) m_AcceptCollection)
					showString += reject.asString() + " ";
			}
			while (showString.length() < 40)
				showString += " ";
			System.out.println(showString);
			if (!currentDesc.m_Children.isEmpty())
				currentDesc.dump(level + 1);

		}
	}

	//
	// OUTPUT (infinite recursion protection)
	//
	private void tab(PrintStream writer, int tab) {
		for (int i = 0; i < tab; i++)
			writer.print("   ");
	}

	/**
	 * seenSet is keyed by the item object; the class does not override equals or hashCode, so this
	 * is identity. A repeated item with children prints "see menu: <id>" instead of its subtree,
	 * while a repeated leaf is printed again.
	 */
	public void printHumanReadableMenu(Hashtable seenSet,
			PrintStream writer, int tab) {
		if (seenSet.containsKey(this) && !m_Children.isEmpty()) {
			tab(writer, tab);
			writer.println("see menu: " + m_MenuID);
			return;
		}
		seenSet.put(this, this);
		tab(writer, tab);
		writer.println(m_MenuText);
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			currentDesc.printHumanReadableMenu(seenSet, writer, tab + 1);
		}
	}

	/**
	 * Has no seen check, so a subtree shared by several parents is printed in full under each of
	 * them.
	 */
	public void writeOutMenu(Hashtable seenSet, PrintStream pw, int tab) {
		tab(pw, tab);
		pw.println(m_MenuText);
		for (ListIterator iter = m_Children.listIterator(); iter.hasNext();) {
			DentalMenuItem currentDesc = (DentalMenuItem) iter.next();
			currentDesc.writeOutMenu(seenSet, pw, tab + 1);
		}
	}

	public LinkedList getRejectCollection() {
		return m_RejectCollection;
	}

	public void setRejectCollection(LinkedList l) {
		m_RejectCollection = l;
	}

	public LinkedList getAcceptCollection() {
		return m_AcceptCollection;
	}

	public void setAcceptCollection(LinkedList l) {
		m_AcceptCollection = l;
	}

	public boolean isHidden() {
		return m_Hidden;
	}

	public boolean isTxHidden() {
		return m_TxHidden;
	}

	public TargetType getTarget() {
		return m_Target;
	}

	public void setTarget(TargetType target) {
		m_Target = target;
	}

	/**
	 * Makes a deep copy of the subtree: each copy gets a new ID from the tree root, a reference
	 * count of 0 and its own condition lists, and each cloned child is attached through insert,
	 * which raises the child's count and registers it. A child shared twice in the original
	 * becomes two separate copies. Attribute actions, the old attribute table and m_Expression are
	 * still shared with the original because super.clone is shallow.
	 */
	@Override
	public Object createClone(DragableTree tree) {
		DentalMenuItem clone = null;
		try {
			clone = (DentalMenuItem) super.clone();
			clone.m_MenuID = ((RootDesc) tree.getRoot()).getFreeID();
			clone.m_Children = new LinkedList();
			clone.m_AcceptCollection = (LinkedList) this.m_AcceptCollection
					.clone();
			clone.m_RejectCollection = (LinkedList) this.m_RejectCollection
					.clone();
			clone.m_ReferenceCount = 0;

			for (DentalMenuItem current : m_Children) {
				DentalMenuItem cloneChild = (DentalMenuItem) current
						.createClone(tree);
				clone.insert(tree, cloneChild, clone.getChildCount());
			}
		} catch (CloneNotSupportedException e) {
			//
			// Should never happen
			//
		}
		return clone;
	}

	//
	// IMPLIMENTATION OF DragableNode
	//
	@Override
	public boolean canHaveChildren() {
		// Depends on current content, so an empty item reports that it cannot have children.
		return m_Children.size() > 0;
	}

	@Override
	public String toString()
	{
		return m_MenuText;
	}
	@Override
	public boolean paintNode(DragableTree tree, Graphics2D g, Rectangle r1, Rectangle r2, int height, boolean b) {
		return false;
	}

	@Override
	public String getNodeText() {
		// Shows how many parents hold the item, e.g. "(3) Exam" for a count of 3; counts of 0 or 1
		// show the bare text.
		if (m_ReferenceCount > 1)
			return "(" + m_ReferenceCount + ") " + m_MenuText;
		return m_MenuText;
	}

	@Override
	public Image getNodeIcon() {
		return m_Children.size() > 0 ? m_MenuIcon : m_MenuItemIcon;
	}

	@Override
	public boolean canInsert(Object data) {
		// Accepts either a Class object or an instance, and only exactly this class matches.
		Class c = (data instanceof Class) ? (Class) data : data.getClass();
		return c.equals(DentalMenuItem.class);
	}

	@Override
	public String cannotBeDeleted(DragableTree tree, DragableNode node)
	{
		return null;
	}
	@Override
	public void remove(DragableTree tree, DragableNode node) {
		// Only the first occurrence is removed; the reference count then drops and may cascade
		// through decrementRefCount.
		if (!m_Children.contains(node))
			throw new IllegalArgumentException("Can't remove a non-child.");
		m_Children.remove(node);
		DentalMenuItem nodeDesc = (DentalMenuItem) node;
		nodeDesc.decrementRefCount(tree);
	}

	@Override
	public void insert(DragableTree tree, DragableNode node, int index) {
		// An item may sit under one parent only once, although it may be held by several different
		// parents.
		if (m_Children.contains(node))
			throw new IllegalArgumentException("Can't insert child twice.");
		DentalMenuItem nodeDesc = (DentalMenuItem) node;
		// The index follows LinkedList.add, so a value outside 0..size throws
		// IndexOutOfBoundsException.
		m_Children.add(index, nodeDesc);
		nodeDesc.incrementRefCount(tree);
	}

	@Override
	public int getChildCount() {
		return m_Children.size();
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index) {
		return m_Children.get(index);
	}

	//
	// CYCLE DETECTION METHODS
	//
	public boolean contains(DragableTree tree, DragableNode node) {
		// Checks direct children only, not deeper descendants.
		return m_Children.contains(node);
	}

	/**
	 * Compares by identity and swaps each occurrence in place, keeping its position; reference
	 * counts and registration are left as they are.
	 */
	void replaceReferences(DentalMenuItem oldItem, DentalMenuItem newItem) {
		for (int i = 0; i < m_Children.size(); i++) {
			if (m_Children.get(i) == oldItem) {
				m_Children.remove(i);
				m_Children.add(i, newItem);
			}
		}
	}

	boolean isEquivalent(DentalMenuItem other) {
		// Compares field by field. The menu text, treatment text and number of this item must be
		// non-null, because equals is called on them, while the icon, button text and codes are
		// compared null-aware. Attribute actions, custom condition strings and the fee rule are
		// not part of the comparison.
		if (!m_MenuText.equals(other.m_MenuText))
			return false;
		if (!m_TxMenuText.equals(other.m_TxMenuText))
			return false;
		if (!m_MenuNumber.equals(other.m_MenuNumber))
			return false;
		if (m_ButtonIconName != null
				&& !m_ButtonIconName.equals(other.m_ButtonIconName))
			return false;
		if (m_ButtonIconName == null && other.m_ButtonIconName != null)
			return false;
		if (m_ButtonText != null && !m_ButtonText.equals(other.m_ButtonText))
			return false;
		else if (m_ButtonText == null && other.m_ButtonText != null)
			return false;
		if (m_AutoExecute != other.m_AutoExecute)
			return false;
		if (m_AutoExecuteHTx != other.m_AutoExecuteHTx)
			return false;
		if (m_AutoExecuteLTx != other.m_AutoExecuteLTx)
			return false;
		if (m_AutoExpand != other.m_AutoExpand)
			return false;
		if (m_CompleteTx != other.m_CompleteTx)
			return false;
		if (m_StartTx != other.m_StartTx)
			return false;
		if (m_TxPlanNotRequired != other.m_TxPlanNotRequired)
			return false;
		if (m_ActionType != other.m_ActionType)
			return false;
		if (m_WhichSelection != other.m_WhichSelection)
			return false;
		if (m_Target != other.m_Target)
			return false;
		if (m_HasCost != other.m_HasCost)
			return false;
		if (m_ShowInHighLevel != other.m_ShowInHighLevel)
			return false;
		if (m_ShowInLowLevel != other.m_ShowInLowLevel)
			return false;
		if (m_ShowInScheduling != other.m_ShowInScheduling)
			return false;
		if (m_ShowInProgress != other.m_ShowInProgress)
			return false;
		if (m_RequiresTxSelection != other.m_RequiresTxSelection)
			return false;
		if (m_DisabledWTxSelection != other.m_DisabledWTxSelection)
			return false;
		if (m_ReqScheduling != other.m_ReqScheduling)
			return false;
		if (m_AutoExpand != other.m_AutoExpand)
			return false;
		if (!m_AcceptCollection.equals(other.m_AcceptCollection))
			return false;
		if (!m_RejectCollection.equals(other.m_RejectCollection))
			return false;
		if (m_IDC_10_Code != null && !m_IDC_10_Code.equals(other.m_IDC_10_Code))
			return false;
		else if (m_IDC_10_Code == null && other.m_IDC_10_Code != null)
			return false;
		if (m_CustomCode != null && !m_CustomCode.equals(other.m_CustomCode))
			return false;
		else if (m_CustomCode == null && other.m_CustomCode != null)
			return false;
		if (m_RequiresApproval != other.m_RequiresApproval)
			return false;
		if (m_RequiresEvaluation != other.m_RequiresEvaluation)
			return false;
		if (m_IsXrayEnabler != other.m_IsXrayEnabler)
			return false;
		if (m_IsRetakeEnabler != other.m_IsRetakeEnabler)
			return false;
		if (m_XrayImageType != other.m_XrayImageType)
			return false;
		if (m_XrayImageCount != other.m_XrayImageCount)
			return false;
		if (m_isOriginalItem != other.m_isOriginalItem)
			return false;
		if (m_Hidden != other.m_Hidden)
			return false;
		if (m_TxHidden != other.m_TxHidden)
			return false;
		if (m_CanHaveNote != other.m_CanHaveNote)
			return false;
		if (m_AllowMultiple != other.m_AllowMultiple)
			return false;
		if (m_AutoSelection != other.m_AutoSelection)
			return false;
		if (m_DefaultChecked != other.m_DefaultChecked)
			return false;
		if (m_GroupID != other.m_GroupID)
			return false;
		if (m_MaterialGroup != other.m_MaterialGroup)
			return false;
		if (m_InputType != other.m_InputType)
			return false;
		if (m_CanHaveText != other.m_CanHaveText)
			return false;
		if (!m_Attributes.equals(other.m_Attributes))
			return false;
		// Children count as equal when the two lists have the same length and the same IDs in the
		// same order; the children themselves are not compared deeply.
		if (m_Children.size() != other.m_Children.size())
			return false;
		Iterator<DentalMenuItem> iter1 = this.getSubItems().iterator();
		Iterator<DentalMenuItem> iter2 = other.getSubItems().iterator();
		for (int i = 0; i < m_Children.size(); i++) {
			DentalMenuItem m1 = iter1.next();
			DentalMenuItem m2 = iter2.next();
			if (m1.getID() != m2.getID())
				return false;
		}
		return true;
	}

	public void incrementRefCount(DragableTree tree) {
		// Registration happens only on the 0-to-1 transition, so an item added under a second
		// parent is not registered again.
		if (m_ReferenceCount == 0)
			((RootDesc) tree.getRoot()).getMenuRoot().registerMenu(this);
		m_ReferenceCount++;
	}

	/**
	 * At zero the item is unregistered and every child is decremented in turn, so removing a
	 * subtree unregisters each descendant whose count also reaches zero. A child with a count of 2
	 * drops to 1 and stays registered under its other parent.
	 */
	public void decrementRefCount(DragableTree tree) {
		m_ReferenceCount--;
		if (m_ReferenceCount == 0) {
			((RootDesc) tree.getRoot()).getMenuRoot().unregisterMenu(this);
			for (int i = 0; i < m_Children.size(); i++)
				m_Children.get(i).decrementRefCount(tree);
		}
	}

	public int getRefCount() {
		return m_ReferenceCount;
	}

	public void setID(int id) {
		m_MenuID = id;
	}

	//
	// NEW ITEM
	//
	public DentalMenuItem(DragableNode parent) {
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
		m_MenuID = ((RootDesc) parent).getFreeID();
	}

	@Override
	public boolean canBeSelected() {
		return true;
	}

	@Override
	public boolean isAlwaysVisible() {
		return false;
	}

	public boolean requiresApproval() {
		return m_RequiresApproval;
	}

	public boolean requiresEvaluation() {
		return m_RequiresEvaluation;
	}

	public void setRequiresEvaluation(boolean requires) {
		m_RequiresEvaluation = requires;
	}

	public void setRequiresApproval(boolean requires) {
		m_RequiresApproval = requires;
	}

	public void setExclusiveRules(boolean b) {
		m_ExclusiveRules = b;
	}
	public void setDisableGuidance(boolean b) {
		m_DisableGuidance = b;
	}

	public void setModifyInitial(boolean b) {
		m_ModifyInitial = b;
	}

	public void setClearInitial(boolean b) {
		m_ClearInitial = b;
	}

	//
	// POST READ PROCESS
	//
	public LinkedList<DentalMenuItem> getChildren() {
		return m_Children;
	}

	/**
	 * Registers each item with the root and replaces null fields with their defaults, recursing
	 * through children with path holding the chain of ancestors; path gets this item before its
	 * children and loses it after them. Shared items are visited once per parent that holds them.
	 */
	public void oldPostReadProcess(RootDesc root,
			LinkedList<DentalMenuItem> path) {
		root.oldRegisterMenu(this);
		if (m_XrayImageType == null)
			m_XrayImageType = XrayImageType.NONE;
		if (m_CustomCode == null)
			m_CustomCode = "";
		if (m_InputType == null)
			m_InputType = NumericInputType.NONE;
		path.addLast(this);
		for (DentalMenuItem current : m_Children) {
			current.oldPostReadProcess(root, path);
		}
		path.removeLast();
	}

	/**
	 * Passes null as the tree to getChildAt, which reads only the child list.
	 */
	public void registerMenu(RootDesc root) {
		root.oldRegisterMenu(this);
		for (int i = 0; i < this.getChildCount(); i++) {
			DentalMenuItem menu = (DentalMenuItem) this.getChildAt(null, i);
			menu.registerMenu(root);
		}
	}

	public int getXrayImageCount() {
		return m_XrayImageCount;
	}

	public XrayImageType getXrayImageType() {
		return m_XrayImageType;
	}

	/**
	 * For example, an abbreviation "CR" gives "CRunapproved" when approval is required and "CR"
	 * for any other status.
	 */
	public String getAbbreviation(ApprovalStatus approvalStatus) {
		return m_Abreviation
				+ ((approvalStatus == ApprovalStatus.REQUIRES_APPROVAL) ? "unapproved"
						: "");
	}

	/**
	 * Used by writeXMLAttributes to omit zero numbers, blank strings and NONE enum values from the
	 * output.
	 */
	private boolean checkint(int i) {
		// true if non-zero
		if (i != 0)
			return true;
		return false;
	}

	private boolean checkstring(String s) {
		// true if not null and not blank
		if (s != null)
			if (s.trim().length() > 0)
				return true;
		return false;
	}

	private boolean checkenum(String s) {
		// true if not blank and not "NONE"
		if (s != null)
			if (s.trim().length() > 0) {
				if (s.equals("NONE"))
					return false;
				else
					return true;
			}
		return false;
	}

	private boolean checksel(String s) {
		// true if not blank and not "INITIAL_SELECTION"
		if (s != null)
			if (s.trim().length() > 0) {
				if (s.equals("INITIAL_SELECTION"))
					return false;
				else
					return true;
			}
		return false;
	}

	//
	// XML PARSING METHODS
	//
	@Override
	public void writeXMLAttributes(XMLOutputStream stream) {
		// Most values are written only when they differ from the default that readXMLAttributes
		// assumes for a missing attribute, and each name must match the one read there, including
		// the spellings "orginal" and "custom-preconditon".
		if (checkint(m_MenuItemVersionNo)) // HAS NUMERIC VALUES (NON-ZERO)
			stream.writeAttribute("version", m_MenuItemVersionNo);
		if (checkstring(m_XMLComment)) // HAS STRING TYPE NON CLASS
			// ATTRIBUTES
			stream.writeAttribute("remark", m_XMLComment);
		if (checkint(m_MenuID))
			stream.writeAttribute("menuid", m_MenuID);
		if (checkstring(m_MenuText))
			stream.writeAttribute("text", m_MenuText);
		if (checkstring(m_TxMenuText))
			stream.writeAttribute("txtext", m_TxMenuText);
		if (checkstring(m_MenuNumber))
			stream.writeAttribute("number", m_MenuNumber);
		if (checkstring(m_ButtonIconName))
			stream.writeAttribute("icon", m_ButtonIconName);
		if (checkstring(m_ButtonText))
			stream.writeAttribute("button", m_ButtonText);
		if (m_AutoExecute)
			stream.writeAttribute("auto", m_AutoExecute); // HAS BOOLEAN VALUE
		if (m_AutoExpand)
			stream.writeAttribute("autoexpand", m_AutoExpand);
		if (m_CompleteTx)
			stream.writeAttribute("complete", m_CompleteTx);
		if (m_StartTx)
			stream.writeAttribute("starttx", m_StartTx);
		if (m_TxPlanNotRequired)
			stream.writeAttribute("txnotreq", m_TxPlanNotRequired);

		// asString is called on each enum field, so these fields must be non-null when writing.
		if (checkenum(m_ActionType.asString())) // HAS ENUMERATED TYPE
			stream.writeAttribute("action", m_ActionType.asString());
		// checkenum suppresses only "NONE", so the default INITIAL_SELECTION is still written.
		if (checkenum(m_WhichSelection.asString())) // HAS SELECTION MASK
			stream.writeAttribute("selection", m_WhichSelection.asString());
		if (checkenum(m_Target.asString())) // HAS ENUMERATED TYPE
			stream.writeAttribute("target", m_Target.asString());
		if (m_HasCost)
			stream.writeAttribute("costed", m_HasCost);
		// These six flags are always written, since two of them default to true on reading
		// (showltx and showprg).
		stream.writeAttribute("showhtx", m_ShowInHighLevel);
		stream.writeAttribute("showltx", m_ShowInLowLevel);
		stream.writeAttribute("showstx", m_ShowInScheduling);
		stream.writeAttribute("showprg", m_ShowInProgress);
		stream.writeAttribute("reqtxsel", m_RequiresTxSelection);
		stream.writeAttribute("diswtxsel", m_DisabledWTxSelection);
		if (m_AutoExecuteHTx)
			stream.writeAttribute("autohtx", m_AutoExecuteHTx);
		if (m_AutoExecuteLTx)
			stream.writeAttribute("autoltx", m_AutoExecuteLTx);
		if (m_ReqScheduling)
			stream.writeAttribute("schedule", m_ReqScheduling);
		if (checkstring(m_IDC_10_Code))
			stream.writeAttribute("idcten", m_IDC_10_Code);
		if (checkstring(m_CustomCode))
			stream.writeAttribute("code", m_CustomCode);
		if (m_RequiresApproval)
			stream.writeAttribute("approval", m_RequiresApproval);
		if (m_RequiresEvaluation)
			stream.writeAttribute("evaluation", m_RequiresEvaluation);
		if (m_IsXrayEnabler)
			stream.writeAttribute("xrayenabler", m_IsXrayEnabler);
		if (m_IsRetakeEnabler)
			stream.writeAttribute("retakeenabler", m_IsRetakeEnabler);
		if (checkenum(m_XrayImageType.asString()))
			stream.writeAttribute("image", m_XrayImageType.asString());
		if (checkint(m_XrayImageCount))
			stream.writeAttribute("count", m_XrayImageCount);
		if (checkstring(m_Abreviation))
			stream.writeAttribute("abrvtn", m_Abreviation);
		if(checkstring(m_FeeRule))
			stream.writeAttribute("feerule", getFeeRule());

		if (m_GroupWithPrevious)
			stream.writeAttribute("grouped", m_GroupWithPrevious);
		if (m_isOriginalItem)
			stream.writeAttribute("orginal", m_isOriginalItem);
		if (m_Hidden)
			stream.writeAttribute("hidden", m_Hidden);
		if (m_TxHidden)
			stream.writeAttribute("txhidden", m_TxHidden);
		if (m_AllowMultiple)
			stream.writeAttribute("multiple", m_AllowMultiple);
		if (m_DefaultChecked)
			stream.writeAttribute("default", m_DefaultChecked);
		if (checkint(m_GroupID))
			stream.writeAttribute("group", m_GroupID);

		String packString = packInputAttributes(m_AttributeActions);
		if(checkstring(packString))
			stream.writeAttribute("attributeactions", packString);

		if (checkenum(m_MaterialGroup.asString()))
			stream.writeAttribute("material", m_MaterialGroup.asString());
		if (checkenum(m_InputType.asString()))
			stream.writeAttribute("input", m_InputType.asString());
		if (m_CanHaveText)
			stream.writeAttribute("textable", m_CanHaveText);
		// The count is written, but readXMLAttributes resets the field to 0 and the post-read pass
		// rebuilds it.
		if (checkint(m_ReferenceCount))
			stream.writeAttribute("refcount", m_ReferenceCount);
		if (m_IsStatusText)
			stream.writeAttribute("gramtext", m_IsStatusText);

		// Only a list that is exactly [INHERITED] packs to "INHERITED" and is skipped. An empty
		// list packs to "" and is written as accept="", which unpackAcceptCollection turns back
		// into an empty list rather than INHERITED.
		packString = packAcceptCollection(m_AcceptCollection);
		if (!packString.equals("INHERITED"))
			stream.writeAttribute("accept", packString);
		packString = packAcceptCollection(m_RejectCollection);
		if (!packString.equals("INHERITED"))
			stream.writeAttribute("reject", packAcceptCollection(m_RejectCollection));
		if (m_MarksImageAsDiagnostic)
			stream.writeAttribute("iqdiagnostic", m_MarksImageAsDiagnostic);
		if (m_ExclusiveRules)
			stream.writeAttribute("exclusiverules", m_ExclusiveRules);
		if (m_DisableGuidance)
			stream.writeAttribute("disableguidance", m_DisableGuidance);
		if (m_ModifyInitial)
			stream.writeAttribute("modifyinitial", m_ModifyInitial);
		if (m_ClearInitial)
			stream.writeAttribute("clearinitial", m_ClearInitial);
		if(m_PlanOnlyCustom)
			stream.writeAttribute("planonlycustom", m_PlanOnlyCustom);
		if(m_IgnoreCustomInPlan)
			stream.writeAttribute("ignorecustom", m_IgnoreCustomInPlan);
		if (checkstring(m_CustomClinicalCondition))
			stream.writeAttribute("custom-condition", m_CustomClinicalCondition);
		if (checkstring(m_CustomPrecondition))
			stream.writeAttribute("custom-preconditon", m_CustomPrecondition);
		if (checkstring(m_CustomSelection))
			stream.writeAttribute("custom-selection", m_CustomSelection);
		if (checkstring(m_InputPrompt))
			stream.writeAttribute("input-prompt", m_InputPrompt);
	}

	/**
	 * An absent attribute yields [INHERITED], matching the constructors' default. Older names are
	 * renamed before lookup and unknown names are dropped. For example, "ROOT;MESIAL" gives
	 * [ROOT_SELECTED, MESIAL_SURFACE_SELECTED].
	 */
	private LinkedList unpackAcceptCollection(String s) {
		LinkedList result = new LinkedList();
		if (s == null) {
			result.add(AcceptType.fromString("INHERITED"));
			return result;
		}
		if (s.length() > 0) // MAKE THE PARSING EAESIER - WITHOUT ADDITIONAL
			// WORK
			s += ";";
		int pos = 0;
		// Each pass takes the text before the first ";" as one item, cuts it and its separator off
		// the front of s, and searches again from 0.
		while ((pos = s.indexOf(";", pos)) >= 0) {
			String s1 = s.substring(0, pos); // READ THE CURRENT ITEM
			s = s.substring(pos + 1); // SKIP TO NEXT VALUE
			pos = 0; // START FROM THE BEGINNING
			if (s1.equals("NORMAL_APEX_SELECTED")) // USED TO BE THIS
				s1 = "NORMAL_ROOT_SELECTED"; // NOW THIS
			if (s1.equals("NECK_OF_ROOT_SELECTED")) // USED TO BE THIS
				s1 = "ROOT_SURFACE_SELECTED"; // NOW THIS
			if (s1.equals("ROOT"))
				s1 = "ROOT_SELECTED";
			if (s1.equals("OCCUSAL"))
				s1 = "OCCLUSAL_SURFACE_SELECTED";
			if (s1.equals("MESIAL"))
				s1 = "MESIAL_SURFACE_SELECTED";
			if (s1.equals("DISTAL"))
				s1 = "DISTAL_SURFACE_SELECTED";
			if (s1.equals("LINGUAL"))
				s1 = "LINGUAL_SURFACE_SELECTED";
			if (s1.equals("BUCCAL"))
				s1 = "BUCCAL_SURFACE_SELECTED";
			if (s1.equals("SELECTED_DENTURE"))
				s1 = "DENTURE_SELECTED";
			if (AcceptType.fromString(s1) != null)
				result.add(AcceptType.fromString(s1));
		}
		return result;
	}

	// items are "condition\type\method", separated by ';'
	private LinkedList<AttributeAction> unpackInputAttributes(String s) {
		LinkedList result = new LinkedList();
		if ( s==null)
			return result;
		if (s.length() > 0) // MAKE THE PARSING EAESIER - WITHOUT ADDITIONAL
			// WORK
			s += ";";
		int pos = 0;
		while ((pos = s.indexOf(";", pos)) >= 0) {
			String s1 = s.substring(0, pos); // READ THE CURRENT ITEM
			int slashpos = s1.indexOf("\\");
			if (slashpos < 0) {
				s = s.substring(pos + 1); // SKIP TO NEXT VALUE
				pos = 0;
				continue;
			}
			String condition = s1.substring(0, slashpos);
			String s2 = s1.substring(slashpos + 1);
			slashpos = s2.indexOf("\\");
			String s4 = s2.substring(slashpos + 1);
			String s3 = s2.substring(0, slashpos);
			AttributeInputMethod method = AttributeInputMethod.fromString(s4);
			if (method == null) {
				method = AttributeInputMethod.ASK_USER;
				System.out.println("obsolete AttributeInputMethor: '" + s4 + "'");
			} else {
				AttributeType type = AttributeType.fromString(s3);
				if (type == null) {
					type = AttributeType.HAS_CONDITION; 
					System.out.println("obsolete AttributeType: '" + s3 + "'");
				}
				else			
					result.add(new AttributeAction(condition,type,method));
				
			}
			s = s.substring(pos + 1); // SKIP TO NEXT VALUE
			pos = 0; // START FROM THE BEGINNING
		}
		return result;
	}

	// items are "type=method", separated by ';'
	private Hashtable<AttributeType, AttributeInputMethod> unpackInputAttributesOld(
			String s) {
		Hashtable<AttributeType, AttributeInputMethod> result = new Hashtable<AttributeType, AttributeInputMethod>();
		if (s != null) {
			if (s.length() > 0) // MAKE THE PARSING EAESIER - WITHOUT ADDITIONAL
				// WORK
				s += ";";
			int pos = 0;
			while ((pos = s.indexOf(";", pos)) >= 0) {
				String s1 = s.substring(0, pos); // READ THE CURRENT ITEM
				int equalsPos = s1.indexOf("=");
				String s2 = s1.substring(0, equalsPos);
				String s3 = s1.substring(equalsPos + 1);
				AttributeInputMethod method = AttributeInputMethod
						.fromString(s3);
				if (method == null)
					System.out.println("obsolete AttributeInputMethor: '" + s3
							+ "'");
				else if (AttributeType.fromString(s2) != null)
					result.put(AttributeType.fromString(s2), method);
				s = s.substring(pos + 1); // SKIP TO NEXT VALUE
				pos = 0; // START FROM THE BEGINNING
			}
		}
		return result;
	}

	/**
	 * Joins the asString values with ";" and removes the trailing separator, so [INHERITED] gives
	 * "INHERITED" and an empty list gives "".
	 */
	private String packAcceptCollection(LinkedList l) {
		String s = "";
		for (int i = 0; i < l.size(); i++) {
			AcceptType acceptType = (AcceptType) l.get(i);
			s += acceptType.asString() + ";";
		}
		if (s.length() == 0)
			return "";
		return s.substring(0, s.length() - 1);
	}


	/**
	 * Produces "condition\TYPE\METHOD" entries joined by ";", the format unpackInputAttributes
	 * reads.
	 */
	private String packInputAttributes(LinkedList<AttributeAction> l) {
		String s = "";
		for (AttributeAction action : l)
			s += action.m_CustomCondition + "\\" +action.m_AttributeType.asString() + "\\" + action.m_AttributeInputMethod.asString()
					+ ";";
		if (s.length() == 0)
			return "";
		return s.substring(0, s.length() - 1);
	}

	@Override
	public XMLInterface getXMLElement(int index) {
		// Outside the range of children the result is null instead of an exception.
		if (index >= 0 && index < m_Children.size())
			return m_Children.get(index);
		else
			return null;
	}

	private Integer getXMLInteger(Attributes a, String name) {
		String s = a.getValue(name);
		// A missing value counts as 0, matching the checkint rule that skips writing zero.
		if (s == null)
			return new Integer(0);
		return Integer.parseInt(s);
	}

	private Boolean getXMLBoolean(Attributes a, String name) {
		String s = a.getValue(name);
		if (s == null) {
			return new Boolean(false);
		}
		// Boolean.parseBoolean ignores case and gives false for any other text, so this reader is
		// more lenient than the strict getAttribute boolean overload.
		return Boolean.parseBoolean(s);
	}

	private Boolean getXMLBoolean(Attributes a, String name, boolean def) {
		String s = a.getValue(name);
		if (s == null) {
			return new Boolean(def);
		}
		return Boolean.parseBoolean(s);
	}
	private String getXMLString(Attributes a, String name) {
		String s = a.getValue(name);
		if (s == null)
			s = new String("");
		return s;
	}

	private String getXMLEString(Attributes a, String name) {
		String s = a.getValue(name);
		// Substituting "NONE" for a missing value makes the enum lookups return their NONE
		// constant instead of null.
		if (s == null)
			s = new String("NONE");
		return s;
	}

	@Override
	public void readXMLAttributes(Attributes a) {
		m_MenuItemVersionNo = getXMLInteger(a, "version");
		m_XMLComment = getXMLString(a, "remark");
		m_MenuID = getXMLInteger(a, "menuid");
		m_MenuText = getXMLString(a, "text");
		m_TxMenuText = getXMLString(a, "txtext");
		m_MenuNumber = getXMLString(a, "number");
		m_ButtonIconName = getXMLString(a, "icon");
		m_ButtonText = getXMLString(a, "button");
		m_AutoExecute = getXMLBoolean(a, "auto");
		m_AutoExecuteHTx = getXMLBoolean(a, "autohtx");
		m_AutoExecuteLTx = getXMLBoolean(a, "autoltx");
		m_AutoExpand = getXMLBoolean(a, "autoexpand");
		m_CompleteTx = getXMLBoolean(a, "complete");
		m_StartTx = getXMLBoolean(a, "starttx");
		m_TxPlanNotRequired = getXMLBoolean(a, "txnotreq");
		// fromString may return null for unknown names; those fall back to NONE because the write
		// code calls asString on these fields without a null check.
		m_ActionType = ActionType.fromString(getXMLEString(a, "action"));
		if (m_ActionType == null)
			m_ActionType = ActionType.NONE;
		m_WhichSelection = SelectionType.fromString(getXMLEString(a, "selection"));
		if (m_WhichSelection == null)
			m_WhichSelection = SelectionType.NONE;
		m_Target = TargetType.fromString(getXMLEString(a, "target")); // NONE if the value cannot be converted
		if (m_Target == null)
			m_Target = TargetType.NONE;
		m_HasCost = getXMLBoolean(a, "costed");
		m_ShowInHighLevel = getXMLBoolean(a, "showhtx",false);
		m_ShowInLowLevel = getXMLBoolean(a, "showltx",true);
		m_ShowInScheduling = getXMLBoolean(a, "showstx",false);
		m_ShowInProgress = getXMLBoolean(a, "showprg",true);
		m_RequiresTxSelection = getXMLBoolean(a, "reqtxsel",false);
		m_DisabledWTxSelection = getXMLBoolean(a, "diswtxsel",false);
		m_ReqScheduling = getXMLBoolean(a, "schedule");
		m_IDC_10_Code = getXMLString(a, "idcten");
		m_CustomCode = getXMLString(a, "code");
		m_RequiresApproval = getXMLBoolean(a, "approval");
		m_RequiresEvaluation = getXMLBoolean(a, "evaluation");
		m_IsXrayEnabler = getXMLBoolean(a, "xrayenabler");
		m_IsRetakeEnabler = getXMLBoolean(a, "retakeenabler");
		m_XrayImageType = XrayImageType.fromString(getXMLEString(a, "image"));
		m_XrayImageCount = getXMLInteger(a, "count");
		m_Abreviation = getXMLString(a, "abrvtn");
		m_FeeRule = getXMLString(a, "feerule");
		m_GroupWithPrevious = getXMLBoolean(a, "grouped");
		m_isOriginalItem = getXMLBoolean(a, "orginal");
		m_Hidden = getXMLBoolean(a, "hidden");
		m_TxHidden = getXMLBoolean(a, "txhidden");
		m_AllowMultiple = getXMLBoolean(a, "multiple");
		m_DefaultChecked = getXMLBoolean(a, "default");
		m_GroupID = getXMLInteger(a, "group");
		// The custom condition must be read before the conversion below, because converted actions
		// take it as their condition name.
		m_CustomClinicalCondition = a.getValue("custom-condition");
		//
		// old "attributes" format, converted into attribute actions
		//
		m_Attributes = unpackInputAttributesOld(a.getValue("attributes"));
		m_AttributeActions = unpackInputAttributes(a.getValue("attributeactions"));
		int convertCount=0;
		if (m_Attributes !=null)
		{
			for (AttributeType type : m_Attributes.keySet())
			{
				String condition = m_CustomClinicalCondition;
				if (condition != null && condition.trim().length() > 0) {
					AttributeInputMethod method = m_Attributes.get(type);
					m_AttributeActions.add(new AttributeAction(condition,type,method));
					convertCount++;
					System.out.println("converted:"+condition+":"+type.toString()+":"+method.toString());
				}
			}
		}
		if(convertCount>0)
			System.out.println("converted "+convertCount+" old attributes");
		AttributeType location = AttributeType.fromString(a.getValue("location"));
		m_MaterialGroup = MaterialGroupType.fromString(getXMLEString(a, "material"));
		m_InputType = NumericInputType.fromString(getXMLEString(a, "input"));
		m_CanHaveText = getXMLBoolean(a, "textable");
		m_ReferenceCount = 0;
		m_IsStatusText = getXMLBoolean(a, "gramtext");
		m_AcceptCollection = unpackAcceptCollection(a.getValue("accept"));
		m_RejectCollection = unpackAcceptCollection(a.getValue("reject"));

		m_MarksImageAsDiagnostic = getXMLBoolean(a, "iqdiagnostic");
		m_ExclusiveRules = getXMLBoolean(a, "exclusiverules");
		m_DisableGuidance = getXMLBoolean(a, "disableguidance");
		m_ModifyInitial = getXMLBoolean(a, "modifyinitial");
		m_ClearInitial = getXMLBoolean(a, "clearinitial");
		m_PlanOnlyCustom = getXMLBoolean(a, "planonlycustom");
		m_IgnoreCustomInPlan = getXMLBoolean(a, "ignorecustom");
		m_CustomSelection = a.getValue("custom-selection");
		m_CustomPrecondition = a.getValue("custom-preconditon");
		m_InputPrompt = a.getValue("input-prompt");
	}

	/**
	 * The index argument is ignored and the child is appended, so children keep document order; no
	 * reference counting happens until the post-read pass.
	 */
	@Override
	public void addXMLElement(int index, XMLInterface i) {
		DentalMenuItem menuItem = (DentalMenuItem) i;
		m_Children.add(menuItem);
	}

	/**
	 * The ID is taken as given rather than from a tree root, so the caller is responsible for it
	 * being unique.
	 */
	public DentalMenuItem(int id, String text)
	{
		super();
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
		m_MenuID = id;
		m_MenuText = text;
	}

	public DentalMenuItem(int id, String text, boolean canText, boolean gramText)
	{
		super();
		m_AcceptCollection = new LinkedList();
		m_AcceptCollection.add(AcceptType.INHERITED);
		m_RejectCollection = new LinkedList();
		m_RejectCollection.add(AcceptType.INHERITED);
		m_MenuID = id;
		m_MenuText = text;
		m_CanHaveText = canText;
		m_IsStatusText = gramText;
	}

	/**
	 * Starts the recursive pass with an empty ancestor path.
	 */
	public void oldPostReadProcess(RootDesc root) {
		LinkedList<DentalMenuItem> path = new LinkedList<DentalMenuItem>();
		oldPostReadProcess(root, path);

	}

	/**
	 * Each child's parent text is set from this item's node text before recursing, which includes
	 * the "(n) " prefix when the count is above 1; a shared child ends with the text of the last
	 * parent that visits it.
	 */
	public void registerMenuItem(MenuRoot root)
	{
		root.registerMenu(this);
		for (int i=0;i<m_Children.size();i++)
		{
			DentalMenuItem menuItem = m_Children.get(i);
			menuItem.m_ParentText = new String(getNodeText());
			menuItem.registerMenuItem(root);
		}
	}

	public void newPostReadProcessing(RootDesc root) {
		// Only items with a non-blank custom condition filter their actions, keeping those whose
		// condition exists in the root and whose attribute list contains the action's type; others
		// are dropped, with a message when the condition or its attributes are missing.
		if (m_CustomClinicalCondition!=null && m_CustomClinicalCondition.trim().length()>0)
		{
			LinkedList list = new LinkedList();
			for (AttributeAction action : m_AttributeActions)
			{
				ClinicalConditionDesc condition = root.getClinicalConditionRoot().getClinicalCondition(action.m_CustomCondition);
				if(condition != null)
				{
					if (condition.getAttributes()!=null)
					{
						if (condition.getAttributes().contains(action.m_AttributeType))
							list.add(action);
					}
					else
					{
						System.out.println("DentalMenuItem:newPostReadProcessing:Unable to get CCAttributes for:"+action.m_CustomCondition);
					}
				}
				else
					System.out.println("DentalMenuItem:newPostReadProcessing:Unable to get CCDesc for:"+action.m_CustomCondition);
			}
			this.m_AttributeActions = list;
		}
		// The count rises once per parent that reaches this item, but children are descended only
		// on the first visit. A child held by three parents ends with a count of 3 and its own
		// subtree processed once.
		this.m_ReferenceCount++;
		if (this.m_ReferenceCount == 1)
			for (int i=0;i<m_Children.size();i++)
				m_Children.get(i).newPostReadProcessing(root);
	}

	/**
	 * Returning false from visit skips that item's children.
	 */
	public interface MenuItemVisitor
	{
		boolean visit(Object context,DentalMenuItem item);
	}
	/**
	 * Has no seen check, so a shared item and its subtree are visited once per path that reaches
	 * them.
	 */
	public void visit(Object context,MenuItemVisitor visitor) {
		if(visitor.visit(context,this))
		{
			for(DentalMenuItem mi : m_Children)
				mi.visit(context,visitor);
		}
	}
	public boolean getMarksImageAsDiagnostic() {
		return m_MarksImageAsDiagnostic;
	}
	public Hashtable<AttributeType,AttributeInputMethod> getInputAttributeSet()
	{
		return m_Attributes;
	}
	public String getCustomClinicalConditon()
	{
		return m_CustomClinicalCondition == null ? "" : m_CustomClinicalCondition;
	}
	public String getCustomPreconditon()
	{
		return m_CustomPrecondition == null ? "" : m_CustomPrecondition;
	}
	public String getCustomSelection()
	{
		return m_CustomSelection == null ? "" : m_CustomSelection;
	}
	public String getInputPrompt()
	{
		return m_InputPrompt == null ? "" : m_InputPrompt;
	}
	/**
	 * Every action naming the old condition is renamed, and the item's condition becomes newName
	 * even when no action matched.
	 */
	public void renameCustomClinicalConditon(String oldName, String newName)
	{
		for(AttributeAction action : m_AttributeActions)
		{
			if(action.m_CustomCondition.equals(oldName))
				action.m_CustomCondition=newName;
		}
		m_CustomClinicalCondition = newName;
	}

	public void setCustomPreconditon(String s)
	{
		m_CustomPrecondition=s;
	}

	public void setCustomSelection(String s)
	{
		m_CustomSelection=s;
	}

	public void setInputPrompt(String s)
	{
		m_InputPrompt=s;
	}

	/**
	 * Every attribute of the condition that has a value in the old-format table appears as a key;
	 * the others are left out, since Hashtable.put throws on a null value.
	 */
	public Hashtable<AttributeType,AttributeInputMethod> getConditionAttributeValues(RootDesc rootDesc)
	{
		Hashtable<AttributeType,AttributeInputMethod> result = new Hashtable<AttributeType,AttributeInputMethod>();
		// Looks up the condition by getCustomClinicalConditon, which gives "" when unset, and
		// takes methods from the old-format table, not from m_AttributeActions.
		ClinicalConditionDesc conditionDesc = rootDesc.getClinicalConditionRoot().getClinicalCondition(this.getCustomClinicalConditon());
		if(conditionDesc!=null)
		{
			for (AttributeType attributeType : conditionDesc.getAttributes())
			{
				AttributeInputMethod attributeInputMethod = m_Attributes.get(attributeType);
				if (attributeInputMethod != null)
					result.put(attributeType,attributeInputMethod);
			}
		}
		return result;
	}

	/**
	 * Builds one AttributeValue per action, in list order: SET gives true, CLEAR gives false, and
	 * any other method keeps the null passed to the constructor.
	 */
	public LinkedList<AttributeValue> getRequireAttributes(RootDesc rootDesc)
	{
		LinkedList<AttributeValue> result = new LinkedList<AttributeValue>();
		for (AttributeAction action : m_AttributeActions)
		{
			AttributeValue value = new AttributeValue(action.m_CustomCondition,action.m_AttributeType,null);
			if (action.m_AttributeInputMethod==AttributeInputMethod.SET)
				value.m_AttributeValue=true;
			if (action.m_AttributeInputMethod==AttributeInputMethod.CLEAR)
				value.m_AttributeValue=false;
			result.add(value);
		}
		return result;
	}

	/**
	 * True as soon as one action asks the user; an empty action list gives false.
	 */
	public boolean requiresAttributeInput(RootDesc rootDesc)
	{
		for (AttributeAction action : m_AttributeActions)
		{
			if (action.m_AttributeInputMethod==AttributeInputMethod.ASK_USER)
				return true;
		}
		return false;
	}

}
