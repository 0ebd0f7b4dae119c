/*
 * Builds one row of a Swing selection list, along with the rows of any grouped child elements
 * stacked beneath it, and forwards user actions to the owning ObjectSelectionGroup. Exactly one
 * create method builds the row: a tool row, a basic element row, a header row, a slider row, a
 * colour-bar row or a comment row. The create methods read the show and placement flags once, so
 * those setters must be called before the create call; later changes have no effect on a built
 * row. Child elements must already have their base panels built, because every create method
 * appends each child's base panel to this one. Colour, alert, selection and bold changes pass down
 * through the grouped elements, and clicks on a child row act on its parent element.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.BoxIcon;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.compare.CompareUI;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

/**
 * Elements sort by their display text through the raw Comparable contract, so compareTo must only
 * be given other ObjectSelectionElement instances.
 */
public class ObjectSelectionElement implements Comparable {
	
	/**
	 * Non-null only while a placeholder fade is running; mouseEntered checks it so a second timer
	 * is never started over a running one.
	 */
	private Timer m_FadeInTimer = null;
	/**
	 * Fade step counter: it starts at 1 when a fade begins, and the timer stops once it passes 10.
	 */
	private int m_FadeInColor = 0;
	private ObjectSelectionGroup	m_OBGroup;
	/**
	 * Stays -1 until a create method that takes an id runs, so tool and header rows report -1.
	 */
	private int						m_Id = -1;
	/**
	 * Set only by createHeaderElementPanel, and passed back to the group when the header checkbox
	 * changes.
	 */
	private String					m_GroupKey;
	/**
	 * The horizontal row holding the label and buttons; it is one child of m_BasePanel.
	 */
	private JPanel					m_ElementPanel;
	/**
	 * Vertical container for this element's own row followed by each grouped element's base panel;
	 * this is the component callers place in their layout.
	 */
	private JPanel					m_BasePanel;
	private JLabel					m_TextLabel;
	private JTextField				m_TextField;
	private JCheckBox				m_Checkbox;
	private JToggleButton			m_2DButton;
	private JToggleButton			m_3DButton;
	private JButton					m_ColorButton;
	private JButton					m_DeleteButton;
	private JButton					m_AlignButton;
	private JToggleButton			m_EyeButton;
	private JToggleButton			m_VerticalArrowButton;
	private JButton					m_PropButton;
	private JToggleButton			m_LockButton;
	/**
	 * Created only by createPanel when the colour button is shown; setElementColor and the colour
	 * listener use it without a null check.
	 */
	private BoxIcon					m_Icon;
	private String					m_Text;
	private String					m_CommentText;
	private JLabel					m_CommentTextLabel;
	private JPanel					m_CommentPanel;
	private JTextField				m_CommentTextField;
	/**
	 * Placeholder shown while the comment is empty, drawn in the column background colour so it
	 * blends in until the mouse hovers.
	 */
	private String					m_EmptyCommentText = "Add comment";
	private String					m_TooltipText = null;
	private String					m_SliderValueUnit = "";
	/**
	 * Total pixel width of the row; each create method subtracts struts and button widths from it
	 * to size the label.
	 */
	private int						m_MaxWidth;
	private int						m_Height = 20;
	private Color					m_ElementColor;
	private Color					m_GroupColor = LAFConstants.DARK_BLUE;
	private Color					m_HeaderTextColor = Color.WHITE;
	private Color					m_ColumnTextColor = Color.BLACK;
	private Color					m_AlertBgColor = Color.PINK;
	private boolean					m_ShowCheckBox = true;
	private boolean					m_ShowColorButton = true;
	private boolean					m_ShowProperties = false;
	private boolean					m_Show2D = false;
	private boolean					m_Show3D = false;
	private boolean					m_ShowDeleteButton = false;
	private boolean					m_ShowLockButton = false;
	private boolean					m_ShowAlignButton = false;
	private boolean					m_ShowEyeButton = false;
	private boolean					m_ShowComment = false;
	private boolean					m_ShowVerticalArrowButton = false;
	private boolean					m_ToggleMode = false;
	/**
	 * Current toggled state; setToggled keeps the row colour in step with it.
	 */
	private boolean					m_PanelToggled = false;
	private boolean					m_CheckBoxFirst = false;
	/**
	 * When false, pressing the row flips its checkbox instead of selecting or toggling it.
	 */
	private boolean					m_PanelSelectingAllowed = true;
	/**
	 * Placeholder slider until createImageSliderElementPanel replaces it, so get/setSliderValue
	 * before then act on a default JSlider.
	 */
	private JSlider					m_Slider = new JSlider();
	private boolean					m_AlignButtonEnabled = false;
	/**
	 * Child rows shown under this one; the setter keeps this list unchanged when given null.
	 */
	private Vector<ObjectSelectionElement>	m_GroupedElements = new Vector<ObjectSelectionElement>();
	/**
	 * When set, clicks on this row select or toggle the parent element, using the parent's id and
	 * mode.
	 */
	private ObjectSelectionElement	m_ParentElement;
	private boolean						m_HeaderColors = false;
	private boolean						m_AlertState = false;
	private boolean						m_LockState = false;
	private Font						m_PlainFont = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 12);
	private Font						m_BoldFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
	/**
	 * Pattern "0" prints whole numbers only; with DecimalFormat's default half-even rounding, 2.5
	 * shows as "2" and 3.5 as "4".
	 */
	DecimalFormat						m_ValueFormat = new DecimalFormat("0");
	/**
	 * Factor applied to the raw integer slider value before it is formatted for display; the group
	 * still receives the unscaled value.
	 */
	private double						m_SliderScale = 1;
	
	
	/**
	 * Only stores the group and the width; no Swing component exists until one of the create
	 * methods runs.
	 */
	public ObjectSelectionElement(ObjectSelectionGroup grp, int maxWidth) {
		m_OBGroup = grp;
		m_MaxWidth = maxWidth;
	}

	/**
	 * The vector is stored by reference, not copied, and must be set before the create method for
	 * its rows to be added.
	 */
	public void setGroupedElements(Vector<ObjectSelectionElement> elems) {
		if (elems!=null)
			m_GroupedElements = elems;
	}
	
	public Vector<ObjectSelectionElement> getGroupedElements() {
		return m_GroupedElements;
	}
	
	/**
	 * Counts this row plus every descendant row recursively; an element with two children that
	 * each have one child gives 1 + 2 + 2 = 5.
	 */
	public int getRowCnt() {
		int cnt = 1;
		for (ObjectSelectionElement elem : m_GroupedElements) {
			cnt += elem.getRowCnt();
		}
		return cnt;
	}

	public void setParentElement(ObjectSelectionElement element) {
		m_ParentElement = element;
	}

	public void setHeaderColors(boolean headerColors) {
		m_HeaderColors = headerColors;
	}
	
	/**
	 * Builds a bold header-coloured tool row whose buttons act on the group's current selection
	 * rather than on a single element. The label gets whatever width remains after each shown
	 * control's strut and preferred width are subtracted. For example, with width 300, a 21-pixel
	 * checkbox placed last and a 24-pixel colour button, the steps are 300-6=294, then
	 * 294-2-24-2=266, then 266-4-21=241, and the closing 241-6 leaves the label 235.
	 */
	public void createToolPanel(String elementName) {
		int checkBoxWidth;
		int maxWidth, elemWidth;
		
		// The checkbox slot is taken as the look-and-feel checkbox icon width plus 8 pixels.
		checkBoxWidth = UIManager.getIcon("CheckBox.icon").getIconWidth()+8;
		maxWidth = m_MaxWidth;
		m_Text = elementName;
		
		m_TextLabel = new JLabel(m_Text);
		m_TextLabel.setHorizontalTextPosition(JLabel.CENTER);
		m_TextLabel.setFont(m_BoldFont);
		m_TextLabel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		m_TextLabel.setForeground(m_HeaderTextColor);
				
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBackground(m_OBGroup.getHeaderBackgroudColor());

		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		// Fires on the press whose click count exceeds one, so a double click reports
		// toolDoubleClicked once, on its second press.
		m_ElementPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount()>1) {
					m_OBGroup.toolDoubleClicked();
				}
			}
		});
		
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		elemWidth = maxWidth-6;
		
		// The checkbox is created even when hidden, so code that reads or flips it still has an
		// object. Only one of the two placement branches below adds it and its listener.
		m_Checkbox = new JCheckBox();
		if (m_ShowCheckBox && m_CheckBoxFirst) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ev) {
					m_OBGroup.allSelected(m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_Checkbox);
			elemWidth = elemWidth-4-checkBoxWidth;
		}
				
		if (m_ShowEyeButton) {
			m_EyeButton = (JToggleButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.allEyesSelected(m_EyeButton.isSelected());
							m_OBGroup.eyeSelected(m_EyeButton.isSelected());
						}
					},
					ResImg.loadIcon("i_eye_20.png"),
					ResImg.loadIcon("i_eye_20_s.png"),
					ResImg.loadIcon("i_eye_20.png"),
					ResImg.L_SHOW_HIDE,
					true, "");
			m_EyeButton.setOpaque(false);
			// The eye starts selected, so the first click reports false.
			m_EyeButton.setSelected(true);
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			elemWidth = elemWidth-m_EyeButton.getPreferredSize().width-8;
		}

		m_ElementPanel.add(m_TextLabel);

		if (m_ShowAlignButton) {
			m_AlignButton = (JButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.alignSelected();
						}
					},
					ResImg3D.loadIcon("i_align_20.png"),
					ResImg3D.loadIcon("i_align_20_s.png"),
					ResImg3D.loadIcon("i_align_20_h.png"),
					ResImg3D.L_ALIGN_IMPLANTS,
					false, "");
			m_AlignButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_AlignButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_AlignButton.getPreferredSize().width-4;
		}

		if (m_ShowLockButton) {
			m_LockButton = (JToggleButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.lockSelected(m_LockButton.isSelected());
						}
					},
					ResImg3D.loadIcon("i_locked_20.png"),
					ResImg3D.loadIcon("i_locked_20_s.png"),
					ResImg3D.loadIcon("i_locked_20.png"),
					ResImg.l_LOCK,
					true, "");
			m_LockButton.setOpaque(false);
			// The lock toggle starts selected, so the first click reports false.
			m_LockButton.setSelected(true);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_LockButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_LockButton.getPreferredSize().width-4;

		}

		if (m_ShowDeleteButton) {
			m_DeleteButton = (JButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Deletion happens only on YES; NO or closing the dialog leaves the
							// selection untouched.
							int sel = JOptionPane.showConfirmDialog
							(m_OBGroup.getDialogOwner(), ResImg.L_DELETE_SELECTED+"?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
					
							if (sel==JOptionPane.YES_OPTION) {
								m_OBGroup.deleteSelected();
							}
						}
					},
					ResImg.loadIcon("i_delete_20.png"),
					ResImg.loadIcon("i_delete_20_s.png"),
					ResImg.loadIcon("i_delete_20_h.png"),
					ResImg.L_DELETE_SELECTED,
					false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DeleteButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_DeleteButton.getPreferredSize().width-4;
		}
		

		if (m_ShowColorButton) {
			m_ColorButton = (JButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// A null colour from the chooser, as when nothing was picked, sends no
							// change to the group.
							Color col = new QuickColorChooser(new Dialog(m_OBGroup.getDialogOwner()), m_ElementPanel, null, false).getColor();
							if (col!=null) {
								m_OBGroup.colorOfSelectedChanged(col);
							}
						}
					},
					ResImg.loadIcon("i_choose_color_20.png"),
					ResImg.loadIcon("i_choose_color_20_h.png"),
					ResImg.loadIcon("i_choose_color_20_s.png"),
					ResImg.L_CHOOSE_COLOR,
					false, "");
			m_ColorButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			m_ElementPanel.add(m_ColorButton);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			elemWidth = elemWidth-2-m_ColorButton.getPreferredSize().width-2;
		}

		
		if (m_ShowCheckBox && !m_CheckBoxFirst) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ev) {
					m_OBGroup.allSelected(m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_Checkbox);
			elemWidth = elemWidth-4-checkBoxWidth;
		}
		
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		elemWidth = elemWidth-6;
		
		m_BasePanel.add(m_ElementPanel);
		// Each grouped element must already have been built, or a null panel would be added here.
		for (ObjectSelectionElement grp : m_GroupedElements) {
			m_BasePanel.add(grp.getBasePanel());
		}
		
		// Setting all four sizes pins the label's width, so BoxLayout cannot stretch or shrink it
		// away from the computed remainder.
		Dimension size = new Dimension(elemWidth, m_Height);
		m_TextLabel.setSize(size);
		m_TextLabel.setPreferredSize(size);
		m_TextLabel.setMaximumSize(size);
		m_TextLabel.setMinimumSize(size);
		
		// The base panel takes the full row width, and its height comes from this element's own
		// row.
		size = new Dimension(m_MaxWidth, m_ElementPanel.getPreferredSize().height);
		m_BasePanel.setSize(size);
		m_BasePanel.setPreferredSize(size);
		m_BasePanel.setMaximumSize(size);
		m_BasePanel.setMinimumSize(size);

	}	
	
	
	
	/**
	 * Builds a row for one element in the column colours. The id and colour are stored before
	 * createPanel runs, because createPanel builds the colour icon from m_ElementColor. The
	 * checkbox and colour-button listeners are attached here because createPanel leaves them
	 * unwired.
	 */
	public void createBasicElementPanel(int id, String elementName, Color elementColor) {		
		m_Id = id;
		m_ElementColor = elementColor;
		
		createPanel(elementName, m_OBGroup.getColumnBackgroudColor(), m_ColumnTextColor);
		
		// A tooltip set earlier through setTooltipText takes precedence over the element name.
		m_ElementPanel.setToolTipText(m_TooltipText==null ? elementName : m_TooltipText);

		
		// On press with selecting allowed: in toggle mode the target flips its toggled state and
		// reports the new state; otherwise it is painted in the select colour and reported as
		// selected. The target is the parent element when one is set, otherwise this element.
		m_ElementPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (m_PanelSelectingAllowed) {
					if (m_ParentElement!=null) {
						if (m_ParentElement.isToggleMode()) {
							if (m_ParentElement.isToggled())
								m_ParentElement.setToggled(false);
							else
								m_ParentElement.setToggled(true);
							// Reads the parent's toggled flag directly after flipping it, so the
							// group receives the state the parent now shows.
							m_OBGroup.elementToggled(m_ParentElement.getId(), m_ParentElement.m_PanelToggled);
						} else {
							m_ParentElement.setMousePressColor();
							m_OBGroup.elementSelected(m_ParentElement.getId());
						}
					} else {
						if (isToggleMode()) {
							if (isToggled())
								setToggled(false);
							else
								setToggled(true);
							m_OBGroup.elementToggled(m_Id, m_PanelToggled);
						} else {
							setMousePressColor();
							m_OBGroup.elementSelected(m_Id);
						}
					}
				} else {
					// With selecting disabled, a press flips the checkbox unless the row is
					// locked; the flip fires the checkbox listener and so reaches the group.
					if (!m_LockState)
						m_Checkbox.setSelected(!m_Checkbox.isSelected());
				}
			}
			// Release clears the press highlight only for non-toggle targets; toggled rows keep
			// their colour until toggled again.
			@Override
			public void mouseReleased(MouseEvent e) {
				if (m_PanelSelectingAllowed) {
					if (m_ParentElement!=null) {
						if (!m_ParentElement.isToggleMode())
							m_ParentElement.setDefaultColor();
					} else if (!m_ToggleMode)
						setDefaultColor();
				}
			}
		});
		
		
		// Each change of the checkbox, including programmatic ones from setSelected, is reported
		// with this element's id.
		if (m_ShowCheckBox) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ev) {
					m_OBGroup.elementCheckboxSelected(m_Id, m_Checkbox.isSelected());
				}
			});
		}
		
		
		if (m_ShowColorButton) {
			// The picked colour is compared with m_ElementColor; a cancelled pick or the same
			// colour sends nothing. Otherwise the button icon is recoloured and the group is told.
			m_ColorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Color col = new QuickColorChooser(new Dialog(m_OBGroup.getDialogOwner()), m_ElementPanel, null, false).getColor();
					if (col != null && !col.equals(m_ElementColor)) {
						m_Icon.setColor(col);
						m_OBGroup.elementColorChanged(m_Id, col);
					}
				}
			});
		}

		
	}

	/**
	 * Header rows use the header colours, and their checkbox reports the group key rather than an
	 * element id.
	 */
	public void createHeaderElementPanel(String groupKey, String elementName) {
		m_GroupKey = groupKey;
		
		createPanel(elementName, m_OBGroup.getHeaderBackgroudColor(), m_HeaderTextColor);
		
		if (m_ShowCheckBox) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ev) {
					m_OBGroup.groupCheckboxSelected(m_GroupKey, m_Checkbox.isSelected());
				}
			});
		}
	}
	
	/**
	 * Builds a row with an optional icon, a value label and a slider, and no checkbox or colour
	 * button. The label shows the scaled value while the group receives the raw slider integer.
	 * For example, with scale 0.1, format "0.0" and value 25, the label reads "2.5" and
	 * sliderValueChanged gets 25.
	 */
	public void createImageSliderElementPanel(int id, ImageIcon icon, int minimum, int maximum, int value, int widthOfIconTextPart, String elementName, DecimalFormat valFormat, double sliderScale) {
		
		m_Id = id;
		m_ShowCheckBox = false;
		m_ShowColorButton = false;
		m_SliderScale = sliderScale;
		m_ValueFormat = valFormat;

		m_TextLabel = new JLabel(m_ValueFormat.format(m_SliderScale*value));
		m_TextLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		m_TextLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		Dimension size = new Dimension(widthOfIconTextPart, m_Height);
		LayoutTools.setComponentSize(m_TextLabel, widthOfIconTextPart, m_Height);
		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(0.5f);
		// A line border is drawn only when child rows are stacked under this one.
		if (!m_GroupedElements.isEmpty())
			m_BasePanel.setBorder(BorderFactory.createLineBorder(m_OBGroup.getColumnBackgroudColor()));
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(0.5f);

		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		
		
		m_ElementPanel.add(Box.createHorizontalStrut(5));
		
		// When an icon is given, it adds its own 8-pixel gap on top of the 8-pixel strut that
		// always follows.
		if (icon != null) {
			JLabel jl = new JLabel("");
			jl.setFont(PanelFactory.m_SmallFont);
			jl.setIcon(icon);
			jl.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_ElementPanel.add(jl);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
		}
		
		m_ElementPanel.add(Box.createHorizontalStrut(8));
		
		m_ElementPanel.add(m_TextLabel);

		m_ElementPanel.add(Box.createHorizontalStrut(8));

		// Replaces the placeholder slider; JSlider throws IllegalArgumentException unless minimum
		// <= value <= maximum.
		m_Slider = new JSlider(JSlider.HORIZONTAL, minimum, maximum, value);
		m_Slider.setAlignmentX(JSlider.LEFT_ALIGNMENT);
		m_Slider.setAlignmentY(JSlider.CENTER_ALIGNMENT);

		m_Slider.addChangeListener(new ChangeListener() {
			@Override			
			public void stateChanged(ChangeEvent ev) {
				// The label is updated before the group is notified, so the group sees the new
				// value already displayed.
				m_TextLabel.setText(m_ValueFormat.format(m_SliderScale*m_Slider.getValue()));
				m_OBGroup.sliderValueChanged(m_Id, m_Slider.getValue());
			}
		});
		
		m_Slider.setOpaque(false);
		m_Slider.setToolTipText(elementName);
		m_ElementPanel.add(m_Slider);
		m_ElementPanel.add(Box.createHorizontalStrut(33));
			
		m_BasePanel.add(m_ElementPanel);
		for (ObjectSelectionElement grp : m_GroupedElements) {
			m_BasePanel.add(grp.getBasePanel());
		}
		// The base panel is sized through LayoutTools to the full row width and its current
		// preferred height, after the children are added.
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/** add gradient panel */
	public void createColorBarElementPanel(int id, Point2D[] controlPoints, Color[] availableColors, ImageController control, CompareUI parent) {
		// Builds a row whose only content is a GradientPanelElement colour panel sized to
		// m_MaxWidth. The checkbox and colour button are switched off, and no mouse or selection
		// listeners are added.
		m_Id = id;
		m_ShowCheckBox = false;
		m_ShowColorButton = false;

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(0.5f);
		if (!m_GroupedElements.isEmpty())
			m_BasePanel.setBorder(BorderFactory.createLineBorder(m_OBGroup.getHeaderBackgroudColor()));
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(0.5f);

		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());

		GradientPanelElement gpe = new GradientPanelElement(parent, control, m_MaxWidth, controlPoints, availableColors);
		m_ElementPanel.add(gpe.getColorPanel());
	
		m_BasePanel.add(m_ElementPanel);
		for (ObjectSelectionElement grp : m_GroupedElements) {
			m_BasePanel.add(grp.getBasePanel());
		}
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * Builds a text-only row whose label is fixed to the full row width and m_Height, with no
	 * listeners; the id is stored but nothing here reports it.
	 */
	public void createCommentElementPanel(int mod_text_panel_id, String comment) {
		m_Id = mod_text_panel_id;
		m_ShowCheckBox = false;
		m_ShowColorButton = false;

		m_TextLabel = new JLabel(comment);
		m_TextLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		m_TextLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		Dimension size = new Dimension(m_MaxWidth, m_Height);
		LayoutTools.setComponentSize(m_TextLabel, m_MaxWidth, m_Height);
		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(0.5f);
		if (!m_GroupedElements.isEmpty())
			m_BasePanel.setBorder(BorderFactory.createLineBorder(m_OBGroup.getHeaderBackgroudColor()));
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(0.5f);

		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		
		m_ElementPanel.add(m_TextLabel);

		m_ElementPanel.add(Box.createHorizontalStrut(8));

		m_BasePanel.add(m_ElementPanel);
		for (ObjectSelectionElement grp : m_GroupedElements) {
			m_BasePanel.add(grp.getBasePanel());
		}
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}


	
	/**
	 * Shared builder for basic and header rows. Controls are added in a fixed order: checkbox (if
	 * first), eye, vertical arrow, label, comment, 2D, 3D, properties, delete, colour, checkbox
	 * (if last), closing strut. Each shown control's width comes off the label's budget. Checkbox
	 * and colour-button listeners are left for the caller to attach.
	 */
	private void createPanel(String elementName, Color bgColor, Color foreColor) {
		int checkBoxWidth;
		int maxWidth, elemWidth;
		
		m_Text = elementName;
		checkBoxWidth = UIManager.getIcon("CheckBox.icon").getIconWidth()+8;
		maxWidth = m_MaxWidth;
		
		m_TextLabel = new JLabel(m_Text);
		m_TextLabel.setHorizontalTextPosition(JLabel.CENTER);
		m_TextLabel.setFont(m_PlainFont);
		m_TextLabel.setBackground(bgColor);
		m_TextLabel.setForeground(foreColor);
		m_TextLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
				
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBackground(bgColor);
		m_BasePanel.setAlignmentX(0.5f);
		// Rows with children get a header-coloured border to frame the group.
		if (!m_GroupedElements.isEmpty())
			m_BasePanel.setBorder(BorderFactory.createLineBorder(m_OBGroup.getHeaderBackgroudColor()));

		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(bgColor);
		m_ElementPanel.setAlignmentX(0.5f);
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		elemWidth = maxWidth-6;

		// An element already in alert state is built in the alert colour instead of bgColor.
		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
		}
		
		m_Checkbox = new JCheckBox();
		if (m_ShowCheckBox && m_CheckBoxFirst) {
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_Checkbox);
			elemWidth = elemWidth-4-checkBoxWidth;
		}

		if (m_ShowEyeButton) {
			m_EyeButton = (JToggleButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Unlike the tool row's eye, this one reports the change for this
							// element's id only.
							m_OBGroup.eyeSelected(m_Id, m_EyeButton.isSelected());
						}
					},
					ResImg.loadIcon("i_eye_20.png"),
					ResImg.loadIcon("i_eye_20_s.png"),
					ResImg.loadIcon("i_eye_20.png"),
					ResImg.L_SHOW_HIDE,
					true, "");
			m_EyeButton.setOpaque(false);
			m_EyeButton.setSelected(true);
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			elemWidth = elemWidth-m_EyeButton.getPreferredSize().width-8;
		}

		if (m_ShowVerticalArrowButton) {
			m_VerticalArrowButton = (JToggleButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.verticalArrowSelected(m_Id, m_VerticalArrowButton.isSelected());
						}
					},
					ResImg.loadIcon("d_threshold_up.png"),
					ResImg.loadIcon("d_threshold_down.png"),
					ResImg.loadIcon("d_threshold_up.png"),
					"Attached to upper / lower jaw",
					true, "");
			m_VerticalArrowButton.setOpaque(false);
			// The arrow toggle starts selected, showing its selected icon until clicked.
			m_VerticalArrowButton.setSelected(true);
			m_ElementPanel.add(m_VerticalArrowButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			elemWidth = elemWidth-m_VerticalArrowButton.getPreferredSize().width-8;
		}
		
		m_ElementPanel.add(m_TextLabel);
		
		// Only the struts are subtracted now; the comment panel's width is set at the end, once
		// the label's remaining budget is known.
		if (m_ShowComment) {
			m_CommentPanel = createCommentPanel(m_CommentText);
			m_CommentPanel.setToolTipText(m_CommentText);
			m_CommentPanel.setAlignmentY(0.5f);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_CommentPanel);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth -= 8;
		}
		
		if (m_Show2D) {
			m_2DButton = (JToggleButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.on2D(m_Id);
						}
					},
					ResImg.loadIcon("i_2d_white.png"),
					ResImg.loadIcon("i_2d_white_s.png"),
					ResImg.loadIcon("i_2d_white_h.png"),
					"Show in 2D",
					true, "");
			m_2DButton.setOpaque(false);
			m_ElementPanel.add(m_2DButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-m_2DButton.getPreferredSize().width-4;

		}

		if (m_Show3D) {
			m_3DButton = (JToggleButton)ButtonFactory.createButton
			(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.on3D(m_Id);
				}
			},
			ResImg.loadIcon("i_3d_white.png"),
			ResImg.loadIcon("i_3d_white_s.png"),
			ResImg.loadIcon("i_3d_white_h.png"),
			"Show in 3D",
			true, "");
	m_3DButton.setOpaque(false);
	m_ElementPanel.add(Box.createHorizontalStrut(4));
	m_ElementPanel.add(m_3DButton);
	m_ElementPanel.add(Box.createHorizontalStrut(4));
	elemWidth = elemWidth-4-m_3DButton.getPreferredSize().width-4;
		}

		if (m_ShowProperties) {
			m_PropButton = (JButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.onElementProperties(m_Id);
						}
					},
					ResImg.loadIcon("i_image_toolbar_16.png"),
					ResImg.loadIcon("i_image_toolbar_16_s.png"),
					ResImg.loadIcon("i_image_toolbar_16_h.png"),
					ResImg3D.TIP_PROPERTIES,
					false, "");
			m_PropButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_PropButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_PropButton.getPreferredSize().width-4;
		}
		
		if (m_ShowDeleteButton) {
			m_DeleteButton = (JButton)ButtonFactory.createButton
					(new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							m_OBGroup.deleteElement(m_Id);							
						}
					},
					ResImg.loadIcon("i_delete_20.png"),
					ResImg.loadIcon("i_delete_20_h.png"),
					ResImg.loadIcon("i_delete_20_s.png"),
					ResImg3D.TIP_DELETE_MEASUREMENT,
					false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DeleteButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_DeleteButton.getPreferredSize().width-4;
		}
		
		if (m_ShowColorButton) {
			// m_Icon is kept so a later colour change can recolour the 12x12 swatch without
			// rebuilding the button.
			m_Icon = new BoxIcon(m_ElementColor, 1);
			Dimension size = new Dimension(12, 12);
			m_ColorButton = new JButton(m_Icon);
			m_ColorButton.setSize(size);
			m_ColorButton.setPreferredSize(size);
			m_ColorButton.setMaximumSize(size);
			m_ColorButton.setMinimumSize(size);
			m_ColorButton.setToolTipText(ResImg3D.TIP_SELECT_COLOR);
			m_ColorButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_ColorButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			elemWidth = elemWidth-4-m_ColorButton.getPreferredSize().width-4;
		}

		if (m_ShowCheckBox && !m_CheckBoxFirst) {
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_Checkbox);
			elemWidth = elemWidth-4-checkBoxWidth;
		}
		
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		elemWidth = elemWidth-6;
		
		if (m_ShowComment) {
			// the comment panel takes the width left after the element text
			FontMetrics fm = new FontMetrics(m_PlainFont){};
			// The text width is measured in the plain font, even if the label later switches to
			// bold.
			int textWidth = (int)fm.getStringBounds(m_Text, null).getWidth();
			
			// The comment takes everything beyond the text width, and the next line reduces
			// elemWidth to exactly textWidth. For example, a budget of 200 and text 80 wide give
			// the comment 120 and the label 80.
			LayoutTools.setComponentSize(m_CommentPanel, elemWidth-textWidth, m_Height);
			elemWidth-=(elemWidth-textWidth);
		}
		
		// The label receives the remaining budget: the full remainder, or just the text width when
		// a comment is shown.
		LayoutTools.setComponentSize(m_TextLabel, elemWidth, m_Height);
		

		m_BasePanel.add(m_ElementPanel);
		for (ObjectSelectionElement grp : m_GroupedElements) {
			m_BasePanel.add(grp.getBasePanel());
		}
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}


	/**
	 * Paints this row and every descendant row in the group's select colour; the label is
	 * null-checked, but both panels must already exist.
	 */
	public void setMousePressColor() {
		if (m_TextLabel != null)
			m_TextLabel.setBackground(m_OBGroup.getSelectColor());
		m_ElementPanel.setBackground(m_OBGroup.getSelectColor());
		m_BasePanel.setBackground(m_OBGroup.getSelectColor());
		
		for (ObjectSelectionElement grp : m_GroupedElements) {
			grp.setMousePressColor();
		}
	}

	public void setToggleMode(boolean toggle) {
		m_ToggleMode = toggle;
	}

	public boolean isToggleMode() {
		return m_ToggleMode;
	}

	/**
	 * Stores the state and applies the matching colour: select colour when toggled, default or
	 * alert colour otherwise.
	 */
	public void setToggled(boolean toggled) {
		m_PanelToggled = toggled;
		if (toggled)
			setMousePressColor();
		else
			setDefaultColor();
	}

	public boolean isToggled() {
		return m_PanelToggled;
	}

	/**
	 * Restores the alert colour if the row is in alert state, otherwise the column background,
	 * then repeats this for each descendant.
	 */
	public void setDefaultColor() {
		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
		} else {
			m_TextLabel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		}
		
		for (ObjectSelectionElement grp : m_GroupedElements) {
			grp.setDefaultColor();
		}
	}

	/**
	 * Same effect as updateText; the label must already exist.
	 */
	public void setText(String elementName) {
		m_Text = elementName;
		m_TextLabel.setText(m_Text);
	}
	
	/**
	 * Before the comment panel exists, the text is only stored, and createPanel later passes it to
	 * createCommentPanel.
	 */
	public void setCommentText(String text) {
		m_CommentText = text;
		if (m_CommentTextLabel!=null)
			updateCommentLabel();
	}

	/**
	 * Takes effect only if called before createPanel builds the row.
	 */
	public void showCommentField(boolean show) {
		m_ShowComment = show;
	}
	
	/**
	 * Setting the value fires the change listener, if a slider row was built, so the label and
	 * group are updated too.
	 */
	public void setSliderValue(int val) {
		m_Slider.setValue(val);
	}
	
	public int getSliderValue() {
		return m_Slider.getValue();
	}

	/**
	 * Sets the checkbox only where it is shown, and descends into every child. A real state change
	 * fires the checkbox listener and so notifies the group.
	 */
	public void setSelected(boolean select) {
		if (m_ShowCheckBox)
			m_Checkbox.setSelected(select);
		
		for (ObjectSelectionElement grp : m_GroupedElements) {
			grp.setSelected(select);
		}
	}

	public void setLockButtonSelected(boolean select) {
		if (m_LockButton != null)
			m_LockButton.setSelected(select);
	}

	
	/**
	 * Returns false when no lock button was built.
	 */
	public boolean lockButtonSelected() {
		if (m_LockButton != null)
			return m_LockButton.isSelected();
		else
			return false;
	}

	
	/**
	 * Like the other show setters below, this only sets a flag that the next create call reads.
	 */
	public void showCheckBox(boolean visible) {
		m_ShowCheckBox = visible;
	}

	public void showColorButton(boolean visible) {
		m_ShowColorButton = visible;
	}

	public void showPropertiesButton(boolean visible) {
		m_ShowProperties = visible;
	}

	public void show2DButton(boolean visible) {
		m_Show2D = visible;
	}

	public void show3DButton(boolean visible) {
		m_Show3D = visible;
	}
	
	public void showAlignButton(boolean visible) {
		m_ShowAlignButton = visible;
	}

	public void showEyeButton(boolean visible) {
		m_ShowEyeButton = visible;
	}

	public void showVerticalArrowButton(boolean visible) {
		m_ShowVerticalArrowButton = visible;
	}

	public void setEyeButtonSelected(boolean select) {
		if (m_EyeButton != null)
			m_EyeButton.setSelected(select);
	}

	public void setVerticalArrowButtonSelected(boolean select) {
		if (m_VerticalArrowButton != null)
			m_VerticalArrowButton.setSelected(select);
	}

	public void showLockButton(boolean visible) {
		m_ShowLockButton = visible;
	}
	
	public void setCheckBoxFirst(boolean checkBoxFirst) {
		m_CheckBoxFirst = checkBoxFirst;
	}
	
	/**
	 * Needs a built row, since the label and panels are used without null checks. Clearing the
	 * alert restores the column background, and the state is passed to every descendant.
	 */
	public void setAlertState(boolean alarm) {
		m_AlertState = alarm;
		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
		} else {
			m_TextLabel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		}

		for (ObjectSelectionElement grp : m_GroupedElements) {
			grp.setAlertState(alarm);
		}
	}
	
	/**
	 * Only matters when panel selecting is disabled: a locked row ignores presses that would flip
	 * its checkbox.
	 */
	public void setLockState(boolean lock) {
		m_LockState = lock;
	}

	
	public void setBoldText(boolean bold) {
		m_TextLabel.setFont(bold ? m_BoldFont : m_PlainFont);
		
		for (ObjectSelectionElement grp : m_GroupedElements) {
			grp.setBoldText(bold);
		}
	}
	
	/**
	 * Does nothing unless the align button is shown and built; the enabled state is then recorded
	 * alongside the button.
	 */
	public void setAlignButtonEnabled(boolean enabled) {
		if (m_ShowAlignButton && m_AlignButton != null) {
			m_AlignButton.setEnabled(enabled);
			m_AlignButtonEnabled = enabled;
		}
	}
	
	/**
	 * Requires m_Icon, which exists only when a basic or header row was built with the colour
	 * button shown.
	 */
	public void setElementColor(Color col) {
		m_ElementColor = col;
		m_Icon.setColor(col);
		m_ElementPanel.repaint();
	}

	/**
	 * A null text is ignored and keeps any earlier tooltip; if the row is not built yet, the text
	 * is used when createBasicElementPanel runs.
	 */
	public void setTooltipText(String text) {
		if (text == null)
			return;
		
		m_TooltipText = text;
		if (m_ElementPanel!=null)
			m_ElementPanel.setToolTipText(m_TooltipText);
	}

	public void set2DSelected(boolean select) {
		if (m_2DButton != null)
			m_2DButton.setSelected(select);
	}

	public void set3DSelected(boolean select) {
		if (m_3DButton != null)
			m_3DButton.setSelected(select);
	}

	
	public void showDeleteButton(boolean visible) {
		m_ShowDeleteButton = visible;
	}

	/**
	 * Chooses between select/toggle behaviour and checkbox flipping for presses on a basic row.
	 */
	public void allowPanelSelecting(boolean enable) {
		m_PanelSelectingAllowed = enable;
	}
	
	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	/**
	 * The base panel's current laid-out height, not a computed row count.
	 */
	public int getHeight() {
		return m_BasePanel.getHeight();
	}
	
	public String getText() {
		return m_Text;
	}

	public void updateText(String text) {
		m_Text = text;
		m_TextLabel.setText(m_Text);
	}

	/**
	 * Reports false when the checkbox is hidden, whatever the hidden box's state.
	 */
	public boolean isCheckboxSelected() {
		if (m_ShowCheckBox)
			return m_Checkbox.isSelected();
		else
			return false;
	}
	
	/**
	 * Checks this row and its direct children only; grandchildren are not inspected.
	 */
	public boolean isAnyCheckboxSelected() {
		if (!isCheckboxSelected()) {
			for (ObjectSelectionElement elem : m_GroupedElements) {
				if (elem.isCheckboxSelected())
					return true;
			}
		} else {
			return true;
		}
		return false;
	}

	
	public int getId() {
		return m_Id;
	}

	/**
	 * Compares the stored texts, so both elements need text set by a create method; a non-element
	 * argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return m_Text.compareTo(((ObjectSelectionElement)o).getText());
	}
	
	
	/**
	 * Builds a comment area where a label is shown and a hidden text field replaces it on click,
	 * with all of its text selected. Pressing Enter commits the text, notifies the group and then
	 * swaps back to the label. Losing focus also commits and notifies, so the group may receive
	 * the same text again when focus leaves after Enter.
	 */
	public JPanel createCommentPanel(String commentText) {
		
		// A null comment is stored as an empty string, so it takes the dimmed-placeholder
		// branch below.
		if (commentText == null)
			m_CommentText = "";
		else
			m_CommentText = commentText;
		
		if (m_CommentText.isEmpty()) {
			m_CommentTextLabel = new JLabel(m_EmptyCommentText, SwingConstants.LEFT);
			// The placeholder is drawn in the column background colour, so it is effectively
			// invisible until the hover fade darkens it.
			m_CommentTextLabel.setForeground(m_OBGroup.getColumnBackgroudColor());
		} else {
			m_CommentTextLabel = new JLabel(m_CommentText, SwingConstants.LEFT);
			m_CommentTextLabel.setForeground(Color.BLACK);
		}

		m_CommentTextLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		m_CommentTextLabel.setHorizontalAlignment(JTextField.LEFT);
		JPanel cmpn = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        cmpn.setAlignmentY(0.5f);

		cmpn.setBackground(m_OBGroup.getColumnBackgroudColor());
        cmpn.setOpaque(false); 
		// The text field starts with the stored comment, which is empty when no comment was
		// given.
		m_CommentTextField = new JTextField(m_CommentText, 2);
		// The field uses the same bold small font as the label, so switching between them keeps
		// the text looking the same.
		m_CommentTextField.setFont(PanelFactory.m_SmallFont.deriveFont(Font.BOLD));
		m_CommentTextField.setBorder(null);
		m_CommentTextField.setHorizontalAlignment(JTextField.LEFT);

		// The action fires on Enter; the key listener below then hides the field on the key's
		// release.
		m_CommentTextField.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_CommentText = m_CommentTextField.getText();
				updateCommentLabel();
				m_OBGroup.commentValueChanged(m_Id, m_CommentText);
			}
		});
		
		m_CommentTextField.addFocusListener(new FocusListener() {
			@Override public void focusGained(FocusEvent e) {}
			@Override public void focusLost(FocusEvent e) {
				m_CommentText = m_CommentTextField.getText();
				updateCommentLabel();
				m_OBGroup.commentValueChanged(m_Id, m_CommentText);
			}
		});
        
        // The field starts hidden; only a click on the panel shows it.
        m_CommentTextField.setVisible(false);

        m_CommentTextField.addKeyListener(new KeyListener() {
			@Override public void keyTyped(KeyEvent e) { }
			@Override public void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					updateCommentLabel();
					m_CommentTextField.setVisible(false);
					m_CommentTextLabel.setVisible(true);
				}
			}
			@Override public void keyPressed(KeyEvent e) { }
		});
        
		// The label and field are capped at the full row width; createPanel later narrows the
		// whole panel to the comment's share.
		Dimension mid = new Dimension(m_MaxWidth, m_CommentTextLabel.getPreferredSize().height);
		m_CommentTextLabel.setPreferredSize(mid);
		m_CommentTextLabel.setMaximumSize(mid);
		m_CommentTextField.setPreferredSize(mid);
		m_CommentTextField.setMaximumSize(mid);

		m_CommentTextLabel.setFont(PanelFactory.m_SmallFont.deriveFont(Font.BOLD));
		// These centre settings override the LEFT alignments set earlier, so the comment text is
		// displayed centred.
		m_CommentTextLabel.setHorizontalAlignment(JLabel.CENTER);
		m_CommentTextField.setHorizontalAlignment(JTextField.CENTER);

		cmpn.add(m_CommentTextLabel);
		cmpn.add(m_CommentTextField);

        cmpn.addMouseListener(new MouseAdapter(){
        	@Override
			public void mouseClicked(MouseEvent evt){
        		// Ignored while editing, so clicks inside the visible field do not reset the
        		// selection.
        		if(m_CommentTextField.isVisible()) return;
				m_CommentTextLabel.setVisible(false);
				m_CommentTextField.setVisible(true);
				m_CommentTextField.requestFocus();
				m_CommentTextField.setSelectionStart(0);
				m_CommentTextField.setSelectionEnd(m_CommentTextField.getText().length());
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				// The fade runs only for an empty comment with no fade already running. Every 20
				// ms, each channel moves from LAFConstants.BACKGROUND toward black by (channel/10)
				// times the step, with integer division first. For example, red 235 gives a step
				// of 23, so after ten ticks red is 235-230=5, and the timer stops when the counter
				// reaches 11.
				if(m_FadeInTimer == null && m_CommentText.isEmpty()){
					m_FadeInColor = 1;
					m_FadeInTimer = new Timer(20, new ActionListener() {
						@Override public void actionPerformed(ActionEvent evt) {
							int r = LAFConstants.BACKGROUND.getRed();
							int g = LAFConstants.BACKGROUND.getGreen();
							int b = LAFConstants.BACKGROUND.getBlue();
							int r2 = 0;
							int g2 = 0;
							int b2 = 0;
							
							r = r-(r-r2)/10*m_FadeInColor;
							g = g-(g-g2)/10*m_FadeInColor;
							b = b-(b-b2)/10*m_FadeInColor;
							if(r < 0) r = 0;
							if(r > 255) r = 255;
							if(g < 0) g = 0;
							if(g > 255) g = 255;
							if(b < 0) b = 0;
							if(b > 255) b = 255;
							
							m_CommentTextLabel.setForeground(new Color(r, g, b));
							m_FadeInColor++;
							if(m_FadeInColor > 10){
								m_FadeInTimer.stop();
								m_FadeInTimer = null;
							}
						}
					});
					m_FadeInTimer.start();
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving stops any fade, and if the label is showing, updateCommentLabel resets
				// its colour, which hides the placeholder again.
				if(m_FadeInTimer != null){
					m_FadeInTimer.stop();
					m_FadeInTimer = null;
				}
				if (m_CommentTextLabel.isVisible()) {
					updateCommentLabel();
				}
			}
        });

		return cmpn;
	}


	/**
	 * Syncs the label, field and tooltip with m_CommentText. An empty comment shows the
	 * placeholder in the background colour and clears the field. It needs the comment panel, label
	 * and field to exist.
	 */
	private void updateCommentLabel() {
		if (m_CommentText.isEmpty()) {
			m_CommentTextLabel.setText(m_EmptyCommentText);
			m_CommentTextField.setText("");
			m_CommentPanel.setToolTipText(m_EmptyCommentText);
			m_CommentTextLabel.setForeground(m_OBGroup.getColumnBackgroudColor());
		} else {
			m_CommentTextLabel.setText(m_CommentText);
			m_CommentTextField.setText(m_CommentText);
			m_CommentTextLabel.setForeground(Color.BLACK);
			m_CommentPanel.setToolTipText(m_CommentText);
		}
	}

}
