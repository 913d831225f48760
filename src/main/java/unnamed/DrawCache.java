package unnamed;

import java.util.Vector;

/**
 * The physics world of a level, and the list of what it draws: the tile shapes that build() makes
 * from Main.buildLevelTables' positions table, the moving shapes of the bots, the bodies, the loose
 * particles (contacts) and loose sprites. step() moves them all, resolves their collisions and
 * calls the Level's callbacks.
 */
public final class DrawCache {
   /**
    * Share of the sliding motion that a part keeps when it touches the level (1024 all).
    */
   private static final int GRIP = 512;
   private static final int SLIDE = 990;
   /**
    * A sticky hold lets go once it is stretched further than this.
    */
   private static final int HOLD = 4096;
   /**
    * How close a part must come to a surface to count as touching it.
    */
   private static final int SKIN = 1024;
   private static final int ITERATIONS = 3;
   public Level level;
   /**
    * What Polygon.move reports to; build() sets it to this cache.
    */
   public DrawCache tracker;
   /**
    * How many contacts the cache keeps at most; past it the oldest loose particle goes.
    */
   public int capacity;
   /**
    * The level's views, as Level sets them; the world does not read them.
    */
   public int[][] viewport;
   /**
    * The contacts (Contact) in the world.
    */
   public Vector contacts;
   /**
    * The bodies in drawing order, by layer; ready tells whether it is up to date.
    */
   public Vector sorted;
   /**
    * The bodies (Entity) in the world.
    */
   public Vector bodies;
   /**
    * The cells that one body touched in a step, x and y.
    */
   public int[][] touchedCells;
   public boolean ready;
   public boolean active;
   /**
    * Set once a level is built: a body made after that adds itself.
    */
   public boolean enabled;
   /**
    * The tile shapes, each a chain of points from its cell's corner; id is the cell's index.
    */
   public Polygon[] tiles;
   public int tileCount;
   public Sprite[] sprites;
   public int spriteCount;
   /**
    * The moving shapes of the bots; id is the index.
    */
   public Polygon[] botShapes;
   public int botShapeCount;
   /**
    * Per cell: true where a sticky body holds on.
    */
   public boolean[] stickyCells;
   /**
    * Not used by the world; Level.reset clears it with the rest.
    */
   public int[] weights;
   /**
    * Per cell: the index of its first shape in tiles, or -1.
    */
   public int[] firstShape;
   /**
    * Per moving shape: how far it moved since the last step.
    */
   public int[][] carried;
   /**
    * Not used by the world; Level.reset clears them with the rest.
    */
   public int[] lastFrame;
   public Sprite[] buffer;
   public Object owner;
   /**
    * Per cell: the surface its shapes were made from; a changed surface is made again.
    */
   public byte[] builtSurfaces;
   private byte[][] surface;
   private byte[][] tileIds;
   private Vec[][] shapes;
   private boolean[] stickyTiles;
   private int cols;
   private int rows;
   private int nextId;
   private Vector touches = new Vector();

   public final void build(byte[][] surface, byte[][] tileIds, Vec[][] shapes, boolean[] stickyTiles, int entityCount, int botCount, int contactCount) {
      this.surface = surface;
      this.tileIds = tileIds;
      this.shapes = shapes;
      this.stickyTiles = stickyTiles;
      this.cols = surface.length;
      this.rows = surface[0].length;
      int cells = this.cols * this.rows;
      this.firstShape = new int[cells];
      this.builtSurfaces = new byte[cells];
      this.stickyCells = new boolean[cells];
      this.tiles = new Polygon[cells + 16];
      this.tileCount = 0;
      for(int x = 0; x < this.cols; ++x) {
         for(int y = 0; y < this.rows; ++y) {
            this.makeCell(x, y);
         }
      }

      this.tracker = this;
      this.botShapes = new Polygon[botCount];
      this.carried = new int[botCount][2];
      this.botShapeCount = 0;
      Level level = this.level;
      for(int i = 0; i < botCount; ++i) {
         Polygon shape = level.bots[i].shape;
         shape.id = this.botShapeCount;
         this.botShapes[this.botShapeCount++] = shape;
         int[] box = shape.worldBounds();
         // a rope that ends on a bot moves with it
         for(int j = 0; j < level.ropes.length; ++j) {
            Vec end = level.ropes[j].position;
            if(end != null && end.x >= box[0] && end.x <= box[2] && end.y >= box[1] && end.y <= box[3]) {
               shape.addPoint(end);
            }
         }
      }

      this.capacity = Math.max(this.capacity, contactCount);
      this.sprites = new Sprite[contactCount];
      this.spriteCount = 0;
      for(int i = 0; i < level.units.length; ++i) {
         if(!level.units[i].isDead()) {
            this.addEntity(level.units[i].body);
         }
      }

      for(int i = 0; i < level.buildings.length; ++i) {
         this.addEntity(level.buildings[i].entity);
         level.buildings[i].onLink();
      }

      for(int i = 0; i < level.enemies.length; ++i) {
         if(level.enemies[i].contact != null) {
            this.addContact(level.enemies[i].contact);
         }
      }

      this.enabled = true;
   }

   /**
    * Makes the shapes of one cell from its surface: the surface's list of corners, split where it
    * holds null.
    */
   private void makeCell(int x, int y) {
      int cell = x * this.rows + y;
      byte kind = this.surface[x][y];
      this.builtSurfaces[cell] = kind;
      this.firstShape[cell] = -1;
      byte tile = this.tileIds[x][y];
      this.stickyCells[cell] = tile >= 0 && this.stickyTiles[tile];
      if(kind < 0) {
         return;
      }

      Vec origin = new Vec(x << 15, y << 15);
      Vec[] corners = this.shapes[kind];
      int from = 0;
      for(int i = 0; i <= corners.length; ++i) {
         if(i == corners.length || corners[i] == null) {
            if(i - from > 1) {
               Vec[] chain = new Vec[i - from];
               System.arraycopy(corners, from, chain, 0, chain.length);
               if(this.tileCount == this.tiles.length) {
                  Polygon[] grown = new Polygon[this.tileCount << 1];
                  System.arraycopy(this.tiles, 0, grown, 0, this.tileCount);
                  this.tiles = grown;
               }

               Polygon shape = new Polygon(this, chain, origin);
               shape.id = cell;
               if(this.firstShape[cell] == -1) {
                  this.firstShape[cell] = this.tileCount;
               }

               this.tiles[this.tileCount++] = shape;
            }

            from = i + 1;
         }
      }
   }

   public final void updateBounds(int id, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY, int minX, int minY, int maxX, int maxY) {
      this.carried[id][0] += minX - oldMinX;
      this.carried[id][1] += minY - oldMinY;
   }

   public final void addEntity(Entity entity) {
      if(!this.bodies.contains(entity)) {
         this.bodies.addElement(entity);
         this.ready = false;
      }
   }

   public final void removeEntity(Entity entity) {
      this.bodies.removeElement(entity);
      this.ready = false;
   }

   /**
    * Removes the contact with this id.
    */
   public final void removeContact(int id) {
      for(int i = 0; i < this.contacts.size(); ++i) {
         if(((Contact)this.contacts.elementAt(i)).id == id) {
            this.contacts.removeElementAt(i);
            return;
         }
      }
   }

   public final void addContact(Contact contact) {
      if(this.contacts.size() >= this.capacity) {
         for(int i = 0; i < this.contacts.size(); ++i) {
            if(((Contact)this.contacts.elementAt(i)).owner == null) {
               this.contacts.removeElementAt(i);
               break;
            }
         }
      }

      contact.id = ++this.nextId;
      this.contacts.addElement(contact);
   }

   public final void addSprite(Sprite sprite) {
      if(this.spriteCount < this.sprites.length) {
         this.sprites[this.spriteCount++] = sprite;
      }
   }

   /**
    * The bodies in drawing order.
    */
   public final Vector drawOrder() {
      if(!this.ready) {
         this.sorted.removeAllElements();
         for(int layer = 0; layer < 4; ++layer) {
            for(int i = 0; i < this.bodies.size(); ++i) {
               if(((Entity)this.bodies.elementAt(i)).layer == layer) {
                  this.sorted.addElement(this.bodies.elementAt(i));
               }
            }
         }

         this.ready = true;
      }

      return this.sorted;
   }

   /**
    * Moves the world one step.
    */
   public final void step() {
      if(!this.active || this.firstShape == null) {
         return;
      }

      // the callbacks may take a body out of the world: sizes are read again each time
      Vector bodies = this.bodies;
      for(int i = 0; i < bodies.size(); ++i) {
         ((Entity)bodies.elementAt(i)).integrate();
      }

      for(int i = 0; i < this.contacts.size(); ++i) {
         Entity.move(((Contact)this.contacts.elementAt(i)).sprite, Entity.GRAVITY);
      }

      for(int i = 0; i < this.spriteCount; ++i) {
         Entity.move(this.sprites[i], Entity.GRAVITY);
      }

      this.touches.removeAllElements();
      for(int pass = 0; pass < ITERATIONS; ++pass) {
         boolean last = pass == ITERATIONS - 1;
         for(int i = 0; i < bodies.size(); ++i) {
            Entity body = (Entity)bodies.elementAt(i);
            body.solve();
            for(int j = 0; j < body.edges.size(); ++j) {
               Edge2 rope = (Edge2)body.edges.elementAt(j);
               if(rope.start != null && !rope.solve()) {
                  this.level.main.playSound(9);
                  this.level.notifyEntity(body);
               }
            }
         }

         for(int i = 0; i < bodies.size(); ++i) {
            Entity body = (Entity)bodies.elementAt(i);
            if(body.collides) {
               int touched = 0;
               for(int j = 0; j < body.outline; ++j) {
                  touched = this.collideLevel(body.parts[j], 0, body, touched, last);
               }

               if(last) {
                  for(int j = 0; j < touched; ++j) {
                     this.level.onEntityTile(body, this.touchedCells[j][0], this.touchedCells[j][1]);
                  }
               }
            }
         }

         for(int i = 0; i < bodies.size(); ++i) {
            Entity a = (Entity)bodies.elementAt(i);
            for(int j = i + 1; j < bodies.size(); ++j) {
               Entity b = (Entity)bodies.elementAt(j);
               if(a.collides && b.collides && !a.isLinked(b) && !b.isLinked(a) && overlap(a.getBounds(), b.getBounds(), 4096)) {
                  boolean hit = this.collideBodies(a, b, last) | this.collideBodies(b, a, last);
                  if(hit && last) {
                     this.touches.addElement(a);
                     this.touches.addElement(b);
                  }
               }
            }
         }
      }

      for(int i = 0; i < this.contacts.size(); ++i) {
         Contact contact = (Contact)this.contacts.elementAt(i);
         Sprite s = contact.sprite;
         int touched = this.collideLevel(s, contact.radius, null, 0, true);
         if(touched > 0 && contact.pinned) {
            s.flags |= 4;
         }

         for(int j = 0; j < touched; ++j) {
            this.level.onContactTile(contact, this.touchedCells[j][0], this.touchedCells[j][1]);
         }

         for(int j = 0; !contact.pinned && j < bodies.size(); ++j) {
            Entity body = (Entity)bodies.elementAt(j);
            if(body.collides && this.collideContact(body, contact)) {
               this.level.onCollision(body, contact);
            }
         }
      }

      for(int i = 0; i < this.spriteCount; ++i) {
         this.collideLevel(this.sprites[i], 2048, null, 0, true);
      }

      for(int i = 0; i < bodies.size(); ++i) {
         ((Entity)bodies.elementAt(i)).finish();
      }

      for(int i = 0; i < this.touches.size(); i += 2) {
         Entity a = (Entity)this.touches.elementAt(i);
         Entity b = (Entity)this.touches.elementAt(i + 1);
         a.parent = b;
         b.target = a;
         Level.linkEntities(a, b);
      }

      for(int i = 0; i < this.botShapeCount; ++i) {
         this.carried[i][0] = this.carried[i][1] = 0;
      }
   }

   static boolean overlap(int[] a, int[] b, int margin) {
      return a[2] + margin >= b[0] && a[0] - margin <= b[2] && a[3] + margin >= b[1] && a[1] - margin <= b[3];
   }

   /**
    * Pushes a sprite of the radius out of the tile shapes and bot shapes near it. On the last
    * pass it marks the touch, slows the sliding, lets a sticky body hold on and adds the touched
    * cells to touchedCells after the first touched ones. Returns how many cells it holds.
    */
   private int collideLevel(Sprite s, int radius, Entity body, int touched, boolean last) {
      if((s.flags & 4) != 0) {
         return touched;
      }

      int cx = s.position.x >> 15;
      int cy = s.position.y >> 15;
      for(int x = cx - 1; x <= cx + 1; ++x) {
         for(int y = cy - 1; y <= cy + 1; ++y) {
            if(x >= 0 && y >= 0 && x < this.cols && y < this.rows) {
               int cell = x * this.rows + y;
               if(this.builtSurfaces[cell] != this.surface[x][y]) {
                  this.makeCell(x, y);
               }

               for(int k = this.firstShape[cell]; k >= 0 && k < this.tileCount && this.tiles[k].id == cell; ++k) {
                  if(this.collideShape(s, radius, this.tiles[k], body, last, this.stickyCells[cell], null)) {
                     touched = this.mark(x, y, touched);
                  }
               }
            }
         }
      }

      for(int i = 0; i < this.botShapeCount; ++i) {
         Polygon shape = this.botShapes[i];
         int[] box = shape.worldBounds();
         if(s.position.x >= box[0] - radius - SKIN && s.position.x <= box[2] + radius + SKIN && s.position.y >= box[1] - radius - SKIN && s.position.y <= box[3] + radius + SKIN) {
            this.collideShape(s, radius, shape, body, last, true, this.carried[i]);
         }
      }

      return touched;
   }

   private int mark(int x, int y, int touched) {
      for(int i = 0; i < touched; ++i) {
         if(this.touchedCells[i][0] == x && this.touchedCells[i][1] == y) {
            return touched;
         }
      }

      if(touched < this.touchedCells.length) {
         this.touchedCells[touched][0] = x;
         this.touchedCells[touched][1] = y;
         ++touched;
      }

      return touched;
   }

   /**
    * One chain of segments; each pushes out along its outward normal, the left of its direction
    * (y grows downwards), what comes at it from the front. A moving shape carries what touches it.
    */
   private boolean collideShape(Sprite s, int radius, Polygon shape, Entity body, boolean last, boolean sticky, int[] carried) {
      Vec[] points = shape.points;
      Vec origin = shape.origin;
      boolean touching = false;
      for(int i = 0; i + 1 < points.length; ++i) {
         int ax = origin.x + points[i].x;
         int ay = origin.y + points[i].y;
         int dx = origin.x + points[i + 1].x - ax;
         int dy = origin.y + points[i + 1].y - ay;
         int length = MathUtil.distance(dx, dy);
         if(length == 0) {
            continue;
         }

         int nx = (int)(((long)dy << 10) / length);
         int ny = (int)(((long)-dx << 10) / length);
         Vec p = s.position;
         int d = (int)((long)(p.x - ax) * nx + (long)(p.y - ay) * ny >> 10);
         if(d >= radius + SKIN) {
            continue;
         }

         int before = (int)((long)(s.previous.x - ax) * nx + (long)(s.previous.y - ay) * ny >> 10);
         if(before < -radius - 4096) {
            continue;
         }

         // where along the segment the sprite crosses it
         int cx = p.x;
         int cy = p.y;
         if(before > d && d < 0) {
            cx = s.previous.x + (int)((long)(p.x - s.previous.x) * before / (before - d));
            cy = s.previous.y + (int)((long)(p.y - s.previous.y) * before / (before - d));
         }

         long along = (long)(cx - ax) * dx + (long)(cy - ay) * dy;
         if(along < 0L || along > (long)length * length) {
            continue;
         }

         touching = true;
         if(d < radius) {
            p.x += (int)((long)nx * (radius - d) >> 10);
            p.y += (int)((long)ny * (radius - d) >> 10);
         }

         if(last) {
            this.touch(s, nx, ny, body, sticky);
         }
      }

      if(touching && carried != null) {
         s.position.addXY(carried[0], carried[1]);
         s.previous.addXY(carried[0], carried[1]);
      }

      return touching;
   }

   /**
    * The part touches a surface with outward normal (nx, ny): it loses the motion into the
    * surface and some of its sliding, and a sticky body holds the part where it is.
    */
   private void touch(Sprite s, int nx, int ny, Entity body, boolean sticky) {
      if((s.flags & 1) == 0) {
         int vx = s.position.x - s.previous.x;
         int vy = s.position.y - s.previous.y;
         int into = (int)((long)vx * nx + (long)vy * ny >> 10);
         if(into < 0) {
            vx -= (int)((long)into * nx >> 10);
            vy -= (int)((long)into * ny >> 10);
         }

         int keep = sticky ? GRIP : SLIDE;
         s.previous.x = s.position.x - (int)((long)vx * keep >> 10);
         s.previous.y = s.position.y - (int)((long)vy * keep >> 10);
      }

      s.flags |= 1;
      if(body != null) {
         body.flags |= 3;
         body.normalSum.addXY(-nx, -ny);
         if(sticky && (body.contactMask & 1) != 0 && body.holdCount < body.holds.length && !held(body.holds, body.holdCount, s)) {
            Edge2 hold = new Edge2(s, new Vec(s.position), 1024, HOLD, 6 + (MathUtil.random.nextInt() & 15));
            hold.normal = new Vec(nx, ny);
            body.holds[body.holdCount++] = hold;
         }
      }
   }

   private static boolean held(Edge2[] holds, int count, Sprite s) {
      for(int i = 0; i < count; ++i) {
         if(holds[i].start == s) {
            return true;
         }
      }

      return false;
   }

   /**
    * The side of the body's outline nearest to the point: for a point inside, the side it is
    * least deep behind; for one outside, the side it faces within reach. Returns its index, or -1,
    * and leaves in side[0..2] its outward normal and the point's distance in front of it.
    */
   private static int nearest(Entity body, Vec p, boolean inside, int[] side) {
      int found = -1;
      side[2] = inside ? Integer.MIN_VALUE : Integer.MAX_VALUE;
      for(int j = 0; j < body.outline; ++j) {
         Vec u = body.parts[j].position;
         Vec v = body.parts[(j + 1) % body.outline].position;
         int dx = v.x - u.x;
         int dy = v.y - u.y;
         int length = MathUtil.distance(dx, dy);
         long along = (long)(p.x - u.x) * dx + (long)(p.y - u.y) * dy;
         if(length == 0 || !inside && (along < 0L || along > (long)length * length)) {
            continue;
         }

         int nx = (int)(((long)dy << 10) / length);
         int ny = (int)(((long)-dx << 10) / length);
         int d = (int)((long)(p.x - u.x) * nx + (long)(p.y - u.y) * ny >> 10);
         if(inside ? d > side[2] : d >= 0 && d < side[2]) {
            side[0] = nx;
            side[1] = ny;
            side[2] = d;
            found = j;
         }
      }

      return found;
   }

   /**
    * Moves the sprite out along the normal by depth and the side's two ends back, by their
    * masses; held sprites do not move.
    */
   private static void separate(Sprite p, Sprite u, Sprite v, int[] side, int depth) {
      int wp = (p.flags & 4) != 0 ? 0 : 1048576 / p.mass;
      int wq = ((u.flags & 4) != 0 ? 0 : 524288 / u.mass) + ((v.flags & 4) != 0 ? 0 : 524288 / v.mass);
      if(wp + wq > 0) {
         int mx = (int)((long)side[0] * depth >> 10);
         int my = (int)((long)side[1] * depth >> 10);
         p.position.addXY(mx * wp / (wp + wq), my * wp / (wp + wq));
         u.position.addXY(-mx * wq / (wp + wq), -my * wq / (wp + wq));
         v.position.addXY(-mx * wq / (wp + wq), -my * wq / (wp + wq));
      }
   }

   /**
    * Pushes the outline parts of a that are inside b out through b's nearest side, and b back.
    */
   private boolean collideBodies(Entity a, Entity b, boolean last) {
      boolean hit = false;
      int[] side = new int[3];
      for(int i = 0; i < a.outline; ++i) {
         Sprite p = a.parts[i];
         int j;
         if(!b.containsPoint(p.position) || (j = nearest(b, p.position, true, side)) < 0) {
            continue;
         }

         Sprite u = b.parts[j];
         separate(p, u, b.parts[(j + 1) % b.outline], side, -side[2]);
         hit = true;
         if(last) {
            p.flags |= 1;
            a.flags |= 1;
            b.flags |= 1;
            a.normalSum.addXY(-side[0], -side[1]);
            b.normalSum.addXY(side[0], side[1]);
            if((a.contactMask & 1) != 0 && a.linkCount < a.links.length && !held(a.links, a.linkCount, p)) {
               Edge2 hold = new Edge2(p, u, 1024, HOLD, -1);
               hold.other = b;
               a.links[a.linkCount++] = hold;
            }
         }
      }

      return hit;
   }

   /**
    * Pushes a contact out of a body, and the body back, its pressure spreading the push; true when
    * they touch.
    */
   private boolean collideContact(Entity body, Contact contact) {
      Sprite s = contact.sprite;
      int r = contact.radius;
      int[] box = body.getBounds();
      Vec p = s.position;
      if(p.x < box[0] - r || p.x > box[2] + r || p.y < box[1] - r || p.y > box[3] + r) {
         return false;
      }

      boolean inside = body.containsPoint(p);
      int[] side = new int[3];
      int j = nearest(body, p, inside, side);
      if(j < 0 || !inside && side[2] >= r) {
         return false;
      }

      separate(s, body.parts[j], body.parts[(j + 1) % body.outline], side, r - side[2]);
      body.inflate();
      s.flags |= 1;
      body.flags |= 1;
      return true;
   }
}
