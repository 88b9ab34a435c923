/*
 * Carries the template kinds handed over when a remote iterator over TemplateKind values is
 * opened. It binds the base class's generic content accessors to the templKinds list.
 */
package de.bellero.ilm.core.processmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind} specific extension of 
 * {@link de.bellero.ilm.model.common.collection.InitialRemoteIteratorData}.
 */
@XmlType(name="TemplKindInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TemplKindInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplateKind> {
	private static final long serialVersionUID = 1L;
	
	// Holds the content itself. The getter and setter below share this reference without copying
	// it, so changes to a returned list show up here. The list may be null, but its elements must
	// not be.
	public List<@NotNull TemplateKind> templKinds;

	@Override
	public List<TemplateKind> getContentAbstract() {
		return templKinds;
	}

	@Override
	public void setContentAbstract(List<TemplateKind> content) {
		this.templKinds = content;
	}

}
