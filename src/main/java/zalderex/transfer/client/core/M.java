package zalderex.transfer.client.core;

/**
 * The error a transfer reports to its listeners.
 */
public class M extends Exception {
    public M(String message){
        super(message);
    }

    public M(Throwable cause){
        super(cause);
    }

    public M(String message,String code){
        super(message+" ("+code+")");
    }
}
