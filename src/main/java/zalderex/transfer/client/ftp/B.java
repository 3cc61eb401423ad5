package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The command monitor: until I() stops it, sends a command (NOOP by default) on the transfer's
 * control connection every interval, each from a short-lived worker, and counts the replies that
 * are still to be read.
 */
public class B extends Thread {
    private static final Log LOG = LogFactory.getLog(B.class);

    private final FtpTransferClient client;
    private final long interval;
    private final String command;
    private volatile boolean running=true;
    private final AtomicInteger pending=new AtomicInteger();
    private final AtomicInteger workers=new AtomicInteger();

    public B(FtpTransferClient client,long interval,String command){
        super("COMMANDMONITOR");
        setDaemon(true);
        this.client=client;
        this.interval=interval;
        this.command=command==null ? "NOOP" : command;
    }

    @Override
    public void run(){
        while(running){
            try{
                Thread.sleep(interval);
            }catch(InterruptedException e){
                break;
            }
            if(!running)
                break;
            pending.incrementAndGet();
            workers.incrementAndGet();
            new Thread(()->{
                try{
                    client.getFtpClient().sendCommand(command);
                    H();
                }catch(IOException e){
                    LOG.error(e);
                }finally{
                    workers.decrementAndGet();
                }
            },"COMMANDMONITOR "+command).start();
        }
    }

    public void I(){
        running=false;
        interrupt();
    }

    // replies still to be read
    public int J(){
        return pending.get();
    }

    public void H(){
        pending.decrementAndGet();
    }

    public void M(){
        pending.set(0);
    }

    // workers still running
    public int L(){
        return workers.get();
    }
}
