/*
 * Holds four independent boolean flags about event collection and authentication, all false until
 * set. No method links one flag to another.
 */
package com.landarex.eventing;

public class EventLogParameter {
	private boolean isIndicationEnabled = false;
	private boolean isEventHistoryCollected = false;
	private boolean isAuthenticate = false;
	/**
	 * Kept apart from isEventHistoryCollected; the code here never sets or reads one from the
	 * other.
	 */
	private boolean eventHistoryCollectionStatus = false;

	public boolean isIndicationEnabled() {
		return isIndicationEnabled;
	}

	public void setIndicationEnabled(boolean isIndicationEnabled) {
		this.isIndicationEnabled = isIndicationEnabled;
	}

	public boolean isEventHistoryCollected() {
		return isEventHistoryCollected;
	}

	public void setEventHistoryCollected(boolean isEventHistoryCollected) {
		this.isEventHistoryCollected = isEventHistoryCollected;
	}

	public boolean isAuthenticate() {
		return isAuthenticate;
	}

	public void setAuthenticate(boolean isAuthenticate) {
		this.isAuthenticate = isAuthenticate;
	}

	public boolean isEventHistoryCollectionStatus() {
		return eventHistoryCollectionStatus;
	}

	public void setEventHistoryCollectionStatus(boolean eventHistoryCollectionStatus) {
		this.eventHistoryCollectionStatus = eventHistoryCollectionStatus;
	}

	@Override
	public String toString() {
		// Reports only three of the four flags, in reverse of their field order;
		// eventHistoryCollectionStatus does not appear.
		return "isAuthenticate : " + isAuthenticate + ", " + "isEventHistoryCollected : "
				+ isEventHistoryCollected + ", " + "isIndicationEnabled : " + isIndicationEnabled;
	
	}

	

}
