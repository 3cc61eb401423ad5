/*
 * Builds and drives one Apache Commons Net FTPClient (the scheme of the first URL chooses between
 * the FTPS, SFTP, SCP and plain variants) and reports every command and reply it sees. W() must
 * run first: it creates the client, sets its encoding, timeout and buffer size, and hooks a
 * listener that sends each command and reply to notifyListeners. connect() either reuses a session
 * already marked on the factory or calls doConnect. doConnect opens the control connection, checks
 * the greeting, logs in (with prompted retries when allowed), negotiates UTF-8 and FTPS
 * protection, runs a SITE command and changes into the account directory, creating it if allowed.
 * Every step reads and writes the shared fields ftpClient, serverUrl, workingDirectory and
 * autoEncoding, and the command monitor methods bracket a transfer.
 */
package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import zalderex.transfer.client.core.I;
import zalderex.transfer.client.core.M;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public abstract class FtpTransferClient extends zalderex.transfer.client.core.C {
    private static final Log LOG = LogFactory.getLog(FtpTransferClient.class);

    /**
     * Keys used in the parameter maps passed to connect and doConnect, or in the map from V(null);
     * values are compared as text, so flags are the strings "true" or "false", not booleans.
     */
    public static String PASV_OPTION="pasv";
    public static String FTPS_MODE_OPTION="ftpsmode";
    // data channel protection level (PROT_P or PROT_C)
    public static String FTPS_PROT_OPTION="ftpsprot";
    /**
     * Matched with equals("true"), so it is case-sensitive: connect then reuses an open
     * connection, and disconnectIfNeeded keeps it open unless asked to disconnect now.
     */
    public static String FTPS_SESSION_OPTION="ftpsession";
    /**
     * registerWeakSsl accepts "true" or "dummy" in any case.
     */
    public static String WEAK_SSL_OPTION="weakssl";
    // Optional
    public static String USERNAME_OPTION="username";
    public static String PASSWORD_OPTION="password";
    public static String URL_OPTION="url";
    public static String ACCOUNT_OPTION="account";
    public static String KEYFILE_OPTION="keyfile"; // for ssh
    public static String SITE_COMMAND_OPTION="sitecommand";
    /**
     * Any non-null value skips the first login attempt, whatever the text.
     */
    public static String DISABLE_AUTH_OPTION="disableauth";
    public static String ACCOUNT_CREATION_OPTION="accountcreation";
    /**
     * Its text goes through c(...) in makeDirectoryPath; an empty or absent value means no chmod
     * is sent.
     */
    public static String ACCOUNT_CREATION_CHMOD_OPTION="accountcreationchmod";
    public static String ACCOUNT_PWD_OPTION="accountpwd";
    public static String TRANSFER_TYPE_OPTION="transfertype";
    /**
     * Only the text "false" (any case) turns remote verification off; anything else leaves the
     * library setting.
     */
    public static String REMOTE_VERIFICATION_OPTION="remoteverification";
    public static String DELETE_FOLDER_OPTION="deletefolder";
    public static String COMMAND_MONITOR_OPTION="commandmonitor"; // in seconds
    public static String FTP_COMMAND_MONITOR_OPTION="ftpcommandmonitor";
    /**
     * Only "false" (any case) lets a greeting that is not a 2xx reply through.
     */
    public static String FTP_POSITIVE_LOGIN_OPTION="ftppositivelogin"; // positive login default 'true'

    protected static String SFTP_CLIENT_CLASS="zalderex.transfer.client.sftp.SFTPClient";
    protected static String SCP_CLIENT_CLASS="zalderex.transfer.client.scp.SCPClient";
 
    /**
     * Null until W() runs; every connect, transfer and disconnect step goes through this one
     * instance.
     */
    private FTPClient ftpClient=null;
    /**
     * Set from the first URL in W() and replaced in doConnect when the url parameter starts with
     * "ftp".
     */
    protected String serverUrl=null;
    /**
     * Prefix for the account directory; "" unless accountpwd is "true" and PWD returns a path.
     */
    protected String workingDirectory=null;
    /**
     * Set only when startCommandMonitor gets a positive interval; stopCommandMonitor does nothing
     * while it is null.
     */
    protected B commandMonitor=null;
    /**
     * Set in W() when the encoding starts with AUTO; doConnect then sends FEAT and, if offered,
     * OPTS UTF8 ON.
     */
    protected boolean autoEncoding=false;
    
    /**
     * Creates the FTP client for the first configured url.
     * @throws M
     * 
     */
    @Override
    public void W() throws M{
        // The superclass runs first, since V(null), º() and w() are read right after.
        super.W();
        registerWeakSsl();
        
        D ftpClientFactory=D.C();
        ftpClientFactory.B(w().F("concurrency"));
        // Reset on every call so a URL or directory from an earlier W() does not carry over.
        serverUrl=null;
        workingDirectory="";
        List urls=º();
        // A null or empty list ends in M("FTP url parameter is missing"), and no client is
        // created.
        if(urls!=null && urls.size()>0){
            serverUrl=(String)urls.get(0);
            if(serverUrl.toLowerCase().startsWith("ftps://"))
                ftpClient=ftpClientFactory.A((String)V(null).get(FTPS_MODE_OPTION),(String)V(null).get(FTPS_PROT_OPTION));
            else if(serverUrl.toLowerCase().startsWith("sftp://"))
                ftpClient=ftpClientFactory.C(SFTP_CLIENT_CLASS);
            else if(serverUrl.toLowerCase().startsWith("scp://"))
                ftpClient=ftpClientFactory.C(SCP_CLIENT_CLASS);
            else
                // default
                ftpClient=ftpClientFactory.B();
                
            String controlEncoding=v();
            if(controlEncoding!=null){          
                LOG.info("Control encoding: "+controlEncoding);
                if(controlEncoding.toUpperCase().startsWith("AUTO")){
                    // note: sftp and scp do not support auto
                    if(!serverUrl.toLowerCase().startsWith("sftp://") && !serverUrl.toLowerCase().startsWith("scp://")){
                        autoEncoding=true;
                        ftpClient.setControlEncoding("UTF-8");
                    }
                }else
                    ftpClient.setControlEncoding(controlEncoding);
            }
                
                
            // Zero or negative keeps the library's default timeout.
            long timeout=G();
            if(timeout>0){
                ftpClient.setDefaultTimeout((int)timeout);
            }
            
            // Zero or negative keeps the library's buffer size.
            int bufferSize=(int)w().E(w().F("buffersize"));
            if(bufferSize>0){
                ftpClient.setBufferSize(bufferSize);
                
                LOG.info("FTP buffer size = "+bufferSize);
            }
            
            String remoteVerification=(String)V(null).get(REMOTE_VERIFICATION_OPTION);
            if(remoteVerification!=null && remoteVerification.equalsIgnoreCase("false"))
                ftpClient.setRemoteVerificationEnabled(false);
            
            // hook the listener
            ftpClient.addProtocolCommandListener(new ProtocolCommandListener(){

                // The password command is masked before listeners see it, e.g. "PASS secret"
                // becomes "PASS *****".
                public void protocolCommandSent(ProtocolCommandEvent event) {
                    String command=event.getMessage();
                    if(event.getCommand().equalsIgnoreCase("PASS"))
                        command="PASS *****";
                    notifyListeners(new String[]{command}, false);
                }

                public void protocolReplyReceived(ProtocolCommandEvent event) {
                    // Replies go to listeners with reply=true, commands with false.
                    notifyListeners(new String[]{event.getMessage()}, true);
                }
            });
        }else{
            throw new M("FTP url parameter is missing");
        }
    }
    
    
    public void registerWeakSsl(){
        // Guards the lookup in case V(null) yields no map.
        if(super.V(null)!=null){
            String weakSsl=(String)super.V(null).get(WEAK_SSL_OPTION);
            if(weakSsl!=null && (weakSsl.equalsIgnoreCase("true")||weakSsl.equalsIgnoreCase("dummy"))){
                LOG.info("WeakSSL registered for FTPS");
            }
        }
    }
    
    /**
     * Returns null until W() has created the client.
     */
    public FTPClient getFtpClient(){
        return ftpClient;
    }
    
    /**
     * Three cases: without ftpsession="true", always a fresh doConnect; with it and
     * D.C().A(client) false, a fresh doConnect; with it and true, a NOOP probe of the existing
     * connection.
     */
    protected void connect(HashMap parameters) throws M{
        if(parameters.get(FTPS_SESSION_OPTION)!=null && parameters.get(FTPS_SESSION_OPTION).equals("true")){
            // With the session flag set but no client yet, nothing is connected and no error is
            // raised.
            if(getFtpClient()!=null){
                // tap into the shared ftp client/connection which has been already established
                if(!D.C().A(getFtpClient())){
                    // Marks the client on the factory only after doConnect succeeds; a thrown M
                    // leaves the mark unset.
                    doConnect(parameters);
                    
                    D.C().A(getFtpClient(),true);
                }
                else{
                    // NOOP shows whether the shared connection is still open: a closed connection
                    // is torn down and rebuilt, while any other IOException is only logged and the
                    // connection is used as is.
                    try{
                        logReply(new String[]{"NOOP"},false);
                        getFtpClient().noop();
                        logReply(getFtpClient().getReplyStrings(),true);
                    }
                    catch(FTPConnectionClosedException e){
                        try{
                            logReply(new String[]{"DISCONNECT"},false);
                            getFtpClient().disconnect();
                            logReply(getFtpClient().getReplyStrings(),true);
                        }catch(IOException e2){
                            // Cleanup failure is logged so the reconnect below still runs.
                            LOG.error("Cannot clean up",e2);
                        }
                        
                        doConnect(parameters);
                        
                        D.C().A(getFtpClient(),true);
                    }catch(IOException e){
                        LOG.error("NOOP failed",e);
                    }
                }
            }
        }else{
            doConnect(parameters);
            
            D.C().A(getFtpClient(),true);
        }
    }
    
    protected void disconnectIfNeeded(HashMap parameters,boolean now){
        // For example ftpsession="true" with now=false keeps the connection open; now=true closes
        // it either way.
        if(parameters.get(FTPS_SESSION_OPTION)==null || !parameters.get(FTPS_SESSION_OPTION).equals("true")||now){
            if(getFtpClient()!=null && getFtpClient().isConnected()){
                try{
                    logReply(new String[]{"DISCONNECT"},false);
                    getFtpClient().disconnect();
                    logReply(getFtpClient().getReplyStrings(),true);
                    
                    // Clears the factory mark so the next session connect makes a new connection
                    // instead of probing a closed one.
                    D.C().A(getFtpClient(),false);
                    
                    LOG.info("Disconnected from "+serverUrl);
                }
                catch(IOException e){
                    // Disconnect errors are logged, never thrown, so callers always carry on.
                    LOG.error(e);
                }
            }
        }
    }
    
    /**
     * Same as disconnectIfNeeded with now=false, so shared sessions survive it.
     */
    protected void disconnect(HashMap parameters){
        disconnectIfNeeded(parameters,false) ;
    }
    
    protected void doConnect(HashMap parameters) throws M{
        try{
            String url=(String)parameters.get(URL_OPTION);
            if(url!=null && url.toLowerCase().startsWith("ftp"))
                serverUrl=url;
            
            String jdkUrl=serverUrl;
            if(jdkUrl.toLowerCase().startsWith("ftps://"))
                jdkUrl="ftp://"+jdkUrl.substring(7,jdkUrl.length());
            else if(jdkUrl.toLowerCase().startsWith("sftp://"))
                jdkUrl="ftp://"+jdkUrl.substring(7,jdkUrl.length());
            else if(jdkUrl.toLowerCase().startsWith("scp://"))
                jdkUrl="ftp://"+jdkUrl.substring(6,jdkUrl.length());
            URL u=new URL(jdkUrl);    
            String host=u.getHost();
            // getPort() gives -1 when the URL has no port, which selects connect(host) and the
            // client's default port.
            int port=u.getPort();
            String username=(String)parameters.get(USERNAME_OPTION);
            String password=(String)parameters.get(PASSWORD_OPTION);
            String account=(String)parameters.get(ACCOUNT_OPTION);
            String keyfile=(String)parameters.get(KEYFILE_OPTION);
            String pasv=(String)parameters.get(PASV_OPTION);
            String siteCommand=(String)parameters.get(SITE_COMMAND_OPTION);
            String disableAuth=(String)parameters.get(DISABLE_AUTH_OPTION);
            String accountCreation=(String)parameters.get(ACCOUNT_CREATION_OPTION);
            
            // Missing credentials fall back to t() and Z(); both may still end up null.
            if(username==null)
                username=t();

            if(password==null)
                password=Z();
            
            logReply(new String[]{"CONNECT "+host}, false);
            if(port>0)
                getFtpClient().connect(host,port);
            else
                getFtpClient().connect(host);
            
            LOG.info("Connected to "+serverUrl);
                        
            LOG.info(getFtpClient().getReplyString());
            logReply(getFtpClient().getReplyStrings(),true);
            int code=getFtpClient().getReplyCode();
            
            boolean positiveLogin = true;
            String positiveLoginString = (String) parameters.get(FTP_POSITIVE_LOGIN_OPTION);
            if (positiveLoginString != null && positiveLoginString.equalsIgnoreCase("false")) {
                positiveLogin = false;
            }
            
            // A greeting outside 2xx disconnects and throws M("Connection denied", code), e.g.
            // code 421 is passed as "421".
            if(!FTPReply.isPositiveCompletion(code) && positiveLogin){
                logReply(new String[]{"DISCONNECT"},false);
                getFtpClient().disconnect();
                logReply(getFtpClient().getReplyStrings(),true);
                LOG.info("FTP server refused connection.");
                
                throw new M("Connection denied",String.valueOf(code));
            }
            
            // Absent leaves the mode untouched; any value other than "true" sets active mode.
            if(pasv!=null){
                if(pasv.equalsIgnoreCase("true")){
                    logReply(new String[]{"PASV"},false);
                    getFtpClient().enterLocalPassiveMode();
                    LOG.info("PASV enabled");
                }
                else{
                    getFtpClient().enterLocalActiveMode();
                    LOG.info("PASV disabled");
                }
            }
            
            boolean login=false;
            // Only the log line masks the password; the real login call gets the plain text.
            if(username!=null && password!=null && disableAuth==null){
                logReply(new String[]{"USER "+username+" PASS ******"},false);
                login=getFtpClient().login(username,password,keyfile);
                LOG.debug(getFtpClient().getReplyString());
                logReply(getFtpClient().getReplyStrings(),true);
            }
                        
            // login is still false if the first attempt was skipped, so disableauth or missing
            // credentials also land here.
            if(!login){
                if(b()!=null && b().equalsIgnoreCase("auto")){
                    int loginRetry=0;
                    
                    // Post-increment passes 1, 2 and 3 to A(pa, loginRetry), so at most three
                    // prompts; a null answer stops the loop at once.
                    while(!login && loginRetry++<3){
                        zalderex.transfer.client.A.B pa=new zalderex.transfer.client.A.B();
                        // The realm is host or host:port from O(), e.g. "files.local:2121".
                        String realm=O().getHost();
                        if(O().getPort()>0)
                            realm+=":"+O().getPort();
                        pa.F(realm);
                        pa.C(username);
                        if(password!=null)
                            pa.A(password.toCharArray());
                        
                        PasswordAuthentication passwordAuthentication=A(pa,loginRetry);
                        
                        if(passwordAuthentication!=null){
                            username=passwordAuthentication.getUserName();
                            password=new String(passwordAuthentication.getPassword());
                            
                            // Credentials from a prompt are written back into parameters so later
                            // reconnects and the SITE re-login reuse them.
                            parameters.put(USERNAME_OPTION,username);
                            parameters.put(PASSWORD_OPTION,password);
                            
                            logReply(new String[]{"USER "+username+" PASS ******"},false);
                            login=getFtpClient().login(username,password,keyfile);
                            LOG.debug(getFtpClient().getReplyString());
                            logReply(getFtpClient().getReplyStrings(),true);
                        }else
                            break;                        
                    }
                    
                    if(!login)
                        throw new M("Invalid credentials");
                }else
                    throw new M("Invalid credentials");
            }
            
            if(autoEncoding){
                String featCommand="FEAT";
                logReply(new String[]{featCommand}, false);
                int response=getFtpClient().sendCommand(featCommand);
                String reply=getFtpClient().getReplyString();
                logReply(getFtpClient().getReplyStrings(),true);
                // The FEAT reply text is searched for the substring "UTF8"; a failed OPTS reply is
                // ignored, and the client keeps UTF-8 as set in W().
                if(FTPReply.isPositiveCompletion(response) && reply!=null){
                    String utf8Command="UTF8";
                    if(reply.indexOf(utf8Command)!=-1){
                        // OPTS UTF8 ON
                        String optsCommand="OPTS "+utf8Command+" ON";
                        logReply(new String[]{optsCommand}, false);
                        response=getFtpClient().sendCommand(optsCommand);
                        logReply(getFtpClient().getReplyStrings(),true);
                        if(FTPReply.isPositiveCompletion(response)){
                            LOG.debug("UTF-8 encoding enabled");
                        }
                    }
                }
            }
            
            // Matched below ignoring case, so "prot_p" works too.
            String protPLevel=(String)parameters.get(FTPS_PROT_OPTION);
            
            // Runs only for an FTPS client with ftpsprot set. Errors from PBSZ or PROT C are logged
            // and the connection goes on; a refused PROT P fails it. A level other than PROT_P or
            // PROT_C sends PBSZ alone.
            if(getFtpClient() instanceof FTPSClient && protPLevel!=null){
                // PBSZ must be sent whenever PROT is
                // set to anything besides "C"
                try{
                    LOG.info("PBSZ 0");
                    ((FTPSClient)getFtpClient()).execPBSZ(0);
                }catch(Exception e){
                    LOG.error(e.getMessage(),e);
                }
                
                // Only this branch can abort the connection, by wrapping the failure in M.
                if(protPLevel.equalsIgnoreCase("PROT_P")){
                    LOG.info("PROT_P");
                    // set private protection to do SSL
                    try{
                        ((FTPSClient)getFtpClient()).execPROT("P");
                    }catch(Exception e){
                        LOG.error(e.getMessage(),e);
                        throw new M(e);
                    }
                } else if(protPLevel.equalsIgnoreCase("PROT_C")){
                    LOG.info("PROT_C");
                    // set clear protection for no SSL
                    try{
                        ((FTPSClient) getFtpClient()).execPROT("C");
                    }catch(Exception e){
                        LOG.error(e.getMessage(),e);
                    }
                }
            }
            
            // sitecommand is a place where is is possible to place any custom command before starting the ftp transfer
            if(siteCommand!=null){
                // The log shows "SITE QUOTE" while the client sends a SITE command with the given
                // text.
                logReply(new String[]{"SITE QUOTE "+siteCommand}, false);
                if(!getFtpClient().sendSiteCommand(siteCommand))
                    LOG.info("Custom SITE command failed : "+siteCommand+" ("+getFtpClient().getReplyString()+")");
                else{
                    LOG.info("Custom SITE command succeeded : "+siteCommand);
                }
                logReply(getFtpClient().getReplyStrings(),true);
                
                // After the SITE command the same credentials, possibly from a prompt, are sent
                // again, and a refusal throws.
                if(username!=null && password!=null){
                    logReply(new String[]{"USER "+username+" PASS ******"},false);
                    login=getFtpClient().login(username,password,keyfile);
                    logReply(getFtpClient().getReplyStrings(),true);
                    
                    if(!login){
                        LOG.info("Authentication after SITE failed : "+getFtpClient().getReplyString());
                        
                        throw new M("Invalid credentials");
                    }
                }
            }
            
            String accountPwd=(String)parameters.get(ACCOUNT_PWD_OPTION);
            if(accountPwd!=null && accountPwd.equalsIgnoreCase("true")){
                logReply(new String[]{"PWD "}, false);
                // A null PWD result becomes "" so the concatenation below never yields "null...".
                workingDirectory=getFtpClient().printWorkingDirectory();
                if(workingDirectory==null)
                    workingDirectory="";
                logReply(getFtpClient().getReplyStrings(),true);
            }
                
            if(account!=null && !account.equals("")){
                // For example workingDirectory "/home/u/" and account "/in" give "/home/u//in",
                // which normalizePath turns into "/home/u/in".
                String pathElement=normalizePath(workingDirectory+account);
                logReply(new String[]{"CWD "+pathElement}, false);
                boolean cd=getFtpClient().changeWorkingDirectory(pathElement);
                logReply(getFtpClient().getReplyStrings(),true);
                
                // A failed CWD either creates the path and enters it (accountcreation "true") or
                // throws.
                if(!cd){
                    if(accountCreation!=null && accountCreation.equalsIgnoreCase("true")){
                        LOG.debug("Creating initial directory : "+pathElement);
                        
                        makeDirectoryPath(getFtpClient(),pathElement,true,(String)parameters.get(ACCOUNT_CREATION_CHMOD_OPTION));
                    }
                    else
                        throw new M("Cannot change directory");
                }
            }
        }catch(MalformedURLException e){
            LOG.error(e);
            throw new M(e);
        }catch(IOException e){
            e.printStackTrace();
            LOG.error(e);
            throw new M(e);
        }
    }
    
    /**
     * First tries one MKD for the whole path; on success it applies chmod and enters it, on
     * failure with recursive it walks the path one element at a time. The result is the outcome of
     * the last MKD tried, so it stays false when every element already existed, and on return the
     * client's working directory is always the target path.
     */
    protected boolean makeDirectoryPath(FTPClient client,String path,boolean recursive,String chmod) throws IOException, M{
        boolean made=false;
        // -1 means no chmod is sent.
        int chmodValue=-1;
        
        if(chmod!=null && chmod.length()>0)
            chmodValue=(int)super.c(chmod);

        String mkd=normalizePath(path);
        LOG.debug("Creating subfolder : "+mkd);
        logReply(new String[]{"MKD "+mkd},false);
        made=client.makeDirectory(mkd);
        logReply(client.getReplyStrings(),true);
        // Without recursive, a failed single MKD throws at once.
        if(!made){
            if(recursive){
                // create the path element by element, an absolute path from the root
                if(mkd.startsWith("/"))
                    client.changeWorkingDirectory("/");
                // StringTokenizer skips empty tokens, so "/a//b" yields just "a" and "b".
                StringTokenizer tok=new StringTokenizer(mkd,"/");
                while(tok.hasMoreTokens()){
                    String element=tok.nextToken();
                    element=normalizePath(element);
                    logReply(new String[]{"CWD "+element},false);
                    // An existing element is simply entered; only a missing one is created, e.g.
                    // for "/a/b" with "a" present only "b" gets MKD.
                    boolean cd=client.changeWorkingDirectory(element);
                    logReply(client.getReplyStrings(),true);
                    if(!cd){
                        logReply(new String[]{"MKD "+element},false);
                        made=client.makeDirectory(element);
                        logReply(client.getReplyStrings(),true);
                        if(!made)
                            throw new M("Cannot make directory");
                        
                        if(chmodValue!=-1 && !chmodPath(getFtpClient(),mkd,chmodValue))
                            LOG.error("Cannot chmod "+chmodValue+" on "+mkd);
                        
                        logReply(new String[]{"CWD "+element},false);
                        cd=client.changeWorkingDirectory(element);
                        logReply(client.getReplyStrings(),true);
                        if(!cd)
                            throw new M("Cannot change directory");
                    }
                }
            }else
                throw new M("Cannot make directory");
        } else {
            if(chmodValue!=-1 && !chmodPath(getFtpClient(), mkd, chmodValue))
                LOG.error("Cannot chmod "+chmodValue+" on "+mkd);
            
            logReply(new String[]{"CWD "+mkd},false);
            boolean cd=client.changeWorkingDirectory(mkd);
            logReply(client.getReplyStrings(),true);
            if(!cd)
                throw new M("Cannot change directory");
        }
        
        return made;
    }
    
    /**
     * Returns false without sending anything when path or client is null.
     */
    protected boolean chmodPath(FTPClient client, String path, int mode) throws IOException {
        boolean ok=false;
        
        if(path!=null && client!=null){
            // The mode is written in decimal via string concatenation.
            String command="chmod "+mode+" "+path;
            
            LOG.debug("Running: "+command);
            
            logReply(new String[]{"SITE QUOTE " + command},false);
            ok=client.sendSiteCommand(command);
            logReply(client.getReplyStrings(), true);
        }
        
        return ok;
    }


    /**
     * Called around every command with reply=false for what is sent and true for what comes back;
     * subclasses override it to record the exchange.
     */
    protected void logReply(String[] buffer,boolean reply){
        // no-op by default
    }
    
    /**
     * Non-null entries are joined, each ending in one newline, e.g. {"USER a", null, "PASS
     * *****\n"} gives "USER a\nPASS *****\n"; a null or empty buffer notifies no one.
     */
    protected void notifyListeners(String[] buffer,boolean reply){
        if(buffer!=null && buffer.length>0){
            StringBuffer fb=new StringBuffer();
            
            String command;
            for(int i=0;i<buffer.length;i++){
                command=buffer[i];
                if(command!=null){
                    if(!command.endsWith("\n"))
                        command+="\n";
                    fb.append(command);
                }
            }

            // The same joined text goes to each listener, to A for replies and to B for commands.
            for(I listener:r()){
                if(reply)
                    listener.A(fb.toString());
                else
                    listener.B(fb.toString());
            }
        }
    }

    protected void startCommandMonitor(HashMap parameters) {
        // start a monitor thread that runs at the given interval in seconds
        long commandMonitorInterval=c((String)parameters.get(COMMAND_MONITOR_OPTION));
        // Zero or negative means no monitor, and commandMonitor keeps its earlier value; e.g. 30
        // becomes 30000 for B.
        if(commandMonitorInterval>0){
            commandMonitor=new B(this,commandMonitorInterval*1000,(String)parameters.get(FTP_COMMAND_MONITOR_OPTION));
            commandMonitor.start();
        }
    }

    protected void stopCommandMonitor(Exception e) {
        if(commandMonitor!=null){
            // I() is called before any pending reply is drained.
            commandMonitor.I();
        
            // try to complete any possible pending commands
            if(e instanceof MalformedServerReplyException){
                // complete the pending command after a malformed reply
                try{
                    LOG.info("Completing from COMMANDMONITOR transfer error: "+commandMonitor.J());
                    ftpClient.completePendingCommand();
                }catch(IOException e2){
                    LOG.error(e2);
                    commandMonitor.M();
                }
            }
            
            // Polls every 500 ms; maxRetries counts 9 down to -1, so at most 11 waits, about 5.5
            // seconds, and an interrupt still uses up a try.
            int maxRetries=10;
            while(commandMonitor.L()>0){
                try{
                    LOG.info("Waiting for COMMANDMONITOR threads: "+commandMonitor.L());
                    Thread.sleep(500);
                }catch(InterruptedException e2){
                    LOG.error(e2);
                }finally{
                    if(--maxRetries<0){
                        LOG.info("Abort waiting for COMMANDMONITOR threads: "+commandMonitor.L());
                        
                        break;
                    }
                }
            }
            
            // Each pass sleeps 100 ms, completes one pending reply and calls H(); again at most 11
            // passes, so J() may still be positive when the loop gives up.
            maxRetries=10;
            while(commandMonitor.J()>0){
                // return the command/reply sequence to its original position
                // after failed commands
                try{
                    LOG.info("Completing from COMMANDMONITOR error: "+commandMonitor.J());
                    Thread.sleep(100);
                    ftpClient.completePendingCommand();
                    commandMonitor.H();
                }catch(InterruptedException e2){
                    LOG.error(e2);
                }catch(IOException e2){
                    LOG.error(e2);
                    commandMonitor.M();
                }finally{
                    if(--maxRetries<0){
                        LOG.info("Abort completing for COMMANDMONITOR error: "+commandMonitor.J());
                        
                        break;
                    }
                }
            }
        }
    }
    
    
    public abstract void c();
    public abstract void £();
    public abstract Object V() throws M;
    
    /**
     * "///" is replaced before "//", e.g. "a////b" becomes "a//b" and then "a/b"; null is returned
     * unchanged.
     */
    public String normalizePath(String path){
        if(path!=null)
            path=path.replaceAll("///","/").replaceAll("//","/");
        
        return path;
    }
}
