/*
 * Checks the main menu of the QuaviVik MIDlet on a freshly reset phone. It covers the three
 * entries and two commands, Назад from each screen back to the menu, the about form and its link,
 * and minimising without exiting. Each test starts with the menu showing, kept in menu to compare
 * the object shown later.
 */
package quavivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import phone.Phone;

public class MainMenuTest {
    private List menu;

    @Before
    public void start() throws Exception {
        Phone.reset();
        Phone.start("quavivik.QuaviVik");
        menu = (List) Phone.screen("Главное меню");
    }

    @Test
    public void startShowsTheMainMenu() {
        assertEquals(3, menu.size());
        assertEquals("Распаковать", menu.getString(0));
        assertEquals("Запаковать", menu.getString(1));
        assertEquals("Свернуть", menu.getString(2));
        assertTrue(Phone.has(menu, "Выход"));
        assertTrue(Phone.has(menu, "О программе"));
    }

    @Test
    public void backReturnsToTheMainMenuFromEachFormAndClearsThem() throws Exception {
        // A full extraction runs first, so the later check shows that Назад from the console and
        // the menu clears the extract form it had filled.
        Phone.put("theme.tar", "c:/theme.tar");
        ExtractTest.open("theme.tar");
        Phone.command("Далее");
        ExtractTest.done();
        Phone.command("Назад");
        Phone.screen("Главное меню");
        Phone.select("Распаковать");
        assertEquals(0, ((Form) Phone.screen("Распаковать архив")).size());
        Phone.command("Назад");
        Phone.screen("Главное меню");
        Phone.select("Запаковать");
        Phone.screen("Запаковать архив");
        Phone.command("Назад");
        Phone.screen("Главное меню");
    }

    @Test
    public void aboutShowsTheVersionAndItsLinkAsksThePlatformToOpenTheSite() throws Exception {
        java.util.List<String> messages = new CopyOnWriteArrayList<>();
        // Collects the text of each message the emulator reports; the platform request for the
        // link appears as one of them.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        String version;
        // The expected version comes from the same manifest that Phone.start passes to the
        // emulator as its JAD properties.
        try (InputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
            version = new Manifest(in).getMainAttributes().getValue("MIDlet-Version");
        }
        Phone.command("О программе");
        Form about = (Form) Phone.screen("О программе");
        // The string items begin with the product name and version on a line of its own.
        assertTrue(Phone.text(about).startsWith("MobileTar " + version + "\n"));
        assertEquals("Сайт программы", ((StringItem) about.get(1)).getText());
        // Clicking the second item makes the platform request, seen only as a message ending with
        // the site's address.
        Phone.click(about.get(1));
        Phone.await("the platform request", () -> messages.stream().anyMatch(m -> m.endsWith(" http://www.quavivik-soft.example/ru/mobiletar")));
        Phone.command("Назад");
        Phone.screen("Главное меню");
    }

    @Test
    public void minimiseKeepsTheMidletAndExitEndsIt() throws Exception {
        // Свернуть hides the MIDlet without ending it, so the launcher does not come back.
        Phone.select("Свернуть");
        assertFalse(Phone.exited());
        MIDletBridge.getMIDletAccess().startApp(); // the user brings it back
        // The same menu object shows again, not a rebuilt one.
        assertEquals(menu, Phone.screen("Главное меню"));
        Phone.command("Выход");
        Phone.await("exit", Phone::exited);
    }
}
