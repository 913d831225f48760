package unnamed;

public final class Trap {
   public boolean armed;
   public boolean triggered;
   public int[] bounds = new int[4];
   public int tileX;
   public int tileY;

   public Trap(Level level, byte type, Bot bot, int tileX, int tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
   }
}
