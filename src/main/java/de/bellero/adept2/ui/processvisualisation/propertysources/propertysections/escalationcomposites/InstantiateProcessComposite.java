/*
 * Lets the user choose which process template an "instantiate process" escalation measure starts.
 * On construction it asks the client service for instantiable template references, keeps only
 * those InstantiateProcessMeasure accepts, and labels each by name plus the high 64 bits of its
 * ID. Two maps translate between label and ID, and comboInput fixes the order of the combo items.
 * getInput and setInput convert between the combo selection and the template ID held in the
 * attribute map, and modification is tracked by comparing the selected index.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.InstantiateProcessMeasure;
import de.bellero.adept2.model.common.plugindata.InstantiateProcessMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class InstantiateProcessComposite extends AbstractEscalationComposite {

	/**
	 * Label-to-ID lookup; two templates producing the same label collide, and the later one
	 * replaces the earlier.
	 */
	private Map<String, UUID> templateNameMap = new HashMap<String, UUID>();
	private Map<UUID, String> templateUUIDMap = new HashMap<UUID, String>();
	private Combo templateCombo;
	private int initialTemplate;

	String[] comboInput = new String[0];

	public InstantiateProcessComposite(Composite parent, int style) {
		super(parent, style);
		createChildControls();
	}

	@Override
	protected void createChildControls() {
		form.setText("Attributes of 'Start escalation process' action");
		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		toolkit.createLabel(body, "Select the template to instantiate:");

		templateCombo = new Combo(body, SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
		toolkit.adapt(templateCombo, true, false);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		templateCombo.setLayoutData(gridData);
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		SessionToken session = service.getSessionToken();
		Set<TemplateReference> templateRefs = service.getInstanceControl().getInstantiableTemplateReferences(session,
				false);

		for (TemplateReference templateRef : templateRefs) {
			// Add only valid templates
			if (!InstantiateProcessMeasure.isValidEscalationProcess(templateRef,
					service.getProcessModelFactory())) {
				continue;
			}

			// E.g. template "Order" whose ID has most significant bits 42 is labelled "Order
			// (#42)"; the bits are a signed long and can be negative.
			String name = String.format("%s (#%s)", templateRef.getName(),
					templateRef.getID().getMostSignificantBits());

			templateNameMap.put(name, templateRef.getID());
			templateUUIDMap.put(templateRef.getID(), name);
		}

		// Items appear in HashMap key order; comboInput keeps that order so a selection index maps
		// back to its label.
		comboInput = templateNameMap.keySet().toArray(new String[templateNameMap.size()]);
		templateCombo.setItems(comboInput);
		
		saveInitialValues();
	}

	@Override
	public Map<String, String> getInput() {
		Map<String, String> escalationAttributes = new HashMap<String, String>();
		InstantiateProcessMeasureData instantiateProcessData = ModelViewer
				.createView(escalationAttributes, InstantiateProcessMeasureData.class);

		UUID templateID;

		int selectionIndex = templateCombo.getSelectionIndex();

		// Index -1 means nothing is selected, which stores a null template ID.
		if (selectionIndex == -1) {
			templateID = null;
		} else {
			templateID = templateNameMap.get(comboInput[selectionIndex]);
		}

		instantiateProcessData.setTemplateID(templateID);

		return escalationAttributes;
	}

	@Override
	public void setInput(ISelection selection, Map<String, String> escalationAttributes) {
		InstantiateProcessMeasureData instantiateProcessData = ModelViewer
				.createView(escalationAttributes, InstantiateProcessMeasureData.class);

		UUID templateID = instantiateProcessData.getTemplateID();

		// An unknown or filtered-out template gives null here. The current combo selection is then
		// cleared.
		String name = templateUUIDMap.get(templateID);

		if (name != null) {
			int index = 0;
			// The name came from templateUUIDMap, so it is among comboInput and the search finds
			// it; 0 is only the starting value.
			for (int i = 0; i < comboInput.length; i++) {
				if (comboInput[i].equals(name)) {
					index = i;
					break;
				}
			}

			templateCombo.select(index);
		} else {
			templateCombo.deselectAll();
		}
		
		saveInitialValues();
	}

	@Override
	public boolean isModified() {
		boolean ret = false;
		if (!isDisposed()) {
			// Both indexes may be -1, so clearing a selection also counts as a change.
			ret |= initialTemplate != templateCombo.getSelectionIndex();
		}
		return ret;
	}

	@Override
	public void unsetModified() {
		saveInitialValues();
	}
	
	private void saveInitialValues() {
		// Snapshot of the current index, with -1 for no selection, compared in isModified.
		initialTemplate = templateCombo.getSelectionIndex();
	}
}
