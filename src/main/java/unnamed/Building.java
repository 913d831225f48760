package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of the level: a rigid body (kind 3) on the cells that Main.loadLevel gives its type,
 * from (x, y) to larger x and smaller y. Type 4 is a round boulder; types 2, 5 and 6 are heavy.
 * Its parts are the outline, then the corners and centres of its cells that the level's paths
 * attach to. state is 4 while no rope of its own holds it, 0 while one does.
 */
public final class Building {
   private static final int[] WIDTH = new int[]{1, 3, 3, 1, 2, 1, 1, 2, 4};
   private static final int[] HEIGHT = new int[]{1, 1, 1, 3, 2, 1, 3, 1, 1};
   /**
    * Which of the outlines draws each type's outline.
    */
   private static final int[] OUTLINE = new int[]{0, 1, 1, 2, 3, 0, 2, 4, 4};
   private static final int[] COLOURS = new int[]{0x8A6A3A, 0x8A6A3A, 0x707070, 0x8A6A3A, 0x606060, 0x707070, 0x707070, 0x8A6A3A, 0x8A6A3A};
   public static Spawner[] outlines;
   public Entity entity;
   public Level level;
   public int state;
   private byte type;
   private int x;
   private int y;

   public Building(Level level, byte type, int x, int y) {
      this.level = level;
      this.type = type;
      this.x = x;
      this.y = y;
   }

   public final void init() {
      int w = WIDTH[this.type];
      int h = HEIGHT[this.type];
      int left = this.x << 15;
      int top = this.y - h + 1 << 15;
      Vector points = new Vector();
      if(this.type == 4) {
         for(int i = 0; i < 10; ++i) {
            Vec p = new Vec(i * 6588397 / 10, 31744L);
            p.addXY(left + 32768, top + 32768);
            points.addElement(p);
         }
      } else {
         points.addElement(new Vec(left, top));
         points.addElement(new Vec(left + (w << 15), top));
         points.addElement(new Vec(left + (w << 15), top + (h << 15)));
         points.addElement(new Vec(left, top + (h << 15)));
      }

      int outline = points.size();
      for(int i = 0; i <= w; ++i) {
         for(int j = 0; j <= h; ++j) {
            if(this.type == 4 || i > 0 && i < w || j > 0 && j < h) {
               points.addElement(new Vec(left + (i << 15), top + (j << 15)));
            }

            if(i < w && j < h) {
               points.addElement(new Vec(left + (i << 15) + 16384, top + (j << 15) + 16384));
            }
         }
      }

      Vec[] all = new Vec[points.size()];
      points.copyInto(all);
      this.entity = new Entity(0, false, true, true, this.type == 2 || this.type == 5 || this.type == 6);
      this.entity.kind = 3;
      this.entity.owner = this;
      this.entity.layer = 1;
      this.entity.setSprites(all, 4096);
      this.entity.outline = outline;
      this.entity.settle();
      this.entity.relax();
      this.state = 4;
   }

   /**
    * The level tells the block that its ropes changed: it hangs while one of them holds.
    */
   public final void onLink() {
      this.state = 4;
      for(int i = 0; i < this.entity.edges.size(); ++i) {
         if(((Edge2)this.entity.edges.elementAt(i)).start != null) {
            this.state = 0;
         }
      }
   }

   final void draw(Graphics g) {
      this.entity.draw(g, Vec.ZERO, COLOURS[this.type]);
      Spawner outline = outlines[OUTLINE[this.type]];
      outline.update(this.entity.parts, this.entity.pivot);
      outline.draw(g, 0x302010);
   }
}
