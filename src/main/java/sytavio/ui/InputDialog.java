/*
 * Builds and runs a dialog that gathers the extra data a dental menu item needs (attribute values,
 * a material with lot info, a number, a root canal or MAF description, a file to attach, or free
 * text) and copies it into a MenuViewItem. The static getInput overloads and getNonModalInput
 * build a title from the item's description, construct a new dialog and call the private getInput.
 * That method adds panels according to the item's flags and input type, positions and shows the
 * dialog, and reads the fields back. A modal dialog blocks in setVisible, so reading happens after
 * it returns; for a non-modal dialog onOK does the reading, fills the provisional note and updates
 * the case history. Static fields carry state between instances: the last material and lot text,
 * the last attached file path, the approving user and the single tracked non-modal dialog.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.NumericInputType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import solmetra.types.CUser;

/**
 * InputDialog.java
 * 
 * This class provides the standard input mechanism for the menu
 * driven data entry.
 * Consists of four parts: 
 * (1) Numeric entry panel (optional)
 * (2) Material entry panel (optional)
 * (3) Multi-line text entry panel (usually used on itemized menu items)
 * (4) OK / Cancel Panel
 *
 */

public class InputDialog extends RxDialog {
   
   /**
    * Static so that the material confirmed in one dialog is preselected by createMaterialEntry in
    * the next; it is cleared on every confirmed entry and set again only when the item has a
    * material.
    */
   private static AMaterial m_PreviousMaterial;
   /**
    * Lot/batch text paired with m_PreviousMaterial; getInput copies it into the new lot field
    * after the panels are built.
    */
   private static String m_PreviousLotInfoText;
   private JTextArea     m_TextText;
   private JTextField    m_MaterialLotInfoText;
   private JTextField    m_NumberText;
   private AMaterial     m_Material;
   private boolean       m_Result;
   private JCheckBox     m_AlertCheckBox;
   /**
    * Set only by the left/right toggles of createLeftRightEntry; it stays NONE when neither toggle
    * is selected.
    */
   private LociType        m_LociType = LociType.NONE;
   /**
    * Null when the dialog is built through the Frame constructor, in which case
    * createAttributeInputPanel returns without creating a panel.
    */
   private DentalRecord    m_DR;
   private AttributeInputPanel m_AttributeInputPanel;
   private JComponent            m_Parent;
   /**
    * True only for the consultation dialog; onOK then asks for an approving user, and the "Save
    * Unapproved" button clears it first to skip that step.
    */
   boolean m_Consult = false;
   /**
    * Decides in onOK whether the input is copied there (non-modal) or left to getInput after
    * setVisible returns (modal).
    */
   boolean m_Modal;
   
   public void setParent (JComponent comp) {
      m_Parent = comp;
   }

   /**
    * For a consultation outside stand-alone mode, the approval dialog must return a user with
    * permission 100; otherwise the method returns and the dialog stays open. The result is true
    * only when OK is enabled and the dialog is modal, or the item is not the "no longer applies"
    * item, or text was entered. A non-modal "no longer applies" entry with no reason is therefore
    * refused. In every case that gets past the approval check, the dialog is hidden.
    */
   @Override
   public void onOK() {
      // The static user is cleared so that an earlier approval never carries over to this
      // confirmation.
      user = null;
      if (m_Consult) {
         if (!m_DR.inStandAloneMode()) {
            String help = "Authorize Approval for this Consultation";
            m_DR.getApproveDialog().setTitle("Consultation");
            m_DR.getApproveDialog().setHelpText(help);
            m_DR.getApproveDialog().pack();
            user = m_DR.getApproveDialog().getApproval(this, false);
         }
         // In stand-alone mode no approval is asked for and user stays null.
         if (!m_DR.inStandAloneMode() && (user == null || !user.hasPermission(100))) {
            user = null;
            return;
         }
      }
      // m_Modal is tested first, so modal dialogs never reach m_MenuViewItem, which only
      // getNonModalInput sets.
      if (m_ButtonOK.isEnabled() && (m_Modal
            || m_MenuViewItem.getMenuItem().getID() != MenuRoot.NO_LONGER_APPLIES_MENU_ID
            || (getText() != null && getText().length() >= 1))) {
         m_Result = true;
         // The modal path copies input in getInput after setVisible returns; the non-modal path
         // must do it here because nobody waits for the result. MAF and canal inputs are encoded
         // as in getInput.
         if (!m_Modal) {
            DentalMenuItem mi = m_MenuViewItem.getMenuItem();
            NumericInputType nit = m_MenuViewItem.getInputType();
            if (nit != NumericInputType.NONE) {
               takeNumericInput(m_MenuViewItem, nit);
               // Each value goes both to the item and to its provisional note when one exists, so
               // the note added below shows what was entered.
               if (m_MenuViewItem.m_ProvisionalWW != null) {
                  m_MenuViewItem.m_ProvisionalWW.setNumericInput(nit, getNumber());               
               }
            }
               
            if (mi.canHaveText()) {
               m_MenuViewItem.setInputText(getText());
               if (m_MenuViewItem.m_ProvisionalWW != null) {
                  m_MenuViewItem.m_ProvisionalWW.setInputText(getText());   
               }
            }
               
            // Accept the attribute values from the AttributeInputPanel
            LinkedList attrs = m_AttributeInputPanel.getInputedAttributeValues();
            m_MenuViewItem.setAttributes(attrs);
            if (m_MenuViewItem.m_ProvisionalWW != null) {
               m_MenuViewItem.m_ProvisionalWW.setAttributeValues(attrs);   
            }
            
            // If this menu item has a material, then use the standard material
            // selection facilities.
            m_PreviousMaterial = null;
            m_PreviousLotInfoText = null;
            if (mi.hasMaterial()) {
               m_MenuViewItem.setMaterial(m_Material, m_MaterialLotInfoText.getText());
               if (m_MenuViewItem.m_ProvisionalWW != null) {
                  m_MenuViewItem.m_ProvisionalWW.setMaterial(m_Material, m_MaterialLotInfoText.getText());   
               }
               
               // Remember what was selected by the dentist in case they would like to
               // apply to other teeth or surfaces.
               m_PreviousMaterial = m_Material;
               m_PreviousLotInfoText = m_MaterialLotInfoText.getText();
            }
            
            // replay the notes before adding the provisional note
            m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
            if (m_MenuViewItem.m_ProvisionalWW != null) {
               m_DR.getCaseHistoryPanel().addNote(m_MenuViewItem.m_ProvisionalWW);
            }
            m_DR.getCaseHistoryPanel().addedLastNote();
         }
      }
      else {
         m_Result = false;
      }
      if (!m_Modal) { // restore the menu, whether confirmed or not
         m_DR.getModel().getCurrentMenu().setFocusedMenu(m_MenuViewItem.getFather());
         m_DR.getMenuPanel().getCloseButton().setEnabled(true);
      }
      
      // Hiding the dialog ends the blocking setVisible of a modal dialog, which lets getInput read
      // the fields.
      this.setVisible(false);
      m_NonModalOpen = false;
   }


   /**
    * The static flag shows whether this dialog was opened non-modally; only then are the menu
    * focus and the close button restored, the same way onOK restores them.
    */
   @Override
   public void onCancel() {
      super.onCancel();
      if (m_NonModalOpen) { // this is a non-modal dialog, be sure to clean some things up
         m_DR.getModel().getCurrentMenu().setFocusedMenu(m_MenuViewItem.getFather());
         m_DR.getMenuPanel().getCloseButton().setEnabled(true);
      }
      m_NonModalOpen = false;
   }
   
   
   @Override
   protected int getHelpCode() {
      return 0;
   }
   
   /**
    * Runs the validation of the plain number field when one exists, then makes OK the root pane's
    * default button so that Enter in a field without its own binding triggers it. MAF and canal
    * number fields are not held in m_NumberText and are not validated here.
    */
   private void createOkCancelRemove(JPanel parent, JDialog frame) {
      if (m_NumberText != null) {
         ((ValidatorDocument)m_NumberText.getDocument()).validate();
      }
      this.getRootPane().setDefaultButton(m_ButtonOK);
   }
   
   
   private void createTextEntry(JPanel parent, JDialog frame, String prompt) {
      createTextEntry(parent, frame, prompt, false);
   }

   /**
    * Adds a titled 6x30 word-wrapping text area with no horizontal scrolling and stores it in
    * m_TextText, which getText reads. When the prompt is null the title "Enter Free Text" is used.
    */
   private void createTextEntry(JPanel parent, JDialog frame, String prompt, final boolean multiLine) {
      JPanel panel = AuxStuff.createVerticalBox();      

      // create a scrollable text entry area
      final JTextArea text_text = new JTextArea(6,30);
      text_text.setWrapStyleWord(true);
      text_text.setLineWrap(true);
      JScrollPane scroll_panel = new JScrollPane(text_text);
      scroll_panel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      m_TextText = text_text;
      scroll_panel.setAlignmentX(LEFT_ALIGNMENT);      
      scroll_panel.setAlignmentY(TOP_ALIGNMENT);
      if (!multiLine) {
         // Only in single-line mode does Enter (on key release) call onOK; a multi-line area keeps
         // Enter for new lines.
         KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
         ActionListener a = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               onOK();
            }
         };
         m_TextText.registerKeyboardAction(a, k, JComponent.WHEN_FOCUSED);
      }
      m_TextText.requestFocus();
      
      // truncate the text to at most 2590 characters
      m_TextText.getDocument().addDocumentListener(new DocumentListener() {

         @Override
         public void insertUpdate(DocumentEvent e) {
            checkLength();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            checkLength();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            checkLength();
         }
         
         // Runs after every insert, removal or attribute change and caps the text at 2590
         // characters.
         public void checkLength() {
            final String text = m_TextText.getText();
            if (text.length() > 2590) {
               // Swing does not allow a document to be changed from inside its own listener, so
               // the cut is deferred; the events it causes see 2590 characters and stop. Example:
               // pasting 3000 characters leaves the first 2590.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     m_TextText.setText(text.substring(0, 2590));                  
                  }
               });
            }            
         }
      });
      
      panel.add(createTitle(prompt != null? prompt: "Enter Free Text"));
      panel.add(scroll_panel);
      parent.add(panel);
   }

   
   /**
    * Adds a title and an x-row, y-column grid of comps; null entries become empty labels so the
    * other components keep their grid positions.
    */
   private JPanel createPanel(String title, JPanel parent, int x, int y, JComponent comps[]) {
      JPanel subpanel = new JPanel();
      subpanel.setAlignmentX(LEFT_ALIGNMENT);
      subpanel.setAlignmentY(TOP_ALIGNMENT);
      subpanel.setLayout(new GridLayout(x, y));
      for (int i=0; i<comps.length; i++) {
         if (comps[i] != null) {
            subpanel.add(comps[i]);
         }
         else {
            subpanel.add(new JLabel(""));
         }
      }
      
      parent.add(createTitle(title));
      parent.add(subpanel);
      return subpanel;
   }
   
   
   
   /**
    * The quadrant passed to AttributeInputPanel is that of the last selection entry, or 0 when the
    * selection is empty. The panel also receives m_ButtonOK.
    */
   private void createAttributeInputPanel(JPanel parent, MenuViewItem mvi) {
      if (m_DR == null) return;
      PlainSelection ps = m_DR == null? new PlainSelection(): m_DR.getModel().getSelection().getPlainSelection();
      int quadrant = 0;
      for (SelectionEntry se:ps) {
         quadrant = Mouth.getQuadrant(se.getToothSite());
      }
      m_AttributeInputPanel = new AttributeInputPanel(m_DR, mvi.getMenuItem(), quadrant, m_ButtonOK);
      parent.add(m_AttributeInputPanel);
   }
   
   
   
   /**
    * Adds a titled pair of Right/Left toggles that set m_LociType.
    */
   private void createLeftRightEntry(JPanel parent) {
      JPanel leftrightpanel = AuxStuff.createVerticalBox();
      JPanel iopanel = AuxStuff.createHorizontalBox();
      final JToggleButton rb;
      iopanel.add(rb = new JToggleButton("Right"));
      iopanel.add(Box.createHorizontalGlue());
      final JToggleButton lb;
      iopanel.add(lb = new JToggleButton("Left"));
      
      // Selecting one side clears the other, so at most one side is set; clicking a selected
      // toggle again deselects it and leaves NONE.
      lb.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            m_LociType = LociType.NONE;
            if (lb.isSelected()) {
               m_LociType = LociType.LEFT;
               rb.setSelected(false);
            }            
         }
      });
      

      rb.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            m_LociType = LociType.NONE;
            if (rb.isSelected()) {
               m_LociType = LociType.RIGHT;
               lb.setSelected(false);
            }            
         }
      });
      
      // Both toggles get the larger preferred width and height so that they are the same size.
      int maxw = Math.max(lb.getPreferredSize().width, rb.getPreferredSize().width);
      int maxh = Math.max(lb.getPreferredSize().height, rb.getPreferredSize().height);
      Dimension maxd = new Dimension(maxw, maxh);
      lb.setPreferredSize(maxd);
      rb.setPreferredSize(maxd);
      leftrightpanel.add(createTitle("Indicate Side"));
      leftrightpanel.add(iopanel);
      parent.add(leftrightpanel);
   }
   
   
   /**
    * A label pushed to the left by horizontal glue; used as the heading of every input section.
    */
   public static JPanel createTitle(String title) {
      JPanel p = AuxStuff.createHorizontalBox();
      p.add(new JLabel(title));
      p.add(Box.createHorizontalGlue());
      return p;
   }
   
   
   /**
    * Location toggles shared by the MAF and canal panels; getMAFInput and getCanalInput encode M,
    * D, B, L as 0 to 3 and 1, 2, 3 as 0 to 2, with -1 when none is selected.
    */
   JToggleButton bm = new JToggleButton("M");
   JToggleButton bd = new JToggleButton("D");
   JToggleButton bb = new JToggleButton("B");
   JToggleButton bl = new JToggleButton("L");
   JToggleButton b1 = new JToggleButton("1");  
   JToggleButton b2 = new JToggleButton("2");    
   JToggleButton b3 = new JToggleButton("3");
   /**
    * Reference point text of the MAF panel, limited there to 30 characters.
    */
   RxTextField   rtf = new RxTextField(15);
   /**
    * Hand/Rotary choice of the canal panel, encoded as 0 and 1, with -1 when neither is selected.
    */
   JRadioButton  c1 = new JRadioButton("Hand");
   JRadioButton  c2 = new JRadioButton("Rotary");
   /**
    * Free taper value, placed in the last slot of the taper grid and appended at the end of the
    * canal encoding.
    */
   RxTextField   other = new RxTextField(5);
   
   /**
    * Filled by createCanalEntry with 21 size buttons; getCanalInput goes through all of them, so
    * the canal panel must have been built first.
    */
   JRadioButton [] sizes = new JRadioButton[21];
   /**
    * 18 taper slots: 12 radio buttons (the numeric tapers and "other"), then blank labels, then
    * the free text field in the last slot.
    */
   JComponent  [] tsizes = new JComponent[18];
   private JTextField m_MAFWL;
   private JTextField m_MAFMAF;

   /**
    * Builds the MAF panel: location and root toggles, a reference point field, and two numeric
    * entries for WL and MAF that are both linked to OK. The shared toggles and the reference text
    * are reset first and grouped so that only one location and one root can be selected.
    */
   private void createMAFEntry(JPanel parent, MenuViewItem mvi) {
      JPanel mafPanel = AuxStuff.createVerticalBox();
      JPanel mafTop = AuxStuff.createHorizontalBox();      

      bm.setSelected(false); bd.setSelected(false); bb.setSelected(false); bl.setSelected(false);
      b1.setSelected(false); b2.setSelected(false); b3.setSelected(false);
      rtf.setText("");

      ButtonGroup bmg = new ButtonGroup();
      bmg.add(bm); bmg.add(bd); bmg.add(bb); bmg.add(bl);
      ButtonGroup b1g = new ButtonGroup();
      b1g.add(b1); b1g.add(b2); b1g.add(b3);
      
      LayoutTools.makeSameSize(new JComponent[] {bm, bd, bb, bl, b1, b2, b3}, (short) 1);
      mafTop.add(bm); mafTop.add(bd); mafTop.add(bb); mafTop.add(bl);
      mafTop.add(Box.createHorizontalGlue());
      mafTop.add(b1); mafTop.add(b2); mafTop.add(b3);
      
      mafPanel.add(createTitle("Root Canal Location"));
      mafPanel.add(mafTop);
      mafPanel.add (Box.createVerticalStrut(4));
      mafPanel.add(createTitle("Reference Point:"));
      JPanel mafbot = AuxStuff.createHorizontalBox();      
      rtf.setMaxLength(30);
      mafbot.add(rtf);
      mafPanel.add(mafbot);
      mafPanel.add(Box.createVerticalStrut(4));
      
      // A missing or blank prompt falls back to "WL".
      String prompt = mvi.getMenuItem().getInputPrompt();
      if (prompt == null || prompt.trim().length() < 1) {
         prompt = "WL";
      }
      m_MAFWL = createNumericEntry(mafPanel, mvi.getInputType(), m_ButtonOK, prompt);
      m_MAFMAF = createNumericEntry(mafPanel, mvi.getInputType(), m_ButtonOK, "MAF");
      mafPanel.add(Box.createVerticalStrut(8));
      parent.add(mafPanel);         
   }
   
   
   /**
    * Builds a file path field with a browse button. OK stays disabled until a path to an existing
    * file is entered or chosen, and the chosen file is stored on the item's m_Attach field.
    */
   private void createFileEntry(JPanel parent, final MenuViewItem mvi, JButton ok) {

      JPanel fn = AuxStuff.createHorizontalBox();
      final JLabel lab = new JLabel("Select File to Attach");
      final JTextField filename = new JTextField();
      // Enter in the name field sets OK according to whether the typed path exists; an empty field
      // leaves OK unchanged.
      filename.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            String fstr = filename.getText();
            if (fstr != null && fstr.length() > 0) {
               File f = new File(fstr);
               if (f != null) {                
                  m_ButtonOK.setEnabled(f.exists());
                  mvi.m_Attach = f;
               }
               else {
                  m_ButtonOK.setEnabled(false);
               }
            }
         }
      });
      fn.add(filename);
      JButton browse_button = new JButton("...");
      browse_button.addActionListener(new ActionListener() {
         public void actionPerformed (ActionEvent ev) {
            // The chooser is shown in the system look and feel, and the application's look and
            // feel is set again after it closes.
            UITools.setSystemLookAndFeel();
            JFileChooser scanChooser = null;
            // Starts from the path chosen last, which the static field keeps across dialogs.
            if (last != null) {
               File f = new File(last);
               String dir = f.getPath();
               scanChooser = new JFileChooser(dir);
            }
            else{
               scanChooser = new JFileChooser();
            }
            
            scanChooser.setAcceptAllFileFilterUsed(false);
            scanChooser.setMultiSelectionEnabled(false);

            int returnVal = scanChooser.showOpenDialog(parent);
            UITools.setRomexisLookAndFeel();
            if(returnVal == JFileChooser.APPROVE_OPTION) {
               File myFile = scanChooser.getSelectedFile();
               last = myFile.getAbsolutePath();
               filename.setText(last);
               mvi.m_Attach = myFile;
               m_ButtonOK.setEnabled(myFile.exists());
            }
         }

      });
      
      fn.add(browse_button);
      parent.add(Box.createVerticalStrut(2));
      parent.add(lab);
      parent.add(fn);
      parent.add(Box.createVerticalStrut(2));
      // OK starts disabled, so the dialog cannot be confirmed until an existing file is picked.
      if (m_ButtonOK != null) {
         m_ButtonOK.setEnabled(false);
      }
   }
   
   
   /**
    * Builds the canal panel: location and root toggles, Hand/Rotary radios, a grid of instrument
    * sizes and a grid of tapers with a free field. Each radio set gets its own ButtonGroup, so
    * only one choice per set can be selected.
    */
   private void createCanalEntry(JPanel parent, MenuViewItem mvi) {
      JPanel canalPanel = AuxStuff.createVerticalBox();
      JPanel canalTop = AuxStuff.createHorizontalBox();      

      bm.setSelected(false); bd.setSelected(false); bb.setSelected(false); bl.setSelected(false);
      b1.setSelected(false); b2.setSelected(false); b3.setSelected(false);
      rtf.setText("");

      ButtonGroup bmg = new ButtonGroup();
      bmg.add(bm); bmg.add(bd); bmg.add(bb); bmg.add(bl);
      ButtonGroup b1g = new ButtonGroup();
      b1g.add(b1); b1g.add(b2); b1g.add(b3);
      
      LayoutTools.makeSameSize(new JComponent[] {bm, bd, bb, bl, b1, b2, b3}, (short) 1);
      canalTop.add(bm); canalTop.add(bd); canalTop.add(bb); canalTop.add(bl);
      canalTop.add(Box.createHorizontalGlue());
      canalTop.add(b1); canalTop.add(b2); canalTop.add(b3);
      
      canalPanel.add(createTitle("Root Canal Location"));
      canalPanel.add(canalTop);
      
      canalPanel.add (Box.createVerticalStrut(4));

      ButtonGroup cg = new ButtonGroup();
      cg.add(c1); cg.add(c2);

      JPanel handPanel = AuxStuff.createVerticalBox();
      handPanel.add(c1);
      handPanel.add(c2);
      canalPanel.add(handPanel);
      LayoutTools.makeSameSize(new JComponent[] {c1, c2}, (short) 1);
      
      canalPanel.add (Box.createVerticalStrut(4));

      JPanel sizePanel = AuxStuff.createHorizontalBox();
      sizePanel.setBorder(BorderFactory.createTitledBorder("Instrument Size"));

      ButtonGroup sg = new ButtonGroup();
      
      
      // 21 labels, exactly three columns of seven, so t runs from 0 to 20 and fills every slot of
      // sizes.
      String [] texts = {"06", "08", "10", "15", "20", "25", "30", "35", "40", "45", "50",
                         "55", "60", "70", "80", "90", "100", "110", "120", "130", "140"};
      int t = 0;
      for (int i=0; i<3; i++) {
         JPanel p = AuxStuff.createVerticalBox();
         sizePanel.add(p);
         for (int k=0; k<7; k++) {
            sizes[t] = new JRadioButton(texts[t]);
            p.add(sizes[t]);
            sg.add(sizes[t]);
            t++;
         }
      }

      LayoutTools.makeSameSize(sizes, (short) 1);
      
      canalPanel.add(sizePanel);
      canalPanel.add (Box.createVerticalStrut(4));

      JPanel taperPanel = AuxStuff.createHorizontalBox();
      taperPanel.setBorder(BorderFactory.createTitledBorder("Taper"));

      ButtonGroup tg = new ButtonGroup();

      String [] texts2 = {"02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "other"};
      
      int u = 0;
      for (int i=0; i<3; i++) {
         JPanel p = AuxStuff.createVerticalBox();
         taperPanel.add(p);
         for (int k=0; k<6; k++) {
            // Slots past the 12 labels are filled in order: u = 12 to 16 get blank labels and u =
            // 17 (12 + 5) gets the free text field, so the field sits at the bottom of the third
            // column.
            if (u > texts2.length - 1) {
               if (u == texts2.length + 5) {
                  tsizes[u] = other;
               }
               else {
                  tsizes[u] = new JLabel(" ");
               }
            }
            else {
               tsizes[u] = new JRadioButton(texts2[u]);               
               tg.add((JRadioButton)tsizes[u]);
            }
            p.add(tsizes[u]);
            u++;
         }
      }
      LayoutTools.makeSameSize(tsizes, (short) 4);
      
      canalPanel.add(taperPanel);
      canalPanel.add(Box.createVerticalStrut(8));
      
      parent.add(canalPanel);         
   }
   
   
   /**
    * Lists the materials of the item's material group, preselects the previous material when it is
    * in the list, and adds a datasheet button and a lot/batch field. The list index maps directly
    * to the materials list, because names was filled in the same order.
    */
   private void createMaterialEntry(JPanel parent, MenuViewItem mvi) {

      // Obtain all of the materials in the materials library
      // that match the materiel group for this menu item.
      final LinkedList materials = MaterialsMgr.getMaterialsInGroup(mvi.getMenuItem().getMaterialGroupType());
      String [] names = new String[materials.size()];
      // pre stays -1 when the previous material is not in this group, and the list then starts
      // with nothing selected.
      int pre = -1;
      for (int i=0; i<names.length; i++) {
         AMaterial m = (AMaterial)materials.get(i);
         if (m.equals(m_PreviousMaterial)) {
            pre = i;
         }
         names[i] = m.getName();
      }
      
      JPanel matPanel = AuxStuff.createVerticalBox();

      final JList list = new JList(names);
      list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);      
      
      m_MaterialLotInfoText = new JTextField();
      m_MaterialLotInfoText.setAlignmentX(LEFT_ALIGNMENT);
      m_MaterialLotInfoText.setAlignmentY(TOP_ALIGNMENT);
      KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
      ActionListener a = new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            onOK();
         }
      };
      m_MaterialLotInfoText.registerKeyboardAction(a, k, JComponent.WHEN_FOCUSED);
      
      JScrollPane scroll_panel = new JScrollPane(list);
      scroll_panel.setAlignmentX(LEFT_ALIGNMENT);  
      scroll_panel.setAlignmentY(TOP_ALIGNMENT);
      matPanel.add(createTitle("Select Material"));
      matPanel.add(scroll_panel);
      matPanel.add(Box.createVerticalStrut(4));
      final JButton datasheetbutton;
      matPanel.add(datasheetbutton = new JButton("Material Datasheet"));
     
      disableDatasheetButton(datasheetbutton);
      
      matPanel.add(Box.createVerticalStrut(8));

      // A selection sets m_Material and enables the datasheet button only when that material has a
      // non-empty datasheet link; clearing the selection nulls m_Material and disables the button.
      list.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent ev) {
            int i = list.getSelectedIndex();
            if (i >= 0) {
               m_Material = (AMaterial)materials.get(i);
               boolean datasheeturl = m_Material.getDataSheetUrl() != null && m_Material.getDataSheetUrl().length() > 0;
               datasheetbutton.setEnabled(datasheeturl);
               datasheetbutton.setToolTipText("<html>Opens the Material Datasheet" +
                     (datasheeturl ? "" :
                        "<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>" +
                        "into the system.") + "</html>");
            }
            else {
               m_Material = null;
               disableDatasheetButton(datasheetbutton);
            }
            // Focus moves to the lot field after each change, so the user can type the lot and
            // press Enter to confirm.
            m_MaterialLotInfoText.requestFocus();         
         }
      });
      
      datasheetbutton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            // Only reachable while a material with a link is selected; any failure to open the
            // link is printed and ignored.
            try { BrowserLauncher.displayURL(m_Material.getDataSheetUrl()); }
            catch (Exception ex) { ex.printStackTrace(); }
         }
      });
      
      // The listener is already attached, so this selection also sets the datasheet button;
      // m_Material is then set directly as well.
      if (pre >= 0) {
         list.setSelectedIndex(pre);
         m_Material = (AMaterial)materials.get(pre);
      }            
      matPanel.add(createTitle("Enter Material Lot/Batch Info"));
      matPanel.add(m_MaterialLotInfoText);
      matPanel.setPreferredSize(new Dimension(180, 200));
      parent.add(matPanel);  
   }
   
   
   /**
    * Disables the button and explains in its tooltip that no material is selected; used at
    * creation and when the selection is cleared.
    */
   private void disableDatasheetButton(JButton b) {
      b.setEnabled(false);
      b.setToolTipText("<html>Opens the Material Datasheet<br>Disabled because <b>No Material has " +
            "been Selected</b> above. </html>");
   }
   
   /**
    * Adds a titled number field with a 3-column keypad and returns the field; static so that other
    * dialogs can reuse it. The title is the prompt when it is longer than one character, otherwise
    * "Enter" plus a type name and a unit, for example LENGTH gives "Enter Length(mm)" and INTEGER
    * gives "Enter Value". MAF has no type name here and gets "Enter ".
    */
   protected static JTextField createNumericEntry(JPanel parent, final NumericInputType type, final JButton buttonok, String prompt) {
      String typename = "";
      String unitname = null;
      if (type == NumericInputType.AREA) {
         typename = "Area";
         unitname = "mm2";
      }
      if (type == NumericInputType.DECIMAL) {
         typename = "Decimal Value";
         unitname = "";
      }
      if (type == NumericInputType.INTEGER) {
         typename = "Value";
         unitname = "";
      }
      if (type == NumericInputType.LENGTH) {
         typename = "Length";
         unitname = "mm";
      }
      if (type == NumericInputType.PIECES) {
         typename = "Number Of Pieces";
         unitname = "pcs";
      }
      if (type == NumericInputType.VOLUME) {
         typename = "Volume";
         unitname = "ml";
      }
      if (type == NumericInputType.WEIGHT) {
         typename = "Weight";
         unitname = "g";
      }
      if (type == NumericInputType.WIDTH) {
         typename = "Width";
         unitname = "mm";
      }
      if (type == NumericInputType.HEIGHT) {
         typename = "Height";
         unitname = "mm";
      }
      if (type == NumericInputType.MAF) {
      }
      
      // Only PIECES is checked: empty text is accepted but disables OK, and text that is not an
      // integer of at least 1 is refused. Any other accepted text enables OK. Example: typing "0"
      // into an empty PIECES field is refused with a beep, while "3" is kept and enables OK.
      ValidatorDocument doc = new ValidatorDocument() {
         public boolean validate(String text) {
            // no checks for decimals
            
            // special handling for positive only fields
            if (type == NumericInputType.PIECES) {
               int number = 0;
               if (text.length() == 0) { // allow clearing, but disable OK
                  if (buttonok != null) {
                     buttonok.setEnabled(false);
                  }
                  return true;
               }
               try {
                  number = Integer.parseInt(text);
                  if (number < 1) 
                     return false;
               }
               catch (NumberFormatException nfe) {
                  return false;
               }
            }
            if (buttonok != null) {
               buttonok.setEnabled(true);
            }
            return true;
         }
         
         // Checks the text as it would be after the insert. Example: "12" with "5" inserted at
         // offset 1 is checked as "152".
         public void insertString(int offset, String str, AttributeSet attr) 
                 throws BadLocationException {
          
             String oldString = getText(0,getLength());
             String prefix = oldString.substring(0, offset);
             String postfix = oldString.substring(offset, oldString.length());
          
             String newString = prefix + str + postfix;
          
             if (validate(newString)) {
                 super.insertString(offset, str, attr);
             } else {
                 // Possibly signal an error, otherwise ignore
                 Toolkit.getDefaultToolkit().beep();
             }
         }
          
         // Checks the text as it would be after the removal. Example: removing one character at
         // offset 1 from "152" is checked as "12".
         public void remove(int offset, int length) 
                 throws BadLocationException {
             String oldString = getText(0,getLength());
             String prefix = oldString.substring(0, offset);
             String postfix = oldString.substring(offset + length, oldString.length());
          
             String newString = prefix + postfix;
          
             if (validate(newString)) {
                 super.remove(offset, length);
             } else {
                 // Possibly signal an error, otherwise ignore
                 Toolkit.getDefaultToolkit().beep();
             }
         }         
      };
      
      final JTextField m_NumberText = new JTextField(doc, "", 4);
      KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
      // Enter sends a new event, with the OK button as source, to every listener of that button;
      // onOK still checks whether OK is enabled.
      m_NumberText.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            if (buttonok != null) {
               // forward the Enter key to the listeners of the OK button
               for (ActionListener al:buttonok.getActionListeners()) {                  
                  al.actionPerformed(new ActionEvent(buttonok, ev.getID(), ev.getActionCommand()));
               }
            }
         }
      }, k, JComponent.WHEN_FOCUSED);
      m_NumberText.requestFocus();
      m_NumberText.setAlignmentX(LEFT_ALIGNMENT);
      m_NumberText.setAlignmentY(TOP_ALIGNMENT);
      m_NumberText.setMaximumSize(new Dimension(1000,20));
      
      JPanel num_panel = new JPanel(new GridLayout(0, 3));
      num_panel.setAlignmentX(LEFT_ALIGNMENT);
      num_panel.setAlignmentY(TOP_ALIGNMENT);
      // Twelve keys in three columns give the rows 789, 456, 123 and ".0C"; C clears the field and
      // every other key appends its character.
      String nums = "789456123.0C";
      JButton button;
      for (int i=0; i<12; i++) {
         button = new JButton(nums.substring(i, i+1));
         button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               String text = ((JButton)ev.getSource()).getText();
               // setText goes through the document's remove and insertString, so keypad input is
               // validated the same way as typed input.
               String newtext = text.equals("C")? "": m_NumberText.getText() + text;
               m_NumberText.setText(newtext);
            }
         });
         button.setPreferredSize(new Dimension(60,26));
         num_panel.add(button);
      }
      
      JPanel panel = AuxStuff.createVerticalBox();
      if (prompt != null && prompt.length() > 1) {
         panel.add(createTitle(prompt));               
      }
      else {
         panel.add(createTitle("Enter " + typename + (unitname != null && unitname.length() >= 1? "(" + unitname + ")": "")));
      }
      panel.add(m_NumberText);
      panel.add(num_panel);
      JPanel hor = AuxStuff.createHorizontalBox();
      hor.add(panel);
      parent.add(hor);
      return m_NumberText;
   }
   
   
   /**
    * Reads the free text area, which exists only after createTextEntry has run.
    */
   private String getText() {
      return m_TextText.getText();
   }

   
   /**
    * Encodes the MAF panel as "location;root;reference;WL;MAF". Example: D and 2 selected,
    * reference "cusp", WL 21.5, MAF 30 gives "1;1;cusp;21.5;30"; nothing selected and all fields
    * empty gives "-1;-1;;;".
    */
   private String getMAFInput() {
      String ret = "";
      
      if (bm.isSelected()) {
         ret += "0";
      }
      else if (bd.isSelected()) {
         ret += "1";         
      }
      else if (bb.isSelected()) {
         ret += "2";         
      }
      else if (bl.isSelected()){
         ret += "3";         
      }
      else{
         ret += "-1";         
      }
      ret += ";";
      if (b1.isSelected()) {
         ret += "0";
      }
      else if (b2.isSelected()) {
         ret += "1";         
      }
      else if (b3.isSelected()) {
         ret += "2";         
      }
      else{
         ret += "-1";         
      }

      ret += ";"; // encode the reference point as String..
      ret += rtf.getText();
      ret += ";"; // encode the WL/Maf as floating point
      ret += m_MAFWL.getText();
      ret += ";"; // encode the WL/Maf as floating point
      ret += m_MAFMAF.getText();
      return ret;
   }
   
   /**
    * Encodes the canal panel as "location;root;hand;size;taper;other", where the size and taper
    * parts add their own ";". Example: M, no root, Rotary, size 25, taper 04, empty other gives
    * "0;-1;1;25;04;".
    */
   private String getCanalInput() {
      String ret = "";
      
      if (bm.isSelected()) {
         ret += "0";
      }
      else if (bd.isSelected()) {
         ret += "1";         
      }
      else if (bb.isSelected()) {
         ret += "2";         
      }
      else if (bl.isSelected()){
         ret += "3";         
      }
      else{
         ret += "-1";         
      }
      ret += ";";
      if (b1.isSelected()) {
         ret += "0";
      }
      else if (b2.isSelected()) {
         ret += "1";         
      }
      else if (b3.isSelected()) {
         ret += "2";         
      }
      else{
         ret += "-1";         
      }

      ret += ";";
      if (c1.isSelected()) {
         ret += "0";
      }
      else if (c2.isSelected()) {
         ret += "1";         
      }
      else{
         ret += "-1";         
      }

      ret += ";";
      boolean has = false;
      for (JRadioButton b:sizes) {
         if (b.isSelected()) {
            ret += b.getText() + ";";
            has = true;
            break;
         }
      }
      if (!has) {
         ret += "-1;";
      }

      has = false;
      for (JComponent b:tsizes) {
         if (b instanceof JRadioButton) {
            JRadioButton r = (JRadioButton)b;
            if (r.isSelected()) {
               ret += r.getText() + ";";
               has = true;
               break;
            }
         }
      }
      if (!has) {
         ret += "-1;";
      }
      
      ret += other.getText();
      return ret;
   }
   
   
   /**
    * Returns 0 when there is no plain number field or its text does not parse, for example "" or
    * "1.2.3"; "2.5" gives 2.5.
    */
   private double getNumber() {
      if (m_NumberText == null)
         return 0;

      try {
         return Double.parseDouble(m_NumberText.getText());
      }
      catch (NumberFormatException nfe) {
         return 0;
      }
   }

   

   
   /**
    * Walks up to the top-level ancestor of comp; that ancestor must be a Frame, or the cast fails.
    */
   private final static Frame getFrame(JComponent comp) {
      Component c = comp;
      while (c.getParent() != null) {
         c = c.getParent();
      }
      return (Frame)c;
   }
   
   
   /**
    * Builds a modal dialog with no dental record, so no attribute panel is created.
    */
   private InputDialog(Frame frame, String title) { 
      super(frame, title, true, true); 
      m_Modal = true;
   }
   
   /**
    * Modal dialog owned by the record's main frame.
    */
   private InputDialog(DentalRecord dr, String title) { 
      super(dr.getMainFrame(), title, true, true); 
      m_DR = dr;
      m_Modal = true;
   }
   
   /**
    * Dialog with the given modality; getNonModalInput passes false.
    */
   private InputDialog(DentalRecord dr, String title, boolean modal) { 
      super(dr.getMainFrame(), title, modal, true); 
      m_Modal = modal;
      m_DR = dr;
   }
   
   /**
    * Counts all components inside cont at any depth. Example: two children, one of which holds
    * three components, gives 5.
    */
   private int checkVisibility(Container cont) {
      int ret = 0;
      int n = cont.getComponentCount();
      ret += n;
      for (int i=0; i<n; i++) {
         Component comp = cont.getComponent(i);
         if (comp instanceof Container) {
           ret += checkVisibility((Container)(comp));
         }
      }
      return ret;
   }
   

   /**
    * The user returned by the consultation approval dialog, or null when there was no approval.
    */
   public static CUser user;
   
   /**
    * Set only by getNonModalInput; onOK and onCancel use it to update the item and restore the
    * menu focus.
    */
   private MenuViewItem m_MenuViewItem;
   
   /**
    * Copies the entered number into the item: MAF and canal inputs as their encoded values, any
    * other type as the plain number.
    */
   private void takeNumericInput(MenuViewItem mvi, NumericInputType nit) {
      if (nit == NumericInputType.MAF) {
         mvi.setMAFInput(nit, getMAFInput());
      }
      else if (nit == NumericInputType.CANAL) {
         mvi.setMAFInput(nit, getCanalInput());
      }
      else {
         // FILE items also land here; they have no number field, so the number stored is 0, and
         // the file itself was stored on the item by the file panel.
         mvi.setNumericInput(nit, getNumber());
      }
   }

   /**
    * Builds the dialog for mvi, shows it when the item takes input, and for a confirmed dialog
    * copies the number, text, attributes and material into mvi. Panels are added in this order:
    * attributes, material, type-specific entry, free text. Returns the confirmation result; any
    * exception is printed and gives false.
    */
   private boolean getInput(MenuViewItem mvi, final int r, int ry, boolean isModal, boolean above) {
      try {
         m_Result = false;
         m_Consult = false;
         final JPanel panel = PanelFactory.createEmptyPanel(1);
         add(panel);
      
         DentalMenuItem mi = mvi.getMenuItem();
         NumericInputType nit = mvi.getInputType();
         createAttributeInputPanel(panel, mvi);
         
         if (mi.hasMaterial()) {
            createMaterialEntry(panel, mvi);
         }
         
         // create the type specific input fields; MAF, canals and file
         // selection get their own panels.
         if (nit != NumericInputType.NONE) {
            if (nit == NumericInputType.MAF) {
               createMAFEntry(panel, mvi);
            }
            else if (nit == NumericInputType.CANAL) {
               createCanalEntry(panel, mvi);
            }
            else if (nit == NumericInputType.FILE) {
               createFileEntry(panel, mvi, m_ButtonOK);
            }
            else {
               m_NumberText = createNumericEntry(panel, mvi.getInputType(), m_ButtonOK, mi.getInputPrompt());
            }
         }
            
         if (mi.canHaveText()) {
            // True for the free text and consultation items, which get a multi-line text area in
            // which Enter does not confirm.
            boolean mech = (mi.getID() == MenuRoot.FREE_TEXT_NOTE_MENU_ID ||
                  mi.getID() == MenuRoot.CONSULTATION_MENU_ID);
            
            // The "no longer applies" item always asks for the overstrike reason, which must be
            // filled in for the result to stay true.
            if (mi.getID() == MenuRoot.NO_LONGER_APPLIES_MENU_ID) {
               mi.setInputPrompt(ResDR.L_GET_OVERSTRIKE_REASON);
            }
            createTextEntry(panel, this, mi.getInputPrompt(), mech);
         }
         
         // use slightly different buttons when this dialog is for free text entry only
         if (mi.canHaveText() && nit == NumericInputType.NONE &&
               !mi.hasMaterial() && !mi.requiresAttributeInput(mvi.getClinicalContent()) &&
               ((mi.getID() == MenuRoot.FREE_TEXT_NOTE_MENU_ID) ||
                (mi.getID() == MenuRoot.CONSULTATION_MENU_ID))) {
            
            // Only text-only free text and consultation dialogs keep the window decoration.
            addOkCancelPanel();
            if (mi.getID() == MenuRoot.CONSULTATION_MENU_ID) {
               m_Consult = true;
               JButton preliminary = new JButton("Save Unapproved");
               preliminary.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent ev) {
                     m_Consult = false;
                     onOK();
                  }
               });

               // Both are inserted at index 3, so the button ends up ahead of the strut.
               m_ButtonPanel.add(Box.createHorizontalStrut(2), 3);
               m_ButtonPanel.add(preliminary, 3);

               m_ButtonOK.setText("Save Consult");
               LayoutTools.makeSameSize(new JComponent [] {preliminary, m_ButtonOK, m_ButtonCancel},
                     (short) 4);
            }
         }
         else { // use more prominent looking buttons for dialogs intended to capture
                // optional additional information when a menu item is selected
            setUndecorated(true);
            // A 1-pixel black line around a 4-pixel band in the component background colour frames
            // the undecorated window.
            CompoundBorder b = BorderFactory.createCompoundBorder(
                  BorderFactory.createLineBorder(Color.BLACK, 1),
                  BorderFactory.createLineBorder(LAFConstants.COMPONENT_BACKGROUND, 4));
            getRootPane().setBorder(b);
            addOkCancelPanel();
         }
         
         // set the default button
         createOkCancelRemove(panel, this);
         panel.add(Box.createVerticalGlue());

         // The lot field exists only when a material panel was built, and it then gets the lot
         // text confirmed last.
         if (m_PreviousLotInfoText != null && m_MaterialLotInfoText != null) {
            m_MaterialLotInfoText.setText(m_PreviousLotInfoText);
         }
         
         pack();
         centerOnComponent(m_Parent, this);
         
         //put it at the right level...
         if (r > 0) {
            // Moves the dialog vertically next to the row ry of the parent. Example: parent at
            // screen y 100, ry 300, dialog height 250: above gives y = 300 - 250 + 100 = 150,
            // below gives 300 + 20 + 100 = 420.
            Point loc = getLocation();
            if (above) {
               loc.y = ry - getHeight() + m_Parent.getLocationOnScreen().y;
            }
            else {
               loc.y = ry + 20 + m_Parent.getLocationOnScreen().y;
            }
            setLocation(loc);
         }
         
         // An item that needs no input is never shown and counts as confirmed.
         if (InputDialog.takesInput(mvi)) {
            if (!isModal) {
               m_NonModalOpen = true;
            }
            // A modal dialog blocks here until onOK or onCancel hides it; a non-modal one returns
            // at once with m_Result still false, so onOK does the copying.
            setVisible(true);
         }
         else {
            m_Result = true;
         }
    
         if (m_Result) {
            // The user confirmed the dialog, so take the input.
            if (nit != NumericInputType.NONE) {
               takeNumericInput(mvi, nit);
            }
               
            if (mi.canHaveText()) {
               mvi.setInputText(getText());
            }
               
            // Accept the attribute values from the AttributeInputPanel
            LinkedList attrs;
            // Without a dental record there is no attribute panel, and an empty list is stored
            // instead.
            if (m_AttributeInputPanel != null) {
               attrs = m_AttributeInputPanel.getInputedAttributeValues();
            }
            else {
               attrs = new LinkedList();
            }
            mvi.setAttributes(attrs);
               
            // If this menu item has a material, then use the standard material
            // selection facilities.
            m_PreviousMaterial = null;
            m_PreviousLotInfoText = null;
            if (mi.hasMaterial()) {
               mvi.setMaterial(m_Material, m_MaterialLotInfoText.getText());
               // Remember what was selected by the dentist in case they would like to
               // apply to other teeth or surfaces.
               m_PreviousMaterial = m_Material;
               m_PreviousLotInfoText = m_MaterialLotInfoText.getText();
            }
            
         }
      
         // the removal of a restoration/note requires a reason
         if (mi.getID() == MenuRoot.NO_LONGER_APPLIES_MENU_ID &&
               (getText() == null || getText().length() < 1)) {
            m_Result = false;
         }
         return m_Result;
      }
      catch (Exception e) {
         System.out.println("InputDialog:getInput:" + e);
         for (StackTraceElement ste:e.getStackTrace()) {
            System.out.println(ste);            
         }
      }
      return false;
   }

   
   
   /**
    * True when the item needs attribute input, a typed input, text or a material; false only when
    * none of these applies.
    */
   private static boolean takesInput(MenuViewItem vi) {
      DentalMenuItem mi = vi.getMenuItem();
      if (mi.requiresAttributeInput(vi.getClinicalContent())) {
         return true;
      }
      if (mi.getInputType() != NumericInputType.NONE) {
         return true;
      }
      if (mi.canHaveText()) {
         return true;
      }
      if (mi.hasMaterial()) {
         return true;
      }
      return false;
   }
   
   
   /**
    * Places w centred horizontally over c and one third of the free height down, clamped to 0.
    * Example: c 800x600 and w 400x300 give offsets 200 and 100 from c's screen position. If c's
    * screen position can't be read, the offsets alone are used.
    */
   public static void centerOnComponent(Component c, Window w) {
      Dimension d = w.getSize();
      int x = (c.getWidth() - d.width) / 2;
      int y = (c.getHeight() - d.height) / 3;
      try{
         x += c.getLocationOnScreen().x;
         y += c.getLocationOnScreen().y;
      }
      catch (Exception e) {}
      if (x < 0) {
         x = 0;
      }
      if (y < 0) {
         y = 0;
      }
      w.setBounds(x, y, d.width, d.height);
      w.setLocation(x, y);
   }
   

   /**
    * Last path picked in the file chooser, shared by all dialogs.
    */
   static String last = null;
   /**
    * True while a non-modal dialog is open; onOK, onCancel and closeNonModal clear it.
    */
   static boolean m_NonModalOpen = false;
   static InputDialog m_NonModalDialog;

   /**
    * Opens a modal dialog for mvi and returns whether it was confirmed. With mvi set, the title is
    * its description with "[n]" and the width, height, length, size, decimal and integer tags
    * replaced by "..." and other tags stripped.
    */
   public static boolean getInput(DentalRecord dr, JComponent parent, MenuViewItem mvi, int r, int yy, boolean above) {
      
         PlainSelection ps = dr==null? new PlainSelection() : dr.getModel().getSelection().getPlainSelection();
         // This selection text is used only when mvi is null, since a description replaces it.
         String title = ps != null ? (ps.asString() + " "): "";
         if (mvi != null) {
            title = mvi.getDescription(dr);
            title = ADentalNote.plugin (title, "[n]", "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.WIDTH), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.HEIGHT), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.LENGTH), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.SIZE), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.DECIMAL), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.INTEGER), "...");
            title = StrTools.stripTags(title);
         }
         InputDialog dialog = new InputDialog(dr, title);
         dialog.setParent(parent);
         return dialog.getInput(mvi, r, yy, true, above);
   }
   
   
   /**
    * Same as the record variant, but the selection is always empty and the description is built
    * without a record, so the dialog has no attribute panel.
    */
   public static boolean getInput(Frame frame, JComponent parent, MenuViewItem mvi, int r, int yy, boolean above) {
      
         PlainSelection ps = new PlainSelection();
         String title = ps != null ? (ps.asString() + " "): "";
         if (mvi != null) {
            title = mvi.getDescription(null);
            title = ADentalNote.plugin (title, "[n]", "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.WIDTH), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.HEIGHT), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.LENGTH), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.SIZE), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.DECIMAL), "...");
            title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.INTEGER), "...");
            title = StrTools.stripTags(title);
         }
         InputDialog dialog = new InputDialog(frame, title);
         dialog.setParent(parent);
         return dialog.getInput(mvi, r, yy, true, above);
   }

   public static boolean isNonModalOpen() {
      return m_NonModalOpen;
   }
   
   /**
    * Hides and disposes the tracked non-modal dialog and forgets it; it does nothing when no
    * non-modal dialog is marked open.
    */
   public static void closeNonModal () {
      if (m_NonModalOpen) {
         m_NonModalOpen = false;
         if (m_NonModalDialog != null) {
            m_NonModalDialog.setVisible(false);
            m_NonModalDialog.dispose();
         }
         m_NonModalDialog = null;
      }
   }
   
   /**
    * Opens a non-modal dialog and records it as the one that closeNonModal handles. m_MenuViewItem
    * is set here because onOK needs it. The value returned is false whenever the dialog is shown,
    * since the input is taken later in onOK.
    */
   public static boolean getNonModalInput(DentalRecord dr, JComponent parent, MenuViewItem mvi, int r, int yy, boolean above) {

      PlainSelection ps = dr.getModel().getSelection().getPlainSelection();
     
      String title = ps != null ? (ps.asString() + " "): "";
      if (mvi != null) {
         title = mvi.getDescription(dr);
         title = ADentalNote.plugin (title, "[n]", "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.WIDTH), "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.HEIGHT), "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.LENGTH), "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.SIZE), "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.DECIMAL), "...");
         title = ADentalNote.plugin (title, AttributeType.getTag(AttributeType.INTEGER), "...");
         title = StrTools.stripTags(title);
      }
      InputDialog dialog = new InputDialog(dr, title, false);

      m_NonModalDialog = dialog;
      dialog.m_MenuViewItem = mvi;
      dialog.setParent(parent);
      return dialog.getInput(mvi, r, yy, false, above);
   }
}
