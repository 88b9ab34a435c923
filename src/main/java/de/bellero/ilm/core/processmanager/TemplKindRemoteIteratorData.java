/*
 * Carries a batch of TemplateKind values for a remote iterator. It binds the generic content
 * accessors of RemoteIteratorData to the templKinds list.
 */
package de.bellero.ilm.core.processmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind} specific extensions for
 * {@link de.bellero.ilm.model.common.collection.RemoteIteratorData}.
 */
@XmlType(name="TemplKindRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TemplKindRemoteIteratorData extends RemoteIteratorData<TemplateKind> {
	private static final long serialVersionUID = 1L;
	
	// The list that getContentAbstract and setContentAbstract read and write directly, with no
	// copy. It may be null, but it must hold no null elements.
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
