package quavivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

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
    }

    @Test
    public void backReturnsToTheMainMenuFromEachFormAndClearsThem() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/theme.tar")) {
            Files.write(Phone.file("c:/theme.tar").toPath(), in.readAllBytes());
        }
        ExtractTest.open("theme.tar");
        Phone.command("Далее");
        Phone.awaitText((Form) Phone.screen("Консоль"), "Архив успешно распакован");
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
    public void minimiseKeepsTheMidletAndExitEndsIt() throws Exception {
        Phone.select("Свернуть");
        assertFalse(Phone.exited());
        MIDletBridge.getMIDletAccess().startApp(); // the user brings it back
        assertEquals(menu, Phone.screen("Главное меню"));
        Phone.command("Выход");
        Phone.await("exit", Phone::exited);
    }
}
