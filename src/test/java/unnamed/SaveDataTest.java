/*
 * Tests SaveData against the emulator's record stores, which Phone.start must set up first. Each
 * test opens a store under a name of its own, so no test sees another's records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveData on the emulator's record stores, each test with a store of its own. */
public class SaveDataTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static byte[] read(SaveData save, int id) {
        byte[] data = new byte[128];
        save.readRecord(id, data);
        return data;
    }

    @Test
    public void aNewStoreHasClearFlagsAndTheDefaultScoreTable() {
        SaveData save = new SaveData("NewStore");
        assertFalse(save.isFlagSet());
        assertEquals(0, read(save, 1)[1]);
        save.beginRead(3);
        StringBuilder table = new StringBuilder();
        // Record 3 holds 60 chars: five rows of 12, each a name padded to 8 followed by a 4-digit
        // score.
        for (int i = 0; i < 60; i++) {
            table.append(save.readChar());
        }
        save.endRead();
        assertEquals("БОЦМАН  5000ШТУРМАН 4000МАТРОС  3000ЮНГА    2000КОК     1000", table.toString());
        byte[] flags = read(save, 1);
        flags[1] = 5;
        save.writeRecord(1, flags);
        // A second SaveData on the same name still reads the 5 written to byte 1. Opening a store
        // does not reset it.
        assertEquals("opening an existing store keeps its records", 5, read(new SaveData("NewStore"), 1)[1]);
    }

    @Test
    public void writingRecord2SetsTheFlagAndSetFlag0ClearsBytes0And2Only() {
        SaveData save = new SaveData("Flags");
        byte[] flags = new byte[128];
        flags[1] = 1;
        flags[2] = 3;
        save.writeRecord(1, flags);
        assertFalse("record 1 itself sets no flag", save.isFlagSet());
        // Writing record 2 sets the flag, whatever bytes it holds.
        save.writeRecord(2, new byte[128]);
        assertTrue(save.isFlagSet());
        save.setFlag(1);
        assertTrue("only 0 changes anything", save.isFlagSet());
        // setFlag(0) clears the flag and turns byte 2 from 3 to 0, while byte 1 keeps its 1.
        save.setFlag(0);
        assertFalse(save.isFlagSet());
        assertEquals(1, read(save, 1)[1]);
        assertEquals(0, read(save, 1)[2]);
    }

    @Test
    public void valuesComeBackInTheOrderTheyWereWrittenThenZeros() {
        SaveData save = new SaveData("RoundTrip");
        save.beginWrite();
        save.writeByte((byte) -5);
        save.writeShort((short) 1234);
        save.writeInt(-70000);
        save.writeChar('Я');
        save.commitWrite(2);
        save.endWrite();
        save.beginRead(2);
        assertEquals(-5, save.readByte());
        assertEquals(1234, save.readShort());
        assertEquals(-70000, save.readInt());
        assertEquals('Я', save.readChar());
        // Reading past the written values returns zeros.
        assertEquals(0, save.readInt());
        save.endRead();
    }
}
