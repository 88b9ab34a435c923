/*
 * Keeps an ordered list of localised texts for static items under "StaticItems", together with a
 * caption for their type. It supports reordering the items one step at a time, adding and removing
 * them.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalisedTextProperties extends AbstractPropertyNode {

    private List<LocalisedText> localisedTexts;
    private String typeCaption;
    
    public LocalisedTextProperties(AbstractWorksheetNode parent, List<LocalisedText> localisedTexts, String typeCaption) {
        super(parent);
        this.typeCaption = typeCaption;
        setNodeContextName("StaticItems");
        
        // Stores the caller's list itself, so moves, adds and removes change that list and it must
        // be modifiable.
        setLocalisedTexts(localisedTexts);
    }
    
    /**
     * indexOf uses equals, which LocalisedText does not override, so the item must be the same
     * object. For index 0 (already first) or -1 (not found), nothing changes.
     */
    public void moveItemUp(LocalisedText item) {
        int index = localisedTexts.indexOf(item);
        
        if(index > 0) {
            Collections.swap(localisedTexts, index, index - 1);
        }
    }
    
    /**
     * With three items, index 2 is already last and -1 means not found; both leave the list as it
     * is.
     */
    public void moveItemDown(LocalisedText item) {
        int index = localisedTexts.indexOf(item);
        
        if(index >= 0 && index < localisedTexts.size() - 1) {
            Collections.swap(localisedTexts, index, index + 1);
        }
    }
    
    /**
     * Goes through getLocalisedTexts, so it works even when the list was null by creating one
     * first.
     */
    public void addStaticItem(LocalisedText item) {
        this.getLocalisedTexts().add(item);
    }
    
    public void removeStaticItem(LocalisedText item) {
        // Removes only the first matching entry.
        this.getLocalisedTexts().remove(item);
    }

    /**
     * A null list is replaced by a new empty list that is kept for later calls.
     */
    public List<LocalisedText> getLocalisedTexts() {
        return localisedTexts != null ? localisedTexts : (localisedTexts = new ArrayList<>());
    }

    public void setLocalisedTexts(List<LocalisedText> localisedTexts) {
        this.localisedTexts = localisedTexts;
    }

    public String getTypeCaption() {
        return typeCaption;
    }
}
