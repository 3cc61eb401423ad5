/*
 * Runs an embedded Apache FtpServer, started by the constructor and stopped by close, so a test
 * can hold it in try-with-resources. The constructor builds one listener, plain or FTPS, then
 * installs an ftplet that can intercept PROT, registers three users with one shared password and
 * home, and starts the server last. port and url read the bound port from the listener once the
 * server is running. refuseProt is checked on each PROT command, so a test may change it while
 * clients are connected.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Test helper: Apache FtpServer on a free loopback port with three users whose home is the given
 * folder: USER may write, READER may only read, SLOW may write 2000000 bytes a second. With SSL
 * it serves FTPS, implicit or explicit, with the key in ftpserver.jks; with refuseProt set it
 * answers PROT with 536.
 */
public class FtpTestServer implements AutoCloseable {
    public static final String USER="user";
    public static final String PASSWORD="secret";
    public static final String READER="reader";
    public static final String SLOW="slow";

    public final File home;
    private final FtpServer server;
    private final Listener listener;
    private final String scheme;
    /**
     * Volatile because server session threads read it in beforeCommand while the test thread sets
     * it.
     */
    public volatile boolean refuseProt=false;

    public FtpTestServer(File home) throws Exception{
        this(home,null);
    }

    // implicitSsl: null for plain FTP
    public FtpTestServer(File home,Boolean implicitSsl) throws Exception{
        this.home=home;
        ListenerFactory listenerFactory=new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which port() reads from the listener after
        // start.
        listenerFactory.setPort(0);
        // Implicit and explicit SSL both give "ftps", so url does not tell them apart.
        scheme=implicitSsl==null ? "ftp" : "ftps";
        if(implicitSsl!=null){
            SslConfigurationFactory ssl=new SslConfigurationFactory();
            // The keystore is located on the test classpath and converted to a File, so it must
            // exist as a plain file there.
            ssl.setKeystoreFile(new File(FtpTestServer.class.getResource("/ftpserver.jks").toURI()));
            ssl.setKeystorePassword("password");
            listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
            listenerFactory.setImplicitSsl(implicitSsl);
        }
        listener=listenerFactory.createListener();

        FtpServerFactory serverFactory=new FtpServerFactory();
        serverFactory.addListener("default",listener);
        serverFactory.getFtplets().put("refuseprot",new DefaultFtplet(){
            @Override
            public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException{
                if(!refuseProt || !request.getCommand().equals("PROT"))
                    return FtpletResult.DEFAULT;
                session.write(new DefaultFtpReply(536,"PROT refused"));
                // SKIP keeps the server's own PROT handler from also replying, so the client sees
                // only the 536.
                return FtpletResult.SKIP;
            }
        });
        // The user manager is set before addUser runs, since addUser saves into it.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        addUser(serverFactory,USER,new WritePermission());
        addUser(serverFactory,READER);
        // The first argument is the download limit, and 0 leaves downloads unlimited.
        addUser(serverFactory,SLOW,new WritePermission(),new TransferRatePermission(0,2000000));
        server=serverFactory.createServer();
        server.start();
    }

    private void addUser(FtpServerFactory serverFactory,String name,Authority... authorities) throws Exception{
        BaseUser user=new BaseUser();
        user.setName(name);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // READER passes no authorities, so it gets an empty list and no write permission.
        user.setAuthorities(Arrays.asList(authorities));
        serverFactory.getUserManager().save(user);
    }

    public int port(){
        return listener.getPort();
    }

    // the url of this server, with credentials ("user:password@") or none (null)
    public String url(String credentials){
        return scheme+"://"+(credentials==null ? "" : credentials+"@")+"127.0.0.1:"+port()+"/";
    }

    @Override
    public void close(){
        server.stop();
    }
}
