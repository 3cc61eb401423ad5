package zalderex.transfer.client.core;

import java.io.File;
import java.util.List;

/**
 * Transfer listener: told of every step of a transfer.
 */
public interface L {
    // type 1 is an upload
    void transferTriggered(List files,int type);
    void transferStarted(File file,long size);
    // bytes newly done on the current file
    void transferProgress(long bytes);
    void transferCompleted(File file,Object result);
    void transferDone(List completed);
    void transferFailed(M e);
    void transferCancelled();
}
