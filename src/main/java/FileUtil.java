/*
 * Extracts zip archives, deletes files or directory trees, and copies streams or URLs into files.
 * Unzip checks that each entry's canonical path stays inside the target directory, marks what it
 * creates for deletion when the JVM exits, and writes file entries through copyFile. Every
 * copyFile overload passes its arguments on to the four-argument version, which copies in
 * 4096-byte chunks. That version can stop after a byte limit and can report each chunk to a
 * ChangeListener.
 */
import com.zaldatix.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileUtil 
{
  public static void Unzip(File zipfile, File destdir)
  throws FileNotFoundException, ZipException, IOException {

    Logger.log("../../common/FileUtil.java", 43, Logger.Info,
               "Unzip file [" + zipfile.toString() + "] to directory [" + destdir.toString() + "] starting.");
    ZipFile zf = new ZipFile(zipfile);
    InputStream is = null;
    File dir = destdir;
    if (!dir.exists()) {
      dir.mkdirs();
    }
    String dirPath = dir.getCanonicalPath();
    // The trailing separator stops a sibling such as "/tmp/outx" from matching a target "/tmp/out"
    // by prefix.
    String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    for (Enumeration e = zf.entries(); e.hasMoreElements();) {
      ZipEntry ze = (ZipEntry) e.nextElement();
      File ef = new File(ze.getName());
      File outfile = new File(dir, ef.getPath());
      String outPath = outfile.getCanonicalPath();
      // Entries whose names climb out with ".." or are absolute resolve outside dirPrefix and
      // abort the whole extraction.
      if (!outPath.equals(dirPath) && !outPath.startsWith(dirPrefix)) {
        zf.close();
        throw new ZipException("Entry [" + ze.getName() + "] is outside of directory [" + destdir.toString() + "]");
      }
      if (!outfile.getParentFile().exists()) {
          outfile.getParentFile().mkdirs();
          // deleteOnExit removes paths in reverse registration order, so a parent registered
          // before its files is removed after them.
          outfile.getParentFile().deleteOnExit();
      }
      outfile.deleteOnExit();
      if (ze.isDirectory()) {
        if (!outfile.exists()) {
          outfile.mkdirs();
        }
        continue;
      }
      try {
        is = new BufferedInputStream(zf.getInputStream(ze));
        copyFile(is,outfile);
        is.close();
      } catch (IOException ioe) {
        // Closing the zip file also closes its entry stream.
        zf.close();
        throw ioe;
      }
    } // for

    zf.close();
    Logger.log("../../common/FileUtil.java", 97, Logger.Info,
               "Unzip done!");
  } // Unzip(File,File)

  public static void DeleteObject(File fileObject) {
    if (fileObject.exists()) {
      if (fileObject.isDirectory()) // is directory
      {
        Logger.log("../../common/FileUtil.java", 119, Logger.Info,
                   "DeleteObject (recursive directory) [" + fileObject.toString() + "]");
        // The path length is passed along, and each recursive call passes the child's own length.
        deleteDirectory(fileObject, fileObject.getPath().length());
      } else { // is single file
        Logger.log("../../common/FileUtil.java", 125, Logger.Info,
                   "DeleteObject (single file) [" + fileObject.toString() + "]");
        fileObject.delete();
      } // else
    } // if
    else {
      Logger.log("../../common/FileUtil.java", 132, Logger.Info,
                 "DeleteObject [" + fileObject.toString() + "] has nothing to delete.");
    } // else
  } // DeleteObject 

  private static void deleteDirectory(File currDir, int pathlen) {
    if (currDir == null || !currDir.isDirectory()) {
        return;
    }
    
    File[] listOfFiles = currDir.listFiles();

    for (int i = 0; i < listOfFiles.length; i++) {
      File file = listOfFiles[i];
      // Entries from listFiles always have longer paths than their parent, so this test holds for
      // each child.
      if (file.getPath().length() > pathlen) {
        if (file.isDirectory()) {
          deleteDirectory(file, file.getPath().length());
        } else {
          Logger.log("../../common/FileUtil.java", 167, Logger.Info,
                     "deleteDirectory (single file) [" + file.toString() + "]");
          file.delete();
        }
      }
    }
    Logger.log("../../common/FileUtil.java", 172, Logger.Info,
               "deleteDirectory (empty directory) [" + currDir.toString() + "]");
    // The directory is deleted last because File.delete fails on a directory that still has
    // contents.
    currDir.delete();
  } // deleteDirectory


	//Return total number of bytes saved from remote URL to local file
	public static long copyFile(URL src, File dst) 
	throws IOException {

		long totalBytes = 0;
		InputStream input = src.openStream();
		
		// The URL stream is opened here and closed here, while the InputStream overloads leave
		// closing to the caller.
		totalBytes = copyFile(input, dst);
		
		input.close();
		return totalBytes;
	}
	
	public static long copyFile(InputStream srcStream, File dst) 
  		throws IOException {
		return copyFile(srcStream, dst, -1);
	}
	
	//Copy file method that stops once desiredNumBytes have been read (-1 means no limit)
  	public static long copyFile(InputStream srcStream, File dst, int desiredNumBytes) 
  		throws IOException {
		return copyFile(srcStream, dst, desiredNumBytes, null);
	}

	//File copy method with callback listener on changed progress
	public static long copyFile(InputStream srcStream, File dst, int desiredNumBytes, ChangeListener changeListener)
  		throws IOException {
    
		Logger.log("../../common/FileUtil.java", 211, Logger.Info,
               	   "copy stream to new file [" + dst.toString() + "]");
		InputStream in = srcStream;
    	OutputStream out = null;
    	byte[] buf = new byte[4096];
    	int len = 0;
    	long numBytesRead = 0;

			// A limit of zero returns before the destination file is created.
			if ( desiredNumBytes == 0) return 0;
			
    	// If the file already exists, FileOutputStream truncates it.
    	dst.createNewFile();
    	out = new FileOutputStream(dst);
    	try {
    	// read returns -1 at end of stream, so the loop ends there.
    	while ((len = in.read(buf)) > 0) {
      		out.write(buf,0,len);
			numBytesRead += len;
			
			// Fire state change event
			if ( changeListener != null ) {
				// The event source is the size of this chunk, not the running total.
				Integer changedValue = new Integer(len);
				ChangeEvent changeEvent = new ChangeEvent(changedValue);
				changeListener.stateChanged(changeEvent);
			}			

			if ( desiredNumBytes > -1 ) {
				// The limit is checked only after a whole chunk is written, so a limit of 5000
				// with full reads stops after 8192 bytes and returns 8192.
				if ( numBytesRead >= desiredNumBytes ) {
					break;
				}
			}
    	}
    	} finally {
    	// Only the output stream is closed here; the input stays open for its owner.
    	out.close();
    	}
		return numBytesRead;
	}
	
} // FileUtil
