/*
 * A modal dialog for choosing an image layout, offering five preset buttons, a custom-row panel of
 * four combo boxes and a custom-column panel of nine combo boxes, each custom panel with a button
 * whose icon is a preview drawn into a BufferedImage. A preset click or a custom-button click
 * stores an ImageLayout in m_SelectedLayout and closes the dialog through onOK; callers then read
 * getSelectedLayout and getSelectedIndex. Each combo box change redraws its panel's preview
 * through paintCustomLayoutImage, which calls getCustomLayout and so also overwrites
 * m_SelectedLayout. create_GUI must run before the boxes are initialised and the previews painted,
 * since it builds both.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.ImageLayout;

public class LayoutChooserDlg extends RxDialog
{
  public LayoutChooserDlg(Frame owner, ImageLayout initialLayout)
  {
    super(owner, ResImg.T_CHOOSE_LAYOUT, true);

    // Builds the combo boxes and preview images that the initialisation and painting below rely
    // on.
    create_GUI();
    setResizable(false);
    setLocationRelativeTo(owner);

    // The initial layout fills the boxes of its own orientation, and the other orientation's boxes
    // are reset to their first entries.
    if (initialLayout != null)
    {
      // layout type 1 = rows, otherwise columns
      if (initialLayout.getLayoutType() == 1)
      {
        initCustomLayout(initialLayout.getLayout(), m_CustomRowLayouts);

        setDefaultCustomLayout(m_CustomColumnLayouts);
      }
      else
      {
        initCustomLayout(initialLayout.getLayout(), m_CustomColumnLayouts);

        setDefaultCustomLayout(m_CustomRowLayouts);
      }
    }
    else
    {
      setDefaultCustomLayout(m_CustomColumnLayouts);
      setDefaultCustomLayout(m_CustomRowLayouts);
    }

    // Row preview is painted first and column preview last, so after construction m_SelectedLayout
    // holds the layout read from the column boxes (type 2).
    paintCustomLayoutImage(m_CustomRowLayoutImage,
                           m_CustomRowLayouts,
                           1);
    paintCustomLayoutImage(m_CustomColumnLayoutImage,
                           m_CustomColumnLayouts,
                           2);
  }

  public ImageLayout getSelectedLayout()
  {
    return m_SelectedLayout;
  }

  public int getSelectedIndex()
  {
    return m_SelectedIndex;
  }

  public void hideCustomPanel(boolean ishide)
  {
    // pack() resizes the dialog so hiding the panels shrinks it and showing them grows it back.
    if (ishide)
    {
      m_CustomRowPanel.setVisible(false);
      m_CustomColumnPanel.setVisible(false);  
      pack();
      
    }
    else
    {
      m_CustomRowPanel.setVisible(true);
      m_CustomColumnPanel.setVisible(true);
      pack();      
    }
      
  }

  //**************************************************************************
  //***                        Create Image Layout                         ***
  //**************************************************************************

  private void create_GUI()
  {
    Container panel = getContentPane();

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    // Every preset is row type 1, where each entry is the cell count of one row; for example {2,
    // 1} is two cells on the first row and one on the second.
    int[][] layout = {{1}, {1, 1}, {2}, {2, 1}, {2, 2}};
    m_LayoutContainers = new LayoutContainer[]
    {
      new LayoutContainer(ResImg.loadIcon("i_layout_r_1.gif"),
                          new ImageLayout(layout[0], 1)),
      new LayoutContainer(ResImg.loadIcon("i_layout_r_1_1.gif"),
                          new ImageLayout(layout[1], 1)),
      new LayoutContainer(ResImg.loadIcon("i_layout_r_2.gif"),
                          new ImageLayout(layout[2], 1)),
      new LayoutContainer(ResImg.loadIcon("i_layout_r_2_1.gif"),
                          new ImageLayout(layout[3], 1)),
      new LayoutContainer(ResImg.loadIcon("i_layout_r_2_2.gif"),
                          new ImageLayout(layout[4], 1))};

    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    // The loop index becomes the button's action command, which the button handler parses back to
    // find its container.
    for (int i = 0; i < m_LayoutContainers.length; i++)
    {
      buttonPanel.add(createLayoutBtn(m_LayoutContainers[i], i));
    }

    panel.add(buttonPanel);

    m_CustomRowPanel = createCustomRowLayoutPanel();    
    panel.add(m_CustomRowPanel);

    m_CustomColumnPanel = createCustomColumnLayoutPanel();
    panel.add(m_CustomColumnPanel);

    pack();
  }

  protected void onOK()
  {
    // The result code is stored before dispose() so it can be read after the modal dialog returns.
    m_ReturnValue = IDOK;

    dispose();
  }

  protected void onCancel()
  {
    m_ReturnValue = IDCANCEL;

    dispose(); 
  }

  //**************************************************************************
  //***                         Create Panel Layout                        ***
  //**************************************************************************

  private JPanel createCustomRowLayoutPanel()
  {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Box 0 lists "1" to "10"; rangeButtonFrom is reset to 0 after the first pass, so later boxes
    // list "0" to "10", where "0" ends the layout.
    int rangeButtonFrom = 1;
    int rangeButtonTo = 11;

    for (int i = 0; i < m_CustomRowLayouts.length; i++)
    {
      m_CustomRowLayouts[i] = new JComboBox();
      m_CustomRowLayouts[i].setAlignmentX(Component.LEFT_ALIGNMENT);
      m_CustomRowLayouts[i].setAlignmentY(Component.TOP_ALIGNMENT);

      for (int j = rangeButtonFrom; j < rangeButtonTo; j++)
        m_CustomRowLayouts[i].addItem(Integer.toString(j));

      rangeButtonFrom = 0;
      Dimension dimension = m_CustomRowLayouts[i].getMinimumSize();
      // Capping the maximum size at the minimum width plus 4 stops BoxLayout from stretching the
      // boxes across the panel.
      dimension = new Dimension(dimension.width + 4, dimension.height);
      m_CustomRowLayouts[i].setMaximumSize(dimension);
    }

    panel.add(createCustomRowLayoutButton());

    panel.add(Box.createRigidArea(new Dimension(10, 0)));

    // One listener is shared by all four row boxes, so changing any of them redraws the whole row
    // preview.
    ActionListener aL = new CustomRowLayoutListener();
    JPanel comboBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    for (int i = 0; i < m_CustomRowLayouts.length; i++)
    {
       m_CustomRowLayouts[i].addActionListener(aL);
       comboBoxPanel.add(m_CustomRowLayouts[i]);
       comboBoxPanel.add(Box.createRigidArea(new Dimension(0, 2)));
    }

    panel.add(comboBoxPanel);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));

    return panel;
  }

  private JPanel createCustomColumnLayoutPanel()
  {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    int rangeButtonFrom = 1;
    int rangeButtonTo = 5;
    for (int i = 0; i < m_CustomColumnLayouts.length; i++)
    {
      m_CustomColumnLayouts[i] = new JComboBox();
      m_CustomColumnLayouts[i].setAlignmentX(Component.LEFT_ALIGNMENT);
      m_CustomColumnLayouts[i].setAlignmentY(Component.TOP_ALIGNMENT);
      for (int j = rangeButtonFrom; j < rangeButtonTo; j++)
        m_CustomColumnLayouts[i].addItem(Integer.toString(j));

      rangeButtonFrom = 0;
      Dimension dimension = m_CustomColumnLayouts[i].getMinimumSize();
      dimension = new Dimension(dimension.width + 4, dimension.height);
      m_CustomColumnLayouts[i].setMaximumSize(dimension);
    }

    panel.add(createCustomColumnLayoutButton());

    panel.add(Box.createRigidArea(new Dimension(10, 0)));

    ActionListener aL = new CustomColumnLayoutListener();
    // Column boxes are laid out horizontally, unlike the vertical stack of row boxes, and the
    // 30-pixel top border below pushes them down beside the button.
    JPanel comboBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    for (int i = 0; i < m_CustomColumnLayouts.length; i++)
    {
      m_CustomColumnLayouts[i].addActionListener(aL);
      comboBoxPanel.add(m_CustomColumnLayouts[i]);
      comboBoxPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    }
    comboBoxPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 2, 0));
    
    panel.add(comboBoxPanel);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));

    return panel;
  }

  private void onCustomRowLayout()
  {
    try
    {
      // If reading the boxes throws, the error is printed and onOK still closes the dialog with
      // whatever m_SelectedLayout already held.
      getCustomLayout(m_CustomRowLayouts, 1);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    onOK();
  }

  private void onCustomColumnLayout()
  {
    try
    {
      getCustomLayout(m_CustomColumnLayouts, 2);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    onOK();
  }

  private void onStudyLayout()
  {
    // A fixed column-type layout of eight columns holding 3, 3, 3, 2, 2, 3, 3, 3 cells.
    m_SelectedLayout = new ImageLayout(new int[] {3, 3, 3, 2, 2, 3, 3, 3}, 2);

    onOK();
  }
  
    @Override
    protected int getHelpCode()
    {
                return 0;
    }

  private void getCustomLayout(JComboBox[] customLayouts, int layoutType)
  {
    // the first box always counts; the others count up to the first one set to 0
    int lenght = 1;

    // Counting stops at the first later box whose index is 0; for row boxes with indices [2, 3, 0,
    // 1] the length is 2 and box 3 is ignored.
    for (int i = 1; i < customLayouts.length; i++)
    {
      if (customLayouts[i].getSelectedIndex() > 0)
        lenght++;
      else
        break;
    }

    // Continuing the example, box 0 index 2 maps to 3 and box 1 index 3 maps to 3, giving the
    // layout {3, 3}.
    int[] customLayout = new int[lenght];

    // the first box lists values starting at 1, the others starting at 0
    customLayout[0] = customLayouts[0].getSelectedIndex() + 1;

    for (int i = 1; i < lenght; i++)
      customLayout[i] = customLayouts[i].getSelectedIndex();

    m_SelectedLayout = new ImageLayout(customLayout, layoutType);
  }

  /**
   * Box 0 shows values starting at 1, so a value maps to index value - 1. Later boxes start at 0,
   * so a value maps to the same index. Indices are clamped to getItemCount() - 1. Entries
   * beyond the number of boxes are dropped.
   */
  private void initCustomLayout(int[] layout, JComboBox[] customLayouts)
  {
      int layoutLength   =           Math.min(layout.length, customLayouts.length);
      // A first value of 0 gives index -1, which clears box 0's selection; getCustomLayout then
      // reads -1 + 1 = 0 and the preview stops after drawing the border. A value of 12 in the row
      // boxes clamps to index 9, shown as "10".
      int firstLayoutBox = Math.min(layout[0] - 1, customLayouts[0].getItemCount() - 1);

      customLayouts[0].setSelectedIndex(firstLayoutBox);

      for (int i = 1; i < layoutLength; i++)
      {
        // Boxes past layoutLength keep their current selection; freshly built boxes show their
        // first item, and for boxes after the first that is "0", which ends the layout.
        int currentBoxIndex = Math.min(layout[i], customLayouts[i].getItemCount() - 1);

        customLayouts[i].setSelectedIndex(currentBoxIndex);
      }
  }

  private void setDefaultCustomLayout(JComboBox[] customLayout)
  {
    // Index 0 is "1" in the first box and "0" in the others, so the defaults read back as the
    // one-cell layout {1}.
    for (int i = 0; i < customLayout.length; i++)
      customLayout[i].setSelectedIndex(0);
  }

  private JButton createCustomRowLayoutButton()
  {
    AbstractAction action = new AbstractAction(ResImg.L_CUSTOM)
    {
      public void actionPerformed(ActionEvent e)
      {
        onCustomRowLayout();
      }
    };
    JButton button = new JButton(action);
    button.setAlignmentX(Component.LEFT_ALIGNMENT);
    button.setAlignmentY(Component.TOP_ALIGNMENT);

    // The preview image takes the size of the first preset icon so the custom buttons match the
    // preset buttons.
    Image image = m_LayoutContainers[0].getIcon().getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomRowLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // The icon wraps the same BufferedImage that paintCustomLayoutImage draws into, so a repaint
    // shows the new drawing.
    button.setIcon(new ImageIcon(m_CustomRowLayoutImage));

    return button;
  }
  
  private JButton createCustomColumnLayoutButton()
  {
    AbstractAction action = new AbstractAction(ResImg.L_CUSTOM)
    {
      public void actionPerformed(ActionEvent e)
      {
        onCustomColumnLayout();          
      }
    };

    JButton button = new JButton(action);
    button.setAlignmentX(Component.LEFT_ALIGNMENT);
    button.setAlignmentY(Component.TOP_ALIGNMENT);

    Image image = m_LayoutContainers[0].getIcon().getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomColumnLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    button.setIcon(new ImageIcon(m_CustomColumnLayoutImage));

    return button;
  }

  private void paintCustomLayoutImage(BufferedImage image,
                                      JComboBox[] customLayouts,
                                      int layoutType)
  {
    // The image is null until the custom buttons have been created.
    if (image == null)
      return;

    Graphics2D graphics2D = image.createGraphics();
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    graphics2D.setColor(Color.WHITE);
    graphics2D.fillRect(0, 0, imageWidth, imageHeight);

    graphics2D.setColor(Color.BLACK);
    // Two nested rectangles give a two-pixel black frame.
    graphics2D.drawRect(0, 0, imageWidth - 1, imageHeight - 1);
    graphics2D.drawRect(1, 1, imageWidth - 3, imageHeight - 3);

    // Reused to turn the box selections into a layout; as a side effect this replaces
    // m_SelectedLayout.
    getCustomLayout(customLayouts, layoutType);
    int[] layout = m_SelectedLayout.getLayout();

    // layout[0] is 0 when box 0 has no selection.
    if ((layout.length == 0) || (layout[0] == 0))
      return;

    if (layoutType == 1)
    {
      // Integer division leaves any remainder unused at the bottom; for height 62 and three rows
      // each band is 20, with lines at y = 20, 40 and 60.
      int height = imageHeight / layout.length;
      int y = height;

      for (int i = 0; i < layout.length; i++)
      {
        double x = 0;

        graphics2D.drawLine((int)x, y, imageWidth - 1, y);

        if (layout[i] > 1)
        {
          double width = (double)imageWidth / layout[i];

          // layout[i] dividers are drawn, so the last one falls at the right edge, on or past the
          // border.
          for (int j = 0; j < layout[i]; j++)
          {
            x += width;
            graphics2D.drawLine((int)x, y, (int) x, y - height);
          }
        }

        y += height;
      }
    }
    else
    {
      // Column width is kept as a double so the columns do not drift; only each right edge is
      // truncated to an int.
      double width = (double)imageWidth / layout.length;
      double x = 0;

      for (int i = 0; i < layout.length; i++)
      {
        int y = 0;
        int right = (int)(x + width);

        graphics2D.drawLine(right, y, right, y + imageHeight);

        if (layout[i] > 1)
        {
          // Cell height is truncated, so with height 50 and three cells the lines fall at y = 16,
          // 32 and 48.
          int height = (int)((double)imageHeight / layout[i]);

          for (int j = 0; j < layout[i]; j++)
          {
            y += height;
            graphics2D.drawLine((int)x, y, right, y);
          }
        }

        x += width;
      }
    }

    graphics2D.dispose();
    // The buttons share the image, so repainting the content pane is enough to show the new
    // preview.
    getContentPane().repaint();
  }


  //**************************************************************************
  //***                         Create Row Layout                          ***
  //**************************************************************************

  private JButton createLayoutBtn(LayoutContainer layoutContainer, int index)
  {
    Action action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // The action command was set to the container index when the button was built, so it
          // selects the matching preset.
          int index = Integer.parseInt(e.getActionCommand());
          m_SelectedLayout = m_LayoutContainers[index].getLayout();
          // Only preset buttons set this index; custom and study choices leave it unchanged.
          m_SelectedIndex = index;

          onOK();
        }
        catch (Throwable ee)
        {
          System.out.println(ee);
          ee.printStackTrace();
        }
      }
    };

    action.putValue(Action.SMALL_ICON, layoutContainer.getIcon());
    action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(index));

    return new JButton(action);
  }

  /**
   * Pairs a preset's button icon with the layout returned when that button is clicked.
   */
  private class LayoutContainer
  {
    private LayoutContainer(ImageIcon icon, ImageLayout layout)
    {
      m_Icon = icon;
      m_Layout = layout;
    }

    private ImageIcon getIcon()
    {
      return m_Icon;
    }

    private ImageLayout getLayout()
    {
      return m_Layout;
    }

    private ImageIcon m_Icon;
    private ImageLayout m_Layout;
  }

  class CustomColumnLayoutListener implements ActionListener
  {
    /**
     * Redraws the column preview whenever any column box fires an action.
     */
    public void actionPerformed (ActionEvent ae)
    {
      paintCustomLayoutImage(m_CustomColumnLayoutImage,
                             m_CustomColumnLayouts,
                             2);
    }
  }

  class CustomRowLayoutListener implements ActionListener
  {
    /**
     * Redraws the row preview whenever any row box fires an action.
     */
    public void actionPerformed (ActionEvent ae)
    {
      paintCustomLayoutImage(m_CustomRowLayoutImage,
                             m_CustomRowLayouts,
                             1);
    }
  }

  private LayoutContainer[] m_LayoutContainers;
  /**
   * Stays null until a preview is painted or a choice is made; the constructor's paint calls set
   * it before the dialog is shown.
   */
  private ImageLayout m_SelectedLayout;

  /**
   * Defaults to 0, which is also the first preset's index, when no preset button was clicked.
   */
  private int m_SelectedIndex;

  /**
   * The array lengths cap a custom layout at four rows or nine columns.
   */
  private final JComboBox[] m_CustomRowLayouts = new JComboBox[4];
  private final JComboBox[] m_CustomColumnLayouts = new JComboBox[9];

  private BufferedImage m_CustomRowLayoutImage;
  private BufferedImage m_CustomColumnLayoutImage;
  
  /**
   * Kept as fields so hideCustomPanel can toggle their visibility after construction.
   */
  JPanel m_CustomRowPanel, m_CustomColumnPanel;
}
