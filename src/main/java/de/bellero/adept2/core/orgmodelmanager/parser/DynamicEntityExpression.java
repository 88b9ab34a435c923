package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * An entity expression whose entities are only determined when the org policy is resolved,
 * so it is not checked or completed while the policy is analysed.
 */
public abstract class DynamicEntityExpression extends EntityExpression {
}
