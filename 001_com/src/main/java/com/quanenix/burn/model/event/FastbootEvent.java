package com.quanenix.burn.model.event;

import com.quanenix.burn.model.define.IBurner;

/**
 * State of the job that runs or last ran: its type, the burner, success, cancel, the message
 * collected for the user and the total burn time.
 */
public class FastbootEvent {
	private EventType type;
	private IBurner burner;
	private boolean success;
	private boolean userCanceled;
	private String message;
	private String totalBurnTime;

	/**
	 * Starts a new job of the given type: the result, cancel flag, message and time are cleared.
	 */
	public void init(EventType type) {
		this.type = type;
		success = false;
		userCanceled = false;
		message = null;
		totalBurnTime = null;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public IBurner getBurner() {
		return burner;
	}

	public void setBurner(IBurner burner) {
		this.burner = burner;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public void setUserCanceled(boolean userCanceled) {
		this.userCanceled = userCanceled;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTotalBurnTime() {
		return totalBurnTime;
	}

	public void setTotalBurnTime(String totalBurnTime) {
		this.totalBurnTime = totalBurnTime;
	}
}
