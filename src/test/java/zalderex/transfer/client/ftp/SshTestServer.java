package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Arrays;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: Apache MINA SSHD on a free loopback port. FtpTestServer's USER logs in with its
 * password or with the given public key; it serves SFTP and "scp -t", and runs other commands with
 * /bin/sh on this machine.
 */
public class SshTestServer implements AutoCloseable {
    private final SshServer server=SshServer.setUpDefaultServer();

    public SshTestServer(PublicKey key) throws IOException{
        server.setHost("127.0.0.1");
        // Port 0 picks a free port; url() reads the bound port after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Same name and password as FtpTestServer, so tests can use one set of constants for both
        // servers.
        server.setPasswordAuthenticator((user,password,session)->FtpTestServer.USER.equals(user) && FtpTestServer.PASSWORD.equals(password));
        // Only the exact key given is accepted; with a null key every key is refused.
        server.setPublickeyAuthenticator((user,offered,session)->FtpTestServer.USER.equals(user) && offered.equals(key));
        server.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
        // "scp" commands are served by the SCP factory; any other command runs with /bin/sh -c, so
        // a POSIX shell is needed.
        server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(
                (channel,command)->new ProcessShellFactory(command,"/bin/sh","-c",command).createShell(channel)).build());
        server.start();
    }

    public String url(String scheme,String password){
        // The password goes into the url without escaping.
        return scheme+"://"+FtpTestServer.USER+":"+password+"@127.0.0.1:"+server.getPort()+"/";
    }

    @Override
    public void close() throws IOException{
        server.stop();
    }
}
