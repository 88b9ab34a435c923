/*
 * Names a process type and gives the repository entry of its root template.
 */
package de.bellero.adept2.model.processmodel;

import java.io.Serializable;

/**
 * A process type: the tree of templates derived from a root template.
 */
public interface ProcessType extends Serializable {

	String getName();

	TemplateProxy getRootTemplate();
}
