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
    private static final int[] SCREEN_REFLECTION_TABLE = {0, 4097};
    private int slideIndex;
    private Image image;
    public boolean paused;
    private SlideCanvas canvas;
    public int width;
    public int height;

    public SlideShow() {
        slideIndex = 0;
        paused = false;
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

    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    public void setState(int i) {
        state = i;
        showScreen();
    }

    /**
     * Scans the table in pairs and returns a SlideCanvas only for type 0 entries whose low 10 bits
     * match the id, else null.
     */
    private Displayable createScreen(int i) {
        SlideCanvas slidecanvas = null;
        for (int j = 0; j < SCREEN_REFLECTION_TABLE.length; j += 2) {
            int k = SCREEN_REFLECTION_TABLE[j];
            int l = SCREEN_REFLECTION_TABLE[j + 1];
            if (i == (l & 0x3ff)) {
                switch (k & 0xf) {
                    case 0:
                        slidecanvas = new SlideCanvas(this, k >>> 14, l & 0x3c00 | k >> 4 & 0x3ff);
                        break;

                    default:
                        break;
                }
            }
        }

        return slidecanvas;
    }

    private void showScreen() {
        Object obj = null;
        switch (state) {
            case 1:
                if (canvas == null)
                    canvas = (SlideCanvas) createScreen(state);
                try {
                    InputStream inputstream = openResource(getClass(), "/data/" + slideIndex + ".gug");
                    if (inputstream == null) {
                        // A missing slide file wraps the show back to slide 1, so slide 0 is never
                        // shown again after the first pass.
                        slideIndex = 1;
                        inputstream = openResource(getClass(), "/data/" + slideIndex + ".gug");
                    }
                    // Slide file: 4-byte little-endian image length, then XOR key byte,
                    // 16-bit checksum and the XOR-encoded image data
                    byte[] header = new byte[4];
                    inputstream.read(header, 0, 4);
                    // Adds 3 so the buffer also holds the key byte and 16-bit checksum before the
                    // image, e.g. a stored length of 1000 gives a 1003-byte buffer.
                    int i = ((header[3] & 0xff) << 24 | (header[2] & 0xff) << 16 | (header[1] & 0xff) << 8 | header[0] & 0xff) + 3;
                    byte data[] = new byte[i];
                    inputstream.read(data);
                    xorBytes(data, 3, data.length - 3, data[0] & 0xff);
                    // Sums only the decoded image bytes and keeps the low 16 bits, matching the
                    // two little-endian checksum bytes at offsets 1 and 2.
                    short computedSum = (short) (int) checksum(data, 3);
                    short storedSum = (short) (data[1] & 0xff | (data[2] & 0xff) << 8);
                    if (computedSum != storedSum) {
                        destroyApp(true);
                        return;
                    }
                    image = Image.createImage(data, 3, i - 3);
                } catch (Exception exception) {
                    destroyApp(true);
                    return;
                }
                obj = canvas;
                canvas.repaint();
                canvas.serviceRepaints();
                paused = false;
                break;
        }
        if (obj != null && Display.getDisplay(this).getCurrent() != obj)
            Display.getDisplay(this).setCurrent(((Displayable) (obj)));
    }

    public static int resourceSize(Class cls, String s) {
        int i = -1;
        try {
            InputStream inputstream = cls.getResourceAsStream(s);
            // Counts bytes by reading to end of stream; starting at -1 makes the count exact, and
            // -1 is returned if the resource cannot be opened.
            for (int j = 0; j != -1; i++)
                j = inputstream.read();

            inputstream.close();
        } catch (Exception exception) {
        }
        return i;
    }

    public static InputStream openResource(Class cls, String s) {
        InputStream inputstream = null;
        int i = resourceSize(cls, s);
        // Copies the resource into memory one byte per read so the caller gets a stream whose full
        // length is available; empty or unreadable resources give null.
        if (i > 0)
            try {
                InputStream resourceStream = cls.getResourceAsStream(s);
                byte bytes[] = new byte[i];
                for (int j = 0; j < i; j++)
                    resourceStream.read(bytes, j, 1);

                resourceStream.close();
                inputstream = new ByteArrayInputStream(bytes);
            } catch (Exception exception) {
            }
        return inputstream;
    }

    public void handleKey(int i) {
        switch (state) {
            case 1:
                // Key code -7 exits the application.
                if (i == -7) {
                    destroyApp(true);
                    return;
                }
                // Ignores key presses until the next slide is loaded, so repeated presses cannot
                // skip slides.
                if (paused)
                    break;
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
                    graphics.drawImage(image, width / 2, height / 2 + 0, 3);
                }
                break;
        }
    }

    private long checksum(byte data[], int i) {
        long l = 0L;
        int j = data.length;
        for (int k = i; k < j; k++)
            l += data[k] & 0xff;

        return l % 65536L;
    }

    private void xorBytes(byte data[], int i, int j, int k) {
        // Decodes in place from the end, touching exactly j bytes starting at offset i.
        while (j > 0) {
            j--;
            data[j + i] ^= k;
        }
    }
}
