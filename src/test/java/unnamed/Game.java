package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import com.zenvalin.blob.Main;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside the MIDlet's class loader of MicroEmulator's headless host, where the
 * game's resources resolve as on a phone. The MIDlet is started once; the tests share it. The
 * static helpers drive the game from inside that loader.
 */
public final class Game extends BlockJUnit4ClassRunner {
   private static ClassLoader loader;
   /**
    * Game.home inside the loader, called as a Runnable: a Method.invoke called often makes the JDK
    * generate accessor classes that the MIDlet's class loader cannot load.
    */
   private static Runnable home;
   /**
    * The menu that loading ended in on this (first) start; set inside the loader.
    */
   static int firstMenu = -1;
   /**
    * A level id outside the campaign that the tests load their own level files under.
    */
   static final int TEST_LEVEL = 138;

   public Game(Class test) throws InitializationError {
      super(test);
   }

   protected Statement methodInvoker(final FrameworkMethod method, Object test) {
      return new Statement() {
         public void evaluate() throws Throwable {
            start();
            Class inside = loader.loadClass(method.getMethod().getDeclaringClass().getName());
            try {
               inside.getMethod(method.getName()).invoke(inside.newInstance());
            } catch (InvocationTargetException e) {
               throw e.getCause();
            } finally {
               if(home != null) {
                  home.run();
               }
            }
         }
      };
   }

   private static synchronized void start() throws Exception {
      if(loader != null) {
         return;
      }

      System.setProperty("java.awt.headless", "true");
      Class.forName("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object)new String[]{"com.zenvalin.blob.Main"});
      Class bridge = Class.forName("org.microemu.MIDletBridge");
      Object midlet = null;
      for(int i = 0; i < 300 && midlet == null; ++i) {
         Thread.sleep(50L);
         midlet = bridge.getMethod("getCurrentMIDlet").invoke(null);
      }

      loader = midlet.getClass().getClassLoader();
      java.lang.reflect.Method loaded = loader.loadClass(Game.class.getName()).getDeclaredMethod("loaded");
      loaded.setAccessible(true);
      loaded.invoke(null);
      home = (Runnable)loader.loadClass(Home.class.getName()).newInstance();
   }

   /**
    * Inside the loader: waits until loading ends in a menu and notes which.
    */
   static void loaded() throws Exception {
      for(int i = 0; i < 600 && (Assets.midlet == null || Assets.midlet.state != 1 || Assets.midlet.input == null); ++i) {
         Thread.sleep(50L);
      }

      Thread.sleep(200L);
      firstMenu = Assets.midlet.input.menuState;
      names = (String[])Assets.levelNames.clone();
   }

   private static String[] names;

   public static final class Home implements Runnable {
      public void run() {
         try {
            home();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * Inside the loader, after each test: no load under way, no host pause left pending, the first
    * start's question answered, the settings and level files as shipped, and the main menu open.
    */
   static void home() throws Exception {
      final Level level = main().game;
      until(new Condition() {
         public boolean holds() {
            return level.mode != 7 && level.mode != 2 && (level.pendingMode != 2 || main().state != 0);
         }
      }, 5000);
      main().resumeGame();
      System.arraycopy(names, 0, Assets.levelNames, 0, names.length);
      Main.soundOn = true;
      Main.volume = 5;
      main().difficulty = 2;
      main().applyDifficulty();
      main().input.detail = 2;
      menu(0);
   }

   /**
    * Opens a menu with no level in play, as after quitting one; answers the first start's
    * question (Yes) if it is still open.
    */
   static void menu(int menu) throws Exception {
      final Main main = main();
      if(main.state == 1 && main.input.menuState == 40) {
         press(-5);
         until(new Condition() {
            public boolean holds() {
               return main.input.menuState == 0;
            }
         }, 2000);
      }

      main.state = 9;
      Thread.sleep(200L);
      main.game.mode = main.game.pendingMode = -1;
      main.input.press((byte)menu);
      main.state = 1;
   }

   /**
    * Gives a level id (of Assets.levelIds) another level file; home() puts the shipped one back.
    */
   static void name(int id, String file) {
      for(int i = 0; i < Assets.levelIds.length; ++i) {
         if(Assets.levelIds[i] == id) {
            Assets.levelNames[i] = file;
         }
      }
   }

   /**
    * Leaves the menus for a level as PlayerInput does; Main's frame loop loads it (mode 2).
    */
   static void enter(int id, int gameType) throws Exception {
      Level level = main().game;
      main().state = 9;
      Thread.sleep(100L);
      level.levelId = id;
      level.gameType = (byte)gameType;
      level.mode = -1;
      level.pendingMode = 2;
      main().state = 0;
   }

   /**
    * Keys one a frame, as a player presses them.
    */
   static void keys(int... codes) throws Exception {
      for(int i = 0; i < codes.length; ++i) {
         press(codes[i]);
         release(codes[i]);
         Thread.sleep((long)(Main.frameDelay + 30));
      }
   }

   static boolean inMenu(final int menu) throws Exception {
      return until(new Condition() {
         public boolean holds() {
            return main().state == 1 && main().input.menuState == menu;
         }
      }, 5000);
   }

   static boolean inMode(final int mode) throws Exception {
      return until(new Condition() {
         public boolean holds() {
            return main().state == 0 && main().game.mode == mode;
         }
      }, 5000) && frameEnds();
   }

   static boolean playing(final int id) throws Exception {
      return until(new Condition() {
         public boolean holds() {
            Level level = main().game;
            return main().state == 0 && level.levelId == id && level.mode == 0 && level.pendingMode == 0;
         }
      }, 5000) && frameEnds();
   }

   /**
    * Waits for the frame under way to end: Main.run sets the mode before its handler, which then
    * uses the record stores through Main's shared streams.
    */
   static boolean frameEnds() throws Exception {
      final Field count = Main.class.getDeclaredField("frameCount");
      count.setAccessible(true);
      final int now = count.getInt(main());
      return until(new Condition() {
         public boolean holds() throws Exception {
            return count.getInt(main()) != now;
         }
      }, 2000);
   }

   /**
    * The int at index of a record store, or -1 when there is no such store.
    */
   static int stored(String store, int index) {
      Main main = main();
      int value = -1;
      if(Main.hasSave(store)) {
         try {
            main.openReadStore(store);
            for(int i = 0; i <= index; ++i) {
               value = main.loadIn.readInt();
            }
         } catch (Exception e) {
            value = -1;
         }

         main.closeStore(false);
      }

      return value;
   }

   /**
    * A new "achi" store as the first start writes it, with these counters.
    */
   static void achi(int unlockedLevels, int total) throws Exception {
      Main main = main();
      main.openWriteStore("achi");
      main.saveOut.writeInt(unlockedLevels);
      main.saveOut.writeInt(0);
      main.saveOut.writeInt(total);
      for(int i = 0; i < 51; ++i) {
         for(int j = 0; j <= Main.cellCounts[i]; ++j) {
            main.saveOut.writeBoolean(false);
         }
      }

      main.closeStore(true);
   }

   /**
    * The message on screen (Screen keeps it private), or null.
    */
   static String[] text() throws Exception {
      java.lang.reflect.Field text = Screen.class.getDeclaredField("text");
      text.setAccessible(true);
      return (String[])text.get(main().screen);
   }

   /**
    * What the host calls: "pauseApp" on a pause, "startApp" on coming back (protected in Main;
    * by reflection, so a few calls each only).
    */
   static void host(String call) throws Exception {
      java.lang.reflect.Method host = Main.class.getDeclaredMethod(call);
      host.setAccessible(true);
      host.invoke(main());
   }

   static Main main() {
      return Assets.midlet;
   }

   /**
    * Loads a level file of the tests (src/test/resources) as the test level, with the frame loop
    * of Main held still (state 9), so that the test steps the game itself.
    */
   static Level play(String file) throws Exception {
      return play(file, TEST_LEVEL);
   }

   /**
    * The same under a campaign level id, for what the game records per position.
    */
   static Level play(String file, int id) throws Exception {
      name(id, file);
      return play(id, 1);
   }

   /**
    * Loads the level of this id as the menus would, with the frame loop held still.
    */
   static Level play(int id, int gameType) throws Exception {
      Main main = main();
      main.state = 9;
      Thread.sleep(100L);
      Level level = main.game;
      level.levelId = id;
      level.startLevel((byte)gameType);
      // loading hands the frame loop state 0; a frame it began then ends before the test steps
      main.state = 9;
      frameEnds();
      return level;
   }

   /**
    * Runs frames of play as Main's frame loop does in mode 0.
    */
   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         main().game.navigator.update();
      }
   }

   /**
    * A key as Screen hands it on: to the menus, or in play (state 0, or 9 while a test steps the
    * game) to the Navigator.
    */
   static void press(int key) {
      if(main().state == 9) {
         main().game.navigator.onInput(key);
      } else {
         main().screen.keyPressed(key);
      }
   }

   static void release(int key) {
      if(main().state == 9) {
         main().game.navigator.onRelease(key);
      } else {
         main().screen.keyReleased(key);
      }
   }

   /**
    * Moves a blob so that its centre is on the middle of a cell.
    */
   static void moveTo(Vehicle v, int column, int row) {
      Vec p = v.body.getPosition();
      int dx = (column << 15) + 16384 - p.x;
      int dy = (row << 15) + 16384 - p.y;
      for(int i = 0; i < v.body.parts.length; ++i) {
         v.body.parts[i].position.addXY(dx, dy);
         v.body.parts[i].previous.addXY(dx, dy);
      }
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   /**
    * With Main's frame loop running, waits until the condition holds; false after ms.
    */
   static boolean until(Condition condition, int ms) throws Exception {
      long end = System.currentTimeMillis() + (long)ms;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            return false;
         }

         Thread.sleep(10L);
      }

      return true;
   }
}
