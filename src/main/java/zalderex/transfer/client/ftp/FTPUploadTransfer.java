/*
 * Uploads local files and directories to a remote server through the FTP-style client inherited
 * from FtpTransferClient, either on its own thread or on the caller's. run() gets the file list,
 * lets a "preprocessing" action replace it, connects once and walks each entry. Directories
 * recurse through uploadDirectory, and each file then passes through uploadFile, prepareUpload,
 * uploadWithRetry and doUpload. doUpload picks the remote name and directory, sends STOR or APPE
 * and records the result in completedFiles. Listeners from F() hear every stage, and the aborted
 * flag, dataStream, tempFile and convertedFile are instance state shared by these steps and by
 * £().
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.M;
import zalderex.transfer.client.core.Q;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUploadTransfer extends FtpTransferClient implements Runnable {


	private static final Log LOG = LogFactory.getLog(FTPUploadTransfer.class);
	
	/**
	 * Keys looked up in the options map returned by V(null); their values are compared
	 * case-insensitively against words such as "true", "full", "initial" or "append".
	 */
	public static  String relativeFileName="relativefilename";
	public static String notifyRelativeFileName="notifyrelativefilename";
	public static  String selectedFullFileName="selectedfullfilename";
	public static  String deleteOnFail="deleteonfail";
	public static String chmodAfterUpload="chmodafterupload";
	public static  String deleteAfterUpload="deleteafterupload";
	public static String resumeCommand="resumecommand";
	public static String listCommand="listcommand";
	public static String rootDir="rootdir";

	/**
	 * Set by £() and checked by run(), uploadWithRetry and doUpload so that loops and retries stop
	 * and failures are reported as cancellations.
	 */
	private boolean aborted=false;
	/**
	 * The stream currently being sent; it is a field so that £() can close it mid-transfer and
	 * run()'s finally block can close one left open by a failure.
	 */
	private Q dataStream=null;
	/**
	 * Filled by doUpload with one entry per finished file and handed to transferDone; its size
	 * plus one also numbers the checksum keys.
	 */
	private ArrayList completedFiles=null;

	/**
	 * Result of the i() conversion in prepareUpload; it is deleted after each upload and again in
	 * run()'s finally block when an exception skipped that.
	 */
	private File tempFile=null;
	/**
	 * Output of a template action; in series mode it survives across templates and is cleaned up
	 * through Ä() at the end of run().
	 */
	private File convertedFile=null;
	/**
	 * Absolute path of the file given to uploadFile before any template conversion, used by the
	 * selectedfullfilename values "initial" and "oncompleted".
	 */
	private String selectedFile=null;

	/**
	 * Remote relative name reported instead of the local file when notifyrelativefilename is set;
	 * cleared at the end of each uploadFile.
	 */
	private String notifyName=null;

	public FTPUploadTransfer() {
		super();
		this.aborted=false;
	}

	@Override
	public void W() throws M {
		super.W();
		this.D(0);
	}

	/**
	 * When K() is true the work runs on a new thread named FTPUPLOAD and this returns at once;
	 * otherwise run() executes on the caller's thread and returns only when everything is done.
	 */
	@Override
	public void c() {
		this.D(0);
		if (this.K()) {
			Thread t=new Thread(this,"FTPUPLOAD");
			t.start();
		} else {
			FTPUploadTransfer.LOG.info("Not threaded");
			this.run();
		}
	}

	/**
	 * D(1) marks the start and D(2) the end; D(2) is also reached when Æ() fails or the upload
	 * throws M, because both catch blocks fall through to it.
	 */
	public void run() {
		this.D(1);
		this.aborted = false;

		ArrayList files = null;
       
		
		this.completedFiles=new ArrayList();
		try {
			// If Æ() throws, files stays null, so the upload block below is skipped and no
			// connection is made.
			files = this.Æ();
			
			for (L listener : this.F()) {
				listener.transferTriggered(files,1);
			}
			
		} catch (M e) {
			FTPUploadTransfer.LOG.debug(e);
			for (L listener : this.F()) {
				listener.transferFailed(e);
			}

			FTPUploadTransfer.LOG.info("Upload failed - Files requirements");
		}
		

		if (!this.aborted && files!=null && files.size() > 0) 
		{
			this.tempFile = null;
			this.convertedFile = null;
			try 
			{
				// The preprocessing action may return a replacement list; P() is cleared and
				// refilled in place, so later calls to P() see it, while null keeps the list
				// unchanged.
				zalderex.transfer.client.core.D action = this.A(this.P(),"preprocessing");
				List fileList = (List)action.A();			
				if (fileList!=null) {
					this.P().clear();
					this.P().addAll(fileList);
				}
				
		        this.connect(this.V(null));
		        // A rootdir option replaces each file's own parent directory as the root path
		        // passed to b().
		        String rdir=(String)this.V(null).get(FTPUploadTransfer.rootDir);
				
				Iterator it = this.P().iterator();
				while (it.hasNext() && !this.aborted) 
				{
					File file = new File((String)it.next()).getAbsoluteFile();

					// The parent path keeps its trailing separator, e.g. /data/in/a.txt gives
					// /data/in/ because only the name's length is cut off.
					String rootPath = file.getAbsolutePath().substring(0,file.getAbsolutePath().length()-file.getName().length());
					if (rdir!=null) {
						rootPath=rdir;
					}

					this.b(rootPath);

					if (file.isDirectory()) {
						// When z() is "true", a directory is passed whole to uploadFile instead of
						// being walked.
						if (this.z()!=null && this.z().equalsIgnoreCase("true")) {
							this.uploadFile(file);
						} else {
							this.uploadDirectory(file,0,this.¥());							
						}
					} else {
						this.uploadFile(file);
					}
				}
				// transferDone fires after the loop ends without M, which includes a loop stopped
				// early by abort.
				for (L listener : this.F()) {
					listener.transferDone(this.completedFiles);
				}				
				
			} catch (M e) {
				// After an abort, failures are not reported here, since doUpload already sent
				// transferCancelled.
				if (!this.aborted) {
					for (L listener : this.F()) {
						listener.transferFailed(e);
					}

					FTPUploadTransfer.LOG.info("Upload failed");
				}
			} finally {
				// This cleanup runs even when connect failed: close any leftover stream, delete
				// temp and converted files, disconnect and call d("preprocessing").
				try {
					if (this.dataStream!=null) {
						this.dataStream.close();
					}
				} catch (IOException e) {
					FTPUploadTransfer.LOG.error(e);
				}
				this.deleteTempFile();
				if (this.convertedFile!=null) {
					this.Ä();
				}
	    		this.disconnect(this.V(null));			
				this.d("preprocessing");
			}
		}	
		this.D(2);
	}

	/**
	 * Files for which E(file) is false are skipped without any event.
	 */
	protected void uploadFile(File file) throws M {
		//		skip files that should not be uploaded
		if (this.E(file)==false) {
			return;
		}

        this.selectedFile=file.getAbsolutePath();
		// Each template gets an action; B() true skips it, a non-null result is uploaded, and a
		// null result uploads the original at most once per call, e.g. two templates both
		// returning null upload the original only once.
		List templates = this.Q();
		if (templates!=null && templates.size() > 0) {					
			String seriesMode=this.Â();
			boolean regularUpload=false;
			Iterator tit = templates.iterator();
			while (tit.hasNext()) {
				String template = (String)tit.next();
				zalderex.transfer.client.core.D action = this.A((Object)file,template);
				
				if (action.B()) {
					continue;
				}
				this.convertedFile=(File)action.A();
				if (this.convertedFile!=null) {
					this.prepareUpload(this.convertedFile);
					
					// In series mode the converted file becomes the input to the next template;
					// otherwise d(template) runs and convertedFile is cleared before the next
					// template.
					if (seriesMode!=null && seriesMode.equalsIgnoreCase("series")) {
						file=this.convertedFile;
					} else {
						this.d(template);
						this.convertedFile=null;
					}
				} else {
					 if (!regularUpload) {
						 this.prepareUpload(file);
						 regularUpload=true;
					 }
				}
			}
		} else {
			this.prepareUpload(file);
		}
		// In series mode file now points at the last converted file, so that is what
		// deleteafterupload removes, not the original.
		if (!Conf.p) {
			String delete = (String)this.V(null).get(FTPUploadTransfer.deleteAfterUpload);
			if (delete!=null && delete.equalsIgnoreCase("true")) {
				file.delete();
			}
		}
		this.notifyName=null;
		this.selectedFile=null;
	}

	/**
	 * When i() names a conversion, a non-null temp file replaces the input; if B() rejects it, the
	 * temp file is deleted and nothing is uploaded.
	 */
	private void prepareUpload(File file) throws M {
//		 convert file 
		if (this.i()!=null && !this.i().equalsIgnoreCase("false")) {
			this.tempFile = this.A(file,this.i());
			if (this.tempFile!=null) {
				if(this.B(this.tempFile)==false) {
					this.deleteTempFile();
					return;
				}
				file=this.tempFile;
			}
		}
		this.uploadWithRetry(file, this.V(null));
		// Reached only on success; after an exception the temp file is removed by run()'s finally
		// block.
		this.deleteTempFile();		
	}
	
	private void deleteTempFile() {
		if (this.tempFile!=null) {
			FTPUploadTransfer.LOG.debug("Deleting : "+ this.tempFile.getAbsolutePath());
			this.tempFile.delete();
			this.tempFile=null;
		}
	}
	


	/**
	 * A negative depth means no limit; with depth 1, subdirectories of the start directory are
	 * walked at level 1 but theirs, at level 2, are skipped. Files are uploaded at every visited
	 * level, and a null listFiles() result uploads nothing.
	 */
	private void uploadDirectory(File directory,long level,long depth) throws M {
		File[] list = directory.listFiles();
		if (list!=null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				File file = list[i];
				if (file.isDirectory()) {
					if (depth>-1) {
						if (level+1<=depth) {
							this.uploadDirectory(file,level+1,depth);
						}
					} else {
						this.uploadDirectory(file,level+1,depth);						
					}
				} else {
					this.uploadFile(file);
				}
			}
		}
	}	
	
	

	/**
	 * With N()=2 there are up to three doUpload attempts. After each failure it waits ¤() seconds
	 * and reconnects, and a failed reconnect also uses up a retry. For example, attempt 1 fails
	 * (count 1), attempt 2 fails (count 2), the reconnect fails (count 3), and the last upload
	 * error is rethrown. An interrupted sleep is only logged.
	 */
	protected void uploadWithRetry(File file,HashMap options) throws M {
		if (this.N()>0) {
			int retryCount=0;
			boolean retry=false;
			while (!retry && retryCount<=this.N()) {
				try {				
					this.doUpload(file,options);
					retry=true;
				} catch (M e) {
					retryCount++;
					if (!this.aborted && retryCount<=this.N()) {
						FTPUploadTransfer.LOG.info("Attempt "  + retryCount + "/" + this.N());

						boolean done=false;
						while (!done) {
							if (this.aborted || retryCount>this.N()) {
								throw e;
							}
							try {
								if (this.¤()>0) {
									Thread.sleep(this.¤()*1000);
								}
							} catch (InterruptedException ie) {
								FTPUploadTransfer.LOG.error(ie);								
							}
							try {
								// The old session is dropped first so that connect starts from a
								// fresh one.
								this.disconnectIfNeeded(options,true);
								this.connect(options);
								//							if connection is ok sets done as true
								done=true;
							} catch (M ce) {
								FTPUploadTransfer.LOG.error(ce);
								FTPUploadTransfer.LOG.info("Cannot disconnect and reconnect " 
										+ retryCount + "/" + this.N());							
								retryCount++;
							} 
						}
					} else {
						throw e;
					}
				}
			}
		} else {
			this.doUpload(file,options);			
		}
	}
	
	protected void doUpload(File file,HashMap options) throws M {		
		for (L listener : this.F()) {
			listener.transferStarted(file,file.length());
		}

		FTPUploadTransfer.LOG.info("Upload started : " + file.getAbsolutePath());
		String remoteFile = null;

		try {
			long expectedSize=-1;
		
			// Binary is the default and ascii is used only when the option says so; logReply gets
			// the sent command with false and the server's reply with true.
			int fileType = FTP.BINARY_FILE_TYPE;
			String typeCommand="TYPE I";
			String ftype = (String)options.get(FTPUploadTransfer.TRANSFER_TYPE_OPTION);
			if (ftype!=null && ftype.equalsIgnoreCase("ascii")) {
				fileType = FTP.ASCII_FILE_TYPE;
				typeCommand="TYPE A";
			}
			this.logReply(new String[]{typeCommand},false);
			this.getFtpClient().setFileType(fileType);
			this.logReply(this.getFtpClient().getReplyStrings(),true);
			

			
			// With relative names it first changes to the working directory plus "/account" (or
			// "/"), failing with M if the server refuses.
			String relative = (String)options.get(FTPUploadTransfer.relativeFileName);
			if (relative!=null && relative.equalsIgnoreCase("true")) {
				String root = (String)options.get(FTPUploadTransfer.ACCOUNT_OPTION);
				String home = null;
				if (root!=null && !root.equals("") && !root.equals("/")) {
					home = "/" + root;
				} else {
					home ="/";
				}
				String homePath = this.normalizePath(this.workingDirectory + home);
				this.logReply(new String[]{"CWD "+ homePath},false);
				boolean cwdret = this.getFtpClient().changeWorkingDirectory(homePath);
				this.logReply(this.getFtpClient().getReplyStrings(),true);
				if (!cwdret) {
					throw new M("Cannot change directory");
				}
								
				
				String rootPath = this.Ç();
				if (rootPath!=null && !rootPath.equals("")) {
					String ps=this.getRemoteName(file,file.getName());				
					this.notifyName=ps;					
					int relpl = ps.length();
					int fl = file.getName().length();
					
					// The directory part is the relative name minus the file name and its
					// separator, e.g. "sub/dir/a.txt" with "a.txt" gives "sub/dir".
					if (relpl>fl) {
						String ps1=ps.substring(0,relpl-fl-1).replace(File.separatorChar,'/');
						
						if (this.serverUrl!=null && (this.serverUrl.toLowerCase().startsWith("scp://") 
								|| this.V(null).get(FTPUploadTransfer.rootDir)!=null)) {
							ps1=this.workingDirectory + home + "/"+ps1;
						}
						ps1=this.normalizePath(ps1);
						
						this.logReply(new String[]{"CWD "+ ps1},false);
						boolean cwdret1 = this.getFtpClient().changeWorkingDirectory(ps1);
						this.logReply(this.getFtpClient().getReplyStrings(),true);
						if (!cwdret1) {
							this.makeDirectoryPath(this.getFtpClient(), ps1, true, null);
						}
					}
				}
			}
			
			
			// y() is a naming pattern; A(name, y(), 0) builds the first candidate name, and "full"
			// notification recomputes notifyName with that name.
			remoteFile = file.getName();
			if (this.y()!=null) {
				remoteFile = this.A(remoteFile, this.y(),0);				

				String notifyRelative = (String)options.get(FTPUploadTransfer.notifyRelativeFileName);
				if (notifyRelative!=null && notifyRelative.equalsIgnoreCase("full")) {
					this.notifyName = this.getRemoteName(file, remoteFile);
				}
			}
			
			
			String initialRemoteFile=remoteFile;	

			int suffix=1;
			long rs = -1;
			String resumeMode=null;
			// When resuming is enabled, a remote file smaller than the local one sets expectedSize
			// to the remote size; a missing file is marked -404, and an equal or larger one leaves
			// rs at its size with expectedSize -1.
			if (this.X()!=null && !this.X().equalsIgnoreCase("false")) {
				this.logReply(new String[]{"LIST "+remoteFile},false);
				FTPFile remoteFileInfo[] = this.getFtpClient().listFiles(remoteFile);
				this.logReply(this.getFtpClient().getReplyStrings(),true);

				if (remoteFileInfo!=null && remoteFileInfo.length>0) {
					rs = remoteFileInfo[0].getSize();
					if (rs<file.length()) {
						expectedSize=rs;
						resumeMode=(String)options.get(resumeCommand);
					}
				} else {
					// -404 marks a file that is missing on the server
					rs=-404;
				}				
			}
			
			// When n() is set and not "true", it looks for a free name unless resuming or the file
			// is known to be missing. A size already known from LIST counts as existing without
			// another listing. Candidates use suffixes 1, 2 and so on from the initial name.
			if (this.n()!=null && !this.n().equalsIgnoreCase("true")) {
				if (expectedSize==-1 && rs!=-404) {
					boolean exist=true;
					while (exist) {
						exist=false;
						Object[] files = null;						
						if (rs<0) {
							String lc = (String)options.get(listCommand);
							if (lc!=null && (lc.equalsIgnoreCase("list"))) {
								this.logReply(new String[]{"LIST "+remoteFile},false);
								files = this.getFtpClient().listFiles(remoteFile);
								
							} else {
//								default calls NLST
								this.logReply(new String[]{"NLST "+remoteFile},false);
								files = this.getFtpClient().listNames(remoteFile);								
							}
							this.logReply(this.getFtpClient().getReplyStrings(),true);
						}
						
						// a known remote size also means the file already exists
						if ((files!=null && files.length>0) || rs>=0) {
							exist=true;
							remoteFile = this.A(initialRemoteFile,this.y(),suffix);
							// A null name ends doUpload with no upload, no completion event and no
							// exception.
							if (remoteFile==null) {
//								file already exists and no other name could be built
								return;
							} else {
								suffix++;
								rs=-1;
							}
						}
					}
				}
			}

			// The monitor is stopped after each store call or in the IOException handler.
			this.startCommandMonitor(options);			
			
			
			
			String csType = this.w().F("checksum");
			if (csType!=null) {
				String checksum=null;
				if (csType.equalsIgnoreCase("crc")) {
					checksum=String.valueOf(this.B(file, expectedSize));
				} else if (csType.equalsIgnoreCase("md5")) {
					checksum=this.A(this.A(file, expectedSize)).toLowerCase();
				}
				
				if (checksum!=null && checksum.length()>0) {
					if (this.H()!=null) {
						// The key matches the 1-based position this file will take in
						// completedFiles, e.g. "checksum3" when two files are already recorded;
						// both checksum calls get expectedSize, the resume offset or -1.
						int d=this.completedFiles.size()+1;
						this.H().put("checksum"+d,checksum);
					}
				}
			}

			

			// The transfer type is sent again after startCommandMonitor(options), but only when a
			// type was configured.
			if (ftype!=null) {
				this.logReply(new String[]{typeCommand},false);
				this.getFtpClient().setFileType(fileType);
				this.logReply(this.getFtpClient().getReplyStrings(),true);
			}
			


			// A positive remote size smaller than the local file skips that many local bytes and
			// sends REST, so the server continues from the same offset.
			this.dataStream = this.w().A(new FileInputStream(file), this.F());
			this.dataStream.A(file.getAbsolutePath());
			if (rs>0) {
				if (rs<file.length()) {
					this.dataStream.skip(rs);
					this.logReply(new String[]{"REST "+ rs},false);
					this.getFtpClient().setRestartOffset(rs);
					this.logReply(this.getFtpClient().getReplyStrings(),true);
				}
			}

			
			// The resume offset (or -1) is passed to the parent before the transfer starts.
			super.J(expectedSize);			
			boolean deliver=false;
			
		
			// APPE is sent only when the resume command is "append"; otherwise STOR is used, which
			// also follows a REST offset.
			if (resumeMode!=null && (resumeMode.equalsIgnoreCase("append"))) {
				this.logReply(new String[]{"APPE "+remoteFile},false);
				deliver=this.getFtpClient().appendFile(remoteFile,this.dataStream);
			} else {
				this.logReply(new String[]{"STOR "+remoteFile},false);
					deliver=this.getFtpClient().storeFile(remoteFile,this.dataStream);
			}				
			this.dataStream.close();
			this.dataStream=null;				
			this.stopCommandMonitor(null);
			FTPUploadTransfer.LOG.debug(this.getFtpClient().getReplyString());
			this.logReply(this.getFtpClient().getReplyStrings(),true);
			
			// An abort during the store is turned into an IOException so that the handler below
			// sends ABOR and reports the cancellation.
			if (this.aborted) {
				throw new IOException();
			}				
			// A refused store is tried once more under "<name>.<current millis>"; that name is
			// then used for chmod and for the completed file.
			if (!deliver && !this.aborted) {
				this.dataStream = this.w().A(new FileInputStream(file), this.F());
				remoteFile=file.getName()+"."+System.currentTimeMillis();
				this.logReply(new String[]{"STOR "+remoteFile},false);
				deliver=this.getFtpClient().storeFile(remoteFile,this.dataStream);
				this.dataStream.close();
				this.dataStream=null;				
				this.stopCommandMonitor(null);
				
				FTPUploadTransfer.LOG.debug(this.getFtpClient().getReplyString());
				this.logReply(this.getFtpClient().getReplyStrings(),true);
			}
			
			if (!deliver) {
				throw new M("Transfer failed");
			}
											
			String chmod = (String)options.get(FTPUploadTransfer.chmodAfterUpload);
			if (chmod!=null && chmod.length()>0) {
				// c() turns the option into a mode, and -1 skips chmod; a failed chmod is only
				// logged and does not fail the upload.
				int m=(int)super.c(chmod);
				if (m!=-1) {
					boolean chmodret = super.chmodPath(this.getFtpClient(),remoteFile, m);
					if (!chmodret) {
						FTPUploadTransfer.LOG.error("Cannot chmod " + m + " on " + remoteFile);
					}
				}
			}			
		} catch (IOException e) {
			// When aborted, the pending command is completed and ABOR is sent, and errors from
			// this are only logged.
			FTPUploadTransfer.LOG.error(e);
			this.stopCommandMonitor(e);

			if (this.aborted) {
				try {
						this.getFtpClient().completePendingCommand();
						this.logReply(new String[]{"ABOR"},false);
						this.getFtpClient().abort();
						this.logReply(this.getFtpClient().getReplyStrings(),true);
				} catch (IOException e1) {
					FTPUploadTransfer.LOG.debug(e1);
				}
			}
//			delete the remote file on failure if requested
			String delete = (String)options.get(FTPUploadTransfer.deleteOnFail);
			
			// Before DELE a NOOP is sent; the delete is skipped for malformed replies and when no
			// remote name was chosen yet.
			if (delete!=null && delete.equalsIgnoreCase("true")) {
				if (!(e instanceof MalformedServerReplyException)) {
					try {
						boolean deleted=false;
						
						this.logReply(new String[]{"NOOP"},false);
						this.getFtpClient().noop();
						this.logReply(this.getFtpClient().getReplyStrings(),true);

						
						if (remoteFile!=null) {
							this.logReply(new String[]{"DELE "+remoteFile},false);
							deleted=this.getFtpClient().deleteFile(remoteFile);
							this.logReply(this.getFtpClient().getReplyStrings(),true);
						}
						FTPUploadTransfer.LOG.info("Deleting : "+remoteFile + " : " + deleted);
					} catch (IOException e1) {
						FTPUploadTransfer.LOG.error(e1);						
					}				
				}

			}

			if (this.aborted) {
				for (L listener : this.F()) {					
					listener.transferCancelled();
				}

				FTPUploadTransfer.LOG.info("Upload Cancelled");
			}

			// A MalformedServerReplyException is swallowed only while commandMonitor is set. The
			// method then carries on to report the file as completed.
			if (this.commandMonitor==null || !(e instanceof MalformedServerReplyException)) {
				// Every other IOException becomes M, which uploadWithRetry counts as a failed
				// attempt.
				throw new M(e);
			}
		}  catch (Throwable t) {
			FTPUploadTransfer.LOG.error(t);
			throw new M(t.getMessage());
		} 

		// "true" keeps the uploaded local file, "initial" uses the file first selected, and any
		// other value builds the local parent plus the remote name, e.g. /data/in with a_1.txt
		// gives /data/in/a_1.txt.
		String selectedFull=(String)options.get(FTPUploadTransfer.selectedFullFileName);
		
		if (selectedFull!=null && (selectedFull.equalsIgnoreCase("true") || selectedFull.equalsIgnoreCase("initial"))) {
			FTPUploadTransfer.LOG.debug("selectedfullfilename : "+ selectedFull);
			if (selectedFull.equalsIgnoreCase("initial") && this.selectedFile!=null) {
				file=new File(this.selectedFile);
			}
		} else {
			if (file.getParent().endsWith(File.separator)) {
				file=new File(file.getParent()+remoteFile);
			} else {
				file=new File(file.getParent()+File.separator+remoteFile);				
			}
		}
		
		
		// With "true" or "full" only notifyName is recorded, and nothing is added when it is null.
		String notifyRelative=(String)options.get(FTPUploadTransfer.notifyRelativeFileName);
		if (notifyRelative!=null && (notifyRelative.equalsIgnoreCase("true") || notifyRelative.equalsIgnoreCase("full"))) {
			FTPUploadTransfer.LOG.debug("notifyrelativefilename : "+ this.notifyName);
			if (this.notifyName!=null) {
				this.completedFiles.add(new File(this.notifyName));			
			}
		} else if (file!=null) {
			this.completedFiles.add(file);			
		}
		
		
		// "oncompleted" changes only the file given to transferCompleted, not the entry already
		// placed in completedFiles.
		if (selectedFull!=null && (selectedFull.equalsIgnoreCase("oncompleted"))) {
			if (this.selectedFile!=null) {
				file=new File(this.selectedFile);
			}			
		}

		for (L listener : this.F()) {
			listener.transferCompleted(file,null);
		}

		FTPUploadTransfer.LOG.info("Upload completed");
	}
	
	/**
	 * Strips Ç() from the absolute path and keeps the directory part with its trailing separator,
	 * e.g. root "/data/" and "/data/sub/a.txt" give "sub/" plus remoteFile. The path must be at
	 * least as long as Ç() or substring throws.
	 */
	protected String getRemoteName(File file,String remoteFile) {
		String rootPath=this.Ç();
		String path = file.getAbsolutePath();
		String ps = path.substring(rootPath.length(),path.length());

		String sub="";
		int i=ps.lastIndexOf(File.separator);
		if (i>-1) {				
			sub=ps.substring(0,i+1);
			
			// In "path" mode each directory name between the file and the root is renamed with the
			// same pattern, building the prefix from the innermost directory outward.
			if (this.y()!=null && this.__()!=null && this.__().equalsIgnoreCase("path")) {
				File p=file.getParentFile();
				if (p!=null) {
					File top = new File(this.Ç());
					String s="";
					while (p!=null && !p.getAbsolutePath().equals(top.getAbsolutePath())) {
						s=this.A(p.getName(),this.y(),0)+File.separator+s;
						p=p.getParentFile();
					}
					sub=s;
				}
			}			
			return sub + remoteFile;
		}
		return remoteFile;
	}	


	@Override
	public void £() {
		// The flag is set before the stream is closed, so doUpload treats whatever the store call
		// returns as a cancellation.
		this.aborted=true;

		try {
			// Only the SFTP and SCP client classes get abort() here; for other clients only the
			// stream is closed.
			if (this.dataStream!=null) {
				// The client's abort() is called only for the two class names in SFTP_CLIENT_CLASS
				// and SCP_CLIENT_CLASS. Other clients just have the stream closed.
				if (this.getFtpClient().getClass().getName().equalsIgnoreCase(SFTP_CLIENT_CLASS)) {
					this.getFtpClient().abort();
				} else if (this.getFtpClient().getClass().getName().equalsIgnoreCase(SCP_CLIENT_CLASS)) {
					this.getFtpClient().abort();						
				} 			
				this.dataStream.close();				
			}		
			
		} catch (IOException e) {
			FTPUploadTransfer.LOG.debug(e);
		}
	}


	/**
	 * The no-argument V() always throws M; options come from the V(null) overload used throughout.
	 */
	@Override
	public Object V() throws M {
		throw new M("Not implemented");		
	}

}
