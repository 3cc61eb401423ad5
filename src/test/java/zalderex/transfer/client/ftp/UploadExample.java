package zalderex.transfer.client.ftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * Example: starts the test FTP server, uploads the paths given as arguments (key=value sets that
 * key in the settings and in the options), prints each listener event and protocol line, then
 * lists what arrived on the server.
 */
public class UploadExample {
    public static void main(String[] args) throws Exception{
        // A new empty folder each run, so the listing shows only this upload; it is not deleted
        // afterwards.
        Path home=Files.createTempDirectory("ftp-home");
        try(FtpTestServer server=new FtpTestServer(home.toFile())){
            FTPUploadTransfer transfer=new FTPUploadTransfer();
            HashMap<String,String> options=new HashMap<>();
            transfer.º().add(server.url(FtpTestServer.USER+":"+FtpTestServer.PASSWORD));
            for(String arg:args){
                int eq=arg.indexOf('=');
                // Only an '=' after the first character makes a setting; "=x" or a plain word is
                // taken as a path.
                if(eq>0){
                    transfer.w().setProperty(arg.substring(0,eq),arg.substring(eq+1));
                    options.put(arg.substring(0,eq),arg.substring(eq+1));
                }else
                    transfer.P().add(arg);
            }
            // Prints instead of recording, so events and protocol stay empty.
            Recorder printer=new Recorder(){
                @Override
                protected void event(String event){
                    System.out.println(event);
                }

                @Override
                protected void line(String line){
                    System.out.println(line.trim());
                }
            };
            transfer.F().add(printer);
            transfer.r().add(printer);
            transfer.V(options);
            transfer.W();
            transfer.c();
            // try-with-resources closes the directory handles Files.walk keeps open.
            try(var arrived=Files.walk(home)){
                // Only regular files are listed, as paths relative to the home folder.
                arrived.filter(Files::isRegularFile).forEach(p->System.out.println("on the server: "+home.relativize(p)+" ("+p.toFile().length()+" bytes)"));
            }
        }
    }
}
