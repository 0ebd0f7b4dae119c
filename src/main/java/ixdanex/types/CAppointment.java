/*
 * Bundles one Appointment with its resources, treatments and patient; the date, times, id and
 * status are read through from the wrapped Appointment.
 */
package ixdanex.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

import solmetra.types.CPatient;

import ixdanex.typesg.Appointment;
import ixdanex.typesg.Resource;
import ixdanex.typesg.Treatment;

public class CAppointment implements Serializable {
	protected Appointment m_Appointment;
	protected LinkedList<Resource> m_Resources;
	protected LinkedList<Treatment> m_Treatments;
	protected CPatient m_CPatient;

	public CAppointment(Appointment appointment, LinkedList<Resource> resources, LinkedList<Treatment> treatments, CPatient cPatient) {
		m_Appointment = appointment;
		m_Resources = resources;
		m_Treatments = treatments;
		m_CPatient = cPatient;
		// Sorts the caller's own list in place by resource name, ascending, so that list is
		// reordered, and a null list throws here.
		Collections.sort(m_Resources, new ResourceComparator());
	}

	/**
	 * Copies only references, so both objects share the same lists and patient, and no sort runs.
	 */
	public CAppointment(CAppointment cAppointment) {
		m_Appointment = cAppointment.m_Appointment;
		m_Resources = cAppointment.m_Resources;
		m_Treatments = cAppointment.m_Treatments;
		m_CPatient = cAppointment.m_CPatient;
	}

	public Appointment getAppointment() {
		return m_Appointment;
	}

	public LinkedList<Treatment> getTreatments() {
		return m_Treatments;
	}

	public LinkedList<Resource> getResources() {
		return m_Resources;
	}

	/**
	 * Builds a new list on each call, keeping resources whose type equals PROVIDER's value 2, in
	 * the constructor's name order.
	 */
	public LinkedList<Resource> getProviders() {
		LinkedList<Resource> ret = new LinkedList<>();
		for (Resource r : m_Resources) {
			if (r.getResourceType() == ResourceType.PROVIDER.intValue()) {
				ret.add(r);
			}
		}
		return ret;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/**
	 * Puts the last name first, e.g. last name A and first name B give "A B".
	 */
	public String getPatientName() {
		return m_CPatient.getLastName() + " " + m_CPatient.getFirstName();
	}

	public int getAppointmentDate() {
		return m_Appointment.getAppDate();
	}

	public int getAppointmentID() {
		return m_Appointment.getAppointmentID();
	}

	public int getAppStatus() {
		return m_Appointment.getAppStatus();
	}

	public int getStartTime() {
		return m_Appointment.getStartTime();
	}

	public int getEndTime() {
		return m_Appointment.getEndTime();
	}
}
