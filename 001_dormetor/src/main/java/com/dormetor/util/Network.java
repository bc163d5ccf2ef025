/*
 * Connects to an SSH server with JSch and moves files over SFTP, reporting copy progress through a
 * ProgressHandler. An instance must call one of the connect methods first; its file methods then
 * share one SFTP channel, opened on first use and kept until disconnect. The static methods are
 * for one-off transfers: each opens its own channel, and closes a session it created itself. Host
 * keys are always checked strictly against known_hosts in the user's home directory. Progress
 * maximum and position are both counted in thousands of bytes.
 */
package com.dormetor.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.dormetor.util.progress.ProgressHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Network
{
	/**
	 * Chunk size of 40960 bytes, used by every copy loop in this class.
	 */
	private static int BUFFER_SIZE = 40 * 1024;
	/**
	 * Set by connect and cleared by disconnect; the file methods throw "not connected" while it is
	 * null.
	 */
	private Session session;
	/**
	 * Opened lazily by maybeOpenSftpChannel and reused by every instance file method until
	 * disconnect.
	 */
	private ChannelSftp sftpChannel;

	public Network()
	{
	}

	/**
	 * Each JSch instance loads the user's known_hosts. With StrictHostKeyChecking set to "yes", an
	 * unknown or changed host key makes session.connect throw instead of prompting.
	 */
	private static JSch createJSch() throws JSchException
	{
		JSch jsch = new JSch();
		File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		jsch.setKnownHosts(knownHosts.getPath());
		return jsch;
	}

	/**
	 * privateKey and pubKey are class loader resource names, not file system paths. A null key
	 * name passes null bytes, and the passphrase is converted with the platform default charset.
	 */
	public void connect(String host, int port, String login, String privateKey, String pubKey, String passphrase) throws Exception
	{
		JSch jsch = createJSch();
		byte[] prvBytes = privateKey != null ? Utilities.readFileData(getClass().getClassLoader().getResourceAsStream(privateKey)) : null;
		byte[] pubBytes = pubKey != null ? Utilities.readFileData(getClass().getClassLoader().getResourceAsStream(pubKey)) : null;
		
		jsch.addIdentity(login, prvBytes, pubBytes, passphrase != null ? passphrase.getBytes() : null);
		
		session = jsch.getSession(login, host, port);

		// host keys are checked against the user's known_hosts file
		session.setConfig("StrictHostKeyChecking", "yes");

		Log.trace("[ssh] establishing connection...");
		session.connect();
		Log.trace("[ssh] connection ok");
	}

	/**
	 * Password login; host keys are checked as in the key-based connect.
	 */
	public void connect(String host, int port, String login, String password) throws Exception
	{
		JSch jsch = createJSch();

		session = jsch.getSession(login, host, port);
		session.setPassword(password);

		// host keys are checked against the user's known_hosts file
		session.setConfig("StrictHostKeyChecking", "yes");

		Log.trace("[ssh] establishing connection...");
		session.connect();
		Log.trace("[ssh] connection ok");
	}

	/**
	 * Closes the channel before its session and nulls both. Any later file call throws until
	 * connect runs again, and a second disconnect does nothing.
	 */
	public void disconnect()
	{
		if(sftpChannel != null)
		{
			sftpChannel.disconnect();
			sftpChannel = null;
		}

		if(session != null)
		{
			session.disconnect();
			session = null;
		}
	}

	/**
	 * ls returns a raw Vector of LsEntry, hence the unchecked cast. The "." and ".." entries are
	 * always skipped, directories are dropped unless withDirs is set, and only bare names are
	 * returned, not full paths.
	 */
	@SuppressWarnings("unchecked")
	public List<String> listFilesSSH(String path, boolean withDirs) throws Exception
	{
		maybeOpenSftpChannel();

		Vector v = sftpChannel.ls(path);
    
		List<String> files = new ArrayList<String>(); 
    for (int i = 0; i < v.size(); i++)
    {
    	ChannelSftp.LsEntry file = (ChannelSftp.LsEntry)v.get(i);
      String name = file.getFilename();
      if(name.equals(".") || name.equals(".."))
      	continue;
  
      if(withDirs || file.getAttrs().isDir() != true)
      	files.add(file.getFilename());
    }

		return files;
	}
	
	/**
	 * Streams a local file to the remote path through put. For a 2,500,000-byte file the progress
	 * max is 2500, and each chunk moves the position to done/1000; files under 1000 bytes give a
	 * max of 0.
	 */
	public void writeFileSSH(File sourceFile, String file, ProgressHandler progress) throws Exception
	{
		maybeOpenSftpChannel();
		
	  Log.trace("SFTP Channel created. writing file " + file);
	
	  InputStream in = new FileInputStream(sourceFile);
	  long l = sourceFile.length();
	  
	  OutputStream out = null;
	  try
	  {
	  out = sftpChannel.put(file);
	  
	  if(progress != null)
	  	progress.setMax((int)(l / 1000));
	  
	  byte[] buffer = new byte[BUFFER_SIZE];
	  int len = 0;
	  long done = 0;
	 	while((len = in.read(buffer)) != -1)
	  {
	    out.write(buffer, 0, len);
	    done += len;
	    
		  if(progress != null)
		  	progress.setProgress((int)(done / 1000));
		}
	  
	  }
	  finally
	  {
	    in.close();
	    if(out != null)
	      out.close();
	  }
	  
	  if(progress != null)
	  	progress.done();
	  
	  Log.trace("write end");
	}
	
	/**
	 * lstat reports a symbolic link's own times, not its target's. The mtime is in seconds and is
	 * widened to long before multiplying, because 1,700,000,000 × 1000 would overflow an int.
	 */
	public Date getFileModificationDate(String file) throws Exception
	{
		maybeOpenSftpChannel();
		
	  SftpATTRS attrs = sftpChannel.lstat(file);
	  int mtime = attrs.getMTime();
	  
	  return new Date((long) mtime * 1000);
	}

	/**
	 * The size from lstat sets the progress max, and get then streams the file into memory, so the
	 * whole file is held in the returned array. Timings are printed to standard output.
	 */
	public byte[] readFileSSH(String file, ProgressHandler progress) throws Exception
	{
		long ctime = System.currentTimeMillis();
		maybeOpenSftpChannel();

	  Log.trace("SFTP Channel created. reading file " + file);

	  InputStream in = null;
	  
	  SftpATTRS attrs = sftpChannel.lstat(file);
	  long l = attrs.getSize();

	  in = sftpChannel.get(file);

		try
		{
		System.out.println("channel+stat took " + ((System.currentTimeMillis() - ctime) / 1000f));
		
		long time = System.currentTimeMillis();
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  
	  if(progress != null)
	  	progress.setMax((int)(l / 1000));
	  
	  byte[] buffer = new byte[BUFFER_SIZE];
	  int len = 0;
	  long done = 0;
	 	while((len = in.read(buffer)) != -1)
	  {
	    out.write(buffer, 0, len);
	    done += len;
		  if(progress != null)
		  	progress.setProgress((int)(done / 1000));
		}
  
	  if(progress != null)
	  	progress.done();
	  
		System.out.println("read end, took " + ((System.currentTimeMillis() - time) / 1000f));

	  return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
  
	public void rename(String oldPath, String newPath) throws Exception
	{
		maybeOpenSftpChannel();
		
	  sftpChannel.rename(oldPath, newPath);
	}
	
	/**
	 * Any exception from stat gives false, whether the file is missing or access fails. A missing
	 * connection still throws, because maybeOpenSftpChannel runs outside the try.
	 */
	public boolean exists(String file) throws Exception
	{
		maybeOpenSftpChannel();
		
		try
		{
			sftpChannel.stat(file);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Throws an explicit NullPointerException when no session exists. Otherwise the channel is
	 * opened and connected only once.
	 */
	private void maybeOpenSftpChannel() throws JSchException
	{
		if(session == null)
	  	throw new NullPointerException("not connected");

		if(sftpChannel == null)
		{
	    sftpChannel = (ChannelSftp) session.openChannel("sftp");
	    sftpChannel.connect();
		}
	}
	
	/**
	 * The caller owns the returned connected session and must disconnect it.
	 */
	public static Session createSSHSession(String host, int port, String user, String password) throws Exception
	{
		JSch jsch = createJSch();
		Session session = jsch.getSession(user, host, port);
		session.setPassword(password);
		
		// host keys are checked against the user's known_hosts file
		session.setConfig("StrictHostKeyChecking", "yes");
		
		Log.trace("[ssh] establishing connection...");
		session.connect();
		Log.trace("[ssh] connection ok");
		
		return session;
	}

	/**
	 * Uses a new session for each call, which is disconnected in the finally block even when the
	 * write throws.
	 */
	public static void writeFileSSH(String host, int port, String user, String password, File sourceFile, String file, ProgressHandler progress) throws Exception
	{
		Session session = createSSHSession(host, port, user, password);
		
		try
		{
			writeFileSSH(session, sourceFile, file, progress);
		}
		finally
		{
			session.disconnect();
		}
	}
	
	/**
	 * Opens and always disconnects its own channel, but leaves the passed session connected. The
	 * copy and progress steps match the instance writeFileSSH.
	 */
	public static void writeFileSSH(Session session, File sourceFile, String file, ProgressHandler progress) throws Exception
	{
	  ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
	  try
	  {
	  sftpChannel.connect();
	
	  System.out.println("SFTP Channel created.");
	
	  InputStream in = new FileInputStream(sourceFile);
	  long l = sourceFile.length();
	  
	  OutputStream out = null;
	  try
	  {
	  out = sftpChannel.put(file);
	  
	  if(progress != null)
	  	progress.setMax((int)(l / 1000));
	  
	  byte[] buffer = new byte[BUFFER_SIZE];
	  int len = 0;
	  long done = 0;
	 	while((len = in.read(buffer)) != -1)
	  {
	    out.write(buffer, 0, len);
	    done += len;
	    
		  if(progress != null)
		  	progress.setProgress((int)(done / 1000));
		}
	  
	  }
	  finally
	  {
	    in.close();
	    if(out != null)
	      out.close();
	  }
	  
	  if(progress != null)
	  	progress.done();
	  
	  System.out.println("write end");
	  }
	  finally
	  {
	  sftpChannel.disconnect();
	  }
	}

	/**
	 * Uses a new session for each call, disconnected even when the read fails; the data is
	 * returned only after that cleanup.
	 */
	public static byte[] readFileSSH(String host, int port, String user, String password, String file, ProgressHandler progress) throws Exception
	{
		Session session = createSSHSession(host, port, user, password);
		
		byte[] data;
		try
		{
			data = readFileSSH(session, file, progress);
		}
		finally
		{
			session.disconnect();
		}

	  return data;
	}
	
	/**
	 * Opens and closes its own channel, but leaves the passed session connected. The whole file is
	 * held in memory.
	 */
	public static byte[] readFileSSH(Session session, String file, ProgressHandler progress) throws Exception
	{
		// The timer starts before the channel opens, so "channel+stat" includes channel setup.
		long ctime = System.currentTimeMillis();
	  ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
	  try
	  {
	  sftpChannel.connect();

	  Log.trace("SFTP Channel created. reading file " + file);

	  InputStream in = null;
	  
	  SftpATTRS attrs = sftpChannel.lstat(file);
	  long l = attrs.getSize();

	  in = sftpChannel.get(file);

		try
		{
		System.out.println("channel+stat took " + ((System.currentTimeMillis() - ctime) / 1000f));
		
		long time = System.currentTimeMillis();
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  
	  if(progress != null)
	  	progress.setMax((int)(l / 1000));
	  
	  byte[] buffer = new byte[BUFFER_SIZE];
	  int len = 0;
	  long done = 0;
	 	while((len = in.read(buffer)) != -1)
	  {
	    out.write(buffer, 0, len);
	    done += len;
		  if(progress != null)
		  	progress.setProgress((int)(done / 1000));
		}
  
	  if(progress != null)
	  	progress.done();
	  
		System.out.println("read end, took " + ((System.currentTimeMillis() - time) / 1000f));

	  return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	  }
	  finally
	  {
	    sftpChannel.disconnect();
	  }
	}
	
	/**
	 * Manual test that reads a remote file and then uploads a local file, printing each progress
	 * change; any exception is printed.
	 */
	public static void main(String[] args)
	{
		Log.setLevel(Log.TRACE);
		ProgressHandler progress = new ProgressHandler(-1);
		progress.setListener(new ProgressHandler.ProgressHandlerListener()
		{
			public void onTextChanged(ProgressHandler progress, String text)
			{
			}
			
			public void onProgressChanged(ProgressHandler progress, int value)
			{
				System.out.println("done " + value + " on " + progress.getMax());
			}
			
			public void onMaxChanged(ProgressHandler progress, int max)
			{
			}
			
			public void onDone(ProgressHandler progress)
			{
			}
			
			public void onCancelableChanged(ProgressHandler progress, boolean cancelable)
			{
			}
		});
		try
		{
			String host = "files.example";
			String login = "demo";
			String password = "PASSWORD_PLACEHOLDER";

			System.out.println("READ TEST");
			readFileSSH(host, 22, login, password, "/tmp/toto", progress);
			
			System.out.println("WRITE TEST");
			writeFileSSH(host, 22, login, password, new File("/tmp/toto"), "/tmp/tutu", progress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
