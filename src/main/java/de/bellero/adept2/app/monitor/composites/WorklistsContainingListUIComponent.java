package de.bellero.adept2.app.monitor.composites;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Defines the columns of the list of worklists containing an agent and provides corresponding
 * label providers.
 */
public class WorklistsContainingListUIComponent extends FilteredListUIComponent {

	/**
	 * These keys identify the columns; the same constants go to initColumns as hidden and initial
	 * columns, so registration and initialization stay in step.
	 */
	private static final String AGENT_ID_PROPERTY = "agentID";

	private static final String USERNAME_PROPERTY = "username";

	private static final String ORGPOSITION_ID_PROPERTY = "orgPositionID";

	private static final String ORGPOSITION_NAME_PROPERTY = "orgPositionName";

	private static final String WORKLIST_ID_PROPERTY = "worklistID";

	/**
	 * Creates the component with a full-selection table, sorting by label and the ID columns
	 * hidden.
	 * 
	 * @param parent
	 *            parent UI object of this component
	 */
	public WorklistsContainingListUIComponent(Composite parent) {
		super(Table.class, parent, SWT.FULL_SELECTION);
		setDefaultColumnComparator(new LabelColumnComparator());

		// Only the username and org position name stay visible; the three ID columns start hidden.
		String [] hiddenColumns = new String [] { AGENT_ID_PROPERTY, ORGPOSITION_ID_PROPERTY,
				WORKLIST_ID_PROPERTY };
		
		initColumns(null, hiddenColumns, USERNAME_PROPERTY, true);
	}

	@Override
	protected void registerColumns() {
		super.registerColumns();

		registerColumn(USERNAME_PROPERTY, "Username", SWT.LEFT, new ColumnData(2.0f),
				new AbstractWorklistContainingLabelProvider() {
					@Override
					protected String getText(QualifiedAgent agent, UUID worklistID) {
						return agent.getAgentUserName();
					}
				}, null);

		// IDs are right-aligned like the other numeric columns. Any sorting compares the label
		// text, so agent 10 may sort before agent 9.
		registerColumn(AGENT_ID_PROPERTY, "Agent ID", SWT.RIGHT, new ColumnData(2.0f),
				new AbstractWorklistContainingLabelProvider() {
					@Override
					protected String getText(QualifiedAgent agent, UUID worklistID) {
						return Long.toString(agent.getAgentID());
					}
				}, null);

		registerColumn(ORGPOSITION_NAME_PROPERTY, "Org Position", SWT.LEFT, new ColumnData(2.0f),
				new AbstractWorklistContainingLabelProvider() {
					@Override
					protected String getText(QualifiedAgent agent, UUID worklistID) {
						return agent.getOrgPositionName();
					}
				}, null);

		registerColumn(ORGPOSITION_ID_PROPERTY, "Org Position ID", SWT.RIGHT,
				new ColumnData(2.0f), new AbstractWorklistContainingLabelProvider() {
					@Override
					protected String getText(QualifiedAgent agent, UUID worklistID) {
						return Long.toString(agent.getOrgPositionID());
					}
				}, null);

		registerColumn(WORKLIST_ID_PROPERTY, "Worklist ID", SWT.RIGHT, new ColumnData(2.0f),
				new AbstractWorklistContainingLabelProvider() {
					@Override
					protected String getText(QualifiedAgent agent, UUID worklistID) {
						// The entry's value must not be null, since it is turned into text
						// directly.
						return worklistID.toString();
					}
				}, null);
	}

	// Nested classes

	/**
	 * This class is mostly needed to avoid a lot of redundant code in the actual label providers by
	 * getting rid of the cast to Map.Entry in every sub-class.
	 */
	protected abstract static class AbstractWorklistContainingLabelProvider
			extends ColumnLabelProvider {

		/**
		 * Rows must be Map.Entry<QualifiedAgent, UUID>. Only the Map.Entry cast is checked here,
		 * so a wrong key type fails later, when the key is used as a QualifiedAgent.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public final String getText(Object element) {
			// Final so each column overrides only the two-argument form and never repeats the
			// cast.
			Map.Entry<QualifiedAgent, UUID> entry = (Map.Entry<QualifiedAgent, UUID>) element;
			return getText(entry.getKey(), entry.getValue());
		}

		/**
		 * Implements the label logic for a specific column.
		 * 
		 * @param agent
		 *            Agent to return the text for
		 * @param worklistID
		 *            Worklist ID the agent is assigned to
		 */
		protected abstract String getText(QualifiedAgent agent, UUID worklistID);
	}
}
