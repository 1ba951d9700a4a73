/*
 * Declares SSH access for scripts. A Target names the host, port, optional user, alias, known host
 * key and options; run and sftp use a Target, and offeredKey takes a host and port. A Result
 * reports whether the session connected, the exit code, the output, a learned host key and whether
 * the host key changed.
 */
package com.cyteto.bsm2.script;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Runs a command on a machine and moves files onto it over SSH.
 */
public interface SshService {

    /**
     * @param user {@code Optional.empty()} for none given
     * @param alias {@code ""} for none
     * @param hostKey {@code Optional.empty()} when no host key is known yet
     * @param options further options, copied
     */
    record Target(String host, int port, Optional<String> user, String alias,
            Optional<String> hostKey, List<String> options) {
        /**
         * Port is not validated here, while the other reference components must be non-null.
         */
        public Target {
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(user, "user");
            Objects.requireNonNull(alias, "alias");
            Objects.requireNonNull(hostKey, "hostKey");
            // List.copyOf rejects a null list or null elements and makes options unmodifiable, so
            // later changes to the caller's list do not reach the target.
            options = List.copyOf(options);
        }
    }

    /**
     * {@code connected} means the session was established; {@link #failed(String)}
     * is a result that did not connect.
     */
    record Result(boolean connected, int exit, String out, String err, Optional<String> learnedKey,
            boolean hostKeyChanged, Optional<String> error) {
        /**
         * Strings and optionals must be present; absence is expressed as an empty string or
         * Optional.empty().
         */
        public Result {
            Objects.requireNonNull(out, "out");
            Objects.requireNonNull(err, "err");
            Objects.requireNonNull(learnedKey, "learnedKey");
            Objects.requireNonNull(error, "error");
        }

        public static Result failed(String error) {
            // For example, failed of timeout has connected false, exit -1, empty output, no
            // learned key, no host key change and timeout as its error.
            return new Result(false, -1, "", "", Optional.empty(), false, Optional.of(error));
        }
    }

    /**
     * Runs the script over a session.
     */
    Result run(Target target, String script, Duration timeout);

    /**
     * Runs the batch of {@code sftp} commands.
     */
    Result sftp(Target target, String batch, Duration timeout);

    /**
     * The host key of the given type that the host offers, if any.
     */
    Optional<String> offeredKey(String host, int port, String type, Duration timeout);
}
