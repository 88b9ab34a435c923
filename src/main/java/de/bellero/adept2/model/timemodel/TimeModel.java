package de.bellero.adept2.model.timemodel;

/**
 * TimeModels, such as these represented by the TemplateTimeModel and the InstanceTimeModel
 * interfaces, contain all temporal properties of process templates and process instances.
 * This includes temporal properties of single engine objects such as nodes and normal edges.
 */
public interface TimeModel {

}
