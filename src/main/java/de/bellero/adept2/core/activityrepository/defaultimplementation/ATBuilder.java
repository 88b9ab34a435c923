package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import nl.GlobalMessagesLoader;

/**
 * Supports the building and checking of activity templates.
 * 
 */
public class ATBuilder
{
	/**
	 * Interface for a callback which is able to resolve identifier IDs.
	 */
	public interface IdentifierRetrievalCallback
	{
		/**
		 * This method will be called for every identifier reference in the activity template.
		 * 
		 * @param identifierID
		 *            identifier reference, never <tt>null</tt>
		 * @return actual identifier for this reference, or <tt>null</tt> if not available
		 */
		Identifier getIdentifier(UUID identifierID);
	}

	/**
	 * Enum to keep track of the origin of values
	 */
	private enum Origin
	{
		/**
		 * The flags describe the path shown in failure messages, from the configuration set down
		 * to a parameter or parameter template. For example, CS_OP means the configuration set
		 * entry for this executable component and operation.
		 */
		ECD(true, false, false, false, false, false),
		ECD_PT(true, false, false, false, false, true),
		OP(true, true, false, false, false, false),
		OP_PT(true, true, false, false, false, true),
		OP_P(true, true, false, false, true, false),
		CS(false, false, true, false, false, false),
		CS_PT(false, false, true, false, false, true),
		CS_ECD(true, false, true, false, false, false),
		CS_ECD_PT(true, false, true, false, false, true),
		CS_OP(true, true, true, false, false, false),
		CS_OP_PT(true, true, true, false, false, true),
		ATD(true, true, false, true, false, false),
		ATD_PT(true, true, false, true, false, true),
		ATD_P(true, true, false, true, true, false);

		/** true if this entry was sourced from the executable component */
		private boolean ecd;

		/** true if this entry was sourced from the operation definition */
		private boolean op;

		/** true if this entry was sourced from the configuration set */
		private boolean cs;

		/** true if this entry was sourced from the activity template definition */
		private boolean atd;

		/** true if this entry is a parameter */
		private boolean p;

		/** true if this entry is a parameter template */
		private boolean pt;

		/**
		 * Ctor
		 * 
		 * @param ecd
		 *            true if this entry was sourced from the executable component
		 * @param op
		 *            true if this entry was sourced from the operation definition
		 * @param cs
		 *            true if this entry was sourced from the configuration set
		 * @param atd
		 *            true if this entry was sourced from the activity template definition
		 * @param p
		 *            true if this entry is a parameter
		 * @param pt
		 *            true if this entry is a parameter template
		 */
		Origin(boolean ecd, boolean op, boolean cs, boolean atd, boolean p, boolean pt)
		{
			this.ecd = ecd;
			this.op = op;
			this.cs = cs;
			this.atd = atd;
			this.p = p;
			this.pt = pt;
		}

		/**
		 * @return ECD flag
		 */
		public boolean ecd()
		{
			return ecd;
		}

		/**
		 * @return OP flag
		 */
		public boolean op()
		{
			return op;
		}

		/**
		 * @return CS flag
		 */
		public boolean cs()
		{
			return cs;
		}

		/**
		 * @return ATD flag
		 */
		public boolean atd()
		{
			return atd;
		}

		/**
		 * @return P flag
		 */
		public boolean p()
		{
			return p;
		}

		/**
		 * @return PT flag
		 */
		public boolean pt()
		{
			return pt;
		}

	}

	/** Factory for model objects */
	private ActivityModelFactory factory;

	private IdentifierRetrievalCallback identifierCallback;

	private StorageExecutableComponentDescription ecd;

	private StorageOperation op;

	private StorageConfigurationSet cs;

	private StorageActivityTemplateDefinition atd;

	private CheckReport checkReport;

	private List<Locale> locales;

	private Map<Locale, String> csLoc;
	private Map<Locale, String> ecdLoc;
	private Map<Locale, String> opLoc;
	private Map<Locale, String> atdLoc;
	private Map<Locale, String> ptLoc;
	private Map<Locale, String> pLoc;
	private Map<Locale, String> confLoc;
	private Map<Locale, String> confDescLoc;
	private Map<Locale, String> testConfLoc;

	/**
	 * Constructor
	 * 
	 * @param factory
	 *            factory to create model objects
	 * @param identifierCallback
	 *            may be <tt>null</tt> if identifiers should not be checked
	 */
	public ATBuilder(ActivityModelFactory factory, IdentifierRetrievalCallback identifierCallback)
	{
		this.factory = factory;
		this.identifierCallback = identifierCallback;
	}

	/**
	 * Build activity template (for REAL production use)
	 * 
	 * @param ecd
	 *            executable component description, never <tt>null</tt>
	 * @param op
	 *            operation definition, never <tt>null</tt>
	 * @param cs
	 *            configuration set, may be <tt>null</tt> if no configuration set is to be considered
	 * @param atd
	 *            activity template definition, never <tt>null</tt>
	 * @param checkReport
	 *            Check report; if <tt>null</tt>, an internal one will be used (available via
	 *            {@link #getReport()})
	 * @return activity template, or <tt>null</tt> if no factory is set
	 */
	public ActivityTemplate buildAT(StorageExecutableComponentDescription ecd, StorageOperation op, StorageConfigurationSet cs,
			StorageActivityTemplateDefinition atd, CheckReport checkReport)
	{
		ArgChecks.notNull(ecd, "ecd");
		ArgChecks.notNull(op, "op");
		ArgChecks.notNull(atd, "atd");

		String ecName = ecd.getName();
		String opName = op.getName();

		// ECD, operation and ATD must agree on component and operation names. Otherwise an
		// IllegalArgumentException without message is thrown before any field of this builder
		// changes.
		if (!ecName.equals(op.getExecutableComponentName()) || !ecName.equals(atd.getExecutableComponentName())
				|| !opName.equals(atd.getOperationName()))
			throw new IllegalArgumentException();

		String csName = null;

		if (cs != null)
		{
			csName = cs.getName();
			// A configuration set is only accepted if the ATD names it. Without a set, csName
			// stays null for the template.
			if (!csName.equals(atd.getConfigurationSetName()))
				throw new IllegalArgumentException();
		}

		this.ecd = ecd;
		this.op = op;
		this.cs = cs;
		this.atd = atd;

		if (null == checkReport)
			this.checkReport = new CheckReport(null);
		else
			this.checkReport = checkReport;

		// These locales decide which languages every failure message below is produced in.
		if (this.checkReport instanceof LocalisedCheckReport)
			this.locales = ((LocalisedCheckReport) this.checkReport).getPreferredLocales();
		else
			this.locales = Collections.singletonList(this.checkReport.getPreferredLocale());

		// The origin texts are prepared once per build, so fail only has to look them up by
		// locale.
		Function<Locale, Messages> provider = GlobalMessagesLoader.getProvider();

		// prepare locale strings
		this.csLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_CS", this.locales, provider);
		this.ecdLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_ECD", this.locales, provider);
		this.opLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_OP", this.locales, provider);
		this.atdLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_ATD", this.locales, provider);
		this.ptLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Param_Templ", this.locales, provider);
		this.pLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Param", this.locales, provider);
		this.confLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Conf", this.locales, provider);
		this.confDescLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Conf_Desc", this.locales, provider);
		this.testConfLoc = LocaleTools.fillLocalisedMessage(null, "ActRep.Origin_Test_Conf", this.locales, provider);

		UUID id = atd.getID();

		String name = atd.getName();

		// Use map to track the origins of the inherited and non-inherited attributes
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = new HashMap<>();

		String description;
		// The description is inherited from the operation only, never from the component.
		if (!atd.isDescriptionInherited())
		{
			description = atd.getDescription();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.ATD);
		}
		else
		{
			description = op.getDescription();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.OPERATION);
		}

		String developerDescription;
		if (!atd.isDeveloperDescriptionInherited())
			developerDescription = atd.getDeveloperDescription();
		else if (!op.isDeveloperDescriptionInherited())
			developerDescription = op.getDeveloperDescription();
		else
			developerDescription = ecd.getDeveloperDescription();

		State state = combineState(null, ecd.getState());
		state = combineState(state, op.getState());
		state = combineState(state, atd.getState());
		if (cs != null)
			state = combineState(state, cs.getState());

		// if the ATD has its own implementation class, its values need not respect the inherited ones
		boolean runtimeArbitrary = false;

		String implementationClass;
		if (!atd.isImplementationClassInherited())
		{
			implementationClass = atd.getImplementationClass();
			// With its own implementation class the ATD may enable execution control properties,
			// view-only or test execution that the inherited definitions lack, without a failure
			// being reported.
			runtimeArbitrary = true;
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ATD);
		}
		else if (!op.isImplementationClassInherited())
		{
			implementationClass = op.getImplementationClass();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.OPERATION);
		}
		else
		{
			implementationClass = ecd.getImplementationClass();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ECD);
		}

		// keep class paths separated by their owner
		Map<ActivityModelEntityType, List<String>> separatedClassPaths = new HashMap<>();
		// Class paths are kept per owner rather than concatenated, so the template can still tell
		// which level contributed each entry.
		separatedClassPaths.put(ActivityModelEntityType.ECD, ecd.getClassPath());
		separatedClassPaths.put(ActivityModelEntityType.OPERATION, op.getClassPath());
		separatedClassPaths.put(ActivityModelEntityType.ATD, atd.getClassPath());

		ClassLoaderUsage classLoaderUsage;
		if (!atd.isClassLoaderUsageInherited())
		{
			classLoaderUsage = atd.getClassLoaderUsage();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ATD);
		}
		else if (!op.isClassLoaderUsageInherited())
		{
			classLoaderUsage = op.getClassLoaderUsage();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.OPERATION);
		}
		else
		{
			classLoaderUsage = ecd.getClassLoaderUsage();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ECD);

		}

		byte[] systemComponentSignature;
		if (!atd.isSystemComponentInherited())
		{
			systemComponentSignature = atd.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ATD);
		}
		else if (!op.isSystemComponentInherited())
		{
			systemComponentSignature = op.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.OPERATION);
		}
		else
		{
			systemComponentSignature = ecd.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ECD);
		}

		String guiContextID;
		if (!atd.isGUIContextIDInherited())
		{
			guiContextID = atd.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ATD);
		}
		else if (!op.isGUIContextIDInherited())
		{
			guiContextID = op.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.OPERATION);
		}
		else
		{
			guiContextID = ecd.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ECD);

		}

		// The operation's properties replace the component's entirely; only the ATD level is
		// combined by AND.
		ExecutionControlProperties ecp = ecd.getExecutionControlProperties();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ECD);
		if (!op.areExecutionControlPropertiesInterhited())
		{
			ecp = op.getExecutionControlProperties();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.OPERATION);
		}
		// The ATD can only switch execution control properties off (logical AND). Unless the ATD
		// has its own implementation class, switching one on that the inherited value lacks is
		// reported. The result stays off either way.
		if (!atd.areExecutionControlPropertiesInherited())
		{
			// here, only AND!
			boolean isSuspensible = ecp.isSuspensible();
			boolean isResettable = ecp.isResettable();
			boolean isClosable = ecp.isClosable();
			ExecutionControlProperties atdEcp = atd.getExecutionControlProperties();
			if (!runtimeArbitrary)
			{
				if (!isSuspensible && atdEcp.isSuspensible())
					fail(Origin.ATD, "ActRep.ExecNotSuspend");
				if (!isResettable && atdEcp.isResettable())
					fail(Origin.ATD, "ActRep.ExecNotReset");
				if (!isClosable && atdEcp.isClosable())
					fail(Origin.ATD, "ActRep.ExecNotClose");
			}

			if (!atdEcp.isSuspensible())
				isSuspensible = false;
			if (!atdEcp.isResettable())
				isResettable = false;
			if (!atdEcp.isClosable())
				isClosable = false;

			ecp = new ExecutionControlProperties(isSuspensible, isResettable, isClosable);
			attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ATD);
		}

		boolean supportsViewOnly = op.supportsViewOnly();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.OPERATION);
		// The same AND rule as for execution control properties applies. The origin moves to ATD
		// only when the ATD actually switches the support off.
		if (!atd.isSupportsViewOnlyInherited())
		{
			if (!runtimeArbitrary && !supportsViewOnly && atd.supportsViewOnly())
				fail(Origin.ATD, "ActRep.NoViewOnly");

			if (!atd.supportsViewOnly())
			{
				supportsViewOnly = false;
				attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.ATD);
			}
		}

		boolean supportsTestExecution = op.supportsTestExecution();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.OPERATION);
		if (!atd.isSupportsTestExecutionInherited())
		{
			if (!runtimeArbitrary && !supportsTestExecution && atd.supportsTestExecution())
				fail(Origin.ATD, "ActRep.NoTestExec");

			if (!atd.supportsTestExecution())
			{
				supportsTestExecution = false;
				attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.ATD);
			}
		}

		UUID iconID;
		if (!atd.isIconIDInherited())
		{
			iconID = atd.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ATD);
		}
		else if (!op.isIconIDInherited())
		{
			iconID = op.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.OPERATION);
		}
		else
		{
			iconID = ecd.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ECD);
		}

		String licenceInformation;
		if (!atd.isLicenceInformationInherited())
			licenceInformation = atd.getLicenceInformation();
		else if (!op.isLicenceInformationInherited())
			licenceInformation = op.getLicenceInformation();
		else
			licenceInformation = ecd.getLicenceInformation();

		// merge configuration description
		List<StorageConfigurationDescription> desc = new ArrayList<>();
		// Definitions are ordered from the most general to the most specific, and each has an
		// origin at the same index. mergeConfigurationDescription relies on both orders.
		List<Origin> descOrigins = new ArrayList<>();
		desc.add(ecd.getConfigurationDescription());
		descOrigins.add(Origin.ECD);
		desc.add(op.getConfigurationDescription());
		descOrigins.add(Origin.OP);
		if (cs != null)
		{
			desc.add(cs.getConfigurationDescription());
			descOrigins.add(Origin.CS);
			desc.add(cs.getConfigurationDescription(ecName));
			descOrigins.add(Origin.CS_ECD);
			desc.add(cs.getConfigurationDescription(ecName, opName));
			descOrigins.add(Origin.CS_OP);
		}
		desc.add(atd.getConfigurationDescription());
		descOrigins.add(Origin.ATD);
		ConfigurationDescription configurationDescription = mergeConfigurationDescription(desc, descOrigins, null, false);

		// merge configuration
		List<StorageConfiguration> conf = new ArrayList<>();
		// Configuration merging starts at the operation; the component contributes no
		// configuration.
		List<Origin> confOrigins = new ArrayList<>();
		conf.add(op.getConfiguration());
		confOrigins.add(Origin.OP);
		if (cs != null)
		{
			conf.add(cs.getConfiguration());
			confOrigins.add(Origin.CS);
			conf.add(cs.getConfiguration(ecName));
			confOrigins.add(Origin.CS_ECD);
			conf.add(cs.getConfiguration(ecName, opName));
			confOrigins.add(Origin.CS_OP);
		}

		conf.add(atd.getConfiguration());
		confOrigins.add(Origin.ATD);
		ActivityConfiguration configuration = mergeConfiguration(conf, confOrigins, null, false, false);

		// merge test configuration
		List<StorageConfiguration> testConfigs = new ArrayList<>();
		// Each level adds its configuration and then its test configuration, but only one origin.
		// The test merge therefore also reapplies the regular configuration of each level before
		// that level's test values.
		List<Origin> testConfigOrigins = new ArrayList<>();
		testConfigs.add(op.getConfiguration());
		testConfigs.add(op.getTestConfiguration());
		testConfigOrigins.add(Origin.OP);
		if (cs != null)
		{
			testConfigs.add(cs.getConfiguration());
			testConfigs.add(cs.getTestConfiguration());
			testConfigOrigins.add(Origin.CS);
			testConfigs.add(cs.getConfiguration(ecName));
			testConfigs.add(cs.getTestConfiguration(ecName));
			testConfigOrigins.add(Origin.CS_ECD);
			testConfigs.add(cs.getConfiguration(ecName, opName));
			testConfigs.add(cs.getTestConfiguration(ecName, opName));
			testConfigOrigins.add(Origin.CS_OP);
		}

		testConfigs.add(atd.getConfiguration());
		testConfigs.add(atd.getTestConfiguration());
		testConfigOrigins.add(Origin.ATD);
		ActivityConfiguration testConfiguration = mergeConfiguration(testConfigs, testConfigOrigins, null, true, false);

		// check param change policy
		ParameterChangePolicy pcp = op.getParameterChangePolicy();
		if (!atd.isParameterChangePolicyInherited())
		{
			// The ATD may only keep or raise the operation's policy, as ordered by the enum
			// declaration. A lower ordinal is reported and the operation's policy stays.
			// Reordering ParameterChangePolicy changes this rule.
			if (atd.getParameterChangePolicy().ordinal() >= pcp.ordinal())
				pcp = atd.getParameterChangePolicy();
			else
				fail(Origin.ATD, "ActRep.OnlyParamChange");
		}

		// check parameters; no check for inherited names here, because atd may be empty from
		// beginning
		Map<AccessType, Collection<ATParameter>> parameters = new HashMap<>();
		for (AccessType accessType : AccessType.activityRelatedValues())
		{
			List<ATParameter> result = new ArrayList<>();

			List<Map<String, StorageActivityModelParameter>> allParameters = new ArrayList<>();
			allParameters.add(op.getParameters(accessType));
			allParameters.add(atd.getParameters(accessType));

			// Parameters are merged only from operation and ATD. A parameter defined in only one
			// of them yields a single definition.
			List<Origin> allOrigins = Arrays.asList(Origin.OP_P, Origin.ATD_P);

			Set<String> paramNames = new HashSet<>();
			for (Map<String, StorageActivityModelParameter> params : allParameters)
				paramNames.addAll(params.keySet());

			List<StorageActivityModelParameter> paramsToMerge = new ArrayList<>();
			List<Origin> originsToMerge = new ArrayList<>();
			for (String paramName : paramNames)
			{
				paramsToMerge.clear();
				originsToMerge.clear();

				// paramsToMerge and originsToMerge grow together, so index i of both always refers
				// to the same level.
				int length = allParameters.size();
				for (int i = 0; i < length; i++)
				{
					Map<String, StorageActivityModelParameter> params = allParameters.get(i);
					if (params.containsKey(paramName))
					{
						paramsToMerge.add(params.get(paramName));
						originsToMerge.add(allOrigins.get(i));
					}
				}

				result.add(mergeParameter(paramsToMerge, originsToMerge));
			}

			parameters.put(accessType, result);
		}

		// check parameter templates
		Collection<ATParameterTemplate> parameterTemplates = new ArrayList<>();

		List<Map<String, StorageParameterTemplate>> allTemplates = new ArrayList<>();
		List<Origin> allOrigins = new ArrayList<>();

		allTemplates.add(ecd.getParameterTemplates());
		allOrigins.add(Origin.ECD_PT);

		allTemplates.add(op.getParameterTemplates());
		allOrigins.add(Origin.OP_PT);

		if (cs != null)
		{
			allTemplates.add(cs.getParameterTemplates());
			allOrigins.add(Origin.CS_PT);

			allTemplates.add(cs.getParameterTemplates(ecName));
			allOrigins.add(Origin.CS_ECD_PT);

			allTemplates.add(cs.getParameterTemplates(ecName, opName));
			allOrigins.add(Origin.CS_OP_PT);
		}

		allTemplates.add(atd.getParameterTemplates());
		allOrigins.add(Origin.ATD_PT);

		// collect the names of all templates
		Set<String> templateNames = new HashSet<String>();
		for (Map<String, StorageParameterTemplate> templates : allTemplates)
			templateNames.addAll(templates.keySet());

		List<StorageParameterTemplate> templatesToMerge = new ArrayList<>();
		List<Origin> originsToMerge = new ArrayList<>();
		for (String templateName : templateNames)
		{
			templatesToMerge.clear();
			originsToMerge.clear();

			int length = allTemplates.size();
			for (int i = 0; i < length; i++)
			{
				Map<String, StorageParameterTemplate> templates = allTemplates.get(i);
				if (templates.containsKey(templateName))
				{
					templatesToMerge.add(templates.get(templateName));
					originsToMerge.add(allOrigins.get(i));
				}
			}
			mergeParameterTemplate(templatesToMerge, originsToMerge);
			parameterTemplates.add(mergeParameterTemplate(templatesToMerge, originsToMerge));
		}

		String staffAssignmentRule;

		// Precedence is the ATD, then the set's rule for this component and operation, then the
		// set's general rule, then the operation. The set's rule for the component alone is not
		// consulted.
		if (!atd.isStaffAssignmentRuleInherited())
			staffAssignmentRule = atd.getStaffAssignmentRule();
		else if (cs != null)
		{
			staffAssignmentRule = cs.getStaffAssignmentRule(ecName, opName);

			if (staffAssignmentRule == null)
				staffAssignmentRule = cs.getStaffAssignmentRule();

			if (staffAssignmentRule == null)
				staffAssignmentRule = op.getStaffAssignmentRule();
		}
		else
		{
			staffAssignmentRule = op.getStaffAssignmentRule();
		}

		Map<UUID, Identifier> identifiers = new HashMap<UUID, Identifier>();
		// Without a callback no identifiers are collected and the template gets an empty
		// collection.
		if (identifierCallback != null) // there may be use cases where identifiers are not available
		{
			// collect the identifiers referenced by parameters and parameter templates
			for (AccessType accessType : AccessType.activityRelatedValues())
				for (ATParameter param : parameters.get(accessType))
				{
					UUID identifierID = param == null ? null : param.getIdentifierID();
					// The universal identifier is never resolved, and each ID is asked for once. A
					// null answer from the callback is stored as well and so appears in
					// identifiers.values().
					if (identifierID != null && !identifierID.equals(UNIVERSAL_IDENTIFIER_ID) && !identifiers.containsKey(identifierID))
						identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
				}

			for (ATParameterTemplate param : parameterTemplates)
			{
				// A template identifier ID stays null if no definition set it; such templates are
				// skipped.
				UUID identifierID = param == null ? null : param.getIdentifierID();
				// only if identifier reference exists!
				if (identifierID != null && !identifierID.equals(UNIVERSAL_IDENTIFIER_ID) && !identifiers.containsKey(identifierID))
					identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
			}
		}

		// All checks above have already written to the check report, so without a factory this
		// still serves checkAT even though the result is null.
		if (factory != null)
		{
			return factory.createActivityTemplate(id, ecName, opName, csName, name, description, developerDescription, state,
					implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID, ecp,
					supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, licenceInformation, configurationDescription,
					configuration, testConfiguration, pcp, parameters.get(AccessType.READ), parameters.get(AccessType.WRITE),
					parameterTemplates, staffAssignmentRule, identifiers.values(), this.atd, this.atd.getUserAttributes());
		}

		return null;
	}

	/**
	 * Build and check activity template (for PEDANTIC testing!)
	 * 
	 * @param ecd
	 *            executable component description, never <tt>null</tt>
	 * @param op
	 *            operation definition, never <tt>null</tt>
	 * @param cs
	 *            configuration set, may be <tt>null</tt> if no configuration set is to be considered
	 * @param atd
	 *            activity template definition, never <tt>null</tt>
	 * @param checkReport
	 *            Check report; if <tt>null</tt>, an internal one will be used
	 * @return the check report containing the results of the checks
	 */
	public CheckReport checkAT(StorageExecutableComponentDescription ecd, StorageOperation op, StorageConfigurationSet cs,
			StorageActivityTemplateDefinition atd, CheckReport checkReport)
	{
		// deliberately eat the ActivityTemplate instead of returning it :-)
		buildAT(ecd, op, cs, atd, checkReport);
		// buildAT replaces this.checkReport, so this returns the report of this run, whether
		// passed in or created internally.
		return this.checkReport;
	}

	/**
	 * @return the check report of the last build or check
	 */
	public CheckReport getReport()
	{
		return this.checkReport;
	}

	/**
	 * Combine two states. IN_DEVELOPMENT and OUTDATED must be reported.
	 * 
	 * @param state1
	 *            may be <tt>null</tt>
	 * @param state2
	 *            may be <tt>null</tt>
	 * @return the combined state
	 */
	private State combineState(State state1, State state2)
	{
		State result;

		// IN_DEVELOPMENT dominates OUTDATED, which dominates everything else. Null and any other
		// state count as IN_PRODUCTION. For example, (null, OUTDATED) gives OUTDATED, and
		// (OUTDATED, IN_DEVELOPMENT) gives IN_DEVELOPMENT.
		if (state1 == State.IN_DEVELOPMENT || state2 == State.IN_DEVELOPMENT)
			result = State.IN_DEVELOPMENT;
		else if (state1 == State.OUTDATED || state2 == State.OUTDATED)
			result = State.OUTDATED;
		else
			result = State.IN_PRODUCTION;

		return result;
	}

	/**
	 * Merges the definitions of one parameter.
	 * 
	 * @param parameters
	 *            the definitions of the parameter, from the most general to the most specific
	 * @param origins
	 *            the origins of the definitions
	 * @return the merged parameter, or <tt>null</tt> if no factory is set
	 */
	private ATParameter mergeParameter(List<StorageActivityModelParameter> parameters, List<Origin> origins)
	{
		boolean isFirstParam = true;

		String name = parameters.get(0).getName();

		String description = null;
		String developerDescription = null;
		AdeptDataType dataType = null;
		String udtName = null;
		UUID identifierID = null;
		boolean isOptional = false;
		boolean isVirtual = false;
		boolean isFailure = false;
		String defaultValue = null;
		List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
		List<StorageConfiguration> confToMerge = new ArrayList<>();

		int count = parameters.size();
		for (int i = 0; i < count; i++)
		{
			StorageActivityModelParameter param = parameters.get(i);
			Origin paramOrigin = origins.get(i);

			// A null definition means the parameter is removed at this level. Removing it at the
			// first level it appears, or removing a mandatory parameter, is reported. The next
			// non-null definition starts a fresh parameter.
			if (param == null)
			{
				if (isFirstParam)
					fail(paramOrigin, name, "ActRep.ParamNotRemoved");
				else if (!isOptional)
					fail(paramOrigin, name, "ActRep.MandParamNotRemoved");

				// enable reuse of variables
				isFirstParam = true;

			}
			else if (isFirstParam)
			{
				// it's the great "set each attribute once" branch
				description = param.getDescription();
				// The first definition, or the first after a removal, must state every attribute
				// itself, because there is nothing to inherit from. Each inherited flag here is
				// reported as a missing attribute, and the value is taken anyway.
				if (param.isDescriptionInherited())
					fail(paramOrigin, name, "ActRep.AttrDescMissing");

				developerDescription = param.getDeveloperDescription();
				if (param.isDeveloperDescriptionInherited())
					fail(paramOrigin, name, "ActRep.AttrDevDescMissing");

				dataType = param.getDataType();
				udtName = param.getUDTName();
				if (param.isDataTypeInherited())
					fail(paramOrigin, name, "ActRep.AttrTypeMissing");

				identifierID = param.getIdentifierID();
				if (param.isIdentifierIDInherited())
					fail(paramOrigin, name, "ActRep.AttrIdMissing");

				isOptional = param.isOptional();
				if (param.isOptionalInherited())
					fail(paramOrigin, name, "ActRep.AttrOptMissing");

				isVirtual = param.isVirtual();
				if (param.isVirtualInherited())
					fail(paramOrigin, name, "ActRep.AttrVirtMissing");

				isFailure = param.isFailure();
				if (param.isFailureInherited())
					fail(paramOrigin, name, "ActRep.AttrFailMissing");

				defaultValue = param.getDefaultValue();

				descToMerge.clear();
				descToMerge.add(param.getConfigurationDescription());
				confToMerge.clear();
				confToMerge.add(param.getConfiguration());

				// the merging begins
				isFirstParam = false;

			}
			else
			{
				// Later definitions may override description, developer description and default
				// value. Data type with UDT name, identifier, virtual and failure must repeat the
				// earlier value or be inherited; a differing value is reported and the earlier one
				// kept.
				if (!param.isDescriptionInherited())
					description = param.getDescription();
				if (!param.isDeveloperDescriptionInherited())
					developerDescription = param.getDeveloperDescription();
				if (!param.isDataTypeInherited() && (dataType != param.getDataType() || !equals(udtName, param.getUDTName())))
					fail(paramOrigin, name, "ActRep.NotOverriddenType");
				if (!param.isIdentifierIDInherited() && !param.getIdentifierID().equals(identifierID))
					fail(paramOrigin, name, "ActRep.NotOverriddenId");
				// The else belongs to the inner if. Going from mandatory to optional is reported
				// and ignored. Any other explicit value, including making an optional parameter
				// mandatory, is taken.
				if (!param.isOptionalInherited())
					if (param.isOptional() && !isOptional)
						fail(paramOrigin, name, "ActRep.MandParamNotOverridden");
					else
						isOptional = param.isOptional();
				if (!param.isVirtualInherited() && isVirtual != param.isVirtual())
					fail(paramOrigin, name, "ActRep.NotOverriddenVirt");
				if (!param.isFailureInherited() && isFailure != param.isFailure())
					fail(paramOrigin, name, "ActRep.NotOverriddenFail");
				if (!param.isDefaultValueInherited())
					defaultValue = param.getDefaultValue();

				descToMerge.add(param.getConfigurationDescription());
				confToMerge.add(param.getConfiguration());
			}

		} // loop parameters

		ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins, name, false);
		ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, name, false, false);

		if (factory != null)
		{
			return factory.createATParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional,
					isVirtual, isFailure, defaultValue, configurationDescription, configuration, null, null);
		}

		return null;
	}

	/**
	 * Can handle nulls.
	 * 
	 * @param obj1
	 *            may be <tt>null</tt>
	 * @param obj2
	 *            may be <tt>null</tt>
	 * @return <tt>true</tt>, iff <tt>obj1.equals(obj2)</tt> returns <tt>true</tt>
	 */
	private boolean equals(Object obj1, Object obj2)
	{
		// Two nulls count as equal, a null and a non-null do not.
		if (obj1 == null)
			return obj2 == null;

		return obj1.equals(obj2);
	}

	/**
	 * Merges the definitions of one parameter template.
	 * 
	 * @param parameterTemplates
	 *            the definitions of the parameter template, from the most general to the most specific
	 * @param origins
	 *            the origins of the definitions
	 * @return the merged parameter template, or <tt>null</tt> if no factory is set
	 */
	private ATParameterTemplate mergeParameterTemplate(List<StorageParameterTemplate> parameterTemplates, List<Origin> origins)
	{
		String templateName = parameterTemplates.get(0).getTemplateName();

		String templateDescription = null;
		AccessType accessType = null;
		String name = null;
		String description = null;
		AdeptDataType dataType = null;
		String udtName = null;
		UUID identifierID = null;
		Boolean isOptional = null;
		Boolean isVirtual = null;
		Boolean isFailure = null;
		String defaultValue = null;
		List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
		List<StorageConfiguration> confToMerge = new ArrayList<>();

		int count = parameterTemplates.size();
		for (int i = 0; i < count; i++)
		{
			StorageParameterTemplate tpl = parameterTemplates.get(i);
			Origin tplOrigin = origins.get(i);

			if (tpl == null)
			{
				// A null template removes everything collected so far, so a later definition
				// starts again from unset values and empty configuration lists.
				templateDescription = null;
				accessType = null;
				name = null;
				description = null;
				dataType = null;
				udtName = null;
				identifierID = null;
				isOptional = null;
				isVirtual = null;
				isFailure = null;
				defaultValue = null;
				descToMerge.clear();
				confToMerge.clear();

			}
			else
			{
				// Template attributes are set-once. Only one definition in the chain may give each
				// attribute, and a second explicit value is reported with the first one kept.
				// Unset Boolean attributes stay null and are passed on as null.
				if (!tpl.isTemplateDescriptionInherited())
				{
					if (templateDescription == null)
						templateDescription = tpl.getTemplateDescription();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenTemplDesc");
				}

				if (!tpl.isAccessTypeInherited())
				{
					if (accessType == null)
						accessType = tpl.getAccessType();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenAccessType");
				}

				if (!tpl.isNameInherited())
				{
					if (name == null)
						name = tpl.getName();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenName");
				}

				if (!tpl.isDescriptionInherited())
				{
					if (description == null)
						description = tpl.getDescription();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenDesc");
				}

				if (!tpl.isDataTypeInherited())
				{
					if (dataType == null)
						dataType = tpl.getDataType();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenType");
				}

				if (!tpl.isUDTNameInherited())
				{
					if (udtName == null)
						udtName = tpl.getUDTName();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenUdt");
				}

				if (!tpl.isIdentifierIDInherited())
				{
					if (identifierID == null)
						identifierID = tpl.getIdentifierID();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenId");
				}

				if (!tpl.isOptionalInherited())
				{
					if (isOptional == null)
						isOptional = tpl.isOptional();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenOpt");
				}

				if (!tpl.isVirtualInherited())
				{
					if (isVirtual == null)
						isVirtual = tpl.isVirtual();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenVirt");
				}

				if (!tpl.isFailureInherited())
				{
					if (isFailure == null)
						isFailure = tpl.isFailure();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenFail");
				}

				if (!tpl.isDefaultValueInherited())
				{
					if (defaultValue == null)
						defaultValue = tpl.getDefaultValue();
					else
						fail(tplOrigin, templateName, "ActRep.AttrNotOverriddenDef");
				}

				descToMerge.add(tpl.getConfigurationDescription());
				confToMerge.add(tpl.getConfiguration());
			}
		}

		// A template description is never passed on as null; if no definition set one, it becomes
		// an empty string.
		if (templateDescription == null)
			templateDescription = "";

		ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins, templateName, true);
		ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, templateName, false, true);

		if (factory != null)
		{
			return factory.createATParameterTemplate(templateName, templateDescription, accessType, name, description, dataType,
					udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration,
					null, null);
		}

		return null;
	}

	/**
	 * Merges configuration descriptions.
	 * 
	 * @param configurationDescriptions
	 *            the configuration descriptions, from the most general to the most specific
	 * @param origins
	 *            the origins of the configuration descriptions
	 * @param hmm
	 *            name of the parameter or template, may be <tt>null</tt>
	 * @param setOnceStyle
	 *            whether each entry may only be defined once
	 * @return the merged configuration description, or <tt>null</tt> if no factory is set
	 */
	private ConfigurationDescription mergeConfigurationDescription(List<StorageConfigurationDescription> configurationDescriptions,
			List<Origin> origins,
			String hmm, boolean setOnceStyle)
	{
		Map<String, ConfigurationEntry> mergedEntries = new HashMap<>();
		int count = configurationDescriptions.size();

		for (int i = 0; i < count; i++)
		{
			StorageConfigurationDescription desc = configurationDescriptions.get(i);
			Origin descOrigin = origins.get(i);

			Map<String, ConfigurationEntry> entries = desc.getEntries();
			for (Entry<String, ConfigurationEntry> entry : entries.entrySet())
			{
				ConfigurationEntry conf = entry.getValue();

				// A null entry at its first appearance deletes nothing and is ignored, so a later
				// level can still introduce the entry.
				if (!mergedEntries.containsKey(entry.getKey()))
				{
					if (conf != null)
						mergedEntries.put(entry.getKey(), conf);
				}
				else
				{
					// In set-once mode any second definition of an entry, including a null
					// deletion, is reported and the first definition is kept.
					if (setOnceStyle)
					{
						// you get exactly one conf desc
						fail(descOrigin, hmm, this.confDescLoc, "ActRep.AttrNotOverriddenConfEntry",
								NonLocalisedString.nonLoc(entry.getKey()));
						continue;
					}
					ConfigurationEntry oldEntry = mergedEntries.get(entry.getKey());

					// A null entry deletes the earlier one, which is reported if that entry was
					// mandatory. It is removed either way, so a later level may define it anew.
					if (conf == null)
					{
						// entry deleted
						if (!oldEntry.isOptional())
							fail(descOrigin, hmm, this.confDescLoc, "ActRep.MandConfEntryNotOverridden",
									NonLocalisedString.nonLoc(entry.getKey()));
						mergedEntries.remove(entry.getKey());
					}
					else if (conf.getDataType() != oldEntry.getDataType())
					{
						fail(descOrigin, hmm, this.confDescLoc, "ActRep.ConfEntryTypeNotOverridden",
								NonLocalisedString.nonLoc(entry.getKey()));
					}
					else if (conf.isOptional() && !oldEntry.isOptional())
					{
						fail(descOrigin, hmm, this.confDescLoc, "ActRep.MandConfEntryNotRemoved",
								NonLocalisedString.nonLoc(entry.getKey()));
					}
					else
					{
						mergedEntries.put(entry.getKey(), conf);
					}
				}
			}
		}

		if (factory != null)
		{
			return factory.createConfigurationDescription(mergedEntries);
		}

		return null;
	}

	/**
	 * Merges configurations.
	 * 
	 * @param configurations
	 *            the configurations, from the most general to the most specific; for test
	 *            configurations alternately a configuration and its test configuration
	 * @param origins
	 *            the origins of the configurations
	 * @param hmm
	 *            name of the parameter or template, may be <tt>null</tt>
	 * @param mergeTestConfigurations
	 *            whether test configurations are merged
	 * @param setOnceStyle
	 *            whether each entry may only be defined once
	 * @return the merged configuration, or <tt>null</tt> if no factory is set
	 */
	private ActivityConfiguration mergeConfiguration(List<StorageConfiguration> configurations, List<Origin> origins, String hmm,
			boolean mergeTestConfigurations, boolean setOnceStyle)
	{
		// Test configurations arrive as pairs of a configuration followed by its test
		// configuration, so there must be exactly one origin per pair. For example, 4 origins
		// require 8 configurations.
		if (mergeTestConfigurations && origins.size() * 2 != configurations.size())
			throw new IllegalArgumentException();

		Map<String, String> mergedValues = new HashMap<>();
		Map<String, String> mergedFromParam = new HashMap<>();
		Map<String, String> mergedFromConfig = new HashMap<>();
		Set<String> mergedFixed = new HashSet<>();
		Set<String> mergedEntryNames = new HashSet<>();

		int count = configurations.size();
		for (int i = 0; i < count; i++)
		{
			StorageConfiguration conf = configurations.get(i);
			// For the interleaved test list, entries 2k and 2k+1 share origins[k]. For example, i
			// = 4 (the CS configuration for the executable component) and i = 5 (its test
			// configuration) both report the CS_ECD origin at index 2.
			Origin confOrigin = mergeTestConfigurations ? origins.get(i / 2) : origins.get(i);

			boolean isTestConf = mergeTestConfigurations && i % 2 != 0;
			Map<Locale, String> postFixLoc = isTestConf ? this.testConfLoc : this.confLoc;

			Map<String, String> values = conf.getValues();

			Map<String, String> fromParam;
			Map<String, String> fromConfig;

			if (conf instanceof StorageActivityConfiguration)
			{
				StorageActivityConfiguration aConf = (StorageActivityConfiguration) conf;
				fromParam = aConf.getFromInputParameters();
				fromConfig = aConf.getFromProcessConfigurations();

			}
			else
			{
				// only operation configuration doesn't have from parameters or from process
				// configurations
				fromParam = Collections.emptyMap();
				fromConfig = Collections.emptyMap();
			}

			Set<String> fixed;

			// test configurations don't have fixed for children
			if (!isTestConf)
			{
				fixed = conf.getFixedForChildren();
			}
			else
			{
				fixed = Collections.emptySet();
			}

			Set<String> entryNames = new HashSet<String>();
			entryNames.addAll(values.keySet());
			entryNames.addAll(fromParam.keySet());
			entryNames.addAll(fromConfig.keySet());

			for (String entryName : entryNames)
			{
				if (mergedEntryNames.contains(entryName) && setOnceStyle)
					fail(confOrigin, hmm, postFixLoc, "ActRep.AttrNotOverriddenConfEntry", NonLocalisedString.nonLoc(entryName));

				int occurrences = 0;
				if (values.containsKey(entryName))
					occurrences++;
				if (fromParam.containsKey(entryName))
					occurrences++;
				if (fromConfig.containsKey(entryName))
					occurrences++;
				if (occurrences > 1)
					fail(confOrigin, hmm, postFixLoc, "ActRep.OnlyOneConfValue", NonLocalisedString.nonLoc(entryName));

				// test configurations don't have fixed for children
				if (!isTestConf && mergedFixed.contains(entryName))
				{
					// Once an earlier non-test level fixes an entry for children, a later non-test
					// level cannot change it. The attempt is reported and this level's value is
					// skipped entirely, so the earlier value and source survive.
					fail(confOrigin, hmm, postFixLoc, "ActRep.EntryNotOverridden", NonLocalisedString.nonLoc(entryName));
					continue;
				}

				// Clear all three sources first, so a later level replaces an entry completely.
				// Switching from a plain value to a from-parameter mapping therefore leaves no
				// stale plain value behind.
				mergedValues.remove(entryName);
				mergedFromParam.remove(entryName);
				mergedFromConfig.remove(entryName);

				// Each entry should have one source per level. If several are given, the failure
				// above is reported and the plain value wins over from-parameter, which wins over
				// from-process-configuration. A null value deletes the entry at this level.
				if (values.containsKey(entryName))
				{
					String value = values.get(entryName);
					if (value != null)
						mergedValues.put(entryName, value);
				}
				else if (fromParam.containsKey(entryName))
				{
					String value = fromParam.get(entryName);
					if (value != null)
						mergedFromParam.put(entryName, value);
				}
				else
				{
					String value = fromConfig.get(entryName);
					if (value != null)
						mergedFromConfig.put(entryName, value);
				}
			}

			mergedEntryNames.addAll(entryNames);

			Iterator<String> it = fixed.iterator();
			while (it.hasNext())
			{
				String entryNameFixed = it.next();

				// A fixed entry must name something defined at this level or an earlier one.
				// Unknown names are dropped from the set before it is added to mergedFixed, so
				// later levels do not report them again.
				if (!mergedEntryNames.contains(entryNameFixed))
				{
					fail(confOrigin, hmm, postFixLoc, "ActRep.EntryUnknown", NonLocalisedString.nonLoc(entryNameFixed));
					// erase to avoid multiple messages
					it.remove();
				}
			}
			mergedFixed.addAll(fixed);
		}

		if (factory != null)
		{
			return factory.createActivityConfiguration(mergedValues, mergedFromParam, mergedFromConfig, mergedFixed);
		}

		return null;
	}

	/**
	 * Writes into the check report.
	 * 
	 * @param origin
	 *            origin of the failure
	 * @param msgKey
	 *            key of the failure message
	 */
	private void fail(Origin origin, String msgKey)
	{
		fail(origin, null, msgKey);
	}

	/**
	 * Writes into the check report.
	 * 
	 * @param origin
	 *            origin of the failure
	 * @param hmm
	 *            name of the parameter or template, may be <tt>null</tt>
	 * @param msgKey
	 *            key of the failure message
	 */
	private void fail(Origin origin, String hmm, String msgKey)
	{
		fail(origin, hmm, null, msgKey);
	}

	/**
	 * Writes a localised failure into the check report.
	 * 
	 * @param origin
	 *            origin of the failure
	 * @param hmm
	 *            name of the parameter or template, may be <tt>null</tt>
	 * @param originPostfix
	 *            localised postfix for the origin, may be <tt>null</tt>
	 * @param msgKey
	 *            key of the failure message
	 * @param args
	 *            arguments of the failure message
	 */
	private void fail(Origin origin, String hmm, Map<Locale, String> originPostfix, String msgKey, LocalisedString... args)
	{
		// This relies on buildAT having set locales, the origin texts, checkReport and the ecd,
		// op, cs and atd fields, so no fail variant may run before that setup.
		Map<Locale, String> locMsgs = new HashMap<>(this.locales.size());

		// first the organisational part
		Map<Locale, String> origins = getOriginText(origin, hmm, originPostfix);

		for (Locale locale : this.locales)
		{
			StringBuilder sb = new StringBuilder();

			String locMsg = LocalisedCheckReport.getLocalisedMessage(msgKey, locale, GlobalMessagesLoader.getProvider(), this.checkReport, args);

			sb.append(LocaleTools.getLocalisedString(locale, origins)).append(' ').append(locMsg);

			locMsgs.put(locale, sb.toString());

		}

		// A localised report receives the text for every preferred locale. Any other report
		// receives only the text for its single preferred locale, which is the first and only
		// entry of locales.
		if (this.checkReport instanceof LocalisedCheckReport)
		{
			LocalisedCheckReport lcr = (LocalisedCheckReport) this.checkReport;
			lcr.addReportEntry(null, ResultType.FAILURE, locMsgs.get(Locale.ROOT), locMsgs);
		}
		else
		{
			this.checkReport.addReportEntry(null, ResultType.FAILURE, locMsgs.get(this.locales.get(0)));

		}
	}

	/**
	 * Creates the localised text describing an origin.
	 * 
	 * @param origin
	 *            the origin
	 * @param hmm
	 *            name of the parameter or template, may be <tt>null</tt>
	 * @param postfix
	 *            localised postfix, may be <tt>null</tt>
	 * @return the origin text for each locale
	 */
	private Map<Locale, String> getOriginText(Origin origin, String hmm, Map<Locale, String> postfix)
	{
		Map<Locale, String> ret = new HashMap<>(this.locales.size());
		for (Locale locale : this.locales)
		{
			StringBuilder sb = new StringBuilder();

			// The CS part comes first and only then needs no separator. ECD adds " > " only if CS
			// preceded it, while OP, ATD, P and PT always prepend " > ". cs.getName() is only
			// reached for CS origins, which are only created when a configuration set was given.
			if (origin.cs())
				sb.append(this.csLoc.get(locale)).append(" '").append(cs.getName()).append("'");

			// For example, CS_OP yields "<CS text> 'set' > <ECD text> 'comp' > <OP text> 'op'",
			// followed by the postfix if one is given.
			if (origin.ecd())
			{
				if (sb.length() > 0)
					sb.append(" > ");
				sb.append(this.ecdLoc.get(locale)).append(" '").append(ecd.getName()).append("'");
			}

			if (origin.op())
				sb.append(" > ").append(this.opLoc.get(locale)).append(" '").append(op.getName()).append("'");

			if (origin.atd())
				sb.append(" > ").append(this.atdLoc.get(locale)).append(" '").append(atd.getName()).append("'");

			if (origin.p())
				sb.append(" > ").append(this.pLoc.get(locale)).append(" '").append(hmm).append("'");

			if (origin.pt())
				sb.append(" > ").append(this.ptLoc.get(locale)).append(" '").append(hmm).append("'");

			if (null != postfix && 0 < postfix.size())
				sb.append(" > ").append(LocaleTools.getLocalisedString(locale, postfix)).append(": ");

			ret.put(locale, sb.toString());
		}
		return ret;
	}

}
