/*
 * Modal dialog that asks for one line of text under the ResDR overstrike-reason label and reports
 * whether the user confirmed it. getInput rebuilds the content on each call: it clears m_Result,
 * adds the text entry and the OK row, packs, positions the dialog over the parent component and
 * shows it. Because the dialog is modal, setVisible blocks until OK or Enter hides it, and only
 * then is the result returned. getText reads the field afterwards, so it works only once getInput
 * has run at least once.
 */
package sytavio.medicalhistory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.res.ResDR;

public class InputDialog extends JDialog {

    private JComponent m_Parent;
    private JTextField m_TextText;
    /**
     * Set to true only by OK or by Enter in a non-empty field; closing the window leaves it false.
     */
    private boolean m_Result;
    
    public InputDialog(JComponent parent, Frame frame) {
        // Passing true makes the dialog modal, which is what lets getInput block until the dialog
        // is hidden.
        super(frame,null,true);
        m_Parent = parent;
    }

    /**
     * Adds only an OK button, centred by glue on both sides, inside a row with a 250-pixel minimum
     * width and small vertical gaps.
     */
    private void createOkCancelRemove(JPanel panel, final JDialog dialog) {
        final JButton okb=new JButton("OK");
        okb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_Result=true;
                dialog.setVisible(false);
            }
        });
        JPanel box1=PanelFactory.createEmptyPanel(0);
        box1.add(Box.createHorizontalGlue());
        box1.add(okb);
        box1.add(Box.createRigidArea(new Dimension(4,4)));
        box1.add(Box.createHorizontalGlue());
        box1.setMinimumSize(new Dimension(250,10));
        box1.setPreferredSize(new Dimension(250,box1.getPreferredSize().height));
        JPanel box2=AuxStuff.createVerticalBox();
        box2.add(Box.createVerticalStrut(4));
        box2.add(box1);
        box2.add(Box.createVerticalStrut(4));
        panel.add(box2);
    }    
    
    private void createTextEntry(JPanel panel, final JDialog dialog) {
        JPanel box1=AuxStuff.createVerticalBox();
        JTextField textField = new JTextField();
        textField.setBorder(BorderFactory.createLoweredBevelBorder());
        m_TextText = textField;
        m_TextText.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter does nothing while the field is empty, whereas OK confirms even with no
                // text.
                if (m_TextText.getText().length() > 0) {
                    m_Result = true;
                    dialog.setVisible(false);
                }
            }
        });
        JPanel box2=AuxStuff.createHorizontalBox();
        box2.add(new JLabel(ResDR.L_GET_OVERSTRIKE_REASON));
        box2.add(Box.createHorizontalGlue());
        box1.add(box2);
        box1.add(textField);
        panel.add(box1);
    }
    
    /**
     * Throws NullPointerException if called before getInput has built the text field.
     */
    public String getText() {
        return m_TextText.getText();
    }

    public void centerOnComponent(Component component, Window window) {
        Dimension srcSize=component.getSize();
        Point srcPos = component.getLocationOnScreen();
        Dimension tgtSize=window.getSize();
        
        // Centred horizontally but placed only a third of the spare height down: a 600x400 parent
        // at (100,100) and a 300x100 dialog give x=(600-300)/2+100=250 and y=(400-100)/3+100=200.
        final int tgtX=(srcSize.width-tgtSize.width)/2+srcPos.x;
        final int tgtY=(srcSize.height-tgtSize.height)/3+srcPos.y;
        window.setBounds(tgtX, tgtY, tgtSize.width, tgtSize.height);
        window.setLocation(tgtX, tgtY);
    }
    
    public boolean getInput(String title) {
        setTitle( title );
        m_Result = false;
        JPanel box=PanelFactory.createEmptyPanel(1);
        // Removing the old content keeps repeated calls from stacking a second text entry and OK
        // row.
        getContentPane().removeAll();
        getContentPane().add(box);
        createTextEntry(box, this);
        createOkCancelRemove(box, this);
        box.add(Box.createVerticalGlue());
        this.pack();
        // The parent must be showing on screen, because getLocationOnScreen fails for a component
        // that is not.
        centerOnComponent(m_Parent, this);
        this.setVisible(true);
        return m_Result;
    }
    
    
}
