/*
 * Runs the tests: loads the compiler class named in the config and checks its main, makes sure the
 * output directory exists, then walks each given file or directory. For each test file it calls
 * the compiler's main on the source with '-d' and that directory, loads the resulting class file
 * through a fresh class loader and calls its main once per test case, with System.in and
 * System.out swapped for in-memory streams. Progress goes to the saved original System.out, a pass
 * count is printed at the end and the original streams are restored in a finally block.
 */
package edu.peldatro.cmpt355.compiler_tester;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

class Tester {
    private CompilerTesterConfig config;
    /**
     * Replaced by the list passed to the constructor.
     */
    private List<Path> filesToTest = new ArrayList<>();
    /**
     * Every test that reached runTest, whether or not it compiled; succeededTests holds those
     * whose cases all passed, and the two sizes form the final summary.
     */
    private List<CompilerTest> tests = new ArrayList<>();
    private List<CompilerTest> succeededTests = new ArrayList<>();
    /**
     * Captured in run before any redirection; all progress is written through savedSystemOut
     * because System.out is swapped while cases run.
     */
    private InputStream savedSystemIn;
    private PrintStream savedSystemOut;
    private Class<?> compilerClass;
    private Method compilerMainMethod;
    private Path compileDestination = null;

    Tester(CompilerTesterConfig config, List<Path> filesToTest) {
        this.config = config;
        this.filesToTest = filesToTest;
    }

    void run() {
        try {
            compilerClass = Class.forName(config.compilerClassname());
            // getMethod finds only public methods and throws when main(String[]) is absent; the
            // modifier check then rejects an instance main.
            compilerMainMethod = compilerClass.getMethod("main", String[].class);
            int flags = compilerMainMethod.getModifiers();
            if ((flags & Modifier.PUBLIC) == 0 || (flags & Modifier.STATIC) == 0) {
                System.err.printf("main() method in class %s is not public and static\n",
                    config.compilerClassname()
                );
                return;
            }
        } catch (ClassNotFoundException e) {
            System.err.printf("Compiler class does not exist or is not in classpath: %s\n",
                config.compilerClassname()
            );
            return;
        } catch (NoSuchMethodException e) {
            System.err.printf("No main(String[]) method found in class %s\n", config.compilerClassname());
            return;
        }

        // Check output directory
        compileDestination = Path.of(config.outputDirectory().orElse("test-compiled"));
        if (!Files.exists(compileDestination)) {
            try {
                Files.createDirectories(compileDestination);
            } catch (IOException ex) {
                System.err.printf("Unable to create output directory: %s\n", compileDestination);
                return;
            }
        }
        // Catches a path that already exists as a regular file.
        if (!Files.isDirectory(compileDestination)) {
            System.err.printf("Output directory is not a directory: %s\n", compileDestination);
            return;
        }

        savedSystemIn = System.in;
        savedSystemOut = System.out;
        try {
            for (Path fileToTest : filesToTest) {
                testFileOrDirectory(fileToTest, true);
            }
            // The count covers only files that held test cases; files rejected as invalid are not
            // in either list.
            savedSystemOut.printf("%d of %d tests passed\n", succeededTests.size(), tests.size());
        } finally {
            System.setIn(savedSystemIn);
            System.setOut(savedSystemOut);
        }
    }

    /**
     * direct is false for a file found in a directory, which is skipped without a message when it
     * holds no test cases.
     */
    private void testFileOrDirectory(Path fileToTest, boolean direct) {
        if (Files.isRegularFile(fileToTest)) {
            testFile(fileToTest, direct);
        } else if (Files.isDirectory(fileToTest)) {
            testDirectory(fileToTest);
        } else if (Files.exists(fileToTest)) {
            System.err.printf("Don't know how to handle file %s\n", fileToTest);
        } else {
            System.err.printf("No such file: %s\n", fileToTest);
        }
    }

    /**
     * Read errors print a stack trace and invalid tests print the file and message, so one bad
     * file does not stop the others.
     */
    private void testFile(Path file, boolean direct) {
        try {
            Optional<CompilerTest> maybeTest = CompilerTest.read(file);

            if (maybeTest.isEmpty()) {
                if (direct) {
                    System.err.printf("No test configuration in file %s\n", file);
                }
            } else {
                runTest(maybeTest.get());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (CompilerTest.InvalidTestException ex) {
            System.err.printf("%s: %s\n", file.toString(), ex.getMessage());
        }
    }

    /**
     * Recurses through subdirectories and tries each entry as a test file, in directory-stream
     * order; entries without test markers are skipped silently.
     */
    private void testDirectory(Path directory) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            stream.forEach(p -> testFileOrDirectory(p, false));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void runTest(CompilerTest test) {
        // Added before compiling, so a test whose compile fails still counts toward the total.
        tests.add(test);

        savedSystemOut.printf("==> Running test %s\n", test.sourceFile());
        savedSystemOut.flush();

        // Compile the source file by directly calling the compiler's main method
        Optional<Pair<Class<?>, Method>> maybeCompiledTest = compileTest(test);
        boolean compiled = maybeCompiledTest.isPresent();

        // Run the test cases
        boolean success = true;
        int testCaseNumber = 1;
        for (CompilerTestCase testCase : test.testCases()) {
            // Without a compiled class, or where a compiler error is required, the case is judged by
            // its compiler error handling alone.
            if (!compiled || testCase.compilerErrorHandling() == CompilerTestCase.CompilerErrorHandling.REQUIRE) {
                boolean passed = !compiled && testCase.compilerErrorHandling() != CompilerTestCase.CompilerErrorHandling.REJECT;
                savedSystemOut.printf("    Test case %d: %s\n", testCaseNumber++,
                    passed ? "OK" : compiled ? "expected a compiler error" : "the compiler reported an error");
                // A failure is recorded but the remaining cases are still reported.
                success &= passed;
                continue;
            }
            // The non-short-circuit '&=' always calls runTestCase, so every case runs even after
            // an earlier failure.
            success &= runTestCase(
                testCaseNumber++, test, testCase,
                maybeCompiledTest.get().left(), maybeCompiledTest.get().right()
            );
        }
        if (success) {
            succeededTests.add(test);
        }
        savedSystemOut.println();
    }

    private Optional<Pair<Class<?>, Method>> compileTest(CompilerTest test) {
        // Printed without a newline; the result word or error message completes the line.
        savedSystemOut.printf("    Compiling...");
        savedSystemOut.flush();

        try {
            // Compile by calling "main" in the compiler class and passing source file name
            compilerMainMethod.invoke(
                null,
                (Object) new String[] {
                    "-d", compileDestination.toString(),
                    test.sourceFile().toString()
                });

            // Assume .class file will be in compileDestination directory, named according to Java conventions
            String className = test.sourceFile().getFileName().toString();
            // The class name is the file name up to its first dot, so 'Hello.test.src' is expected
            // as compileDestination/Hello.class.
            int index = className.indexOf('.');
            if (index >= 0) {
                className = className.substring(0, index);
            }
            Path compiledPath = compileDestination.resolve(className + ".class");

            if (!Files.isRegularFile(compiledPath)) {
                savedSystemOut.printf("compiled file not found: %s\n", compiledPath);
                return Optional.empty();
            }

            byte[] bytecode = Files.readAllBytes(compiledPath);
            // A new loader for each test gives each compiled class its own namespace, so tests
            // with the same class name do not clash; the subclass exists to reach the protected
            // defineClass.
            Class<?> testClass = new ClassLoader() {
                Class<?> defineClass(String className, byte[] bytecode) {
                    return super.defineClass(className, bytecode, 0, bytecode.length);
                }
            }.defineClass(className, bytecode);
            Method testMainMethod = testClass.getMethod("main", String[].class);
            int mods = testMainMethod.getModifiers();
            if ((mods & Modifier.PUBLIC) == 0 || (mods & Modifier.STATIC) == 0) {
                System.err.printf("compiled class main(String[]) method is not public and static\n");
                return Optional.empty();
            }
            savedSystemOut.printf("OK\n");
            return Optional.of(new Pair<>(testClass, testMainMethod));
        } catch (InvocationTargetException ex) {
            savedSystemOut.printf("compiler error\n");
            System.err.printf("exception while compiling:\n");
            ex.getTargetException().printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            System.err.printf("compiled class has no main(String[]) method\n");
        } catch (LinkageError ex) {
            savedSystemOut.printf("compiled class could not be loaded\n");
            ex.printStackTrace();
        }
        // Every failure path ends here, and runTest treats the empty result as not compiled.
        return Optional.empty();
    }

    private boolean runTestCase(int index, CompilerTest test, CompilerTestCase testCase,
                                Class<?> compiledTest, Method compiledMainMethod) {
        // Set up system input and output for test case
        savedSystemOut.printf("    Test case %d: ", index);
        savedSystemOut.flush();
        // A case without input gets empty stdin, so the program sees end of stream at once; the
        // text is encoded with the platform default charset.
        String inputText = testCase.input().orElse("");
        System.setIn(new ByteArrayInputStream(inputText.getBytes()));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // System.err is not redirected, so stack traces still go to the real error stream;
        // System.out is replaced again by the next case and restored at the end of run.
        System.setOut(new PrintStream(output));

        // Run the test
        boolean expectedExceptionThrown = testCase.expectedExceptionClass().isEmpty();
        try {
            compiledMainMethod.invoke(
                null,
                (Object) new String[] { });
        } catch (InvocationTargetException ex) {
            Throwable targetEx = ex.getTargetException();
            // An exception thrown when none was expected fails the case at once.
            if (testCase.expectedExceptionClass().isEmpty()) {
                savedSystemOut.printf("exception thrown while running program:\n");
                targetEx.printStackTrace();
                return false;
            } else if (!testCase.expectedExceptionClass().get().isAssignableFrom(targetEx.getClass())) {
                System.err.printf("expected exception %s, but instead got this:\n", testCase.expectedExceptionClass());
                targetEx.printStackTrace();
            } else {
                expectedExceptionThrown = true;
            }
        } catch (IllegalAccessException | LinkageError ex) {
            savedSystemOut.printf("could not run program:\n");
            ex.printStackTrace();
            return false;
        }

        // Was the expected exception thrown?
        if (!expectedExceptionThrown) {
            savedSystemOut.printf("expected exception %s not thrown\n", testCase.expectedExceptionClass());
            return false;
        }

        // Evaluate output
        if (testCase.outputPredicate().isPresent()) {
            // Decoded with the platform default charset.
            String outputString = output.toString();
            if (!testCase.outputPredicate().get().test(outputString)) {
                savedSystemOut.printf("output incorrect\n");
                savedSystemOut.printf("        expected: ");
                // Prints the predicate's toString, which for StringMatchPredicate shows the
                // expected text between '--' lines.
                savedSystemOut.println(testCase.outputPredicate().get());
                savedSystemOut.printf("        got:\n--\n");
                savedSystemOut.println(Strings.visibleSpaces(outputString));
                savedSystemOut.println("--");
                return false;
            }
        }
        savedSystemOut.println("OK");
        return true;
    }
}
