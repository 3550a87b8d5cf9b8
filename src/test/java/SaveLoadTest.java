/*
 * Drives one running game by key presses and reflection to check that saving writes record 1 of
 * RecordStore "game" and that loading restores the map, squad, guards, buildings, items, options
 * and mission stage. toBattle and toMainMenu reuse whatever state an earlier test left, so the
 * name order only saves trips. Snapshots are taken as text by all over the field lists below and
 * compared after a load; fill stamps a distinct value into each field, so a field read back into
 * the wrong place shows as a mismatch. Two tests put back the record or fields they change in
 * finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game menu (* in battle), SAVE GAME into RecordStore "game" and LOAD GAME from the main menu. Each test
 * reaches its own start; the name order only spares going to the battle more than once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest
{
  /** The fields each record part holds, in the order saveGame writes them. */
  private static final String[] SOLDIER = {"worldX", "worldY", "rank", "portrait", "moving", "inSquad", "firstName",
      "lastName", "visionRange[0]", "visionRange[1]", "searchCost[0]", "searchCost[1]", "leadership[0]", "tactics[0]",
      "tactics[1]", "smallArms[0]", "smallArms[1]", "firstAid[0]", "firstAid[1]", "health", "initialHealth",
      "rotation", "morale[0]", "morale[1]", "selectedSlot", "experience", "maxHealth", "commandUsed", "vocation",
      "moveCost", "inventory[0]", "inventory[1]", "inventory[2]", "pose"};
  /**
   * Names with a bracketed index, such as frames[0], address one element of an array field; fill
   * and all parse the number between '[' and the closing bracket.
   */
  private static final String[] GUARD = {"worldX", "worldY", "id", "sightRange", "mode", "health", "facing",
      "actionPoints", "alertLevel", "pose", "attackRange", "frames[0]", "frames[1]", "frames[2]"};
  private static final String[] BUILDING = {"id", "x", "y", "width", "height", "bombPlanted", "fuse",
      "objective", "items[0]", "items[1]", "items[2]"};
  private static final String[] ITEM = {"label", "apCost", "range", "minDamage", "maxDamage", "stock", "accuracy", "kind"};

  @Test
  public void savedInBattleTheGameComesBackFromTheMainMenu() throws Exception
  {
    toBattle();
    // * opens the in-game menu (52); 5 at once acts on its starting row, which here saves.
    Play.press(Play.STAR);
    Play.waitState(52, 3000);
    Play.press(Play.K5);
    assertEquals("GAME HAS BEEN SAVED", 1, ((Number) Play.get("saveResult")).intValue());
    // Passing false makes openRecordStore fail when no store exists. One record, after the saves
    // of the tests that run before this one, shows saving keeps to record 1.
    RecordStore store = RecordStore.openRecordStore("game", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    // Snapshots are taken before EXIT TO MAIN empties the squad; the load must reproduce exactly
    // these.
    String squad = squad(), enemies = all((Object[]) Play.get("enemies"), GUARD);
    int mission = ((Number) Play.get("missionNumber")).intValue();

    menu(1);
    Play.waitState(1, 3000);
    assertEquals("EXIT TO MAIN clears the squad", 0, ((Vector) Play.get("squad")).size());

    // Main-menu row 1 is LOAD GAME; a successful load goes straight to the battle (24).
    selectMainMenu(1);
    Play.waitState(24, 3000);
    assertEquals(mission, ((Number) Play.get("missionNumber")).intValue());
    assertEquals(squad, squad());
    assertEquals(enemies, all((Object[]) Play.get("enemies"), GUARD));
  }

  @Test
  public void beforeAnySaveLoadGameStaysOnTheMainMenu() throws Exception
  {
    toMainMenu();
    try
    {
      // With no store, LOAD GAME has nothing to read; deleteRecordStore throws when the store is
      // already gone, and that case is ignored.
      RecordStore.deleteRecordStore("game");
    }
    catch (Exception noStoreYet)
    {
    }
    selectMainMenu(1);
    // The pause gives the menu time to act on the 5 presses; state 1 afterwards shows it stayed
    // put.
    Play.pause(300);
    assertEquals(1, Play.state());
    Play.press(Play.DOWN);
    assertEquals("the main menu still answers keys", 1, ((Number) Play.get("menuIndex")).intValue());
  }

  /** The map and every field of every soldier, guard, building and item are written and read at the same place. */
  @Test
  public void eachRecordPartReadsBackEqual() throws Exception
  {
    toBattle();
    // The real record is kept so the finally block can write it back and reload the battle for
    // later tests.
    byte[] game = record(true);
    toMainMenu();
    try
    {
      // Soldiers and map are compared through these same references after loading, so load must
      // write into these objects; guards, buildings and equipment are fetched again.
      Soldier[] soldiers = (Soldier[]) Play.get("soldiers");
      Guard[] guards = (Guard[]) Play.get("enemies");
      Object[] buildings = ((Vector) Play.get("buildings")).toArray();
      UnitData[] items = (UnitData[]) Play.get("equipment");
      TileMap map = (TileMap) Play.get("map");
      fill(soldiers, SOLDIER, 0);
      // Odd indexes get inSquad 1, so with eight soldiers four are enlisted; the squad size of 4
      // asserted below rests on this.
      for (int i = 0; i < soldiers.length; i++)
        soldiers[i].inSquad = (byte) (i % 2);
      fill(guards, GUARD, 0);
      fill(buildings, BUILDING, 0);
      fill(items, ITEM, 0);
      for (int i = 0; i < items.length; i++)
        items[i].kind = (byte) (i + 1);
      // The expected text is built after the stamping and before the save, so it holds the stamped
      // values, with item kinds 1, 2, 3 and so on.
      String saved = map.mapWidth + "x" + map.mapHeight + Arrays.deepToString(map.tiles) + all(soldiers, SOLDIER)
          + all(guards, GUARD) + all(buildings, BUILDING) + all(items, ITEM);
      record(true);
      // Everything is scrambled before loading: a 2x2 map and base 61 in fill. For object 0, field
      // 0, the saved value 1 becomes 62, and a boolean flips because 61 is odd.
      map.tiles = new byte[2][2];
      map.mapWidth = map.mapHeight = 2;
      fill(soldiers, SOLDIER, 61);
      fill(guards, GUARD, 61);
      fill(buildings, BUILDING, 61);
      fill(items, ITEM, 61);
      // loadGame takes a Graphics, so an off-screen 176x208 image supplies one; true means the
      // record was read.
      assertTrue(load());
      assertEquals(saved, map.mapWidth + "x" + map.mapHeight + Arrays.deepToString(map.tiles) + all(soldiers, SOLDIER)
          + all((Object[]) Play.get("enemies"), GUARD) + all(((Vector) Play.get("buildings")).toArray(), BUILDING)
          + all((Object[]) Play.get("equipment"), ITEM));
      assertEquals("the squad is rebuilt from the enlisted flags", 4, ((Vector) Play.get("squad")).size());
    }
    finally
    {
      // The original record goes back and is loaded through the menu, so later tests find the
      // battle as before.
      put(game);
      selectMainMenu(1);
      Play.waitState(24, 3000);
    }
  }

  @Test
  public void inGameMenuOptionsAndHelpComeBackToItAndBackToGameToTheBattle()
  {
    toBattle();
    Play.press(Play.STAR);
    Play.waitState(52, 3000);
    menu(2);
    Play.waitState(28, 3000);
    // At most three UP presses bring optionRow to 0, the difficulty row, from wherever the cursor
    // was left.
    for (int i = 0; i < 3 && ((Number) Play.get("optionRow")).intValue() != 0; i++)
      Play.press(Play.UP);
    Object difficulty = Play.get("difficultyLevel");
    // Right and then two Lefts try both directions; the value must not move.
    Play.press(Play.RIGHT);
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    assertEquals("difficulty is locked during a battle", difficulty, Play.get("difficultyLevel"));
    Play.press(Play.K5);
    Play.waitState(52, 3000);
    menu(3);
    Play.waitState(53, 3000);
    Play.press(Play.K5);
    Play.waitState(52, 3000);
    menu(4);
    Play.waitState(24, 3000);
  }

  /** In the in-game menu: moves to row and presses 5. */
  private static void menu(int row)
  {
    // The cap of five DOWN presses keeps a cursor that never reaches row from looping forever; the
    // caller's waitState then fails instead.
    for (int i = 0; i < 5 && ((Number) Play.get("menuIndex")).intValue() != row; i++)
      Play.press(Play.DOWN);
    Play.press(Play.K5);
  }

  /** Difficulty, sound, enemy speed, victory counter, mission stage and evacuation cells come back too. */
  @Test
  public void optionsStageAndEvacuationCellsReadBackEqual() throws Exception
  {
    toBattle();
    // The checks after loading read this same array, so load must write into it rather than
    // replace it.
    byte[][] evac = (byte[][]) Play.get("evacCells");
    Object stage = Play.get("turnCount"), advanced = Play.get("strikesStarted");
    try
    {
      setAll(2, false, 300, 1, 3, 20);
      Play.set("strikesStarted", Boolean.FALSE);
      record(true);
      toMainMenu();
      // Other values are set before loading, so each assertion below passes only if load overwrote
      // the field.
      setAll(0, true, 200, 0, 0, 40);
      selectMainMenu(1);
      Play.waitState(24, 3000);
      assertEquals(2, ((Number) Play.get("difficultyLevel")).intValue());
      assertEquals(Boolean.FALSE, Play.get("soundEnabled"));
      assertEquals("enemy speed", 300, ((Number) Play.get("animDelayMs")).intValue());
      assertEquals("victory counter", 1, ((Number) Play.get("victoryCount")).intValue());
      assertEquals(3, ((Number) Play.get("turnCount")).intValue());
      assertEquals(Boolean.TRUE, Play.get("strikesStarted"));
      // With evac 20, cell i holds 20 + i; for example cell 5 is evac[2][1] = 25.
      for (int i = 0; i < 8; i++)
        assertEquals("evacuation cell " + i, 20 + i, evac[i / 2][i % 2]);
    }
    finally
    {
      Play.set("turnCount", stage);
      Play.set("strikesStarted", advanced);
    }
  }

  private static void setAll(int difficulty, boolean sound, int speed, int victories, int stage, int evac)
  {
    Play.set("difficultyLevel", Integer.valueOf(difficulty));
    Play.set("soundEnabled", Boolean.valueOf(sound));
    Play.set("animDelayMs", Integer.valueOf(speed));
    Play.set("victoryCount", Byte.valueOf((byte) victories));
    Play.set("turnCount", Integer.valueOf(stage));
    byte[][] cells = (byte[][]) Play.get("evacCells");
    // Eight cells as four rows of two: index i maps to [i / 2][i % 2].
    for (int i = 0; i < 8; i++)
      cells[i / 2][i % 2] = (byte) (evac + i);
  }

  /** The battle of mission 1, reached from the main menu by keys unless already there. */
  private static void toBattle()
  {
    Play.start();
    // When the state is already 24, the battle left by an earlier test is reused.
    if (Play.state() != 24)
      Play.toBattle();
  }

  /** In battle: * then EXIT TO MAIN. */
  private static void toMainMenu()
  {
    Play.start();
    // Outside a battle the game is taken to be on the main menu already.
    if (Play.state() != 24)
      return;
    Play.press(Play.STAR);
    Play.waitState(52, 3000);
    menu(1);
    Play.waitState(1, 3000);
  }

  /** Moves the main-menu cursor to row and presses 5 until the menu acts (its first frames are slow). */
  private static void selectMainMenu(int row)
  {
    Play.waitState(1, 3000);
    for (int i = 0; i < 6 && ((Number) Play.get("menuIndex")).intValue() != row; i++)
      Play.press(Play.DOWN);
    // 5 is pressed again while the state stays 1 and the cursor stays on row, up to 20 times,
    // because the menu's first frames can miss a press. Pressing stops once the screen changes;
    // when the row does nothing, as with LOAD GAME before any save, all 20 presses happen.
    for (int i = 0; i < 20 && Play.state() == 1 && ((Number) Play.get("menuIndex")).intValue() == row; i++)
      Play.press(Play.K5);
  }

  private static String squad()
  {
    return all(((Vector) Play.get("squad")).toArray(), SOLDIER);
  }

  /** Calls saveGame and returns record 1 of "game". */
  private static byte[] record(boolean save) throws Exception
  {
    // With save false the record is only read; saveGame must return TRUE for the read to follow.
    if (save)
      assertEquals(Boolean.TRUE, call("saveGame", new Class[0], new Object[0]));
    RecordStore store = RecordStore.openRecordStore("game", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  private static void put(byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("game", false);
    // setRecord overwrites record 1 in place, so the record id stays 1 for later loads.
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }

  private static boolean load() throws Exception
  {
    Object g = Image.createImage(176, 208).getGraphics();
    return ((Boolean) call("loadGame", new Class[] {javax.microedition.lcdui.Graphics.class}, new Object[] {g}))
        .booleanValue();
  }

  private static Object call(String name, Class[] types, Object[] args) throws Exception
  {
    // getDeclaredMethod reaches private methods of GameScreen; setAccessible lifts the access
    // check, and invoke runs the method on the live screen.
    Method m = GameScreen.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(Play.screen, args);
  }

  /** Gives each named field of each object its own value: object i, field k gets 1 + (k + 13 i + base) % 120. */
  private static void fill(Object[] objects, String[] names, int base) throws Exception
  {
    for (int i = 0; i < objects.length; i++)
      for (int k = 0; k < names.length; k++)
      {
        // Example: object 2, field 5, base 0 gives 1 + 31 % 120 = 32. Values stay in 1..120, so
        // they fit a byte.
        int v = 1 + (k + 13 * i + base) % 120;
        String name = names[k];
        int at = name.indexOf('[');
        Field f = field(objects[i], at < 0 ? name : name.substring(0, at));
        Class t = f.getType();
        if (at >= 0)
        {
          Object array = f.get(objects[i]);
          int index = Integer.parseInt(name.substring(at + 1, name.length() - 1));
          // Elements of an int[] are written as int, and elements of any other array as byte.
          if (array instanceof int[])
            Array.setInt(array, index, v);
          else
            Array.setByte(array, index, (byte) v);
        }
        else if (t == int.class)
          f.setInt(objects[i], v);
        else if (t == short.class)
          f.setShort(objects[i], (short) v);
        else if (t == byte.class)
          f.setByte(objects[i], (byte) v);
        else if (t == boolean.class)
          f.setBoolean(objects[i], v % 2 == 0);
        else
          f.set(objects[i], "NAME " + v);
      }
  }

  /** The named fields of every object, as text. */
  private static String all(Object[] objects, String[] names)
  {
    StringBuffer b = new StringBuffer();
    try
    {
      for (int i = 0; i < objects.length; i++)
      {
        // Each object's line starts with its class name and index, so an object read into the
        // wrong slot shows in the compared text.
        b.append('\n').append(objects[i].getClass().getName()).append(' ').append(i).append(':');
        for (int k = 0; k < names.length; k++)
        {
          int at = names[k].indexOf('[');
          Object value = field(objects[i], at < 0 ? names[k] : names[k].substring(0, at)).get(objects[i]);
          if (at >= 0)
            value = Array.get(value, Integer.parseInt(names[k].substring(at + 1, names[k].length() - 1)));
          b.append(' ').append(names[k]).append('=').append(value);
        }
      }
    }
    catch (Exception e)
    {
      // Reflection failures become AssertionError, so callers need no throws clause.
      throw new AssertionError(e);
    }
    return b.toString();
  }

  private static Field field(Object o, String name) throws Exception
  {
    // getDeclaredField looks only at the object's own class, not its superclasses.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
