package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The stream an upload reads: tells every transfer listener how many bytes each read returned.
 */
public class Q extends FilterInputStream {
    private final List<L> listeners;
    private String path=null;

    public Q(InputStream in,List<L> listeners){
        super(in);
        this.listeners=listeners;
    }

    // the path of the file read, for the log
    public void A(String path){
        this.path=path;
    }

    @Override
    public int read() throws IOException{
        int b=super.read();
        if(b!=-1)
            progress(1);
        return b;
    }

    @Override
    public int read(byte[] buffer,int offset,int length) throws IOException{
        int n=super.read(buffer,offset,length);
        if(n>0)
            progress(n);
        return n;
    }

    private void progress(long bytes){
        for(L listener:listeners)
            listener.transferProgress(bytes);
    }

    @Override
    public String toString(){
        return "Q("+path+")";
    }
}
