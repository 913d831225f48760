/*
 * Runs one round soft-body vehicle in a Level: a player unit, or a scripted opponent when team is
 * 1 and type is nonzero. spawn builds the body as a ring of Entity vertices and resets all
 * per-life state. update then runs once per frame: it scans tiles under the body for pickups and
 * messages, handles liquid, sets push flags for scripted units, and calls applyPhysics, which
 * turns those flags and inputFlags into part forces. takeDamage lowers health and, at zero, moves
 * the unit to phase 1; after that, update only steps the frozen body and render draws its loose
 * parts. Positions use 1024 units per pixel and tiles are 32 pixels wide, so shifting a position
 * right by 15 gives a tile index.
 */
package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Vehicle
{
    /**
     * Eye images per team, picked by team in render and drawn rotated by the eye angle; this class
     * never assigns them.
     */
    public static Image[][] sprites;
    
    /**
     * Team 1 selects the team-1 images and colours, and with a nonzero type it hands control to
     * the scripted branch of update.
     */
    public byte team;
    /**
     * Outline colours for non-team-1 units, indexed by playerIndex rather than by team.
     */
    private static int[] teamColors = {-16777216, -15592170};
    /**
     * Index into game.points and game.collected; only index 0 plays sounds, shows pickup effects
     * and messages, and throttles on damage.
     */
    public int playerIndex;
    /**
     * Marker dot colour as colorTable[hud.tier][team] = {r, g, b}, read in render.
     */
    private static final int[][][] colorTable = 
    {
        {{50, 49, 20}, {200, 200, 200}}, 
        {{58, 49, 20}, {200, 200, 200}}, 
        {{64, 8, 0}, {200, 200, 200}}
    };
    /**
     * Mode 1 sets gravity to 0 and mode 2 sets bit 1 of the contact mask; only mode 2 allows
     * setTarget and lets links or hitFlag count as hooked.
     */
    public byte mode;
    /**
     * Written by scripts and AI; applyPhysics copies it into mode and stops the body when leaving
     * mode 2.
     */
    public byte desiredMode;
    /**
     * 0 while alive, 1 after health reached zero; isDead reports phase 1.
     */
    private byte phase;
    /**
     * Body radius in pixels (20 to 30 by type), used by the jump height test in applyPhysics.
     */
    private int size;
    // fixed-point angle, a full turn is 6588397
    private int angle = 0x7FFFFFFF;
    /**
     * -1 when not blinking, otherwise the blink frame 0 to 4, advanced in render.
     */
    private int blinkState;
    /**
     * Render frames left before the next blink attempt.
     */
    private int blinkTimer;
    /**
     * -1 when idle, otherwise face frame 0 to 5 shown around a jump.
     */
    private int emoteState;
    /**
     * Shared by two users: the death timer in update's phase-1 branch and the emote delay in
     * render.
     */
    private int counter;
    /**
     * -1 when idle; counts 0 to 1 while resetTimer is positive and back down after, choosing the
     * celebrate face frame.
     */
    private int celebrateTimer;
    /**
     * -1 when not flashing, otherwise 0 to 2, indexing both the flash colour and the hurt image.
     */
    private int flashIndex;
    /**
     * Fixed point with 1024 per unit of health; full health is 100 * 1024.
     */
    public int health;
    /**
     * Render frames of hurt flash left; each takeDamage sets it to 2.
     */
    private int hitTimer;
    /**
     * Integer.MIN_VALUE means idle. Positive values open the window in which interact removes
     * enemies on any motion and render shows the celebrate face.
     */
    public int resetTimer;
    /**
     * Recomputed at the start of each update from level and stage, then also set by tile 13 under
     * the body.
     */
    public boolean stageDone;
    public Entity body;
    /**
     * Outline polygon sized to the vertex count, refreshed from the part positions before each
     * draw.
     */
    private Spawner outline;
    private Level game;
    private Navigator hud;
    /**
     * Entity to pull while pulling; cleared after three updates or once used.
     */
    private Entity target;
    private int targetTimer;
    /**
     * True on frames the body overlaps a liquid row, so the splash plays only on entry.
     */
    private boolean inLiquid;
    /**
     * Counts as hooked in mode 2; update clears it at the end of every call.
     */
    public boolean hitFlag;
    /**
     * Direction intents consumed by applyPhysics; scripted units clear and set them again each
     * frame.
     */
    public boolean pushLeft;
    public boolean pushRight;
    public boolean pushUp;
    public boolean pushDown;
    public boolean pulling;
    /**
     * 0 when idle; otherwise counts frames of a delayed jump until the torque fires.
     */
    private int jumpTimer;
    /**
     * Extra one-frame input bits: 2 and 128 add +150 x, 4 and 64 add -150 x, 64 or 128 add -350 y,
     * else 8 adds -700 y, and 0x10/0x20 pick a roll direction. applyPhysics clears them.
     */
    public int inputFlags;
    /**
     * 0 to 3; selects body size, the AI script and force scaling.
     */
    public byte type;
    /**
     * Up to 16 live damage particles in the first projectileCount slots, with projectileStates
     * rows {age, fade step} kept parallel.
     */
    private Contact[] projectiles;
    private int[][] projectileStates;
    private int projectileCount;
    /**
     * Updates left before takeDamage may emit another particle burst.
     */
    private int cooldown;
    /**
     * Body tile for which the marker target is cached; -1 forces a fresh search.
     */
    private int cachedX;
    private int cachedY;
    private int cachedTargetX;
    private int cachedTargetY;
    /**
     * pushDown from the previous frame, so a jump starts only on a fresh press.
     */
    private boolean wasPushDown;
    
    /**
     * hud must be set before spawn runs. Team 1 preloads images 516 to 530, the team-1 face and
     * eye frames that render draws.
     */
    public Vehicle(Level level, byte team, byte type, int x, int y)
    {
        game = level;
        this.team = team;
        this.type = type;
        hud = game.navigator;
        spawn(x, y);
        if (this.team == 1)
            for (int i = 516; i <= 530; i++)
                game.screen.preload(i);
    }
    
    /**
     * On the first call the body starts at pixel (x, y); on later calls x and y are ignored and
     * the new body starts at the old body's position. A dead old body leaves its parts behind as
     * drawCache sprites; a live one is removed from the cache whole.
     */
    public final void spawn(int x, int y)
    {
        Vec start = new Vec(x << 10, y << 10);
        if (body != null)
        {
            if (phase == 1)
            {
                start = body.getPosition();
                if (game.drawCache != null && game.drawCache.enabled)
                {
                    for (int i = 0, len = body.parts.length; i < len; i++)
                        game.drawCache.addSprite(body.parts[i]);
                }
            }
            else
            {
                start = body.getPosition();
                if (game.drawCache != null && game.drawCache.enabled)
                    game.drawCache.removeEntity(body);
            }
            // Drops every reference held by the old body before it is replaced.
            body.pivot = null;
            body.parts = null;
            body.edges = null;
            body.springs = null;
            body.links = null;
            body.ropeNodes = null;
            body.springLengths = null;
            body.restShape = null;
            body.parent = null;
            body.target = null;
        }
        phase = 0;
        jumpTimer = 0;
        inputFlags = 0;
        hitFlag = false;
        inLiquid = false;
        hitTimer = 0;
        health = 100 * 1024;
        // Sentinel meaning no pull window; update never counts it down.
        resetTimer = Integer.MIN_VALUE;
        blinkState = -1;
        blinkTimer = 20;
        emoteState = -1;
        celebrateTimer = -1;
        flashIndex = -1;
        projectiles = null;
        projectileStates = null;
        projectiles = new Contact[16];
        projectileStates = new int[16][2];
        projectileCount = 0;
        cooldown = 0;
        // Forces the marker search in render to run again for the new body.
        cachedX = -1;
        body = null;
        body = new Entity(0, true, true, false, false);
        // Kind 1 marks a vehicle body; setTarget and applyPhysics rely on it to cast owner to
        // Vehicle.
        body.kind = 1;
        body.owner = this;
        body.layer = 2;
        // Radius and vertex count by type: 0 gives 24/18, 1 gives 20/14, 2 gives 26/18, 3 gives
        // 30/18.
        int r = 24;
        int vertexCount = 18;
        if (type == 1)
        {
            r = 20;
            vertexCount = 14;
        }
        else if (type == 2)
            r = 26;
        else if (type == 3)
            r = 30;
        // Vertices sit at evenly spaced angles over the full turn at radius r << 10, then shift to
        // start; for type 1 the step is 6588397 / 14, about 470599.
        Vec[] v = new Vec[vertexCount];
        for (int i = 0; i < vertexCount; i++)
            v[i] = new Vec(i * 6588397 / vertexCount, (long) (r << 10));
        for (int i = 0; i < v.length; i++)
            v[i].add(start);
        body.setSprites(v, 1024);
        body.configure(1024, -1, -1);
        body.settle();
        body.relax();
        if (game.drawCache != null && game.drawCache.enabled)
            game.drawCache.addEntity(body);
        outline = null;
        // The outline needs one slot per body vertex.
        outline = new Spawner(v.length);
        size = r;
        mode = 0;
        desiredMode = 0;
    }
    
    /**
     * Handles contact with an enemy. Dead and type 2 enemies are ignored; type 5 usually hurts
     * instead. Any other enemy is removed only when the body moves fast enough or a pull window is
     * open.
     */
    public final void interact(Enemy e)
    {
        if (e.isDead())
            return;
        if (e.type == 2)
            return;
        // Type 5 hurts the vehicle instead of being destroyed, except on level 123 after stage 1
        // or when the enemy's kind is 6.
        if (e.type == 5 && (game.levelId != 123 || hud.stage <= 1) && e.kind != 6)
        {
            takeDamage(Enemy.damage[e.type]);
            return;
        }
        // 50 * 1024 * 1024 = 52428800, so the speed must exceed about 7240 fixed units; inside a
        // positive resetTimer window any nonzero speed is enough.
        long speedSq = body.getVelocity().lengthSquared();
        if (!((speedSq > 50 * 1024 * 1024) || (resetTimer > 0 && speedSq > 0)))
            return;
        // Enemies with id -1 also add 30 points for this player.
        if (e.id == -1)
        {
            game.points[playerIndex] += 30;
            Vec pos = e.contact.sprite.position;
            hud.showPoints(pos.x >> 10, pos.y >> 10, 30, 30);
        }
        e.remove();
    }
    
    /**
     * Accepted only while alive and in mode 2, and never for a team-1 type-1 vehicle. The target
     * then lasts three updates unless a pull uses it first.
     */
    public final void setTarget(Entity target)
    {
        if (phase != 0 || mode != 2)
            return;
        if (target.kind == 1 && ((Vehicle) target.owner).team == 1 && ((Vehicle) target.owner).type == 1)
            return;
        this.target = target;
        targetTimer = 3;
    }
    
    /**
     * Places a splash effect on a liquid tile in the given row. Example: body centre x = 100 px
     * gives column 3; if column 3 is dry, columns 2, 1, ... down to the left bound are tried, then
     * columns 4 upward.
     */
    private void spawnSplash(int row)
    {
        int x = body.getPosition().x >> 10;
        int column = x >> 5;
        // x is in pixels and tiles are 32 pixels wide. The search looks for a liquid column
        // within the body's bounds, left of centre first, then right, and the effect goes to that
        // column's centre (+16).
        if (!game.isLiquid(column, row))
        {
            // Bounds are fixed point, so shifting right by 15 gives tile columns, matching x >> 5
            // on pixels.
            int leftColumn = body.getBounds()[0] >> 15;
            column--;
            while (column >= leftColumn && !game.isLiquid(column, row))
                column--;
            if (!game.isLiquid(column, row))
            {
                int rightColumn = body.getBounds()[2] >> 15;
                column = (x >> 5) + 1;
                while (column <= rightColumn && !game.isLiquid(column, row))
                    column++;
            }
            x = (column << 5) + 16;
        }
        hud.spawnEffect(x, row << 5, 2);
    }
    
    public final void update()
    {
        // True on stage 6 of levels 110, 112, 123 and 128 or on stage 2 of level 133; tile 13 may
        // set it again further down.
        stageDone = hud.stage == 6 && (game.levelId == 110 || game.levelId == 112 || game.levelId == 123 || game.levelId == 128) ||
                hud.stage == 2 && game.levelId == 133;
        if (phase == 0)
        {
            // On level 123 at stage 1, reaching 300 points advances the stage once and removes every
            // type 6 enemy.
            if (game.levelId == 123 && hud.stage == 1 && game.points[playerIndex] >= 300)
            {
                hud.showMessage(137);
                hud.stage++;
                for (int i = 0; i < game.enemies.length; i++)
                {
                    if (game.enemies[i].type == 6)
                    {
                        game.enemies[i].remove();
                    }
                }
            }
            // On level 128, once enemies 0 and 1 are dead, standing in the last enemy's tile column
            // at its row or a greater one lifts the body and turns gravity off (mode 1).
            if (game.levelId == 128 && game.enemies[0].isDead() && game.enemies[1].isDead() && !game.enemies[game.enemies.length - 1].isDead() &&
                    body.getPosition().x >> 15 == game.enemies[game.enemies.length - 1].contact.sprite.position.x >> 15 &&
                    body.getPosition().y >> 15 >= game.enemies[game.enemies.length - 1].contact.sprite.position.y >> 15)
            {
                // Lifts the body, and desiredMode 1 makes applyPhysics set gravity to 0.
                body.push(new Vec(0, -5000));
                desiredMode = 1;
            }
            // Bounds are {left, top, right, bottom} in fixed point, reused below for the liquid
            // search and the on-screen test.
            int[] bounds = body.getBounds();
            // Only player units scan tiles; scripted team-1 units never pick anything up.
            if (team != 1 || type == 0)
            {
                // The tile range covers the bounding box, clamped to the grid so tileData indexing
                // stays inside it.
                int startColumn = bounds[0] >> 15;
                int startRow = bounds[1] >> 15;
                int endColumn = bounds[2] >> 15;
                int endRow = bounds[3] >> 15;
                if (startRow < 0)
                    startRow = 0;
                if (endColumn >= game.cols)
                    endColumn = game.cols - 1;
                if (endRow >= game.rows)
                    endRow = game.rows - 1;
                Vec v = new Vec();
                if (startColumn < 0)
                    startColumn = 0;
                for (int i = startColumn; i <= endColumn; i++)
                {
                    for (int j = startRow; j <= endRow; j++)
                    {
                        byte tile = game.tileData[1][i][j];
                        // Pickups 8, 9 and 70 count only when the tile centre (+16384 is half a
                        // tile) lies inside the body polygon; tiles 13 and 43 count anywhere in
                        // the bounding box.
                        if (tile == 8 || tile == 9 || tile == 70)
                        {
                            v.x = (i << 15) + 16384;
                            v.y = (j << 15) + 16384;
                            if (body.containsPoint(v))
                            {
                                if (tile == 8)
                                {
                                    if (playerIndex == 0)
                                    {
                                        game.main.playSound(1);
                                        hud.spawnEffect(v.x >> 10, v.y >> 10, 5);
                                    }
                                    // +10 health units, capped at full: 95 * 1024 becomes 100 *
                                    // 1024.
                                    health += 10 * 1024;
                                    if (health > 100 * 1024)
                                        health = 100 * 1024;
                                }
                                else if (tile == 9)
                                {
                                    if (playerIndex == 0)
                                    {
                                        game.main.playSound(2);
                                        hud.spawnEffect(v.x >> 10, v.y >> 10, 4);
                                    }
                                    game.points[playerIndex] += 10;
                                    hud.showPoints(v.x >> 10, v.y >> 10, 10, 10);
                                }
                                else if (tile == 70)
                                {
                                    // idx is -1 when the level is not in the order.
                                    int idx = Main.getIndex(game.levelId);
                                    game.main.unlockAchievement(idx, -1);
                                    game.tileData[1][i][j] = -1;
                                    // Copies the string list and appends the level's
                                    // Main.secretCodes entry to its last line, so the stored
                                    // strings stay unchanged.
                                    String[] msgs = game.assets.getStrings(137);
                                    String[] newMsgs = new String[msgs.length];
                                    System.arraycopy(msgs, 0, newMsgs, 0, msgs.length - 1);
                                    newMsgs[newMsgs.length - 1] = msgs[msgs.length - 1] + ' ' + Main.secretCodes[idx];
                                    hud.messageX = 0;
                                    hud.messageY = -11;
                                    game.screen.showText(newMsgs, -11579569, Screen.height / 2 - 20);
                                    // pendingMode 6 is left for the Level to act on.
                                    game.pendingMode = 6;
                                }
                                // Clearing the tile makes each pickup count once.
                                game.tileData[1][i][j] = -1;
                            }
                        }
                        else if (tile == 13)
                            stageDone = true;
                        else if (tile == 43)
                        {
                            // The tile is cleared, so it counts once. data comes from the last
                            // matching collectiblePositions entry and stays null if none matches.
                            game.collected[playerIndex] += 1;
                            game.tileData[1][i][j] = -1;
                            int[] data = null;
                            for (int k = 0; k < game.main.collectiblePositions.length; k++)
                            {
                                if (game.main.collectiblePositions[k][0] != i || game.main.collectiblePositions[k][1] != j)
                                    continue;
                                data = game.main.unlockAchievement(Main.getIndex(game.levelId), k);
                            }
                            if (playerIndex == 0)
                                hud.showCollected(data);
                        }
                        else if (game.messageColumns[i] && game.messageRows[j])
                        {
                            // messageColumns and messageRows only prefilter. Each
                            // messageCells entry holds column, row and message id. msgId is the search
                            // index until a match, then becomes the message id, and the break
                            // follows right away.
                            int msgId = 0;
                            // Records whether any cell matched, so the flag rebuild below runs
                            // only after a removal.
                            boolean found = false;
                            while (msgId < game.messageCellCount)
                            {
                                if (game.messageCells[msgId][0] == i && game.messageCells[msgId][1] == j)
                                {
                                    found = true;
                                    msgId = game.messageCells[msgId][2];
                                    if (playerIndex == 0) hud.showMessage(msgId);
                                    // Removes every cell with the same message id within 4 tiles
                                    // of this one, swapping the last cell into the hole; m--
                                    // rechecks the swapped cell. Example: cells at (5,5), (7,6)
                                    // and (20,6) share id 3; touching (5,5) removes the first two
                                    // and keeps (20,6).
                                    for (int m = 0; m < game.messageCellCount; m++)
                                    {
                                        if (game.messageCells[m][2] != msgId)
                                            continue;
                                        if (game.messageCells[m][0] >= i - 4 && game.messageCells[m][0] <= i + 4 &&
                                                game.messageCells[m][1] >= j - 4 && game.messageCells[m][1] <= j + 4)
                                        {
                                            // Clearing these flags can also clear flags that a
                                            // remaining cell still needs; the rebuild below
                                            // restores them.
                                            game.messageColumns[game.messageCells[m][0]] = game.messageRows[game.messageCells[m][1]] = false;
                                            game.messageCellCount--;
                                            if (m != game.messageCellCount)
                                                game.messageCells[m] = game.messageCells[game.messageCellCount];
                                            game.messageCells[game.messageCellCount] = null;
                                            m--;
                                        }
                                    }
                                    break;
                                }
                                msgId++;
                            }
                            // Sets the prefilter flags again from every remaining cell.
                            if (found)
                            {
                                for (int m = 0; m < game.messageCellCount; m++)
                                    game.messageColumns[game.messageCells[m][0]] = game.messageRows[game.messageCells[m][1]] = true;
                            }
                        }
                    }
                }
            }
            // Keeps counting below zero; applyPhysics reopens the window only once the value is
            // under -20.
            if (resetTimer != Integer.MIN_VALUE)
                resetTimer--;
            if (target != null)
            {
                // Set to 3 by setTarget, so an unused target expires on the third update.
                targetTimer--;
                if (targetTimer == 0)
                    target = null;
            }
            // Returns -1 when no liquid row meets the bounds.
            int liquidRow = game.findLiquidRow(bounds);
            if (liquidRow != -1)
            {
                boolean isOnScreen;
                int[] view = hud.viewport;
                // Overlap test of two rectangles in the same {left, top, right, bottom} order.
                isOnScreen = (view[2] >= bounds[0] && view[0] <= bounds[2] && view[3] >= bounds[1] && view[1] <= bounds[3]);
                if (isOnScreen)
                {
                    // The splash sound plays only on the first frame in the liquid and only above
                    // speed 10240.
                    if (!inLiquid && body.getVelocity().length() > 10240)
                    {
                        game.main.playSound(7);
                        if (game.detail > 0) spawnSplash(liquidRow);
                    }
                    // Ripples only while the body's top row is above the liquid row, so the body
                    // crosses the surface.
                    if (game.detail > 1 && body.getBounds()[1] >> 15 < liquidRow)
                        hud.spawnRipple(body.getPosition().x >> 10, liquidRow << 5, 16, 1);
                }
                inLiquid = true;
                // Runs even off screen; only the sound and effects depend on visibility.
                body.collideLiquid(liquidRow << 15, 200, 5, false);
                // In tier 2, each frame in the liquid costs 2 health.
                if (hud.tier == 2)
                    takeDamage(2048);
            }
            else
                inLiquid = false;
            // Scripted units: the flags are cleared and set fresh each frame, then applyPhysics
            // acts on them.
            if (team == 1 && type > 0)
            {
                clearInput();
                switch (type)
                {
                    case 1:
                    {
                        Vec myPos = body.getPosition();
                        if (game.tileData[1][myPos.x >> 15][myPos.y >> 15] == 13)
                            hud.showMessage(80);
                        // Type 1 follows a fixed route: each stage sets the mode and pushes and
                        // advances once a tile column or row is passed. Stages 4, 5 and 8 send it
                        // back to stage 2 or 7 when it has dropped to row 10 or 5 or lower while
                        // left of column 29 or 31.
                        switch (hud.stage)
                        {
                            case 1:
                                desiredMode = 0;
                                pushRight = true;
                                if (body.getPosition().x >> 15 >= 10)
                                    hud.stage++;
                                break;
                            case 2:
                                desiredMode = 2;
                                pushRight = true;
                                if (body.getPosition().x >> 15 >= 13)
                                    hud.stage++;
                                break;
                            case 3:
                                desiredMode = 0;
                                pushRight = true;
                                if (body.getPosition().x >> 15 > 28)
                                    hud.stage++;
                                break;
                            case 4:
                                desiredMode = 2;
                                pushRight = true;
                                pushDown = true;
                                if (body.getPosition().y >> 15 <= 5)
                                    hud.stage++;
                                else if (body.getPosition().x >> 15 < 29 && body.getPosition().y >> 15 >= 10)
                                    hud.stage = 2;
                                break;
                            case 5:
                                desiredMode = 2;
                                pushLeft = true;
                                pushDown = true;
                                if (body.getPosition().x >> 15 < 27)
                                    hud.stage++;
                                else if (body.getPosition().x >> 15 < 29 && body.getPosition().y >> 15 >= 10)
                                    hud.stage = 2;
                                break;
                            case 6:
                                desiredMode = 0;
                                pushUp = true;
                                pushLeft = true;
                                if (body.getPosition().x >> 15 <= 22)
                                    hud.stage++;
                                break;
                            case 7:
                                desiredMode = 2;
                                pushDown = true;
                                pushLeft = true;
                                if (body.getPosition().y >> 15 <= 1)
                                    hud.stage++;
                                break;
                            case 8:
                                desiredMode = 0;
                                pushRight = true;
                                if (body.getPosition().y >> 15 >= 18)
                                    hud.stage++;
                                else if (body.getPosition().x >> 15 <= 30 && body.getPosition().y >> 15 >= 5)
                                    hud.stage = 7;
                                break;
                            case 9:
                                desiredMode = 2;
                                pushRight = true;
                        }
                        break;
                    }
                    case 2:
                    {
                        // Stage 0 is promoted to 1, and the chase acts only while the stage is 1.
                        if (hud.stage == 0)
                            hud.stage = 1;
                        if (hud.stage != 1)
                            break;
                        Vehicle player = game.units[0];
                        desiredMode = 2;
                        Vec playerPos = player.body.getPosition();
                        Vec myPos = body.getPosition();
                        Vec direction = playerPos.minus(myPos);
                        // The player counts as above only with a smaller y, my row above 1 and the
                        // player's row below 15.
                        boolean playerAbove = playerPos.y < myPos.y && myPos.y >> 15 > 1 && playerPos.y >> 15 < 15;
                        if (playerAbove)
                        {
                            // Heads toward the player's side of column 7, holding pushDown; with
                            // the player exactly in column 7 there is no horizontal push.
                            int playerCol = playerPos.x >> 15;
                            int myCol = myPos.x >> 15;
                            if (playerCol < 7)
                            {
                                if (myCol > 1)
                                    pushLeft = true;
                                pushDown = true;
                            }
                            else if (playerCol > 7)
                            {
                                if (myCol < 13)
                                    pushRight = true;
                                pushDown = true;
                            }
                            break;
                        }
                        // pushUp adds positive y force in applyPhysics, so a player with greater y
                        // is chased with pushUp.
                        if (direction.x > 0)
                            pushRight = true;
                        else if (direction.x < 0)
                            pushLeft = true;
                        if (direction.y > 0)
                            pushUp = true;
                        else if (direction.y < 0)
                            pushDown = true;
                        break;
                    }
                    case 3:
                    {
                        // Stage 0 keeps both bots inactive. Any later stage is forced to 1, and
                        // the bots' modes are set again whenever bots[0] is inactive.
                        if (hud.stage == 0)
                        {
                            // Both bots stay inactive until the stage leaves 0.
                            game.bots[0].active = false;
                            game.bots[1].active = false;
                            break;
                        }
                        hud.stage = 1;
                        boolean needInit = !game.bots[0].active;
                        if (needInit)
                        {
                            game.bots[0].setMode((byte) 0, 0);
                            game.bots[1].setMode((byte) 0, 0);
                        }
                        Vehicle player = game.units[0];
                        desiredMode = 2;
                        Vec playerPos = player.body.getPosition();
                        Vec myPos = body.getPosition();
                        Vec direction = playerPos.minus(myPos);
                        if (direction.x > 0)
                            pushRight = true;
                        else if (direction.x < 0)
                            pushLeft = true;
                        // With no target and below row 5, only pushDown is held and the vertical
                        // chase is skipped.
                        boolean shouldSwing = target == null && myPos.y >> 15 > 5;
                        if (shouldSwing)
                        {
                            pushDown = true;
                            break;
                        }
                        if (direction.y > 0)
                            pushUp = true;
                        else if (direction.y < 0)
                            pushDown = true;
                        break;
                    }
                }
            }
            // Runs after the AI flags are set, so this frame's flags take effect now.
            applyPhysics();
            if (game.levelId != 128)
            {
                // The sign of the area depends on vertex winding, so only its size is compared
                // with restArea.
                int area = body.getArea();
                if (area < 0) area = -area;
                // 100*1024 is full health, so an area under half the rest area kills in one hit.
                // Level 128 is exempt.
                if (area < body.restArea >> 1) takeDamage(100 * 1024);
            }
        }
        else if (phase == 1)
        {
            // The dead body keeps being solved and integrated while frozen.
            body.frozen = true;
            body.solve();
            body.integrate();
            // counter starts at 0 on death, so these branches first run on the 101st dead update
            // and then on every update after.
            if (counter++ >= 100)
            {
                if (team == 0)
                    game.pendingMode = 2;
                else if (type == 3 && game.units[0].phase == 0 && !game.units[0].stageDone)
                {
                    hud.showMessage(162);
                }
            }
        }
        // Particles run only at detail above 1 or on level 84, matching render and takeDamage.
        if (game.detail > 1 || game.levelId == 84)
        {
            for (int i = 0; i != projectileCount; i++)
            {
                int[] state = projectileStates[i];
                boolean isOnScreen;
                {
                    int[] view = hud.viewport;
                    int[] bounds = projectiles[i].getBounds();
                    isOnScreen = (view[2] >= bounds[0] && view[0] <= bounds[2] && view[3] >= bounds[1] && view[1] <= bounds[3]);
                }
                // Off-screen particles jump to fade step 3, so the step below reaches 4 and
                // removes them on this same pass.
                if (!isOnScreen)
                {
                    state[0] = 30;
                    state[1] = 3;
                }
                // Age 30 means fading: steps 1 to 3 shrink the dot, and step 4 removes it.
                if (state[0] == 30)
                {
                    state[1]++;
                    if (state[1] == 4)
                    {
                        game.drawCache.removeContact(projectiles[i].id);
                        // Swap-remove: state is row i, so the last row's values are copied into
                        // it.
                        projectileCount--;
                        if (i != projectileCount)
                        {
                            projectiles[i] = projectiles[projectileCount];
                            state[0] = projectileStates[projectileCount][0];
                            state[1] = projectileStates[projectileCount][1];
                        }
                        projectiles[projectileCount] = null;
                        // Stay on slot i so the particle swapped in is processed too.
                        i--;
                    }
                }
                else if (state[0] < 29 || (projectiles[i].sprite.flags & 1) != 0)
                    state[0]++;
            }
            if (cooldown > 0)
                cooldown--;
        }
        // hitFlag lasts one update, after applyPhysics has used it.
        hitFlag = false;
    }
    
    public final boolean isDead()
    {
        return phase == 1;
    }
    
    /**
     * Ignored while paused. Lowers health, starts a two-frame flash and may emit particles;
     * reaching zero kills only some units.
     */
    public final void takeDamage(int amount)
    {
        if (game.screen.paused)
            return;
        // Only the first player's hits throttle the main loop.
        if (playerIndex == 0)
            game.main.throttle(Main.frameDelay / Main.speedLevel);
        hitTimer = 2;
        health -= amount;
        if (health <= 0)
        {
            health = 0;
            if (phase == 0)
            {
                // Player units and type 3 die; team-1 types 1 and 2 stay alive at zero health.
                if (team != 1 || type == 0 || type == 3)
                {
                    int[] viewport = hud.viewport;
                    int[] bounds = body.getBounds();
                    boolean isOnScreen = (viewport[2] >= bounds[0] && viewport[0] <= bounds[2] &&
                            viewport[3] >= bounds[1] && viewport[1] <= bounds[3]);
                    if (isOnScreen) game.main.playSound(4);
                    phase = 1;
                    counter = 0;
                    // The body stops being drawn as one entity and each part becomes its own
                    // Contact, which render then draws as loose pieces.
                    game.drawCache.removeEntity(body);
                    for (int j = 0, len = body.parts.length; j < len; j++)
                    {
                        Contact contact = new Contact(body.parts[j], 4096);
                        // Kind 6 marks only the player units' leftover parts.
                        if (team != 1 || type == 0)
                            contact.kind = 6;
                        contact.owner = this;
                        game.drawCache.addContact(contact);
                    }
                }
            }
        }
        // One particle per 1024 of damage, at least one, while fewer than 16 are live; cooldown 2
        // spaces bursts at least two updates apart. Example: takeDamage(2048) emits two.
        if ((game.detail > 1 || game.levelId == 84) && cooldown == 0)
        {
            cooldown = 2;
            int shotCount = amount >> 10;
            if (shotCount == 0)
                shotCount = 1;
            int[] bounds = body.getBounds();
            for (int i = 0; projectileCount != 16 && i < shotCount; i++)
            {
                // The spawn box is inset 5 px from left, right and top and 10 px from the bottom
                // of the bounds.
                int x = bounds[0] + 5 * 1024;
                int w = bounds[2] - bounds[0] - 10 * 1024;
                int y = bounds[1] + 5 * 1024;
                int h = bounds[3] - bounds[1] - 15 * 1024;
                // Each random int is made non-negative before the modulo keeps it inside the box.
                int randomX = MathUtil.random.nextInt();
                if (randomX < 0) randomX = -randomX;
                int randomY = MathUtil.random.nextInt();
                if (randomY < 0) randomY = -randomY;
                Sprite shot = new Sprite(new Vec(x + randomX % (w + 1), y + randomY % (h + 1)), 2048);
                int randomDx = MathUtil.random.nextInt();
                if (randomDx < 0) randomDx = -randomDx;
                // previous is set within ±3072 in x and 2048 to 3072 greater in y than position.
                shot.previous.x = shot.position.x + (randomDx % 6145 - 3072);
                int randomDy = MathUtil.random.nextInt();
                if (randomDy < 0) randomDy = -randomDy;
                shot.previous.y = shot.position.y + (randomDy % (512 * 2 + 1) + 512 * 4);
                projectiles[projectileCount] = new Contact(shot, 5120);
                projectiles[projectileCount].pinned = true;
                game.drawCache.addContact(projectiles[projectileCount]);
                // A new particle starts at age 0, fade step 0.
                projectileStates[projectileCount][0] = 0;
                projectileStates[projectileCount][1] = 0;
                projectileCount++;
            }
        }
    }
    
    /**
     * Clears pulling and all four push flags but leaves inputFlags and desiredMode.
     */
    public final void clearInput()
    {
        pulling = false;
        pushLeft = pushRight = pushDown = pushUp = false;
    }

    /**
     * Applies level scripts, the pull on target, mode changes, jumps, push forces and rolling
     * torque, in that order. It ends by clearing inputFlags.
     */
    private void applyPhysics()
    {
        // Level 93 scripts the unit: it pushes right to column 7, waits in mode 0 at stage 2, and
        // from stage 3 on calls hud.advance every frame.
        if (game.levelId == 93)
        {
            if (hud.stage == 0)
            {
                pushRight = true;
                desiredMode = 2;
                if (body.getPosition().x >> 15 >= 7)
                {
                    hud.stage++;
                    hud.showMessage(9);
                }
            }
            else if (hud.stage == 1)
                pushRight = true;
            else if (hud.stage == 2)
            {
                desiredMode = 0;
                pushRight = false;
            }
            else if (hud.stage >= 3)
            {
                hud.advance();
                pushRight = true;
            }
        }
        else if (game.levelId == 90 && team == 0)
        {
            // When the body passes x 206438, each part's previous position is set to its current
            // one, which cancels motion if velocity is their difference.
            if (hud.stage == 0 && body.getPosition().x > 206438)
            {
                hud.stage = 1;
                for (int i = 0; i < body.parts.length; i++)
                {
                    body.parts[i].previous.copyFrom(body.parts[i].position);
                }
                hud.showMessage(74);
            }
        }
        else if (game.levelId == 134 && hud.stage == 1)
        {
            // Level 134 stage 1 overrides any input with a plain push right.
            clearInput();
            pushRight = true;
            desiredMode = 0;
        }
        // A pull uses the target once: it pushes the target by the separation times 200 (type 2),
        // 100 (other vehicles) or 400 (anything else). The same vector, scaled again by -512,
        // -1024 or -256, pushes this body back.
        if (pulling && target != null)
        {
            if (playerIndex == 0)
                game.main.playSound(0);
            Vec force = target.getPosition().minus(body.getPosition());
            boolean targetVehicle = target.kind == 1;
            boolean targetTank = targetVehicle && ((Vehicle) target.owner).type == 2;
            boolean targetHeavy = targetVehicle && ((Vehicle) target.owner).type == 3;
            // A target vehicle is stopped first, so only this impulse moves it.
            if (targetVehicle) ((Vehicle) target.owner).body.stop();
            force.scale(targetTank ? 200 : targetVehicle ? 100 : 400);
            target.applyImpulse(force);
            force.scale(targetTank || targetHeavy ? -512 : targetVehicle ? -1024 : -256);
            body.applyImpulse(force);
            // Stops this body after its reaction impulse is applied.
            body.stop();
            target = null;
            // Setting 0 ends the window in which interact kills on any motion. The check below can
            // only reopen it once the timer has fallen below -20.
            resetTimer = 0;
        }
        // resetTimer starts at Integer.MIN_VALUE, so the first pulling frame opens a 56-frame
        // window right away.
        if (pulling && resetTimer < -20)
            resetTimer = 3 * 18 + 2;
        // Leaving mode 2 stops the body; entering it does not.
        if (desiredMode != mode)
        {
            if (desiredMode != 2 && mode == 2)
                body.stop();
            mode = desiredMode;
        }
        boolean torque = false;
        Vec normal = body.getNormal();
        // A jump needs a fresh pushDown press, bit 1 of body.flags, and a normal within 45 degrees
        // of +y (normal.y > |normal.x|). Without bit 2 the torque fires at once; otherwise it is
        // delayed.
        if (jumpTimer == 0 && pushDown && !wasPushDown &&
                (body.flags & 1) != 0 && normal.x < normal.y && normal.x > -normal.y && normal.y > 0)
        {
            if ((body.flags & 2) == 0)
                torque = true;
            else
                jumpTimer = 1;
        }
        else if (!pushDown)
            jumpTimer = 0;
        if (jumpTimer > 0)
        {
            int[] bounds = body.getBounds();
            // Fires after 10 frames, or on the second frame when the body is shorter than 1.4
            // radii; for size 24 that is 24 * 1024 * 14 / 10 = 34406.
            if (++jumpTimer > 10 || (jumpTimer == 2 && bounds[3] - bounds[1] < size * 1024 * 14 / 10))
            {
                torque = true;
                jumpTimer = 0;
            }
        }
        // Stored after the jump test so holding pushDown cannot start another jump.
        wasPushDown = pushDown;
        body.gravity = (mode == 1) ? 0 : 1024;
        body.contactMask = (mode == 2) ? body.contactMask | 1 : body.contactMask & ~1;
        if (torque && !normal.isZero())
        {
            // Projects parts onto (0, -1024), which gives -y. The lowest projection is minProj,
            // and count is the parts with bit 1 of their flags.
            Vec axis = new Vec(0, -1024);
            int minProj = Integer.MAX_VALUE;
            int maxProj = Integer.MIN_VALUE;
            int count = 0;
            int[] proj = new int[body.parts.length];
            for (int i = 0; i < proj.length; i++)
            {
                proj[i] = (body.parts[i].position.x * axis.x + body.parts[i].position.y * axis.y) >> 10;
                if (proj[i] < minProj)
                    minProj = proj[i];
                if (proj[i] > maxProj)
                    maxProj = proj[i];
                if ((body.parts[i].flags & 1) != 0)
                    count++;
            }
            int range = maxProj - minProj;
            if (range != 0 && count > 0)
            {
                if (playerIndex == 0)
                    game.main.playSound(0);
                axis.scale(25000);
                // Normalises the push by count / (range * parts). Example: 6 flagged of 18 parts
                // over a range of 49152 gives 6291456 / 884736 = 7.
                axis.scale((int) (((long) count << 20) / ((long) range * proj.length)));
                for (int i = 0; i < proj.length; i++)
                {
                    if ((body.parts[i].flags & 1) == 0)
                    {
                        // Only unflagged parts are pushed, each in proportion to how far its
                        // projection lies above minProj.
                        proj[i] -= minProj;
                        body.parts[i].force.x += (long) axis.x * proj[i] >> 10;
                        body.parts[i].force.y += (long) axis.y * proj[i] >> 10;
                    }
                }
            }
            if (mode == 2)
                body.stop();
        }
        boolean hooked = false;
        // In mode 2 the body counts as hooked when hitFlag is set or any link has another end.
        if (mode == 2)
        {
            if (hitFlag)
                hooked = true;
            else
            {
                for (int i = 0; i < body.linkCount; i++)
                {
                    if (body.links[i].other != null)
                    {
                        hooked = true;
                        break;
                    }
                }
            }
        }
        Vec velocity = new Vec();
        if (pushLeft || pushRight)
        {
            // Base horizontal push is 50, 100 in liquid without body flag 2, and 150 when hooked.
            int accel = pushLeft ? -1 : pushRight ? 1 : 0;
            accel *= hooked ? 150 : inLiquid && (body.flags & 2) == 0 ? 100 : 50;
            velocity.addXY(accel, 0);
        }
        if (pushDown)
        {
            if (hooked)
            {
                if (normal.y < 0)
                    velocity.addXY(0, -350);
                else
                {
                    // When hooked with normal.y >= 0, the push is -350 * |normal.x| / |normal|, so
                    // a normal along y gives nothing.
                    if (!normal.isZero())
                        velocity.addXY(0, (int) ((-350 * (long) ((normal.x < 0) ? -normal.x : normal.x)) / normal.length()));
                }
            }
            else if (!inLiquid)
                velocity.addXY(0, -100);
        }
        // An active jumpTimer replaces pushUp with a +1000 y push.
        if (jumpTimer > 0)
            velocity.addXY(0, 1000);
        else if (pushUp)
            velocity.addXY(0, ((body.flags & 2) != 0) ? 500 : (inLiquid ? 400 : 100));
        if ((inputFlags & (2 | 128)) != 0)
            velocity.addXY(150, 0);
        if ((inputFlags & (4 | 64)) != 0)
            velocity.addXY(-150, 0);
        if ((inputFlags & (128 | 64)) != 0)
            velocity.addXY(0, -350);
        else if ((inputFlags & 8) != 0)
            velocity.addXY(0, -700);
        // Type 1 scales all pushes by 1945 and types 2 and 3 by 1331.
        if (type == 1)
            velocity.scale(1945);
        else if (type == 2 || type == 3)
            velocity.scale(1331);
        if (!velocity.isZero())
        {
            for (int i = 0; i < body.parts.length; i++)
            {
                Sprite p = body.parts[i];
                // Parts with flag bits 1 or 4, or with mass Integer.MAX_VALUE, take no push.
                if ((p.flags & 5) == 0 && p.mass != Integer.MAX_VALUE)
                {
                    p.force.x += velocity.x;
                    p.force.y += velocity.y;
                }
            }
        }
        if ((body.flags & 1) != 0)
        {
            // x is -1 for left (pushLeft or 0x20), 1 for right (pushRight or 0x10), else 0; y is
            // -1 for pushDown and 1 for pushUp.
            Vec input = new Vec(!pushLeft && (inputFlags & 0x20) == 0 ? (pushRight || (inputFlags & 0x10) != 0 ? 1 : 0) : -1, pushDown ? -1 : pushUp ? 1 : 0);
            if (!input.isZero() && !normal.isZero())
            {
                // The only case skipped is input exactly (0, -1) with normal.y > 0, because the
                // last clause can hold only when normal.y <= 0.
                if (input.x != 0 || input.y != -1 || normal.y <= 0 || normal.x >= normal.y && normal.x <= -normal.y)
                {
                    // The sign of normal × input picks the spin direction; the magnitude is 200
                    // when linked but not hooked, otherwise 300, shifted left by 10.
                    int angleDir = normal.cross(input);
                    angleDir = (angleDir > 0) ? -1 : ((angleDir < 0) ? 1 : 0);
                    Vec center = body.getPosition();
                    angleDir *= !hooked && body.linkCount != 0 ? 200 : 300;
                    angleDir <<= 10;
                    for (int i = 0, len = body.parts.length; i < len; i++)
                    {
                        Sprite p = body.parts[i];
                        // The push is perpendicular to the part's radius, with size about angleDir
                        // >> 10 at any radius. Example: a part 24576 units right of centre gets
                        // base 204800 / 24576 = 8 and force 192 in y.
                        int y = -p.position.y + center.y;
                        int x = p.position.x - center.x;
                        // Parts exactly level with or exactly above or below the centre are
                        // skipped, which also avoids dividing by zero.
                        if (y != 0 && x != 0)
                        {
                            int base = angleDir / MathUtil.distance(y, x);
                            p.force.x += (y * base) >> 10;
                            p.force.y += (x * base) >> 10;
                        }
                    }
                }
            }
        }
        // Input bits last one frame.
        inputFlags = 0;
    }

    public final void render(Graphics g)
    {
        // Draws particles behind the body: fading ones as shrinking discs, others as one of two
        // images chosen by age.
        if (game.detail > 1 || game.levelId == 84)
        {
            g.setColor(74, 0, 0);
            for (int i = 0; i != projectileCount; i++)
            {
                int x = projectiles[i].sprite.position.x >> 10;
                int y = projectiles[i].sprite.position.y >> 10;
                if (projectileStates[i][0] == 30)
                {
                    // Fade steps 1, 2 and 3 give radii 3, 2 and 1 px; step 4 is removed in update
                    // before any draw.
                    int r = ((5 - projectileStates[i][1]) * 5) / 6;
                    g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
                }
                else
                {
                    g.drawImage(game.screen.getImage((projectileStates[i][0] > 15) ? 129 : 118), x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        if (phase == 0)
        {
            // At detail above 1 a ripple appears on about half the frames spent in liquid.
            if (inLiquid && game.detail > 1 && (hud.flags & 1) == 0)
            {
                int n = MathUtil.random.nextInt();
                if (n < 0) n = -n;
                if (n % 2 == 0)
                {
                    Vec pos = body.getPosition();
                    hud.spawnRipple(pos.x >> 10, pos.y >> 10, 0, 2);
                }
            }
            if (blinkState == -1)
            {
                // 1647099 is a quarter of the 6588397 turn, the eye angle render treats as
                // centred; 183011 is about a thirty-sixth of the turn.
                int absDiff = 1647099 - angle;
                boolean isBlinking = blinkTimer == 0 && (body.flags & 1) != 0 && absDiff < 183011 && absDiff > -183011 && body.getVelocity().length() < 1024;
                if (isBlinking)
                {
                    int n = MathUtil.random.nextInt();
                    if (n < 0) n = -n;
                    // A blink starts with a one-in-three chance; otherwise the check repeats 5
                    // frames later.
                    if (n % 3 == 0)
                        blinkState = 0;
                    else
                        blinkTimer = 5;
                }
            }
            else
            {
                blinkState++;
                // A blink lasts frames 0 to 4, then the eye recentres and waits 20 frames.
                if (blinkState == 5)
                {
                    blinkState = -1;
                    blinkTimer = 20;
                    angle = 1647099;
                }
            }
            if (blinkTimer > 0)
                blinkTimer--;
            // While resetTimer is positive the face goes from -1 to 0 to 1 and holds; afterwards
            // it counts back 1, 0, -1.
            if (resetTimer > 0)
            {
                angle = 1647099;
                emoteState = -1;
                if (celebrateTimer <= 0)
                    celebrateTimer++;
            }
            else if (celebrateTimer >= 0)
                celebrateTimer--;
            else if (emoteState == -1 && (body.flags & 1) == 0)
            {
                // While airborne, two frames with the eye within 253399 of centre start the emote;
                // counter is not reset between those two frames.
                int absDiff = 1647099 - angle;
                if (absDiff < 253399 && absDiff > -253399)
                {
                    counter++;
                    if (counter == 2)
                    {
                        emoteState = 0;
                        counter = 0;
                    }
                }
            }
            else if (emoteState < 2 && emoteState >= 0)
                emoteState++;
            else if (emoteState == 2 && (body.flags & 1) != 0)
                emoteState = 3;
            else if (emoteState > 2)
            {
                emoteState++;
                if (emoteState == 6)
                {
                    emoteState = -1;
                    counter = 0;
                }
            }
            else
                counter = 0;
            // The eye tracks the body normal only when no face image is shown; otherwise it snaps
            // to centre.
            if (emoteState == -1 && celebrateTimer == -1 && flashIndex == -1)
            {
                if (blinkState == -1)
                {
                    Vec d = body.getNormal();
                    if (d.isZero())
                        d.y = 1024;
                    int value = d.angle();
                    // The field starts at Integer.MAX_VALUE, so the first tracked frame snaps
                    // straight to the normal's angle.
                    if (angle == Integer.MAX_VALUE)
                        angle = value;
                    else
                    {
                        // Wraps the difference into a half turn and moves a sixth of the way.
                        // Example: angle 0 toward 6000000 gives diff -588397, step -98066, so
                        // angle becomes 6490331 after wrapping.
                        int diff = value - angle;
                        if (diff < -3294198)
                            diff += 6588397;
                        else if (diff > 3294198)
                            diff -= 6588397;
                        angle += diff / 6;
                        while (angle < 0)
                            angle += 6588397;
                        while (angle >= 6588397)
                            angle -= 6588397;
                    }
                }
            }
            else
                angle = 1647099;
            outline.update(body.parts, body.getPosition());
            // Team-1 units always use one colour; others use their player's colour unless
            // flashing.
            int flash = (team == 1) ? -1796149 : teamColors[playerIndex];
            if (hitTimer > 0)
            {
                // Post-increment cycles flashIndex -1, 0, 1, 2, 0 across the flash frames.
                if (flashIndex++ == 2)
                    flashIndex = 0;
                flash = new int[] {-65536, -5177344, -10878976}[flashIndex];
                hitTimer--;
            }
            else
                flashIndex = -1;
            outline.draw(game.screen.graphics, flash);
            // The marker is skipped while flashing.
            if (game.detail > 1 && flashIndex == -1)
            {
                // marks the body edge facing the nearest visible target tile
                Vec position = body.getPosition();
                int column = position.x >> 15;
                int row = position.y >> 15;
                byte tile;
                // The marker is drawn only from a tile inside the grid that is non-negative and
                // not breakable.
                if (column >= 0 && row >= 0 && column < game.cols && row < game.rows &&
                        (tile = game.tileData[0][column][row]) >= 0 && !Level.breakableFlags[tile])
                {
                    int length = body.parts.length;
                    int targetColumn = -1;
                    int targetRow = 0;
                    // The target found for a body tile is reused until the body moves to another
                    // tile.
                    if (cachedX == column && cachedY == row)
                    {
                        targetColumn = cachedTargetX;
                        targetRow = cachedTargetY;
                    }
                    else
                    {
                        // Searches a 17 × 17 tile window around the body, clamped to the grid.
                        int best = Integer.MAX_VALUE;
                        int fromColumn = column - 8;
                        int fromRow = row - 8;
                        int toColumn = column + 8;
                        int toRow = row + 8;
                        if (fromColumn < 0)
                            fromColumn = 0;
                        if (fromRow < 0)
                            fromRow = 0;
                        if (toColumn >= game.cols)
                            toColumn = game.cols - 1;
                        if (toRow >= game.rows)
                            toRow = game.rows - 1;
                        for (int i = fromColumn; i <= toColumn; i++)
                        {
                            for (int j = fromRow; j <= toRow; j++)
                            {
                                // Candidates are layer-0 tiles 8, 9, 30 and 36 or layer-2 tile 37,
                                // and only those with line of sight.
                                byte candidate = game.tileData[0][i][j];
                                if ((candidate == 8 || candidate == 9 || candidate == 30 || candidate == 36 || game.tileData[2][i][j] == 37) &&
                                        hud.hasLineOfSight(position.x, position.y, i << 15, j << 15))
                                {
                                    int dx = i - column;
                                    int dy = j - row;
                                    int dist = dx * dx + dy * dy;
                                    // A strict comparison keeps the first tile found among equal
                                    // distances, scanning by column and then by row.
                                    if (dist < best)
                                    {
                                        targetColumn = i;
                                        targetRow = j;
                                        best = dist;
                                    }
                                }
                            }
                        }
                    }
                    // The cache is written only when a target is found, so a failed search repeats
                    // on every frame.
                    if (targetColumn != -1)
                    {
                        cachedX = column;
                        cachedY = row;
                        cachedTargetX = targetColumn;
                        cachedTargetY = targetRow;
                        int dx = (targetColumn << 15) + 16384 - position.x;
                        int dy = (targetRow << 15) + 16384 - position.y;
                        int distance = MathUtil.distance(dx, dy);
                        // Unit direction toward the target tile centre, scaled to 1024.
                        int dirX = (int) (((long) dx << 10) / distance);
                        int dirY = (int) (((long) dy << 10) / distance);
                        g.setColor(colorTable[hud.tier][team][0], colorTable[hud.tier][team][1], colorTable[hud.tier][team][2]);
                        // The trailing indices form the edge from parts[i-1] to parts[i-2],
                        // wrapping at the start, with parts[i] and parts[i-3] as its neighbours.
                        int prev = length - 1;
                        int prev2 = length - 2;
                        int prev3 = length - 3;
                        for (int i = 0; i < length; i++)
                        {
                            Vec current = body.parts[i].position;
                            Vec edgeStart = body.parts[prev].position;
                            Vec edgeEnd = body.parts[prev2].position;
                            Vec before = body.parts[prev3].position;
                            int nx = edgeStart.y - edgeEnd.y;
                            int ny = edgeEnd.x - edgeStart.x;
                            // The edge must face the target direction and both neighbours must lie
                            // on the inner side of it.
                            if (nx * dirX + ny * dirY > 0 && ny * (current.x - edgeStart.x) - nx * (current.y - edgeStart.y) <= 0 &&
                                    ny * (edgeEnd.x - before.x) - nx * (edgeEnd.y - before.y) <= 0)
                            {
                                int edgeLength = MathUtil.distance(nx, ny);
                                int unitX = (int) (((long) nx << 10) / edgeLength);
                                int unitY = (int) (((long) ny << 10) / edgeLength);
                                // A cross product within ±341 of 1024 means the edge normal lies
                                // within about a third of a radian sine of the direction.
                                int cross = unitX * dirY - unitY * dirX >> 10;
                                if (cross < 341 && cross > -341)
                                {
                                    // The dot centre is the edge midpoint moved 5 px against the
                                    // outward normal.
                                    int px = (edgeStart.x + edgeEnd.x >> 1) - unitX * 5;
                                    int py = (edgeStart.y + edgeEnd.y >> 1) - unitY * 5;
                                    if (unitX < 0)
                                        unitX = -unitX;
                                    if (unitY < 0)
                                        unitY = -unitY;
                                    // The ellipse is thin along the normal: unitX = 1024 gives rx
                                    // = 2 and ry = 10.
                                    int rx = (8 * (1024 - unitX) >> 10) + 2;
                                    int ry = (8 * (1024 - unitY) >> 10) + 2;
                                    g.fillArc((px >> 10) - rx, (py >> 10) - ry, rx << 1, ry << 1, 0, 360);
                                }
                            }
                            // Shift the trailing indices so the next edge follows this one.
                            prev3 = prev2;
                            prev2 = prev;
                            prev = i;
                        }
                    }
                }
            }
            // Body fill depends on team and mode; for team 0 it also depends on detail level.
            if (team == 1)
                body.draw(g, Vec.ZERO, (mode == 0) ? 6118749 : (mode == 2) ? 0xCCCCCC : 10834699);
            else
                body.draw(g, Vec.ZERO, (mode == 1) ? 8610063 : (mode == 2) ? ((game.detail == 0) ? 0x888888 : 0x636363) : ((game.detail == 0) ? 0x363636 : 0));
            Vec center = body.getPosition();
            // The eye sits 3 px from the centre, opposite the polar vector at angle, and is
            // converted to pixels.
            Vec eyeOffset = center.minus(new Vec(angle, 3072L));
            eyeOffset.x >>= 10;
            eyeOffset.y >>= 10;
            // Face priority is the hurt flash, then celebrate, then emote, then the plain eye or
            // blink.
            if (flashIndex != -1)
            {
                g.drawImage(
                    game.screen.getImage((team == 1) ? 525 : 125), 
                    center.x >> 10, 
                    (center.y >> 10) - 1, 
                    Graphics.HCENTER | Graphics.VCENTER
                );
                // The hurt image for the current flash index is drawn 20 px above the centre.
                g.drawImage(
                    game.screen.getImage(126 + flashIndex), 
                    center.x >> 10, 
                    (center.y >> 10) - 20, 
                    Graphics.HCENTER | Graphics.VCENTER
                );
            }
            else if (celebrateTimer != -1)
            {
                g.drawImage(
                    game.screen.getImage((team == 1) ? 529 + celebrateTimer : 123 + celebrateTimer),
                    center.x >> 10, 
                    center.y >> 10, 
                    Graphics.HCENTER | Graphics.VCENTER
                );
            }
            else if (emoteState != -1)
            {
                // Emote frames 3, 4 and 5 replay images 2, 1 and 0.
                int state = (emoteState < 3) ? emoteState : 5 - emoteState;
                g.drawImage(
                    game.screen.getImage((team == 1) ? state + 526 : state + 120),
                    center.x >> 10, 
                    (center.y >> 10) + 1, 
                    Graphics.HCENTER | Graphics.VCENTER
                );
            }
            else
            {
                // Blink frames 0 and 4 show one image, 1 and 3 another, and frame 2 shows none.
                if (blinkState == -1)
                    game.screen.drawSprite(
                        g, sprites[team], eyeOffset, angle - 1647099
                    );
                else if (blinkState != 2)
                {
                    g.drawImage(
                        game.screen.getImage((blinkState == 0 || blinkState == 4) ? ((team == 1) ? 516 : 110) : ((team == 1) ? 524 : 119)),
                        eyeOffset.x, 
                        eyeOffset.y, 
                        Graphics.HCENTER | Graphics.VCENTER
                    );
                }
            }
        }
        else if (phase == 1)
        {
            // Dead units draw each remaining part, skipping parts with flag 0x10.
            for (int i = 0, len = body.parts.length; i < len; i++)
            {
                Sprite p = body.parts[i];
                if ((p.flags & 0x10) != 0)
                    continue;
                int x = p.position.x >> 10;
                int y = p.position.y >> 10;
                if (team == 1)
                {
                    g.setColor(-1796149);
                    g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
                }
                else
                {
                    g.drawImage(game.screen.getImage(109), x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }
}
