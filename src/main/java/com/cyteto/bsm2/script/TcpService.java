/*
 * Declares a TCP reachability probe whose Result records success, the handshake time, and either
 * an error or the address that answered.
 */
package com.cyteto.bsm2.script;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/** A TCP connect attempt — does the port accept? */
public interface TcpService {

    /**
     * @param millis  how long the handshake took
     * @param address the address that answered — lets a caller pin subsequent
     *                work to the same peer
     */
    record Result(boolean connected, long millis, Optional<String> error, Optional<String> address) {

        /**
         * Null Optionals are rejected so readers of error and address never meet null.
         */
        public Result {
            Objects.requireNonNull(error, "error");
            Objects.requireNonNull(address, "address");
        }

        /**
         * A null address becomes an empty Optional instead of tripping the check above.
         */
        public static Result connected(long millis, String address) {
            return new Result(true, millis, Optional.empty(), Optional.ofNullable(address));
        }

        /**
         * Optional.of throws on a null error, so failures must carry a message.
         */
        public static Result failed(String error, long millis) {
            return new Result(false, millis, Optional.of(error), Optional.empty());
        }
    }

    Result connect(String host, int port, Duration timeout);
}
