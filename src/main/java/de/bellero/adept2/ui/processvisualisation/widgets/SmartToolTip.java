package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;

/**
 * A tooltip of a data element which is automatically updated when clicked.
 * 
 */
public class SmartToolTip extends Label implements ActionListener, MouseListener {
	private Instance instance;
	private DataElement element;
	static Logger logger = LoggerTools.getLogger(SmartToolTip.class);

	/**
	 * Create a tooltip for the specified data element, which will be associated with the specified instance and displayed as tooltip of the graphical representation provided by the given figure.
	 * The value will be retrieved from the data manager associated with the instance (using instance.getID()).
	 */
	public SmartToolTip(Instance instance, DataElement element, IFigure figure) {
		super(" (Click the data element to refresh the value) ");
		this.instance = instance;
		this.element = element;		
		// The tooltip attaches itself to the figure and listens to its mouse, so clicking the
		// figure refreshes the value. Nothing is read here, which is why the first text only asks
		// for a click.
		figure.setToolTip(this);
		figure.addMouseListener(this);
	}	
	
	
	/**
	 * Refreshes the value exactly as a mouse release on the figure does.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		updateValue();
	}	
	

	/**
	 * Contacts the data manager to read the current value of the data element and updates the text of the tooltip to display the new value.
	 */
	private void updateValue() {
		String tooltip;
		try{
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			SessionToken session = service.getSessionToken();
			// The data manager is looked up again for the instance on every refresh; nothing is
			// cached between clicks.
			URI[] dataManager = service.getExecutionManager().getDataManager(session, this.instance.getID());
			ProcessUnawareAccess pua = service.getService(session, dataManager, DataManager.class).getProcessUnawareAccess();			
			
			tooltip = DataManagerTools.getDisplayStringFor(session, pua, this.instance.getID(), this.element.getID(), this.element.getDataType(), 100, logger);
		}catch(ServiceNotKnownException snke){
			tooltip = "(an internal error occurred)";			
			String msg = String.format("The data manager providing the value of the data element '%s' of process instance '%s' could not be retrieved.", this.element.getID(), this.instance.getID());
			logger.log(Level.SEVERE, msg, snke);
		}catch(InvalidDataTypeException e){
			tooltip = "(an internal error occurred)";
			
			String message = "An invalid data type exception has been thrown by the data manager tool - this is an internal error: The data element type of my instance, did not match the data element type known in the data manager.";
			logger.log(Level.SEVERE, message, e);						
		}
		
		// Both error paths set a placeholder first, so this line always runs once a lookup has
		// ended.
		setText(" " + tooltip + "  (Click to refresh) ");
	}
	

	@Override
	public void mouseDoubleClicked(MouseEvent me) {}

	@Override
	public void mousePressed(MouseEvent me) {}

	/**
	 * Only the release refreshes, so one click reads the value once; press and double-click do
	 * nothing.
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		updateValue();
	}
}
