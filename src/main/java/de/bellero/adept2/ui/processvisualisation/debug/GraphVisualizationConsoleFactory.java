package de.bellero.adept2.ui.processvisualisation.debug;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeFigureInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.NodeFigure;

import java.util.Stack;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * This class allows to see details about the process graph visualization on runtime.
 */

public class GraphVisualizationConsoleFactory implements IConsoleFactory, MouseListener {

	/**
	 * The console which contains different information about the visualization process
	 */
	protected final MessageConsole console;

	/**
	 * The stream into which the different information can be written to.
	 */
	protected MessageConsoleStream message;

	/**
	 * The active ProcessVisualiser of the workbench.
	 */
	protected ProcessVisualiser activeVisualisation;

	/**
	 * Default Constructor.
	 */
	public GraphVisualizationConsoleFactory() {
		// The single console is created once and reused across editors; switching editors clears
		// its document instead of creating a new console.
		console = new MessageConsole("GraphVisualizationConsole", null);
		initialize();
	}

	/**
	 * Initialization of the visualization process.
	 */ 
	private void initialize() {
		// Fetch the active visualizer of the active workbench instance.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Needs an active workbench window and page. With no visualiser active, the console
		// starts empty and attaches once one is activated.
		Object editor = page.getActiveEditor();

		// Create a new message console stream and listen to mouse clicks on the graph.
		message = console.newMessageStream();
		if (editor instanceof ProcessVisualiser) {
			activeVisualisation = (ProcessVisualiser) editor;
			message.println("Number of nodes: " + activeVisualisation.getTemplate().getNodes().size());
			// Clicks on the viewer's control reach mouseDown, where the event coordinates are used
			// to look up the edit part.
			activeVisualisation.getGraphicalViewer().getControl().addMouseListener(this);
		}

		// Follow the active editor when another part is activated.
		page.addPartListener(new IPartListener2() {

			/**
			 * If another editor was activated, move the mouse listener to it and clear the console.
			 */ 
			public void partActivated(IWorkbenchPartReference partRef) {
				// The listener only moves when a different visualiser editor becomes active, so
				// reactivating the same editor keeps the console output.
				Object editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				if (editor instanceof ProcessVisualiser && !editor.equals(activeVisualisation)) {
					// Detach from the old viewer before the field is reassigned; afterwards the
					// old control is no longer reachable and would keep calling mouseDown against
					// the new visualiser. There is no old viewer when none was active yet, and a
					// closed editor's viewer has no control any more.
					if (activeVisualisation != null && activeVisualisation.getGraphicalViewer().getControl() != null) {
						activeVisualisation.getGraphicalViewer().getControl().removeMouseListener(GraphVisualizationConsoleFactory.this);
					}
					activeVisualisation = (ProcessVisualiser) editor;
					// Clear first so the console shows only the newly active editor's node count
					// and clicks.
					clearConsoleDocument(console);
					message.println("Number of nodes: " + activeVisualisation.getTemplate().getNodes().size());
					activeVisualisation.getGraphicalViewer().getControl().addMouseListener(GraphVisualizationConsoleFactory.this);
				}
			}

			// Only activation matters; the remaining part events are ignored.
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}

			public void partClosed(IWorkbenchPartReference partRef) {}

			public void partDeactivated(IWorkbenchPartReference partRef) {}

			public void partHidden(IWorkbenchPartReference partRef) {}

			public void partInputChanged(IWorkbenchPartReference partRef) {}

			public void partOpened(IWorkbenchPartReference partRef) {}

			public void partVisible(IWorkbenchPartReference partRef) {}

		});
	}

	/**
	 * Opens the console with access to the console tab.
	 */
	public void openConsole() {
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		// Each call registers the same console instance created in the constructor.
		consoleManager.addConsoles(new IConsole[]{console});
	}

	/**
	 * Clears the complete console document (console tab view).
	 * @param mConsole
	 */
	public void clearConsoleDocument(MessageConsole mConsole) {
		// The existing message stream stays usable after the document text is replaced.
		mConsole.getDocument().set("");
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Generates some output on mouse click.
	 */
	public void mouseDown(MouseEvent e) {
		// Only clicks that resolve to a DefaultNodeEditPart produce output; clicks on connections,
		// branches or empty space print nothing.
		EditPart part = activeVisualisation.getGraphicalViewer().findObjectAt(new Point(e.x, e.y));
		NodeEditPart nodePart;
		// Check if a part was selected.
		if (part != null && part instanceof DefaultNodeEditPart) {
			nodePart = (DefaultNodeEditPart) part;
			generateConsoleOutput(nodePart);
		}
	}

	public void mouseUp(MouseEvent e) {
	}

	/**
	 * Generates console output the clicked node defined by a {@link NodeEditPart}.
	 * @param part
	 */
	public void generateConsoleOutput(NodeEditPart part) {
		// Models other than Node are skipped silently; every later cast of getModel() to Node
		// relies on this check.
		if (!(part.getModel() instanceof Node))
			return;

		if (part.getChildren().size() != 0) {
			message.println("Children of editpart for node with id: " + ((Node) part.getModel()).getID());
			NodeEditPart nodePart;
			BranchEditPart branchPart;
			// Print all children as IDs
			for (Object child : part.getChildren()) {
				if (child instanceof NodeEditPart) {
					nodePart = (NodeEditPart) child;
					// Child node edit parts are expected to hold a Node model as well.
					message.println("Child (NodeID): " + ((Node) nodePart.getModel()).getID());
				} else if (child instanceof BranchEditPart) {
					branchPart = (BranchEditPart) child;
					message.println("Child (BranchID): " + branchPart.getModel());
				}
			}
		} else {
			// The edit part has no children.
			message.println("EditPart for node with id: " + ((Node) part.getModel()).getID() + " does not have children");
		}

		// Generate the complete figure tree for the selected node.
		message.println("Figure tree for node with id: " + ((Node) part.getModel()).getID());
		// Requires a DefaultNodeEditPart even though the parameter is any NodeEditPart; mouseDown
		// only passes that type.
		printFigureTreeForFigure(((DefaultNodeEditPart) part).nodeFigure);

		// Print the container figure of the selected node.
		message.println("Container figure for node with id: " + ((Node) part.getModel()).getID());
		if (part instanceof BlockEditPart) {
			BlockEditPart blockPart = (BlockEditPart) part;
			IFigure container = blockPart.getContainerFigure();
			message.println("Container size: " + container.getChildren().size());
			for (Object child : container.getChildren()) {
				if (child instanceof NodeFigure) {
					NodeFigureInterface castedFigure = (NodeFigureInterface) child;
					message.println("Label: " + castedFigure.getPrimaryLabel().getText());
				} else {
					message.println(child.getClass().getName());
				}
			}
		} else {
			message.println("No container figure");
		}


		// Print the branch figure(s) (if there are any) of the selected node.
		message.println("Branch figure(s) for node with id: " + ((Node) part.getModel()).getID());
		if (part instanceof BlockEditPart) {
			BlockEditPart blockPart = (BlockEditPart) part;
			IFigure container = blockPart.getContainerFigure();
			for (Object child : container.getChildren()) {
				// Each non-node child of the container is expected to have at least one child, and
				// its first child is printed as the branch figure; an empty child list makes
				// get(0) throw.
				if (!(child instanceof NodeFigure)) {
					IFigure childFigure = (IFigure) child;
					IFigure branchFigure = (IFigure) childFigure.getChildren().get(0);
					message.println("Branch figure: node figure elements: ");
					printBranchFigure(branchFigure);
				}
			}
		} else {
			message.println("No branch figure");
		}
		// A blank line separates the output of successive clicks.
		message.println();
	}

	/**
	 * Prints a label with the label text or the name of the class for all elements of the complete figure tree for a given figure.
	 * @param figure The given figure.
	 */
	private void printFigureTreeForFigure(IFigure figure) {
		IFigure currentFigure;
		IFigure castedChild;
		// Depth-first walk with an explicit stack. Children are pushed in order and popped in
		// reverse: for children A, B, C the subtree of C prints first, then B, then A.
		Stack<IFigure> figureStack = new Stack<IFigure>();
		figureStack.push(figure);
		while (!figureStack.isEmpty()) {
			currentFigure = figureStack.pop();
			if (currentFigure instanceof NodeFigure) {
				NodeFigureInterface castedFigure = (NodeFigureInterface) currentFigure;
				message.println("Label: " + castedFigure.getPrimaryLabel().getText());
			} else if (currentFigure instanceof RoundedRectangle) {
				message.println("RoundedRectangle");
			} else if (currentFigure instanceof RectangleFigure) {
				message.println("RectangleFigure");
			} else if (currentFigure instanceof ImageFigure) {
				message.println("ImageFigure");
			} else {
				message.println("Not an instanceof NodeFigure: " + currentFigure.getClass().getName());
			}
			for (Object childFigure : currentFigure.getChildren()) {
				castedChild = (IFigure) childFigure;
				figureStack.push(castedChild);
			}
		}
	}

	/**
	 * Prints the elements of a given branch figure. Child figures that are no node figures
	 * are treated as container figures whose first child is the split node.
	 * @param figure The given branch figure.
	 */
	private void printBranchFigure(IFigure figure) {
		IFigure iFigure;
		NodeFigureInterface nodeFigure;
		NodeFigureInterface castedFigure;
		for (Object currentFigure : figure.getChildren()) {
			if (currentFigure instanceof NodeFigure) {
				castedFigure = (NodeFigureInterface) currentFigure;
				message.println("Label: " + castedFigure.getPrimaryLabel().getText());
			} else {
				iFigure = (IFigure) currentFigure;
				// A non-node child is treated as a nested container whose first child must be a
				// NodeFigureInterface, the split node.
				nodeFigure = (NodeFigureInterface) iFigure.getChildren().get(0);
				message.println("Container Figure; Label of split node: " + nodeFigure.getPrimaryLabel().getText());
			}
		}
	}

}
