package sytavio.notes;

/**
 * Receives the dental notes of the current patient from DentalNotesMgr: a replay starts with
 * clearNotes, hands on every note through addNote and ends with addedLastNote; a note added later
 * comes as addNote followed by addedLastNote.
 */
public interface DentalNoteListener
{
	/**
	 * Takes one note of the record.
	 */
	public void addNote(ADentalNote note);

	/**
	 * Called after the last note of a replay or after a single added note.
	 */
	public void addedLastNote();

	/**
	 * Returns true if this listener also wants the notes that no longer apply and the
	 * NO_LONGER_APPLIES notes themselves.
	 */
	public boolean receivesNoLongerAppliesNotes();

	/**
	 * Drops all notes received so far; a replay follows.
	 */
	public void clearNotes();
}
