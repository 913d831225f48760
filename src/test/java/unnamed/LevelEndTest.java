/*
 * Checks how a level ends, in two ways: some tests step the game themselves with Main's frame loop
 * held (Game.play, Game.frames), others let the frame loop run and wait for it (Game.enter,
 * inMode, inMenu, playing). The cases are a blob killed by damage or a pressing platform, a level
 * reloaded after its death, the exit ending a campaign level, a bonus level's menu, the last
 * level's end menu and a level that cannot load. A last test checks unlockAchievement's counting
 * against an "achi" store written by Game.achi.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 7 and 8: death and the level's end as Main's frame loop joins them, on m_room, m_press
 * (a platform comes down on the blob) and m_exit (the blob starts on the exit); and the rules
 * under them.
 */
@RunWith(Game.class)
public class LevelEndTest {
   /**
    * Presses key -5 (MenuTest's FIRE), then fails unless the frame loop reaches this mode and
    * finishes its frame within Game.inMode's 5 seconds.
    */
   static void next(int mode) throws Exception {
      Game.press(-5);
      assertTrue(Game.inMode(mode));
   }

   @Test
   public void atZeroHealthTheBlobBreaksApartAndAfter100FramesTheLevelRestarts() throws Exception {
      final Level level = Game.play("m_room");
      final Vehicle blob = level.units[0];
      int deaths = level.deaths;
      // 100 << 10 is 102400 damage, which the next line requires to kill.
      blob.takeDamage(100 << 10);
      assertTrue(blob.isDead());
      // Counts the contacts in drawCache that belong to this blob and have kind 6; the test
      // expects exactly one for each body part.
      int loose = 0;
      for(int i = 0; i < level.drawCache.contacts.size(); ++i) {
         Contact part = (Contact)level.drawCache.contacts.elementAt(i);
         loose += part.owner == blob && part.kind == 6 ? 1 : 0;
      }

      assertEquals("its parts are loose", blob.body.parts.length, loose);
      assertFalse(level.drawCache.bodies.contains(blob.body));
      // a frame runs Main.speedLevel steps of the blob
      Game.frames(100 / Main.speedLevel);
      // With speedLevel 4, for example, 25 frames make exactly 100 steps: deaths has gone up by
      // then, but pendingMode must still be 0.
      assertEquals("not before 100", 0, level.pendingMode);
      assertEquals(deaths + 1, level.deaths);
      // One more frame passes the 100 steps and requests mode 2, the load that Game.enter also
      // leaves to the frame loop.
      Game.frames(1);
      assertEquals(2, level.pendingMode);
      // Hands state 0 back so Main's frame loop does the load; the condition then demands a new,
      // living unit in place of the dead blob.
      Game.main().state = 0;
      assertTrue("the frame loop loads it again", Game.until(new Game.Condition() {
         public boolean holds() {
            return level.mode == 0 && level.units != null && level.units[0] != blob && !level.units[0].isDead();
         }
      }, 5000));
   }

   @Test
   public void aPlatformThatPressesTheBlobFlatKillsIt() throws Exception {
      Vehicle blob = Game.play("m_press").units[0];
      Game.frames(60);
      assertTrue(blob.isDead());
   }

   @Test
   public void theExitEndsACampaignLevelSavesTheNextUnlocksAndLoadsIt() throws Exception {
      // The store starts with unlockedLevels 3 and total 0, and no "save" store, so any save read
      // later was written by this level's end.
      Game.achi(3, 0);
      Game.main().deleteStore("save");
      // m_exit starts the blob on the exit, so position 10 ends right after loading; position 11
      // gets a plain room to play.
      Game.name(Assets.levelOrder[10], "m_exit");
      Game.name(Assets.levelOrder[11], "m_room");
      Game.enter(Assets.levelOrder[10], 0);
      assertTrue(Game.inMode(4));
      assertEquals("the save points at the next level", Assets.levelOrder[11], Game.stored("save", 0));
      next(5);
      // unlockedLevels rose from 3 to 11, the position in levelOrder of the level that comes next.
      assertEquals(11, Game.stored("achi", 0));
      Game.press(-5);
      assertTrue(Game.playing(Assets.levelOrder[11]));
      assertEquals(0, Game.main().game.gameType);
   }

   @Test
   public void beforeABonusLevelItsMenuOpensAndSkipSavesAndPlaysTheLevelAfter() throws Exception {
      int at = 0;
      while(Assets.levelOrder[at] != Assets.bonusLevels[0]) {
         ++at;
      }

      // The first counter starts at 30 so the test can check that the level's end does not lower
      // it.
      Game.achi(30, 0);
      Game.name(Assets.levelOrder[at - 1], "m_exit");
      Game.name(Assets.levelOrder[at + 1], "m_room");
      Game.enter(Assets.levelOrder[at - 1], 0);
      assertTrue(Game.inMode(4));
      next(5);
      assertEquals("unlockedLevels never drops", 30, Game.stored("achi", 0));
      Game.press(-5);
      assertTrue(Game.inMenu(53));
      // DOWN then FIRE in menu 53 chooses Skip, going past the bonus level to the one after it.
      Game.keys(-2, -5);
      assertTrue("Skip", Game.playing(Assets.levelOrder[at + 1]));
      assertEquals(Assets.levelOrder[at + 1], Game.stored("save", 0));
   }

   @Test
   public void afterTheLastLevelTheEndMenuOpens() throws Exception {
      Game.achi(50, 0);
      Game.main().deleteStore("save");
      // levelOrder[50] is the position this test treats as the last; the next asserts show that no
      // save is written and that menu 26 opens.
      Game.name(Assets.levelOrder[50], "m_exit");
      Game.enter(Assets.levelOrder[50], 0);
      assertTrue(Game.inMode(4));
      assertFalse("nothing follows to save", Main.hasSave("save"));
      next(5);
      Game.press(-5);
      assertTrue(Game.inMenu(26));
      Game.keys(-5);
      assertTrue(Game.inMenu(0));
   }

   @Test
   public void aLevelThatCannotLoadReturnsToTheMainMenu() throws Exception {
      // no file, a file cut short after its header, an id that no level has
      String[] files = {"m_missing", "m_broken", "m_room"};
      // For each case, menu(4) first moves away from the main menu, so that reaching menu 0
      // afterwards shows the failed load sent the game back there.
      int[] ids = {Game.TEST_LEVEL, Game.TEST_LEVEL, 999};
      for(int i = 0; i < 3; ++i) {
         Game.name(Game.TEST_LEVEL, files[i]);
         Game.menu(4);
         Game.enter(ids[i], 1);
         assertTrue(Game.inMenu(0));
         assertEquals(-1, Game.main().game.mode);
      }
   }

   @Test
   public void unlockAchievementCountsEachItemOnceAndRefusesWhatIsOutOfRange() throws Exception {
      Main main = Game.main();
      // Starts with total 9; the second element returned is the new total, which goes 9 to 10 to
      // 11 as new items are counted.
      Game.achi(0, 9);
      assertArrayEquals(new int[]{1, 10}, main.unlockAchievement(15, 0));
      // A second unlock of the same item is refused with {0, 0} and adds nothing.
      assertArrayEquals(new int[]{0, 0}, main.unlockAchievement(15, 0));
      assertArrayEquals(new int[]{3, 11}, main.unlockAchievement(10, 27));
      assertArrayEquals("a level's flag adds nothing", new int[]{3, 11}, main.unlockAchievement(10, -1));
      assertArrayEquals(new int[]{0, 0}, main.unlockAchievement(10, -1));
      assertArrayEquals(new int[]{0, 0}, main.unlockAchievement(10, 28));
      // achi writes 51 levels, numbered 0 to 50, so level 51 is out of range.
      assertArrayEquals(new int[]{0, 0}, main.unlockAchievement(51, 0));
      // Index 2 of the store is the total, and it holds 11, so the counted items were written to
      // the store.
      assertEquals(11, Game.stored("achi", 2));
   }
}
