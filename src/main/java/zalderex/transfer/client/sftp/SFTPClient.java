package zalderex.transfer.client.sftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * The FTP calls that the transfers make, over SSH with JSch: connect() remembers the server,
 * login() opens the session (with the keyfile as identity when one is given), and the file calls
 * go to the sftp channel. Each call leaves an FTP-style reply: 2xx on success, 5xx on failure. A
 * restart offset appends to the remote file, which holds that many bytes.
 */
public class SFTPClient extends FTPClient {
    private String host=null;
    private int port=22;
    protected Session session=null;
    private ChannelSftp sftp=null;
    protected volatile boolean aborted=false;
    private int replyCode=0;
    private String replyText="";

    private interface Call {
        void run() throws Exception;
    }

    public SFTPClient(){
        setDefaultPort(22);
    }

    @Override
    public void connect(String host,int port){
        this.host=host;
        this.port=port;
        reply(220,"SSH server "+host+":"+port);
    }

    @Override
    public boolean login(String user,String password,String keyfile) throws IOException{
        try{
            JSch jsch=new JSch();
            if(keyfile!=null)
                jsch.addIdentity(keyfile);
            session=jsch.getSession(user,host,port);
            session.setPassword(password);
            // no known_hosts to check the server against
            session.setConfig("StrictHostKeyChecking","no");
            session.connect(getDefaultTimeout());
            return opened();
        }catch(JSchException e){
            return reply(530,"Login failed: "+e.getMessage());
        }
    }

    // the session is up: opens the sftp channel
    protected boolean opened() throws JSchException, IOException{
        sftp=(ChannelSftp)session.openChannel("sftp");
        sftp.connect(getDefaultTimeout());
        return reply(230,"Logged in");
    }

    @Override
    public boolean isConnected(){
        return session!=null && session.isConnected();
    }

    @Override
    public void disconnect(){
        if(session!=null)
            session.disconnect();
        reply(221,"Disconnected");
    }

    @Override
    public int noop() throws IOException{
        if(!isConnected())
            throw new FTPConnectionClosedException("Connection closed");
        call(()->session.sendKeepAliveMsg(),200,"NOOP");
        return replyCode;
    }

    @Override
    public boolean changeWorkingDirectory(String path) throws IOException{
        return call(()->sftp.cd(path),250,"CWD "+path);
    }

    @Override
    public boolean makeDirectory(String path) throws IOException{
        return call(()->sftp.mkdir(path),257,"MKD "+path);
    }

    @Override
    public String printWorkingDirectory() throws IOException{
        String[] path=new String[1];
        call(()->path[0]=sftp.pwd(),257,"PWD");
        return path[0];
    }

    @Override
    public boolean deleteFile(String path) throws IOException{
        return call(()->sftp.rm(path),250,"DELE "+path);
    }

    // "chmod MODE PATH", the mode in octal digits
    @Override
    public boolean sendSiteCommand(String command) throws IOException{
        String[] words=command.split(" ",3);
        if(words.length<3 || !words[0].equalsIgnoreCase("chmod"))
            return reply(502,"SITE "+command+": not supported");
        return call(()->sftp.chmod(Integer.parseInt(words[1],8),words[2]),200,"SITE "+command);
    }

    @Override
    public FTPFile[] listFiles(String path) throws IOException{
        List<FTPFile> files=new ArrayList<>();
        for(String line:lines(path)){
            FTPFile file=new UnixFTPEntryParser().parseFTPEntry(line);
            if(file!=null)
                files.add(file);
        }
        return files.toArray(new FTPFile[0]);
    }

    // the "ls -l" lines of path
    protected List<String> lines(String path) throws IOException{
        List<String> lines=new ArrayList<>();
        call(()->sftp.ls(path).forEach(entry->lines.add(entry.getLongname())),226,"LIST "+path);
        return lines;
    }

    @Override
    public String[] listNames(String path) throws IOException{
        return Arrays.stream(listFiles(path)).map(FTPFile::getName).toArray(String[]::new);
    }

    @Override
    public boolean storeFile(String remote,InputStream in) throws IOException{
        boolean append=getRestartOffset()>0;
        setRestartOffset(0);
        return put(remote,in,append);
    }

    @Override
    public boolean appendFile(String remote,InputStream in) throws IOException{
        return put(remote,in,true);
    }

    // stores the stream until it ends or abort() is called
    protected boolean put(String remote,InputStream in,boolean append) throws IOException{
        aborted=false;
        return call(()->sftp.put(guard(in),remote,append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE),226,"STOR "+remote) && !aborted;
    }

    // the stream, ending early once abort() is called
    protected InputStream guard(InputStream in){
        return new FilterInputStream(in){
            @Override
            public int read(byte[] buffer,int offset,int length) throws IOException{
                return aborted ? -1 : super.read(buffer,offset,length);
            }
        };
    }

    @Override
    public boolean abort(){
        aborted=true;
        return reply(226,"ABOR");
    }

    @Override
    public boolean completePendingCommand(){
        return true;
    }

    @Override
    public boolean setFileType(int fileType){
        return true;
    }

    // runs the call: the reply is code and text, or 550 with the error
    private boolean call(Call call,int code,String text){
        try{
            call.run();
            return reply(code,text);
        }catch(Exception e){
            return reply(550,text+": "+e.getMessage());
        }
    }

    protected boolean reply(int code,String text){
        replyCode=code;
        replyText=text;
        fireReplyReceived(code,getReplyString());
        return code<400;
    }

    @Override
    public int getReplyCode(){
        return replyCode;
    }

    @Override
    public String getReplyString(){
        return replyCode+" "+replyText;
    }

    @Override
    public String[] getReplyStrings(){
        return new String[]{getReplyString()};
    }
}
