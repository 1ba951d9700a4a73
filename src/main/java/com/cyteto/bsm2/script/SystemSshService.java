/*
 * Runs a script or an sftp batch on a remote target through the external OpenSSH tools. It reports
 * whether the connection held, the exit code, both output streams, a changed host key and any key
 * newly learned. run and sftp both go through connect, which writes a per-call known_hosts file,
 * builds the client arguments and writes the input to stdin. It collects stdout and stderr on
 * async readers capped at MAX_OUTPUT bytes each, classifies the outcome from exit code 255 and
 * stderr text, and reads back a key the client accepted. The temporary file is deleted on every
 * path out. offeredKey separately asks ssh-keyscan for one key type.
 */
package com.cyteto.bsm2.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The system OpenSSH client, the ProcessBuilder way. A throwaway
 * {@code known_hosts}, handed over via {@code -o UserKnownHostsFile}, pins the
 * target's host key; without a known key the first one offered is accepted and
 * reported back.
 *
 * <p>The script goes in over stdin and is run by {@code sh -s} on the remote end.
 */
public final class SystemSshService implements SshService {

    /** Upper bound for the captured output of each stream. */
    private static final int MAX_OUTPUT = 1024 * 1024;

    private final Path temporary;
    /**
     * Program names or paths passed to ProcessBuilder as given; the one-argument constructor uses
     * plain names that are looked up on the PATH.
     */
    private final String ssh;
    private final String sftp;
    private final String keyscan;

    /** @param temporary a directory for the throwaway {@code known_hosts} */
    public SystemSshService(Path temporary) {
        this(temporary, "ssh", "sftp", "ssh-keyscan");
    }

    /**
     * @param ssh     the client binary
     * @param sftp    the file-transfer client
     * @param keyscan the key-collection binary
     */
    public SystemSshService(Path temporary, String ssh, String sftp, String keyscan) {
        this.temporary = temporary;
        this.ssh = ssh;
        this.sftp = sftp;
        this.keyscan = keyscan;
    }

    @Override
    public Result run(Target target, String script, Duration timeout) {
        return connect(ssh, target, script, timeout, true);
    }

    @Override
    public Result sftp(Target target, String batch, Duration timeout) {
        return connect(sftp, target, batch, timeout, false);
    }

    /** Client and options are the same; only the end and the command differ. */
    private Result connect(String command, Target target, String input, Duration timeout,
                           boolean shell) {
        Path knownHosts;
        try {
            Files.createDirectories(temporary);
            // A fresh file per call, so concurrent connections never read or overwrite each
            // other's pinned keys.
            knownHosts = Files.createTempFile(temporary, "known_hosts-", "");
            if (target.hostKey().isPresent()) {
                // The entry is keyed by the alias, the same value passed as HostKeyAlias below, so
                // the client checks the key under the alias rather than under the host name.
                Files.writeString(knownHosts,
                        target.alias() + " " + target.hostKey().get() + "\n", StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            // Failure to prepare the file is thrown unchecked, unlike start failures further down,
            // which come back as a failed Result.
            throw new UncheckedIOException("Cannot prepare known_hosts in " + temporary, ex);
        }

        try {
            List<String> args = new ArrayList<>(List.of(command));
            // sftp spells its port flag -P, ssh -p
            args.addAll(List.of(shell ? "-p" : "-P", String.valueOf(target.port())));
            // Clamps the connect timeout to 1..30 seconds: a five-minute timeout gives 30, and a
            // 500 ms timeout gives max(1, 0) = 1.
            long connectTimeout = Math.max(1, Math.min(30, timeout.toSeconds()));
            // With a pinned key StrictHostKeyChecking=yes refuses any other key, and without one
            // accept-new takes the first key and records it in the throwaway file. The null global
            // file keeps the lookup to that file, and HashKnownHosts=no leaves the alias readable
            // for the scan below.
            for (String option : List.of(
                    "BatchMode=yes",
                    "ConnectTimeout=" + connectTimeout,
                    "HostKeyAlias=" + target.alias(),
                    "UserKnownHostsFile=" + knownHosts,
                    "GlobalKnownHostsFile=/dev/null",
                    "HashKnownHosts=no",
                    "StrictHostKeyChecking=" + (target.hostKey().isPresent() ? "yes" : "accept-new"))) {
                args.add("-o");
                args.add(option);
            }
            // Target-specific options follow the fixed ones and come before the destination.
            args.addAll(target.options());
            // "-b -" makes sftp read its batch from stdin, where the input is written below.
            if (!shell) args.addAll(List.of("-b", "-"));
            args.add(target.user().map(u -> u + "@").orElse("") + target.host());
            // On the remote end "sh -s" runs whatever arrives on stdin as the script.
            if (shell) args.addAll(List.of("sh", "-s"));

            Process process = new ProcessBuilder(args).start();
            // Both readers start before stdin is written, so the client cannot stall on a full
            // output pipe while the input is still being written.
            CompletableFuture<String> out = read(process.getInputStream());
            CompletableFuture<String> err = read(process.getErrorStream());
            // Closing stdin after the write marks the end of the script or batch.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // ssh died before reading — the exit code says everything that matters
            }
            if (!waitFor(process, timeout.toMillis())) {
                process.destroyForcibly();
                // A timeout returns a failed result without the partial output; the readers finish
                // once the killed process's pipes close.
                return Result.failed("timed out after " + timeout.toSeconds() + " s");
            }
            String stdout = out.join();
            String stderr = err.join();
            int exit = process.exitValue();

            // With a pinned key any verification failure counts as a changed key. Without one,
            // only the explicit warning does.
            boolean changed = stderr.contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                    || (target.hostKey().isPresent()
                            && stderr.contains("Host key verification failed"));
            Optional<String> learned = Optional.empty();
            if (target.hostKey().isEmpty()) {
                // ssh wrote the accepted key into the throwaway known_hosts
                for (String line : Files.readAllLines(knownHosts, StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 3 && parts[0].equals(target.alias())) {
                        learned = Optional.of(parts[1] + " " + parts[2]);
                    }
                }
            }
            // ssh reserves 255 for its own trouble — everything else is the server's business
            boolean connected = exit != 255 && !changed;
            // The error text is the last three stderr lines joined by spaces.
            Optional<String> error = connected ? Optional.empty() : Optional.of(lastLines(stderr));
            return new Result(connected, exit, stdout, stderr, learned, changed, error);
        } catch (IOException ex) {
            return Result.failed("cannot start " + command + ": " + ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return Result.failed("interrupted");
        } finally {
            try {
                // Runs for every return above, including the timeout and failed-start results, so
                // no known_hosts file is left behind.
                Files.deleteIfExists(knownHosts);
            } catch (IOException ignored) {
                // best effort cleanup of the throwaway file
            }
        }
    }

    /**
     * Returns "type key" from the first non-comment ssh-keyscan line whose type matches. The wait
     * allows two seconds beyond the -T value so keyscan can give up first. A timeout, start
     * failure, interruption or no match yields empty.
     */
    @Override
    public Optional<String> offeredKey(String host, int port, String type, Duration timeout) {
        try {
            // -T takes whole seconds, so sub-second timeouts are raised to 1.
            Process process = new ProcessBuilder(keyscan, "-T",
                    String.valueOf(Math.max(1, timeout.toSeconds())),
                    "-p", String.valueOf(port), "-t", type, host).start();
            CompletableFuture<String> out = read(process.getInputStream());
            // stderr is drained and discarded so keyscan cannot block on it.
            read(process.getErrorStream());
            if (!waitFor(process, timeout.toMillis() + 2000)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            for (String line : out.join().split("\n")) {
                String[] parts = line.trim().split("\\s+");
                // Keyscan lines read "host type key"; parts[1] must equal the requested type.
                if (parts.length >= 3 && !line.startsWith("#") && parts[1].equals(type)) {
                    return Optional.of(parts[1] + " " + parts[2]);
                }
            }
            return Optional.empty();
        } catch (IOException ex) {
            return Optional.empty();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * Waits up to millis for the process to end; an interrupted caller does not leave it running.
     */
    private static boolean waitFor(Process process, long millis) throws InterruptedException {
        try {
            return process.waitFor(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            process.destroyForcibly();
            throw ex;
        }
    }

    /**
     * Reads up to MAX_OUTPUT bytes on a thread of its own, then discards the rest so the child never
     * blocks writing; an I/O error yields "". A blocking read on the common pool would hold one of
     * its few threads, so the readers of concurrent connections could queue behind each other.
     */
    private static CompletableFuture<String> read(InputStream stream) {
        return CompletableFuture.supplyAsync(() -> {
            try (stream) {
                byte[] bytes = stream.readNBytes(MAX_OUTPUT);
                // keep draining so the child never blocks on a full pipe
                stream.transferTo(OutputStream.nullOutputStream());
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException ex) {
                return "";
            }
        }, Thread.ofPlatform().daemon()::start);
    }

    /**
     * Keeps the last three lines of the stripped text: "a\nb\nc\nd\n" becomes "b c d".
     */
    private static String lastLines(String text) {
        String[] lines = text.strip().split("\n");
        int from = Math.max(0, lines.length - 3);
        return String.join(" ", Arrays.copyOfRange(lines, from, lines.length)).strip();
    }
}
