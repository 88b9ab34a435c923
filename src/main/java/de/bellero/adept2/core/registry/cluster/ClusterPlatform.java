/*
 * Provides a two-phase platform whose service type is fixed to JDBCDataSource, and adds a lookup
 * of the cluster name from the root configuration. ClusterNodeState.setClusterName copies this
 * name, and retryBootstrap in that class compares it with the name reported by a server.
 */
package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.twophase.TwoPhasePlatform;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

public class ClusterPlatform extends TwoPhasePlatform<JDBCDataSource>
{
	public ClusterPlatform() throws AbortServiceException
	{
		// Each constructor passes the same service class and the type name "JDBCDataSource" to the
		// superclass, adding only the configuration and/or provider it was given.
		super(JDBCDataSource.class, "JDBCDataSource");
	}
	
	public ClusterPlatform(ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		super(JDBCDataSource.class, "JDBCDataSource", provider);
	}
	
	public ClusterPlatform(Configuration conf) throws AbortServiceException
	{
		super(JDBCDataSource.class, "JDBCDataSource", conf);
	}
	
	public ClusterPlatform(Configuration conf, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		super(JDBCDataSource.class, "JDBCDataSource", conf, provider);
	}
	
	public String getClusterName()
	{
		String ret = null;

		Configuration conf = getRootConfiguration();
		// Without a root configuration the name stays null. A missing "This.ClusterName" key also
		// yields null, so callers must handle null.
		if(conf != null)
		{
			ret = conf.getString("This.ClusterName");
		}
		
		return ret;
	}

	/**
	 * Calls the globalRegistryChanged method of the super class.
	 */
	@Override
	protected GlobalRegistry globalRegistryChanged(SessionToken session, URI globRegUri) throws ServiceNotKnownException
	{
		return super.globalRegistryChanged(session, globRegUri);
	}
}
