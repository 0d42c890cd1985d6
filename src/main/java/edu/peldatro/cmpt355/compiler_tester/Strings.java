package edu.peldatro.cmpt355.compiler_tester;

/**
 * Text helpers for the test report.
 */
class Strings {
    /**
     * Returns the text with every space shown as '␣', so that a difference in spacing can be seen.
     */
    static String visibleSpaces(String text) {
        // Only the space character is replaced; tabs and newlines stay unchanged.
        return text.replace(' ', '␣');
    }
}
