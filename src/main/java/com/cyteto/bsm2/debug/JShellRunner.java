/*
 * Evaluates code strings with the JDK JShell API inside the running JVM. The constructor builds a
 * JShell whose engine comes from LocalProvider, a LocalExecutionControl backed by Loader and
 * SnippetClassLoader, and compiles against the class path built by classPath. run splits the input
 * into complete snippets with SourceCodeAnalysis and evaluates them in order. It stops at the
 * first exception or rejection and returns the captured output plus either the last value or the
 * collected errors. run and close are synchronized, so snippets run one at a time against one
 * shared JShell state.
 */
package com.cyteto.bsm2.debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jdk.jshell.Diag;
import jdk.jshell.EvalException;
import jdk.jshell.JShell;
import jdk.jshell.Snippet;
import jdk.jshell.SnippetEvent;
import jdk.jshell.SourceCodeAnalysis;
import jdk.jshell.execution.LoaderDelegate;
import jdk.jshell.execution.LocalExecutionControl;
import jdk.jshell.spi.ExecutionControl;
import jdk.jshell.spi.ExecutionControlProvider;
import jdk.jshell.spi.ExecutionEnv;

/**
 * Runs snippets in the JVM of the service.
 *
 * <p>The snippets share one scope for all connections, only one snippet runs at a time.
 *
 * <p>This class loads the snippet classes into its own class loader via {@code defineClass} and
 * executes them locally.
 */
public final class JShellRunner implements DebugServer.Runner, AutoCloseable {

    /**
     * One JShell for the whole life of this object, so declarations persist across calls and
     * connections.
     */
    private final JShell shell;
    /**
     * Reset at the start of each run and after startup, so a result holds only output written
     * during that call.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    /**
     * @param startup snippets run once on construction; a failing one throws.
     */
    public JShellRunner( List<String> startup ) {

        // The snippet classes use the class loader of this class as parent; the class path is
        // passed to the compiler explicitly.
        ClassLoader parent = JShellRunner.class.getClassLoader();
        // No parameters reach LocalProvider.generate (Map.of()); the class path option lets
        // snippets compile against the service's classes.
        shell = JShell.builder()
                .executionEngine( new LocalProvider( parent ), Map.of() )
                .compilerOptions( "--class-path", classPath( parent ) )
                .build();
        // Passed before the startup snippets run, so their output can appear in the startup error
        // message.
        Debug.output( buffer );

        for( String snippet : startup ) {
            // Startup goes through run, so it follows the same splitting and error rules as
            // requests.
            DebugServer.Result result = run( snippet );
            if( !result.ok() ) {
                // The object never leaves a failing constructor, so the shell is closed here.
                shell.close();
                throw new IllegalStateException( "Debug port startup snippet failed: "
                        + snippet + "\n" + result.output() );
            }
        }
        // Startup output is dropped so the first request does not see it.
        buffer.reset();

    }


    @Override
    public synchronized DebugServer.Result run( String code ) {

        buffer.reset();
        Debug.output( buffer );
        StringBuilder errors = new StringBuilder();
        // Stays empty when no evaluated snippet yields a value.
        String last = "";

        SourceCodeAnalysis analysis = shell.sourceCodeAnalysis();
        String rest = code;
        // For "int a = 1; a + 1", the first pass evaluates "int a = 1;" with rest "a + 1", and the
        // second evaluates "a + 1", so last becomes "2".
        while( !rest.isBlank() ) {
            SourceCodeAnalysis.CompletionInfo info = analysis.analyzeCompletion( rest );
            // EMPTY means only whitespace or comments remain.
            if( info.completeness() == SourceCodeAnalysis.Completeness.EMPTY ) {
                break;
            }
            // An unfinished rest, such as an unclosed brace, is reported and not evaluated;
            // snippets evaluated earlier in this call keep their effects.
            if( !info.completeness().isComplete() ) {
                errors.append( "Incomplete code: " ).append( rest.strip() ).append( '\n' );
                break;
            }
            // rest is advanced before evaluation so the loop always moves forward.
            rest = info.remaining();
            for( SnippetEvent event : shell.eval( info.source() ) ) {
                if( event.exception() != null ) {
                    errors.append( describe( event.exception() ) );
                }
                else if( event.status() == Snippet.Status.REJECTED ) {
                    for( Diag diag : shell.diagnostics( event.snippet() ).toList() ) {
                        errors.append( diag.getMessage( Locale.ROOT ) ).append( '\n' );
                    }
                    errors.append( "in: " ).append( event.snippet().source().strip() ).append( '\n' );
                }
                else if( event.value() != null && event.causeSnippet() == null ) {
                    last = event.value();
                }
            }
            // The first failing snippet stops the rest of this call.
            if( !errors.isEmpty() ) {
                break;
            }
        }

        String output = buffer.toString( StandardCharsets.UTF_8 );
        if( !errors.isEmpty() ) {
            // On failure the result is empty, and the output is the captured text followed by the
            // errors.
            return new DebugServer.Result( false, output + errors, "" );
        }
        return new DebugServer.Result( true, output, last );
    }


    private static String describe( Exception exception ) {
        StringWriter text = new StringWriter();
        // In an EvalException, getExceptionClassName gives the class of the exception the snippet
        // threw; String.valueOf writes a null message as "null".
        if( exception instanceof EvalException eval ) {
            text.append( eval.getExceptionClassName() ).append( ": " )
                    .append( String.valueOf( eval.getMessage() ) ).append( '\n' );
            for( StackTraceElement element : eval.getStackTrace() ) {
                text.append( "\tat " ).append( element.toString() ).append( '\n' );
            }
            Throwable cause = eval.getCause();
            if( cause != null ) {
                text.append( "Caused by: " );
                cause.printStackTrace( new PrintWriter( text ) );
            }
        }
        else {
            exception.printStackTrace( new PrintWriter( text ) );
        }
        return text.toString();
    }


    @Override
    public synchronized void close() {
        // Being synchronized, it waits for a running snippet to finish.
        shell.close();
    }


    /**
     * The system class path, the file URLs of the loader chain and the location of this class –
     * without duplicates.
     */
    private static String classPath( ClassLoader loader ) {
        // LinkedHashSet keeps first-seen order and drops duplicates, with the system class path
        // first.
        Set<String> entries = new LinkedHashSet<>( List.of(
                System.getProperty( "java.class.path" ).split( File.pathSeparator ) ) );
        // Walks from the given loader up to the bootstrap loader, whose parent is null.
        for( ClassLoader l = loader; l != null; l = l.getParent() ) {
            if( l instanceof URLClassLoader urls ) {
                for( URL url : urls.getURLs() ) {
                    // Only file URLs can become file-system paths; other URLs are skipped.
                    if( "file".equals( url.getProtocol() ) ) {
                        entries.add( toPath( url ) );
                    }
                }
            }
        }
        // Adds the jar or directory holding this class, even when no URLClassLoader in the chain
        // lists it.
        CodeSource source = JShellRunner.class.getProtectionDomain().getCodeSource();
        if( source != null && source.getLocation() != null
                && "file".equals( source.getLocation().getProtocol() ) ) {
            entries.add( toPath( source.getLocation() ) );
        }
        // Drops an empty entry, such as one produced by empty segments of java.class.path.
        entries.remove( "" );
        return String.join( File.pathSeparator, entries );
    }


    private static String toPath( URL url ) {
        try {
            // Going through the URI decodes escapes, for example %20 to a space.
            return Path.of( url.toURI() ).toString();
        } catch( URISyntaxException ex ) {
            // Raised inside the constructor, so that constructor fails.
            throw new IllegalStateException( ex );
        }
    }


    /** JShell requires an {@link ExecutionControlProvider} under which the engine is selected. */
    private record LocalProvider( ClassLoader parent ) implements ExecutionControlProvider {

        @Override
        public String name() {
            return "bsm2-local";
        }

        @Override
        public ExecutionControl generate( ExecutionEnv env, Map<String, String> parameters ) {
            // Each call builds a new Loader and with it a new SnippetClassLoader.
            return new LocalExecutionControl( new Loader( parent ) );
        }

    }


    /** Loads the snippet classes into a class loader of its own and registers them in the engine. */
    private static final class Loader implements LoaderDelegate {

        private final SnippetClassLoader loader;
        /**
         * Maps each installed name to its class; findClass looks here before asking the loader.
         */
        private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

        Loader( ClassLoader parent ) {
            loader = new SnippetClassLoader( parent );
        }

        @Override
        public void load( ExecutionControl.ClassBytecodes[] bytecodes )
                throws ExecutionControl.ClassInstallException {
            // Tells JShell which classes were installed before a failure.
            boolean[] installed = new boolean[ bytecodes.length ];
            try {
                // All bytecode is queued before any class is loaded, so classes of one batch that
                // refer to each other can find each other's bytes.
                for( int i = 0; i < bytecodes.length; i++ ) {
                    loader.define( bytecodes[ i ].name(), bytecodes[ i ].bytecodes() );
                }
                List<Class<?>> loaded = new ArrayList<>();
                for( int i = 0; i < bytecodes.length; i++ ) {
                    // loadClass asks the parent first and only then reaches findClass, which
                    // consumes the queued bytes.
                    Class<?> type = loader.loadClass( bytecodes[ i ].name() );
                    classes.put( bytecodes[ i ].name(), type );
                    loaded.add( type );
                    installed[ i ] = true;
                }
                // Resolve the methods of all new classes up front.
                for( Class<?> type : loaded ) {
                    type.getDeclaredMethods();
                }
            } catch( Throwable ex ) {
                // Throwable is caught because defining and linking classes report problems as
                // Errors, which become an install failure here.
                throw new ExecutionControl.ClassInstallException( "load: " + ex.getMessage(), installed );
            }
        }

        @Override
        public void classesRedefined( ExecutionControl.ClassBytecodes[] bytecodes ) {
            // Keeps the new bytecode of redefined snippet classes for their next definition.
            for( ExecutionControl.ClassBytecodes code : bytecodes ) {
                // Only queues the bytes; a class is defined from them when the loader is next
                // asked for that name.
                loader.define( code.name(), code.bytecodes() );
            }
        }

        @Override
        public void addToClasspath( String path ) throws ExecutionControl.NotImplementedException {
            // Every attempt to add to the class path fails.
            throw new ExecutionControl.NotImplementedException(
                    "The debug port has a fixed class path" );
        }

        @Override
        public Class<?> findClass( String name ) throws ClassNotFoundException {
            Class<?> type = classes.get( name );
            // Names not installed by load, including the service's own classes, go through the
            // loader and its parents.
            return type != null ? type : loader.loadClass( name );
        }

    }


    /** Defines the snippet classes from their pending bytecode. */
    private static final class SnippetClassLoader extends ClassLoader {

        private final Map<String, byte[]> pending = new ConcurrentHashMap<>();

        SnippetClassLoader( ClassLoader parent ) {
            // The name identifies this loader in class loader descriptions.
            super( "bsm2-debug-snippets", parent );
        }

        void define( String name, byte[] bytes ) {
            pending.put( name, bytes );
        }

        @Override
        protected Class<?> findClass( String name ) throws ClassNotFoundException {
            // remove consumes the bytes, so each queued bytecode is defined at most once.
            byte[] bytes = pending.remove( name );
            if( bytes == null ) {
                throw new ClassNotFoundException( name );
            }
            return defineClass( name, bytes, 0, bytes.length );
        }

    }

}
