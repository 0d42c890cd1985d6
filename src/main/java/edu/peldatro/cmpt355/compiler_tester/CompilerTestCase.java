/*
 * One parsed test case: optional stdin text, output check and expected exception type, plus its
 * compiler-error rule.
 */
package edu.peldatro.cmpt355.compiler_tester;

import java.util.Optional;
import java.util.function.Predicate;

record CompilerTestCase(
    Optional<String> input,
    Optional<Predicate<String>> outputPredicate,
    Optional<Class<? extends Exception>> expectedExceptionClass,
    CompilerErrorHandling compilerErrorHandling
) {
    /**
     * In Tester, a failed compile fails a REJECT case and passes an ACCEPT case, and a REQUIRE
     * case passes only when compiling fails.
     */
    enum CompilerErrorHandling {
        REJECT, ACCEPT, REQUIRE
    }
}
