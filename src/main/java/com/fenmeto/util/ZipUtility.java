/*
 * Unpacks a ZIP archive into a folder and packs a folder into a ZIP archive, copying bytes with
 * StreamPipe. unzipFolder checks the archive and the destination, then writes each entry only
 * after confirming that its canonical path stays inside the destination. Every zipFolder overload
 * ends in the File, level and flag form, which opens the output and walks the tree. That walk runs
 * through addFolderToZip and addToZip, which call each other: folders recurse, and files become
 * entries whose names are joined with '/'. The includeFolder flag decides whether the top folder's
 * own name prefixes the entries.
 */
package com.fenmeto.util;

import com.fenmeto.io.ReadException;
import com.fenmeto.io.StreamPipe;
import com.fenmeto.io.WriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtility {
	
	/**
	 * Extracts the contents of a ZIP file
	 * 
	 * @param zipFile
	 *            The zip file which needs to be extracted
	 * @param destinationDir
	 *            The destination directory where the extracted file structure needs to be copied into. If the directory does not exist, it is created.
	 * @throws IOException when the destDir is not a directory or it could not be created or files could not be read/written.
	 */
	public static final void unzipFolder(File zipFile, File destinationDir) throws IOException {

		if (!zipFile.exists()) {
			throw new FileNotFoundException(zipFile.getAbsolutePath());
		}
		
		if (destinationDir.exists() && !destinationDir.isDirectory()) {
			throw new IOException("Destination ["+destinationDir.getAbsolutePath()+"] must be a folder for unzip");
		}
		
		// A missing destination is created along with its parents; an existing non-folder at that
		// path was rejected just above.
		if (!destinationDir.exists() && !destinationDir.mkdirs()) {
			throw new IOException("Failed to create destination at ["+destinationDir.getAbsolutePath()+"] for unzip");
		}

		ZipFile file = new ZipFile(zipFile);
		String absoluteDestDirPath = destinationDir.getAbsolutePath();
		// Entries are resolved against the absolute path but compared in canonical form, so '..'
		// segments and symbolic links are resolved before the check below.
		String canonicalDestDirPath = destinationDir.getCanonicalPath();
		try {
			Enumeration< ? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File entryFile = new File(absoluteDestDirPath, entry.getName());
				
				// entries must not resolve to a location outside the destination
				String entryPath = entryFile.getCanonicalPath();
				// Accepts the destination itself or anything beneath it. The appended separator
				// keeps a sibling such as '/out2' from passing as inside '/out'.
				if (!entryPath.equals(canonicalDestDirPath) && !entryPath.startsWith(canonicalDestDirPath + File.separator)) {
					throw new IOException("Entry ["+entry.getName()+"] is outside the destination for unzip");
				}
				
				// Directory entries only create folders. File entries also create any missing
				// parents, because the archive may not list a file's folder before the file, or at
				// all.
				if (entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					
					if (entryFile.getParentFile() != null && !entryFile.getParentFile().exists()) {
						entryFile.getParentFile().mkdirs();
					}
					
					InputStream in = file.getInputStream(entry);
					try {
						// An existing file at this path is overwritten. Read and write failures
						// from StreamPipe are rethrown as IOException wrapping the cause, and the
						// output is closed before the input.
						OutputStream out = new FileOutputStream(entryFile);
						try {
							StreamPipe.pipe(in, out);
						} catch (ReadException ex) {
							throw new IOException(ex);
						} catch (WriteException ex) {
							throw new IOException(ex);
						} finally {
							IOUtils.closeQuietly(out);
						}
					} finally {
						IOUtils.closeQuietly(in);
					}					
					
				}
			}
		} finally {
			// A failure to close the archive is ignored, so it cannot replace an exception thrown
			// from the loop.
			try {
				file.close();
			} catch (IOException e) {
				
			}
		}
	}

	/**
	 * Zips the contents of one folder into a destination zip file 
	 * 
	 * @param folder
	 *            The folder to zip
	 * @param destination
	 *            The destination ZIP file. 
	 * @throws IOException when files could not be read/written.
	 */
	public static final void zipFolder(File folder, File destination) throws IOException {
		zipFolder(folder, destination, Deflater.DEFAULT_COMPRESSION, false);
	}

	public static final void zipFolder(String folder, String destination) throws IOException {
		zipFolder(new File(folder), new File(destination), Deflater.DEFAULT_COMPRESSION, false);
	}

	public static final void zipFolder(String folder, String destination, int level, boolean includeFolder) throws IOException {
		zipFolder(new File(folder), new File(destination), level, includeFolder);
	}

	public static final void zipFolder(String folder, String destination, boolean includeFolder) throws IOException {
		zipFolder(new File(folder), new File(destination), Deflater.DEFAULT_COMPRESSION, includeFolder);
	}
	
	public static final void zipFolder(File folder, File destination, boolean includeFolder) throws IOException {
		zipFolder(folder, destination, Deflater.DEFAULT_COMPRESSION, includeFolder);
	}
	
	/**
	 * level goes to ZipOutputStream.setLevel: 0 to 9, or Deflater.DEFAULT_COMPRESSION. If folder
	 * is not a directory, no entries are added. Closing the ZipOutputStream finishes the archive
	 * and closes fileWriter as well.
	 */
	public static final void zipFolder(File folder, File destination, int level, boolean includeFolder) throws IOException {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		try {
			fileWriter = new FileOutputStream(destination);
			zip = new ZipOutputStream(fileWriter);
			zip.setLevel(level);
			// Starts from an empty entry path, with this call marked as the root.
			addFolderToZip("", folder.getAbsolutePath(), zip, includeFolder);
			zip.flush();
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}

	/**
	 * Directories recurse as non-root folders. A file becomes one entry named path, then '/' when
	 * getPathSeparator adds one, then the file name, so 'docs' and 'a.txt' give 'docs/a.txt'.
	 */
	private static void addToZip(String path, String srcFile, ZipOutputStream zip, boolean isRoot, boolean includeRoot)
			throws IOException {

		File file = new File(srcFile);
		if (file.isDirectory()) {
			addFolderToZip(path, srcFile, zip, isRoot, includeRoot);
		} else {
			FileInputStream in = new FileInputStream(srcFile);
			try {
				path += getPathSeparator(path);
				zip.putNextEntry(new ZipEntry(path + file.getName()));
				StreamPipe.pipe(in, zip);
			} catch (ReadException ex) {
				throw new IOException(ex);
			} catch (WriteException ex) {
				throw new IOException(ex);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, boolean includeRoot)
			throws IOException {
		addFolderToZip(path, srcFolder, zip, true, includeRoot);
	}
	
	/**
	 * Below the root, or at the root when includeRoot is set, each child's path gets this folder's
	 * name appended. For a folder docs holding sub/b.txt, the entry is built from 'sub' and
	 * 'b.txt', with 'docs' in front only when includeRoot is set. Empty folders add no entry.
	 */
	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, boolean isRoot, boolean includeRoot)
			throws IOException {
		File folder = new File(srcFolder);

		if (folder.isDirectory()) {
			// Children follow the order File.list returns, which is not guaranteed to be sorted.
			String[] list = folder.list();
			for (int i = 0; i < list.length; i++) {
				if (isRoot && !includeRoot) {
					addToZip(path, srcFolder + "/" + list[i], zip, false, includeRoot);
				} else {
					// path changes inside the loop, but once it ends in '/' nothing more is added,
					// so every child gets the same prefix.
					path += getPathSeparator(path);
					addToZip(path + folder.getName(), srcFolder + "/" + list[i], zip, false, includeRoot);
				}
			}
		}
	}

	/**
	 * Gives '/' when the trimmed path does not already end in '/', so 'docs' gets '/' and 'docs/'
	 * gets nothing. Paths that EmptyUtil.isEmpty reports as empty also get nothing.
	 */
	private static String getPathSeparator(String path) {
		String sep = "";
		if (!EmptyUtil.isEmpty(path)) {
			path = path.trim();
			if (!path.endsWith("/")) {
				sep = "/";
			}
		}
		return sep;
	}

}
