/*
 * Command-line entry that collects test paths and an optional config file path from the arguments,
 * parses the config into a CompilerTesterConfig and hands both to a Tester to run. Any argument
 * other than '-c' with its value is taken as a test file or directory, and usage is printed when
 * none is given. The config is parsed with an ANTLR-generated lexer and parser and must name
 * compilerClassName, else the process exits with status 1.
 */
package edu.peldatro.cmpt355.compiler_tester;

import edu.peldatro.cmpt355.compiler_tester.config.ConfigLexer;
import edu.peldatro.cmpt355.compiler_tester.config.ConfigParser;
import edu.peldatro.cmpt355.compiler_tester.config.ConfigValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

public class Main {
    public static final String DEFAULT_CONFIG_FILE = "test-config";

    /**
     * Field lists are not read by the methods shown here.
     */
    private List<Path> testedFiles = new ArrayList<>();
    private List<Path> passedFiles = new ArrayList<>();

    public static void main(String... args) throws IOException {
        Path configFile = Path.of(DEFAULT_CONFIG_FILE);

        List<Path> inputFiles = new ArrayList<>();

        for (int i = 0; i < args.length; ++i) {
            // A later '-c' overrides an earlier one; a '-c' given as the last argument has no
            // value and is taken as a test path.
            if ("-c".equals(args[i]) && i + 1 < args.length) {
                configFile = Path.of(args[++i]);
            } else {
                inputFiles.add(Path.of(args[i]));
            }
        }

        if (inputFiles.isEmpty()) {
            printUsage();
            return;
        }

        CompilerTesterConfig config = readTesterConfig(configFile);

        Tester tester = new Tester(config, inputFiles);
        tester.run();
    }

    /**
     * Problems end the process with exit status 1 instead of throwing, so main needs no null
     * checks on the result.
     */
    private static CompilerTesterConfig readTesterConfig(Path configFile) throws IOException {
        if (!Files.isRegularFile(configFile)) {
            System.err.println("Config file does not exist: " + configFile);
            System.exit(1);
        }
        ConfigLexer lexer = new ConfigLexer(CharStreams.fromFileName(configFile.toString()));
        ConfigParser parser = new ConfigParser(new CommonTokenStream(lexer));
        ConfigValue config = parser.config().v;
        String compilerClassName = null, destinationDirectory = null;
        // Only a map at the top level is read; any other value leaves compilerClassName null and
        // leads to the exit below.
        switch (config) {
            case ConfigValue.Map(List<ConfigValue.Map.Entry> entries) -> {
                for (ConfigValue.Map.Entry entry : entries) {
                    // Keys must hold string values; a non-string value or unknown key is reported
                    // and skipped, and a repeated key keeps its last value.
                    if ("compilerClassName".equals(entry.key()) && entry.value() instanceof ConfigValue.String v) {
                        compilerClassName = v.value();
                    } else if ("destinationDirectory".equals(entry.key()) && entry.value() instanceof ConfigValue.String v) {
                        destinationDirectory = v.value();
                    } else {
                        System.err.printf("Unknown configuration entry: %s\n", entry.key());
                    }
                }
            }
            default -> {}
        }
        if (compilerClassName == null) {
            System.err.printf("compilerClassName not found in %s\n", configFile);
            System.exit(1);
        }

        // A missing destinationDirectory is left empty here; Tester then falls back to
        // 'test-compiled'.
        return new CompilerTesterConfig(compilerClassName, Optional.ofNullable(destinationDirectory));
    }

    private static void printUsage() {
        System.out.println(String.format(
            "Usage: java %s [options] test-file(s)...\n\n" +
                "If test-file is a regular file, runs the test in that file. If it is a directory,\n" +
                "recursively locates all test files within that directory and runs each test.\n\n" +
                "Options:\n" +
                "    -c config-file      Read configuration from config-file instead of the default\n" +
                "                        (%s)\n",
            Main.class.getName(), DEFAULT_CONFIG_FILE )
        );
    }
}
