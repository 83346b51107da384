/*
 * Maps VBScript FileSystemObject calls onto java.io, resolving every path through getScriptFile
 * against the Android app reached from the script runtime. createTextFile and openTextFile check
 * the arguments and whether the file exists, then build a TextStream, and its constructor opens
 * the file: a UTF-8 reader for mode 1, or a UTF-8 writer that truncates for mode 2 and appends for
 * mode 8. TextStream reads one line ahead so atEndOfStream can answer without consuming input, and
 * readLine hands back that line and fetches the next. The script owns each stream and must call
 * close, which flushes the writer and closes both handles.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script object Scripting.FileSystemObject (also "FileSystemObject", "FileCtl.FileSystem"): the
 * file system as VBScript's FileSystemObject shows it. Text files are UTF-8.
 * createTextFile(path[, overwrite]) and openTextFile(path[, mode[, create]]) (mode 1 reading,
 * 2 writing, 8 appending) give a TextStream; fileExists, deleteFile, folderExists, createFolder.
 */
public class XoneFileSystemObject extends BaseRuntimeObject
{
	/**
	 * These are VBScript's IOMode numbers; openTextFile rejects any other value.
	 */
	private static final int FOR_READING = 1;
	private static final int FOR_WRITING = 2;
	private static final int FOR_APPENDING = 8;

	private final IScriptRuntime scriptRuntime;

	public XoneFileSystemObject(IScriptRuntime scriptRuntime)
	{
		super(null, "FileSystemObject");
		this.scriptRuntime = scriptRuntime;
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new XoneFileSystemObject(scriptRuntime);
	}

	private IXoneAndroidApp getApp()
	{
		// The runtime must also be an IXoneApp; if it is not, the cast fails.
		return ((IXoneApp) scriptRuntime).getAndroidApp();
	}

	@ScriptAllowed
	public TextStream createTextFile(Object... args) throws IOException
	{
		Utils.CheckNullParameters("CreateTextFile", args);
		Utils.CheckIncorrectParamRange("CreateTextFile", args, 1, 2);
		File file = getScriptFile(getApp(), StringUtils.SafeToString(args[0]));
		// Overwrite defaults to true, so with one argument an existing file is truncated; only an
		// explicit false makes an existing file an error.
		boolean bOverwrite = args.length < 2 || StringUtils.ParseBoolValue(args[1], true);
		if (file.exists() && !bOverwrite)
			throw new IOException("CreateTextFile(): File " + file.getAbsolutePath() + " already exists");
		return new TextStream(file, FOR_WRITING);
	}

	@ScriptAllowed
	public TextStream openTextFile(Object... args) throws IOException
	{
		Utils.CheckNullParameters("OpenTextFile", args);
		Utils.CheckIncorrectParamRange("OpenTextFile", args, 1, 3);
		File file = getScriptFile(getApp(), StringUtils.SafeToString(args[0]));
		// The mode defaults to reading; for example openTextFile(path, 8, true) appends to the
		// file and creates it if it is missing.
		int nMode = args.length > 1 ? NumberUtils.SafeToInt(args[1]) : FOR_READING;
		boolean bCreate = args.length > 2 && StringUtils.ParseBoolValue(args[2], false);
		if (nMode != FOR_READING && nMode != FOR_WRITING && nMode != FOR_APPENDING)
			throw new IllegalArgumentException("OpenTextFile(): Invalid mode " + nMode);
		// Reading a missing file always fails, and writing or appending to one needs create set to
		// true: (path, 2) on a missing file throws, (path, 2, true) creates it.
		if (!file.exists() && (nMode == FOR_READING || !bCreate))
			throw new FileNotFoundException("OpenTextFile(): File " + file.getAbsolutePath() + " not found");
		return new TextStream(file, nMode);
	}

	@ScriptAllowed
	public boolean fileExists(Object... args)
	{
		Utils.CheckNullParameters("FileExists", args);
		// isFile answers false for a folder at that path, just as folderExists answers false for a
		// file.
		return getScriptFile(getApp(), StringUtils.SafeToString(args[0])).isFile();
	}

	@ScriptAllowed
	public boolean folderExists(Object... args)
	{
		Utils.CheckNullParameters("FolderExists", args);
		return getScriptFile(getApp(), StringUtils.SafeToString(args[0])).isDirectory();
	}

	@ScriptAllowed
	public void deleteFile(Object... args) throws IOException
	{
		Utils.CheckNullParameters("DeleteFile", args);
		File file = getScriptFile(getApp(), StringUtils.SafeToString(args[0]));
		// delete also removes an empty folder; a missing file makes it return false, which is
		// turned into an IOException.
		if (!file.delete())
			throw new IOException("DeleteFile(): Cannot delete file " + file.getAbsolutePath());
	}

	@ScriptAllowed
	public void createFolder(Object... args) throws IOException
	{
		Utils.CheckNullParameters("CreateFolder", args);
		File folder = getScriptFile(getApp(), StringUtils.SafeToString(args[0]));
		// mkdirs returns false when the folder already exists, so creating an existing folder
		// throws.
		if (!folder.mkdirs())
			throw new IOException("CreateFolder(): Cannot create folder " + folder.getAbsolutePath());
	}

	/**
	 * An open text file: writeLine, write (writing/appending modes), readLine, readAll,
	 * atEndOfStream (reading mode) and close.
	 */
	public static class TextStream extends BaseRuntimeObject
	{
		private final File file;
		private BufferedReader reader;
		private Writer writer;
		/**
		 * The look-ahead line; null means the end of the file has been reached.
		 */
		private String sNextLine;

		TextStream(File file, int nMode) throws IOException
		{
			super(null, "TextStream");
			this.file = file;
			if (nMode == FOR_READING)
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
				// The first line is read at open, so atEndOfStream is right before any readLine;
				// an empty file leaves null at once.
				sNextLine = reader.readLine();
			}
			else
			{
				File parent = file.getParentFile();
				// Missing parent folders are created for the writing modes only.
				if (parent != null && !parent.exists() && !parent.mkdirs())
					throw new IOException("Cannot create folder " + parent.getAbsolutePath());
				// The append flag is true only for mode 8; mode 2 truncates the file.
				writer = new OutputStreamWriter(new FileOutputStream(file, nMode == FOR_APPENDING), StandardCharsets.UTF_8);
			}
		}

		@Override
		protected BaseRuntimeObject newInstance()
		{
			// Gives back this same object rather than a new one, because a stream is tied to its
			// one open file.
			return this;
		}

		private Writer getWriter() throws IOException
		{
			if (writer == null)
				throw new IOException("TextStream: File " + file.getAbsolutePath() + " is not open for writing");
			return writer;
		}

		private BufferedReader getReader() throws IOException
		{
			if (reader == null)
				throw new IOException("TextStream: File " + file.getAbsolutePath() + " is not open for reading");
			return reader;
		}

		@ScriptAllowed
		public void write(Object... args) throws IOException
		{
			// With no argument an empty string is written; only the first argument is used.
			getWriter().write(args == null || args.length == 0 ? "" : StringUtils.SafeToString(args[0]));
		}

		@ScriptAllowed
		public void writeLine(Object... args) throws IOException
		{
			write(args);
			// The line end is always CRLF, whatever the platform.
			getWriter().write("\r\n");
		}

		@ScriptAllowed
		public boolean atEndOfStream() throws IOException
		{
			// Called only for its check: a stream opened for writing throws here instead of
			// reporting end of stream.
			getReader();
			return sNextLine == null;
		}

		/**
		 * The next line without its line end; null at the end of the file.
		 */
		@ScriptAllowed
		public String readLine() throws IOException
		{
			String sLine = sNextLine;
			// Once at the end, the reader is not touched again and every further call returns
			// null.
			if (sLine != null)
				sNextLine = getReader().readLine();
			return sLine;
		}

		/**
		 * The rest of the file, lines joined by "\r\n".
		 */
		@ScriptAllowed
		public String readAll() throws IOException
		{
			StringBuilder sb = new StringBuilder();
			while (!atEndOfStream())
			{
				// The separator goes before every line but the first, so there is no trailing
				// CRLF: lines "a" and "b" give "a\r\nb".
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(readLine());
			}
			return sb.toString();
		}

		@ScriptAllowed
		public void close()
		{
			try
			{
				// Flushing first sends any buffered text to the file; a failure is wrapped in a
				// RuntimeException because close declares no checked exception.
				if (writer != null)
					writer.flush();
			}
			catch (IOException e)
			{
				throw new RuntimeException("TextStream: Cannot write file " + file.getAbsolutePath(), e);
			}
			finally
			{
				// Runs even when the flush failed; nulling the fields makes any later read or
				// write fail with the not-open IOException.
				Utils.closeSafely(reader, writer);
				reader = null;
				writer = null;
			}
		}
	}
}
