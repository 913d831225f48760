package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartEndsInTheFirstRunMenu() throws Throwable {
      Game.start();
      assertEquals(40, Game.firstMenu);
      Game.run(StartTest.class, "answerFirstRun");
   }

   static void answerFirstRun() throws Exception {
      Main main = Assets.midlet;
      assertEquals(1, main.state);
      main.screen.keyPressed(-5);
      for(int i = 0; i < 100 && main.input.menuState != 0; ++i) {
         Thread.sleep(20L);
      }

      assertEquals(0, main.input.menuState);
      assertTrue(Main.hasSave("settings"));
   }
}
