/*
 * Holds one module's descriptor data and its resource files as a sorted, unmodifiable map from
 * path to content, and selects files by folder and extension. File paths are relative to the
 * module root and also build the modules/<name>/ paths used in messages.
 */
package com.cyteto.bsm2.app;

import com.cyteto.bsm2.template.ActionDef;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * One module as read from its descriptor: which other modules it sorts
 * after, its Java package, its resource files (each module a folder under
 * {@code modules/}) and the app-level actions declared in the
 * {@code actions:} block of its {@code module.yaml}.
 */
public record AppModule (

    String name,
    Optional<String> javaPackage,
    List<String> depends,
    String origin,                          // where the module was found, for messages
    Map<String, String> files,              // path relative to the module's root → content
    List<ActionDef> actions                 // from module.yaml's actions: block

) {

    public AppModule {
        Objects.requireNonNull ( name, "name" );
        Objects.requireNonNull ( javaPackage, "javaPackage" );
        Objects.requireNonNull ( origin, "origin" );
        depends = List.copyOf ( depends );
        // Copying into a TreeMap sorts the keys, which is why list() returns names in order. The
        // wrapper blocks changes through this record.
        files = Collections.unmodifiableMap ( new TreeMap<> ( files ) );
        actions = List.copyOf ( actions );
    }

    /** A module that declares no actions. */
    public AppModule ( String name, Optional<String> javaPackage, List<String> depends,
                       String origin, Map<String, String> files ) {
        // Used when module.yaml is not parsed, and keeps the actions list empty.
        this ( name, javaPackage, depends, origin, files, List.of() );
    }

    /** The location-style path used in problem messages. */
    public String resourcePath ( String file ) {
        return "modules/" + name + "/" + file;
    }

    /**
     * The files inside {@code directory} with the given extension, directly
     * ({@code templates/*.yaml} style), sorted by name.
     */
    public List<String> list ( String directory, String extension ) {

        // A directory given with or without a trailing slash selects the same files.
        String prefix = directory.endsWith ( "/" ) ? directory : directory + "/";
        // Only direct children qualify. With prefix templates/, templates/a.yaml is kept, while
        // templates/old/b.yaml has a further slash and is dropped.
        return files.keySet().stream()
            .filter ( f -> f.startsWith ( prefix ) && f.indexOf ( '/', prefix.length() ) < 0
                && f.endsWith ( extension ) )
            .toList();

    }

}
