/*
 * Drives the blob with key presses on p_room and p_tall and checks where it ends up, in the units
 * given by x and y. Those helpers shift body positions right by 10, leaving 32 steps per tile.
 * Body flags, contact normal, mode and area are read straight off the Vehicle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 4: a level plays with the keys, on the tile shapes of p_room and p_tall (a tall room with an
 * enemy that does not move on its floor).
 */
@RunWith(Game.class)
public class PlayTest {
   static int x(Vehicle blob) {
      return blob.body.getPosition().x >> 10;
   }

   static int y(Vehicle blob) {
      return blob.body.getPosition().y >> 10;
   }

   @Test
   public void theBlobFallsLandsRollsAndJumpsWithTheKeysAndTheViewFollowsIt() throws Exception {
      Level level = Game.play("p_room");
      Vehicle blob = level.units[0];
      Game.frames(30);
      // Between 200 and 256 is 6.25 to 8 tiles down, and flag bit 0 must be set while it rests
      // there.
      assertTrue("it lands on the floor", (blob.body.flags & 1) != 0 && y(blob) > 200 && y(blob) < 256);
      assertTrue("the floor is below it", blob.body.getNormal().y > 900);
      int start = x(blob);
      Game.press(-4);
      Game.frames(12);
      Game.release(-4);
      // 48 steps is a tile and a half of rolling in 12 frames.
      assertTrue("Right rolls it right", x(blob) > start + 48);
      // The expected left edge is half a screen left of the blob, clamped at 0; both sides drop to
      // 1 << 14 steps so small rounding does not matter.
      assertEquals("the view follows it", Math.max(0, x(blob) - Screen.width / 2) >> 4, level.navigator.viewport[0] >> 14);
      Game.frames(30);
      int floor = y(blob);
      int top = floor;
      Game.press(-1);
      for(int i = 0; i < 20; ++i) {
         Game.frames(1);
         top = Math.min(top, y(blob));
      }

      Game.release(-1);
      assertTrue("Up jumps", top < floor - 40);
      Game.frames(40);
      assertTrue("and it comes down again", y(blob) > floor - 8);
   }

   @Test
   public void stickyModeHangsOnAWallAndUpRollsItUpWhileNoGravityFloats() throws Exception {
      Level level = Game.play("p_room");
      Vehicle blob = level.units[0];
      Game.moveTo(blob, 1, 3);
      Game.press(-5);
      Game.press(-3);
      Game.frames(30);
      int hanging = y(blob);
      Game.frames(30);
      assertEquals("sticky mode", 2, blob.mode);
      // Hanging means drifting under a quarter tile over 30 frames while still above 200, off the
      // floor.
      assertTrue("it hangs on the wall", Math.abs(y(blob) - hanging) < 8 && y(blob) < 200);
      Game.press(-1);
      Game.frames(30);
      Game.release(-1);
      assertTrue("Up rolls it up the wall", y(blob) < hanging - 32);
      Game.release(-5);
      Game.release(-3);
      Game.moveTo(blob, 8, 2);
      Game.press(49);
      Game.frames(20);
      assertEquals("no gravity", 1, blob.mode);
      assertTrue("it floats", y(blob) < 100);
      Game.release(49);
      Game.frames(30);
      assertTrue("and falls when let go", y(blob) > 200);
   }

   @Test
   public void aFallDownATallRoomOntoAnEnemyLeavesTheBlobMoreThanHalfItsAreaAndAlive() throws Exception {
      Level level = Game.play("p_tall");
      Vehicle blob = level.units[0];
      // least keeps the smallest area seen over 60 frames of the fall, compared at the end with
      // half of restArea.
      int least = blob.body.restArea;
      for(int i = 0; i < 60; ++i) {
         Game.frames(1);
         least = Math.min(least, blob.body.getArea());
      }

      assertTrue("it landed", y(blob) > 660);
      assertFalse(blob.isDead());
      assertTrue("never squashed under half its rest area", least > blob.body.restArea >> 1);
   }
}
