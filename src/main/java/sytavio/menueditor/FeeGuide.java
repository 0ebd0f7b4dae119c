/*
 * Keeps a shared table of fee-guide entries keyed by fee code, loads it from text lines holding a
 * code, a fee or low-high range and an optional '#' comment, and uses it in two ways. editRule
 * opens a modal dialog that edits a fee rule string, a ';'-separated list of type:sites:code
 * entries, through three parallel lists with one row of controls per entry. getCostRange parses
 * the same rule format, picks a pricing scheme from the first entry's type and totals the fees of
 * matching guide entries over a tooth selection, returning a fee or range as text. readFeeGuide
 * must fill m_Guide before the other two can find any code.
 */
package sytavio.menueditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.DentalRecord;

import vallanix.tools.LoginDialog;

import ralradex.tools.StrTools;

public class FeeGuide {

    /**
     * Shared by all callers: readFeeGuide adds to it, the code combo in editRule lists its values
     * and getCostRange looks codes up in it. Nothing here removes entries, so loading a second
     * guide merges into the first, with later codes replacing earlier ones.
     */
    public static Hashtable<Integer, FeeGuide> m_Guide = new Hashtable<Integer, FeeGuide>();

    public int    m_Code;
    /**
     * m_LowFee and m_HighFee hold the range from the guide line; a single fee such as '50' sets
     * m_LowFee to 50 and leaves m_HighFee at 0. m_Comment stays null when the line has no '#'
     * after its data.
     */
    public double m_LowFee;
    public double m_HighFee;
    public String m_Comment;

    public FeeGuide(int code, double lowFee, double highFee, String comment) {
        this.m_Code = code;
        this.m_LowFee = lowFee;
        this.m_HighFee = highFee;
        this.m_Comment = comment;
    }

    @Override
    public String toString() {
        // Pads the code to at least three digits, so 7 gives '007 Exam' while 1200 stays '1200'.
        // The code combo sorts by this text, so codes below 1000 sort in numeric order, but '1200'
        // sorts before '200'.
        String n = Integer.toString(m_Code);
        if (n.length() == 1) n = "00" + n;
        if (n.length() == 2) n = "0" + n;
        return n + " " + m_Comment;
    }

    /**
     * Reads the whole file into a buffer sized by file.length() and hands it to the byte parser.
     * Any exception, including a NumberFormatException thrown by that parser, is printed to
     * standard output and not rethrown; entries parsed before the failure stay in m_Guide.
     */
    public static void readFeeGuide(final File file) {
        try {
            final FileInputStream fis = new FileInputStream(file);
            final byte[] data = new byte[(int) file.length()];
            fis.read(data);
            readFeeGuide(data);
        } catch (final Exception exc) {
            exc.printStackTrace(System.out);
        }
    }

    /**
     * Parses one entry per line, decoded with the platform default charset. Fields are split on
     * single spaces, so '120 40-80 # Filling' gives code 120, low fee 40, high fee 80 and the text
     * after '#', passed through StrTools.lrtrimS, as comment. Two spaces in a row leave an empty
     * fee field that Double.parseDouble rejects. Only IOException is caught here, so a non-numeric
     * code or fee throws out of this method.
     */
    public static void readFeeGuide(final byte[] data) {
        final ByteArrayInputStream bis = new ByteArrayInputStream(data);
        final InputStreamReader isr = new InputStreamReader(bis);
        final BufferedReader in = new BufferedReader(isr);
        String line = null;
        int cnt = 0;
        try {
            while ((line = in.readLine()) != null) {
                ++cnt;
                // Lines shorter than five characters, such as blank lines, carry no entry and are
                // skipped before any parsing.
                if (line.length() < 5) continue;
                if (line.charAt(0) == '#') continue;
                final String[] parts = line.split(" ");
                if (parts.length < 2) {
                    System.out.println("FeeGuide:readFeeGuide:malformed line:" + cnt + ":" + line);
                    continue;
                }
                int code = 0;
                double f1 = 0;
                double f2 = 0;
                String comment = null;
                code = Integer.parseInt(parts[0]);
                final String[] fees = parts[1].split("-");
                if (fees.length > 0) {
                    f1 = Double.parseDouble(fees[0]);
                    if (fees.length > 1) f2 = Double.parseDouble(fees[1]);
                }
                // The comment is everything after the first '#'. A '#' in column 0 was already
                // skipped, so hashPos > 0 only when a comment follows data.
                final int hashPos = line.indexOf("#");
                if (hashPos > 0) comment = StrTools.lrtrimS(line.substring(hashPos + 1, line.length()));
                // Codes of 0 or below are dropped without a message. A repeated code is reported
                // with its line number, and the newer entry replaces the older one.
                if (code > 0) {
                    if (m_Guide.get(code) != null) System.out.println("FeeGuide:readFeeGuide:duplicate code at line:" + cnt + ":" + line);
                    final FeeGuide fg = new FeeGuide(code, f1, f2, comment);
                    m_Guide.put(new Integer(code), fg);
                }
            }
        } catch (final IOException exc) {

        }

    }

    /**
     * Shows the rule editor modally over owner and blocks until it closes. The edited rule is
     * returned only when getReturnValue() is 0; in every other case the rule passed in comes back
     * unchanged.
     */
    public static String editRule(String rule, Window owner) {
        class RuleEdit extends RxDialog {

            /**
             * m_Types, m_Ranges and m_Codes are parallel lists, one element per rule entry,
             * holding the type index, the sites text and the fee code; makeRule writes them into
             * m_Rule and parseRule reads m_Rule back into them.
             */
            String            m_Rule;
            ArrayList<Integer> m_Types;
            ArrayList<String>  m_Ranges;
            ArrayList<Integer> m_Codes;
            JPanel             m_Panel;

            public RuleEdit(String rule) {
                super(owner, "Edit Fee Rule", true, true);
                m_Rule = rule;
                m_Types = new ArrayList<Integer>();
                m_Ranges = new ArrayList<String>();
                m_Codes = new ArrayList<Integer>();
                // String.split drops trailing empty strings, so only a rule made entirely of ';'
                // gives an empty array here; an empty rule still yields one empty entry, which
                // parseRule shows as a blank row.
                final String[] ruleSet = m_Rule.split(";");
                if (ruleSet.length < 1) {
                    m_Types.add(new Integer(0));
                    m_Ranges.add(new String(""));
                    m_Codes.add(new Integer(0));
                    m_Rule = makeRule();
                }
                m_Panel = PanelFactory.createEmptyPanel(1);
                m_Panel.setBorder(BorderFactory.createTitledBorder("Rule Set"));
                parseRule();
                final JButton jbAdd = new JButton("Add New Rule");
                jbAdd.setAlignmentX(LEFT_ALIGNMENT);
                jbAdd.setAlignmentY(TOP_ALIGNMENT);
                jbAdd.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        m_Types.add(new Integer(0));
                        m_Ranges.add(new String(""));
                        m_Codes.add(new Integer(0));
                        m_Rule = makeRule();
                        parseRule();
                        pack();
                    }
                });
                add(jbAdd);
                add(m_Panel);
                addOkCancelPanel();
                pack();
            }

            /**
             * Rebuilds the rule string from the three parallel lists, which must stay equal in
             * length. With empty lists the result is "".
             */
            private String makeRule() {
                String rule = "";
                for (int i = 0; i < m_Types.size(); ++i) {
                    rule += m_Types.get(i) + ":" + m_Ranges.get(i) + ":" + m_Codes.get(i) + ";";
                }
                if (rule.length() > 0) rule = rule.substring(0, rule.length() - 1);
                return rule;
            }

            /**
             * Clears the panel and builds one row per ';' entry of m_Rule, writing each parsed
             * entry over the same index in the three lists. An entry without exactly three ':'
             * fields, such as '1:12:' whose trailing empty field split drops, becomes type 0,
             * empty sites and code 0. Each row's listeners capture its index, so after any
             * insertion or deletion the panel must be rebuilt for those indexes to match the lists
             * again.
             */
            private void parseRule() {
                m_Panel.removeAll();
                final String[] ruleSet = m_Rule.split(";");
                int max = ruleSet.length;
                if (max < 1) max = 1;
                for (int i = 0; i < max; ++i) {
                    int t = 0;
                    String r = "";
                    int c = 0;
                    if (ruleSet.length > 0) {
                        final String[] parts = ruleSet[i].split(":");
                        if (parts.length == 3) {
                            t = Integer.parseInt(parts[0]);
                            r = parts[1];
                            c = Integer.parseInt(parts[2]);
                        }
                    }
                    // Replacing instead of only inserting keeps each list one element per parsed
                    // entry when it already held that row.
                    if (m_Types.size() > i) {
                        m_Types.remove(i);
                        m_Ranges.remove(i);
                        m_Codes.remove(i);
                    }
                    m_Types.add(i, t);
                    m_Ranges.add(i, r);
                    m_Codes.add(i, c);
                    final JPanel panel = PanelFactory.createEmptyPanel(0);
                    final JLabel jlType = new JLabel("Type");
                    panel.add(jlType);
                    // The stored type number is the combo index, so the order of names in
                    // getTypeCombo fixes what each number means.
                    final JComboBox jcb = getTypeCombo(t);
                    final int index = i;
                    jcb.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            m_Types.remove(index);
                            m_Types.add(index, new Integer(jcb.getSelectedIndex()));
                        }
                    });
                    panel.add(jcb);
                    final JLabel jlRange = new JLabel("Sites");
                    panel.add(jlRange);
                    final JTextField jtf = new JTextField(30);
                    jtf.setText(r);
                    // The sites text is stored only when the field fires its action, which a
                    // JTextField does on Enter; typing without pressing Enter leaves m_Ranges
                    // unchanged.
                    jtf.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            m_Ranges.remove(index);
                            m_Ranges.add(index, jtf.getText());
                        }
                    });
                    panel.add(jtf);
                    final JLabel jlCode = new JLabel("Code");
                    panel.add(jlCode);
                    // The stored code is the fee code of the selected guide entry. A code not in
                    // the guide, such as 0, selects nothing.
                    final JComboBox jcbCode = getCodeCombo(-1);
                    jcbCode.setSelectedItem(m_Guide.get(c));
                    jcbCode.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            m_Codes.remove(index);
                            m_Codes.add(index, new Integer(((FeeGuide) jcbCode.getSelectedItem()).m_Code));
                        }
                    });
                    panel.add(jcbCode);
                    final JButton jb = new JButton("Del");
                    jb.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            // Deletion is deferred so the row holding this button is removed and
                            // the panel rebuilt after this event has been handled. Deleting the
                            // last row empties the lists, makeRule returns '' and parseRule then
                            // shows one blank row again.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    deleteRule(index);
                                    pack();
                                }
                            });
                        }
                    });
                    panel.add(jb);
                    m_Panel.add(panel);
                }
            }

            private void deleteRule(int index) {
                m_Types.remove(index);
                m_Ranges.remove(index);
                m_Codes.remove(index);
                m_Rule = makeRule();
                parseRule();
            }

            /**
             * The index order defines the stored type number, 0 to 4 for one to five surfaces
             * through 10 for Max/Mand. setSelectedIndex throws IllegalArgumentException for values
             * outside -1 to 10, so a stored type outside that range cannot be shown.
             */
            private JComboBox getTypeCombo(int selected) {
                String[] tmp = new String[11];
                tmp[0] = "1 Surface";
                tmp[1] = "2 Surfaces";
                tmp[2] = "3 Surfaces";
                tmp[3] = "4 Surfaces";
                tmp[4] = "5 Surfaces";
                tmp[5] = "Root Canals";
                tmp[6] = "ToothSites";
                tmp[7] = "Sextants";
                tmp[8] = "Occurences";
                tmp[9] = "Once/Session";
                tmp[10] = "Max/Mand";
                final JComboBox jcbType = new JComboBox(tmp);
                jcbType.setSelectedIndex(selected);
                return jcbType;
            }

            /**
             * Lists every guide entry sorted by its toString text, which begins with the
             * zero-padded code. Passing -1 starts the combo with no selection.
             */
            private JComboBox getCodeCombo(int selected) {
                final Collection c = m_Guide.values();
                final Vector v = new Vector(c);
                Collections.sort(v, new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return arg0.toString().compareTo(arg1.toString());
                    }
                });
                final JComboBox jcb = new JComboBox(v.toArray());
                jcb.setSelectedIndex(selected);
                return jcb;
            }

            /**
             *  ok button
             */
            @Override
            public void onOK() {
                m_Rule = makeRule();
                setVisible(false);
            }

            @Override
            protected int getHelpCode() {
                return 0;
            }
        }
        final RuleEdit re = new RuleEdit(rule);
        LoginDialog.centerOnComponent(owner, re);
        re.setVisible(true);
        if (re.getReturnValue() == 0) {
            rule = re.m_Rule;
            re.dispose();
        }
        return rule;
    }

    /**
     * Parses the rule like parseRule, with types converted by RuleType.fromInt and malformed
     * entries left with a null type. Only the first entry's type picks the branch; later entries
     * count only where a branch walks all entries. Returns '' when no branch applies or all
     * matched fees are 0; otherwise 'low-high' when both totals are positive, else whichever one
     * is positive.
     */
    public static String getCostRange(String rule, PlainSelection sels) {
        sels.asString();
        String ret = "";
        final ArrayList<RuleType> types = new ArrayList<RuleType>();
        final ArrayList<String> ranges = new ArrayList<String>();
        final ArrayList<Integer> codes = new ArrayList<Integer>();
        final String[] ruleSet = rule.split(";");
        int max = ruleSet.length;
        if (max < 1) max = 1;
        for (int i = 0; i < max; ++i) {
            RuleType t = null;
            String r = "";
            int c = 0;
            if (ruleSet.length > 0) {
                final String[] parts = ruleSet[i].split(":");
                if (parts.length == 3) {
                    t = RuleType.fromInt(Integer.parseInt(parts[0]));
                    r = parts[1];
                    c = Integer.parseInt(parts[2]);
                }
            }
            if (types.size() > i) {
                types.remove(i);
                ranges.remove(i);
                codes.remove(i);
            }
            types.add(i, t);
            ranges.add(i, r);
            codes.add(i, c);
        }

        // Occurrence and per-session rules charge the first entry's fee once, whatever the
        // selection holds; fractional fees are truncated, so 40.5 and 80 give '40-80'.
        if ((types.get(0) == RuleType.OCCURENCES) || (types.get(0) == RuleType.PERSESSION)) {
            final FeeGuide fg = m_Guide.get(codes.get(0));
            if (fg != null) {
                System.out.println("FeeGuide:getCostRange:rule:" + fg.m_Comment);
                if ((fg.m_LowFee > 0) && (fg.m_HighFee > 0)) ret = (int) fg.m_LowFee + "-" + (int) fg.m_HighFee;
                else {
                    if (fg.m_LowFee > 0) ret = "" + (int) fg.m_LowFee;
                    if (fg.m_HighFee > 0) ret = "" + (int) fg.m_HighFee;
                }
            }
        }

        // Each selected site is matched against every rule entry, of any type, whose trimmed sites
        // text is empty or contains the site's FDI label as a substring, and each match adds that
        // entry's fees. The += onto an int truncates after every addition, so two matches of 12.5
        // give 12 and then 24.
        if (types.get(0) == RuleType.TOOTHSITES) {
            int f1 = 0;
            int f2 = 0;
            int cnt = 0;
            for (final SelectionEntry se : sels) {
                ++cnt;
                final ToothSiteType tst = se.getToothSite();
                final String fdi = (se.isPrimary()) ? DentalRecord.m_ToothToFDIPrimary.get(tst) : DentalRecord.m_ToothToFDI.get(tst);
                for (int i = 0; i < ranges.size(); ++i) {
                    final String range = ranges.get(i).trim();
                    if ((range.length() == 0) || (range.indexOf(fdi) >= 0)) {
                        final FeeGuide fg = m_Guide.get(codes.get(i));
                        if (fg != null) {
                            f1 += fg.m_LowFee;
                            f2 += fg.m_HighFee;
                        }
                    }
                }
            }
            if ((f1 > 0) && (f2 > 0)) ret = f1 + "-" + f2;
            else {
                if (f1 > 0) ret = "" + f1;
                if (f2 > 0) ret = "" + f2;
            }
        }

        // Counts the four root areas of each selected site as canals and charges each matching
        // entry once per canal: two canals against an entry of 100-150 add 200 and 300. Sites
        // without any root area add nothing.
        if (types.get(0) == RuleType.ROOTCANALS) {
            int f1 = 0;
            int f2 = 0;
            for (final SelectionEntry se : sels) {
                int canals = 0;
                for (final AreaType a : se.getAreas()) {
                    if ((a == AreaType.ROOT_BUCCAL) || (a == AreaType.ROOT_DISTAL)
                            || (a == AreaType.ROOT_LINGUAL) || (a == AreaType.ROOT_MESIAL)) ++canals;
                }
                if (canals > 0) {
                    final ToothSiteType tst = se.getToothSite();
                    final String fdi = (se.isPrimary()) ? DentalRecord.m_ToothToFDIPrimary.get(tst) : DentalRecord.m_ToothToFDI.get(tst);
                    for (int i = 0; i < ranges.size(); ++i) {
                        final String range = ranges.get(i).trim();
                        if ((range.length() == 0) || (range.indexOf(fdi) >= 0)) {
                            final FeeGuide fg = m_Guide.get(codes.get(i));
                            if (fg != null) {
                                f1 += canals * fg.m_LowFee;
                                f2 += canals * fg.m_HighFee;
                            }
                        }
                    }
                }
            }
            if ((f1 > 0) && (f2 > 0)) ret = f1 + "-" + f2;
            else {
                if (f1 > 0) ret = "" + f1;
                if (f2 > 0) ret = "" + f2;
            }
        }

        // Counts crown and root-surface areas per site and matches only entries whose type equals
        // that count, with five or more using the five-surface type. Example: occlusal plus mesial
        // on one tooth gives surf 2, so only two-surface entries whose sites contain that tooth's
        // label are added.
        if ((types.get(0) == RuleType.SURFACES_1) || (types.get(0) == RuleType.SURFACES_2) || (types.get(0) == RuleType.SURFACES_3)
                || (types.get(0) == RuleType.SURFACES_4) || (types.get(0) == RuleType.SURFACES_5)) {
            int f1 = 0;
            int f2 = 0;
            for (final SelectionEntry se : sels) {
                int surf = 0;
                for (final AreaType a : se.getAreas()) {
                    if ((a == AreaType.CROWN_BUCCAL) || (a == AreaType.CROWN_DISTAL)
                            || (a == AreaType.CROWN_LINGUAL) || (a == AreaType.CROWN_MESIAL)
                            || (a == AreaType.CROWN_OCCLUSAL) || (a == AreaType.ROOT_SURFACE_BUCCAL)
                            || (a == AreaType.ROOT_SURFACE_DISTAL) || (a == AreaType.ROOT_SURFACE_LINGUAL)
                            || (a == AreaType.ROOT_SURFACE_MESIAL)) {
                        ++surf;
                    }
                }
                if (surf > 0) {
                    final ToothSiteType tst = se.getToothSite();
                    final String fdi = (se.isPrimary()) ? DentalRecord.m_ToothToFDIPrimary.get(tst) : DentalRecord.m_ToothToFDI.get(tst);
                    for (int i = 0; i < ranges.size(); ++i) {
                        if (((((surf == 1) && (types.get(i) == RuleType.SURFACES_1)) || ((surf == 2) && (types.get(i) == RuleType.SURFACES_2)))
                                || ((surf == 3) && (types.get(i) == RuleType.SURFACES_3)))
                                || (((surf == 4) && (types.get(i) == RuleType.SURFACES_4)) || ((surf >= 5) && (types.get(i) == RuleType.SURFACES_5)))) {
                            final String range = ranges.get(i);
                            // Unlike the two branches above, an empty sites string is not a
                            // wildcard here; it matches only an empty FDI label.
                            if (range.indexOf(fdi) >= 0) {
                                final FeeGuide fg = m_Guide.get(codes.get(i));
                                if (fg != null) {
                                    f1 += fg.m_LowFee;
                                    f2 += fg.m_HighFee;
                                }
                            }
                        }
                    }
                }
            }
            if ((f1 > 0) && (f2 > 0)) ret = f1 + "-" + f2;
            else {
                if (f1 > 0) ret = "" + f1;
                if (f2 > 0) ret = "" + f2;
            }
        }

        if (types.get(0) == RuleType.SEXTANTS) {
            // One flag per sextant, for teeth 14-18, 13-23, 24-28, 34-38, 33-43 and 44-48, so
            // several teeth in one sextant count once. Only the permanent tooth sites listed set a
            // flag.
            final boolean[] sxt = new boolean[6];
            for (final SelectionEntry se : sels) {
                final ToothSiteType tst = se.getToothSite();
                if ((tst == ToothSiteType.TOOTH_18) || (tst == ToothSiteType.TOOTH_17)
                    || (tst == ToothSiteType.TOOTH_16) || (tst == ToothSiteType.TOOTH_15)
                    || (tst == ToothSiteType.TOOTH_14)) {
                    sxt[0] = true;
                }
                if ((tst == ToothSiteType.TOOTH_13) || (tst == ToothSiteType.TOOTH_12)
                    || (tst == ToothSiteType.TOOTH_11) || (tst == ToothSiteType.TOOTH_21)
                    || (tst == ToothSiteType.TOOTH_22) || (tst == ToothSiteType.TOOTH_23)) {
                    sxt[1] = true;
                }
                if ((tst == ToothSiteType.TOOTH_24) || (tst == ToothSiteType.TOOTH_25) || (tst == ToothSiteType.TOOTH_26)
                    || (tst == ToothSiteType.TOOTH_27) || (tst == ToothSiteType.TOOTH_28)) {
                    sxt[2] = true;
                }
                if ((tst == ToothSiteType.TOOTH_38) || (tst == ToothSiteType.TOOTH_37)
                    || (tst == ToothSiteType.TOOTH_36) || (tst == ToothSiteType.TOOTH_35)
                    || (tst == ToothSiteType.TOOTH_34)) {
                    sxt[3] = true;
                }
                if ((tst == ToothSiteType.TOOTH_33) || (tst == ToothSiteType.TOOTH_32)
                    || (tst == ToothSiteType.TOOTH_31) || (tst == ToothSiteType.TOOTH_41)
                    || (tst == ToothSiteType.TOOTH_42) || (tst == ToothSiteType.TOOTH_43)) {
                    sxt[4] = true;
                }
                if ((tst == ToothSiteType.TOOTH_44) || (tst == ToothSiteType.TOOTH_45) || (tst == ToothSiteType.TOOTH_46)
                    || (tst == ToothSiteType.TOOTH_47) || (tst == ToothSiteType.TOOTH_48)) {
                    sxt[5] = true;
                }
            }
            int s = 0;
            for (final boolean b : sxt)
                if (b) ++s;
            // The first entry's fee is multiplied by the number of sextants touched: teeth 16 and
            // 36 give s = 2, so a 30-50 entry yields '60-100'.
            if (s > 0) {
                final FeeGuide fg = m_Guide.get(codes.get(0));
                // The else belongs to the inner if, so it runs when the entry exists but not both
                // of its fees are positive.
                if (fg != null) if ((fg.m_LowFee > 0) && (fg.m_HighFee > 0)) ret = (int) (s * fg.m_LowFee) + "-" + (int) (s * fg.m_HighFee);
                else {
                    if (fg.m_LowFee > 0) ret = "" + (int) (s * fg.m_LowFee);
                    if (fg.m_HighFee > 0) ret = "" + (int) (s * fg.m_HighFee);
                }
            }
        }

        if (types.get(0) == RuleType.MAXMAND) {
            int mult = 0;
            // A selection matched by either equalsMaxMand call doubles the first entry's fee, one
            // matched only by equalsMax or equalsMand charges it once, and any other leaves mult
            // at 0 and the result empty.
            if (sels.equalsMaxMand(false)) mult = 2;
            else if (sels.equalsMaxMand(true)) mult = 2;
            else if (sels.equalsMax()) mult = 1;
            else if (sels.equalsMand()) mult = 1;
            if (mult > 0) {
                final FeeGuide fg = m_Guide.get(codes.get(0));
                if (fg != null) if ((fg.m_LowFee > 0) && (fg.m_HighFee > 0)) ret = (int) (mult * fg.m_LowFee) + "-" + (int) (mult * fg.m_HighFee);
                else {
                    if (fg.m_LowFee > 0) ret = "" + (int) (mult * fg.m_LowFee);
                    if (fg.m_HighFee > 0) ret = "" + (int) (mult * fg.m_HighFee);
                }
            }
        }

        // Swaps every '.' in the result text for ','.
        final int lngth = ret.length();
        if (lngth > 0) {
            final StringBuilder tmp = new StringBuilder();
            for (int i = 0; i < lngth; ++i) {
                if (ret.charAt(i) != '.') tmp.append(ret.charAt(i));
                else tmp.append(',');
            }
            ret = tmp.toString();
        }

        return ret;
    }
}
