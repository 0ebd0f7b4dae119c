/*
 * Command-line driver that connects to a reconstruction PC, submits each listed frame set for
 * artefact removal, then polls until no work remains. main copies key=value arguments into the
 * static settings, and loop runs only if init returns true. init creates the api object that loop
 * reuses. It stops early if the server is older than version 1.7 or lists no frame sets. loop
 * polls every five seconds, printing and clearing failed and finished jobs and printing progress
 * and the waiting queue, and main then prints the elapsed time.
 */
package norrevia;

import java.util.LinkedList;

public class TesArtefact {
	
	/**
	 * Defaults stay in force unless main overwrites them before init reads them.
	 */
	public static int port = 5000;
	public static String host = "localhost";
	public static int jobs = 1;
	public static double threshold = 0.12;
	
	private String[] originalIDList = null;
	private NorreVia api = null;
	
	public static void main (String args[]) {
				
		
		if (args.length >= 1) {
			for (String s:args) {
				// Arguments matching none of these patterns are ignored; for example "port=abc"
				// fails the digit pattern, so 5000 stays, and a host name containing a hyphen is
				// ignored too.
				if (s.matches("host=[0-9a-zA-Z._]+")) {
					String temp[] = s.split("=");
					host = temp[1];
					System.out.println("IP Address or host name: " + host);
				}
				else if (s.matches("port=[0-9]+")) {
					String temp[] = s.split("=");
					// A digit string too large for int, such as port=99999999999, makes new
					// Integer throw NumberFormatException.
					port = new Integer(temp[1]);
					System.out.println("Port: " + port);
				}
				else if (s.matches("jobs=[0-9]+")) {
					String temp[] = s.split("=");
					jobs = new Integer(temp[1]);
					System.out.println("Simultanous jobs: " + jobs);
				}
				else if (s.matches("threshold=[0-9.-]+")) {
					String temp[] = s.split("=");
					threshold = new Double(temp[1]);
					System.out.println("Artefact removal threshold: " + threshold);
				}
			}
		}
		
		TesArtefact test = new TesArtefact();

		if (test.init()) {
			// The timing covers only loop, not the connection and queueing done in init.
			long startTime = System.currentTimeMillis();
			test.loop();
			long totTime = System.currentTimeMillis() - startTime;
			double sec = ((double)totTime)/1000.0;
			System.out.println("Took: " + sec + " seconds");
		}
		else {
			System.out.println("Failed to init test");
		}
	}

	public TesArtefact() {
		
	}
	
	public boolean init() {
		api = new NorreVia();
		int major = 1;
		int minor = 0;

		String version = api.getRecPCVersion(host, port);
		if (version == null) {
			System.out.println("Failed to connect reconstruction PC");
			return false;
		}
		
		// The split is on a literal dot, so "1.7.2" gives major 1 and minor 7 and passes the check
		// below. A version with no dot keeps major 1 and minor 0 and is rejected as too old.
		String temp[] = version.split("[.]");
		if (temp.length >= 2) {
			major = new Integer(temp[0]);
			minor = new Integer(temp[1]);
		}
		else {
			System.out.println("Invalid");
		}
		
		// version 1.7 or newer is required
		if (!((major == 1) && (minor >= 7) || (major > 1))) {
			System.out.println("Version: " + version);
			System.out.println("Rec PC SW too old - Please uppgrade");
			return false; 
		}

		// set the maximum number of jobs at the time
		api.howManyJobsAtTheTime(jobs);
		// list all the data in the recpc that we could do artefact removal on
		originalIDList = api.getFrameSetList(host, port, false);
		// A null or empty list makes init return false, so loop never runs.
		if ((originalIDList == null) || (originalIDList.length < 1)) {
			System.out.println("No data available");
			return false;
		}
		for (String id:originalIDList) {
			System.out.print("Adding: "+id+" to the artefatc removal list..");
			// A failed submission does not stop the remaining IDs from being tried, and init still
			// returns true even if every submission failed.
			if (api.addToArtefactRemovalQueue(id, threshold, false) < 0) {
				// the job could not be started, print it
				System.out.println(" - Failed");
			}
			else {
				System.out.println(" - Success");
			}
		}
		
		// all go, return
		return true;
	}
	
	public void loop() {
		
		boolean quit = false;
		// The loop ends only on a pass where all four queries return null; empty arrays keep it
		// polling.
		while (!quit) {
			// wait a while
			try {
				Thread.sleep(5000);
			}catch (InterruptedException e) {}
			
			
			String[] failed = api.getFailedJobs();
			if ((failed != null) && (failed.length >= 1)) {
				for (String s:failed) {
					// check the error code	
					String error = api.getFailString(s);
					System.out.println("ID: "+s+"Failed, code: " +error);
				}
				// remove the failed jobs from the RecPC job list
				api.removeFinishedJobs(failed);
			}
			
			String[] finished = api.getFinishedJobs();
			if ((finished != null) && (finished.length >= 1)) {
				for (String s:finished) {
					// get the data and the data params
					System.out.print("ID: "+s+"Finished. Getting parameters and data...");
					LinkedList<P3DParam> list = api.getParams(s, false);
					short[] imgData = api.getData(s, false);
					// Data and parameters are fetched only to check that they are present, and the
					// references are dropped right after.
					if ((imgData == null) || (list == null)) {
						System.out.println(" - Failed, data = " + imgData +", params = " + list);
					}
					else {
						System.out.println(" - Success");
					}
					list = null;
					imgData = null;
				}
				
				// remove the finished jobs from the RecPC job list
				api.removeFinishedJobs(finished);
			}
			
			// how many jobs are running now?
			String[] running = api.getCurrentArtefactRemovalJob();
			if ((running != null) && (running.length >= 1)) {
				double progress[] = api.getProgressOfArtefactRemovalJob(running);
				// Progress is printed only when there is one value per running ID; on any other
				// length nothing is printed.
				if ((progress != null) && (progress.length == running.length)) {
					for (int i = 0; i < progress.length; i++) {
						System.out.println("ID: "+running[i]+" "+progress[i]+ " % completed.");
					}
				}
			}
			
			// Check if there are any jobs waiting
			String [] waiting = api.getWaitingArtefactRemovalJobList();
			if ((waiting != null) && (waiting.length >= 1)) {
				// More than five waiting IDs are reported only as a count.
				if (waiting.length > 5) {
					System.out.println(""+waiting.length+ " datasets waiting in queue to be executed");
				}
				else {
					for (String s:waiting) {
						System.out.print("ID: "+s+ " is waiting for execution");
					}
				}
			}
			
			if ((failed == null) && (finished == null) && (running == null) && (waiting == null)) {
				quit = true;
			}
		}
	}
	
};
