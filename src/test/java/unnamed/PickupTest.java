/*
 * Walks the blob onto pick-up, collectible, secret and sign tiles of m_room and checks the result
 * one frame later. The checks cover health, points, the tile cleared from layer 1 of tileData,
 * stored totals and the text on screen. Shown text is cleared with showText(null, 0, 0) between
 * steps, so Game.text() reflects only the next tile; null from it means nothing is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 6: the pick-ups and signs of m_room, taken as Vehicle.update finds them.
 */
@RunWith(Game.class)
public class PickupTest {
   @Test
   public void healthTilesHealUpToAHundredAndThePointsTileAddsTenPoints() throws Exception {
      Level level = Game.play("m_room");
      Vehicle blob = level.units[0];
      blob.health = 50 << 10;
      Game.moveTo(blob, 3, 2);
      Game.frames(1);
      // 50 << 10 plus the tile's 10 gives 60 << 10; from 95 the next tile stops at 100 instead of
      // 105.
      assertEquals(60 << 10, blob.health);
      assertEquals("taken", -1, level.tileData[1][3][2]);
      blob.health = 95 << 10;
      Game.moveTo(blob, 6, 2);
      Game.frames(1);
      assertEquals("no more than 100", 100 << 10, blob.health);
      Game.moveTo(blob, 9, 2);
      Game.frames(1);
      assertEquals(10, level.points[0]);
      assertEquals(-1, level.tileData[1][9][2]);
   }

   @Test
   public void collectiblesAddToTheStoredTotalAndAMilestoneShowsIt() throws Exception {
      Game.achi(0, 1);
      Level level = Game.play("m_room", Assets.levelOrder[10]);
      Vehicle blob = level.units[0];
      Game.moveTo(blob, 12, 2);
      Game.frames(1);
      assertEquals(1, level.collected[0]);
      // With the store seeded by Game.achi(0, 1), the first collectible brings the stored value to
      // 2 and the second to 3.
      assertEquals(2, Game.stored("achi", 2));
      assertEquals("2 is a milestone", Game.main().assets.getString(40) + " 2", Game.text()[0]);
      Game.main().screen.showText(null, 0, 0);
      Game.moveTo(blob, 15, 2);
      Game.frames(1);
      assertEquals(2, level.collected[0]);
      assertEquals(3, Game.stored("achi", 2));
      assertNull("3 is none", Game.text());
   }

   @Test
   public void theSecretSetsTheLevelFlagAndShowsItsCodeUntilAKey() throws Exception {
      Game.achi(0, 0);
      Level level = Game.play("m_room", Assets.levelOrder[10]);
      assertEquals(70, level.tileData[1][18][2]);
      Game.moveTo(level.units[0], 18, 2);
      Game.frames(1);
      assertEquals(6, level.pendingMode);
      String[] text = Game.text();
      // The code shown is index 10 of Main.secretCodes, the same index the level was started with
      // through Assets.levelOrder.
      assertTrue(text[text.length - 1].endsWith(" " + Main.secretCodes[10]));
      // as Main's frame loop takes the new mode
      level.mode = 6;
      // Play is held while the message waits, so tick must not move during the six frames.
      int tick = level.tick;
      Game.press(-5);
      Game.frames(6);
      assertEquals("a key at once is not taken", 6, level.pendingMode);
      assertEquals("play waits", tick, level.tick);
      Game.press(-5);
      assertEquals(0, level.pendingMode);
      assertNull(Game.text());
      level = Game.play("m_room", Assets.levelOrder[10]);
      // Restarting the same level shows the found secret is no longer placed.
      assertEquals("found, it is gone from the level", -1, level.tileData[1][18][2]);
   }

   @Test
   public void aSignShowsItsMessageOncePerCluster() throws Exception {
      Level level = Game.play("m_room");
      Vehicle blob = level.units[0];
      String hint = Game.main().assets.getString(61);
      Game.moveTo(blob, 5, 4);
      Game.frames(1);
      assertEquals(hint, Game.text()[0]);
      Game.main().screen.showText(null, 0, 0);
      Game.moveTo(blob, 7, 4);
      Game.frames(1);
      // Column 7 is close enough to the first sign to count as its cluster; column 13 is far
      // enough to show the hint again.
      assertNull("the sign beside it is of its cluster", Game.text());
      Game.moveTo(blob, 13, 4);
      Game.frames(1);
      assertEquals("one further along the row is not", hint, Game.text()[0]);
   }
}
