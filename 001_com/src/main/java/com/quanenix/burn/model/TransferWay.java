/*
 * Lists the ways an image can be transferred and turns configuration strings into them. convernt
 * matches a string against each constant's name in lower case, while converntUSBToEtherNet parses
 * a separate true/false flag. isSerial and isNet classify a constant by testing whether its name
 * contains "Serial" or "Net", so the spelling of each constant decides its class.
 */
package com.quanenix.burn.model;

public enum TransferWay {
    Serial,
    Net,
    NetNonNude,
    UsbTransNet,
    UDP,
    Uart2Compress,
    Usb2I2c,
    I2CBootrom,
    USBBootrom,
    USBNonNude,
    JTAGAndNet,
    JTAG,
    JTAGAndSerial,
    UsbAndSerial,
    GPT,
    ;

    // Case-insensitive lookup; unknown values fall back to Net
    public static TransferWay convernt(String transferWayStr) {
        // A null argument throws NullPointerException here. "gpt", in any case, maps to GPT.
        if (transferWayStr.equalsIgnoreCase("serial")) {
            return Serial;
        } else if (transferWayStr.equalsIgnoreCase("net")) {
            return Net;
        } else if (transferWayStr.equalsIgnoreCase("netnonnude")) {
            return NetNonNude;
        } else if (transferWayStr.equalsIgnoreCase("udp")) {
            return UDP;
        } else if (transferWayStr.equalsIgnoreCase("usbtransnet")) {
            return UsbTransNet;
        } else if (transferWayStr.equalsIgnoreCase("uart2compress")) {
            return Uart2Compress;
        } else if (transferWayStr.equalsIgnoreCase("usb2i2c")) {
            return Usb2I2c;
        } else if (transferWayStr.equalsIgnoreCase("i2cbootrom")) {
            return I2CBootrom;
        } else if (transferWayStr.equalsIgnoreCase("usbbootrom")) {
            return USBBootrom;
        } else if (transferWayStr.equalsIgnoreCase("usbnonnude")) {
            return USBNonNude;
        } else if (transferWayStr.equalsIgnoreCase("jtagandnet")) {
            return JTAGAndNet;
        } else if (transferWayStr.equalsIgnoreCase("jtag")) {
            return JTAG;
        } else if (transferWayStr.equalsIgnoreCase("jtagandserial")) {
            return JTAGAndSerial;
        } else if (transferWayStr.equalsIgnoreCase("usbandserial")) {
            return UsbAndSerial;
        } else if (transferWayStr.equalsIgnoreCase("gpt")) {
            return GPT;
        } else {
            // Any other text, such as "usb" or an empty string, yields Net instead of an error.
            return Net;
        }
    }

    /**
     * Only "true" in any case gives true; "yes", "1" or an empty string give false, and null
     * throws NullPointerException.
     */
    public static boolean converntUSBToEtherNet(String transferUSBToEtherNetStr) {
        if (transferUSBToEtherNetStr.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    // True for every way whose name contains "Serial"
    public static boolean isSerial(TransferWay transferWay) {
        // Matches Serial, JTAGAndSerial and UsbAndSerial.
        if (transferWay.name().contains(Serial.name())) {
            return true;
        } else {
            return false;
        }
    }

    // True for every way whose name contains "Net"
    public static boolean isNet(TransferWay transferWay) {
        // Matches Net, NetNonNude, UsbTransNet and JTAGAndNet; UDP does not count as net.
        if (transferWay.name().contains(Net.name())) {
            return true;
        } else {
            return false;
        }
    }
}
