package de.bellero.adept2.ui.notesandtasks.sections;

/** Interface for communication between non section classes and a section */
public interface NotesAndTaskChangeListener {

    /**
     * Checks if the element/table is currently in editable state
     *
     * @return true if this element is not editable, false otherwise
     */
    public boolean isReadOnly();

    /** Initiate changes persistence. */
    public void commitChanges();
}
