/*
 * Holds one controller event as strings. Every field starts as an empty string, so a getter
 * returns null only after a setter has stored null. setTime is the only setter that changes its
 * input: it rewrites a "seconds.fraction" uptime value as readable text ending in "since boot".
 * toString prints all fields on one line, followed by a newline.
 */
package com.landarex.datamodel;

import java.util.concurrent.TimeUnit;

public class Event {
	public String m_host = "";
	public String m_ctrlId = "";
	public String m_seqNum = "";
	public String m_time = "";
	public String m_code = "";
	public String m_locale = "";
	public String m_description = "";
	public String m_index = "";
	public String m_severity = "";

	public String getCtrlId() {
		return m_ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.m_ctrlId = ctrlId;
	}

	public String getSeqNum() {
		return m_seqNum;
	}

	public void setSeqNum(String seqNum) {
		this.m_seqNum = seqNum;
	}

	public String getTime() {
		return m_time;
	}

	public void setTime(String time) {
		// EXAMPLE : 112895.0295360 310460.0154420

		String[] timeList = time.split("[.]");
		String tempTime = "";
		// A value with no "." is stored unchanged, so already formatted text passes straight
		// through; a null argument throws NullPointerException at the split.
		if (timeList.length > 1) {
			// Only the part before the first "." is used and the fraction is dropped; a
			// non-numeric part throws NumberFormatException and leaves m_time unchanged.
			Integer seconds = Integer.valueOf(timeList[0].trim());

			long hours = TimeUnit.SECONDS.toHours(seconds);
			long minutes = TimeUnit.SECONDS.toMinutes(seconds);
			// sec must be taken from the total minutes before minutes is cut down to its remainder
			// on the next line. For 112895: hours 31, total minutes 1881, sec 112895 - 112860 =
			// 35, minutes 1881 - 1860 = 21.
			long sec = seconds - TimeUnit.MINUTES.toSeconds(minutes);
			minutes -= TimeUnit.HOURS.toMinutes(hours);

			if (hours > 0) {
				tempTime = String.format(" %d %s", hours, hours == 1 ? "hour" : "hours");
			}

			if (minutes > 0) {
				if (tempTime.length() > 0) {
					tempTime += ",";
				}
				tempTime += String.format(" %d %s", minutes, minutes == 1 ? "minute" : "minutes");
			}
			if (tempTime.length() > 0) {
				tempTime += ",";
			}
			// Once hours or minutes exist, the comma is already written, so seconds always follow
			// even when zero ("1 hour, 0 seconds"). The example gives " 31 hours, 21 minutes, 35
			// seconds since boot"; zero seconds alone gives just " since boot".
			if (sec > 0 || tempTime.length() > 0) {
				tempTime += String.format(" %d %s", sec, sec == 1 ? "second" : "seconds");
			}
			tempTime += " since boot";
			this.m_time = tempTime;
		} else {
			this.m_time = time;
		}
	}

	public String getCode() {
		return m_code;
	}

	public void setCode(String code) {
		this.m_code = code;
	}

	public String getLocale() {
		return m_locale;
	}

	public void setLocale(String locale) {
		this.m_locale = locale;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		this.m_description = description;
	}

	public String getIndex() {
		return m_index;
	}

	public void setIndex(String index) {
		this.m_index = index;
	}

	public String getSeverity() {
		return m_severity;
	}

	public void setSeverity(String severity) {
		this.m_severity = severity;
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(String host) {
		this.m_host = host;
	}

	@Override
	public String toString() {
		return "Event [m_host=" + m_host + ", m_ctrlId=" + m_ctrlId + ", m_seqNum=" + m_seqNum + ", m_time=" + m_time
				+ ", m_code=" + m_code + ", m_locale=" + m_locale + ", m_description=" + m_description + ", m_index="
				+ m_index + ", m_severity=" + m_severity + "]" + "\n";
	}

}
