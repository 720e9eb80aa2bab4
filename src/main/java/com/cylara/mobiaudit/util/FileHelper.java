/*
 * Wraps file reads, writes and deletes on paths taken relative to external storage, except
 * getFileSize, which uses the path as given. The writers first create parent folders through
 * createDirs and return 0 on success and -1 on any failure. The readers return null for a missing
 * file.
 */
package com.cylara.mobiaudit.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileHelper {

	
	/**
	 * A missing file gives null, but any other IOException leaves the initial empty string, so
	 * callers can tell the two cases apart.
	 */
	public static String read(String fileName) {
		String str = "";
		try {
			File f = new File(Environment.getExternalStorageDirectory(),fileName);
			FileInputStream fis=new FileInputStream(f);
			str=IOUtils.toString(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			str=null;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}


	/**
	 * 
	 * @param fileName - a file name including its path, relative to external storage
	 * @return true if the file exists, otherwise false
	 */
	public static boolean fileExists(String fileName) {
		File f=new File(Environment.getExternalStorageDirectory(),fileName);
		return f.exists();
	}
	
	/**
	 * Returns null if opening fails. Otherwise the caller owns the open stream and must close it.
	 */
	public static FileInputStream readAsFileInputStream(String fileName){
		FileInputStream fis=null;
		try{
			File f = new File(Environment.getExternalStorageDirectory(),fileName);
			fis=new FileInputStream(f);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return fis;
	}
	
	public static FileReader readAsFileReader(String fileName){
		FileReader fr=null;
		try{
			File f = new File(Environment.getExternalStorageDirectory(),fileName);
			fr=new FileReader(f);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return fr;
	}
	
	/**
	 * Unlike read, both a missing file and a read error give null.
	 */
	public static byte[] readBytes(String fileName) {
		byte[] result = null;
		try {
			File f = new File(Environment.getExternalStorageDirectory(),fileName);
			FileInputStream fis=new FileInputStream(f);
			result = IOUtils.toByteArray(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			result=null;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int write(String fileName, String data, boolean append) {
		int res = -1;

		// If the parent folders cannot be created, no write is attempted and the result stays -1.
		if (FileHelper.createDirs(fileName)) {
			try {
				File f = new File(Environment.getExternalStorageDirectory(),fileName);
				FileOutputStream fos=new FileOutputStream(f, append);
				
				if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO){
					byte[] rawString = data.getBytes();
					IOUtils.write(rawString,fos);
				}
				else{
					IOUtils.write(data,fos);
				}
				
				fos.flush();
				fos.close();
				res = 0;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static int write(String fileName, StringBuilder sb, boolean append) {
		int res = -1;
		if (FileHelper.createDirs(fileName)) {
			try {
				File f = new File(Environment.getExternalStorageDirectory(),fileName);
				FileWriter fw = new FileWriter(f, append);
				fw.append(sb);
				fw.flush();
				fw.close();
				res = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static boolean createDirs(String filePath) {
		// Keeps everything before the last '/', so the path must contain one. Without it,
		// lastIndexOf gives -1 and substring throws. For example, "a/b/c.txt" creates "a/b".
		filePath = filePath.substring(0, filePath.lastIndexOf('/'));
		File dirs = new File(Environment.getExternalStorageDirectory(), filePath);
		// A folder that already exists counts as success, so repeated calls do no harm.
		return dirs.exists() || dirs.mkdirs();
	}

	public static void delete(String file) {
        File f = new File(Environment.getExternalStorageDirectory(), file);
        if (f.exists()) f.delete();
	}

	public static void deleteFolderRecurcivly(String dirName) {
		File f = new File(Environment.getExternalStorageDirectory(), dirName);
		// Removes the folder with all its contents and never throws; any failure is silent.
		FileUtils.deleteQuietly(f);
	}
	
	/**
	 * Returns the size in bytes of the file at the given path
	 */
	public static long getFileSize(String fileName){
		// Unlike the other methods, this path is not resolved against external storage. A missing
		// file gives 0.
		File f = new File(fileName);
		return f.length();
	}
	
	
}
