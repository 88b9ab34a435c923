/*
 * Gives access to the two chains a transport uses: one for incoming requests (skeleton) and one
 * for outgoing calls (stub).
 */
package de.bellero.adept2.base.communication;

public interface ADEPT2CommunicationStackFactory<I1, O1, I2, O2> {
	public CommunicationStack<I1, O1> getSkeletonCommunicationStack();
	public CommunicationStack<I2, O2> getStubCommunicationStack();	
}
