/*
 * Passes math expression strings to native code and returns its string results.
 */
package ru.norrofen.supercalc

object NativeBridge {
    /**
     * Runs on first use of the object, before any external call executes.
     */
    init {
        System.loadLibrary("supercalc")
    }

    external fun evaluate(expression: String): String
    external fun simplify(expression: String): String
    external fun solveEquation(equation: String): String
    external fun solveSystem(equations: String): String
    external fun solveInequality(inequality: String): String
}
