/*
 * Drives a load test of a file server: put threads upload every file under a numbered subfolder of
 * the source path, and get threads download those names into the dump path. run() starts one put
 * thread per index and blocks on a shared lock until each has counted itself in putCompletes, so
 * the shared filenames list is full before get threads split it into slices. It then starts, back
 * to back, a round of gets, a second round of puts that resend the same files without recording
 * names, and another round of gets, and returns without waiting for any of them.
 */
package com.fenmeto.fileserver.test;

import com.fenmeto.fileserver.client.FileTransferGetClient;
import com.fenmeto.fileserver.client.FileTransferPutClient;
import com.fenmeto.net.Server;
import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

public class TestFileTransfer {
	private InetAddress host;
	private int port;
	private int numThreads = 1;
	private String fileSourcePath;
	private String fileDumpPath;
	/**
	 * Remote names recorded by first-round puts; a Vector, so add calls from several put threads
	 * at once are synchronized.
	 */
	private Vector<String> filenames;
	/**
	 * Guarded by lock; counts first-round put threads that have finished, and run() waits until it
	 * reaches numThreads.
	 */
	private int putCompletes = 0;
	private final Object lock = new Object();
	
	public void run() throws InterruptedException {
		PutClientThread thread = null;
		GetClientThread gthread = null;
		filenames = new Vector<String>();
		int ii = 0;
		for (ii=0;ii<numThreads;ii++) {
			thread = new PutClientThread();
			thread.setIndex(ii);
			thread.start();
		}
		
		synchronized (lock) {
			// The while loop rechecks the count after every wake, covering spurious wakeups and
			// notifies from threads that finished earlier.
			while (putCompletes < numThreads) {
				lock.wait();
			}
		}
		
		for (ii=0;ii<numThreads;ii++) {
			gthread = new GetClientThread();
			gthread.setIndex(ii);
			gthread.start();
		}
		
		// These puts run while the first gets are still downloading, since nothing waits between
		// the remaining three rounds.
		for (ii=0;ii<numThreads;ii++) {
			thread = new PutClientThread();
			thread.setIndex(ii);
			thread.setFirstRun(false);
			thread.start();
		}
		
		for (ii=0;ii<numThreads;ii++) {
			gthread = new GetClientThread();
			gthread.setIndex(ii);
			gthread.start();
		}
	}

	private class PutClientThread extends Thread {
		private int index;
		private boolean firstRun = true;
		
		public void run() {
			System.out.println("PUT Thread " + index + " starting...");
			try {
				// Each put thread reads the subfolder named by its index, e.g. index 1 reads
				// fileSourcePath/1; if that is not a directory, listFiles returns null and nothing
				// is sent.
				File source = new File(FileUtility.getSafePath(fileSourcePath),String.valueOf(index));
				File[] files = source.listFiles();
				Server server = new Server(host,port);
				
				if (files != null) {
					for (File cur : files) {
						FileInputStream in = new FileInputStream(cur);
						try {
							// Only the bare file name is sent as the remote name, so the subfolder
							// is not part of it.
							File curName = new File(cur.getName());
							FileTransferPutClient client = new FileTransferPutClient(in,curName,server);
							client.transfer();
							
							// Only the first round records names, so the second round adds no
							// duplicate entries for the gets to slice.
							if (firstRun) {
								filenames.add(curName.getPath());
							}
						} finally {
							IOUtils.closeQuietly(in);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("PUT Thread " + index + " completed");
			
			// Counted after the catch, so a thread whose upload threw still lets run() go on.
			if (firstRun) {
				synchronized(lock) {
					putCompletes++;
					lock.notifyAll();
				}
			}
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
		
		public void setFirstRun(boolean firstRun) {
			this.firstRun = firstRun;
		}
	}
		
	private class GetClientThread extends Thread {
		private int index;
		
		public void run() {
			System.out.println("GET Thread " + index + " starting...");
			
			File rootDir = new File(FileUtility.getSafePath(fileDumpPath));
			
			try {
				System.out.println("Num files: " + filenames.size());
				// Each thread takes a contiguous slice: with 10 names and 2 threads, index 0
				// fetches 0 to 4 and index 1 fetches 5 to 9; the last slice takes any remainder.
				int start = (index*filenames.size())/numThreads;
				int end = ((index + 1)*filenames.size())/numThreads;

				Server server = new Server(host,port);
				
				for (int ii=start;ii<end;ii++) {
					File fileName = new File(filenames.get(ii));
					// The download goes under the dump path with the same name that was uploaded;
					// FileOutputStream creates or overwrites it.
					File fullPath = new File(rootDir,fileName.getPath());
					
					FileOutputStream fout = new FileOutputStream(fullPath);
					
					try {
						FileTransferGetClient client = new FileTransferGetClient(fout,fileName,server);
						client.transfer();
					} finally {
						IOUtils.closeQuietly(fout);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("GET Thread " + index + " completed");
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
	}
	
	public String getFileSourcePath() {
		return fileSourcePath;
	}

	public void setFileSourcePath(String fileSourcePath) {
		this.fileSourcePath = fileSourcePath;
	}

	public String getFileDumpPath() {
		return fileDumpPath;
	}

	public void setFileDumpPath(String fileDumpPath) {
		this.fileDumpPath = fileDumpPath;
	}

	public InetAddress getHost() {
		return host;
	}

	public void setHost(InetAddress host) {
		this.host = host;
	}

	public int getNumThreads() {
		return numThreads;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public static void main(String[] args) {
		try {
			TestFileTransfer tester = new TestFileTransfer();
			tester.setHost(InetAddress.getLocalHost());
			tester.setPort(1024);
			// Two threads means the source folder needs subfolders named 0 and 1.
			tester.setNumThreads(2);
			
			tester.setFileSourcePath("c:\\fileservertest");
			tester.setFileDumpPath("C:\\fileservertest\\dump");
			
			tester.run();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
