/*
 * Renders tree cells with DefaultTreeCellRenderer from each value's toString and no tooltip. Its
 * inner TreeTextArea label wraps long text: when the text is wider than the parent's width minus
 * the child indentation, it breaks the words into HTML lines and sets a preferred height of 19
 * pixels per line. setSelect and setFocus switch the background and border using the look-and-feel
 * Tree colours.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;

class MultiLineCellRenderer extends DefaultTreeCellRenderer
	{
	protected JLabel icon;
	protected TreeTextArea text;
	/**
	 * Pixel indentation subtracted from the parent's width to get the room left for text.
	 */
	protected int m_ChildIndent;
	protected JComponent m_Parent;
	
	public MultiLineCellRenderer(JComponent parent, int childIndentation)
		{
		m_Parent = parent;
		m_ChildIndent = childIndentation;
		}


    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
		String sValue = value.toString();
		String tooltip = null;
		
		// The value's string is passed instead of the node itself, so what is drawn depends only
		// on toString.
		super.getTreeCellRendererComponent(tree, sValue, selected, expanded, leaf, row, hasFocus);

		
		setToolTipText(tooltip);
		return this;
		}
			
	
	
public Dimension getPreferredSize()
	{
	return super.getPreferredSize();
	}
	
public Dimension getSuperPreferredSize()
	{
	return super.getPreferredSize();	
	}
	
public void setBackground(Color c)
	{
		super.setBackground(c);
	}

	
	void setSelect(boolean selected)
		{
		Color bgColor;
		if(selected)
			{
			bgColor = javax.swing.UIManager.getColor("Tree.selectionBackground");
			System.out.println("setting bg color:" +bgColor);
			}
		else
			bgColor = javax.swing.UIManager.getColor("Tree.textBackground");
		super.setBackground(bgColor);
		}
		
		
	void setFocus(boolean focused)
		{
		if(focused)
			setBorder(BorderFactory.createLineBorder(javax.swing.UIManager.getColor("Tree.selectionBorderColor")));
		else
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
		
	class TreeTextArea extends JLabel
		{
    	Dimension preferredSize;

	    TreeTextArea()
			{
	    	super();
			setOpaque(true);
			}

		/**
		 * A null background makes the label use its parent's background; ColorUIResource marks
		 * colours supplied by the look and feel.
		 */
		public void setBackground(Color c)		// look-and-feel default colors are ignored
			{
			if(c instanceof ColorUIResource)
				c = null;
			super.setBackground(c);
			}

		/**
		 * A null size is ignored, so once a preferred size is set it is never reset to the
		 * computed one.
		 */
		public void setPreferredSize(Dimension size)
			{
			if(size!=null) preferredSize = size;
			}	
	
		public Dimension getPreferredSize()
			{
			if(preferredSize==null) return super.getPreferredSize();
			return preferredSize;
			}	

		public void setText(String s)
			{
			super.setText(s); // call normal setText
			
			// The available width is the parent's current width minus the indentation. Wrapping is
			// skipped when that width is 200 or less.
			int width = m_Parent.getSize().width-m_ChildIndent;
			
			JLabel label = this;
			int labelWidth = super.getPreferredSize().width;
			
			int lines = 1;
			// wrap words onto html lines when the text is wider than the available space
			if(labelWidth>width && width>200)
				{
				label.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
				String s1 = label.getText();
				// s1 is the current line, s2ip is that line before the latest word, and the
				// scratch label lab measures s1. Example: if "aa bb" fits but "aa bb cc" does not,
				// then after "cc" s3 is "aa bb<br>" and s1 is "cc".
				String[] s2 = s1.split(" ");
				JLabel lab = new JLabel();
				s1 = "";
				String s2ip = "";
				String s3 = ""; // html layout

				for(String s4 : s2)
					{
					if(s1.length()>0)									
						{
						s2ip = s1;
						s1 += " " + s4;
						}
					else
						{
						s1 += s4;
						s2ip = s1;
						}
					lab.setText(s1);					
					if(lab.getPreferredSize().width > width)				
						{
						s3 += s2ip + "<br>";
						lines++;
						// When the first word of a line overflows alone, s2ip and s1 are the same
						// String object, so that word goes out on its own line and s1 restarts
						// empty.
						if (s2ip == s1)
						    s1 = "";    // Single long words don't work with a html break
						else
						    s1 = s4;
						}
					}
				// The last unfinished line is appended without a break.
				s3 += s1;

				// Text that already starts with <html> is not wrapped in a second tag.
				if(!s3.toLowerCase().startsWith("<html>"))
					s3 = "<html>" + s3 + "</html>";
				super.setText(s3);
				}
			if (lines < 1)
			    lines = 1;
			// The preferred height is 19 pixels per line and the width gets 6 extra pixels; for
			// example, three lines give a height of 57.
			setPreferredSize(new Dimension(super.getPreferredSize().width+6, 19*lines));
			}
	
		void setSelect(boolean selected)
			{
			Color bgColor;
			if(selected)
				bgColor = javax.swing.UIManager.getColor("Tree.selectionBackground");
			else
				bgColor = javax.swing.UIManager.getColor("Tree.textBackground");
			super.setBackground(bgColor);
			}
		
		void setFocus(boolean focused)
			{
			if(focused)
				setBorder(BorderFactory.createLineBorder(UIManager.getColor("Tree.selectionBorderColor")));
			else
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
		}
	}
