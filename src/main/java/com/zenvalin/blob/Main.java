/*
 * Runs the game as a MIDlet. startApp builds the Screen, Level, PlayerInput and Assets objects and
 * starts a thread. On that thread, run loads resources behind a progress display, then loops once
 * per frameDelay, either stepping the level's mode changes (state 0) or polling menu input (state
 * 1). Saved data goes through record stores whose names start with "gi": openReadStore or
 * openWriteStore, then closeStore. These share one recordStore handle and one pair of streams, so
 * each open must be closed before the next. Levels come from ".lvl" resources through openLevel
 * and then loadLevel, and updateCell and cellKind derive a surface value for each cell. Sounds are
 * twelve prefetched players that are released on pause and loaded again on resume.
 */
package com.zenvalin.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Assets;
import unnamed.Bot;
import unnamed.Building;
import unnamed.Edge2;
import unnamed.Enemy;
import unnamed.Entity;
import unnamed.Level;
import unnamed.Navigator;
import unnamed.PlayerInput;
import unnamed.Spawner;
import unnamed.Sprite;
import unnamed.Trap;
import unnamed.Vec;
import unnamed.Vehicle;
import unnamed.Screen;

public class Main
  extends MIDlet
  implements Runnable
{
  /**
   * Milliseconds a frame should take; run sleeps for whatever the frame leaves of it. In this
   * class only applyDifficulty sets it.
   */
  public static int frameDelay;
  /**
   * Paired with frameDelay by applyDifficulty: the longest delay (160 ms) gives 4 and the shortest
   * (31 ms) gives 1.
   */
  public static int speedLevel = 1;
  public Level game;
  public PlayerInput input;
  public Screen screen;
  public Assets assets;
  public Assets levelMessages;
  private Display display;
  /**
   * run treats 2 and 3 as the splash and loading phases, 0 as a level being played and 1 as menus
   * driven by input.poll.
   */
  public byte state;
  /**
   * pausePending and resumePending form a handshake. pauseGame, reached through pauseApp, raises
   * pausePending, and processPending on the game thread then waits until resumeGame raises
   * resumePending.
   */
  private boolean pausePending = false;
  private boolean resumePending = false;
  private boolean started = false;
  /**
   * Set once startup loading ends; until then loadSounds advances the loading bar for each sound.
   */
  private boolean loadingDone = false;
  public static boolean soundEnabled = true;
  public static boolean pauseOnResume = true;
  /**
   * True when hasSave found no settings record at startup; it selects the FIRST_RUN menu and skips
   * input.loadSettings.
   */
  public static boolean firstRun = false;
  public boolean destroyed;
  /**
   * In this class only throttle reads it.
   */
  public boolean timerEnabled = true;
  private int frameCount;
  private long lastTickTime;
  /**
   * Index 0 to 3 read by applyDifficulty; the default 2 gives a 70 ms frame.
   */
  public int difficulty = 2;
  /**
   * The one handle shared by openReadStore, openWriteStore, deleteStore and closeStore, so only
   * one store is open at a time. Each open closes whatever was open before.
   */
  private RecordStore recordStore = null;
  /**
   * saveBuffer and saveOut collect a record in memory until closeStore(true) adds it; loadBuffer
   * and loadIn read record 1 of the store opened by openReadStore.
   */
  private ByteArrayOutputStream saveBuffer;
  public DataOutputStream saveOut;
  private ByteArrayInputStream loadBuffer;
  public DataInputStream loadIn;
  /**
   * Number of item flags kept for each level position in the "achi" record, and the capacity of
   * collectiblePositions for that level. The 51 entries match the 51 positions getIndex returns
   * and add up to 71. The record is therefore 3 ints (12 bytes), 71 item flags and 51 level flags,
   * 134 bytes in all.
   */
  public static final int[] cellCounts = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 1, 0, 1, 1, 11, 0, 0, 1, 2, 1, 1, 1, 0, 2, 2, 0, 2, 0, 1, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 0, 1, 2, 0, 2, 1, 1, 0, 0 };
  /**
   * Totals at which unlockAchievement answers code 1 instead of 3.
   */
  public static final int[] milestones = new int[] { 2, 10, 25, 50, 70 };
  public static final int[] secretCodes = new int[] { 15306, 94961, 71038, 46840, 30848, 21071, 33069, 48562, 14079, 20953, 54384, 30823, 88360, 15305, 43209, 80456, 37874, 59907, 81120, 77605, 53727, 94973, 51195, 18993, 33481, 35564, 32638, 23275, 72306, 17823, 80070, 52311, 50558, 95261, 43802, 65591, 38057, 67694, 41312, 15601, 41027, 23424, 45673, 21819, 88301, 96013, 18582, 70137, 34899, 55659, 72266 };
  // cells holding tile 43 in the current level, recorded only for levels found in the level order
  public int[][] collectiblePositions;
  /**
   * True while the players hold loaded sounds; loadSounds returns early when it is set and
   * releaseSounds returns early when it is clear.
   */
  private boolean soundLoaded = false;
  /**
   * playSound stays silent until this is set, which run does after loading when a settings record
   * existed.
   */
  public static boolean gameActive = false;
  /**
   * Multiplied by 10 for VolumeControl.setLevel, so 5 sets level 50; 0 makes playSound return
   * without playing.
   */
  public static int volume = 5;
  public static boolean soundOn = true;
  /**
   * Cleared at the start of every frame and set once a sound starts, so at most one sound starts
   * per frame.
   */
  private boolean soundPlaying;
  /**
   * Twelve players, one per name in loadSound; volumeControls runs parallel to it and playSound
   * fills each entry on first use.
   */
  private Player[] players = null;
  private VolumeControl[] volumeControls = null;
  
  /**
   * The MIDlet framework calls this on first start and again after each pause. The started flag
   * sends later calls to resumeGame, so the objects below are built only once.
   */
  protected void startApp()
  {
    if (this.started)
    {
      resumeGame();
      return;
    }
    this.started = true;
    // State 2 makes the new thread run the splash and loading phase before entering the frame
    // loop.
    this.state = 2;
    this.assets = new Assets(this);
    this.levelMessages = new Assets(this);
    this.screen = new Screen(this);
    this.game = new Level(this);
    this.input = new PlayerInput(this);
    // screen.init runs before the screen is made current and repainted, and the thread starts
    // last, so run finds every object already built.
    this.screen.init();
    this.display = Display.getDisplay(this);
    this.display.setCurrent(this.screen);
    this.screen.repaint();
    new Thread(this).start();
  }
  
  /**
   * Reads the whole "achi" record, sets one flag and writes everything back. An item of -1 marks
   * the level's own flag; any other item marks that item flag and, if it was clear, adds one to
   * the total. Answers {1, total} when the flag is new and the total equals a milestone, {3,
   * total} when it is new otherwise, and {0, 0} when it was already set or any read or write
   * fails. Example: total 9 plus a new item gives 10, a milestone, so {1, 10}.
   */
  public final int[] unlockAchievement(int level, int item)
  {
    // Sized from cellCounts so the reads below consume the record in exactly the layout run wrote
    // when it created it.
    boolean[][] items = new boolean[51][];
    boolean[] levels = new boolean[51];
    for (int i = 0; i < 51; i++) {
      items[i] = new boolean[cellCounts[i]];
    }
    try
    {
      openReadStore("achi");
      int unlockedLevels = this.loadIn.readInt();
      int storedValue = this.loadIn.readInt();
      int total = this.loadIn.readInt();
      for (int i = 0; i < 51; i++) {
        for (int j = 0; j < items[i].length; j++) {
          items[i][j] = this.loadIn.readBoolean();
        }
      }
      for (int i = 0; i < 51; i++) {
        levels[i] = this.loadIn.readBoolean();
      }
      // The read store is closed before openWriteStore deletes and recreates it.
      closeStore(false);
      boolean isNew;
      if (item == -1)
      {
        isNew = !levels[level];
        levels[level] = true;
      }
      else
      {
        isNew = !items[level][item];
        if (isNew)
        {
          items[level][item] = true;
          total++;
        }
      }
      // The record is rewritten even when the flag was already set, with the same values.
      openWriteStore("achi");
      this.saveOut.writeInt(unlockedLevels);
      this.saveOut.writeInt(storedValue);
      this.saveOut.writeInt(total);
      for (int i = 0; i < 51; i++) {
        for (int j = 0; j < items[i].length; j++) {
          this.saveOut.writeBoolean(items[i][j]);
        }
      }
      for (int i = 0; i < 51; i++) {
        this.saveOut.writeBoolean(levels[i]);
      }
      closeStore(true);
      // A new level flag leaves total as it was read, so it reports 1 only when that unchanged
      // total is itself a milestone.
      if (isNew)
      {
        for (int i = 0; i < 5; i++) {
          if (milestones[i] == total) {
            return new int[] { 1, total };
          }
        }
        return new int[] { 3, total };
      }
    }
    catch (Exception ignored) {}
    return new int[] { 0, 0 };
  }
  
  /**
   * Maps difficulty to frame timing: 0 gives 160 ms, 1 gives 115, 2 gives 70 and 3 gives 31 ms,
   * about 32 frames a second. Any other value leaves frameDelay and speedLevel as they were.
   */
  public final void applyDifficulty()
  {
    switch (this.difficulty)
    {
    case 0: 
      frameDelay = 160;
      speedLevel = 4;
      break;
    case 1: 
      frameDelay = 115;
      speedLevel = 3;
      break;
    case 2: 
      frameDelay = 70;
      speedLevel = 2;
      break;
    case 3: 
      frameDelay = 31;
      speedLevel = 1;
    }
  }
  
  /**
   * Loads everything once when startApp left state 2 or 3, then runs the frame loop on this thread
   * until destroyed is set, and finally calls destroyApp.
   */
  public void run()
  {
    if ((this.state == 2) || (this.state == 3))
    {
      // One splash is shown. It waits 50 ms at a time for up to 60 rounds (3 seconds), leaving
      // early if the state changes or the screen moves splashIndex on, then drops the image.
      for (int i = 0; i <= 0; i++)
      {
        this.screen.splashIndex = i;
        this.screen.refresh();
        for (int j = 0; (this.state == 2) && (this.screen.splashIndex == i) && (j < 60); j++) {
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException ignored) {}
        }
        this.screen.splashImages[i] = null;
      }
      try
      {
        // State 3 shows the loading screen while resources load.
        this.state = 3;
        this.screen.refresh();
        
        System.gc();
        // Checked before loadSettings, which then runs only when a settings record exists.
        firstRun = !hasSave("settings");
        this.screen.initResources();
        this.screen.loadQueued();
        if (!firstRun) {
          this.input.loadSettings();
        }
        // Each advanceProgress call moves the loading bar by the given amount; the steps below and
        // the twelve sound loads each add to it.
        this.screen.advanceProgress(4);
        Assets.loadTables();
        this.assets.loadData();
        this.levelMessages.prepare();
        this.screen.advanceProgress(10);
        // Five Spawner outlines: index 3 gets size 10 and the others size 4.
        Building.outlines = new Spawner[5];
        for (int i = 0; i < Building.outlines.length; i++)
        {
          int size = -1;
          switch (i)
          {
          case 0: 
          case 1: 
          case 2: 
          case 4: 
            size = 4;
            break;
          case 3: 
            size = 10;
          }
          Building.outlines[i] = new Spawner(size);
        }
        this.screen.advanceProgress(4);
        Vehicle.sprites = new Image[2][];
        Vehicle.sprites[0] = this.screen.loadImage(110);
        // The second vehicle sprite set is loaded only when image 516 is available; otherwise it
        // stays null.
        if (this.screen.getImage(516) == null) {
          Vehicle.sprites[1] = null;
        } else {
          Vehicle.sprites[1] = this.screen.loadImage(516);
        }
        this.screen.advanceProgress(10);
        // Images 145 to 148 become the navigator's four images.
        Navigator navigator = this.game.navigator;
        Image[] navigatorImages = new Image[4];
        for (int i = 0; i < 4; i++) {
          navigatorImages[i] = this.screen.getImage(i + 145);
        }
        navigator.images = navigatorImages;
        this.screen.advanceProgress(4);
        // These objects are not kept; only the work their constructors do during loading matters
        // here.
        new Vehicle(this.game, (byte)0, (byte)0, 0, 0);
        this.screen.advanceProgress(4);
        new Building(this.game, (byte)0, 0, 0);
        this.screen.advanceProgress(4);
        new Enemy(this.game);
        this.screen.advanceProgress(4);
        new Trap(this.game, (byte)0, new Bot(this.game, (byte)0, new Vec(), new Vec(), 1), 0, 0);
        this.screen.advanceProgress(4);
        // Cleared so that loadSounds loads all twelve players even if a pause handled earlier
        // already loaded them.
        this.soundLoaded = false;
        loadSounds();
        this.screen.loadQueued();
        this.input.setup();
        // Creates the "achi" record with every count 0 and every flag false, in the layout
        // unlockAchievement reads, only when no record exists yet.
        if (!hasSave("achi"))
        {
          openWriteStore("achi");
          this.saveOut.writeInt(0);
          this.saveOut.writeInt(0);
          this.saveOut.writeInt(0);
          for (int i = 0; i < 51; i++) {
            for (int j = 0; j < cellCounts[i]; j++) {
              this.saveOut.writeBoolean(false);
            }
          }
          for (int i = 0; i < 51; i++) {
            this.saveOut.writeBoolean(false);
          }
          closeStore(true);
        }
        this.screen.finishLoading();
        System.gc();
      }
      catch (Exception ignored) {}
      // Reached whether or not loading failed: an exception skips the remaining loading steps, but
      // the menu is still set up below.
      applyDifficulty();
      // Set before processPending, so pauses handled from now on reload sounds without touching
      // the loading bar.
      this.loadingDone = true;
      this.state = 1;
      this.input.menuState = PlayerInput.MAIN;
      // Handles a pause that arrived during loading before the first menu is shown.
      processPending();
      // A returning player gets the main menu with sound allowed; a first run gets the FIRST_RUN
      // menu, and gameActive stays false.
      if (!firstRun)
      {
        gameActive = true;
        this.input.press(PlayerInput.MAIN);
      }
      else
      {
        this.input.press(PlayerInput.FIRST_RUN);
      }
      this.state = 1;
      this.screen.refresh();
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException ignored) {}
    }
    // Frame loop: each pass handles pauses, updates the level or the menu, redraws, and then
    // sleeps off the rest of frameDelay.
    this.frameCount = 0;
    do
    {
      long elapsed = 0L;
      // frames that overran the frame delay are followed at once by the next one
      do
      {
        try
        {
          // Pauses are handled before the frame's start time is taken, so time spent waiting for a
          // resume does not count as frame time.
          processPending();
          
          long start = System.currentTimeMillis();
          boolean redraw = true;
          this.soundPlaying = false;
          // While the screen is paused nothing updates, but the screen is still redrawn.
          if (!this.screen.paused)
          {
            switch (this.state)
            {
            // Level play: the navigator is updated only in modes 0 and 6, and then any mode change
            // queued in pendingMode is handled.
            case 0: 
              Level level = this.game;
              try
              {
                switch (level.mode)
                {
                case 0: 
                  level.navigator.update();
                  // More than 10 idle ticks in mode 0 set pauseOnResume, so the next resume passes
                  // -7 to the navigator in processPending.
                  if (level.navigator.idleTicks > 10) {
                    pauseOnResume = true;
                  }
                  break;
                case 6: 
                  level.navigator.update();
                  break;
                }
              }
              catch (Exception ignored) {}
              try
              {
                if (level.pendingMode != level.mode)
                {
                  // mode changes before the handler runs, so each change is handled once. A
                  // handler that sets pendingMode again, as mode 8 does, is handled next frame.
                  level.mode = level.pendingMode;
                  switch (level.pendingMode)
                  {
                  // Mode 2 starts the level with the current game type.
                  case 2: 
                    level.startLevel(level.gameType);
                    break;
                  // Mode 4 saves the next campaign level under "save", so the game continues
                  // there. After the last level, getNextLevel gives -1 and nothing is saved.
                  case 4: 
                    if (level.gameType == 0)
                    {
                      short next = getNextLevel(level.levelId);
                      if (next != -1)
                      {
                        String saveName = level.gameType == 0 ? "save" : "msave";
                        level.saveGame(saveName, next, false);
                      }
                    }
                    break;
                  case 5: 
                    // Level 93 goes straight to the first level of the order, saves it and starts
                    // it, skipping the achievement update below.
                    if (level.levelId == 93)
                    {
                      level.levelId = Assets.levelOrder[0];
                      level.saveGame("save", level.levelId, false);
                      level.startLevel((byte)0);
                      break;
                    }
                    // The collectibles' total is read for the end screen in any game; only a
                    // campaign raises unlockedLevels.
                    try
                    {
                      level.main.openReadStore("achi");
                      int unlockedLevels = level.main.loadIn.readInt();
                      int storedValue = level.main.loadIn.readInt();
                      level.navigator.achievementCount = level.main.loadIn.readInt();
                      byte[] rest = new byte[200];
                      // The flags after the three ints are copied as raw bytes so they can be
                      // written back unchanged. With 71 item and 51 level flags that is 122 bytes,
                      // which fits the 200-byte buffer.
                      int restLength = level.main.loadIn.read(rest);
                      level.main.closeStore(false);
                      boolean changed = false;
                      // unlockedLevels only grows: finishing the level at position 4 with
                      // unlockedLevels 3 raises it to 5, while finishing position 2 leaves it at
                      // 3.
                      if ((level.gameType == 0) && (getIndex(level.levelId) + 1 > unlockedLevels))
                      {
                        unlockedLevels = getIndex(level.levelId) + 1;
                        changed = true;
                      }
                      // The store is rewritten only when unlockedLevels rose.
                      if (changed)
                      {
                        level.main.openWriteStore("achi");
                        level.main.saveOut.writeInt(unlockedLevels);
                        level.main.saveOut.writeInt(storedValue);
                        level.main.saveOut.writeInt(level.navigator.achievementCount);
                        level.main.saveOut.write(rest, 0, restLength);
                        level.main.closeStore(true);
                      }
                    }
                    catch (Exception ignored) {}
                    level.navigator.idleTicks = 0;
                    break;
                  case 8: 
                    // Mode 8 resets the level and then picks what follows. If the next campaign
                    // level is one of the two bonus levels, a bonus screen is shown; after the
                    // last campaign level, the end screen; otherwise the next level is started by
                    // queueing mode 2. Outside the campaign it returns to the level list.
                    level.reset();
                    if (level.gameType == 0)
                    {
                      short next = getNextLevel(level.levelId);
                      int bonus = -1;
                      for (int i = 0; i < 2; i++) {
                        if (Assets.bonusLevels[i] == next)
                        {
                          bonus = i;
                          break;
                        }
                      }
                      if (bonus != -1)
                      {
                        // State 1 hands the frame loop over to menu input.
                        level.main.state = 1;
                        level.main.input.canUnlock = false;
                        level.main.input.bonusIndex = bonus;
                        level.main.input.selection = 0;
                        level.main.input.press(PlayerInput.BONUS);
                        break;
                      }
                    }
                    if (level.gameType == 0)
                    {
                      if (level.levelId == Assets.levelOrder[50])
                      {
                        level.main.state = 1;
                        level.main.input.press(PlayerInput.END);
                        break;
                      }
                      level.levelId = getNextLevel(level.levelId);
                      level.pendingMode = 2;
                      break;
                    }
                    level.main.state = 1;
                    level.main.input.press(PlayerInput.LEVELS);
                    // The level list is placed at the entry before the finished level's position.
                    level.main.input.levelIndex = getIndex(level.levelId) - 1;
                    level.main.input.press(Screen.pickMenu());
                    break;
                  }
                }
              }
              catch (Exception ignored) {}
              break;
            case 1: 
              // poll reports whether the menu needs redrawing, so an idle menu skips refresh.
              redraw = this.input.poll();
              break;
            }
          }
          if ((!this.destroyed) && (redraw)) {
            this.screen.refresh();
          }
          // elapsed covers both the update and the redraw.
          elapsed = System.currentTimeMillis() - start;
          this.frameCount += 1;
        }
        catch (Exception ignored) {}
      } while ((elapsed >= frameDelay) && (!this.destroyed));
      // Sleeps the rest of the frame, at least 1 ms; with frameDelay 70 and a 25 ms frame it
      // sleeps 45 ms.
      long pause = frameDelay - elapsed;
      if (pause < 1L) {
        pause = 1L;
      }
      try
      {
        Thread.sleep(pause);
      }
      catch (InterruptedException ignored) {}
    } while (!this.destroyed);
    // Reached once destroyed is set; destroyApp clears the display and tells the framework the
    // MIDlet has ended.
    destroyApp(true);
  }
  
  /**
   * Runs on the game thread at the start of each frame. If a pause is pending, it blocks, checking
   * every millisecond, until resumeGame sets resumePending. It then redraws with the paused flag
   * set, reloads the sounds pauseGame released and restores play: in mode 0 with pauseOnResume it
   * passes -7 to the navigator, and in mode 6 it clears pendingTicks.
   */
  private void processPending()
  {
    if (!this.pausePending) {
      return;
    }
    while (!this.resumePending) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception ignored) {}
    }
    this.pausePending = false;
    this.screen.paused = true;
    this.screen.refresh();
    // releaseSounds returns at once when pauseGame already released the players, and loadSounds
    // then builds them anew.
    releaseSounds();
    loadSounds();
    this.screen.paused = false;
    if ((this.state == 0) && (this.game.mode == 0) && (pauseOnResume))
    {
      this.game.navigator.onInput(-7);
    }
    else if ((this.state == 0) && (this.game.mode == 6))
    {
      this.game.navigator.pendingTicks = 0;
    }
    // The main menu is not redrawn a second time.
    if ((this.state != 1) || (this.input.menuState != PlayerInput.MAIN)) {
      this.screen.refresh();
    }
  }
  
  /**
   * Called through pauseApp. resumePending is cleared first, so an earlier resume cannot end this
   * pause. A waiting pause is armed, and sounds released, only when soundEnabled is set and no
   * pause is already pending; otherwise only the screen's pause flag changes and the frame loop
   * does not block.
   */
  public final void pauseGame()
  {
    this.resumePending = false;
    if ((soundEnabled) && (!this.pausePending))
    {
      this.pausePending = true;
      releaseSounds();
    }
    this.screen.pauseRequested = true;
  }
  
  /**
   * Takes the paused label off the screen and lets a pending pause finish.
   */
  public final void resumeGame()
  {
    this.screen.pauseRequested = false;
    if (this.pausePending) {
      this.resumePending = true;
    }
  }
  
  /**
   * Store names are the given name with "gi" in front. Any open store is closed first; then the
   * named store is opened without creating it, and record 1 is wrapped in loadIn. Errors are not
   * reported here, and every read must end with closeStore(false).
   */
  public final void openReadStore(String name)
  {
    String storeName = "gi" + name;
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception ignored) {}
    try
    {
      this.recordStore = RecordStore.openRecordStore(storeName, false);
      this.loadBuffer = new ByteArrayInputStream(this.recordStore.getRecord(1));
      this.loadIn = new DataInputStream(this.loadBuffer);
    }
    catch (Exception ignored) {}
  }
  
  /**
   * The store is deleted and recreated, so the record added by closeStore(true) is its only one,
   * record 1, which openReadStore reads back. Writes go to saveOut in memory until then.
   */
  public final void openWriteStore(String name)
  {
    String storeName = "gi" + name;
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception ignored) {}
    try
    {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (RecordStoreException ignored) {}
    try
    {
      this.recordStore = RecordStore.openRecordStore(storeName, true);
      this.saveBuffer = new ByteArrayOutputStream();
      this.saveOut = new DataOutputStream(this.saveBuffer);
    }
    catch (RecordStoreException ignored) {}
  }
  
  /**
   * Closes any open store and deletes the named one; a missing store is ignored.
   */
  public final void deleteStore(String name)
  {
    String storeName = "gi" + name;
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception ignored) {}
    try
    {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Must follow the matching open. With true it flushes saveOut and adds the bytes as a new
   * record; with false it closes the read streams. The store is closed either way, and errors are
   * ignored.
   */
  public final void closeStore(boolean write)
  {
    try
    {
      if (write)
      {
        this.saveOut.flush();
        byte[] data = this.saveBuffer.toByteArray();
        this.recordStore.addRecord(data, 0, data.length);
        this.saveOut.close();
        this.saveBuffer.close();
      }
      else
      {
        this.loadIn.close();
        this.loadBuffer.close();
      }
    }
    catch (Exception ignored) {}
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Opens its own handle instead of recordStore, so it leaves the store held by the other methods
   * alone. It returns true only if the store exists and holds at least one record.
   */
  public static boolean hasSave(String name)
  {
    String storeName = "gi" + name;
    try
    {
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      int records = store.getNumRecords();
      store.closeRecordStore();
      if (records > 0) {
        return true;
      }
    }
    catch (RecordStoreException ignored) {}
    return false;
  }
  
  protected void pauseApp()
  {
    pauseGame();
  }
  
  /**
   * Setting destroyed stops the frame loop; the display is cleared before notifyDestroyed.
   */
  protected void destroyApp(boolean unconditional)
  {
    this.destroyed = true;
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
  
  /**
   * Records the current time when timerEnabled is set and more than interval milliseconds have
   * passed since the last recorded time; it never waits.
   */
  public final void throttle(int interval)
  {
    long now = System.currentTimeMillis();
    if ((this.timerEnabled) && (now - this.lastTickTime > interval)) {
      this.lastTickTime = now;
    }
  }
  
  /**
   * Builds the outline table and then the surface value of every cell. Coordinates use a cell of
   * 32768 units, the scale loadLevel gets from a 32-pixel cell shifted left by 10. Corner points
   * lie at -512 and 32768, reaching 512 units past the cell's low edges. The table has 29 entries,
   * indices 0 to 28, the range of non-negative values updateCell writes.
   */
  public final void buildLevelTables()
  {
    Vec corner00 = new Vec(-512, -512);
    Vec corner10 = new Vec(32768, -512);
    Vec corner01 = new Vec(-512, 32768);
    Vec corner11 = new Vec(32768, 32768);
    // Each slope pair spans 32768 units on both axes, a 45-degree line; shiftA and shiftB move a
    // line by 1024 units on each axis.
    Vec slopeA0 = new Vec(512, -512);
    Vec slopeB1 = new Vec(32256, -512);
    Vec slopeB0 = new Vec(-512, 32256);
    Vec slopeA1 = new Vec(33280, 32256);
    Vec shiftA = new Vec(1024, 1024);
    Vec shiftB = new Vec(-1024, 1024);
    this.game.shapes = new Vec[][] { { corner00, corner10 }, { corner10, corner11 }, { corner11, corner01 }, { corner01, corner00 }, { corner00, corner10, corner11 }, { corner10, corner11, corner01 }, { corner11, corner01, corner00 }, { corner01, corner00, corner10 }, { corner00, corner10, null, corner11, corner01 }, { corner10, corner11, null, corner01, corner00 }, { corner00, corner10, corner11, corner01 }, { corner10, corner11, corner01, corner00 }, { corner11, corner01, corner00, corner10 }, { corner01, corner00, corner10, corner11 }, { corner00, corner10, corner11, corner01, corner00 }, { slopeA0, slopeA1 }, { slopeB0, slopeB1 }, { slopeA1.plus(shiftB), slopeA0.plus(shiftB) }, { slopeB1.plus(shiftA), slopeB0.plus(shiftA) }, { new Vec(corner01.x, 14336), new Vec(corner11.x, 14336) }, { new Vec(14336, corner11.y), new Vec(14336, corner10.y) }, { new Vec(corner10.x, 18432), new Vec(corner00.x, 18432) }, { new Vec(18432, corner00.y), new Vec(18432, corner01.y) }, { slopeA0, slopeA1, slopeB0 }, { slopeA1, slopeB0, slopeB1 }, { slopeA1.plus(shiftB), slopeA0.plus(shiftB), slopeB1.plus(shiftA) }, { slopeA0.plus(shiftB), slopeB1.plus(shiftA), slopeB0.plus(shiftA) }, { new Vec(corner00.x, 15360), corner00, corner10, new Vec(corner10.x, 15360), new Vec(corner00.x, 15360) }, { new Vec(8192, corner00.y), new Vec(24576, corner00.y), new Vec(24576, corner11.y), new Vec(8192, corner11.y), new Vec(8192, corner00.y) } };
    
    // Each cell is derived from tileData, so tileData must be filled first; updateCell may also
    // change layer 0 of tileData.
    this.game.surface = new byte[this.game.cols][this.game.rows];
    for (int i = 0; i < this.game.cols; i++) {
      for (int j = 0; j < this.game.rows; j++) {
        updateCell(i, j);
      }
    }
  }
  
  /**
   * Sets surface[x][y] from the cell's kind and its neighbours' kinds. y grows upward, because
   * loadLevel stores file row r at rows - r, so below is y - 1 and above is y + 1. Kind -1 gives
   * -1, kind 1 maps its layer-1 tile, and kind 0 picks a value from how many edge neighbours are
   * kind 0 and, at corners, from the diagonals.
   */
  public final void updateCell(int x, int y)
  {
    byte[][] surface = this.game.surface;
    byte kind;
    if ((kind = cellKind(x, y)) == 0)
    {
      // A kind-0 cell keeps its layer-0 tile only where Level.shootableFlags is set for its layer-1 tile.
      if (!Level.shootableFlags[this.game.tileData[1][x][y]]) {
        this.game.tileData[0][x][y] = -1;
      }
    }
    else
    {
      // A cell of kind -1 or 1 with no layer-0 tile gets tile 11, except in level 93; when the
      // navigator tier is not 0, tile 11 becomes 51.
      if ((this.game.tileData[0][x][y] == -1) && (this.game.levelId != 93))
      {
         this.game.tileData[0][x][y] = 11;
      }
      if ((this.game.navigator.tier != 0) && (this.game.tileData[0][x][y] == 11)) {
         this.game.tileData[0][x][y] = 51;
      }
    }
    int left = cellKind(x - 1, y);
    int right = cellKind(x + 1, y);
    int below = cellKind(x, y - 1);
    int above = cellKind(x, y + 1);
    switch (kind)
    {
    case -1: 
      surface[x][y] = -1;
      break;
    case 0: 
      // Counts the edge neighbours of kind 0; a neighbour outside the grid counts, because
      // cellKind returns 0 there.
      int open = 0;
      if (left == 0) {
        open++;
      }
      if (right == 0) {
        open++;
      }
      if (below == 0) {
        open++;
      }
      if (above == 0) {
        open++;
      }
      switch (open)
      {
      // With no kind-0 neighbour the cell gets 14. With one, the side that is kind 0 picks the
      // value: 10 for left, 11 for below, 12 for right and 13 for above.
      case 0: 
        surface[x][y] = 14;
        break;
      case 1: 
        if (left == 0) {
          surface[x][y] = 10;
        } else if (below == 0) {
          surface[x][y] = 11;
        } else if (right == 0) {
          surface[x][y] = 12;
        } else if (above == 0) {
          surface[x][y] = 13;
        }
        break;
      case 2: 
        // Two kind-0 neighbours. Adjacent pairs pick 4 to 7, unless the diagonal cell across from
        // them is kind -1, which gives 14. Opposite pairs give 8 (left and right) or 9 (below and
        // above). Example: left and above are kind 0, below and right are not, and the up-left
        // cell is not kind -1, so the value is 4.
        if ((below != 0) && (right != 0)) {
          surface[x][y] = ((byte)(cellKind(x - 1, y + 1) == -1 ? 14 : 4));
        } else if ((right != 0) && (above != 0)) {
          surface[x][y] = ((byte)(cellKind(x - 1, y - 1) == -1 ? 14 : 5));
        } else if ((above != 0) && (left != 0)) {
          surface[x][y] = ((byte)(cellKind(x + 1, y - 1) == -1 ? 14 : 6));
        } else if ((left != 0) && (below != 0)) {
          surface[x][y] = ((byte)(cellKind(x + 1, y + 1) == -1 ? 14 : 7));
        } else if ((below != 0) && (above != 0)) {
          surface[x][y] = 8;
        } else if ((left != 0) && (right != 0)) {
          surface[x][y] = 9;
        }
        break;
      case 3: 
        // Three kind-0 neighbours. The one side that is not kind 0 picks the branch, and the two
        // diagonals on the opposite side decide: both kind -1 gives 14, one of them gives an edge
        // value, and neither gives 0 to 3. Example: below is not kind 0, up-left is kind -1 and
        // up-right is not, so the value is 12.
        if (below != 0)
        {
          byte diagonalA = cellKind(x + 1, y + 1);
          byte diagonalB;
          if (((diagonalB = cellKind(x - 1, y + 1)) != -1) || (diagonalA != -1)) {
            if (diagonalB == -1) {
              surface[x][y] = 12;
            } else if (diagonalA == -1) {
              surface[x][y] = 10;
            } else {
              surface[x][y] = 0;
            }
          } else {
            surface[x][y] = 14;
          }
        }
        else if (right != 0)
        {
          byte diagonalA = cellKind(x - 1, y - 1);
          byte diagonalB = cellKind(x - 1, y + 1);
          if ((diagonalA != -1) || (diagonalB != -1)) {
            if (diagonalA == -1) {
              surface[x][y] = 13;
            } else if (diagonalB == -1) {
              surface[x][y] = 11;
            } else {
              surface[x][y] = 1;
            }
          } else {
            surface[x][y] = 14;
          }
        }
        else if (above != 0)
        {
          byte diagonalA = cellKind(x + 1, y - 1);
          byte diagonalB = cellKind(x - 1, y - 1);
          if ((diagonalA != -1) || (diagonalB != -1)) {
            if (diagonalA == -1) {
              surface[x][y] = 10;
            } else if (diagonalB == -1) {
              surface[x][y] = 12;
            } else {
              surface[x][y] = 2;
            }
          } else {
            surface[x][y] = 14;
          }
        }
        else if (left != 0)
        {
          byte diagonalA = cellKind(x + 1, y - 1);
          byte diagonalB = cellKind(x + 1, y + 1);
          if ((diagonalA != -1) || (diagonalB != -1)) {
            if (diagonalA == -1) {
              surface[x][y] = 13;
            } else if (diagonalB == -1) {
              surface[x][y] = 11;
            } else {
              surface[x][y] = 3;
            }
          } else {
            surface[x][y] = 14;
          }
        }
        break;
      case 4: 
        // Four kind-0 neighbours: the diagonals of kind -1 decide. Three or four give 14, two on
        // one side give 10 to 13, two opposite each other give 14, one gives 4 to 7, and none
        // gives -1.
        byte belowLeft = cellKind(x - 1, y - 1);
        byte belowRight = cellKind(x + 1, y - 1);
        byte aboveRight = cellKind(x + 1, y + 1);
        byte aboveLeft = cellKind(x - 1, y + 1);
        int solidCorners = 0;
        if (belowLeft == -1) {
          solidCorners++;
        }
        if (belowRight == -1) {
          solidCorners++;
        }
        if (aboveRight == -1) {
          solidCorners++;
        }
        if (aboveLeft == -1) {
          solidCorners++;
        }
        if (solidCorners < 3) {
          if ((belowLeft == -1) && (belowRight == -1)) {
            surface[x][y] = 13;
          } else if ((belowRight == -1) && (aboveRight == -1)) {
            surface[x][y] = 10;
          } else if ((aboveRight == -1) && (aboveLeft == -1)) {
            surface[x][y] = 11;
          } else if ((aboveLeft == -1) && (belowLeft == -1)) {
            surface[x][y] = 12;
          } else if (((belowLeft == -1) && (aboveRight == -1)) || ((belowRight == -1) && (aboveLeft == -1))) {
            surface[x][y] = 14;
          } else if (belowLeft == -1) {
            surface[x][y] = 7;
          } else if (belowRight == -1) {
            surface[x][y] = 4;
          } else if (aboveRight == -1) {
            surface[x][y] = 5;
          } else if (aboveLeft == -1) {
            surface[x][y] = 6;
          } else {
            surface[x][y] = -1;
          }
        } else {
          surface[x][y] = 14;
        }
        break;
      }
      break;
    case 1: 
      // Kind 1 takes its value from the layer-1 tile: 60 gives 27, 69 gives 28, 10 to 12 give 20
      // to 22 and 7 gives 19. The remaining four groups give 15 to 18, or 23 to 26 when the
      // checked neighbour is not kind 0: the cell above for the 15 and 16 groups, the cell below
      // for the 17 and 18 groups.
      switch (this.game.tileData[1][x][y])
      {
      case 60: 
        surface[x][y] = 27;
        break;
      case 69: 
        surface[x][y] = 28;
        break;
      case 10: 
      case 11: 
      case 12: 
        surface[x][y] = ((byte)(10 + this.game.tileData[1][x][y]));
        break;
      case 7: 
        surface[x][y] = 19;
        break;
      case 3: 
      case 39: 
      case 55: 
        surface[x][y] = ((byte)(cellKind(x, y - 1) != 0 ? 25 : 17));
        break;
      case 2: 
      case 17: 
      case 38: 
      case 67: 
        surface[x][y] = ((byte)(cellKind(x, y + 1) != 0 ? 24 : 16));
        break;
      case 1: 
      case 16: 
      case 37: 
      case 68: 
        surface[x][y] = ((byte)(cellKind(x, y + 1) != 0 ? 23 : 15));
        break;
      case 4: 
      case 40: 
      case 57: 
        surface[x][y] = ((byte)(cellKind(x, y - 1) != 0 ? 26 : 18));
      }
    }
  }
  
  /**
   * Sorts a cell by its layer-1 tile into -1, 1 or 0. Any position outside the grid is 0, so
   * updateCell treats the border like kind-0 cells.
   */
  public final byte cellKind(int x, int y)
  {
    if ((x < 0) || (y < 0) || (x >= this.game.cols) || (y >= this.game.rows)) {
      return 0;
    }
    switch (this.game.tileData[1][x][y])
    {
    case -1: 
    case 8: 
    case 9: 
    case 13: 
    case 43: 
    case 70: 
      return -1;
    case 10: 
    case 11: 
    case 12: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 7: 
    case 16: 
    case 17: 
    case 37: 
    case 38: 
    case 39: 
    case 40: 
    case 55: 
    case 57: 
    case 60: 
    case 67: 
    case 68: 
    case 69: 
      return 1;
    }
    return 0;
  }
  
  /**
   * Returns the part of the entity nearest to the point by lengthSqShifted, counting only parts at
   * most 8192 from it. The first of equal distances wins, and null means no part is close enough.
   */
  private static Sprite findNearest(Entity entity, Vec point)
  {
    long best = Long.MAX_VALUE;
    int bestIndex = -1;
    for (int i = 0; i < entity.parts.length; i++)
    {
      long distance;
      if (((distance = point.minus(entity.parts[i].position).lengthSqShifted()) < best) && (distance <= 8192L))
      {
        bestIndex = i;
        best = distance;
      }
    }
    if (bestIndex == -1) {
      return null;
    }
    return entity.parts[bestIndex];
  }
  
  /**
   * Opens "/name.lvl" and reads its three-byte header: columns and rows as unsigned bytes, then
   * the tier as a signed byte, saving the previous tier in savedTier first. Pending image requests
   * are cleared so loadLevel starts a fresh list. Returns the stream positioned at the body, or
   * null when the resource is missing or reading fails.
   */
  public final DataInputStream openLevel(String name)
  {
    try
    {
      String path = "/" + name + ".lvl";
      InputStream resource;
      if ((resource = path.getClass().getResourceAsStream(path)) == null) {
        return null;
      }
      DataInputStream stream = new DataInputStream(resource);
      this.screen.clearRequests();
      this.game.cols = (stream.readByte() & 0xFF);
      this.game.rows = (stream.readByte() & 0xFF);
      this.game.navigator.savedTier = this.game.navigator.tier;
      this.game.navigator.tier = stream.readByte();
      return stream;
    }
    catch (Exception ignored) {}
    return null;
  }
  
  /**
   * Reads the level body from the stream openLevel returned, in file order: objects, buildings,
   * bots with traps, rope paths, three tile layers per cell and message cells. It then closes the
   * stream and loads every image requested while reading. An exception stops the reading, but the
   * stream is still closed and the images and sprites requested so far are still loaded.
   */
  public final void loadLevel(DataInputStream stream)
  {
    try
    {
      this.screen.requestImage(468 + this.game.navigator.tier);
      if (this.game.levelId == 112)
      {
        for (int i = 0; i < 4; i++) {
          this.screen.requestImage(i + 531);
        }
      }
      // The vehicle and enemy counts are signed bytes; each object that follows is a column, a row
      // and a type.
      byte vehicleCount = stream.readByte();
      int enemyCount = stream.readByte();
      int objectCount = vehicleCount + enemyCount;
      int playerSpawns = 0;
      int[][] objects = new int[objectCount][3];
      for (int i = 0; i < objectCount; i++)
      {
        objects[i][0] = (stream.readByte() & 0xFF);
        objects[i][1] = (stream.readByte() & 0xFF);
        objects[i][2] = (stream.readByte() & 0xFF);
        // Type 4 reserves 3 extra enemy slots, type 7 reserves 10, and type 1 counts as a player
        // spawn. Example: enemyCount 2 with one object of type 4 gives 5 enemy slots.
        if (objects[i][2] - 2 == 2)
        {
          enemyCount += 3;
        }
        else if (objects[i][2] - 2 == 5)
        {
          enemyCount += 10;
        }
        else if (objects[i][2] == 1)
        {
          playerSpawns++;
        }
      }
      // One unit slot per vehicle plus one, less the player spawns, because only one spawn is
      // placed; vehicleCount 3 with two spawns gives 2 slots.
      this.game.units = new Vehicle[vehicleCount + 1 - playerSpawns];
      this.game.enemies = new Enemy[enemyCount];
      int frontIndex = 0;
      int backCount = 0;
      int unitIndex = 0;
      int playersPlaced = 0;
      for (int i = 0; i < objectCount; i++) {
        switch (objects[i][2])
        {
        case 1: 
          // only the first player spawn is used
          if (playersPlaced == 0)
          {
            // Tile coordinates become the pixel centre of the cell, with y flipped: column 3, row
            // 2 in a 20-row level gives (80, 592). Enemies use the same centre shifted left by 10
            // bits.
            this.game.units[unitIndex] = new Vehicle(this.game, playersPlaced == 0 ? (byte)0 : (byte)1, (byte)0, (objects[i][0] << 5) - 16, (this.game.rows - objects[i][1] << 5) + 16);
            
            this.game.units[unitIndex].playerIndex = unitIndex;
            unitIndex++;
            playersPlaced++;
          }
          break;
        case 5: 
          // Type 5 places a vehicle whose third argument depends on the level: 1 in level 90, 3 in
          // level 132 and 2 elsewhere.
          this.game.units[unitIndex] = new Vehicle(this.game, (byte)1, this.game.levelId == 90 ? (byte)1 : this.game.levelId == 132 ? (byte)3 : (byte)2, (objects[i][0] << 5) - 16, (this.game.rows - objects[i][1] << 5) + 16);
          
          this.game.units[unitIndex].playerIndex = unitIndex;
          unitIndex++;
          break;
        default: 
          byte type = (byte)(objects[i][2] - 2);
          int slot;
          // types 2 and 5 fill the array from the end
          if ((type != 2) && (type != 5)) {
            slot = frontIndex++;
          } else {
            slot = this.game.enemies.length - 1 - backCount++;
          }
          this.game.enemies[slot] = new Enemy(this.game);
          this.game.enemies[slot].place(type, new Vec((objects[i][0] << 15) - 16384, (this.game.rows - objects[i][1] << 15) + 16384));
          
          // Each enemy type loads its own frames; types 2 and 5 also load frames 0 and 6.
          Enemy.load(this.screen, Enemy.frames[type]);
          if (type == 2) {
            Enemy.load(this.screen, Enemy.frames[0]);
          } else if (type == 5) {
            Enemy.load(this.screen, Enemy.frames[6]);
          }
          break;
        }
      }
      // Every slot not filled from the file gets a kind-0 enemy, so no entry of enemies is null.
      for (int i = frontIndex; i < this.game.enemies.length; i++) {
        if (this.game.enemies[i] == null)
        {
          this.game.enemies[i] = new Enemy(this.game);
          this.game.enemies[i].kind = 0;
        }
      }
      // Each building is a column stored plus one, a row flipped against rows, and a type stored
      // plus one. grid records the building's entity in every cell its type covers, so rope ends
      // can find it. Types 1 and 2 span three cells to the right, 3 and 6 three cells downward, 4
      // a two-by-two block, 7 two cells and 8 four cells to the right.
      int buildingCount = stream.readByte() & 0xFF;
      this.game.buildings = new Building[buildingCount];
      Entity[][] grid = new Entity[this.game.cols][this.game.rows];
      for (int i = 0; i < buildingCount; i++)
      {
        int bx = (stream.readByte() & 0xFF) - 1;
        int by = this.game.rows - (stream.readByte() & 0xFF);
        int buildingType = (stream.readByte() & 0xFF) - 1;
        this.game.buildings[i] = new Building(this.game, (byte)buildingType, bx, by);
        this.game.buildings[i].init();
        Entity entity = this.game.buildings[i].entity;
        switch (buildingType)
        {
        case 0: 
        case 5: 
          grid[bx][by] = entity;
          break;
        case 1: 
        case 2: 
          grid[bx][by] = entity;
          grid[(bx + 1)][by] = entity;
          grid[(bx + 2)][by] = entity;
          break;
        case 3: 
        case 6: 
          grid[bx][by] = entity;
          grid[bx][(by - 1)] = entity;
          grid[bx][(by - 2)] = entity;
          break;
        case 4: 
          grid[bx][by] = entity;
          grid[bx][(by - 1)] = entity;
          grid[(bx + 1)][by] = entity;
          grid[(bx + 1)][(by - 1)] = entity;
          break;
        case 7: 
          grid[bx][by] = entity;
          grid[(bx + 1)][by] = entity;
          break;
        case 8: 
          grid[bx][by] = entity;
          grid[(bx + 1)][by] = entity;
          grid[(bx + 2)][by] = entity;
          grid[(bx + 3)][by] = entity;
        }
      }
      // Marks every column and row that holds a trap.
      this.game.trapColumns = new boolean[this.game.cols];
      
      this.game.trapRows = new boolean[this.game.rows];
      // traps is sized from the file but filled only by bots whose trap type is not 0 or 5, so the
      // two counts must match.
      int trapCount = stream.readByte() & 0xFF;
      this.game.traps = new Trap[trapCount];
      int trapIndex = 0;
      int botCount = stream.readByte() & 0xFF;
      this.game.bots = new Bot[botCount];
      // Each bot is a type stored plus one, a speed, a trap type, and a start and an end cell
      // placed at the cell corner, without the half-cell offset enemies get. Trap types 0 and 5
      // only set a bot mode; any other type reads two more bytes for the trap's cell.
      for (int i = 0; i < botCount; i++)
      {
        int botType = stream.readByte() - 1;
        byte speed = stream.readByte();
        byte trapType = stream.readByte();
        Vec from = new Vec((stream.readByte() & 0xFF) - 1 << 15, this.game.rows - (stream.readByte() & 0xFF) << 15);
        
        Vec to = new Vec((stream.readByte() & 0xFF) - 1 << 15, this.game.rows - (stream.readByte() & 0xFF) << 15);
        
        this.game.bots[i] = new Bot(this.game, (byte)botType, from, to, speed);
        if (trapType == 0)
        {
          this.game.bots[i].setMode((byte)0, 0);
        }
        else if (trapType == 5)
        {
          this.game.bots[i].setMode((byte)1, 0);
        }
        else
        {
          this.game.traps[trapIndex] = new Trap(this.game, (byte)trapType, this.game.bots[i], (stream.readByte() & 0xFF) - 1, this.game.rows - (stream.readByte() & 0xFF));
          
          this.game.trapColumns[this.game.traps[trapIndex].tileX] = true;
          this.game.trapRows[this.game.traps[trapIndex].tileY] = true;
          trapIndex++;
        }
      }
      // Each path is a header followed by points of column, row and corner; the corner byte comes
      // last in the file but is kept at index 0.
      int pathCount = stream.readByte() & 0xFF;
      Vector edges = new Vector();
      Vec point = new Vec();
      Vec previous = new Vec();
      int[][] cornerOffsets = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { 0, 0 } };
      Entity owner = null;
      for (int p = 0; p < pathCount; p++)
      {
        // high nibble: edge style, low nibble: number of points
        int header = stream.readByte() & 0xFF;
        int style = header >> 4;
        int length = header & 0xF;
        Sprite last = null;
        int[][] points = new int[length][3];
        for (int j = 0; j < length; j++)
        {
          points[j][1] = ((stream.readByte() & 0xFF) - 1);
          points[j][2] = (this.game.rows - (stream.readByte() & 0xFF));
          points[j][0] = stream.readByte();
        }
        for (int j = 0; j < length; j++)
        {
          Sprite node = null;
          int corner = points[j][0];
          int tx = points[j][1];
          int ty = points[j][2];
          point.x = (tx << 5);
          point.y = (ty << 5);
          // Corners 0 to 3 select a corner of the cell and 4 its centre; cornerOffsets gives the
          // direction of the neighbouring cells searched for a building. Example: column 5, row 7,
          // corner 2 gives pixel (192, 256), or (196608, 262144) after the shift.
          int dx = cornerOffsets[corner][0];
          int dy = cornerOffsets[corner][1];
          switch (corner)
          {
          case 1: 
            point.x += 32;
            break;
          case 2: 
            point.x += 32;
            point.y += 32;
            break;
          case 3: 
            point.y += 32;
            break;
          case 4: 
            point.x += 16;
            point.y += 16;
          }
          point.x <<= 10;
          point.y <<= 10;
          // Only the two end points look for a building part. They try the point's own cell first,
          // then the horizontal, diagonal and vertical neighbours toward the corner.
          if ((j == 0) || (j == length - 1))
          {
            Entity found = null;
            if ((grid[tx][ty] != null) && ((node = findNearest(grid[tx][ty], point)) != null)) {
              found = grid[tx][ty];
            }
            if ((node == null) && (grid[(tx + dx)][ty] != null) && ((node = findNearest(grid[(tx + dx)][ty], point)) != null)) {
              found = grid[(tx + dx)][ty];
            }
            if ((node == null) && (grid[(tx + dx)][(ty + dy)] != null) && ((node = findNearest(grid[(tx + dx)][(ty + dy)], point)) != null)) {
              found = grid[(tx + dx)][(ty + dy)];
            }
            if ((node == null) && (grid[tx][(ty + dy)] != null) && ((node = findNearest(grid[tx][(ty + dy)], point)) != null)) {
              found = grid[tx][(ty + dy)];
            }
            if (j == 0)
            {
              // nothing at the start: take the building at the end of the path
              if (found == null)
              {
                tx = points[(length - 1)][1];
                ty = points[(length - 1)][2];
                int ex = cornerOffsets[points[(length - 1)][0]][0];
                int ey = cornerOffsets[points[(length - 1)][0]][1];
                if (grid[tx][ty] != null) {
                  found = grid[tx][ty];
                } else if (grid[(tx + ex)][ty] != null) {
                  found = grid[(tx + ex)][ty];
                } else if (grid[(tx + ex)][(ty + ey)] != null) {
                  found = grid[(tx + ex)][(ty + ey)];
                } else if (grid[tx][(ty + ey)] != null) {
                  found = grid[tx][(ty + ey)];
                }
              }
              // The entity found at the first point owns every new node and edge of the path, and
              // it is linked to the buildings in the row below its cell.
              owner = found;
              if (ty - 1 >= 0)
              {
                owner.link(grid[tx][(ty - 1)]);
                if (tx - 1 >= 0) {
                  owner.link(grid[(tx - 1)][(ty - 1)]);
                }
                if (tx + 1 < this.game.cols) {
                  owner.link(grid[(tx + 1)][(ty - 1)]);
                }
              }
            }
            else if ((found != null) && (found != owner))
            {
              // An end point on another building links the two buildings both ways.
              found.link(owner);
              owner.link(found);
            }
          }
          if (j > 0)
          {
            Edge2 edge = null;
            // When neither end of this segment is a building part, only the second point gets a
            // new node, tied to the first point's fixed position.
            if ((last == null) && (node == null))
            {
              if (j == 1)
              {
                node = new Sprite(new Vec(point), 1024);
                node.flags |= 0x20;
                owner.attach(node);
                edge = new Edge2(node, new Vec(previous), Level.ROPE_SPEED[style], Level.ROPE_LIMIT[style], Level.ROPE_STEP[style]);
              }
            }
            else if (node == null)
            {
              if (j == length - 1)
              {
                // A last point without a building node ends at a fixed position. The first bot
                // whose shape contains it has its shape moved there.
                Vec end = new Vec(point);
                edge = new Edge2(last, end, Level.ROPE_SPEED[style], Level.ROPE_LIMIT[style], Level.ROPE_STEP[style]);
                for (int b = 0; b < this.game.bots.length; b++)
                {
                  int[] bounds = this.game.bots[b].shape.worldBounds();
                  if ((end.x >= bounds[0]) && (end.x <= bounds[2]) && (end.y >= bounds[1]) && (end.y <= bounds[3]))
                  {
                    this.game.bots[b].shape.move(end);
                    break;
                  }
                }
              }
              else
              {
                node = new Sprite(new Vec(point), 1024);
                node.flags |= 0x20;
                owner.attach(node);
                edge = new Edge2(last, node, Level.ROPE_SPEED[style], Level.ROPE_LIMIT[style], Level.ROPE_STEP[style]);
              }
            }
            else if (last == null)
            {
              // The previous point had no node, so the segment hangs the found part from the
              // previous point's fixed position.
              edge = new Edge2(node, new Vec(previous), Level.ROPE_SPEED[style], Level.ROPE_LIMIT[style], Level.ROPE_STEP[style]);
            }
            else
            {
              // Both ends of this segment are nodes.
              edge = new Edge2(last, node, Level.ROPE_SPEED[style], Level.ROPE_LIMIT[style], Level.ROPE_STEP[style]);
            }
            // style selects the entries of the ROPE_ tables, and style 1 also sets kind 1.
            if (style == 1) {
              edge.kind = 1;
            }
            edges.addElement(edge);
            owner.edges.addElement(edge);
          }
          // last and previous carry this point into the next segment; previous is copied because
          // point is reused.
          last = node;
          previous.copyFrom(point);
        }
      }
      // The rope edges are copied into a fixed array and the Vector is emptied.
      int edgeCount = edges.size();
      this.game.ropes = new Edge2[edgeCount];
      for (int i = 0; i < edgeCount; i++) {
        this.game.ropes[i] = ((Edge2)edges.elementAt(i));
      }
      edges.removeAllElements();
      // Buildings are built only after all their ropes are attached.
      for (int i = 0; i < this.game.buildings.length; i++) {
        this.game.buildings[i].entity.build();
      }
      System.gc();
      // Only levels in the order record collectible positions and run the tile-70 check.
      int levelIndex = getIndex(this.game.levelId);
      boolean tracked = levelIndex != -1;
      this.collectiblePositions = null;
      if (tracked) {
        this.collectiblePositions = new int[cellCounts[levelIndex]][2];
      }
      this.game.collectibleCount = 0;
      // Tiles come column by column, each column from the top row down, three layers per cell; a
      // stored 0 means -1, no tile. Each tile requests image tileOffsets[layer] + tile.
      this.game.tileData = new byte[3][this.game.cols][this.game.rows];
      for (int x = 0; x < this.game.cols; x++) {
        for (int y = this.game.rows - 1; y >= 0; y--)
        {
          for (int layer = 0; layer < 3; layer++)
          {
            byte raw = stream.readByte();
            this.game.tileData[layer][x][y] = ((byte)((raw & 0xFF) - 1));
            byte tile;
            if ((tile = this.game.tileData[layer][x][y]) != -1) {
              this.screen.requestImage(Navigator.tileOffsets[layer] + tile);
            }
          }
          // collectibleCount counts tile 43 in every level. Positions are recorded only for levels in
          // the order, and such a level must hold no more tile 43 than cellCounts allows.
          if (this.game.tileData[1][x][y] == 43)
          {
            if (tracked)
            {
              this.collectiblePositions[this.game.collectibleCount][0] = x;
              this.collectiblePositions[this.game.collectibleCount][1] = y;
            }
            this.game.collectibleCount += 1;
          }
          // tile 70 is removed once the level's flag is set in the achievement store
          if ((this.game.tileData[1][x][y] == 70) && (tracked))
          {
            // Skips the three ints and all 71 item flags to reach the level flags, and removes the
            // tile when the flag at this level's position is set.
            openReadStore("achi");
            this.loadIn.readInt();
            this.loadIn.readInt();
            this.loadIn.readInt();
            for (int i = 0; i < 51; i++) {
              for (int j = 0; j < cellCounts[i]; j++) {
                this.loadIn.readBoolean();
              }
            }
            int current = getIndex(this.game.levelId);
            for (int i = 0; i < 51; i++)
            {
              boolean done = this.loadIn.readBoolean();
              if ((i == current) && (done))
              {
                this.game.tileData[1][x][y] = -1;
                break;
              }
            }
            closeStore(false);
          }
        }
      }
      // usedMessages is reset and then set only for the kinds this level uses.
      int flagCount = this.levelMessages.usedMessages.length;
      for (int i = 0; i < flagCount; i++) {
        this.levelMessages.usedMessages[i] = false;
      }
      this.game.messageColumns = new boolean[this.game.cols];
      this.game.messageRows = new boolean[this.game.rows];
      this.game.messageCellCount = (stream.readByte() & 0xFF);
      this.game.messageCells = new short[this.game.messageCellCount][3];
      // Each spawn is a column, a row and a kind. The kind sets a flag and selects a 12-bit mask;
      // each set bit requests image 256 + iconOffsets[bit].
      for (int i = 0; i < this.game.messageCellCount; i++)
      {
        this.game.messageCells[i][0] = ((short)((stream.readByte() & 0xFF) - 1));
        this.game.messageCells[i][1] = ((short)(this.game.rows - (stream.readByte() & 0xFF)));
        this.game.messageCells[i][2] = ((short)((stream.readByte() & 0xFF) - 1));
        this.game.messageColumns[this.game.messageCells[i][0]] = true;
        this.game.messageRows[this.game.messageCells[i][1]] = true;
        this.levelMessages.usedMessages[this.game.messageCells[i][2]] = true;
        short mask = Navigator.messageIcons[this.game.messageCells[i][2]];
        for (int bit = 0; bit <= 11; bit++) {
          if ((mask & 1 << bit) != 0) {
            this.screen.requestImage(256 + Navigator.iconOffsets[bit]);
          }
        }
      }
    }
    catch (Exception ignored) {}finally
    {
      try
      {
        stream.close();
      }
      catch (Exception ignored) {}
    }
    // Level 110 also needs image 471.
    if (this.game.levelId == 110) {
      this.screen.requestImage(471);
    }
    // All images requested while reading are loaded in one pass, after the stream is closed.
    this.screen.loadRequestedImages();
    Enemy.load(this.screen);
    // Vehicle sprites are loaded again after the level's images, the same way as during startup.
    Vehicle.sprites = new Image[2][];
    Vehicle.sprites[0] = this.screen.loadImage(110);
    if (this.screen.getImage(516) == null) {
      Vehicle.sprites[1] = null;
    } else {
      Vehicle.sprites[1] = this.screen.loadImage(516);
    }
    this.levelMessages.refresh();
  }
  
  // position of the level in the level order, or -1
  public static int getIndex(int levelId)
  {
    for (int i = 0; i < 51; i++) {
      if (Assets.levelOrder[i] == levelId) {
        return i;
      }
    }
    return -1;
  }
  
  // level following the given one in the campaign, or -1
  public static short getNextLevel(int levelId)
  {
    // Only the campaign has a next level. The loop stops at position 49, so the last level, at
    // position 50, gives -1.
    if (Assets.midlet.game.gameType == 0) {
      for (int i = 0; i < 50; i++) {
        if (Assets.levelOrder[i] == levelId) {
          return Assets.levelOrder[i + 1];
        }
      }
    }
    return -1;
  }
  
  /**
   * Fills the twelve players once per load. The arrays are allocated only the first time, and each
   * volume control is dropped so playSound fetches it again from the new player.
   */
  private void loadSounds()
  {
    if (this.soundLoaded) {
      return;
    }
    if (this.players == null)
    {
      this.players = new Player[12];
      this.volumeControls = new VolumeControl[this.players.length];
    }
    for (int i = 0; i < this.players.length; i++)
    {
      this.volumeControls[i] = null;
      loadSound(i);
      // Progress advances only during the first load; loadingDone is set once loading ends.
      if (!this.loadingDone) {
        this.screen.advanceProgress(4);
      }
    }
    this.soundLoaded = true;
  }
  
  /**
   * Each step is guarded on its own, so a missing resource or a failing player leaves that slot
   * empty or not prefetched without stopping the other sounds. The resource is closed after
   * prefetch.
   */
  private void loadSound(int index)
  {
    if (index >= this.players.length) {
      return;
    }
    String name = "";
    switch (index)
    {
    case 0: 
      name = "/sound/gishhit";
      break;
    case 1: 
      name = "/sound/tarball";
      break;
    case 2: 
      name = "/sound/u_gonna_hate_me";
      break;
    case 3: 
      name = "/sound/CLICK015";
      break;
    case 4: 
      name = "/sound/squish";
      break;
    case 5: 
      name = "/sound/switch";
      break;
    case 6: 
      name = "/sound/blockbreak";
      break;
    case 7: 
      name = "/sound/splash";
      break;
    case 8: 
      name = "/sound/necksnap";
      break;
    case 9: 
      name = "/sound/ropebreak";
      break;
    case 10: 
      name = "/sound/bobattack";
      break;
    case 11: 
      name = "/sound/visattack";
      break;
    }
    String path = name + ".wav";
    InputStream resource = null;
    try
    {
      resource = path.getClass().getResourceAsStream(path);
    }
    catch (Exception ignored) {}
    try
    {
      this.players[index] = Manager.createPlayer(resource, "audio/x-wav");
    }
    catch (Exception ignored) {}
    try
    {
      this.players[index].realize();
    }
    catch (Exception ignored) {}
    try
    {
      this.players[index].prefetch();
    }
    catch (Exception ignored) {}
    try
    {
      resource.close();
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Closes and drops every player; the next loadSounds builds them anew.
   */
  private void releaseSounds()
  {
    if (!this.soundLoaded) {
      return;
    }
    if (this.players == null) {
      return;
    }
    for (int i = 0; i < this.players.length; i++) {
      if (this.players[i] != null)
      {
        try
        {
          this.players[i].close();
        }
        catch (Exception ignored) {}
        this.players[i] = null;
      }
    }
    this.soundLoaded = false;
  }
  
  /**
   * Plays one sound once, at the current volume. It returns without playing when sound is off,
   * before gameActive is set, after another sound has started this frame, at volume 0, or while
   * that sound is still playing.
   */
  public final void playSound(int index)
  {
    try
    {
      if ((!soundOn) || (!gameActive)) {
        return;
      }
      if (this.soundPlaying) {
        return;
      }
      if (volume == 0) {
        return;
      }
      // sounds past the loaded ones fall back to a loaded one
      if (index >= this.players.length)
      {
        switch (index)
        {
        case 3: 
          index = 1;
          break;
        case 8: 
          index = 4;
          break;
        case 9: 
          index = 6;
          break;
        case 10: 
          return;
        case 11: 
          index = 0;
        }
        if (index >= this.players.length) {
          return;
        }
      }
      if (this.players[index] == null) {
        return;
      }
      // A sound still playing is not restarted.
      if (this.players[index].getState() == Player.STARTED) {
        return;
      }
      try
      {
        // A closed player is rebuilt from its file.
        if ((this.players[index] == null) || (this.players[index].getState() == Player.CLOSED))
        {
          this.players[index] = null;
          this.volumeControls[index] = null;
          loadSound(index);
        }
      }
      catch (Exception ignored) {}
      try
      {
        // Any player not prefetched is prefetched before start.
        if (this.players[index].getState() != Player.PREFETCHED) {
          this.players[index].prefetch();
        }
      }
      catch (Exception ignored) {}
      if (this.volumeControls[index] == null) {
        try
        {
          this.volumeControls[index] = ((VolumeControl)this.players[index].getControl("VolumeControl"));
        }
        catch (Exception ignored) {}
      }
      if (this.volumeControls[index] != null) {
        try
        {
          // Volume 5 becomes level 50.
          this.volumeControls[index].setLevel(volume * 10);
        }
        catch (Exception ignored) {}
      }
      try
      {
        // Plays once, without looping.
        this.players[index].setLoopCount(1);
      }
      catch (Exception ignored) {}
      this.players[index].start();
      // Blocks any further sound until the next frame clears the flag.
      this.soundPlaying = true;
    }
    catch (Exception ignored) {}
  }
}
