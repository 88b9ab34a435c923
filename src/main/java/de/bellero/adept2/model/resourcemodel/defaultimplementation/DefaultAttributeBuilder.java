package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.NameRules;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * This generic class can be used (or derived) for the creation of attributes using any of the possible
 * types.
 *
 * @see Attribute
 * @see ValueAttribute
 */
public class DefaultAttributeBuilder<T extends Attribute> extends DefaultAttribute implements AttributeBuilder<T> {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Logger for this, specified at construction.
     */
    protected transient Logger logger;


    /**
     * Class of attribute currently specified.
     */
    protected final Class<T> type;


    /**
     * Temporarily stores the {@link Value} of the {@link ValueAttribute} being built. Not allowed for other
     * attributes.
     */
    private Value value;


    /**
     * Temporarily stores the {@link Poi} of the {@link PoiAttribute} being built. Not allowed for other
     * attributes.
     *
     * @implNote The field is declared as {@link Mutable} so that the cleanup task closes the current value.
     */
    private Mutable<Poi> poi;


    /**
     * Responsible for cleanup of resources.
     */
    protected transient Cleanup<IOException> cleanup;


    /**
     * Temporarily stores the {@link Sensor} of the {@link SensorAttribute} being built. Not allowed for other
     * attributes.
     */
    private Sensor sensor;


    /**
     * Temporarily stores the {@link TimeTrigger} of the {@link TimeTriggerAttribute} being built. Not allowed for
     * other attributes.
     */
    private TimeTrigger trigger;


    /**
     * Temporarily stores the resource reference of the {@link ResourceRefAttribute} being built. Not allowed for
     * other attributes.
     */
    private String resourceRef;


    /**
     * Temporarily stores the {@link ProcessStartRef} of the {@link ProcessStartRefAttribute} being built. Not allowed
     * for other attributes.
     */
    private ProcessStartRef processStartRef;


    /**
     * Constructs a new builder, which can {@link #build() build} an attribute of the given type.
     *
     * @param type The {@link Class} of the sub-interface of {@link Attribute} representing the attribute to
     *     create. Must not be null.
     */
    public DefaultAttributeBuilder(final Class<T> type) {
        this(type, null);
    }


    /**
     * Constructs a new builder, which can {@link #build() build} an attribute of the given type.
     *
     * @param type The {@link Class} of the sub-interface of {@link Attribute} representing the attribute to
     *     create. Must not be null.
     * @param logger The {@link Logger} to use during the object's life time.
     *    If {@code logger} is {@code null}, a private {@code Logger} is used.
     */
    public DefaultAttributeBuilder(final Class<T> type, Logger logger) {
        // The parameter is reassigned as well, so the cleanup task below logs to the same logger
        // as the field.
        logger = this.logger = logger == null ? LoggerTools.getLogger(this) : logger;
        this.type = type;

        // The holder is created once and never replaced. The cleanup task keeps a reference to
        // this very holder and closes whatever Poi it contains when cleanup runs.
        poi = new MutableObject<Poi>();

        cleanup = Cleanup.register(this, IOException.class);
        CleanupTask.MutableCloseTask task = new CleanupTask.MutableCloseTask("DefaultAttributeBuilderPoiClosing", logger, poi);
        cleanup.addTask(task);
    }



    @Override
    public AttributeBuilder<T> setName(String name) {
        setNameInternal(name);
        return this;
    }


    @Override
    public AttributeBuilder<T> setDescription(String desc) {
        // desc must not be null here; clearDescription is the only way to remove a description.
        setDescriptionInternal(ArgChecks.notNull(desc, "desc"));
        return this;
    }


    @Override
    public AttributeBuilder<T> clearDescription() {
        setDescriptionInternal(null);
        return this;
    }


    @Override
    public Value getValue() {
        return this.value;
    }


    /**
     * Checks whether the type of the attribute being built equals {@code valueType}.
     *
     * @param valueType The attribute type to check. Must not be null.
     * @throws IllegalArgumentException If the specified type differs from the type of the attribute being built.
     */
    protected void checkType(Class<? extends Attribute> valueType) {
        // Exact class equality, so a subtype of the expected attribute interface does not pass.
        // Each setter works only for builders of its matching attribute type.
        if (!type.equals(valueType)) {
            String msg = "Cannot set an instance of '%1$s' in an attribute of type '%2$s'.";
            msg = String.format(msg, valueType.getName(), type.getName());
            throw new IllegalArgumentException(msg);
        }
    }


    @Override
    public AttributeBuilder<T> setValue(Value value) {
        // A value for any other attribute type is rejected with IllegalArgumentException before
        // anything is stored.
        checkType(ValueAttribute.class);

        this.value = value;
        return this;
    }


    @Override
    public Poi getPoi() {
        return poi.getValue();
    }


    @Override
    public AttributeBuilder<T> setPoi(Poi poi) {
        checkType(PoiAttribute.class);

        // Close old value, if there is one.
        Poi oldValue = this.poi.getValue();
        // The previous Poi is closed before it is replaced so it does not stay open until cleanup.
        // closeLogged logs closing errors instead of throwing them.
        if (oldValue != null) {
            IoTools.closeLogged(logger, oldValue);
        }

        // Set new value.
        try {
            // A clone is stored, so the builder owns its Poi while the caller keeps, and must
            // close, its own instance.
            this.poi.setValue(poi.clone());
        } catch (CloneNotSupportedException cnse) {
            String msg = "A Poi needs to be Cloneable to be used as attribute.";
            throw new RuntimeException(msg, cnse);
        }

        return this;
    }


    @Override
    public Sensor getSensor() {
        return sensor;
    }


    @Override
    public AttributeBuilder<T> setSensor(Sensor sensor) {
        checkType(SensorAttribute.class);
        this.sensor = sensor;
        return this;
    }


    @Override
    public TimeTrigger getTimeTrigger() {
        return trigger;
    }


    @Override
    public AttributeBuilder<T> setTimeTrigger(TimeTrigger trigger) {
        checkType(TimeTriggerAttribute.class);
        this.trigger = trigger;
        return this;
    }


    @Override
    public String getResourceRef() {
        return resourceRef;
    }


    @Override
    public AttributeBuilder<T> setResourceRef(String resourceId) {
        checkType(ResourceRefAttribute.class);
        // The reference must be a valid NCName, as required for the XML Schema ID datatype;
        // otherwise nothing is stored.
        this.resourceRef = ArgChecks.testNn(resourceId, "resourceId", NameRules::isNCName, "XML Schema ID datatype");
        return this;
    }


    @Override
    public ProcessStartRef getProcessStartRef() {
        return processStartRef;
    }


    @Override
    public AttributeBuilder<T> setProcessStartRef(ProcessStartRef procRef) {
        checkType(ProcessStartRefAttribute.class);
        this.processStartRef = procRef;
        return this;
    }


    @SuppressWarnings("unchecked")
    @Override
    public T build() {
        // A blank name fails before any type dispatch takes place.
        ArgChecks.notBlank(this.getName(), "name");

        T ret;
        // Dispatch compares exact classes, as checkType does. Any other type, subtypes included,
        // ends in the IllegalArgumentException below.
        if (ValueAttribute.class.equals(type)) {
            ret = (T) new DefaultAttributesTypes.DefaultValueAttribute(this.getName(), this.getDescription(), this.getValue());
        } else if (PoiAttribute.class.equals(type)) {
            Poi poi = this.getPoi();
            if (poi != null) {
                try {
                    // The Poi is cloned again, so the built attribute and this builder each own a
                    // separate Poi. The builder's copy stays under its own cleanup task.
                    poi = poi.clone();
                } catch (CloneNotSupportedException cnse) {
                    String msg = "A Poi needs to be Cloneable to be used as attribute.";
                    throw new RuntimeException(msg, cnse);
                }
            }
            // If no Poi was set, null is passed on unchanged.
            ret = (T) new DefaultAttributesTypes.DefaultPoiAttribute(this.getName(), this.getDescription(), poi);
        } else if (SensorAttribute.class.equals(type)) {
            ret = (T) new DefaultAttributesTypes.DefaultSensorAttribute(this.getName(), this.getDescription(), this.getSensor());
        } else if (TimeTriggerAttribute.class.equals(type)) {
            ret = (T) new DefaultAttributesTypes.DefaultTimeTriggerAttribute(this.getName(), this.getDescription(), this.getTimeTrigger());
        } else if (ResourceRefAttribute.class.equals(type)) {
            ret = (T) new DefaultAttributesTypes.DefaultResourceRefAttribute(this.getName(), this.getDescription(), this.getResourceRef());
        } else if (ProcessStartRefAttribute.class.equals(type)) {
            ret = (T) new DefaultAttributesTypes.DefaultProcessStartRefAttribute(this.getName(), this.getDescription(), this.getProcessStartRef());
        } else {
            String msg = "Cannot build attribute of type '%1$s'.";
            msg = String.format(msg, type.getName());
            throw new IllegalArgumentException(msg);
        }

        return ret;
    }



    /**
     * Recreates the transient fields after deserialization.
     *
     * @param in The {@link ObjectInputStream} from which data is read.
     * @throws IOException If one of the I/O operations executed in this method fails.
     * @throws ClassNotFoundException If the class of a serialized object cannot be found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Recreate transient fields.
        logger = LoggerTools.getLogger(this);
        // Cleanup is transient, so it is registered again and bound to the deserialized poi
        // holder. Without this, a restored Poi would never be closed by cleanup.
        cleanup = Cleanup.register(this, IOException.class);
        CleanupTask.MutableCloseTask task = new CleanupTask.MutableCloseTask("DefaultAttributeBuilderPoiClosing", logger, poi);
        cleanup.addTask(task);
    }
}
