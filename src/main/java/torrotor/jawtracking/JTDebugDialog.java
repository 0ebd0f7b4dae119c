/*
 * Small dialog for editing four real numbers, d0 to d3, and passing them to the wrapper's
 * setKalmanFilterParameters. Each formatted field reports committed edits through propertyChange,
 * which copies the number into the matching double field. The RUN button later reads those
 * doubles, logs them and forwards them only if setJNAWrapper has supplied a wrapper. Mouse drags
 * on the dialog move it relative to two anchor points.
 */
package torrotor.jawtracking;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class JTDebugDialog extends JDialog implements PropertyChangeListener {
	 /**
	  * Stays null until setJNAWrapper gets a non-null wrapper; until then RUN skips the forwarding
	  * step.
	  */
	 JawTrackingJNAWrapper m_JNAWrapper;
	/**
	 * Last committed values of the four fields; they start at 0.0 to match the fields' initial
	 * display.
	 */
	private double d0Value = 0.0;
	private double d1Value = 0.0;
	private double d2Value = 0.0;
	private double d3Value = 0.0;
	private JFormattedTextField d0Field;
	private JFormattedTextField d1Field;
	private JFormattedTextField d2Field;
	private JFormattedTextField d3Field;
	Frame m_Owner;
	int nLocX=0;
	int nLocY=0;
	/**
	 * Anchor points for dragging. While orig is null a drag has no effect; otherwise the dialog is
	 * placed at loca, shifted by the pointer's offset from orig.
	 */
	Point orig=null;
	Point loca = null;
	
	public JTDebugDialog(Frame JTDebugFrame) {
		m_Owner = JTDebugFrame;
		setUndecorated(false);
		createGUI() ;

		
	}
	
	/**
	 * A null argument keeps any wrapper set earlier and only logs a message.
	 */
	public void setJNAWrapper(JawTrackingJNAWrapper external_JNAWrapper) {
		if (external_JNAWrapper != null) {
			m_JNAWrapper = external_JNAWrapper;
		}
		else {
			System.out.println("JTDebugDialog:JawTrackingJNAWrapper = null");
		}
	}
	
	 protected void createGUI() {
		 //Create the components.
		 NumberFormat realFormat = DecimalFormat.getInstance();
			 // Shows at least one and at most ten decimals, so the initial value reads as 0.0
			 // rather than 0. Separators follow the default locale.
			 realFormat.setMinimumFractionDigits(1);
			 realFormat.setMaximumFractionDigits(10);
		 
			 JLabel parameter1Label = new JLabel("d0");
			 JLabel parameter2Label = new JLabel("d1");
			 JLabel parameter3Label = new JLabel("d2");
			 JLabel parameter4Label = new JLabel("d3");
			  d0Field = new JFormattedTextField(realFormat);
			 d1Field = new JFormattedTextField(realFormat);
			 d2Field = new JFormattedTextField(realFormat);
			 d3Field = new JFormattedTextField(realFormat);
			     
			  d0Field.setValue(d0Value);
			  d1Field.setValue(d1Value);
			  d2Field.setValue(d2Value);
			  d3Field.setValue(d3Value);

			  d0Field.setColumns(10);
			  d1Field.setColumns(10);
			  d2Field.setColumns(10);
			  d3Field.setColumns(10);
		 
		 	// Listen for property changes on fields
			 d0Field.addPropertyChangeListener("value", this);
			 d1Field.addPropertyChangeListener("value", this);
			 d2Field.addPropertyChangeListener("value", this);
			 d3Field.addPropertyChangeListener("value", this);
	
			 parameter1Label.setLabelFor(d0Field);
			 parameter2Label.setLabelFor(d1Field);
			 parameter3Label.setLabelFor(d2Field);
			 parameter4Label.setLabelFor(d3Field);
		 
			 // Zero rows and one column stack the labels in a single column. The field pane uses
			 // the same grid, so each label lines up with its field.
			 JPanel labelPane = new JPanel(new GridLayout(0, 1));
			 labelPane.add(parameter1Label);
			 labelPane.add(parameter2Label);
			 labelPane.add(parameter3Label);
			 labelPane.add(parameter4Label);
		
			 JPanel fieldPane = new JPanel(new GridLayout(0, 1));
			 fieldPane.add(d0Field);
			 fieldPane.add(d1Field);
			 fieldPane.add(d2Field);
			 fieldPane.add(d3Field);
			 JPanel bi = new JPanel();
			 bi.setLayout(new BoxLayout(bi, BoxLayout.X_AXIS));
			 bi.setAlignmentY(JPanel.TOP_ALIGNMENT);
			 bi.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			 bi.add(Box.createHorizontalStrut(5));
			 bi.add(labelPane);
			 bi.add(fieldPane);
			 bi.add(Box.createHorizontalStrut(5));
			 add(bi);
		      
			 Action actionRun;
				actionRun = new AbstractAction(
			         "RUN", //$NON-NLS-1$ //name for button
			         (Icon) null) {
			        		@Override
			        		public void actionPerformed(ActionEvent e) {
			        			// Logs the four stored values, then forwards them in the order d0
			        			// to d3 when a wrapper is present.
			        			System.err.println("JTDebugDialog:double1: " + d0Value );
			        			System.err.println("JTDebugDialog:double2: " + d1Value );
			        			System.err.println("JTDebugDialog:double3: " + d2Value );
			        			System.err.println("JTDebugDialog:double4: " + d3Value );
			        			if (m_JNAWrapper != null)  { 
			        				 m_JNAWrapper.setKalmanFilterParameters(d0Value, d1Value, d2Value, d3Value);
			        			} // endif
			        		}
				};
				JPanel ro = new JPanel();
				ro.setLayout(new BoxLayout(ro, BoxLayout.Y_AXIS));
				ro.setAlignmentY(JPanel.TOP_ALIGNMENT);
				ro.setAlignmentX(JPanel.LEFT_ALIGNMENT);
				
				JButton b = new JButton(actionRun);
				// Adding bi here takes it out of the dialog, since a Swing component has only one
				// parent. The dialog therefore shows ro, with the fields above the RUN button.
				ro.add(bi);
				ro.add(b);
				add(ro);

				// Add Mouse Motion Listener to JDialog
				addMouseMotionListener(new MouseMotionAdapter() {
				    @Override
				    public void mouseDragged(MouseEvent e) {
				    	   Point p = new Point(e.getPoint());  
				    	   SwingUtilities.convertPointToScreen(p, m_Owner);	 				    
				    	   final Point curp = p;	

						   if (orig!=null) {
							// The move is deferred to the event queue, which is why orig is
							// checked again when the Runnable runs.
							SwingUtilities.invokeLater(new Runnable() {
				      			@Override
				      			public void run() {  
				      				if (orig!=null) {
				      					// Example: loca (100, 100), orig (500, 300) and a pointer
				      					// at (520, 310) give a new location of (120, 110).
				      					nLocX=loca.x - (orig.x-curp.x);
				      					nLocY=loca.y - (orig.y-curp.y);
				      					setLocation(nLocX, nLocY);
				     				}
				      			}
				      		});
						}
				      	}
				});
				pack();
	}
	
	@Override
	public void setLocation( int x, int y) {
		super.setLocation(x, y);
	}
		
	/**
	 * Listen for changes to the d0 to d3 values
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// The value event fires only when an edit is committed. DecimalFormat yields a Long for
		// whole input such as 2 and a Double for 2.5, so both are read through Number.
		Object source = e.getSource();
		if (source == d0Field) {
			d0Value = ((Number)d0Field.getValue()).doubleValue();
		} else if (source == d1Field) {
			 d1Value = ((Number)d1Field.getValue()).doubleValue();
		} else if (source == d2Field) {
			 d2Value = ((Number)d2Field.getValue()).doubleValue();
		} else if (source == d3Field) {
			d3Value = ((Number)d3Field.getValue()).doubleValue();
		}
	}

	/**
	 * Create the GUI and show it.
	 */
	public static void main(String[] args) {
		     // The frame is packed but never shown; it only serves as the dialog's owner and as
		     // the reference for drag coordinates.
		     JFrame frame = new JFrame("Jaw Tracking debug dialog");
             frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
             frame.pack(); 
		     JTDebugDialog jtDialog = new JTDebugDialog(frame);

		     jtDialog.setVisible(true);
		
	}
}
