/*
 * Checks the state Game leaves at first start, with firstMenu 40 and main.state 1, answers the
 * first-run menu with a key if it is showing, and requires a settings save to exist afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Game.class)
public class StartTest {
   @Test
   public void firstStartEndsInTheFirstRunMenuAndItsAnswerStartsTheSettings() throws Exception {
      final Main main = Game.main();
      assertEquals(40, Game.firstMenu);
      assertEquals(1, main.state);
      if(main.input.menuState == 40) {
         Game.press(-5);
         assertTrue(Game.until(new Game.Condition() {
            public boolean holds() {
               return main.input.menuState == 0;
            }
         }, 2000));
      }

      assertTrue(Main.hasSave("settings"));
   }
}
