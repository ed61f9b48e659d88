/*
 * Turns a four-character state string into a readable name, with "UNKNOWN" for anything unlisted.
 */
package com.ix.r2.ruby.keyclient.cmd;

public class SEState {

    public static final String ERROR = "FFFF";

    public static String printState(String state) {
        // A string switch calls hashCode on its argument, so a null state throws
        // NullPointerException. Matching is exact, so lowercase "ffff" gives "UNKNOWN".
        switch (state) {
            case "0000":
                return "INIT";
            case "0100":
                return "PERSO";
            case "0200":
                return "NORMAL";
            case "0300":
                return "AUTH";
            case ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }


}
