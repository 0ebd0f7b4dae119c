/*
 * Record of public fields with no methods: panel, name, ids, date, time, image and patient.
 */
package belsatec.types;

import java.awt.Image;

import javax.swing.JPanel;

import solmetra.types.CPatient;

public class PatientListElement
{
	public JPanel display;
	public String name;
	public String id;
	public int patient_id;
	public int date;
	public int time;
	public Image image;
	public CPatient patient;
}
