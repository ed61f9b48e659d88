/*
 * Priority levels a packet carries; retry switches packets to EXCLUSIVE.
 */
package com.ix.r2.ruby.keyclient.cmd;

public enum CmdPriority {
    NONE,
    TOP,
    EXCLUSIVE
}
