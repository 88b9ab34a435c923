/*
 * Preference page with one checkbox per entity type that controls whether that type is shown,
 * arranged in three groups separated by spacers. Each checkbox is bound by key to the activator's
 * preference store, the same store whose defaults OrgModelEditorPreferenceInitializer sets, so the
 * key constants link the two classes. The base class loads the current values once the editors are
 * created and writes them back when the user confirms the page.
 */
package de.bellero.adept2.app.orgmodeleditor.preferences;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.processvisualisation.preferences.LabelFieldEditor;
import de.bellero.adept2.ui.util.SpacerFieldEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EntityTypeVisibilityPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Preference keys; renaming one leaves values stored under the old key unread, so the
     * initializer's default applies again.
     */
    public static final String PREF_VISIBILITY_ORG_UNIT = "visibility.OrgUnit";
    public static final String PREF_VISIBILITY_ORG_GROUP = "visibility.OrgGroup";
    public static final String PREF_VISIBILITY_PROJECT_GROUP = "visibility.ProjectGroup";
    public static final String PREF_VISIBILITY_ABILITY = "visibility.Ability";
    public static final String PREF_VISIBILITY_ROLE = "visibility.Role";
    public static final String PREF_VISIBILITY_SUBSTITUTION_RULE = "visibility.SubstitutionRule";

    public EntityTypeVisibilityPreferencePage() {
        // GRID tells the base class to lay the field editors out in a grid.
        super(GRID);

        // Setting the store in the constructor puts it in place before the page creates and loads
        // its field editors.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        setPreferenceStore(store);
    }

    @Override
    public void init(IWorkbench workbench) {
        // Nothing to do here yet
    }

    /**
     * Fields appear in the order they are added, and each checkbox is labelled with the entity
     * type's policy token.
     */
    @Override
    protected void createFieldEditors() {
        LabelFieldEditor label =
                new LabelFieldEditor(
                        "Please select which Entity Types should be displayed an which ones hidden.\nHiding an Entity Type will also hide its associated Relation Types.",
                        getFieldEditorParent());
        addField(label);

        SpacerFieldEditor spacer = new SpacerFieldEditor(getFieldEditorParent());
        addField(spacer);

        // One variable is reused for each checkbox because addField keeps its own reference to
        // every editor.
        BooleanFieldEditor bool =
                new BooleanFieldEditor(PREF_VISIBILITY_ORG_UNIT, EntityType.ORG_UNIT.policyToken(), getFieldEditorParent());
        addField(bool);
        bool = new BooleanFieldEditor(PREF_VISIBILITY_ORG_GROUP, EntityType.ORG_GROUP.policyToken(), getFieldEditorParent());
        addField(bool);
        bool =
                new BooleanFieldEditor(PREF_VISIBILITY_PROJECT_GROUP, EntityType.PROJECT_GROUP.policyToken(),
                        getFieldEditorParent());
        addField(bool);

        spacer = new SpacerFieldEditor(getFieldEditorParent());
        addField(spacer);

        bool = new BooleanFieldEditor(PREF_VISIBILITY_ABILITY, EntityType.ABILITY.policyToken(), getFieldEditorParent());
        addField(bool);
        bool = new BooleanFieldEditor(PREF_VISIBILITY_ROLE, EntityType.ROLE.policyToken(), getFieldEditorParent());
        addField(bool);

        spacer = new SpacerFieldEditor(getFieldEditorParent());
        addField(spacer);

        bool =
                new BooleanFieldEditor(PREF_VISIBILITY_SUBSTITUTION_RULE, EntityType.SUBSTITUTION_RULE.policyToken(),
                        getFieldEditorParent());
        addField(bool);
    }

    @SuppressWarnings("unused")
    private Composite createComposite(Composite parent) {
        return createComposite(parent, 1);
    }

    /**
     * Returns a composite whose grid has the given number of columns, without forcing the columns
     * to equal width.
     */
    private Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        composite.setLayout(layout);
        return composite;
    }

}
