/*
 * Records, through JDBC, which client URI sets are registered for each qualified agent, in three
 * tables: wl_qa holds known agents, wl_uri maps a joined URI string to a clientID, and wl_hasc
 * counts registrations per agent, org position and client. addClientURIsToAgent creates missing
 * agent and client rows and raises the counter. removeClientURIsFromAgent lowers the counter,
 * deletes the pair at zero, then drops client rows (and, with longterm, agent rows) that nothing
 * references any more. URI arrays are stored as one string joined by SEPARATOR and split again on
 * reading. Each public method takes its own connection from the data source and is synchronized on
 * the instance, so counter updates made through one instance do not interleave.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.storage.ClientStorage;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DBClientStorage implements ClientStorage
{

	/**
	 * Joins the URIs of one client into one wl_uri.uriString; getURIsFromString splits on the same
	 * sequence, so changing it changes how existing rows are split back.
	 */
	private static final String	SEPARATOR	= "%|";
	private final Logger		logger;

	/**
	 * Gives a fresh ExtendedConnection to every public call; no connection is kept between calls.
	 */
	private JDBCDataSource		dataSource;

	public DBClientStorage(JDBCDataSource dataSource)
	{
		this.logger = LoggerTools.getLogger(this);
		this.dataSource = dataSource;
	}

	/**
	 * Registers one more use of the URI set by the agent in one transaction: find or create the
	 * wl_uri row, make sure the agent is in wl_qa, then insert the wl_hasc row with counter 1 or
	 * add 1 to it. Example: adding the same set twice leaves counter 2, so two removals are needed
	 * before the pair is deleted.
	 */
	@Override
	public synchronized void addClientURIsToAgent(QualifiedAgent agent, URI[] clientURIs) throws DataSourceException
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			con = dataSource.getConnection();
			// Autocommit is off so the inserts and the counter change take effect together at the
			// commit.
			con.setAutoCommit(false);

			// A null array is a reboot or relogin: no URIs are registered, the agent is only made known.
			if (clientURIs == null)
			{
				if (!isUserKnown(agent))
				{
					stmt = con.prepareStatement("INSERT INTO wl_qa (agentID, orgPositionID)" + " VALUES (?, ?)");
					stmt.setLong(1, agent.getAgentID());
					stmt.setLong(2, agent.getOrgPositionID());
					stmt.execute();
					stmt = JDBCTools.close(stmt);
				}
				con.commit();
				return;
			}

			// finde clienturi id
			String uriString = getStringFromURIs(clientURIs);
			// uriString is matched exactly, so only the same URIs in the same order find this
			// clientID.
			stmt = con.prepareStatement(
			        "SELECT clientID FROM wl_uri " + "WHERE " + getUriStringComparison(con, uriString));
			stmt.setString(1, uriString);
			rs = stmt.executeQuery();

			long clientID;
			if (!rs.next())
			{
				// not found, add to db
				clientID = con.nextID("ClientID");
				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);

				// The new client row uses the clientID that con.nextID returned before the result
				// set was closed.
				stmt = con.prepareStatement("INSERT INTO wl_uri (uriString, clientID)" + " VALUES (?, ?)");
				stmt.setString(1, uriString);
				stmt.setLong(2, clientID);
				stmt.execute();

				String msg = String.format("Added uris '%s' with id '%s' to DB.", Arrays.toString(clientURIs),
				        clientID);
				logger.finer(msg);
			}
			else
			{
				// read id, uri already in DB
				clientID = rs.getLong(1);
				rs = JDBCTools.close(rs);
			}
			stmt = JDBCTools.close(stmt);

			// check if user is known and add if necessary
			if (!isUserKnown(agent))
			{
				stmt = con.prepareStatement("INSERT INTO wl_qa (agentID, orgPositionID)" + " VALUES (?, ?)");
				stmt.setLong(1, agent.getAgentID());
				stmt.setLong(2, agent.getOrgPositionID());
				stmt.execute();
				String msg = String.format("Added agent '%s' to DB.", agent);
				logger.finer(msg);

				stmt = JDBCTools.close(stmt);
			}

			// check if combination is known and change counter
			stmt = con.prepareStatement("SELECT counter FROM wl_hasc "
			        + "WHERE agentID = ? AND orgPositionID = ? AND clientID = ?");
			stmt.setLong(1, agent.getAgentID());
			stmt.setLong(2, agent.getOrgPositionID());
			stmt.setLong(3, clientID);
			rs = stmt.executeQuery();

			long counter;
			if (!rs.next())
			{
				// not found, insert with counter 1
				// either that combination was not found (thus add to db) or uri was not in db (thus counter was not
				// present)
				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				stmt = con.prepareStatement("INSERT INTO wl_hasc (agentID, orgPositionID, clientID, counter)"
				        + " VALUES (?, ?, ?, ?)");
				stmt.setLong(1, agent.getAgentID());
				stmt.setLong(2, agent.getOrgPositionID());
				stmt.setLong(3, clientID);
				stmt.setLong(4, 1); // counter

				String msg = String.format("Added '%s' with id '%s' to DB.", agent, clientID);
				logger.finer(msg);
			}
			else
			{
				// increase counter
				counter = rs.getLong("counter");
				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				stmt = con.prepareStatement("UPDATE wl_hasc SET counter = ? "
				        + "WHERE agentID = ? AND orgPositionID = ? AND clientID = ?");
				// The pre-increment writes the new value: a stored 2 becomes 3, and the log line
				// reports that same 3.
				stmt.setLong(1, ++counter);
				stmt.setLong(2, agent.getAgentID());
				stmt.setLong(3, agent.getOrgPositionID());
				stmt.setLong(4, clientID);

				String msg = String.format("Increased counter (%s) for '%s' with id '%s'.", counter,
				        agent, clientID);
				logger.finer(msg);
			}
			// Runs whichever statement the branch prepared: the INSERT with counter 1 or the
			// UPDATE with the raised value.
			stmt.execute();
			stmt = JDBCTools.close(stmt);

			con.commit();
			con = JDBCTools.close(con);

		}
		catch (SQLException ex)
		{
			// SQL failures surface as DataSourceException with the SQLException as cause; the
			// commit is not reached on this path.
			throw new DataSourceException(ex);
		}
		finally
		{
			// Reached on every path, including the early return for a null array, so any
			// connection, statement or result set still held is closed here.
			JDBCTools.closeQuietly(con, stmt, rs);
		}
	}

	/**
	 * Returns one URI array per client row in wl_hasc for the agent, each rebuilt from the joined
	 * uriString; an agent with no registrations gives an empty list.
	 */
	@Override
	public synchronized List<URI[]> getClientURIs(QualifiedAgent agent) throws DataSourceException
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<URI[]> ret = new ArrayList<>();
		try
		{
			con = dataSource.getConnection();

			stmt = con.prepareStatement("SELECT uriString"
			        + " FROM wl_hasc CL JOIN wl_uri CU ON CL.clientID = CU.clientID"
			        + " WHERE agentID = ? AND orgPositionID = ?");
			stmt.setLong(1, agent.getAgentID());
			stmt.setLong(2, agent.getOrgPositionID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ret.add(getURIsFromString(rs.getString(1)));
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			throw new DataSourceException(ex);
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
		}
		return ret;
	}

	/**
	 * Removes one registration of the URI set from the agent and returns whether the pair still
	 * has some left. Example: counter 2 becomes 1 and is updated, giving true; counter 1 becomes
	 * 0, the wl_hasc row is deleted and the result is false.
	 */
	@Override
	public synchronized boolean removeClientURIsFromAgent(QualifiedAgent agent, URI[] clientURIs, boolean longterm)
	        throws DataSourceException
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			con = dataSource.getConnection();
			con.setAutoCommit(false);

			// find uri id
			String uriString = getStringFromURIs(clientURIs);
			stmt = con.prepareStatement("SELECT clientID FROM wl_uri WHERE " + getUriStringComparison(con, uriString));

			stmt.setString(1, uriString);
			rs = stmt.executeQuery();

			long clientID;
			// An unknown URI set here, or an unregistered pair below, throws DataSourceException
			// straight out of the try, since the catch only wraps SQLException; the commit is not
			// reached.
			if (!rs.next())
			{
				rs = JDBCTools.close(rs);
				String msg = String.format("No clientID found for uris '%s' (and '%s')!", Arrays.toString(clientURIs),
				        agent);
				logger.warning(msg);

				throw new DataSourceException(msg);
			}
			clientID = rs.getLong(1);
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			// check if combination is known and change counter
			stmt = con.prepareStatement("SELECT counter FROM wl_hasc "
			        + "WHERE agentID = ? AND orgPositionID = ? AND clientID = ?");
			stmt.setLong(1, agent.getAgentID());
			stmt.setLong(2, agent.getOrgPositionID());
			stmt.setLong(3, clientID);
			rs = stmt.executeQuery();

			long counter;
			if (!rs.next())
			{
				rs = JDBCTools.close(rs);
				String msg = String.format("No entry found for '%s' with uris '%s'!", agent, Arrays.toString(clientURIs));
				logger.warning(msg);

				throw new DataSourceException(msg);
			}
			counter = rs.getLong("counter");
			--counter;

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			// Zero or less ends the registration; a stored counter of 0 arrives here as -1 and is
			// deleted as well.
			if (counter > 0)
			{
				// decrement counter
				stmt = con.prepareStatement("UPDATE wl_hasc SET counter = ? "
				        + "WHERE agentID = ? AND orgPositionID = ? AND clientID = ?");
				stmt.setLong(1, counter);
				stmt.setLong(2, agent.getAgentID());
				stmt.setLong(3, agent.getOrgPositionID());
				stmt.setLong(4, clientID);
				stmt.execute();

				String msg = String.format("Decreased counter (%s) for '%s' with id '%s'.", counter,
				        agent, clientID);
				logger.finer(msg);
			}
			else
			{
				// delete
				stmt = con.prepareStatement(
				        "DELETE FROM wl_hasc " + "WHERE agentID = ? AND orgPositionID = ? AND clientID = ?");
				stmt.setLong(1, agent.getAgentID());
				stmt.setLong(2, agent.getOrgPositionID());
				stmt.setLong(3, clientID);
				stmt.execute();

				stmt = JDBCTools.close(stmt);

				String msg = String.format("Removed '%s' with id '%s' from DB.", agent, clientID);
				logger.finer(msg);

				// With longterm, the agent row in wl_qa is dropped too, but only once no wl_hasc
				// row for any client still names the agent; without it the agent stays known.
				if (longterm)
				{
					stmt = con.prepareStatement("SELECT agentID, orgPositionID FROM wl_hasc "
					        + "WHERE agentID = ? AND orgPositionID = ?");
					stmt.setLong(1, agent.getAgentID());
					stmt.setLong(2, agent.getOrgPositionID());
					rs = stmt.executeQuery();
					if (!rs.next())
					{
						rs = JDBCTools.close(rs);
						stmt = JDBCTools.close(stmt);

						// delete agent
						stmt = con.prepareStatement("DELETE FROM wl_qa WHERE agentID = ? AND orgPositionID = ?");
						stmt.setLong(1, agent.getAgentID());
						stmt.setLong(2, agent.getOrgPositionID());
						stmt.execute();

						msg = String.format("Removed agent '%s' (longterm).", agent);
						logger.finer(msg);

						stmt = JDBCTools.close(stmt);
					}

				}

				// in any case
				stmt = con.prepareStatement("SELECT clientID FROM wl_hasc WHERE clientID = ?");
				// Runs with or without longterm: the wl_uri row is deleted only when no agent
				// still references the clientID, so a URI set shared by several agents survives.
				stmt.setLong(1, clientID);
				rs = stmt.executeQuery();
				if (!rs.next())
				{
					rs = JDBCTools.close(rs);
					stmt = JDBCTools.close(stmt);

					// not used any more, delete client
					stmt = con.prepareStatement("DELETE FROM wl_uri WHERE clientID = ?");
					stmt.setLong(1, clientID);
					stmt.execute();

					msg = String.format("Removed uri '%s' with id '%s'.", Arrays.toString(clientURIs), clientID);
					logger.finer(msg);
				}
				else
				{
					rs = JDBCTools.close(rs);
				}
			}
			stmt = JDBCTools.close(stmt);

			con.commit();
			con = JDBCTools.close(con);
			// True only when registrations of the agent and client pair remain after this call.
			return counter > 0;
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
		}
	}

	@Override
	public synchronized boolean isUserKnown(QualifiedAgent agent) throws DataSourceException
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try
		{
			con = dataSource.getConnection();

			stmt = con.prepareStatement("SELECT agentID, orgPositionID FROM wl_qa "
			        + "WHERE agentID = ? AND orgPositionID = ?");
			stmt.setLong(1, agent.getAgentID());
			stmt.setLong(2, agent.getOrgPositionID());
			rs = stmt.executeQuery();
			// rs.next() alone decides the result; the columns of the row are not read.
			ret = rs.next();

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			throw new DataSourceException(ex);
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
		}
		return ret;
	}

	/**
	 * The exact comparison of uriString with the bound value, in the form the database needs for
	 * the long character column (SEPARATOR holds '%', so LIKE would match other clients).
	 */
	private static String getUriStringComparison(ExtendedConnection con, String uriString)
	{
		// The length is at least 1, so an empty uriString still passes a positive size.
		return con.getStringComparison("wl_uri", "uriString", null, Types.LONGVARCHAR, Math.max(1, uriString.length()), true);
	}

	/**
	 * Joins in array order, appending SEPARATOR after each URI and cutting the trailing one: urn:a
	 * and urn:b give urn:a%|urn:b. An empty array makes the delete start negative, so
	 * StringBuilder.delete throws StringIndexOutOfBoundsException, and a null array throws
	 * NullPointerException in the loop.
	 */
	private String getStringFromURIs(URI[] clientURIs)
	{
		StringBuilder ret = new StringBuilder();
		for (URI uri : clientURIs)
		{
			ret.append(uri);
			ret.append(SEPARATOR);
		}
		ret.delete(ret.length() - SEPARATOR.length(), ret.length());

		String msg = String.format("Converted uris: '%s' to string: '%s'", Arrays.toString(clientURIs),
		        ret.toString());
		logger.finest(msg);

		return ret.toString();
	}

	/**
	 * Reverses getStringFromURIs: urn:a%|urn:b splits into two parts, each parsed with new URI.
	 * One part that fails to parse aborts the whole read with DataSourceException, and
	 * String.split drops trailing empty parts.
	 */
	private URI[] getURIsFromString(String string) throws DataSourceException
	{
		// the separator contains regex meta characters, so split on it literally
		String[] strings = string.split(Pattern.quote(SEPARATOR));
		URI[] uris = new URI[strings.length];
		for (int i = 0; i < strings.length; i++)
		{
			try
			{
				uris[i] = new URI(strings[i]);
			}
			catch (URISyntaxException e)
			{
				// this should not happen
				String msg = String.format("Wrong URI syntax in client storage detected: %s", strings[i]);
				throw new DataSourceException(msg, e);
			}

		}

		String msg = String.format("Converted string: '%s' to uris: '%s'", string, Arrays.toString(uris));
		logger.finest(msg);

		return uris;
	}
}
