/*
 * Runs Main end to end and checks the report text it prints. Each test writes small Java sources
 * with a test-case block into a per-test temporary folder, or uses the files under stubs/samples,
 * and passes them to Main with stubs/test-config. Most tests call Main in the same JVM through
 * run, which sends standard output and standard error into one buffer and restores both streams
 * afterwards. runInChildJvm starts Main in a separate java process and asserts its exit code.
 * testFileRules calls CompilerTest.read directly, without compiling or running anything.
 */
package edu.peldatro.cmpt355.compiler_tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import edu.peldatro.cmpt355.compiler_tester.CompilerTest.InvalidTestException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tester as a user does, with the stand-in compiler from stubs/.
 */
class MainTest {
    /**
     * Copies standard input to standard output unchanged, so a program built from it prints
     * exactly its input.
     */
    static final String ECHO = "System.in.transferTo(System.out);";

    /**
     * JUnit fills this with a fresh temporary folder before each test, and write and the direct
     * Files.writeString calls put files there.
     */
    @TempDir
    Path dir;

    /** Runs Main with stubs/test-config and returns all that it printed, standard error included. */
    static String run(Object... files) throws IOException {
        // The list is an ArrayList because List.of is immutable. Each file goes through toString,
        // so callers can pass a Path or a String.
        List<String> args = new ArrayList<>(List.of("-c", "stubs/test-config"));
        for (Object file : files) {
            args.add(file.toString());
        }
        // The original streams are saved so the finally block can restore them even if Main
        // throws; otherwise later tests would keep writing into this buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Both streams share one capture, so error and normal lines stay in the order they were
        // printed.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(args.toArray(String[]::new));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // PrintStream and toString both use the platform default charset, so characters such as
        // '␣' decode as they were written.
        return buffer.toString();
    }

    /** Runs Main in its own JVM, for the errors that end in System.exit. */
    static String runInChildJvm(int expectedExitCode, String... args) throws Exception {
        // The child uses the running JVM's own java binary and class path, so it loads the same
        // Main class as this test.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the output, and all of it is read before waitFor, so the
        // child cannot stall on a full pipe. A wrong exit code fails with the printed text as the
        // message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(expectedExitCode, process.waitFor(), output);
        return output;
    }

    /** Writes NAME.java: a class whose main runs the given statements, with the given test cases. */
    Path write(String name, String testCases, String main) throws IOException {
        // The cases sit inside a block comment, so the file still compiles. The class name matches
        // the file name, as Java requires for a public class; for example, write("Echo", …)
        // creates Echo.java declaring class Echo.
        return Files.writeString(dir.resolve(name + ".java"), """
            /*
            [[BEGIN TEST CASES]]
            %s
            [[END TEST CASES]]
            */
            public class %s {
                public static void main(String[] args) throws Exception {
                    %s
                }
            }
            """.formatted(testCases, name, main));
    }

    @Test
    void inputOutputCasesPass() throws IOException {
        String output = run("stubs/samples/Sum.java");
        // The report indents each case line after the first by four spaces, hence "\n    " between
        // the two.
        assertTrue(output.contains("Test case 1: OK\n    Test case 2: OK"), output);
    }

    @Test
    void differingOutputIsReportedWithVisibleSpaces() throws IOException {
        // The input has one space and the expected output has two. The echo prints one, so the
        // report shows a␣␣b as expected and a␣b as got.
        String output = run(write("Echo", "Input: <<a b>>\nOutput: <<a  b>>", ECHO));
        assertTrue(output.contains("Test case 1: output incorrect"), output);
        assertTrue(output.contains("expected: \n--\na␣␣b\n"), output);
        assertTrue(output.contains("got:\n--\na␣b\n"), output);
    }

    @Test
    void folderIsSearchedRecursively() throws IOException {
        // Divide.java sits in the subfolder more, so finding it shows that subfolders are
        // searched.
        String output = run("stubs/samples");
        assertTrue(output.contains("==> Running test stubs/samples/Sum.java"), output);
        assertTrue(output.contains("==> Running test stubs/samples/more/Divide.java"), output);
    }

    @Test
    void interactionCasePasses() throws IOException {
        assertTrue(run("stubs/samples/more/Greet.java").contains("Test case 1: OK"));
    }

    @Test
    void throwsCases() throws IOException {
        assertTrue(run("stubs/samples/more/Divide.java").contains("Test case 2: OK"));
        // Case 1 gets no input, so read returns -1 and nothing is thrown. Case 2 reads 'x' and
        // throws ArithmeticException instead of the expected IllegalStateException. Both are
        // reported as "expected exception".
        String output = run(write("Thrower", """
            Throws: java.lang.ArithmeticException
            --
            Input: <<x>>
            Throws: java.lang.IllegalStateException""",
            "if (System.in.read() == 'x') throw new ArithmeticException();"));
        assertTrue(output.contains("Test case 1: expected exception"), output);
        assertTrue(output.contains("but instead got this:\njava.lang.ArithmeticException"), output);
        assertTrue(output.contains("Test case 2: expected exception"), output);

        // Init's static field divides by zero, so it fails before main runs and is reported as
        // "could not run program". Crash throws from main and is reported as "exception thrown
        // while running program".
        Path failingInit = Files.writeString(dir.resolve("Init.java"),
            "/*\n[[BEGIN TEST CASES]]\nInput: <<x>>\n[[END TEST CASES]]\n*/\n"
            + "public class Init { static int x = 1 / 0; public static void main(String[] args) { } }\n");
        output = run(write("Crash", "Input: <<x>>", "throw new IllegalStateException();"), failingInit);
        assertTrue(output.contains("Test case 1: exception thrown while running program:\n"), output);
        assertTrue(output.contains("Test case 1: could not run program:\n"), output);
        assertTrue(output.endsWith("0 of 2 tests passed\n"), output);
    }

    @Test
    void configErrors() throws Exception {
        Path missing = dir.resolve("missing-config");
        // A config path that does not exist ends the run with exit code 1.
        assertTrue(runInChildJvm(1, "-c", missing.toString(), "stubs/samples")
            .contains("Config file does not exist: " + missing));

        // Each unrecognized key is reported in file order, then the absent compilerClassName, with
        // exit code 1.
        Path noCompiler = Files.writeString(dir.resolve("no-compiler"), "{ \"a\": \"1\", \"b\": \"2\" }");
        assertTrue(runInChildJvm(1, "-c", noCompiler.toString(), "stubs/samples").contains(
            "Unknown configuration entry: a\nUnknown configuration entry: b\ncompilerClassName not found in " + noCompiler + "\n"));

        // An unknown compiler class is reported, yet the process still exits with 0.
        Path unknownCompiler = Files.writeString(dir.resolve("unknown-compiler"), "{ \"compilerClassName\": \"NoSuchCompiler\" }");
        assertTrue(runInChildJvm(0, "-c", unknownCompiler.toString(), "stubs/samples")
            .contains("Compiler class does not exist or is not in classpath: NoSuchCompiler\n"));
    }

    @Test
    void testFileRules() throws IOException {
        // A "--" separator followed by the end of the file is rejected.
        Path endAfterSeparator = Files.writeString(dir.resolve("end"), "[[BEGIN TEST CASES]]\nOutput: <<1>>\n--\n");
        assertEquals("Unexpected end of file",
            assertThrows(InvalidTestException.class, () -> CompilerTest.read(endAfterSeparator)).getMessage());

        Path outputAfterInteraction = Files.writeString(dir.resolve("interaction"),
            "[[BEGIN TEST CASES]]\nInteraction: <<Name? {{Bo}}\nHi Bo>>\nOutput: <<zzz>>\n[[END TEST CASES]]\n");
        assertEquals("Cannot use 'Interaction:' along with 'Input:'/'Output:' in a single test case",
            assertThrows(InvalidTestException.class, () -> CompilerTest.read(outputAfterInteraction)).getMessage());

        Path input = Files.writeString(dir.resolve("input"), "[[BEGIN TEST CASES]]\nInput: <<a\nb>>\n[[END TEST CASES]]\n");
        // Input spanning lines keeps its line break and gains a trailing newline: "a\nb" becomes
        // "a\nb\n".
        assertEquals(Optional.of("a\nb\n"), CompilerTest.read(input).orElseThrow().testCases().get(0).input());
    }

    @Test
    void malformedTestFileIsReportedAndRunGoesOn() throws IOException {
        // "Output: 1" has no << delimiters. The error is prefixed with the file path, and Sum.java
        // still runs afterwards.
        Path bad = write("Bad", "Output: 1", ECHO);
        String output = run(bad, "stubs/samples/Sum.java");
        assertTrue(output.contains(bad + ": 'Output:' without '<<' to delimit text\n"), output);
        assertTrue(output.contains("==> Running test stubs/samples/Sum.java"), output);
    }

    @Test
    void compilerErrorHandling() throws IOException {
        // Assigning a string to an int makes javac fail, so case 1, which expects output, fails
        // while "accept" and "require" pass. Compiling.java compiles, so its "require" case fails.
        Path broken = write("NotCompiling", "Output: <<1>>\n--\nCompiler error: accept\n--\nCompiler error: require", "int x = \"\";");
        Path compiling = write("Compiling", "Compiler error: require", ECHO);
        Path unloadable = Files.writeString(dir.resolve("Sub.java"),
            "/*\n[[BEGIN TEST CASES]]\nOutput: <<1>>\n[[END TEST CASES]]\n*/\npublic class Sub extends Base { }\nclass Base { }\n");
        String output = run(broken, compiling, unloadable);
        assertTrue(output.contains("""
            Test case 1: the compiler reported an error
                Test case 2: OK
                Test case 3: OK
            """), output);
        assertTrue(output.contains("Test case 1: expected a compiler error\n"), output);
        assertTrue(output.contains("Compiling...compiled class could not be loaded\n"), output);
        // The count is per file: all three files have a failing case, so none passes.
        assertTrue(output.contains("0 of 3 tests passed"), output);
    }

    @Test
    void fileWithoutTestCasesIsReportedOnlyWhenNamed() throws IOException {
        // NOTES.txt has no test block and is skipped silently when its folder is searched, but it
        // is reported when named directly.
        String output = run("stubs/samples/more");
        assertTrue(output.contains("Running test stubs/samples/more/Greet.java"), output);
        assertFalse(output.contains("No test configuration"), output);
        assertTrue(run("stubs/samples/more/NOTES.txt").contains("No test configuration in file stubs/samples/more/NOTES.txt"));
    }

    @Test
    void passedTestsAreCounted() throws IOException {
        // Sum passes. Echo gets no input and prints nothing where "1" is expected, giving 1 of 2.
        String output = run("stubs/samples/Sum.java", write("Echo", "Output: <<1>>", ECHO));
        assertTrue(output.endsWith("\n1 of 2 tests passed\n"), output);
    }

    @Test
    void usageWithoutTestFiles() throws IOException {
        // With no file arguments, Main prints its usage line first.
        assertTrue(run().startsWith("Usage: java " + Main.class.getName()));
    }
}
