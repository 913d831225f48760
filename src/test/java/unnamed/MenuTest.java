/*
 * Drives the menus with Main's frame loop running and checks what each change leaves behind: the
 * settings and their limits, New game and Continue, level select, the pause menu, the host's
 * pauseApp and startApp, Exit, and the sounds. Most tests press keys one a frame through Game.keys
 * and wait with inMenu, inMode or playing; a few set Main's fields or call its methods directly.
 * record puts proxies in place of Main's players that log each call as "index method arg", and
 * count tallies that log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import com.zenvalin.blob.Main;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 2, 3, 9, 10 and 11: the menus with the keys, the host's pause and the sounds.
 */
@RunWith(Game.class)
public class MenuTest {
   /**
    * Key codes as Game.press hands them on to Screen.keyPressed, or to the Navigator while a test
    * steps the game.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT_RIGHT = -7;

   @Test
   public void settingsChangeSoundVolumeSpeedAndDetailAndAreReadBackOnTheNextStart() throws Exception {
      Main main = Game.main();
      // Two UPs from where menu(0) leaves the selection reach Settings.
      Game.menu(0);
      Game.keys(UP, UP, FIRE);
      assertTrue("Settings is the item above Exit", Game.inMenu(10));
      // Trace from home()'s values: RIGHT turns the sound off; then each DOWN, LEFT lowers one
      // item: volume 5 to 4, difficulty 2 to 1, detail 2 to 1; the last DOWN and FIRE press Back.
      Game.keys(RIGHT, DOWN, LEFT, DOWN, LEFT, DOWN, LEFT, DOWN, FIRE);
      assertTrue("Back", Game.inMenu(0));
      assertFalse(Main.soundOn);
      assertEquals(4, Main.volume);
      assertEquals(1, main.difficulty);
      // applyDifficulty maps difficulty to frameDelay; across these tests 0 gives 160, 1 gives 115
      // and 3 gives 31.
      assertEquals(115, Main.frameDelay);
      assertEquals(1, main.input.detail);
      // Changes every setting in memory, so loadSettings can only bring back the earlier values if
      // the settings menu stored them.
      Main.soundOn = true;
      Main.volume = 9;
      main.difficulty = 0;
      main.applyDifficulty();
      main.input.detail = 0;
      // as Main.run does on the next start
      main.input.loadSettings();
      main.applyDifficulty();
      assertFalse(Main.soundOn);
      assertEquals(4, Main.volume);
      assertEquals(115, Main.frameDelay);
      assertEquals(1, main.input.detail);
      assertEquals("a level loads with that detail", 1, Game.play("m_room").detail);
   }

   @Test
   public void settingsStopAtTheirLimitsAndFireStepsAnItem() throws Exception {
      // Each setting starts at its top limit, so each RIGHT below must leave it there; FIRE on the
      // first item toggles the sound instead.
      Main main = Game.main();
      Main.volume = 10;
      main.difficulty = 3;
      main.input.detail = 2;
      Game.menu(10);
      Game.keys(FIRE, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
      assertFalse("Fire toggles the sound", Main.soundOn);
      assertEquals(10, Main.volume);
      assertEquals(3, main.difficulty);
      assertEquals(31, Main.frameDelay);
      assertEquals(2, main.input.detail);
      Main.volume = 0;
      main.difficulty = 0;
      main.input.detail = 0;
      // The cursor is on detail after the three DOWNs; each LEFT tries to go below 0 and each UP
      // moves up one item, to difficulty and then volume.
      Game.keys(LEFT, UP, LEFT, UP, LEFT);
      assertEquals(0, Main.volume);
      assertEquals(0, main.difficulty);
      assertEquals(160, Main.frameDelay);
      assertEquals(0, main.input.detail);
   }

   @Test
   public void newGameStartsLevel93AndContinueOnlyWithASaveStartsTheSavedLevel() throws Exception {
      Level level = Game.main().game;
      // With no "save" store and only an empty "gisave" store, DOWN and FIRE must open level
      // select (menu 4), not a Continue.
      Game.main().deleteStore("save");
      RecordStore.openRecordStore("gisave", true).closeRecordStore();
      Game.name(93, "m_room");
      Game.name(87, "m_room");
      Game.menu(0);
      Game.keys(DOWN, FIRE);
      assertTrue("an empty save store offers no Continue", Game.inMenu(4));
      Game.menu(0);
      // A nonzero deaths count shows whether New game resets it.
      level.deaths = 7;
      Game.keys(FIRE);
      assertTrue(Game.playing(93));
      assertEquals(0, level.gameType);
      assertEquals("a new game counts from 0", 0, level.deaths);
      level.totalPoints = 40;
      level.deaths = 2;
      // Writes a save pointing at 87 and then clears points and deaths, so Continue can only
      // restore 40 and 2 from the store.
      level.saveGame("save", 87, false);
      level.totalPoints = level.deaths = 0;
      Game.menu(0);
      Game.keys(DOWN, FIRE);
      assertTrue(Game.playing(87));
      assertEquals(0, level.gameType);
      assertEquals(40, level.totalPoints);
      assertEquals(2, level.deaths);
   }

   @Test
   public void levelSelectOffersOnlyUnlockedLevelsAndReopensAtTheOneJustPlayed() throws Exception {
      Main main = Game.main();
      // The store holds unlockedLevels 12 and total 15; totalPoints 40 is set to show that the
      // level select path leaves the campaign's points alone.
      Game.achi(12, 15);
      main.deleteStore("save");
      main.game.totalPoints = 40;
      Game.name(Assets.levelOrder[10], "m_exit");
      Game.menu(0);
      Game.keys(DOWN, FIRE);
      assertTrue(Game.inMenu(4));
      Game.keys(RIGHT);
      assertEquals("no further than unlockedLevels", 12, main.input.levelIndex);
      // Two LEFTs from index 12 reach index 10, the level that m_exit ends at once.
      Game.keys(LEFT, LEFT, FIRE);
      assertTrue(Game.inMode(4));
      assertEquals(Assets.levelOrder[10], main.game.levelId);
      // gameType 1, where the campaign uses 0.
      assertEquals(1, main.game.gameType);
      Game.keys(FIRE);
      assertTrue(Game.inMode(5));
      assertEquals("the store's collectibles; the campaign's points left alone", "15 40", main.game.navigator.achievementCount + " " + main.game.totalPoints);
      Game.keys(FIRE);
      assertTrue(Game.inMenu(4));
      assertEquals(10, main.input.levelIndex);
      assertEquals("it unlocks nothing", 12, Game.stored("achi", 0));
      assertFalse("and saves no campaign", Main.hasSave("save"));
   }

   @Test
   public void theRightSoftKeyPausesAndThePauseMenuResumesOpensSettingsAndQuits() throws Exception {
      final Level level = Game.main().game;
      Game.name(Game.TEST_LEVEL, "m_room");
      Game.enter(Game.TEST_LEVEL, 1);
      assertTrue(Game.playing(Game.TEST_LEVEL));
      Game.keys(SOFT_RIGHT);
      assertTrue(Game.inMenu(30));
      // While the pause menu is open, the tick must not move for 200 ms.
      final int tick = level.tick;
      Thread.sleep(200L);
      assertEquals("held", tick, level.tick);
      Game.keys(FIRE);
      assertTrue("Resume", Game.until(new Game.Condition() {
         public boolean holds() {
            return Game.main().state == 0 && level.tick > tick;
         }
      }, 2000));
      // Down one item to Settings; inside it, UP then FIRE reaches Back, which must return to the
      // pause menu, not to the main menu.
      Game.keys(SOFT_RIGHT, DOWN, FIRE);
      assertTrue(Game.inMenu(10));
      Game.keys(UP, FIRE);
      assertTrue("Back returns to the pause menu", Game.inMenu(30));
      Game.keys(UP, FIRE);
      assertTrue("Quit", Game.inMenu(0));
      assertEquals(-1, level.mode);
   }

   @Test
   public void theHostsPauseHoldsTheGameReleasesTheSoundsAndPausesPlayThatWentOnIdle() throws Exception {
      final Main main = Game.main();
      final Level level = Game.play("m_room");
      // Puts in the recording players before the pause, so that its close calls are logged for all
      // twelve.
      Vector calls = record();
      Game.host("pauseApp");
      assertEquals("every sound closed", 12, count(calls, "close"));
      Thread.sleep(300L);
      // Sets state 0 during the host's pause to show that the pause alone holds the tick.
      main.state = 0;
      final int tick = level.tick;
      Thread.sleep(300L);
      assertEquals("held", tick, level.tick);
      Game.host("startApp");
      // Waits until the Navigator has counted more than 10 idle ticks, so frames run again after
      // startApp.
      assertTrue(Game.until(new Game.Condition() {
         public boolean holds() {
            return level.navigator.idleTicks > 10;
         }
      }, 3000));
      assertEquals("a level just loaded goes on", 0, main.state);
      // A second pause after idle play must open the pause menu (30) on startApp.
      Game.host("pauseApp");
      Thread.sleep(300L);
      Game.host("startApp");
      assertTrue(Game.inMenu(30));
   }

   @Test
   public void exitInTheMainMenuEndsTheGame() throws Exception {
      Main main = Game.main();
      Game.menu(0);
      // The host's pause holds the frame loop, so that the MIDlet the tests share lives on.
      Game.host("pauseApp");
      Thread.sleep(300L);
      // While the host's pause holds the frame loop, UP must not change the selection yet.
      Game.press(UP);
      Thread.sleep(300L);
      assertEquals("held", 0, main.input.selection);
      Game.press(FIRE);
      // A single poll then applies the held UP, which reaches Exit, the last item, and then FIRE.
      main.input.poll();
      boolean destroyed = main.destroyed;
      // Clears destroyed before startApp so the MIDlet the tests share goes on.
      main.destroyed = false;
      Game.host("startApp");
      assertTrue("Exit is the last item", destroyed);
   }

   @Test
   public void soundsPlayAtTheVolumeOnlyWithSoundOnAndAVolumeAboveZero() throws Exception {
      Main main = Game.main();
      Game.menu(0);
      Vector calls = record();
      Main.volume = 7;
      main.playSound(4);
      // Volume 7 reaches the player as setLevel 70.
      assertTrue(calls.contains("4 setLevel 70"));
      assertEquals(1, count(calls, "4 start"));
      Thread.sleep((long)(Main.frameDelay * 2));
      Main.volume = 0;
      // Neither volume 0 nor soundOn false may start a player, so the start count must stay 1.
      main.playSound(4);
      Main.volume = 7;
      Main.soundOn = false;
      main.playSound(4);
      assertEquals(1, count(calls, "4 start"));
      Main.soundOn = true;
      main.playSound(4);
      assertEquals(2, count(calls, "4 start"));
   }

   /**
    * Matches on the end of each entry, so "close" counts the close calls of every index.
    */
   static int count(Vector calls, String call) {
      int count = 0;
      for(int i = 0; i < calls.size(); ++i) {
         count += ((String)calls.elementAt(i)).endsWith(call) ? 1 : 0;
      }

      return count;
   }

   /**
    * With no audio device in the test JVM, Manager.createPlayer fails and Main's twelve players
    * stay null; these take their places and note each call.
    */
   static Vector record() throws Exception {
      // Writes into Main's own arrays by reflection; the volume controls are cleared, and the
      // setLevel entries in the log come from the VolumeControl proxies that getControl returns.
      Vector calls = new Vector();
      Object[] players = (Object[])field("players").get(Game.main());
      Object[] volumes = (Object[])field("volumeControls").get(Game.main());
      for(int i = 0; i < players.length; ++i) {
         players[i] = recorder(Player.class, i, calls);
         volumes[i] = null;
      }

      return calls;
   }

   static java.lang.reflect.Field field(String name) throws Exception {
      java.lang.reflect.Field field = Main.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static Object recorder(Class type, final int index, final Vector calls) {
      // The proxy is defined in Player's class loader; each call is logged as index and method
      // name, plus the argument when there is exactly one, e.g. "4 setLevel 70"; int, long and
      // boolean methods get zero or false and other methods get null.
      return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{type}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            Class result = method.getReturnType();
            calls.addElement(index + " " + name + (args != null && args.length == 1 ? " " + args[0] : ""));
            if(name.equals("getControl")) {
               return recorder(VolumeControl.class, index, calls);
            }

            // 300 is Player.PREFETCHED
            return result == int.class ? new Integer(name.equals("getState") ? 300 : 0) : result == long.class ? new Long(0L) : result == boolean.class ? Boolean.FALSE : null;
         }
      });
   }
}
