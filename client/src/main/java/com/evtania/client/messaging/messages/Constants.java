package com.evtania.client.messaging.messages;

/**
 * Fields of an interface are implicitly public, static and final. Several of these codes go into
 * messages (see the header codes below), so changing a value breaks agreement with whatever reads
 * those messages.
 */
public interface Constants {
	/** Minimum required server build */
	final static short MGTI_SVR_BUILD = 394;
	/** Constants used in create store request */

	// flags in request header regarding configuration state of client
	final static int CLMSG_FLAG_IS_HSERVER_REQ = 0x0001; 
	/**
	 * Each client-state flag is its own bit (0x1, 0x2, 0x4, 0x8), so they can be ORed into one
	 * field and tested with &.
	 */
	final static int CLMSG_FLAG_IS_JAVA_REQ = 0x0002; 
	final static int CLMSG_FLAG_IS_LCL_CLIENT = 0x0004; 
	final static int CLMSG_FLAG_IS_AUX_EH = 0x0008; 


	/** Flag to instruct FLL to read detailed timings */
	final static int CLMSG_READ_DT_STATS = 0x00010000;
	
	/** Request types */
	/** Empty request */
	final static byte SOSSLIB_REQ_NONE = 0;
	/** Query to filter */
	final static byte SOSSLIB_REQ_QUERY_FILTER = 1;
	/** SMI event */
	final static byte SOSSLIB_REQ_SMI_EVENT = 2;
	/** SOSTS connection message */
	final static byte SOSSLIB_REQ_SOSTS_INIT = 3;
	
	/**To allow multiple parameters to be used in some situations, define no timeout */
	final static int SOSSLIB_INFINITE_TIMEOUT = 0;

	final static int SOSSLIB_NULL_LOCK_TKT = 0;

	/** For validation purposes */
	final static int SOSSLIB_MAX_OBJLEN = 1024*1024*1024;
	/** Currently used just for remove but allow for more parents */
	final static int SOSSLIB_MAX_PARENTS = 2;
	
	/** Reasons for expiry of stored values */
	final static int STOR_EXP_NULL = 0;
	/** Timeout */
	final static int STOR_EXP_TIMEOUT = 1;
	/** LRU */
	final static int STOR_EXP_LRUMEM = 2;
	/** Parent deleted */
	final static int STOR_EXP_DEPEND = 3;
	/** Invoked function called removeKey */
	final static int STOR_EXP_INVOKE = 4;
	/** Remove due to merge write */
	final static int STOR_EXP_MERGE = 5;
	/** Invoked function evaluated one key */
	final static int STOR_EXP_INV_EVAL_ONE_KEY = 6;
	/** Refresh ahead __*/
	final static int STOR_EXP_REFRESHA = 7;
	/** Write-behind change __*/
	final static int STOR_EXP_WRITEBEH = 8;
	final static int STOR_EXP_ERASEBEH = 9;
	/** Local proxy timed out */
	final static int STOR_EXP_PROXY_TOUT = 10;

	final static int STOR_EXP_IG_STOP = 11;
	final static int STOR_EXP_IG_SIG = 12;

	/**
	 * 13 is not assigned; the reason codes jump from 12 to 14, so they are not contiguous.
	 */
	final static int STOR_EXP_IG_NOTIFY_EH = 14;
	final static int STOR_EXP_IG_SIG_META = 15;
	final static int STOR_EXP_IG_SIG_SIMRUN = 16;
	final static int STOR_EXP_IG_SIG_SIMREKEY = 17;
	final static int STOR_EXP_IG_SIG_STARTRECORD = 18;
	final static int STOR_EXP_IG_SIG_STOPRECORD = 19;

	final static int STOR_EXP_MAX = 14;
	/** CLMSG return codes */
	final static int CLMSG_SUCCESS = 1; /* Success code, positive and unique */

	final static int CLMSG_OBJ_CREATED = 2; /* Success, and object created */
	final static int CLMSG_OBJ_UPDATED = 3; /* Success, and object updated */

	final static int CLMSG_SUCCESS_TO = 4; /* Success, but a timeout occurred */

	final static int CLMSG_SUCCESS_STALE = 5; /* Success, but an older version */


	/**
	 * Errors are negative and run down one by one from -1 to CLMSG_MIN_ERR, and the success codes
	 * above are 1 to 5, so the sign alone separates success from failure.
	 */
	final static int CLMSG_OBJ_ERROR      = -1;    /* Generic error */
	final static int CLMSG_OBJ_LOCKED     = -2;    /* Object was locked */
	final static int CLMSG_NO_MEM         = -3;    /* Operation failed due to lack of mem */
	final static int CLMSG_OBJ_NOT_FOUND  = -4;    /* Object was not found */
	final static int CLMSG_WRONG_CLIENT   = -5;    /* Trying to unlock object from another client */
	final static int CLMSG_NOT_LICENSED   = -6;    /* Attempts to exceed licensed resources */
	final static int CLMSG_NOT_READY      = -7;    /* Trying to access half-constructed object */
	final static int CLMSG_TIMEOUT        = -8;    /* Time limit exceeded */
	final static int CLMSG_OBJ_READING    = -9;    /* Read pending on an object that doesn't exist */
	final static int CLMSG_VER_MISMATCH   =-10;    /* Version number of read and write difference */
	final static int CLMSG_OBJ_EXISTS     =-11;    /* Object should not have seen being present */
	final static int CLMSG_BAD_PROP_SPEC  =-12;    /* Invalid prop spec provided to SMI */
	final static int CLMSG_AUTH_NOT_NEEDED=-13;    /* Authorization not needed */
	final static int CLMSG_NOT_AUTHORIZED =-14;    /* Authorization failed when it should not */
	final static int CLMSG_REM_ACCESS_ERROR=-15;   /* General access error */
	final static int CLMSG_REM_NO_ACTIVE_STORE=-16;/* Client has no active store */
	final static int CLMSG_LCL_NAME_NOT_SET   =-17;/* Client local name not set */
	final static int CLMSG_PROXY_FOUND        =-18;/* Proxy was present instead of an object */
	final static int CLMSG_NOT_IMPLEMENTED    =-19;/* No data access on expanded store */
	final static int CLMSG_WRONG_SVR_EPOCH    =-20;/* Got message from old/wrong server epoch */

	final static int CLMSG_OP_FAILED                    =-21;  /* Update away from null or update when object absent on Java client */
	/**
	 * Must stay equal to the most negative error code; it currently shares -21 with
	 * CLMSG_OP_FAILED. Adding an error code means lowering this too.
	 */
	final static int CLMSG_MIN_ERR                =-21;/* Lowest defined error */

	final static int CLMSG_VER = 200;
	/**
	 * 0xa5a50701 has its top bit set, so as a Java int it is negative; compare these codes with ==
	 * rather than by order. The three header codes differ only in the low byte (01, 02, 03).
	 */
	final static int CLMSG_HDR_CODE = 0xa5a50701; /* Header found in messages */
	final static int CLMSG_GINFO_CODE = 0xa5a50702; /* Header found in messages */
	final static int CLMSG_EXTHDR_CODE = 0xa5a50703; /* Header found in messages */
	/**
	 * Extended-data kinds are plain codes 1 to 3, not bits.
	 */
	final static int CLMSG_EXTDATA_KEYSTRING = 1; /* Extended data field is key string */
	final static int CLMSG_EXTDATA_PROPERTIES = 2; /* Extended data field is properties */
	final static int CLMSG_EXTDATA_PARENTS = 3; /* Extended data field is parents */
		
	final static int CLMSG_ASYNC_NULL = 0; /* No async call, should not appear in msg */
	final static int CLMSG_ASYNC_SAVE              =1; /* Async save requested */
	final static int CLMSG_ASYNC_REMOVE           =2; /* Async remove requested */
	final static int CLMSG_ASYNC_NOTHANDLED        =3; /* Async event not handled */
	/**
	 * Read flags are single bits (1, 2, 4 … 1024, 4096, 16384) and may be ORed together; 2048 is
	 * taken by CLMSG_IS_NEW_LOCK_TKT below and 8192 is unused here.
	 */
	final static int CLMSG_READ_VER_VALID  =1; /* validate context when reading from local server */
	final static int CLMSG_READ_ENABLE_RT  =2; /* enable realtime from replicator */
	final static int CLMSG_CLI_BS_NOTPRESENT =4; /* Flag indicating client cli_bobjsize not (yet) present */
	final static int CLMSG_READ_MGTREAD    =8; /* Set if read for mgt operation */
	final static int CLMSG_LOCK_ON_READ    =16; /* Read and set lock bit on the READ */
	final static int CLMSG_READ_IS_RT_POLL =32; /* Read is realtime poll, don't load without delegate */
	final static int CLMSG_READ_ENABLE_RSTORE_RT  =64; /* enable realtime from replicator */

	final static int CLMSG_REPL_READ_REQ_TO  =128; /* Replicator read request from server timed out */
	final static int CLMSG_REPL_READ_REQ_META  =256; /* Replicator read request from server for meta-data */
	
	final static int CLMSG_READ_SYNC_ONLY =512; /*read data from sync store only, don't consult replicator */
	final static int CLMSG_READ_PART_KEYS =1024; /*read request has partial parent keys */

	final static int CLMSG_RETURN_MMFILE =4096; /*Return results in a memory-mapped file */

	final static int CLMSG_USE_SUPPLIED_MMFILE =16384; /*Put results in a supplied memory-mapped file */

	final static int CLMSG_READ_RES_MMFKEY =1; /*Read response with key only for mmfile */
	/** Constants used in flags field of key spec */
	final static byte SOSSKEY_TYPE_INT8 = 1;
	/**
	 * Key types are sequential codes stored in a byte, starting at 1; 0 names no type here.
	 */
	final static byte SOSSKEY_TYPE_UINT8 = 2;
	final static byte SOSSKEY_TYPE_INT16 = 3;
	final static byte SOSSKEY_TYPE_UINT16 = 4;
	final static byte SOSSKEY_TYPE_INT32 = 5;
	final static byte SOSSKEY_TYPE_UINT32 = 6;
	final static byte SOSSKEY_TYPE_INT64 = 7;
	final static byte SOSSKEY_TYPE_UINT64 = 8;
	final static byte SOSSKEY_TYPE_GUID = 9; 
	final static byte SOSSKEY_SHORT_STRING = 10;

	/** Defaults for properties */
	final static int SOSSLIB_DEF_U64KEYLEN = 2; /** Words */
	/**
	 * Each default is the same 16 bytes in a different unit: 2 × 8-byte words, 4 × 4-byte words,
	 * or 16 single bytes.
	 */
	final static int SOSSLIB_DEF_U32KEYLEN = 4; /** Words */
	final static int SOSSLIB_DEF_U8KEYLEN = 16; /** Maximum */
	final static int SOSSLIB_DEF_VALUELEN = 32; /** Maximum */
	/**
	 * 4 × 8-byte words = 32 bytes, matching SOSSLIB_DEF_VALUELEN.
	 */
	final static int SOSSLIB_DEF_U64VALUELEN = 4; /** Words */
	final static int SOSSLIB_DEF_MAX_INDEX = 8; /** Maximum number of indices for any schema type */
	final static int SOSSLIB_DEF_INDEX_SPEC_SIZE = 40; /** Default index specification size in message */
	/** Constants used in key flags field */
	final static int SOSSKEY_FLAG_IS_SESSION = 0x01;
	/**
	 * Key flags are single bits and can be combined.
	 */
	final static int SOSSKEY_FLAG_USE_EXT_ID = 0x02;
	final static int SOSSKEY_FLAG_DEACT_DEP  = 0x04;


	/** Flag used in index defn */
	final static int SOSSINDEX_IS_VALID = 1;
	/** Definitions for index operation */
	final static int SOSSLIB_INDEX_OP_QUERY = 1;
	final static int SOSSLIB_INDEX_OP_INVOKE = 2;
	final static int SOSSLIB_INDEX_OP_COUNT = 4;
	/**
	 * 3 is numerically QUERY | INVOKE while COUNT is 4, so a bitwise test for QUERY or INVOKE also
	 * matches this code; compare operations with ==.
	 */
	final static int SOSSLIB_INDEX_OP_INVOKE_ONE_KEY = 3;
	
	/** Definitions for key parameter in SOSSLIB parameters */
	final static byte SOSSLIB_PARAMS_KEY_IS_KEY = 0; /* Key is in a SOSSKeyId object */
	/**
	 * Key-parameter kinds are codes 0 to 2 in a byte, not bits.
	 */
	final static byte SOSSLIB_PARAMS_KEY_IS_IMMEDIATE = 1; /* Key is in SOSSMiniKeyId object */
	final static byte SOSSLIB_PARAMS_KEY_IS_POINTER = 2; /* Key is in a SOSSkeyObjectId object */
	
	/** Definitions for timeout type */
	final static int STOR_TIMEOUT_SLIDING = 0; /** Timeout slides with updates to object */
	/**
	 * Sliding is 0, so a zeroed timeout-type field means sliding.
	 */
	final static int STOR_TIMEOUT_ABSOLUTE = 1; /** Timeout does not slide */
	final static int STOR_TIMEOUT_ABS_ON_READ = 2; /** Absolute on read, but still slides on update */
	/** Definitions for partitions */
	
	/** Maximum number of partitions supported for a single store */
	final static int PART_DEF_MAXPART = 1024;
	/** Number of partition-vector entries to add to a create/update message by default */
	final static int PART_DEF_CHUNKSZ = 32;
	/** Size of map vector for partitions and dirty part vector */
	final static int PART_DEF_MAPVECSZ = 32;

	/** Each delegate may have 10 update slices */
	final static int MAX_NUM_INVOKES_RUNNING = 10;
	
	/** New values for other object flags, need to move other ones here */
	final static int CLMSG_OBJ_BS_REFRESHA = 0x0001; /* Refresh ahead */
	/**
	 * Object flags each take one bit, from 0x1 up to 0x200000 (bit 21); the next free bit is
	 * 0x400000.
	 */
	final static int CLMSG_OBJ_BS_WRITEBEH = 0x0002; /* Enable write behind */
	final static int CLMSG_OBJ_IMMUTABLE  = 0x0004; /* Not allowed to change value */
	final static int CLMSG_UPDATE_IF_EXISTS = 0x0008; /* Do not create if absent */
	final static int CLMSG_METADATA_INCLUDED = 0x0010; /* Next part of msg has meta data ??? */
	final static int CLMSG_WRITE_ENABLE_WT = 0x0020; /* Enable write through */
	final static int CLMSG_OBJ_ABS_TIMEOUT        = 0x0040; /* Absolute timeout instead of for inactive instead of sliding */
	final static int CLMSG_OBJ_ALLOW_LRU =0x0080; /** LRU eviction is allowed */
	final static int CLMSG_OBJ_ALLOW_REPL =0x0100; /** Replication of the object is allowed  */
	final static int CLMSG_UPDATE_ONLY = 0x0200; /** Do not create just update */
	final static int CLMSG_LOCK_ON_CREATE = 0x0400; /** Atomic create/update and lock/unlock */
	final static int CLMSG_UPDATE_LOCKED_OBJ =0x0800; /* Enable updates of objects that are locked */
	final static int CLMSG_UNLOCK_ON_UPDATE  =0x1000; /* Unlock the object during this update */
	final static int CLMSG_UPDATE_IF_SAME_VER  =0x2000; /* This is an update only if the same ver */
	final static int CLMSG_USE_EXT_DATA  	=0x4000; /* Use client's extended data field */
	final static int CLMSG_USE_OBJ_PARAMS  	=0x8000; /* Object-specific parameters are present */
	final static int CLMSG_COH_POLL       =0x10000; /* Coherent polling */
	final static int CLMSG_COH_NOTIFY     =0x20000; /* Coherent notify */
	final static int CLMSG_COH_IS_PROXY_UPDATE =0x40000; /* This update is in response to a proxy creation */
	final static int CLMSG_OBJ_ALLOW_REMOTE =0x80000; /* RSTOREs use an absolute timeout for the objects */
	final static int CLMSG_OBJ_ABS_ON_READ =0x100000; /* Retrieve objects, absolute timeout starts on first read */
	final static int CLMSG_OBJ_USE_NO_REPLICAS =0x200000; /* Create replicator-specific objects with no replicas */
	
	/** ==================== Message type codes for the SOSSLIB Library */
	final static int _CLMSG_NULL_MSG = 0;
	final static int _CLMSG_STORE_REQ_MSG = 1;
	final static int _CLMSG_UPDATE_REQ_MSG = 2;
	final static int _CLMSG_READ_REQ_MSG = 3;
	final static int _CLMSG_REMOVE_REQ_MSG = 4;
	final static int _CLMSG_ACCESS_RPY_MSG = 5;
	final static int _CLMSG_LK_READ_REQ_MSG = 6; /* Lock on read and read are one */
	final static int _CLMSG_UPDATE_LKD_REQ_MSG = 7; /* Update of a locked object */
	final static int _CLMSG_UNLK_REMOVE_REQ_MSG = 8; /* Unlock and remove */
	final static int _CLMSG_LOCK_REQ_MSG = 9; /* Take a lock on the object */
	final static int _CLMSG_UNLOCK_REQ_MSG = 10; /* Release a lock on the object */
	final static int _CLMSG_LK_STORE_REQ_MSG = 11; /* Store and lock */
	/**
	 * 13 is skipped; the async reply is 14.
	 */
	final static int _CLMSG_ASYNC_REQ_MSG = 12; 
	final static int _CLMSG_ASYNC_RPY_MSG = 14; /* Version of request with all data */
	final static int _CLMSG_REGEV_REQ_MSG = 15; /* Event registration request */
	final static int _CLMSG_REGEV_RPY_MSG = 16; /* Event registration reply */
	final static int _CLMSG_STARTEV_REQ_MSG = 17; /* Start event thread */
	final static int _CLMSG_STARTEV_RPY_MSG = 18; /* Start event thread reply */
	final static int _CLMSG_STOPEV_REQ_MSG = 19; /* Stop event thread request */
	final static int _CLMSG_STOPEV_RPY_MSG = 20; /* Stop event thread reply */
	final static int _CLMSG_REPL_DATA_REQ_MSG = 21; /* Replicator message with data */
	final static int _CLMSG_REPL_GWY_REQ_MSG = 22; /* Replicator message for gateway */
	final static int _CLMSG_REPL_GWY_RPY_MSG = 23; /* Replicator reply for gateway */
	final static int _CLMSG_CLEAR_REQ_MSG = 24; /* Clear the cache */
	final static int _CLMSG_CLEAR_RPY_MSG = 25; /* Clear the cache reply */
	final static int _CLMSG_CCACHE_SZ_REQ_MSG = 26; /* Update the CCACHE size */
	final static int _CLMSG_CCACHE_SZ_RPY_MSG = 27; /* Update the CCACHE size reply */
	final static int _CLMSG_REPL_REMOVE_REQ_MSG = 28; /* Replicator message for removal */
	final static int _CLMSG_INVOKE_REQ_MSG = 29;
	final static int _CLMSG_INVOKE_RPY_MSG = 30;
	final static int _CLMSG_READMETA_REQ_MSG = 31; /* Read meta-data request */
	final static int _CLMSG_UPDATEMETA_REQ_MSG = 32; /* Update meta-data request */
	final static int _CLMSG_INVDONE_REQ_MSG = 33; /* Request data invoke is done */
	final static int _CLMSG_INVDONE_RPY_MSG = 34; /* Reply */
	final static int _CLMSG_LOGIN_REQ_MSG = 35; /* Client login request */
	final static int _CLMSG_LOGIN_RPY_MSG = 36; /* Client login reply */
	final static int _CLMSG_PUT_REQ_MSG = 37; 
	final static int _CLMSG_LOGOUT_REQ_MSG = 38; /* Logout request */
	final static int _CLMSG_LOGOUT_RPY_MSG = 39; /* Logout reply */
	final static int _CLMSG_SMIDONE_REQ_MSG = 40; /* Signal SMI done */
	final static int _CLMSG_SMIDONE_RPY_MSG = 41; /* Signal SMI done reply */

	final static int _CLMSG_REPL_READ_REQ_MSG = 42; /* Replicator fetch from mother image */
	final static int _CLMSG_HOST_IP_REQ_MSG = 43; /* Request IP address for a host */
	final static int _CLMSG_HOST_IP_RPY_MSG = 44; /* Reply with IP address for a host */

	/**
	 * 2048 is the power of two left unused between CLMSG_READ_PART_KEYS (1024) and
	 * CLMSG_RETURN_MMFILE (4096).
	 */
	final static int CLMSG_IS_NEW_LOCK_TKT = 2048; /* Lock request creates object when absent */

	/**
	 * Zero means no timeout, as with SOSSLIB_INFINITE_TIMEOUT = 0, so a zero wait cannot mean
	 * return at once.
	 */
	final static java.time.Duration INFINITE_TIMEOUT = java.time.Duration.ZERO; 
	/** Defauts and maximums for various parameters */
	final static int MAX_LOCAL_ABSENSE = 259200000;
	/** Amount of time to wait before another lock attempt after an error */
	final static int SOSSLIB_RETRY_WAIT = 500; 
	final static int SOSSLIB_REM_RETRY_WAIT = 500; 
	/**
	 * 1000 * 20 = 20,000, the same as SOSSLIB_EV_REG_WAIT.
	 */
	final static int SOSSLIB_GWY_HDL_WAIT = 1000 * 20; 
	final static int SOSSLIB_EV_REG_WAIT = 1000 * 20; 

	final static String PARAMS_FILE_NAME = "soss_params.txt";
	final static String PARAMS_CLI_FILE_NAME = "soss_client_params.txt";
	/**
	 * MGMT API DEFINITION. 
	 */

	/** ID's for SOSS Metadata ========================================================== */

	/** ObjId for the MGMT object */
	final static int MGTI_OBJID_QUERY_SPEC = 0xbdbd2222;
		      
	/** Defaults and limits for the above values */

	final static int MGTI_DEF_SUBNET_MASK = 0xffffff00; /* Default subnet mask value to use */
	/**
	 * 0xffffffff is -1 as a Java int.
	 */
	final static int MGTI_DEF_TRACK_HOST_ID = 0xffffffff; /* Special ID value to track an aribitrary host */
	final static int MGTI_DEF_HOST_ID = 0xffffff00; /* Default ID for the host */
	final static int MGTI_DEF_DISC_ID = 0xe0000011; /* Default discovery server ID */
	final static int MGTI_DEF_DISC_PORT = 717; /* Default discovery server port */
	final static int MGTI_DEF_SVR_PORT = 718; /* Default server port */
	/**
	 * A percentage, 0 to 100.
	 */
	final static int MGTI_DEF_MAX_HOSTMEM = 100; /* Maximum percent of free host memory to use */
	final static int MGTI_DEF_MAX_MEM = 0; /* Maximum memory to allocate for objects, 0 = no limit */
	final static int MGTI_DEF_MAX_CACHE = 10000; /* Maximum number of cache entries */
	final static int MGTI_MAX_NET_PERF_FACTOR = 100; /* Maximum value of network performance factor */
	final static int MGTI_DEF_NET_PERF_FACTOR = 100; /* Default value of network performance factor */
	final static int MGTI_MAX_MAX_EVENT_TRIES = 100; /* Maximum value for event tries */
	final static int MGTI_DEF_MAX_EVENT_TRIES = 0; /* Default event notification tries */
	final static int MGTI_MAX_LRU_THRESHOLD = 100; /* Maximum percent memory before LRU */
	/**
	 * Allowed LRU threshold range is 10 to 100 percent, with a default of 100.
	 */
	final static int MGTI_MIN_LRU_THRESHOLD = 10; /* Minimum percent memory before LRU */
	final static int MGTI_DEF_LRU_THRESHOLD = 100; /* Default percent memory before LRU */
		      
	final static int MGTI_MAX_REPL_THRESHOLD = 100; /* Maximum percent memory before replication */
	/**
	 * Allowed replication threshold range is 10 to 100 percent, with a default of 60.
	 */
	final static int MGTI_MIN_REPL_THRESHOLD = 10; /* Minimum percent memory before replication */
	final static int MGTI_DEF_REPL_THRESHOLD = 60; /* Default percent memory for replication */
		      

	final static int MGTI_DEF_MAX_REM_NAMELEN = 79; /* Maximum remote name length */
	final static int MGTI_DEF_MAX_CLIENT_CACHE = 100000; /* Maximum number of local clients */
	final static String MGTI_DEF_REM_CLIENT_NAME = "__SOSS_remote_client_access";

	final static int MGTI_DEF_MAX_LCL_RETRIES = 30; /* Maximum local retries */
	final static int MGTI_DEF_MAX_REM_RETRIES = 2; /* Maximum remote retries */
	/**
	 * Both retry defaults (30 local, 2 remote) must stay at or below this cap of 100.
	 */
	final static int MGTI_MAX_MAX_RETRIES = 100; /* Maximum value of retries for remote/local */
	final static int MGTI_DEF_MAX_ACCESS_TIME = 0; /* Maximum local absence in seconds or 0 */
	/**
	 * 0xff = 255 is the top of the access-time range; the default is 0.
	 */
	final static int MGTI_MAX_MAX_ACCESS_TIME = 0xff; /* Maximum value of local absence time */
	/**
	 * Server connections per client range from 2 to 32, with a default of 4.
	 */
	final static int MGTI_MIN_MAX_SVR_CONN = 2; /* Minimum number of of server connections on client */
	final static int MGTI_DEF_MAX_SVR_CONN = 4; /* Default number of server connections on client */
	final static int MGTI_MAX_MAX_SVR_CONN = 32; /* Maximum number of server connections on client */

	final static int MGTI_MIN_STATS_IVAL = 0; /* Minimum interval in seconds between stats msgs */
	final static int MGTI_DEF_STATS_IVAL = 6; /* Number of seconds between stats messages to clients */
	/**
	 * 0xff = 255 seconds; the stats interval ranges from 0 to 255, with a default of 6.
	 */
	final static int MGTI_MAX_STATS_IVAL = 0xff; /* Maximum number of seconds between stats */
	final static int MGTI_MAX_ASYNC_HDLR = 4; /* Default and maximum number of async handlers */

	/**
	 * 0x10000000 is 1 << 28, the lowest bit of the top nibble.
	 */
	final static int MGTI_TIMEOUT_SECONDS = 0x10000000; /* This bit is shifted into timeout msg to get secs */

	final static int MGTI_QUERY_USE_QUERY_SPEC   =  0x02; /* The query spec object is present */
		      
	final static int MGTI_DEF_MAX_REM_GATEWAYS = 256; /* Maximum remote gateways for a store on a client */

	final static int MGTI_DEF_NOT_READY_TIMEOUT = 2; /* Default timeout for constructing objects */

	final static boolean MGTI_DEF_IGNORE_KEY_APPID = false; /* Ignore app ID's in keys */

	/**
	 * 0xfffffff = 2^28 − 1 = 268,435,455, the low 28 bits below the space nibble selected by
	 * MGTI_APPID_SPACE_MASK.
	 */
	final static int MGTI_MAX_APP_ID = 0xfffffff; /* Maximum value of application ID */

	final static int MGTI_NULL_AUTH_TKT = 0; /* Value indicating authorization not performed */

	/**
	 * An ID's space is (id & 0xf0000000). The mask is negative as an int because its top bit is
	 * set.
	 */
	final static int MGTI_APPID_SPACE_MASK     = 0xf0000000; /* Mask of application ID space */

	final static int MGTI_APPID_INVOKE     = 0x40000000; /* Invoke function as application */

	/**
	 * Held in a long so the full unsigned 32-bit range (4,294,967,295) stays positive.
	 */
	final static long REPL_MAX_UPDATE_ID = 0xffffffffL; /* Maximum id of the last updat from MI */
	/**
	 * 2^31 − 1 is half the update-ID range, so a window of this size fits in a positive int.
	 */
	final static long REPL_MAX_UPDATE_WIN = 0x7fffffffL; /* Maximum update window for replication */
		      
	/** Constants used by SOSSLIB */
	final static int MGTI_ALL_APP_IDS = 0xffffffff;
	/**
	 * -1 as a Java int, with the same bits as MGTI_ALL_APP_IDS.
	 */
	final static int SOSSLIB_ALL_APP_IDS = 0xffffffff;
	final static int SOSSLIB_MAX_TIMEOUT = 0xffff; /* Under 65536 seconds (18 hours) */
	final static int SOSSLIB_MAX_TIMEOUT_SECONDS = 0x003fffff; /* Under 2^22 seconds (48 days) */
	final static int SOSSLIB_DEF_MAX_CCACHE_SZ = 100000; /* Maximum number of cached ccache entries */
	final static int SOSSLIB_DEF_APP_ID = 0; /* Default application ID */
	final static int SOSSLIB_DEF_MAX_APPNM_LEN = 280; /* Maximum application name */
	/**
	 * Space nibble 3; the MGTI_APPID_SYSTEM_* IDs below (0x30000001 to 0x30000006) all fall in it.
	 */
	final static int SOSSLIB_SYSTEM_APP_ID = (0x30000000); /* Application IDs 0x3sss_ssss are for the system */
	/**
	 * Same value as MGTI_APPID_INVOKE; MGTI_APPID_INVOKE_ONCE (0x40000001) lies in this space.
	 */
	final static int SOSSLIB_INVOKE_APP_ID = (0x40000000); /* Application IDs 0x4*** are for invoke */
	final static int MGTI_APPID_SYSTEM_APPINFO = (0x30000004); /* Application info exchange */
	final static int MGTI_APPID_SYSTEM_APPNAME = (0x30000001); /* Application info exchange */
	final static int MGTI_APPID_SYSTEM_INVGRID = (0x30000005); /* Invoke grid synchronization */
	final static int MGTI_APPID_SYSTEM_MMFILE = (0x30000006); /* Memory-mapped file data request */
	final static int MGTI_APPID_INVOKE_ONCE = (0x40000001); /* Invoke data update only once */
	final static int SOSSLIB_OBJID_PARAMS = 0xbdbd2121; /* Invoker parameters record */
	final static int SOSSLIB_OBJID_INVOKE_DELEGATES = (0xbdbd1919); /* Default delegate per host */
	final static int SOSSLIB_OBJID_JAVA_DELEGATES   = (2); /* Java-specific delegates */
	final static int SOSSLIB_OBJID_BOOTSTRAPPED_DELEGATES = (5); /* Bootstrapped delegates */
	final static int MGTI_OBJID_IGOBJ = 0xbdbd3535; /* In Grid object */

	final static int MGTI_LOADLOCK_IGOBJ = 0xbdbd0000; /* Ask all Java clients to load classes */

	final static int SOSSLIB_APPID_SPACE_MASK  = (0xf0000000); /* Isolate app id space */
	/**
	 * 0xb0000000 already fits an int literal and is negative; compare spaces by masking, never
	 * with < or >.
	 */
	final static int MGTI_APPSP_QUERY_LOCAL  = (0xb0000000); /* Application IDs 0xb*** are for local query */
	final static int SOSSLIB_METADATA_APP_ID  = (0x50000000); /* Application IDs 0x5*** are for meta-data delegate and events */

	final static int MGTI_APPSP_DEPEND  = (0x20000000); /* Application IDs 0x2*** are dependent */
	/**
	 * Same value as MGTI_MAX_APP_ID.
	 */
	final static int SOSSLIB_MAX_APP_ID =(0x0fffffff); /* Maximum APP id */
	         
	/** Event return definitions */
	final static int SOSSLIB_EVTRET_SAVE             =1;/* Save this value */
	/**
	 * SAVE (1) and REMOVE (2) equal CLMSG_ASYNC_SAVE and CLMSG_ASYNC_REMOVE. "Not handled" is -1
	 * here but 3 as CLMSG_ASYNC_NOTHANDLED, so the two sets cannot be mapped by value alone.
	 */
	final static int SOSSLIB_EVTRET_REMOVE           =2;/* Remove this value from the store */
	final static int SOSSLIB_EVTRET_NOT_HANDLED      =-1;/* Event not handled, SMI will not wait */
	final static int NUM_HASHED_PROPERTIES = 8;

}
