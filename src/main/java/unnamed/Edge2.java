package unnamed;

/**
 * A rope or a hold between a sprite and another sprite or a fixed point (position), with the
 * values of Level's rope styles (ROPE_SPEED, ROPE_LIMIT, ROPE_STEP): speed is how strongly it
 * pulls back (1024 fully); limit below -1 breaks it once it is stretched past -limit/1024 of its
 * rest length, and above 0 once it is longer than limit; step above 0 is slack it gives before
 * pulling. A rope only pulls. kind 1 is a chain. A detached edge has no start.
 */
public final class Edge2 {
   public Sprite start;
   public Sprite end;
   public Vec position;
   /**
    * The body at the far end of a hold or a link.
    */
   public Entity other;
   public int kind;
   public int speed;
   public int limit;
   public int step;
   /**
    * For a hold on the level: the surface's outward normal. The part cannot slide along the
    * surface and is pulled back towards it by speed; pulled away by more than limit, it lets go,
    * and it lets go after step solves, for the part to hold again if it still touches.
    */
   Vec normal;
   private int age;
   private int length;

   public Edge2(Sprite start, Sprite end, int speed, int limit, int step) {
      this.start = start;
      this.end = end;
      this.speed = speed;
      this.limit = limit;
      this.step = step;
      if(start != null) {
         this.length = MathUtil.distance(end.position.x - start.position.x, end.position.y - start.position.y);
      }
   }

   public Edge2(Sprite start, Vec position, int speed, int limit, int step) {
      this.start = start;
      this.position = position;
      this.speed = speed;
      this.limit = limit;
      this.step = step;
      this.length = MathUtil.distance(position.x - start.position.x, position.y - start.position.y);
   }

   public final void detach() {
      this.start = null;
   }

   /**
    * The point at the far end.
    */
   final Vec target() {
      return this.end == null ? this.position : this.end.position;
   }

   /**
    * Pulls the ends together; false once the edge is broken or detached.
    */
   final boolean solve() {
      if(this.start == null) {
         return false;
      }

      Vec target = this.target();
      if(this.normal != null) {
         // a hold keeps its part from sliding and pulls it back towards the surface by speed
         Vec p = this.start.position;
         int away = (int)((long)(p.x - target.x) * this.normal.x + (long)(p.y - target.y) * this.normal.y >> 10);
         if(away > this.limit || ++this.age > this.step) {
            this.start = null;
            return false;
         }

         if((this.start.flags & 4) == 0) {
            int pull = away - (int)((long)away * this.speed >> 10);
            p.x = target.x + (int)((long)pull * this.normal.x >> 10);
            p.y = target.y + (int)((long)pull * this.normal.y >> 10);
         }

         return true;
      }

      int stretch = MathUtil.distance(target.x - this.start.position.x, target.y - this.start.position.y);
      if(this.limit < -1 && (long)stretch << 10 > (long)this.length * -this.limit || this.limit > 0 && stretch > this.limit) {
         this.start = null;
         return false;
      }

      Entity.pull(this.start, target, this.end, this.length + (this.step > 0 ? this.step : 0), this.speed, false);
      return true;
   }
}
