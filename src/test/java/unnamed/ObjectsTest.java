/*
 * Plays p_objects, p_lava and p_nest through Game and checks each level's objects by reading
 * fields off the Level after a counted number of frames. The objects checked are ropes, blocks,
 * switches, platforms, enemies, hazard tiles and nests. Each test starts its level fresh with
 * Game.play, moves the blob with Game.moveTo(unit, column, row) and steps with Game.frames.
 * Positions hold 1 << 15 per tile, and health is kept shifted left by 10, so 100 << 10 is a health
 * of 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 5: the level's objects on p_objects and p_lava, as Level and the Navigator join them.
 */
@RunWith(Game.class)
public class ObjectsTest {
   @Test
   public void aBlockHangsFromItsRopeUntilItBreaksAndThenCrushesTheEnemyBelow() throws Exception {
      Level level = Game.play("p_objects");
      Building block = level.buildings[0];
      Enemy below = level.enemies[1];
      Game.frames(20);
      assertEquals("hanging", 0, block.state);
      int hanging = block.entity.getPosition().y;
      // Row 4 begins at 4 << 15 and 16384 is half a tile, so the block must hang within a quarter
      // tile (8192) of the middle of row 4.
      assertTrue("held by the rope", Math.abs(hanging - (4 << 15) - 16384) < 8192);
      block.entity.push(new Vec(0, 24576));
      Game.frames(2);
      // A null start on the first rope marks it broken, and two frames after the downward push are
      // enough for that.
      assertTrue("the rope broke", level.ropes[0].start == null);
      assertEquals("the block is free", 4, block.state);
      Game.frames(20);
      assertTrue("the falling block crushed the enemy", below.isDead());
      assertEquals(30, level.points[0]);
   }

   @Test
   public void aHeldSwitchRaisesItsPlatformAndLowersItWhenLetGo() throws Exception {
      Level level = Game.play("p_objects");
      Polygon platform = level.bots[0].shape;
      Game.frames(40);
      assertTrue("the blob on the switch", level.traps[0].armed);
      // Raised means the origin is above row 3, where the platform rests; the later check wants
      // exactly 3 << 15 again.
      assertTrue("raises the platform", platform.origin.y < 3 << 15);
      Game.moveTo(level.units[0], 3, 5);
      Game.frames(60);
      assertFalse(level.traps[0].armed);
      assertEquals("let go, it comes back", 3 << 15, platform.origin.y);
   }

   @Test
   public void enemiesHurtTheBlobAndDieWhenItHitsThemFast() throws Exception {
      Level level = Game.play("p_objects");
      Vehicle blob = level.units[0];
      Enemy crawler = level.enemies[0];
      Game.moveTo(blob, 25, 6);
      Game.frames(30);
      assertTrue("touching hurts", blob.health < 100 << 10);
      assertFalse("a slow blob does not kill", level.enemies[1].isDead());
      // Dropped from row 1 onto the crawler, the blob gathers the speed that walking in at row 6
      // lacked.
      Game.moveTo(blob, 9, 1);
      Game.frames(20);
      assertTrue("a fast one does", crawler.isDead());
      assertEquals("placed enemies give points", 30, level.points[0]);
   }

   @Test
   public void spikesHurtWaterSlowsLavaBurnsAndAFastBlobBreaksTile14() throws Exception {
      Level level = Game.play("p_objects");
      Vehicle blob = level.units[0];
      Game.moveTo(blob, 19, 6);
      Game.frames(20);
      assertTrue("spikes", blob.health < 100 << 10);
      Game.moveTo(blob, 28, 1);
      Game.frames(8);
      int inAir = blob.body.getVelocity().y;
      Game.frames(6);
      assertTrue("water slows the fall", blob.body.getVelocity().y < inAir / 2);
      Game.moveTo(blob, 1, 2);
      Game.frames(20);
      // tileData is read as [layer][column][row], with -1 for an empty cell; row 8 under column 1
      // is where the blob lands.
      assertEquals("tile 14 broke", -1, level.tileData[1][1][8]);
      assertTrue("and the blob fell through", blob.body.getPosition().y > 8 << 15);
      level = Game.play("p_lava");
      blob = level.units[0];
      Game.frames(40);
      assertTrue("lava burns", blob.health < 90 << 10);
   }

   @Test
   public void aNestMakesItsThreeCrawlersOnceEachInTheSlotsKeptForThem() throws Exception {
      Level level = Game.play("p_nest");
      assertEquals("the nest and three slots", 4, level.enemies.length);
      Enemy nest = level.enemies[3];
      assertTrue(level.enemies[0].isDead() && level.enemies[2].isDead());
      Game.frames(200);
      for(int i = 0; i < 3; ++i) {
         assertEquals("a crawler of the nest", 0, level.enemies[i].type);
         // Each made crawler carries id 3, the same number as the nest's index in enemies.
         assertEquals(3, level.enemies[i].id);
         level.enemies[i].remove();
      }

      Game.frames(100);
      // After removal, slot 0 stays dead while the nest lives, so a slot is never refilled.
      assertTrue("slots are used once", level.enemies[0].isDead() && !nest.isDead());
   }
}
