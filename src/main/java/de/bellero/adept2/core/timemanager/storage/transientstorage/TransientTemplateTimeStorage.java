package de.bellero.adept2.core.timemanager.storage.transientstorage;

import de.bellero.adept2.core.timemanager.storage.TemplateTimeModelStorage;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stores template time models for instances and instance identifier. The data
 * on the template level is lost if the time manager is stops
 */
public class TransientTemplateTimeStorage implements TemplateTimeModelStorage {
    /**
     * Storing under an existing template ID replaces the earlier model. Unknown IDs give null from
     * getTimeModel.
     */
    private Map<UUID, TemplateTimeModel> timeModels;

    /**
     * Creates a new TransientTemplateTimeStorage.
     */
    public TransientTemplateTimeStorage() {
        this.timeModels = new HashMap<UUID, TemplateTimeModel>();
    }

    @Override
    public TemplateTimeModel getTimeModel(UUID templateID) {
        return this.timeModels.get(templateID);
    }

    @Override
    public void storeTimeModel(UUID templateID, TemplateTimeModel timeModel) {
        this.timeModels.put(templateID, timeModel);
    }

    @Override
    public UUID[] getAllTimeModels() {
        // Returns a new array that later stores do not change. It is empty if nothing was stored.
        return this.timeModels.keySet().toArray(new UUID[this.timeModels.size()]);
    }

}
