/*
 * Drives a POS receipt printer through the PosPrinter SDK: it opens the device, registers an event
 * listener, and prints text, barcodes, QR codes and bitmaps one job at a time. Each print method
 * sets alignment and content in the printer cache, clears the shared volatile status and error
 * fields, calls print(), then blocks in waitStatus until the listener reports completion or an
 * error. startDocument must run before any print call, and finishDocument releases the device
 * afterwards. The outcome of each call is kept as a PrinterState code in mLastErrorCode, readable
 * through lastErrorCode().
 */
package ru.quaralix.cashbox.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;

public class PrinterWrapper {
    private Context mContext;
    /**
     * Holds the PrinterState code of the most recent operation; each public call overwrites it,
     * and setError lets a caller set it directly.
     */
    private int mLastErrorCode = 0;

    public PrinterWrapper(Context _context) {
        mContext = _context;
    }

    private PosPrinter mPosPrinter = null;
    private PosPrinter.EventListener mListener = null;

    /**
     * The listener feeds waitStatus: onInfo with what 1 stores extra in currentStatus, and onError
     * stores what in currentError. It must be registered on an open mPosPrinter, so startDocument
     * calls it only after the handle is non-null.
     */
    private void createPrinterListener() {
        mListener = new PosPrinter.EventListener() {
            @Override
            public void onInfo(PosPrinter posPrinter, int what, int extra) { 

                Log.d("lbpr", "onInfo: what= " + what + ", extra= " + extra);
                switch (what) {
                    case 1:
                        // An extra of 1 here is what waitStatus treats as the job having finished.
                        currentStatus = extra;
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onError(PosPrinter posPrinter, 
                                int what, int extra) { 
                Log.d("lbpr", "onError: what= " + what + ", extra= " + extra);
                // Every error code is recorded before the switch, so waitStatus stops on any
                // error, including codes the switch only logs or ignores.
                currentError = what;
                switch (what) {
                    case 1:
                        Log.d("lbpr", "PRINTER_ERROR_OVER_HEAT");
                        break;
                    case 2:
                        break;
                    case 4:
                        Log.d("lbpr", "PRINTER_ERROR_STATE");
                        break;
                    default:
                        Log.d("lbpr", "PRINTER_ERROR: " + what);
                        break;

                }

            }

            @Override
            public void onCursorChanged(PosPrinter posPrinter, 
                                        int x, int y, int lastX, int lastY) { 

                Log.d("lbpr", "onCursorChanged: x= " + x + ", y= , lastX= , lastY=" + lastY);
            }
        };

        mPosPrinter.setOnEventListener(mListener);
    }

    /**
     * Resets both callback fields and the last code to Ok, then opens the printer. Only a null
     * handle sets Unknown and returns false; an exception during listener setup is logged and the
     * method still returns true.
     */
    public boolean startDocument() {
        currentError = -1;
        currentStatus = -1;
        mLastErrorCode = PrinterState.Ok.getCode();
        try {
            mPosPrinter = PosPrinter.open();
        } catch (Exception ex) {
            Log.d("lbpr", "objects create exception: " + ex.toString());
        }
        if (mPosPrinter != null)
            try {
                createPrinterListener();
                Log.d("lbpr", "All objects created");
            } catch (Exception ex) {
                Log.d("lbpr", "objects create exception: " + ex.toString());
            }
        else {
            Log.d("lbpr", "Cant create printer object");
            mLastErrorCode = PrinterState.Unknown.getCode();
        }
        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * Unregisters the listener before releasing so no callback arrives for a released printer; it
     * returns true and does nothing when no printer is open.
     */
    public boolean finishDocument() {
        mLastErrorCode = PrinterState.Ok.getCode();
        if (mPosPrinter != null) {
            mPosPrinter.setOnEventListener(null);
            mPosPrinter.release();
            mPosPrinter = null;
            mListener = null;
        }
        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * Any status other than OutOfPaper counts as having paper, including Unknown.
     */
    public boolean ifHavePaper() {
        return getStatus() != PrinterState.OutOfPaper.getCode();
    }

    /**
     * Opens and releases its own handle, so calling it while a document is open leaves mPosPrinter
     * null and later print calls fail until startDocument runs again. If opening fails, the null
     * handle throws, and the catch releases and returns Unknown.
     */
    public int getStatus() {
        try {
            startDocument();

            PosPrintStateInfo info = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(info);

            Log.d("lbpr", "STATUS: " + info.mState);

            // finishDocument resets mLastErrorCode to Ok, so the state is stored after it.
            finishDocument();

            mLastErrorCode = PrinterState.getByCode(info.mState).getCode();
        } catch (Exception e) {
            Log.d("lbpr", e.toString());
            finishDocument();
            mLastErrorCode = PrinterState.Unknown.getCode();
        }
        return mLastErrorCode;
    }

    /**
     * Unlike getStatus, it queries the handle already opened by startDocument and leaves it open;
     * with no open printer the call throws and Unknown is returned.
     */
    PrinterState printerState() {
        PrinterState ret = PrinterState.Unknown;
        try {
            PosPrintStateInfo info = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(info);
            Log.d("lbpr", "STATUS: " + info.mState);

            ret = PrinterState.getByCode(info.mState);

        } catch (Exception e) {
            Log.d("lbpr", e.toString());
        }
        mLastErrorCode = ret.getCode();
        return ret;
    }

    private static final int PRINT_TIMEOUT = 140;
    private String targerStr = "";
    private boolean firstString = true;
    private int lastStringCount = 0;

    private boolean isPortConnected = false;
    /**
     * Written by listener callbacks and read by the polling loop in waitStatus; volatile makes
     * those writes visible across threads, and -1 means nothing has been reported yet.
     */
    private volatile int currentStatus = -1;
    private volatile int currentError = -1;

    /**
     * Polls every 10 ms until the listener reports status 1 (finished) or any error, giving up
     * after 60000 ms with Unknown. It relies on each print call having reset currentStatus and
     * currentError to -1 before print().
     */
    private int waitStatus() {
        try {
            long tb = System.currentTimeMillis();
            long tn = 0;

            while(true) {
                tn = System.currentTimeMillis() - tb;
                if (currentStatus == 1) {
                    Log.d("lbpr", "PRNIT_FINISH_DETECTED");
                    break;
                }
                if (currentError != -1) {
                    Log.d("lbpr", String.format("PRNIT_ERROR detected %d", currentError));
                    // The listener's what value goes straight through PrinterState.getByCode to
                    // become the returned code.
                    return PrinterState.getByCode(currentError).getCode();
                }
                if (tn > 60000) {
                    Log.d("lbpr",String.format("PRNIT_ERROR printer answer tomeout detected"));
                    return PrinterState.Unknown.getCode();
                }
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            Log.d("lbpr", "PRINT_STRING wait status exception: " + ex.toString());
            return PrinterState.Unknown.getCode();
        }
        return PrinterState.Ok.getCode();
    }


    public int lastErrorCode() { return mLastErrorCode; }

    /**
     * Alignment and style flags sit in the top byte of the format word: 6 * 4 is evaluated before
     * the shift, so LF_CENTER is 0x04 << 24, which is 0x04000000.
     */
    private static final int LF_LEFT = 0x01 << 6 * 4;
    private static final int LF_CENTER = 0x04 << 6 * 4;
    private static final int LF_RIGHT = 0x02 << 6 * 4;
    private static final int LF_BOLD = 0x08 << 6 * 4;
    private static final int LF_ITALIC = 0x10 << 6 * 4;
    private static final int LF_INVERT = 0x20 << 6 * 4;

    /**
     * split drops the trailing empty piece, so the text becomes six single-space lines and the
     * paper advances by six lines.
     */
    public boolean feed() {
        return printLine(0, " \n \n \n \n \n \n");
    }

    public void setError(int error) {
        Log.d("PRINT", "setError = " + error);
	mLastErrorCode = error;
    }

    /**
     * Wraps printTextLine so that any exception, such as a null handle when no document is open,
     * gives false instead of propagating.
     */
    public boolean printLine(int lineFormat, String line) {
        try {
            return printTextLine(lineFormat, line);
        } catch (Exception ex) {
            Log.e("PRINT", ex.toString());
            return false;
        }
    }

    private static final String[] mStrings = new String[]{
            "CP437",
            "CP850",
            "CP860",
            "CP863",
            "CP865",
            "CP857",
            "CP737",
            "CP928",
            "Windows-1252",
            "CP866",
            "CP852",
            "CP858",
            "CP874",
            "Windows-775",
            "CP855",
            "CP862",
            "CP864",
            "GB18030",
            "BIG5",
            "KSC5601",
            "utf-8"
            };

    public boolean printTextLine(int lineFormat, String line) {
        if (line == null || line.isEmpty() || line == "")
            return true;
        Log.w("PRINT", "\n" + line);

        int fontSize = (lineFormat & 0x1FFF) / 333;
        // bits 13-14 of the format select the font size
        int charFont = (lineFormat & 0x6000) >> 13;
        // For example, a format of 0x4000 gives charFont 2 and size 24, while 0x6000 gives
        // charFont 3 and size 32.
        switch (charFont)
        {
            case 0: fontSize = 16; break;
            case 1: fontSize = 24; break;
            case 2: fontSize = 24; break;
            case 3: fontSize = 32; break;
        }
        Log.d("PRINT", String.valueOf(fontSize));

        // alignment: 0 - left, 1 - center, 2 - right
        int format;
        // Center is tested first, so a format with both the center and right bits set prints
        // centered; with neither bit set, the line is left-aligned.
        if ((lineFormat & LF_CENTER) == LF_CENTER)
            format = 1;
        else if ((lineFormat & LF_RIGHT) == LF_RIGHT)
            format = 2;
        else
            format = 0;

        // The cache is cleared before the new parameters and text are added, so leftovers from an
        // earlier job are not printed with this line. The font is loaded from a fixed file path on
        // shared storage.
        mPosPrinter.cleanCache();
        PosPrinter.Parameters printParam = mPosPrinter.getParameters();
        printParam.setFontSize(fontSize);
        printParam.setPrintAlign(format);
        printParam.setFontName("/storage/emulated/0/mkassa/UbuntuMono-R.ttf");
        mPosPrinter.setParameters(printParam);
        // Each newline-separated piece is added as its own cache line, so "A\nB" adds two lines.
        String[] printLines = line.split("\n");   
        for (int i = 0; i < printLines.length; i++)
            mPosPrinter.addTextToCurCache(printLines[i]);
        // Both fields are cleared right before print() so that a finish or error from the previous
        // job cannot end this wait early.
        currentStatus = -1;
        currentError = -1;
	// tb and tn only measure, for the log, how long print() and the following wait take.
	long tb = System.currentTimeMillis();
	mPosPrinter.print();
	long tn = System.currentTimeMillis();
	Log.w("PRINT", "after print " + (tn-tb));
        mLastErrorCode = waitStatus();
	tn = System.currentTimeMillis();
	Log.w("PRINT", "after status " + (tn-tb));
        return mLastErrorCode == PrinterState.Ok.getCode();
    }

    public boolean printBarCode(String barcode, int type, int lineFormat) {
        Log.w("PRINT", "\n" + barcode + "\nbarcode " + type);

        int fontSize = (lineFormat & 0x1FFF) / 333;

        int format;
        if ((lineFormat & LF_CENTER) == LF_CENTER)
            format = 1;
        else if ((lineFormat & LF_RIGHT) == LF_RIGHT)
            format = 2;
        else
            format = 0;

        // Only alignment is changed here; the cache is not cleared first, unlike in printTextLine.
        PosPrinter.Parameters printParam = mPosPrinter.getParameters();
        printParam.setPrintAlign(format);
        mPosPrinter.setParameters(printParam);

        // The barcode image is paperWidth() pixels wide (384) and 160 pixels high; type is passed
        // to QRUtil unchanged.
        Bitmap image = QRUtil.getBarcodeBmp(barcode, paperWidth(), 160, type);

        Log.w("PRINT", "\n" + image);

        // A null image records -1 as the last code and returns false without printing.
        if (image == null) {
            setError(-1);
            return false;
        }
        mPosPrinter.addBitmapToCache(image);
        currentStatus = -1;
        currentError = -1;
        mPosPrinter.print();

        // wait for callback
        mLastErrorCode = waitStatus();

        return  mLastErrorCode == PrinterState.Ok.getCode();
    }

    public boolean printQrCode(String qrcode, int lineFormat) {
        Log.w("PRINT", "\n" + qrcode + "\nQR");

        int fontSize = (lineFormat & 0x1FFF) / 333;

        int format;
        if ((lineFormat & LF_CENTER) == LF_CENTER)
            format = 1;
        else if ((lineFormat & LF_RIGHT) == LF_RIGHT)
            format = 2;
        else
            format = 0;

        PosPrinter.Parameters printParam = mPosPrinter.getParameters();
        printParam.setPrintAlign(format);
        mPosPrinter.setParameters(printParam);

        // The QR image is requested with size 280, below the 384 returned by paperWidth.
        Bitmap image = QRUtil.createQRCode(qrcode, 280);

        if (image == null) {
            setError(-1);
            return false;
        }
        mPosPrinter.addBitmapToCache(image);
        currentStatus = -1;
        currentError = -1;
        mPosPrinter.print();

        // wait for callback
        mLastErrorCode = waitStatus();

        return  mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * format carries the same alignment bits as lineFormat in the other print methods.
     */
    public boolean printBitMap(byte[] bmp, int format) {

        int fontSize = (format & 0x1FFF) / 333;

        int align;
        if ((format & LF_CENTER) == LF_CENTER)
            align = 1;
        else if ((format & LF_RIGHT) == LF_RIGHT)
            align = 2;
        else
            align = 0;

        Log.w("lbpr", "\nPRINT_BITMAP_REQUESTED");

        PosPrinter.Parameters printParam = mPosPrinter.getParameters();

        printParam.setPrintAlign(align);

        mPosPrinter.setParameters(printParam);

        // BitmapFactory returns null for bytes it cannot decode, which is reported as error -1.
        Bitmap image = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);

        if (image == null) {
            setError(-1);
            return false;
        }
        mPosPrinter.addBitmapToCache(image);

        currentStatus = -1;
        currentError = -1;
        mPosPrinter.print();

        // wait for callback
        mLastErrorCode = waitStatus();

        return  mLastErrorCode == PrinterState.Ok.getCode();
    }

    /**
     * Both report 384 pixels; paperWidth also sets the barcode bitmap width in printBarCode.
     */
    public int imgBlockSize() {
        return 384;
    }
    public int paperWidth() { return 384; }



}
