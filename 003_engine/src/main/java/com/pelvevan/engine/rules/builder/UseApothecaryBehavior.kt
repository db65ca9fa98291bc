package com.pelvevan.engine.rules.builder

/**
 * When asking to use an Apothecary, some rule-sets might have different behavior.
 * This enum captures the difference
 */
enum class UseApothecaryBehavior {

    /**
     * Standard behavior for using an Apothecary.
     */
    STANDARD,

    /**
     * Apothecary behavior as used by BB7.
     */
    BB7,


}
