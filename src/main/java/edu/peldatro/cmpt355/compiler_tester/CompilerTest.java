/*
 * Parses a test source file into the test cases embedded in it, each giving standard input,
 * expected output, an expected exception type and a rule for compiler errors. read scans for a
 * '[[BEGIN TEST CASES]]' line and then calls readTestCase repeatedly, both sharing one
 * PushBackReader so that a line read too far can be handed back for the other to see. Cases are
 * separated by lines of '--' and the block ends at '[[END TEST CASES]]'. Text after 'Input:',
 * 'Output:' or 'Interaction:' runs from '<<' up to the next '>>', possibly over several lines, and
 * malformed cases raise InvalidTestException.
 */
package edu.peldatro.cmpt355.compiler_tester;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One test file: the path it was read from and its cases in file order.
 */
record CompilerTest (Path sourceFile, List<CompilerTestCase> testCases) {
    /**
     * Unchecked, so it passes through read's IOException-only signature; Tester catches it per
     * file and prints the file name with the message.
     */
    static class InvalidTestException extends RuntimeException {
        public InvalidTestException() {
            super();
        }

        public InvalidTestException(String message) {
            super(message);
        }

        public InvalidTestException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidTestException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Passes only on exact equality, so every space and the trailing newline of the expected text
     * must match; toString shows the expected text between '--' lines with visible spaces for
     * failure reports.
     */
    static class StringMatchPredicate implements Predicate<String> {
        private final String expected;

        public  StringMatchPredicate(String expected) {
            this.expected = expected;
        }

        @Override
        public boolean test(String s) {
            return s.equals(expected);
        }

        @Override
        public String toString() {
            return String.format("\n--\n%s\n--",
                    Strings.visibleSpaces(expected));
        }
    }

    /**
     * Group 1 is the keyword, group 2 the optional '<<' and group 3 the rest of the line; because
     * matches() is used the keyword must start the line.
     */
    private static final Pattern INPUT_OUTPUT_PATTERN = Pattern.compile("(Input|Output|Interaction):\\s*(<<)?(.*)$");
    /**
     * The class name must be fully qualified, as in 'Throws: java.lang.ArithmeticException', since
     * it is loaded with Class.forName.
     */
    private static final Pattern THROWS_PATTERN = Pattern.compile("Throws:\\s*([a-zA-Z0-9_$.]+)\\s*$");
    /**
     * Reluctant, so 'x {{a}} y {{b}}' gives two matches, 'a' and 'b', rather than one spanning
     * both.
     */
    private static final Pattern INTERACTION_INPUT_PATTERN = Pattern.compile("\\{\\{(.*?)}}");
    /**
     * The value is one run of non-space characters; 'Compiler error: accept now' does not match
     * the whole line and only draws the unexpected-text warning.
     */
    private static final Pattern COMPILER_ERROR_HANDLING_PATTERN = Pattern.compile("Compiler error:\\s*([^ ]+)");


    // Returns the test read from the file, or empty if the file has no test cases
    static Optional<CompilerTest> read(Path testFile) throws IOException {
        // Stays null when no begin marker is seen; that and an empty list both give an empty
        // result below.
        List<CompilerTestCase> testCases = null;

        try (PushBackReader reader = new PushBackReader(testFile)) {
            String line = null;
            // Labelled so that finding the end marker inside the case loop can resume the outer
            // line scan.
            mainLoop:
            while (true) {
                line = reader.readLine();
                if (line == null)
                    break;

                if (line.contains("[[BEGIN TEST CASES]]")) {
                    // A later begin marker starts a fresh list, so only the cases of the last
                    // block are kept.
                    testCases = new ArrayList<>();

                    // Read test cases
                    Optional<CompilerTestCase> maybeTestCase;
                    // readTestCase returns a case or throws, so this loop ends only at the end
                    // marker or with an exception.
                    while ((maybeTestCase = readTestCase(reader)).isPresent()) {
                        testCases.add(maybeTestCase.get());

                        // Peeks at the line after a case: the end marker closes the block,
                        // anything else is pushed back to become the first line of the next case.
                        line = reader.readLine();
                        if (line == null) {
                            throw new InvalidTestException("Unexpected end of file");
                        }
                        if (line.contains("[[END TEST CASES]]"))
                            continue mainLoop;

                        reader.push(line);
                    }
                } else if (line.contains("[[END TEST CASES]]")) {
                    // An end marker outside a block stops the scan; the rest of the file is not
                    // read.
                    break;
                }
            }
        }

        if (testCases == null || testCases.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new CompilerTest(testFile, testCases));
    }

    // Reads a single test case up to its separator
    static Optional<CompilerTestCase> readTestCase(PushBackReader reader)
        throws IOException
    {
        // A builder stays null when its section is absent, which becomes Optional.empty below;
        // currentBuilder is non-null only while inside '<<' ... '>>' text.
        StringBuilder inputBuilder = null;
        StringBuilder outputBuilder = null;
        StringBuilder interactionBuilder = null;
        StringBuilder currentBuilder = null;
        Class<? extends Exception> exceptionClass = null;
        // Used when the case has no 'Compiler error:' line.
        CompilerTestCase.CompilerErrorHandling compilerErrorHandling = CompilerTestCase.CompilerErrorHandling.REJECT;

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                throw new InvalidTestException("Unexpected end of file");
            }

            // Inside delimited text every line is taken as content, so keywords, '--' and markers
            // are not recognised there.
            if (currentBuilder != null) {
                // Text after '>>' on the same line is dropped and each collected line gets a '\n';
                // 'Output: <<hello>>' pushes 'hello>>', which is read back here and yields
                // 'hello\n'.
                int index = line.indexOf(">>");
                if (index >= 0) {
                    // Found end delimiter
                    currentBuilder.append(line, 0, index).append('\n');
                    currentBuilder = null;
                } else {
                    currentBuilder.append(line).append('\n');
                }
                continue;
            }

            // If we hit a separator between test cases or an explicit end delimiter for all test cases,
            // then we are done with this test case.
            if (line.trim().equals("--")) {
                break;
            }
            if (line.contains("[[END TEST CASES]]")) {
                // Pushed back so read sees the marker and closes the block.
                reader.push(line);
                break;
            }

            Matcher matcher = INPUT_OUTPUT_PATTERN.matcher(line);
            if (matcher.matches()) {
                currentBuilder = new StringBuilder();
                if (matcher.group(1).equals("Input")) {
                    if (inputBuilder != null) {
                        throw new InvalidTestException("Duplicate 'Input:' in test case");
                    }
                    inputBuilder = currentBuilder;
                } else if (matcher.group(1).equals("Output")) {
                    if (outputBuilder != null) {
                        throw new InvalidTestException("Duplicate 'Output:' in test case");
                    }
                    outputBuilder = currentBuilder;
                } else if (matcher.group(1).equals("Interaction")) {
                    if (interactionBuilder != null) {
                        throw new InvalidTestException("Duplicate 'Interaction:' in test case");
                    }
                    interactionBuilder = currentBuilder;
                }
                // Checked after every keyword line, so the conflict is caught whichever section
                // comes first.
                if (interactionBuilder != null && (inputBuilder != null || outputBuilder != null)) {
                    throw new InvalidTestException("Cannot use 'Interaction:' along with 'Input:'/'Output:' in a single test case");
                }
                if (matcher.group(2) == null) {
                    throw new InvalidTestException(String.format("'%s:' without '<<' to delimit text", matcher.group(1)));
                }
                // The rest of the line after '<<' is re-read as the first content line, so
                // one-line text and its '>>' take the same path; 'Input: <<' with nothing after it
                // therefore contributes an empty first line.
                reader.push(matcher.group(3));
            } else if ((matcher = THROWS_PATTERN.matcher(line)).matches()) {
                if (exceptionClass != null) {
                    throw new InvalidTestException("Duplicate 'Exception:' in test case");
                }
                String exceptionClassName = matcher.group(1);
                try {
                    Class<?> c = Class.forName(exceptionClassName);
                    // Throwables that are not Exceptions, such as Errors, are rejected here.
                    if (!Exception.class.isAssignableFrom(c)) {
                        throw new InvalidTestException("Class '" + exceptionClassName + "' does not implement Exception");
                    }
                    //noinspection unchecked
                    exceptionClass = (Class<? extends Exception>) c;
                } catch (ClassNotFoundException e) {
                    throw new InvalidTestException(String.format("Class '%s' not found", exceptionClassName), e);
                }
            } else if ((matcher = COMPILER_ERROR_HANDLING_PATTERN.matcher(line)).matches()) {
                String s = matcher.group(1);
                // Matched case-insensitively, so 'ACCEPT' and 'accept' are the same.
                compilerErrorHandling = switch (s.toLowerCase()) {
                    case "reject" -> CompilerTestCase.CompilerErrorHandling.REJECT;
                    case "accept" -> CompilerTestCase.CompilerErrorHandling.ACCEPT;
                    case "require" -> CompilerTestCase.CompilerErrorHandling.REQUIRE;
                    default -> throw new InvalidTestException("Unknown compiler error handling: " + s);
                };
            } else if (!line.isBlank()) {
                // Such lines only warn; reading of the case goes on.
                System.out.printf("Warning: unexpected text: '%s'\n", line);
            }
        }

        // Splits the transcript: each '{{...}}' becomes one input line and everything else the
        // expected output. 'Name? {{Bob}}\nHi Bob\n' gives input 'Bob\n' and output 'Name? Hi
        // Bob\n', because the newline after the match is skipped.
        if (interactionBuilder != null) {
            Matcher matcher = INTERACTION_INPUT_PATTERN.matcher(interactionBuilder);
            inputBuilder = new StringBuilder(interactionBuilder.length());
            outputBuilder = new StringBuilder(interactionBuilder.length());

            int start = 0;
            while (matcher.find()) {
                outputBuilder.append(interactionBuilder, start, matcher.start());
                inputBuilder.append(matcher.group(1)).append('\n');

                start = matcher.end();
                // Skip a newline following a match, since the input line's newline is not echoed in the output
                if (interactionBuilder.charAt(start) == '\n')
                    ++start;
            }

            outputBuilder.append(interactionBuilder, start, interactionBuilder.length());
        }

        // After an Interaction section both input and output are always present, since their
        // builders were just created.
        Optional<String> input = inputBuilder == null
            ? Optional.empty()
            : Optional.of(inputBuilder.toString());

        Optional<Predicate<String>> output = outputBuilder == null
            ? Optional.empty()
            : Optional.of(new StringMatchPredicate(outputBuilder.toString()));

        return Optional.of(
            new CompilerTestCase(
                input, output,
                Optional.ofNullable(exceptionClass), compilerErrorHandling
            )
        );
    }

}
