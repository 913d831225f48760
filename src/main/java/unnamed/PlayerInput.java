/*
 * Holds the menu state and the player's settings. press(menu) sets the title and item list (both
 * string ids) and resets the highlight. keyPressed queues key codes from the event thread, and
 * poll() drains them on the game thread through handle(), which moves the highlight, changes a
 * value, goes back or runs choose(). Picking a level ends in start(), which hands control to Level
 * and Main. The settings persist in the "settings" store and the unlocked count in "achi".
 */
package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menus and the settings. press(menu) opens a menu; the keys that Screen hands over are
 * queued and handled by poll() on the game thread.
 */
public final class PlayerInput {
   // menus that press() opens
   public static final byte MAIN = 0;
   public static final byte LEVELS = 4;
   /**
    * press rewrites this to LEVELS, so menuState never holds NEXT_LEVEL.
    */
   public static final byte NEXT_LEVEL = 5;
   public static final byte SETTINGS = 10;
   public static final byte END = 26;
   public static final byte PAUSE = 30;
   public static final byte FIRST_RUN = 40;
   public static final byte BONUS = 53;
   // menu items, by the id of their string
   private static final int NEW_GAME = 10;
   private static final int CONTINUE = 11;
   private static final int LEVEL_SELECT = 12;
   private static final int SETTINGS_ITEM = 13;
   private static final int EXIT = 14;
   private static final int SOUND = 15;
   private static final int VOLUME = 16;
   private static final int SPEED = 17;
   private static final int DETAIL = 18;
   private static final int BACK = 19;
   private static final int LEVEL = 22;
   private static final int RESUME = 23;
   private static final int QUIT = 24;
   private static final int PLAY_BONUS = 25;
   private static final int SKIP = 26;
   private static final int YES = 27;
   private static final int NO = 28;
   private static final int OK = 31;
   /**
    * back() switches on this to decide what the back key does.
    */
   public byte menuState;
   /**
    * Index into items; handle() wraps it within 0 to items.length - 1.
    */
   public int selection;
   /**
    * Index into Assets.levelOrder, kept between 0 and unlockedLevels.
    */
   public int levelIndex;
   /**
    * Picks the entry of Assets.bonusLevels that PLAY_BONUS and SKIP use.
    */
   public int bonusIndex;
   /**
    * Main clears it when the campaign reaches a bonus level (menu BONUS); choosing to play the
    * bonus level sets it.
    */
   public boolean canUnlock;
   /**
    * The detail setting, 0 to 2, that Level.loadLevel takes.
    */
   public byte detail = 2;
   private Main main;
   private int[] items;
   private int title;
   /**
    * Read from "achi" and capped at 50; it is the upper bound for levelIndex.
    */
   private int unlockedLevels;
   /**
    * A first-in, first-out buffer filled by keyPressed and emptied by poll().
    */
   private int[] keys = new int[8];
   private int keyCount;
   /**
    * Set by press so that the next poll() reports a repaint even when no key came in.
    */
   private boolean changed;

   public PlayerInput(Main main) {
      this.main = main;
   }

   /**
    * Runs once loading is over: the level select starts at the furthest unlocked level.
    */
   public final void setup() {
      this.readUnlocked();
      this.levelIndex = this.unlockedLevels;
   }

   public final void loadSettings() {
      try {
         // The reads follow saveSettings' write order. If the store is missing or short, the
         // exception stops the reads, and the remaining fields keep their current values.
         this.main.openReadStore("settings");
         Main.soundOn = this.main.loadIn.readBoolean();
         Main.volume = this.main.loadIn.readInt();
         this.main.difficulty = this.main.loadIn.readInt();
         this.detail = this.main.loadIn.readByte();
      } catch (Exception e) {
         ;
      }

      this.main.closeStore(false);
   }

   private void saveSettings() {
      try {
         this.main.openWriteStore("settings");
         this.main.saveOut.writeBoolean(Main.soundOn);
         this.main.saveOut.writeInt(Main.volume);
         this.main.saveOut.writeInt(this.main.difficulty);
         this.main.saveOut.writeByte(this.detail);
      } catch (Exception e) {
         ;
      }

      // Runs even after a failed write.
      this.main.closeStore(true);
   }

   private void readUnlocked() {
      try {
         this.main.openReadStore("achi");
         this.unlockedLevels = this.main.loadIn.readInt();
      } catch (Exception e) {
         this.unlockedLevels = 0;
      }

      this.main.closeStore(false);
      // This cap means levelIndex never goes past 50.
      if(this.unlockedLevels > 50) {
         this.unlockedLevels = 50;
      }
   }

   public final void press(byte menu) {
      this.changed = true;
      // Drops keys queued for the menu being left, so they do not act on the new one.
      this.keyCount = 0;
      switch(menu) {
      case MAIN:
         this.title = 1;
         // Continue is listed only when a "save" store exists, so the rows below it shift up by
         // one without it.
         this.items = Main.hasSave("save") ? new int[]{NEW_GAME, CONTINUE, LEVEL_SELECT, SETTINGS_ITEM, EXIT} : new int[]{NEW_GAME, LEVEL_SELECT, SETTINGS_ITEM, EXIT};
         break;
      case LEVELS:
         // Read again here because levels may have been unlocked since setup().
         this.readUnlocked();
         this.levelIndex = this.unlockedLevels;
         this.title = LEVEL_SELECT;
         this.items = new int[]{LEVEL, BACK};
         break;
      case NEXT_LEVEL:
         // shows the level select one level on from levelIndex
         this.levelIndex = Math.min(this.levelIndex + 1, this.unlockedLevels);
         menu = LEVELS;
         break;
      case SETTINGS:
         this.title = SETTINGS_ITEM;
         this.items = new int[]{SOUND, VOLUME, SPEED, DETAIL, BACK};
         break;
      case END:
         this.title = 30;
         this.items = new int[]{OK};
         break;
      case PAUSE:
         this.title = 3;
         this.items = new int[]{RESUME, SETTINGS_ITEM, QUIT};
         break;
      case FIRST_RUN:
         this.title = 29;
         this.items = new int[]{YES, NO};
         break;
      case BONUS:
         this.title = 32;
         this.items = new int[]{PLAY_BONUS, SKIP};
      }

      // The highlight is kept only when going from LEVELS to LEVELS; every other change starts at
      // the top row.
      if(menu != LEVELS || this.menuState != LEVELS) {
         this.selection = 0;
      }

      this.menuState = menu;
   }

   /**
    * Called by Screen on the event thread; poll() handles the key.
    */
   public final void keyPressed(int keyCode) {
      // With 8 keys already waiting, further presses are lost until poll() runs.
      if(this.keyCount < this.keys.length) {
         this.keys[this.keyCount++] = keyCode;
      }
   }

   /**
    * Handles the queued keys. True when the menu needs painting again.
    */
   public final boolean poll() {
      boolean redraw = this.changed;
      this.changed = false;
      while(this.keyCount > 0) {
         int key = this.keys[0];
         --this.keyCount;
         // Shifts the remaining keys down one slot. If handle() calls press(), keyCount drops to
         // 0, which ends this loop and discards the later keys.
         System.arraycopy(this.keys, 1, this.keys, 0, this.keyCount);
         this.handle(key);
         redraw = true;
      }

      return redraw;
   }

   private void handle(int keyCode) {
      // Read before the key acts, so left, right and select apply to the row highlighted when the
      // key arrived.
      int item = this.items[this.selection];
      switch(keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
         // Adding items.length keeps the modulus non-negative. Example: with 5 items and selection
         // 0, (0 + 4) % 5 = 4, so the highlight wraps to the bottom.
         this.selection = (this.selection + this.items.length - 1) % this.items.length;
         break;
      case -2:
      case Canvas.KEY_NUM8:
         this.selection = (this.selection + 1) % this.items.length;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         this.change(item, -1);
         break;
      case -4:
      case Canvas.KEY_NUM6:
         this.change(item, 1);
         break;
      case -7:
         // back() has no case for MAIN, END, FIRST_RUN or BONUS, so this key does nothing there.
         this.back();
         break;
      case -5:
      case -6:
      case Canvas.KEY_NUM5:
         this.main.playSound(3);
         this.choose(item);
      }
   }

   private void change(int item, int step) {
      // The sound setting toggles whatever the step. Volume is clamped to 0 to 10, difficulty to 0
      // to 3, detail to 0 to 2, and the level to 0 to unlockedLevels. Example: volume 10 plus 1
      // gives min(10, 11) = 10.
      switch(item) {
      case SOUND:
         Main.soundOn = !Main.soundOn;
         break;
      case VOLUME:
         Main.volume = Math.max(0, Math.min(10, Main.volume + step));
         break;
      case SPEED:
         this.main.difficulty = Math.max(0, Math.min(3, this.main.difficulty + step));
         // Called after the clamp, so Main applies the new value.
         this.main.applyDifficulty();
         break;
      case DETAIL:
         this.detail = (byte)Math.max(0, Math.min(2, this.detail + step));
         break;
      case LEVEL:
         this.levelIndex = Math.max(0, Math.min(this.unlockedLevels, this.levelIndex + step));
      }

      this.main.playSound(3);
   }

   private void back() {
      switch(this.menuState) {
      case PAUSE:
         // Back from pause acts as Resume; from settings it acts as the Back row, which saves.
         this.choose(RESUME);
         break;
      case SETTINGS:
         this.choose(BACK);
         break;
      case LEVELS:
         this.press(MAIN);
      }
   }

   private void choose(int item) {
      Level level = this.main.game;
      switch(item) {
      case NEW_GAME:
         level.totalPoints = level.deaths = level.playTime = 0;
         this.start(93, (byte)0);
         break;
      case CONTINUE:
         // saved stays -1 if the first read fails, so nothing starts. If only a later read fails,
         // the level still starts with the totals read so far.
         int saved = -1;
         try {
            this.main.openReadStore("save");
            saved = this.main.loadIn.readInt();
            level.totalPoints = this.main.loadIn.readInt();
            level.deaths = this.main.loadIn.readInt();
            level.playTime = this.main.loadIn.readInt();
         } catch (Exception e) {
            ;
         }

         this.main.closeStore(false);
         if(saved != -1) {
            this.start(saved, (byte)0);
         }
         break;
      case LEVEL_SELECT:
         this.press(LEVELS);
         break;
      case LEVEL:
         // Level-select starts pass gameType 1; every other call to start() passes 0.
         this.start(Assets.levelOrder[this.levelIndex], (byte)1);
         break;
      case SETTINGS_ITEM:
         this.press(SETTINGS);
         break;
      case SOUND:
      case VOLUME:
      case SPEED:
      case DETAIL:
         // Selecting a settings row acts like pressing right.
         this.change(item, 1);
         break;
      case BACK:
         this.saveSettings();
         // Settings opened while level.mode is 0 return to the pause menu; otherwise they return
         // to the main menu.
         if(level.mode == 0) {
            this.press(PAUSE);
         } else {
            this.press(MAIN);
         }
         break;
      case EXIT:
         this.main.destroyed = true;
         break;
      case YES:
      case NO:
         // the first start asks for sound; the answer starts the settings store
         Main.soundOn = item == YES;
         Main.gameActive = true;
         this.saveSettings();
         this.press(MAIN);
         break;
      case RESUME:
         this.main.state = 0;
         break;
      case QUIT:
         level.reset();
         // Both modes at -1 mean no level is queued to load.
         level.mode = level.pendingMode = -1;
         this.press(MAIN);
         break;
      case PLAY_BONUS:
         this.canUnlock = true;
         this.start(Assets.bonusLevels[this.bonusIndex], (byte)0);
         break;
      case SKIP:
         // the campaign goes on after the bonus level, and the save points there
         int next = Main.getNextLevel(Assets.bonusLevels[this.bonusIndex]);
         // The save points to the level after the bonus, so Continue resumes there.
         level.saveGame("save", next, false);
         this.start(next, (byte)0);
         break;
      case OK:
         this.press(MAIN);
      }
   }

   /**
    * Leaves the menu for a level; Main's frame loop loads it through mode 2.
    */
   private void start(int levelId, byte gameType) {
      Level level = this.main.game;
      level.levelId = levelId;
      level.gameType = gameType;
      // mode -1 makes Screen show its loading view, and pendingMode 2 is what Main's frame loop
      // picks up.
      level.mode = -1;
      level.pendingMode = 2;
      this.main.state = 0;
   }

   public final void draw(Graphics g) {
      Assets assets = this.main.assets;
      int w = Screen.width;
      g.setColor(0);
      g.fillRect(0, 0, w, Screen.height);
      g.setColor(0xFFFFFF);
      int y = 8;
      // Each title line is drawn centred, one font height apart, starting at y = 8.
      String[] lines = assets.getStrings(this.title);
      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], w / 2, y, Graphics.HCENTER | Graphics.TOP);
         y += Screen.font.getHeight();
      }

      y += 8;
      for(int i = 0; i < this.items.length; ++i) {
         String label = assets.getString(this.items[i]);
         switch(this.items[i]) {
         case SOUND:
            label = label + ": " + assets.getString(Main.soundOn ? 20 : 21);
            break;
         case VOLUME:
            label = label + ": " + Main.volume;
            break;
         case SPEED:
            // Shown counting from 1: difficulty 0 reads "1".
            label = label + ": " + (this.main.difficulty + 1);
            break;
         case DETAIL:
            // The detail value 0 to 2 indexes string set 35.
            label = label + ": " + assets.getStrings(35)[this.detail];
            break;
         case LEVEL:
            // Counts from 1 with arrows around it: levelIndex 0 shows "< label 1 >".
            label = "< " + label + " " + (this.levelIndex + 1) + " >";
         }

         if(i == this.selection) {
            g.setColor(0x3060C0);
            // The bar starts 1 pixel above the text and is 2 pixels taller than the font; rows are
            // spaced font height plus 4.
            g.fillRect(8, y - 1, w - 16, Screen.font.getHeight() + 2);
         }

         g.setColor(0xFFFFFF);
         g.drawString(label, w / 2, y, Graphics.HCENTER | Graphics.TOP);
         y += Screen.font.getHeight() + 4;
      }
   }
}
