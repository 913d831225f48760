package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A platform that moves between its two points: a shape of its type's width in tiles plus one,
 * a quarter tile high, at speed quarter pixels a step. Mode 0 goes back and forth, mode 1 goes to
 * the far point once. It waits while it is not active.
 */
public final class Bot {
   public boolean active;
   public Polygon shape;
   private Vec from;
   private Vec to;
   private int speed;
   private byte mode;
   private int delay;
   private boolean back;

   public Bot(Level level, byte type, Vec from, Vec to, int speed) {
      int w = type + 1 << 15;
      this.shape = new Polygon(level.drawCache, new Vec[]{new Vec(0, 0), new Vec(w, 0), new Vec(w, 8192), new Vec(0, 8192), new Vec(0, 0)}, new Vec(from));
      this.from = from;
      this.to = to;
      this.speed = Math.max(1, speed) << 8;
   }

   /**
    * Sets the bot going in the mode after delay steps.
    */
   public final void setMode(byte mode, int delay) {
      this.mode = mode;
      this.delay = delay;
      this.back = false;
      this.active = true;
   }

   /**
    * Sends the bot back to its first point (a released switch).
    */
   final void recall() {
      this.mode = 1;
      this.back = true;
      this.active = true;
   }

   final void update() {
      if(!this.active || this.delay-- > 0) {
         return;
      }

      Vec goal = this.back ? this.from : this.to;
      Vec at = this.shape.origin;
      int dx = goal.x - at.x;
      int dy = goal.y - at.y;
      int distance = MathUtil.distance(dx, dy);
      if(distance <= this.speed) {
         this.shape.move(goal);
         if(this.mode == 0) {
            this.back = !this.back;
         }
      } else {
         this.shape.move(new Vec(at.x + (int)((long)dx * this.speed / distance), at.y + (int)((long)dy * this.speed / distance)));
      }
   }

   final void draw(Graphics g) {
      int[] box = this.shape.worldBounds();
      g.setColor(0x4A6A8A);
      g.fillRect(box[0] >> 10, box[1] >> 10, box[2] - box[0] >> 10, box[3] - box[1] >> 10);
   }
}
