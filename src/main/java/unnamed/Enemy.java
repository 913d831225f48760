package unnamed;

public final class Enemy {
   public static int[] presets = new int[7];
   public static int[][] frames = new int[7][0];
   public Contact contact;
   public int preset;
   public int kind;
   public int id;

   public Enemy(Level level) {
   }

   public final void place(byte type, Vec position) {
      this.preset = type;
      this.kind = 2;
      this.contact = new Contact(new Sprite(position, 1024), 8192);
      this.contact.owner = this;
   }

   public final boolean isDead() {
      return this.contact == null;
   }

   public final void remove() {
      this.contact = null;
   }

   public static void load(Screen screen) {
   }

   public static void load(Screen screen, int[] ids) {
   }
}
