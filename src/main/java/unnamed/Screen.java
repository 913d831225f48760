package unnamed;

import com.zenvalin.blob.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas that Main shows. It paints the splash (state 2), the loading progress (state 3), the
 * menus (state 1) and the game (state 0), and hands key events to PlayerInput in the menus and to
 * the Navigator in play. No art ships with the game: every image id is a blank (transparent)
 * placeholder.
 */
public final class Screen extends Canvas {
   public static int width;
   public static int height;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public int splashIndex;
   public Image[] splashImages = new Image[1];
   public boolean busy;
   public boolean locked;
   public boolean paused;
   public boolean pauseRequested;
   /**
    * The Graphics of the frame being painted.
    */
   public Graphics graphics;
   private Main main;
   private int progress;
   private Hashtable images = new Hashtable();
   private Vector requests = new Vector();
   private String[] text;
   private int textColour;
   private int textY;

   public Screen(Main main) {
      this.main = main;
   }

   /**
    * Full screen, and the strings that the splash and the loading screen show before Main loads
    * the game's data.
    */
   public final void init() {
      this.main.assets.loadData();
      this.setFullScreenMode(true);
      width = this.getWidth();
      height = this.getHeight();
      this.splashImages[0] = this.getImage(0);
   }

   protected final void sizeChanged(int w, int h) {
      width = w;
      height = h;
   }

   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void initResources() {
      this.progress = 0;
      this.images.clear();
   }

   public final void advanceProgress(int amount) {
      this.progress += amount;
      this.refresh();
   }

   public final void finishLoading() {
      this.progress = 96;
      this.refresh();
   }

   /**
    * A blank placeholder stands for every image: the game ships no art.
    */
   public final Image getImage(int id) {
      Integer key = new Integer(id);
      Image image = (Image)this.images.get(key);
      if(image == null) {
         image = Image.createRGBImage(new int[256], 16, 16, true);
         this.images.put(key, image);
      }

      return image;
   }

   /**
    * The frames of an image; a placeholder has one.
    */
   public final Image[] loadImage(int id) {
      return new Image[]{this.getImage(id)};
   }

   public final void requestImage(int id) {
      this.requests.addElement(new Integer(id));
   }

   public final void preload(int id) {
      this.requestImage(id);
   }

   public final void loadQueued() {
      for(int i = 0; i < this.requests.size(); ++i) {
         this.getImage(((Integer)this.requests.elementAt(i)).intValue());
      }

      this.requests.removeAllElements();
   }

   public final void loadRequestedImages() {
      this.loadQueued();
   }

   public final void clearRequests() {
      this.requests.removeAllElements();
   }

   /**
    * Drops every loaded image, as when the level's world changes.
    */
   public final void flush() {
      this.images.clear();
   }

   /**
    * Shows the loading view at once, before the level is built.
    */
   public final void present() {
      this.locked = true;
      this.refresh();
   }

   /**
    * Starts the next view clean: no message left over.
    */
   public final void swap() {
      this.text = null;
   }

   public final void showText(String[] lines, int colour, int y) {
      this.text = lines;
      this.textColour = colour;
      this.textY = y;
   }

   /**
    * Draws the frame of an image set that matches the angle, centred on the pixel position.
    */
   public final void drawSprite(Graphics g, Image[] frames, Vec position, int angle) {
      if(frames != null && frames.length > 0) {
         while(angle < 0) {
            angle += 6588397;
         }

         int frame = (int)((long)(angle % 6588397) * frames.length / 6588397L);
         g.drawImage(frames[frame], position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   /**
    * The menu that shows the level select at the level after levelIndex.
    */
   public static byte pickMenu() {
      return PlayerInput.NEXT_LEVEL;
   }

   protected final void paint(Graphics g) {
      this.graphics = g;
      g.setClip(0, 0, width, height);
      g.setFont(font);
      switch(this.main.state) {
      case 0:
         Level level = this.main.game;
         if(this.locked || this.busy || level.mode == 7 || level.mode < 0 || level.tileData == null) {
            this.drawLoading(g, level);
         } else {
            level.navigator.draw(g);
            if(this.text != null) {
               this.drawText(g, this.text, this.textColour, this.textY + level.navigator.messageY, level.navigator.messageX);
            }
         }
         break;
      case 1:
         this.main.input.draw(g);
         break;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         if(this.splashImages[0] != null) {
            g.drawImage(this.splashImages[0], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         g.setColor(0xFFFFFF);
         g.drawString(this.main.assets.getString(1), width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         g.setColor(0xFFFFFF);
         g.drawRect(10, height / 2 - 4, width - 21, 8);
         g.fillRect(12, height / 2 - 2, (width - 24) * Math.min(this.progress, 96) / 96, 5);
         g.drawString(this.main.assets.getString(2), width / 2, height / 2 - 8, Graphics.HCENTER | Graphics.BOTTOM);
      }

      if(this.pauseRequested) {
         g.setColor(0xFFFFFF);
         g.drawString(this.main.assets.getString(3), width / 2, 2, Graphics.HCENTER | Graphics.TOP);
      }
   }

   private void drawLoading(Graphics g, Level level) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.drawString(this.main.assets.getString(2), width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
      this.drawText(g, this.main.assets.getStrings(Navigator.hints[level.navigator.hint]), 0xAAAAAA, height / 2 + 8, 0);
   }

   /**
    * Draws lines of text centred on a dark box, the first line at y.
    */
   public final void drawText(Graphics g, String[] lines, int colour, int y, int x) {
      int lineHeight = font.getHeight();
      int boxWidth = 0;
      for(int i = 0; i < lines.length; ++i) {
         boxWidth = Math.max(boxWidth, font.stringWidth(lines[i]));
      }

      g.setColor(0x202020);
      g.fillRect(x + (width - boxWidth) / 2 - 4, y - 2, boxWidth + 8, lines.length * lineHeight + 4);
      g.setColor(colour);
      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], x + width / 2, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
      }
   }

   protected final void keyPressed(int keyCode) {
      this.pauseRequested = false;
      if(this.main.state == 1) {
         this.main.input.keyPressed(keyCode);
      } else if(this.main.state == 0) {
         this.main.game.navigator.onInput(keyCode);
      }
   }

   protected final void keyReleased(int keyCode) {
      if(this.main.state == 0) {
         this.main.game.navigator.onRelease(keyCode);
      }
   }

   protected final void showNotify() {
      this.pauseRequested = false;
   }
}
