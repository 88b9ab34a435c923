package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;

/**
 * Represents a collection of {@link ActivityModelParameter parameters} that can
 * be inherited from a parent entity.
 *
 */
public class InheritedParameterCollection
    extends DefaultInheritedCollection<String, ActivityModelParameter>
{

    /**
     * Generated serial ID.
     */
    private static final long serialVersionUID = 4542298096454000022L;

    /**
     * Constructs an empty collection with no parent collection and no
     * restrictions applied.
     */
    public InheritedParameterCollection() {
        // The cast picks the constructor taking an InheritedCollection template. Without it, a
        // null third argument would match both three-argument constructors and the call would not
        // compile.
        this(null, null, (InheritedCollection<String, ActivityModelParameter>) null);
    }

    /**
     * Constructs this collection as a clone of the specified parameter
     * collection. <br>
     * <br>
     * <b>CAUTION: </b><i>This constructor does not compare the new collection
     * against the inherited value from its parent collection, but just stores
     * the new values without further checks. Use
     * {@link #InheritedParameterCollection(InheritedCollection, String, InheritedCollection)}
     * for that.</i>
     *
     * @param parent the inherited parent collection (can be null)
     * @param originID identifies the origin of changes (can be null)
     * @param parameters the collection to be cloned (can be null)
     * @throws IllegalArgumentException if {@code parameters} is not a valid
     *         parameter collection
     */
    public InheritedParameterCollection(
                        InheritedCollection<String, ActivityModelParameter> parent,
                        String originID,
                        Collection<ActivityModelParameter> parameters) {

        // The superclass starts with no template, and the given parameters are then added one by
        // one through set, so each key is checked against its parameter name.
        super(parent, originID, null);

        if (parameters != null) {
            // The whole collection is validated before any element is stored. An invalid
            // collection therefore throws before the loop adds anything.
            ActivityModelImpl.checkParameterCollection(parameters);
            for (ActivityModelParameter param : parameters) {
                set(param.getName(), param);
            }
        }

    }

    /**
     * @see DefaultInheritedCollection#DefaultInheritedCollection(InheritedCollection,
     *      String, InheritedCollection)
     */
    public InheritedParameterCollection(InheritedCollection<String, ActivityModelParameter> parent,
                                        String originID,
                                        InheritedCollection<String, ActivityModelParameter> template) {
        super(parent, originID, template);
    }

    /**
     * Each {@link ActivityModelParameter} has its own internal name property,
     * which can (and should) be used as the <i>key</i>, while using the
     * parameter as the value. Thus, this method ensures that {@code key} and
     * the parameters internal name match.
     *
     * @param key usually the name of the parameter
     * @param element the parameter itself
     * @throws IllegalArgumentException if {@code key} does not match the
     *         parameetrs {@link ActivityModelParameter#getName()} internal name
     */
    @Override
    public void set(String key, ActivityModelParameter element) {
        // A key must equal the parameter's own name. For example, key "amount" with a parameter
        // named "total" is rejected with IllegalArgumentException.
        ArgChecks.notNull(key, "key");
        ArgChecks.notNull(element, "element");
        if (!element.getName().equals(key)) {
            String msg = "key ('%s') does not fit to the element ('%s')";
            msg = String.format(msg, key, element.getName());
            throw new IllegalArgumentException(msg);
        }

        super.set(key, element);
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultInheritedCollection#cloneValue(java.lang.Object, java.lang.Object, boolean)
     */
    @Override
    ActivityModelParameter cloneValue(ActivityModelParameter parValue,
                                      ActivityModelParameter element,
                                      boolean createOwn) {
        // An own copy is requested only when a parent value exists. Without a parent, createOwn is
        // passed as false regardless of the argument.
        return new DefaultActivityModelParameter(
                parValue, originID, element, parValue != null && createOwn);
    }

}
