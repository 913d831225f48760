/*
 * Holds one level's tile grid, actors and scores, and turns tile contacts and collisions into game
 * effects. loadLevel resets all state, opens the stream for levelId, picks a hint for the
 * navigator's chapter and prepares the DrawCache. It then lets Main read the stream and build its
 * tables, builds the cache and starts the navigator. startLevel records the game type and undoes a
 * failed load. During play the contact callbacks read tileData layers 1 and 2 to trigger traps,
 * remove enemies, damage vehicles, break tiles and set vehicle input flags. World positions carry
 * 15 bits per tile, so a coordinate shifted right by 15 is a tile index, while a shift by 10 gives
 * the scale passed to showPoints.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.DataInputStream;
import java.util.Vector;

public final class Level {
   public static final int[] ROPE_SPEED = new int[]{1024, 1024, 682, 341, 1024, 341};
   public static final int[] ROPE_LIMIT = new int[]{-1, -1, -1536, -1, -1, -1536};
   public static final int[] ROPE_STEP = new int[]{-1, -1, -1, -1, 32768, -1};
   /**
    * Indexed by the layer-1 tile code. onEntityTile lets a type 0 vehicle in mode 2 set input
    * flags only on tiles flagged true here, and the table is also handed to drawCache.build.
    */
   private static boolean[] stickyFlags = new boolean[]{true, true, true, true, true, true, false, true, false, false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false};
   /**
    * Indexed by the layer-1 tile code; only tiles flagged here can be broken by a fast vehicle in
    * onEntityTile.
    */
   public static final boolean[] breakableFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
   public static final boolean[] shootableFlags = new boolean[]{true, true, true, false, false, false, false, false, false, true, false, true, false, true, false, true, true, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true};
   /**
    * Bit masks indexed by a surface cell value; onEntityTile tests bits 2, 4 and 8 singly and
    * copies the groups 48 and 192 into a vehicle's inputFlags.
    */
   private static final short[] surfaceSides = new short[]{0, 4, 8, 2, 4, 12, 10, 2, 8, 6, 12, 14, 10, 0, 14, 32, 16, 128, 64, 0, 0, 0, 0, 40, 24, 128, 64, 8, 0};
   public Main main;
   public Screen screen;
   public Assets assets;
   public Navigator navigator;
   /**
    * mode and pendingMode are -1 with no level, 7 while loadLevel runs, and 0 once a level has
    * loaded.
    */
   public byte mode = -1;
   public byte pendingMode = -1;
   /**
    * 0 for the campaign, 1 for a level played from the level select.
    */
   public byte gameType;
   public int levelId;
   public DrawCache drawCache;
   public Building[] buildings;
   public Bot[] bots;
   public Enemy[] enemies;
   public Trap[] traps;
   public Vehicle[] units;
   public Edge2[] ropes;
   /**
    * Indexed as [layer][column][row]. Layer 1 holds the codes checked against the flag tables, and
    * layer 2 holds the codes 6, 7 and 36 that findLiquidRow looks for.
    */
   public byte[][][] tileData;
   /**
    * Indexed [column][row] like tileData; a broken tile's cell is set to -1 here.
    */
   public byte[][] surface;
   public Vec[][] shapes;
   /**
    * The trap list is only searched when both the row entry and the column entry of a cell are
    * true, so most cells skip the loop.
    */
   public boolean[] trapRows;
   public boolean[] trapColumns;
   public boolean[] messageRows;
   public boolean[] messageColumns;
   public short[][] messageCells;
   public int messageCellCount;
   public int cols;
   public int rows;
   public int[][] viewport;
   public byte detail;
   /**
    * Per-unit scores with 10 slots; the contact and collision handlers add 30 to each of the first
    * units.length entries.
    */
   public int[] points = new int[10];
   public int[] collected = new int[10];
   public int totalPoints;
   public int deaths;
   public int playTime;
   public int turn;
   public int tick;
   /**
    * How many tile 43 cells the level holds.
    */
   public int collectibleCount;
   
   public Level(Main main) {
      this.main = main;
      this.screen = main.screen;
      this.assets = main.assets;
      this.drawCache = new DrawCache();
      this.drawCache.level = this;
      this.navigator = new Navigator(this.main, this);
   }
   
   /**
    * Returns false if levelId is not listed, its stream does not open or any step throws. In those
    * cases mode and pendingMode stay 7, which startLevel resets. detail and the cache are set
    * before Main reads the stream.
    */
   public final boolean loadLevel(byte detail) {
      try {
         this.reset();
         // find the index of the current level id
         int index = -1;
         // If levelId is not among the 59 entries, index stays -1, and the name lookup below
         // throws and is caught as a failed load.
         for(int i = 0; i < 59; ++i) {
            if(Assets.levelIds[i] == this.levelId) {
               index = i;
               break;
            }
         }
         
         DataInputStream stream = this.main.openLevel(Assets.levelNames[index]);
         if(stream == null) {
            return false;
         }
         
         // pick a random route until it leads to the current target
         do {
            int roll;
            // A negative roll is negated before the modulo so the result can index hints.
            if((roll = MathUtil.random.nextInt()) < 0) {
               roll = -roll;
            }
            
            this.navigator.hint = roll % Navigator.hints.length;
         } while(Navigator.hintChapters[this.navigator.hint] != this.navigator.chapter);
         
         // The screen is refreshed on the first load or when the chapter changed; flush below runs
         // only on a change from an earlier chapter, not on the first load.
         if(this.navigator.previousChapter == -1 || this.navigator.previousChapter != this.navigator.chapter) {
            this.screen.busy = true;
            this.screen.refresh();
            this.screen.busy = false;
         }
         
         if(this.navigator.previousChapter != -1 && this.navigator.previousChapter != this.navigator.chapter) {
            this.screen.flush();
         }
         
         this.screen.present();
         this.screen.swap();
         this.screen.locked = false;
         this.main.screen.busy = false;
         this.mode = 7;
         this.pendingMode = 7;
         // timeout is parked at Integer.MAX_VALUE while loading and set back to 0 only when
         // loading succeeds.
         this.navigator.timeout = Integer.MAX_VALUE;
         this.main.state = 0;
         this.screen.refresh();
         long startTime = System.currentTimeMillis();
         this.detail = detail;
         // The cache gets fresh containers and ready set to false before Main reads the stream,
         // and it shares this level's viewport array.
         this.viewport = new int[1][4];
         DrawCache cache = this.drawCache;
         cache.capacity = 200;
         cache.viewport = this.viewport;
         cache.contacts = new Vector();
         cache.sorted = new Vector();
         cache.bodies = new Vector();
         cache.touchedCells = new int[16][2];
         cache.ready = false;
         cache.active = true;
         System.gc();
         this.main.loadLevel(stream);
         System.gc();
         // reset left enemies, units, buildings, bots and the grid null, so the two Main calls
         // must fill them; if one is still null the next lines throw and the load fails.
         this.main.buildLevelTables();
         // For example, 3 enemies and 2 units give 6 + 36 + 32 = 74.
         int size = (this.enemies.length << 1) + 18 * this.units.length + 16 * this.units.length;
         // build receives layer 1 of tileData with stickyFlags, the combined count of units,
         // buildings and enemies, the bot count and the size computed above.
         this.drawCache.build(this.surface, this.tileData[1], this.shapes, stickyFlags, this.units.length + this.buildings.length + this.enemies.length, this.bots.length, size);
         this.turn = 0;
         // Only the first two score slots are cleared; the other eight keep their values.
         this.collected[1] = 0;
         this.collected[0] = 0;
         this.points[1] = 0;
         this.points[0] = 0;
         this.navigator.start();
         // wait until at least 500 ms have passed since loading began
         long elapsed;
         // For example, a load that took 180 ms sleeps 320 ms more.
         if((elapsed = System.currentTimeMillis() - startTime) < 500L) {
            Thread.sleep(500L - elapsed);
         }
      } catch (Exception e) {
         return false;
      }
      
      System.gc();
      Main.pauseOnResume = false;
      this.mode = 0;
      this.pendingMode = 0;
      this.navigator.timeout = 0;
      return true;
   }
   
   /**
    * Loads levelId with the detail setting; a level that fails to load returns to the main menu.
    */
   public final void startLevel(byte gameType) {
      this.gameType = gameType;
      // reset drops whatever the failed load built, and both modes return to -1 because loadLevel
      // left them at 7.
      if(!this.loadLevel(this.main.input.detail)) {
         this.reset();
         this.mode = this.pendingMode = -1;
         this.main.state = 1;
         this.main.input.press(PlayerInput.MAIN);
      }
   }

   /**
    * Turns a world box [minX, minY, maxX, maxY] into tile ranges, clamps them to the grid and
    * returns the first row, scanning from the smallest row index, that holds tile 6, 7 or 36 on
    * layer 2, or -1. For example, bounds {40000, 70000, 100000, 140000} cover columns 1 to 3 and
    * rows 2 to 4.
    */
   public final int findLiquidRow(int[] bounds) {
      int minX = bounds[0] >> 15;
      int minY = bounds[1] >> 15;
      int maxX = bounds[2] >> 15;
      int maxY = bounds[3] >> 15;
      if(minX < 0) {
         minX = 0;
      }
      
      if(minY < 0) {
         minY = 0;
      }
      
      // Only the low ends are clamped up and the high ends down, so a box lying wholly off one
      // side of the grid gives an empty range and returns -1.
      if(maxX >= this.cols) {
         maxX = this.cols - 1;
      }
      
      if(maxY >= this.rows) {
         maxY = this.rows - 1;
      }
      
      // minY itself serves as the row cursor, so the value returned is the row where the match was
      // found.
      for(; minY <= maxY; ++minY) {
         for(int x = minX; x <= maxX; ++x) {
            switch(this.tileData[2][x][minY]) {
            case 6:
            case 7:
            case 36:
               return minY;
            }
         }
      }
      
      return -1;
   }
   
   /**
    * Checks the same three layer-2 codes for one cell without clamping, so x and y must already
    * lie inside the grid.
    */
   public final boolean isLiquid(int x, int y) {
      switch(this.tileData[2][x][y]) {
      case 6:
      case 7:
      case 36:
         return true;
      default:
         return false;
      }
   }
   
   /**
    * Writes value, totalPoints, deaths, playTime, then flag, and a reader must use the same order.
    * Write errors are ignored, and the store is closed either way.
    */
   public final void saveGame(String name, int value, boolean flag) {
      try {
         this.main.openWriteStore(name);
         this.main.saveOut.writeInt(value);
         this.main.saveOut.writeInt(this.totalPoints);
         this.main.saveOut.writeInt(this.deaths);
         this.main.saveOut.writeInt(this.playTime);
         this.main.saveOut.writeBoolean(flag);
      } catch (Exception e) {
         ;
      }
      
      this.main.closeStore(true);
   }
   
   /**
    * Drops every per-level reference so the next load starts from null arrays. The DrawCache
    * object itself is kept and only marked inactive. Called at the start of loadLevel and after a
    * failed startLevel.
    */
   public final void reset() {
      this.navigator.clear();
      this.tileData = null;
      this.trapColumns = null;
      this.trapRows = null;
      this.messageColumns = null;
      this.messageRows = null;
      this.messageCells = null;
      this.surface = null;
      this.shapes = null;
      this.buildings = null;
      this.enemies = null;
      this.units = null;
      this.bots = null;
      this.traps = null;
      this.ropes = null;
      if(this.drawCache != null) {
         DrawCache cache = this.drawCache;
         cache.active = false;
         // Entries are nulled only up to each count before the array is dropped, and the count
         // returns to 0 so a later build starts empty.
         if(cache.tiles != null) {
            for(int i = 0; i < cache.tileCount; ++i) {
               cache.tiles[i] = null;
            }
            
            cache.tiles = null;
            cache.tileCount = 0;
         }
         
         if(cache.sprites != null) {
            for(int i = 0; i < cache.spriteCount; ++i) {
               cache.sprites[i] = null;
            }
            
            cache.sprites = null;
            cache.spriteCount = 0;
         }
         
         if(cache.botShapes != null) {
            for(int i = 0; i < cache.botShapeCount; ++i) {
               cache.botShapes[i] = null;
            }
            
            cache.botShapes = null;
            cache.botShapeCount = 0;
         }
         
         cache.touchedCells = null;
         cache.viewport = null;
         cache.stickyCells = null;
         cache.weights = null;
         cache.firstShape = null;
         cache.tracker = null;
         cache.carried = null;
         cache.lastFrame = null;
         cache.buffer = null;
         cache.owner = null;
         cache.builtSurfaces = null;
      }
      
      System.gc();
   }
   
   /**
    * Called with the tile a contact touches. It first triggers any trap on that tile while the
    * contact's sprite is above the tile's top edge. Then, for contacts of kind 2 or 5, it removes
    * a living enemy on tile 7, 10, 11 or 12 of layer 1 or tile 36 of layer 2.
    */
   public final void onContactTile(Contact contact, int tileX, int tileY) {
      // trapColumns is indexed by column and trapRows by row, and both flags must be set.
      if(this.trapColumns[tileX] && this.trapRows[tileY]) {
         int count = this.traps.length;
         
         for(int i = 0; i < count; ++i) {
            Trap trap;
            // The sprite's y must be less than tileY << 15, the tile's top edge. Every trap in the
            // list on this cell is triggered, not just the first.
            if((trap = this.traps[i]).tileX == tileX && trap.tileY == tileY && contact.sprite.position.y < tileY << 15) {
               // The sound plays only for a trap that is not yet armed, while triggered is set
               // either way.
               if(!trap.armed) {
                  int[] view = this.navigator.viewport;
                  // Both boxes are [minX, minY, maxX, maxY], and they overlap unless one lies
                  // wholly to a side of the other.
                  int[] zone = trap.bounds;
                  // play the sound only when the trap overlaps the visible bounds
                  if(view[2] >= zone[0] && view[0] <= zone[2] && view[3] >= zone[1] && view[1] <= zone[3]) {
                     this.main.playSound(5);
                  }
               }
               
               trap.triggered = true;
            }
         }
      }
      
      byte tile;
      Enemy enemy;
      // contact.owner is cast to Enemy only after the kind check, and an enemy that is already
      // dead is skipped and earns nothing.
      if((contact.kind == 2 || contact.kind == 5) && ((tile = this.tileData[1][tileX][tileY]) == 7 || this.tileData[2][tileX][tileY] == 36 || tile == 10 || tile == 11 || tile == 12) && !(enemy = (Enemy)contact.owner).isDead()) {
         enemy.remove();
         
         // points has 10 slots, so more than 10 units would throw here.
         for(int i = 0; i < this.units.length; ++i) {
            this.points[i] += 30;
         }
         
         Vec point = contact.sprite.position;
         // showPoints takes the position shifted right by 10, the scale at which a tile spans 32.
         this.navigator.showPoints(point.x >> 10, point.y >> 10, 30, 30);
      }
   }
   
   /**
    * Handles a multi-part entity touching a tile. It triggers traps, and for a vehicle (kind 1) it
    * either breaks the tile, damages the vehicle or sets the vehicle's input flags from the tile's
    * sides.
    */
   public final void onEntityTile(Entity entity, int tileX, int tileY) {
      if(this.trapColumns[tileX] && this.trapRows[tileY]) {
         int count = this.traps.length;
         
         for(int i = 0; i < count; ++i) {
            Trap trap;
            if((trap = this.traps[i]).tileX == tileX && trap.tileY == tileY) {
               boolean touching = false;
               
               for(int j = 0; j < entity.parts.length; ++j) {
                  Vec point;
                  // A part counts when its x lies within the tile's column span, edges included,
                  // and its y is less than the tile's top edge plus 4096.
                  if((point = entity.parts[j].position).x >= tileX << 15 && point.x <= tileX + 1 << 15 && point.y < (tileY << 15) + 4096) {
                     touching = true;
                     break;
                  }
               }
               
               if(touching) {
                  if(!trap.armed) {
                     int[] view = this.navigator.viewport;
                     int[] zone = trap.bounds;
                     if(view[2] >= zone[0] && view[0] <= zone[2] && view[3] >= zone[1] && view[1] <= zone[3]) {
                        this.main.playSound(5);
                     }
                  }
                  
                  trap.triggered = true;
               }
            }
         }
      }
      
      if(entity.kind == 1) {
         Vehicle vehicle = (Vehicle)entity.owner;
         byte tile = this.tileData[1][tileX][tileY];
         long speedSq;
         // a fast enough vehicle breaks a breakable tile
         if(breakableFlags[tile] && ((speedSq = vehicle.body.getVelocity().lengthSquared()) > 31457280L || vehicle.resetTimer > 0 && speedSq > 0L)) {
            int[] view = this.navigator.viewport;
            int[] box = vehicle.body.getBounds();
            // The sound and effects need the vehicle on screen, but the tile is removed either
            // way.
            if(view[2] >= box[0] && view[0] <= box[2] && view[3] >= box[1] && view[1] <= box[3]) {
               this.main.playSound(6);
               // The effect sits at the tile centre on the shift-10 scale: tile 3 gives 3 * 32 +
               // 16 = 112.
               int effectX = (tileX << 5) + 16;
               int effectY = (tileY << 5) + 16;
               this.navigator.spawnEffect(effectX, effectY, 1);
               this.navigator.spawnBurst(effectX, effectY, 16, 0);
            }
            
            // Every hold whose position lies in the tile grown by 2048 on each side is detached;
            // holds with a null position are skipped.
            int left = (tileX << 15) - 2048;
            int top = (tileY << 15) - 2048;
            int right = (tileX + 1 << 15) + 2048;
            int bottom = (tileY + 1 << 15) + 2048;
            
            for(int i = 0; i < vehicle.body.holdCount; ++i) {
               Edge2 part;
               if((part = vehicle.body.holds[i]).position != null && part.position.x >= left && part.position.x <= right && part.position.y >= top && part.position.y <= bottom) {
                  part.detach();
               }
            }
            
            // The tile is cleared both on layer 1 and in surface before the surrounding cells are
            // refreshed.
            this.tileData[1][tileX][tileY] = -1;
            this.surface[tileX][tileY] = -1;
            int minX = tileX - 1;
            int minY = tileY - 1;
            int maxX = tileX + 1;
            int maxY = tileY + 1;
            
            for(int x = minX; x <= maxX; ++x) {
               for(int y = minY; y <= maxY; ++y) {
                  // Cells of the 3x3 block that fall outside the grid are skipped.
                  if(x >= 0 && y >= 0 && x < this.cols && y < this.rows) {
                     this.main.updateCell(x, y);
                  }
               }
            }
            
            // Returning here skips the damage and sticking checks for the tile that just broke.
            return;
         }
         
         // These four layer-1 codes cost the vehicle 1024 for each tile contact reported.
         if(tile == 7 || tile == 10 || tile == 11 || tile == 12) {
            vehicle.takeDamage(1024);
         }
         
         // For a type 0 vehicle in mode 2 on a sticky tile, each side bit of the tile is copied
         // into inputFlags only when the vehicle's own tile lies on that side and no push blocks
         // it. For example, a vehicle in column 4 touching column 5, whose sides include 2, gets
         // flag 2 unless pushLeft is set.
         if(vehicle.type == 0 && vehicle.mode == 2 && stickyFlags[tile]) {
            Vec position = vehicle.body.getPosition();
            int posX = position.x >> 15;
            int posY = position.y >> 15;
            short sides = surfaceSides[this.surface[tileX][tileY]];
            if(!vehicle.pushLeft && posX < tileX && (sides & 2) != 0) {
               vehicle.inputFlags |= 2;
            }
            
            // Bits 48 are copied only while pushDown is held, flag 2 or 4 is already set and the
            // vehicle's row is not greater than the tile's.
            if(vehicle.pushDown && (vehicle.inputFlags & 6) != 0 && posY <= tileY && (sides & 48) != 0) {
               vehicle.inputFlags |= sides & 48;
            }
            
            if(!vehicle.pushRight && posX > tileX && (sides & 4) != 0) {
               vehicle.inputFlags |= 4;
            }
            
            // Bits 8 and 192 need neither vertical push held; 8 needs the vehicle in a greater row
            // than the tile, and 192 needs the same row or a greater one.
            if(!vehicle.pushUp && !vehicle.pushDown && posY > tileY && (sides & 8) != 0) {
               vehicle.inputFlags |= 8;
            }
            
            if(!vehicle.pushUp && !vehicle.pushDown && posY >= tileY && (sides & 192) != 0) {
               vehicle.inputFlags |= sides & 192;
            }
         }
      }
   }
   
   /**
    * Calls onLink on every building whose entity equals the given one, so matching duplicates all
    * get the call.
    */
   public final void notifyEntity(Entity entity) {
      int count = this.buildings.length;
      
      for(int i = 0; i < count; ++i) {
         if(this.buildings[i].entity.equals(entity)) {
            this.buildings[i].onLink();
         }
      }
      
   }
   
   /**
    * Makes each vehicle (kind 1) of the pair target the other. When a vehicle meets an entity of
    * kind 4, it also sets that vehicle's hitFlag.
    */
   public static void linkEntities(Entity first, Entity second) {
      if(first.kind == 1) {
         ((Vehicle)first.owner).setTarget(second);
      }
      
      if(second.kind == 1) {
         ((Vehicle)second.owner).setTarget(first);
      }
      
      if(first.kind == 1 && second.kind == 4) {
         ((Vehicle)first.owner).hitFlag = true;
      } else if(second.kind == 1 && first.kind == 4) {
         ((Vehicle)second.owner).hitFlag = true;
      }
      
   }
   
   /**
    * Dispatches by kind. A vehicle meeting an enemy contact calls interact, and a fast building
    * meeting an enemy may remove it for points. In level 93, a building meeting a kind 5 contact
    * adds a navigator delay.
    */
   public final void onCollision(Entity entity, Contact contact) {
      if(entity.kind == 1 && contact.kind == 2) {
         Vehicle vehicle = (Vehicle)entity.owner;
         vehicle.interact((Enemy)contact.owner);
      } else if(entity.kind == 3 && contact.kind == 2) {
         Building building = (Building)entity.owner;
         Enemy enemy = (Enemy)contact.owner;
         // The building's squared speed must exceed 10485760: (4000, 0), giving 16000000, counts,
         // while (3000, 0), giving 9000000, does not. Kind 5 enemies never count, kind 2 only
         // while the building's state is 4, and nothing is scored in level 93.
         if(building.level.levelId != 93 && !enemy.isDead() && (enemy.kind != 2 || building.state == 4) && enemy.kind != 5 && building.entity.getVelocity().lengthSquared() > 10485760L) {
            // Points and the popup go through building.level rather than this, so the building's
            // own level is scored.
            for(int i = 0; i < building.level.units.length; ++i) {
               building.level.points[i] += 30;
            }
            
            Vec point = enemy.contact.sprite.position;
            building.level.navigator.showPoints(point.x >> 10, point.y >> 10, 30, 30);
            enemy.remove();
         }
      } else if(this.levelId == 93 && entity.kind == 3 && contact.kind == 5 && this.navigator.visits <= 1) {
         this.navigator.visits++;
         this.navigator.addDelay(10);
      }
      
   }
}
