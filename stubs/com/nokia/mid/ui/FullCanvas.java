// Stand-in for the Nokia UI API's FullCanvas, which is on no registry: a MIDP 2.0 Canvas in
// full-screen mode, so the MIDlet builds and runs on any MIDP 2.0 host such as MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    /** Key code of the right soft key. */
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
