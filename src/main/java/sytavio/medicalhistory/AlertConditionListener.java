/*
 * Receives alert messages for two separate groups, M and D, each added, removed or cleared alone
 * or together.
 */
package sytavio.medicalhistory;

public interface AlertConditionListener {
	public void addAlertM(String message);
	public void removeAlertM(String message);
	public void addAlertD(String message);
	public void removeAlertD(String message);
	public void clearAlerts();
	public void clearAlertsM();
	public void clearAlertsD();
}
