/*
 * Full-screen canvas that draws one image at the top-left over black; the key with code -11
 * switches the display back to the screen passed in.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quavivik.QuaviVik;

public final class ImageCanvas extends Canvas {
    public Image image;
    private Displayable previous;

    public ImageCanvas(Image image, Displayable previous) {
        super();
        setFullScreenMode(true);
        this.image = image;
        this.previous = previous;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Other key codes are ignored.
     */
    public final void keyPressed(int m) {
        switch(m) {
        case -11:
            QuaviVik.display.setCurrent(previous);
            break;
        }
    }
}
