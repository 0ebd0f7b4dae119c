/*
 * Holds one resource with its default schedules, daily schedules and appointments, and answers
 * per-date queries from them. getWorkingHours prefers daily entries for the exact date and
 * otherwise uses default entries for that date's weekday. getAppointments filters the stored
 * appointments by date. Both queries iterate the stored lists, so those lists must not be null.
 */
package ixdanex.types;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import ixdanex.typesg.DailySchedule;
import ixdanex.typesg.DefaultSchedule;
import ixdanex.typesg.Resource;

public class CResource implements Serializable {
	protected Resource m_Resource;
	/**
	 * Set only by the second constructor; the first leaves it null, so getOriginalResource may
	 * return null.
	 */
	protected Object m_OriginalResource;
	protected LinkedList<DefaultSchedule> m_DefaultSchedule;
	protected LinkedList<DailySchedule> m_DailySchedule;
	protected LinkedList<CAppointment> m_CAppointments;
	protected int m_StartDay;
	protected int m_EndDay;

	public CResource(Resource resource, LinkedList<DefaultSchedule> defaultSchedule, LinkedList<DailySchedule> dailySchedule, LinkedList<CAppointment> cAppointments, int startDay, int endDay) {
		m_Resource = resource;
		m_DefaultSchedule = defaultSchedule;
		m_DailySchedule = dailySchedule;
		m_CAppointments = cAppointments;
		m_StartDay = startDay;
		m_EndDay = endDay;
	}

	public CResource(Resource resource, Object originalResource, LinkedList<DefaultSchedule> defaultSchedule, LinkedList<DailySchedule> dailySchedule, LinkedList<CAppointment> cAppointments, int startDay, int endDay) {
		m_Resource = resource;
		m_OriginalResource = originalResource;
		m_DefaultSchedule = defaultSchedule;
		m_DailySchedule = dailySchedule;
		m_CAppointments = cAppointments;
		m_StartDay = startDay;
		m_EndDay = endDay;
	}

	public int getResourceID() {
		return m_Resource.getResourceID();
	}

	public int getResourceType() {
		return m_Resource.getResourceType();
	}

	public Object getOriginalResource() {
		return m_OriginalResource;
	}

	/**
	 * The raw list holds either DailySchedule or DefaultSchedule entries, never both, because the
	 * fallback runs only when no daily entry matched; it is empty if neither kind matches.
	 */
	public LinkedList getWorkingHours(int date) {
		LinkedList workingHours = new LinkedList();
		for (DailySchedule dayHours : m_DailySchedule) {
			if (dayHours.getDay() == date)
				workingHours.add(dayHours);
		}
		// No daily schedule for the date: fall back to the default schedule of that weekday
		if (workingHours.size() == 0) {
			Calendar cal = RxTimeTools.getCalendar(date);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a DefaultSchedule
			// matches only if its weekDay uses that numbering; a Monday gives 2.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			for (DefaultSchedule dayHours : m_DefaultSchedule) {
				if (dayHours.getWeekDay() == dayOfWeek)
					workingHours.add(dayHours);
			}
		}
		return workingHours;
	}

	/**
	 * Matches each appointment's date by exact int equality and returns a new list, empty when
	 * nothing matches.
	 */
	public LinkedList<CAppointment> getAppointments(int date) {
		LinkedList<CAppointment> appointments = new LinkedList<>();
		for (CAppointment cAppointment : m_CAppointments) {
			if (cAppointment.getAppointmentDate() == date) {
				appointments.add(cAppointment);
			}
		}
		return appointments;
	}
}
