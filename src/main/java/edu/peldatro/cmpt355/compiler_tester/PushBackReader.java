/*
 * Buffered line reader that lets callers hand lines back, so the next readLine calls return them
 * before any further line from the underlying stream. Pushed lines come back last-in, first-out.
 */
package edu.peldatro.cmpt355.compiler_tester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Deque;
import java.util.LinkedList;

public class PushBackReader extends BufferedReader {
    /**
     * Used as a stack: pushing 'a' then 'b' reads back 'b' and then 'a'.
     */
    private final Deque<String> queuedLines = new LinkedList<>();
    
    public PushBackReader(Path path) throws IOException {
        this(Files.newBufferedReader(path));
    }

    public PushBackReader(Reader in, int sz) {
        super(in, sz);
    }

    public PushBackReader(Reader in) {
        super(in);
    }

    /**
     * The pushed text need not have come from this reader; CompilerTest pushes the tail of a line.
     */
    public void push(String line) {
        queuedLines.push(line);
    }

    @Override
    public String readLine() throws IOException {
        // Only readLine consults the queue; the other read methods inherited from BufferedReader
        // do not see pushed lines.
        if (queuedLines.isEmpty()) {
            return super.readLine();
        }
        return queuedLines.pop();
    }
}
