/*
 * Turns an org policy script into a selection expression of users and roles by reading records
 * from a FILERO data source. The script body holds a search, then a '|', then comma-separated
 * attribute paths, after {name} placeholders are filled from the script's input values.
 * evaluateScript runs the search and walks every path from every hit, one path step per round,
 * loading referenced records in batches and caching them by id. Final attributes give usernames
 * directly or principal ids, which are then resolved as users or groups. validateScript runs only
 * the shared parsing step and returns its error messages.
 */
package de.bellero.adept2.core.orgmodelmanager.scripthandlers;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;

import lombok.SneakyThrows;

public class FileroOrgPolicyScriptHandler implements OrgPolicyScriptHandler
{
	public static final String SCRIPT_TYPE				= "filero";
	
	/**
	 * Matches a placeholder such as {dossierNo}; group 1 is the name between the braces.
	 */
	private static Pattern SEARCH_PARAM_PATTERN			= Pattern.compile("\\{(\\w+?)\\}");
	
	private FileroDataSource fileroDataSource;
	
	private Logger logger;
	
	
	/**
	 * The data source is looked up once here through the registry, using a session created by the
	 * org model manager, and is then reused for every evaluation.
	 */
	public FileroOrgPolicyScriptHandler(Configuration configuration, DefaultOrgModelManager orgModelManager, Registry registry) throws ServiceNotKnownException
	{
		SessionToken sesison								= orgModelManager.createSession();
		
		fileroDataSource									= registry.getServiceOfType(sesison, "FileroDataSource", FileroDataSource.class);
		
		this.logger											= orgModelManager.getClassSpecificJulLogger(this.getClass());
	}
	

	/**
	 * Parsing stops at its first problem, so the returned list holds at most one message; an empty
	 * list means the body parsed.
	 */
	@Override
	public List<String> validateScript(Script script)
	{
		List<String> errors									= new ArrayList<>();

		parseFileroOrgPolicy(script, errors);

		return errors;
	}
	
	
	@Override
	@SneakyThrows
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException
	{
		List<String> errors									= new ArrayList<>();

		Pair<String, Map<String, List<PathElement>>> parsed= parseFileroOrgPolicy(script, errors);
		// A failed parse returns null, so it must be caught here before the pair is used.
		if (errors.isEmpty() == false)
		{
			throw new ScriptEvaluationException(script, errors.get(0));
		}
		
		String search										= parsed.getFirst();
		Map<String, List<PathElement>> paths				= parsed.getSecond();
		
		Set<String> usernames								= new LinkedHashSet<>();
		Set<String> roles									= new LinkedHashSet<>();
		Set<Long> principalIds								= new LinkedHashSet<>();
		
		// Shared by all rounds, so a record reached by several paths or items is fetched from
		// FILERO only once.
		Map<Long, FileroRecord> cachedRecords				= new HashMap<>();
		

		List<WorkItem> nextRound							= new ArrayList<>();
		
		try (FileroConnection connection = fileroDataSource.getConnection())
		{
			// Each search hit seeds one work item per attribute path; the cache put repeats per
			// path but stores the same record each time.
			for (FileroRecord record: connection.findAll(search))
			{
				for (Map.Entry<String, List<PathElement>> entry : paths.entrySet())
				{
					cachedRecords.put(record.getId(), record);
					nextRound.add(new WorkItem(record, entry.getKey(), entry.getValue()));
				}
			}
		}

		// Every round moves each surviving item one path element forward, so the number of rounds
		// is bounded by the longest path length.
		while (nextRound.isEmpty() == false)
		{
			List<WorkItem> currentRound						= nextRound;
			nextRound										= new ArrayList<>();
			
			List<WorkItem> nextRoundPrepare					= new ArrayList<>();
			Set<Long> nextRoundPrepareFids					= new HashSet<>();
			
			for (WorkItem item : currentRound)
			{
				FileroRecord record							= item.currentRecord;
				PathElement pathElement						= item.getCurrentPathElement();
				
				// A path element with no class matches any record; an element with a class drops
				// records of other classes (compared ignoring case) without error.
				if (pathElement.getExpectedClass() == null || record.getFileroClassName().equalsIgnoreCase(pathElement.getExpectedClass()))
				{
					FileroRecord.Attribute attribute		= record.getAttribute(pathElement.getAttributeName());
					// A missing attribute aborts the whole evaluation rather than skipping the
					// record.
					if (attribute == null)
					{
						String msg							= "The attribute '%s' in attribute path '%s' was not found in record of type '%s'.";
						msg									= String.format(msg, pathElement.getAttributeName(), item.getPathString(), record.getFileroClassName());
						throw new ScriptEvaluationException(script, msg);
					}
					
					if (item.isFinalPathElement())
					{
						// STRING values are trimmed and taken as usernames; a null single value is
						// skipped.
						if (attribute.getType().equals(FileroDataType.STRING))
						{
							if (attribute.isMultivalued())
							{
								((List<String>) attribute.getValue()).stream().map(String::trim).forEach(usernames::add);
							}
							else
							{
								Optional.ofNullable((String) attribute.getValue()).map(String::trim).ifPresent(usernames::add);
							}
						}
						else if (attribute.getType().equals(FileroDataType.PRINCIPAL))
						{
							if (attribute.isMultivalued())
							{
								((List<Long>) attribute.getValue()).stream().forEach(principalIds::add);
							}
							else
							{
								Optional.ofNullable((Long) attribute.getValue()).ifPresent(principalIds::add);
							}
						}
						else
						{
							String msg						= "The final attribute '%s' in attribute path '%s' must either be of type STRING or PRINCIPAL, but was '%s'.";
							msg								= String.format(msg, attribute.getName(), item.getPathString(), attribute.getType());
							throw new ScriptEvaluationException(script, msg);
						}
					}
					else
					{
						// Only a reference can be followed to the next record, so any other type
						// in the middle of a path is an error.
						if (attribute.getType().equals(FileroDataType.REFERENCE) == false)
						{
							String msg						= "The non-final attribute '%s' in attribute path '%s' must be of type REFERENCE, but was '%s'.";
							msg								= String.format(msg, attribute.getName(), item.getPathString(), attribute.getType());
							throw new ScriptEvaluationException(script, msg);
						}
						
						// Items whose reference is empty end here and produce nothing.
						if (attribute.hasValue())
						{
							if (attribute.isMultivalued())
							{
								((List<Long>) attribute.getValue()).stream().forEach(nextRoundPrepareFids::add);
								// The item is queued once, while its ids are collected with those
								// of all other items, so the next step needs a single batch load.
								nextRoundPrepare.add(item);
							}
							else
							{
								Optional.ofNullable((Long) attribute.getValue()).ifPresent(nextRoundPrepareFids::add);
								nextRoundPrepare.add(item);
							}
						}
					}
				}
				else
				{
					continue;
				}
			}
			
			if (!nextRoundPrepare.isEmpty())
			{
				try (FileroConnection connection = fileroDataSource.getConnection())
				{
					// add all referenced FileroRecords to the caches, that were not already present
					Set<Long> missingRecords				= nextRoundPrepareFids.stream().filter(id -> !cachedRecords.containsKey(id)).collect(Collectors.toSet());
					connection.getRecords(missingRecords).forEach(r -> cachedRecords.put(r.getId(), r));
				}
				
				for (WorkItem item : nextRoundPrepare)
				{
					FileroRecord record							= item.currentRecord;
					PathElement pathElement						= item.getCurrentPathElement();
					
					// Cannot be null here, since the first pass already rejected items without
					// this attribute.
					FileroRecord.Attribute attribute			= record.getAttribute(pathElement.getAttributeName());
					
					if (attribute.isMultivalued())
					{
						List<Long> refRecIds					= (List<Long>) attribute.getValue();
						for (long refRecId : refRecIds)
						{
							FileroRecord nextRecord				= cachedRecords.get(refRecId);
							// Ids that the batch load did not return are skipped without error.
							if (nextRecord != null)
							{
								nextRound.add(item.followPathTo(nextRecord));
							}
						}
					}
					else
					{
						// The value is used as a map key directly; a boxed Long equals the Long
						// keys put into the cache.
						FileroRecord nextRecord				= cachedRecords.get(attribute.getValue());
						if (nextRecord != null)
						{
							nextRound.add(item.followPathTo(nextRecord));
						}
					}
				}

			}
		}
		
		// Each id is tried as a user first and only then as a group; an id found as neither is
		// logged as severe but does not fail the evaluation.
		if (!principalIds.isEmpty())
		{
			try (FileroConnection connection = fileroDataSource.getConnection())
			{
				for (long principalId : principalIds)
				{
					FileroUser user							= connection.getUser(principalId);
					if (user != null)
					{
						usernames.add(user.getUserName());
					}
					else
					{
						FileroUserGroup group				= connection.getUserGroup(principalId);
						if (group != null)
						{
							roles.add(group.getName());
						}
						else
						{
							String msg						= "The principal ID %d could not be found in FILERO as user or group.";
							msg								= String.format(msg, principalId);
							logger.severe(msg);
						}
					}
				}	
			}
		}
		
		// An evaluation that resolves nobody is treated as a failure instead of returning an empty
		// expression.
		if (usernames.isEmpty() && roles.isEmpty())
		{
			throw new ScriptEvaluationException(script, "FILERO org policy yielded no results.");
		}
		
		return buildSar(usernames, roles);
	}

	
	/**
	 * Returns null after adding one message to errors on failure. Example: body "Dossier(no='{n}')
	 * | Dossier#owner.User#login, reviewers" with n=7 gives search "Dossier(no='7')" and two
	 * paths: [Dossier/owner, User/login] and [any class/reviewers].
	 */
	private Pair<String, Map<String, List<PathElement>>> parseFileroOrgPolicy(Script script, List<String> errors)
	{
		String body										= script.getBody();
		
		// replace arguments
		StringBuffer processedBody						= new StringBuffer(body.length());
		Matcher matcher									= SEARCH_PARAM_PATTERN.matcher(body);
		
		while (matcher.find())
		{
			String paramName							= matcher.group(1);
			
			Object value								= null;
			
			// Missing input values are treated the same as a missing value for this parameter.
			if (script.getInputValues() != null)
			{
				value									= script.getInputValues().get(paramName);
			}
			
			if (value == null)
			{
				String msg								= "No value for parameter {%s} provided.";
				msg										= String.format(msg, paramName);
				errors.add(msg);
				return null;
			}
			
			// quoteReplacement keeps '$' and '\' in the value literal instead of reading them as
			// group references.
			matcher.appendReplacement(processedBody, Matcher.quoteReplacement(value.toString()));
		}
		
		matcher.appendTail(processedBody);
		body										= processedBody.toString();

		
		// The last '|' is the separator, so a '|' inside the search or an inserted value stays
		// part of the search.
		int pathsSepIndex								= body.lastIndexOf("|");
		
		if (pathsSepIndex <= -1)
		{
			errors.add("The FILERO org policy does not seem to contain any attribute paths. '|' character is missing.");
			return null;
		}
		
		String search									= body.substring(0, pathsSepIndex).trim();
		
		String attributePathsString						= body.substring(pathsSepIndex + 1).trim();
		if (attributePathsString.isEmpty())
		{
			errors.add("The FILERO org policy does not seem to contain any attribute paths.");
			return null;
		}
	
		Map<String, List<PathElement>> paths			= new LinkedHashMap<>();
		
		// The raw path text, including surrounding spaces, is the map key; identical path texts
		// collapse into one entry, and insertion order is kept.
		for (String pathString : attributePathsString.split(","))
		{
			List<PathElement> path						= new ArrayList<>();
			
			for (String pathElementToken : pathString.split("\\."))
			{
				String className						= null;
				String attributeName					= null;
				
				int separatorIndex						= pathElementToken.indexOf("#");
				
				// Without '#', the element has no expected class and therefore matches records of
				// any class.
				if (separatorIndex <= -1)
				{
					attributeName						= pathElementToken.trim();
				}
				else
				{
					className							= pathElementToken.substring(0, separatorIndex).trim();
					attributeName						= pathElementToken.substring(separatorIndex + 1).trim();
				}
				
				path.add(new PathElement(className, attributeName));
			}

			paths.put(pathString, path);
		}
		
		return new Pair<>(search, paths);
	}
	
	
	/**
	 * Builds the selection expression. Example: usernames {a, b} and roles {r} give
	 * "Agent(username='a' or username='b') or Role(name='r')". Values are inserted between single
	 * quotes, with each single quote in them doubled.
	 */
	private String buildSar(Collection<String> usernames, Collection<String> roles)
	{
		List<String> parts								= new ArrayList<>();
		
		if (usernames != null && !usernames.isEmpty())
		{
			String agentString							= usernames.stream().map(username -> "username='" + username.replace("'", "''") + "'").collect(Collectors.joining(" or ", "Agent(", ")"));
			parts.add(agentString);
		}
		
		if (roles != null && !roles.isEmpty())
		{
			String roleString							= roles.stream().map(role -> "name='" + role.replace("'", "''") + "'").collect(Collectors.joining(" or ", "Role(", ")"));
			parts.add(roleString);
		}
		
		// Agent and role parts are joined with " or ", so either part may be absent.
		return StringTools.join(" or ", parts);
	}
	
	
	/**
	 * Immutable cursor over one path: the record reached so far plus the index of the path element
	 * to apply to it. Moving on creates a new item, so items can be shared between rounds without
	 * being changed.
	 */
	static class WorkItem
	{
		final FileroRecord currentRecord;
		final List<PathElement> path;
		final String pathString;
		final int pathIndex;
		
		WorkItem(FileroRecord startRecord, String pathString, List<PathElement> path)
		{
			this.currentRecord							= startRecord;
			this.pathString								= pathString;
			this.path									= path;
			this.pathIndex								= 0;
		}
		
		private WorkItem(FileroRecord currentRecord, String pathString, List<PathElement> path, int pathIndex)
		{
			this.currentRecord							= currentRecord;
			this.pathString								= pathString;
			this.path									= path;
			this.pathIndex								= pathIndex;
		}
		
		
		public String getPathString()
		{
			return pathString;
		}
		
		
		/**
		 * Each referenced record gets its own item; one multivalued reference therefore fans out
		 * into several items at the same next index.
		 */
		WorkItem followPathTo(FileroRecord record)
		{
			return new WorkItem(record, pathString, path, pathIndex + 1);
		}
		
		
		PathElement getCurrentPathElement()
		{
			return path.get(pathIndex);
		}
		
		
		/**
		 * A one-element path is final from the start, so its only attribute is read from the
		 * search hit itself.
		 */
		boolean isFinalPathElement()
		{
			if (pathIndex >= path.size() - 1)
			{
				return true;
			}
			
			return false;
		}
		
	}
	
	
	/**
	 * One dotted step of a path: the attribute to read and, optionally, the class the record must
	 * have for the step to apply.
	 */
	static class PathElement
	{
		final String expectedClass;
		final String attributeName;
		
		
		PathElement(String expectedClass, String attributeName)
		{
			this.expectedClass							= expectedClass;
			this.attributeName							= attributeName;
		}
		
		
		String getExpectedClass()
		{
			return expectedClass;
		}
		
		
		String getAttributeName()
		{
			return attributeName;
		}
	}
	
}
