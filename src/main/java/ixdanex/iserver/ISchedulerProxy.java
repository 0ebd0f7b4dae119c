/*
 * Declares the remote scheduling operations, grouped by entity: resources, default and daily
 * schedules, treatments, recurrences, clinics, clinic resources, resource bookings and
 * appointments. Most entities get the same three calls. Insert returns an entity object. Update
 * takes the old and the new object and returns one. A get call takes an object of the same type
 * and returns a LinkedList, raw for most types. Appointment and resource lookups instead return
 * the composite CAppointment and CResource wrappers. Every method declares RemoteException plus a
 * broad Exception, so callers must handle both.
 */
package ixdanex.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;

import zendania.iserver.IRomexisProxy;

import ixdanex.types.CAppointment;
import ixdanex.types.CResource;
import ixdanex.typesg.Appointment;
import ixdanex.typesg.Clinic;
import ixdanex.typesg.ClinicResource;
import ixdanex.typesg.DailySchedule;
import ixdanex.typesg.DefaultSchedule;
import ixdanex.typesg.Recurrence;
import ixdanex.typesg.Resource;
import ixdanex.typesg.ResourceBooking;
import ixdanex.typesg.Treatment;

/**
 * Extends IRomexisProxy, so an implementation must provide that interface's members as well as the
 * scheduling ones below.
 */
public interface ISchedulerProxy extends IRomexisProxy {
    public Resource insertResource(Resource resource) throws RemoteException, Exception;

    /**
     * Takes the prior and the new state as separate arguments and returns a Resource; every update
     * below uses the same two-argument form.
     */
    public Resource updateResource(Resource oldResource, Resource newResource) throws RemoteException, Exception;

    /**
     * Returns a raw LinkedList, so callers must cast each element; only getClinics and the
     * appointment queries return typed lists.
     */
    public LinkedList getResources(Resource exampleResource) throws RemoteException, Exception;

    public DefaultSchedule insertDefaultSchedule(DefaultSchedule defaultSchedule) throws RemoteException, Exception;

    public DefaultSchedule updateDefaultSchedule(DefaultSchedule oldDefaultSchedule, DefaultSchedule newDefaultSchedule) throws RemoteException, Exception;

    public LinkedList getDefaultSchedule(DefaultSchedule exampleDefaultSchedule) throws RemoteException, Exception;

    public DailySchedule insertDailySchedule(DailySchedule dailySchedule) throws RemoteException, Exception;

    public DailySchedule updateDailySchedule(DailySchedule oldDailySchedule, DailySchedule newDailySchedule) throws RemoteException, Exception;

    public LinkedList getDailySchedule(DailySchedule exampleDailySchedule) throws RemoteException, Exception;

    public Treatment insertTreatment(Treatment treatment) throws RemoteException, Exception;

    public Treatment updateTreatment(Treatment oldTreatment, Treatment newTreatment) throws RemoteException, Exception;

    public LinkedList getTreatment(Treatment exampleTreatment) throws RemoteException, Exception;

    public Recurrence insertRecurrence(Recurrence recurrence) throws RemoteException, Exception;

    public Recurrence updateRecurrence(Recurrence oldRecurrence, Recurrence newRecurrence) throws RemoteException, Exception;

    public LinkedList getRecurrences(Recurrence exampleRecurrence) throws RemoteException, Exception;

    public Clinic insertClinic(Clinic clinic) throws RemoteException, Exception;

    public Clinic updateClinic(Clinic oldClinic, Clinic newClinic) throws RemoteException, Exception;

    public LinkedList<Clinic> getClinics(Clinic exampleClinic) throws RemoteException, Exception;

    public ClinicResource insertClinicResource(ClinicResource clinicResource) throws RemoteException, Exception;

    public ClinicResource updateClinicResource(ClinicResource oldClinicResource, ClinicResource newClinicResource) throws RemoteException, Exception;

    public LinkedList getClinicResources(ClinicResource exampleClinicResource) throws RemoteException, Exception;

    public ResourceBooking insertResourceBooking(ResourceBooking resourceBooking) throws RemoteException, Exception;

    public ResourceBooking updateResourceBooking(ResourceBooking oldResourceBooking, ResourceBooking newResourceBooking) throws RemoteException, Exception;

    public LinkedList getResourceBookings(ResourceBooking exampleResourceBooking) throws RemoteException, Exception;

    public CAppointment getCAppointment(int appointmentID) throws RemoteException, Exception;

    /**
     * Overloads the id lookup above, taking an Appointment object instead of an int id; both
     * return one CAppointment bundling the appointment with its resources, treatments and patient.
     */
    public CAppointment getCAppointment(Appointment exampleAppointment) throws RemoteException, Exception;

    public LinkedList<Appointment> getAppointments(int startDate, int endDate, int patientID) throws RemoteException, Exception;

    /**
     * Takes the same int arguments as getAppointments, but each result is a CAppointment wrapper
     * rather than a bare Appointment.
     */
    public LinkedList<CAppointment> getCAppointments(int startDate, int endDate, int patientID) throws RemoteException, Exception;

    public CAppointment insertCAppointment(CAppointment appointments) throws RemoteException, Exception;

    public LinkedList<CAppointment> getDaysAppointments(int date) throws RemoteException, Exception;

    public LinkedList<CAppointment> getPatientCAppointments(int patientID) throws RemoteException, Exception;

    public CResource getCResource(int resourceID, int startDate, int endDate) throws RemoteException, Exception;

	/**
	 * The int day bounds have the same type as the start and end day a CResource stores; the
	 * overload above takes a resource id instead of a Resource.
	 */
	public CResource getCResource(Resource resource, int startDate, int endDate) throws RemoteException, Exception;
}
