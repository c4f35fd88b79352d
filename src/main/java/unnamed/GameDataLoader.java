/*
 * Reads three text resource files through loadAll, keeps their entries in memory, then builds game
 * objects from them on request. For each file a count pass scans every tag to size an array, and a
 * load pass resets the reader and fills that array in file order. Backgrounds are then found by
 * name in loadAnimImage, tiled layers are built by kind in createTileLayer, and fighters are
 * assembled in createFighter from stored attributes, move strips and behaviour rows. loadAll must
 * run before any of those methods, since they index the arrays it fills.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameDataLoader {

  /* backgrounds resources reader */

  private TextReader reader, tempReader;

  /* backgrounds data */

  public int animCount;

  /**
   * One entry per Anim tag in the backgrounds file, in file order, sized by countAnims.
   */
  private Dialogue[] anims;

  /* tile map layers data */

  public int tilesetCount;

  /**
   * One entry per Tileset tag in the tiled backgrounds file, in file order, sized by
   * countTilesets.
   */
  private Label[] tilesets;

  /**
   * Columns and rows per tile layer kind, indexed by the kind passed to createTileLayer; kinds 0
   * to 3 are one row high.
   */
  private final int[][] frameSizes = { {128, 1}, {128, 1}, {120, 1}, {40, 1}, {19, 40}, {19, 17}, {19, 17} };

  /**
   * Maps a layer kind to the tileset it draws from: kinds 0 and 1 share tileset 0, kinds 2 and 3
   * share tileset 1, so kind 6 needs at least five tilesets loaded.
   */
  private final int[] tilesetIndex = { 0, 0, 1, 1, 2, 3, 4 };

  /* fighters data */

  public int fighterCount;

  /**
   * Per-fighter counts of move strips and behaviour rows, indexed like fighters, with seven slots.
   */
  public int[] moveCounts, behaviourCounts;

  private FighterDef[] fighters;

  /**
   * Move strips per fighter in file order, with room for two per fighter.
   */
  private Tag[][] fighterMoves;

  /**
   * Behaviour rows per fighter, up to twelve, searched by level in createFighter.
   */
  private AttackTimings[][] fighterBehaviours;

  /* initialization */

  public GameDataLoader() {
    // reader walks the three main files in turn, while tempReader reads one fighter's own file so
    // that reader keeps its place in the objects file.
    reader = new TextReader();
    tempReader = new TextReader();
    // Counts start at zero here; the count passes add to them without resetting.
    animCount = tilesetCount = fighterCount = 0;
    moveCounts = new int[7];
    behaviourCounts = new int[7];
  }

  /* backgrounds data loading */

  private void countAnims() {
    String tag;
    // Reads tags to the end of the file, leaving the reader exhausted; loadAnims resets it before
    // its own pass.
    while((tag = reader.readTagName()) != null) {
      if(tag.equals("<Anim")) animCount++;
    }
  }

  private void loadAnims() {
    reader.reset();
    anims = new Dialogue[animCount];
    for(int i = 0; i < animCount; i++) {
      String tag;
      // Skips to the next Anim tag; the count pass over the same text ensures one exists for each
      // of the animCount turns.
      while(!(tag = reader.readTagName()).equals("<Anim")) {}
      // Each Anim tag carries a quoted name, a quoted resource file and a frame count, read in
      // that order.
      String spr = reader.readQuoted();
      String src = reader.readQuoted();
      int frames = reader.readInt();
      anims[i] = new Dialogue(spr, "/ru/QuabeTix/Fighting/res/" + src, frames);
    }
  }

  /* one background loading */

  public final AnimatedSprite loadAnimImage(final String name) throws IOException {
    AnimatedSprite spr = null;
    int n;
    // Linear search on each entry's speaker; when nothing matches the method returns null and the
    // caller must handle it.
    for(n = 0; n < animCount && !anims[n].speaker.equals(name); n++) {}
    if(n == animCount) return null;
    // The two phrase sheets get false as the last constructor flag and every other background gets
    // true.
    if(name.equals("win_lose_phrase") || name.equals("phrases"))
      spr = new AnimatedSprite(Image.createImage(anims[n].line), 1, 0, anims[n].mood, false);
    else spr = new AnimatedSprite(Image.createImage(anims[n].line), 1, 0, anims[n].mood, true);
    return spr;
  }

  /* tile map layers data loading */

  private void countTilesets() {
    String tag;
    while((tag = reader.readTagName()) != null) {
      if(tag.equals("<Tileset")) tilesetCount++;
    }
  }

  private void loadTilesets() {
    reader.reset();
    tilesets = new Label[tilesetCount];
    for(int i = 0; i < tilesetCount; i++) {
      String tag;
      while(!(tag = reader.readTagName()).equals("<Tileset")) {}
      String tileset = reader.readQuoted();
      String src = reader.readQuoted();
      int tileWidth = reader.readInt();
      int tileHeight = reader.readInt();
      tilesets[i] = new Label(
        "/ru/QuabeTix/Fighting/res/" + src, tileWidth, tileHeight);
    }
  }

  /* one tile map layer loading */

  public final TileMapLayer createTileLayer(final int kind) throws IOException {
    TileMapLayer layer = null;
    // Kinds 7 and above yield null; a negative kind fails at the array index.
    if(kind < 7) {
      // Example: kind 4 makes a 19 by 40 grid over tilesets[2], with tile width and height taken
      // from that entry's x and y.
      layer = new TileMapLayer(frameSizes[kind][0], frameSizes[kind][1], Image.createImage(tilesets[tilesetIndex[kind]].text),
        tilesets[tilesetIndex[kind]].x, tilesets[tilesetIndex[kind]].y);
      // Kinds 0 to 3 fill their single row, kind 1 with tile 2 and the others with tile 1; kinds 4
      // to 6 keep every cell at 0, which TiledLayer draws as empty.
      if(kind == 0) { for(int i = 0; i < layer.cols; i++) layer.layer.setCell(i, 0, 1); }
      else if(kind == 1) { for(int i = 0; i < layer.cols; i++) layer.layer.setCell(i, 0, 2); }
      else if(kind == 2 || kind == 3) { for(int i = 0; i < layer.cols; i++) layer.layer.setCell(i, 0, 1); }
    }
    return layer;
  }

  /* fighters data loading */

  private void countFighters() {
    String tag;
    while((tag = reader.readTagName()) != null) {
      if(tag.equals("<GameObject")) {
        // The quoted type right after each GameObject tag decides whether it counts, so only
        // fighter objects raise fighterCount.
        String type = reader.readQuoted();
        if(type.equals("fighter")) fighterCount++;
      }
    }
  }

  private void loadFighters() {
    reader.reset();
    // Seven fighter slots, matching the seven entries of moveCounts and behaviourCounts.
    fighters = new FighterDef[7];
    fighterMoves = new Tag[7][2];
    for(int i = 0; i < 7; i++) fighterMoves[i] = new Tag[2];
    fighterBehaviours = new AttackTimings[7][12];
    for(int i = 0; i < 7; i++) fighterBehaviours[i] = new AttackTimings[12];
    for(int i = 0; i < fighterCount; i++) {
      String tag;
      // Skips non-matching tags; only GameObject entries of type fighter fill a slot, and other
      // types give their loop turn back.
      while((tag = reader.readTagName()) != null && !tag.equals("<GameObject")) {}
      String type;
      if((type = reader.readQuoted()).equals("fighter")) {
        // The second quoted value is skipped; the third names the fighter's own resource file.
        reader.readQuoted();
        String src = reader.readQuoted();
        tempReader.loadText("/ru/QuabeTix/Fighting/res/" + src);
        String name = tempReader.readQuoted();
        String script = tempReader.readQuoted();
        // After the quoted name and script the fighter file holds four integers: x, y and the two
        // combo plans.
        int x = tempReader.readInt();
        int y = tempReader.readInt();
        int firstPlan = tempReader.readInt();
        int secondPlan = tempReader.readInt();
        // The two combo plans are stored as digit strings that createFighter parses one digit at a
        // time.
        fighters[i] = new FighterDef(name, script, Integer.toString(firstPlan), Integer.toString(secondPlan), x, y);
        // get moves
        tempReader.reset();
        moveCounts[i] = 0;
        // Counts every Anim tag in the fighter file first, then resets and reads them, the same
        // two-pass scheme the top-level loaders use.
        while((tag = tempReader.readTagName()) != null) {
          if(tag.equals("<Anim")) moveCounts[i]++;
        }
        tempReader.reset();
        for(int j = 0; j < moveCounts[i]; j++) {
          while((tag = tempReader.readTagName()) != null && !tag.equals("<Anim")) {}
          // If the file ends before a counted tag is found, the loop stops and the later move
          // slots stay null.
          if(tag == null) break;
          String move = tempReader.readQuoted();
          String moveSrc = tempReader.readQuoted();
          int count = tempReader.readInt();
          fighterMoves[i][j] = new Tag(move, "/ru/QuabeTix/Fighting/res/" + moveSrc, count);
        }
        // get behaviour
        behaviourCounts[i] = 0;
        // No reset comes before this scan, so only Behaviour tags after the last move read are
        // counted; they must follow the Anim tags in the file.
        while((tag = tempReader.readTagName()) != null) {
          if(tag.equals("<Behaviour")) behaviourCounts[i]++;
        }
        // Rewinds so the reading pass finds the same Behaviour tags the count pass saw.
        tempReader.reset();
        for(int k = 0; k < behaviourCounts[i]; k++) {
          while((tag = tempReader.readTagName()) != null && !tag.equals("<Behaviour")) {}
          if(tag == null) break;
          // Each Behaviour tag holds twelve integers in this fixed order, passed to AttackTimings
          // unchanged.
          int level = tempReader.readInt();
          int health = tempReader.readInt();
          int skill = tempReader.readInt();
          int attackBelow = tempReader.readInt();
          int blockBand = tempReader.readInt();
          int strike1Damage = tempReader.readInt();
          int strike2Damage = tempReader.readInt();
          int strike3Damage = tempReader.readInt();
          int strike1Below = tempReader.readInt();
          int strike2Band = tempReader.readInt();
          int strike3Band = tempReader.readInt();
          int block1Below = tempReader.readInt();
          fighterBehaviours[i][k] = new AttackTimings(level, health, skill, attackBelow, blockBand, strike1Damage, strike2Damage, strike3Damage, strike1Below, strike2Band, strike3Band, block1Below);
        }
      } else i--;
    }
  }

  /* one fighter loading */

  public final Fighter createFighter(final String whatFighter, final boolean playerControl, final Battlefield gameCanvas, final int level)
    throws IOException {
    Fighter f = null;
    String fighterName = null;
    // With debug on, each checkpoint prints the free heap bytes to trace memory use while the
    // fighter loads.
    if(gameCanvas.debug) {System.out.println("Checkpoint_in_createFighterByName 1"); System.out.println(Runtime.getRuntime().freeMemory()); }
    // Maps the requested fighter to a definition name: Blood and Velina keep their own, officer
    // and general of a nation share it, so SpanishGeneral uses Spanish, and any other name falls
    // back to Governor.
    if(whatFighter.equals("Blood") || whatFighter.equals("Velina"))
      fighterName = whatFighter;
    else if(whatFighter.equals("FrenchOfficer") || whatFighter.equals("FrenchGeneral"))
      fighterName = "French";
    else if(whatFighter.equals("SpanishOfficer") || whatFighter.equals("SpanishGeneral"))
      fighterName = "Spanish";
    else if(whatFighter.equals("EnglishOfficer") || whatFighter.equals("EnglishGeneral"))
      fighterName = "English";
    else fighterName = "Governor";
    int n;
    for(n = 0; n < fighterCount && !fighters[n].name.equals(fighterName); n++) {}
    // Returns null before any Fighter is made when no definition has that name.
    if(n == fighterCount) return null;
    f = new Fighter(playerControl, gameCanvas);
    if(gameCanvas.debug) {System.out.println("Checkpoint_in_createFighterByName 2"); System.out.println(Runtime.getRuntime().freeMemory()); }
    System.gc();
    if(gameCanvas.debug) {System.out.println("Checkpoint_in_createFighterByName 2"); System.out.println(Runtime.getRuntime().freeMemory()); }
    // get the first combo plan from the fighter's attributes
    f.planLengths[0] = Integer.parseInt(fighters[n].firstPlanDigits.substring(0, 1));
    // The leading digit is the plan length and the next digits fill attackPlans[0] from index 1,
    // so "3121" gives length 3 and steps 1, 2, 1; the string needs at least length plus one digits
    // or substring throws.
    for(int i = 1; i <= f.planLengths[0]; i++) f.attackPlans[0][i] = Integer.parseInt(fighters[n].firstPlanDigits.substring(i, i + 1));
    // get the second combo plan from the fighter's attributes
    f.planLengths[1] = Integer.parseInt(fighters[n].secondPlanDigits.substring(0, 1));
    for(int i = 1; i <= f.planLengths[1]; i++) f.attackPlans[1][i] = Integer.parseInt(fighters[n].secondPlanDigits.substring(i, i + 1));
    /*-----create animations-----*/
    for(int i = 0; i < moveCounts[n]; i++) {
      if(gameCanvas.debug) { System.out.println("Checkpoint_in_createFighterByName 2_1"); System.out.println(Runtime.getRuntime().freeMemory()); }
      // Each move strip becomes an AnimSprite stored in f.animations under the move's name.
      AnimSprite spr = new AnimSprite(fighterMoves[n][i]);
      if(gameCanvas.debug) { System.out.println("Checkpoint_in_createFighterByName 2_2"); System.out.println(Runtime.getRuntime().freeMemory()); }
      f.animations.put(fighterMoves[n][i].name, spr);
    }
    if(gameCanvas.debug) { System.out.println("Checkpoint_in_createFighterByName 3"); System.out.println(Runtime.getRuntime().freeMemory()); }
    /*-----create timing-----*/
    if(!playerControl) {
      int j;
      // Picks the first behaviour of the given level; with no match a computer fighter gets no
      // timings.
      for(j = 0; j < behaviourCounts[n] && fighterBehaviours[n][j].level != level; j++) {}
      if(j == behaviourCounts[n]) f.timings = null;
      else {
        // The stored row is assigned by reference, so every computer fighter built for this
        // definition and level shares one AttackTimings.
        f.timings = fighterBehaviours[n][j];
        f.skill = fighterBehaviours[n][j].skill;
      }
    }
    else f.timings = null;
    if(gameCanvas.debug) { System.out.println("Checkpoint_in_createFighterByName 4"); System.out.println(Runtime.getRuntime().freeMemory()); }
    // The first animation played is the one named by the definition's script, started only after
    // all move sprites are in place.
    f.playAnimation(fighters[n].script);
    return f;
  }

  /* load all data */

  public final void loadAll() {
    // Within each file the count pass must run before the load pass, which sizes its array from
    // the count and resets the reader.
    reader.loadText("/ru/QuabeTix/Fighting/res/Backgrounds.ihx");
    countAnims();
    loadAnims();
    System.gc();
    // Loading the next file replaces the reader's text; the gc calls between files free what the
    // previous pass left.
    reader.loadText("/ru/QuabeTix/Fighting/res/TiledBackgrounds.ihx");
    countTilesets();
    loadTilesets();
    System.gc();
    reader.loadText("/ru/QuabeTix/Fighting/res/GameObjects.ihx");
    countFighters();
    loadFighters();
    System.gc();
  }

} // class GameDataLoader
