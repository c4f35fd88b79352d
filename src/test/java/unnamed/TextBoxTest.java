/*
 * Checks how TextBox lays text into a tile grid and scrolls it, by reading cells back from the
 * grid layer after each call. Each test builds its box through box(), which needs the game started
 * once by phone(). Cells are compared against the glyph tile constants, and row() reads a run of
 * cells so that the blanks after short text can be checked too.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextBox on a 19-column panel grid from the game's own loader; letters show as glyph tiles 33 up. */
public class TextBoxTest {
    /**
     * Tile numbers the tests expect: the four Cyrillic letters А, Б, В and Г as drawn, and the two
     * markers that show there are more lines above or below the visible rows.
     */
    private static final int A = 33, B = 34, V = 35, G = 36, UP_MARK = 17, DOWN_MARK = 18;

    /**
     * Runs once for the class, because box() reads Phone.game.loader and there is no game until
     * Phone.start() has run.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static TextBox box() throws Exception {
        TextBox box = new TextBox();
        box.grid = Phone.game.loader.createTileLayer(4);
        return box;
    }

    private static String repeat(char c, int times) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < times; i++) {
            text.append(c);
        }
        return text.toString();
    }

    private static int[] row(TextBox box, int y, int width) {
        int[] cells = new int[width];
        for (int x = 0; x < width; x++) {
            cells[x] = box.grid.layer.getCell(x, y);
        }
        return cells;
    }

    @Test
    public void textThatFitsIsLaidOutInLinesOf19AndKeepsAPartialLastLine() throws Exception {
        TextBox box = box();
        // 40 letters at 19 a line give 3 lines (19, 19 and 2); with 3 rows they all fit, so the
        // box pages instead of scrolling.
        box.showText(3, repeat('А', 19) + repeat('Б', 19) + "ВВ");
        assertEquals(3, box.lineCount);
        assertEquals(A, box.grid.layer.getCell(18, 0));
        assertEquals(B, box.grid.layer.getCell(0, 1));
        assertArrayEquals(new int[] {V, V, 0}, row(box, 2, 3));
        assertFalse("paged text does not scroll", box.scrollDownByLine());
    }

    @Test
    public void longTextScrollsIn18ColumnLinesDownToAPartialLastLineWithMarkersAtEitherEnd() throws Exception {
        TextBox box = box();
        // 56 letters do not fit in 2 rows, so lines shrink to 18 columns: 18 + 18 + 18 + 2 gives 4
        // lines, and offset can reach 4 - 2 = 2.
        box.showText(2, repeat('А', 18) + repeat('Б', 18) + repeat('В', 18) + "ГГ");
        assertEquals(4, box.lineCount);
        assertEquals(A, box.grid.layer.getCell(17, 0));
        assertEquals(B, box.grid.layer.getCell(0, 1));
        assertEquals(DOWN_MARK, box.grid.layer.getCell(16, 1));
        box.scrollDown();
        assertEquals(1, box.offset);
        assertEquals(B, box.grid.layer.getCell(0, 0));
        assertEquals(V, box.grid.layer.getCell(15, 1));
        assertEquals(UP_MARK, box.grid.layer.getCell(16, 0));
        assertEquals(DOWN_MARK, box.grid.layer.getCell(16, 1));
        box.scrollDown();
        assertArrayEquals(new int[] {G, G, 0}, row(box, 1, 3));
        assertEquals("the last line clears the lower marker", 0, box.grid.layer.getCell(16, 1));
        // A third scroll at offset 2 leaves it there, since the last line already shows on the
        // bottom row.
        box.scrollDown();
        assertEquals(2, box.offset);
        box.scrollUp();
        box.scrollUp();
        assertEquals(0, box.offset);
        assertEquals(A, box.grid.layer.getCell(0, 0));
        assertEquals("the first line clears the upper marker", 0, box.grid.layer.getCell(16, 0));
        assertEquals(DOWN_MARK, box.grid.layer.getCell(16, 1));
    }

    @Test
    public void barredLinesKeepEmptyLinesScrollByLineAndPadShortLinesWithBlanks() throws Exception {
        TextBox box = box();
        // Each bar ends a line, so "А||ББ|" gives А, an empty line and ББ; the final bar starts no
        // fourth line.
        box.showLines(5, "А||ББ|");
        assertEquals(3, box.lineCount);
        assertArrayEquals(new int[] {A, 0, 0}, row(box, 0, 3));
        assertArrayEquals(new int[] {0, 0, 0}, row(box, 1, 3));
        assertArrayEquals(new int[] {B, B, 0}, row(box, 2, 3));

        box.showLines(2, "А||ВВВ|ГГГГ|");
        assertEquals(4, box.lineCount);
        assertArrayEquals(new int[] {A, 0, 0, 0}, row(box, 0, 4));
        assertArrayEquals(new int[] {0, 0, 0, 0}, row(box, 1, 4));
        assertEquals(DOWN_MARK, box.grid.layer.getCell(16, 1));
        assertFalse(box.scrollUpByLine());
        // With 4 lines and 2 rows the box scrolls one line per step: scrollUpByLine is false at
        // the top, and scrollDownByLine is false once ГГГГ is on the bottom row.
        assertTrue(box.scrollDownByLine());
        assertArrayEquals(new int[] {0, 0, 0, 0}, row(box, 0, 4));
        assertArrayEquals(new int[] {V, V, V, 0}, row(box, 1, 4));
        assertEquals(UP_MARK, box.grid.layer.getCell(16, 0));
        assertTrue(box.scrollDownByLine());
        assertArrayEquals(new int[] {G, G, G, G}, row(box, 1, 4));
        assertEquals(0, box.grid.layer.getCell(16, 1));
        assertFalse(box.scrollDownByLine());
        assertTrue(box.scrollUpByLine());
        assertArrayEquals("a shorter line clears what the longer one left", new int[] {0, 0, 0, 0}, row(box, 0, 4));
        assertTrue(box.scrollUpByLine());
        assertEquals(0, box.grid.layer.getCell(16, 0));
    }

    @Test
    public void updateTextRedrawsRowZeroWithTheGlyphsItKnows() throws Exception {
        TextBox box = box();
        box.showText(1, repeat('Б', 19));
        box.updateText("Аа09 .?eZЁЊ" + repeat(' ', 8));
        // Twelve cells cover the eleven characters plus the first padding space; a character with
        // no glyph, such as Z, comes out as 0, the same as the space.
        assertArrayEquals(new int[] {A, 65, 1, 10, 0, 16, 31, 70, 0, 17, 26, 0}, row(box, 0, 12));
        assertEquals("the laid-out text stays", repeat('Б', 19), box.text);
    }
}
