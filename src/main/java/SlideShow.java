/*
 * Shows a sequence of encoded slide images, one per key press, from resources named by slide
 * index. SlideCanvas passes key presses to handleKey, which advances slideIndex and calls
 * setState. showScreen then loads, checks and decodes the next resource into image and repaints.
 * The paused flag, shared with the canvas, blocks further advances while a slide loads or the
 * canvas is hidden.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SlideShow extends MIDlet {
    private int state;
    // Pairs of packed words: screen type and parameters, then screen id in the low 10 bits
    private static final int[] SCREEN_TABLE = {0, 4097};
    private int slideIndex;
    private Image image;
    public boolean paused;
    private SlideCanvas canvas;
    public int width;
    public int height;

    public SlideShow() {
        slideIndex = 0;
        paused = false;
        // -1 marks a MIDlet that has not started, so startApp builds the first screen once and
        // only clears paused on later resumes.
        state = -1;
    }

    protected void startApp() {
        if (state == -1) {
            setState(1);
        } else {
            paused = false;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void setState(int newState) {
        state = newState;
        showScreen();
    }

    /**
     * Scans SCREEN_TABLE in word pairs for an entry whose low 10 id bits equal screenId, and
     * returns null when none matches or the matching type is not 0.
     */
    private Displayable createScreen(int screenId) {
        SlideCanvas slideCanvas = null;
        for (int j = 0; j < SCREEN_TABLE.length; j += 2) {
            int typeWord = SCREEN_TABLE[j];
            int idWord = SCREEN_TABLE[j + 1];
            if (screenId == (idWord & 0x3ff)) {
                switch (typeWord & 0xf) {
                    case 0:
                        slideCanvas = new SlideCanvas(this, typeWord >>> 14, idWord & 0x3c00 | typeWord >> 4 & 0x3ff);
                        break;

                    default:
                        break;
                }
            }
        }

        return slideCanvas;
    }

    private void showScreen() {
        Displayable screen = null;
        switch (state) {
            case 1:
                if (canvas == null)
                    canvas = (SlideCanvas) createScreen(state);
                try {
                    InputStream inputStream = openResource(getClass(), "/data/" + slideIndex + ".gug");
                    // A missing or empty resource yields null, so running past the last slide
                    // wraps back to slide 1; if that is missing too, the read below throws and the
                    // app exits.
                    if (inputStream == null) {
                        slideIndex = 1;
                        inputStream = openResource(getClass(), "/data/" + slideIndex + ".gug");
                    }
                    // Slide file: 4-byte little-endian image length, then XOR key byte,
                    // 16-bit checksum and the XOR-encoded image data
                    byte[] header = new byte[4];
                    inputStream.read(header, 0, 4);
                    // Adds 3 for the key byte and the two checksum bytes that come before the
                    // image data.
                    int length = ((header[3] & 0xff) << 24 | (header[2] & 0xff) << 16 | (header[1] & 0xff) << 8 | header[0] & 0xff) + 3;
                    byte data[] = new byte[length];
                    inputStream.read(data);
                    xorBytes(data, 3, data.length - 3, data[0] & 0xff);
                    // Sums the decoded bytes modulo 65536; both sides are cast to short, so a sum
                    // of 70000 becomes 4464 and matches a stored 4464.
                    short computedSum = (short) checksum(data, 3);
                    short storedSum = (short) (data[1] & 0xff | (data[2] & 0xff) << 8);
                    if (computedSum != storedSum) {
                        destroyApp(true);
                        return;
                    }
                    image = Image.createImage(data, 3, length - 3);
                } catch (Exception exception) {
                    destroyApp(true);
                    return;
                }
                screen = canvas;
                canvas.repaint();
                canvas.serviceRepaints();
                paused = false;
                break;
        }
        // Calls setCurrent only when the canvas is not already showing, so later slides just
        // repaint.
        if (screen != null && Display.getDisplay(this).getCurrent() != screen)
            Display.getDisplay(this).setCurrent(screen);
    }

    public static int resourceSize(Class cls, String name) {
        int size = -1;
        try {
            InputStream inputStream = cls.getResourceAsStream(name);
            // size starts at -1 because the final read returning -1 is also counted; a 3-byte
            // resource makes four reads and ends at 3. A missing resource throws and leaves -1.
            for (int b = 0; b != -1; size++)
                b = inputStream.read();

            inputStream.close();
        } catch (Exception exception) {
        }
        return size;
    }

    public static InputStream openResource(Class cls, String name) {
        InputStream inputStream = null;
        int size = resourceSize(cls, name);
        // Copies the whole resource into memory one byte at a time; a size of zero or below
        // returns null.
        if (size > 0)
            try {
                InputStream resourceStream = cls.getResourceAsStream(name);
                byte bytes[] = new byte[size];
                for (int offset = 0; offset < size; offset++)
                    resourceStream.read(bytes, offset, 1);

                resourceStream.close();
                inputStream = new ByteArrayInputStream(bytes);
            } catch (Exception exception) {
            }
        return inputStream;
    }

    public void handleKey(int keyCode) {
        switch (state) {
            case 1:
                // The right soft key exits the application.
                if (keyCode == FullCanvas.KEY_SOFTKEY2) {
                    destroyApp(true);
                    return;
                }
                if (paused)
                    break;
                // Set before loading, so repeated presses are ignored until showScreen clears the
                // flag after the next slide is decoded.
                paused = true;
                slideIndex++;
                setState(1);
                break;
        }
    }

    public void paintSlide(Graphics graphics) {
        switch (state) {
            case 1:
                if (image != null) {
                    graphics.setClip(0, 0, width, height);
                    // Centers the slide on the canvas; any part of a larger image outside the clip
                    // is cut off.
                    graphics.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
        }
    }

    private long checksum(byte data[], int offset) {
        long sum = 0L;
        for (int i = offset; i < data.length; i++)
            sum += data[i] & 0xff;

        return sum % 65536L;
    }

    private void xorBytes(byte data[], int offset, int length, int key) {
        // Decodes in place from the end, touching exactly length bytes starting at offset.
        while (length > 0) {
            length--;
            // With offset 3 and length 5, this decodes data[7] down to data[3].
            data[length + offset] ^= key;
        }
    }
}
