/*
 * Decides for each note whether it is shown, returning true to show it.
 */
package sytavio.ui;

import sytavio.notes.ADentalNote;

public interface INoteFilter {
	public boolean showThisNote(ADentalNote note);
}
