/*
 * Pins the parsing rules that event history collection depends on. setTime turns a
 * seconds-since-boot count into hours, minutes and seconds but leaves a date text as given,
 * findEventSevirity maps the Severity field to a number, sortEventHistory orders events by date,
 * and EventLog renders its events as indexed text.
 */
package com.landarex.eventing;

import static org.junit.Assert.assertEquals;

import com.landarex.datamodel.Event;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules that event history collection rests on: record times, severities and time order.
 */
public class EventHistoryRulesTest {

	private final ServiceLayerRepository repository = new ServiceLayerRepository();

	@Test
	public void setTimeWritesSecondsSinceBootAndKeepsDates() {
		Event event = new Event();
		// 112895.0295360 s gives 31 × 3600 = 111600, leaving 1295 = 21 × 60 + 35; the fraction is
		// dropped.
		event.setTime("112895.0295360");
		assertEquals(" 31 hours, 21 minutes, 35 seconds since boot", event.getTime());
		// With less than an hour the hours part is left out, and a count of 1 takes the singular
		// "minute".
		event.setTime("60.5");
		assertEquals(" 1 minute, 0 seconds since boot", event.getTime());
		event.setTime(" Tue Oct 27 03:21:45 UTC 2015");
		assertEquals(" Tue Oct 27 03:21:45 UTC 2015", event.getTime());
	}

	@Test
	public void severityComesFromTheFourthField() {
		String record = "SeqNum: 7;Time: Tue Oct 27 03:21:45 UTC 2015;Code: 101;Severity: %s;Locale: en;Description: Disk 3";
		assertEquals(2, repository.findEventSevirity(String.format(record, "INFO")));
		assertEquals(3, repository.findEventSevirity(String.format(record, "WARN")));
		assertEquals(6, repository.findEventSevirity(String.format(record, "CRITICAL")));
		assertEquals(7, repository.findEventSevirity(String.format(record, "FATAL")));
	}

	@Test
	public void sortEventHistoryOrdersByTimeAndDropsTimesItCannotRead() {
		Event late = event(" Tue Oct 27 05:10:02 UTC 2015");
		Event sinceBoot = event("112895.0295360");
		Event early = event(" Tue Oct 27 02:15:30 UTC 2015");
		Event sameTime = event(" Tue Oct 27 02:15:30 UTC 2015");
		ArrayList<Event> events = new ArrayList<Event>(Arrays.asList(late, sinceBoot, early, sameTime));
		// The seconds-since-boot event has no date to order by and is dropped, and early stays
		// ahead of sameTime, so equal times must keep their input order.
		assertEquals(Arrays.asList(early, sameTime, late), repository.sortEventHistory(events));
	}

	@Test
	public void eventLogTextHoldsEveryEvent() {
		EventLog log = new EventLog();
		Event event = event(" Tue Oct 27 05:10:02 UTC 2015");
		log.addEvent(event);
		// Events are numbered from 0.
		assertEquals("Event Logs \nEvent 0:\t = " + event + "\n", log.toString());
	}

	private static Event event(String time) {
		Event event = new Event();
		event.setTime(time);
		return event;
	}
}
