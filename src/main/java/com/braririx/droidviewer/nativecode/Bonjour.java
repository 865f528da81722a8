/*
 * Manages network service browsing and publishing through a native library, queuing start and stop
 * requests and turning results into script callbacks. Callers enqueue BrowseOperation or
 * PublishOperation objects. processQueue starts a queued operation that has not started and stops
 * one that has, so re-enqueuing a running operation is how a stop is requested. Results arrive
 * through the static reply methods, keyed by operation id, which find the operation in
 * browseOperations or publishOperations and update it. A State value decides when the queue is
 * signalled, and one shared wake lock is held while either active list is non-empty.
 */
package com.braririx.droidviewer.nativecode;

import android.os.Build;

import com.braririx.droidviewer.core.NetworkMonitor;
import com.braririx.droidviewer.core.WakeLock;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public final class Bonjour {
	/**
	 * Keys of the PropertyMap records pushed to browse callbacks; SERVICE_TXT_RECORD holds the
	 * decoded TXT entries under the key data.
	 */
	public static final String SERVICE_NAME = "name";
	public static final String SERVICE_TYPE = "type";
	public static final String SERVICE_DOMAIN = "domain";
	public static final String SERVICE_HOSTNAME = "hostname";
	public static final String SERVICE_PORT = "port";
	public static final String SERVICE_TXT_RECORD = "data";
	public static final String SERVICE_ADDRESSES = "addresses";
	public static final String SERVICE_ADDR_EXPIRATION = "addrExpiration";
	static {
		// Every native method in this class depends on this library being loaded when the class
		// initializes.
		System.loadLibrary("cfnative");
	}

	
	/**
	 * Stops a native operation by its reference; used for lookups, publications and the per-record
	 * resolutions.
	 */
	public static native void stopNativeOperation(long nativeRef);
	/**
	 * Returns 0 when native initialization has begun; enqueueOperation then moves to INITIALIZING
	 * and waits for initializationResult.
	 */
	private native static int start();
	private native static void stop();
	private native static void signalQueue();
	public native static long startLookup(int operationId, String serviceType, String domain) throws BonjourException;
	public native static long startPublishing(int operationId, String serviceType, String serviceName, int port, byte[] txtRecord) throws BonjourException;
	
	/**
	 * Logging hook; messages are ignored.
	 * @param line the line number
	 * @param message
	 */
	public static void log(int line, String message) {

	}
	
	/**
	 * Operations may be enqueued before initialization has completed; they wait in the
	 * queue and are processed once the native side reports that it is ready.
	 * @param result
	 */
	public static void initializationResult(int result)
	{
		// A nonzero result leaves the queue untouched: operations stay pending while state is
		// FAILED, because enqueueOperation only starts the native side from NOT_INITIALIZED and
		// only signals in READY.
		if(result != 0)
		{
			state = State.FAILED;
		}
		else
		{
			state = State.READY;
			// The queue is signalled only when work is waiting; operations enqueued after state is
			// READY are signalled by enqueueOperation itself.
			synchronized(pendingOperations)
			{
				//operations queued while initializing are processed now
				if(!pendingOperations.isEmpty())
				{
					signalQueue();
				}
			}
		}
	}
	
	public static void teardown()
	{
		// From FAILED, STOPPING or NOT_INITIALIZED nothing is stopped; stopComplete later returns
		// the state to NOT_INITIALIZED, so the next enqueue starts the native side again.
		if(state == State.READY || state == State.INITIALIZING)
		{
			state = State.STOPPING;
			stop();
		}
	}
	
	/**
	 * Marks the native side as stopped.
	 */
	public static void stopComplete()
	{
		state = State.NOT_INITIALIZED;
	}
	
	/**
	 * Processes a single operation from the queue: a started operation is stopped,
	 * any other one is started.
	 */
	public static void processQueue()
	{
		boolean moreToProcess = false;
		Operation request = null;
		// Only the removal happens under this lock; start and stop run outside it because they
		// take the browseOperations or publishOperations locks and call into native code.
		synchronized(pendingOperations)
		{
			if(!pendingOperations.isEmpty())
			{
				request = pendingOperations.remove(0);
			}
			moreToProcess = !pendingOperations.isEmpty();
		}
		if(request != null)
		{
			try
			{
				// The same object serves as start and stop request: the stop methods re-enqueue a
				// running operation, whose started flag is true, so it is stopped here.
				if(request.isStarted())
				{
					request.stop();
				}
				else
				{
					request.start();
				}
			}
			catch(BonjourException e)
			{
			}
		}

		// One operation is handled per call; signalling again while items remain lets the rest be
		// handled one at a time.
		if(moreToProcess)
		{
			signalQueue();
		}
	}

	/**
	 * Browse result for an operation.
	 * @param operationId
	 * @param errorCode
	 * @param add
	 * @param serviceType
	 * @param serviceName
	 * @param serviceDomain
	 * @return false if no matching operation was found or the record was already known
	 */
	@SuppressWarnings("null")
	public static boolean browseServiceReply(int operationId, int errorCode, boolean add, String serviceType,
			String serviceName, String serviceDomain)
	{
		try
		{
			synchronized(browseOperations)
			{
				BrowseOperation op = null;
				for(BrowseOperation operation: browseOperations)
				{
					if(operationId == operation.getOperationId())
					{
						op = operation;
						break;
					}
				}
				// An error reports the message to the callback and stops the browse; failWithCode
				// calls stop, which takes browseOperations again, and this works because Java
				// monitors are reentrant.
				if(errorCode != 0)
				{
					op.failWithCode(errorCode);
					return true;
				}
				else if(add)
				{
					// Returns false when a record with the same name, type and domain is already
					// held, so duplicate add replies are ignored.
					return op.addRecord(serviceName, serviceType, serviceDomain);
				}
				else
				{
					op.removeRecord(serviceName, serviceType, serviceDomain);
					return true;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception raised while handling the reply is reported as false.
			return false;
		}
	}
	
	/**
	 * Stores the resolution reference on the matching record.
	 * @param operationId
	 * @param serviceType
	 * @param serviceName
	 * @param serviceDomain
	 * @param resolutionRef
	 */
	@SuppressWarnings("null")
	public static void resolveServiceStart(int operationId, String serviceType, String serviceName, String serviceDomain, long resolutionRef) {
		try
		{
			synchronized(browseOperations)
			{
				BrowseOperation operation = null;
				for(BrowseOperation op : browseOperations)
				{
					if(operationId == op.getOperationId())
					{
						operation = op;
						break;
					}
				}
				// The reference is stored on the record so that removeRecord or stop can stop
				// this resolution later.
				operation.setResolutionRef(serviceName, serviceType, serviceDomain, resolutionRef);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Resolution result for a service record.
	 * @param operationId
	 * @param nativeRef
	 * @param errorCode
	 * @param hostname
	 * @param port
	 * @param txtRecord
	 * @param addresses
	 * @param moreComing
	 */
	@SuppressWarnings("null")
	public static void resolveServiceReply(int operationId, long nativeRef, int errorCode, String hostname, int port, byte[] txtRecord, long addresses, boolean moreComing) {
		try
		{
			synchronized(browseOperations)
			{
				BrowseOperation operation = null;
				for(BrowseOperation op : browseOperations)
				{
					if(op.getOperationId() == operationId)
					{
						operation = op;
						break;
					}
				}
				// An error on one record's resolution fails and stops the whole browse operation,
				// not just that record.
				if(errorCode != 0)
				{
					operation.failWithCode(errorCode);
				}
				else
				{
					// nativeRef identifies the record: onResolved matches it against the
					// resolutionRef stored by resolveServiceStart.
					operation.onResolved(nativeRef, hostname, port, txtRecord, addresses, moreComing);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Address resolution result for a service record.
	 * @param operationId
	 * @param nativeRef
	 * @param errorCode
	 * @param addr
	 * @param resolvedTTL
	 * @param moreComing
	 */
	@SuppressWarnings("null")
	public static void resolveAddressReply(int operationId, long nativeRef, int errorCode, String addr, int resolvedTTL, boolean moreComing) {
		try
		{
			synchronized(browseOperations)
			{
				BrowseOperation operation = null;
				for(BrowseOperation op : browseOperations)
				{
					if(op.getOperationId() == operationId)
					{
						operation = op;
						break;
					}
				}
				if(errorCode != 0)
				{
					operation.failWithCode(errorCode);
				}
				else
				{
					// Matched against the addrResolutionRef that onResolved stored from its
					// addresses argument.
					operation.onAddressResolved(nativeRef, addr, moreComing);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Registration result for a publish operation.
	 * @param operationId
	 * @param nativeRef
	 * @param errorCode
	 * @param registeredName
	 */
	@SuppressWarnings("null")
	public static void publishServiceReply(int operationId, long nativeRef, int errorCode, String registeredName) {
		try
		{
			synchronized(publishOperations)
			{
				PublishOperation operation = null;
				for(PublishOperation op : publishOperations)
				{
					if(operationId == op.getOperationId())
					{
						operation = op;
						break;
					}
				}
				// A registration error reports false to the callback and stops the publication;
				// success stores the reference and the registered name.
				if(errorCode != 0)
				{
					operation.failWithCode(errorCode);
				}
				else
				{
					operation.onRegistered(nativeRef, registeredName);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Adds an operation to the queue, starting the native side if it is not initialized yet.
	 * @param operation
	 */
	private static void enqueueOperation(Operation operation)
	{
		// Every caller holds the pendingOperations lock, and that lock covers this add.
		pendingOperations.add(operation);

		// From NOT_INITIALIZED the native side is started and the operation waits for
		// initializationResult. In INITIALIZING, FAILED or STOPPING it only stays queued. In READY
		// the queue is signalled right away.
		if(state == State.NOT_INITIALIZED)
		{
			if(state == State.NOT_INITIALIZED &&
			start() == 0)
			{
				state = State.INITIALIZING;
			}
		}
		else if(state == State.READY)
		{
			signalQueue();
		}
	}
	
	/**
	 * Holds the connection while any browse or publish operation is active and releases it otherwise.
	 */
	private static void updateWakeLock()
	{
		boolean hasOps = false;
		synchronized(browseOperations)
		{
			if(!browseOperations.isEmpty())
			{
				hasOps = true;
			}
		}
		if(!hasOps)
		{
			synchronized(publishOperations)
			{
				if(!publishOperations.isEmpty())
				{
					hasOps = true;
				}
			}
		}
		if(hasOps)
		{
			// The wake lock is created once and reused. acquire is called on every update that
			// finds an active operation, and release when both lists are empty.
			if(wakeLock == null)
			{
				wakeLock = NetworkMonitor.getInstance().createWakeLock("BonjourBrariRix", true);
			}
			wakeLock.acquire();
		}
		else if(wakeLock != null)
		{
			wakeLock.release();
		}
	}
	
	/**
	 * Lifecycle of the native side: NOT_INITIALIZED to INITIALIZING via start, then READY or
	 * FAILED via initializationResult, STOPPING via teardown and back to NOT_INITIALIZED via
	 * stopComplete.
	 */
	enum State {
		NOT_INITIALIZED,
		INITIALIZING,
		READY,
		FAILED,
		STOPPING,;
	}

	/**
	 * Incremented only in the two enqueue start methods, under the pendingOperations lock, so ids
	 * begin at 1 and are not reused.
	 */
	private static int nextOperationId = 1;
	private static State state = State.NOT_INITIALIZED;
	/**
	 * Requests waiting for processQueue: operations not yet started are there to be started, and
	 * started ones are there to be stopped.
	 */
	private static final List<Operation> pendingOperations = new ArrayList<Operation>();
	/**
	 * Operations added by start and removed by stop or by a failed start; the reply methods look
	 * operations up here by id.
	 */
	private static final List<BrowseOperation> browseOperations = new ArrayList<BrowseOperation>();
	private static final List<PublishOperation> publishOperations = new ArrayList<PublishOperation>();
	
	private static WakeLock wakeLock;
	/**
	 * Built once from device details and the first publisher's title, then reused by every later
	 * PublishOperation without a domain.
	 */
	private static String deviceName;

	/**
	 * A matching pending start makes this call a no-op, a matching pending stop is cancelled so
	 * the running operation continues, and a matching running operation is left alone. Only
	 * otherwise is a new operation queued. Matching is by service type and domain, so the
	 * callbackName of a later call for the same pair is not used.
	 */
	public static void enqueueStartBrowseOperation(String serviceType,
			String serviceDomain, String callbackName, GuiEngine guiEngine)
	{
		synchronized(pendingOperations)
		{
			for(Operation operation: pendingOperations)
			{
				if(operation instanceof BrowseOperation)
				{
					BrowseOperation browseOperation = (BrowseOperation) operation;
					if(browseOperation.getServiceType().equals(serviceType) &&
							browseOperation.getServiceDomain().equals(serviceDomain))
					{
						if(browseOperation.isStarted())
						{
							/**
							 * A queued stop request is cancelled.
							 */
							pendingOperations.remove(browseOperation);
						}
						return;
					}
				}
			}
			synchronized(browseOperations)
			{
				for(BrowseOperation browseOperation:browseOperations)
				{
					if(browseOperation.getServiceType().equals(serviceType) &&
							browseOperation.getServiceDomain().equals(serviceDomain))
					{
						/** 
						 * already running
						 */
						return;
					}
				}
			}
			enqueueOperation(
					new BrowseOperation(guiEngine, callbackName, nextOperationId++, serviceType, serviceDomain));
		}
	}

	/**
	 * Does nothing while state is NOT_INITIALIZED. A matching pending start is cancelled, a
	 * matching pending stop is left as is, and a running operation is re-enqueued so processQueue
	 * finds it started and stops it.
	 */
	public static void enqueueStopBrowseOperation(String serviceType,
			String serviceDomain)
	{
		if(state != State.NOT_INITIALIZED)
		{
			synchronized(pendingOperations)
			{
				for(Operation operation: pendingOperations)
				{
					if(operation instanceof BrowseOperation)
					{
						BrowseOperation browseOperation = (BrowseOperation) operation;
						if(browseOperation.getServiceType().equals(serviceType) &&
								browseOperation.getServiceDomain().equals(serviceDomain))
						{
							if(!browseOperation.isStarted())
							{
								/**
								 * A queued start request is cancelled.
								 */
								pendingOperations.remove(browseOperation);
							}
							return;
						}
					}
				}
				synchronized(browseOperations)
				{
					for(BrowseOperation browseOperation:browseOperations)
					{
						if(browseOperation.getServiceType().equals(serviceType) &&
								browseOperation.getServiceDomain().equals(serviceDomain))
						{
							/**
							 * queue it again so that it gets stopped
							 */
							enqueueOperation(browseOperation);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Same rules as enqueueStartBrowseOperation, for publications keyed by service type and
	 * domain; the port and attributes of a later call for a pair already queued or running are
	 * ignored.
	 */
	public static void enqueueStartPublishingOperation(String serviceType,
			String serviceDomain, int port, Map<String, Object> attributes,
			String callbackName, GuiEngine guiEngine)
	{
		synchronized(pendingOperations)
		{
			for(Operation operation: pendingOperations)
			{
				if(operation instanceof PublishOperation)
				{
					PublishOperation publishOperation = (PublishOperation) operation;
					if(publishOperation.getServiceType().equals(serviceType) &&
							publishOperation.getServiceDomain().equals(serviceDomain))
					{
						if(publishOperation.isStarted())
						{
							/**
							 * A queued stop request is cancelled.
							 */
							pendingOperations.remove(publishOperation);
						}
						return;
					}
				}
			}
			synchronized(publishOperations)
			{
				for(PublishOperation publishOperation:publishOperations)
				{
					if(publishOperation.getServiceType().equals(serviceType) &&
							publishOperation.getServiceDomain().equals(serviceDomain))
					{
						/** 
						 * already running
						 */
						return;
					}
				}
			}
			enqueueOperation(new PublishOperation(guiEngine, callbackName, nextOperationId++, serviceType, serviceDomain, port, attributes));
		}
	}
	
	/**
	 * Same cancel-or-requeue rules as enqueueStopBrowseOperation, applied to publications.
	 */
	public static void enqueueStopPublishingOperation(String serviceType, String serviceDomain)
	{
		if(state != State.NOT_INITIALIZED)
		{
			synchronized(pendingOperations)
			{
				for(Operation operation: pendingOperations)
				{
					if(operation instanceof PublishOperation)
					{
						PublishOperation publishOperation = (PublishOperation) operation;
						if(publishOperation.getServiceType().equals(serviceType) &&
								publishOperation.getServiceDomain().equals(serviceDomain))
						{
							if(!publishOperation.isStarted())
							{
								/**
								 * A queued start request is cancelled.
								 */
								pendingOperations.remove(publishOperation);
							}
							return;
						}
					}
				}
				synchronized(publishOperations)
				{
					for(PublishOperation publishOperation:publishOperations)
					{
						if(publishOperation.getServiceType().equals(serviceType) &&
								publishOperation.getServiceDomain().equals(serviceDomain))
						{
							/**
							 * queue it again so that it gets stopped
							 */
							enqueueOperation(publishOperation);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * started becomes true only after the native start call returns; nativeRef holds the reference
	 * that stop passes to stopNativeOperation, and zero means none.
	 */
	public static abstract class Operation
	{
		protected final GuiEngine guiEngine;
		protected final String callbackName;
		protected final int operationId;
		protected final String serviceType;
		protected final String serviceDomain;
		protected long nativeRef;
		protected boolean started;
		
		public Operation(GuiEngine guiEngine, String callbackName, int operationId, String serviceType, String serviceDomain)
		{
			this.guiEngine = guiEngine;
			this.callbackName = callbackName;
			this.operationId = operationId;
			this.serviceType = serviceType;
			this.serviceDomain = serviceDomain;
		}

		public final boolean isStarted() { return started; }
		public final int getOperationId() {return operationId; }
		public final String getServiceType() { return serviceType; }
		public final String getServiceDomain() { return serviceDomain; }
		
		abstract void start() throws BonjourException ;
		abstract void stop();
	}

	/**
	 * Keeps one PropertyMap per discovered service and reports changes to the script function
	 * named callbackName as apply(null,[added,removed,error]).
	 */
	public static final class BrowseOperation extends Operation
	{
		
		/**
		 * Each record is identified by name, type and domain, and may also hold the internal keys
		 * resolutionRef and addrResolutionRef for native resolutions in progress.
		 */
		private final List<PropertyMap> records = new ArrayList<PropertyMap>();
		
		public BrowseOperation(GuiEngine guiEngine, String callbackName,
				int operationId, String serviceType, String serviceDomain)
		{
			super(guiEngine, callbackName, operationId, serviceType, serviceDomain);
		}

		@Override
		public final String toString()
		{
			return super.toString();
		}

		@Override
		public final void start()
		{
			synchronized(browseOperations)
			{
				// The operation is listed and the wake lock updated before startLookup; a failed
				// start undoes both.
				browseOperations.add(this);
				updateWakeLock();
			}
			try
			{
				// An empty domain is passed to the native lookup as null.
				nativeRef = Bonjour.startLookup(operationId, serviceType, serviceDomain.isEmpty() ? null : serviceDomain);
				started = true;
			}
			catch(BonjourException e)
			{
				synchronized(browseOperations)
				{
					browseOperations.remove(this);
					updateWakeLock();
				}
			}
		}
		
		@Override
		public final void stop()
		{
			try
			{
				// Per-record resolutions are stopped before the lookup itself; errors are
				// swallowed so removal from the list and release of the callback still happen.
				for(PropertyMap record: records)
				{
					releaseResolutionRefs(record);
				}
				if(nativeRef != 0)
				{
					Bonjour.stopNativeOperation(nativeRef);
				}
			}
			catch(Exception e)
			{
			}
			synchronized(browseOperations)
			{
				browseOperations.remove(this);
				updateWakeLock();
			}
			ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
			if(eventDispatcher != null)
			{
				eventDispatcher.releaseFunction(callbackName);
			}
		}
		
		private static void releaseResolutionRefs(PropertyMap record)
		{
			// Each reference is stopped and its key removed, so a second call on the same record
			// stops nothing again.
			Long addrResolutionRef = (Long) record.get("addrResolutionRef");
			if(addrResolutionRef != null)
			{
				Bonjour.stopNativeOperation(addrResolutionRef);
				record.remove("addrResolutionRef");
			}
			Long resolutionRef = (Long) record.get("resolutionRef");
			if(resolutionRef != null)
			{
				Bonjour.stopNativeOperation(resolutionRef);
				record.remove("resolutionRef");
			}
		}

		public final boolean addRecord(String serviceName, String serviceType,
				String serviceDomain)
		{
			for(PropertyMap record: records)
			{
				if(
						serviceName.equals(record.getString(Bonjour.SERVICE_NAME)) &&
						serviceType.equals(record.getString(Bonjour.SERVICE_TYPE)) &&
						serviceDomain.equals(record.getString(Bonjour.SERVICE_DOMAIN)))
				{
					return false;
				}
			}
			
			// Arguments go value first, key second, which the getString lookups above rely on.
			PropertyMap record = PropertyMap.of(
					serviceName, Bonjour.SERVICE_NAME,
					serviceType, Bonjour.SERVICE_TYPE,
					serviceDomain, Bonjour.SERVICE_DOMAIN);
			records.add(record);
			return true;
		}

		public final void removeRecord(String serviceName, String serviceType,
				String serviceDomain)
		{
			PropertyMap record = null;
			for(PropertyMap possibleRecord: records)
			{
				if(
						serviceName.equals(possibleRecord.getString(Bonjour.SERVICE_NAME)) &&
						serviceType.equals(possibleRecord.getString(Bonjour.SERVICE_TYPE)) &&
						serviceDomain.equals(possibleRecord.getString(Bonjour.SERVICE_DOMAIN)))
				{
					// The break right after the removal keeps the loop from advancing its iterator
					// over the changed list.
					records.remove(possibleRecord);
					record = possibleRecord;
					break;
				}
			}
			if(record == null)
			{
				return;
			}
			// Pending resolutions for the record are stopped before it is reported in the second,
			// removed, array of the callback arguments.
			releaseResolutionRefs(record);
			
			if(guiEngine != null)
			{
				ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
				if(eventDispatcher != null)
				{
					eventDispatcher.enqueueScript(String.format("%s.apply(null,[[],[%s],0])",
							callbackName, TextUtils.toJson(record, guiEngine.getJsonMapper())));
				}
			}
		}

		public final void setResolutionRef(String serviceName, String serviceType,
				String serviceDomain, long nativeRef)
		{
			for(PropertyMap record: records)
			{
				if(
						serviceName.equals(record.getString(Bonjour.SERVICE_NAME)) &&
						serviceType.equals(record.getString(Bonjour.SERVICE_TYPE)) &&
						serviceDomain.equals(record.getString(Bonjour.SERVICE_DOMAIN)))
				{
					// Stored as a boxed long, which onResolved and releaseResolutionRefs read back
					// as Long.
					record.put("resolutionRef", nativeRef);
					return;
				}
			}
		}

		/**
		 * Finds the record by its resolution reference, not by name; a reply for a reference that
		 * no record holds is ignored.
		 */
		public final void onResolved(long nativeRef, String hostname, int port,
				byte[] txtRecord, long addresses, boolean moreComing)
		{
			for(PropertyMap record: records)
			{
				Long resolutionRef = (Long) record.get("resolutionRef");
				if(resolutionRef != null &&  
						resolutionRef.longValue() == nativeRef)
				{
					record.put(Bonjour.SERVICE_HOSTNAME, hostname);
					record.put(Bonjour.SERVICE_PORT, port);
					record.put(Bonjour.SERVICE_TXT_RECORD, decodeTxtRecord(txtRecord));
					// A nonzero addresses value is a native address lookup; an earlier lookup on
					// the record is stopped before it is replaced.
					if(addresses != 0)
					{
						if(record.get("addrResolutionRef") != null)
						{
							stopNativeOperation((Long) record.get("addrResolutionRef"));
						}
						record.put("addrResolutionRef", addresses);
					}
					// The address list is reset on every resolve reply, so addresses gathered for
					// an earlier reply are dropped.
					record.put(Bonjour.SERVICE_ADDRESSES, new ArrayList<String>(1));
					if(!moreComing)
					{
						record.remove("resolutionRef");
					}
					// With no address lookup pending the record is pushed now; otherwise
					// onAddressResolved pushes it once the last address arrives.
					if(!moreComing && record.get("addrResolutionRef") == null)
					{
						pushRecord(record);
					}
					return;
				}
			}
		}

		public final void onAddressResolved(long nativeRef, String addr, boolean moreComing)
		{
			for(PropertyMap record: records)
			{
				Long addrResolutionRef = (Long) record.get("addrResolutionRef");
				if(addrResolutionRef != null && 
						addrResolutionRef.longValue() == nativeRef)
				{
					// Null or empty addresses are not added, but their moreComing flag still ends
					// the lookup.
					if(addr != null &&
							!addr.isEmpty())
					{
						@SuppressWarnings("unchecked")
						List<String> addresses = (List<String>) record.get(Bonjour.SERVICE_ADDRESSES);
						addresses.add(addr);
					}
					if(!moreComing) //stop requesting addresses, transmit data to callback
					{
						// The lookup is stopped and its key removed before pushing, so stop will
						// not stop it again.
						stopNativeOperation(nativeRef);
						record.remove("addrResolutionRef"); 
						pushRecord(record);
					}
				}
			}
		}
		
		/**
		 * Reports the record in the first, added, array with error 0; for callback cb the script
		 * is cb.apply(null,[[{...}],[],0]).
		 */
		private void pushRecord(PropertyMap record) {
			ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
			if(eventDispatcher != null)
			{
				eventDispatcher.enqueueScript(String.format("%s.apply(null,[[%s],[],0])", 
						callbackName, TextUtils.toJson(record, guiEngine.getJsonMapper())));
			}
		}

		/**
		 * Reports the error message as the third callback argument and stops the operation,
		 * releasing its native references and callback; without a guiEngine nothing is reported or
		 * stopped.
		 */
		public final void failWithCode(int errorCode)
		{
			if(guiEngine != null)
			{
				ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
				if(eventDispatcher != null)
				{
					ObjectMapper mapper = guiEngine.getJsonMapper();
					eventDispatcher.enqueueScript(
							String.format("%s.apply(null,[[],[],%s])", 
									callbackName, TextUtils.toJsonString(BonjourException.messageForCode(errorCode), mapper)));
				}
				stop();
			}
		}
	}
	
	/**
	 * Holds one publication, its encoded TXT bytes and the name it was requested or registered
	 * under; results go to callbackName as apply(null,[type,name,port,success,error]).
	 */
	public static final class PublishOperation extends Operation
	{
		private byte[] txtRecord;
		private String serviceName;
		private final int port;
		
		public PublishOperation(GuiEngine guiEngine, String callbackName, int operationId, String serviceType, String serviceDomain, int port, Map<String,Object> attributes)
		{
			super(guiEngine, callbackName, operationId, serviceType, serviceDomain);
			this.port = port;
			
			// Attributes are encoded once, here; later changes to the map are not published.
			this.txtRecord = Bonjour.encodeTxtRecord(attributes);
			
			// Without a domain the cached device name is used; otherwise the domain argument
			// itself becomes the service name.
			if(serviceDomain == null || serviceDomain.isEmpty())
			{	
				// deviceName is static, so the title of the first publisher built without a domain
				// is kept for the process; maker M, model X and title T give M X - T.
				if(deviceName == null)
				{
					//manufacturer, model and title, skipping empty parts
					StringBuilder builder = new StringBuilder(64);
					String manufacturer = Build.MANUFACTURER;
					if(manufacturer != null && !manufacturer.isEmpty())
					{
						builder.append(Build.MANUFACTURER);
					}
					String model = Build.MODEL;
					if(model != null && !model.isEmpty())
					{
						if(builder.length() > 0)
						{
							builder.append(' ');
						}
						builder.append(model);
					}
					String title = guiEngine.getTitle();
					if(title != null && !title.isEmpty())
					{
						if(builder.length() > 0)
						{
							builder.append(" - ");
						}
						builder.append(title);
					}
					deviceName = builder.toString();
				}
				// An empty device name leaves serviceName null for startPublishing.
				if(!"".equals(deviceName))
				{
					this.serviceName = deviceName;
				}
			}
			else
			{
				this.serviceName = serviceDomain;
			}
		}
		
		@Override
		public final String toString()
		{
			return super.toString();
		}

		
		@Override
		final void start()
		{
			synchronized (publishOperations)
			{
				publishOperations.add(this);
				updateWakeLock();
			}
			try
			{
				nativeRef = Bonjour.startPublishing(operationId, serviceType, serviceName, port, txtRecord);
				started = true;
			}
			catch(BonjourException e)
			{
				// failWithMessage reports the error and calls stop, which releases the callback.
				failWithMessage(e.getMessage());
				synchronized (publishOperations)
				{
					publishOperations.remove(this);
					updateWakeLock();
				}
			}
		}
		
		@Override
		final void stop()
		{
			// A zero reference means no native publication was created.
			if(nativeRef != 0)
			{
				Bonjour.stopNativeOperation(nativeRef);
			}
			synchronized (publishOperations)
			{
				publishOperations.remove(this);
				updateWakeLock();
			}
			ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
			if(eventDispatcher != null)
			{
				eventDispatcher.releaseFunction(callbackName);
			}
		}

		/**
		 * @param nativeRef
		 * @param registeredName the name the service was registered under
		 */
		public final void onRegistered(long nativeRef, String registeredName)
		{
			// The reference and name from the registration replace those set at start.
			this.nativeRef = nativeRef;
			this.serviceName = registeredName;
			
			ScriptBridge eventDispatcher = null;
			if(guiEngine != null)
			{
				if((eventDispatcher = guiEngine.getEventDispatcher()) != null)
				{
					ObjectMapper mapper = guiEngine.getJsonMapper();
					// Success callback arguments are the type, the registered name, the port, true
					// and null.
					eventDispatcher.enqueueScript(String.format("%s.apply(null,[%s,%s,%d,true,null])",
						callbackName, 
					TextUtils.toJsonString(serviceType, mapper),
					TextUtils.toJsonString(registeredName, mapper),
					port));
				}
			}
		}
		
		/**
		 * The failure callback passes the domain as its second argument, with false and the
		 * message; stop runs even without a guiEngine.
		 */
		private void failWithMessage(String message)
		{
			if(guiEngine != null)
			{
				ScriptBridge eventDispatcher = guiEngine.getEventDispatcher();
				if(eventDispatcher != null)
				{
					ObjectMapper mapper = guiEngine.getJsonMapper();
					eventDispatcher.enqueueScript(String.format("%s.apply(null,[%s,%s,%d,false,%s])",
							callbackName, 
							TextUtils.toJsonString(serviceType, mapper),
							TextUtils.toJsonString(serviceDomain, mapper),
							port,
						TextUtils.toJsonString(message, mapper)));
				}
			}
			stop();
		}
		
		public final void failWithCode(int errorCode)
		{
			failWithMessage(BonjourException.messageForCode(errorCode));
		}
	}

	/**
	 * Writes each String attribute as one length byte followed by key=value, cutting the value so
	 * the entry fits in 255 bytes. Non-String values and keys of 255 or more bytes are skipped.
	 * Key path with value /x gives the byte 7, then path=/x.
	 */
	private static byte[] encodeTxtRecord(Map<String, Object> attributes)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(256);

			for(Map.Entry<String, Object> entry : attributes.entrySet())
			{
				Object value = entry.getValue();
				byte[] keyBytes = entry.getKey().getBytes(TextUtils.US_ASCII_CHARSET);
				if (keyBytes.length >= 255)
				{
					continue;
				}

				// 254 minus the key length leaves room for the equals sign: a 250-byte key allows
				// 4 value bytes, for an entry length of 255.
				int valueLengthLimit = 255 - keyBytes.length - 1;
				byte[] stringBytes = null;
				if (value instanceof String)
				{
					stringBytes = ((String) value).getBytes(TextUtils.UTF8_CHARSET);
				}
				if (stringBytes != null)
				{
					out.write(1 + keyBytes.length + Math.min(stringBytes.length, valueLengthLimit));
					out.write(keyBytes);
					out.write('=');
					out.write(stringBytes, 0, Math.min(stringBytes.length, valueLengthLimit));
				}
			}

			return out.toByteArray();
		}
		catch(IOException e)
		{
			// Returns null only because ByteArrayOutputStream.write(byte[]) declares the checked
			// IOException.
			return null;
		}
	}
	
	//decodes a TXT record made of length-prefixed key=value entries
	private static PropertyMap decodeTxtRecord(byte[] bytes)
	{
		// Parses the layout encodeTxtRecord writes: for 7 then path=/x, recordLen is 7, the scan
		// stops at count 4, the key is path and the value is /x.
		PropertyMap map = new PropertyMap();
		if(bytes != null)
		{
			// A length byte that runs past the array throws inside the loop; the catch then
			// returns the entries parsed so far.
			try
			{
				int next;
				// Each pass starts at a length byte; next moves past it and, for non-empty
				// entries, past its recordLen bytes.
				for(int r = 0; r < bytes.length; r = next)
				{
					// Masking with 0xFF turns the signed byte into a length from 0 to 255.
					int recordLen = bytes[r] & 0xFF;
					next = r + 1;
					//empty entries are skipped
					if(recordLen != 0)
					{
						int countTowardsRecordLen = 0;
						//increment countTowardsRecordLen until it reaches the equals sign
						while(countTowardsRecordLen != recordLen && bytes[next + countTowardsRecordLen] != '=')
						{
							++countTowardsRecordLen;
						}
						//entries without an equals sign are skipped
						if(countTowardsRecordLen != recordLen)
						{
							//skip past the equals
							int keyLen = countTowardsRecordLen++;
							
							// The key is the bytes before the equals sign; countTowardsRecordLen
							// now points just past it, so the value length is recordLen minus that
							// count.
							String key = new String(bytes, next, keyLen, TextUtils.US_ASCII_CHARSET);
							//nothing after the equals sign means an empty value
							String value = (countTowardsRecordLen < recordLen) ? 
									new String(bytes, next + countTowardsRecordLen, recordLen - countTowardsRecordLen, TextUtils.UTF8_CHARSET) : "";
							
							map.put(key, value);
						}
						next += recordLen;
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return map;
	}
}
