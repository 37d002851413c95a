/*
 * Prints a sample receipt through PrinterWrapper and writes each call's boolean result to standard
 * output, while PosPrinter writes each printed entry there too. It asserts nothing, so it passes
 * unless a call throws. The calls keep the order the tests show the wrapper needs: startDocument
 * first, then text, codes and feed, then finishDocument.
 */
package ru.quaralix.cashbox.hw;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the cash-register app printing a receipt: mvn -B -q test -Dtest=ReceiptExample */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
    private static final int LF_CENTER = 0x04000000;
    private static final int LF_RIGHT = 0x02000000;

    @Test
    public void printReceipt() {
        // PosPrinter's static fields are not reset here, so the run uses whatever state and
        // presence they hold.
        PrinterWrapper printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
        System.out.println("ifHavePaper: " + printer.ifHavePaper());
        System.out.println("startDocument: " + printer.startDocument());
        System.out.println("header: " + printer.printLine(LF_CENTER | 0x6000, "SALE RECEIPT"));
        // The newline yields two separate item lines, both left-aligned at the default size.
        System.out.println("items: " + printer.printLine(0, "Bread 1 x 45.00\nMilk  2 x 52.50"));
        System.out.println("total: " + printer.printLine(LF_RIGHT, "TOTAL 150.00"));
        System.out.println("qr: " + printer.printQrCode("t=20261216T0400&s=150.00", LF_CENTER));
        System.out.println("barcode: " + printer.printBarCode("4600000012345", BarcodeFormat.CODE_128.ordinal(), LF_CENTER));
        System.out.println("feed: " + printer.feed());
        System.out.println("finishDocument: " + printer.finishDocument());
    }
}
