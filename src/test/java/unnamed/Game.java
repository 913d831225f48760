package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once in MicroEmulator's headless host and runs test code inside the MIDlet's
 * class loader, where the game's resources resolve as they do on a phone.
 */
public final class Game {
   private static ClassLoader loader;
   /**
    * The menu that loading ended in on this (first) start.
    */
   public static int firstMenu = -1;

   public static synchronized void start() throws Exception {
      if(loader != null) {
         return;
      }

      System.setProperty("java.awt.headless", "true");
      Class.forName("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object)new String[]{"com.zenvalin.blob.Main"});
      Object midlet = null;
      for(int i = 0; i < 300 && midlet == null; ++i) {
         Thread.sleep(50L);
         midlet = MIDletBridge.getCurrentMIDlet();
      }

      loader = midlet.getClass().getClassLoader();
      Class main = loader.loadClass("com.zenvalin.blob.Main");
      Object input = null;
      for(int i = 0; i < 600; ++i) {
         Thread.sleep(50L);
         if(main.getField("state").getByte(midlet) == 1 && (input = main.getField("input").get(midlet)) != null) {
            break;
         }
      }

      Thread.sleep(200L);
      firstMenu = input.getClass().getField("menuState").getByte(input);
   }

   /**
    * Runs the static method of the test class, loaded again by the MIDlet's class loader.
    */
   public static void run(Class test, String method) throws Throwable {
      start();
      Method m = loader.loadClass(test.getName()).getDeclaredMethod(method);
      m.setAccessible(true);
      try {
         m.invoke(null);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }
}
