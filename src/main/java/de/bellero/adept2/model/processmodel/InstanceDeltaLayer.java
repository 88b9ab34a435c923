package de.bellero.adept2.model.processmodel;

/**
 * The instance specific structural changes of an instance. It is the template of the changed instance as well.
 */
public interface InstanceDeltaLayer extends DeltaLayer, Template {
}
