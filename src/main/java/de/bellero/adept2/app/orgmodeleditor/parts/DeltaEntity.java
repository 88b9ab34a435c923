package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.NullArgumentException;

/**
 * {@link Entity} implementation that is a delta to another Entity. All
 * operations that don't modify the Entity are delegated to the base Entity.
 * Look-ups for attribute values return the value of the delta entity, if the
 * attribute was already modified, otherwise it returns the value of the base
 * entity.
 */
class DeltaEntity extends Entity {

	private static final long serialVersionUID = -7499996117893029637L;
	private Entity baseEntity;

	
	/**
	 * The type is taken from the base entity; setBaseEntity later insists on the same type.
	 */
	DeltaEntity(Entity baseEntity) {
		super(baseEntity.getType());
		this.baseEntity = baseEntity;
	}

	/**
	 * Attribute presence and names always come from the base entity, never from the delta.
	 */
	@Override
	public boolean containsAttribute(String attrName) {
		return baseEntity.containsAttribute(attrName);
	}

	@Override
	public int getAttributeCount() {
		return baseEntity.getAttributeCount();
	}

	@Override
	public String[] getAttributeNames() {
		return baseEntity.getAttributeNames();
	}

	@Override
	public void removeAttribute(String attrName) {
		// The attribute set is defined by the base entity, so removal would break the delta.
		throw new UnsupportedOperationException("Attributes can't be removed from this entity!");
	}

	@Override
	public Object get(String attrName) {
		// A value stored in the delta overrides the base value.
		if (super.containsAttribute(attrName)) {
			return super.get(attrName);
		}

		// Note that the attribute name might not actually exist for a new
		// Entity, i.e. when it is about to be created!
		if (baseEntity.containsAttribute(attrName))
			return baseEntity.get(attrName);
		else
			return super.get(attrName);
	}

	/**
	 * Stores a value in the delta only if it differs from the base. Returns false when the value
	 * matches the base and nothing is stored.
	 */
	@Override
	public boolean set(String attrName, Object value) {
		// Unknown attributes are refused, except on agents or for "password".
		if (!baseEntity.containsAttribute(attrName) && baseEntity.getType() != EntityType.AGENT
				&& !attrName.equalsIgnoreCase("password"))
			throw new UnsupportedOperationException("Attributes can't be added to this entity!");
		boolean ret = false;
		Object baseValue;

		// this is important for an entity of type agent that don't have the
		// attribute "password" but want to set it to a defined value
		if (baseEntity.getType() == EntityType.AGENT && attrName.equalsIgnoreCase("password"))
			baseValue = null;
		else
			baseValue = baseEntity.get(attrName);

		// Setting a value back to the base value drops the delta entry, so wasChanged stays
		// accurate.
		if ((baseValue == null && value == null) || (baseValue != null && baseValue.equals(value))) {
			if (super.containsAttribute(attrName))
				super.removeAttribute(attrName);
		} else {
			ret = super.set(attrName, value);
		}
		return ret;
	}

	/**
	 * Sets a new base entity for this DeltaEntity. This is needed for example
	 * when the entity is reloaded.
	 * 
	 * @param newBaseEntity
	 * @throws NullArgumentException
	 *             If the parameter <code>newBaseEntity</code> is
	 *             <code>null</code>.
	 * @throws IllegalArgumentException
	 *             If the type of the <code>newBaseEntity</code> differs from
	 *             the current one.
	 */
	public void setBaseEntity(Entity newBaseEntity) {
		if (newBaseEntity == null) {
			throw new NullArgumentException("The parameter 'newBaseEntity' must not be null!");
		}
		// A delta computed for one entity type would not fit the attributes of another.
		if (baseEntity.getType() != newBaseEntity.getType()) {
			throw new IllegalArgumentException("The new base entity must be of the same entity type as the previous one!");
		}
		baseEntity = newBaseEntity;

		// cleanup own delta: ensure there are only values that differ from the
		// new base entity
		Entity changes = getChanges();
		// Iterates over a separate copy from getChanges, so removing delta entries does not
		// disturb the loop.
		for (String attrName : changes.getAttributeNames()) {
			if (!baseEntity.containsAttribute(attrName)) {
				// the new base entity doesn't have an attribute anymore
				// that is present in the delta
				super.removeAttribute(attrName);
			} else {
				// the new base entity still has the attribute: else-case
				Object baseValue = baseEntity.get(attrName);
				Object changedValue = changes.get(attrName);
				// Two nulls count as equal; otherwise the base value's equals decides.
				if (baseValue == null && changedValue == null || baseValue != null && baseValue.equals(changedValue)) {
					// values do not differ => delta attribute unnecessary
					super.removeAttribute(attrName);
				}
			}
		}
	}

	/**
	 * Resets all values with respect to the base entity that were changed in
	 * this entity (delta entity).
	 */
	public void resetAll() {
		// Clearing the delta makes every lookup fall back to the base entity.
		for (String attr : super.getAttributeNames()) {
			super.removeAttribute(attr);
		}
	}

	/**
	 * Resets a single attribute value with respect to the base entity.
	 * 
	 * @param attrName
	 *            The name of the attribute.
	 * @throws IllegalArgumentException
	 *             If there is no Attribute <code>attrName</code>.
	 */
	public void reset(String attrName) throws IllegalArgumentException {
		// ensure there really is this attribute
		get(attrName);
		// get is called first so an unknown attribute throws before anything is removed.
		super.removeAttribute(attrName);
	}

	/**
	 * Checks whether and which values of the base entity are changed in this
	 * delta entity.
	 * 
	 * @return <code>true</code> when this entity is changed with respect to the
	 *         base entity, <code>false</code> else.
	 */
	public boolean wasChanged() {
		// Only differing values are ever kept, so any delta entry means a real change.
		if (super.getAttributeCount() > 0)
			return true;
		return false;
	}
	
	/**
	 * Checks whether the value of the base entity's attribute is changed in
	 * this delta entity.
	 * 
	 * @param attrName
	 *            The name of the attribute.
	 * @return <code>true</code> when the attribute is contained in this delta
	 *         entity, <code>false</code> else.
	 */
	public boolean wasChanged(String attrName) {
		return super.containsAttribute(attrName);
	}

	/**
	 * Gives all changes of this entity in relation to the base entity, returns
	 * an Entity that contains all attributes which have changed values compared
	 * to the base entity.
	 * 
	 * @return changes
	 */
	public Entity getChanges() {
		// getAttributeCount is the base entity's count and is used only as a capacity hint.
		Entity entity = new Entity(getType(), getAttributeCount());
		for (String attr : super.getAttributeNames()) {
			// super.get reads the delta directly, bypassing the fallback to the base value.
			entity.set(attr, super.get(attr));
		}
		return entity;
	}

	/**
	 * Sets all changes to base entity, resets all attributes.
	 */
	public void propagateAll() {
		// The base is updated before resetAll, so reads return the same values before and after
		// propagation.
		Entity changes = getChanges();
		for (String attrName : changes.getAttributeNames()) {
			baseEntity.set(attrName, changes.get(attrName));
		}
		resetAll();
	}

	/**
	 * Sets a single change to base entity, resets this attribute.
	 * 
	 * @param attrName
	 *            The name of the attribute.
	 */
	public void propagate(String attrName) {
		// get falls back to the base value, so an unchanged attribute just writes the base value
		// back onto itself.
		baseEntity.set(attrName, get(attrName));
		reset(attrName);
	}
}
