/*
 * Loads shipped levels by id and checks that each level's script acts: navigator stages advance on
 * their triggers, rivals move, platforms start, messages appear and images load. Messages are read
 * from Screen's private text field by reflection and matched against the first string of an id.
 * Where a player would trigger a step, tests do it by hand instead, setting traps, points or
 * stages, or removing enemies. They then step a frame or two for the navigator to react.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import com.zenvalin.blob.Main;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 12: the scripts of the level ids that the code names, on the shipped level files.
 */
@RunWith(Game.class)
public class ScriptTest {
   /**
    * Loads a shipped level by id, with Main's frame loop held still.
    */
   static Level play(int id, int gameType) throws Exception {
      Level level = Game.play(id, gameType);
      assertEquals("level " + id + " loads", 0, level.mode);
      return level;
   }

   static Object screen(String field) throws Exception {
      // getDeclaredField reaches private fields of Screen, and setAccessible must come before get
      // can read them.
      Field f = Screen.class.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(Game.main().screen);
   }

   /**
    * Whether the message shown now is the string of this id.
    */
   static boolean shows(int id) throws Exception {
      String[] text = (String[])screen("text");
      // Only the first line is compared, so a longer message matches by its opening line.
      return text != null && text[0].equals(Game.main().assets.getStrings(id)[0]);
   }

   @Test
   public void theIntroPlaysItselfToItsExitAndThenStartsTheCampaign() throws Exception {
      final Level level = play(93, 0);
      boolean told = false;
      int stage = 0;
      // Runs at most 1500 frames, stopping once the exit is pending; told and stage record, from
      // any frame, whether message 9 showed and the highest stage reached.
      for(int i = 0; i < 1500 && level.pendingMode != 4; ++i) {
         Game.frames(1);
         told |= shows(9);
         stage = Math.max(stage, level.navigator.stage);
      }

      assertTrue("message 9 at stage 1", told);
      assertTrue("the block met the floater: stages 2 and 3", stage >= 3);
      assertEquals("the exit", 4, level.pendingMode);
      final Main main = Game.main();
      // With main.state set to 0, the waits poll level.mode until it reaches the exit mode 4, then
      // after a key until mode 0 on Assets.levelOrder[0]; the limits are 2000 and 5000.
      main.state = 0;
      Game.until(new Game.Condition() {
         public boolean holds() {
            return level.mode == 4;
         }
      }, 2000);
      Game.press(-5);
      assertTrue("the campaign starts", Game.until(new Game.Condition() {
         public boolean holds() {
            return level.mode == 0 && level.levelId == Assets.levelOrder[0];
         }
      }, 5000));
      main.openReadStore("save");
      assertEquals("and is saved", Assets.levelOrder[0], main.loadIn.readInt());
      main.closeStore(false);
   }

   @Test
   public void theRaceStartsWhenThePlayerCrossesTheLineAndTheRivalRunsItsStages() throws Exception {
      Level level = play(90, 1);
      Vehicle rival = level.units[1];
      assertEquals(1, rival.team);
      assertEquals(1, rival.type);
      Game.frames(20);
      assertEquals("the rival waits", 0, level.navigator.stage);
      Game.moveTo(level.units[0], 7, 10);
      Game.frames(2);
      assertEquals(1, level.navigator.stage);
      assertTrue("message 74", shows(74));
      // the idle player steps back behind the rival, which would push it along and jam in the gap
      Game.moveTo(level.units[0], 1, 10);
      int start = rival.body.getPosition().x;
      Game.frames(600);
      // The course counts as run at stage 4 or later with more than 20 tiles of x (20 << 15)
      // gained in 600 frames.
      assertTrue("the rival runs its course", level.navigator.stage >= 4 && rival.body.getPosition().x > start + (20 << 15));
   }

   @Test
   public void theHeavyRivalWaitsForTheSwitchThenChasesAndItsEndIsTold() throws Exception {
      Level level = play(132, 1);
      Vehicle rival = level.units[1];
      assertEquals(3, rival.type);
      Game.frames(20);
      assertFalse("the platforms wait at stage 0", level.bots[0].active || level.bots[1].active);
      for(int i = 0; i < level.traps.length; ++i) {
         // Every trap is set triggered by hand, in place of the player reaching the switch.
         level.traps[i].triggered = true;
      }

      Game.frames(2);
      assertEquals(1, level.navigator.stage);
      assertTrue("the rival sets the platforms going", level.bots[0].active && level.bots[1].active);
      // 100 << 10 is a full health of damage, so one call beats the rival; the message must be up
      // within 110 frames.
      rival.takeDamage(100 << 10);
      Game.frames(110);
      assertTrue("message 162 when it is beaten", shows(162));
   }

   @Test
   public void theFollowingRivalChasesThePlayer() throws Exception {
      Level level = play(86, 1);
      Vehicle rival = level.units[1];
      assertEquals(2, rival.type);
      int before = Math.abs(rival.body.getPosition().x - level.units[0].body.getPosition().x);
      Game.frames(120);
      assertEquals(1, level.navigator.stage);
      assertTrue("it comes closer", Math.abs(rival.body.getPosition().x - level.units[0].body.getPosition().x) < before);
   }

   @Test
   public void level123AdvancesAt300PointsAndDropsItsSwarmers() throws Exception {
      Level level = play(123, 1);
      level.traps[0].triggered = true;
      Game.frames(2);
      assertEquals(1, level.navigator.stage);
      Enemy swarmer = null;
      for(int i = 0; i < level.enemies.length; ++i) {
         // Keeps the last living type-6 enemy at stage 1; it stays null when none lives, which the
         // final check allows.
         if(level.enemies[i].type == 6 && !level.enemies[i].isDead()) {
            swarmer = level.enemies[i];
         }
      }

      level.points[0] = 300;
      Game.frames(1);
      assertEquals(2, level.navigator.stage);
      assertTrue("message 137", shows(137));
      assertTrue("no swarmer left", swarmer == null || swarmer.isDead());
   }

   @Test
   public void level128LiftsTheBlobUnderTheLastEnemyOnceTheFirstTwoAreDead() throws Exception {
      Level level = play(128, 1);
      Vehicle blob = level.units[0];
      Enemy last = level.enemies[level.enemies.length - 1];
      int column = last.contact.sprite.position.x >> 15;
      int row = level.rows - 1;
      // Walks up from the bottom row to the first cell whose kind is -1, the open cell under the
      // last enemy where the blob is placed.
      while(Game.main().cellKind(column, row) != -1) {
         --row;
      }

      Game.moveTo(blob, column, row);
      Game.frames(2);
      assertTrue("not while the first two live", blob.mode != 1);
      level.enemies[0].remove();
      level.enemies[1].remove();
      Game.moveTo(blob, column, row);
      Game.frames(2);
      assertEquals("no gravity", 1, blob.mode);
      // y grows downward, as the falling tests show, so a negative y velocity means it rises.
      assertTrue("it rises", blob.body.getVelocity().y < 0);
   }

   @Test
   public void level134RollsTheBlobRightFromStage1WhateverTheKeys() throws Exception {
      Level level = play(134, 1);
      // Stage 1 is forced directly; holding key -3 must not stop a roll of more than 2 tiles right
      // in 30 frames.
      level.navigator.stage = 1;
      int x = level.units[0].body.getPosition().x;
      Game.press(-3);
      Game.frames(30);
      Game.release(-3);
      assertTrue(level.units[0].body.getPosition().x > x + (2 << 15));
   }

   @Test
   public void level84AlwaysShowsTheDamageShotsAnd110And112LoadTheirImages() throws Exception {
      Game.main().input.detail = 0;
      Level level = play(84, 1);
      // Counting contacts before the hit makes any added shot show as growth.
      int contacts = level.drawCache.contacts.size();
      level.units[0].takeDamage(3 << 10);
      assertTrue("shots on 84", level.drawCache.contacts.size() > contacts);
      level = play(85, 1);
      contacts = level.drawCache.contacts.size();
      level.units[0].takeDamage(3 << 10);
      assertEquals("none elsewhere at low detail", contacts, level.drawCache.contacts.size());
      Game.main().input.detail = 2;
      // Flushing between loads keeps images of the previous level out of the table checked next,
      // as the absent 471 after level 112 shows.
      Game.main().screen.flush();
      play(110, 1);
      assertTrue(((Hashtable)screen("images")).containsKey(new Integer(471)));
      Game.main().screen.flush();
      play(112, 1);
      Hashtable images = (Hashtable)screen("images");
      assertTrue(images.containsKey(new Integer(531)) && images.containsKey(new Integer(534)) && !images.containsKey(new Integer(471)));
   }
}
