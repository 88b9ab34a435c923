/*
 * Verifies that parameter references embedded in system-data values of a template and its nodes
 * resolve to parameters the process model provides. For Template and Node, reflection finds each
 * public method annotated SystemDataConsumer, calls the no-argument ones on the template or on
 * every node, and extracts references from the returned String or plugin-data Map. Each reference
 * must be compatible with a parameter from getParameters, whose set depends on the object and the
 * method. For Localised string getters, references in ProcessLocalisation plugin data that are
 * absent from the base string are reported too. Any failure makes the result false.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks whether variables used in system model elements are already provided
 * in the process model.
 */
public class ConsumerVariableCheck implements ProcessTemplateCheck {

	/**
	 * ID of the Consumer Variable Check.
	 */
	private static final String ID = "Consumer Variable check";

	/**
	 * Shares the interface-named logger, so output appears under the ProcessTemplateCheck name.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Visited in this order; getObjectsForConsumerClass and getAffectedElementForObject handle
	 * only these two classes.
	 */
	private static final List<Class<?>> consumerClasses = Arrays.asList(new Class<?>[] { Template.class, Node.class });

	/**
	 * Used only to turn template data elements into parameters in getParameters.
	 */
	private final ProcessModelFactory pmf;

	/**
	 * Constructor.
	 * 
	 * @param pmf
	 *            The process model factory.
	 */
	public ConsumerVariableCheck(ProcessModelFactory pmf) {
		this.pmf = pmf;
	}

	/**
	 * Suppresses the warning for the unchecked cast of a returned Map to Map<String, PluginData>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean performCheck(Template template, NodeRelations relationSet, CheckReport checkReport) {
		boolean allOK = true;

		for (Class<?> consumerClass : consumerClasses) {
			// Built once per class and reused for every annotated method of that class.
			Set<Object> objects = getObjectsForConsumerClass(consumerClass, template);
			// getMethods yields public methods, inherited ones included, and the annotation is
			// read from the method as declared on the consumer class.
			for (Method method : consumerClass.getMethods()) {
				SystemDataConsumer annotation = method.getAnnotation(SystemDataConsumer.class);
				if (annotation == null) {
					continue;
				}
				for (Object obj : objects) {
					// Methods that need arguments are skipped without a report; the test sits
					// inside the object loop but gives the same answer for every object.
					if (method.getParameterTypes().length > 0) {
						continue;
					}
					Object res;
					// Any of these reflective failures is logged as SEVERE, counts as a failed
					// check and moves on to the next object; InvocationTargetException wraps an
					// exception thrown by the getter itself.
					try {
						res = method.invoke(obj);
					} catch (IllegalArgumentException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue;
					} catch (IllegalAccessException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue;
					} catch (InvocationTargetException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue;
					} catch (ClassCastException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue;
					}

					// Computed per object and method, since template getters differ in which
					// parameters they may reference.
					Set<ProcessModelParameter> parameters = getParameters(obj, method);

					Collection<ParameterRef> prColl;
					// A null result is treated as a string with no references, so only the
					// localisation pass below can report anything.
					if (res == null || res instanceof String) {
						if (res != null) {
							String string = (String) res;
							ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(string);
							// The &= keeps the flag false once any earlier check failed.
							allOK &= checkParameterRefs(checkReport, obj, parameters, paramRefs);
							// Kept as the base set that localised references are compared against.
							prColl = ArrayTools.toSet(paramRefs);
						} else {
							prColl = Collections.emptySet();
						}
						// Only getters marked Localised on objects carrying plugin data have
						// per-locale variants to check.
						if (method.isAnnotationPresent(Localised.class) && obj instanceof PluginDataContainer) {
							// Keys are the annotation value, a dot, then a locale suffix; with
							// value x, key x.de gives locale de.
							String locKeyStart = method.getAnnotation(Localised.class).value() + ".";
							PluginDataContainer pdc = (PluginDataContainer) obj;
							PluginData processLocalisation = pdc.getPluginData("ProcessLocalisation");
							if (processLocalisation != null) {
								LocalisedString objIface = (obj instanceof Template
										? NonLocalisedString.nonLoc("Template") : NonLocalisedString.nonLoc("Node"));
								Map<String, String> pluginData = processLocalisation.getPluginData();
								for (String pluginDataKey : pluginData.keySet()) {
									if (pluginDataKey.startsWith(locKeyStart)) {
										String locale = pluginDataKey.substring(locKeyStart.length());
										// Only references found in the localised text but not in
										// the base text are reported; duplicates collapse in the
										// set, and these references are not matched against
										// parameters here.
										Collection<ParameterRef> prCollLoc = ArrayTools
												.<ParameterRef>toSet(SystemDataTools
														.findParameterReferences(pluginData.get(pluginDataKey)));
										prCollLoc.removeAll(prColl);
										for (ParameterRef prLoc : prCollLoc) {
											allOK = false;
											if (checkReport != null) {
												URI[] affectedElement = ArrayTools.toArray(
														getAffectedElementForObject(checkReport.getBase(), obj));
												LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID,
														ResultType.FAILURE, affectedElement,
														"ProcModelChecks.LocalParamRefMissing",
														GlobalMessagesLoader.getProvider(), prLoc, objIface,
														NonLocalisedString.nonLoc(method.getName() + "()"),
														NonLocalisedString.nonLoc(locale));
											}
											String locMsg = LocalisedCheckReport.getLocalisedMessage(
													"ProcModelChecks.LocalParamRefMissing", Locale.ROOT,
													GlobalMessagesLoader.getProvider(), checkReport, prLoc, objIface,
													NonLocalisedString.nonLoc(method.getName() + "()"),
													NonLocalisedString.nonLoc(locale));
											// WARNING when the log is the only output, FINE when a
											// report entry was already added.
											Level l = (checkReport == null ? Level.WARNING : Level.FINE);
											logger.log(l, locMsg);
										}
									}
								}
							}
						}
					} else if (res instanceof Map<?, ?>) {
						// Only the values of each PluginData map are scanned; its keys and the
						// outer map's keys are ignored.
						Map<String, PluginData> pluginDataMap = (Map<String, PluginData>) res;
						for (PluginData entry : pluginDataMap.values()) {
							for (String paramString : entry.getPluginData().values()) {
								// Null values are skipped because findParameterReferences is only
								// given non-null strings.
								if (paramString == null) {
									continue;
								}
								ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(paramString);
								allOK &= checkParameterRefs(checkReport, obj, parameters, paramRefs);
							}
						}
					} else {
						// Any other non-null return type is treated as a programming error rather
						// than a check failure.
						throw new AssertionError(
								"Unknown return type for a SystemDataConsumer: " + res.getClass());
					}

				}
			}
		}
		return allOK;
	}

	/**
	 * Each reference passes if it is compatible with at least one parameter; with an empty
	 * parameter set every reference fails, and an empty reference array returns true.
	 */
	private boolean checkParameterRefs(CheckReport checkReport, Object obj, Set<ProcessModelParameter> parameters,
			ParameterRef[] paramRefs) {
		boolean allOK = true;
		// WARNING when there is no report, since the log is then the only output.
		Level l = (checkReport == null ? Level.WARNING : Level.FINE);
		for (ParameterRef paramRef : paramRefs) {
			boolean ok = false;
			for (ProcessModelParameter parameter : parameters) {
				if (SystemDataTools.isCompatibleParameter(paramRef, parameter)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				allOK = false;
				String msg = "ProcModelChecks.ParamRefNotExist";
				if (checkReport != null) {
					URI[] affectedElement = ArrayTools
							.toArray(getAffectedElementForObject(checkReport.getBase(), obj));
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, ResultType.FAILURE,
							affectedElement, msg, GlobalMessagesLoader.getProvider(), paramRef);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
						GlobalMessagesLoader.getProvider(), checkReport, paramRef);
				logger.log(l, msg);
			}
		}
		return allOK;
	}

	/**
	 * Logs the declaring class, method name and exception message, with the stack trace, at
	 * SEVERE.
	 */
	private void handleReflectionException(Method method, Exception e) {
		String message = String.format(
				"An exception ocurred while calling the method %s#%s(): %s.", method.getDeclaringClass(),
				method.getName(), e.getMessage());
		logger.log(Level.SEVERE, message, e);
	}

	private Set<Object> getObjectsForConsumerClass(Class<?> consumerClass, Template template) {
		Set<Object> objects = new HashSet<>();
		if (consumerClass == Template.class) {
			objects.add(template);
		} else if (consumerClass == Node.class) {
			objects.addAll(template.getNodes());
		} else {
			String message = String.format("Unknown consumer class %s.", consumerClass);
			logger.severe(message);
			// The assert only fires when assertions are enabled; otherwise the empty set makes the
			// caller invoke nothing for that class.
			assert false : message;
		}
		return objects;
	}

	/**
	 * Template getters getInstanceNameTemplate and getPluginDatas may reference data elements,
	 * other template getters the READ parameters, and nodes their SYSTEM_READ system parameters.
	 */
	private Set<ProcessModelParameter> getParameters(Object obj, Method method) {
		Set<ProcessModelParameter> parameters = new HashSet<>();
		if (obj instanceof Template) {
			Template template = (Template) obj;
			if (method.getName().equals("getInstanceNameTemplate") || method.getName().equals("getPluginDatas")) {
				for (DataElement dataElement : template.getDataElements()) {
					// Data elements with an empty name are skipped, so they cannot satisfy a
					// reference.
					if (dataElement.getName().equals("")) {
						continue;
					}
					AdeptDataType dataType = dataElement.getDataType();
					final String udtName = dataElement.getUDTName();
					// The user-defined type name is passed only when the data type is USERDEFINED;
					// otherwise it is null.
					final AdeptDataType type = (dataType == AdeptDataType.USERDEFINED ? dataType : null);
					parameters.add(pmf.createProcessModelParameter(dataElement.getName(),
							dataElement.getDescription(), dataType,
                            type == null ? null : udtName, dataElement.getIdentifierID(), false, dataElement.isVirtual(),
                            false, null, null, null, null));
				}
			} else {
				parameters.addAll(template.getParameters(AccessType.READ));
			}
		} else if (obj instanceof Node) {
			Node node = (Node) obj;
			parameters.addAll(node.getSystemParameters(AccessType.SYSTEM_READ));
		} else {
			String message = String.format("Unknown consumer class %s.", obj.getClass());
			logger.severe(message);
			assert false : message;
		}
		return parameters;
	}

	/**
	 * A template maps to the report base URI itself, a node to its node identifier under that
	 * base; other objects fall back to the base after logging.
	 */
	private URI getAffectedElementForObject(URI base, Object obj) {
		if (obj instanceof Template) {
			return base;
		} else if (obj instanceof Node) {
			return ProcessElementIdentifierTools.getNodeIdentifier(base, (Node) obj);
		} else {
			String message = String.format("Unknown consumer class %s.", obj.getClass());
			logger.severe(message);
			assert false : message;
		}
		return base;
	}
}
