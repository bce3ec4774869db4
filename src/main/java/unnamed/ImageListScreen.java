/*
 * Shows the image file names under one base directory as a list and, when a row is opened, loads
 * that file and makes an ImageCanvas for it the current screen. The constructor adds names in the
 * order of the given vector, and all commands, including back and selection, go to the supplied
 * listener, so openSelected runs only when that listener calls it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import quavivik.QuaviVik;

public final class ImageListScreen extends List {
    public Command backCommand = new Command("Назад", Command.BACK, 2);
    
    private ImageCanvas imageCanvas;
    
    private String basePath;

    public ImageListScreen(String basePath, Vector fileNames, CommandListener listener) {
        super("Просмотр изображений", List.IMPLICIT);
        
        this.basePath = basePath;
        
        for (Enumeration images = fileNames.elements(); images.hasMoreElements(); ) {
            String fileName  = (String) images.nextElement();
            
            append(fileName, null);
        }
        
        addCommand(backCommand);
        
        this.setCommandListener(listener);
    }
    
    /**
     * Open selected image in canvas and show it
     * 
     */
    public final void openSelected() {
        FileConnection openFc = null;
        InputStream fis = null;
        // Cleared first so that a failed load leaves no earlier canvas here; on IOException the
        // current screen stays as it was.
        this.imageCanvas = null;
        try {
            // получаем поток, соединенный с файлом
            openFc = (FileConnection) Connector.open("file://" + basePath + getString(getSelectedIndex()));
            fis = openFc.openInputStream();
            
            Image image = Image.createImage(fis);
            this.imageCanvas = new ImageCanvas(image, this);
            
            QuaviVik.display.setCurrent(imageCanvas);
        } catch (IOException ex) {
            ex.printStackTrace();
        } // автоматически закрываем
        finally {
            // The stream is closed before its connection, and only after createImage has read it,
            // so the image and canvas stay usable.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (openFc != null) {
                    openFc.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
