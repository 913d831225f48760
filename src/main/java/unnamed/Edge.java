/*
 * Holds two Sprite endpoints and an index, which is narrowed to a short when stored.
 */
package unnamed;

public final class Edge {
   public Sprite start;
   public Sprite end;
   public short index;
   
   public Edge(Sprite start, Sprite end, int index) {
      this.start = start;
      this.end = end;
      this.index = (short)index;
   }
}
