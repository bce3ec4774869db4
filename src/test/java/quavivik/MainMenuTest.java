package quavivik;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import phone.Phone;

public class MainMenuTest {

    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone.reset();
        Phone.start("quavivik.QuaviVik");
        List menu = (List) Phone.screen("Главное меню");
        assertEquals(3, menu.size());
        assertEquals("Распаковать", menu.getString(0));
        assertEquals("Запаковать", menu.getString(1));
        assertEquals("Свернуть", menu.getString(2));
        assertEquals(true, Phone.has(menu, "Выход"));
    }
}
