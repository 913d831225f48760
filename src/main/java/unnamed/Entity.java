package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A body made of point masses (parts) that keeps its shape: each solve pulls the parts towards
 * their rest shape, turned and moved to where the body is now, and a soft body also keeps the
 * length of its outline springs. World units are pixels shifted left by 10 and y grows downwards.
 * The first parts, in order, are the outline; a block adds the centres of its cells after them.
 */
public final class Entity {
   /**
    * Gravity in world units per step squared, at gravity 1024.
    */
   static final int GRAVITY = 600;
   /**
    * A force of f on a part of mass 1024 changes its velocity by 2f in a step.
    */
   static final int FORCE_SCALE = 2048;
   public int kind;
   public Object owner;
   public int layer;
   public Sprite[] parts;
   /**
    * The outline springs of a soft body; Edge.index points into springLengths, their rest lengths.
    */
   public Edge[] springs;
   public int[] springLengths;
   /**
    * Parts held to the parts of other bodies (sticky mode), and the plain links that link()
    * makes, which have no parts; other is the body at the far end.
    */
   public Edge2[] links = new Edge2[16];
   public int linkCount;
   /**
    * Parts held to points of the level (sticky mode).
    */
   public Edge2[] holds = new Edge2[16];
   public int holdCount;
   /**
    * The ropes (Edge2) that this body owns, from the level's paths.
    */
   public Vector edges = new Vector();
   /**
    * The rope nodes (Sprite) attached to this body, stepped with it.
    */
   public Vector ropeNodes = new Vector();
   /**
    * The rest shape: each part's offset from the centre.
    */
   public Vec[] restShape;
   /**
    * The centre of the parts.
    */
   public Vec pivot = new Vec();
   /**
    * The body that this one touched last, and the last body that touched it.
    */
   public Entity parent;
   public Entity target;
   /**
    * 1: a part touches something; 2: a part touches the level itself.
    */
   public int flags;
   public int gravity = 1024;
   /**
    * Bit 1: parts stick to what they touch.
    */
   public int contactMask;
   /**
    * The area of the rest shape, in pixels squared times 1024.
    */
   public int restArea;
   /**
    * The area after the last step (see inflate): a body's own fall only squashes it, while what
    * presses on it step after step can still flatten it.
    */
   private int lastArea;
   public boolean frozen;
   boolean soft;
   boolean collides;
   boolean rigid;
   boolean heavy;
   int outline;
   private int stiffness = 1024;
   private int[] bounds = new int[4];
   private Vec velocity = new Vec();
   private Vec normal = new Vec();
   Vec normalSum = new Vec();

   public Entity(int contactMask, boolean soft, boolean collides, boolean rigid, boolean heavy) {
      this.contactMask = contactMask;
      this.soft = soft;
      this.collides = collides;
      this.rigid = rigid;
      this.heavy = heavy;
   }

   public final void setSprites(Vec[] points, int mass) {
      this.parts = new Sprite[points.length];
      for(int i = 0; i < points.length; ++i) {
         this.parts[i] = new Sprite(points[i], this.heavy ? mass << 1 : mass);
      }

      this.outline = points.length;
   }

   /**
    * How strongly the outline springs keep their length (1024 fully); limit and step are -1 for a
    * body, as in Level.ROPE_LIMIT and ROPE_STEP.
    */
   public final void configure(int speed, int limit, int step) {
      this.stiffness = speed;
   }

   /**
    * Takes the parts' present places as the rest shape.
    */
   public final void settle() {
      int n = this.parts.length;
      this.centre(this.pivot);
      this.restShape = new Vec[n];
      for(int i = 0; i < n; ++i) {
         this.restShape[i] = this.parts[i].position.minus(this.pivot);
      }

      if(this.soft) {
         this.springs = new Edge[this.outline * 2];
         this.springLengths = new int[this.springs.length];
         for(int i = 0; i < this.springs.length; ++i) {
            int from = i >> 1;
            int to = (from + 1 + (i & 1)) % this.outline;
            this.springs[i] = new Edge(this.parts[from], this.parts[to], i);
            this.springLengths[i] = MathUtil.distance(this.parts[to].position.x - this.parts[from].position.x, this.parts[to].position.y - this.parts[from].position.y);
         }
      }

      this.restArea = this.getArea();
      this.finish();
   }

   /**
    * Brings every part, and every rope node attached, to rest.
    */
   public final void relax() {
      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i].previous.copyFrom(this.parts[i].position);
         this.parts[i].force.setXY(0, 0);
      }

      for(int i = 0; i < this.ropeNodes.size(); ++i) {
         Sprite node = (Sprite)this.ropeNodes.elementAt(i);
         node.previous.copyFrom(node.position);
      }

      this.velocity.setXY(0, 0);
   }

   /**
    * Called once the level's paths are attached: the body and its ropes start at rest.
    */
   public final void build() {
      this.settle();
      this.relax();
   }

   public final void attach(Sprite node) {
      this.ropeNodes.addElement(node);
   }

   /**
    * Links this body to another one: linked bodies do not collide with each other.
    */
   public final void link(Entity other) {
      if(other != null && other != this && !this.isLinked(other) && this.linkCount < this.links.length) {
         Edge2 record = new Edge2((Sprite)null, (Sprite)null, 0, -1, -1);
         record.other = other;
         this.links[this.linkCount++] = record;
      }
   }

   final boolean isLinked(Entity other) {
      for(int i = 0; i < this.linkCount; ++i) {
         if(this.links[i].other == other) {
            return true;
         }
      }

      return false;
   }

   public final Vec getPosition() {
      return new Vec(this.pivot);
   }

   /**
    * minX, minY, maxX, maxY of the parts as the last step left them.
    */
   public final int[] getBounds() {
      return this.bounds;
   }

   /**
    * The mean velocity of the parts in the last step, before collisions.
    */
   public final Vec getVelocity() {
      return new Vec(this.velocity);
   }

   /**
    * The mean direction, 1024 long, from the body to what it touched in the last step; zero when
    * it touched nothing.
    */
   public final Vec getNormal() {
      return new Vec(this.normal);
   }

   /**
    * The signed area of the outline in the units of restArea; it nears 0 as the body is crushed.
    */
   public final int getArea() {
      long area = 0L;
      for(int i = 0; i < this.outline; ++i) {
         Vec a = this.parts[i].position;
         Vec b = this.parts[(i + 1) % this.outline].position;
         area += (long)a.x * b.y - (long)b.x * a.y;
      }

      return (int)(area >> 11);
   }

   public final boolean containsPoint(Vec point) {
      boolean inside = false;
      for(int i = 0, j = this.outline - 1; i < this.outline; j = i++) {
         Vec a = this.parts[i].position;
         Vec b = this.parts[j].position;
         if(a.y > point.y != b.y > point.y && point.x < a.x + (int)((long)(b.x - a.x) * (point.y - a.y) / (b.y - a.y))) {
            inside = !inside;
         }
      }

      return inside;
   }

   /**
    * Adds the velocity to every part.
    */
   public final void push(Vec velocity) {
      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i].previous.subtract(velocity);
      }
   }

   /**
    * Spreads the impulse over the parts as force for the next step.
    */
   public final void applyImpulse(Vec impulse) {
      int n = this.parts.length;
      for(int i = 0; i < n; ++i) {
         this.parts[i].force.addXY(impulse.x / n, impulse.y / n);
      }
   }

   /**
    * Stops the body and lets go of everything it sticks to.
    */
   public final void stop() {
      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i].previous.copyFrom(this.parts[i].position);
      }

      this.holdCount = 0;
      int kept = 0;
      for(int i = 0; i < this.linkCount; ++i) {
         if(this.links[i].start == null) {
            this.links[kept++] = this.links[i];
         }
      }

      this.linkCount = kept;
   }

   /**
    * Keeps the shape: the parts move towards the rest shape at the body's present place and turn,
    * then the outline springs and the sticky holds pull. A frozen body keeps no shape.
    */
   public final void solve() {
      if(this.frozen) {
         return;
      }

      this.centre(this.pivot);
      long dot = 0L;
      long cross = 0L;
      for(int i = 0; i < this.parts.length; ++i) {
         Vec r = this.restShape[i];
         int qx = this.parts[i].position.x - this.pivot.x;
         int qy = this.parts[i].position.y - this.pivot.y;
         dot += (long)r.x * qx + (long)r.y * qy;
         cross += (long)r.x * qy - (long)r.y * qx;
      }

      long length = (long)Math.sqrt((double)dot * dot + (double)cross * cross);
      if(length > 0L) {
         int cos = (int)(dot * 1024L / length);
         int sin = (int)(cross * 1024L / length);
         int share = this.rigid ? 1024 : 160;
         for(int i = 0; i < this.parts.length; ++i) {
            Sprite p = this.parts[i];
            if((p.flags & 4) == 0) {
               Vec r = this.restShape[i];
               int goalX = this.pivot.x + (int)((long)r.x * cos - (long)r.y * sin >> 10);
               int goalY = this.pivot.y + (int)((long)r.x * sin + (long)r.y * cos >> 10);
               p.position.x += (int)((long)(goalX - p.position.x) * share >> 10);
               p.position.y += (int)((long)(goalY - p.position.y) * share >> 10);
            }
         }
      }

      if(this.springs != null) {
         for(int i = 0; i < this.springs.length; ++i) {
            Edge spring = this.springs[i];
            pull(spring.start, spring.end.position, spring.end, this.springLengths[spring.index], this.stiffness >> 1, true);
         }

         this.inflate();
      }

      for(int i = 0; i < this.holdCount; ++i) {
         if(!this.holds[i].solve()) {
            this.holds[i--] = this.holds[--this.holdCount];
         }
      }

      for(int i = 0; i < this.linkCount; ++i) {
         if(this.links[i].start != null && !this.links[i].solve()) {
            this.links[i--] = this.links[--this.linkCount];
         }
      }
   }

   /**
    * The pressure of a soft body: an outline that lost more than a thirty-second of its rest
    * area since the last step is pushed out along the area's gradient until it has lost only that.
    * Held parts (flag 4) do not move.
    */
   final void inflate() {
      long missing = (long)(this.lastArea - (this.restArea >> 5) - this.getArea()) << 11;
      if(!this.soft || missing <= 0L) {
         return;
      }

      int[] gx = new int[this.outline];
      int[] gy = new int[this.outline];
      long sum = 0L;
      for(int i = 0; i < this.outline; ++i) {
         Vec prev = this.parts[(i + this.outline - 1) % this.outline].position;
         Vec next = this.parts[(i + 1) % this.outline].position;
         gx[i] = next.y - prev.y;
         gy[i] = prev.x - next.x;
         sum += (long)gx[i] * gx[i] + (long)gy[i] * gy[i];
      }

      for(int i = 0; sum > 0L && i < this.outline; ++i) {
         Sprite p = this.parts[i];
         if((p.flags & 4) == 0) {
            p.position.x += (int)(gx[i] * missing / sum);
            p.position.y += (int)(gy[i] * missing / sum);
         }
      }
   }

   /**
    * Moves a part, and the sprite at the far end if there is one, so that their distance comes
    * back to length; a rope (both false) only pulls. Held parts (flag 4) do not move.
    */
   static void pull(Sprite a, Vec target, Sprite b, int length, int speed, boolean both) {
      int dx = target.x - a.position.x;
      int dy = target.y - a.position.y;
      int distance = MathUtil.distance(dx, dy);
      if(distance == 0 || distance <= length && !both) {
         return;
      }

      int wa = (a.flags & 4) != 0 ? 0 : 1048576 / a.mass;
      int wb = b == null || (b.flags & 4) != 0 ? 0 : 1048576 / b.mass;
      if(wa + wb == 0) {
         return;
      }

      long moved = (long)(distance - length) * speed >> 10;
      int mx = (int)(dx * moved / distance);
      int my = (int)(dy * moved / distance);
      a.position.x += mx * wa / (wa + wb);
      a.position.y += my * wa / (wa + wb);
      if(b != null) {
         b.position.x -= mx * wb / (wa + wb);
         b.position.y -= my * wb / (wa + wb);
      }
   }

   /**
    * Moves the parts and the rope nodes for one step. A frozen body only follows its parts.
    */
   public final void integrate() {
      this.flags = 0;
      this.normalSum.setXY(0, 0);
      if(this.frozen) {
         this.finish();
         return;
      }

      // a sticky body that holds on to the level at two places or more hangs there
      int g = (this.contactMask & 1) != 0 && this.holdCount > 1 ? 0 : GRAVITY * this.gravity >> 10;
      long vx = 0L;
      long vy = 0L;
      for(int i = 0; i < this.parts.length; ++i) {
         Sprite p = this.parts[i];
         vx += p.position.x - p.previous.x;
         vy += p.position.y - p.previous.y;
         move(p, g);
      }

      this.velocity.setXY((int)(vx / this.parts.length), (int)(vy / this.parts.length));
      for(int i = 0; i < this.ropeNodes.size(); ++i) {
         move((Sprite)this.ropeNodes.elementAt(i), g);
      }
   }

   /**
    * One Verlet step of a sprite: its motion, a little air drag, its force and gravity. The
    * touch flag is cleared for the collisions of the step to set again.
    */
   static void move(Sprite p, int g) {
      if((p.flags & 4) != 0 || p.mass == Integer.MAX_VALUE) {
         p.force.setXY(0, 0);
         return;
      }

      int vx = p.position.x - p.previous.x;
      int vy = p.position.y - p.previous.y;
      vx -= vx >> 7;
      vy -= vy >> 7;
      p.previous.copyFrom(p.position);
      p.position.x += vx + (int)((long)p.force.x * FORCE_SCALE / p.mass);
      p.position.y += vy + g + (int)((long)p.force.y * FORCE_SCALE / p.mass);
      p.force.setXY(0, 0);
      p.flags &= ~1;
   }

   /**
    * Liquid below the surface y: parts under it are lifted by lift for every 4 pixels they are
    * under it, up to 12, and slowed by drag/32 of their motion; with solid they also cannot sink
    * under it.
    */
   public final void collideLiquid(int surface, int lift, int drag, boolean solid) {
      for(int i = 0; i < this.parts.length; ++i) {
         Sprite p = this.parts[i];
         if(p.position.y > surface) {
            p.force.y -= lift * Math.min(p.position.y - surface, 12288) >> 12;
            p.previous.x += (p.position.x - p.previous.x) * drag >> 5;
            p.previous.y += (p.position.y - p.previous.y) * drag >> 5;
            if(solid) {
               p.position.y = surface;
            }
         }
      }
   }

   /**
    * Works out the centre, bounds and normal after a step.
    */
   final void finish() {
      this.lastArea = this.getArea();
      this.centre(this.pivot);
      int[] b = this.bounds;
      b[0] = b[1] = Integer.MAX_VALUE;
      b[2] = b[3] = Integer.MIN_VALUE;
      for(int i = 0; i < this.parts.length; ++i) {
         Vec p = this.parts[i].position;
         b[0] = Math.min(b[0], p.x);
         b[1] = Math.min(b[1], p.y);
         b[2] = Math.max(b[2], p.x);
         b[3] = Math.max(b[3], p.y);
      }

      this.normal.copyFrom(this.normalSum);
      if(!this.normal.isZero()) {
         this.normal.normalize();
      }
   }

   private void centre(Vec out) {
      long x = 0L;
      long y = 0L;
      for(int i = 0; i < this.parts.length; ++i) {
         x += this.parts[i].position.x;
         y += this.parts[i].position.y;
      }

      out.setXY((int)(x / this.parts.length), (int)(y / this.parts.length));
   }

   /**
    * Fills the outline in the colour, as a fan from the centre; offset is added to every point.
    */
   public final void draw(Graphics g, Vec offset, int colour) {
      g.setColor(colour);
      int cx = this.pivot.x + offset.x >> 10;
      int cy = this.pivot.y + offset.y >> 10;
      for(int i = 0; i < this.outline; ++i) {
         Vec a = this.parts[i].position;
         Vec b = this.parts[(i + 1) % this.outline].position;
         g.fillTriangle(cx, cy, a.x + offset.x >> 10, a.y + offset.y >> 10, b.x + offset.x >> 10, b.y + offset.y >> 10);
      }
   }
}
