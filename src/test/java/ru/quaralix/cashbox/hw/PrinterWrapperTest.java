/*
 * Drives PrinterWrapper against PosPrinter under Robolectric by setting PosPrinter's static state
 * and present fields and reading back what landed on its paper list. Because those fields are
 * static and shared by every test, each test starts from a reset. Text entries are checked for
 * text, alignment and size, and image entries are decoded with ZXing to confirm their content.
 */
package ru.quaralix.cashbox.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pos.sdk.printer.PosPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrinterWrapperTest {
    /**
     * Alignment bits for printLine's first argument. The tests expect centre to come out as paper
     * align 1 and right as align 2, and no flag to give 0.
     */
    private static final int LF_CENTER = 0x04000000;
    private static final int LF_RIGHT = 0x02000000;

    private PrinterWrapper printer;

    @Before
    public void setUp() {
        // These static fields outlive each test, so they are reset before a new wrapper is built;
        // otherwise one test's out-of-paper state or printed entries would leak into the next.
        PosPrinter.state = 0;
        PosPrinter.present = true;
        PosPrinter.paper.clear();
        printer = new PrinterWrapper(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads paper entry index as a text Line; it throws ClassCastException if that entry is a
     * Bitmap.
     */
    private static void assertLine(int index, String text, int align, int size) {
        PosPrinter.Line line = (PosPrinter.Line) PosPrinter.paper.get(index);
        assertEquals(text, line.text);
        assertEquals(align, line.align);
        assertEquals(size, line.size);
    }

    /**
     * Copies the bitmap's pixels into an int array and runs ZXing's reader over a binarized view.
     * If no barcode is found the reader throws, which fails the test.
     */
    private static String decode(Bitmap image) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void getStatusMapsPrinterState() {
        // A new wrapper is expected to report Ok both as its status and as its last error.
        assertEquals(PrinterState.Ok.getCode(), printer.getStatus());
        assertEquals(PrinterState.Ok.getCode(), printer.lastErrorCode());
        PosPrinter.state = 2;
        assertEquals(PrinterState.OutOfPaper.getCode(), printer.getStatus());
        // State 1 has no PrinterState constant, so the expected result falls back to Unknown, code
        // -1.
        PosPrinter.state = 1;
        assertEquals(PrinterState.Unknown.getCode(), printer.getStatus());
    }

    @Test
    public void ifHavePaperIsFalseOnlyWhenOutOfPaper() {
        assertTrue(printer.ifHavePaper());
        PosPrinter.state = 2;
        assertFalse(printer.ifHavePaper());
    }

    @Test
    public void printerStateNeedsOpenDocument() {
        // Unknown is expected until startDocument opens the printer. After that, the state is read
        // from PosPrinter each time it is asked for.
        assertEquals(PrinterState.Unknown, printer.printerState());
        printer.startDocument();
        PosPrinter.state = 2;
        assertEquals(PrinterState.OutOfPaper, printer.printerState());
    }

    @Test
    public void printsOnlyBetweenStartAndFinish() {
        // Lines are expected to be refused before startDocument and after finishDocument. Only "y"
        // should reach paper, with the default align 0 and size 16.
        assertFalse(printer.printLine(0, "x"));
        assertTrue(printer.startDocument());
        assertTrue(printer.printLine(0, "y"));
        assertTrue(printer.finishDocument());
        assertFalse(printer.printLine(0, "z"));
        assertEquals(1, PosPrinter.paper.size());
        assertLine(0, "y", 0, 16);
        // With present false, PosPrinter.open() returns null, so startDocument is expected to fail
        // and leave code Unknown.
        PosPrinter.present = false;
        assertFalse(printer.startDocument());
        assertEquals(PrinterState.Unknown.getCode(), printer.lastErrorCode());
    }

    @Test
    public void refusedPrintReportsPrinterError() {
        printer.startDocument();
        assertTrue(printer.printLine(0, "a"));
        // State 2 makes print() call onError instead of printing. The wrapper should then return
        // false and keep code 2, and printing should work again once the state is back to 0.
        PosPrinter.state = 2;
        assertFalse(printer.printLine(0, "x"));
        assertEquals(PrinterState.OutOfPaper.getCode(), printer.lastErrorCode());
        PosPrinter.state = 0;
        assertTrue(printer.printLine(0, "b"));
        assertEquals(2, PosPrinter.paper.size());
    }

    @Test
    public void printLineSplitsAlignsAndSizes() {
        printer.startDocument();
        // Adding 0x6000 to the centre flag is expected to give size 32 instead of 16. The newline
        // splits the text into two Lines with the same settings, and the empty string adds no
        // entry but still returns true.
        assertTrue(printer.printLine(LF_CENTER | 0x6000, "a\nb"));
        assertTrue(printer.printLine(LF_RIGHT, "c"));
        assertTrue(printer.printLine(LF_CENTER, ""));
        assertEquals(3, PosPrinter.paper.size());
        assertLine(0, "a", 1, 32);
        assertLine(1, "b", 1, 32);
        assertLine(2, "c", 2, 16);
    }

    @Test
    public void feedPrintsSixBlankLines() {
        printer.startDocument();
        assertTrue(printer.feed());
        // feed is expected to push six single-space text lines with default alignment and size.
        assertEquals(6, PosPrinter.paper.size());
        for (int i = 0; i < 6; i++)
            assertLine(i, " ", 0, 16);
    }

    @Test
    public void printQrCodeReadsBack() throws Exception {
        printer.startDocument();
        assertTrue(printer.printQrCode("t=20261216T0400&s=150.00", LF_CENTER));
        Bitmap image = (Bitmap) PosPrinter.paper.get(0);
        // The QR image is expected to be 280 pixels square, and decoding it must give back the
        // exact payload.
        assertEquals(280, image.getWidth());
        assertEquals(280, image.getHeight());
        assertEquals("t=20261216T0400&s=150.00", decode(image));
        PosPrinter.state = 2;
        assertFalse(printer.printQrCode("t", 0));
    }

    @Test
    public void printBarCodeEncodesOrRefuses() throws Exception {
        printer.startDocument();
        // CODE_128 can carry the 13-digit string, and decoding it must return the same digits.
        assertTrue(printer.printBarCode("4600000012345", BarcodeFormat.CODE_128.ordinal(), 0));
        assertEquals("4600000012345", decode((Bitmap) PosPrinter.paper.get(0)));
        // EAN-13 holds digits only, so "letters" can't be encoded. The expected result is false
        // with code -1.
        assertFalse(printer.printBarCode("letters", BarcodeFormat.EAN_13.ordinal(), 0));
        assertEquals(-1, printer.lastErrorCode());
        PosPrinter.state = 2;
        assertFalse(printer.printBarCode("1", BarcodeFormat.CODE_128.ordinal(), 0));
        // Only the first barcode is on paper: the refused EAN-13 and the out-of-paper attempt add
        // nothing.
        assertEquals(1, PosPrinter.paper.size());
    }

    @Test
    public void printBitMapDecodesImageOrRefuses() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG gives known dimensions to compare with the bitmap the wrapper
        // decodes from the bytes.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.startDocument();
        assertTrue(printer.printBitMap(png.toByteArray(), LF_CENTER));
        Bitmap image = (Bitmap) PosPrinter.paper.get(0);
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        // Three bytes are not a decodable image, so the expected result is false with code -1.
        assertFalse(printer.printBitMap(new byte[] {1, 2, 3}, 0));
        assertEquals(-1, printer.lastErrorCode());
        PosPrinter.state = 2;
        assertFalse(printer.printBitMap(png.toByteArray(), 0));
        // The refused bytes and the out-of-paper attempt leave just the first image on paper.
        assertEquals(1, PosPrinter.paper.size());
    }
}
