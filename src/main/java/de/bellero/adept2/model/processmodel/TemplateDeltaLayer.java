package de.bellero.adept2.model.processmodel;

/**
 * The structural changes of a template compared to the template it was derived from.
 */
public interface TemplateDeltaLayer extends DeltaLayer {
}
