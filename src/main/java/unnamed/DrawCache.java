package unnamed;

import java.util.Vector;

public final class DrawCache {
   public Level level;
   public DrawCache tracker;
   public int capacity;
   public int[][] viewport;
   public Vector spans;
   public Vector sorted;
   public Vector batches;
   public int[][] slots;
   public boolean ready;
   public boolean active;
   public boolean enabled;
   public Polygon[] tiles;
   public int tileCount;
   public Sprite[] sprites;
   public int spriteCount;
   public Polygon[] paths;
   public int pathCount;
   public boolean[] flags;
   public int[] weights;
   public int[] keys;
   public int[][] extras;
   public int[] lastFrame;
   public Sprite[] buffer;
   public Object owner;
   public byte[] stamps;

   public final void build(byte[][] surface, byte[][] tiles, Vec[][] positions, boolean[] passable, int entityCount, int botCount, int contactCount) {
      this.enabled = true;
   }

   public final void updateBounds(int id, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY, int minX, int minY, int maxX, int maxY) {
   }

   public final void addEntity(Entity entity) {
      this.batches.addElement(entity);
   }

   public final void removeEntity(Entity entity) {
      this.batches.removeElement(entity);
   }

   public final void removeEntity(int id) {
   }

   public final void addContact(Contact contact) {
      this.spans.addElement(contact);
   }

   public final void addSprite(Sprite sprite) {
   }
}
