package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Navigator {
   public static int[] tileOffsets = new int[]{160, 0, 400};
   public static short[] tileMasks = new short[256];
   public static int[] bitOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   public static int[] routes = new int[]{60};
   public static int[] routeTargets = new int[]{0};
   public Main main;
   public Level level;
   public Image[] images;
   public int[] viewport = new int[4];
   public int current;
   public int target;
   public int previous = -1;
   public byte tier;
   public byte savedTier;
   public int stage;
   public int visits;
   public int timeout;
   public int idleTicks;
   public int pendingTicks;
   public int achievementCount;
   public int flags;
   public int messageX;
   public int messageY;

   public Navigator(Main main, Level level) {
      this.main = main;
      this.level = level;
   }

   public final void start() {
   }

   public final void clear() {
   }

   public final void update() {
   }

   public final void onInput(int keyCode) {
   }

   public final void onRelease(int keyCode) {
   }

   public final void draw(Graphics g) {
   }

   public final void advance() {
      ++this.stage;
   }

   public final void addDelay(int ticks) {
      this.timeout += ticks;
   }

   public final void showMessage(int id) {
   }

   public final void setTrail(int[] result) {
   }

   public final void spawnEffect(int x, int y, int type) {
   }

   public final void spawnBurst(int x, int y, int count, int type) {
   }

   public final void markArea(int x, int y, int points, int ticks) {
   }

   public final void markStrip(int x, int y, int width, int type) {
   }

   public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
      return true;
   }
}
