/*
 * Immutable two-value holder; Tester uses it to return a loaded class with its main method.
 */
package edu.peldatro.cmpt355.compiler_tester;

public record Pair<L, R> (L left, R right) {
}
