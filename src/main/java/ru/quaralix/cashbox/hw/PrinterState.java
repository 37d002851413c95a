/*
 * Maps numeric printer state codes to named states. Any code not listed, such as 1, resolves to
 * Unknown, whose own code is -1.
 */
package ru.quaralix.cashbox.hw;

public enum PrinterState {
    Ok(0),
    OutOfPaper(2),
    Unknown(-1);

    private final int mCode;

    PrinterState(int code) {
        mCode = code;
    }

    public int getCode() { return mCode; }

    public static PrinterState getByCode(int code) {
        for (PrinterState state : values())
            if (state.mCode == code)
                return state;
        return Unknown;
    }
}
