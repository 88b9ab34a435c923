/*
 * Embedded process variant of an executable business process, created with the type fixed to
 * EBPType.LWP. It carries a template and a template UUID, set only through package-private setters
 * after construction. Equality and hashing extend the superclass versions with these two fields,
 * and the localised description uses the UUID alone.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.HashCalc;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A default implementation of the embedded process.
 */
public class DefaultEmbeddedProcess extends DefaultExecutableBusinessProcess implements EmbeddedProcess
{

	private static final long	serialVersionUID	= -6584381633570531695L;

	protected Template			template;
	protected UUID				templateID;

	public DefaultEmbeddedProcess(	ExecutionControlProperties executionControlProperties, Configuration configuration,
									Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
									Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// The process type is fixed here, so callers never choose it.
		super(EBPType.LWP, executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters, pluginData, userAttributes);
	}

	@Override
	public Template getTemplate()
	{
		return template;
	}

	@Override
	public UUID getTemplateID()
	{
		return templateID;
	}

	/**
	 * The template to associate with this embedded process.
	 *
	 * @param template the template
	 */
	void setTemplate(Template template)
	{
		this.template = template;
	}

	/**
	 * The ID of the template associated with this embedded process.
	 *
	 * @param templateID the template ID
	 */
	void setTemplateID(UUID templateID)
	{
		this.templateID = templateID;
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc)
	{
		// The LocalisationFactory and Locale are not used; the text is built only from the
		// template ID.
		String id = "";
		UUID uuid = this.getTemplateID();

		// With an ID the result reads "'Embedded Process with internal ID <uuid>'"; without one it
		// is just "'Embedded Process'".
		if(uuid != null)
			id = String.format(" with internal ID %s", uuid);

		return String.format("'Embedded Process%s'", id);
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// The cast below runs only after the superclass comparison has returned true.
		boolean ret = super.subEquals(obj);
		if(!ret)
			return ret;

		EmbeddedProcess other = (EmbeddedProcess) obj;
		// Null-tolerant comparisons, so two processes with no template and no ID are equal on
		// these fields.
		ret &= Objects.equals(this.getTemplate(), other.getTemplate());
		ret &= Objects.equals(this.getTemplateID(), other.getTemplateID());

		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Feeds the same two fields that subEquals compares, on top of the superclass hash, so
		// equal objects hash alike.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(super.subHashCode());
		hash.feed(this.getTemplate());
		hash.feed(this.getTemplateID());
		return hash.hashCode();
	}
}
