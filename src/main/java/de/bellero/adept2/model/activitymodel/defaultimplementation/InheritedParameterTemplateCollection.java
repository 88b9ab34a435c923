package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a mapping of names of parameter templates to the actual
 * {@link ParameterTemplate parameter templates} that can be inherited from a
 * parent entity.
 *
 */
public class InheritedParameterTemplateCollection
    extends DefaultInheritedCollection<String, ParameterTemplate>
{

    /**
     * Generated serial ID.
     */
    private static final long serialVersionUID = 4542298096454000022L;

    /**
     * Constructs an empty collection with no parent collection and no
     * restrictions applied.
     */
    public InheritedParameterTemplateCollection() {
        // Calls the (parent, Map) constructor, the only one with two arguments, so the null map
        // needs no cast.
        this(null, null);
    }

    /**
     * Constructs this collection as a clone of the specified parameter
     * collection. <br>
     * <br>
     * <b>CAUTION: </b><i>This constructor does not compare the new collection
     * against the inherited value from its parent collection, but just stores
     * the new values without further checks. Use
     * {@link #InheritedParameterTemplateCollection(InheritedCollection, String, InheritedCollection)}
     * for that.</i>
     *
     * @param parent the inherited parent collection (can be null)
     * @param originID identifies the origin of changes (can be null)
     * @param parameterTemplates the collection to be cloned (can be null)
      */
    public InheritedParameterTemplateCollection(
                        InheritedCollection<String, ParameterTemplate> parent,
                        String originID,
                        Collection<ParameterTemplate> parameterTemplates) {

        // The superclass starts with no template. Each template is then stored through set, which
        // checks that its key matches its template name. No check of the collection as a whole is
        // made here.
        super(parent, originID, null);

        if (parameterTemplates != null) {
            for (ParameterTemplate template : parameterTemplates) {
                set(template.getTemplateName(), template);
            }
        }

    }

    /**
     * @see DefaultInheritedCollection#DefaultInheritedCollection(InheritedCollection,
     *      Map)
     */
    public InheritedParameterTemplateCollection(
                        InheritedCollection<String, ParameterTemplate> parent,
                        Map<String, ParameterTemplate> parameterTemplates) {
        // Java requires the superclass call first, so the map is passed to the superclass before
        // checkParameterTemplateMap runs. A failing check still makes the constructor throw.
        super(parent, parameterTemplates);
        if (parameterTemplates != null) {
            ActivityModelImpl.checkParameterTemplateMap(parameterTemplates);
        }
    }

    /**
     * @see DefaultInheritedCollection#DefaultInheritedCollection(InheritedCollection,
     *      String, InheritedCollection)
     */
    public InheritedParameterTemplateCollection(InheritedCollection<String, ParameterTemplate> parent,
                                                String originID,
                                                InheritedCollection<String, ParameterTemplate> template) {
        super(parent, originID, template);
    }

    /**
     * Checks that {@code key} corresponds to the name of {@code element}.
     *
     * @param key usually the name of the template
     * @param element the parameter template itself
     * @throws IllegalArgumentException if {@code key} does not match the
     *         elements' name (see {@link ParameterTemplate#getTemplateName()})
     */
    @Override
    public void set(String key, ParameterTemplate element) {
        // A key must equal the template's own name. For example, key "a" with a template named "b"
        // is rejected with IllegalArgumentException.
        ArgChecks.notNull(key, "key");
        ArgChecks.notNull(element, "element");
        if (!element.getTemplateName().equals(key)) {
            String msg = "key ('%s') does not fit to the element ('%s')";
            msg = String.format(msg, key, element.getTemplateName());
            throw new IllegalArgumentException(msg);
        }

        super.set(key, element);
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultInheritedCollection#cloneValue(java.lang.Object, java.lang.Object, boolean)
     */
    @Override
    ParameterTemplate cloneValue(ParameterTemplate parValue,
                                 ParameterTemplate element,
                                 boolean createOwn) {
        // Unlike the parameter collection, createOwn is not passed on. The copy depends only on
        // the parent value, the origin ID and the element.
        return new DefaultParameterTemplate(parValue, originID, element);
    }

}
