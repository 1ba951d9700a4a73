/*
 * Collects the services a script can reach and fills any that are left out with services that
 * answer with failures or empty results. The canonical constructor rejects null, and every shorter
 * constructor and the local factory chain into it. Missing slots are filled with the UNAVAILABLE
 * constants or with lambdas. real wires up the JDK and system implementations for a machine.
 */
package com.cyteto.bsm2.script;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The outside world a script may use: TLS, SSH, HTTP, DNS, local processes,
 * files and TCP. A service that is not available answers with a failure or
 * nothing.
 */
public record Services(TlsService tls, SshService ssh, HttpService http, DnsService dns,
        ProcessService process, FileService files, TcpService tcp) {

    /**
     * All seven are required, so a caller that lacks a service must pass one of the unavailable
     * ones.
     */
    public Services {
        Objects.requireNonNull(tls, "tls");
        Objects.requireNonNull(ssh, "ssh");
        Objects.requireNonNull(http, "http");
        Objects.requireNonNull(dns, "dns");
        Objects.requireNonNull(process, "process");
        Objects.requireNonNull(files, "files");
        Objects.requireNonNull(tcp, "tcp");
    }

    /**
     * Four services, without processes, files and TCP.
     */
    public Services(TlsService tls, SshService ssh, HttpService http, DnsService dns) {
        // Goes through the canonical constructor, so the four given services are null-checked too.
        this(tls, ssh, http, dns, UNAVAILABLE_PROCESS, UNAVAILABLE_FILES, UNAVAILABLE_TCP);
    }

    /**
     * Five services, with TCP but without processes and files.
     */
    public Services(TlsService tls, SshService ssh, HttpService http, DnsService dns, TcpService tcp) {
        this(tls, ssh, http, dns, UNAVAILABLE_PROCESS, UNAVAILABLE_FILES, tcp);
    }

    /**
     * Six services, without TCP.
     */
    public Services(TlsService tls, SshService ssh, HttpService http, DnsService dns,
            ProcessService process, FileService files) {
        this(tls, ssh, http, dns, process, files, UNAVAILABLE_TCP);
    }

    /**
     * A service set that answers nothing but TLS.
     */
    public Services(TlsService tls) {
        // Chains to the four-service constructor, so processes, files and TCP are unavailable as
        // well; DNS returns an empty list for every host.
        this(tls, UNAVAILABLE_SSH, (url, timeout) -> HttpService.Response.failed("HTTP is not available here", 0),
                host -> List.of());
    }

    /**
     * The services of this machine: local processes and files. TLS, SSH, HTTP and
     * TCP are unavailable, and DNS answers nothing.
     */
    public static Services local(ProcessService process, FileService files) {
        // Uses the six-service constructor, which leaves TCP unavailable.
        return new Services((host, port, timeout) -> TlsService.TlsInfo
                .unreachable("TLS is not available here"), UNAVAILABLE_SSH,
                (url, timeout) -> HttpService.Response.failed("HTTP is not available here", 0), host -> List.of(),
                process, files);
    }

    /**
     * Every call fails with a fixed message.
     */
    private static final TcpService UNAVAILABLE_TCP = (host, port,
            timeout) -> TcpService.Result.failed("TCP is not available here", 0);

    /**
     * Exit -1 together with an error, so Result.ok is false.
     */
    private static final ProcessService UNAVAILABLE_PROCESS = (command, workDir, environment, timeout,
            log) -> new ProcessService.Result(-1, "", Optional.of("Processes are not available here"));

    /**
     * Reads answer empty or false, while write and delete throw IllegalStateException, so a change
     * is never lost silently.
     */
    private static final FileService UNAVAILABLE_FILES = new FileService() {
        @Override
        public List<String> directories(Path directory) {
            return List.of();
        }

        @Override
        public List<String> files(Path directory) {
            return List.of();
        }

        @Override
        public Optional<String> read(Path file) {
            return Optional.empty();
        }

        @Override
        public void write(Path file, String content) {
            throw new IllegalStateException("Files are not available here");
        }

        @Override
        public boolean exists(Path path) {
            return false;
        }

        @Override
        public void delete(Path path) {
            throw new IllegalStateException("Files are not available here");
        }
    };

    /**
     * The services of a machine with a {@code work} directory; files are resolved
     * against the current directory.
     */
    public static Services real(Path work) {
        // The empty path is the current directory, so relative file paths resolve against it.
        return real(work, Path.of(""));
    }

    /** The services of a machine with a {@code work} directory and a file {@code root}. */
    public static Services real(Path work, Path root) {
        // SSH keeps its files under work/ssh, and file access is rooted at root.
        return new Services(new JdkTlsService(), new SystemSshService(work.resolve("ssh")),
                new JdkHttpService(), new JdkDnsService(),
                new SystemProcessService(), new SystemFileService(root), new JdkTcpService());
    }

    /**
     * Both commands fail without connecting, and no host key is ever offered.
     */
    private static final SshService UNAVAILABLE_SSH = new SshService() {
        @Override
        public SshService.Result run(SshService.Target target, String script, Duration timeout) {
            return SshService.Result.failed("SSH is not available here");
        }

        @Override
        public SshService.Result sftp(SshService.Target target, String batch, Duration timeout) {
            return SshService.Result.failed("SSH is not available here");
        }

        @Override
        public Optional<String> offeredKey(String host, int port, String type, Duration timeout) {
            return Optional.empty();
        }
    };
}
