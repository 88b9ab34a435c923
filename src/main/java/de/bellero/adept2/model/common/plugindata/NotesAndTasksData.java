/*
 * Typed view of a model element's notes, tasks and two documentation texts, all built from the
 * same nested NoteTask view. Notes and tasks are arrays of entries, while each documentation text
 * is a single entry. An entry records title, description, category, state, priority, effort,
 * responsible agents, a release-blocking flag, an icon, and who created and last changed it and
 * when. The task state enum also supplies its labels in declaration order.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

import java.util.UUID;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "NotesAndTasksData" of a model element: its notes, tasks and documentation.
 */
public interface NotesAndTasksData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "NotesAndTasksData";

	/** The categories offered for notes and tasks. */
	public static final String[] DEFAULT_CATEGORIES = { "General", "Documentation", "Modelling", "Implementation", "Test" };

	/**
	 * The state of a task.
	 */
	public enum TaskState {
		OPEN("Open"),
		ASSIGNED("Assigned"),
		CALCULATING("Calculating"),
		FINISHED("Finished");

		/** The label of the state. */
		public final String label;

		private TaskState(String label) {
			this.label = label;
		}

		/**
		 * @return the labels of all states in the order of {@link #values()}
		 */
		public static String[] getStateLabels() {
			// Builds a new array on every call. With the constants as declared, it holds Open,
			// Assigned, Calculating and Finished.
			TaskState[] states = values();
			String[] ret = new String[states.length];
			for (int i = 0; i < states.length; i++)
				ret[i] = states[i].label;
			return ret;
		}
	}

	/**
	 * A note, a task or a documentation text.
	 */
	public interface NoteTask {

		/**
		 * Title and description read as empty strings when unset, while the category has no
		 * default.
		 */
		@Attribute(name = "Title", defaultValue = "")
		public String getTitle();

		@AttributeSetter("Title")
		public void setTitle(String value);

		@Attribute(name = "Description", defaultValue = "")
		public String getDescription();

		@AttributeSetter("Description")
		public void setDescription(String value);

		@Attribute(name = "Category")
		public String getCategory();

		@AttributeSetter("Category")
		public void setCategory(String value);

		/**
		 * The default is given by the constant name OPEN, not by its label "Open".
		 */
		@Attribute(name = "State", defaultValue = "OPEN")
		public TaskState getState();

		@AttributeSetter("State")
		public void setState(TaskState value);

		/**
		 * @return the priority (see {@link de.bellero.adept2.model.globals.WorklistConstants.Priority})
		 */
		@Attribute(name = "Priority", defaultValue = "4000")
		public int getPriority();

		/**
		 * Uses the same default priority, 4000, as SchedulerData.
		 */
		@AttributeSetter("Priority")
		public void setPriority(int value);

		/**
		 * @return the estimated effort in milliseconds
		 */
		@Attribute(name = "Complexity", defaultValue = "0")
		public long getComplexity();

		/**
		 * Effort is in milliseconds, so two hours is 7200000.
		 */
		@AttributeSetter("Complexity")
		public void setComplexity(long value);

		/**
		 * @return the staff assignment rule of the agents responsible for the task
		 */
		@Attribute(name = "AssignmentRule")
		public String getAssignmentRule();

		@AttributeSetter("AssignmentRule")
		public void setAssignmentRule(String value);

		/**
		 * @return whether the task blocks the release of the template
		 */
		@Attribute(name = "BlocksRelease", defaultValue = "false")
		public boolean blocksRelease();

		@AttributeSetter("BlocksRelease")
		public void setBlocksRelease(boolean value);

		@Attribute(name = "IconID")
		public UUID getIconID();

		@AttributeSetter("IconID")
		public void setIconID(UUID value);

		@Attribute(name = "CreationAgent")
		public QualifiedAgent getCreationAgent();

		@AttributeSetter("CreationAgent")
		public void setCreationAgent(QualifiedAgent value);

		/**
		 * Creation and modification times both default to 0 when never set.
		 */
		@Attribute(name = "CreationTime", defaultValue = "0")
		public long getCreationTime();

		@AttributeSetter("CreationTime")
		public void setCreationTime(long value);

		@Attribute(name = "ModificationAgent")
		public QualifiedAgent getModificationAgent();

		@AttributeSetter("ModificationAgent")
		public void setModificationAgent(QualifiedAgent value);

		@Attribute(name = "ModificationTime", defaultValue = "0")
		public long getModificationTime();

		@AttributeSetter("ModificationTime")
		public void setModificationTime(long value);
	}

	/**
	 * Notes and tasks are separate attributes with the same entry shape.
	 */
	@Attribute(name = "Notes")
	public NoteTask[] getNotes();

	@AttributeSetter("Notes")
	public void setNotes(NoteTask[] value);

	@Attribute(name = "Tasks")
	public NoteTask[] getTasks();

	@AttributeSetter("Tasks")
	public void setTasks(NoteTask[] value);

	@Attribute(name = "FunctionalDocumentation")
	public NoteTask getFunctionalDocumentation();

	@AttributeSetter("FunctionalDocumentation")
	public void setFunctionalDocumentation(NoteTask value);

	@Attribute(name = "TechnicalDocumentation")
	public NoteTask getTechnicalDocumentation();

	@AttributeSetter("TechnicalDocumentation")
	public void setTechnicalDocumentation(NoteTask value);
}
