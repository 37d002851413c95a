// Stand-in for the POS terminal's printer SDK, which is a device and can't be had here: the state
// that PosPrinter.getPrintStateInfo fills in.
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    public int mState;
}
