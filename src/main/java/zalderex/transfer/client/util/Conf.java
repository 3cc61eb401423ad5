package zalderex.transfer.client.util;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.Q;

/**
 * The settings of a transfer.
 */
public class Conf extends Properties {
    // false: the option deleteafterupload is honoured
    public static boolean p=false;

    public String F(String key){
        return getProperty(key);
    }

    /**
     * A decimal number, -1 for null or not a number.
     */
    public long E(String s){
        if(s==null)
            return -1;
        try{
            return Long.parseLong(s.trim());
        }catch(NumberFormatException e){
            return -1;
        }
    }

    public Q A(InputStream in,List<L> listeners){
        return new Q(in,listeners);
    }
}
