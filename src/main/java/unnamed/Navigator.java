package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a level in play: each frame it steps the blobs, the level's objects and the physics world
 * Main.speedLevel times, keeps the view on player 0, counts the script's stage and delays, keeps
 * the effects and messages, and ends the level. It turns the keys into the controls that Vehicle
 * reads and draws the game view.
 */
public final class Navigator {
   /**
    * The image id of tile 0 of each layer.
    */
   public static int[] tileOffsets = new int[]{160, 0, 400};
   /**
    * Per message id, the icons (bits of iconOffsets) that its text shows; no message has icons.
    */
   public static short[] messageIcons = new short[256];
   public static int[] iconOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   /**
    * The string ids of the loading hints, and the chapter each belongs to.
    */
   public static int[] hints = new int[]{60, 61, 62, 63, 64};
   public static int[] hintChapters = new int[]{0, 1, 2, 3, 4};
   // held keys
   private static final int LEFT = 1;
   private static final int RIGHT = 2;
   private static final int UP = 4;
   private static final int DOWN = 8;
   private static final int STICK = 16;
   private static final int FLOAT = 32;
   private static final int GRAB = 64;
   private static final int[] SKY = new int[]{0xB8D0E8, 0x98A0B0, 0x604040};
   private static final int[] ROCK = new int[]{0x5A4A3A, 0x404858, 0x3A2020};
   private static final int[] LIQUID = new int[]{0x3060B0, 0x306050, 0xE05010};
   public Main main;
   public Level level;
   /**
    * The HUD's icons: health, points, collectibles, message.
    */
   public Image[] images;
   /**
    * The world rectangle in view: minX, minY, maxX, maxY.
    */
   public int[] viewport = new int[4];
   /**
    * The loading hint shown (an index of hints), the chapter of the level being loaded and of
    * the one before (-1 before the first).
    */
   public int hint;
   public int chapter;
   public int previousChapter = -1;
   /**
    * The world of the level (0 to 2), from its file, and that of the level before.
    */
   public byte tier;
   public byte savedTier;
   /**
    * The stage of the level's script; a delay set by addDelay advances it when it runs out.
    */
   public int stage;
   public int visits;
   public int timeout;
   public int idleTicks;
   /**
    * Frames that the message of mode 6 has been up.
    */
   public int pendingTicks;
   public int achievementCount;
   /**
    * Bit 1: the effects are full this frame.
    */
   public int flags;
   public int messageX;
   public int messageY;
   private int keys;
   private int delay;
   private int delays;
   private int messageTimer;
   private int collectedTotal = -1;
   private int collectedTimer;
   private boolean ended;
   private boolean died;
   private int[][] effects = new int[32][6];
   private String[] popups = new String[32];

   public Navigator(Main main, Level level) {
      this.main = main;
      this.level = level;
   }

   /**
    * A level has loaded: the view goes to player 0 and the script starts over.
    */
   public final void start() {
      this.viewport = this.level.viewport[0];
      this.stage = 0;
      this.visits = 0;
      this.delays = 0;
      this.keys = 0;
      this.idleTicks = 0;
      this.pendingTicks = 0;
      this.messageTimer = 0;
      this.collectedTimer = 0;
      this.ended = false;
      this.died = false;
      this.previousChapter = this.chapter;
      this.follow();
   }

   /**
    * The level is being dropped: effects go, and the chapter of the next level is worked out.
    */
   public final void clear() {
      this.previousChapter = this.chapter;
      int index = Main.getIndex(this.level.levelId);
      this.chapter = index < 0 ? 0 : index / 11;
      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i][5] = 0;
      }
   }

   /**
    * One frame: in mode 0 the game runs Main.speedLevel steps; in mode 6 the message waits.
    */
   public final void update() {
      Level level = this.level;
      if(level.mode == 6) {
         ++this.pendingTicks;
         return;
      }

      ++this.idleTicks;
      ++level.playTime;
      this.flags = 0;
      for(int n = 0; n < Main.speedLevel; ++n) {
         ++level.tick;
         this.control(level.units[0]);
         for(int i = 0; i < level.units.length; ++i) {
            level.units[i].update();
         }

         for(int i = 0; i < level.enemies.length; ++i) {
            level.enemies[i].update(i);
         }

         for(int i = 0; i < level.bots.length; ++i) {
            level.bots[i].update();
         }

         for(int i = 0; i < level.traps.length; ++i) {
            level.traps[i].update();
         }

         level.drawCache.step();
         if(this.timeout > 0 && --this.timeout == 0) {
            this.advance();
            if(this.delays > 0) {
               --this.delays;
               this.timeout = this.delay;
            }
         }
      }

      Vehicle player = level.units[0];
      if(player.isDead() && !this.died) {
         this.died = true;
         ++level.deaths;
      }

      if(player.stageDone && !this.ended && level.pendingMode == 0) {
         this.ended = true;
         if(level.gameType == 0) {
            level.totalPoints += level.points[0];
         }

         level.pendingMode = 4;
         level.screen.showText(null, 0, 0);
      }

      if(this.messageTimer > 0 && --this.messageTimer == 0) {
         level.screen.showText(null, 0, 0);
      }

      if(this.collectedTimer > 0) {
         --this.collectedTimer;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         int[] e = this.effects[i];
         if(e[5] > 0) {
            --e[5];
            e[0] += e[2];
            e[1] += e[3];
            if(e[4] != 6) {
               ++e[3];
            }
         }
      }

      this.follow();
   }

   /**
    * Keeps player 0 in the middle of the view, within the level.
    */
   private void follow() {
      Vec p = this.level.units[0].body.getPosition();
      int w = Screen.width << 10;
      int h = Screen.height << 10;
      int x = Math.max(0, Math.min(p.x - w / 2, (this.level.cols << 15) - w));
      int y = Math.max(0, Math.min(p.y - h / 2, (this.level.rows << 15) - h));
      this.viewport[0] = x;
      this.viewport[1] = y;
      this.viewport[2] = x + w;
      this.viewport[3] = y + h;
   }

   /**
    * The held keys give player 0's controls; level 93 plays itself.
    */
   private void control(Vehicle v) {
      if(this.level.levelId != 93 && !v.isDead()) {
         v.pushLeft = (this.keys & LEFT) != 0;
         v.pushRight = (this.keys & RIGHT) != 0;
         v.pushDown = (this.keys & UP) != 0;
         v.pushUp = (this.keys & DOWN) != 0;
         v.pulling = (this.keys & GRAB) != 0;
         v.desiredMode = (byte)((this.keys & STICK) != 0 ? 2 : (this.keys & FLOAT) != 0 ? 1 : 0);
      }
   }

   private static int key(int keyCode) {
      switch(keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
         return UP;
      case -2:
      case Canvas.KEY_NUM8:
         return DOWN;
      case -3:
      case Canvas.KEY_NUM4:
         return LEFT;
      case -4:
      case Canvas.KEY_NUM6:
         return RIGHT;
      case -5:
      case Canvas.KEY_NUM5:
         return STICK;
      case Canvas.KEY_NUM1:
         return FLOAT;
      case Canvas.KEY_NUM3:
         return GRAB;
      default:
         return 0;
      }
   }

   /**
    * A key went down: in play it is held, and the right soft key opens the pause menu; it also
    * dismisses the message of mode 6 and moves on from the level's end (modes 4 and 5).
    */
   public final void onInput(int keyCode) {
      Level level = this.level;
      this.idleTicks = 0;
      switch(level.mode) {
      case 0:
         if(keyCode == -7) {
            this.keys = 0;
            this.main.state = 1;
            this.main.input.press(PlayerInput.PAUSE);
         } else {
            this.keys |= key(keyCode);
         }
         break;
      case 4:
         level.pendingMode = 5;
         break;
      case 5:
         level.pendingMode = 8;
         break;
      case 6:
         if(this.pendingTicks > 5) {
            level.screen.showText(null, 0, 0);
            level.pendingMode = 0;
         }
      }
   }

   public final void onRelease(int keyCode) {
      this.keys &= ~key(keyCode);
   }

   public final void advance() {
      ++this.stage;
   }

   /**
    * Advances the stage once the delay has run out; a delay asked for while one runs follows it.
    */
   public final void addDelay(int ticks) {
      if(this.timeout == 0) {
         this.timeout = ticks;
      } else {
         ++this.delays;
         this.delay = ticks;
      }
   }

   /**
    * Shows a string at the bottom of the view for a while; calling it again keeps it up.
    */
   public final void showMessage(int id) {
      String[] lines = this.level.assets.getStrings(id);
      this.messageX = 0;
      this.messageY = 0;
      this.level.screen.showText(lines, 0xFFFFFF, Screen.height - lines.length * Screen.font.getHeight() - 6);
      this.messageTimer = 60;
   }

   /**
    * The result of taking a collectible, from Main.unlockAchievement: the new total, and a
    * message when it lands on a milestone.
    */
   public final void showCollected(int[] result) {
      if(result != null && result[0] != 0) {
         this.collectedTotal = result[1];
         this.collectedTimer = 60;
         if(result[0] == 1) {
            this.messageX = 0;
            this.messageY = 0;
            this.level.screen.showText(new String[]{this.level.assets.getStrings(40)[0] + " " + result[1]}, 0xFFE060, 24);
            this.messageTimer = 60;
         }
      }
   }

   /**
    * Starts an effect in the first free slot and returns the slot, or -1 when all are in use.
    */
   private int effect(int x, int y, int type, int ticks) {
      for(int i = 0; i < this.effects.length; ++i) {
         int[] e = this.effects[i];
         if(e[5] == 0) {
            e[0] = x;
            e[1] = y;
            e[2] = e[3] = 0;
            e[4] = type;
            e[5] = ticks;
            return i;
         }
      }

      this.flags |= 1;
      return -1;
   }

   /**
    * A short effect in pixels: 1 a tile breaking, 2 a splash, 4 points, 5 health.
    */
   public final void spawnEffect(int x, int y, int type) {
      this.effect(x, y, type, 8);
   }

   /**
    * count pieces flying apart from the point.
    */
   public final void spawnBurst(int x, int y, int count, int type) {
      for(int i = 0; i < count; ++i) {
         int slot = this.effect(x, y, 0, 12);
         if(slot >= 0) {
            int[] e = this.effects[slot];
            e[2] = MathUtil.random.nextInt() % 4;
            e[3] = MathUtil.random.nextInt() % 4 - 3;
            e[4] = type;
         }
      }
   }

   /**
    * The points won at a place, shown rising from it for ticks frames.
    */
   public final void showPoints(int x, int y, int points, int ticks) {
      int slot = this.effect(x, y, 6, ticks);
      if(slot >= 0) {
         this.effects[slot][3] = -1;
         this.popups[slot] = "+" + points;
      }
   }

   /**
    * Ripples of the width on a liquid's surface.
    */
   public final void spawnRipple(int x, int y, int width, int type) {
      int slot = this.effect(x, y, 7, 6);
      if(slot >= 0) {
         this.effects[slot][2] = width == 0 ? 6 : width;
      }
   }

   /**
    * True when no solid tile lies on the line between the two world points.
    */
   public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
      int steps = MathUtil.distance(x1 - x0, y1 - y0) >> 14;
      for(int i = 1; i < steps; ++i) {
         if(this.main.cellKind(x0 + (x1 - x0) / steps * i >> 15, y0 + (y1 - y0) / steps * i >> 15) == 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Draws the game view: the tiles in view, the level's objects, the blobs, the effects and the
    * HUD; the level's end in modes 4 and 5.
    */
   public final void draw(Graphics g) {
      Level level = this.level;
      int w = Screen.width;
      int h = Screen.height;
      if(level.mode == 4 || level.mode == 5) {
         g.setColor(0);
         g.fillRect(0, 0, w, h);
         String[] lines = level.mode == 4 ? new String[]{level.assets.getString(36), level.assets.getString(37) + " " + level.points[0], level.assets.getString(38) + " " + level.collected[0] + "/" + level.collectibleCount} : new String[]{level.assets.getString(38) + " " + this.achievementCount, level.assets.getString(37) + " " + (level.gameType == 0 ? level.totalPoints : level.points[0])};
         this.main.screen.drawText(g, lines, 0xFFFFFF, h / 3, 0);
         this.main.screen.drawText(g, level.assets.getStrings(39), 0xAAAAAA, h - 20, 0);
         return;
      }

      int t = this.tier < 0 || this.tier > 2 ? 0 : this.tier;
      g.setColor(SKY[t]);
      g.fillRect(0, 0, w, h);
      int left = this.viewport[0] >> 10;
      int top = this.viewport[1] >> 10;
      g.translate(-left, -top);
      int fromX = Math.max(0, left >> 5);
      int fromY = Math.max(0, top >> 5);
      int toX = Math.min(level.cols - 1, left + w >> 5);
      int toY = Math.min(level.rows - 1, top + h >> 5);
      Screen screen = this.main.screen;
      for(int x = fromX; x <= toX; ++x) {
         for(int y = fromY; y <= toY; ++y) {
            for(int layer = 0; layer < 3; ++layer) {
               byte tile = level.tileData[layer][x][y];
               if(tile >= 0) {
                  this.drawTile(g, layer, tile, x, y, t);
                  g.drawImage(screen.getImage(tileOffsets[layer] + tile), x << 5, y << 5, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

      for(int i = 0; i < level.ropes.length; ++i) {
         Edge2 rope = level.ropes[i];
         if(rope.start != null) {
            Vec a = rope.start.position;
            Vec b = rope.target();
            g.setColor(rope.kind == 1 ? 0x505050 : 0x806040);
            g.drawLine(a.x >> 10, a.y >> 10, b.x >> 10, b.y >> 10);
         }
      }

      for(int i = 0; i < level.bots.length; ++i) {
         level.bots[i].draw(g);
      }

      for(int i = 0; i < level.traps.length; ++i) {
         level.traps[i].draw(g);
      }

      for(int i = 0; i < level.buildings.length; ++i) {
         level.buildings[i].draw(g);
      }

      for(int i = 0; i < level.enemies.length; ++i) {
         level.enemies[i].draw(g);
      }

      // the player's broken parts and the damage shots, whose art is blank, as plain dots
      for(int i = 0; i < level.drawCache.contacts.size(); ++i) {
         Contact c = (Contact)level.drawCache.contacts.elementAt(i);
         if(c.owner == null || c.kind == 6) {
            Vec p = c.sprite.position;
            int r = c.radius >> 11;
            g.setColor(c.kind == 6 ? 0 : 0x700000);
            g.fillArc((p.x >> 10) - r, (p.y >> 10) - r, r << 1, r << 1, 0, 360);
         }
      }

      for(int i = 0; i < level.units.length; ++i) {
         level.units[i].render(g);
      }

      for(int i = 0; i < this.effects.length; ++i) {
         int[] e = this.effects[i];
         if(e[5] > 0) {
            switch(e[4]) {
            case 6:
               g.setColor(0xFFE060);
               g.drawString(this.popups[i], e[0], e[1], Graphics.HCENTER | Graphics.BOTTOM);
               break;
            case 7:
               g.setColor(0xFFFFFF);
               g.drawLine(e[0] - e[2], e[1], e[0] + e[2], e[1]);
               break;
            default:
               g.setColor(e[4] == 2 ? 0xFFFFFF : e[4] == 4 ? 0xFFE060 : e[4] == 5 ? 0x40E040 : 0x806040);
               g.fillRect(e[0] - 1, e[1] - 1, 3, 3);
            }
         }
      }

      g.translate(left, top);
      this.drawHud(g, w);
   }

   /**
    * A tile in plain shapes: the solid ones fill their cell, slopes and spikes their shape, and
    * the pick-ups, the exit and the liquids their own marks.
    */
   private void drawTile(Graphics g, int layer, byte tile, int x, int y, int t) {
      int px = x << 5;
      int py = y << 5;
      if(layer == 2) {
         if(tile == 6 || tile == 7 || tile == 36) {
            g.setColor(LIQUID[t]);
            g.fillRect(px, py, 32, 32);
         }

         return;
      }

      if(layer == 0) {
         return;
      }

      switch(tile) {
      case 8:
         g.setColor(0x30C030);
         g.fillRect(px + 13, py + 8, 6, 16);
         g.fillRect(px + 8, py + 13, 16, 6);
         return;
      case 9:
         g.setColor(0xF0C020);
         g.fillArc(px + 10, py + 10, 12, 12, 0, 360);
         return;
      case 13:
         g.setColor(0x2040A0);
         g.fillRect(px + 6, py + 2, 20, 30);
         return;
      case 43:
         g.setColor(0xFF8000);
         g.fillTriangle(px + 16, py + 6, px + 26, py + 16, px + 6, py + 16);
         g.fillTriangle(px + 16, py + 26, px + 26, py + 16, px + 6, py + 16);
         return;
      case 70:
         g.setColor(0xA040E0);
         g.fillArc(px + 8, py + 8, 16, 16, 0, 360);
         return;
      }

      byte kind = this.main.cellKind(x, y);
      byte surface = this.level.surface[x][y];
      if(kind == 0) {
         g.setColor(tile == 14 ? 0x9A8060 : ROCK[t]);
         g.fillRect(px, py, 32, 32);
         if(tile == 14) {
            g.setColor(ROCK[t]);
            g.drawLine(px + 4, py + 6, px + 20, py + 26);
            g.drawLine(px + 26, py + 4, px + 12, py + 16);
         }
      } else if(kind == 1 && surface >= 0) {
         g.setColor(surface >= 19 && surface <= 22 ? 0xD02020 : ROCK[t]);
         Vec[] points = this.level.shapes[surface];
         // the inside of the shape is the corner furthest behind its first side
         int ax = points[0].x;
         int ay = points[0].y;
         int nx = points[1].y - ay;
         int ny = ax - points[1].x;
         int cornerX = 0;
         int cornerY = 0;
         long deepest = Long.MAX_VALUE;
         for(int c = 0; c < 4; ++c) {
            int cx = (c & 1) << 15;
            int cy = (c >> 1) << 15;
            long d = (long)(cx - ax) * nx + (long)(cy - ay) * ny;
            if(d < deepest) {
               deepest = d;
               cornerX = cx;
               cornerY = cy;
            }
         }

         for(int i = 0; i + 1 < points.length; ++i) {
            if(points[i] != null && points[i + 1] != null) {
               g.fillTriangle(px + (cornerX >> 10), py + (cornerY >> 10), px + (points[i].x >> 10), py + (points[i].y >> 10), px + (points[i + 1].x >> 10), py + (points[i + 1].y >> 10));
            }
         }
      }
   }

   private void drawHud(Graphics g, int w) {
      Level level = this.level;
      int health = level.units[0].health * 40 / 102400;
      g.setColor(0);
      g.fillRect(2, 2, 44, 8);
      g.setColor(0xD03030);
      g.fillRect(4, 4, health, 4);
      g.setColor(0xFFFFFF);
      g.drawString(String.valueOf(level.points[0]), w - 2, 1, Graphics.RIGHT | Graphics.TOP);
      if(this.collectedTimer > 0 || level.collectibleCount > 0) {
         g.setColor(0xFF8000);
         g.drawString(level.collected[0] + "/" + level.collectibleCount + (this.collectedTotal >= 0 ? " (" + this.collectedTotal + ")" : ""), w / 2, 1, Graphics.HCENTER | Graphics.TOP);
      }

      if(this.images != null) {
         g.drawImage(this.images[0], 2, 2, Graphics.TOP | Graphics.LEFT);
      }
   }
}
