/*
 * The script services that AppRuntime hands to the scripts, each doing its real work: HTTP, DNS,
 * TCP and TLS through the example's Probe action on the API, SSH against a local sshd that the
 * test starts on a loopback port, processes and files on this machine.
 */
package com.cyteto.bsm2.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyteto.bsm2.server.ExampleServer;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the services that Services.real builds against live endpoints on this machine: the app's
 * own HTTP port, a freed port, a name under .invalid, a TLS server with a keytool certificate, an
 * sshd on loopback with throwaway keys, and shell processes. The probe test reaches the network
 * services only through the example's Probe action, while the other tests call SshService,
 * ProcessService and FileService directly. Each test works in JUnit temporary folders, and the ssh
 * test is skipped, not failed, where no sshd binary exists. A shared helper checks that
 * interrupting a call blocked in a child process also ends that child.
 */
class ServicesTest {

  /**
   * Ten seconds for ssh, sftp and process runs, so that only the deliberate 3-second case times
   * out.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds( 10 );

  private static void exec( Path directory, String... command ) throws Exception {
    // Merging stderr into stdout lets one read drain both, and the text goes into the failure
    // message.
    Process process = new ProcessBuilder( command ).directory( directory.toFile() )
        .redirectErrorStream( true ).start();
    // Reads to the end before waitFor, so a command with a lot of output cannot block on a full
    // pipe.
    String output = new String( process.getInputStream().readAllBytes() );
    assertEquals( 0, process.waitFor(), String.join( " ", command ) + ": " + output );
  }

  /** a port that nothing listens on once the probe socket is closed */
  private static int freePort() throws Exception {
    // Port 0 lets the system pick any free port, which the close then releases.
    try( ServerSocket free = new ServerSocket( 0 ) ) {
      return free.getLocalPort();
    }
  }

  /**
   * Runs call on a thread of its own, interrupts that thread a second after the call has started
   * a child process (an ssh client is connected by then), and expects the child to end soon after.
   */
  private static void anInterruptedCallEndsItsChild( Runnable call ) throws Exception {
    // A snapshot of the existing children, so the child that the call starts can be told apart.
    Set<ProcessHandle> before = ProcessHandle.current().children().collect( Collectors.toSet() );
    Thread caller = Thread.ofPlatform().start( call );
    Optional<ProcessHandle> child = Optional.empty();
    while( child.isEmpty() ) {
      Thread.sleep( 50 );
      child = ProcessHandle.current().children().filter( p -> !before.contains( p ) ).findFirst();
    }
    Thread.sleep( 1000 );
    caller.interrupt();
    // join only returns once the call has returned after the interrupt, well before its 60-second
    // sleep would end.
    caller.join();
    // get throws a TimeoutException and fails the test if the child lives past 10 seconds.
    child.get().onExit().get( 10, TimeUnit.SECONDS );
  }

  /** A TLS server on all addresses with a self-signed certificate for localhost, made by keytool. */
  private static ServerSocket tlsServer( Path directory ) throws Exception {
    // keytool is taken from the running JDK's java.home. The dns:localhost SAN is what the probe
    // reports as names [localhost], and a self-signed pair makes subject and issuer both CN=Probe
    // Test.
    exec( directory, Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(),
        "-genkeypair", "-alias", "probe", "-keyalg", "RSA", "-dname", "CN=Probe Test",
        "-ext", "san=dns:localhost", "-validity", "30", "-keystore", "tls.p12",
        "-storetype", "PKCS12", "-storepass", "changeit" );
    KeyStore store = KeyStore.getInstance( "PKCS12" );
    try( FileInputStream in = new FileInputStream( directory.resolve( "tls.p12" ).toFile() ) ) {
      store.load( in, "changeit".toCharArray() );
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    keys.init( store, "changeit".toCharArray() );
    SSLContext context = SSLContext.getInstance( "TLS" );
    // The null trust managers and random source take the defaults, since the server asks no
    // certificate of its clients.
    context.init( keys.getKeyManagers(), null, null );
    // Port 0, a backlog of 10 and a null bind address (all addresses), so both localhost and [::1]
    // reach it.
    SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket( 0, 10, null );
    // A daemon thread, so it cannot keep the JVM alive. Closing the server makes accept throw, and
    // the loop then ends on isClosed.
    Thread.ofPlatform().daemon().start( () -> {
      while( !server.isClosed() ) {
        try( SSLSocket socket = (SSLSocket) server.accept() ) {
          // The handshake is what hands the certificate to the probe, and try-with-resources
          // closes the socket right after.
          socket.startHandshake();
        } catch( Exception ignored ) {
          // a probe that closes early or refuses the certificate
        }
      }
    } );
    return server;
  }

  private static String probe( ExampleServer app, String url ) throws Exception {
    // The URL goes into the JSON text unescaped, which holds for these URLs, which have no quotes
    // or backslashes.
    return ExampleServer.json( app.post( "/api/app/actions/Probe", "{\"inputs\":{\"Url\":\"" + url + "\"}}" ) )
        .toString();
  }

  @Test
  void theProbeActionAnswersFromHttpDnsTcpAndTls( @TempDir Path root, @TempDir Path tls ) throws Exception {
    // Taken before anything starts and left closed, so the probe finds it refused.
    int closed = freePort();
    try( ExampleServer app = new ExampleServer( root, Map.of() ); ServerSocket server = tlsServer( tls ) ) {
      app.loginAdmin();
      int port = app.server.port();
      String health = probe( app, "http://localhost:" + port + "/api/health" );
      assertTrue( health.contains( "DNS localhost: [127.0.0.1" ) && health.contains( "TCP " + port + ": open" )
          && health.contains( "HTTP 200" ), health );
      String refused = probe( app, "http://localhost:" + closed + "/" );
      // "HTTP 0" is what the probe reports when no HTTP answer came.
      assertTrue( refused.contains( "TCP " + closed + ": closed" ) && refused.contains( "HTTP 0, " ), refused );
      // Names under .invalid never resolve, so the DNS list is empty.
      assertTrue( probe( app, "http://no-such-host.invalid/" ).contains( "DNS no-such-host.invalid: []" ) );
      String certificate = probe( app, "https://localhost:" + server.getLocalPort() + "/" );
      // "trusted false" because the self-signed certificate is not in the default trust store.
      assertTrue( certificate.contains( "TLS: CN=Probe Test, issuer CN=Probe Test, until " )
          && certificate.contains( "names [localhost], trusted false" ), certificate );
      // An address literal has no SNI form; the certificate is read without.
      String literal = probe( app, "https://[::1]:" + server.getLocalPort() + "/" );
      assertTrue( literal.contains( "TLS: CN=Probe Test, issuer CN=Probe Test, until " ), literal );
    }
  }

  @Test
  void sshRunsACommandAndABatchAndReportsAChangedHostKey( @TempDir Path dir ) throws Exception {
    Path sshd = Path.of( "/usr/sbin/sshd" );
    assumeTrue( Files.isExecutable( sshd ), "no OpenSSH server here; .ci/run installs it" );
    // Three keys without passphrases: host is sshd's key, other stands for a changed host key, and
    // user logs in.
    exec( dir, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "host" );
    exec( dir, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "other" );
    exec( dir, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "user" );
    Files.copy( dir.resolve( "user.pub" ), dir.resolve( "authorized_keys" ) );
    // sshd refuses to start without its privilege separation directory.
    Files.createDirectories( Path.of( "/run/sshd" ) );
    int port = freePort();
    // -D keeps sshd in the foreground, -e sends its log to stderr (captured in sshd.log), and -f
    // /dev/null leaves only the -o options in force. StrictModes=no accepts the temporary folder's
    // permissions.
    Process server = new ProcessBuilder( sshd.toString(), "-D", "-e", "-f", "/dev/null", "-p", String.valueOf( port ),
        "-o", "ListenAddress=127.0.0.1", "-o", "HostKey=" + dir.resolve( "host" ),
        "-o", "AuthorizedKeysFile=" + dir.resolve( "authorized_keys" ), "-o", "StrictModes=no",
        "-o", "PidFile=none", "-o", "UsePAM=no", "-o", "Subsystem=sftp internal-sftp" ).redirectErrorStream( true )
        .redirectOutput( dir.resolve( "sshd.log" ).toFile() ).start();
    try {
      SshService ssh = Services.real( dir.resolve( "work" ), dir ).ssh();
      // Drops the trailing comment field of the public key line, so "type key comment" becomes
      // "type key", the form offeredKey answers with.
      String hostKey = Files.readString( dir.resolve( "host.pub" ) ).strip().replaceAll( " \\S+$", "" );
      Optional<String> offered = Optional.empty();
      // Up to 50 tries, each waiting up to 2 s and then 100 ms apart, because sshd may not be
      // listening yet.
      for( int i = 0; i < 50 && offered.isEmpty(); i++ ) {
        offered = ssh.offeredKey( "127.0.0.1", port, "ssh-ed25519", Duration.ofSeconds( 2 ) );
        if( offered.isEmpty() ) Thread.sleep( 100 );
      }
      // The sshd log is the failure message, for when the server never came up.
      assertEquals( Optional.of( hostKey ), offered, Files.readString( dir.resolve( "sshd.log" ) ) );
      List<String> options = List.of( "-i", dir.resolve( "user" ).toString(), "-o", "IdentitiesOnly=yes" );
      // Logs in as the user running the test, with the key just read pinned as the expected host
      // key.
      SshService.Target target = new SshService.Target( "127.0.0.1", port,
          Optional.of( System.getProperty( "user.name" ) ), "local", offered, options );

      // The remote exit status 3 comes through as exit, and out holds stdout exactly.
      SshService.Result run = ssh.run( target, "echo hello; exit 3", TIMEOUT );
      assertTrue( run.connected(), run.toString() );
      assertEquals( 3, run.exit() );
      assertEquals( "hello\n", run.out() );
      Files.writeString( dir.resolve( "sent.txt" ), "sent" );
      // A one-line sftp batch. Both paths are absolute on this same machine, and the newline ends
      // the line.
      SshService.Result batch = ssh.sftp( target, "put " + dir.resolve( "sent.txt" ) + " "
          + dir.resolve( "received.txt" ) + "\n", TIMEOUT );
      assertEquals( 0, batch.exit(), batch.toString() );
      assertEquals( "sent", Files.readString( dir.resolve( "received.txt" ) ) );

      String other = Files.readString( dir.resolve( "other.pub" ) ).strip().replaceAll( " \\S+$", "" );
      // Same endpoint, but with the other key as the expected host key.
      SshService.Result changed = ssh.run( new SshService.Target( "127.0.0.1", port, target.user(), "local",
          Optional.of( other ), options ), "echo never", TIMEOUT );
      assertTrue( changed.hostKeyChanged() && !changed.connected(), changed.toString() );
      // sleep 60 against the 10-second TIMEOUT, so only the interrupt can end it in time.
      anInterruptedCallEndsItsChild( () -> ssh.run( target, "sleep 60", TIMEOUT ) );
    } finally {
      // Runs even when an assertion fails, and the wait is bounded so sshd does not outlive the
      // test.
      server.destroy();
      server.waitFor( 10, TimeUnit.SECONDS );
    }
  }

  @Test
  void aProcessLogsItsOutputAndIsKilledPastItsTimeout( @TempDir Path dir ) throws Exception {
    ProcessService processes = Services.real( dir, dir ).process();
    Path log = dir.resolve( "logs/run.log" );
    // The logs folder does not exist in the fresh temporary folder beforehand.
    ProcessService.Result done = processes.run( List.of( "sh", "-c", "echo one; echo two" ), dir, Map.of(),
        TIMEOUT, log );
    assertTrue( done.ok(), done.toString() );
    // The tail has no final newline, while the log keeps one after each line.
    assertEquals( "one\ntwo", done.tail() );
    long start = System.nanoTime();
    // sleep is a child that holds the output open; the shell's stderr is dropped, so its "Killed"
    // for that child (printed when the child dies before the shell) cannot race into the log.
    ProcessService.Result killed = processes.run( List.of( "sh", "-c", "exec 2>/dev/null; echo waiting; sleep 60" ),
        dir, Map.of(), Duration.ofSeconds( 3 ), log );
    // Well under the 60-second sleep, which shows the 3-second timeout killed the run.
    assertTrue( System.nanoTime() - start < TimeUnit.SECONDS.toNanos( 30 ) );
    assertFalse( killed.ok() );
    assertTrue( killed.error().orElseThrow().startsWith( "timed out" ), killed.toString() );
    // The second run appended to the log rather than replacing it.
    assertEquals( "one\ntwo\nwaiting\n", Files.readString( log ) );
    anInterruptedCallEndsItsChild( () -> processes.run( List.of( "sleep", "60" ), dir, Map.of(), TIMEOUT, log ) );
  }

  @Test
  void filesWorkBelowTheRootAndATildeGoesHome( @TempDir Path dir ) {
    FileService files = Services.real( dir, dir ).files();
    Path notes = files.path( "notes.txt" );
    // A relative name resolves below the root given to Services.real.
    assertEquals( dir.resolve( "notes.txt" ), notes );
    files.write( notes, "one\ntwo\nthree" );
    assertEquals( Optional.of( "one\ntwo\nthree" ), files.read( Path.of( "notes.txt" ) ) );
    // The last 2 of the three lines, with no trailing newline because none was written.
    assertEquals( Optional.of( "two\nthree" ), files.tail( notes, 2 ) );
    // Lists names, not paths.
    assertEquals( List.of( "notes.txt" ), files.files( dir ) );
    assertTrue( files.exists( notes ) );
    files.delete( notes );
    assertFalse( files.exists( notes ) );
    // A missing file reads as empty instead of throwing.
    assertEquals( Optional.empty(), files.read( notes ) );
    // A leading tilde resolves against user.home, not the service root.
    assertEquals( Path.of( System.getProperty( "user.home" ), "x" ), files.path( "~/x" ) );
  }
}
