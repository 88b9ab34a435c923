/*
 * Turns a changeable template into a block-structured one. It wraps the template as a temporal
 * template through the CSTNU time model factory, decomposes that into a tree of nested SESE
 * regions, and walks the tree so each region below the root is extracted as a subprocess, children
 * before parents. ExtractSubprocess both checks whether an extraction is possible and applies it
 * with the caller's session and update manager. A region that cannot be extracted is logged and
 * skipped.
 */
package de.bellero.adept2.model.processmodel.algorithms;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ExtractSubprocess;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.algorithms.sesedecomposition.NestedSESE;
import de.bellero.adept2.model.processmodel.algorithms.sesedecomposition.SESERegion;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUTimeModelFactory;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Algorithm for dissolving arbitrary unstructured graphs into hierarchical (i.e. block structured) nets
 * 
 *
 */
public class TemplateHierarchization
{

	private ProcessModelFactory			pmf;
	private Logger logger = LoggerTools.getLogger(this);

	public TemplateHierarchization(ProcessModelFactory pmf)
	{
		this.pmf = pmf;
	}

	/**
	 * Search for SESE-blocks and try to hierarchize them one-by-one.
	 * 
	 * @param session
	 * @param template
	 * @param updateManager 
	 */
	public void hierachize(SessionToken session, ChangeableTemplate template, UpdateManager updateManager)
	{
		// NestedSESE.transform needs a TemporalTemplate, so the plain template is wrapped first.
		// The decomposition is computed once, before any extraction changes the template.
		TimeModelFactory timeModelFactory = new CSTNUTimeModelFactory();
		TemporalTemplate temporaltemplate = timeModelFactory.createTemporalTemplate(template);
		NestedSESE seseDecomposition = new NestedSESE();
		SESERegion seseTree = seseDecomposition.transform(temporaltemplate);

		// The root region stands for the whole graph and is never extracted itself; only its
		// descendants are.
		for (SESERegion childBlock : seseTree.getChildren())
		{
			hierachize(session, template, childBlock, updateManager);
		}
	}

	/**
	 * Do a post-order traversal over the SESE-blocks, extracting the innermost blocks first.
	 * 
	 * @param block
	 */
	private void hierachize(SessionToken session, ChangeableTemplate template, SESERegion block, UpdateManager updateManager)
	{
		// Post-order: inner regions are collapsed into subprocesses before the enclosing block's
		// entry and exit nodes are checked.
		for (SESERegion childBlock : block.getChildren())
		{
			hierachize(session, template, childBlock, updateManager);
		}
		
		// A failed check does not stop the traversal; sibling and parent blocks are still
		// attempted.
		if (ExtractSubprocess.isPossible(template, block.getEntryNode(), block.getExitNode()))
		{
			ExtractSubprocess.performOperation(session, template, block.getEntryNode(), block.getExitNode(), updateManager);
		}
		else 
		{
			// TODO: Use exceptions
			logger.severe(String.format("Could not extract SESE-Block '%s'", block));
		}
	}

}
