/*
 * Lays text out on a tile grid held in grid, one tile per character, and scrolls it when it has
 * more lines than the box shows. showText wraps plain text at a fixed width, and showLines splits
 * it on '|'. Each picks a paged layout when all lines fit in rows and a scrolling one otherwise.
 * The scroll methods then shift grid rows and redraw only the newly exposed line: scrollUp and
 * scrollDown rebuild it at the fixed stride layoutScrolling uses, and the ByLine pair rebuild it
 * from separatorIndices, which only showLines fills. grid must be set before any call, and nothing
 * in this class assigns it.
 */
package unnamed;

public final class TextBox {
    /**
     * Rows used by the last show call; this can be fewer than grid.rows, which clearGrid still
     * clears in full.
     */
    public int rows;
    public String text = null;
    public int separatorCount = 0;
    /**
     * Slot 0 holds -1 and slot k holds the position of the k-th '|', so line k runs from
     * separatorIndices[k] + 1 up to separatorIndices[k + 1]. The array size limits showLines to 71
     * separators.
     */
    public int[] separatorIndices = new int[72];
    /**
     * Set by the last layout chosen; every scroll method does nothing while it is false.
     */
    private boolean scrolling = false;
    /**
     * Index of the text line shown in the top row.
     */
    public int offset;
    public int lineCount;
    public TileMapLayer grid;

    public final void updateText(String s) {
        // Redraws row 0 only, one char per column, so s must hold at least grid.cols characters.
        for (int i = 0; i < grid.cols; ++i) {
            grid.layer.setCell(i, 0, glyphCode(s.charAt(i)));
        }
    }

    public final void showText(int visibleRows, String s) {
        clearGrid();

        rows = visibleRows;
        text = s;

        offset = 0;
        // Ceiling division gives the line count at full width. With 17 columns and 3 rows, 40
        // chars give (40 + 16) / 17 = 3 lines, so the text is paged. 60 chars give 4 lines, so it
        // scrolls with (60 + 15) / 16 = 4 lines of 16.
        if ((text.length() + grid.cols - 1) / grid.cols <= rows) {
            layoutPaged();
        } else {
            layoutScrolling();
        }
    }

    private void layoutScrolling() {
        scrolling = true;
        // Scrolling text uses cols - 1 columns per line, leaving column 16 free for the marker
        // tiles. Ceiling division counts a final partial line too.
        lineCount = (text.length() + grid.cols - 2) / (grid.cols - 1);
        // Only the first rows lines are drawn here; the others come in through scrollDown.
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < (grid.cols - 1); ++x) {
                grid.layer.setCell(x, y, glyphCode(text.charAt(y * (grid.cols - 1) + x)));
            }
        }

        // Tile 18 at the bottom of column 16 stays while lines lie below the box; scrollDown
        // clears it at the last line and scrollUp sets it again.
        if (rows < lineCount) {
            grid.layer.setCell(16, rows - 1, 18);
        }
    }

    private void layoutPaged() {
        scrolling = false;
        // Ceiling division, as in showText, so a final partial line is drawn too.
        lineCount = (text.length() + grid.cols - 1) / grid.cols;
        // With 17 columns and 20 chars, lineCount is 2 and row 1 gets 3 chars; the inner test
        // stops at the end of the text.
        for (int y = 0; y < lineCount; ++y) {
            for (int x = 0; x < grid.cols && y * grid.cols + x < text.length(); ++x) {
                grid.layer.setCell(x, y, glyphCode(text.charAt(y * grid.cols + x)));
            }
        }
    }

    public final void showLines(int visibleRows, String s) {
        rows = visibleRows;
        text = s;
        offset = 0;
        int length = text.length();

        clearGrid();
        // Resetting the count makes a new text overwrite the old indices from slot 1 on.
        separatorCount = 0;
        separatorIndices[0] = -1;

        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '|') {
                separatorCount++;
                separatorIndices[separatorCount] = i;
            }
        }

        // lineCount counts separators, so every line must end with '|' and text after the last one
        // is not shown; "ab|cd|" stores -1, 2, 5 and gives 2 lines.
        lineCount = separatorCount;
        if (lineCount <= rows) {
            layoutDelimitedPaged();
        } else {
            layoutDelimitedScrolling();
        }
    }

    private void layoutDelimitedScrolling() {
        scrolling = true;
        int i = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < grid.cols - 1; x++) {
                // A line longer than the width carries on into the next row.
                char c = text.charAt(i++);
                if (c == '|') break;
                grid.layer.setCell(x, y, glyphCode(c));
            }

            // Only a line that filled its width stops before its '|'; after a break, the '|' is
            // already read, and a '|' next is an empty line.
            if (text.charAt(i - 1) != '|' && text.charAt(i) == '|') {
                i++;
            }
        }

        // Set without a test, because this layout is only chosen when lineCount exceeds rows,
        // which leaves lines below the box.
        grid.layer.setCell(16, rows - 1, 18);
    }

    private void layoutDelimitedPaged() {
        scrolling = false;
        int i = 0;

        for (int y = 0; y < lineCount; y++) {
            for (int x = 0; x < grid.cols; x++) {
                char c = text.charAt(i++);
                if (c == '|') break;
                grid.layer.setCell(x, y, glyphCode(c));
            }

            // The first test stops the look-ahead at the last '|', so charAt(i) stays inside the
            // text.
            if (i < separatorIndices[lineCount] && text.charAt(i - 1) != '|' && text.charAt(i) == '|') {
                i++;
            }
        }
    }

    private void clearGrid() {
        for (int y = 0; y < grid.rows; ++y) {
            for (int x = 0; x < grid.cols; ++x) {
                grid.layer.setCell(x, y, 0);
            }
        }
    }

    /**
     * Maps a char to a tile index. 0 is the blank tile that clearGrid writes, and it is returned
     * for spaces and any unmapped char. Digits give 1 to 10, U+0401 to U+040A give 17 to 26,
     * U+0410 to U+042F give 33 to 64, and U+0430 to U+044F give 65 to 96. For example, U+0412
     * gives 2 + 33 = 35.
     */
    private static int glyphCode(char c) {
        if (c == ' ') {
            return 0;
        }

        if (c >= '\u0410' && c <= '\u042f') {
            return (c - '\u0410') + 33;
        }
        if (c >= '\u0430' && c <= '\u044f') {
            return (c - '\u0430') + 65;
        }
        if (c >= '0' && c <= '9') {
            return (c - '0') + 1;
        }
        if (c >= '\u0401' && c <= '\u040a') {
            return (c - '\u0401') + 17;
        }

        // Some Latin letters reuse the tile of a Cyrillic letter: 'e' gives 70 like U+0435 (5 +
        // 65), and 'H' gives 46 like U+041D (13 + 33). Others take 97 to 104. A few symbols share
        // a tile; '>' and '$' both give 27.
        switch (c) {
            case '*':
                return 25;

            case '-':
                return 12;

            case '.':
                return 16;

            case '=':
                return 26;

            case ',':
                return 32;

            case '>':
                return 27;

            case '/':
                return 14;

            case ')':
                return 15;

            case '(':
                return 13;

            case ':':
                return 28;

            case '$':
                return 27;

            case '?':
                return 31;

            case '!':
                return 30;

            case '`':
                return 29;

            case '"':
                return 29;

            // english
            case 'e':
                return 70;

            case 'A':
                return 33;

            case 'H':
                return 46;

            case 'M':
                return 45;

            case 'L':
                return 102;

            case 'h':
                return 98;

            case 'i':
                return 99;

            case 'l':
                return 101;

            case 'w':
                return 100;

            case 'o':
                return 79;

            case 'c':
                return 82;

            case 'I':
                return 97;

            case 'm':
                return 103;

            case 'b':
                return 104;

            case '+':
                return 11;

            default:
                return 0;
        }
    }

    public final void scrollUp() {
        if (!scrolling) {
            return;
        }

        // Rows shift down starting from the bottom, so each row is copied before it is
        // overwritten. The top row is then redrawn from line offset, which starts at offset *
        // (cols - 1).
        if (offset > 0) {
            offset--;

            for (int y = rows - 1; y > 0; --y) {
                for (int x = 0; x < 16; ++x) {
                    grid.layer.setCell(x, y, grid.layer.getCell(x, (y - 1)));
                }
            }

            for (int x = 0; x < 16; ++x) {
                grid.layer.setCell(x, 0, glyphCode(text.charAt((offset * (grid.cols - 1)) + x)));
            }

            // Moving up always leaves a line below, so the bottom marker is set again; at offset 0
            // the top one is cleared.
            grid.layer.setCell(16, rows - 1, 18);

            if (offset == 0) {
                grid.layer.setCell(16, 0, 0);
            }
        }
    }

    public final void scrollDown() {
        if (!scrolling) {
            return;
        }

        // offset can go no further than lineCount - rows.
        if (offset + rows < lineCount) {
            offset++;

            // Rows shift up starting from the top, the reverse of scrollUp's order and for the
            // same reason.
            for (int y = 0; y < rows - 1; ++y) {
                for (int x = 0; x < 16; ++x) {
                    grid.layer.setCell(x, y, grid.layer.getCell(x, y + 1));
                }
            }

            // The new bottom row is line offset + rows - 1; with 17 columns, 4 rows and offset 2
            // it starts at 5 * 16 = 80.
            for (int x = 0; x < 16; ++x) {
                // Past the end of a partial last line the row is blanked.
                int i = ((offset + rows - 1) * (grid.cols - 1)) + x;
                grid.layer.setCell(x, rows - 1, i < text.length() ? glyphCode(text.charAt(i)) : 0);
            }

            // Moving down leaves a line above, so tile 17 goes at the top of column 16, and the
            // bottom marker is cleared once the last line shows.
            grid.layer.setCell(16, 0, 17);

            if (offset + rows >= lineCount) {
                grid.layer.setCell(16, rows - 1, 0);
            }
        }
    }

    public final boolean scrollUpByLine() {
        if (!scrolling) {
            return false;
        }

        if (offset > 0) {
            offset--;

            for (int y = rows - 1; y > 0; --y) {
                for (int x = 0; x < 16; ++x) {
                    grid.layer.setCell(x, y, grid.layer.getCell(x, y - 1));
                }
            }

            // Line offset starts just past the '|' before it. For "ab|cd|" and offset 1 that is 2
            // + 1 = 3, and the loop stops before index 5. At most 16 chars are drawn, and the rest
            // of the row is blanked so no tiles of the old line remain.
            int i = separatorIndices[offset] + 1;
            int x = 0;

            while (x < 16 && i < separatorIndices[offset + 1]) {
                grid.layer.setCell(x, 0, glyphCode(text.charAt(i)));
                x++;
                i++;
            }

            while (x < 16) {
                grid.layer.setCell(x, 0, 0);
                x++;
            }

            grid.layer.setCell(16, rows - 1, 18);

            if (offset == 0) {
                grid.layer.setCell(16, 0, 0);
            }

            // true means the box moved; false comes at the top or when the text fits without
            // scrolling.
            return true;
        }

        return false;
    }

    public final boolean scrollDownByLine() {
        if (!scrolling) {
            return false;
        }

        if (offset + rows < lineCount) {
            offset++;

            for (int y = 0; y < rows - 1; ++y) {
                for (int x = 0; x < 16; ++x) {
                    grid.layer.setCell(x, y, grid.layer.getCell(x, y + 1));
                }
            }

            int i = separatorIndices[offset + rows - 1] + 1;
            int x = 0;

            while (x < 16 && i < separatorIndices[offset + rows]) {
                grid.layer.setCell(x, rows - 1, glyphCode(text.charAt(i)));
                x++;
                i++;
            }

            while (x < 16) {
                grid.layer.setCell(x, rows - 1, 0);
                x++;
            }

            grid.layer.setCell(16, 0, 17);

            if (offset + rows >= lineCount) {
                grid.layer.setCell(16, rows - 1, 0);
            }

            return true;
        }

        return false;
    }
}
