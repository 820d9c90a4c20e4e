package com.quanenix.burn.commands;

/**
 * A text command for the board's boot loader and the time its reply may take. Numbers in
 * commands are hex with a "0x" prefix.
 */
public class SerialCommand {

    public static final int DEFAULT_TIMEOUT = 5000;

    private String command;

    private int timeout = DEFAULT_TIMEOUT;

    public SerialCommand() {
    }

    public SerialCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Milliseconds for a command that moves length (hex) units: 5 s plus 1 ms per 1024 units.
     */
    public int calculateTimeOut(String length) {
        return (int) Math.min(Integer.MAX_VALUE, DEFAULT_TIMEOUT + getLength(length) / 1024);
    }

    /**
     * Parses hex text with or without "0x"; text that is not hex gives 0.
     */
    public static long getLength(String hexLen) {
        if (hexLen == null) {
            return 0;
        }
        String hex = hexLen.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static String hex(String value) {
        return value.startsWith("0x") ? value : "0x" + value;
    }
}
