/*
 * Copies files into a second directory tree, building each destination path by swapping one
 * directory name for another, matched without regard to case. copy opens an asynchronous read
 * channel per file on a shared fixed thread pool and reads the whole file into one buffer; the
 * read's completion handler opens the destination and writes that buffer. Each file's finish or
 * failure reaches the synchronized endProc or errProc, which keep the shared counters, report to
 * the listener and shut the pool down once the counted files are done. copy_one copies a single
 * file by blocking on futures, and nothing here recreates the pool once it is shut down.
 */
package elbelor.etc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioFileChannelsCopy {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Set by copy and read by endProc and errProc; while it is null those two still record paths
	 * and counts but report nothing and never shut the pool down.
	 */
	private INioFChsCopyListener nioCpyLsner = null;
	
	/**
	 * Context handed to a completion handler: the file's sequence number, its path, its size, a
	 * position that both callers set to 0, and the channel the handler must close.
	 */
	public class MyAttachment {
		private int sn = 0;
		private Path fpath = null;
		private long fsize = 0;
		private long fp = 0;
		private AsynchronousFileChannel afc = null;
		public int getSn() {
			return sn;
		}
		public Path getFpath() {
			return fpath;
		}
		public long getFsize() {
			return fsize;
		}
		public long getFp() {
			return fp;
		}
		public AsynchronousFileChannel getAfc() {
			return afc;
		}
		public MyAttachment(int sn, Path fpath, long fsize, long fp, AsynchronousFileChannel afc) {
			this.sn = sn;
			this.fpath = fpath;
			this.fsize = fsize;
			this.fp = fp;
			this.afc = afc;
		}
	}
	
	/**
	 * Callbacks for copy: beg once before the first file, run after each ended file with the
	 * running and total counts, err for each failure (also with a null path when no source
	 * exists), cancel on interruption, and end with the list of ended paths.
	 */
	public interface INioFChsCopyListener {
		public void beg();
		public void run(int endCnt, int totCnt, Path fpath);
		public void err(String type, Path fpath, Throwable e);
		public void cancel();
		public void end(List<Path> endfs );
	}
	
	/**
	 * Sized in the constructor at twice the processor count; the asynchronous channels opened by
	 * copy run their completion handlers on it.
	 */
	private ExecutorService esvc = null;
	private List<Path> endfs = new ArrayList<>();
	private List<Path> errfs = new ArrayList<>();
	
	public NioFileChannelsCopy() {
		int cpuCnt = Runtime.getRuntime().availableProcessors();
		esvc = Executors.newFixedThreadPool(cpuCnt * 2);
		
		log.trace("NioFileChannelsCopy service is started... : tr-pool cnt = " + (cpuCnt * 2));
	}
	
	/**
	 * totCnt holds the sources found to exist minus those that failed, and endCnt holds the files
	 * ended as copied, already existing or mapped to the same path; copy adds to both without
	 * resetting them.
	 */
	int totCnt = 0;
	int endCnt = 0;
	
	/**
	 * Returns once every read has been started; the copies finish on pool threads, so completion
	 * is known only through the listener.
	 */
	public void copy(List<String> srsFiles, String replaceFrDirNm, final String replaceToDirNm, final boolean bOverwrite, final INioFChsCopyListener nioCpyLsner ) {
		this.nioCpyLsner = nioCpyLsner;
		
		//initialize data 
		List<Path> spaths = new ArrayList<>();
		for (String sf : srsFiles ) {
			// A doubled "$" is collapsed to one before the path is built.
			sf = sf.replace("$$", "$");
			Path spath = Paths.get(sf);
			if (spath.toFile().exists()) {
				spaths.add(spath);
				totCnt++;
			}
		}
		//check List<String> srsFiles
		if (totCnt <= 0) {
			//change long -> short : from ELBELOR.srcDirList_p
			replaceFrDirNm = replaceFrDirNm.replace("long_sav", "short_sav");
			// None of the given paths exists, so the list is tried again with Long_Sav swapped for
			// Short_Sav, and replaceFrDirNm gets the same swap in lowercase so the destination
			// mapping can still find it.
			for (String sf : srsFiles ) {
				sf = sf.replace("$$", "$");
				sf = sf.replace("Long_Sav", "Short_Sav");
				Path spath = Paths.get(sf);
				if (spath.toFile().exists()) {
					spaths.add(spath);
					totCnt++;
				}
			}
		}
		// Still nothing to copy: the pool is shut down and err is reported with a null path, and
		// beg is never called.
		if (totCnt <= 0) {
			//ready
			esvc.shutdown();
			log.trace("NioFileChannelsCopy.copy() : No Source Files!!! NioFileChannelsCopy service has been terminated...");
			
			nioCpyLsner.err("NioFileChannelsCopy.copy() : No Source Files!!!", null, new Exception("NioFileChannelsCopy.copy() : No Source Files!!!"));
			return;
		}
		
		//begin
		int sn = 0;
		String replaceFrDirNm2 = replaceFrDirNm;
		nioCpyLsner.beg();
		for (Path spath : spaths) {
			// Thread.interrupted clears the flag and is checked once per file, so reads already
			// started go on; shutdown, not shutdownNow, lets their submitted handlers still run.
			if (Thread.interrupted()==true) { //cancelled
				esvc.shutdown();
				nioCpyLsner.cancel();
				log.trace("NioFileChannelsCopy.copy cancelled");
				return;
			}

			//'sspath => replace(srDir with trDir) => dpath' then we can read from spath.
			if (bOverwrite == false) {
				String sspath = spath.toString();
				// The whole source path is upper-cased before the swap, e.g. C:\data\a.txt with
				// from "data" and to "bak" gives C:\BAK\A.TXT.
				String sdpath = sspath.toUpperCase().replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());
				Path dpath = Paths.get(sdpath);
				if(dpath.toFile().exists()) {
					// The file counts as ended with type EXIST, and sn is not advanced for it.
					endProc(sn, "EXIST", dpath);
					continue;
				}
			}
			
			//Start Reading
			AsynchronousFileChannel r_afc = null;
			try {
				r_afc = AsynchronousFileChannel.open(spath, EnumSet.of(StandardOpenOption.READ), esvc );
			} catch (IOException e1) {
				log.trace("AsynchronousFileChannel.open : " + e1.getMessage());
				e1.printStackTrace();
				errProc(sn, "READ", spath, e1);
				continue;
			}
			long fsize = spath.toFile().length();
			MyAttachment r_atc = new MyAttachment(sn, spath, fsize, 0, r_afc);
			// One read at position 0 into a heap buffer sized from the file length, cast to int.
			ByteBuffer rbuf = ByteBuffer.allocate((int)fsize);				
			
	        r_afc.read(rbuf, 0, r_atc, new CompletionHandler<Integer, MyAttachment>() {
	        	@Override
	        	public void completed(Integer r, MyAttachment ra) {
					try {
						ra.getAfc().close();
					} catch (IOException e1) {
						log.trace("completed : " + e1.getMessage());
						e1.printStackTrace();
					}

	        		// Start Writing
	        		String sspath = ra.getFpath().toString().toUpperCase(); // replaceFrDirNm is reassigned above, so its copy is used here
	        		String sdpath = sspath.replace(replaceFrDirNm2.toUpperCase(), replaceToDirNm.toUpperCase());
	        		// When the swap changes nothing, no write happens and the file is ended as
	        		// SAME with sn -1.
	        		if (!sspath.equals(sdpath)) {
	        			
		    			Path dpath = Paths.get(sdpath);
		    			
		    			//if not same Path then we should create it.
		    			Path ddir = dpath.getParent();
		    			// Missing parent directories of the destination are created first.
		    			if (!ddir.toFile().exists())
		    				ddir.toFile().mkdirs();
		    			
		    			AsynchronousFileChannel w_afc = null;
		    			try {
		    				// TRUNCATE_EXISTING matters when bOverwrite is true and the
		    				// destination already exists.
		    				w_afc = AsynchronousFileChannel.open(dpath, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), esvc);
		    			} catch (IOException e1) {
		    				log.trace("AsynchronousFileChannel.open : " + e1.getMessage());
		    				e1.printStackTrace();
		    				errProc(ra.getSn(), "WRITE", dpath, e1);
		    				return;
		    			}
		    			
		    			MyAttachment w_atc = new MyAttachment(ra.getSn(), dpath, ra.getFsize(), 0, w_afc);
		    			
		    			// rbuf is the buffer captured from the loop; flip sets its limit to the
		    			// bytes read and its position to 0 so the write sends exactly those bytes.
		    			rbuf.flip();
		    	        w_afc.write(rbuf, 0, w_atc, new CompletionHandler<Integer, MyAttachment>() {
							@Override
							public void completed(Integer r, MyAttachment wa) {
								try {
									wa.getAfc().close();
								} catch (IOException e1) {
									log.trace("AsynchronousFileChannel.write : completed : " + e1.getMessage());
									e1.printStackTrace();
								}
								
								//end
								endProc(wa.getSn(), "WRITE", wa.getFpath());
							}
							
							@Override
							public void failed(Throwable e, MyAttachment wa) {
								try {
									wa.getAfc().close();
								} catch (IOException e1) {
									log.trace("AsynchronousFileChannel.write : failed : " + e1.getMessage());
									e1.printStackTrace();
								}
								errProc(wa.getSn(), "WRITE", wa.getFpath(), e);
							}
						});
	        		}
	        		else {
	        			endProc(-1, "SAME", Paths.get(sspath));
	        		}	        			
	        	}
	        	
	        	@Override
	        	public void failed(Throwable e, MyAttachment ra) {
	        		errProc(ra.getSn(), "READ", ra.getFpath(), e);
					try {
						ra.getAfc().close();
					} catch (IOException e1) {
						log.trace("AsynchronousFileChannel.read : failed : " + e1.getMessage());
						e1.printStackTrace();
					}
	        	}
	        });
	        // sn advances only for files whose read was started; skipped and unopened files do not
	        // use a number.
	        sn++;
		}
		return;
	}
	
	/**
	 * Synchronous copy of one file. It returns the destination path, or null when the source does
	 * not exist or cannot be copied.
	 */
	public String copy_one(String srsFile, final String replaceFrDirNm, final String replaceToDirNm, final boolean bOverwrite)
	{
		srsFile = srsFile.replace("$$", "$");
		//'sspath => replace(srDir with trDir) => dpath' then we can read from spath.
		String sspath = srsFile.toUpperCase();
		// The same upper-cased swap as in copy builds the destination.
		String sdpath = sspath.replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());
		Path dpath = Paths.get(sdpath);
		// An existing destination is returned at once and nothing is copied.
		if(dpath.toFile().exists()) {
			return dpath.toString();
		} 
		
		// The channels below are opened without the pool, on the default asynchronous group, so
		// the pool is not needed; after this isAlive returns false.
		esvc.shutdown();
		
		Path spath = Paths.get(srsFile);
		if (!spath.toFile().exists()) return null;
		
		//read
		AsynchronousFileChannel r_afc = null;
		try {
			r_afc = AsynchronousFileChannel.open(spath);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		long fsize = spath.toFile().length();
		ByteBuffer rbuf = ByteBuffer.allocate((int)fsize);				
        Future<Integer> readResult = r_afc.read(rbuf, 0);
        
        try {
			// Blocks until the read completes; a failure closes the read channel and returns null.
			readResult.get();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				r_afc.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
        
		rbuf.flip();
		
    	Path ddir = dpath.getParent();
		if (!ddir.toFile().exists()) ddir.toFile().mkdirs();
	
		//write
		AsynchronousFileChannel w_afc = null;
		try {
			// The file is created first because opening with WRITE alone does not create it.
			if (!Files.exists(dpath)) {
				Files.createFile(dpath);
			}
			w_afc = AsynchronousFileChannel.open(dpath, StandardOpenOption.WRITE);
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				r_afc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
        Future<Integer> writeResult = w_afc.write(rbuf, 0);
        
        try {
			// A failed write is printed, but both channels are still closed and the destination
			// path is still returned.
			writeResult.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        try {
			r_afc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        try {
			w_afc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return dpath.toString();
	}
	
    /**
     * Synchronized because completion handlers on different pool threads call it. When endCnt
     * reaches totCnt, end is reported and the pool is shut down gently.
     */
    public synchronized void endProc(int sn, String type, Path fpath) {
        endfs.add(fpath);
    	endCnt++;
    	
		if (nioCpyLsner != null) {
			nioCpyLsner.run(endCnt, totCnt, fpath);
			if (endCnt >= totCnt) {
				nioCpyLsner.end(endfs );
				//end
				exit(false);
			}
		}
    }
	
    /**
     * A failed file is no longer counted. Once every file still counted has ended, end is called and
     * the pool shuts down, as in endProc.
     */
    public synchronized void errProc(int sn, String type, Path fpath, Throwable e) {
    	errfs.add(fpath);
    	// Example: with totCnt 3 and endCnt 2, a third file failing drops totCnt to 2, so the
    	// check below reports end at once.
    	totCnt--;
		log.trace("NioFileChannelsCopy ERR(" + type + ") = " + fpath.toString());
    	
		if (nioCpyLsner != null){
			nioCpyLsner.err(type, fpath, e);

	        if (endCnt >= totCnt) {
	        	nioCpyLsner.end(endfs);
	        	//end
	        	exit(false);
	        }
		}
    }	
	/**
	 * forced uses shutdownNow, which interrupts running tasks; once the pool is shut down further
	 * calls do nothing.
	 */
	public void exit(boolean forced) {
    	if (!esvc.isShutdown()) {
    		if (forced) esvc.shutdownNow();
    		else esvc.shutdown();
    		log.trace("NioFileChannelsCopy service has been terminated...");
    	}
    }
    
    /**
     * Starts a separate thread that sleeps ms and then forces exit whether or not the copies are
     * done; an interrupted sleep ends the wait early and still forces exit.
     */
    public void setTimeout(final long ms) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				log.trace("This NioFileChannelsCopy service will exist after " + ms/1000F + " seconds...");
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					log.trace("setTimeout : " + e.getMessage());
					e.printStackTrace();
				}
				exit(true);
			}
		}).start();
    }
    
    public boolean isAlive() {
    	return !esvc.isShutdown();
    }
}
