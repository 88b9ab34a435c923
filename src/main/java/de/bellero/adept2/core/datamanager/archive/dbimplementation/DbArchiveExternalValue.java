/*
 * Record of one value of a data element: creation time, agent, orgPosition, a null flag and the
 * value itself, all final. The public isFullBlob flag is the only field that can change after
 * construction, and it starts out true.
 */
package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * An external value of a data element as it is read from the data manager's tables and
 * written to the archive (a value set from outside the process).
 */
public class DbArchiveExternalValue {

	private final Timestamp createTime;
	private final int agent;
	private final int orgPosition;
	private final boolean isNull;
	private final Object value;

	/**
	 * Whether a user-defined value holds the whole BLOB (true) or only the reference to a
	 * consolidated BLOB of the BLOB pool (false).
	 */
	public boolean isFullBlob = true;

	public DbArchiveExternalValue(Timestamp createTime, int agent, int orgPosition, boolean isNull, Object value) {
		this.createTime = createTime;
		this.agent = agent;
		this.orgPosition = orgPosition;
		this.isNull = isNull;
		this.value = value;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public int getAgent() {
		return agent;
	}

	public int getOrgPosition() {
		return orgPosition;
	}

	public boolean isNull() {
		return isNull;
	}

	/**
	 * isNull and value are stored independently, and the constructor does not check that they
	 * agree.
	 */
	public Object getValue() {
		return value;
	}
}
