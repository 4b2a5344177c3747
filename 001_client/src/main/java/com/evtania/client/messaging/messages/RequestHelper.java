package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;

public class RequestHelper {
	/**
	 * Mapping of the data grid return code to the RequestStatus.
	 * Supply the data grid return code. 
	 */	
	public static RequestStatus fromReturnCode(int returnCode) {
		// Listed codes map to fixed statuses. Success is 1, and most errors are negative.
		switch (returnCode) {
		
			case -1: 
				return RequestStatus.ObjectError;
	
		case -2: 
				return RequestStatus.ObjectLocked;
				
		case -3: 
				return RequestStatus.NoMemory;
				
		case -4: 
				return RequestStatus.ObjectNotFound;
				
		case -5: 
				return RequestStatus.WrongClient;
				
		case 2: 
				return RequestStatus.ObjectAdded;
							
		case 3: 
				return RequestStatus.ObjectUpdated;
					
		case -11: 
				return RequestStatus.ObjectExists;
					
		case -10: 
				return RequestStatus.ObjectVersionMismatch;
				
		case -21: 
				return RequestStatus.OperationFailed;
				
		case -9: 
				return RequestStatus.ReadPending;
				
		case -8: 
				return RequestStatus.Timeout;
				
		case -7: 
				return RequestStatus.NotReady;
				
		case -6: 
				return RequestStatus.NotLicensed;
				
		case -12: 
				// -12 throws instead of mapping, so it propagates out of every reply constructor.
				throw new IllegalArgumentException("Invalid Property Spec");
				
		case 1: 
				return RequestStatus.Success;	
					
		case -19:  
				return RequestStatus.NotImplemented;
				
		case -20:  
				return RequestStatus.WrongEpoch;
				
		case -13:  
				return RequestStatus.AuthNotNeeded;
				
		case -14:  
				return RequestStatus.NotAuthorized;
				
		case -16:  
				return RequestStatus.GeoServerNoActiveRemoteStore;
				
		case -15:  
				return RequestStatus.GeoServerRemoteAccessError;
				
		case -17:  
				return RequestStatus.GeoServerLocalNameNotSet;
				
		case -18:   
				return RequestStatus.ProxyFound;
				
		case 4: 
				return RequestStatus.GeoServerSuccessfulObjectTakeover;
						
		case 5: 
				return RequestStatus.GeoServerStaleRead;
		default:
			// Unlisted negative codes throw. Unlisted non-negative codes, including 0 and
			// 0x00010000, map to ObjectLocked, and the read replies then check bits 0x00ff0000.
			if (returnCode < 0){
				throw new IllegalArgumentException("Unexpected return code: " + returnCode );
			}
				return RequestStatus.ObjectLocked;
		}
	}

		
}
