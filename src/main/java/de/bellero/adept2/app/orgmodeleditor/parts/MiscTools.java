package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.NullArgumentException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Class for Org Model Editor related tasks that are neither part of {@link Tools} nor
 * {@link FormatTools}.
 */
public final class MiscTools {

    /**
     * Utility class constructor shall not be called.
     */
    private MiscTools() {
    }

    /**
     * Checks whether the given entity type shall be visible in the Org Model Editor.
     *
     * @param entityType
     *         the entity type to check
     * @return true iff the given entity type shall be visible
     */
    static boolean isEntityTypeVisible(EntityType entityType) {
        if (entityType == null) {
            throw new NullArgumentException("The parameter 'entityType' must not be null!");
        }

        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // AGENT and ORG_POSITION are always visible and have no preference. Every other type reads
        // a boolean preference, and a key never set yields the store default, which is false
        // unless a default was registered.
        switch (entityType) {
            case AGENT: // intended fall-through
            case ORG_POSITION:
                return true;
            case ORG_UNIT:
                return prefs.getBoolean("visibility.OrgUnit");
            case ORG_GROUP:
                return prefs.getBoolean("visibility.OrgGroup");
            case PROJECT_GROUP:
                return prefs.getBoolean("visibility.ProjectGroup");
            case ABILITY:
                return prefs.getBoolean("visibility.Ability");
            case ROLE:
                return prefs.getBoolean("visibility.Role");
            case SUBSTITUTION_RULE:
                return prefs.getBoolean("visibility.SubstitutionRule");
            // A type without a case here throws, so any new EntityType needs an explicit
            // visibility rule.
            default:
                String msg = "Support for EntityType " + entityType + " not yet implemented here!";
                throw new IllegalStateException(msg);
        }
    }

    /**
     * Resolves the corresponding {@link EntityType} from the given
     * {@link PropertyChangeEvent}.
     *
     * @param e
     *         the {@link PropertyChangeEvent} to get the {@link EntityType} for
     * @return the corresponding {@link EntityType} for the given {@link PropertyChangeEvent}
     *         or <code>null</code> if the property change event does not fit to any known
     *         entity type
     */
    static EntityType getEntityTypeForVisibilityPropertyChangeEvent(PropertyChangeEvent e) {
        // The keys must stay identical to those in isEntityTypeVisible. Any other property yields
        // null, including for AGENT and ORG_POSITION, which have no key.
        EntityType entityType = null;
        if (e
                .getProperty()
                .equals("visibility.OrgUnit")) {
            entityType = EntityType.ORG_UNIT;
        } else if (e
                .getProperty()
                .equals("visibility.OrgGroup")) {
            entityType = EntityType.ORG_GROUP;
        } else if (e
                .getProperty()
                .equals("visibility.ProjectGroup")) {
            entityType = EntityType.PROJECT_GROUP;
        } else if (e
                .getProperty()
                .equals("visibility.Ability")) {
            entityType = EntityType.ABILITY;
        } else if (e
                .getProperty()
                .equals("visibility.Role")) {
            entityType = EntityType.ROLE;
        } else if (e
                .getProperty()
                .equals("visibility.SubstitutionRule")) {
            entityType = EntityType.SUBSTITUTION_RULE;
        }

        return entityType;
    }

}
