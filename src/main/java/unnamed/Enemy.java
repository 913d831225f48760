package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy of the level: a round contact that moves by its type and hurts the player's blob on
 * touch. Types: 0 crawler, 1 hopper, 2 nest of three crawlers, 4 floater (kind 5: no block can
 * crush it), 5 nest of ten swarmers that hurts on touch, 6 swarmer. damage is the damage of each
 * type. Enemies placed by the level have id -1; those a nest makes have the nest's slot. An enemy
 * slot that was never placed is dead.
 */
public final class Enemy {
   public static int[] damage = new int[]{5120, 4096, 0, 0, 3072, 1024, 2048};
   /**
    * The image ids of each type.
    */
   public static int[][] frames = new int[][]{{300, 301}, {302, 303}, {304}, {}, {305, 306}, {307}, {308, 309}};
   private static final int[] RADIUS = new int[]{7168, 8192, 12288, 0, 8192, 16384, 5120};
   private static final int[] COLOURS = new int[]{0x9A2A8A, 0xC05010, 0x602060, 0, 0x30A0C0, 0x702020, 0xC03070};
   private static Image[][] images = new Image[7][];
   public Contact contact;
   public int type;
   public int kind;
   public int id;
   private Level level;
   private boolean dead;
   private int direction = 1;
   private int timer;

   public Enemy(Level level) {
      this.level = level;
   }

   public final void place(byte type, Vec position) {
      this.type = type;
      this.kind = type == 4 ? 5 : 2;
      this.id = -1;
      this.contact = new Contact(new Sprite(position, type == 2 || type == 5 ? Integer.MAX_VALUE : 1024), RADIUS[type]);
      this.contact.kind = this.kind;
      this.contact.owner = this;
      if(this.level.drawCache.enabled && this.level.drawCache.contacts != null) {
         this.level.drawCache.addContact(this.contact);
      }
   }

   public final boolean isDead() {
      return this.dead || this.contact == null;
   }

   /**
    * Kills the enemy: it leaves the world.
    */
   public final void remove() {
      if(!this.isDead()) {
         this.dead = true;
         this.level.drawCache.removeContact(this.contact.id);
         this.level.main.playSound(8);
         Vec p = this.contact.sprite.position;
         this.level.navigator.spawnBurst(p.x >> 10, p.y >> 10, 8, 1);
      }
   }

   /**
    * Requests the images of the types.
    */
   public static void load(Screen screen, int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         screen.requestImage(ids[i]);
      }
   }

   /**
    * Takes the images of every type from the screen.
    */
   public static void load(Screen screen) {
      for(int i = 0; i < frames.length; ++i) {
         images[i] = new Image[frames[i].length];
         for(int j = 0; j < frames[i].length; ++j) {
            images[i][j] = screen.getImage(frames[i][j]);
         }
      }
   }

   /**
    * One step: move by type, make the next of a nest's enemies, hurt the player's blob on touch.
    */
   final void update(int slot) {
      if(this.isDead()) {
         return;
      }

      Sprite s = this.contact.sprite;
      Vehicle player = this.level.units[0];
      Vec target = player.body.getPosition();
      int dx = target.x - s.position.x;
      int dy = target.y - s.position.y;
      boolean near = Math.abs(dx) < 196608 && Math.abs(dy) < 131072;
      ++this.timer;
      switch(this.type) {
      case 0:
      case 1:
      case 6:
         if((s.flags & 1) != 0) {
            int vx = s.position.x - s.previous.x;
            if(this.timer > 10 && vx * this.direction <= 0) {
               this.direction = -this.direction;
               this.timer = 0;
            }

            if(this.type != 0 && near) {
               this.direction = dx < 0 ? -1 : 1;
            }

            s.previous.x = s.position.x - this.direction * (this.type == 6 ? 2048 : 1024);
            if(this.type != 0 && this.timer % 24 == 0) {
               s.previous.y = s.position.y + 5120;
            }
         }
         break;
      case 4:
         s.force.y -= Entity.GRAVITY / 3;
         if(near) {
            s.force.addXY(dx > 0 ? 40 : -40, dy > 0 ? 40 : -40);
         }

         s.previous.x += s.position.x - s.previous.x >> 4;
         s.previous.y += s.position.y - s.previous.y >> 4;
         break;
      case 2:
      case 5:
         if(near && this.timer > 60) {
            this.timer = 0;
            this.spawn(slot, this.type == 2 ? 0 : 6);
         }
      }

      int[] box = player.body.getBounds();
      if(this.type != 2 && this.type != 5 && !player.isDead() && MathUtil.distance(dx, dy) < this.contact.radius + (box[2] - box[0] >> 1) + 2048) {
         if(this.timer % 20 == 0) {
            player.takeDamage(damage[this.type]);
            this.level.main.playSound(this.type == 4 ? 11 : 10);
         }
      }
   }

   /**
    * Places the next enemy of the nest in the first slot of the level's enemies that was never
    * used; each slot is used once.
    */
   private void spawn(int slot, int type) {
      Enemy[] enemies = this.level.enemies;
      for(int i = 0; i < enemies.length; ++i) {
         if(enemies[i].contact == null && enemies[i].kind == 0) {
            Vec p = this.contact.sprite.position;
            enemies[i].place((byte)type, new Vec(p.x, p.y - this.contact.radius));
            enemies[i].id = slot;
            return;
         }
      }
   }

   final void draw(Graphics g) {
      if(this.isDead()) {
         return;
      }

      Vec p = this.contact.sprite.position;
      int r = this.contact.radius >> 10;
      g.setColor(COLOURS[this.type]);
      g.fillArc((p.x >> 10) - r, (p.y >> 10) - r, r << 1, r << 1, 0, 360);
      Image[] frame = images[this.type];
      if(frame != null && frame.length > 0) {
         g.drawImage(frame[this.timer / 8 % frame.length], p.x >> 10, p.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
}
