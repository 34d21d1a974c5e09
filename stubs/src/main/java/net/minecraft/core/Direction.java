// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces with their unit steps and horizontal turns.
package net.minecraft.core;

import net.minecraft.util.RandomSource;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    // Horizontal faces by 2D value, turning clockwise seen from above: south, west, north, east.
    private static final Direction[] HORIZONTALS = {SOUTH, WEST, NORTH, EAST};

    final int stepX, stepY, stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    /** The horizontal face a yaw looks towards (0 = south, 90 = west, 180 = north, 270 = east). */
    public static Direction m_122364_(double yaw) { // fromYRot
        return HORIZONTALS[(int) Math.floor(yaw / 90.0D + 0.5D) & 3];
    }

    public int m_122416_() { // get2DDataValue: south 0, west 1, north 2, east 3; -1 for up and down
        return data2d;
    }

    public float m_122435_() { // toYRot
        return (data2d & 3) * 90.0F;
    }

    public int m_122429_() { // getStepX
        return stepX;
    }

    public int m_122431_() { // getStepZ
        return stepZ;
    }

    public Direction m_122424_() { // getOpposite
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction m_122427_() { // getClockWise (seen from above)
        return turn(1);
    }

    public Direction m_122428_() { // getCounterClockWise (seen from above)
        return turn(3);
    }

    private Direction turn(int quarters) {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return HORIZONTALS[(data2d + quarters) & 3];
    }

    public enum Plane {
        HORIZONTAL;

        public Direction m_235690_(RandomSource random) { // getRandomDirection
            return HORIZONTALS[random.m_188503_(HORIZONTALS.length)];
        }
    }
}
