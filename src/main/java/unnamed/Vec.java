/*
 * Integer 2D vector in fixed point, where a length of 1024 means one unit: normalize scales to
 * length 1024, and scale multiplies by factor / 1024. Methods either return a new Vec (negated,
 * plus, minus) or change this one in place, and the angle constructor and angle() convert through
 * MathUtil's sine and arctangent tables.
 */
package unnamed;

public final class Vec {
   public int x;
   public int y;
   public static final Vec ZERO = new Vec(0, 0);
   
   public Vec() {
      this.x = this.y = 0;
   }
   
   public Vec(int x, int y) {
      this.x = x;
      this.y = y;
   }
   
   public Vec(Vec other) {
      this.x = other.x;
      this.y = other.y;
   }
   
   // 6588397 is a full turn, 3294198 a half turn and 1647099 a quarter turn
   public Vec(int angle, long length) {
      while(angle < 0) {
         angle += 6588397;
      }
      
      while(angle >= 6588397) {
         angle -= 6588397;
      }
      
      boolean flipX = false;
      boolean flipY = false;
      if(angle > 3294198) {
         angle = 6588397 - angle;
         flipY = true;
      }
      
      if(angle > 1647099) {
         angle = 3294198 - angle;
         flipX = true;
      }
      
      // For example, angle 823549 gives 823549 * 256 / 1647099 = 127.
      angle = (angle << 8) / 1647099;
      this.x = MathUtil.sinTable[256 - angle];
      this.y = MathUtil.sinTable[angle];
      if(flipX) {
         this.x = -this.x;
      }
      
      if(flipY) {
         this.y = -this.y;
      }
      
      // The long cast keeps the table value times length from overflowing before the shift.
      this.x = (int)((long)this.x * length >> 10);
      this.y = (int)((long)this.y * length >> 10);
   }
   
   public final Vec negated() {
      return new Vec(-this.x, -this.y);
   }
   
   public final int angle() {
      if(this.isZero()) {
         return 0;
      } else {
         int absX = this.x < 0?-this.x:this.x;
         int absY = this.y < 0?-this.y:this.y;
         boolean swapped = false;
         // Swapping makes absY <= absX, so the table index absY * 255 / absX stays within 0 to
         // 255; the xor swap needs no temporary.
         if(absX < absY) {
            swapped = true;
            absX ^= absY;
            absY ^= absX;
            absX ^= absY;
         }
         
         int result = MathUtil.atanTable[(int)((long)absY * 255 / absX)] << 10;
         // A swapped pair measured the angle from the y axis, so it is subtracted from a quarter
         // turn.
         if(swapped) {
            result = 1647099 - result;
         }
         
         // Negative x and y add a half turn, negative x alone mirrors into the second quadrant,
         // and negative y alone mirrors into the fourth.
         if(this.x < 0 && this.y < 0) {
            result += 3294198;
         } else if(this.x < 0) {
            result = 3294198 - result;
         } else if(this.y < 0) {
            result = 6588397 - result;
         }
         
         return result;
      }
   }
   
   /**
    * Multiplies both components by 1024, turning whole numbers into the fixed-point scale, and
    * returns this vector for chaining.
    */
   public final Vec scaleUp() {
      this.x <<= 10;
      this.y <<= 10;
      return this;
   }
   
   public final void add(Vec other) {
      this.x += other.x;
      this.y += other.y;
   }
   
   public final void addXY(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }
   
   public final void subtract(Vec other) {
      this.x -= other.x;
      this.y -= other.y;
   }
   
   /**
    * For example, factor 512 halves the vector and 2048 doubles it.
    */
   public final void scale(int factor) {
      this.x = (int)((long)this.x * factor >> 10);
      this.y = (int)((long)this.y * factor >> 10);
   }
   
   public final void divide(int divisor) {
      this.x /= divisor;
      this.y /= divisor;
   }
   
   /**
    * Divides by divisor / 1024, so divisor 512 doubles the vector.
    */
   public final void divideScaled(int divisor) {
      this.x = (int)(((long)this.x << 10) / divisor);
      this.y = (int)(((long)this.y << 10) / divisor);
   }
   
   public final Vec plus(Vec other) {
      return new Vec(this.x + other.x, this.y + other.y);
   }
   
   public final Vec minus(Vec other) {
      return new Vec(this.x - other.x, this.y - other.y);
   }
   
   public final int cross(Vec other) {
      return this.x * other.y - this.y * other.x;
   }
   
   public final boolean isZero() {
      return this.x == 0 && this.y == 0;
   }
   
   public final void copyFrom(Vec other) {
      this.x = other.x;
      this.y = other.y;
   }
   
   public final void setXY(int x, int y) {
      this.x = x;
      this.y = y;
   }
   
   public final int normalize() {
      int length = this.length();
      // A vector already of length 1024 is left as is; either way the length before normalizing is
      // returned.
      if(length == 1024) {
         return length;
      } else {
         this.x = (int)(((long)this.x << 10) / length);
         this.y = (int)(((long)this.y << 10) / length);
         return length;
      }
   }
   
   public final void snapToAxis() {
      // Axis and diagonal directions get exact unit values, 724 being 1024 divided by the square
      // root of 2 and rounded, and a zero vector becomes (0, 1024). Other directions fall back to
      // normalize.
      if(this.x == 0) {
         this.y = this.y < 0?-1024:1024;
      } else if(this.y == 0) {
         this.x = this.x < 0?-1024:1024;
      } else if(this.x == this.y) {
         if(this.x < 0) {
            this.x = this.y = -724;
         } else {
            this.x = this.y = 724;
         }
      } else if(this.x == -this.y) {
         if(this.x < 0) {
            this.x = -724;
            this.y = 724;
         } else {
            this.x = 724;
            this.y = -724;
         }
      } else {
         this.normalize();
      }
   }
   
   public final int length() {
      return MathUtil.distance(this.x, this.y);
   }
   
   /**
    * The squared length is summed in long and divided by 1024 before narrowing to int.
    */
   public final int lengthSqShifted() {
      return (int)((long)this.x * this.x + (long)this.y * this.y >> 10);
   }
   
   /**
    * Kept in long because the square of a component above 46340 already exceeds the int range.
    */
   public final long lengthSquared() {
      return (long)this.x * this.x + (long)this.y * this.y;
   }
}
