/*
 * Parses the program's command-line arguments once, at construction, setting flags and global
 * switches: -devdebug calls DebugUtil.setEnableDevDebug(true), -ccs sets Globals.hideCCS, and an
 * argument beginning with -open names a file whose containing directory openArchive later stores
 * in Globals.selectedArchive.
 */
package application;

import java.io.File;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

public class CommandLineArgs 
{
	
	private String cmdLineArgs[];
	private String errMsg = "";

	private boolean contains_devdebug = false;
	private boolean contains_ccs = false;

	private boolean contains_open = false;
	private String openFile = "";

	public CommandLineArgs(String args[])
	{
		cmdLineArgs = args;
		parse();
	}

	public String[] getCmdLineArgs() {
		return cmdLineArgs;
	}
	
	public String getErrMsg()
	{
		return errMsg;
	}
	
	public String getOpenFile()
	{
		return openFile;
	}
	

	public boolean contains_devdebug()
	{
		return contains_devdebug;
	}
	
	public boolean contains_ccs()
	{
		return contains_ccs;
	}
	
	public boolean contains_open()
	{
		return contains_open;
	}
	
	public boolean isValidOpen()
	{
		if((errMsg.isEmpty())&&(!openFile.isEmpty()))
			return true;
		
		return false;
	}
	

	private boolean parse()
	{
		boolean ret = true;
		// Arguments are checked in order and errMsg is never cleared, so a failed -open keeps
		// isValidOpen false even if a later -open succeeds.
		for (String argsStr : cmdLineArgs)
		{
			if (argsStr.equals("-devdebug"))
			{
				parse_devdebug();
			}

			if (argsStr.equals("-ccs"))
			{
				parse_ccs();
			}
			
			if(argsStr.startsWith("-open"))
			{
				ret = parse_open(argsStr);
			}
		}
		
		return ret;
	}

	private void parse_devdebug()
	{
		contains_devdebug = true;
		DebugUtil.setEnableDevDebug(true);
	}
	
	private void parse_ccs()
	{
		contains_ccs = true;
		Globals.hideCCS = true;
	}
	
	private boolean parse_open(String argsStr)
	{
		contains_open = true;
		
		// Text after the first = is the path: -open=dir/file.x gives dir/file.x, which is stored
		// as an absolute path only if the file exists.
		int locEquals = argsStr.indexOf("=");
		if(locEquals == -1)
		{
			errMsg = "open: No = after open";
			return false;
		}
		
		String openStr = argsStr.substring(locEquals+1);
		
		File file = new File(openStr);
		if(!file.exists())
		{
			errMsg = "open: specified file does not exist";
			return false;
		}
		
		openFile = file.getAbsolutePath();
		
		return true;
		
	}
	
	public boolean openArchive()
	{
		if((contains_open)&&(errMsg.isEmpty())&&(!openFile.isEmpty()))
		{
			// Cuts at the last separator, so an absolute path /x/y/file gives the directory /x/y.
			int pos = openFile.lastIndexOf(AppProperties.fileSeparator);
			
			String recordingDir = openFile.substring(0, pos);
			Globals.selectedArchive.set(recordingDir);
			return true;
		}
		return false;
	}
	
}
