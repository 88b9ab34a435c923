/*
 * Looks for nodes whose multi-level escalation plugin data has a level that escalates with the
 * finish-with-default measure. For each such level it checks that the measure supplies a non-empty
 * default value for every mandatory parameter the node's executable business process writes. Each
 * gap is added to the report as a warning and logged. The method always returns true, so these
 * findings never fail the template.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.plugindata.FinishWithDefaultData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

public class FinishWithDefaultMeasureCheck implements ProcessTemplateCheck {
	
	private static final String CHECK_ID = "Finish With Default Measure Check";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
		for(Node n : template.getNodes()){
			Map<String, PluginData> pluginDatas = n.getPluginDatas();
			if(pluginDatas != null && pluginDatas.containsKey("MultiLevelEscalationHandling")){
				PluginData pd = pluginDatas.get("MultiLevelEscalationHandling");
				// The raw plugin data is read through a typed view of the escalation settings, and
				// each level carries its own escalation plugin.
				MultiLevelEscalationData mleData = ModelViewer.createView(pd.getPluginData(), MultiLevelEscalationData.class);
				for(MultiLevelEscalationData.LevelData levelData : mleData.getLevelData()){
					PluginData escalationPluginData = levelData.getEscalationPluginData();
					if("FinishWithDefaultMeasure".equals(escalationPluginData.getPluginID())){
						FinishWithDefaultData data = ModelViewer.createView(escalationPluginData.getPluginData(), FinishWithDefaultData.class);
						Map<String, String> values;
						// A measure without stored values is treated as an empty map, so every
						// mandatory write parameter is then reported.
						if(data.getValues() != null){
							values = data.getValues().getPluginData();
						}else{
							values = Collections.emptyMap();
						}
						// Nodes without an executable business process have no write parameters to
						// check and are skipped.
						if(n.getExecutableBusinessProcess() != null){
							for(ProcessModelParameter p : n.getExecutableBusinessProcess().getParameters(ActivityConstants.AccessType.WRITE)){
								if(!p.isOptional()){
									// A key mapped to an empty string counts as missing. The check
									// runs once per matching level, so a node with two such levels
									// reports the same parameter twice.
									if(!values.containsKey(p.getName()) || values.get(p.getName()).length()==0){
										String msg = "ProcModelChecks.FinishWithDefaultMeasureEscalation";
										Level level;
										// With a report the log drops to FINER because the entry
										// carries the finding; without a report the finding is
										// logged at INFO.
										if (checkReport != null) {
											level = Level.FINER;
											URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n, "finishWithDefaultMeasure") };
											LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, GlobalMessages.getProvider(), p);
										} else {
											level = Level.INFO;
										}
										msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, p);
										logger.log(level, msg);
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

}
