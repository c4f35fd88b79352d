/*
 * Checks GameDataLoader against the resource lists after Phone.start. One loader, filled once by
 * loadAll, is shared by the count, strip, tile layer and fighter tests. The last test builds its
 * own loader and reaches the private reader, countFighters and loadFighters through reflection. It
 * puts a non-fighter object at the front of the text and runs the fighter passes again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameDataLoader over the shipped resource lists. */
public class GameDataLoaderTest {
    private static GameDataLoader loader;

    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
        loader = new GameDataLoader();
        loader.loadAll();
    }

    @Test
    public void loadAllCountsEveryEntryOfTheThreeLists() {
        assertEquals(22, loader.animCount);
        assertEquals(5, loader.tilesetCount);
        assertEquals(6, loader.fighterCount);
        // The move and behaviour arrays have seven slots; with six fighters the seventh stays 0.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 0}, loader.moveCounts);
        assertArrayEquals(new int[] {3, 3, 8, 6, 10, 9, 0}, loader.behaviourCounts);
    }

    @Test
    public void stripsAreCutByTheirFrameCountAcrossOrDown() throws Exception {
        // faces is cut into 14 frames. phrases is cut into 5 frames down a vertical strip, so each
        // frame keeps the full 128 width. An unknown name gives null.
        AnimatedSprite faces = loader.loadAnimImage("faces");
        assertEquals(14, faces.frameCount);
        assertEquals(14, faces.sprite.getRawFrameCount());
        AnimatedSprite phrases = loader.loadAnimImage("phrases");
        assertEquals(5, phrases.sprite.getRawFrameCount());
        assertEquals("a vertical strip keeps its width", 128, phrases.sprite.getWidth());
        assertNull(loader.loadAnimImage("no_such_picture"));
    }

    @Test
    public void tileLayersTakeTheirSizeAndTilesetByKind() throws Exception {
        // Kind 4 builds a 19 by 40 layer of 13-pixel cells that starts empty, and kind 6 has 17
        // rows. Kind 1 is a 128-column line ending in tile 2, kind 3 has tile 1 at column 39, and
        // kind 7 gives null.
        TileMapLayer panel = loader.createTileLayer(4);
        assertEquals(19, panel.cols);
        assertEquals(40, panel.rows);
        assertEquals(13, panel.layer.getCellHeight());
        assertEquals(0, panel.layer.getCell(0, 0));
        assertEquals(17, loader.createTileLayer(6).rows);
        TileMapLayer line = loader.createTileLayer(1);
        assertEquals(128, line.cols);
        assertEquals(2, line.layer.getCell(127, 0));
        assertEquals(1, loader.createTileLayer(3).layer.getCell(39, 0));
        assertNull(loader.createTileLayer(7));
    }

    @Test
    public void fightersComeByNameAndLevelWithTheirComboDigits() throws Exception {
        // Level 3 of FrenchGeneral has health 60, and skill is copied from its timings. The plan
        // lengths and the first plan come from the combo digits, and the sprite has 18 frames, 70
        // pixels wide.
        Fighter general = loader.createFighter("FrenchGeneral", false, Phone.game, 3);
        assertEquals(3, general.timings.level);
        assertEquals(60, general.timings.health);
        assertEquals(general.timings.skill, general.skill);
        assertArrayEquals(new int[] {3, 3}, general.planLengths);
        assertArrayEquals(new int[] {0, 2, 2, 1, 0, 0, 0, 0}, general.attackPlans[0]);
        assertEquals(18, general.sprite.getRawFrameCount());
        assertEquals(70, general.sprite.getWidth());

        // An unknown name takes the Governor's plan, and the level passed in still sets the
        // timings.
        Fighter stranger = loader.createFighter("Nobody", false, Phone.game, 4);
        assertArrayEquals("an unknown name is the Governor", new int[] {0, 2, 2, 1, 3, 0, 0, 0},
                stranger.attackPlans[0]);
        assertEquals(4, stranger.timings.level);

        // With no Behaviour for level 99 the timings stay null. A player fighter gets no timings,
        // skill 100 and a current animation.
        assertNull("no Behaviour for the level", loader.createFighter("EnglishOfficer", false, Phone.game, 99).timings);
        Fighter player = loader.createFighter("Velina", true, Phone.game, 8);
        assertNull("the player has no timings", player.timings);
        assertNotNull(player.currentAnimation);
        assertEquals(100, player.skill);
    }

    @Test
    public void anObjectOfAnotherKindBeforeTheFightersTakesNoFighterSlot() throws Exception {
        // A separate loader keeps the changed text away from the shared one.
        GameDataLoader objects = new GameDataLoader();
        objects.loadAll();
        Field field = GameDataLoader.class.getDeclaredField("reader");
        field.setAccessible(true);
        TextReader reader = (TextReader) field.get(objects);
        // The scenery object goes before the fighter entries and the reader is rewound to 0.
        // fighterCount is cleared so that countFighters counts from scratch.
        reader.parsedText = "<GameObject \"scenery\" \"Barrel\" \"Barrel.ihx\">\n" + reader.parsedText;
        reader.lengthOfText = reader.parsedText.length();
        reader.textPos = 0;
        objects.fighterCount = 0;
        // The count pass has to run before the load pass. The scenery entry takes no slot, so the
        // count stays 6 and Blood and Governor still load with their own data.
        for (String pass : new String[] {"countFighters", "loadFighters"}) {
            Method method = GameDataLoader.class.getDeclaredMethod(pass);
            method.setAccessible(true);
            method.invoke(objects);
        }
        assertEquals(6, objects.fighterCount);
        assertNotNull(objects.createFighter("Blood", true, Phone.game, 0));
        assertEquals(4, objects.createFighter("Governor", false, Phone.game, 4).timings.level);
    }
}
