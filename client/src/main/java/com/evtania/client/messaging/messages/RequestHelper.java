/*
 * Maps the numeric return codes found in reply headers to RequestStatus values, and the reply
 * classes derive their status from it. Each listed constant has its own status. The property-spec
 * error code throws instead of returning a status.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;

public class RequestHelper {
	/**
	 * Mapping of the data grid return code to the RequestStatus.
	 * Supply the data grid return code. 
	 */	
	public static RequestStatus fromReturnCode(int returnCode) {
		switch (returnCode) {
		
			case Constants.CLMSG_OBJ_ERROR: 
				return RequestStatus.ObjectError;
	
		case Constants.CLMSG_OBJ_LOCKED: 
				return RequestStatus.ObjectLocked;
				
		case Constants.CLMSG_NO_MEM: 
				return RequestStatus.NoMemory;
				
		case Constants.CLMSG_OBJ_NOT_FOUND: 
				return RequestStatus.ObjectNotFound;
				
		case Constants.CLMSG_WRONG_CLIENT: 
				return RequestStatus.WrongClient;
				
		case Constants.CLMSG_OBJ_CREATED: 
				return RequestStatus.ObjectAdded;
							
		case Constants.CLMSG_OBJ_UPDATED: 
				return RequestStatus.ObjectUpdated;
					
		case Constants.CLMSG_OBJ_EXISTS: 
				return RequestStatus.ObjectExists;
					
		case Constants.CLMSG_VER_MISMATCH: 
				return RequestStatus.ObjectVersionMismatch;
				
		case Constants.CLMSG_OP_FAILED: 
				return RequestStatus.OperationFailed;
				
		case Constants.CLMSG_OBJ_READING: 
				return RequestStatus.ReadPending;
				
		case Constants.CLMSG_TIMEOUT: 
				return RequestStatus.Timeout;
				
		case Constants.CLMSG_NOT_READY: 
				return RequestStatus.NotReady;
				
		case -6: 
				return RequestStatus.NotLicensed;
				
		case Constants.CLMSG_BAD_PROP_SPEC: 
				// Thrown rather than mapped, so a reply carrying this code fails while it is being
				// constructed.
				throw new IllegalArgumentException("Invalid Property Spec");
				
		case Constants.CLMSG_SUCCESS: 
				return RequestStatus.Success;	
					
		case Constants.CLMSG_NOT_IMPLEMENTED:  
				return RequestStatus.NotImplemented;
				
		case Constants.CLMSG_WRONG_SVR_EPOCH:  
				return RequestStatus.WrongEpoch;
				
		case Constants.CLMSG_AUTH_NOT_NEEDED:  
				return RequestStatus.AuthNotNeeded;
				
		case Constants.CLMSG_NOT_AUTHORIZED:  
				return RequestStatus.NotAuthorized;
				
		case Constants.CLMSG_REM_NO_ACTIVE_STORE:  
				return RequestStatus.GeoServerNoActiveRemoteStore;
				
		case Constants.CLMSG_REM_ACCESS_ERROR:  
				return RequestStatus.GeoServerRemoteAccessError;
				
		case Constants.CLMSG_LCL_NAME_NOT_SET:  
				return RequestStatus.GeoServerLocalNameNotSet;
				
		case Constants.CLMSG_PROXY_FOUND:   
				return RequestStatus.ProxyFound;
				
		case 4: 
				return RequestStatus.GeoServerSuccessfulObjectTakeover;
						
		case Constants.CLMSG_SUCCESS_STALE: 
				return RequestStatus.GeoServerStaleRead;
		// Unlisted codes are split by sign: a negative one throws, while any other code of zero or
		// more returns ObjectLocked. The read replies rely on this and report a positive code with
		// bits in 0x00ff0000 as ObjectRetrievedAndLocked.
		default:
			if (returnCode < 0){
				throw new IllegalArgumentException("Unexpected return code: " + returnCode );
			}
				return RequestStatus.ObjectLocked;
		}
	}

		
}
