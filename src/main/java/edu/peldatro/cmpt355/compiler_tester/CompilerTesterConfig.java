/*
 * Settings from the config file: the compiler's class name and an optional directory for compiled
 * output.
 */
package edu.peldatro.cmpt355.compiler_tester;

import java.util.Optional;

public record CompilerTesterConfig(String compilerClassname, Optional<String> outputDirectory) {
}
