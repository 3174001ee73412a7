/*
 * One call in the call history: the number and name, the call type, the start time and the
 * duration in seconds. It also formats these for display. It is `Serializable` so it can travel as
 * the "call_history" intent extra that `LinphoneActivity` passes to the details fragment.
 */
package model;

import android.content.Context;

import com.uc.softphone.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class CallLogEntry implements Serializable {

	/**
	 * Public and mutable, unlike the call data fields.
	 */
	public Contact contact;
	public String number;
	public String displayName;
	private final int callType;
	private final long startTime;
	private final int durationSeconds;

	public CallLogEntry(String number, String displayName, int callType, long startTime, int durationSeconds) {
		this.number = number;
		this.displayName = displayName;
		this.callType = callType;
		this.startTime = startTime;
		this.durationSeconds = durationSeconds;
	}

	public String getAddress() {
		return number;
	}

	/** Minutes and seconds: 125 seconds give "2:05". */
	public String getDuration() {
		return String.format(Locale.US, "%d:%02d", durationSeconds / 60, durationSeconds % 60);
	}

	public String getDate() {
		// Uses the device's default locale and time zone: a medium date with a short time.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(startTime));
	}

	/** Call types: 0 received, 1 outgoing, 2 missed, 3 missed outgoing. */
	public String getCallTypeText(Context context) {
		switch (callType) {
			case 0:
				return context.getString(R.string.incoming_call);
			case 1:
				return context.getString(R.string.outgoing_call);
			case 2:
				return context.getString(R.string.missed_call);
			case 3:
				return context.getString(R.string.missed_outgoing_call);
			// Any call type other than 0 to 3 gets an empty label.
			default:
				return "";
		}
	}

	public int getCallType() {
		return callType;
	}
}
