/*
 * Plain holder of a time stamp, an originator string and an integer id.
 */
package de.bellero.adept2.model.processmodel.histories;

public class Transaction {

	protected long timeStamp;

	protected String originator;

	protected int id;

}
