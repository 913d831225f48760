package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spawner {
   public Spawner(int count) {
   }

   public final void update(Sprite[] parts, Vec centre) {
   }

   public final void draw(Graphics g, int colour) {
   }
}
