/*
 * Launches the Brave executable from the installation's Bin directory with a script and its
 * arguments, and reports whether it exited with code 0. Each public Run method builds one command
 * string and hands it to runBrave. runBrave runs one command at a time on a lock shared by all
 * instances, starts a BraveThread, and polls it while feeding an Eclipse progress monitor and
 * turning cancellation into an interrupt. The thread splits the string with splitCommandLine, runs
 * it, discards its output and stores the result.
 */
package com.garvero.cedarbridge.activex.backend;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class BackendRunner{
	
	/**
	 * Static, so every BackendRunner locks the same object and only one Brave process runs at a
	 * time across all instances.
	 */
	static Integer obj = new Integer(0);
	
	public boolean RunScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath, String rmwscriptname,
			String rmwlogpath, String rmwparamlist ){
	//"C:\Program Files\RelativityTM\WINBRAVE\bin\Brave.exe" "C:\Program Files\RelativityTM\WINBRAVE\scripts\Add.bas" "C:\Program Files\RelativityTM\WINBRAVE\GALFILES\AddFCN\Add.bas" "C:\Program Files\RelativityTM\WINBRAVE\GALFILES\AddFCN\Workspace.rmw" Droid Add_Sample "C:\Program Files\RelativityTM\WINBRAVE\galfiles\AddFCN\droid"
		String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\"" +
			 		  " " +
			 		  "\"" + rmwinstallationpath + File.separator + "Scripts" + File.separator + rmwscriptname + "\"" + 
			 		  " " +
			 		  "\"" + rmwlogpath + "\"" +
			 		  " " +
			 		  rmwparamlist;
		return runBrave(monitor, ticks, s);
	}
	 
	public boolean RunCreateNewWorkspaceScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir ){
		// Unlike RunScript, the script is a bare name after the executable, followed by the log
		// path and Key=value pairs; a quoted value such as Workspace="C:/a b" becomes the single
		// argument Workspace=C:/a b.
		String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
					  "Create.bj" +
					  " " +
					  "\"" + rmwlogpath + "\"" +
					  " " +
					  "Workspace=" + "\"" + workspacedir + "\"";
		return runBrave(monitor, ticks, s);
	}
	
	public boolean RunRegisterScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir, String project, String entity, String dir ){
       // Project and Entity values are not quoted, so a space in either splits it into separate
       // arguments.
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "Add.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Workspace=" + "\"" + workspacedir + "\"" +
                      " " +
                      "Project=" + project +
                      " " +
                      "Entity=" + entity +
                      " " +
                      "Dir=" + "\"" + dir + "\"";
       return runBrave(monitor, ticks, s);
	}
	
	public boolean RunInvalidateScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir, String entity, String objlist ){
       // Same argument layout as the unregister call, differing only in the script name; ObjList
       // is quoted so a list with spaces stays one argument.
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "Invalidate.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Workspace=" + "\"" + workspacedir + "\"" +
                      " " +
                      "Entity=" + entity +
                      " " +
                      "ObjList=" + "\"" + objlist +"\"";
       return runBrave(monitor, ticks, s);		
	}

	public boolean RunUnregisterScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir, String entity, String objlist ){
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "Unregister.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Workspace=" + "\"" + workspacedir + "\"" +
                      " " +
                      "Entity=" + entity +
                      " " +
                      "ObjList=" + "\"" + objlist +"\"";
       return runBrave(monitor, ticks, s);		
	}
	
	public boolean RunRIOScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir, String Listfile ){
	// RIO.bj
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "RIO.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Workspace=" + "\"" + workspacedir + "\"" +
                      " " +
                      "Listfile=" +  "\"" + Listfile + "\"";                   
       return runBrave(monitor, ticks, s);		
	}
    
	public boolean RunRefreshScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,
			String rmwlogpath, String workspacedir, String entity, String dir ){
       // Same layout as the register call without the Project pair.
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "RefreshEclipse.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Workspace=" + "\"" + workspacedir + "\"" +
                      " " +
                      "Entity=" + entity +

                      " " +
                      "Dir=" + "\"" + dir + "\"";                   
       return runBrave(monitor, ticks, s);		
	}
	
	public boolean RunVerifyXScript( IProgressMonitor monitor, int ticks, String rmwinstallationpath,               	
			String rmwlogpath, String JournalFile, 
			String workspacedir, String entity, String status, String cond ){
       // Journal comes before Workspace, and Status and Cond are unquoted, so neither may contain
       // spaces.
       String s = "\"" + rmwinstallationpath + File.separator + "Bin" + File.separator + "Brave.exe\" " +
                      "VerifyX.bj" +
                      " " +
                      "\"" + rmwlogpath + "\"" +
                      " " +
                      "Journal="+ "\"" + JournalFile + "\"" +
                      " " +
                      "Workspace="+ "\"" + workspacedir + "\"" +
                      " " +
                      "Entity=" + entity +
                      " " +
                      "Status="+ status +
                      " " +
                      "Cond="+ cond;                   
      	return runBrave(monitor, ticks, s);		
	}
	
	// runs Brave in a separate thread, one at a time, reporting progress and honouring cancellation
	private boolean runBrave(IProgressMonitor monitor, int ticks, String par)	{                    
		synchronized (obj) {			
			BraveThread brave = new BraveThread(this,par);			
			brave.start();
			int waittime = 1000; 
			// Polls once a second at first, and the wait doubles each time the remaining tick
			// count falls to the current limit.
			int ticksLimit = ticks/2;
			try	{				
				while ( brave.isAlive() ) {
					brave.join(waittime);
					monitor.worked(1);
					// With ticks 20 the limit starts at 10: after ten polls the wait becomes 2 s
					// and the limit 5, after five more 4 s and 2, and so on. Once ticks reaches
					// zero the test holds on every pass, so the wait doubles on each further poll.
					if (--ticks<=ticksLimit) {
						ticksLimit /= 2;
						waittime*=2;
					}
					// The interrupt makes waitFor in the thread throw, which kills the process and
					// records failure; the loop keeps polling until the thread ends.
					if (monitor.isCanceled()) brave.interrupt();
				}
				// Adds whatever ticks remain, so while the countdown is still non-negative the
				// monitor receives exactly the ticks passed in.
				monitor.worked(ticks);				
				// Read only after the thread has ended, so the completed join makes its final
				// value visible here.
				return brave.getExitValue();
			} catch ( Exception e ) {
	    		// An interrupt of the calling thread during join ends up here and reports failure,
	    		// but does not stop the Brave thread.
	    		return false;
			}
    	}
	}    
    
    /**
     * Splits a command line the way Windows does for a program's arguments: white space separates
     * them, except inside double quotes, which group and are dropped.
     */
    static String[] splitCommandLine(String line) {
    	java.util.List args = new java.util.ArrayList();
    	StringBuffer arg = null;
    	boolean quoted = false;
    	for (int i = 0; i < line.length(); i++) {
    		char c = line.charAt(i);
    		// A quote starts an argument even when nothing is inside it, so "" yields an empty
    		// argument.
    		if (c == '"') {
    			quoted = !quoted;
    			if (arg == null) arg = new StringBuffer();
    		} else if (Character.isWhitespace(c) && !quoted) {
    			if (arg != null) args.add(arg.toString());
    			arg = null;
    		} else {
    			if (arg == null) arg = new StringBuffer();
    			// Backslashes are copied as they are and have no escaping role.
    			arg.append(c);
    		}
    	}
    	// Flushes the last argument; an unclosed quote keeps everything after it, spaces included,
    	// in that argument.
    	if (arg != null) args.add(arg.toString());
    	return (String[]) args.toArray(new String[args.size()]);
    }

    /**
     * Runs one prepared command and stores whether it exited with code 0; getExitValue is
     * meaningful only after the thread has finished.
     */
    static class BraveThread extends Thread	{
    	private String mPar;
    	private boolean exitValue;
    	final BackendRunner owner;
    	
    	public BraveThread(BackendRunner runner, String par) {
    		owner = runner;
    		mPar = null;
    		exitValue = true;
    		mPar = par;
    	}
    	
    	public boolean getExitValue() {
    		return exitValue;
    	}
    	
    	/**
    	 * Reads and discards a child stream on its own daemon thread until end of stream, so a
    	 * full output pipe cannot stall the child while waitFor blocks, and the reader never keeps
    	 * the JVM alive.
    	 */
    	private static void drain(final java.io.InputStream in) {
    		Thread t = new Thread() {
    			public void run() {
    				byte[] buf = new byte[4096];
    				try {
    					while (in.read(buf) != -1) { }
    				} catch (java.io.IOException e) {
    				} finally {
    					try { in.close(); } catch (java.io.IOException e) { }
    				}
    			}
    		};
    		t.setDaemon(true);
    		t.start();
    	}
        
    	public void run()	{
    			Runtime rt = Runtime.getRuntime();
    			exitValue = true;    		
    			Process proc = null; 
    		    try {
    		    	// Passes the split array rather than the raw string, so quoted paths with
    		    	// spaces reach the process as single arguments.
    		    	proc = rt.exec(splitCommandLine(mPar));
    		    	drain(proc.getInputStream());
    		    	drain(proc.getErrorStream());
    				// Only exit code 0 counts as success.
    				exitValue = proc.waitFor() == 0;
    			} catch (InterruptedException e) {
    				// Reached when runBrave interrupts this thread on cancellation; the child
    				// process is killed rather than left running.
    				if (proc != null) proc.destroy();
    				exitValue = false;
    			} catch (Exception e) {
    				// A failed launch, such as a missing executable, lands here and reports
    				// failure.
    				exitValue =	false;
    			} finally {
    				if (proc != null) {
    					// The child's standard input is never written to and is closed once the
    					// process is done.
    					try { proc.getOutputStream().close(); } catch (java.io.IOException e) { }
    				}
    			}
        }      
    }
}
