package de.zalrarix.kts.support.math3.exception

/*
 * Handed on to Apache Commons Math 3 on the JVM.
 */

typealias NullArgumentException = org.apache.commons.math3.exception.NullArgumentException
