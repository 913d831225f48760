/*
 * Keeps a shape's points relative to an origin, with their bounding box cached at construction,
 * plus a growable list of extra points that move along with the origin. worldBounds adds the
 * origin to the cached box. move shifts the origin and the extra points by the same delta, then
 * reports the old and new world boxes to the owner's tracker when one is set.
 */
package unnamed;

public final class Polygon {
   public Vec[] points;
   public Vec origin;
   public Vec[] extraPoints;
   public int extraCount;
   public int[] localBounds;
   /**
    * Reused by every worldBounds call, so a caller that keeps the result sees it change on the
    * next call.
    */
   private int[] worldBoundsBuf;
   private DrawCache owner;
   public int id;
   
   public Polygon(DrawCache owner, Vec[] points, Vec origin) {
      this.owner = owner;
      this.points = points;
      this.origin = origin;
      this.extraCount = 0;
      this.localBounds = new int[4];
      this.worldBoundsBuf = new int[4];
      // Starting at MAX and MIN lets the first point set all four values; with no points the box
      // stays inverted.
      this.localBounds[1] = this.localBounds[0] = Integer.MAX_VALUE;
      this.localBounds[3] = this.localBounds[2] = Integer.MIN_VALUE;
      
      for(int i = 0; i < this.points.length; ++i) {
         if(this.points[i].x < this.localBounds[0]) {
            this.localBounds[0] = this.points[i].x;
         }
         
         if(this.points[i].x > this.localBounds[2]) {
            this.localBounds[2] = this.points[i].x;
         }
         
         if(this.points[i].y < this.localBounds[1]) {
            this.localBounds[1] = this.points[i].y;
         }
         
         if(this.points[i].y > this.localBounds[3]) {
            this.localBounds[3] = this.points[i].y;
         }
      }
   }
   
   public final int[] worldBounds() {
      this.worldBoundsBuf[0] = this.localBounds[0] + this.origin.x;
      this.worldBoundsBuf[1] = this.localBounds[1] + this.origin.y;
      this.worldBoundsBuf[2] = this.localBounds[2] + this.origin.x;
      this.worldBoundsBuf[3] = this.localBounds[3] + this.origin.y;
      return this.worldBoundsBuf;
   }
   
   public final void move(Vec target) {
      // The base points are not touched, because they are relative to origin. origin is changed in
      // place, so any holder of that same Vec sees the move.
      Vec delta = target.minus(this.origin);
      
      for(int i = 0; i < this.extraCount; ++i) {
         this.extraPoints[i].add(delta);
      }
      
      // The old origin is copied before the add, because the add overwrites it and the tracker
      // needs the box both before and after.
      Vec oldOrigin = new Vec(this.origin);
      this.origin.add(delta);
      // report the old and the new world bounds
      if(this.owner.tracker != null) {
         this.owner.tracker.updateBounds(this.id, this.localBounds[0] + oldOrigin.x, this.localBounds[1] + oldOrigin.y, this.localBounds[2] + oldOrigin.x, this.localBounds[3] + oldOrigin.y, this.localBounds[0] + this.origin.x, this.localBounds[1] + this.origin.y, this.localBounds[2] + this.origin.x, this.localBounds[3] + this.origin.y);
      }
   }
   
   public final void addPoint(Vec point) {
      // Capacity starts at 8 and doubles when full, so the ninth point moves the list into 16
      // slots.
      if(this.extraPoints == null) {
         this.extraPoints = new Vec[8];
      } else if(this.extraCount == this.extraPoints.length) {
         Vec[] grown = new Vec[this.extraCount << 1];
         System.arraycopy(this.extraPoints, 0, grown, 0, this.extraCount);
         this.extraPoints = grown;
      }
      
      this.extraPoints[this.extraCount++] = point;
   }
}
