package zalderex.transfer.client.ftp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zalderex.transfer.client.core.M;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The client factory: a new client per call, or with concurrency "false" one shared client per
 * kind, so that separate transfers can share an ftpsession. Remembers which clients are connected.
 */
public class D {
    private static final D factory=new D();

    private boolean shared=false;
    private final Map<String,FTPClient> clients=new HashMap<>();
    private final Set<FTPClient> connected=new HashSet<>();

    public static D C(){
        return factory;
    }

    public synchronized void B(String concurrency){
        shared="false".equalsIgnoreCase(concurrency);
    }

    public FTPClient B(){
        return share("ftp",new FTPClient());
    }

    public FTPClient A(String ftpsMode,String ftpsProt){
        boolean implicit="implicit".equalsIgnoreCase(ftpsMode);
        return share("ftps "+implicit+" "+ftpsProt,new FTPSClient(implicit));
    }

    public FTPClient C(String className) throws M{
        try{
            return share(className,(FTPClient)Class.forName(className).getConstructor().newInstance());
        }catch(ReflectiveOperationException|ClassCastException e){
            throw new M(e);
        }
    }

    private synchronized FTPClient share(String kind,FTPClient client){
        if(!shared)
            return client;
        clients.putIfAbsent(kind,client);
        return clients.get(kind);
    }

    public synchronized boolean A(FTPClient client){
        return connected.contains(client);
    }

    public synchronized void A(FTPClient client,boolean isConnected){
        if(isConnected)
            connected.add(client);
        else
            connected.remove(client);
    }
}
