package unnamed;

public final class Edge2 {
   public Sprite start;
   public Sprite end;
   public Vec position;
   public Entity other;
   public int kind;
   public int speed;
   public int limit;
   public int step;

   public Edge2(Sprite start, Sprite end, int speed, int limit, int step) {
      this.start = start;
      this.end = end;
      this.speed = speed;
      this.limit = limit;
      this.step = step;
   }

   public Edge2(Sprite start, Vec position, int speed, int limit, int step) {
      this.start = start;
      this.position = position;
      this.speed = speed;
      this.limit = limit;
      this.step = step;
   }

   public final void detach() {
      this.start = null;
   }
}
