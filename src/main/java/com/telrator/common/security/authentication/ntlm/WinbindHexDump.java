package com.telrator.common.security.authentication.ntlm;

import java.io.PrintStream;

class WinbindHexDump {

    /**
     * Prints the label, then the first len bytes of data: offset, 16 bytes in hex, the same as text.
     */
    static void dumpHexData(PrintStream out, String label, byte[] data, int len) {
        out.println(label + " (" + len + " bytes)");
        for (int i = 0; i < len; i += 16) {
            StringBuilder hex = new StringBuilder();
            StringBuilder text = new StringBuilder();
            for (int j = i; j < i + 16 && j < len; j++) {
                hex.append(String.format("%02x ", data[j] & 0xff));
                text.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
            }
            out.println(String.format("%04x  %-48s %s", i, hex, text));
        }
    }
}
