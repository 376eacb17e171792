/*
 * Starts the SlideShow MIDlet in MicroEmulator's headless host, drives it with key presses, and
 * checks which slide is showing by painting the current SlideCanvas to an off-screen image and
 * sampling its centre pixel. Tests that drive the MIDlet call start first, which sets the midlet
 * field that settle, key, endsOn and colour all read. After each step, settle drains the event
 * queue so that assertions see the effects of earlier events. One test writes damaged slides into
 * a temporary application class path, and another calls SlideShow's resource helpers directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs SlideShow in MicroEmulator's headless host and reads the slides' colours off the canvas. */
public class SlideShowTest {
    /**
     * Expected centre colours as 24-bit RGB, matching what colour returns once the alpha byte is
     * masked off.
     */
    private static final int RED = 0xff0000, GREEN = 0x00c000, BLUE = 0x0000ff;

    /**
     * Gives each test fresh directories, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MIDlet midlet;

    private void start(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The MIDlet class name goes after all options.
        args[options.length] = "SlideShow";
        Headless.main(args);
        // Captured now so that endsOn can tell when a different MIDlet, or none, is current.
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /** Waits until the events queued so far, and the events they queue, have run. */
    private void settle() throws Exception {
        // The first round waits for events queued before it. The second waits for any events those
        // events queued, since they sit behind the first marker.
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            // The lock is held before callSerially, so the callback's notify cannot run until wait
            // has released the lock and cannot be missed.
            synchronized (done) {
                Display.getDisplay(midlet).callSerially(() -> {
                    synchronized (done) {
                        done.notify();
                    }
                });
                // A five-second cap keeps a stalled event queue from hanging the test. On timeout
                // it simply returns.
                done.wait(5000);
            }
        }
    }

    private void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        settle();
    }

    /** Sends a key and tells whether the MIDlet then ends within five seconds. */
    private boolean endsOn(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Polls at most 50 times at 100 ms, about five seconds, while the started MIDlet is still
        // current.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(100);
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The colour that the current canvas paints at the centre of the screen. */
    private int colour() {
        // Throws ClassCastException if anything other than a SlideCanvas is showing.
        SlideCanvas canvas = (SlideCanvas) Display.getDisplay(midlet).getCurrent();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Painting directly avoids depending on when the emulator repaints the screen.
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startsOnSlideZeroFullScreen() throws Exception {
        start("--usesystemclassloader");
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof SlideCanvas);
        assertEquals(RED, colour());
    }

    @Test
    public void keysWalkTheSlidesAndWrapToSlideOne() throws Exception {
        start("--usesystemclassloader");
        // From slide 0, three presses of the '1' key (code 49) should show green, blue, then green
        // again.
        int[] expected = {GREEN, BLUE, GREEN};
        for (int i = 0; i < expected.length; i++) {
            key(49);
            assertEquals("after key " + (i + 1), expected[i], colour());
        }
    }

    @Test
    public void rightSoftKeyExits() throws Exception {
        start("--usesystemclassloader");
        // Same value as FullCanvas.KEY_SOFTKEY2.
        assertTrue(endsOn(-7));
    }

    @Test
    public void keysAreIgnoredWhileTheCanvasIsHidden() throws Exception {
        start("--usesystemclassloader");
        Display display = Display.getDisplay(midlet);
        SlideCanvas canvas = (SlideCanvas) display.getCurrent();
        display.setCurrent(new Form(""));
        settle();
        // Called on the event thread by hand, since a hidden canvas receives no key events from
        // the display.
        display.callSerially(() -> canvas.keyPressed(49));
        settle();
        display.setCurrent(canvas);
        settle();
        // Still red, so the key sent while the canvas was hidden changed nothing.
        assertEquals(RED, colour());
        key(49);
        assertEquals(GREEN, colour());
    }

    @Test
    public void aDamagedOrUnreadableSlideEndsTheMIDletOnTheKeyThatLoadsIt() throws Exception {
        byte[] wrongSum = Files.readAllBytes(Paths.get("src/main/resources/data/1.gug"));
        // Flips one bit in a copy of a shipped slide.
        wrongSum[5] ^= 1;
        byte[] notAnImage = {4, 0, 0, 0, 0, (byte) 0xb8, 1, 'j', 'u', 'n', 'k'};
        List<Throwable> thrown = new ArrayList<>();
        // Collects exceptions that escape any thread, so one thrown on the event thread fails the
        // test at the end instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            for (byte[] slide : new byte[][] {wrongSum, notAnImage}) {
                File dir = folder.newFolder();
                new File(dir, "data").mkdir();
                Files.write(new File(dir, "data/1.gug").toPath(), slide);
                start("--appclasspath", dir.getPath());
                Thread[] eventThread = new Thread[1];
                Display.getDisplay(midlet).callSerially(() -> eventThread[0] = Thread.currentThread());
                settle();
                assertTrue(endsOn(49));
                // Lets the event thread finish, so any exception it throws is recorded before the
                // check.
                eventThread[0].join(5000);
            }
        } finally {
            // Restored in finally so that later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    @Test
    public void resourceSizeAndOpenResourceReadABundledResource() throws Exception {
        byte[] shipped = Files.readAllBytes(Paths.get("src/main/resources/data/0.gug"));
        assertEquals(shipped.length, SlideShow.resourceSize(SlideShow.class, "/data/0.gug"));
        InputStream in = SlideShow.openResource(SlideShow.class, "/data/0.gug");
        byte[] read = new byte[shipped.length];
        // A single read must return the whole resource, and the next read must hit end of stream.
        assertEquals(shipped.length, in.read(read));
        assertEquals(-1, in.read());
        assertArrayEquals(shipped, read);
        // A missing resource yields -1 from resourceSize and null from openResource.
        assertEquals(-1, SlideShow.resourceSize(SlideShow.class, "/data/missing.gug"));
        assertNull(SlideShow.openResource(SlideShow.class, "/data/missing.gug"));
    }
}
