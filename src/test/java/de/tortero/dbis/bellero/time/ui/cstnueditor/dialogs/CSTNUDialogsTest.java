/*
 * Tests three editor dialogs on a shell. The time point dialog must have OK disabled right after
 * creation because its event ID is empty. The labeled value dialog must have OK disabled because
 * its trigger node is not in the network. After OK is pressed, the contingent constraint dialog
 * must keep the 3-second contingency of both edges it was opened on. The first two tests subclass
 * the dialog to capture the OK button in create, since JFace builds the button bar during
 * super.create.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * OK stays disabled while a freshly created dialog holds invalid input. Needs a display (xvfb-run).
 */
class CSTNUDialogsTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		// Display.getCurrent returns null when this thread never created a display, and then there
		// is nothing to dispose.
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@Test
	void timePointDialogOpensWithOkDisabledForTheEmptyEventId()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			Button[] ok = new Button[1];
			// Overriding create in an anonymous subclass lets the test call getButton, which is
			// protected in the JFace Dialog class.
			TimePointDialog dialog = new TimePointDialog(shell)
			{
				@Override
				public void create()
				{
					super.create();
					// Reading the button at the end of create captures it after the dialog has set
					// its initial enablement.
					ok[0] = getButton(IDialogConstants.OK_ID);
				}
			};
			dialog.create();
			// Nothing has been typed, so the event ID is still empty and OK has to stay disabled.
			assertFalse(ok[0].isEnabled());
		}
		finally
		{
			shell.dispose();
		}
	}

	@Test
	void labeledValueDialogKeepsOkDisabledForATriggerNotInTheNetwork()
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		// Both nodes share one node instance and differ only in their names, and only node a is
		// added to the network.
		LabeledTimePoint inNetwork = new DefaultLabeledNode(ni, "a", Proposition.EMPTY_PROPOSITION);
		LabeledTimePoint elsewhere = new DefaultLabeledNode(ni, "b", Proposition.EMPTY_PROPOSITION);
		// The network holds the single node a, no edges and an empty third list.
		DefaultCSTNU tcn = new DefaultCSTNU(List.of(inNetwork), Collections.<LabeledEdge>emptyList(), Collections.emptyList());
		// The value names node b, which the network does not hold, as its node, with distances of
		// -5 and -10.
		DefaultContingentLabeledValue value = new DefaultContingentLabeledValue(Proposition.EMPTY_PROPOSITION,
				ConstraintCase.UPPERCASE, new DefaultTimeDistance(-5, 0, 0, 0, 0), elsewhere, new DefaultTimeDistance(-10, 0, 0, 0, 0));

		Shell shell = new Shell(Display.getDefault());
		try
		{
			Button[] ok = new Button[1];
			LabeledValueDialog dialog = new LabeledValueDialog(shell)
			{
				@Override
				public void create()
				{
					super.create();
					ok[0] = getButton(IDialogConstants.OK_ID);
				}
			};
			// init has to come before create so that the dialog fills its controls from this
			// network and value.
			dialog.init(tcn, value);
			dialog.create();
			assertFalse(ok[0].isEnabled());
		}
		finally
		{
			shell.dispose();
		}
	}

	@Test
	void contingentDialogKeepsTheContingencyOfTheEdgesItWasOpenedOn()
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		LabeledTimePoint from = new DefaultLabeledNode(ni, "a", Proposition.EMPTY_PROPOSITION);
		LabeledTimePoint to = new DefaultLabeledNode(ni, "b", Proposition.EMPTY_PROPOSITION);
		DefaultCSTNU tcn = new DefaultCSTNU(List.of(from, to), Collections.<LabeledEdge>emptyList(), Collections.emptyList());
		// [[2,2],[7,7]] with a contingency of 3 seconds, as the dialog itself stores it
		DefaultTimeDistance contingency = new DefaultTimeDistance(3, 0, 0, 0, 0);
		// The backward edge runs from to to from with uppercase values of -2 and -7.
		LabeledEdge backward = new DefaultLabeledEdge(to, from, new DefaultLabeledValueSet(new LabeledValue[] { new DefaultContingentLabeledValueWithContingency(
				Proposition.EMPTY_PROPOSITION, ConstraintCase.UPPERCASE, new DefaultTimeDistance(-2, 0, 0, 0, 0), to, new DefaultTimeDistance(-7, 0, 0, 0, 0), contingency) }),
				true, false, FlowDirection.BACKWARD);
		// The forward edge runs from from to to with lowercase values of 7 and 2, and it shares
		// the same contingency object as the backward edge.
		LabeledEdge forward = new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(new LabeledValue[] { new DefaultContingentLabeledValueWithContingency(
				Proposition.EMPTY_PROPOSITION, ConstraintCase.LOWERCASE, new DefaultTimeDistance(7, 0, 0, 0, 0), to, new DefaultTimeDistance(2, 0, 0, 0, 0), contingency) }),
				true, false, FlowDirection.FORWARD);

		Shell shell = new Shell(Display.getDefault());
		try
		{
			ContingentConstraintDialog dialog = new ContingentConstraintDialog(shell);
			dialog.init(tcn, forward, backward);
			dialog.create();
			// Pressing OK makes the dialog produce the edges that getLabeledEdges returns in the
			// loop below.
			dialog.okPressed();
			for (LabeledEdge edge : dialog.getLabeledEdges())
			{
				// The first value of each returned edge must still hold the contingency of 3
				// seconds, which is read back with toSeconds.
				assertEquals(3, ((ContingentLabeledValueWithContingency) edge.getValue().getValues()[0]).getContingency().toSeconds());
			}
		}
		finally
		{
			shell.dispose();
		}
	}
}
