package com.pelvevan.engine.model

/**
 * Describe the different classes of Balls you can use (the regular ball
 * or any of the different special balls you might encounter).
 */
enum class BallType {
    /**
     * STANDARD is the regular ball and every later entry is a special ball, so ordinal zero is the
     * regular one.
     */
    STANDARD,
    EXPLODIN,
    DEAMONIC,
    STACKED_LUNCH,
    DRACONIC,
    SPITEFUL_SPRITE,
    MASTER_HEWN,
    EXTRA_SPIKY,
    GREEDY_NURGLING,
    DARK_MAJESTY,
    SHADY_SPECIAL,
    SOULSTONE,
    FROZEN_BALL,
    SACRED_EGG,
    SNOTLING_BALL_SUIT,
    LIMPIN_SQUIG,
    WARPSTONE_BRAZIER,
    HAMMER_OF_LEGEND,
    THE_RUNESTONE,
    CRYSTAL_SKULL,
    SNAKE_SWALLOWED,
    ORNATE,
    BLESSED,
    CANOPIC_JAR,
    SPHYNX,
}
