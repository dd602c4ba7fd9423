/*
 * Starts a given main class in a new JVM that uses this JVM's java binary and class path, with any
 * JVM properties placed before the class name. A daemon thread reads the merged output as UTF-8
 * lines into a shared list, and the list's monitor guards both the list and the mark. mark()
 * records a position; await and none scan only from it, so callers mark before sending to ignore
 * older output.
 */
package upm.virtualgateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A stand-in of stubs/ run as its own process, as the README starts it: lines go to its standard
 * input, and its output is kept for the tests to wait on.
 */
public class StandIn implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    /**
     * Only the reader thread appends, and each append wakes waiting callers through notifyAll.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index into lines where await and none start scanning; 0 until mark() is called.
     */
    private int mark;

    public StandIn(String mainClass, String... properties) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(properties));
        command.add(mainClass);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Auto-flush sends each line to the process at once.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, mainClass);
        // As a daemon, the reader cannot keep the JVM alive if the process never closes its
        // output.
        reader.setDaemon(true);
        reader.start();
    }

    /** Later waits see only what is printed after this call. */
    public StandIn mark() {
        synchronized (lines) {
            mark = lines.size();
        }
        return this;
    }

    public StandIn send(String line) {
        input.println(line);
        return this;
    }

    /** Waits for a line after the mark that matches the regular expression, and returns it. */
    public String await(String regex, int seconds) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            // i keeps advancing, so each line is tested once even across waits.
            for (int i = mark;; i++) {
                // Loops because wait can return early, or on a line added before the deadline.
                while (i >= lines.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        // The error lists every line since the mark.
                        throw new AssertionError("No line matching " + regex + " in:\n"
                                + String.join("\n", lines.subList(mark, lines.size())));
                    }
                    try {
                        lines.wait(left);
                    } catch (InterruptedException ex) {
                        throw new AssertionError(ex);
                    }
                }
                // find matches anywhere in the line, not only the whole line.
                if (pattern.matcher(lines.get(i)).find()) {
                    return lines.get(i);
                }
            }
        }
    }

    public String await(String regex) {
        return await(regex, 20);
    }

    /** True when no line after the mark matches. */
    public boolean none(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (lines) {
            return lines.subList(mark, lines.size()).stream().noneMatch(l -> pattern.matcher(l).find());
        }
    }

    @Override
    public void close() {
        // destroy, then wait up to 10 seconds for exit; an interrupt ends the wait early.
        process.destroy();
        try {
            process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
