/*
 * Collects wall-clock timings for one traced document load and writes them to the Android debug
 * log. A single shared instance is switched on by start. After that, beginPhase and recordPhase
 * capture the start and end of rendering phases, and beginRequest and endRequest time named
 * requests; every recording call does nothing while tracing is disabled. finish pairs each
 * recorded end with a matching open start, logs the lines built by getReport, disables tracing and
 * clears all lists. The four lists are synchronized wrappers, and every indexed loop over one
 * holds that list's lock so entries cannot shift mid-iteration.
 */
package app.routing;

import app.data.JsonUtils;

import app.logging.AppLog;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class PerformanceTracer {
	/**
	 * Timing of one named request. beginRequest sets the start, endRequest sets the end, and the
	 * task id is taken from the request's JSON content when it can be read.
	 */
	public class RequestTiming {
		private long startTime;
		private long endTime;
		private String taskId;
		private String name;

		public long getStartTime() {
			return this.startTime;
		}

		public long getEndTime() {
			return this.endTime;
		}

		public String getTaskId() {
			return this.taskId;
		}

		public String getName() {
			return this.name;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * One phase occurrence. Entries in openRecords carry only a start time, and entries in records
	 * carry only an end time until pairRecords copies the start over from a matching open entry.
	 */
	public class TraceEntry {
		private long startTime;
		private long endTime;
		private Phase phase;
		private Object object;
		
		public Phase getPhase() {
			return this.phase;
		}

		public Object getObject() {
			return this.object;
		}

		public long getEndTime() {
			return this.endTime;
		}

		public long getStartTime() {
			return this.startTime;
		}
		
		public void setObject(Object object) {
			this.object = object;
		}
		
		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
		
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		
		public void setPhase(Phase phase) {
			this.phase = phase;
		}
	}
	
	/**
	 * Only CONTROLLERLOADINGMODEL and CONTROLLINGPOPULATINGCONTENTS are matched per object and
	 * listed per object in the report; the other phases are matched by phase alone and appear once
	 * each in the summary.
	 */
	public static enum Phase {
		REQUEST, 
		MODELCREATION,
		CONTROLLERSBUILDING,
		VIEWERCREATION,
		DRAWING,
		VIEWERCONTENTRENDER,
		CONTROLLERLOADINGMODEL,
		CONTROLLINGPOPULATINGCONTENTS
	}
	
     private static final PerformanceTracer instance = new PerformanceTracer();
     
     /**
      * Phases started by beginPhase. Entries stay here until reset, even after a record has been
      * paired with them.
      */
     private List<TraceEntry> openRecords = Collections.synchronizedList(new ArrayList());
     /**
      * Phases ended by recordPhase. After pairRecords, this list holds only the entries that found
      * a start.
      */
     private List<TraceEntry> records = Collections.synchronizedList(new ArrayList());
     /**
      * Requests begun but not yet ended, in the order beginRequest added them.
      */
     private List<RequestTiming> pendingRequests = Collections.synchronizedList(new ArrayList());
     private List<RequestTiming> finishedRequests = Collections.synchronizedList(new ArrayList());
     
     /**
      * Gate checked by every recording call; start sets it and finish clears it.
      */
     private boolean enabled;
     private long endTime;
     /**
      * Origin for every "starts at" and "ends at" offset in the report.
      */
     private long startTime;
     private String documentName;
     
	 private PerformanceTracer()
	 {
	 }
		
	 public static PerformanceTracer getInstance()
	 {
	    return instance;
	 }
	 
	 /**
	  * Per-object phases need both the same phase and an equal object, so two items in the same
	  * phase are timed separately. All other phases match on phase alone, so the first open entry
	  * of that phase in the list wins.
	  */
	 private boolean matches(TraceEntry traceEntry, Phase phase, Object obj) {
	    if (phase == Phase.CONTROLLERLOADINGMODEL || phase == Phase.CONTROLLINGPOPULATINGCONTENTS)
	    	return traceEntry.getPhase().equals(phase) && obj != null && traceEntry.getObject().equals(obj);
	    return traceEntry.getPhase().equals(phase);
	 }
	
	 /**
	  * Clears the collected data but leaves enabled, startTime, endTime and documentName as they
	  * are.
	  */
	 public void reset() {
	    this.openRecords.clear();
	    this.records.clear();
	    this.pendingRequests.clear();
	    this.finishedRequests.clear();
	 }
	 
	 /**
	  * The order matters. Pairing must run before the report so that records have start times and
	  * orphans are dropped, and reset must come after logging or the report would be empty.
	  */
	 public void finish() {
		 if (!this.enabled) return; 
	     this.endTime = System.currentTimeMillis();
	     pairRecords();
	     logReport();
	     this.enabled = false;
	     reset();
	 }
	
	 /**
	  * Offsets are relative to startTime. For example, with startTime 1000 and an entry from 1200
	  * to 1500, this gives "Time: 300, starts at:200 ends at:500". A null entry yields "No record
	  * for" followed by the given phase text.
	  */
	 public String describeRecord(TraceEntry traceEntry, String phase) {
	     return traceEntry != null ? traceEntry.getPhase() + " Time: "+ (traceEntry.getEndTime() - traceEntry.getStartTime()) + 
	    		 ", starts at:" + (traceEntry.getStartTime()-this.startTime) + " ends at:" + (traceEntry.getEndTime()-this.startTime): "No record for " + phase;
	 }
	
	 public List<String> getReport() {
		List<String> result = new ArrayList<String>();
	    result.add("*********** Performance Diagnosis ***********");
	    
	    //Summary Stats 
	    result.add("Summary Stats:");
	    result.add("Document's Name:" + this.documentName);
	    
	    // Both values are stamped by start and finish, so before finish this difference is not
	    // meaningful.
	    result.add("Total Time:" + (this.endTime - this.startTime));

	    TraceEntry requestEntry = null;
	    TraceEntry modelCreationEntry = null;
	    TraceEntry controllerBuildingEntry = null;
	    TraceEntry viewerCreationEntry = null;
	    TraceEntry drawingEntry = null;
	    TraceEntry viewerContentRenderEntry = null;

	    synchronized (this.records)
	    {
	    	// If a phase was recorded more than once, the later entry overwrites the earlier one,
	    	// so the summary shows the last occurrence.
	    	for (int i = 0; i < records.size(); i++) {
	    		TraceEntry te = records.get(i);
	    		switch (te.getPhase()) {
	    		case REQUEST:
	    			requestEntry = te;
	    			break;
	    		case MODELCREATION:
	    			modelCreationEntry = te;
	    			break;
	    		case CONTROLLERSBUILDING:
	    			controllerBuildingEntry = te;
	    			break;
	            case VIEWERCREATION:
	    			viewerCreationEntry = te;
	    			break;
	    		case DRAWING:
	    			drawingEntry = te;
	    			break;
	    		case VIEWERCONTENTRENDER:
	    			viewerContentRenderEntry = te;
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    }
	    result.add(describeRecord(requestEntry, "REQUEST"));
	    result.add(describeRecord(modelCreationEntry, "MODELCREATION"));
	    result.add(describeRecord(controllerBuildingEntry, "CONTROLLERSBUILDING"));
	    result.add(describeRecord(viewerCreationEntry, "VIEWERCREATION"));
	    result.add(describeRecord(drawingEntry, "DRAWING"));
	    result.add(describeRecord(viewerContentRenderEntry, "VIEWERCONTENTRENDER"));
	   
	    //Request Stats 
	    result.add("Request Process Stats:");
	    synchronized (this.finishedRequests)
	    {
	     for (int i = 0; i < finishedRequests.size(); i++) {
	    	  RequestTiming rt = finishedRequests.get(i);
	    	  // Duration of one finished request, in milliseconds.
	    	  long time = rt.getEndTime() - rt.getStartTime();
	    	  result.add("Request " + rt.getTaskId() + ": " + time + ", starts at:" + (rt.getStartTime()-this.startTime) + " ends at:" + (rt.getEndTime()-this.startTime));
	       }
	    }
	    //Rendering Stats 
	    result.add("Rendering Process Stats:");
	    synchronized (this.records)
	    {
	     for (int i = 0; i < records.size(); i++) {
	          TraceEntry te = records.get(i);
	          long time = te.getEndTime() - te.getStartTime();
	          Phase p = te.getPhase();
	          //In the log report we will not process those DRAWING or VIEWERCONTENTRENDER records to make it straightforward 
	          if ((time > 10) && (p == Phase.CONTROLLERLOADINGMODEL || p == Phase.CONTROLLINGPOPULATINGCONTENTS))
	        	  result.add(te.getObject().toString() + " " + te.getPhase() + " : " + time + ", starts at: " + (te.getStartTime()-this.startTime) + " ends at:" + (te.getEndTime()-this.startTime));
	       }
	    }
	    return result;
	 }
	
	 /**
	  * Stamps only the start time and queues the entry, to be paired later when finish runs
	  * pairRecords.
	  */
	 public void beginPhase(Phase phase, Object object) {
		 if (!this.enabled) return; 
	     TraceEntry traceEntry = new TraceEntry();
	     traceEntry.setStartTime(System.currentTimeMillis());
	     traceEntry.setPhase(phase);
	     traceEntry.setObject(object);
	     this.openRecords.add(traceEntry);
	}
	
	/**
	 * Stamps only the end time. The start stays 0 until pairRecords copies one from a matching
	 * open entry.
	 */
	public void recordPhase(Phase phase, Object object) {
	     if (!this.enabled) return; 
	     TraceEntry traceEntry = new TraceEntry();
	     traceEntry.setEndTime(System.currentTimeMillis());
	     traceEntry.setPhase(phase);
	     traceEntry.setObject(object);
	     this.records.add(traceEntry);
	}
	
	 /**
	  * The task id is read from params.taskId in the JSON content. If the content cannot be parsed
	  * or has no params object, the exception is swallowed and the task id stays null, but the
	  * request is still queued.
	  */
	 public void beginRequest(String name, String content) {
		 if (!this.enabled) return; 
	     RequestTiming requestTiming = new RequestTiming();
	     requestTiming.setName(name);
	     requestTiming.setStartTime(System.currentTimeMillis());
	     try {
	        requestTiming.setTaskId(JsonUtils.parseJsonObject(content).getJSONObject("params").optString("taskId"));
	     } catch (JSONException e) {
	    	//discard exeption
	  		AppLog.ignore(e);
	     }
	     this.pendingRequests.add(requestTiming);
	}

	/**
	 * Ends the earliest pending request with the given name and moves it to finishedRequests. The
	 * loop breaks right after the removal, so the shifted indices are never visited. Names with no
	 * pending match are ignored.
	 */
	public void endRequest(String name) {
	  if (!this.enabled) return; 
	  long endTime = System.currentTimeMillis();
	  synchronized (this.pendingRequests) {
	     for (int i = 0; i < pendingRequests.size(); i++) {
	          RequestTiming requestTiming = pendingRequests.get(i);
	          if (requestTiming.getName().equals(name)) {
	        	 requestTiming.setEndTime(endTime);
	        	 this.pendingRequests.remove(requestTiming);
	             this.finishedRequests.add(requestTiming);
	             break;
	          }
	      }
	   }
	}

    public void logReport()
    {
       for (String r: this.getReport()) {
             Log.d("PerfTrace", r);
       }
    }
	
	/**
	 * Orphans are collected first and removed after the loop, because removing during indexed
	 * iteration would skip the entry that follows. Open entries are not consumed, so several
	 * records of one phase-only phase can take the same start time.
	 */
	public void pairRecords() {
		//records are the selected TraceEntry collected through during the whole document rendering
	    //openRecords collects each phase when it starts (beginPhase is called)
	    List<TraceEntry> removal = new ArrayList();
	    synchronized (this.records) {
	         for (int i = 0; i < records.size(); i++) {
	              TraceEntry traceEntry = records.get(i);
	              boolean isOrphan = true;
	              synchronized (this.openRecords) {
	                 for (int j = 0; j < openRecords.size(); j++) {
	                     TraceEntry openRecord = openRecords.get(j);
	                     if (matches(openRecord, traceEntry.getPhase(), traceEntry.getObject())) {
	                         traceEntry.setStartTime(openRecord.getStartTime());
	                         isOrphan = false;
	                         break;
	                     }
	                 }
	              }
	              if (isOrphan) {
	                   removal.add(traceEntry);
	              }
	         }
	    }
	    this.records.removeAll(removal);
	}
	
	public void setDocumentName(String name) {
		this.documentName = name;
	}
	
	/**
	 * Stamps the report's time origin and enables recording, then clears leftovers from any
	 * earlier run; documentName is kept.
	 */
	public void start() {
	     this.startTime = System.currentTimeMillis();
	     this.enabled = true;
	     reset();
	}
}
