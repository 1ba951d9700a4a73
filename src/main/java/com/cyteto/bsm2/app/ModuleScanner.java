/*
 * Given the URL of a module's module.yaml, reads every regular file below the module's directory
 * into a map from a '/'-separated relative path to its UTF-8 text. Jar URLs are read by entry-name
 * prefix, file URLs by walking the parent directory; any other protocol throws
 * IllegalStateException. I/O errors become UncheckedIOException, and a bad file URI becomes
 * IllegalStateException.
 */
package com.cyteto.bsm2.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds which files a module consists of: everything below the module
 * descriptor's own directory, whether the module is a folder in development
 * or ships as a jar.
 */
final class ModuleScanner {

    private ModuleScanner() {
    }

    /** where a module's descriptor sits: modules/&lt;name&gt;/module.yaml */
    static String descriptorPath( String module ) {
        return "modules/" + module + "/module.yaml";
    }

    /**
     * The descriptor's directory, read with all its files.
     *
     * @param module the module name
     * @param descriptor module.yaml as the classloader found it (file: or jar:)
     */
    static Scanned scan( String module, URL descriptor ) {
        try {
            switch( descriptor.getProtocol() ) {
                case "jar":
                    return scanJar( module, descriptor );
                case "file":
                    // The parent of module.yaml is the module directory; toURI can throw
                    // URISyntaxException.
                    return scanDirectory( Path.of( descriptor.toURI() ).getParent() );
                default:
                    throw new IllegalStateException( "Cannot read module "
                        + module + " from " + descriptor );
            }
        }
        catch( IOException ex ) {
            throw new UncheckedIOException( "Cannot read module " + module + " from "
                + descriptor, ex );
        }
        catch( URISyntaxException ex ) {
            throw new IllegalStateException( "Cannot read module " + module + " from "
                + descriptor, ex );
        }
    }

    /**
     * @param files relative path below the directory mapped to its content
     */
    record Scanned( String origin, Map<String, String> files ) {
    }

    private static Scanned scanJar( String module, URL descriptor )
        throws IOException {
        // Without caches, getJarFile yields a JarFile of its own, so closing it below does not
        // close a shared, cached one.
        JarURLConnection connection = (JarURLConnection) descriptor.openConnection();
        connection.setUseCaches( false );
        // The trailing slash keeps module "a" from matching entries of module "ab".
        String prefix = "modules/" + module + "/";
        Map<String, String> files = new HashMap<>();
        try( JarFile jar = connection.getJarFile() ) {
            Enumeration<JarEntry> entries = jar.entries();
            while( entries.hasMoreElements() ) {
                JarEntry entry = entries.nextElement();
                if( !entry.isDirectory() && entry.getName().startsWith( prefix ) ) {
                    try( InputStream in = jar.getInputStream( entry ) ) {
                        // Strips the prefix: "modules/a/templates/x.yaml" becomes
                        // "templates/x.yaml", and the descriptor itself becomes "module.yaml".
                        files.put( entry.getName().substring( prefix.length() ),
                            new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                    }
                }
            }
            return new Scanned( jar.getName(), files );
        }
    }

    private static Scanned scanDirectory( Path directory ) throws IOException {
        Map<String, String> files = new HashMap<>();
        List<Path> paths;
        try( Stream<Path> walk = Files.walk( directory ) ) {
            // Paths are collected first, so the walk stream is closed before any file is read.
            paths = walk.filter( Files::isRegularFile ).toList();
        }
        for( Path path : paths ) {
            // Windows separators become '/', so keys look the same as those from a jar.
            String relative = directory.relativize( path ).toString().replace( '\\', '/' );
            files.put( relative, Files.readString( path, StandardCharsets.UTF_8 ) );
        }
        return new Scanned( directory.toString(), files );
    }
}
