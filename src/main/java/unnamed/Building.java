package unnamed;

public final class Building {
   public static Spawner[] spawners;
   public Entity entity;
   public Level level;
   public int state;

   public Building(Level level, byte type, int x, int y) {
      this.level = level;
   }

   public final void init() {
      this.entity = new Entity(0, true, true, true, false);
   }

   public final void onLink() {
   }
}
