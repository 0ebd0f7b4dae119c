/*
 * Builds a Swing tooth chart of 28 crown toggle buttons, 14 per jaw, each with a number label
 * under it, and reports the crown for a clicked tooth to the owning ImplantLibraryDlg. The
 * constructor picks FDI or ADA label numbering from an RxSettings value, and createPanel must then
 * be called to create the buttons and labels and lay them out in two rows. setCrowns supplies the
 * crown table keyed by FDI tooth number, and each button's action reads that table when clicked.
 * All buttons share one ButtonGroup, so at most one tooth is selected at a time, and
 * clearSelection resets that.
 */
package belsatec.implant;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.PanelFactory;

import ralradex.types.RxSettings;

import sellemex.types.CImplantLib;

/**
 * A Panel which is used by Dental Implants Displs
 */

public final class ImplantCrownPanel {
    Frame                       m_DialogOwner;
    
    private Integer             m_CurrentID = new Integer(-1);
    
    ColorChooserDlg             m_ColorDlg;
    JToggleButton               m_PropButton;
    ImplantTableModel           m_ImplantTableModel;
    JTable                      m_ImplantTable;
    /**
     * Gates every button action: a click looks up and reports a crown only while this is true.
     * Nothing in this class sets it to false.
     */
    boolean                     m_SingleInsert = true;
   
    /**
     * Filled by createCrownButtons in left-to-right display order: index 0..6 hold teeth 17 down
     * to 11, and index 7..13 hold teeth 21 up to 27. m_LowerButtons follows the same pattern with
     * 47..41 and then 31..37.
     */
    protected AbstractButton  m_UpperButtons[] = new AbstractButton[14];
    protected AbstractButton  m_LowerButtons[] = new AbstractButton[14];
    
    /**
     * Label texts in display order, parallel to m_ADA and m_Labels. Index 0..13 is the upper row
     * and 14..27 the lower row, so index 0 reads "17" here and "2" in m_ADA, and index 14 reads
     * "47" here and "31" in m_ADA.
     */
    private String    m_FDI[] = {
            "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "47", "46", "45",
            "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37"
        };
    private String    m_ADA[] = {
            "2", "3", "4", "5", "6", "7", "8",  "9", "10", "11", "12", "13", "14", "15", "31", "30", "29", "28", "27",
            "26", "25", "24", "23", "22", "21", "20", "19", "18"
        };
    
    /**
     * One label per button, filled by createPanel with upper labels at 0..13 and lower labels at
     * 14..27, so the same index can be used in m_FDI and m_ADA when relabelling.
     */
    private JLabel    m_Labels[] = new JLabel[28];
    JPanel            m_UpperLabelPanel = PanelFactory.createEmptyPanel (0);
    JPanel            m_LowerLabelPanel = PanelFactory.createEmptyPanel (0);

    /**
     * Records which numbering the labels currently show. setToothNumbering compares against it to
     * skip relabelling when nothing changes.
     */
    private boolean   m_FDINumberingOn = true;
    
    /**
     * Makes the 28 toggle buttons mutually exclusive: selecting one deselects whichever was
     * selected before.
     */
    private ButtonGroup m_ButtonGroup = new ButtonGroup();
    /**
     * Crown lookup keyed by FDI tooth number as a string, such as "36". It stays null until
     * setCrowns is called, and while it is null button clicks do not report anything.
     */
    private Hashtable<String, CImplantLib> m_Crowns;
    /**
     * Result of the most recent lookup. It becomes null when the clicked tooth has no entry,
     * because Hashtable.get returns null for a missing key.
     */
    private CImplantLib m_SelectedCrown;
    private CImplantLib m_CurrentCrown;
    private ImplantLibraryDlg m_ImplantLibraryDlg;
    
    /**
     * Only stores the dialog and chooses the numbering. The buttons, labels and panels exist only
     * after createPanel has run.
     */
    public ImplantCrownPanel(ImplantLibraryDlg dlg) {
        m_ImplantLibraryDlg = dlg;
        // A setting value of 0 selects FDI labels, and any other value selects ADA labels. For
        // example, 1 or -1 both give ADA.
        int t = RxSettings.getGN(100, 0);
        if(t == 0) m_FDINumberingOn = true;
        else m_FDINumberingOn = false;
    }

    /**
     * Turns null into an empty string and passes any other value through unchanged.
     */
    private String checkValue (String v)
    {
        if (v == null)
            v = "";

        return v;
    }

    /**
     * Creates the buttons first, then wraps each one with its label in a small column panel. The
     * upper columns go into the "above" row and the lower columns into the "under" row, and the
     * two rows are stacked with a separator between them. If creating the buttons throws, the
     * stack trace goes to System.out and the still-empty main panel is returned, so no labels are
     * created.
     */
    public JPanel createPanel ()
    {
        JPanel mainpanel = PanelFactory.createEmptyPanel (0);

        JPanel buttons = PanelFactory.createEmptyPanel (1);
        JPanel above = PanelFactory.createEmptyPanel (0);
        JPanel under = PanelFactory.createEmptyPanel (0);

        try
        {
            createCrownButtons ();
        }
        catch (Exception e)
        {
            e.printStackTrace (System.out);

            return mainpanel;
        }

        // The numbering is fixed once here for the initial label text; later changes go through
        // setToothNumbering.
        String nums[] = m_FDINumberingOn ? m_FDI : m_ADA;

        // Each upper column gets a filler after it to space the buttons apart. Upper index x uses
        // label text nums[x].
        for (int x = 0; x < m_UpperButtons.length; x ++)
        {
            AbstractButton b = m_UpperButtons[x];

            // A centre alignment of 0.5 puts the button and its label on the same vertical axis
            // inside the column.
            b.setAlignmentX (0.5f);

            JPanel bp = PanelFactory.createEmptyPanel (1);

            bp.add (b);


            JLabel lb = new JLabel (nums[x]);

            m_Labels[x]= lb;
            lb.setAlignmentX (0.5f);

            bp.add (lb);

            above.add (bp);
            above.add (PanelFactory.createFillerX ());
        }
        under.add (PanelFactory.createFillerX (8)); //Puts the empty space closer to the middle of the panel

        // Lower buttons use the second half of the numbering array, so lower index x maps to
        // nums[x + 14]. For example, x = 7 gives "31" with FDI and "24" with ADA.
        for (int x = 0; x < m_LowerButtons.length; x ++)
        {
            AbstractButton b = m_LowerButtons[x];

            b.setAlignmentX (0.5f);

            JPanel bp = PanelFactory.createEmptyPanel (1);

            bp.add (b);

            JLabel lb = new JLabel (nums[x + 14]);

            m_Labels[x + 14] = lb;
            lb.setAlignmentX (0.5f);

            bp.add (lb);

            under.add (bp);
            under.add(PanelFactory.createFillerX ());
        }

        // Upper row, separator, then lower row. This order places the maxillary teeth above the
        // mandibular teeth on screen.
        buttons.add (above);
        buttons.add (PanelFactory.createSeparatorY ());
        buttons.add (under);
        // A left (0.0) alignment of the stacked rows decides where they sit inside the main panel.
        buttons.setAlignmentX (0.0f);

        mainpanel.add (buttons);

        return mainpanel;
    }

    /**
     * Rewrites all 28 label texts from the chosen array and then records the new mode. A call that
     * asks for the mode already shown returns at once without touching the labels. The labels must
     * already exist, which means createPanel has to have run first.
     */
    private void setToothNumbering (boolean fdi) {
        if (fdi) {
            if (m_FDINumberingOn)   //already done so
                return;

            // Label index x takes m_FDI[x] (or m_ADA[x] below), which keeps each label matched to
            // the button above it. Label 13, for example, shows "27" in FDI and "15" in ADA.
            for (int x = 0; x < m_Labels.length; x ++)
                m_Labels[x].setText (m_FDI[x]);
        }
        else {
            if (! m_FDINumberingOn)   //already done so
                return;

            for (int x = 0; x < m_Labels.length; x ++)
                m_Labels[x].setText (m_ADA[x]);
        }

        // Updated only after relabelling, so the early-return checks above keep reflecting the
        // text actually on screen.
        m_FDINumberingOn = fdi;
    }
    
    /**
     * Builds the 14 upper and 14 lower toggle buttons in display order. Each one gets its own
     * action, which looks up its tooth by FDI key, and an unselected image plus a selected image
     * loaded by tooth number. At the end, all 28 buttons are registered in the shared ButtonGroup.
     */
    private void createCrownButtons(){
        //Upper
        AbstractButton b = createButton (new AbstractAction() {
                // Runs on the event thread when the button is clicked. The ButtonGroup selection
                // has already changed by then, whether or not a crown gets reported.
                public void actionPerformed (ActionEvent e) {
                    // Both guards are needed: a click before setCrowns, or with single insert off,
                    // only changes the selection and leaves m_SelectedCrown alone.
                    if(m_SingleInsert && m_Crowns != null) {
                        // The key is always the FDI number, even while the labels show ADA
                        // numbers, because m_Crowns is keyed by FDI. The same applies to every
                        // button action below.
                        m_SelectedCrown = m_Crowns.get("17");
                        // The dialog receives the looked-up crown, which can be null when the
                        // table has no entry for this tooth.
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_17.png"),
            ResImg.loadIcon ("i_crown_17_s.png"),
            ResImg.loadIcon ("i_crown_17_s.png"),
            17,
            true
        );
        // The array slot decides where the button appears in createPanel and which label index it
        // pairs with, so each slot must match the same index in m_FDI.
        m_UpperButtons[0] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("16");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_16.png"),
            ResImg.loadIcon ("i_crown_16_s.png"),
            ResImg.loadIcon ("i_crown_16_s.png"),
            16,
            true
        );
        m_UpperButtons[1] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("15");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_15.png"),
            ResImg.loadIcon ("i_crown_15_s.png"),
            ResImg.loadIcon ("i_crown_15_s.png"),
            15,
            true
        );
        m_UpperButtons[2] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("14");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_14.png"),
            ResImg.loadIcon ("i_crown_14_s.png"),
            ResImg.loadIcon ("i_crown_14_s.png"),
            14,
            true
        );
        m_UpperButtons[3] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("13");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_13.png"),
            ResImg.loadIcon ("i_crown_13_s.png"),
            ResImg.loadIcon ("i_crown_13_s.png"),
            13,
            true
        );
        m_UpperButtons[4] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("12");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_12.png"),
            ResImg.loadIcon ("i_crown_12_s.png"),
            ResImg.loadIcon ("i_crown_12_s.png"),
            12,
            true
        );
        m_UpperButtons[5] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("11");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_11.png"),
            ResImg.loadIcon ("i_crown_11_s.png"),
            ResImg.loadIcon ("i_crown_11_s.png"),
            11,
            true
        );
        m_UpperButtons[6] = b;


        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("21");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_21.png"),
            ResImg.loadIcon ("i_crown_21_s.png"),
            ResImg.loadIcon ("i_crown_21_s.png"),
            21,
            true
        );
        m_UpperButtons[7] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("22");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_22.png"),
            ResImg.loadIcon ("i_crown_22_s.png"),
            ResImg.loadIcon ("i_crown_22_s.png"),
            22,
            true
        );
        m_UpperButtons[8] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("23");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_23.png"),
            ResImg.loadIcon ("i_crown_23_s.png"),
            ResImg.loadIcon ("i_crown_23_s.png"),
            23,
            true
        );
        m_UpperButtons[9] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("24");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_24.png"),
            ResImg.loadIcon ("i_crown_24_s.png"),
            ResImg.loadIcon ("i_crown_24_s.png"),
            24,
            true
        );
        m_UpperButtons[10] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("25");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_25.png"),
            ResImg.loadIcon ("i_crown_25_s.png"),
            ResImg.loadIcon ("i_crown_25_s.png"),
            25,
            true
        );
        m_UpperButtons[11] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("26");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_26.png"),
            ResImg.loadIcon ("i_crown_26_s.png"),
            ResImg.loadIcon ("i_crown_26_s.png"),
            16,
            true
        );
        m_UpperButtons[12] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("27");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_27.png"),
            ResImg.loadIcon ("i_crown_27_s.png"),
            ResImg.loadIcon ("i_crown_27_s.png"),
            27,
            true
        );
        m_UpperButtons[13] = b;

        //Lower
        b = createButton (new AbstractAction() {
                // Lower jaw buttons follow the same pattern, starting from the patient's right
                // side with tooth 47.
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("47");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_47.png"),
            ResImg.loadIcon ("i_crown_47_s.png"),
            ResImg.loadIcon ("i_crown_47_s.png"),
            47,
            true
        );
        // Lower slot 0 pairs with label index 14 in createPanel.
        m_LowerButtons[0] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("46");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_46.png"),
            ResImg.loadIcon ("i_crown_46_s.png"),
            ResImg.loadIcon ("i_crown_46_s.png"),
            46,
            true
        );
        m_LowerButtons[1] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("45");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_45.png"),
            ResImg.loadIcon ("i_crown_45_s.png"),
            ResImg.loadIcon ("i_crown_45_s.png"),
            45,
            true
        );
        m_LowerButtons[2] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("44");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_44.png"),
            ResImg.loadIcon ("i_crown_44_s.png"),
            ResImg.loadIcon ("i_crown_44_s.png"),
            44,
            true
        );
        m_LowerButtons[3] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("43");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_43.png"),
            ResImg.loadIcon ("i_crown_43_s.png"),
            ResImg.loadIcon ("i_crown_43_s.png"),
            43,
            true
        );
        m_LowerButtons[4] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("42");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_42.png"),
            ResImg.loadIcon ("i_crown_42_s.png"),
            ResImg.loadIcon ("i_crown_42_s.png"),
            42,
            true
        );
        m_LowerButtons[5] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("41");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_41.png"),
            ResImg.loadIcon ("i_crown_41_s.png"),
            ResImg.loadIcon ("i_crown_41_s.png"),
            41,
            true
        );
        m_LowerButtons[6] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("31");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_31.png"),
            ResImg.loadIcon ("i_crown_31_s.png"),
            ResImg.loadIcon ("i_crown_31_s.png"),
            31,
            true
        );
        m_LowerButtons[7] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("32");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_32.png"),
            ResImg.loadIcon ("i_crown_32_s.png"),
            ResImg.loadIcon ("i_crown_32_s.png"),
            32,
            true
        );
        m_LowerButtons[8] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("33");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_33.png"),
            ResImg.loadIcon ("i_crown_33_s.png"),
            ResImg.loadIcon ("i_crown_33_s.png"),
            33,
            true
        );
        m_LowerButtons[9] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("34");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_34.png"),
            ResImg.loadIcon ("i_crown_34_s.png"),
            ResImg.loadIcon ("i_crown_34_s.png"),
            34,
            true
        );
        m_LowerButtons[10] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("35");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_35.png"),
            ResImg.loadIcon ("i_crown_35_s.png"),
            ResImg.loadIcon ("i_crown_35_s.png"),
            35,
            true
        );
        m_LowerButtons[11] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("36");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_36.png"),
            ResImg.loadIcon ("i_crown_36_s.png"),
            ResImg.loadIcon ("i_crown_36_s.png"),
            36,
            true
        );
        m_LowerButtons[12] = b;

        b = createButton (new AbstractAction() {
                public void actionPerformed (ActionEvent e) {
                    if(m_SingleInsert && m_Crowns != null) {
                        m_SelectedCrown = m_Crowns.get("37");
                        m_ImplantLibraryDlg.setSelectedCrown(m_SelectedCrown);
                    }
                }
            },
            ResImg.loadIcon ("i_crown_37.png"),
            ResImg.loadIcon ("i_crown_37_s.png"),
            ResImg.loadIcon ("i_crown_37_s.png"),
            37,
            true
        );
        // The last lower slot pairs with label index 27, the final entry of m_FDI and m_ADA.
        m_LowerButtons[13] = b;
        
        // Registering in the group only after all buttons exist puts all 28 under one exclusive
        // selection.
        for(int i=0; i<m_UpperButtons.length; i++)
            m_ButtonGroup.add(m_UpperButtons[i]);
        for(int i=0; i<m_LowerButtons.length; i++)
            m_ButtonGroup.add(m_LowerButtons[i]);
    }
    
    /**
     * Leaves every tooth button unselected. m_SelectedCrown and the dialog's selection are left as
     * they are.
     */
    public void clearSelection() {
        m_ButtonGroup.clearSelection();
    }
    
    /**
     * The table is stored, not copied, and a later click reads whatever it holds at that moment.
     * Passing null turns crown reporting back off.
     */
    public void setCrowns(Hashtable<String, CImplantLib> t) {
        m_Crowns = t;
    }

    /**
     * Builds one icon-only button with a fixed size: the width comes from the unselected icon's
     * image and the height is fixed at 74, so the icon must not be null. The button is a
     * JToggleButton when toggle is true and a plain JButton otherwise.
     */
    protected AbstractButton createButton (Action a, 
            ImageIcon icon,
            ImageIcon ionselect,
            ImageIcon rollover, 
            int number, 
            boolean toggle) 
    {
        AbstractButton simple = null;

        // Only a toggle button keeps a selected state, which the ButtonGroup and the selected
        // icons depend on. A JButton would just fire its action.
        if (toggle)
            simple = new JToggleButton (a);
        else
            simple = new JButton (a);

        // The selected image is reused for the pressed and rollover-selected states, so a selected
        // tooth keeps its look while the mouse is pressed or hovering.
        simple.setIcon (icon);
        simple.setSelectedIcon (ionselect);
        simple.setPressedIcon (ionselect);
        simple.setRolloverIcon (rollover);
        simple.setRolloverSelectedIcon (ionselect);

        // Tags the button with a client property set to true, under a key that any code holding
        // the button can check.
        simple.putClientProperty ("CYREREX_PLAIN_BUTTON", true);

        // An ImageIcon loads its image before it is returned, so the width is known here. Matching
        // the button width to the image keeps each column as wide as its crown picture.
        int w = icon.getImage().getWidth (null);
        int h = 74;

        // Setting the minimum, preferred and maximum size to the same value keeps layouts from
        // stretching or shrinking the button.
        simple.setMinimumSize (new Dimension (w, h));
        simple.setPreferredSize (new Dimension (w, h));
        simple.setMaximumSize (new Dimension (w, h));
        // A non-opaque button lets the panel background show around the crown image.
        simple.setOpaque (false);

        return simple;
    }
}
