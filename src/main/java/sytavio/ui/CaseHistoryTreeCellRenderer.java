/*
 * Renders each case history tree node as an HTML panel. The panel shows an approval-status icon
 * beside a JEditorPane holding text built from the node's note. Depending on the note, that text
 * gets bold or strike-through markup, a per-jaw split for bridges, or tables for MAF and CANAL
 * input. Editors live in a static array indexed by the node's insert order and grown by doubling,
 * and one panel per renderer swaps in the current cell's editor. Each editor remembers its last
 * text as a client property, so re-measuring its height runs only for a new editor or changed
 * text.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultTreeCellRenderer;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ButtonDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import sellemex.types.CImagingPlan;

/**
 * Draws its own panel from getTreeCellRendererComponent and falls back to the default renderer
 * only for negative rows.
 */
public class CaseHistoryTreeCellRenderer extends DefaultTreeCellRenderer {
	Icon m_Icon = null;
	String m_String, m_OString;
	int m_BaseLine = 0, m_IconGap = 20;
	boolean m_Selected;
	/**
	 * Set only by the Graphics constructor; testHyperlinkClick measures text widths with it.
	 */
	FontMetrics m_FontMetrics;
	private int m_RowHeight = 19;
	boolean m_DoAntiAlias = true;
	private String m_Tip;
	private long m_Timer;
	/**
	 * Static, so all instances share it; each Graphics constructor call and clearCache replace it
	 * with an empty table.
	 */
	private static Hashtable<CacheItem, CacheValue> m_Cache;
	JTree m_Tree;
	int m_Level, m_Row;
	private static JLabel m_Probe = new JLabel("<html><body>what</body></html>");
	/**
	 * Static and indexed by CaseHistoryTreeNode.m_InsertOrder, so a node keeps the same editor
	 * across paints and across renderer instances.
	 */
	private static JEditorPane m_Editors[] = new JEditorPane[2048];
	/**
	 * Records which editor currently sits in m_Panel so it can be removed before the next cell's
	 * editor is added.
	 */
	private JEditorPane m_Editor = null;
	private JPanel m_Panel = null;
	private JLabel m_EditorLabel = null;

	class CacheValue {
		JLabel m_Label;
		LinkedList<Point> m_List;

		public CacheValue(JLabel c, LinkedList<Point> l) {
			m_Label = c;
			m_List = l;
		}
	}

	/**
	 * Key for m_Cache: both strings compare by value but the icon compares by identity. hashCode
	 * calls all three fields, so keys are expected to have non-null text, tip and icon.
	 */
	private class CacheItem {
		private String m_String, m_Tip;
		private Icon m_Icon;

		public CacheItem(String string, String tip, Icon icon) {
			m_String = string;
			m_Tip = tip;
			m_Icon = icon;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheItem) {
				CacheItem item = (CacheItem) o;
				if (m_String.equals(item.m_String) && m_Tip.equals(item.m_Tip) && (m_Icon == item.m_Icon)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return m_String.hashCode() + m_Tip.hashCode() + m_Icon.hashCode();
		}
	}

	/**
	 * Font metrics come from g. For an ascent of 13 and the row height of 19, the baseline is 13 +
	 * (19 - 13) / 2 - 1 = 15.
	 */
	public CaseHistoryTreeCellRenderer(Graphics g) {
		super();

		RomexisLookAndFeel.setFont(this);

		m_Cache = new Hashtable<CacheItem, CacheValue>();

		// On a new instance m_FontMetrics is still null, so this branch takes the metrics from g.
		if (m_FontMetrics != g.getFontMetrics()) {
			m_FontMetrics = g.getFontMetrics();
			m_BaseLine = m_FontMetrics.getAscent() + (m_RowHeight - m_FontMetrics.getAscent()) / 2 - 1;
		}
	}

	/**
	 * Leaves m_FontMetrics and m_BaseLine unset, so testHyperlinkClick depends on the Graphics
	 * constructor.
	 */
	public CaseHistoryTreeCellRenderer() {
		super();
	}

	/**
	 * Depth-first search that stops at the first REQUIRES_APPROVAL note in this node or any
	 * descendant; nodes without a note count only through their children.
	 */
	private static boolean requiresApproval(CaseHistoryTreeNode node) {
		if (node.m_Note != null) {
			if (node.m_Note.getApprovalState() == sytavio.enums.ApprovalStatus.REQUIRES_APPROVAL) {
				return true;
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (requiresApproval((CaseHistoryTreeNode) node.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same search as requiresApproval but for APPROVED. The renderer asks requiresApproval first,
	 * so a pending descendant outranks an approved one.
	 */
	private static boolean isApproved(CaseHistoryTreeNode node) {
		if (node.m_Note != null) {
			if (node.m_Note.getApprovalState() == sytavio.enums.ApprovalStatus.APPROVED) {
				return true;
			}
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			if (isApproved((CaseHistoryTreeNode) node.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Returns the index of the anchor whose horizontal extent contains x, or -1. For "a <a>x</a> b
	 * <a>y</a>" the split gives three pieces, so hcount is 2. Each anchor's text is located in the
	 * tag-stripped string, and x is tested against [width(leading), width(leading) + width(tag)).
	 */
	public int testHyperlinkClick(String in, int x) {
		String sub[] = in.split("<a>");
		int hcount = sub.length - 1;
		if (hcount < 1) {
			return -1; // no chance
		}
		// checks each link's horizontal extent only, so single-line text is assumed
		String plain = StrTools.stripTags(in);
		for (int i = 0; i < hcount; i++) {
			int cnt = sub[i + 1].indexOf("</a>");
			// An empty anchor has cnt 0 and is skipped. indexOf finds the first occurrence of the
			// link text, so measuring starts there.
			if (cnt > 0) {
				String tag = sub[i + 1].substring(0, cnt);
				int index = plain.indexOf(tag);
				if (index >= 0) {
					String leading = plain.substring(0, index);
					int leadWidth = m_FontMetrics.stringWidth(leading);
					int splitWidth = m_FontMetrics.stringWidth(tag);
					if (x >= leadWidth && x < leadWidth + splitWidth) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Splits around the first anchor pair: "ab<a>cd</a>ef" gives ["ab", "cd", "ef"]. Without both
	 * tags the result is [in], and null gives an empty array. The offsets 3 and 4 are the lengths
	 * of "<a>" and "</a>".
	 */
	public static String[] splitString(String in) {
		if (in == null) {
			return new String[0];
		}
		String pre = in;
		String split = null;
		String post = null;

		int start = in.indexOf("<a>");
		int stop = in.indexOf("</a>");
		if (start >= 0 && stop >= 0) {
			pre = in.substring(0, start);
			split = in.substring(start + 3, stop);
			post = in.substring(stop + 4);
		}

		String[] ret = new String[1 + (split != null ? 1 : 0) + (post != null ? 1 : 0)];
		int ii = 0;
		ret[ii++] = pre;
		if (split != null) {
			ret[ii++] = split;
		}
		if (post != null) {
			ret[ii++] = post;
		}
		return ret;
	}

	public void clearTimer() {
		m_Timer = 0L;
	}

	public long getTimer() {
		return m_Timer;
	}

	/**
	 * Forces every node to get a fresh editor on its next paint; the array restarts at 256 slots
	 * and doubles again as insert orders require.
	 */
	public static void clearCache() {
		m_Cache = new Hashtable<CacheItem, CacheValue>();
		m_Editors = new JEditorPane[256];
	}

	/**
	 * Returns four fields: the selection text with a letter and a digit appended, then fields 2
	 * and 3, then the optional field 4 or "". With input "0;1;a;b;c" and selection text S, the
	 * result is [S + "M2", "a", "b", "c"]. Null input or fewer than four fields returns an array
	 * of four nulls.
	 */
	private String[] getMafStrings(ADentalNote note) {
		// Canal, ref pt, WL, MAF

		String ret[] = new String[4];

		if (note.getInputText() == null) {
			System.out.println("CaseHistoryTreeCellRenderer:getMafStrings:missing maf input:" + note.getInputText() + ":"
					+ note.getNoteID() + ":" + note.getPatientID());
			return ret;
		}

		String[] res = note.getInputText().split(";");
		if (res == null || res.length < 4) {
			System.out.println("CaseHistoryTreeCellRenderer:getMafStrings:bad maf input:" + note.getInputText());
			return ret;
		}

		String canal = note.getSelection().asString();
		// Only the exact strings "0" to "3" add a letter and only "0" to "2" add a digit; any
		// other value adds nothing.
		if (res[0].equals("0")) {
			canal += "M";
		}
		if (res[0].equals("1")) {
			canal += "D";
		}
		if (res[0].equals("2")) {
			canal += "B";
		}
		if (res[0].equals("3")) {
			canal += "L";
		}

		if (res[1].equals("0")) {
			canal += "1";
		}
		if (res[1].equals("1")) {
			canal += "2";
		}
		if (res[1].equals("2")) {
			canal += "3";
		}

		ret[0] = canal;
		ret[1] = res[2];
		ret[2] = res[3];
		if (res.length > 4) {
			ret[3] = res[4];
		} else {
			ret[3] = "";
		}
		return ret;
	}

	/**
	 * Needs at least five ';'-separated fields. Field 2 maps 0 to Hand and 1 to Rotary, anything
	 * else gives "?". Taper is field 5 when present and non-empty, else field 4. "1;0;1;25;04;06"
	 * with selection S yields [S + "D1", "Rotary", "25", "06"].
	 */
	private String[] getCanalStrings(ADentalNote note) {
		// Canal, instr, size, taper

		String ret[] = new String[4];

		String[] res = note.getInputText().split(";");
		if (res == null || res.length < 5) {
			System.out.println("CaseHistoryTreeCellRenderer:getCanalStrings:bad canal input:" + note.getInputText());
			return ret;
		}

		String canal = note.getSelection().asString();
		if (res[0].equals("0")) {
			canal += "M";
		}
		if (res[0].equals("1")) {
			canal += "D";
		}
		if (res[0].equals("2")) {
			canal += "B";
		}
		if (res[0].equals("3")) {
			canal += "L";
		}

		if (res[1].equals("0")) {
			canal += "1";
		}
		if (res[1].equals("1")) {
			canal += "2";
		}
		if (res[1].equals("2")) {
			canal += "3";
		}

		ret[0] = canal;
		ret[1] = "?";
		if (res[2].equals("0")) {
			ret[1] = "Hand";
		}
		if (res[2].equals("1")) {
			ret[1] = "Rotary";
		}
		ret[2] = res[3];
		if (res.length > 5 && res[5].length() > 0) {
			ret[3] = res[5];
		} else {
			ret[3] = res[4];
		}
		return ret;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, java.lang.Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// this is a paint method, so only do clinically useful stuff...
		if (row < 0) {
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}

		if (tree != null) {
			m_Tree = tree;
		}
		// Every row at or above zero is assumed to hold a CaseHistoryTreeNode, and its insert
		// order chooses the editor slot.
		CaseHistoryTreeNode n = (CaseHistoryTreeNode) value;
		int insertOrder = n.m_InsertOrder;

		System.nanoTime();

		String concat = "";
		String strs[] = null;
		m_Selected = sel;
		m_OString = value.toString();
		strs = splitString(m_OString);
		// Pads the split parts to exactly three, using "" for missing ones, so the code below can
		// index 0 to 2 without length checks.
		String localstrs[] = new String[3];
		localstrs[0] = strs[0];
		localstrs[1] = strs.length > 1 ? strs[1] : "";
		localstrs[2] = strs.length > 2 ? strs[2] : "";

		m_String = "";
		boolean bold = false;
		// Bold for alerts, top-level groups and consultations
		if (n.m_Note != null) {
			// Alert leaves and non-leaf nodes at level 0 or 1 are bold; otherwise only
			// consultation leaves are.
			if ((n.m_Note.isAlert() && leaf) || (n.getLevel() < 2 && !leaf)) {
				m_String += "<b>";
				bold = true;
			} else {
				if (n.m_Note.getNoteType() == sytavio.enums.NoteTypeType.CONSULTATION && leaf) {
					m_String += "<b>";
					bold = true;
				}
			}

			if (n.m_Note.getNoLongerApplies() && leaf) {
				m_String += "<font style=\"text-decoration:line-through\">";
			}
		}

		// bridges spanning both jaws are listed per jaw
		boolean applied = false;
		// Only nested nodes whose menu entry at this nesting level is a bridge button, and whose
		// generated text contains the literal "[r]", are checked for a split.
		if (n.m_Note != null && n.m_Nesting > 0) {
			int index = n.m_Note.getMenuPath().getMenuIDat(n.m_Nesting);
			if (index > 0) {
				ButtonDesc b = CaseHistoryPanel.m_DR.getClinicalContent().getButtonDesc(index);
				if (b != null && b.getButtonType() == sytavio.enums.SpecialButtonType.BRIDGE_BUTTON) {
					String desc = n.m_Note.generateText(n.m_Nesting);
					if (desc.indexOf("[r]") >= 0) {

						PlainSelection s = n.m_Selection;
						PlainSelection maxS = new PlainSelection();
						PlainSelection mandS = new PlainSelection();
						Iterator<SelectionEntry> it = s.iterator();
						while (it.hasNext()) {
							SelectionEntry e = it.next();

							// Sorts the node's teeth into two groups by comparing tooth-site
							// integers against the TOOTH_18 to TOOTH_28 and TOOTH_38 to TOOTH_48
							// ranges; sites outside both are dropped.
							if (e.getToothSite().intValue() >= sytavio.enums.ToothSiteType.TOOTH_18.intValue()
									&& e.getToothSite().intValue() <= sytavio.enums.ToothSiteType.TOOTH_28.intValue()) {
								maxS.add(e);
							}
							if (e.getToothSite().intValue() >= sytavio.enums.ToothSiteType.TOOTH_38.intValue()
									&& e.getToothSite().intValue() <= sytavio.enums.ToothSiteType.TOOTH_48.intValue()) {
								mandS.add(e);
							}
							// for splitting what we physically see as bridges into their separate component bridges
						}
						// The split is used only when both groups are non-empty. Each group gets
						// its own line with the same stripped description, and applied stops the
						// normal text below.
						if (!maxS.isEmpty() && !mandS.isEmpty()) {
							String ms = maxS.asString();
							String mand = mandS.asString();
							String stripped = StrTools.stripTags(n.m_Note.getFormattedDescription(n.m_Note.generateText(-1),
									false));
							concat = ms + " " + stripped + "<br>" + mand + " " + stripped + "<br>";
							applied = true;
						}
					}
				}
			}
		}

		if (!applied) {
			// A bridge-name node lists its selection and name, then one indented line for its own
			// note and one per combined note. The final "<br>" (4 characters) is cut off.
			if (n.m_BridgeName != null) {
				concat = concat + n.m_Selection.asString() + " " + n.m_BridgeName + "<br>";
				concat = concat + " &nbsp&nbsp&nbsp&nbsp&nbsp "
						+ n.m_Note.getFormattedDescription(n.m_Note.generateText(-1), true) + "<br>";
				Iterator<ADentalNote> it = n.m_CombinedNotes.iterator();
				while (it.hasNext()) {
					ADentalNote note = it.next();
					concat = concat + " &nbsp&nbsp&nbsp&nbsp&nbsp " + note.getFormattedDescription(note.generateText(-1), true)
							+ "<br>";
				}
				concat = concat.substring(0, concat.length() - 4);
			} else {
				// std note
				if ((localstrs[1].trim().length() < 1) && (localstrs[2].trim().length() < 1)) {
					concat = concat + localstrs[0];
				} else {
					concat = concat + localstrs[0] + StrTools.getLinkString(localstrs[1], "http://LINK;0") + localstrs[2];
				}

				if (n.m_Note != null) {
					// MAF and CANAL leaves get a four-column table, with one row for this note and
					// one row per combined note.
					if (n.m_Note.getInputType() == sytavio.enums.NumericInputType.MAF && leaf) {
						concat += "<table>";
						concat += "<tr><th><div style=\"text-align:left\">";
						concat += "Canal<th><div style=\"text-align:left\">Ref Pt<th>WL<th>MAF";
						String[] strings = getMafStrings(n.m_Note);
						concat += "<tr><td>" + strings[0] + "<td>" + strings[1] + "<td>" + strings[2] + "<td>" + strings[3];

						Iterator<ADentalNote> it = n.m_CombinedNotes.iterator();
						while (it.hasNext()) {
							ADentalNote note = it.next();
							strings = getMafStrings(note);

							concat += "<tr><td>" + strings[0] + "<td>" + strings[1] + "<td>" + strings[2] + "<td>" + strings[3];
						}
					}
					if (n.m_Note.getInputType() == sytavio.enums.NumericInputType.CANAL && leaf) {
						concat += "<table>";
						concat += "<tr><th><div style=\"text-align:left\">";
						concat += "Canal<th><div style=\"text-align:left\">Instrument<th>Size<th>Taper";
						String[] strings = getCanalStrings(n.m_Note);
						concat += "<tr><td>" + strings[0] + "<td>" + strings[1] + "<td>" + strings[2] + "<td>" + strings[3];

						Iterator<ADentalNote> it = n.m_CombinedNotes.iterator();
						while (it.hasNext()) {
							ADentalNote note = it.next();
							strings = getCanalStrings(note);

							concat += "<tr><td>" + strings[0] + "<td>" + strings[1] + "<td>" + strings[2] + "<td>" + strings[3];
						}
					}
				}
			}
		}
		// On leaves, image links follow in parentheses, then the consult text in bold with free
		// text after a semicolon. Without a consult text, the free text alone is bold.
		if (leaf && (n.m_Note != null)) {
			if (n.m_Note.getImageLinksString() != null) {
				concat = concat + " (" + n.m_Note.getImageLinksString() + ")";
			}
			if (n.m_Note.getConsultString() != null) {
				concat = concat + " <b>" + n.m_Note.getConsultString() + "</b>";
				if (n.m_Note.getFreeTextString() != null) {
					concat = concat + "<b>; " + n.m_Note.getFreeTextString() + "</b>";
				}
			} else if (n.m_Note.getFreeTextString() != null) {
				concat = concat + " <b>" + n.m_Note.getFreeTextString() + "</b>";
			}
		}

		m_String += concat;
		// The requires-approval icon is the default; a leaf keeps it when its status matches none
		// of the cases below.
		m_Icon = CaseHistoryPanel.m_RequiresApprovalIcon;
		if (n.isLeaf()) {
			sytavio.enums.ApprovalStatus appStatus = sytavio.enums.ApprovalStatus.NONE_REQUIRED;
			CImagingPlan imagingPlan = null;
			sytavio.enums.NoteTypeType noteType = null;
			if (n.m_Note != null) {
				appStatus = n.m_Note.getApprovalState();
				imagingPlan = n.m_Note.getImagingPlan();
				noteType = n.m_Note.getNoteType();
			}
			// An imaging plan with a positive expiry date overrides the approval status. It counts
			// as expired when the date is before today, or is today with an expiry time below the
			// current time.
			if (imagingPlan != null && imagingPlan.getPlan().getExpiryDate() > 0) {
				boolean expired = false;
				if (imagingPlan.getPlan().getExpiryDate() < RxTimeTools.getDateInt()) {
					expired = true;
				}
				if (imagingPlan.getPlan().getExpiryDate() == RxTimeTools.getDateInt()
						&& imagingPlan.getPlan().getExpiryTime() < RxTimeTools.getTimeInt()) {
					expired = true;
				}
				if (expired) {
					m_Icon = CaseHistoryPanel.m_ApprovedExpiredIcon;
				} else {
					m_Icon = CaseHistoryPanel.m_ApprovedExpiresIcon;
				}
			} else {
				if (appStatus == sytavio.enums.ApprovalStatus.APPROVED) {
					m_Icon = CaseHistoryPanel.m_ApprovedIcon;
				}
				if (appStatus == sytavio.enums.ApprovalStatus.NONE_REQUIRED) {
					m_Icon = CaseHistoryPanel.m_NoApprovalRequiredIcon;
				}
				// Attachments override the status icon: approved ones get the plan-selected icon,
				// all others the plain leaf icon. Both are loaded on every call.
				if (noteType != null && noteType == sytavio.enums.NoteTypeType.ATTACHMENT) {
					if (appStatus == sytavio.enums.ApprovalStatus.APPROVED) {
						m_Icon = ResDR.loadIcon("i_plan_selected_problem.png");
					} else {
						m_Icon = ImageFactory.loadIcon("tree_leaf.png");
					}
				}
			}
		} else {
			// For inner nodes each status has an expanded and a collapsed variant. Both searches
			// walk the whole subtree on each paint.
			if (requiresApproval(n)) {
				if (expanded) {
					m_Icon = CaseHistoryPanel.m_ExpandedReqApprIcon;
				} else {
					m_Icon = CaseHistoryPanel.m_CollapsedReqApprIcon;
				}
			} else {
				if (isApproved(n)) {
					if (expanded) {
						m_Icon = CaseHistoryPanel.m_ExpandedApprovedIcon;
					} else {
						m_Icon = CaseHistoryPanel.m_CollapsedApprovedIcon;
					}
				} else {
					if (expanded) {
						m_Icon = CaseHistoryPanel.m_ExpandedIcon;
					} else {
						m_Icon = CaseHistoryPanel.m_CollapsedIcon;
					}
				}
			}
		}

		m_Tip = "";
		if (n.m_Note != null) {
			// The tooltip is built from concat, which excludes the bold and strike-through prefix
			// held in m_String.
			m_Tip = n.m_Note.getToolTip(concat);
		}

		boolean skipRenderProbe = false;

		// grow the per-cell editor cache when needed
		while (m_Editors.length <= insertOrder) {
			System.out.println("CaseHistoryTreeCellRenderer:increasing cache size:" + m_Editors.length * 2);
			JEditorPane tmp[] = new JEditorPane[m_Editors.length * 2];
			for (int i = 0; i < m_Editors.length; i++) {
				tmp[i] = m_Editors[i];
			}
			m_Editors = tmp;
		}

		// line breaks as HTML
		m_String = m_String.replaceAll("(\r\n|\n)", "<br />");

		// A new editor uses the Label.font family and size as its body style so the HTML matches
		// other labels. It is made read-only and transparent so the panel's background shows
		// through.
		if (m_Editors[insertOrder] == null) {
			// created once per cell
			skipRenderProbe = true;
			m_Editors[insertOrder] = new JEditorPane("text/html", m_String);
			Font font = UIManager.getFont("Label.font");
			String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
			((HTMLDocument) m_Editors[insertOrder].getDocument()).getStyleSheet().addRule(bodyRule);
			m_Editors[insertOrder].setEditable(false);
			m_Editors[insertOrder].setOpaque(false);

			// The panel is built only by the first editor created through this instance, with the
			// icon label in a vertical box whose strut and glue pin it to the top.
			if (m_Panel == null) {
				// the panel is reused for every cell; its parts are updated below
				m_Panel = new JPanel();
				m_Panel.setLayout(new javax.swing.BoxLayout(m_Panel, BoxLayout.X_AXIS));
				m_EditorLabel = new JLabel();
				m_EditorLabel.setOpaque(false);
				JPanel iconBox = new JPanel();
				iconBox.setLayout(new BoxLayout(iconBox, BoxLayout.Y_AXIS));
				iconBox.setOpaque(false);
				iconBox.add(Box.createVerticalStrut(2));
				iconBox.add(m_EditorLabel);
				iconBox.add(Box.createVerticalGlue());
				m_Panel.add(iconBox);
				m_Panel.add(m_Editors[insertOrder]);
				m_Editor = m_Editors[insertOrder];
			}
		}

		// always swap this cell's editor into the panel
		m_Panel.remove(m_Editor);
		m_Panel.add(m_Editors[insertOrder]);
		m_Editor = m_Editors[insertOrder];
		// The client property holds a copy of the last text set. setText and re-measuring run only
		// when the text differs.
		String cachedJEP = (String) m_Editors[insertOrder].getClientProperty("ROMEXIS.CASEHISTORY.CACHE");
		if (!m_String.equals(cachedJEP)) {
			m_Editors[insertOrder].setText(m_String);
			m_Editors[insertOrder].putClientProperty("ROMEXIS.CASEHISTORY.CACHE", new String(m_String));
			skipRenderProbe = true;
		}

		// available width, depending on the scroll bar and the node's indentation
		int adWidth = CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getViewport().getWidth();
		if (!CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getVerticalScrollBar().isShowing()) {
			adWidth -= CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getVerticalScrollBar().getWidth();
		}
		adWidth = adWidth - (20 * n.getLevel()) + 3;
		// Below 20 pixels the panel is returned before its background, icon, tooltip and size are
		// updated.
		if (adWidth < 20) {
			return m_Panel;
		}

		// Selected rows are blue, level-1 rows light gray and all others white. The colors are
		// compared by reference so a setter runs only on change.
		if (m_Selected) {
			if (m_Panel.getBackground() != LAFConstants.TAB_BLUE) {
				m_Panel.setBackground(LAFConstants.TAB_BLUE);
			}
		} else if (n.getLevel() == 1) {
			if (m_Panel.getBackground() != Color.LIGHT_GRAY) {
				m_Panel.setBackground(Color.LIGHT_GRAY);
			}
		} else if (m_Panel.getBackground() != Color.WHITE) {
			m_Panel.setBackground(Color.WHITE);
		}

		if (m_EditorLabel.getIcon() != m_Icon) {
			// only update when the icon changed
			m_EditorLabel.setIcon(m_Icon);
		}

		if (m_Panel.getToolTipText() == null || !m_Panel.getToolTipText().equals(m_Tip)) {
			m_Panel.setToolTipText(m_Tip);
		}

		// start with a large height, then fix the size to the preferred height
		if (skipRenderProbe) {
			// Clearing all size hints and setting a 9999-pixel height lets the HTML wrap at
			// adWidth; the preferred height read back then fixes all sizes. A preferred height of
			// 45 gives a 363 × 44 editor for the width above.
			Dimension rset = new Dimension(adWidth, 9999);
			m_Editors[insertOrder].setMinimumSize(null);
			m_Editors[insertOrder].setPreferredSize(null);
			m_Editors[insertOrder].setMaximumSize(null);
			m_Editors[insertOrder].setSize(rset);
			Dimension dim = m_Editors[insertOrder].getPreferredSize();
			rset = new Dimension(adWidth, (int) dim.getHeight() - 1);
			m_Editors[insertOrder].setMinimumSize(rset);
			m_Editors[insertOrder].setPreferredSize(rset);
			m_Editors[insertOrder].setMaximumSize(rset);
			m_Editors[insertOrder].setSize(rset);
		}
		return m_Panel;
	}

}
