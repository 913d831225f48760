package unnamed;

public final class Bot {
   public boolean active;
   public Polygon zone;

   public Bot(Level level, byte type, Vec from, Vec to, int speed) {
      this.zone = new Polygon(level.drawCache, new Vec[]{new Vec(), new Vec(32768, 0), new Vec(32768, 8192), new Vec(0, 8192), new Vec()}, new Vec(from));
   }

   public final void setMode(byte mode, int delay) {
      this.active = true;
   }
}
