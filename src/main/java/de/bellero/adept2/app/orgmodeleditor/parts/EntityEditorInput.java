package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.NullArgumentException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * An EditorInput for an Entity, i.e. it holds the <code>Entity</code> to edit,
 * described by the <code>AttributeMetaData</code>.
 */
public class EntityEditorInput implements IEditorInput {
	/**
	 * The base entity, as last loaded or saved; all edits go to the delta.
	 */
	private Entity entity;
	private AttributeMetaData attributeMetaData;
	private DeltaEntity delta;

	/**
	 * Constructor for an EntityEditorInput. The Entities to initialize this
	 * EditorInput with can either be fetched already updated from the database,
	 * or this can be done using the <code>reload</code> method of this class.
	 * 
	 * @param entity
	 *            The <code>Entity</code> to edit.
	 * @param attributeMetaData
	 *            The <code>AttributeMetaData</code> describing this
	 *            <code>Entity</code>.
	 */
	public EntityEditorInput(Entity entity, AttributeMetaData attributeMetaData) {
		super();

		if (entity == null)
			throw new NullArgumentException("The parameter 'entity' must not be null");
		if (attributeMetaData == null)
			throw new NullArgumentException("The parameter 'attributeMetaData' must not be null");
		this.entity = entity;
		this.attributeMetaData = attributeMetaData;
		// The delta wraps the base entity, so it starts with no changes.
		this.delta = new DeltaEntity(this.entity);
	}

	/**
	 * A getter method that returns the <code>Entity</code> that this instance of
	 * an EntityEditorInput holds.
	 * 
	 * @return The <code>Entity</code> held by this instance.
	 */
	public Entity getEntity() {
		// Callers receive the delta, so their edits are tracked against the base and their reads
		// fall back to it.
		return this.delta;
	}

	/**
	 * A getter method that returns the <code>AttributeMetaData</code>
	 * describing the Entity held by this instance of an EntityEditorInput.
	 * 
	 * @return The <code>AttributeMetaData</code> describing the
	 *         <code>Entity</code>.
	 */
	public AttributeMetaData getAttributeMetaData() {
		return this.attributeMetaData;
	}

	/**
	 * Checks whether and which values of the base entity are changed in the
	 * entity of this input.
	 * 
	 * @return <code>true</code> when this entity is changed with respect to the
	 *         base entity, <code>false</code> else.
	 */
	public boolean wasChanged() {
		return this.delta.wasChanged();
	}

	/**
	 * Checks whether the value of the base entity's attribute is changed in the
	 * current entity.
	 * 
	 * @param attrName
	 *            The name of the attribute.
	 * @return <code>true</code> when the attribute is contained in this delta
	 *         entity, <code>false</code> else.
	 */
	public boolean wasChanged(String attrName) {
		return this.delta.wasChanged(attrName);
	}

	/**
	 * Gives all changes of the current entity in relation to the base
	 * entity.<br>
	 * Returns an Entity that contains all attributes which have changed values
	 * compared to the base entity.
	 * 
	 * @return changes
	 */
	public Entity getChanges() {
		return this.delta.getChanges();
	}


	public boolean isNewEntity() {
		// An entity without an id has not been persisted yet.
		return this.getEntity().isNull("id");
	}
	
	/**
	 * Resets all values with respect to the base entity that were changed in
	 * the entity of this input (delta entity).
	 */
	public void resetAll() {
		this.delta.resetAll();
	}

	/**
	 * Resets a single attribute value with respect to the base entity.
	 * 
	 * @param attrName
	 *            The name of the attribute to reset.
	 * @throws IllegalArgumentException
	 *             If there is no attribute <code>attrName</code>.
	 */
	public void reset(String attrName) {
		this.delta.reset(attrName);
	}
	
	/**
	 * Updates or creates a managed Entity with all of its changed values in a
	 * persistence layer. Use method <code>reload</code> to actually fetch the
	 * up-to-date entity.
	 * 
	 * @param orgModelManager
	 *            the org model manager (interface) that is responsible for the
	 *            persistence.
	 * @throws OrgModelException
	 * @throws PasswordPolicyException
	 * @throws DataSourceException
	 */
	public void save(OrgModelManager orgModelManager) throws OrgModelException, PasswordPolicyException, DataSourceException {
		// Changes are collected before the id is set, so a newly created entity's id is not sent
		// along as a change.
		Entity changes = this.delta.getChanges();
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		// A null id means the entity does not exist yet and must be created.
		if (this.delta.isNull("id")) {
			// create new one and set Id in editor input
			long id = orgModelManager.getModelChangeOperations().createEntity(session, changes);
			// The generated id goes into the delta and reaches the base entity through
			// propagateAll below.
			this.delta.setInteger("id", id);
		} else {
			// update existing one (include Id for identification)
			changes.setInteger("id", this.delta.getInteger("id"));
			// The id is added to the changes only so the update can identify the entity.
			orgModelManager.getModelChangeOperations().updateEntity(session, changes);
		}
		// Propagation runs only after the create or update call returns. If persistence throws,
		// the edits stay pending in the delta.
		this.delta.propagateAll();
	}

	/**
	 * Fetches the currently managed <code>Entity</code> and renews the
	 * <code>AttributeMetaData</code> for it (i.e. in case the
	 * <code>EntityType</code> changed)
	 * 
	 * @param orgModelManager
	 *            the OrgModelManager instance to get the metaData from
	 * @throws OrgModelException
	 * @throws DataSourceException 
	 */
	public void reload(OrgModelManager orgModelManager) throws OrgModelException, DataSourceException {
		// Reads type and id through the delta, so a freshly created entity's id is used.
		Entity entity = this.getEntity();
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		// Metadata is refetched in case the attribute definitions for the type have changed.
		this.attributeMetaData = orgModelManager.getModelExplorer().getAttributeMetaData(session, entity.getType());
		// Replacing the base makes the delta drop entries that now match or no longer exist.
		this.entity = orgModelManager.getModelExplorer().getEntity(session, entity.getType(), entity.getInteger("id"), new String[0]);
		// also set this entity on the delta base to be updated
		this.delta.setBaseEntity(this.entity);
	}

	public boolean exists() {
		// Returning false keeps this input out of the editor history list.
		return false;
	}

	public String getName() {
		// The name comes from the base entity, so unsaved edits do not change the title.
		return FormatTools.formatShort(this.entity);
	}

	public String getToolTipText() {
		// TODO implement
		return "";
	}

	public ImageDescriptor getImageDescriptor() {
		// TODO implement
		return ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * With no persistable element the editor is not restored when the workbench restarts.
	 */
	public IPersistableElement getPersistable() {
		// state not needed to be saved for this input
		return null;
	}

	public Object getAdapter(Class adapter) {
		// no adapters provided
		return null;
	}

	/**
	 * Editor must not be duplicated for the same entity, therefore the Entity
	 * EditorInput must be compared with other instances.<br>
	 * Two Entities are identical when they have the same EntityType and the
	 * same id.
	 */
	@Override
	public boolean equals(Object obj) {
		// Inputs for the same entity type and id are equal, so one entity is not opened in two
		// editors.
		if (!(obj instanceof EntityEditorInput))
			return false;
		EntityEditorInput other = (EntityEditorInput) obj;
		if (this.entity.getType() == other.entity.getType() && this.entity.getInteger("id") == other.entity.getInteger("id"))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// combine the hashCodes of the id and the entity type
		return Long.valueOf(this.entity.getInteger("id")).hashCode() + this.entity.getType().hashCode();
	}

}
