/*
 * Callback for switching something on or off with one flag.
 */
package sytavio.medicalhistory;

public interface EnableListener {
	public void setEnabled(boolean enabled);
}
