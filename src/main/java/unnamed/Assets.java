package unnamed;

import com.zenvalin.blob.Main;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Game tables and strings. The level tables come from /levels.txt, one level a line: id, file
 * name, position in the campaign order or '-', and 'b' for a bonus level. Strings come from
 * /strings.txt, one string id a line: the id, a tab, then the lines of that string joined by '|'.
 */
public final class Assets {
   public static short[] levelIds;
   public static String[] levelNames;
   public static short[] levelOrder;
   public static short[] bonusLevels;
   public static Main midlet;
   /**
    * Set by Main.loadLevel for each message id that the level's message cells use.
    */
   public boolean[] usedMessages;
   private Hashtable strings;

   public Assets(Main main) {
      midlet = main;
   }

   public static void loadTables() {
      levelIds = new short[59];
      levelNames = new String[59];
      levelOrder = new short[51];
      bonusLevels = new short[2];
      Vector lines = readLines("/levels.txt");
      int index = 0;
      int bonus = 0;

      for(int i = 0; i < lines.size(); ++i) {
         String[] words = split((String)lines.elementAt(i), ' ');
         if(words.length < 3 || words[0].startsWith("#")) {
            continue;
         }

         short id = Short.parseShort(words[0]);
         levelIds[index] = id;
         levelNames[index++] = words[1];
         if(!words[2].equals("-")) {
            levelOrder[Integer.parseInt(words[2])] = id;
         }

         if(words.length > 3 && words[3].equals("b")) {
            bonusLevels[bonus++] = id;
         }
      }
   }

   /**
    * Reads every string of /strings.txt.
    */
   public void loadData() {
      this.strings = new Hashtable();
      Vector lines = readLines("/strings.txt");

      for(int i = 0; i < lines.size(); ++i) {
         String line = (String)lines.elementAt(i);
         int tab = line.indexOf('\t');
         if(tab > 0) {
            this.strings.put(new Integer(Integer.parseInt(line.substring(0, tab))), split(line.substring(tab + 1), '|'));
         }
      }
   }

   /**
    * Makes room for the message flags of a level, one a string id.
    */
   public void prepare() {
      this.usedMessages = new boolean[256];
      this.strings = new Hashtable();
   }

   /**
    * Keeps the strings of the message ids that the level just loaded uses, and drops the rest.
    */
   public void refresh() {
      Assets all = midlet.assets;
      this.strings = new Hashtable();

      for(int i = 0; i < this.usedMessages.length; ++i) {
         if(this.usedMessages[i] && all.strings.containsKey(new Integer(i))) {
            this.strings.put(new Integer(i), all.getStrings(i));
         }
      }
   }

   /**
    * The lines of one string; an id with no string gives one line holding the id.
    */
   public String[] getStrings(int id) {
      String[] lines = this.strings == null ? null : (String[])this.strings.get(new Integer(id));
      return lines == null ? new String[]{String.valueOf(id)} : lines;
   }

   public String getString(int id) {
      return this.getStrings(id)[0];
   }

   private static Vector readLines(String path) {
      Vector lines = new Vector();
      try {
         InputStream in = path.getClass().getResourceAsStream(path);
         StringBuffer line = new StringBuffer();
         byte[] buffer = new byte[1024];
         java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
         int count;
         while((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         in.close();
         String text = new String(bytes.toByteArray(), "UTF-8");
         for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if(c == '\n') {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if(c != '\r') {
               line.append(c);
            }
         }

         if(line.length() > 0) {
            lines.addElement(line.toString());
         }
      } catch (Exception e) {
         ;
      }

      return lines;
   }

   private static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while((end = text.indexOf(separator, start)) >= 0) {
         parts.addElement(text.substring(start, end));
         start = end + 1;
      }

      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
