package zalderex.transfer.client.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.D;

public class FTPUploadTransferTest {
    @Rule
    public TemporaryFolder folder=new TemporaryFolder();

    private FtpTestServer server;
    private File local;
    private Recorder recorder=new Recorder();
    private HashMap<String,String> options=new HashMap<>();
    private final Properties settings=new Properties();

    @Before
    public void startServer() throws Exception{
        server=new FtpTestServer(folder.newFolder("server"));
        local=folder.newFolder("local");
        recorder.local=folder.getRoot().getPath()+File.separator;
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

    private static String read(File file) throws Exception{
        return new String(Files.readAllBytes(file.toPath()),"UTF-8");
    }

    // the files on the server, as "path=text" in path order
    private String serverFiles() throws Exception{
        try(Stream<java.nio.file.Path> files=Files.walk(server.home.toPath())){
            List<String> found=new ArrayList<>();
            for(java.nio.file.Path p:files.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                found.add(server.home.toPath().relativize(p)+"="+read(p.toFile()));
            return String.join(", ",found);
        }
    }

    private FTPUploadTransfer upload(File... files) throws Exception{
        return upload(login(FtpTestServer.USER),files);
    }

    private String login(String user){
        return server.url(user+":"+FtpTestServer.PASSWORD);
    }

    // uploads the paths as a caller does, with the settings and options set so far
    private FTPUploadTransfer upload(String url,File... files) throws Exception{
        FTPUploadTransfer transfer=new FTPUploadTransfer();
        transfer.º().add(url);
        for(File file:files)
            transfer.P().add(file.getPath());
        transfer.F().add(recorder);
        transfer.r().add(recorder);
        transfer.w().putAll(settings);
        transfer.V(options);
        transfer.W();
        transfer.c();
        return transfer;
    }

    // starts again with no events, settings or options
    private void reset(){
        recorder=new Recorder();
        recorder.local=folder.getRoot().getPath()+File.separator;
        options=new HashMap<>();
        settings.clear();
    }

    @Test
    public void uploadsFilesAndTellsListeners() throws Exception{
        File a=file("a.txt","alpha");
        File b=file("b.bin","bravo-2");
        options.put("pasv","true");

        upload(a,b);

        assertEquals(Arrays.asList("triggered 2 type 1","started a.txt 5","completed local/a.txt 5",
                "started b.bin 7","completed local/b.bin 7","done [local/a.txt, local/b.bin]"),recorder.events);
        assertArrayEquals(Files.readAllBytes(a.toPath()),Files.readAllBytes(new File(server.home,"a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()),Files.readAllBytes(new File(server.home,"b.bin").toPath()));
        String protocol=String.join("\n",recorder.protocol);
        assertTrue(protocol,protocol.matches("(?s).*> PASV\n.*> STOR a\\.txt\n< 150 [^\n]*\n< 226 .*> STOR b\\.bin\n< 150 [^\n]*\n< 226 .*"));
    }

    @Test
    public void refusedLoginFails() throws Exception{
        upload(server.url(FtpTestServer.USER+":wrong"),file("a.txt","alpha"));

        assertEquals(Arrays.asList("triggered 1 type 1","failed Invalid credentials"),recorder.events);
    }

    @Test
    public void uploadsFoldersByDepthWithRelativeNames() throws Exception{
        file("tree/a.txt","a");
        file("tree/sub/b.txt","b");
        file("tree/sub/deep/c.txt","c");
        File tree=new File(local,"tree");

        upload(tree);
        assertEquals("a.txt=a, b.txt=b, c.txt=c",serverFiles());
        assertEquals("done [local/tree/a.txt, local/tree/sub/b.txt, local/tree/sub/deep/c.txt]",recorder.events.get(7));

        settings.setProperty("depth","1");
        options.put("relativefilename","true");
        options.put("account","acct");
        options.put("accountcreation","true");
        options.put("accountcreationchmod","755");
        upload(tree);
        assertEquals("a.txt=a, acct/tree/a.txt=a, acct/tree/sub/b.txt=b, b.txt=b, c.txt=c",serverFiles());
        assertTrue(recorder.protocol.contains("> SITE chmod 755 acct"));

        options.put("rootdir",tree.getPath()+File.separator);
        settings.setProperty("depth","-1");
        upload(tree);
        assertTrue(serverFiles().contains("acct/a.txt=a, acct/sub/b.txt=b, acct/sub/deep/c.txt=c, acct/tree/a.txt=a"));
    }

    @Test
    public void handlesFilesAlreadyOnTheServer() throws Exception{
        File a=file("a.txt","0123456789");
        Files.write(new File(server.home,"a.txt").toPath(),"0123".getBytes());
        settings.setProperty("resume","true");
        upload(a);
        assertEquals("completed local/a.txt 10",recorder.events.get(2));
        assertTrue(recorder.protocol.containsAll(Arrays.asList("> REST 4","> STOR a.txt")));
        assertEquals("a.txt=0123456789",serverFiles());

        Files.write(new File(server.home,"a.txt").toPath(),"012345".getBytes());
        options.put("resumecommand","append");
        upload(a);
        assertTrue(recorder.protocol.contains("> APPE a.txt"));
        assertEquals("a.txt=0123456789",serverFiles());

        reset();
        Files.write(a.toPath(),"new".getBytes());
        settings.setProperty("overwrite","false");
        upload(a);
        assertEquals(Arrays.asList("triggered 1 type 1","started a.txt 3","done []"),recorder.events);
        assertTrue(recorder.protocol.contains("> NLST a.txt"));

        settings.setProperty("rename","{0}-{2}{1}");
        options.put("listcommand","list");
        upload(a);
        upload(a);
        assertEquals("a-0-1.txt=new, a-0.txt=new, a.txt=0123456789",serverFiles());
        assertTrue(recorder.protocol.contains("> LIST a-0.txt"));
        assertFalse(recorder.protocol.contains("> NLST a-0.txt"));

        reset();
        file("tree/sub/b.txt","b");
        settings.setProperty("rename","x{0}{1}");
        settings.setProperty("renamemode","path");
        options.put("relativefilename","true");
        upload(new File(local,"tree"));
        assertTrue(serverFiles().contains("xtree/xsub/xb.txt=b"));
    }

    @Test
    public void runsStepsAfterEachUpload() throws Exception{
        File a=file("a.txt","alpha");
        File b=file("b.txt","bravo");
        settings.setProperty("checksum","crc");
        options.put("chmodafterupload","644");
        options.put("deleteafterupload","true");
        FTPUploadTransfer transfer=upload(a,b);
        assertEquals("{checksum1=3504355690, checksum2=161200265}",transfer.H().toString());
        assertTrue(recorder.protocol.contains("> SITE chmod 644 b.txt"));
        assertFalse(a.exists()||b.exists());

        reset();
        file("tree/sub/c.txt","charlie");
        settings.setProperty("checksum","md5");
        options.put("relativefilename","true");
        options.put("notifyrelativefilename","true");
        transfer=upload(new File(local,"tree"));
        assertEquals("{checksum1=bf779e0933a882808585d19455cd7937}",transfer.H().toString());
        assertEquals(Arrays.asList("completed local/tree/sub/c.txt 7","done [tree/sub/c.txt]"),recorder.events.subList(2,4));

        reset();
        settings.setProperty("rename","{0}.up");
        options.put("selectedfullfilename","oncompleted");
        upload(new File(local,"tree/sub/c.txt"));
        assertEquals(Arrays.asList("completed local/tree/sub/c.txt 7","done [local/tree/sub/c.up]"),recorder.events.subList(2,4));
    }

    /**
     * A caller's action: keeps the first selected path, or writes "NAME.x" from a file (its text
     * and "!") or a folder (its files' texts).
     */
    public static class Action extends D {
        public Action(Object target){
            super(target);
        }

        @Override
        public Object A(){
            if(target instanceof List)
                return new ArrayList<>(((List)target).subList(0,1));
            try{
                File file=(File)target;
                File[] files=file.isDirectory() ? file.listFiles() : null;
                String text=files==null ? read(file)+"!" : "";
                for(int i=0;files!=null && i<files.length;i++)
                    text+=read(files[i]);
                return Files.write(new File(file.getPath()+".x").toPath(),text.getBytes()).toFile();
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void runsActions() throws Exception{
        File a=file("a.txt","a");
        settings.setProperty("preprocessing",Action.class.getName());
        settings.setProperty("t1",Action.class.getName());
        settings.setProperty("t2",Action.class.getName());
        settings.setProperty("templates","t1,t2");
        upload(a,file("b.txt","b"));
        assertEquals("a.txt.x=a!",serverFiles());
        assertEquals("done [local/a.txt.x, local/a.txt.x]",recorder.events.get(recorder.events.size()-1));
        assertFalse(new File(local,"a.txt.x").exists());

        settings.setProperty("templatemode","series");
        upload(a);
        assertEquals("a.txt.x=a!, a.txt.x.x=a!!",serverFiles());
        assertFalse(new File(local,"a.txt.x").exists()||new File(local,"a.txt.x.x").exists());

        reset();
        file("tree/c.txt","c");
        settings.setProperty("conv",Action.class.getName());
        settings.setProperty("conversion","conv");
        settings.setProperty("folderasfile","true");
        upload(new File(local,"tree"),file("d.txt","d"));
        assertEquals("a.txt.x=a!, a.txt.x.x=a!!, d.txt.x=d!, tree.x=c",serverFiles());
        assertFalse(new File(local,"tree.x").exists()||new File(local,"d.txt.x").exists());
    }

    @Test
    public void logsInAndAppliesConnectionOptions() throws Exception{
        File a=file("a.txt","alpha");
        new File(server.home,"acct").mkdir();
        List<String> prompts=new ArrayList<>();
        Authenticator.setDefault(new Authenticator(){
            @Override
            protected PasswordAuthentication getPasswordAuthentication(){
                prompts.add(getRequestingPrompt());
                return new PasswordAuthentication(FtpTestServer.USER,(prompts.size()<2 ? "wrong" : FtpTestServer.PASSWORD).toCharArray());
            }
        });
        try{
            settings.setProperty("authentication","auto");
            settings.setProperty("encoding","AUTO");
            options.put("sitecommand","ZONE");
            options.put("accountpwd","true");
            options.put("account","acct");
            options.put("pasv","false");
            upload(server.url(null),a);
        }finally{
            Authenticator.setDefault(null);
        }
        String realm="127.0.0.1:"+server.port();
        assertEquals(Arrays.asList(realm,realm),prompts);
        assertEquals(FtpTestServer.PASSWORD,options.get("password"));
        assertEquals("acct/a.txt=alpha",serverFiles());
        assertTrue(recorder.protocol.containsAll(Arrays.asList("> FEAT","> OPTS UTF8 ON","> SITE ZONE","> PWD","> CWD /acct")));
        assertTrue(String.join("\n",recorder.protocol).contains("> PORT "));

        reset();
        options.put("username",FtpTestServer.USER);
        options.put("password",FtpTestServer.PASSWORD);
        upload(server.url("nobody:wrong"),a);
        assertEquals("done [local/a.txt]",recorder.events.get(3));
    }

    @Test
    public void retriesAFailedUploadThenFails() throws Exception{
        settings.setProperty("retry","2");
        upload(login(FtpTestServer.READER),file("a.txt","alpha"));

        assertEquals(Arrays.asList("triggered 1 type 1","started a.txt 5","started a.txt 5","started a.txt 5",
                "failed Transfer failed"),recorder.events);
        assertEquals(3,Collections.frequency(recorder.protocol,"> USER "+FtpTestServer.READER));
    }

    @Test
    public void cancelsAThreadedUpload() throws Exception{
        File big=new File(local,"big.bin");
        Files.write(big.toPath(),new byte[32000000]);
        settings.setProperty("threaded","true");
        options.put("deleteonfail","true");
        FTPUploadTransfer transfer=upload(login(FtpTestServer.SLOW),big);
        for(int i=0;i<500 && recorder.progress==0;i++)
            Thread.sleep(10);
        transfer.£();
        recorder.thread.join(20000);

        assertEquals("FTPUPLOAD",recorder.thread.getName());
        assertEquals(Arrays.asList("triggered 1 type 1","started big.bin 32000000","cancelled"),recorder.events);
        assertFalse(new File(server.home,"big.bin").exists());
    }

    @Test
    public void sharesTheSessionAndMonitorsCommands() throws Exception{
        File a=file("a.txt","alpha");
        options.put("ftpsession","true");
        settings.setProperty("concurrency","false");
        FTPUploadTransfer transfer=upload(a);
        transfer.c();
        assertEquals(1,Collections.frequency(recorder.protocol,"> USER "+FtpTestServer.USER));
        assertEquals(1,Collections.frequency(recorder.protocol,"> NOOP"));
        recorder=new Recorder();
        upload(file("b.txt","bravo"));
        assertEquals(Arrays.asList("> NOOP","< 200 Command NOOP okay."),recorder.protocol.subList(0,2));
        assertFalse(recorder.protocol.contains("> USER "+FtpTestServer.USER));
        assertEquals("a.txt=alpha, b.txt=bravo",serverFiles());

        reset();
        File big=new File(local,"big.bin");
        Files.write(big.toPath(),new byte[6000000]);
        options.put("commandmonitor","1");
        upload(login(FtpTestServer.SLOW),big,a);
        assertEquals(Arrays.asList("triggered 2 type 1","started big.bin 6000000","completed local/big.bin 6000000",
                "started a.txt 5","completed local/a.txt 5","done [local/a.txt, local/big.bin]"),recorder.events);
        String protocol=String.join("\n",recorder.protocol);
        assertTrue(protocol,protocol.matches("(?s).*> STOR big\\.bin\n.*> NOOP\n.*> STOR a\\.txt\n< 150 [^\n]*\n< 226 .*"));
        assertEquals(6000000,new File(server.home,"big.bin").length());
    }

    // two files over FTPS with a protected data channel
    private void uploadOverFtps(boolean implicit) throws Exception{
        server.close();
        server=new FtpTestServer(server.home,implicit);
        options.put("ftpsmode",implicit ? "implicit" : "explicit");
        options.put("ftpsprot","PROT_P");
        options.put("pasv","true");
        upload(file("a.txt","alpha"),file("b.txt","bravo"));
        assertEquals("a.txt=alpha, b.txt=bravo",serverFiles());
        assertTrue(recorder.protocol.containsAll(Arrays.asList("> PBSZ 0","> PROT P","< 200 Command PROT okay.")));
        assertEquals(!implicit,recorder.protocol.contains("> AUTH TLS"));
    }

    @Test
    public void uploadsOverExplicitFtps() throws Exception{
        uploadOverFtps(false);
        // a refused PROT P fails the upload instead of sending the file in the clear
        server.refuseProt=true;
        recorder.events.clear();
        upload(file("c.txt","charlie"));
        assertEquals(Arrays.asList("triggered 1 type 1","failed javax.net.ssl.SSLException: 536 PROT refused"),recorder.events);
        assertFalse(new File(server.home,"c.txt").exists());
    }

    @Test
    public void uploadsOverImplicitFtps() throws Exception{
        uploadOverFtps(true);
    }

    // two files and a sub-folder over SSH, in the server folder
    private void uploadOverSsh(SshTestServer ssh,String scheme) throws Exception{
        options.put("account",server.home.getAbsolutePath());
        options.put("relativefilename","true");
        upload(ssh.url(scheme,FtpTestServer.PASSWORD),file("a.txt","alpha"),file("tree/sub/b.txt","bravo").getParentFile().getParentFile());
        assertEquals("a.txt=alpha, tree/sub/b.txt=bravo",serverFiles());
        assertEquals("done [local/a.txt, local/tree/sub/b.txt]",recorder.events.get(5));
    }

    @Test
    public void uploadsOverSftp() throws Exception{
        KeyPairGenerator generator=KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair=generator.generateKeyPair();
        try(SshTestServer ssh=new SshTestServer(pair.getPublic())){
            uploadOverSsh(ssh,"sftp");

            File key=folder.newFile("key");
            Files.write(key.toPath(),("-----BEGIN PRIVATE KEY-----\n"+Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                    +"\n-----END PRIVATE KEY-----\n").getBytes());
            reset();
            options.put("keyfile",key.getPath());
            options.put("account",server.home.getAbsolutePath()+"/new/acct");
            options.put("accountcreation","true");
            upload(ssh.url("sftp","wrong"),file("c.txt","charlie"));
            assertTrue(serverFiles().contains("new/acct/c.txt=charlie"));

            reset();
            upload(ssh.url("sftp","wrong"),file("d.txt","delta"));
            assertEquals(Arrays.asList("triggered 1 type 1","failed Invalid credentials"),recorder.events);
        }
    }

    @Test
    public void uploadsOverScp() throws Exception{
        try(SshTestServer ssh=new SshTestServer(null)){
            uploadOverSsh(ssh,"scp");
        }
    }
}
