/*
 * Lists appointment status codes as int constants, matching the int that CAppointment.getAppStatus
 * returns.
 */
package ixdanex.types;

public class AppointmentStatus {
	public static final int NOT_SCHEDULED = 0;
	public static final int SCHEDULED = 1;
	public static final int CANCELLED = 2;
	public static final int MISSED = 3;
	public static final int RESCHEDULED = 4;
	public static final int CHECKED_IN = 5;
	public static final int CHECKED_OUT = 6;
}
