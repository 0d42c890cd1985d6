import javax.tools.ToolProvider;

/**
 * Stand-in for the compiler under test: the course's compilers are the users' own, so this one
 * hands its arguments (-d DIR FILE) to the JDK's own Java compiler, and throws when compilation
 * fails, as a compiler that reports an error does.
 */
public class JavacCompiler {
    public static void main(String[] args) {
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new IllegalStateException("compilation failed: " + String.join(" ", args));
        }
    }
}
