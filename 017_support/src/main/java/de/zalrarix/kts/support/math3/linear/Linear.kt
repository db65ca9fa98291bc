package de.zalrarix.kts.support.math3.linear

/*
 * The linear algebra types of the support library, handed on to Apache Commons Math 3 on the JVM.
 */

typealias RealMatrix = org.apache.commons.math3.linear.RealMatrix

typealias Array2DRowRealMatrix = org.apache.commons.math3.linear.Array2DRowRealMatrix

typealias QRDecomposition = org.apache.commons.math3.linear.QRDecomposition
