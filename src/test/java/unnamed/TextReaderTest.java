/*
 * Reads one resource file with TextReader, checking that each read method takes the next item of
 * its own kind from a shared position and that reset rewinds that position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** TextReader over a small one-byte Cyrillic file. */
public class TextReaderTest {

    @Test
    public void readsTagsQuotedTextNumbersAndWordsInTurn() {
        TextReader reader = new TextReader();
        reader.loadText("/unnamed/reader.txt");
        assertEquals("<Fighter", reader.readTagName());
        assertEquals("Blood", reader.readQuoted());
        assertEquals(42, reader.readInt());
        assertEquals("next_7", reader.readWord());
        assertEquals("bytes 192..255 are the Cyrillic letters А..я", "\u0410\u042f\u0430\u044f", reader.readQuoted());
        // Empty quotes give an empty string, not null; null marks only the end of the text.
        assertEquals("", reader.readQuoted());
        assertEquals(12345, reader.readInt());
        assertNull(reader.readQuoted());
        assertNull(reader.readWord());
        assertNull(reader.readTagName());
        assertEquals("no digits left reads as 0", 0, reader.readInt());
        reader.reset();
        assertEquals("<Fighter", reader.readTagName());
    }

    @Test
    public void wordsAreLatinRunsWhereverTheyStandAndCyrillicIsNoWord() {
        TextReader reader = new TextReader();
        reader.loadText("/unnamed/reader.txt");
        // readWord skips the angle bracket and the quotes, so the same file yields the bare names,
        // and the Cyrillic quoted text yields no word.
        assertEquals("Fighter", reader.readWord());
        assertEquals("Blood", reader.readWord());
        assertEquals("next_7", reader.readWord());
        assertNull(reader.readWord());
    }
}
