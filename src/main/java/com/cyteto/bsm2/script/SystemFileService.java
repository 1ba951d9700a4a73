/*
 * File access on the local file system with java.nio.file. Paths are taken under the root given to
 * the constructor, so relative input resolves there. Listings and reads answer empty when the
 * directory or file cannot be read; write and delete throw, so a failed change is never silent.
 */
package com.cyteto.bsm2.script;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A {@link FileService} on {@link Files}, rooted at a directory: relative paths
 * resolve under it, absolute ones are used as they are.
 */
public final class SystemFileService implements FileService {

    /** Made absolute once, so a root such as the empty path means the working directory of now. */
    private final Path root;

    public SystemFileService( Path root ) {
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public Path root() {
        return root;
    }

    @Override
    public List<String> directories( Path dir ) {
        return names( dir, Files::isDirectory );
    }

    @Override
    public List<String> files( Path dir ) {
        return names( dir, Files::isRegularFile );
    }

    @Override
    public Optional<String> read( Path file ) {
        try {
            return Optional.of( Files.readString( at( file ) ) );
        }
        catch (IOException ex) {
            // A missing, unreadable or non-UTF-8 file all answer empty, as the interface promises
            // the content only "if it can be read".
            return Optional.empty();
        }
    }

    @Override
    public void write( Path file, String content ) {
        try {
            // Creates the file or replaces its whole content; a missing parent directory fails.
            Files.writeString( at( file ), content );
        }
        catch (IOException ex) {
            throw new UncheckedIOException( "Cannot write " + at( file ) + ": " + ex.getMessage(), ex );
        }
    }

    @Override
    public boolean exists( Path file ) {
        return Files.exists( at( file ) );
    }

    @Override
    public void delete( Path file ) {
        try {
            // A file that is already gone counts as deleted; a non-empty directory fails.
            Files.deleteIfExists( at( file ) );
        }
        catch (IOException ex) {
            throw new UncheckedIOException( "Cannot delete " + at( file ) + ": " + ex.getMessage(), ex );
        }
    }

    /** The names of the entries of dir that pass the test, sorted; empty if dir cannot be listed. */
    private List<String> names( Path dir, Predicate<Path> kind ) {
        try (Stream<Path> entries = Files.list( at( dir ) )) {
            return entries.filter( kind ).map( p -> p.getFileName().toString() ).sorted().toList();
        }
        catch (IOException ex) {
            return List.of();
        }
    }

    /** A relative path handed in directly, not through path(), still resolves under the root. */
    private Path at( Path path ) {
        return root.resolve( path );
    }

}
