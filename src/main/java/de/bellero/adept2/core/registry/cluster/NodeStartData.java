/*
 * Builds the server and client configurations used to start a cluster node, with providers stored
 * as given. Each configuration is layered over a small map that turns on the FailoverCluster
 * licence feature and holds the supplied ClusterService object. A null configuration gets a new
 * map configuration in its place, so the result always carries the two forced keys.
 */
package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.core.cluster.ClusterService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;

class NodeStartData
{
	public final Configuration serverConf;
	public final ConfigurationPropertyProvider serverProvider;

	public final Configuration clientConf;
	public final ConfigurationPropertyProvider clientProvider;

	public NodeStartData(Configuration serverConf, ConfigurationPropertyProvider serverProvider, Configuration clientConf, ConfigurationPropertyProvider clientProvider,
			ClusterService clusterService)
	{
		// A null clusterService is rejected here, before either configuration is built.
		ArgChecks.notNull(clusterService, "clusterService");

		this.serverProvider = serverProvider;
		if(serverConf == null)
		{
			this.serverConf = adaptConfiguration(ConfigurationTools.newMapConfiguration(null), clusterService);
		}
		else
		{
			this.serverConf = adaptConfiguration(serverConf, clusterService);
		}

		this.clientProvider = clientProvider;
		if(clientConf == null)
		{
			this.clientConf = adaptConfiguration(ConfigurationTools.newMapConfiguration(null), clusterService);
		}
		else
		{
			this.clientConf = adaptConfiguration(clientConf, clusterService);
		}
	}
	
	private Configuration adaptConfiguration(Configuration conf, ClusterService clusterService)
	{
		// ret holds only the forced keys. It becomes the first layer of the composite.
		Configuration ret = ConfigurationTools.newMapConfiguration(null);
		
		// ensure that the Feature.FailoverCluster is activated
		String key = String.format("%s.%s.%s", "LicenceManager", "Feature", "FailoverCluster");
		ret.addProperty(key, Boolean.TRUE.toString());
		
		// add the final defined cluster service
		key = String.format("%s.%s", "ClusterService", "Implementation");
		// setProperty stores the ClusterService object itself under the key, not a string form of
		// it.
		ret.setProperty(key, clusterService);
		
		if(conf != null)
		{
			CompositeConfiguration cc = ConfigurationTools.newCompositeConfiguration(null);
			// ret is added before conf, so for the two forced keys the composite finds ret's
			// values first. All other keys come from the caller's configuration.
			cc.addConfiguration(ret);
			cc.addConfiguration(conf);
			ret = cc;
		}
		
		return ret;
	}
}
