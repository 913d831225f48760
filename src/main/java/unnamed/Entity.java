package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Entity {
   public int kind;
   public Object owner;
   public int layer;
   public Sprite[] parts;
   public Edge[] joints;
   public Edge2[] links;
   public int linkCount;
   public Edge2[] entities;
   public int entityCount;
   public Vector edges = new Vector();
   public Vector ropes = new Vector();
   public int[] tags;
   public Vec[] cache;
   public Vec pivot = new Vec();
   public Entity parent;
   public Entity target;
   public int flags;
   public int gravity = 1024;
   public int contactMask;
   public int width;
   public boolean frozen;

   public Entity(int contactMask, boolean soft, boolean collides, boolean rigid, boolean heavy) {
      this.contactMask = contactMask;
   }

   public final void setSprites(Vec[] points, int mass) {
      this.parts = new Sprite[points.length];
      for(int i = 0; i < points.length; ++i) {
         this.parts[i] = new Sprite(points[i], mass);
      }
   }

   public final void configure(int speed, int limit, int step) {
   }

   public final void settle() {
   }

   public final void relax() {
   }

   public final void build() {
   }

   public final void attach(Sprite node) {
      this.ropes.addElement(node);
   }

   public final void link(Entity other) {
   }

   public final Vec getPosition() {
      return new Vec(this.pivot);
   }

   public final int[] getBounds() {
      return new int[4];
   }

   public final Vec getMomentum() {
      return new Vec();
   }

   public final Vec getNormal() {
      return new Vec();
   }

   public final int getSlope() {
      return this.width;
   }

   public final boolean containsPoint(Vec point) {
      return false;
   }

   public final void push(Vec velocity) {
   }

   public final void applyImpulse(Vec impulse) {
   }

   public final void stop() {
   }

   public final void solve() {
   }

   public final void integrate() {
   }

   public final void collideFloor(int level, int lift, int drag, boolean solid) {
   }

   public final void draw(Graphics g, Vec offset, int colour) {
   }
}
