// Stand-in for the POS terminal's printer SDK, which is a device and can't be had here. It keeps
// the queued entries and prints them onto the "paper" list, one line each to standard output, and
// reports the end of printing or the printer's state through the listener as the device would.
package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PosPrinter {
    /** The printer's state: 0 is ready; any other value is refused with onError. */
    public static int state = 0;
    /** Whether a printer is there to open; without one open() returns null. */
    public static boolean present = true;
    /** What has been printed: a Line for text, the Bitmap itself for an image. */
    public static final List<Object> paper = new ArrayList<>();

    public interface EventListener {
        void onInfo(PosPrinter posPrinter, int what, int extra);
        void onError(PosPrinter posPrinter, int what, int extra);
        void onCursorChanged(PosPrinter posPrinter, int x, int y, int lastX, int lastY);
    }

    public static class Parameters {
        private int fontSize;
        private int printAlign;
        private String fontName;

        public void setFontSize(int size) { fontSize = size; }
        public void setPrintAlign(int align) { printAlign = align; }
        public void setFontName(String name) { fontName = name; }
    }

    public static class Line {
        public final String text;
        public final int align;
        public final int size;

        Line(String text, int align, int size) {
            this.text = text;
            this.align = align;
            this.size = size;
        }

        @Override
        public String toString() { return "[align " + align + ", size " + size + "] " + text; }
    }

    private EventListener mListener = null;
    private Parameters mParameters = new Parameters();
    private final List<Object> mCache = new ArrayList<>();

    public static PosPrinter open() { return present ? new PosPrinter() : null; }

    public void release() { mCache.clear(); }

    public void setOnEventListener(EventListener listener) { mListener = listener; }

    public Parameters getParameters() { return mParameters; }

    public void setParameters(Parameters parameters) { mParameters = parameters; }

    public void cleanCache() { mCache.clear(); }

    public void addTextToCurCache(String text) {
        mCache.add(new Line(text, mParameters.printAlign, mParameters.fontSize));
    }

    public void addBitmapToCache(Bitmap bitmap) { mCache.add(bitmap); }

    public void getPrintStateInfo(PosPrintStateInfo info) { info.mState = state; }

    public void print() {
        if (state != 0) {
            if (mListener != null)
                mListener.onError(this, state, 0);
            return;
        }
        for (Object entry : mCache) {
            paper.add(entry);
            if (entry instanceof Bitmap)
                System.out.println("[bitmap " + ((Bitmap) entry).getWidth() + "x" + ((Bitmap) entry).getHeight() + "]");
            else
                System.out.println(entry);
        }
        mCache.clear();
        if (mListener != null)
            mListener.onInfo(this, 1, 1);
    }
}
