package com.torvilio;

import java.util.Calendar;

/**
 * A span of time from a begin time to an end time, for example the time covered by the records
 * loaded so far.
 */
public class TimePiece {

	private Calendar beginTime;
	private Calendar endTime;

	public TimePiece() {
	}

	public Calendar getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Calendar beginTime) {
		this.beginTime = beginTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}
}
