package de.bellero.adept2.core.processrepository.storage.atomic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.TemplateProxy;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The last step of the conversion of an XML process repository to SQL: the creation and modification times of the XML
 * templates replace those of the stored proxies, each in the row of its own template.
 */
class ConvertXmlToSqlTest
{
	static TemplateProxy proxy(UUID id, long created, long modified)
	{
		return (TemplateProxy) Proxy.newProxyInstance(ConvertXmlToSqlTest.class.getClassLoader(), new Class<?>[] { TemplateProxy.class },
				(p, method, args) -> {
					switch (method.getName())
					{
						case "getID":
							return id;
						case "getCreationTime":
							return created;
						case "getLastModificationTime":
							return modified;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void timestampsOfTheXmlTemplatesAreStored() throws Exception
	{
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		JDBCDataSource dataSource = (JDBCDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JDBCDataSource.class },
				(p, method, args) -> method.getName().endsWith("Connection") ? new DefaultExtendedConnection(DriverManager.getConnection(url),
						new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test")) : null);
		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();
		try (ExtendedConnection con = dataSource.getConnection())
		{
			SQLTools.runSQLScript(con, SqlStorage.class.getResourceAsStream("sqlscripts/pr-create.sql"));
			for (UUID id : new UUID[] { a, b })
			{
				try (PreparedStatement ps = con.prepareStatement(
						"INSERT INTO PR_Proxy (TemplateIDHigh, TemplateIDLow, CreationTime, ModificationTime) VALUES (?, ?, ?, ?)"))
				{
					ps.setLong(1, id.getMostSignificantBits());
					ps.setLong(2, id.getLeastSignificantBits());
					ps.setLong(3, 1L);
					ps.setLong(4, 1L);
					ps.executeUpdate();
				}
			}
		}

		ConvertXmlToSql.setTimestamps(Arrays.asList(proxy(a, 100L, 200L), proxy(b, 300L, 400L)),
				new ThreadTxManager(dataSource, Logger.getLogger("test")));

		try (ExtendedConnection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT CreationTime, ModificationTime FROM PR_Proxy WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"))
		{
			long[][] expected = { { 100L, 200L }, { 300L, 400L } };
			UUID[] ids = { a, b };
			for (int i = 0; i < ids.length; i++)
			{
				ps.setLong(1, ids[i].getMostSignificantBits());
				ps.setLong(2, ids[i].getLeastSignificantBits());
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					assertEquals(expected[i][0], rs.getLong(1));
					assertEquals(expected[i][1], rs.getLong(2));
				}
			}
		}
	}
}
