/*
 * Declares how scripts run a local program and read its outcome: run takes the command, working
 * directory, environment, timeout and log file, and returns a Result.
 */
package com.cyteto.bsm2.script;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Runs local programs.
 */
public interface ProcessService {

    /**
     * Runs one command.
     *
     * @param command the program and its arguments, as a list
     * @param workDir where the program runs
     * @param log the file that receives what the program prints
     * @return what came out; the run is {@link Result#ok() ok} with exit code 0
     *         and no error
     */
    Result run(List<String> command, Path workDir, Map<String, String> environment,
            Duration timeout, Path log);

    /**
     * Holds exit code, tail and error; tail and error must be non-null, and an absent error is
     * Optional.empty().
     */
    record Result(int exit, String tail, Optional<String> error) {
        public Result {
            Objects.requireNonNull(tail, "tail");
            Objects.requireNonNull(error, "error");
        }

        public boolean ok() {
            // Both conditions are needed: exit 0 with an error, such as a timeout message, is not
            // ok, and neither is exit 1 without one.
            return exit == 0 && error.isEmpty();
        }
    }
}
