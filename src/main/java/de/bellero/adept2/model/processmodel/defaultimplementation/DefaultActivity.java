/*
 * Adds four fields of its own to the activity data kept by DefaultAbstractActivity: the EBP type,
 * whether test execution is supported, a test configuration and a parameter change policy.
 * Equality and hashing are split into subEquals and subHashCode, each extending the superclass
 * result with these four fields. toLocalisedString renders a short label, read through a localised
 * view when a factory and a locale are given.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultAbstractActivity;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of an activity as executable business process of a node: the activity
 * template data together with the (test) configuration and the parameters of the node.
 */
public class DefaultActivity extends DefaultAbstractActivity<ProcessModelParameter> implements Activity
{

	private static final long		serialVersionUID	= -4870061254496512262L;

	protected EBPType				type;

	protected boolean				supportsTestExecution;

	/**
	 * Null when the constructor got null; otherwise the DefaultActivityConfiguration built from
	 * the argument, never the argument itself.
	 */
	protected ActivityConfiguration	testConfiguration;

	protected ParameterChangePolicy	parameterChangePolicy;

	public DefaultActivity(EBPType type, UUID id, String executableComponentName, String operationName, String configurationName,
			String activityName, String description, String implementationClass,
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		// All shared activity data, including the main configuration and both parameter sets, goes
		// to the superclass; only supportsTestExecution, the test configuration, the type and the
		// policy are kept here.
		super(id, executableComponentName, operationName, configurationName, activityName, description, implementationClass,
				separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties,
				supportsViewOnly, iconID, attributeOrigins, configuration, inputParameters, outputParameters, pluginData,
				userAttributes);
		this.type = type;
		this.supportsTestExecution = supportsTestExecution;
		// Like the configuration, the test configuration is wrapped rather than stored as given.
		this.testConfiguration = testConfiguration == null ? null : new DefaultActivityConfiguration(testConfiguration);
		this.parameterChangePolicy = parameterChangePolicy;
	}

	@Override
	public EBPType getType()
	{
		return type;
	}

	@Override
	public boolean supportsTestExecution()
	{
		return supportsTestExecution;
	}

	@Override
	public ActivityConfiguration getTestConfiguration()
	{
		return testConfiguration;
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy()
	{
		return parameterChangePolicy;
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc)
	{
		Activity act = this;
		// A localised view is made only when both factory and locale are non-null and the locale
		// is not Locale.ROOT; otherwise the names come from this object unchanged.
		if (null != locFac && null != loc && !Locale.ROOT.equals(loc))
		{
			act = locFac.createLocalisedView(Activity.class, act, loc);
		}
		// Example: component C, operation O and activity A give 'Activity C.O.A (id)', with the
		// single quotes included and the ID as printed by its toString.
		return String.format("'Activity %s.%s.%s (%s)'", act.getExecutableComponentName(), act.getOperationName(), act.getActivityName(),
				act.getID());
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// The superclass comparison runs first and returns early on mismatch, so the cast below is
		// reached only after the superclass has accepted obj.
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;

		DefaultActivity other = (DefaultActivity) obj;
		// type is compared by reference, while the test configuration and policy are compared
		// null-safely through Objects.equals.
		ret &= type == other.type;
		ret &= supportsTestExecution == other.supportsTestExecution;
		ret &= Objects.equals(testConfiguration, other.testConfiguration);
		ret &= Objects.equals(parameterChangePolicy, other.parameterChangePolicy);
		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Seeds the hash with the class, then feeds the superclass hash and the same four fields
		// that subEquals compares, so objects equal there get equal hashes.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(type);
		hash.feed(supportsTestExecution);
		hash.feed(testConfiguration);
		hash.feed(parameterChangePolicy);
		return hash.hashCode();
	}
}
