/*
 * Runs a local command with stderr merged into stdout, appends each output line to a log file and
 * keeps the most recent lines in memory for the result. run starts the process, closes its stdin
 * and hands the combined stream to a daemon reader thread. That thread writes the log and trims a
 * deque that it shares with the caller, guarded by the deque's own lock. The caller waits for exit
 * or the timeout, and on timeout kills the process and its descendants. drained then joins the
 * reader for at most the drain window and builds the output from the deque. Start failures and
 * interruption become results with exit code -1 and empty output.
 */
package com.cyteto.bsm2.script;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * ProcessBuilder-based adapter, the standard JDK API only — no platform-specific
 * code. Output is fully drained on a background thread: a child that fills its
 * output pipe while we wait for exit would otherwise block forever (the classic
 * ProcessBuilder trap).
 */
public final class SystemProcessService implements ProcessService {

    /**
     * Number of most recent output lines kept for the result; older lines are only in the log
     * file.
     */
    private static final int TAIL_LINES = 40;

    /** Appended to the output when the reader has not finished within the drain window. */
    static final String STILL_OPEN =
            "(the output is still open: a process it started keeps writing to the log)";

    /**
     * Upper bound on how long drained waits for the reader thread after the process has exited or
     * been killed; the no-argument constructor uses ten seconds.
     */
    private final Duration drain;

    public SystemProcessService() {
        this(Duration.ofSeconds(10));
    }

    /** @param drain how long to wait for the output reader once the process has gone */
    public SystemProcessService(Duration drain) {
        this.drain = drain;
    }

    @Override
    public Result run(List<String> command, Path directory, Map<String, String> environment,
                      Duration timeout, Path log) {
        try {
            // The reader opens the log with CREATE and APPEND, which needs an existing parent
            // directory; making the path absolute first gives a bare file name a parent.
            Files.createDirectories(log.toAbsolutePath().getParent());
            // Merging stderr into stdout lets one reader drain both, so neither pipe can fill up
            // unread.
            ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(directory.toFile())
                    .redirectErrorStream(true);
            // Entries go on top of the inherited environment, and a key present in both takes the
            // given value.
            builder.environment().putAll(environment);
            Process process = builder.start();
            // Closing stdin at once gives the child end-of-file on any read, instead of a wait for
            // input that never comes.
            process.getOutputStream().close();

            // Shared by the reader thread and drained; every access synchronizes on the deque
            // itself.
            Deque<String> tail = new ArrayDeque<>();
            // A daemon thread, so a reader still blocked on a pipe held by an orphan does not keep
            // the JVM alive.
            Thread reader = Thread.ofPlatform().daemon()
                    .name("bsm2-process-output-" + process.pid())
                    .start(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                                process.getInputStream(), StandardCharsets.UTF_8));
                             BufferedWriter out = Files.newBufferedWriter(log,
                                     StandardCharsets.UTF_8,
                                     StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                            String line;
                            while ((line = in.readLine()) != null) {
                                out.write(line);
                                out.newLine();
                                // Flushing each line keeps the log current while the process runs,
                                // and lines already read stay in the log if the reader is
                                // abandoned.
                                out.flush();
                                synchronized (tail) {
                                    tail.addLast(line);
                                    // Caps the deque at TAIL_LINES: the 41st line pushes out the
                                    // first.
                                    if (tail.size() > TAIL_LINES) tail.removeFirst();
                                }
                            }
                        } catch (IOException ignored) {
                            // the process died under us — the exit code says everything that matters
                        }
                    });

            boolean exited;
            try {
                exited = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // An interrupted caller, such as a cancelled task, does not leave the child and its
                // descendants running; the reader ends once their pipes close.
                kill(process);
                throw ex;
            }
            if (!exited) {
                kill(process);
                // Reap the kill, then let the reader collect the residue;
                // whatever is still open after the drain window is cut off.
                process.waitFor(drain.toMillis(), TimeUnit.MILLISECONDS);
                // A timeout yields exit code -1 plus whatever the reader gathered; toMinutes
                // truncates, so a 90-second timeout reads "1 min".
                return new Result(-1, drained(reader, tail),
                        Optional.of("timed out after " + timeout.toMinutes() + " min"));
            }
            // A process that forks a child can exit with an inherited
            // pipe still open (the child's). The verdict is the exit code —
            // never block on an orphan.
            return new Result(process.exitValue(), drained(reader, tail), Optional.empty());
        } catch (IOException ex) {
            return new Result(-1, "", Optional.of("cannot start " + command.get(0)
                    + ": " + ex.getMessage()));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return new Result(-1, "", Optional.of("interrupted"));
        }
    }

    /**
     * Descendants are collected while the parent is still alive and are killed before it.
     */
    private static void kill(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /**
     * Joins the reader for at most drain. If the reader ended, the tail is returned as is.
     * Otherwise STILL_OPEN follows the tail on a new line, or stands alone when no line was read.
     */
    private String drained(Thread reader, Deque<String> tail) throws InterruptedException {
        boolean ended = reader.join(drain);
        String text = text(tail);
        return ended ? text
                : text.isEmpty() ? STILL_OPEN : text + "\n" + STILL_OPEN;
    }

    /**
     * Reads under the same lock the reader holds while adding and trimming, so the joined text
     * never catches the deque mid-update; an empty deque gives "".
     */
    private static String text(Deque<String> tail) {
        synchronized (tail) {
            return String.join("\n", tail);
        }
    }
}
