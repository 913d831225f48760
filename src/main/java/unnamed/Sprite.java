package unnamed;

/**
 * A point mass stepped by Verlet integration: the motion of a frame is position minus previous.
 * Flags: 1 touches a surface, 4 is held in place, 0x10 is not drawn, 0x20 is a rope node.
 */
public final class Sprite {
   public Vec position;
   public Vec previous;
   public Vec force;
   public int mass;
   public int flags;

   public Sprite(Vec position, int mass) {
      this.position = position;
      this.previous = new Vec(position);
      this.force = new Vec();
      this.mass = mass;
   }
}
