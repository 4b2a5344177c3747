/*
 * Packs a cache object key into a fixed-size struct of app id, flags, a reserved field and two
 * 16-byte object ids, all stored in the struct's shared backing array. set(ObjectKey) splits the
 * key bytes across obj_id and ext_obj_id and sets the flag bits from the key's properties;
 * getKeyBytes, getKeyByteStream and toString read them back out. equals and hashCode look only at
 * the app id, the extended-id flag and the ids. getPartitionNumber maps a key to a partition
 * either directly or by hashing. The Externalizable methods and the iterator move the raw struct
 * bytes.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.util.BitConverter;
import com.evtania.client.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;

public final class SossObjKey extends SossStruct implements Serializable, Externalizable, ObjectKeyAdapter
{
    /**
     * Bit masks OR-ed into the flags field; value() narrows each mask to short so it can be
     * combined with flags.get().
     */
    public enum FlagValues
    {
        SOSSKEY_FLAG_IS_SESSION                     (0x01),     // if a SessionKey is being used.
        SOSSKEY_FLAG_USE_EXT_ID                     (0x02),     // if the ObjectKey uses the extended_object_id.
        SOSSKEY_FLAG_DEACT_DEP                      (0x04),     // Deactivate as dependencies are being removed. 
        SOSSKEY_FLAG_TYPEI_VALID                    (0x08),     // true if type info for this object is valid. 
        SOSSKEY_FLAG_HAS_EXTDATA                    (0x10),     // true if the key has extended data
        SOSSKEY_FLAG_SELECT_PART                    (0x20),     // for selecting a partition without a hash
        SOSSKEY_FLAG_IS_CHUNK                       (0x40),     // if the object is a chunk and not a "typical" sossobj
        SOSSKEY_FLAG_TYPED_KEY                      (0x80),     // the key has a classname appended.
        ;

        private int _value;

        private FlagValues(int value)
        {
            _value = value;
        }

        public short value()
        {
            return (short)_value;
        }
    }

    /**
     * A 16-byte id that can be read either as four Int32 words or as sixteen Int8 bytes over the
     * same storage.
     */
    static class ObjId extends SossUnion
    {
        private final Int32[] s32_comp = array(new Int32[4]);
        private final Int8[] s8_comp = array(new Int8[16]);

        /**
         * Scans the 16 bytes starting at this union's position in the backing array, so it works
         * wherever the union sits inside the enclosing struct.
         */
        boolean isZero()
        {
            byte[] thisBuf = array();
            int thisOffset = getByteBufferPosition();
            
            for (int i = thisOffset; i < thisOffset+16; i++)
            {
                if (thisBuf[i] != 0)
                    return false;
            }
            return true;
        }

        /**
         * Compares raw bytes, so it does not depend on byte order; hashCode uses the int view,
         * which still agrees because equal bytes give equal ints.
         */
        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof ObjId))
                return false;
            
            ObjId otherObjId = (ObjId)other;
            
            byte[] thisBuf = array();
            int thisOffset = getByteBufferPosition();

            byte[] otherBuf = otherObjId.array();
            int otherOffset = otherObjId.getByteBufferPosition();

            for (int i = 0; i < 16; i++)
            {
                if (thisBuf[thisOffset+i] != otherBuf[otherOffset+i])
                    return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + s32_comp[0].get();
            result = PRIME * result + s32_comp[1].get();
            result = PRIME * result + s32_comp[2].get();
            result = PRIME * result + s32_comp[3].get();
            return result;
        }
        
    }

    private final Int32 app_id;
    private final Int16 flags;
    private final Int16 reserved;    
    private final ObjId ext_obj_id;
    private final ObjId obj_id;
    
    {
        app_id = new Int32();
        flags = new Int16();
        reserved = new Int16();
        ext_obj_id = inner(new ObjId());        
        obj_id = inner(new ObjId());    
    }
    
    private static final long serialVersionUID = 1;

    /**
     * When true, getPartitionNumber leaves the app id out of the hash. It is a plain Java field
     * rather than a struct member, so writeExternal, set(byte[]) and set(SossObjKey) do not carry
     * it.
     */
    private boolean _ignoreKeyAppId = false;

    public SossObjKey()
    {
        super();
    }
    
    public SossObjKey(ObjectKey key)
    {
        set(key);
    }
    
    public void setIgnoreKeyAppId(boolean ignoreKeyAppId)
    {
        _ignoreKeyAppId  = ignoreKeyAppId;
    }
    
    /**
     * Copies every struct field word by word, including flags and reserved, but not
     * _ignoreKeyAppId.
     */
    public void set(SossObjKey key)
    {
        app_id.set(key.app_id.get());
        obj_id.s32_comp[0].set(key.obj_id.s32_comp[0].get());
        obj_id.s32_comp[1].set(key.obj_id.s32_comp[1].get());
        obj_id.s32_comp[2].set(key.obj_id.s32_comp[2].get());
        obj_id.s32_comp[3].set(key.obj_id.s32_comp[3].get());
        ext_obj_id.s32_comp[0].set(key.ext_obj_id.s32_comp[0].get());
        ext_obj_id.s32_comp[1].set(key.ext_obj_id.s32_comp[1].get());
        ext_obj_id.s32_comp[2].set(key.ext_obj_id.s32_comp[2].get());
        ext_obj_id.s32_comp[3].set(key.ext_obj_id.s32_comp[3].get());
        flags.set(key.getFlags());
        reserved.set(key.getReserved());
    }
    
    /**
     * Example: a 20-byte key puts bytes 0-15 into obj_id, zero-fills ext_obj_id, copies bytes
     * 16-19 into its first four bytes and sets USE_EXT_ID. A 10-byte key zero-fills obj_id before
     * copying 10 bytes, and it zeroes ext_obj_id with no extended flag.
     */
    public void set(ObjectKey key)
    {
        if (key == null)
        {
            throw new NullPointerException("key must not be null.");
        }
        
        int appId = key.getAppId();
        
        short flagsValue = 0;
        
        if ( ! AppNameFactory.isAppIdValid(appId) )
        {
            throw new IllegalArgumentException("appId must be non-negative and less than 268435455");
        }
        
        int keySize = key.getKeyBytes().length;

        byte[] structBuffer = array();           
        
        //  obj_id (16 bytes)
        int offset = obj_id.getByteBufferPosition();
        // Zero-filling is needed only when fewer than 16 bytes are copied, because the buffer may
        // still hold a previous key's bytes.
        if (keySize < 16)
        {
            Arrays.fill(structBuffer, offset, offset+16, (byte)0);
        }
        key.copyBytesTo(0, structBuffer, offset, Math.min(keySize, 16));
        
        //  ext_obj_id (16 bytes)
        offset = ext_obj_id.getByteBufferPosition();
        if (keySize < 32)
        {
            Arrays.fill(structBuffer, offset, offset+16, (byte)0);
        }
        if (keySize > 16)
        {
            key.copyBytesTo(16, structBuffer, offset, keySize-16);
            flagsValue |= FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value();
        }

        if (key.getKeyEncodingResult() != null && key.getKeyEncodingResult().encodedKeyString() != null) 
            flagsValue |= FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value();

        if (!key.useKeyHashing())
        	flagsValue |= FlagValues.SOSSKEY_FLAG_SELECT_PART.value();
        if (key.isChunkObject()) 
        	flagsValue |= FlagValues.SOSSKEY_FLAG_IS_CHUNK.value();

        if (key.isTypedKey())
            flagsValue |= FlagValues.SOSSKEY_FLAG_TYPED_KEY.value();

        // A key flag value of -1 means the flags should be derived. Any other value replaces all
        // of the bits computed above.
        flags.set(key.getKeyFlags() == -1 ? flagsValue : key.getKeyFlags());
        // app_id (4 bytes)
        app_id.set(appId);
        setIgnoreKeyAppId(key.ignoreKeyAppId());
    }
    
    /**
     * Zeroes the whole struct first, so a shorter array leaves the rest of the fields at zero.
     */
    public void set(byte[] bytes)
    {
    	byte[] structBuffer = array();
    	int offset = getByteBufferPosition();
    	Arrays.fill(structBuffer, offset, offset + size(), (byte)0);
    	System.arraycopy(bytes, 0, structBuffer, offset, bytes.length);
    }
    
    public ObjectKey toObjectKey()
    {
        return new ObjectKey(this);
    }
    
    
    /**
     * The reserved field is not checked.
     */
    public boolean isNullKey()
    {
        return app_id.get() == 0 && 
               obj_id.isZero() &&
               ext_obj_id.isZero() &&
               flags.get() == 0;
    }
    
    public boolean isExtendedKey()
    {
        return ((flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) != 0);
    }
    
    @Override
    public boolean hasKeyString()
    {
        return ((flags.get() & FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value()) != 0);
    }
    
    @Override
    public boolean useKeyHashing()
    {
        // Hashing is the default; only the SELECT_PART bit switches to exact partition selection.
        return ((flags.get() & FlagValues.SOSSKEY_FLAG_SELECT_PART.value()) == 0);
    }
    
    @Override
    public boolean isChunkObject()
    {
        return ((flags.get() & FlagValues.SOSSKEY_FLAG_IS_CHUNK.value()) != 0);
    }

    /**
     * Reserved and every flag bit except USE_EXT_ID are ignored. ext_obj_id is compared only when
     * both keys have USE_EXT_ID, so two non-extended keys match even if their ext bytes differ.
     */
    @Override
	public boolean equals(Object other)
    {
        if (!(other instanceof SossObjKey))
            return false;
        
        SossObjKey otherKey = (SossObjKey)other;
        
        if ((flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) !=
            (otherKey.flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()))
            return false;
                        
        return app_id.get() == otherKey.app_id.get() &&
               obj_id.equals(otherKey.obj_id) &&
               ( (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) == 0 ||
               ext_obj_id.equals(otherKey.ext_obj_id) );
    }

    /**
     * Built from the same parts equals compares, so equal keys always give equal hashes.
     */
    @Override
    public int hashCode()
    {
        return app_id.get() ^
               (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) ^
               obj_id.hashCode() ^
               ( (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) != 0 ?
               ext_obj_id.hashCode() : 0);
    }

    /**
     * Gives, for example, "5[hex]" for a plain key or "5[hex:hex]" for an extended one.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(60);
        sb.append(app_id.get());
        sb.append('[');
        sb.append(StringUtils.toHexString(array(), obj_id.getByteBufferPosition(), 16, true));
        if (isExtendedKey())
        {
            sb.append(':');
            sb.append(StringUtils.toHexString(array(), ext_obj_id.getByteBufferPosition(), 16, true));
        }
        sb.append(']');
        
        return sb.toString();
    }
    
    
    /**
     * Always returns 32 bytes, with ints in native byte order. The ext part is included even for a
     * non-extended key, where it is zeros if the key was set from an ObjectKey.
     */
    public byte[] getKeyBytes()
    {
        final ByteBuffer buffer = 
            ByteBuffer.allocate(ext_obj_id.size() + obj_id.size())
                      .order(ByteOrder.nativeOrder());
        
        for (Int32 signed32 : obj_id.s32_comp)
        {
            buffer.putInt(signed32.get());
        }
        for (Int32 signed32 : ext_obj_id.s32_comp)
        {
            buffer.putInt(signed32.get());
        }
        return buffer.array();
    }
    
    @Override
    public short getFlags()
    {
        return flags.get();
    }

    public short getReserved()
    {
        return reserved.get();
    }

    
    /*
     * Serializable and Externalizable implementation
     */
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {       
        // Fills the struct region directly, so flags and app id come straight from the stream
        // bytes.
        in.readFully(array(), getByteBufferPosition(), size());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.write(array(), getByteBufferPosition(), size());
    }
    
    
    /**
     * Returns an iterator of ObjectKeys read from the given buffer.
     * Each call to next returns a new ObjectKey.
     * 
     * @param buf
     * @return
     */
    public static Iterator<ObjectKey> getIterator(ByteBuffer buf)
    {
        return new SossObjKeyIterator(buf);
    }
    
    /**
     * Reuses one SossObjKey for every element. Each next() deserializes the following struct from
     * buf, advancing its position, and wraps the result in an ObjectKey.
     */
    private static class SossObjKeyIterator implements Iterator<ObjectKey>
    {
        SossObjKey key = new SossObjKey();
        ByteBuffer buf = null;

        SossObjKeyIterator(ByteBuffer buf)
        {
            this.buf = buf;
        }

        @Override
        public boolean hasNext()
        {
            return buf.hasRemaining();
        }

        @Override
        public ObjectKey next()
        {
            key.deserialize(buf);
            return new ObjectKey(key);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported for SossObjKeyIterators");
        }
    }
    
    @Override
    public int getAppId() {
    	return app_id.get();
    }
    
    /**
     * Returns the previous app id so the caller can restore it.
     */
    public int replaceAppId(int appId)
    {
        int oldValue = app_id.get();
        app_id.set(appId);
        return oldValue;
    }
    
    @Override
    public String getAppName()
    {
        return null;
    }

    @Override
    public String getDisplayString()
    {
        return null;
    }

    /**
     * Streams 16 bytes for a plain key and 32 for an extended one.
     */
    @Override
    public InputStream getKeyByteStream()
    {
        if (isExtendedKey())
        {
            return new ExtendedKeyStream();
        }
        
        return new ByteArrayInputStream(array(), obj_id.getByteBufferPosition(), 16);
    }

    // Streams obj_id followed by ext_obj_id (32 bytes).
    private class ExtendedKeyStream extends InputStream
    {
        byte[] structArray = SossObjKey.this.array();
        int offset = SossObjKey.this.obj_id.getByteBufferPosition();
        int count = 0;
        
        @Override
        public int available() throws IOException
        {
            // Counts down from 32 as bytes are read.
            return 32 - count;
        }

        @Override
        public int read() throws IOException
        {
            if (count == 32) return -1;
            
            if (count == 16)
            {
                // Shifts the base so that offset+count lands on ext_obj_id's first byte. For
                // example, with ext at position 40, offset becomes 24 and 24+16 gives 40.
                offset = SossObjKey.this.ext_obj_id.getByteBufferPosition() - 16; 
            }
            
            return 0xFF & structArray[offset+count++];
        }
    }
    
    /**
     * Partition that an all-zero key hashes to. getPartitionNumber uses it to return -1 for null
     * keys.
     */
    private static int nullObjIdPartitionNumber = -1;
    
    /*
     * Note that the static member will be initialized after the member fields are
     * already initialized.
     */
    static
    {
        // Runs while the field is still -1, so the check at the end of getPartitionNumber cannot
        // alter this computation.
        nullObjIdPartitionNumber = new SossObjKey().getPartitionNumber();
    }
    
    
    /**
     * Reads obj_id bytes 0-7 as a little-endian long.
     */
    public long getSimulationNextTime()
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        
        for (int i = 0; i < buffer.capacity(); i++)
        {
            buffer.put(obj_id.s8_comp[i].get());
        }
        
        buffer.position(0);
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
    
    /**
     * Only bytes 8-11 are put into the first four positions and the rest stay zero, so the
     * little-endian read yields their unsigned 32-bit value. For example, 01 00 00 00 gives 1.
     */
    public long getSimulationIterationSize()
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        
        for (int i = 8; i < 12; i++)
        {
            buffer.put(obj_id.s8_comp[i].get());
        }
        
        buffer.position(0);
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
    
    /**
     * Same scheme as above for bytes 12-15.
     */
    public long getSimulationFlags()
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        
        for (int i = 12; i < 16; i++)
        {
            buffer.put(obj_id.s8_comp[i].get());
        }
        
        buffer.position(0);
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public int getRegisteredAccessorFactoryId()
    {
        return 0;
    }
    
    
    /**
     * With exact mapping, the partition is simply obj_id's first int. Otherwise it is a hash
     * reduced modulo PART_DEF_MAXPART, or -1 for a null key.
     */
    public int getPartitionNumber()
    {
    	if (!useKeyHashing()) /* If we are using an exact mapping */
    	{
    		return obj_id.s32_comp[0].get();
    	}
    	else
    	{
            // Keys of the invoke app id carry their partition in ext_obj_id's second int.
            if (app_id.get() == Constants.MGTI_APPID_INVOKE)
            {
                return ext_obj_id.s32_comp[1].get() ;
            }
    		
    		int partno = 0;
    		
    		// Folds the four words into two by XOR before hashing.
    		partno = BitConverter.Hash_hash(obj_id.s32_comp[0].get() ^ obj_id.s32_comp[1].get(),
    					                    obj_id.s32_comp[2].get() ^ obj_id.s32_comp[3].get());
    		if (isExtendedKey())
    		{
    			int ext_hash = BitConverter.Hash_hash(ext_obj_id.s32_comp[0].get() ^ ext_obj_id.s32_comp[1].get(),
    					                              ext_obj_id.s32_comp[2].get() ^ ext_obj_id.s32_comp[3].get());
    			partno = BitConverter.Hash_hash(partno, ext_hash);
    		}
        	
    		if (!_ignoreKeyAppId) {
	    		// mask out the top 4 bits of app_id
	    		partno = BitConverter.Hash_hash(partno, app_id.get() & 0xfffffff);
	    		// Masking with 0xFFFFFFFFL treats the hash as unsigned, so the result lies in [0,
	    		// PART_DEF_MAXPART). For example, a hash of -1 becomes 4294967295 before the
	    		// modulo.
	    		partno = (int)((partno & 0xFFFFFFFFL) % Constants.PART_DEF_MAXPART);
    		} else
    			partno = (int)((partno & 0xFFFFFFFFL) % Constants.PART_DEF_MAXPART);
    		
    		// The cheap equality test comes first, so the full isNullKey scan runs only when the
    		// partition matches.
    		if ((partno == nullObjIdPartitionNumber) && (isNullKey()))
    		{
    			partno = -1;
    		}

    		
    		return partno;
    	}
    }
}
