package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the outline of a body: up to n of its first parts, each set one pixel out from the
 * body's centre, joined in a closed line.
 */
public final class Spawner {
   private int[] xs;
   private int[] ys;
   private int count;

   public Spawner(int n) {
      this.xs = new int[n];
      this.ys = new int[n];
   }

   public final void update(Sprite[] parts, Vec centre) {
      this.count = Math.min(this.xs.length, parts.length);
      for(int i = 0; i < this.count; ++i) {
         Vec p = parts[i].position;
         int dx = p.x - centre.x;
         int dy = p.y - centre.y;
         int length = MathUtil.distance(dx, dy);
         if(length > 0) {
            dx = (int)(((long)dx << 10) / length);
            dy = (int)(((long)dy << 10) / length);
         }

         this.xs[i] = p.x + dx >> 10;
         this.ys[i] = p.y + dy >> 10;
      }
   }

   public final void draw(Graphics g, int colour) {
      g.setColor(colour);
      for(int i = 0; i < this.count; ++i) {
         int j = (i + 1) % this.count;
         g.drawLine(this.xs[i], this.ys[i], this.xs[j], this.ys[j]);
      }
   }
}
