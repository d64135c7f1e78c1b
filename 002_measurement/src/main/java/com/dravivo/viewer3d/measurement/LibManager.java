package com.dravivo.viewer3d.measurement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class LibManager {

    private static File tempDir;

    /**
     * Libraries are extracted and loaded in array order, and the first failure throws so later
     * ones are skipped. On Windows the second name gains a "lib" prefix, so mapLibraryName yields
     * libInterrogation.dll.
     */
    public static boolean load() throws Exception {

        String libraries[] = {"pskernel", "Interrogation"};
        if(PlatformUtils.isWindows()){
        	libraries[1] = "lib" + libraries[1];
        }
        final String dir = "/bin";

        for (int i = 0; i < libraries.length; i++) {
            load(System.mapLibraryName(libraries[i]), dir);
        }

        return true;
    }

    private static boolean load(String libraryName, String dir) throws Exception
	{
	    // Checked first so a missing resource gives a clear error, not a null stream failing
	    // inside the copy.
	    java.net.URL lib = LibManager.class.getResource(dir + "/" + libraryName);
	    if (lib == null) {
	        throw new Exception("Error loading native library: " + dir + "/" + libraryName);
	    }

	    // Files go by bare file name into a folder under java.io.tmpdir that this process creates
	    // once and only its user may write, so no other user can plant a library there.
	    if (tempDir == null) {
	        tempDir = Files.createTempDirectory("viewer3d-native").toFile();
	        tempDir.deleteOnExit();
	    }
	    String tempLocation = tempDir.getAbsolutePath();
	    
	    if(!extractResourceLibrary(dir, libraryName, tempLocation))
	    {
	    	throw new Exception("Error Extract "+libraryName +" To "+tempLocation);
	    }
	    if(!loadLibrary(tempLocation, libraryName))
	    {
	    	throw new Exception("Error Load "+libraryName +" To "+tempLocation);
	    }
	    return true;
	}

    /**
     * Extracts an internal resource library to a temporary file on the default tmp file system.
     * 
     * @param nativeCode resource path within which internal directory contains the library
     * @param libraryName just the bare name of the library
     * @param tempFolder folder the library file is written to
     * @return true if the library was extracted (and made executable outside Windows)
     */
    private static boolean extractResourceLibrary(String nativeCode, String libraryName, String tempFolder) {
        InputStream input = null;
        OutputStream os = null;
        String internalLibPath = nativeCode +  "/" + libraryName;
        File tempLibFile = new File(tempFolder, libraryName);
        try {
            // A stale copy is deleted before writing; if deletion fails, extraction returns false
            // and load throws.
            if (tempLibFile.isFile()) {
                if (tempLibFile.delete() == false) {
                    throw new IOException(
                            "failed to remove existing native library file: " + tempLibFile.getAbsolutePath());
                }
            }
            input = LibManager.class.getResourceAsStream(internalLibPath);
            os = new FileOutputStream(tempLibFile);
            tempLibFile.deleteOnExit();
            int c;
            byte[] buffer = new byte[1024];
            while ((c = input.read(buffer)) != -1) {
                os.write(buffer, 0, c);
            }
            os.close();
            input.close();
            if(PlatformUtils.isWindows()){
            	return true;
            }
            try {
                // Outside Windows the copy is made executable; if running chmod throws, false is
                // returned.
                Runtime.getRuntime().exec(new String[]{"chmod", "755", tempLibFile.getAbsolutePath()}).waitFor();
                return true;
            } catch (Throwable e) {
                System.err.println(e.getMessage());
            }
            return false;
            
        } catch (Exception e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (os != null) os.close();
                if (input != null) input.close();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
        return false;
    }

    /** Loads library provided in temp folder. */
    private static synchronized boolean loadLibrary(String tempFolder, String libraryName) {
        if(!(new File(tempFolder, libraryName).exists()))
        {
        	return false;
        }
        try {
            // System.load needs an absolute path, unlike System.loadLibrary.
            System.load(new File(tempFolder, libraryName).getAbsolutePath());
            return true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println(e);
            return false;
        }
    }
}
