/*
 * Exercises the file browser that the extract form's Выбрать command opens, starting each test
 * inside c:/other/ with a file old.txt and a folder dir/ holding a nested file. Tests read the
 * browser's private names, cursor, scrollOffset, pageSize and labels through Phone.field. Folders
 * are made with the left soft key and entries deleted with the C key, each going through a
 * confirming screen before the browser shows again.
 */
package quavivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import phone.Phone;
import unnamed.FileBrowser;
import unnamed.NewFolderBox;

public class BrowserTest {
    /**
     * The browser reached during setup; tests check that dialogs come back to this same instance.
     */
    private FileBrowser browser;

    /** The archive browser, opened from Распаковать → Выбрать, inside c:/other/. */
    @Before
    public void browseCOther() throws Exception {
        Phone.reset();
        Files.write(Phone.file("c:/other/old.txt").toPath(), new byte[] { 1 });
        Phone.file("c:/other/dir/inner").mkdirs();
        Files.write(Phone.file("c:/other/dir/inner/x.txt").toPath(), new byte[] { 2 });
        Phone.start("quavivik.QuaviVik");
        Phone.screen("Главное меню");
        Phone.select("Распаковать");
        Phone.command("Выбрать");
        Phone.browse("c:/", Phone.FIRE);
        browser = Phone.screen(FileBrowser.class);
        Phone.key(Phone.LEFT_SOFT); // no new folder at drive level
        assertSame(browser, Phone.current());
        Phone.browse("other/", Phone.FIRE);
        // The listing loads apart from the key press, so waiting for old.txt makes sure names
        // holds the folder before any test begins.
        Phone.await("c:/other/ listed", () -> names().contains("old.txt"));
    }

    private Vector<?> names() {
        return Phone.field(browser, "names", Vector.class);
    }

    private void newFolder(String name) {
        Phone.key(Phone.LEFT_SOFT);
        // Sets the name straight on the box instead of typing it with keys, then confirms with OK.
        Phone.screen(NewFolderBox.class).setString(name);
        Phone.command("OK");
    }

    @Test
    public void newFolderIsMadeAndANameWithASlashIsCleanedWithAnAlert() {
        newFolder("new");
        Phone.await("new/ listed", () -> names().contains("new/"));
        assertTrue(Phone.file("c:/other/new").isDirectory());

        // Slashes are not allowed in a name: an alert appears and the name is cleaned, so "a/b/"
        // yields a folder named a-b.
        newFolder("a/b/");
        assertEquals("The name contains symbols that are not allowed in the name. They will be replaced", Phone.alertText());
        Phone.await("a-b/ listed", () -> names().contains("a-b/"));
        assertTrue(Phone.file("c:/other/a-b").isDirectory());
    }

    @Test
    public void cThenYesDeletesAFileAndAFolderWithItsContentsAndNoKeepsThem() {
        Phone.browse("old.txt", Phone.C);
        assertEquals("Are sure you wish to delete file \"old.txt\"?", Phone.text((Form) Phone.screen("Delete file")));
        Phone.command("No");
        assertSame(browser, Phone.screen(FileBrowser.class));
        assertTrue(Phone.file("c:/other/old.txt").exists());

        Phone.browse("old.txt", Phone.C);
        Phone.screen("Delete file");
        Phone.command("Yes");
        Phone.await("old.txt gone", () -> !names().contains("old.txt"));
        assertTrue(!Phone.file("c:/other/old.txt").exists());

        Phone.browse("dir/", Phone.C);
        // The question names a folder without its trailing slash, and Yes removes it together with
        // its nested inner/x.txt.
        assertEquals("Are sure you wish to delete folder \"dir\"?", Phone.text((Form) Phone.screen("Delete file")));
        Phone.command("Yes");
        Phone.await("dir/ gone", () -> !names().contains("dir/"));
        assertTrue(!Phone.file("c:/other/dir").exists());
    }

    @Test
    public void upAndDownWrapAndScrollALongListing() throws Exception {
        // Thirty empty files plus "..", old.txt and dir/ make the 33 entries awaited below.
        for (int i = 0; i < 30; i++)
            Files.write(Phone.file("c:/other/f" + (char) ('a' + i) + ".txt").toPath(), new byte[0]);
        // Leaving and re-entering the folder makes the browser list it again with the new files.
        Phone.browse("..", Phone.FIRE);
        Phone.browse("other/", Phone.FIRE);
        Phone.await("the long listing", () -> names().size() == 33);
        int pageSize = Phone.field(browser, "pageSize", Integer.class);
        assertTrue(pageSize < 33);

        // UP on the first entry wraps to the last, index 32, and scrolls so the last page shows:
        // offset 33 - pageSize.
        Phone.key(Phone.UP);
        assertEquals(32, (int) Phone.field(browser, "cursor", Integer.class));
        assertEquals(33 - pageSize, (int) Phone.field(browser, "scrollOffset", Integer.class));
        // DOWN on the last entry wraps to the first and scrolls back to the top.
        Phone.key(Phone.DOWN);
        assertEquals(0, (int) Phone.field(browser, "cursor", Integer.class));
        assertEquals(0, (int) Phone.field(browser, "scrollOffset", Integer.class));
        // Moving pageSize entries down takes the cursor past the first page, and the list scrolls
        // to offset 3.
        for (int i = 0; i < pageSize; i++)
            Phone.key(Phone.DOWN);
        assertEquals(3, (int) Phone.field(browser, "scrollOffset", Integer.class));
    }

    @Test
    public void aLongNameIsCutBeforeItsExtensionWhenTheCutFitsInIt() throws Exception {
        // A two-letter stem before a 60-character extension: the label keeps the stem and ends
        // with "..." in place of the extension.
        String name = "ab." + "x".repeat(60);
        Files.write(Phone.file("c:/other/" + name).toPath(), new byte[0]);
        Phone.browse("..", Phone.FIRE);
        Phone.browse("other/", Phone.FIRE);
        Phone.listed(name);
        // labels runs parallel to names, so the index found in names picks the label shown for
        // that entry.
        assertEquals("ab...", Phone.field(browser, "labels", Vector.class).get(names().indexOf(name)));
    }

    @Test
    public void backKeyLeavesForTheFormItCameFrom() {
        // BACK returns to the extract form, still empty because nothing was chosen.
        Phone.key(Phone.BACK);
        assertEquals(0, ((Form) Phone.screen("Распаковать архив")).size());
    }
}
