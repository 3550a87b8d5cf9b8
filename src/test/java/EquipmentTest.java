import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The equipment screen (29): 1 cycles the soldier, arrows and 5 take items from STORAGE or return them, 3 shows
 * the mission's opening line (55) and then the battle map (24) with the squad on its start cells.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest
{
  /** STORAGE as shown: "LABEL xCOUNT" per row in list order. */
  static String storage()
  {
    Vector v = (Vector) Play.get("availEquipment");
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
    {
      UnitData u = (UnitData) v.elementAt(i);
      b.append(i == 0 ? "" : ", ").append(u.label).append(" x").append(u.stock);
    }
    return b.toString();
  }

  static String kit(Soldier s)
  {
    return s.inventory[0] + "," + s.inventory[1] + "," + s.inventory[2];
  }

  static Soldier controlled()
  {
    return (Soldier) SquadSelectionTest.squad().elementAt(RosterTest.num("storageSoldierIndex"));
  }

  @Test
  public void j8TakeAndReturnItemsThenThreeOpensTheBattleMap()
  {
    Play.toEquipment();
    assertEquals("BANDAGE x2, DYNAMITE x4", storage());
    Soldier first = controlled();
    assertEquals("STG44, DYNAMITE, MILLS GRENADE", "1,11,7", kit(first));
    Play.press(Play.K1);
    assertEquals(1, RosterTest.num("storageSoldierIndex"));
    Play.press(Play.K1, 3);
    assertEquals(first, controlled());
    // Left, 5: the STG44 goes back to storage
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    assertEquals("0,11,7", kit(first));
    assertEquals("STG44 x1, BANDAGE x2, DYNAMITE x4", storage());
    // Right, Down, 5: a BANDAGE into the empty slot
    Play.press(Play.RIGHT);
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertEquals("9,11,7", kit(first));
    assertEquals("STG44 x1, BANDAGE x1, DYNAMITE x4", storage());
    // 3: the opening line, then the battle map
    Play.press(Play.K3);
    Play.waitState(55, 2000);
    Play.waitState(24, 4000);
    Vector squad = SquadSelectionTest.squad();
    int[][] start = {{5, 23}, {6, 23}, {5, 24}, {6, 24}};
    for (int i = 0; i < 4; i++)
    {
      Soldier p = (Soldier) squad.elementAt(i);
      assertEquals(start[i][0] + "," + start[i][1], p.worldX + "," + p.worldY);
    }
    assertEquals(12, ((Guard[]) Play.get("enemies")).length);
    assertEquals(7, ((Vector) Play.get("buildings")).size());
  }

  @Test
  public void k8CountsGoDownAndUpAndTheScrolledListStaysFilled()
  {
    // the next mission, the squad disbanded as the debrief leaves it; the first soldier has swapped his
    // BANDAGE for a MEDI KIT in a building
    Soldier s = controlled();
    SquadSelectionTest.squad().removeAllElements();
    for (int i = 0; i < 8; i++)
      RosterTest.soldiers()[i].inSquad = 0;
    s.inventory[0] = 8;
    BriefingTest.briefing(2);
    Play.press(Play.K5);
    Play.waitState(20, 2000);
    for (int i = 0; i < 4; i++)
    {
      Play.press(Play.K5);
      Play.press(Play.RIGHT);
    }
    Play.press(Play.STAR);
    Play.waitState(29, 2000);
    assertEquals(s, controlled());
    assertEquals("8,11,7", kit(s));
    assertEquals("STG44 x1, BANDAGE x1, DYNAMITE x4", storage());
    // full slots take nothing (the cursor is still on the BANDAGE row)
    Play.press(Play.K5);
    assertEquals("8,11,7", kit(s));
    assertEquals("STG44 x1, BANDAGE x1, DYNAMITE x4", storage());
    // return all three: five kinds in storage
    Play.press(Play.LEFT);
    Play.press(Play.UP);
    for (int i = 0; i < 3; i++)
    {
      Play.press(Play.K5);
      Play.press(Play.DOWN);
    }
    assertEquals("0,0,0", kit(s));
    assertEquals("STG44 x1, MILLS GRENADE x1, MEDI KIT x1, BANDAGE x1, DYNAMITE x5", storage());
    // scroll to the end and take the MEDI KIT, the last of its kind, from the top row shown
    Play.press(Play.RIGHT);
    Play.press(Play.DOWN, 2);
    assertEquals("scrolled", 2, RosterTest.num("scrollOffset"));
    Play.press(Play.UP, 2);
    Play.press(Play.K5);
    assertEquals("8,0,0", kit(s));
    assertEquals("STG44 x1, MILLS GRENADE x1, BANDAGE x1, DYNAMITE x5", storage());
    assertEquals("the last three rows are shown", 1, RosterTest.num("scrollOffset"));
    Play.press(Play.K5);
    assertEquals("8,7,0", kit(s));
    assertEquals("STG44 x1, BANDAGE x1, DYNAMITE x5", storage());
    // the screen still answers its keys
    Play.press(Play.K1);
    assertEquals(1, RosterTest.num("storageSoldierIndex"));
    Play.press(Play.K1, 3);
    // take the last BANDAGE: two kinds left, the third row is empty and 5 there takes nothing
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertEquals("8,7,9", kit(s));
    assertEquals("STG44 x1, DYNAMITE x5", storage());
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setErr(new PrintStream(trace, true));
    try
    {
      Play.press(Play.DOWN);
      Play.press(Play.K5);
      Play.frames();
    }
    finally
    {
      System.setErr(err);
    }
    assertEquals("STG44 x1, DYNAMITE x5", storage());
    assertEquals("5 on the empty row throws nothing", "", trace.toString());
  }
}
