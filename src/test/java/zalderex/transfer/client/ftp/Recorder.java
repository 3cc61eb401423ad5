package zalderex.transfer.client.ftp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalderex.transfer.client.core.I;
import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.M;

/**
 * Test helper: records each listener event, with the bytes of progress each file got, and each
 * protocol line ("> " command, "< " reply).
 */
public class Recorder implements L, I {
    /**
     * Synchronized because transfer threads add while the test thread reads.
     */
    public final List<String> events=Collections.synchronizedList(new ArrayList<>());
    public final List<String> protocol=Collections.synchronizedList(new ArrayList<>());
    public volatile long progress=0;
    // the thread the last file was started on
    public volatile Thread thread=null;
    // a prefix left out of the paths of completed files
    public String local="";

    protected void event(String event){
        events.add(event);
    }

    protected void line(String line){
        // Trimming drops the line ends of replies and commands, so entries compare as plain text.
        protocol.add(line.trim());
    }

    public void transferTriggered(List files,int type){
        event("triggered "+files.size()+" type "+type);
    }

    public void transferStarted(File file,long size){
        // Reset per file, so each "completed" line shows only that file's bytes.
        progress=0;
        thread=Thread.currentThread();
        event("started "+file.getName()+" "+size);
    }

    public void transferProgress(long bytes){
        progress+=bytes;
    }

    public void transferCompleted(File file,Object result){
        event("completed "+name(file)+" "+progress);
    }

    public void transferDone(List completed){
        List<String> names=new ArrayList<>();
        // Every element must be a File, or the cast throws.
        for(Object file:completed)
            names.add(name((File)file));
        // Sorted so the line does not depend on the order in which files completed.
        Collections.sort(names);
        event("done "+names);
    }

    private String name(File file){
        // Every occurrence of local is removed, not only a leading one; the empty default leaves
        // the path unchanged.
        return file.getPath().replace(local,"");
    }

    public void transferFailed(M e){
        event("failed "+e.getMessage());
    }

    public void transferCancelled(){
        event("cancelled");
    }

    public void A(String reply){
        line("< "+reply);
    }

    public void B(String command){
        line("> "+command);
    }
}
