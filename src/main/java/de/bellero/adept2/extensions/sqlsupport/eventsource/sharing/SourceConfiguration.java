/*
 * Reads the settings of a shared DB event source from an Apache Commons Configuration once, in the
 * constructor, and keeps them in immutable fields. Missing keys default to null for strings and 0
 * for numbers. equals covers the connection settings, the statement, the timing and the statement
 * limits but leaves out maxResults. So two configurations that differ only in how many results
 * they take still compare equal.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import static de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource.CONF_MAX_IN_OPERATOR_PARAMETER_COUNT;
import static de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource.CONF_MAX_PARAMETER_COUNT;
import static de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource.CONF_MAX_STATEMENT_LENGTH;

import de.bellero.adept2.base.configuration.ConfigurationException;

import java.util.Objects;

import org.apache.commons.configuration2.Configuration;

/**
 * The values of the configuration of a shared DB event source or of a source sharing it. Two
 * configurations are equal if they poll the same database with the same statement at the same
 * rate and limits; the maximum number of results may differ.
 */
class SourceConfiguration {

	private final String dataSource;
	private final String jdbcDriver;
	private final String jdbcConnectionURL;
	private final String jdbcUserName;
	private final String jdbcPassword;
	private final String statement;
	private final long pollTime;
	private final long startTime;
	private final int maxResults;
	private final int maxStatementLength;
	private final int maxParameterCount;
	private final int maxInOperatorParameterCount;

	/**
	 * @throws ConfigurationException if a value cannot be converted to its type
	 */
	SourceConfiguration(Configuration conf) throws ConfigurationException {
		// All reads share one try block. The first value that cannot be converted, such as
		// PollTime set to 'abc', aborts construction with a ConfigurationException that carries
		// the runtime exception as its cause.
		try {
			// Both the data source name and the direct driver, URL and credential settings are
			// read, and none of them is required here.
			dataSource = conf.getString("JDBCDataSource", null);
			jdbcDriver = conf.getString("Driver", null);
			jdbcConnectionURL = conf.getString("ConnectionURL", null);
			jdbcUserName = conf.getString("UserName", null);
			jdbcPassword = conf.getString("Password", null);
			statement = conf.getString("SelectStatement", null);
			// A result of 0 means the key was absent or set to 0; the two cases cannot be told
			// apart afterwards.
			pollTime = conf.getLong("PollTime", 0L);
			startTime = conf.getLong("StartPoint", 0L);
			maxResults = conf.getInt("MaxResults", 0);
			maxStatementLength = conf.getInt(CONF_MAX_STATEMENT_LENGTH, 0);
			maxParameterCount = conf.getInt(CONF_MAX_PARAMETER_COUNT, 0);
			maxInOperatorParameterCount = conf.getInt(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT, 0);
		} catch (RuntimeException re) {
			throw new ConfigurationException("Invalid configuration of a shared DB event source.", re);
		}
	}

	/** @return the name of the JDBC data source, <code>null</code> if the connection is configured directly */
	public String getDataSource() {
		return dataSource;
	}

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public String getJdbcConnectionURL() {
		return jdbcConnectionURL;
	}

	public String getJdbcUserName() {
		return jdbcUserName;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public String getStatement() {
		return statement;
	}

	public long getPollTime() {
		return pollTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getMaxStatementLength() {
		return maxStatementLength;
	}

	public int getMaxParameterCount() {
		return maxParameterCount;
	}

	public int getMaxInOperatorParameterCount() {
		return maxInOperatorParameterCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SourceConfiguration)) {
			return false;
		}
		SourceConfiguration other = (SourceConfiguration) obj;
		// Objects.equals treats two absent (null) values as equal, so two configurations that lack
		// the same keys still match.
		return Objects.equals(dataSource, other.dataSource) && Objects.equals(jdbcDriver, other.jdbcDriver)
				&& Objects.equals(jdbcConnectionURL, other.jdbcConnectionURL)
				&& Objects.equals(jdbcUserName, other.jdbcUserName) && Objects.equals(jdbcPassword, other.jdbcPassword)
				&& Objects.equals(statement, other.statement) && pollTime == other.pollTime
				&& startTime == other.startTime && maxStatementLength == other.maxStatementLength
				&& maxParameterCount == other.maxParameterCount
				&& maxInOperatorParameterCount == other.maxInOperatorParameterCount;
	}

	@Override
	public int hashCode() {
		// Hashes only a subset of the fields compared in equals, so equal configurations always
		// hash alike. Configurations that differ only in the other fields share a hash but stay
		// unequal.
		return Objects.hash(dataSource, jdbcDriver, jdbcConnectionURL, jdbcUserName, statement, pollTime);
	}
}
