/*
 * Builds a two-column chooser panel. Items move from the left list to the right list with an Add
 * button or a double-click, and move back with a Remove button or a double-click on the right.
 * Items are Strings or JLabels and are matched only by their text. Any item whose text starts with
 * "<html" is a fixed header: it cannot be moved and is painted blue. addItem and removeItem
 * rebuild the public arrays m_DataL and m_DataR and push them into the lists, using the
 * constructor's snapshot of the starting left order to put a moved item near its old neighbours.
 * Selection listeners on both lists enable the buttons and fill an optional help area from a map
 * keyed by item text.
 */
package vallanix.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

//********************************************************
public class ListBuilder extends JPanel
{

  /**
   * Current contents of the right list. Every add or remove replaces this with a new array, so an
   * array reference taken earlier does not see later moves.
   */
  public Object[] m_DataR;
  public Object[] m_DataL;

  private JButton m_AddButton;
  private JButton m_RemoveButton;

  /**
   * Help texts keyed by item text. When this is null, the help area and the 12-pixel strut beside
   * the buttons are left out of the layout.
   */
  private HashMap<String, String> m_Help;

  private JList m_DataListL;
  private JList m_DataListR;
  
//*****************************************************
  public ListBuilder(Object[] dataL, Object[] dataR,
          HashMap<String, String> help, String titleL, String titleR)
  {
    // Uses a height of 400 pixels for both list columns.
    this(dataL, dataR, help, titleL, titleR, 400);
  }

  //*****************************************************
  public ListBuilder(Object[] dataL, Object[] dataR,
          HashMap<String, String> help, String titleL, String titleR, int heightPanel)
  {

    // The caller's arrays are kept as the starting contents; later moves swap in new arrays rather
    // than writing into these.
    m_DataR = dataR;
    m_DataL = dataL;

    m_Help = help;

    m_DataListL = new JList(m_DataL);
    m_DataListR = new JList(m_DataR);

    // Snapshot of the starting order. findOldPosR and findOldPosL read only m_OrigL, and that
    // order decides where a moved item is reinserted.
    m_OrigR = new LinkedList<>();
    for (Object m_DataR1 : m_DataR) {
      m_OrigR.add(m_DataR1);
    }
    m_OrigL = new LinkedList<>();
    for (Object m_DataL1 : m_DataL) {
      m_OrigL.add(m_DataL1);
    }
    
    MouseAdapter mouseModel = new MouseAdapter()
    {
//************************************************
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Only double-clicks act. locationToIndex returns the nearest row even for a point below
        // the last row, so the cell-bounds check ignores clicks in empty space.
        if (e.getClickCount() == 2) {
          int index = m_DataListL.locationToIndex(e.getPoint());
          if (index >= 0 && m_DataListL.getCellBounds(index, index).contains(e.getPoint())) {
            Object o = m_DataListL.getModel().getElementAt(index);
            // Header rows are not moved. After a move, the same item is looked up by text and
            // selected in the right list.
            if (!getString(o).toLowerCase().startsWith("<html")) {
              addItem(o);
              int p = getRPos(o);
              m_DataListR.setSelectedIndex(p);
            }
          }
        }
      }

    };
    m_DataListL.addMouseListener(mouseModel);

    MouseAdapter mouseModelR = new MouseAdapter()
    {
//************************************************
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Mirrors the left-list handler: a double-click on a non-header row moves it back to the
        // left and selects it there.
        if (e.getClickCount() == 2) {
          int index = m_DataListR.locationToIndex(e.getPoint());
          if (index >= 0 && m_DataListR.getCellBounds(index, index).contains(e.getPoint())) {
            Object o = m_DataListR.getModel().getElementAt(index);
            if (!getString(o).toLowerCase().startsWith("<html")) {
              removeItem(o);
              int p = getLPos(o);
              m_DataListL.setSelectedIndex(p);
            }
          }
        }
      }

    };

    m_DataListR.addMouseListener(mouseModelR);

    JScrollPane scrollL = new JScrollPane(m_DataListL);
    scrollL.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    JPanel masterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel sP = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Column width is the widest item text in both lists, measured as a JLabel's preferred width,
    // plus 32, with a floor of 320. A widest text of 250 gives 282, which is raised to 320; a
    // widest text of 400 gives 432.
    int sPW = 0;
    for (Object m_DataL1 : m_DataL) {
      if (m_DataL1 instanceof JLabel) {
        int l = ((JLabel) m_DataL1).getPreferredSize().width;
        if (l > sPW) {
          sPW = l;
        }
      } else {
        String s = getString(m_DataL1);
        JLabel x = new JLabel(s);
        int l = x.getPreferredSize().width;
        if (l > sPW) {
          sPW = l;
        }
      }
    }
    for (Object m_DataR1 : m_DataR) {
      if (m_DataR1 instanceof JLabel) {
        int l = ((JLabel) m_DataR1).getPreferredSize().width;
        if (l > sPW) {
          sPW = l;
        }
      } else {
        String s = getString(m_DataR1);
        JLabel x = new JLabel(s);
        int l = x.getPreferredSize().width;
        if (l > sPW) {
          sPW = l;
        }
      }
    }
    sPW = sPW + 32;
    if (sPW < 320) {
      sPW = 320;
    }
    // Minimum, preferred and maximum sizes are set equal so the X-axis BoxLayout keeps this column
    // at exactly sPW by heightPanel.
    sP.setMinimumSize(new Dimension(sPW, heightPanel));
    sP.setPreferredSize(new Dimension(sPW, heightPanel));
    sP.setMaximumSize(new Dimension(sPW, heightPanel));

    JPanel sM = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel sL = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Gets the same fixed size as the left column, so both lists are equally wide whichever side
    // holds the longest text.
    sL.setMinimumSize(new Dimension(sPW, heightPanel));
    sL.setPreferredSize(new Dimension(sPW, heightPanel));
    sL.setMaximumSize(new Dimension(sPW, heightPanel));
    
    // Column order is left list, button column, right list, with 4-pixel gaps between them.
    masterPanel.add(sP);
    masterPanel.add(Box.createHorizontalStrut(4));
    masterPanel.add(sM);
    masterPanel.add(Box.createHorizontalStrut(4));
    masterPanel.add(sL);

    JLabel titleLabel = new JLabel(titleL);
    titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    sP.add(titleLabel);

    sP.add(scrollL);

    m_AddButton = new JButton(ResResource.L_BTN_ADD + " >");
    m_RemoveButton = new JButton("< " + ResResource.L_BTN_REMOVE);

    // Both buttons stay disabled until the selection listeners see a movable row selected.
    m_AddButton.setEnabled(false);
    m_RemoveButton.setEnabled(false);

    // Always created, but only added to the panel when a help map was given.
    m_HelpText = new JTextArea(12, 10);
    m_HelpText.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_HelpText.setEditable(false);
    m_HelpText.setWrapStyleWord(true);
    m_HelpText.setLineWrap(true);
    m_HelpText.setBackground(LAFConstants.DIALOG_TOP);
    m_HelpText.setBorder(BorderFactory.createTitledBorder("Help"));

    m_AddButton.addActionListener(new ActionListener()
    {
//********************************************
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Header rows never get here by a button click, because the left selection listener keeps
        // Add disabled on them.
        if (m_DataListL.getSelectedIndex() >= 0) {
          Object o = m_DataListL.getSelectedValue();

          addItem(o);
          int p = getRPos(o);
          m_DataListR.setSelectedIndex(p);
        }
      }

    });

    m_RemoveButton.addActionListener(new ActionListener()
    {
//********************************************
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Moves the selected right item back to the left and reselects it there by text.
        if (m_DataListR.getSelectedIndex() >= 0) {
          Object o = m_DataListR.getSelectedValue();

          removeItem(o);
          int p = getLPos(o);
          m_DataListL.setSelectedIndex(p);
        }
      }

    });

    // Glue above and below centres the button block vertically; the blank label adds one line of
    // offset above it.
    sM.add(Box.createVerticalGlue());
    sM.add(new JLabel(" "));
    JPanel sM1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel sM2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    sM2.add(m_AddButton);
    sM2.add(Box.createVerticalStrut(4));
    sM2.add(m_RemoveButton);

    
    sM1.add(Box.createHorizontalGlue());
    // With help present, a 12-pixel strut inside the horizontal glue pushes the button stack
    // slightly right.
    if (m_Help != null) {
      sM1.add(Box.createHorizontalStrut(12));
    }
    sM1.add(sM2);
    sM1.add(Box.createHorizontalGlue());
    
    sM.add(sM1);
    
    if (m_Help != null) {
      sM.add(Box.createVerticalStrut(4));
      sM.add(m_HelpText);
    }
    sM.add(Box.createVerticalGlue());

    LayoutTools.makeSameSize(new JComponent[]{m_AddButton, m_RemoveButton}, (short) 1);

    
    m_DataListR.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {

//*************************************************
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        // Remove is enabled only for a non-header selection. The help area shows the map entry for
        // the selected text. Unlike the left listener, clearing the selection here leaves the help
        // text as it was.
        if (m_DataListR.getSelectedIndex() >= 0) {
          String s = getString(m_DataListR.getSelectedValue());
          if (!s.toLowerCase().startsWith("<html")) {
            m_RemoveButton.setEnabled(true);
          } else {
            m_RemoveButton.setEnabled(false);
          }
          if (m_Help != null) {
            m_HelpText.setText(m_Help.get(s));
          }
        } else {
          m_RemoveButton.setEnabled(false);
        }
      }
    });

    m_DataListL.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
              //*************************************************
              @Override
              public void valueChanged(ListSelectionEvent e)
              {
                if (m_DataListL.getSelectedIndex() >= 0) {
                  String s = getString(m_DataListL.getSelectedValue());
                  if (!s.toLowerCase().startsWith("<html")) {
                    m_AddButton.setEnabled(true);
                  } else {
                    m_AddButton.setEnabled(false);
                  }
                  if (m_Help != null) {
                    m_HelpText.setText(m_Help.get(s));
                  }
                } else {
                  // With nothing selected on the left, the help text is cleared, even when the
                  // help area was never placed in the panel.
                  m_AddButton.setEnabled(false);
                  m_HelpText.setText("");
                }
              }
            });

    // One renderer instance is shared by both lists.
    DefaultListCellRenderer lR = new DefaultListCellRenderer()
    {
      @Override
      public Component getListCellRendererComponent(JList list, Object value,
              int index, boolean isSelected, boolean cellHasFocus)
      {
        String s = getString(value);

        // A movable JLabel item is returned as the cell component itself, so the label's own
        // settings are painted. Opacity is turned on only when selected so the selection colours
        // show.
        if (s != null && !s.toLowerCase().startsWith("<html") && value instanceof JLabel) {
          JLabel xLabel = (JLabel) value;
          if (isSelected) {
            xLabel.setBackground(list.getSelectionBackground());
            xLabel.setForeground(list.getSelectionForeground());
            xLabel.setOpaque(true);
          } else {
            xLabel.setOpaque(false);
          }

          return xLabel;
        }

        // Other items go through the default renderer as text only. Headers are always drawn as
        // selected and then given the TAB_BLUE background, so they look the same whatever the real
        // selection is.
        Component c = super.getListCellRendererComponent(list, s,
                index, (s != null && s.toLowerCase().startsWith("<html")) ? true : isSelected,
                cellHasFocus);
        if (c instanceof JLabel) {
          JLabel x = (JLabel) c;
          if (s != null && s.toLowerCase().startsWith("<html")) {
            x.setBackground(LAFConstants.TAB_BLUE);
          }
        }
        return c;
      }
    };

    m_DataListL.setCellRenderer(lR);
    m_DataListR.setCellRenderer(lR);

    JScrollPane scrollR = new JScrollPane(m_DataListR);
    scrollR.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel titleLabel1 = new JLabel(titleR);
    titleLabel1.setAlignmentX(Component.LEFT_ALIGNMENT);

    sL.add(titleLabel1);
    sL.add(scrollR);

    this.add(masterPanel);

  }
  
//*****************************************/
  private int getRPos(Object o)
  {
    // Returns the index of the first right item whose text matches o, or m_DataR.length when none
    // matches.
    int pos = 0;
    for (Object x : m_DataR) {
      if (getString(x).equals(getString(o))) {
        break;
      }
      pos++;
    }
    return pos;
  }

  //*****************************************/
  private int getLPos(Object o)
  {
    // Returns the index of the first left item whose text matches o, or m_DataL.length when none
    // matches.
    int pos = 0;
    for (Object x : m_DataL) {
      if (getString(x).equals(getString(o))) {
        break;
      }
      pos++;
    }
    return pos;
  }

  //*****************************************/
  public void addItem(Object o)
  {
    // The new left array is one element shorter and drops every element whose text matches o, so
    // the code relies on exactly one match.
    Object[] newDataL = new Object[m_DataL.length - 1];
    int ind = 0;
    for (Object x : m_DataL) {
      if (!getString(x).equals(getString(o))) {
        newDataL[ind] = x;
        ind++;
      }
    }
    m_DataL = newDataL;
    m_DataListL.setListData(m_DataL);

    // find pos in r, where to add
    // create new array with size r+1 and insert into
    int p = findOldPosR(o);

    // Inserts o at index p while copying. With m_DataR [A,B]: p 0 gives [o,A,B], p 1 gives
    // [A,o,B], and p 2 is handled after the loop, giving [A,B,o].
    Object[] newDataR = new Object[m_DataR.length + 1];
    ind = 0;
    if (m_DataR.length == 0) {
      newDataR[ind] = o;
    } else {
      boolean inserted = false;
      for (Object x : m_DataR) {
        if (ind == p) {
          newDataR[ind] = o;
          inserted = true;
          ind++;
        }
        newDataR[ind] = x;
        ind++;
      }
      // Appends o when p equals the old length, since the loop never reached that index.
      if (ind == p && !inserted) {
        newDataR[ind] = o;
      }
    }

    m_DataR = newDataR;
    m_DataListR.setListData(m_DataR);
  }

  /**
   * Text used for all matching, help lookup and header detection: a String as it is, a JLabel's
   * text, and an empty string for anything else, null included.
   */
  private String getString(Object o)
  {
    String s = "";
    if (o instanceof String) {
      s = (String) o;
    } else if (o instanceof JLabel) {
      s = ((JLabel) o).getText();
    }

    return s;
  }

  private LinkedList<Object> m_OrigR;

  private int findOldPosR(Object d)
  {
    // Finds d in the starting left order, then walks back through the items that came before it
    // there. It returns one past the right-list index of the nearest such item now on the right,
    // or 0 if none is. Example: starting order A,B,C and right list [A,X]; adding C skips B, finds
    // A at index 0, returns 1, and C lands between A and X.
    if (m_OrigL == null || m_OrigL.isEmpty()) {
      return 0;
    }

    int pos = 0;
    // find position of selected value
    for (Object x : m_OrigL) {
      if (getString(x).equals(getString(d))) {
        break;
      }
      pos++;
    }

    // An item that came first in the starting order always goes to the top.
    if (pos == 0) {
      return pos;
    }
    for (int i = pos; i > 0; i--) {
      Object o = m_OrigL.get(i - 1);
      String s = getString(o);
      // find in right
      int index = 0;
      for (Object p : m_DataR) {
        if (getString(p).equals(s)) {
          return index + 1;
        } else {
          index++;
        }
      }
    }

    return 0;
  }
  private JTextArea m_HelpText;
  
  /**
   * Starting order of the left items, the reference order both findOldPos methods use to restore
   * an item's place.
   */
  private LinkedList<Object> m_OrigL;

  private int findOldPosL(Object d)
  {
    // Mirrors findOldPosR, but looks up neighbours in the current left list. An item missing from
    // the starting left order gets pos equal to the snapshot size, so the scan starts at the last
    // snapshot item.
    if (m_OrigL == null || m_OrigL.isEmpty()) {
      return 0;
    }

    int pos = 0;
    // find position of selected value
    for (Object x : m_OrigL) {
      if (getString(x).equals(getString(d))) {
        break;
      }
      pos++;
    }

    if (pos == 0) {
      return pos;
    }
    for (int i = pos; i > 0; i--) {
      Object o = m_OrigL.get(i - 1);
      String s = getString(o);
      // find in left
      int index = 0;
      for (Object p : m_DataL) {
        if (getString(p).equals(s)) {
          return index + 1;
        } else {
          index++;
        }
      }
    }

    return 0;
  }

  //*****************************************/
  private void removeItem(Object o)
  {
    // The new right array is one shorter and drops every element whose text matches o, so exactly
    // one match is expected.
    Object[] newDataR = new Object[m_DataR.length - 1];
    int ind = 0;
    for (Object x : m_DataR) {
      if (!getString(x).equals(getString(o))) {
        newDataR[ind] = x;
        ind++;
      }
    }
    m_DataR = newDataR;
    m_DataListR.setListData(m_DataR);

    // Gets the reinsertion index from the starting left order, then inserts at p with the same
    // copy-and-append steps as addItem.
    int p = findOldPosL(o);

    Object[] newDataL = new Object[m_DataL.length + 1];
    ind = 0;
    if (m_DataL.length == 0) {
      newDataL[ind] = o;
    } else {
      boolean inserted = false;
      for (Object x : m_DataL) {
        if (ind == p) {
          newDataL[ind] = o;
          inserted = true;
          ind++;
        }
        newDataL[ind] = x;
        ind++;
      }
      if (ind == p && !inserted) {
        newDataL[ind] = o;
      }
    }

    m_DataL = newDataL;
    m_DataListL.setListData(m_DataL);
  }

}
