/*
 * A round collision body: one sprite with a radius, plus kind, owner, id and pinned fields.
 */
package unnamed;

public final class Contact {
   public Sprite sprite;
   public int radius;
   public int kind;
   public Object owner;
   public int id;
   public boolean pinned;
   private int[] bounds = new int[4];

   public Contact(Sprite sprite, int radius) {
      this.sprite = sprite;
      this.radius = radius;
   }

   /**
    * Overwrites and returns this contact's one bounds array on every call, as minX, minY, maxX,
    * maxY of the square around the sprite.
    */
   public final int[] getBounds() {
      Vec p = this.sprite.position;
      this.bounds[0] = p.x - this.radius;
      this.bounds[1] = p.y - this.radius;
      this.bounds[2] = p.x + this.radius;
      this.bounds[3] = p.y + this.radius;
      return this.bounds;
   }
}
