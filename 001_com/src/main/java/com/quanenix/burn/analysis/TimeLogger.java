package com.quanenix.burn.analysis;

/**
 * Adds up the time of one kind of step: the clock starts at creation or logStart, logEnd adds the
 * time since then.
 */
public class TimeLogger {
	private long start = System.currentTimeMillis();
	private long total;
	private int count;

	public void logStart() {
		start = System.currentTimeMillis();
	}

	public void logEnd() {
		total += System.currentTimeMillis() - start;
		count++;
		start = System.currentTimeMillis();
	}

	public String exportLog(String title) {
		return title + ": " + total + " ms (" + count + " times)";
	}
}
