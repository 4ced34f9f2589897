/*
 * Holds one level's grid of packed tile words with its units, map objects and triggers, and runs
 * loading, saving, visibility marks, pathfinding, trigger checks and enemy turns. loadMap reads a
 * level or save stream, then derives passability tables, occupant bits, fog, roofs and the ready
 * units in a fixed order. floodDistances fills distanceMap from a start cell and buildRoute walks
 * it back into a unit's route, so every buildRoute needs a flood from that unit first. Tick
 * methods step animations toward 100 and raise the dirty flags; frontier buffers and search fields
 * are shared scratch, so one search runs at a time.
 */
package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Board
{
   /**
    * Progress added to a moving unit per tick; a step completes at 100, so the value 25 takes four
    * ticks per cell in tickUnit and advanceWalkingUnit.
    */
   public static int stepAmount = 25;
   /**
    * Indexed tiles[x][y] with x below rows and y below cols; each short packs the fields read by
    * the static accessors below, and the setters change single bits in place.
    */
   public short[][] tiles;
   /**
    * Frontier of the breadth-first flood as (x, y) byte pairs; loadMap sizes it and expandFrontier
    * may replace it with a longer array, so code must read the field again rather than keep an old
    * reference.
    */
   public byte[][] frontierBuffer;
   /**
    * Copy of the current frontier that floodDistances reads while expandFrontier rewrites
    * frontierBuffer; loadMap creates both with one size and expandFrontier grows both together, so
    * the two lengths stay equal.
    */
   public byte[][] frontierScratch;
   /**
    * Grid size, each read from a single byte of the level stream; rows bounds the first tile index
    * and cols the second.
    */
   public int rows;
   public int cols;
   /**
    * Every unit of the level, alive or dead; getUnitAt, isObstructed and canShootThrough filter by
    * health or isAlive themselves, while getUnitById and checkOccupancy do not.
    */
   public Unit[] units;
   /**
    * Rebuilt by updateReadyUnits from units whose ready flag is set; trigger opcode 1 compares its
    * size with the ready units gathered near a cell.
    */
   public Vector readyUnits;
   /**
    * Map objects lying on the board; most loops here skip null entries, and an object's position
    * decides its cell and occupant bit.
    */
   public Vector objects;
   /**
    * Starts equal to briefingId after loadMap.
    */
   public int shownTextId;
   public int briefingId;
   /**
    * Result of the last floodDistances call, read back by buildRoute and distanceAt; the start
    * cell holds 0 and reached cells their step count.
    */
   public byte[][] distanceMap;
   /**
    * Scroll offset in doubled cell units: screen conversions here use position * 2 - scroll, and
    * centerOn sets it from target << 1.
    */
   public int scrollX;
   public int scrollY;
   public int savedScrollX;
   public int savedScrollY;
   /**
    * Cursor in doubled cell units; centerOn writes target << 1, so cell (5, 7) puts the cursor at
    * (10, 14). loadMap starts it at (10, 10).
    */
   public int cursorX;
   public int cursorY;
   public Point cursorScreenPos;
   /**
    * The selected unit: markRoute marks its route 0, refreshRoute rebuilds that route, and
    * clearFog(false) clears fog around it alone.
    */
   public Unit focusUnit;
   /**
    * Non-null only while a walk is animated; advanceWalkingUnit reads it without a null check and
    * sets it back to null when the walk ends.
    */
   public Unit walkingUnit = null;
   /**
    * Checked after each completed step of the walking unit; when set, the walk stops there and the
    * route is rebuilt from the new cell.
    */
   public boolean cancelRequested = false;
   public boolean loaded = false;
   public boolean night = false;
   /**
    * turnCount is compared with a trigger's amount by opcode 7; turnGoal is -1 until the first
    * opcode 7 check copies that amount into it.
    */
   public int turnCount;
   public int turnGoal;
   public int gold;
   /**
    * Redraw requests: this class only ever sets them to true, whenever tiles, marks, scroll or
    * animation state change.
    */
   public boolean mapDirty = true;
   public boolean viewDirty = true;
   /**
    * Text and timing of the message panel set by showMessage; being static, they are shared by
    * every board.
    */
   public static String[] messages = new String[2];
   public static boolean messageVisible = false;
   public static long messageStartTime;
   /**
    * Scratch for searchBestMove, one slot per search depth: row 0 holds the action index and row 1
    * the target index, and moveScores holds each step's score. Each has 10 slots.
    */
   public byte[][] moveSequence = new byte[2][10];
   public int sequenceDepth;
   public int[] moveScores = new int[10];
   /**
    * Highest total found by the current findBestPlan call, starting at Integer.MIN_VALUE.
    */
   public int bestScore;
   /**
    * Integer distance from searchPos to each of up to three nearest targets, recomputed whenever
    * searchPos changes.
    */
   private int[] moveDistances = new int[3];
   /**
    * State of the running plan search: searchPos is where the searched unit would stand after the
    * moves so far, searchUnit the unit, searchPath the route being followed and moveDepth the
    * current depth.
    */
   private Point searchPos = new Point();
   private Unit searchUnit;
   private Vector searchPath;
   private int moveDepth;
   /**
    * Number of targets considered by the current plan search, copied from the unit's targetCount.
    */
   public int searchTargetCount;
   /**
    * Index of the target whose route is being searched; planRoute stores searchStep + 1 to name
    * that route.
    */
   public int searchStep;
   /**
    * Position in units of the unit updateAi is handling; resetUnits sets it to 0 so the next enemy
    * turn starts from the first unit.
    */
   public int unitCursor;
   /**
    * The unit updateAi is driving, or null between units; attackPlanned tells whether its current
    * plan came from findBestPlan.
    */
   public Unit currentUnit;
   public boolean attackPlanned;
   /**
    * Level triggers in file order; fireTrigger looks them up by id, and save and loadState pair
    * their fired flags by array index.
    */
   public Record[] triggers;
   public GameCanvas game;
   public int levelIndex;
   /**
    * Tables indexed by the low 10 bits of a tile word; loadMap derives each entry from direction,
    * terrain and height only, so bits 4 and 9 never change a lookup.
    */
   public static final boolean[] blockedFlags = new boolean[1024];
   public static final boolean[] passableFlags = new boolean[1024];
   /**
    * Neighbour offsets: entries 0-3 are the orthogonal moves, 4-7 the diagonals and 8 no move;
    * loops here use the first 4 or the first 8, depending on MenuList.gameMode.
    */
   public static final int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {0, 0}};

   // Tile word: bits 0-1 direction, 2-3 terrain, 4 occupied, 5-8 height, 9-11 owner,
   // 12 fog, 13 occupant, 14 on route.
   public static final int getDirection(final int cell)
   {
      return cell & 3;
   }

   public static final int getTerrainType(final int cell)
   {
      return cell >> 2 & 3;
   }

   public static final int getOccupied(final int cell)
   {
      return cell >> 4 & 1;
   }

   public static final int getHeight(final int cell)
   {
      return cell >> 5 & 15;
   }

   public static final int getOwner(final int cell)
   {
      return cell >> 9 & 7;
   }

   public static final boolean isFogged(final int cell)
   {
      return (cell & 4096) > 0;
   }

   public static final boolean hasOccupant(final int cell)
   {
      return (cell & 8192) > 0;
   }

   public static final boolean isOnRoute(final int cell)
   {
      return (cell & 16384) > 0;
   }

   public static final boolean isTarget(final int cell)
   {
      // Tests bit 2, the low bit of the terrain field; loadMap uses it to split direction-3 cells.
      return (cell & 4) > 0;
   }

   /**
    * Bit 3 is the high bit of the terrain field, so setting or clearing the roof flag also
    * changes getTerrainType by 2.
    */
   public static final boolean isRoofed(final int cell)
   {
      return (cell & 8) > 0;
   }

   /**
    * Indexes bits 0-9, like isBlocked, so the full height counts. Both tables stay all false until
    * loadMap fills them.
    */
   public static final boolean isPassable(final int cell)
   {
      return passableFlags[cell & 1023];
   }

   public static final boolean isBlocked(final int cell)
   {
      return blockedFlags[cell & 1023];
   }

   public static final short packTile(final int cell, final int owner)
   {
      // -3585 is the complement of bits 9-11, so the old owner is cleared before the new one is
      // ORed in; cell 5 with owner 3 gives 5 | 3 << 9 = 1541. owner must stay within 0-7 to fit
      // its three bits.
      return (short)(cell & -3585 | owner << 9);
   }

   public static final short setHeight(final short cell, final byte height)
   {
      // -481 is the complement of bits 5-8, which clears the old height; height 7 puts 224 into
      // those bits. The new height is ORed in unmasked, so it must be 0-15 to stay within the
      // field.
      return (short)(cell & -481 | height << 5);
   }

   /**
    * These four setters change one bit of tiles[x][y] in place, so cell must lie inside the grid.
    */
   public final void setFogged(final Point cell, final boolean value)
   {
      if (value)
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] | 4096);
      }
      else
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] & -4097);
      }
   }

   public final void setOccupant(final Point cell, final boolean value)
   {
      if (value)
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] | 8192);
      }
      else
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] & -8193);
      }
   }

   public final void setOnRoute(final Point cell, final boolean value)
   {
      if (value)
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] | 16384);
      }
      else
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] & -16385);
      }
   }

   public final void setRoofed(final Point cell, final boolean value)
   {
      if (value)
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] | 8);
      }
      else
      {
         this.tiles[cell.x][cell.y] = (short)(this.tiles[cell.x][cell.y] & -9);
      }
   }

   public Board(final GameCanvas game)
   {
      // Only the ready list and canvas are set here; tiles, units, objects and the buffers stay
      // null until loadMap runs.
      this.readyUnits = new Vector();
      this.game = game;
   }

   public DataReader loadLevel(final int level)
   {
      // save writes this index first so loadState can reopen the same level resource.
      this.levelIndex = level;
      return new DataReader(this.getClass().getResourceAsStream(Main.readString(Main.levelPaths[level])));
   }

   public void loadMap(final DataReader reader, final boolean fromSave, final DataReader saveReader)
   {
      // Drops the previous level's arrays before reading, so nothing from it survives into the new
      // board.
      this.reset();
      // Turn state restarts on each load; gold is left as it was, and loadState then overwrites it
      // from the save.
      this.night = false;
      this.turnGoal = -1;
      this.turnCount = 0;

      // Any read failure is swallowed and loading goes on with whatever was read. Later steps
      // dereference units, objects and triggers.
      try
      {
         this.rows = reader.readByte();
         this.cols = reader.readByte();
         // The loops below treat the matrix as rows by cols, indexed [row][col].
         this.tiles = reader.readShortMatrix();

         final Random random = new Random();

         for (int row = 0; row < this.rows; ++row)
         {
            for (int col = 0; col < this.cols; ++col)
            {
               // random.nextInt() may be negative and Java's % keeps the sign, so the test holds
               // only for positive odd values, about one terrain-3 cell in four; -3 % 2 is -1 and
               // leaves the cell unchanged.
               if (getTerrainType(this.tiles[row][col]) == 3 && random.nextInt() % 2 > 0)
               {
                  int height = getHeight(this.tiles[row][col]);
                  // Cells with height 0 stay flat, so only already raised terrain-3 cells can
                  // grow.
                  if (height <= 0)
                  {
                     continue;
                  }

                  // A chosen cell of height 2 becomes 5; the Random is created without a seed, so
                  // which cells grow differs between loads.
                  height += 3;
                  this.tiles[row][col] = setHeight(this.tiles[row][col], (byte)height);
               }
            }
         }

         this.briefingId = reader.readInt();
         this.shownTextId = this.briefingId;
         // readTriggers writes heights into trigger cells, so tiles must be read first; in the
         // level stream the units follow the triggers.
         this.readTriggers(reader);
         // With fromSave the units, their state and the objects come from the save stream instead
         // of the level file.
         this.readUnits(fromSave ? saveReader : reader, fromSave);
      }
      catch (Exception e)
      {
         ;
      }

      this.cursorX = 10;
      this.cursorY = 10;
      this.scrollX = 0;
      this.scrollY = 0;
      // Initial frontier size is (larger side + 1) * 4; a 20 by 30 map gives 31 * 2 * 2 = 124
      // entries, and expandFrontier grows both arrays if a flood needs more.
      final int bufferSize = (rows >= cols ? (((rows + 1)*2)*2) : ((cols + 1)*2)*2);
      this.frontierBuffer = new byte[bufferSize][2];
      this.frontierScratch = new byte[bufferSize][2];
      this.distanceMap = new byte[this.rows][this.cols];

      boolean passable;
      boolean blocked;

      // All 1024 patterns are rebuilt on every load, each starting passable and not blocked.
      for (int bits = 0; bits < 1024; ++bits)
      {
         passable = true;
         blocked = false;

         // Direction 3 with bit 2 set: a height above 6 makes the cell neither passable nor
         // blocked, and lower heights block it. Terrain 0 with a height is passable yet blocked,
         // while terrains 1 and 3 with a height are blocked only.
         if (getDirection(bits) == 3)
         {
            // Without bit 2 a direction-3 cell keeps the defaults.
            if (isTarget(bits))
            {
               if (getHeight(bits) > 6)
               {
                  passable = false;
                  blocked = false;
               }
               else
               {
                  passable = false;
                  blocked = true;
               }
            }
         }
         else
         {
            // Terrain 2, and every other terrain at height 0, keeps the defaults.
            final int terrain = getTerrainType(bits);

            if (terrain == 1)
            {
               if (getHeight(bits) != 0)
               {
                  passable = false;
                  blocked = true;
               }
            }
            else if (terrain == 0)
            {
               if (getHeight(bits) != 0)
               {
                  passable = true;
                  blocked = true;
               }
            }
            else if (terrain == 3 && getHeight(bits) != 0)
            {
               passable = false;
               blocked = true;
            }
         }

         // isPassable feeds canShootThrough and so hasClearLine, while isBlocked feeds
         // isObstructed and the flood; terrain 0 at height 2 can be shot across but not walked
         // onto.
         passableFlags[bits] = passable;
         blockedFlags[bits] = blocked;
      }

      // The occupant bit flags cells holding an object or unit. isObstructed, canShootThrough and
      // collectObjects use it as a quick filter before scanning the lists.
      final Enumeration objectList = this.objects.elements();

      MapObject object;
      while (objectList.hasMoreElements())
      {
         object = (MapObject)objectList.nextElement();

         if (object != null)
         {
            // Objects whose position lies outside the grid are skipped, so no index outside the
            // array is touched.
            if (object.position.isInside(this.rows, this.cols))
            {
               this.setOccupant(object.position, true);
            }
         }
      }

      // Units are marked whatever their health, matching checkOccupancy, which also counts dead
      // units.
      for (int index = 0; index < this.units.length; ++index)
      {
         if (this.units[index].position.isInside(this.rows, this.cols))
         {
            this.setOccupant(this.units[index].position, true);
         }
      }

      // Every cell starts fogged, and clearFog then clears marks within vision of type-0
      // units. When loading from a save, loadState restores the marks instead.
      final Point cell = new Point(0, 0);

      while (cell.x < this.rows)
      {
         for (cell.y = 0; cell.y < this.cols; ++cell.y)
         {
            this.setFogged(cell, true);
         }

         ++cell.x;
      }

      if (!fromSave)
      {
         this.clearFog(true);
      }

      // Roofs are marked after the units are placed, since clearing starts from the cells of
      // type-0 units.
      this.markRoofs();
      // selectUnit floods distances through refreshRoute, so it relies on distanceMap and the
      // frontier buffers allocated above; the first ready unit in array order gets the focus.
      this.updateReadyUnits();

      for (byte index = 0; index < this.units.length; ++index)
      {
         if (this.units[index].ready)
         {
            this.selectUnit(this.units[index]);
            break;
         }
      }

      // Non-type-0 units named by an opcode 2, 5 or 6 trigger start with turnDone set; ids with no
      // matching unit are ignored.
      for (int trigger = 0; trigger < this.triggers.length; ++trigger)
      {
         if (this.triggers[trigger].opcode == 2 || this.triggers[trigger].opcode == 6 || this.triggers[trigger].opcode == 5)
         {
            for (int value = 0; value < this.triggers[trigger].values.length; ++value)
            {
               final Unit unit = this.getUnitById(this.triggers[trigger].values[value]);

               if (unit != null)
               {
                  if (unit.unitType != 0)
                  {
                     unit.turnDone = true;
                  }
               }
            }
         }
      }

      this.loaded = true;
   }

   public void reset()
   {
      // Clearing the references lets the old level's arrays be collected; System.gc only requests
      // a collection.
      this.units = null;
      this.tiles = null;
      this.objects = null;
      this.frontierBuffer = null;
      this.frontierScratch = null;
      this.distanceMap = null;
      System.gc();
   }

   public void readTriggers(final DataReader reader)
   {
      try
      {
         final short count = reader.readShort();

         // A count read from the stream sizes the array; if reading fails partway, the remaining
         // entries stay null.
         this.triggers = new Record[count];

         for (int index = 0; index < count; ++index)
         {
            this.triggers[index] = new Record();
            this.triggers[index].readFrom(reader);

            // Position -1 on either axis means the trigger has no cell. Otherwise its cell gets
            // height 7; on a direction-3 cell with bit 2 set, heights above 6 make it neither
            // blocked nor passable.
            if (this.triggers[index].position.x != -1 && this.triggers[index].position.y != -1)
            {
               this.tiles[this.triggers[index].position.x][this.triggers[index].position.y] = setHeight(this.tiles[this.triggers[index].position.x][this.triggers[index].position.y], (byte)7);
            }
         }
      }
      catch (Exception e)
      {
         ;
      }
   }

   public void readUnits(final DataReader reader, final boolean withState)
   {
      try
      {
         // Units are read in stream order; with withState each unit's state follows its extra
         // data, matching writeExtra then writeState in save.
         final short count = reader.readShort();

         this.units = new Unit[count];

         for (int index = 0; index < count; ++index)
         {
            this.units[index] = new Unit();
            this.units[index].readExtra(reader);
            if (withState)
            {
               this.units[index].readState(reader);

               // A dead unit's cell gets height 5, which on a direction-3 cell with bit 2 set
               // makes it blocked.
               if (this.units[index].health <= 0)
               {
                  this.tiles[this.units[index].position.x][this.units[index].position.y] = setHeight(this.tiles[this.units[index].position.x][this.units[index].position.y], (byte)5);
               }
            }
         }

         // Objects follow the units in the same stream.
         this.objects = MapObject.readList(reader);
      }
      catch (Exception e)
      {
         ;
      }
   }

   public void selectUnit(final Unit unit)
   {
      // refreshRoute dereferences focusUnit, so unit must not be null.
      this.focusUnit = unit;
      this.refreshRoute();
   }

   private boolean isRouteClear(final Vector path)
   {
      // Returns true for an empty path, and false at the first point isObstructed reports, which
      // includes a point holding a living unit.
      final Enumeration points = path.elements();

      Point point;
      do
      {
         if (!points.hasMoreElements())
         {
            return true;
         }

         point = (Point)points.nextElement();
      }
      while (!this.isObstructed(point));

      return false;
   }

   public void clearFog(final boolean allPlayers)
   {
      final Point cell = new Point();

      // This branch runs only for allPlayers false with a focus unit; otherwise every type-0 unit
      // clears fog. Fog is never set back here.
      if (!allPlayers && this.focusUnit != null)
      {
         final int range = this.focusUnit.visionRange;

         for (int dx = -range; dx < range; ++dx)
         {
            for (int dy = -range; dy < range; ++dy)
            {
               cell.setXY(dx + this.focusUnit.position.x, dy + this.focusUnit.position.y);
               // The disc test keeps cells whose squared offset is within range squared; with
               // range 3, offset (-2, -2) gives 8 and clears, while (-3, -1) gives 10 and stays
               // fogged.
               if (cell.isInside(this.rows, this.cols) && dx * dx + dy * dy <= range * range)
               {
                  this.setFogged(cell, false);
               }
            }
         }
      }
      else
      {
         for (int index = 0; index < this.units.length; ++index)
         {
            final Unit unit = this.units[index];

            if (unit.unitType == 0)
            {
               final int range = unit.visionRange;

               for (int dx = -range; dx < range; ++dx)
               {
                  for (int dy = -range; dy < range; ++dy)
                  {
                     cell.setXY(dx + unit.position.x, dy + unit.position.y);
                     if (cell.isInside(this.rows, this.cols) && dx * dx + dy * dy <= range * range)
                     {
                        this.setFogged(cell, false);
                     }
                  }
               }
            }
         }
      }

      this.viewDirty = true;
   }

   public void markRoofs()
   {
      // Every direction-3 (indoor) cell is roofed. Each orthogonally connected group of
      // direction-3 cells holding a type-0 unit is then cleared.
      final Point cell = new Point(0, 0);

      while (cell.x < this.rows)
      {
         for (cell.y = 0; cell.y < this.cols; ++cell.y)
         {
            final short tile = this.tiles[cell.x][cell.y];
            if (getDirection(tile) == 3)
            {
               this.setRoofed(cell, true);
            }
         }

         ++cell.x;
      }

      // Only a type-0 unit standing on an indoor cell that is still roofed starts a clear, so a
      // group holding several such units is cleared once.
      for (int index = 0; index < this.units.length; ++index)
      {
         if (this.units[index].unitType == 0)
         {
            if (getDirection(this.tiles[this.units[index].position.x][this.units[index].position.y]) == 3)
            {
               if (isRoofed(this.tiles[this.units[index].position.x][this.units[index].position.y]))
               {
                  this.clearConnectedRoofs(this.units[index].position);
               }
            }
         }
      }
   }

   private void clearConnectedRoofs(final Point start)
   {
      final Point neighbour = new Point();
      // Clearing the flag before visiting neighbours makes it the visited mark, so each cell is
      // entered once; recursion depth grows with the size of the group.
      this.setRoofed(start, false);

      // Only the four orthogonal directions connect roofed cells, whatever the game mode.
      for (int dir = 0; dir < 4; ++dir)
      {
         neighbour.x = start.x + directions[dir][0];
         neighbour.y = start.y + directions[dir][1];

         if (neighbour.isInside(this.rows, this.cols))
         {
            final short tile = this.tiles[neighbour.x][neighbour.y];

            if (getDirection(tile) == 3 && isRoofed(tile))
            {
               this.clearConnectedRoofs(neighbour);
            }
         }
      }
   }

   public void markRoute()
   {
      // Every route bit is cleared first, so cells of an earlier route do not stay marked.
      final Point cell = new Point(0, 0);

      while (cell.x < this.rows)
      {
         for (cell.y = 0; cell.y < this.cols; ++cell.y)
         {
            this.setOnRoute(cell, false);
         }

         ++cell.x;
      }

      // Marks the cells of the focus unit's movement route, except its own cell.
      if (this.focusUnit != null)
      {
         final Enumeration route = this.focusUnit.routes[0].elements();

         while (route.hasMoreElements())
         {
            final Point point = (Point)route.nextElement();

            if (!this.focusUnit.position.equals(point))
            {
               this.setOnRoute(point, true);
            }
         }
      }

      this.mapDirty = true;
      this.viewDirty = true;
   }

   public Unit getUnitAt(final Point cell)
   {
      for (int index = 0; index < this.units.length; ++index)
      {
         final Unit unit = this.units[index];

         // Returns the first living unit in array order on that cell; dead units there are
         // ignored.
         if (unit.position.equals(cell) && unit.health > 0)
         {
            return unit;
         }
      }

      return null;
   }

   public Unit getUnitById(final int id)
   {
      for (int index = 0; index < this.units.length; ++index)
      {
         final Unit unit = this.units[index];

         // Matches dead units too; with duplicate ids the first in array order wins.
         if (unit.id == id)
         {
            return unit;
         }
      }

      return null;
   }

   public MapObject getObjectBySerial(final int serial)
   {
      final Enumeration objectList = this.objects.elements();

      MapObject object;
      do
      {
         if (!objectList.hasMoreElements())
         {
            return null;
         }

         // Returns the first object with that serial, or null.
         object = (MapObject)objectList.nextElement();
      }
      while (object.serial != serial);

      return object;
   }

   private int distanceAt(final int x, final int y)
   {
      // Any cell outside the grid reads as -2, the blocked value, so the flood and the route walk
      // treat the map edge as a wall.
      return x >= 0 && x < this.rows && y >= 0 && y < this.cols ? this.distanceMap[x][y] : -2;
   }

   public boolean isObstructed(final Point cell)
   {
      // cell must be inside the grid, since the tile is read directly.
      final short tile = this.tiles[cell.x][cell.y];
      if (isBlocked(tile))
      {
         return true;
      }

      // Without the occupant bit nothing stands on the cell, so the lists need no scan.
      if (!hasOccupant(tile))
      {
         return false;
      }

      final Enumeration objectList = this.objects.elements();

      MapObject object;
      while (objectList.hasMoreElements())
      {
         object = (MapObject)objectList.nextElement();
         if (object != null)
         {
            // Only solid objects obstruct; non-solid objects on the cell are ignored.
            if (object.position.equals(cell) && object.solid)
            {
               return true;
            }
         }
      }

      for (int index = 0; index < this.units.length; ++index)
      {
         final Unit unit = this.units[index];

         // isAlive decides here, whereas canShootThrough tests health > 0.
         if (unit.isAlive() && unit.position.equals(cell))
         {
            return true;
         }
      }

      return false;
   }

   public boolean canShootThrough(final Point cell)
   {
      final short tile = this.tiles[cell.x][cell.y];
      // Fails on impassable tiles, opaque objects and living units; solid objects do not block
      // placement here.
      if (!isPassable(tile))
      {
         return false;
      }

      if (!hasOccupant(tile))
      {
         return true;
      }

      final Enumeration objectList = this.objects.elements();

      MapObject object;
      while (objectList.hasMoreElements())
      {
         object = (MapObject)objectList.nextElement();
         if (object != null)
         {
            if (object.position.equals(cell) && !object.transparent)
            {
               return false;
            }
         }
      }

      for (int index = 0; index < this.units.length; ++index)
      {
         final Unit unit = this.units[index];

         if (unit.health > 0 && unit.position.equals(cell))
         {
            return false;
         }
      }

      return true;
   }

   public int collectObjects(final Vector result, final Point cell, final boolean clear, final boolean filterType)
   {
      if (clear)
      {
         result.removeAllElements();
      }

      if (!cell.isInside(this.rows, this.cols))
      {
         return 0;
      }

      if (!hasOccupant(this.tiles[cell.x][cell.y]))
      {
         return 0;
      }

      final Enumeration objectList = this.objects.elements();

      MapObject object;
      while (objectList.hasMoreElements())
      {
         object = (MapObject)objectList.nextElement();
         if (object != null)
         {
            // filterType leaves out objects of type 3.
            if (object.position.equals(cell) && (!filterType || object.type != 3))
            {
               if (clear)
               {
                  result.addElement(object);
               }
            }
         }
      }

      // Returns the number collected when clear is true; with clear false nothing is appended, so
      // this is the existing size of result, while the early exits above return 0.
      return result.size();
   }

   public boolean addObject(final MapObject object, final Point cell)
   {
      // The object is appended and copies cell into its own position; the occupant bit is set, and
      // the call always returns true.
      this.objects.addElement(object);
      object.position.copyFrom(cell);
      this.setOccupant(cell, true);
      this.mapDirty = true;
      this.viewDirty = true;
      return true;
   }

   public boolean removeObject(final MapObject object)
   {
      // The object leaves the list before checkOccupancy so it no longer keeps its own cell
      // flagged. Its position is reset only afterwards.
      if (!this.objects.removeElement(object))
      {
         return false;
      }
      else
      {
         this.checkOccupancy(object.position);
         object.position.reset();
         this.mapDirty = true;
         this.viewDirty = true;
         return true;
      }
   }

   public boolean hasClearLine(int startX, int startY, int endX, int endY)
   {
      // Endpoints are ordered by x, then y, so a pair gives the same cells whichever end is passed
      // first; afterwards stepX is always +1.
      if (startX > endX || startX == endX && startY > endY)
      {
         int swap = startX;
         startX = endX;
         endX = swap;
         swap = startY;
         startY = endY;
         endY = swap;
      }

      final Point point = new Point(0, 0);
      int x = startX;
      int y = startY;
      int lastX = endX;
      final int lastY = endY;
      int error = 0;
      byte stepX = 1;
      byte stepY = 1;
      int deltaX = lastX - x;
      int deltaY = lastY - y;
      if (deltaX < 0)
      {
         deltaX = -deltaX;
         stepX = (byte)-stepX;
      }

      if (deltaY < 0)
      {
         deltaY = -deltaY;
         stepY = (byte)-stepY;
      }

      int half;
      if (deltaX >= deltaY)
      {
         // x-major walk: error gains deltaY per column and y steps once it reaches half of deltaX.
         // From (0,0) to (4,2) the cells checked are (1,1), (2,1) and (3,2).
         for (half = deltaX >> 1; x != lastX; x = x + stepX)
         {
            point.x = x;
            point.y = y;
            // The start cell is skipped and the loop ends before x reaches lastX, so neither
            // endpoint is tested and equal or adjacent cells always give true.
            if (point.x != startX || point.y != startY)
            {
               if (!this.canShootThrough(point))
               {
                  return false;
               }
            }

            error += deltaY;
            if (error >= half)
            {
               y += stepY;
               error -= deltaX;
            }
         }

         return true;
      }
      else
      {
         // y-major walk, the mirror of the branch above, with x stepping when error reaches half
         // of deltaY.
         for (half = deltaY >> 1; y != lastY; y = y + stepY)
         {
            point.x = x;
            point.y = y;
            if (point.x != startX || point.y != startY)
            {
               if (!this.canShootThrough(point))
               {
                  return false;
               }
            }

            error += deltaX;
            if (error >= half)
            {
               x += stepX;
               error -= deltaY;
            }
         }

         return true;
      }
   }

   // Breadth-first fill of distanceMap from the start cell; -1 marks free cells, -2 blocked ones.
   public void floodDistances(final int startX, final int startY, final int maxSteps, final int goalX, final int goalY)
   {
      this.initDistances();
      // The start cell is set to 0 after initDistances, which marks it -2 when a living unit, such
      // as the searching one, stands there.
      this.distanceMap[startX][startY] = 0;
      this.frontierBuffer[0][0] = (byte)startX;
      this.frontierBuffer[0][1] = (byte)startY;
      int distance = 1;
      int frontier = 1;
      boolean found = false;

      // maxSteps -1 runs until the goal cell is expanded; a positive maxSteps caps the distance,
      // so 3 fills cells up to distance 3. The goal coordinates matter only when maxSteps is -1.
      while (frontier != 0 && !found)
      {
         // expandFrontier writes the next frontier into frontierBuffer from index 0, so the current
         // frontier is copied to frontierScratch first and read from there.
         final int previous = frontier;
         frontier = 0;

         int index;
         for (index = 0; index < previous; ++index)
         {
            this.frontierScratch[index][0] = this.frontierBuffer[index][0];
            this.frontierScratch[index][1] = this.frontierBuffer[index][1];
         }

         for (index = 0; index < previous; ++index)
         {
            if (maxSteps == -1)
            {
               // The goal is noticed when it is expanded, so its neighbours still receive
               // distances before the loop stops.
               if (goalX == this.frontierScratch[index][0] && goalY == this.frontierScratch[index][1])
               {
                  found = true;
               }
            }

            // this.frontierBuffer is passed afresh on every call because expandFrontier may have
            // replaced it.
            frontier = this.expandFrontier(this.frontierBuffer, distance, this.frontierScratch[index], frontier);
         }

         ++distance;
         if (maxSteps > 0)
         {
            if (distance > maxSteps)
            {
               break;
            }
         }

         // distanceMap stores bytes, and this stop keeps distances below the byte limit of 127 on
         // large open maps.
         if (distance >= 125)
         {
            break;
         }
      }
   }

   private void initDistances()
   {
      final Point cell = new Point();
      cell.x = 0;
      while (cell.x < this.rows)
      {
         for (cell.y = 0; cell.y < this.cols; ++cell.y)
         {
            // Blocked terrain, solid objects and living units read -2; free cells start at -1,
            // meaning not yet reached.
            if (isBlocked(this.tiles[cell.x][cell.y]))
            {
               this.distanceMap[cell.x][cell.y] = -2;
            }
            else
            {
               this.distanceMap[cell.x][cell.y] = -1;
            }
         }

         ++cell.x;
      }

      final Enumeration objectList = this.objects.elements();

      while (objectList.hasMoreElements())
      {
         final MapObject object = (MapObject)objectList.nextElement();
         final Point position = object.position;
         // Only solid objects block, and objects outside the grid are skipped.
         if (object.solid)
         {
            if (position.isInside(this.rows, this.cols))
            {
               this.distanceMap[position.x][position.y] = -2;
            }
         }
      }

      for (int index = 0; index < this.units.length; ++index)
      {
         final Point position = this.units[index].position;

         if (this.units[index].isAlive())
         {
            if (position.isInside(this.rows, this.cols))
            {
               this.distanceMap[position.x][position.y] = -2;
            }
         }
      }
   }

   private int expandFrontier(byte[][] queue, final int distance, final byte[] from, final int count)
   {
      // Appends the newly reached neighbours of from to queue starting at count and returns the
      // new count.
      int size = count;
      final byte fromX = from[0];
      final byte fromY = from[1];
      // game mode 0 uses all eight neighbours in directions; other modes use only the first four
      // orthogonal ones.
      final int dirCount = MenuList.gameMode == 0 ? 8 : 4;

      for (int dir = 0; dir < dirCount; ++dir)
      {
         final int x = fromX + directions[dir][0];
         final int y = fromY + directions[dir][1];

         // Only -1 cells are taken, so each cell joins the frontier once with its first, smallest
         // distance; blocked, occupied and outside cells read -2.
         if (this.distanceAt(x, y) != -1)
         {
            continue;
         }

         this.distanceMap[x][y] = (byte)distance;

         // When full, both buffers grow by one entry together so frontierScratch can always hold a
         // full copy of frontierBuffer. queue is then repointed to the new buffer.
         if (queue.length - 1 == size)
         {
            // Growth is by a single entry: a buffer of length 124 holding 123 entries becomes 125
            // long before entry 123 is written.
            byte[][] grown = new byte[queue.length + 1][2];

            for (int index = 0; index < queue.length; ++index)
            {
               grown[index][0] = this.frontierBuffer[index][0];
               grown[index][1] = this.frontierBuffer[index][1];
            }

            this.frontierBuffer = grown;

            grown = new byte[queue.length + 1][2];

            for (int index = 0; index < queue.length; ++index)
            {
               grown[index][0] = this.frontierScratch[index][0];
               grown[index][1] = this.frontierScratch[index][1];
            }

            this.frontierScratch = grown;
            queue = this.frontierBuffer;
         }

         // Coordinates are stored as bytes.
         queue[size][0] = (byte)x;
         queue[size][1] = (byte)y;
         ++size;
      }

      return size;
   }

   public void save(final DataWriter writer)
   {
      try
      {
         // This layout must match loadState: level, units, objects, mark bits, trigger flags,
         // camera, scroll, night, turn count and gold.
         writer.writeInt(this.levelIndex);
         // Units are written with writeExtra then writeState, the order readUnits uses when
         // withState is true.
         final int count = this.units.length;
         writer.writeShort(count);

         for (int index = 0; index < count; ++index)
         {
            this.units[index].writeExtra(writer);
            this.units[index].writeState(writer);
         }

         MapObject.writeList(writer, this.objects);
         // Fog bits go column by column: rows / 8 full bytes, bit i of byte b holding row b * 8 +
         // i, then one byte for the remaining rows. With 20 rows that is two full bytes, then a
         // byte whose bits 0-3 hold rows 16-19; the last byte is written even when rows is a
         // multiple of 8.
         final int fullBytes = this.rows / 8;

         int col;
         int bits;
         int block;
         for (col = 0; col < this.cols; ++col)
         {
            int rest;

            for (rest = 0; rest < fullBytes; ++rest)
            {
               bits = 0;
               block = rest;

               for (int bit = 0; bit < 8; ++bit)
               {
                  int row = block * 8 + bit;
                  bits |= (isFogged(this.tiles[row][col]) ? 1 : 0) << bit;
               }

               writer.writeByte(bits);
            }

            rest = 0;
            block = fullBytes * 8;

            for (bits = 0; bits < this.rows - block; ++bits)
            {
               int row = block + bits;
               rest |= (isFogged(this.tiles[row][col]) ? 1 : 0) << bits;
            }

            writer.writeByte(rest);
         }

         // One boolean per trigger in array order, which loadState reads back by the same index.
         for (col = 0; col < this.triggers.length; ++col)
         {
            writer.writeBoolean(this.triggers[col].fired);
         }

         writer.writeShort(this.cursorX);
         writer.writeShort(this.cursorY);
         writer.writeShort(this.scrollX);
         writer.writeShort(this.scrollY);
         writer.writeBoolean(this.night);
         writer.writeInt(this.turnCount);
         writer.writeInt(this.gold);
         // The writer is flushed but not closed here; an exception is swallowed and can leave a
         // partial save.
         writer.flush();
      }
      catch (Exception e)
      {
         ;
      }
   }

   public void loadState(final DataReader reader)
   {
      try
      {
         // loadMap takes units and objects from this save stream instead of the level file and
         // skips clearFog. The mark bits read next replace the all-set marks it leaves.
         this.loadMap(this.loadLevel(reader.readInt()), true, reader);
         // The fog bytes mirror save: rows / 8 full bytes per column, then the byte holding the
         // remaining rows.
         final int fullBytes = this.rows / 8;
         final Point cell = new Point();

         int col;
         int block;
         int bit;
         int row;
         for (col = 0; col < this.cols; ++col)
         {
            byte bits;

            for (block = 0; block < fullBytes; ++block)
            {
               bits = reader.readByte();
               bit = block;

               for (row = 0; row < 8; ++row)
               {
                  cell.setXY(bit * 8 + row, col);
                  this.setFogged(cell, (bits & 1 << row) > 0);
               }
            }

            bits = reader.readByte();
            block = fullBytes * 8;

            for (bit = 0; bit < this.rows - block; ++bit)
            {
               row = block + bit;
               cell.setXY(row, col);
               this.setFogged(cell, (bits & 1 << bit) > 0);
            }
         }

         // Fired flags are matched by index, so the level must list its triggers in the same order
         // as when saved.
         for (col = 0; col < this.triggers.length; ++col)
         {
            this.triggers[col].fired = reader.readBoolean();
         }

         // Cursor and scroll are restored after loadMap, replacing the (10, 10) cursor and zero
         // scroll it set.
         this.cursorX = reader.readShort();
         this.cursorY = reader.readShort();
         this.scrollX = reader.readShort();
         this.scrollY = reader.readShort();
         this.night = reader.readBoolean();
         this.turnCount = reader.readInt();
         this.gold = reader.readInt();
         this.loaded = true;
         // The reader is closed only when every read succeeded.
         reader.close();
      }
      catch (Exception e)
      {
         ;
      }
   }

   public boolean activateTrigger(final int id)
   {
      // An id of -1 returns false without a search; prerequisites and follow-ups come through
      // here, so they always run with apply true.
      return id != -1 && this.fireTrigger(id, true);
   }

   public boolean fireTrigger(final int id, final boolean apply)
   {
      int index = -1;

      // The scan has no break, so with duplicate ids the last trigger in the array is used; an
      // unknown id returns false.
      for (int search = 0; search < this.triggers.length; ++search)
      {
         if (this.triggers[search].id == id)
         {
            index = search;
         }
      }

      if (index == -1)
      {
         return false;
      }
      else
      {
         // prerequisiteId names a prerequisite trigger that must fire first, and -1 means none. followUpId
         // names a follow-up trigger fired on success, whose own result is ignored.
         if (this.triggers[index].prerequisiteId != -1)
         {
            if (!this.activateTrigger(this.triggers[index].prerequisiteId))
            {
               return false;
            }
         }

         // apply matters only to opcodes 9 and 11; the others are checks that can succeed whatever
         // apply is.
         switch (this.triggers[index].opcode)
         {
            case 1:
            {
               final Point cell = new Point();
               int count = 0;

               // Counts living ready units in the 3 by 3 block around the trigger cell. Success
               // needs every ready unit there: 3 ready with 2 inside fails, and with no ready
               // units 0 equals 0 and it succeeds.
               for (int dx = -1; dx < 2; ++dx)
               {
                  for (int dy = -1; dy < 2; ++dy)
                  {
                     cell.x = this.triggers[index].position.x + dx;
                     cell.y = this.triggers[index].position.y + dy;

                     if (cell.isInside(this.rows, this.cols))
                     {
                        final Unit unit = this.getUnitAt(cell);

                        if (unit != null)
                        {
                           if (unit.ready)
                           {
                              ++count;
                           }
                        }
                     }
                  }
               }

               if (count == this.readyUnits.size())
               {
                  this.activateTrigger(this.triggers[index].followUpId);
                  return true;
               }

               return false;
            }

            case 2:
            case 6:
               // With requireAll, any listed living unit fails the check, so success means every
               // listed unit is down; an empty list succeeds. Without it, the first listed unit
               // whose health is exactly 0 succeeds. Ids with no unit are skipped.
               for (int value = 0; value < this.triggers[index].values.length; ++value)
               {
                  final Unit unit = this.getUnitById(this.triggers[index].values[value]);

                  if (unit != null)
                  {
                     if (this.triggers[index].requireAll)
                     {
                        if (unit.health > 0)
                        {
                           return false;
                        }
                     }
                     else if (unit.health == 0)
                     {
                        this.activateTrigger(this.triggers[index].followUpId);
                        return true;
                     }
                  }
               }

               if (this.triggers[index].requireAll)
               {
                  this.activateTrigger(this.triggers[index].followUpId);
               }

               return this.triggers[index].requireAll;

            case 3:
               for (int objectIndex = 0; objectIndex < this.objects.size(); ++objectIndex)
               {
                  final MapObject object = (MapObject)this.objects.elementAt(objectIndex);

                  if (object != null)
                  {
                     for (int value = 0; value < this.triggers[index].values.length; ++value)
                     {
                        // Succeeds when an object whose serial is listed stands on the trigger position.
                        if (object.serial == this.triggers[index].values[value])
                        {
                           if (object.position.equals(this.triggers[index].position))
                           {
                              this.activateTrigger(this.triggers[index].followUpId);
                              return true;
                           }
                        }
                     }
                  }
               }

               return false;

            case 4:
               for (int unitIndex = 0; unitIndex < this.units.length; ++unitIndex)
               {
                  if (this.units[unitIndex].unitType == 0)
                  {
                     for (int item = 0; item < this.units[unitIndex].inventory.size(); ++item)
                     {
                        // Compares the serial of items carried by type-0 units with carriedSerial.
                        if (((MapObject)this.units[unitIndex].inventory.elementAt(item)).serial == this.triggers[index].carriedSerial)
                        {
                           this.activateTrigger(this.triggers[index].followUpId);
                           return true;
                        }
                     }
                  }
               }

               return false;

            case 5:
            {
               // fired is set on success, so this fires at most once.
               if (this.triggers[index].fired)
               {
                  return false;
               }
               // getUnitAt returns only a living unit, so a dead listed unit on the cell does not
               // count.
               final Unit unit = this.getUnitAt(this.triggers[index].position);

               if (unit != null)
               {
                  for (int value = 0; value < this.triggers[index].values.length; ++value)
                  {
                     if (unit.id == this.triggers[index].values[value])
                     {
                        this.triggers[index].fired = true;
                        this.activateTrigger(this.triggers[index].followUpId);
                        return true;
                     }
                  }
               }

               return false;
            }
            case 7:
               // Dirty flags are raised only when an effect first becomes active. Success needs
               // turnCount strictly above amount.
               if (this.turnGoal == -1)
               {
                  this.viewDirty = true;
                  this.mapDirty = true;
               }

               this.turnGoal = this.triggers[index].amount;

               if (this.turnCount > this.triggers[index].amount)
               {
                  return true;
               }

               return false;

            case 8:
            {
               // Counts type-2 units with health 0 or less and succeeds once the count reaches
               // amount; with amount 3, three such units suffice. Opcodes 7, 8, 9 and 11 do not
               // fire followUpId.
               int defeated = 0;

               for (int unitIndex = 0; unitIndex < this.units.length; ++unitIndex)
               {
                  if (this.units[unitIndex].unitType == 2 && this.units[unitIndex].health <= 0)
                  {
                     ++defeated;
                  }
               }

               if (defeated >= this.triggers[index].amount)
               {
                  return true;
               }

               return false;
            }
            case 9:
               // Applies only when apply is true, and only once. Subtype 1 adds amount gold and
               // subtype 2 adds amount experience to each listed unit; other subtypes only mark
               // the trigger fired.
               if (apply && this.triggers[index].fired == false)
               {
                  if (this.triggers[index].subtype == 1)
                  {
                     this.gold += this.triggers[index].amount;
                  }
                  else
                  {
                     if (this.triggers[index].subtype == 2)
                     {
                        for (int value = 0; value < this.triggers[index].values.length; ++value)
                        {
                           final Unit unit = this.getUnitById(this.triggers[index].values[value]);
                           if (unit != null)
                           {
                              unit.experience += this.triggers[index].amount;
                           }
                        }
                     }
                  }

                  this.triggers[index].fired = true;
                  return true;
               }

               return false;
            case 11:
               // For each listed serial, removes the first object carrying it; the break right
               // after removal keeps the index loop from reading shifted elements. Runs once, and
               // only with apply.
               if (apply && this.triggers[index].fired == false)
               {
                  for (int value = 0; value < this.triggers[index].values.length; ++value)
                  {
                     for (int objectIndex = 0; objectIndex < this.objects.size(); ++objectIndex)
                     {
                        final MapObject object = (MapObject)this.objects.elementAt(objectIndex);
                        if (this.triggers[index].values[value] == object.serial)
                        {
                           this.removeObject(object);
                           break;
                        }
                     }
                  }

                  this.triggers[index].fired = true;
                  return true;
               }

               return false;
            default:
               // Opcodes with no case here, such as 0 or 10, always fail.
               return false;
         }
      }
   }

   public void updateEffects()
   {
      // Each hit animation gains 15 per tick and ends at 100, so one starting at 0 takes seven
      // ticks (105); ending also clears GameCanvas.busy.
      for (int index = 0; index < this.units.length; ++index)
      {
         if (this.units[index].hit)
         {
            this.viewDirty = true;
            this.units[index].hitFrame += 15;

            if (this.units[index].hitFrame >= 100)
            {
               this.units[index].hit = false;
               GameCanvas.busy = false;
            }
         }
      }
   }

   public void advanceWalkingUnit()
   {
      // walkingUnit must be set. After every full step the unit moves to nextCell, the view may
      // recentre, and fog clears.
      this.walkingUnit.stepProgress += stepAmount;
      this.viewDirty = true;

      if (this.walkingUnit.stepProgress >= 100)
      {
         this.moveUnit(this.walkingUnit, true);
         // clearFog(false) clears around focusUnit, which need not be the walking unit.
         this.clearFog(false);

         // Stops when cancelled or when takeStep on route 0 returns false.
         if (this.cancelRequested || !this.walkingUnit.takeStep(0, true, true))
         {
            // Route marks and roofs are recomputed once when the walk ends, not on every step.
            this.markRoute();
            this.markRoofs();
            this.walkingUnit.stepProgress = 0;

            // In game mode 1 the final position is sent through the session, and send failures are
            // ignored.
            if (MenuList.gameMode == 1)
            {
               try
               {
                  this.game.session.sendUnitAction(2, this.walkingUnit, this.walkingUnit.position, this.walkingUnit.weaponCount);
               }
               catch (IOException e)
               {
                  ;
               }
            }

            // On cancel the route is rebuilt from the unit's new cell toward its stored goal.
            if (this.cancelRequested)
            {
               this.refreshRoute();
            }

            this.walkingUnit = null;
            this.cancelRequested = false;
            GameCanvas.busy = false;
         }
      }
   }

   public boolean tickUnit(final Unit unit)
   {
      // Returns true while the unit is between cells and false once a step completes or there is
      // nothing to move; with stepAmount 25 a step from 0 returns true three times and false on
      // the fourth call. moveUnit runs here without recentring.
      if (unit != null)
      {
         if (!unit.position.equals(unit.nextCell))
         {
            unit.stepProgress += stepAmount;
            this.viewDirty = true;

            if (unit.stepProgress >= 100)
            {
               this.moveUnit(unit, false);
               return false;
            }

            return true;
         }
      }

      return false;
   }

   public void moveUnit(final Unit unit, final boolean keepVisible)
   {
      final Point previous = new Point();
      previous.copyFrom(unit.position);
      unit.position.copyFrom(unit.nextCell);
      // The old cell is rechecked after position changes, so it stays flagged only if another unit
      // or object remains there.
      this.checkOccupancy(previous);
      this.setOccupant(unit.position, true);

      if (keepVisible)
      {
         final Point tile = new Point(unit.position.x * 2 - this.scrollX, unit.position.y * 2 - this.scrollY);
         final Point screen = new Point();
         MapView.tileToScreen(tile, screen);

         // Recentres when screen x is below 16 or at least width - 8, or screen y is at least
         // height - 4 or not above 0.
         if (screen.x < 16 || screen.x >= MapView.screenWidth - 8 || screen.y >= MapView.screenHeight - 4 || screen.y <= 0)
         {
            this.centerOn(unit.position, true);
         }
      }

      this.viewDirty = true;
   }

   private boolean checkOccupancy(final Point cell)
   {
      // Re-derives the occupant bit of one cell from the lists, setting it when any object or unit
      // stands there and clearing it otherwise; returns the new value.
      final Enumeration objectList = this.objects.elements();

      MapObject object;
      while (objectList.hasMoreElements())
      {
         object = (MapObject)objectList.nextElement();
         if (object != null)
         {
            if (object.position.equals(cell))
            {
               this.setOccupant(cell, true);
               return true;
            }
         }
      }

      // Any unit counts here, alive or not, as does any object, solid or not.
      for (int index = 0; index < this.units.length; ++index)
      {
         final Unit unit = this.units[index];

         if (unit.position.equals(cell))
         {
            this.setOccupant(cell, true);
            return true;
         }
      }

      this.setOccupant(cell, false);
      return false;
   }

   public void centerOn(final Point target, final boolean setCursor)
   {
      // target becomes a doubled coordinate relative to the current scroll; offset is passed with
      // the screen centre to MapView.screenToTile, and scroll is then target << 1 minus twice
      // offset.
      final Point offset = new Point(target.x * 2 - this.scrollX, target.y * 2 - this.scrollY);
      final Point center = new Point();
      center.setXY(MapView.screenWidth / 2, MapView.screenHeight / 2);
      MapView.screenToTile(center, offset);

      if (setCursor)
      {
         this.cursorX = target.x << 1;
         this.cursorY = target.y << 1;
      }

      this.scrollX = (target.x << 1) - offset.x * 2;
      this.scrollY = (target.y << 1) - offset.y * 2;
      this.viewDirty = true;
      this.mapDirty = true;
   }

   public void showMessage(final String[] lines, final Point anchor, final boolean nearAnchor)
   {
      // Messages are suppressed in game mode 1 while on screen 6.
      if (MenuList.gameMode == 1 && this.game.screenManager.mode == 6)
      {
         return;
      }

      messages = lines;
      MapView.panelX = MapView.screenWidth / 2 - MapView.panelWidth / 2;
      messageVisible = true;
      messageStartTime = System.currentTimeMillis();
      // Panel height scales with line count: lineHeight 10 and two lines give 10 * (110 + 180 +
      // 120) / 100 = 41.
      MapView.panelHeight = MapView.lineHeight * (110 + messages.length * 90 + 120) / 100;

      // With nearAnchor, an anchor shown more than 32 below the screen middle puts the panel at
      // the top, y 2; otherwise it sits 2 above the bottom edge.
      if (nearAnchor)
      {
         final Point tile = new Point(anchor.x * 2 - this.scrollX, anchor.y * 2 - this.scrollY);
         final Point screen = new Point();
         MapView.tileToScreen(tile, screen);

         if (screen.y > MapView.screenHeight / 2 + 32)
         {
            MapView.panelY = 2;
            return;
         }
      }

      MapView.panelY = MapView.screenHeight - MapView.panelHeight - 2;
      this.viewDirty = true;
      this.mapDirty = true;
   }

   // Depth-first search over action sequences; keeps the best scoring one on searchUnit.
   private void searchBestMove(final int points, final int pathIndex)
   {
      // Action indices 0 to weaponCount-1 use an item from searchUnit.inventory. The index equal to
      // weaponCount means one step along searchPath. A step costs 2 points and scores -20. An
      // item costs item.moveCost points and scores -10 per point plus the damage it deals; for
      // example, an item costing 3 that deals 40 scores 10.
      boolean leaf = true;

      // Depth is capped by plan[0].length and must also stay within the 10 slots of
      // moveSequence and moveScores.
      if (this.moveDepth < this.currentUnit.plan[0].length)
      {
         for (int action = 0; action < this.searchUnit.weaponCount + 1; ++action)
         {
            // A step walks searchPath from its end, since buildRoute stores routes goal first:
            // pathIndex 0 is the element at size - 1, the cell next to the unit. It needs 2 points
            // and a route cell left.
            if (action == this.searchUnit.weaponCount)
            {
               if (points >= 2 && pathIndex < this.searchPath.size())
               {
                  this.moveScores[this.moveDepth] = -20;
                  this.moveSequence[0][this.moveDepth] = (byte)action;
                  this.searchPos = (Point)this.searchPath.elementAt(this.searchPath.size() - 1 - pathIndex);

                  for (int target = 0; target < this.searchTargetCount; ++target)
                  {
                     this.moveDistances[target] = Point.isqrt(this.searchPos.distanceSquared(this.searchUnit.nearestTargets[target].position));
                  }

                  leaf = false;
                  ++this.moveDepth;
                  this.searchBestMove(points - 2, pathIndex + 1);
                  --this.moveDepth;

                  // After the recursive call, searchPos and moveDistances go back to the cell
                  // before this step, because the deeper search overwrote them.
                  if (pathIndex > 0)
                  {
                     this.searchPos = (Point)this.searchPath.elementAt(this.searchPath.size() - 1 - (pathIndex - 1));
                  }
                  else
                  {
                     this.searchPos = this.searchUnit.position;
                  }

                  for (int target = 0; target < this.searchTargetCount; ++target)
                  {
                     this.moveDistances[target] = Point.isqrt(this.searchPos.distanceSquared(this.searchUnit.nearestTargets[target].position));
                  }
               }
            }
            else
            {
               final MapObject item = (MapObject)this.searchUnit.inventory.elementAt(action);

               // Items with level 0 never act here, since the level test comes before any scoring.
               if (points >= item.moveCost)
               {
                  if (item.level != 0)
                  {
                     for (int target = 0; target < this.searchTargetCount; ++target)
                     {
                        final Unit enemy = this.searchUnit.nearestTargets[target];

                        // item.range is compared with the integer square root of the squared
                        // distance; offsets (3,4) give 5.
                        if (item.range >= this.moveDistances[target])
                        {
                           if (this.hasClearLine(this.searchPos.x, this.searchPos.y, enemy.position.x, enemy.position.y))
                           {
                              this.moveScores[this.moveDepth] = item.moveCost * -10;
                              this.moveScores[this.moveDepth] += enemy.computeDamage(item, this.moveDistances[target], this.searchUnit, 0);

                              if (item.level == 0)
                              {
                                 final int radius = 4;
                                 final Point centre = enemy.position;

                                 for (int other = 0; other < this.units.length; ++other)
                                 {
                                    final Unit nearby = this.units[other];

                                    if (centre.distanceSquared(nearby.position) <= radius && nearby.health > 0)
                                    {
                                       this.moveScores[this.moveDepth] = this.moveScores[this.moveDepth] + nearby.computeDamage(item, this.moveDistances[target], this.searchUnit, 0);
                                    }
                                 }
                              }

                              // The action and chosen target are recorded at this depth before
                              // recursing with the item's cost spent; the position stays the same.
                              this.moveSequence[0][this.moveDepth] = (byte)action;
                              this.moveSequence[1][this.moveDepth] = (byte)target;
                              leaf = false;
                              ++this.moveDepth;
                              this.searchBestMove(points - item.moveCost, pathIndex);
                              --this.moveDepth;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if (leaf)
      {
         // Only sequences that cannot be extended are scored, so a prefix that still has an
         // affordable action is never compared on its own. Two steps and then an item scoring 10
         // total -20 - 20 + 10 = -30.
         int total = 0;

         for (int step = 0; step < this.moveDepth; ++step)
         {
            total += this.moveScores[step];
         }

         // Only a strictly better total replaces the plan, so among equal scores the first one
         // found is kept. planLength receives the plan length and planRoute receives the route queue
         // index (searchStep + 1) the plan was built on.
         if (total > this.bestScore)
         {
            this.bestScore = total;
            this.searchUnit.planLength = this.moveDepth;
            this.searchUnit.copyPlan(this.moveSequence);
            this.searchUnit.planRoute = this.searchStep + 1;
         }
      }
   }

   private int findBestPlan(final Unit unit)
   {
      // Precondition: distanceMap is already flooded from unit.position, since buildRoute reads
      // it. targetCount must be at most 3, the size of moveDistances.
      this.searchUnit = unit;
      this.searchTargetCount = unit.targetCount;
      // Starting at Integer.MIN_VALUE lets the first scored leaf always become the plan; with
      // targetCount 0 the loop is skipped and MIN_VALUE is returned, which never exceeds
      // attackThreshold.
      this.bestScore = Integer.MIN_VALUE;

      for (this.searchStep = 0; this.searchStep < this.searchTargetCount; ++this.searchStep)
      {
         // Each target gets its own route in routes[searchStep + 1], while route 0 stays
         // the unit's movement route.
         this.buildRoute(unit, unit.nearestTargets[this.searchStep].position, this.searchStep + 1);
         this.searchPath = this.searchUnit.routes[this.searchStep + 1];
         this.searchPos = this.searchUnit.position;

         for (int target = 0; target < this.searchTargetCount; ++target)
         {
            this.moveDistances[target] = Point.isqrt(this.searchPos.distanceSquared(this.searchUnit.nearestTargets[target].position));
         }

         // moveDepth restarts at 0 for each target while bestScore carries over, so the result is
         // the best plan across all targets.
         this.moveDepth = 0;
         this.sequenceDepth = 0;
         this.searchBestMove(unit.movePoints, 0);
      }

      return this.bestScore;
   }

   public boolean updateAi()
   {
      // Each call advances the enemy turn until a unit has a plan to play out, returning false, or
      // until every unit has been handled, returning true. unitCursor and currentUnit keep the
      // place between calls.
      boolean done = false;

      while (true)
      {
         if (this.currentUnit == null)
         {
            if (this.unitCursor < this.units.length)
            {
               // Units of type 0 and units with health exactly 0 are skipped; a chosen unit gets a
               // flood capped at 100 steps before any planning.
               if (this.units[this.unitCursor].unitType != 0 && this.units[this.unitCursor].health != 0)
               {
                  this.currentUnit = this.units[this.unitCursor];
                  this.attackPlanned = false;
                  this.floodDistances(this.currentUnit.position.x, this.currentUnit.position.y, 100, -1, -1);
                  continue;
               }

               ++this.unitCursor;
               continue;
            }

            done = true;
         }
         else
         {
            // A unit with no move points left hands over to the next unit.
            if (this.currentUnit.movePoints <= 0)
            {
               this.currentUnit = null;
               ++this.unitCursor;
               continue;
            }

            // Type-1 units with targets in range plan an attack. A plan scoring above
            // script.attackThreshold is then played out until planStep reaches planLength, the plan length.
            if (!this.attackPlanned && this.currentUnit.unitType == 1 && this.currentUnit.findTargets(this))
            {
               this.floodDistances(this.currentUnit.position.x, this.currentUnit.position.y, 100, -1, -1);
               this.currentUnit.planStep = 0;

               if (this.findBestPlan(this.currentUnit) > this.currentUnit.script.attackThreshold)
               {
                  this.attackPlanned = true;
                  Main.playSound(278, 1, false);
               }
               else
               {
                  this.currentUnit.planLength = 0;
               }
            }

            if (this.attackPlanned)
            {
               // Once the attack plan is played out, the unit's move points are zeroed so the next
               // pass moves on.
               if (this.currentUnit.planStep >= this.currentUnit.planLength)
               {
                  this.currentUnit.movePoints = 0;
                  continue;
               }
            }
            else
            {
               // With an empty route, script.type picks the goal: 1 is the next waypoint, 3 the
               // nearest unit of chaseType, 4 the weakest unit of chaseType and 5 the unit with
               // chaseId.
               if (this.currentUnit.routes[0].size() <= 0)
               {
                  Point target = null;
                  int best = Integer.MAX_VALUE;
                  int bestIndex = 0;

                  switch (this.currentUnit.script.type)
                  {
                     case 1:
                        target = this.currentUnit.script.nextWaypoint(this.currentUnit.position);
                        // A waypoint equal to the unit's own cell gives no target, which ends the
                        // unit's movement.
                        if (target.equals(this.currentUnit.position))
                        {
                           target = null;
                        }
                        break;
                     case 3:
                        for (int index = 0; index < this.units.length; ++index)
                        {
                           if (this.units[index].unitType == this.currentUnit.script.chaseType && this.units[index].health > 0)
                           {
                              // Nearest by squared distance; ties keep the earlier unit in the
                              // array.
                              final int distance = this.currentUnit.position.distanceSquared(this.units[index].position);
                              if (distance < best)
                              {
                                 best = distance;
                                 bestIndex = index;
                              }
                           }
                        }
                        target = best == Integer.MAX_VALUE ? null : this.units[bestIndex].position;
                        break;
                     case 4:
                        for (int index = 0; index < this.units.length; ++index)
                        {
                           // Weakest by lowest positive health; ties keep the earlier unit.
                           if (this.units[index].unitType == this.currentUnit.script.chaseType && this.units[index].health > 0 && this.units[index].health < best)
                           {
                              best = this.units[index].health;
                              bestIndex = index;
                           }
                        }
                        target = best == Integer.MAX_VALUE ? null : this.units[bestIndex].position;
                        break;
                     case 5:
                        for (int index = 0; index < this.units.length; ++index)
                        {
                           if (this.units[index].id == this.currentUnit.script.chaseId && this.units[index].health > 0)
                           {
                              target = this.units[index].position;
                              break;
                           }
                        }
                        break;
                     default:
                        break;
                  }

                  // No target, for an unknown script type too, ends the unit's movement for this
                  // turn.
                  if (target == null)
                  {
                     this.currentUnit.movePoints = 0;
                     continue;
                  }

                  // maxSteps is 100, so the goal coordinates do not stop the flood early.
                  this.floodDistances(this.currentUnit.position.x, this.currentUnit.position.y, 100, target.x, target.y);

                  // On success the loop comes back with a non-empty route; when no route can be
                  // built the unit stops.
                  if (this.buildRoute(this.currentUnit, target, 0))
                  {
                     continue;
                  }

                  this.currentUnit.movePoints = 0;
                  continue;
               }

               // One step costs 2 points, as in searchBestMove, so fewer than 2 ends the unit's
               // movement.
               if (this.currentUnit.movePoints < 2)
               {
                  this.currentUnit.movePoints = 0;
                  continue;
               }

               // An obstructed route is discarded, and the next pass picks a target and builds a
               // new one.
               if (!this.isRouteClear(this.currentUnit.routes[0]))
               {
                  this.currentUnit.routes[0].removeAllElements();
                  continue;
               }

               // Plans one step: the action equal to weaponCount means move, planLength 1 is the plan
               // length and planRoute 0 selects route queue 0.
               this.currentUnit.plan[0][0] = (byte)this.currentUnit.weaponCount;
               this.currentUnit.planStep = 0;
               this.currentUnit.planLength = 1;
               this.currentUnit.planRoute = 0;
            }
         }

         return done;
      }
   }

   public boolean buildRoute(final Unit unit, final Point target, final int routeIndex)
   {
      // Builds a route from the distanceMap gradient into routes[routeIndex], goal first
      // and ending with the cell at distance 1 next to the unit. A target at distance 3 yields
      // [target, a cell at 2, a cell at 1]. The map must have been flooded from unit.position.
      int steps = 0;
      int x = target.x;
      int y = target.y;
      int distance = this.distanceAt(x, y);

      // A reachable target (distance 0 or more) heads the route itself.
      if (distance != -2 && distance != -1)
      {
         // The target Point itself is stored, not a copy, so a route toward another unit's
         // position holds that unit's own Point.
         unit.routes[routeIndex].removeAllElements();
         unit.routes[routeIndex].addElement(target);
      }
      else
      {
         // For an unreached or blocked target, the orthogonal neighbour with the smallest
         // non-negative distance becomes the goal; ties keep the first direction. Neighbours at 4,
         // -2, 3 and -1 pick the one at 3.
         int best = 5000;
         final int baseX = x;
         final int baseY = y;

         for (int dir = 0; dir < 4; ++dir)
         {
            final int nextX = baseX + directions[dir][0];
            final int nextY = baseY + directions[dir][1];
            final int nextDistance = this.distanceAt(nextX, nextY);

            if (nextDistance != -2 && nextDistance != -1)
            {
               if (nextDistance < best)
               {
                  x = nextX;
                  y = nextY;
                  best = nextDistance;
               }
            }
         }

         if (best == 5000)
         {
            return false;
         }

         distance = this.distanceAt(x, y);
         unit.routes[routeIndex].removeAllElements();

         // If that neighbour is the unit's own cell the unit already stands next to the target, so
         // no route is made and false is returned.
         if (unit.position.x == x && unit.position.y == y)
         {
            unit.routes[routeIndex].removeAllElements();
            return false;
         }

         unit.routes[routeIndex].addElement(new Point(x, y));
      }

      ++steps;

      // Each pass looks for a neighbour at distance - step - 1, so a route from distance 3
      // descends through 2 and 1; the last pass looks for 0 and adds nothing.
      for (int step = 0; step < distance; ++step)
      {
         int dir = 0;

         while (dir < (MenuList.gameMode == 0 ? 8 : 4))
         {
            final int nextX = x + directions[dir][0];
            final int nextY = y + directions[dir][1];
            final int nextDistance = this.distanceAt(nextX, nextY);

            if (nextDistance != -2 && nextDistance != -1)
            {
               // Take the first neighbour exactly one lower. Distance 0 is the start cell and is
               // never added. Diagonals count only in game mode 0, matching expandFrontier.
               if (nextDistance == distance - step - 1)
               {
                  if (nextDistance != 0)
                  {
                     unit.routes[routeIndex].addElement(new Point(nextX, nextY));
                     ++steps;
                     x = nextX;
                     y = nextY;
                     break;
                  }
               }
            }

            ++dir;
         }
      }

      return true;
   }

   public void updateReadyUnits()
   {
      // The previous size is kept to tell whether the number of ready units changed.
      final int previousCount = this.readyUnits.size();
      this.readyUnits.removeAllElements();

      for (int index = 0; index < this.units.length; ++index)
      {
         if (this.units[index].ready)
         {
            this.readyUnits.addElement(this.units[index]);
         }
      }

      // Focus moves to the first ready unit only when the current focus is no longer ready and the
      // count changed; a null focus is left alone.
      if (this.focusUnit != null && !this.focusUnit.ready)
      {
         if (this.readyUnits.size() > 0)
         {
            if (previousCount != this.readyUnits.size())
            {
               this.selectUnit((Unit)this.readyUnits.elementAt(0));
            }
         }
      }
   }

   public void resetUnits()
   {
      for (int index = 0; index < this.units.length; ++index)
      {
         // Restores every unit's move points, dead units included, and restarts updateAi from the
         // first unit.
         this.units[index].movePoints = this.units[index].maxMoves;
      }

      this.unitCursor = 0;
      this.currentUnit = null;
   }

   public void resetUnitWaits()
   {
      // Restores move points like resetUnits but keeps the AI cursor and current unit.
      for (int index = 0; index < this.units.length; ++index)
      {
         this.units[index].movePoints = this.units[index].maxMoves;
      }
   }

   public void refreshRoute()
   {
      // focusUnit must be set. Route 0 is goal first, so its first element is the destination;
      // maxSteps -1 makes the flood stop once that goal is reached.
      if (this.focusUnit.routes[0].size() > 0)
      {
         final Point target = (Point)this.focusUnit.routes[0].firstElement();
         this.floodDistances(this.focusUnit.position.x, this.focusUnit.position.y, -1, target.x, target.y);

         if (!this.buildRoute(this.focusUnit, target, 0))
         {
            this.focusUnit.routes[0].removeAllElements();
         }
      }

      this.markRoute();
   }

   public boolean tickMuzzleFlash()
   {
      // Each of these timers advances 25 per tick and ends after 4 ticks; only tickImpact also
      // clears GameCanvas.busy.
      if (this.game.screenManager.muzzleFlash)
      {
         this.viewDirty = true;
         this.game.screenManager.muzzleFrames += 25;

         if (this.game.screenManager.muzzleFrames >= 100)
         {
            this.game.screenManager.muzzleFlash = false;
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean tickBlast()
   {
      // Same timer pattern as tickMuzzleFlash, for the blast effect; returns true while it is
      // active.
      if (this.game.screenManager.blast)
      {
         this.viewDirty = true;
         this.game.screenManager.blastFrames += 25;

         if (this.game.screenManager.blastFrames >= 100)
         {
            this.game.screenManager.blast = false;
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean tickImpact()
   {
      if (this.game.screenManager.impact)
      {
         this.viewDirty = true;
         this.game.screenManager.impactFrames += 25;

         if (this.game.screenManager.impactFrames >= 100)
         {
            this.game.screenManager.impact = false;
            GameCanvas.busy = false;
         }

         return true;
      }
      else
      {
         return false;
      }
   }
}
