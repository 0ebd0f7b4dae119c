package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Creates some panels (GUI) easily
 *  
 */
public class PanelFactory
{
  public static final short DEFAULT_SPACING = 2;
  // Default separator height in pixels
  public static final short DEFAULT_SEPARATOR = 12;


  /**
   * This is a shared, mutable static field. Changing it affects every slider value label created
   * afterwards.
   */
  public static Font m_SmallFont = RomexisLookAndFeel
      .getFont()
      .deriveFont(11f);

  /**
   * Disable constructor
   */
  private PanelFactory()
  {
  }

  /**
   * Create an empty panel
   * 
   * @param axis
   *          BoxLayout.X_AXIS, BoxLayout.Y_AXIS etc
   * @return The empty panel
   */
  public final static JPanel createEmptyPanel(int axis)
  {
    JPanel emptyPanel = new JPanel();

    // The layout is bound to this panel, so the BoxLayout cannot be reused for another container.
    emptyPanel.setLayout(new BoxLayout(emptyPanel, axis));
    emptyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    emptyPanel.setAlignmentY(Component.TOP_ALIGNMENT);

    return emptyPanel;
  }

  /**
   * Creates an 'invisible component' for separating purposes
   * 
   * @param width
   *          The width of the component
   * @return The filler component
   */
  public static Component createFillerX(int width)
  {
    return Box.createRigidArea(new Dimension(width, 0));
  }
  

  /**
   * Creates an 'invisible component' for separating purposes
   * 
   * @return The filler component
   */
  public static Component createFillerX()
  {
    return Box.createRigidArea(new Dimension(DEFAULT_SPACING, 0));
  }

  /**
   * Creates an 'invisible component' for separating purposes
   * 
   * @return The filler component
   */
  public static Component createFillerY()
  {
    return Box.createRigidArea(new Dimension(0, DEFAULT_SPACING));
  }

  /**
   * Creates an 'invisible component' for separating purposes
   * 
   * @return The filler component
   */
  public static Component createFillerY(int height)
  {
    return Box.createRigidArea(new Dimension(0, height));
  }

  /**
   * Creates an 'invisible, empty, virtual' border for filling purposes
   * 
   * @return The border object
   */
  public static Border createFillerBorder()
  {
    return BorderFactory
        .createEmptyBorder(DEFAULT_SPACING,
          DEFAULT_SPACING,
          DEFAULT_SPACING,
          DEFAULT_SPACING);
  }

  /**
   * Creates an 'invisible, empty, virtual' border for filling purposes
   * 
   * @param size
   *          The thickness of the border
   * @return The border object
   */
  public static Border createFillerBorder(int size)
  {
    return BorderFactory.createEmptyBorder(size, size, size, size);
  }

  /**
   * Creates an 'invisible component' for separating purposes
   * 
   * @return The filler component
   */
  public static Component createSeparatorY()
  {
    return Box.createRigidArea(new Dimension(0, DEFAULT_SEPARATOR));
  }

  /**
   * Convenience method that put the radio buttons given in a panel.
   * 
   * @param caption
   *          The text for the border header
   * @param radioButtons
   *          An array with the radio buttons
   * @return The panel
   */
  public final static JPanel createRadioButtonPanel(
      String caption,
      JRadioButton[] radioButtons)
  {
    JPanel panel = new JPanel();
    ButtonGroup grp = new ButtonGroup();

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    if (caption != null)
      panel.setBorder(BorderFactory.createTitledBorder(caption));

    // Every button joins one ButtonGroup, so only one can be selected at a time. The margins are
    // cleared to keep the list compact.
    for (int i = 0; i < radioButtons.length; i++)
    {
      grp.add(radioButtons[i]);
      panel.add(radioButtons[i]);
      radioButtons[i].setMargin(new Insets(0, 0, 0, 0));
    }

    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setAlignmentY(Component.TOP_ALIGNMENT);

    return panel;
  }

  /**
   * Puts the given components in horizontal panel. The buttons has equal width
   * and height.
   * 
   * @param buttons
   *          The buttons should be added to the panel
   * @return A panel with all buttons
   */
  public final static JPanel createButtonPanel(JComponent[] buttons)
  {
    return createButtonPanel(buttons, true);
  }

  /**
   * Puts the given components in horizontal panel. The buttons has equal width
   * and height.
   * 
   * @param buttons
   *          The buttons should be added to the panel
   * @return A panel with all buttons
   */
  public final static JPanel createButtonPanel(JComponent[] buttons,
      boolean glue)
  {
    return createButtonPanel(buttons, glue, BoxLayout.X_AXIS);
  }

  /**
   * Puts the given components in a panel. The buttons has equal width and
   * height.
   * 
   * @param buttons
   *          The buttons should be added to the panel
   * 
   * @param direction
   *          The direction
   * 
   * @return A panel with all buttons
   */
  public final static JPanel createButtonPanel(JComponent[] buttons,
      boolean glue,
      int direction)
  {
    JPanel panel = createEmptyPanel(direction);
    Dimension spacing = new Dimension(DEFAULT_SPACING, 0);
    Dimension sepspace = new Dimension(DEFAULT_SEPARATOR, 0);

    // Null entries are handed to makeSameSize along with the real buttons. In the loop below, a
    // null entry becomes a wider separator gap.
    LayoutTools.makeSameSize(buttons, (short) 4);

    if (glue)
      panel.add(Box.createHorizontalGlue());

    for (int i = 0; i < buttons.length; i++)
    {
      if (buttons[i] != null)
      {
        panel.add(buttons[i]);
        buttons[i].setAlignmentX(Component.LEFT_ALIGNMENT);

        // No spacing is added after the last button. A separator after a null entry is always
        // added, even at the end.
        if (i < buttons.length - 1)
          panel.add(Box.createRigidArea(spacing));
      }
      else
        panel.add(Box.createRigidArea(sepspace));
    }

    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setAlignmentY(Component.TOP_ALIGNMENT);

    if (glue)
      panel.add(Box.createHorizontalGlue());

    return panel;
  }

  /**
   * Creates a panel with a label (caption) and a combo box at the right.
   * 
   * @param text
   *          The caption of the label
   * @param combo
   *          The combo box in the panel
   * @return The panel ready to add to a parents container
   */
  public final static JPanel createComboBoxPanel(String text,
      JComboBox combo)
  {
    return createComboBoxPanel(text, combo, true);
  }

  public final static JPanel createComboBoxPanel(String text,
      JComboBox combo,
      boolean vertical)
  {
    return createComboBoxPanel(text, combo, vertical, null);
  }

  /**
   * Creates a panel with a label (caption) and a combo box at the right.
   * 
   * @param text
   *          The caption of the label
   * @param combo
   *          The combo box in the panel
   * @return The panel ready to add to a parents container
   */
  public final static JPanel createComboBoxPanel(String text,
      JComboBox combo,
      boolean vertical,
      Color color)
  {
    JPanel panel = createEmptyPanel(
      vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
    JLabel label;

    // The combo passed in is changed in place. Its size is capped, its selection is cleared, and
    // it is made non-editable.
    combo.setMaximumSize(combo.getPreferredSize());
    combo.setAlignmentX(Component.LEFT_ALIGNMENT);
    combo.setSelectedIndex(-1);
    combo.setEditable(false);

    if (text != null)
    {
      label = new JLabel(text);
      if (color != null)
        label.setForeground(color);
      label.setMaximumSize(label.getPreferredSize());
      label.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.add(label);
    }
    if (!vertical)
    {
      // A two-space label adds a gap between the caption and the combo in horizontal layout.
      label = new JLabel("  ");
      label.setMaximumSize(label.getPreferredSize());
      label.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.add(label);
    }
    panel.add(combo);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);

    return panel;
  }

  /**
   * Creates a combo box that got the size right.
   * 
   * @param items
   *          the items in the list
   * @return the combo box
   */
  public static final JComboBox createComboBox(String[] items)
  {
    JComboBox combo = new JComboBox(items);

    // When the preferred width is over 2000 pixels, the combo is rebuilt from a Vector of string
    // copies of the same items. Either way, the size and selection settings below are applied to
    // the combo that is returned.
    if (combo.getPreferredSize().width > 2000)
    {
      Vector values = new Vector();

      for (String item : items)
      {
        values.add(new String(item));
      }
      combo = new JComboBox(values);
    }

    // The maximum size is capped to the preferred size so box layouts do not stretch the combo.
    // Index -1 starts with nothing selected.
    combo.setMaximumSize(combo.getPreferredSize());
    combo.setAlignmentX(Component.LEFT_ALIGNMENT);
    combo.setSelectedIndex(-1);
    combo.setEditable(false);
    return combo;

  }

  /**
   * Creates a panel with a slider and a value label
   * 
   */
  public static JPanel createSliderPanel(String imageFile,
      JSlider slider,
      JLabel valueLabel)
  {
    return createSliderPanel(ResImg.loadIcon(imageFile),
      slider,
      valueLabel,
      true,
      50,
      200);
  }

  public static JPanel createSliderPanel(ImageIcon icon,
      JSlider slider,
      JLabel valueLabel)
  {
    return createSliderPanel(icon, slider, valueLabel, true, 50, 200);
  }

  public static JPanel createSliderPanel(ImageIcon icon1,
      ImageIcon icon2,
      JSlider slider)
  {
    return createSliderPanel(icon1, icon2, slider, true, 50, 200);
  }

  public static JPanel createSliderPanel(ImageIcon icon,
      JSlider slider,
      JLabel valueLabel,
      boolean setBackground,
      int smallSliderSize,
      int bigSliderSize)
  {
    JPanel panel;

    // The box axis follows the slider's orientation. A vertical slider stacks its parts top to
    // bottom.
    if (slider.getOrientation() == SwingConstants.HORIZONTAL)
    {
      panel = createEmptyPanel(BoxLayout.X_AXIS);
    }
    else
    {
      panel = createEmptyPanel(BoxLayout.Y_AXIS);
    }

    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);

    JLabel iconLabel = new JLabel(icon);
    iconLabel.setAlignmentY(0.5f);

    // Slider need a width or a height!
    if (UITools.isInSmallYMode())
    {
      if (slider.getOrientation() == SwingConstants.HORIZONTAL)
        LayoutTools.setComponentSize(slider, bigSliderSize, 24);
      else
        LayoutTools.setComponentSize(slider, 24, smallSliderSize);
    }
    else
    {
      if (slider.getOrientation() == SwingConstants.HORIZONTAL)
        LayoutTools.setComponentSize(slider, bigSliderSize, 24);
      else
        LayoutTools.setComponentSize(slider, 24, bigSliderSize);
    }

    // Without setBackground, the slider is made transparent instead of being filled.
    if (setBackground)
      slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    else
      slider.setOpaque(false);
    slider.setAlignmentY(0.5f);

    valueLabel.setAlignmentY(0.5f);
    valueLabel.setVerticalAlignment(SwingConstants.CENTER);
    valueLabel.setFont(m_SmallFont);

    if (slider.getOrientation() == SwingConstants.HORIZONTAL)
    {
      // Prevend the label to be resized when the number change
      // a neat trick: set the text to the largest value possible
      // temporarly
      String tmp = valueLabel.getText();

      // The label is measured while holding a five-character text, then its old text is restored.
      // Its minimum, maximum and current size are fixed to that width, so values up to that width
      // do not shift the slider.
      valueLabel.setText("-9999");
      Dimension min = valueLabel.getPreferredSize();
      valueLabel.setText(tmp);
      valueLabel.setMinimumSize(min);
      valueLabel.setMaximumSize(min);
      valueLabel.setSize(min);

      panel.add(iconLabel);
      panel.add(slider);
      panel.add(Box.createRigidArea(new Dimension(4, 0)));
      panel.add(valueLabel);
    }
    else
    {
      valueLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
      slider.setAlignmentX(Component.CENTER_ALIGNMENT);
      iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

      // In vertical mode the value label sits on top and the icon at the bottom.
      panel.add(valueLabel);
      panel.add(slider);
      panel.add(iconLabel);
    }
    return panel;
  }

  public static JPanel createSliderPanel(ImageIcon icon1,
      ImageIcon icon2,
      JSlider slider,
      boolean setBackground,
      int smallSliderSize,
      int bigSliderSize)
  {
    JPanel panel;

    if (slider.getOrientation() == SwingConstants.HORIZONTAL)
    {
      panel = createEmptyPanel(BoxLayout.X_AXIS);
    }
    else
    {
      panel = createEmptyPanel(BoxLayout.Y_AXIS);
    }

    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);

    JLabel iconLabel1 = new JLabel(icon1);
    iconLabel1.setAlignmentY(0.5f);

    JLabel iconLabel2 = new JLabel(icon2);
    iconLabel2.setAlignmentY(0.5f);

    // Slider need a width or a height!
    if (UITools.isInSmallYMode())
    {
      if (slider.getOrientation() == SwingConstants.HORIZONTAL)
        LayoutTools.setComponentSize(slider, bigSliderSize, 24);
      else
        LayoutTools.setComponentSize(slider, 24, smallSliderSize);
    }
    else
    {
      if (slider.getOrientation() == SwingConstants.HORIZONTAL)
        LayoutTools.setComponentSize(slider, bigSliderSize, 24);
      else
        LayoutTools.setComponentSize(slider, 24, bigSliderSize);
    }

    if (setBackground)
      slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    else
      slider.setOpaque(false);

    slider.setAlignmentY(0.5f);

    if (slider.getOrientation() == SwingConstants.HORIZONTAL)
    {
      panel.add(iconLabel1);
      panel.add(slider);
      panel.add(iconLabel2);
    }
    else
    {
      iconLabel2.setAlignmentX(Component.CENTER_ALIGNMENT);
      slider.setAlignmentX(Component.CENTER_ALIGNMENT);
      iconLabel1.setAlignmentX(Component.CENTER_ALIGNMENT);

      // In vertical mode icon2 goes on top, so the icon order matches the horizontal left to right
      // order read from bottom to top.
      panel.add(iconLabel2);
      panel.add(slider);
      panel.add(iconLabel1);
    }
    return panel;
  }

  /**
   * Create an input panel with one element.
   * 
   * @param caption
   *          The text of the label before the component
   * @param inputComponent
   *          This is more then often a text field
   * @return The panel ready to add to a content panel
   */
  public final static JPanel createInputPanel(String caption,
      JComponent inputComponent)
  {
    JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
    Dimension spacing = new Dimension(DEFAULT_SPACING, 0);

    panel.add(Box.createRigidArea(spacing));
    panel.add(new JLabel(caption));
    panel.add(Box.createRigidArea(spacing));
    panel.add(inputComponent);

    return panel;
  }

  /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @return The panel ready to add to a content panel
   */
  public final static JPanel createInputPanel(String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace)
  {
    return addInputPanel(createEmptyPanel(BoxLayout.X_AXIS),
      captions,
      inputComponents,
      addSpace);
  }

  /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param spaceHeight
   *          The height of the space between the rows
   * @return The panel ready to add to a content panel
   */
  public final static JPanel createInputPanel(String[] captions,
      JComponent[] inputComponents,
      int spaceHeight)
  {
    return addInputPanel(createEmptyPanel(BoxLayout.X_AXIS),
      captions,
      inputComponents,
      null,
      true,
      null,
      false,
      false,
      false,
      spaceHeight);
  }

  /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @return The panel ready to add to a content panel
   * @param useBoldFont
   *          Indicates whether the labels should be shown with the bold font.
   * 
   */
  public final static JPanel createInputPanel(String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean equalSize,
      boolean[] useBoldFont)
  {
    return addInputPanel(createEmptyPanel(BoxLayout.X_AXIS),
      captions,
      inputComponents,
      addSpace,
      equalSize,
      useBoldFont);
  }

  /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param panel
   *          The target panel (it should be a vertical box layout!)
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @return The input panel ready to add into other panel
   */
  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace)
  {
    return addInputPanel(panel, captions, inputComponents, addSpace, true, null,
      false);
  }

  public final static JPanel createInputPanel(String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean alignCaption)
  {
    return addInputPanel(createEmptyPanel(BoxLayout.X_AXIS),
      captions,
      inputComponents,
      addSpace,
      alignCaption);
  }

  /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param panel
   *          The target panel (it should be a vertical box layout!)
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @return The input panel ready to add into other panel
   */
  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean equalSize)
  {
    return addInputPanel(panel,
      captions,
      inputComponents,
      addSpace,
      equalSize,
      null);

  }

  public final static JPanel createInputPanel(String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean alignCaption,
      boolean[] useBoldFont,
      boolean rightAlignCaption,
      boolean roundTextFields)
  {
    return addInputPanel(createEmptyPanel(BoxLayout.X_AXIS),
      captions,
      inputComponents,
      addSpace,
      alignCaption,
      useBoldFont,
      rightAlignCaption,
      roundTextFields,
      false,
      0);
  }

  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean alignCaption,
      boolean[] useBoldFont)
  {
    return addInputPanel(panel,
      captions,
      inputComponents,
      addSpace,
      alignCaption,
      useBoldFont,
      false);

  }

  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean alignCaption,
      boolean[] useBoldFont,
      boolean rightAlignCaption)
  {
    return addInputPanel(panel,
      captions,
      inputComponents,
      addSpace,
      alignCaption,
      useBoldFont,
      rightAlignCaption,
      false,
      false,
      0);
  }

  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean alignCaption,
      boolean[] useBoldFont,
      boolean rightAlignCaption,
      boolean roundTextFields,
      int spaceHeight)
  {
    return addInputPanel(panel,
      captions,
      inputComponents,
      addSpace,
      alignCaption,
      useBoldFont,
      rightAlignCaption,
      roundTextFields,
      false,
      spaceHeight);
  }

    /**
   * Create a panel with an array of components, a text field for example.
   * 
   * @param panel
   *          The target panel (it should be a vertical box layout!)
   * @param captions
   *          The texts under the components.
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @param equalSize
   *          Indicates whether the two sides (caption and component) should
   *          have the same size.
   * @param useBoldFont
   *          Indicates whether the labels should be shown with the bold font.
   * 
   * @return The input panel ready to add into other panel
   */
  public final static JPanel addInputPanel(JPanel panel,
      String[] captions,
      JComponent[] inputComponents,
      boolean[] addSpace,
      boolean equalSize,
      boolean[] useBoldFont,
      boolean rightAlignCaption,
      boolean roundTextFields,
      boolean fadePanel,
      int spaceHeight)
  {
    // This method lays out two vertical columns, captions and values, side by side in the given
    // panel. captions and inputComponents are read by the same index, so inputComponents must be
    // at least as long as captions.
    Dimension spacing = new Dimension(DEFAULT_SPACING, 0);
    JPanel captionPanel = createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel valuePanel = createEmptyPanel(BoxLayout.Y_AXIS);
    // Both the round look and the fade look draw on the parent's background, so all three panels
    // are made transparent.
    if(roundTextFields || fadePanel)
    {
      captionPanel.setOpaque(false);
      valuePanel.setOpaque(false);
      panel.setOpaque(false);
    }
    
    JLabel caption;
    int aux = 0;
    // Each row adds at most one caption and one component, so twice the caption count is enough.
    // Rows that are skipped leave null slots at the end.
    JComponent[] auxArray = new JComponent[2 * captions.length];
    for (int i = 0; i < captions.length; i++)
    {
      boolean addHeight;
      // addSpace may be null or shorter than captions. Missing entries mean no separator.
      if ((addSpace != null) && (addSpace.length > i) && addSpace[i])
      {
        addHeight = true;
        captionPanel.add(createSeparatorY());
        valuePanel.add(createSeparatorY());
      }
      // A row with a null caption or a null component is skipped entirely, except for any
      // separator already added above it.
      if ((captions[i] != null) && (inputComponents[i] != null))
      {
        caption = new JLabel();
        caption.setText(captions[i]);
        if(roundTextFields || fadePanel)
        {
          if(fadePanel)
            caption.setForeground(FadeBoxPanel.m_TextColor);
          else
            caption.setForeground(Color.WHITE);
          caption.setOpaque(false);
          int fsize = caption.getFont().getSize();
          // Round fields use a bold font one point smaller, and fade panels use a font two points
          // larger. For example, an 11 point caption becomes 10 bold or 13 plain.
          if(roundTextFields  )
            caption.setFont(caption.getFont().deriveFont(Font.BOLD, fsize - 1));
          else
            caption.setFont(caption.getFont().deriveFont((float) (fsize + 2)));
          caption.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        }
        // When rightAlignCaption is set, captions take LEFT_ALIGNMENT and components take
        // RIGHT_ALIGNMENT. This is the reverse of the default.
        if (rightAlignCaption)
          caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        else
          caption.setAlignmentX(Component.RIGHT_ALIGNMENT);


        boolean lastIndex = (i == (captions.length - 1));

        // useBoldFont is indexed without a length check, so when it is not null it must have at
        // least as many entries as captions.
        if (useBoldFont != null && useBoldFont[i] == true)
        {
          Font font = caption.getFont();
          caption.setFont(font.deriveFont(Font.BOLD));
        }

        auxArray[aux++] = caption;
        if(fadePanel)
        {
          captionPanel.add(Box.createRigidArea(new Dimension(1,3)));
          captionPanel.add(caption);
          captionPanel.add(Box.createRigidArea(new Dimension(1, 4))); 
        }
        else
        {
          
          captionPanel.add(caption);
        }
        
        // The caption and value columns add the same fillers after each row, so rows stay level.
        // spaceHeight is used only between rows, and the last row always gets the default filler.
        if(!fadePanel)
        {
          if (lastIndex == false && spaceHeight > 0)
            captionPanel.add(createFillerY(spaceHeight));
          else
            captionPanel.add(createFillerY());
        }
        else
          if(!lastIndex)
            captionPanel.add(createFillerY());
        
        if (rightAlignCaption)
          (inputComponents[i]).setAlignmentX(Component.RIGHT_ALIGNMENT);
        else
          (inputComponents[i]).setAlignmentX(Component.LEFT_ALIGNMENT);
        
        if(roundTextFields)
        {
          
          if(inputComponents[i] instanceof JTextField)
          {
            createRoundShadedBorder(inputComponents[i]);
          }
          if(inputComponents[i] instanceof JCheckBox)
          {
            setDockedLookAndFeel(inputComponents[i]);
          }
          if(inputComponents[i] instanceof JPanel)
          {
            setDockedLookAndFeel(inputComponents[i]);
            JPanel panelComp = (JPanel)inputComponents[i];
            if(panelComp.getComponentCount() > 0)
            {
              Component subComponents[] = panelComp.getComponents();
              for (Component comp: subComponents)
              {
                if(comp instanceof JTextField)
                  createRoundShadedBorder((JTextField) comp);
                if(comp instanceof JLabel)
                {
                  JLabel label = (JLabel)comp;
                  label.setForeground(Color.WHITE);
                  label.setOpaque(false);
                  int fsize = label.getFont().getSize();
                  label.setFont(label.getFont().deriveFont(Font.BOLD, fsize - 1));
                  label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
                }
              }
            }
          }
          if(inputComponents[i] instanceof JComboBox)
          {
            JComboBox combo = (JComboBox)inputComponents[i];
            createRoundShadedBorder(combo);
            combo.setForeground(Color.WHITE);
            combo.setFont(inputComponents[i].getFont().deriveFont(Font.BOLD));
            combo.setOpaque(false); 
          }
        }
        
        Dimension dim = null;

        // This fill color is shared by the rounded border and the inner panel. It is the starting
        // look until an "enabled" or "editable" change says otherwise.
        Color m_DisabledColor = new Color(232,232,232,255);
        if(fadePanel)
        {
          // A DateComboBox is checked on its own in addition to JComboBox. Its inner date field
          // and button lose their borders so that only the rounded frame is drawn.
          if(inputComponents[i] instanceof JComboBox ||inputComponents[i] instanceof DateComboBox)
          {
            //Kommbinationsfelder enthalten i.d.R. ein Textfeld, das müssen wir von seinem Border befreien!
            if(inputComponents[i] instanceof DateComboBox)
            {
              ((DateComboBox) inputComponents[i]).m_DateField.setBorder(BorderFactory.createEmptyBorder());
              ((DateComboBox) inputComponents[i]).m_ComboButton.setBorder(BorderFactory.createEmptyBorder());
              int fsize = inputComponents[i].getFont().getSize();
              ((DateComboBox) inputComponents[i]).getDateField().setFont(RomexisLookAndFeel.getFont().deriveFont((float) (fsize + 2)));
              
            }
            
            JPanel panel2 = createEmptyPanel(BoxLayout.X_AXIS);
            panel2.setOpaque(false);
            panel2.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3,4,3,4), RoundedBorder.createRoundedBorder(16, 6.0f, m_DisabledColor, null)));
            
            JPanel paneladd = createEmptyPanel(BoxLayout.X_AXIS);
            paneladd.setBackground(m_DisabledColor);
            inputComponents[i].setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
            inputComponents[i].setBackground(m_DisabledColor);
            int fsize = inputComponents[i].getFont().getSize();
            inputComponents[i].setFont(inputComponents[i].getFont().deriveFont((float) (fsize + 2)));
            paneladd.add(inputComponents[i]);
            panel2.add(paneladd);
            JPanel panel3 = createEmptyPanel(BoxLayout.X_AXIS);
            panel3.setOpaque(false);
            panel3.add(panel2);
            valuePanel.add(panel3);

            // This is a final local so the listener below can reach the same component it styles.
            final JComponent combopanel = inputComponents[i];
            Dimension comboSize = combopanel.getPreferredSize();
            // The height comes from the font size, not from the combo's own preferred height. For
            // example, a 12 point font before the +2 step gives 14 + 8 = 22 pixels, while the
            // preferred width is kept.
            comboSize.height = fsize + 8;
            combopanel.setPreferredSize(comboSize);
            combopanel.setMaximumSize(comboSize);
            // Swap the background colors when the component gets enabled or disabled
            combopanel.addPropertyChangeListener(new PropertyChangeListener()
            {
              Color m_EnabledColor = Color.WHITE;
              boolean isEnabled = combopanel.isEnabled();

              public void propertyChange(
                  PropertyChangeEvent evt)
              {
                // Some property change events carry no name, so they are dropped here before the
                // string comparison.
                if(evt.getPropertyName() == null)
                  return;
                if(evt.getPropertyName().equals("enabled"))
                {
                  Border emptyBorder = BorderFactory.createEmptyBorder(3,4,3,4);
                  // The new value of the "enabled" property is a Boolean. The border, the inner
                  // panel and the combo all switch colors together so the rounded frame and its
                  // fill stay in step.
                  if ((Boolean) evt.getNewValue())
                  {
                    panel2.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.0f, m_EnabledColor, null)));
                    paneladd.setBackground(m_EnabledColor);
                    combopanel.setBackground(m_EnabledColor);
                    isEnabled = true;
                  }
                  else
                  {
                    isEnabled = false;
                    panel2.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.0f, m_DisabledColor, null)));
                    paneladd.setBackground(m_DisabledColor);
                    combopanel.setBackground(m_DisabledColor);
                  }
                }
              }
            });
          }
          else 
          {

            if(inputComponents[i] instanceof JTextComponent)
            {
              JPanel p = createEmptyPanel(BoxLayout.X_AXIS);
              p.setOpaque(false);
              p.setBorder(BorderFactory.createCompoundBorder(
                  BorderFactory.createEmptyBorder(3,4,3,4), RoundedBorder.createRoundedBorder(16, 6.0f, m_DisabledColor, null)));
              JPanel paneladd = createEmptyPanel(BoxLayout.X_AXIS);
              paneladd.setBackground(m_DisabledColor);
              // The preferred size is taken before the font grows. A non-null dim also marks this
              // row as wrapped, which keeps the field out of the equal-size group and lets its
              // height be trimmed below.
              dim = inputComponents[i].getPreferredSize();
              inputComponents[i].setBackground(m_DisabledColor);
              p.setBackground(m_DisabledColor);
              inputComponents[i].setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
              int fsize = inputComponents[i].getFont().getSize();
              inputComponents[i].setFont(inputComponents[i].getFont().deriveFont((float) (fsize + 2)));
              paneladd.add(inputComponents[i]);
              p.add(paneladd);

              JPanel panel3 = createEmptyPanel(BoxLayout.X_AXIS);
              panel3.setOpaque(false);
              panel3.add(p);
              valuePanel.add(panel3);
              valuePanel.setBackground(m_DisabledColor);
              
              final JTextComponent textpanel = (JTextComponent)inputComponents[i];
              textpanel.addPropertyChangeListener(new PropertyChangeListener()
              {
                Color m_EnabledColor = Color.WHITE;
                boolean isEditable = textpanel.isEditable();

                public void propertyChange(
                    PropertyChangeEvent evt)
                {
                  if(evt.getPropertyName() == null)
                    return;
                  // Only the "editable" property drives the color swap here, not "enabled", so a
                  // text field that is disabled but still editable keeps the white look.
                  if(evt.getPropertyName().equals("editable"))
                  {
                    Border emptyBorder = BorderFactory.createEmptyBorder(3,4,3,4);
                    if ((Boolean) evt.getNewValue())
                    {
                      p.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.0f, m_EnabledColor, null)));
                      paneladd.setBackground(m_EnabledColor);
                      textpanel.setBackground(m_EnabledColor);
                      isEditable = true;
                    }
                    else
                    {
                      p.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.0f, m_DisabledColor, null)));
                      paneladd.setBackground(m_DisabledColor);
                      textpanel.setBackground(m_DisabledColor);
                      isEditable = false;
                    }
                  }
                }
              });
              
              
              
            }
            else
              valuePanel.add(inputComponents[i]);
          }
        }
        else
          valuePanel.add(inputComponents[i]);
        if(!fadePanel)
        {
          if (lastIndex == false && spaceHeight > 0)
            valuePanel.add(createFillerY(spaceHeight));
          else
            valuePanel.add(createFillerY());
        }
        else if(!lastIndex)
          valuePanel.add(createFillerY());
        
        // Wrapped text fields are left out here so that equal sizing does not stretch them past
        // their rounded frame.
        if(dim == null)
          auxArray[aux++] = inputComponents[i];
        
        // Without the fade look, each caption is sized to match its own component so both columns
        // keep the same row height.
        if(!fadePanel)
          LayoutTools.makeSameSize( new JComponent[] { caption, inputComponents[i]}, (short) 2);
        // The height is reduced by 4 pixels from the size taken before the font grew. For example,
        // 24 becomes 20, which fits the field inside the 3 pixel top and bottom padding of the
        // frame.
        if(fadePanel && dim != null && inputComponents[i] instanceof JTextField)
        {
          dim.height = dim.height - 4;
          inputComponents[i].setPreferredSize(dim);
          inputComponents[i].setMaximumSize(dim);
          inputComponents[i].setSize(dim);
        }
      }
    }

    // Force same size for all labels
    if (equalSize)
      LayoutTools.makeSameSize(auxArray, (short) 2);
    
    panel.add(captionPanel);
    panel.add(Box.createRigidArea(spacing));
    panel.add(valuePanel);

    return panel;
  }

  public static JScrollPane wrapInAScrollPane(JPanel panel, boolean autoHide)
  {
    JScrollPane scrollPane = new JScrollPane(panel);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setViewportBorder(null);
    scrollPane.setBorder(null);
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    
    if (autoHide)
    {
      scrollPane.setVerticalScrollBarPolicy(
          ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

      // A zero-size scroll bar keeps scrolling possible without giving up any width.
      Dimension dim = new Dimension(0, 0);
      scrollPane.getVerticalScrollBar().setPreferredSize(dim);
    }
    else
      scrollPane
      .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

    // The scroll pane copies the panel's alignment so it can replace the panel inside a box
    // layout.
    scrollPane.setAlignmentX(panel.getAlignmentX());
    scrollPane.setAlignmentY(panel.getAlignmentY());
    return scrollPane;
  }
  
  /**
   * Children are made opaque or transparent after their own subtrees. The top panel itself is left
   * unchanged.
   */
  public static void setOpaqueRecursive(JComponent panel, boolean val)
  {
    int count = panel.getComponentCount();
    for (int iter = 0; iter < count; iter++)
    {
      Component subelement = panel.getComponent(iter);
      if (subelement instanceof JComponent)
      {
        if (((JComponent) subelement).getComponentCount() > 0)
          setOpaqueRecursive( (JComponent) subelement, val);
        ((JComponent) subelement).setOpaque(val);
      }
    }
  }

  /**
   * Combo boxes get a bold black-on-light style and are not searched further. Other components are
   * styled, made transparent, and searched recursively.
   */
  public static void setDockedLookAndFeel(JPanel panel)
  {
    int count = panel.getComponentCount();
    for (int iter = 0; iter < count; iter++)
    {
      Component subelement = panel.getComponent(iter);
      if (subelement instanceof JTextField)
      {
        ( (JTextField) subelement).setCaretColor(Color.WHITE);
      }
      if(subelement instanceof JComboBox)
      {
        JComboBox combo = (JComboBox)subelement;
        combo.setForeground(Color.BLACK);
        combo.setFont(subelement.getFont().deriveFont(Font.BOLD));
        combo.setBackground(new Color(213,208,198));
      }
      else
      {
        // A JPanel child is handled by both calls that follow: first the JComponent overload, then
        // the recursive JPanel overload.
        if (subelement instanceof JComponent)
        {
          setDockedLookAndFeel(
              (JComponent) subelement);
          ((JComponent) subelement).setOpaque(false);
        }
        if (subelement instanceof JPanel)
          setDockedLookAndFeel((JPanel) subelement);
        if (subelement instanceof JComboBox)
        {
          System.out.println("-------------CALLED");
          createRoundShadedBorder((JComboBox) subelement);
        }
        if(subelement instanceof JRadioButton)
        {
          JRadioButton radiobutton = (JRadioButton)subelement;
          radiobutton.setForeground(Color.WHITE);
          radiobutton.setOpaque(false);
          // Radio buttons use the look-and-feel base font, not their current font, so calling this
          // again does not keep shrinking them.
          int fsize = RomexisLookAndFeel.getFont().getSize();
          radiobutton.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 1));
          radiobutton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
          
        }
      }
    }
  }

  public static void setDockedLookAndFeel(JComponent comp)
  {
    // The background depends on the enabled state at the time of the call. It does not follow
    // later changes.
    if(comp.isEnabled())
      comp.setBackground(Color.DARK_GRAY);
    else
      comp.setBackground(Color.GRAY);
    comp.setForeground(Color.WHITE);
    comp.setOpaque(false);

    comp.setFont(comp.getFont().deriveFont(Font.BOLD));
  }

  public static void createRoundShadedBorder(JComponent comp)
  {
    createRoundShadedBorder(comp, false);
  }
  public static void createBlueFlatButton(final AbstractButton b, final Color color)
  {
    createBlueFlatButton(b,color, 30);
  }
  
  public static void createBlueFlatButton(final AbstractButton b, final Color corner, final int distance)
  {
    if(b instanceof JComponent)
    {
      // All styling is deferred to the event thread. The border and listeners are therefore not
      // present until queued events have run.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // The client property names must match the keys the Romexis look and feel reads.
          b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
          if(corner != null)
          {
            b.setIconTextGap(distance);
            b.putClientProperty("Romexis.Color.Corner", corner);
          }
          b.setOpaque(false);
          b.setBackground(Color.GRAY);
          b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);
          b.getModel().addChangeListener(new ChangeListener()
          {
            public void stateChanged(ChangeEvent evt)
            {
              // The text is dark whenever the button is selected, pressed or hovered, and light
              // otherwise. A disabled button that is idle stays dark gray.
              if(!b.getModel().isSelected() && !b.getModel().isPressed() && !b.getModel().isRollover())
                b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);
              else          
                b.setForeground(Color.DARK_GRAY);
            }
          });
          b.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              if(b.isSelected())
                b.setForeground(Color.DARK_GRAY);
              else          
                b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);
            }
          });
          Border emptyB = BorderFactory.createEmptyBorder(0,4,0,4);
          // The colors are rebuilt from their RGB parts, which drops any alpha the constants
          // carry.
          Color bgcolor = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
          Color bluecolor = new Color(LAFConstants.DARK_BLUE.getRed(),LAFConstants.DARK_BLUE.getGreen(),LAFConstants.DARK_BLUE.getBlue());
          CompoundBorder roundBorder = BorderFactory.createCompoundBorder(new RoundedBorder(8, 2.0f,bgcolor, bluecolor,  bluecolor),emptyB);
          CompoundBorder totalBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), roundBorder);
          b.setBorder(totalBorder);
          
          b.addMouseListener(new MouseAdapter()
          {
            public void mouseEntered(MouseEvent e)
            {
              if(b.isSelected())
                b.setForeground(Color.WHITE);
              else
                b.setForeground(Color.DARK_GRAY);
              Color bgcolor = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
              Color bluecolor = new Color(LAFConstants.DARK_BLUE.getRed(),LAFConstants.DARK_BLUE.getGreen(),LAFConstants.DARK_BLUE.getBlue());
              Color whitecolor = Color.WHITE;
              // On hover, a disabled button gets a light gray outline instead of a white one.
              if(!b.isEnabled())
                whitecolor = Color.LIGHT_GRAY;
              CompoundBorder roundBorder = BorderFactory.createCompoundBorder(new RoundedBorder(8, 2.0f, bgcolor,
                  whitecolor,whitecolor),emptyB);
              CompoundBorder totalBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), roundBorder);
              b.setBorder(totalBorder);
            }
            public void mouseExited(MouseEvent e)
            {
              if(b.isSelected())
                b.setForeground(Color.DARK_GRAY);
              else
                b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);
              Color bgcolor = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
              Color bluecolor = new Color(LAFConstants.DARK_BLUE.getRed(),LAFConstants.DARK_BLUE.getGreen(),LAFConstants.DARK_BLUE.getBlue());
              CompoundBorder roundBorder = BorderFactory.createCompoundBorder(new RoundedBorder(8, 2.0f, bgcolor,
                  bluecolor,bluecolor),emptyB);
              CompoundBorder totalBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), roundBorder);
              b.setBorder(totalBorder);
            }
          });
        }
      });
    }
    
  }
  

  /**
   * Applying the docked style first sets the colors, then the border replaces any existing one.
   * The 1 pixel outer and 4 pixel inner insets keep text away from the rounded edge.
   */
  public static void createRoundShadedBorder(JComponent comp, boolean bigRadius)
  {
    setDockedLookAndFeel(comp);
    Border emptyB = BorderFactory.createEmptyBorder(0,4,0,4);
    int radius = 8;
    if(bigRadius)
      radius = 16;
    CompoundBorder roundBorder = BorderFactory.createCompoundBorder(RoundedBorder.createRoundedBorder(radius, 1.0f, Color.LIGHT_GRAY,
        Color.DARK_GRAY),emptyB);
    comp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), roundBorder));
    if (comp instanceof JTextField)
      ( (JTextField) comp).setCaretColor(Color.WHITE);
  }
  public static void createRoundShadedBorder(JComponent comp, boolean bigRadius, Color bordercolor)
  {
    setDockedLookAndFeel(comp);
    Border emptyB = BorderFactory.createEmptyBorder(0,4,0,4);
    
    int radius = 8;
    // On Mac the larger 16 pixel radius is always used.
    if(UITools.isMac() || bigRadius)
      radius = 16;
    CompoundBorder roundBorder = BorderFactory.createCompoundBorder(RoundedBorder.createRoundedBorder(radius, 1.0f, Color.LIGHT_GRAY,
        bordercolor), emptyB);
    comp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), roundBorder));
    if (comp instanceof JTextField)
      ( (JTextField) comp).setCaretColor(Color.WHITE);
  }
  public static void setTitleBorder(JComponent comp, String title )
  {
    Color thinColor = Color.GRAY;
    // Only a top line is drawn, with a bold white title at the leading edge.
    comp.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createMatteBorder(1,0,0,0, thinColor), title, TitledBorder.LEADING, TitledBorder.TOP, RomexisLookAndFeel.getFont().deriveFont(Font.BOLD), Color.WHITE));
  }

  /**
   * Create a vertical panel with an array of components.
   * 
   * @param inputComponents
   *          more often text fields
   * @param addSpace
   *          Indicates if we should add a separator line for an array index
   * @return The input panel ready to add into other panel
   */
  public final static JPanel createVerticalComponentPanel(
      JComponent[] inputComponents,
      boolean[] addSpace)
  {
    Dimension spacing = new Dimension(DEFAULT_SPACING, 0);
    JPanel valuePanel = createEmptyPanel(BoxLayout.Y_AXIS);

    for (int i = 0; i < inputComponents.length; i++)
    {
      if ((addSpace != null) && (addSpace.length > i) && addSpace[i])
      {
        valuePanel.add(createSeparatorY());
      }

      if (inputComponents[i] != null)
        valuePanel.add(inputComponents[i]);
    }

    return valuePanel;
  }

  /**
   * Create a panel (vertical) for entering one text field
   * 
   * @param caption
   *          The text that shows up over the text field
   * @param textField
   *          The text field itself
   * @return one text field panel
   */
  public final static JPanel createVerticalInputPanel(String caption,
      JTextField textField)
  {
    JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

    // A leading space offsets the caption slightly from the field's left edge.
    JLabel nameLabel = new JLabel(" " + caption);
    nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    textField.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameLabel.setLabelFor(textField);
    panel.add(nameLabel);
    panel.add(textField);
    panel.add(createFillerY());

    return panel;
  }

  /**
   * Create a panel for entering many text fields (vertical)
   * 
   * @param caption
   *          The text that shows up over the text field
   * @param textField
   *          The text field itself
   * @return one text field panel
   */
  public final static JPanel createVerticalInputPanel(String[] caption,
      JTextField[] textField)
  {
    JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

    for (int i = 0; i < caption.length; i++)
    {
      if ((caption[i] != null) && (textField[i] != null))
      {
        JLabel nameLabel = new JLabel(" " + caption[i]);
        nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        textField[i].setAlignmentX(Component.LEFT_ALIGNMENT);
        nameLabel.setLabelFor(textField[i]);
        panel.add(nameLabel);
        panel.add(textField[i]);

        // No filler is added after the last index, even if that row was skipped.
        if (i < (caption.length - 1))
          panel.add(createFillerY());
      }
    }

    return panel;
  }

  /**
   * A panel that runs lazyInit once, the first time a componentShown event arrives. Subclasses put
   * their expensive building in lazyInit.
   */
  public static class LazyJPanel extends JPanel
  {
    boolean m_LazyInitDone = false;

    public LazyJPanel(int laf)
    {
      init(laf);
    }

    private void init(int laf)
    {
      setLayout(new BoxLayout(this, laf));
      setAlignmentX(Component.LEFT_ALIGNMENT);
      setAlignmentY(Component.TOP_ALIGNMENT);
      addComponentListener(new ComponentAdapter()
      {
        @Override
        public void componentShown(ComponentEvent e)
        {
          if (!m_LazyInitDone)
          {
            // The flag and the listener removal together make sure lazyInit runs only once, even
            // if more events were already queued.
            m_LazyInitDone = true;
            removeComponentListener(this);
            lazyInit();
          }
        }
      });
    }

    public void lazyInit()
    {
    }
  }
  
}
