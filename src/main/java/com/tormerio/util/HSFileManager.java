/*
 * Builds paths under the app's internal files directory and checks, reads and writes files there
 * and in the APK assets. Archive files go in the "/pa/" subfolder and plist files directly in the
 * files directory; isSaveToArchiveFile chooses between them by extension.
 * moveFileFromAssetsToDataPath opens an asset, copies it into the chosen folder and then closes
 * the stream. A null context or name gives null or false rather than an exception.
 */
package com.tormerio.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  文件管理，判断是否存在
 *  复制
 *  读取
 *  存储
 *
 */
public class HSFileManager 
{
	/**
	 * Example: with files directory /data/data/app/files and name aaa.plg, the result is
	 * /data/data/app/files/pa/aaa.plg.
	 */
	public static String getArchivePathFilePath(Context context, String aFileName) 
	{
		if (context != null && aFileName != null) 
		{				
			StringBuffer buffer = new StringBuffer();
			buffer.append(context.getFilesDir());
			buffer.append(PA_DIR);
			buffer.append(aFileName);
			return buffer.toString();
		}
		else
			return null;
	}

	/**
	 * Same layout as the archive path, without the pa folder: files directory, a slash, then the
	 * name.
	 */
	public static String getPlistFilePath(Context context, String fileName)
	{
		if (context != null && fileName != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(context.getFilesDir());
			buffer.append("/");
			buffer.append(fileName);
			
			return buffer.toString();
		}
		else
			return null;
	}
	
	/**
	 * 判断是否已经存在于本地目录中(archive文件)
	 * @param context 应用的context
	 * @param afileName archive文件名(aaa.plg)
	 * @return true则表示已经存在，false表示不存在 
	 */
	public static boolean isArchiveFileExistedWithArchiveFilePath(Context context, String afileName) 
	{
		if (context != null && afileName != null) 
		{
			File file;
			boolean res = false;
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(context.getFilesDir());
			buffer.append(PA_DIR);
			buffer.append(afileName);

			file = new File(buffer.toString());

			if (file != null) 
			{
				res = file.exists();
			}
			
			return res;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 判断是否已经存在于assets中
	 * @param context
	 * @param afileName  assets中的文件名
	 * @return true 表示已经存在，false表示文件不存在
	 */
	public static boolean isArchiveFileExistedWithAssets(Context context,
			String afileName) 
	{
		if (context != null && afileName != null) 
		{
			// Existence is tested by opening the asset; an IOException means the asset is missing,
			// and its trace is printed before false is returned.
			AssetManager assetMan = context.getAssets();

			InputStream is = null;
			try 
			{
				is = assetMan.open(afileName);
				is.close();

				return true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return false;
		} 
		else
			return false;
	}

	/**
	 * 检测plist类型文件在本地asset资源中是否已经存在
	 * @param context 应用的context
	 * @param fileName 文件名(带扩展名如*.plist)
	 * @return true:存在，false:不存在
	 */
	public static boolean isPlistFileExistedWithAssets(Context context, String fileName)
	{
		if (context != null && fileName != null)
		{
			AssetManager assetMan = context.getAssets();
			
			InputStream is = null;
			try
			{
				is = assetMan.open(fileName);
				is.close();
				
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return false;
		}
		else
			return false;
	}
	
	/**
	 * 用户写入的目录下，是否存在某个文件
	 * @param context 应用Context
	 * @param fileName plist文件名
	 * @return true 存在，false不存在
	 */
	public static boolean isPlistFileExistedWithDataPath(Context context, String fileName)
	{
		if (context != null && fileName != null)
		{
			File file;
			boolean res = false;
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(context.getFilesDir());
			buffer.append("/");
			buffer.append(fileName);

			file = new File(buffer.toString());

			if (file != null)
			{
				res = file.exists();
			}
			
			return res;
		}
		else
			return false;
	}	
	
	public static boolean isSaveToArchiveFile(String afileName)
	{
		// Null and any name not ending in ".plist" count as archive files: "a.plist" gives false,
		// while "aaa.plg" and null give true. The test is case-sensitive, so "a.PLIST" also gives
		// true.
		return (null == afileName || !afileName.endsWith(".plist"));
	}
	
	/**
	 * 移动assets中的一个文件到dataPath(内部数据中)
	 * @param context  应用Context
	 * @param fileName 文件名
	 * @param isToArchiveFile 是否保存到pa目录
	 */
	public static void moveFileFromAssetsToDataPath(Context context, String fileName, boolean isToArchiveFile) 
	{
		if (context != null && fileName != null)
		{
			InputStream is;
			
			is = HSFileManager.readFileDataWithAssets(context, fileName);
		
			if (null != is)
			{
				// The copy's result is ignored, and the stream is closed whether or not the write
				// succeeded.
				HSFileManager.saveStreamToArchiveOrPlistFile(context, fileName, is, isToArchiveFile);
						
				try 
				{
					is.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 从Assets中读取文件数据
	 * @param context  APP的Context 环境
	 * @param fileName  带扩展名的文件名(eg.*.* or  dir/*.* )
	 * @return 文件流(InputStream)
	 */
	public static InputStream readFileDataWithAssets(Context context, String fileName) 
	{
		if (context != null && fileName != null) 
		{
			// Returns an open stream that the caller must close, or null when the asset cannot be
			// opened.
			InputStream is = null;
			
			AssetManager assetMan = context.getAssets();
			
			try 
			{
				is = assetMan.open(fileName);
			} 
			catch (IOException e) 
			{
				is = null;
				e.printStackTrace();
			}
			
			return is;
		} 
		else
			return null;
	}

	public static InputStream readFileDataWithDataPath(String filePath)
	{
		if (filePath != null)
		{
			HSLog.d( "ihsfilemanager", "read file path is:" + filePath);
			
			InputStream ret= null;
			
			File file =  new File(filePath);
			// A missing file or a FileNotFoundException yields null; a returned stream is buffered
			// and the caller owns it.
			if (file.exists())
			{
				try
				{
					ret = new BufferedInputStream(new FileInputStream(file));
				} 
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			
			return ret;
		} 
		else
			return null;
	}
	
	/**
	 * 文件流写入存储文件
	 * @param context 应用context
	 * @param afileName 文件名
	 * @param is :文件流
	 * @param isToArchiveFile 是否保存到pa目录
	 * @return true保存成功，false保存失败
	 */
	public static boolean saveStreamToArchiveOrPlistFile(Context context, String afileName, InputStream is, boolean isToArchiveFile) 
	{
		boolean bres = false;
		
		if (null != context && null != afileName && null != is) 
		{
			StringBuffer buffer = new StringBuffer();
			
			buffer.append(context.getFilesDir());
			if( isToArchiveFile )
			{
				buffer.append( PA_DIR);
			}
			
			File tmpfolder =  new File(buffer.toString());
			// mkdir creates only the last folder, so this needs the files directory to exist
			// already; later calls find pa present and skip it.
			if( !tmpfolder.exists())
				tmpfolder.mkdir();
			
			// An existing file with the same name is overwritten.
			File tmppa = new File(buffer.toString(), afileName);

			HSLog.d( "ihsfilemanager", "create file path is:" + tmppa.getPath());
			
			try 
			{
				FileOutputStream fout = new FileOutputStream(tmppa);
				int bytesnum = -1;
				byte[] buf = new byte[1024];
				
				// Copies in 1024-byte chunks until read returns -1; a read of 0 writes nothing and
				// loops again. A failed read is printed, rethrown to the outer catch and makes the
				// result false. The input stream stays open for the caller.
				do
				{
					try 
					{
						bytesnum = is.read(buf);
						if( bytesnum > 0 )
							fout.write(buf, 0, bytesnum);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						throw e;
						
					}
				}while( bytesnum != -1 );

				fout.flush();
				fout.close();

				HSLog.d( "ihsfilemanager", "saved file size is:" + tmppa.length() );
				bres = true;				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				bres = false;
			}
		}
		
		return  bres;
	}
	
	private static final String PA_DIR = "/pa/";
}
