/*
 * StructuralChange subtype adding nothing; only its class sets these entries apart.
 */
package de.bellero.adept2.model.processmodel.histories;

public class TemplateChange extends StructuralChange {

}
