/*
 * An empty JPanel that keeps the DentalRecord passed to its constructor and adds no components;
 * the numeric index constants are private static ints that only this class can read.
 */
package sytavio.ui;

import javax.swing.JPanel;

public class ExamButtons extends JPanel {

	private DentalRecord m_DRI;
	
	private static int TMJ_OCCUSAL_INDEX = 30400;
	private static int ORTHODONTIC_CLINICAL_ASSESMENT_INDEX = 31300;
	private static int ACUTE_PAIN_INDEX = 31500;
	private static int TRAUMA_INDEX = 31600;
	private static int TOOTH_ANOMALIES_INDEX = 31400;
	private static int IMPLANT_INDEX = 200037;
	private static int FISSURE_SEALING_INDEX = 200034;
	private static int DEFECT_INDEX = 200035;
	private static int OVERHANG_INDEX = 200036;
	
	private static int ORAL_STATUS_UPDATE_INDEX = 200;
	private static int TEXT_INDEX = 200040;
	
	public ExamButtons(DentalRecord DRI) {
		super();
		m_DRI = DRI;
	}
}
