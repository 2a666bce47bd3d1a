/*
 * Deletes files and module folders and reports each outcome as an int status, where 0 means
 * success or nothing to do. deleteDirectory walks a folder depth-first, removing files through
 * deleteFile and subfolders by recursion, then removes the folder itself. deleteOldVersions scans
 * a parent folder for folders named moduleName_V..., keeps the one for the new version, and sends
 * each other folder older than timeOut milliseconds to deleteDirectory.
 */
package com.tencent.qqlive.moduleupdate;

import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileOperat {

	/**
	 * 删除文件夹和文件夹里面的文件
	 * @param filePath 要删除的路径
	 */
	public static int deleteDirectory(String filePath)
	{
		int nRet = 0;

		// A null, empty or whitespace-only path returns 272, the same code used when the folder
		// itself cannot be removed.
		if (TextUtils.isEmpty(filePath) || filePath.trim().length() == 0)
		{
			return 272;
		}

		if (!filePath.endsWith(File.separator))
			filePath = filePath + File.separator;

		File dirFile = new File(filePath);

		if (!dirFile.exists() || !dirFile.isDirectory())
		{
			// A path that does not exist, or that names a plain file, counts as success and
			// nothing is touched.
			return 0;
		}

		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		if(files!=null){
			for (int i = 0; i < files.length; i++)
			{
				//删除子文件
				if (files[i].isFile())
				{
					nRet = deleteFile(files[i].getAbsolutePath());
				}
				//删除子目录
				else
				{
					nRet = deleteDirectory(files[i].getAbsolutePath());
				}
			}
		}

		// A non-zero status from the child pass is passed up and leaves this folder in place.
		if(0 != nRet){
			return nRet;
		}

		//删除当前目录
		if (!dirFile.delete())
		{
			return 272;
		}

		return 0;
	}

	/**
	 * 删除单个文件
	 * @param filePath 文件路径
	 */
	public static int deleteFile(String filePath)
	{
		// 要删除的文件
		File file = new File(filePath);
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
		if (file.isFile() && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				return 271;
			}
		}

		return 0;
	}

	/**
	 * 删除旧版本模块
	 */
	public static int deleteOldVersions(String path, String moduleName, String newModuleVersion, long timeOut)
	{
		// If path is not a readable folder, listFiles gives null and the method returns 0 without
		// deleting anything.
		File root = new File(path);
		File[] files = root.listFiles();
		if (files == null)
		{
			return 0;
		}
		int nRet = 0;
		for(int i=0; i<files.length; i++)
		{
			// Prefix match on moduleName_V (versions start with "V"), so "player_core_neon" does not
			// select the folders of "player_core_neon_api21".
			if(files[i].getName().startsWith(moduleName + "_V"))
			{
				// For moduleName "player_core_neon" and newModuleVersion "V1.2", the folder
				// "player_core_neon_V1.2" is kept, so a version only matches here if it also
				// carries the leading V.
				if(files[i].getName().equals(moduleName + "_" + newModuleVersion))
				{
					continue;
				}

				///这里需要对比文件夹存在时间，超出一定时间才可以进行删除
				long dTime = System.currentTimeMillis();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
				String dateNowStr = sdf.format(new Date(dTime)); // 当前时间
				String dateOldStr = sdf.format(new Date(files[i].lastModified())); // 文件最后修改时间

				UpdateLogger.log("FileOperat.java", 0, 4, "ModuleUpdate", "旧版本模块名：" + files[i].getName() + "当前时间：" + dateNowStr + "，上次修改时间：" + dateOldStr +
						", 已存在时间:" + (dTime - files[i].lastModified())/1000 + "秒");
				// Both times are in milliseconds, so a folder last modified 3,600,000 ms ago with
				// timeOut 86,400,000 is kept, and it is deleted once its age passes one day.
				if(dTime - files[i].lastModified() > timeOut)   ///超过超时时间后，删除
					{
						UpdateLogger.log("FileOperat.java", 0, 4, "ModuleUpdate", "delFilesByPath():将被删除的文件名:" + files[i].getName());

						// The folder path is built by plain concatenation, so path must already
						// end with a separator.
						String strModulePath = path + files[i].getName();
						nRet = deleteDirectory(strModulePath);
						if(0 == nRet)
						{
							UpdateLogger.log("FileOperat.java", 0, 4, "ModuleUpdate", "delFilesByPath():模块文件夹 " + files[i].getName() + " 删除成功");
						}
						else
						{
							UpdateLogger.log("FileOperat.java", 0, 4, "ModuleUpdate", "delFilesByPath():模块文件夹 " + files[i].getName() + " 删除失败");
						}
					}
			}
		}

		// Returns the status of the last deletion attempted, or 0 if no folder was old enough.
		return nRet;
	}
}
