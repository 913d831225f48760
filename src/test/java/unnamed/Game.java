package unnamed;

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
   }

   static Main main() {
      return Assets.midlet;
   }

   /**
    * Loads a level file of the tests (src/test/resources) as the test level, with the frame loop
    * of Main held still (state 9), so that the test steps the game itself.
    */
   static Level play(String file) throws Exception {
      Main main = main();
      main.state = 9;
      Thread.sleep(100L);
      Assets.levelNames[58] = file;
      Level level = main.game;
      level.levelId = TEST_LEVEL;
      level.startLevel((byte)1);
      main.state = 9;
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
