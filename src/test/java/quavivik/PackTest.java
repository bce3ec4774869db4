/*
 * Packs two generated text files from c:/src into c:/out through the QuaviVik pack form and checks
 * the result against the source files. packForm drives the form and browsers, and listAll ticks
 * every file. A tar is checked with Phone.tarEntries, while a .tar.gz is first unpacked with the
 * JDK's GZIPInputStream. One test first saves level 9 with static codes in ControlBoard, then
 * looks for both in the gzip header and the first deflate block.
 */
package quavivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import controlboard.ControlBoardTest;
import phone.Phone;
import unnamed.LogForm;

public class PackTest {
    /**
     * The archive must hold exactly these two entries, matching the source files byte for byte.
     */
    private static final String[] FILES = { "big.txt", "small.txt" };

    @Before
    public void filesInCSrc() throws Exception {
        Phone.reset();
        Phone.file("c:/src").mkdirs();
        Phone.file("c:/out").mkdirs();
        Files.write(Phone.file("c:/src/big.txt").toPath(), unnamed.GzipTest.text(70000));
        Files.write(Phone.file("c:/src/small.txt").toPath(), unnamed.GzipTest.text(300));
    }

    /** Запаковать, marks all files of the folder on c: (once the file is listed), saves to c:/out/ as name + type. */
    static Form packForm(String folder, String file, String type, String name) {
        return packForm(folder, file, "out/", type, name);
    }

    /** The same, saving into the folder dest on c:. */
    static Form packForm(String folder, String file, String dest, String type, String name) {
        Phone.select("Запаковать");
        Phone.screen("Запаковать архив");
        Phone.command("Выбрать");
        Phone.browse("c:/", Phone.FIRE);
        Phone.browse(folder, Phone.FIRE);
        // Waits for the listing so that the soft keys act on a loaded folder.
        Phone.listed(file);
        Phone.key(Phone.LEFT_SOFT, Phone.RIGHT_SOFT); // mark all, finish
        Phone.screen("Запаковать архив");
        Phone.command("Сохр. в");
        Phone.browse("c:/", Phone.FIRE);
        Phone.browse(dest, Phone.RIGHT_SOFT);
        Form form = (Form) Phone.screen("Запаковать архив");
        Phone.item(form, "Имя архива:", TextField.class).setString(name);
        Phone.item(form, "Пользователь (модель телефона):", TextField.class).setString("K750i");
        Phone.choose(form, "Расширение архива:", type);
        return form;
    }

    /** Начать!, then ticks every file in the list to pack (.txt files start unticked). */
    static List listAll() {
        Phone.command("Начать!");
        List list = (List) Phone.screen("Выбор файлов");
        Phone.command("Выб. все");
        return list;
    }

    private static void assertHoldsTheFiles(byte[] tar) throws Exception {
        Map<String, byte[]> entries = Phone.tarEntries(tar);
        assertEquals(FILES.length, entries.size());
        for (String name : FILES)
            assertArrayEquals(name, Files.readAllBytes(Phone.file("c:/src/" + name).toPath()), entries.get(name));
    }

    @Test
    public void packsATarGzWithTheLevelAndCodesControlBoardSaved() throws Exception {
        Phone.start("controlboard.ControlBoard");
        ControlBoardTest.saveLevel9Static((Form) Phone.screen("Приборная панель"));

        Phone.start("quavivik.QuaviVik");
        Phone.screen("Главное меню");
        packForm("src/", "small.txt", ".tar.gz", "arch");
        listAll();
        Phone.command("Далее");
        Phone.screen("Консоль");
        Phone.command("Назад"); // waits for the run to end
        LogForm console = ExtractTest.done();
        // The temporary tar made before compression is reported deleted.
        assertTrue(Phone.text(console).contains("Временный архив удален"));
        Gauge progress = Phone.item(console, "Сжатие", Gauge.class);
        // A full gauge shows that compression reached its end.
        assertEquals(progress.getMaxValue(), progress.getValue());
        byte[] gz = Files.readAllBytes(Phone.file("c:/out/arch.tar.gz").toPath());
        // Byte 8 of a gzip header is XFL, where 2 marks maximum compression, as level 9 gives.
        assertEquals("XFL of level 9", 2, gz[8]);
        // The fixed gzip header is 10 bytes, and here a zero-terminated file name and comment
        // follow it. The loop passes both terminating zeros, leaving data on the first byte of the
        // deflate stream.
        int data = 10;
        for (int names = 0; names < 2; data++) // after the file name and the comment
            if (gz[data] == 0)
                names++;
        // Bits 1 and 2 of a deflate block's first byte are BTYPE, and 1 means fixed Huffman codes.
        assertEquals("static Huffman codes", 1, gz[data] >> 1 & 3);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            assertHoldsTheFiles(in.readAllBytes());
        }
        // The temporary tar beside the archive has been removed.
        assertFalse(Phone.file("c:/out/arch.tar").exists());
    }

    @Test
    public void packsAPlainTar() throws Exception {
        Phone.start("quavivik.QuaviVik");
        Phone.screen("Главное меню");
        packForm("src/", "small.txt", ".tar", "arch");
        listAll();
        Phone.command("Далее");
        // A plain tar has no compression step, and the log reports the archive created.
        assertTrue(Phone.text(ExtractTest.done()).contains("Архив успешно создан"));
        assertHoldsTheFiles(Files.readAllBytes(Phone.file("c:/out/arch.tar").toPath()));
    }
}
