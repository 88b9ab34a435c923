// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import de.bellero.filero.datasource.ws.jaxws.JaxWsFileroDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one data source per endpoint and credentials, so connections to the same FILERO share its limits, and shuts
 * them all down at the end.
 */
public class FileroDataSourceManager
{
	private final Map<List<String>, FileroDataSource> dataSources = new HashMap<>();

	public FileroConnection getConnection(String endpoint, String userName, String password) throws FileroException
	{
		return getConnection(endpoint, userName, password, null);
	}

	/**
	 * @param conf Settings for the data source; used when the data source for these credentials is created.
	 */
	public FileroConnection getConnection(String endpoint, String userName, String password, Map<String, Object> conf) throws FileroException
	{
		List<String> key = List.of(String.valueOf(endpoint), String.valueOf(userName), String.valueOf(password));
		FileroDataSource ds;
		synchronized (dataSources) {
			ds = dataSources.get(key);
			if (ds == null) {
				ds = new JaxWsFileroDataSource(endpoint, userName, password, conf);
				dataSources.put(key, ds);
			}
		}
		return ds.getConnection();
	}

	/** Shuts down all data sources. */
	public void shutdown()
	{
		List<FileroDataSource> all;
		synchronized (dataSources) {
			all = new ArrayList<>(dataSources.values());
			dataSources.clear();
		}
		for (FileroDataSource ds : all)
			ds.shutdown();
	}
}
