package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A switch on the top of its tile that sets its bot going. Level.onContactTile and onEntityTile
 * set triggered while something presses it; armed is set from the first press on. Type 2 holds
 * only while pressed and sends the bot back when let go; type 1 sets the bot going back and forth,
 * the others send it once to its far point. The first switch pressed on a level starts its script
 * (stage 0 to 1).
 */
public final class Trap {
   public boolean armed;
   public boolean triggered;
   /**
    * The switch's tile, in world units.
    */
   public int[] bounds;
   public int tileX;
   public int tileY;
   private Level level;
   private byte type;
   private Bot bot;

   public Trap(Level level, byte type, Bot bot, int tileX, int tileY) {
      this.level = level;
      this.type = type;
      this.bot = bot;
      this.tileX = tileX;
      this.tileY = tileY;
      this.bounds = new int[]{tileX << 15, tileY << 15, tileX + 1 << 15, tileY + 1 << 15};
      bot.active = false;
   }

   final void update() {
      if(this.triggered && !this.armed) {
         this.armed = true;
         this.bot.setMode((byte)(this.type == 1 ? 0 : 1), 0);
         if(this.level.navigator.stage == 0) {
            this.level.navigator.advance();
         }
      } else if(!this.triggered && this.armed && this.type == 2) {
         this.armed = false;
         this.bot.recall();
      }

      this.triggered = false;
   }

   final void draw(Graphics g) {
      g.setColor(this.armed ? 0x40C040 : 0xC04040);
      g.fillRect((this.tileX << 5) + 8, (this.tileY << 5) - 3, 16, 3);
   }
}
