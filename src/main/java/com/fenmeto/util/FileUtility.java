package com.fenmeto.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class performs some general file I/O functionality.
 * 
 *
 */
public class FileUtility
{

	// Class data
	// ---------------------------------------------------------------------
	private static Logger           logger = Logger.getLogger(FileUtility.class);
	/**
	 * Matches a run of one or more of \ / : * ? " < > |, so cleanWin32 replaces each run with a
	 * single replacement.
	 */
	public static final String 		FILENAME_REGEX = "[\\\\/:*?\"<>|]+";
	private static final char		UNIX_SEPARATOR = '/';
	private static final char		WINDOWS_SEPARATOR ='\\';
	public static final char		SYSTEM_SEPARATOR = File.separatorChar;

	// Basic byte size array constants
    public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;

    
	/** The file copy buffer size (30 MB) */
	private static final long FILE_COPY_BUFFER_SIZE = ONE_MB * 30;

	/**
	 * Extract the filename from a filesystem path, which may contain a forward or backward slash.
	 * 
	 * @param path
	 * @return
	 */
	public static String getFilenameFromPath (String path) {
		// The '/' cut runs before the '\\' cut, so mixed separators work: "a/b\\c.txt" becomes
		// "b\\c.txt" and then "c.txt". A path with neither separator is returned unchanged, and a
		// null path throws.
		if (path.indexOf('/')!=-1) {
			path = path.substring(path.lastIndexOf('/') +1,path.length());
		}
		
		if (path.indexOf('\\')!=-1) {
			path = path.substring(path.lastIndexOf('\\')+1,path.length());
		}
		return path;
	}

	/**
	 * Extracts the parent folder when we have a path string
	 * Does not check whether the file or folder exists
	 * CAN handle Windows and UNIX pathnames
	 */
	public static String getParentFolderFromPath (String path) {
		// Cuts at the last '/' or '\\': "a/b\\c" gives "a/b" and "/x" gives "". With no separator,
		// index stays at the length and the whole path is returned. A null path is returned as is.
		if (path != null && path.length() > 0) {
			int index = path.length();
			for (int i=path.length()-1; i>=0; i--) {
				char c = path.charAt(i);

				if (c == '/' || c == '\\') {
					index = i;
					break;
				}
			}
			path = path.substring(0, index);
		}

		return path;
	}


	/**
	 * Extracts the child folder when we have a path string
	 * Does not check whether the file or folder exists
	 * CAN handle Windows and UNIX pathnames
	 */
	public static String getChildFolderFromPath (String path) {
		// Keeps what follows the last separator: "a/b\\c" gives "c" and "a/b/" gives "". With no
		// separator, index equals the length, the test below fails and the path is returned whole.
		if (path != null && path.length() > 0) {
			int index = path.length();
			for (int i=path.length()-1; i>=0; i--) {
				char c = path.charAt(i);

				if (c == '/' || c == '\\') {
					index = i;
					break;
				}
			}
			if (index>=-1 && index <path.length()) { 
				path = path.substring(index+1, path.length());
			}
		}

		return path;
	}


	public static String getFilenameWithoutExtension(final String filename) {
		return FilenameUtils.removeExtension(filename);
	}

	public static String getAbsolutePathWithoutExtension(final File pathname) {
		return getFilenameWithoutExtension(pathname.getAbsolutePath());
	}

	/**
	 * A path that does not exist is not a directory, so it is treated as a file and its parent is
	 * used. Such a path needs a parent part, because getParentFile() returns null without one. The
	 * result ends with a separator, from getSafePath.
	 */
	public static String getAbsolutePathWithoutFile(final File pathname) {
		if (pathname.isDirectory()) {
			return getSafePath(pathname.getAbsolutePath());
		}
		return getSafePath(pathname.getParentFile().getAbsolutePath());
	}

	/**
	 * Returns the extension of the file name, or an empty string if the name has none.
	 */
	public static String getFileExtension(final File pathname) {
		return getFileExtension(pathname.getName());
	}

	public static String getFileExtension(final String filename) {
		return FilenameUtils.getExtension(filename);
	}


	/**
	 * Strip the carriage returns and line feeds from the filename. It is useful for writing content to files
	 */
	public static final String stripCarriageReturns(String name) {
		if (name==null) {
			return null;
		}

		// Removes every CR and LF in the name, not only those at the ends.
		return name.replaceAll("(\\r|\\n)","");
	}


	/**
	 * This method translates separators (slashes or backslashes) into the current
	 * operating system's default filename separator character.
	 * 
	 */
	public static final String separatorsToSystem(final String path)  {
		return separatorsToSystem(path, SYSTEM_SEPARATOR);
	}

	/**
	 * This method translates separators (slashes or backslashes) into the specified
	 * operating system's default filename separator character.
	 * 
	 * @param path
	 * @return
	 */
	public static final String separatorsToSystem(final String path, char systemSeparator)  {
		// Each call replaces only one kind of separator. For a target of '/' or '\\' that is
		// enough, because the other kind already equals the target: on Windows "a/b\\c" becomes
		// "a\\b\\c".
		if ((UNIX_SEPARATOR != systemSeparator) && (path.indexOf(UNIX_SEPARATOR)> -1)) {
			return path.replace(UNIX_SEPARATOR, systemSeparator);
		}
		if ((WINDOWS_SEPARATOR != systemSeparator) && (path.indexOf(WINDOWS_SEPARATOR)> -1)) {
			return path.replace(WINDOWS_SEPARATOR, systemSeparator);
		}
		return path;
	}

	/** 
	 * Sanitizes the passed in file path of carriage returns, new lines and spaces and passes it to separatorsToSystem to
	 * make it OS safe
	 */
	public static String getSafePath(final String path)  {
		return getSafePath(path, SYSTEM_SEPARATOR);
	}

	/** 
	 * Sanitizes the passed in file path of carriage returns, new lines and spaces and passes it to separatorsToSystem to
	 * make it OS safe
	 */
	public static String getSafePath(final String path, char systemSeparator)  {
		if (path==null) {
			return null;
		}

		String retVal = stripCarriageReturns(path).trim();
		// A value ending in ':', such as "C:", is returned without separator changes and without a
		// trailing separator.
		if ((retVal.isEmpty()) || (retVal.charAt(retVal.length()-1) == ':')) {
			return retVal;
		}  

		// Example with '\\': " C:/temp\r\n" becomes "C:\\temp\\". The trailing separator lets
		// callers append a file name directly, as clone does.
		retVal = separatorsToSystem(retVal, systemSeparator);
		if ((retVal.isEmpty()) || (retVal.charAt(retVal.length()-1) != systemSeparator)) {
			retVal = new StringBuilder().append(retVal).append(systemSeparator).toString();
		}
		return retVal;
	}


	/**
	 * This method copies a specified source file to a new file using NIO channel transfers.
	 * 
	 * @param source to be read from.
	 * @param destination to be written to
	 * @return the total number of bytes read/written.
	 * @throws IOException if an I/O error occurs during the transfer.
	 */
	public static long ncopy(final File source, final File destination, final boolean overwrite) throws IOException {
		return ncopy(source, destination, overwrite, false);
	}

	/**
	 * This method copies a specified source file to a new file using NIO channel transfers.
	 * 
	 * @param source to be read from.
	 * @param destination to be written to
	 * @return the total number of bytes read/written.
	 * @throws IOException if an I/O error occurs during the transfer.
	 */
	@SuppressWarnings("resource")
	public static long ncopy(final File source, final File destination, final boolean overwrite, final boolean sync) throws IOException {
		// When overwrite is false, an existing destination always throws. When it is true,
		// FileOutputStream truncates the existing file.
		if (!overwrite && destination.exists()) {
			if (destination.exists()) {
				throw new IOException( new StringBuilder().append("File ").append(destination.getAbsolutePath()).append(" aready exists!").toString());
			}
			else {
				return 0;
			}
		}

		// Create channels on the source 
	  FileInputStream  fin  = new FileInputStream(source);
	  try {
		  FileOutputStream fout = new FileOutputStream(destination);
		  try {
			  FileChannel inChannel = fin.getChannel();
			  FileChannel outChannel = fout.getChannel();
			  FileDescriptor fdOut = fout.getFD();

			  // The size is read only once, so bytes appended to the source during the copy are
			  // not copied.
			  long size = inChannel.size();
			  long total = 0;
			  long count;

			  // Copies in chunks of at most 30 MB (31,457,280 bytes) at the running offset, so a
			  // 70 MB file goes as 30, 30 and 10 MB.
			  while (total < size) {
				  count = size - total;
				  count = ((count>FILE_COPY_BUFFER_SIZE) ? FILE_COPY_BUFFER_SIZE : count);
				  total += outChannel.transferFrom(inChannel, total, count);
			  }

			  // Optionally ensure the data has been written to disk
			  if (sync) {
				  // Makes the written bytes reach the storage device before the method returns.
				  fdOut.sync();
			  }
			  return total;
		  } finally {
			  // The output is closed before the input, both quietly, so a close error does not
			  // replace the result or an earlier exception.
			  IOUtils.closeQuietly(fout);
		  }
	  } finally {
		  IOUtils.closeQuietly(fin);
	  }
	}

	/** 
	 * Copies the passed in file to a file in the same folder whose name has the given suffix added before the
	 * extension. Returns the clone.
	 * @param file
	 * @return
	 * @throws IOException 
	 */
	public static File clone (final File file, final String suffix) throws IOException {

		final String path = getAbsolutePathWithoutFile(file);
		final String filename = getFilenameWithoutExtension(file.getName());
		final String extension = getFileExtension(file.getName());

		// Rename the file name to a clone one
		final StringBuffer buffer = new StringBuffer();
		buffer.append(path);
		buffer.append(filename);
		buffer.append(suffix);
		// Example: "report.pdf" with suffix "_1" gives "report_1.pdf". A name with no extension,
		// such as "notes", gives "notes_1." with a trailing dot. An existing file with the new
		// name is overwritten.
		buffer.append(".");
		buffer.append(extension);

		// Finally copy the actual clone
		final File clone = new File(buffer.toString());
		ncopy(file, clone, true);

		return clone;
	}


	/** 
	 *  Move the file to the folder retaining the same file name
	 * @param file The file to move
	 * @param folder The folder to move the file to
	 * @return True if the file has been moved false otherwise
	 * @throws IOException if it failed to move the file
	 */
	public static boolean moveToFolder( final File file,  final  File folder) throws IOException {
		return moveToFolder( file,  folder, false, null);
	}

	/** 
	 *  Move the file to the folder optionally renaming the file and checking if the file should be overwritten 
	 *          if the new file already exists.
	 * @param file The file to move
	 * @param folder The folder to move the file to
	 * @param overwrite true if an existing file with the same name should be overwritten
	 * @param newName If not null, then the file is renamed with the specified new name
	 * @return True if file has been moved
	 * @throws IOException
	 */
	public static boolean moveToFolder( final File file,  final  File folder, final boolean overwrite, final String newName) throws IOException {
		if (file.exists()) {
			// isDirectory() is false for a folder that does not exist, so a missing folder leads
			// to the IOException below. A missing source file returns false instead.
			if (folder.isDirectory()) {
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				File newPath = null;
				// Rename the file
				if (newName!=null) {
					newPath = new File(folder.getAbsolutePath(), newName);
				} else {
					newPath = new File(folder.getAbsolutePath(), file.getName());
				}

				return move(file, newPath, overwrite);

			} else {
				throw new IOException(new StringBuilder().append("Cannot move file [").append(file.getAbsolutePath()).append("] to folder [").
						append(folder.getAbsolutePath()).append("] as folder is not a directory.").toString());
			}
		}
		return false;
	}
	
	/**
	 * Moves the source file to the destination file name
	 */
	public static boolean move(final File source, final File destination) throws IOException {
		return move(source, destination, false);
	}

	/**
	 * Moves the source file to the destination file name
	 */
	public static boolean move(final File source, final File destination, final boolean overwrite) throws IOException {
		if (logger.isDebugEnabled()) {
			final StringBuffer buf = new StringBuffer();
			buf.append("Attempting a file move:");
			buf.append("\n\toverwrite = ");
			buf.append(overwrite);
			buf.append("\n\tsource = ");
			buf.append(source.getAbsolutePath());
			buf.append("\n\tdestination = ");
			buf.append(destination.getAbsolutePath());
			logger.debug(buf.toString());
		}

		File tmp = null;
		String oldFilePath = null;
		// Moving a file onto its own absolute path does nothing and returns true. An existing
		// destination without overwrite returns false and neither file is touched.
		if (!source.getAbsolutePath().equals(destination.getAbsolutePath())) {
			if (destination.exists()) {
				if (overwrite) {
					// The destination is first renamed aside to its own path plus six random
					// characters, so it can be restored if the source rename fails. It is deleted
					// only after the source is in place.
					tmp = new File(new StringBuilder().append(destination.getAbsolutePath()).append(StringUtility.makeRandomBasicLatinString(6)).toString());
					oldFilePath = destination.getAbsolutePath();
					if (destination.renameTo(tmp)) {
						if (!source.renameTo(destination)) {
							// Reverse the rename
							if (tmp.exists()) {
								tmp.renameTo( new File(oldFilePath)); 
							}
							throw new IOException(getMoveErrorMessage(source,destination));
						}
						if (tmp.exists()) {
							tmp.delete();
						}
						return true;
					}
					else {
						throw new IOException(getMoveErrorMessage(source,tmp));
					}
				}
				return false;
			} else if (!source.renameTo(destination)) {
				throw new IOException(getMoveErrorMessage(source,destination));
			}
		}
		return true;
	}

	/**
	 * Utility method to display an error message on a failed move
	 */
	private static final String getMoveErrorMessage(final File source, final File destination) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Failed to move ");
		buffer.append(source.getAbsolutePath());
		buffer.append(" to ");
		buffer.append(destination.getAbsolutePath());
		// At this point we might be able to determine the cause
		if (!source.exists()) {
			buffer.append(". Source file does not exist");
		} else if (destination.exists()) {
			buffer.append(". Destination file already exists");
		} else if (!source.canWrite()) {
			buffer.append(". Source file cannot be written. IO error.");
		} else if (!source.canRead()) {
			buffer.append(". Source file cannot be read.");
		} else if (destination.exists() && !destination.canWrite()) {
			buffer.append(". Destination file cannot be written.");
		} else {
			buffer.append(". Reason unknown (possible file lock?).");
		}
		return buffer.toString();
	}

	/**
	 * Moves the file to a new filename which has had it's extension changed 
	 * (It overwrites the destination if it already exits)
	 */
	public static final File moveExtension(final File file, final String newExt) throws IOException {
		// Take the filename and change its extension
		File newFile = changeExtension(file, newExt);
		// If the new extension gives the same path, nothing is moved. Otherwise an existing file
		// with the new name is overwritten.
		if (!newFile.getAbsolutePath().equals(file.getAbsolutePath())) {
			if (!move(file, newFile, true)) {
				throw new IOException(getMoveErrorMessage(file, newFile));
			}
		}
		return newFile;
	}


	/**
	 * Returns a new file which has had it's extension changed
	 */
	public static final File changeExtension(final File file, final String newExt) throws IOException	{
		// Take the filename and change its extension
		String pathname= getAbsolutePathWithoutExtension(file);
		// newExt is given without its dot: "/d/a.txt" with "pdf" gives "/d/a.pdf". A name with no
		// extension simply gains one.
		pathname = new StringBuilder().append(pathname).append(".").append(newExt).toString();
		return new File(pathname);
	}



	/**
	 * This method creates a directory path for the passed in file if that path does not already exist. Only the path
	 * is created. 
	 * 
	 */
	public static void makePath(final String path) throws IOException	{
		File file = new File(path);
		makePath(file);
	}

	/**
	 * This method creates a directory path for the passed in file if that path does not already exist. Only the path
	 * is created. The check and creation are done while synchronized on the path string.
	 */
	public static void makePath(final File file) throws IOException	{
		// An existing directory is its own target. Any other path counts as a file, so for a not
		// yet existing "/a/b/c" only "/a/b" is created.
		// Interned, so every call for the same folder locks the same string.
		final String path = getAbsolutePathWithoutFile(file).intern();
		// If the folder already exists - then we don't need to do all that follows
		final File fpath = new File(path);
		if (!fpath.exists()) {
			synchronized(path)	{
				// Checked again inside the block, because the folder may have been created after
				// the first check.
				if (!fpath.exists()) {
					logger.info(new StringBuilder().append("Creating path [").append(fpath).append("]").toString());
					if (!fpath.mkdirs()) {
						throw new IOException(new StringBuilder().append("Error creating path for ").append(path).toString());
					}
				}
				path.notifyAll();
			} // end synchronized
		}
	}


	/**
	 * This method repeatedly tries to obtain a lock on the file passed as a parameter.
	 * @param file to check
	 * @param maxRetries after which the method exits throwing an exception
	 * @throws IOException if timeout occurred, the file does not exist, the file is no longer accessible, or failed to obtain the lock.
	 */
	public static void waitForExclusiveAccess(final File file,final int maxRetries) throws IOException {
		FileInputStream fin = null;
		try {
			int count = 0;
			// Retry up to maxRetries times until the file is readable and writable
			while (!(file.canRead() && file.canWrite()) && (count<maxRetries)) {
				if (!file.exists()) {
					throw new IOException(new StringBuilder().append("Failed to obtain exclusive access to ").append(file).append(" because it no longer exists!").toString());
				} else {
					try {
						Thread.sleep(50);
					} catch(InterruptedException ie) {
					}
				}
				count++;
			}

			if (!file.canRead() || !file.canWrite()) {
				throw new IOException(new StringBuilder().append("Failed to obtain exclusive access to ").append(file).append(" after ").append(maxRetries).append(" attempts").toString());
			}

			// At this point, we have checked the canRead - ask Java for a lock on the file
			fin = new FileInputStream(file);
			waitForExclusiveAccess(fin);

		} finally {
			// Close the file input stream and check the write permission - if not writable - then we throw an exception
			if (fin != null) {
				try {
					fin.close();
				} catch(Exception e) {}

				if (!file.canWrite()) {
					throw new IOException("Failed to obtain exclusive access to the file " + file.getAbsolutePath());
				}	
			}
		}
	}

	/**
	 * Sub-method called from the waitForExclusiveAccess method
	 */
	protected static void waitForExclusiveAccess(final FileInputStream file) throws IOException {
		FileLock lock = null;
		try {
			// A shared lock is needed here, because a FileInputStream channel is read-only and an
			// exclusive lock on it throws NonWritableChannelException. lock() blocks until no
			// other process holds a conflicting lock on the whole file. The lock is released at
			// once, so it only shows the file was free at that moment.
			lock = file.getChannel().lock(0, Long.MAX_VALUE, true);
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
	}

	/**
	 * With delroot false the folder is emptied and kept. With delroot true the folder itself is
	 * deleted as well.
	 */
	public static boolean deltree(final String root, final boolean delroot) {
		return deltree(new File(root),delroot, true);
	}
	public static boolean deltree(final File root, final boolean delroot) {
		return deltree(root,delroot, true);
	}

	public static final String cleanWin32(final String filename, final String replace){
		if (filename != null) {
			// replace is a regex replacement string, so '$' and '\\' in it are special. Example
			// with "_": "a:b//c" gives "a_b_c".
			return filename.replaceAll(FILENAME_REGEX, replace);
		}
		return null;
	}


	/**
	 * This method deletes the file or folder, recursively if it is a folder. The root itself is only deleted
	 * when delroot is set.
	 */
	private static boolean deltree(final File root, final boolean delroot, final boolean isroot) {
		boolean success = true;
		// Children are deleted before their folder, because a folder must be empty to be deleted.
		// listFiles() returns null on an I/O error, and then the children are left in place.
		if (root.isDirectory()) {
			File files[] = root.listFiles();
			if (files != null) {
				for (int i=0;i<files.length;i++) {
					// &= keeps going after a failure, and the result is false if any delete
					// failed.
					success&=deltree(files[i], delroot, false);
				}
			}
		}

		// Everything below the root is always deleted; only the root itself follows delroot.
		if (!isroot || delroot ) {
			success&=root.delete( );
		}
		return success;
	}


	/**
	 * This method deletes the file with a filename of <code>fileNamePath</code>.
	 * @param fileNamePath The file to delete.
	 */
	public static void deleteFile(final String fileNamePath) {
		final File file = new File(fileNamePath);
		// Directories and missing paths are ignored without any message.
		if( file.exists() && file.isFile() ) {
			if (!file.delete() ) {
				logger.warn(new StringBuilder().append("Unable to delete file [").append(fileNamePath).append("]. Will delete on JVM exit").toString());
				file.deleteOnExit();
			}
		}
	}


	/**
	 * This method will generate an Adler32 checksum for the file specified.
	 * 
	 * @param file
	 * @return the Adler32 checksum of the file contents
	 */
	public static final long checksumAdler(File file ) throws IOException {
		InputStream in = null;
		CheckedInputStream cis = null;
		try {
			// Open the file
			in = new FileInputStream(file);
			// Compute Adler32 checksum
			cis = new CheckedInputStream(in, new Adler32());
			// The buffer size affects only speed, not the result. An empty file gives the Adler32
			// start value 1. Closing in also closes the file read through cis.
			byte[] tempBuf = new byte[128];
			while (cis.read(tempBuf) >= 0) {
				// Read to the end so every byte goes into the checksum
			}
			return cis.getChecksum().getValue();

		} finally {
			if (in != null) {
				in.close();	
			}
		}
	}

	public static void main(String args[]) throws Exception {
		String test = "c:\\te/m/p\\jac*?\"<>|]+k.txt";
		String test2 = FileUtility.separatorsToSystem(test);
		// Prints true only when the path needed no change, so on Windows the '/' characters make
		// it print false.
		System.out.println(test.equals(test2));
		System.out.println(test);
		System.out.println(test2);
	}

  /**
   * Checks to see if a file path starts with a separator
   * @param file we want to verify is actually a relative path
   * @return
   */
  public static boolean doesPathStartsWithSeparator(final File file) {
    final String path = file.getPath();
    if (path.isEmpty()) {
      return false;
    }

    // Compares only with the platform separator and uses the path as given, so on Windows "/x"
    // gives false. An empty path gives false.
    if (path.charAt(0) == SYSTEM_SEPARATOR) {
      return true;
    }

    return false;
  }
}
