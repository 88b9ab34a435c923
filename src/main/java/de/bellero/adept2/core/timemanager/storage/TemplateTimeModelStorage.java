package de.bellero.adept2.core.timemanager.storage;

import de.bellero.adept2.model.timemodel.TemplateTimeModel;

import java.util.UUID;

/**
 * Stores {@link TemplateTimeModel}s keyed by the ID of their template.
 */
public interface TemplateTimeModelStorage {
    /**
     * Stores the {@link TemplateTimeModel} for a template.
     * 
     * @param templateID the template's ID to store the {@link TemplateTimeModel} for. 
     * @param timeModel the {@link TemplateTimeModel} to store for the template.
     */
    public void storeTimeModel(UUID templateID, TemplateTimeModel timeModel);
    /**
     * Gets the {@link TemplateTimeModel} for a template.
     * 
     * @param templateID the template's ID.
     * @return the {@link TemplateTimeModel} of the template or <code>null</code>
     * if no such {@link TemplateTimeModel} could be found.
     */
    public TemplateTimeModel getTimeModel(UUID templateID);
    
    /**
     * Gets the IDs of all templates that have a {@link TemplateTimeModel} in
     * the storage.
     * 
     * @return the IDs of all templates with a stored {@link TemplateTimeModel}.
     */
    public UUID[] getAllTimeModels();
}
