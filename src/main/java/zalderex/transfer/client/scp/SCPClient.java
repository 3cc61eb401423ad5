package zalderex.transfer.client.scp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zalderex.transfer.client.sftp.SFTPClient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

/**
 * The FTP calls that the transfers make, over SSH exec channels: "scp -t" stores a file, and plain
 * shell commands, run in the working directory that this client keeps, do the rest.
 */
public class SCPClient extends SFTPClient {
    private String directory=null;

    @Override
    protected boolean opened() throws IOException{
        directory=run("pwd",null);
        return directory!=null && reply(230,"Logged in");
    }

    @Override
    public boolean changeWorkingDirectory(String path) throws IOException{
        String changed=run(here("cd "+quote(path)+" && pwd"),null);
        if(changed!=null)
            directory=changed;
        return changed!=null;
    }

    @Override
    public String printWorkingDirectory(){
        reply(257,"\""+directory+"\"");
        return directory;
    }

    @Override
    public boolean makeDirectory(String path) throws IOException{
        return run(here("mkdir "+quote(path)),null)!=null;
    }

    @Override
    public boolean deleteFile(String path) throws IOException{
        return run(here("rm "+quote(path)),null)!=null;
    }

    @Override
    public boolean sendSiteCommand(String command) throws IOException{
        return run(here(command),null)!=null;
    }

    @Override
    protected List<String> lines(String path) throws IOException{
        String lines=run(here("LC_ALL=C ls -ld "+quote(path)),null);
        return lines==null ? Collections.emptyList() : Arrays.asList(lines.split("\n"));
    }

    // "scp -t" takes the size first: the stream is a local file's, and available() gives what is left of it
    @Override
    protected boolean put(String remote,InputStream in,boolean append) throws IOException{
        aborted=false;
        if(append)
            return run(here("cat >> "+quote(remote)),in)!=null;
        String path=remote.startsWith("/") ? remote : directory+"/"+remote;
        String header="C0644 "+in.available()+" "+path.substring(path.lastIndexOf('/')+1)+"\n";
        return run("scp -t "+path,new SequenceInputStream(Collections.enumeration(Arrays.asList(
                new ByteArrayInputStream(header.getBytes(StandardCharsets.UTF_8)),in,new ByteArrayInputStream(new byte[1])))))!=null;
    }

    private String here(String command){
        return "cd "+quote(directory)+" && "+command;
    }

    private static String quote(String s){
        return "'"+s.replace("'","'\\''")+"'";
    }

    // runs the command with in (or nothing) as its input: its output, or null when it fails
    private String run(String command,InputStream in) throws IOException{
        try{
            ChannelExec exec=(ChannelExec)session.openChannel("exec");
            exec.setCommand(command);
            ByteArrayOutputStream errors=new ByteArrayOutputStream();
            exec.setErrStream(errors);
            InputStream out=exec.getInputStream();
            OutputStream stdin=exec.getOutputStream();
            exec.connect(getDefaultTimeout());
            if(in!=null)
                guard(in).transferTo(stdin);
            stdin.close();
            String output=new String(out.readAllBytes(),StandardCharsets.UTF_8).trim();
            while(!exec.isClosed())
                Thread.sleep(10);
            exec.disconnect();
            boolean ok=exec.getExitStatus()==0 && !aborted;
            reply(ok ? 200 : 550,command+": "+output+errors.toString(StandardCharsets.UTF_8).trim());
            return ok ? output : null;
        }catch(JSchException|InterruptedException e){
            throw new IOException(e);
        }
    }
}
