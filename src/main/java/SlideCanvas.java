/*
 * Full-screen canvas that hands painting and key presses to its SlideShow and toggles its paused
 * flag as the canvas is hidden or shown.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class SlideCanvas extends FullCanvas {
    private SlideShow slideShow;

    public SlideCanvas(SlideShow slideShow, int i, int j) {
        this.slideShow = slideShow;
        // Records the canvas size in SlideShow, which paintSlide uses to clip and center the
        // slide.
        slideShow.width = getWidth();
        slideShow.height = getHeight();
    }

    public void paint(Graphics graphics) {
        slideShow.paintSlide(graphics);
    }

    protected void keyPressed(int keyCode) {
        slideShow.handleKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void hideNotify() {
        slideShow.paused = true;
    }

    protected void showNotify() {
        slideShow.paused = false;
    }
}
