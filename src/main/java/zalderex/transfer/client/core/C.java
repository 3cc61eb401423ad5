package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.function.ObjIntConsumer;
import java.util.zip.CRC32;

import zalderex.transfer.client.util.Conf;

/**
 * Base of every transfer. A caller fills the settings (w()), the options (V), the server urls
 * (º()), the transfer and protocol listeners (F(), r()) and the selected local paths (P()), then
 * calls W() and the transfer's c().
 */
public abstract class C {
    private final Conf conf=new Conf();
    private HashMap options=null;
    private final List urls=new ArrayList();
    private final List<L> listeners=new ArrayList<>();
    private final List<I> protocolListeners=new ArrayList<>();
    private final List paths=new ArrayList();
    private final HashMap values=new HashMap();
    // action name -> the files its actions returned
    private final HashMap<String,List<File>> actionFiles=new HashMap<>();
    private String rootPath=null;
    private int status=0;

    /**
     * A non-null map replaces the options. Returns the options, null until set.
     */
    public HashMap V(HashMap options){
        if(options!=null)
            this.options=options;
        return this.options;
    }

    public Conf w(){
        return conf;
    }

    public long c(String s){
        return w().E(s);
    }

    public List º(){
        return urls;
    }

    public URI O(){
        return urls.isEmpty() ? null : URI.create((String)urls.get(0));
    }

    public String t(){
        return userInfo(0);
    }

    public String Z(){
        return userInfo(1);
    }

    // part of "user:pass" in the first url
    private String userInfo(int part){
        URI uri=O();
        if(uri==null || uri.getUserInfo()==null)
            return null;
        String[] info=uri.getUserInfo().split(":",2);
        return part<info.length ? info[part] : null;
    }

    public List<L> F(){
        return listeners;
    }

    public List<I> r(){
        return protocolListeners;
    }

    public List P(){
        return paths;
    }

    public void W() throws M{
        values.clear();
    }

    // 0 ready, 1 running, 2 ended
    public void D(int status){
        this.status=status;
    }

    public ArrayList Æ() throws M{
        ArrayList files=new ArrayList();
        for(Object path:paths){
            File file=new File((String)path);
            if(!file.exists())
                throw new M("File not found: "+path);
            files.add(file);
        }
        return files;
    }

    // false: the file is skipped
    public boolean E(File file){
        return file.canRead();
    }

    public boolean B(File file){
        return E(file);
    }

    public void b(String rootPath){
        this.rootPath=rootPath;
    }

    public String Ç(){
        return rootPath;
    }

    /**
     * The action whose class name the settings hold under name, made with target; a plain D when
     * none is set. The files it returns are remembered under name until d(name) deletes them.
     */
    public D A(Object target,final String name) throws M{
        String className=w().F(name);
        if(className==null)
            return new D(target);
        final D action;
        try{
            action=(D)Class.forName(className).getConstructor(Object.class).newInstance(target);
        }catch(ReflectiveOperationException|ClassCastException e){
            throw new M(e);
        }
        return new D(target){
            @Override
            public Object A() throws M{
                Object result=action.A();
                if(result instanceof File)
                    actionFiles.computeIfAbsent(name,k->new ArrayList<>()).add((File)result);
                return result;
            }

            @Override
            public boolean B(){
                return action.B();
            }
        };
    }

    public File A(File file,String name) throws M{
        return (File)A((Object)file,name).A();
    }

    public void d(String name){
        List<File> files=actionFiles.remove(name);
        if(files!=null)
            for(File file:files)
                file.delete();
    }

    public void Ä(){
        for(String name:new ArrayList<>(actionFiles.keySet()))
            d(name);
    }

    /**
     * The remote name: {0} the name without extension, {1} the extension with its dot, {2} the
     * suffix. Null when no other name can be built.
     */
    public String A(String name,String pattern,int suffix){
        if(pattern==null || (suffix>0 && pattern.indexOf("{2}")==-1))
            return null;
        int dot=name.lastIndexOf('.');
        String base=dot>-1 ? name.substring(0,dot) : name;
        String extension=dot>-1 ? name.substring(dot) : "";
        return MessageFormat.format(pattern,base,extension,String.valueOf(suffix));
    }

    // CRC32 of the file from offset
    public long B(File file,long offset) throws M{
        CRC32 crc=new CRC32();
        read(file,offset,(buffer,n)->crc.update(buffer,0,n));
        return crc.getValue();
    }

    // MD5 of the file from offset
    public byte[] A(File file,long offset) throws M{
        try{
            MessageDigest md5=MessageDigest.getInstance("MD5");
            read(file,offset,(buffer,n)->md5.update(buffer,0,n));
            return md5.digest();
        }catch(NoSuchAlgorithmException e){
            throw new M(e);
        }
    }

    private void read(File file,long offset,ObjIntConsumer<byte[]> sink) throws M{
        try(InputStream in=new FileInputStream(file)){
            if(offset>0)
                in.skipNBytes(offset);
            byte[] buffer=new byte[8192];
            for(int n;(n=in.read(buffer))>0;)
                sink.accept(buffer,n);
        }catch(IOException e){
            throw new M(e);
        }
    }

    public String A(byte[] bytes){
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public HashMap H(){
        return values;
    }

    // bytes already on the server when an upload resumes
    public void J(long bytes){
        if(bytes>0)
            for(L listener:listeners)
                listener.transferProgress(bytes);
    }

    public PasswordAuthentication A(zalderex.transfer.client.A.B request,int attempt){
        URI uri=O();
        return Authenticator.requestPasswordAuthentication(uri.getHost(),null,uri.getPort(),uri.getScheme(),request.F(),uri.getScheme());
    }

    public String v(){
        return w().F("encoding");
    }

    public String b(){
        return w().F("authentication");
    }

    public String y(){
        return w().F("rename");
    }

    public String __(){
        return w().F("renamemode");
    }

    public String X(){
        return w().F("resume");
    }

    public String n(){
        return w().F("overwrite");
    }

    public String z(){
        return w().F("folderasfile");
    }

    public String i(){
        return w().F("conversion");
    }

    public String Â(){
        return w().F("templatemode");
    }

    public List Q(){
        String templates=w().F("templates");
        return templates==null ? null : Arrays.asList(templates.split(","));
    }

    // ms
    public long G(){
        return c(w().F("timeout"));
    }

    // -1: no limit
    public long ¥(){
        return c(w().F("depth"));
    }

    public int N(){
        return (int)Math.max(0,c(w().F("retry")));
    }

    // s
    public long ¤(){
        return Math.max(0,c(w().F("retrydelay")));
    }

    public boolean K(){
        return "true".equalsIgnoreCase(w().F("threaded"));
    }
}
