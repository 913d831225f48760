package unnamed;

import java.util.Random;

/**
 * Fixed-point helpers in the units that Vec documents: 1024 is 1.0 and 6588397 is a full turn.
 */
public final class MathUtil {
   /**
    * sin over a quarter turn in 257 steps, 1024 as 1.0; index 256 is a quarter turn.
    */
   public static final int[] sinTable = new int[257];
   /**
    * atan(i / 255) for i in 0..255, in turn units shifted right by 10.
    */
   public static final int[] atanTable = new int[256];
   public static final Random random = new Random();

   static {
      for(int i = 0; i <= 256; ++i) {
         sinTable[i] = (int)Math.round(Math.sin(i * Math.PI / 512.0) * 1024.0);
      }

      for(int i = 0; i < 256; ++i) {
         atanTable[i] = (int)Math.round(Math.atan(i / 255.0) * 6588397.0 / (2.0 * Math.PI) / 1024.0);
      }
   }

   /**
    * Length of (x, y), computed in long so that world coordinates do not overflow.
    */
   public static int distance(int x, int y) {
      long squared = (long)x * x + (long)y * y;
      long root = (long)Math.sqrt((double)squared);
      while(root * root > squared) {
         --root;
      }

      while((root + 1) * (root + 1) <= squared) {
         ++root;
      }

      return (int)root;
   }
}
