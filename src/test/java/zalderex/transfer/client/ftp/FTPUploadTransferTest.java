package zalderex.transfer.client.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTPUploadTransferTest {
    @Rule
    public TemporaryFolder folder=new TemporaryFolder();

    private FtpTestServer server;
    private File local;
    private final Recorder recorder=new Recorder();
    private final HashMap<String,String> options=new HashMap<>();

    @Before
    public void startServer() throws Exception{
        server=new FtpTestServer(folder.newFolder("server"));
        local=folder.newFolder("local");
    }

    @After
    public void stopServer(){
        server.close();
    }

    private File file(String path,String text) throws Exception{
        File file=new File(local,path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(),text.getBytes("UTF-8"));
        return file;
    }

    // uploads the paths as a caller does, with the options set so far
    private FTPUploadTransfer upload(String url,File... files) throws Exception{
        FTPUploadTransfer transfer=new FTPUploadTransfer();
        transfer.º().add(url);
        for(File file:files)
            transfer.P().add(file.getPath());
        transfer.F().add(recorder);
        transfer.r().add(recorder);
        transfer.V(options);
        transfer.W();
        transfer.c();
        return transfer;
    }

    @Test
    public void uploadsFilesAndTellsListeners() throws Exception{
        File a=file("a.txt","alpha");
        File b=file("b.bin","bravo-2");
        options.put("pasv","true");

        upload(server.url(FtpTestServer.USER+":"+FtpTestServer.PASSWORD),a,b);

        assertEquals(Arrays.asList("triggered 2 type 1","started a.txt 5","completed a.txt 5",
                "started b.bin 7","completed b.bin 7","done [a.txt, b.bin]"),recorder.events);
        assertArrayEquals(Files.readAllBytes(a.toPath()),Files.readAllBytes(new File(server.home,"a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()),Files.readAllBytes(new File(server.home,"b.bin").toPath()));
        String protocol=String.join("\n",recorder.protocol);
        assertTrue(protocol,protocol.matches("(?s).*> STOR a\\.txt\n< 150 [^\n]*\n< 226 .*> STOR b\\.bin\n< 150 [^\n]*\n< 226 .*"));
    }

    @Test
    public void refusedLoginFails() throws Exception{
        upload(server.url(FtpTestServer.USER+":wrong"),file("a.txt","alpha"));

        assertEquals(Arrays.asList("triggered 1 type 1","failed Invalid credentials"),recorder.events);
    }
}
