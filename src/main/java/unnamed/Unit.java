package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Unit extends MapObject {
    private static final Random random = new Random();
    public int maxMoves, //기본 이동력. speed에 배수를 곱한 값.
        maxHealth, //최대 체력. unitLevel에 배수를 곱한 값.
        power, //전투력.
        unitLevel, //레벨. 최대 체력과 inventory 한도를 정한다.
        speed, //속도. 이동력을 정한다.
        experience, //경험치.
        visionRange;

    public int upgradeCount, //성장 횟수.
        targetCount = 0, //nearestTargets에 채워진 수.
        currentIndex, //inventory에서 현재 선택된 항목의 위치.
        weaponCount, //inventory에 있는 type 4 항목의 수.
        inventorySize, //inventory에 넣을 수 있는 최대 개수.
        stepProgress,
        unitType;
    public int turnDirection;
    public boolean hit = false, //피해를 입었음.
           ready,
           turnDone;
    public Vector inventory;
    public int health, heading;
    public int movePoints;
    public int planRoute;
    public Rule script;

    public int planLength, planStep;

    public int hitFrame, damage; //피해 표시용 프레임과 받은 피해(음수).
    public Vector[] routes = new Vector[4];
    public Point nextCell = new Point();
    public Unit[] nearestTargets = new Unit[4];
    public byte[][] plan = new byte[2][10];

    public Unit() {
        super(1);

        for (int i = 0; i < 4; i++)
            routes[i] = new Vector(1, 10);
    }

    /**
     * recalcStats must run before resetPoints, which copies the maxima it computes.
     */
    public void startTurn() {
        turnDone = false;
        currentIndex = 0;
        recalcStats();
        resetPoints();
        movePoints = maxMoves;
        weaponCount = 0;

        // Counts only the leading run of type 4 items. The first item of another type stops the
        // count.
        for (int i = 0; i < inventory.size() && ((MapObject)inventory.elementAt(i)).type == 4; i++)
            weaponCount++;

        try {
            // Math.abs leaves Integer.MIN_VALUE negative, but its remainder by 4 is 0, so one case
            // always runs. Each heading and turnDirection pair matches one branch of faceToward.
            switch (Math.abs(random.nextInt()) % 4) {
                case 0:
                    heading = 3;
                    turnDirection = 2;
                    break;

                case 1:
                    heading = 0;
                    turnDirection = 1;
                    break;

                case 2:
                    heading = 2;
                    turnDirection = 0;
                    break;

                case 3:
                    heading = 1;
                    turnDirection = 3;
                    break;
            }
        }
        catch (Exception e) {}

        nextCell.copyFrom(position);
    }

    /**
     * The current inventory item supplies the range and the move-point cost.
     * Distance is the isqrt value.
     */
    public boolean attackTarget(Point cell, Board board) {
        MapObject item = (MapObject)inventory.elementAt(currentIndex);
        int distance = Point.isqrt(cell.distanceSquared(position));

        if (distance > item.range) {
            board.showMessage(Main.readStringArray(109), position, true);
            return false;
        }

        if (movePoints < item.moveCost) {
            board.showMessage(Main.readStringArray(110), position, true);
            return false;
        }

        // The cost is spent before any target is checked, so a false return below does not give it
        // back.
        movePoints -= item.moveCost;

        Unit target;
        int max = item.maxDamage(distance), //거리에 따른 피해 상한.
            min;

        // Level 0 items hit every living unit within squared distance 4 of cell, and the item is
        // then consumed.
        if (item.level == 0) {
            MenuList.instance.showBlast(cell);
            int blastRange = 4;

            for (int u = 0; u < board.units.length; u++) {
                target = board.units[u];

                if (cell.distanceSquared(target.position) <= blastRange && target.health > 0) {
                    // min is capped at max, so max - min is never negative.
                    min = Math.min(item.computeDamage(speed, target.speed, board.night ? 1 : 0), max);
                    dealDamage(target, Main.randomInt(min, max - min), board);
                }
            }

            for (Enumeration objects = board.objects.elements(); objects.hasMoreElements();) {
                MapObject fixture = (MapObject)objects.nextElement();

                // Only destructible type 3 objects within the same radius change. id keeps counting
                // past 62, but solid is cleared only below it.
                if (fixture != null && fixture.type == 3 && fixture.destructible && fixture.position.distanceSquared(cell) <= blastRange) {
                    fixture.id++;

                    if (fixture.id < 62)
                        fixture.solid = false;

                    fixture.destructible = false;
                }
            }

            Main.playSound(276, 1, false);
            Main.vibrate(1000);
            if (inventory.size() > currentIndex)
                inventory.removeElementAt(currentIndex);

            // Points at the last remaining item, or at -1 once the inventory is empty.
            currentIndex = inventory.size() - 1;
        }

        else {
            if ((target = board.getUnitAt(cell)) == null)
                return false;

            min = Math.min(item.computeDamage(speed, target.speed, board.night ? 1 : 0), max);
            if (item.range > 1) {
                Main.playSound(272, 1, false);
                MenuList.instance.showShotEffect(target, 1);
                MenuList.instance.showShotEffect(this, 0);
                // Pauses the calling thread 100 ms between the effects and the damage.
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
            }

            dealDamage(target, Main.randomInt(min, max - min), board);
        }

        return true;
    }

    private void dealDamage(Unit target, int damage, Board board) {
        if (damage > 0 && target.unitType == 0)
            Main.vibrate(300);

        // A hit is lethal when damage reaches the remaining health. Experience gains only the
        // health removed: health 30 and damage 50 add 30.
        if (target.health <= damage) {
            experience += target.health;
            board.mapDirty = true;
            board.viewDirty = true;
            target.health = 0;
            target.dropAll(board);
            target.ready = false;

            // Tiles whose direction is 3 keep their height.
            if (Board.getDirection(board.tiles[target.position.x][target.position.y]) != 3)
                board.tiles[target.position.x][target.position.y] = Board.setHeight(board.tiles[target.position.x][target.position.y], (byte)(target.unitType == 1 ? 5 : 6));

            Main.playSound(279, 1, false);
            board.updateReadyUnits();

            if (target.unitType == 2)
                board.gold--;

            if (target.unitType == 0) {
                board.centerOn(target.position, false);
                GameCanvas.lockTime = System.currentTimeMillis();
            }

            else if (Main.optionFlags[Main.SOUND_OPTION])
                GameCanvas.lockTime = System.currentTimeMillis() + 1500;

            // Set on every kill. lockTime moves for type 0 units, or for other units 1500 ms ahead
            // only when the sound option is on.
            GameCanvas.viewLocked = true;
        }

        else {
            experience += damage;
            target.health -= damage;
            target.hit = true;
            // Stored as a negative number. hitFrame restarts from 0.
            target.damage = damage * -1;
            target.hitFrame = 0;
            GameCanvas.busy = true;
        }
    }

    public void resetPoints() {
        movePoints = maxMoves;
        health = maxHealth;
    }

    /**
     * Leaves movePoints and health unchanged, and inventorySize follows unitLevel. Example with unitLevel 3
     * and speed 4: when unitType is not 0 at difficulty 1, maxMoves is 12 and maxHealth is 270;
     * when unitType is 0, they are 8 and 300.
     */
    public void recalcStats() {
        inventorySize = unitLevel;

        if (unitType == 0 || MenuList.gameMode == 1) {
            maxMoves = speed * 2;
            maxHealth = unitLevel * 100;
        }

        else {
            int multiplier = MenuList.difficulty == 0 ? 2 : MenuList.difficulty == 1 ? 3 : 4, //난이도별 이동력 배수.
                healthMultiplier = MenuList.difficulty == 0 ? 70 : MenuList.difficulty == 1 ? 90 : 120; //난이도별 체력 배수.

            maxMoves = speed * multiplier;
            maxHealth = unitLevel * healthMultiplier;
        }
    }

    /**
     * Returns 100 at or above max and 0 at or below min. In between, max - min is positive, so
     * the division never divides by zero. With min 10, max 50 and health 40, the result is 100 *
     * 30 / 40 = 75.
     */
    public int hitChance(int min, int max) {
        if (health >= max)
            return 100;

        if (health <= min)
            return 0;

        return 100 * (health - min) / (max - min);
    }

    /**
     * distance and max are reused. After these lines, distance holds the item's cap for that
     * distance and max holds the damage capped by it. The caller's max goes in as computeDamage's
     * third argument.
     */
    public int computeDamage(MapObject weapon, int distance, Unit shooter, int max) {
        distance = weapon.maxDamage(distance);
        max = Math.min(distance, weapon.computeDamage(shooter.speed, speed, max));
        //최대 피해와 최소 피해의 평균에,
        int result = (distance + max) >> 1;
        // With a cap of 40 and a capped damage of 20, the base is 30. A hitChance of 50 then adds
        // 125000 / 1000 = 125 before power multiplies.
        distance = hitChance(max, distance);

        //hitChance 값의 세제곱에 비례하는 값을 더하고 전투력을 곱한다.
        return power * (result + distance * distance * distance / 1000);
    }

    /**
     * The order must mirror readExtra exactly, and script must be non-null.
     */
    public void writeExtra(DataWriter stream) throws IOException {
        super.writeExtra(stream);
        stream.writeByte(unitLevel);
        stream.writeByte(speed);
        stream.writeByte(visionRange);
        stream.writeBoolean(ready);
        stream.writeByte(unitType);
        stream.writeByte(power);
        writeList(stream, inventory);
        script.writeTo(stream);
    }

    /**
     * Values must fit -32768 to 32767 for shorts and -128 to 127 for bytes to come back unchanged.
     */
    public void writeState(DataWriter stream) throws IOException {
        stream.writeShort(maxMoves);
        stream.writeShort(maxHealth);
        stream.writeInt(experience);
        stream.writeByte(upgradeCount);
        stream.writeByte(weaponCount);
        stream.writeShort(movePoints);
        stream.writeShort(health);
        stream.writeByte(heading);
        stream.writeByte(turnDirection);
        stream.writeByte(currentIndex);
        stream.writeByte(inventorySize);
        stream.writeByte(script.waypointIndex);
    }

    @Override
    public void readExtra(DataReader stream) throws IOException {
        super.readExtra(stream);
        unitLevel = stream.readByte();
        speed = stream.readByte();
        visionRange = stream.readByte();
        ready = stream.readBoolean();
        unitType = stream.readByte();
        power = stream.readByte();
        inventory = readList(stream);
        script = new Rule();
        script.readFrom(stream);
        // Refills movePoints and health and re-rolls heading. readState must run after this to
        // restore saved values, and it needs the script created above.
        startTurn();
    }

    public void readState(DataReader stream) throws IOException {
        maxMoves = stream.readShort();
        maxHealth = stream.readShort();
        experience = stream.readInt();
        upgradeCount = stream.readByte();
        weaponCount = stream.readByte();
        movePoints = stream.readShort();
        health = stream.readShort();
        heading = stream.readByte();
        turnDirection = stream.readByte();
        currentIndex = stream.readByte();
        inventorySize = stream.readByte();
        script.waypointIndex = stream.readByte();
    }

    /**
     * Each step costs 2 move points. With isNew and load set, the last queued point is unmarked
     * and dropped first, so the point before it becomes the step. With load set but not isNew, the
     * used point is removed afterwards.
     */
    public boolean takeStep(int index, boolean load, boolean isNew) {
        if (isNew && load && movePoints >= 2 && routes[index].size() > 0) {
            Point p = (Point)routes[index].elementAt(routes[index].size() - 1);
            MenuList.instance.board.setOnRoute(p, false);
            routes[index].removeElementAt(routes[index].size() - 1);
        }

        if (movePoints >= 2 && routes[index].size() > 0) {
            movePoints -= 2;
            stepProgress = 0;
            GameCanvas.busy = true;
            nextCell.copyFrom((Point)routes[index].lastElement());

            try {
                // heading is set before tableDirection runs. If that call throws for a
                // non-adjacent or identical point, heading changes while turnDirection and
                // stepAmount keep their old values.
                heading = position.compareDirection(nextCell);
                turnDirection = position.tableDirection(nextCell);

                if (turnDirection == 5 || turnDirection == 4)
                    Board.stepAmount = 15;

                else
                    Board.stepAmount = 25;
            }
            catch (Exception e) {}

            if (!isNew && load)
                routes[index].removeElementAt(routes[index].size() - 1);

            return true;
        }

        return false;
    }

    /**
     * Searches only route 0, counting from its front. Returns -1 when the point is absent.
     */
    public int indexOnRoute(Point position) {
        int index = 0;

        for (Enumeration steps = routes[0].elements(); steps.hasMoreElements(); index++)
            if (position.equals(steps.nextElement()))
                return index;

        return -1;
    }

    /**
     * Experience 1150 gives (1150 + 350) / 1500 = rank 1, while 1149 stays at rank 0.
     */
    public int getRank() {
        return (experience + 350) / 1500;
    }

    public void levelUp() {
        unitLevel++;
        upgradeCount++;
        recalcStats();
        // Health is restored to the new maximum.
        health = maxHealth;
    }

    public void upgradeSpeed() {
        speed++;
        upgradeCount++;

        int oldMax = maxMoves;
        recalcStats();
        // Scales the remaining points to the new maximum with integer division: 6 of 8 becomes 7
        // of 10. maxMoves must be nonzero before the call.
        movePoints = movePoints * maxMoves / oldMax;
    }

    public boolean dropCurrent(Board board) {
        MapObject item = (MapObject)inventory.elementAt(currentIndex);

        // When the board refuses the drop, the inventory and the index stay unchanged.
        if (!board.addObject(item, position))
            return false;

        inventory.removeElementAt(currentIndex);

        if (item.type == 4)
            weaponCount--;

        if (currentIndex >= inventory.size() && currentIndex > 0)
            currentIndex--; //아이템이 맨 아래 칸에 있다가 빠졌다면 한 칸 올려준다.

        return true;
    }

    private boolean dropAll(Board board) {
        // Every item is offered back to the board. The inventory empties whether or not each offer
        // succeeds.
        for (Enumeration enumeration = inventory.elements(); enumeration.hasMoreElements();)
            board.addObject((MapObject)enumeration.nextElement(), position);

        inventory.removeAllElements();
        currentIndex = 0;
        return true;
    }

    public boolean pickUp(Board board, MapObject item) {
        // The limit is checked before the board gives up the item, so with a full inventory the item
        // stays on the board.
        if (inventorySize <= inventory.size()) {
            board.showMessage(Main.readStringArray(220), null, false);
            return false;
        }

        if (!board.removeObject(item))
            return false;

        inventory.addElement(item);

        if (item.type == 4)
            weaponCount++;

        return true;
    }

    public void heal(int amount) {
        // Scaled by difficulty, then clamped to maxHealth: an amount of 40 at difficulty 1 adds
        // 70.
        health += amount * (MenuList.difficulty == 0 ? 100 : MenuList.difficulty == 1 ? 175 : 300) / 100;
        health = health > maxHealth ? maxHealth : health;

        // Also consumes the current inventory item. currentIndex steps back unless it is already 0.
        if (inventory.size() > 0) {
            inventory.removeElementAt(currentIndex);
            currentIndex -= currentIndex != 0 ? 1 : 0;
        }
    }

    public boolean findTargets(Board board) {
        targetCount = 0;

        for (int i = 0; i < board.units.length; i++) {
            Unit target = board.units[i];

            // Squared distance is compared with visionRange squared. Only difficulty 0 also
            // requires a clear line.
            if (target.power > 0 && target.health > 0 && target.position.distanceSquared(position) <= visionRange * visionRange && (MenuList.difficulty != 0 || board.hasClearLine(position.x, position.y, target.position.x, target.position.y)))
                if (targetCount < 3)
                    nearestTargets[targetCount++] = target;

                else {
                    // Slot 3 holds the new candidate. One bubble pass moves the farthest of the
                    // four into slot 3, so slots 0 to 2 keep the three nearest, not necessarily in
                    // order. targetCount never exceeds 3.
                    nearestTargets[3] = target;

                    for (int n = 0; n < 3; n++)
                        if (nearestTargets[n].position.distanceSquared(position) > nearestTargets[n + 1].position.distanceSquared(position)) {
                            Unit swap = nearestTargets[n];
                            nearestTargets[n] = nearestTargets[n + 1];
                            nearestTargets[n + 1] = swap;
                        }
                }
        }

        return targetCount > 0;
    }

    /**
     * Copies into the fixed 2 by 10 array, so a larger source throws
     * ArrayIndexOutOfBoundsException.
     */
    public void copyPlan(byte[][] plan) {
        for (int x = 0; x < plan.length; x++)
            for (int y = 0; y < plan[x].length; y++)
                this.plan[x][y] = plan[x][y];
    }

    public void faceToward(Point position) {
        int x = this.position.x - position.x, y = this.position.y - position.y;

        // Ties between the axes go horizontal, and the same cell gives heading 0. Heading values
        // agree with compareDirection: 0 for smaller x, 2 for larger x, 1 for smaller y, 3 for
        // larger y.
        if ((x >= 0 ? x : (x * -1)) >= (y >= 0 ? y : (y * -1)))
            if (x >= 0) {
                heading = 0;
                turnDirection = 1;
            }

            else {
                heading = 2;
                turnDirection = 0;
            }

        else if (y >= 0) {
            heading = 1;
            turnDirection = 3;
        }

        else {
            heading = 3;
            turnDirection = 2;
        }
    }

    public boolean isAlive() {
        return health > 0;
    }

    /**
     * Applies the same range and cost checks as attackTarget, for type 4 items only and without
     * spending points. The inventory must hold an item at currentIndex.
     */
    public boolean canFireAt(Point cell) {
        MapObject item = (MapObject)inventory.elementAt(currentIndex);

        if (item.type == 4) {
            if (Point.isqrt(cell.distanceSquared(position)) > item.range)
                return false;

            if (movePoints < item.moveCost)
                return false;
        }

        else
            return false;

        return true;
    }
}
