/*
 * Describes a distribution as a name, an ordered list of module names and an optional directory.
 * load reads distribution.yaml from a directory, checks keys, name and modules, and collects every
 * problem before throwing a single SourceException; only a clean file yields a value, carrying
 * that directory. Built with of, the directory is empty, so overlays, icon and seed are all empty.
 */
package com.cyteto.bsm2.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A distribution: modules bundled under a name you chose.
 *
 * It lists its modules by name and nothing else.
 *
 * Reading is strict: an unknown key, a missing name, a name not matching the
 * directory and a malformed or repeated module are reported all at once
 * ({@link com.cyteto.bsm2.source.SourceException}), not one by one.
 *
 * @param modules the distribution's modules, by name, in the order they are read
 * @param directory the directory the file was read from; absent when built from
 *        memory, where there are no overlays and no icon
 */
public record Distribution( String name, List<String> modules,
    Optional<Path> directory ) {

    /** The file a distribution directory sets itself up with. */
    public static final String FILE = "distribution.yaml";

    /** The directory name an installed distribution may have instead of its own name. */
    public static final String INSTALLED = "distribution";

    /** The icon a distribution directory brings, optional. */
    public static final String ICON = "icon.svg";

    /**
     * The only allowed top-level keys; anything else becomes an "Unknown key" problem.
     */
    private static final Set<String> KEYS = Set.of( "name", "modules" );

    public Distribution {
        Objects.requireNonNull( name, "name" );
        // List.copyOf gives an unmodifiable copy and rejects a null list or null elements.
        modules = List.copyOf( modules );
        Objects.requireNonNull( directory, "directory" );
    }

    /** for tests and for building in code; carries no overlays */
    public static Distribution of( String name, List<String> modules ) {
        return new Distribution( name, modules, Optional.empty() );
    }

    public static Distribution load( Path directory ) {
        Path file = directory.resolve( FILE );
        String content;
        try {
            // A read failure is not collected as a problem; it is thrown at once, unchecked.
            content = Files.readString( file, StandardCharsets.UTF_8 );
        }
        catch( IOException ex ) {
            throw new UncheckedIOException( "Cannot read " + file, ex );
        }
        String path = file.toString();
        JsonNode root = new YamlReader().read( path, content );

        List<Problem> problems = new ArrayList<>();
        for( Map.Entry<String, JsonNode> entry : root.properties() ) {
            if( !KEYS.contains( entry.getKey() ) ) {
                problems.add( new Problem( YamlReader.location( path, entry.getValue() ),
                    "Unknown key " + entry.getKey() + "; expected modules, name" ) );
            }
        }

        JsonNode name = root.get( "name" );
        if( name == null || !name.isTextual() ) {
            problems.add( new Problem( YamlReader.location( path, root ), "Missing name" ) );
        }
        else if( !name.asText().equals( directory.getFileName().toString() )
            && !directory.getFileName().toString().equals( INSTALLED ) ) {
            problems.add( new Problem( YamlReader.location( path, name ),
                "Distribution " + name.asText() + " must be in a directory named " + name.asText() ) );
        }

        List<String> modules = new ArrayList<>();
        JsonNode list = root.get( "modules" );
        // When the key is absent, the problem points at the root node.
        if( list == null || !list.isArray() ) {
            problems.add( new Problem( YamlReader.location( path, list == null ? root : list ),
                "Expected a list of modules" ) );
        }
        else {
            for( JsonNode module : list ) {
                if( !module.isTextual() ) {
                    problems.add( new Problem( YamlReader.location( path, module ),
                        "A module is a name" ) );
                }
                else if( modules.contains( module.asText() ) ) {
                    problems.add( new Problem( YamlReader.location( path, module ),
                        "Module " + module.asText() + " is listed twice" ) );
                }
                else {
                    modules.add( module.asText() );
                }
            }
        }

        // Reaching the return means name was present and textual, so name.asText() is safe there.
        if( !problems.isEmpty() ) {
            throw new SourceException( path, problems );
        }
        return new Distribution( name.asText(), modules, Optional.of( directory ) );
    }

    /**
     * The overlays directory of the distribution.
     */
    public Optional<Path> overlays() {
        // Resolved only; unlike icon, the directory's existence is not checked, nor for seed.
        return directory.map( d -> d.resolve( "overlays" ) );
    }

    /**
     * The icon a distribution brings, if the file exists.
     */
    public Optional<Path> icon() {
        // Empty when the file is absent or not a regular file.
        return directory.map( d -> d.resolve( ICON ) )
            .filter( file -> Files.isRegularFile( file ) );
    }

    /**
     * The distribution's own seed directory.
     */
    public Optional<Path> seed() {
        return directory.map( d -> d.resolve( "seed" ) );
    }
}
