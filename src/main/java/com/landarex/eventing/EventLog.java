/*
 * Collects Event objects in an ArrayList that is exposed directly through a public field and its
 * getter. addEvent and addAllEvent append to the list, and setEventsList swaps in another list
 * object.
 */
package com.landarex.eventing;

import com.landarex.datamodel.Event;

import java.util.ArrayList;
import java.util.Collection;

public class EventLog {

	
	public ArrayList<Event> eventsList = new ArrayList<Event>();

	public ArrayList<Event> getEventsList() {
		return eventsList;
	}

	public void setEventsList(ArrayList<Event> eventsList) {
		// Keeps the caller's list object, so later adds go into that list.
		this.eventsList = eventsList;
	}
	
	public void addEvent(Event event) {
		this.eventsList.add(event);
	}

	public void addAllEvent(Collection<? extends Event> event) {
		this.eventsList.addAll(event);
	}
	@Override
	public String toString() {
		StringBuffer strBuffer = new StringBuffer("Event Logs \n");
		for (int i = 0; i < eventsList.size(); i++) {
			// Indexes start at 0, and since Event.toString already ends in a newline, each entry
			// is followed by a blank line.
			strBuffer.append("Event " + i + ":\t = " + eventsList.get(i).toString() + "\n");
		}
		return strBuffer.toString();
	}
}
