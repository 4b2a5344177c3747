package com.evtania.client.messaging.messages;

import java.util.Arrays;

/**
 * Pooled, fixed-layout object metadata. At most 8 idle instances are kept for reuse.
 */
public final class SossObjMetadata extends SossStruct implements RecyclableResource
{
    private static final int MAX_RECYCLED_METADATA_COUNT = 8;

    private static final StructRecycler<SossObjMetadata> _metadataRecycler =
        new StructRecycler<SossObjMetadata>(
            new ResourceFactory<SossObjMetadata>()
            {
                @Override
                public SossObjMetadata getNewResource()
                {
                    return new SossObjMetadata();
                }
            },
            MAX_RECYCLED_METADATA_COUNT);
    
	private final SossIndexSpec[] index_spec;
	
	{
		// This initializer runs before the one below, so the 8 index specs precede every other
		// field in the layout.
		index_spec =
			array(
				new SossIndexSpec[Constants.SOSSLIB_DEF_MAX_INDEX],
				new InstanceFactory<SossIndexSpec>() 
				{
					@Override
					public SossIndexSpec createInstance() 
					{
						return new SossIndexSpec();
					}
				});
	}
	
    Unsigned32 size,		// Size of the object.
               timeout,		// Timeout setting for this objectId.
               backstore_timeout ;	// Backstore timeout

    Unsigned32 takeover_count ;        // debug number to help detect object takeover scenarios.

    Unsigned32 coherency_timeout ;    // timeout for the coherency protocol ; 0 means disable it

    Unsigned32 param0, param1 ;       // object state info

    Unsigned16 num_parents ;      // number of parents object has
    Unsigned8 absolute_timeout,	// Whether the timeout value is sliding or absolute.
              backstore_mode,		// Backstore mode, if any.
              timeout_granularity, // How many sec in one quantum
              coherency_policy,   // LRP_OBJ_COHERENCY_POLICY enum values
              replication_status,  // LRP_REPLICATION_STATUS_XXXX flags
              is_proxy ;           // 0 == IS MODELED (normal) ; 1 == IS PROXY

    Bool allow_lru,		// Whether this objectId allows LRU.
         allow_repl,	// Whether this objectId allows replication.
         immutable,     // Whether this object is immutable.
         allow_remote ; // allow this object to be located on non-topology-selected containers
    /**
     * Always two key slots, whatever num_parents says.
     */
    private final SossObjKey[] parent_list;  // keys of the parent objects
        
    // Field order below defines the serialized layout.
    {
        size = new Unsigned32();
        timeout = new Unsigned32();
        absolute_timeout = new Unsigned8();
        allow_lru = new Bool();
        allow_repl = new Bool();
        backstore_mode = new Unsigned8();
        num_parents = new Unsigned16();
        immutable = new Bool();
        timeout_granularity = new Unsigned8();
        backstore_timeout = new Unsigned32();
        
        coherency_timeout = new Unsigned32();

        param0 = new Unsigned32();
        param1 = new Unsigned32();

        parent_list = array(
            new SossObjKey[Constants.SOSSLIB_MAX_PARENTS], new InstanceFactory<SossObjKey>() 
            {
                @Override
                public SossObjKey createInstance()
                {
                    return new SossObjKey();
                }
            });
            
        takeover_count = new Unsigned32();
        
        coherency_policy = new Unsigned8();
        replication_status = new Unsigned8();
        is_proxy = new Unsigned8();
        
        allow_remote = new Bool();
        
        // create_tm and update_tm are declared further down but assigned here, so they come last
        // in the layout.
        create_tm = new Unsigned32();
        update_tm = new Unsigned32();
    }
    
    Unsigned32 create_tm;		// creation time in sec rounded to nearest quanta.
    Unsigned32 update_tm; 		// updated time in sec rounded to nearest quanta.
    
    private SossObjMetadata()
    {
        super();
    }
    
    @Override
    public void initialize()
    {
        int startingPosition = getByteBufferPosition();
        // Zeroes only this struct's region of the backing array.
        Arrays.fill(array(), startingPosition, startingPosition+size(), (byte)0);
    }
    
    @Override
    public void conditionResource()
    {
    }
    
    @Override
    public void recycle()
    {
    	// After this, get() may hand the same instance to another caller, so it must not be used
    	// further.
    	_metadataRecycler.releaseResource(this);
    }
    
    
    
    /**
     * Returns a recycled metadata instance filled from the serialized bytes.
     * 
     * @param serializedBytes
     * @return
     * @throws MessageDeserializationException 
     */
    public static SossObjMetadata get(byte[] serializedBytes) throws MessageDeserializationException
    {
        // Copies exactly size() bytes, and extra input bytes are ignored. If the input is shorter,
        // the copy throws, and the instance goes back to the pool before the exception is
        // rethrown.
        final SossObjMetadata som = _metadataRecycler.getResource();
        
        try
        {
        	final byte[] underlyingArray = som.array(); 
    		System.arraycopy(serializedBytes, 0, underlyingArray, som.getByteBufferPosition(), som.size());
        }
        catch(RuntimeException re)
        {
        	som.recycle();
        	throw re;
        }
        
        return som;
    }
    
    public long getSize()
    {
        return size.get();
    }
    
    public long getTimeout()
    {
        return timeout.get();
    }
    
    public short getAbsolute_timeout()
    {
        return absolute_timeout.get();
    }
    
    public boolean getAllow_lru()
    {
        return allow_lru.get();
    }
    
    public boolean getAllow_repl()
    {
        return allow_repl.get();
    }
    
    public short getBackstore_mode()
    {
        return backstore_mode.get();
    }

    /*
     * Get the number of parents
     */
	public int getNum_parents()
	{
		return num_parents.get();
	}

	public boolean getImmutable()
	{
		return immutable.get();
	}

    public short getTimeout_granularity()
    {
        return timeout_granularity.get();
    }	

    public long getBackstore_timeout()
    {
        return backstore_timeout.get();
    }

	public long getCoherency_timeout()
	{
		return coherency_timeout.get();
	}

	public long getParam0()
	{
		return param0.get();
	}

	public long getParam1()
	{
		return param1.get();
	}

	/**
	 * Returns the live array, not a copy, so changes to its keys write into this struct.
	 */
	public SossObjKey[] getParent_list()
	{
		return parent_list;
	}

	public long getTakeover_count()
	{
		return takeover_count.get();
	}

	public short getCoherency_policy()
	{
		return coherency_policy.get();
	}

	public short getReplication_status()
	{
		return replication_status.get();
	}
	
	public short getIs_proxy()
    {
        return is_proxy.get();
    }

    public boolean getAllow_remote()
    {
        return allow_remote.get();
    }

	public long getCreate_tm()
	{
		return create_tm.get();
	}

	public long getUpdate_tm()
	{
		return update_tm.get();
	}
}
