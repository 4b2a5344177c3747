/*
 * Builds the variable-length request descriptor for queries and invocations: a fixed header, up to
 * eight index specs, then optionally a blob and an inline parameter block. Each public getFor
 * factory takes a pooled instance through getInstance, chains private builder steps that fill
 * header fields, and ends with calculateSize, which fixes how many struct, blob and parameter
 * bytes serialize writes. conditionResource zeroes the builder state and header fields for reuse,
 * and recycle returns the instance to the shared pool. getParamKey is non-null only when the
 * parameters are referenced by key instead of being sent inline.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.util.InvokeParamObjectFactory;

import java.nio.ByteBuffer;

/****************************************************
 * Low-level utility struct used to define attributes of Queries and Invokes
 */
final class SossIndexList extends SossStruct implements RecyclableResource {

    /**
     * Inline parameters for PMI stay on unless the soss.client.pmi.immediateparams property is set
     * to anything other than "true".
     */
    private static final boolean immediateParamsForPMI = "true".equals(System.getProperty("soss.client.pmi.immediateparams", "true"));
    /**
     * Encodings of 65536 bytes or more go by key instead of inline, unless the request is SMI.
     */
    private static final int maxImmediateParamSize = 64 * 1024;

    /**
     * Also sizes the specs array, so a request holds at most eight index specs.
     */
    private static final int MAX_RECYCLED_METADATA_COUNT = 8;

    private static final StructRecycler<SossIndexList> _metadataRecycler = new StructRecycler<SossIndexList>(new ResourceFactory<SossIndexList>() {
        @Override
        public SossIndexList getNewResource() {
            return new SossIndexList();
        }
    }, MAX_RECYCLED_METADATA_COUNT);

    /**
     * Byte offsets follow field declaration order, and calculateSize measures send length from
     * these offsets, so fields must not be reordered.
     */
    static class SossIndexHeader extends SossStruct {
        Signed32 reserved  = new Signed32();            // Reserved for bit flags
        Signed32  app_id = new Signed32();                 // Application ID
        Signed32  num_index = new Signed32();              // Number of index values in this index struct
        Signed32  reserved1 = new Signed32();
        Signed64  invoke_op  = new Signed64();            // The invoke operation
        Signed64  merge_op = new Signed64();              // The merge operation
        Signed32 invoke_timeout = new Signed32();
        Signed32 event_app_id = new Signed32();

            /**
             * Parameter mode: 2 when the encoded parameters follow the struct, 0 when they are
             * referenced through params_key.
             */
            Signed8   immediate_params = new Signed8();

        Bool immediate_query_spec = new Bool(); // Flag indicating that a query object spec stored in immediate mode exists

        Signed16 num_result_objects = new Signed16();

            Signed32 reserved5 = new Signed32();
            SossObjKey params_key = inner(new SossObjKey());

        Signed32 invgrid_id = new Signed32();
        Signed16 reserved3 = new Signed16();
        Signed16 reserved4 = new Signed16();
        Bool req_verno = new Bool();
        Unsigned8 req_special = new Unsigned8();
        Signed16 reserved7 = new Signed16();
    }

    /**
     * The header comes first in the layout, then the specs array.
     */
    private SossIndexHeader hdr = inner(new SossIndexHeader());

    private Blob blob;
    /**
     * The layout always holds eight specs; only the first _indexSpecCount are filled and included
     * in structSize.
     */
    private SossIndexSpec[] specs = array(new SossIndexSpec[MAX_RECYCLED_METADATA_COUNT],
                                          new Struct.InstanceFactory<SossIndexSpec>() {
                                              @Override
                                              public SossIndexSpec createInstance() {
                                                  return new SossIndexSpec();
                                              }
                                          });

    private int _indexSpecCount = 0;
    private boolean isSMIInvoke = false;
    private byte[] SMIParamArray = null;
    private ObjectKey _paramKey = null;
    /**
     * Set by calculateSize: serialize writes structSize struct bytes, then the blob, then
     * paramDataSize inline parameter bytes.
     */
    int structSize = 0;
    int blobSize = 0;
    int paramDataSize = 0;

    private SossIndexList() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void conditionResource() {
        // Clears the builder state and the header's operation, count, flag and timeout fields;
        // spec entries stay as they were, since only the counted ones are ever sent.
        _indexSpecCount = 0;
        blob = null;
        isSMIInvoke = false;
        SMIParamArray = null;
        _paramKey = null;

        structSize = 0;
        blobSize = 0;
        paramDataSize = 0;

        hdr.reserved.set(0);
        hdr.app_id.set(0);
        hdr.num_index.set(0);
        hdr.reserved1.set(0);
        hdr.invoke_op.set(0);
        hdr.merge_op.set(0);
        hdr.invoke_timeout.set(0);
        hdr.event_app_id.set(0);

        hdr.immediate_params.set((byte) 0);

        hdr.immediate_query_spec.set(false);
        hdr.num_result_objects.set((short)0);

        hdr.reserved5.set(0);

        hdr.invgrid_id.set(0);
        hdr.reserved3.set((short)0);
        hdr.reserved4.set((short)0);
        hdr.req_verno.set(false);
        hdr.req_special.set((short)0);
        hdr.reserved7.set((short)0);
    }

    @Override
    public void recycle() {
        _metadataRecycler.releaseResource(this);
    }

    private static SossIndexList getInstance(int appId)
    {
        // Sets only the app id; the builder steps that follow fill the remaining header fields.
        SossIndexList indexList = _metadataRecycler.getResource();
        indexList.hdr.app_id.set(appId);
        return indexList;
    }

    private SossIndexList addQuery(boolean matchAll, IndexCollection indexCollection, boolean count)
    {
        // The reserved field carries the operation code: count or query here, INVOKE or the
        // literal 3 in other steps.
        hdr.reserved.set(count ? Constants.SOSSLIB_INDEX_OP_COUNT : Constants.SOSSLIB_INDEX_OP_QUERY);
        // reserved1 holds the match mode: 0 or 1 from matchAll here, or 2 for a blob query.
        hdr.reserved1.set(matchAll ? 1 : 0);

        int specCount = 0;
        // Values are copied straight into the struct's backing array at each spec's value offset.
        byte[] structBytes = this.array();
        // Holding the collection's lock keeps its size and contents steady for the copy.
        synchronized(indexCollection) {
            for (int i = 0; i < indexCollection.size(); i++) {
                IndexValue iv = indexCollection.get(i);
                if (iv != null) {
                    // Only non-null values take a spec, but each keeps its collection position as
                    // its index, e.g. values at 0 and 3 give two specs with index 0 and 3. At most
                    // eight non-null values fit.
                    SossIndexSpec indexSpec = specs[specCount++];
                    indexSpec.flags.set(Constants.SOSSINDEX_IS_VALID);
                    indexSpec.index.set(i);
                    iv.CopyTo(structBytes, indexSpec.value.getByteBufferPosition());
                }
            }
        }

        setIndexSpecCount(specCount);
        return this;
    }

    private SossIndexList addQuery(Blob blob, boolean count)
    {
        hdr.reserved.set(count ? Constants.SOSSLIB_INDEX_OP_COUNT : Constants.SOSSLIB_INDEX_OP_QUERY);
        hdr.reserved1.set(2);
        this.blob = blob;
        this.blob.setup();
        // num_index is set to blob.size(), the same value calculateSize uses as the blob's byte
        // count.
        setIndexSpecCount(blob.size());
        return this;
    }

    private SossIndexList addSMI()
    {
        // The literal 3 overwrites any operation set earlier, such as the INVOKE code from
        // addInvoke in getForSMI; isSMIInvoke then forces inline parameters.
        hdr.reserved.set(3);
        hdr.num_index.set(1);
        isSMIInvoke = true;
        return this;
    }

    private SossIndexList addSMI(long invokeOp, int timeout)
    {
        hdr.reserved.set(3);
        hdr.num_index.set(1);
        isSMIInvoke = true;
        hdr.invoke_op.set(invokeOp);
        hdr.merge_op.set(invokeOp);
        hdr.invoke_timeout.set(timeout);
        hdr.req_verno.set(true);
        return this;
    }

    private SossIndexList addIG(int ig)
    {
        hdr.invgrid_id.set(ig);
        return this;
    }

    /**
     * isSMIInvoke must already be set, so addSMI has to run before this step, as in getForSMI and
     * getForPostEvent.
     */
    private SossIndexList addParamObject(String invokeOp, byte[] param) {
        byte[] encodedParam = InvokeParamObjectFactory.encodeInvokeParams(invokeOp, param);
        if (encodedParam != null) {
            // Two modes. Mode 2 appends them after the struct and stores their length in the key's
            // app id slot, so the handler receives exactly these bytes. Mode 0 references a separate
            // param object by key. A null encoding leaves the mode at 0 and sets no key.
            if ((immediateParamsForPMI && encodedParam.length < maxImmediateParamSize) || isSMIInvoke)   {
                SMIParamArray = encodedParam;
                hdr.immediate_params.set((byte)2);
                hdr.params_key.replaceAppId(encodedParam.length);
            } else {
                _paramKey = InvokeParamObjectFactory.createParamKey();
                hdr.params_key.set(_paramKey);
                hdr.immediate_params.set((byte)0);
            }
        }
        return this;

    }

    /**
     * Invoke and merge share the same operation id; every invoke sets req_verno.
     */
    private SossIndexList addInvoke(long invokeOp, int timeout)
    {
        hdr.reserved.set(Constants.SOSSLIB_INDEX_OP_INVOKE);
        hdr.app_id.get();
        hdr.invoke_op.set(invokeOp);
        hdr.merge_op.set(invokeOp);
        hdr.invoke_timeout.set(timeout);
        hdr.req_verno.set(true);
        return this;
    }

    /**
     * Same as addInvoke except that merge_op is 0.
     */
    private SossIndexList addInvokeNullMerge(long invokeOp, int timeout)
    {
        hdr.reserved.set(Constants.SOSSLIB_INDEX_OP_INVOKE);
        hdr.app_id.get();
        hdr.invoke_op.set(invokeOp);
        hdr.merge_op.set(0);
        hdr.invoke_timeout.set(timeout);
        hdr.req_verno.set(true);
        return this;
    }

    /**
     * Sets the invoke code, timeout and req_verno but leaves invoke_op and merge_op untouched.
     */
    private SossIndexList addInvokeNoOp(int timeout)
    {
        hdr.reserved.set(Constants.SOSSLIB_INDEX_OP_INVOKE);
        hdr.invoke_timeout.set(timeout);
        hdr.req_verno.set(true);
        return this;
    }

    private SossIndexList addRequestSpecial(byte special)
    {
        hdr.req_special.set(special);
        return this;
    }

    /**
     * A query with no index values: the spec count stays 0, so calculateSize sends only the
     * header.
     */
    private SossIndexList addQuery(boolean matchAll, boolean count)
    {
        hdr.reserved.set(count ? Constants.SOSSLIB_INDEX_OP_COUNT : Constants.SOSSLIB_INDEX_OP_QUERY);
        hdr.reserved1.set(matchAll ? 1 : 0);
        return this;
    }

    /**
     * structSize ends just past the last filled spec: with a blob, the offset of spec 0, so only
     * the header is sent; with all eight specs, the whole struct; otherwise the first unused
     * spec's offset, e.g. two specs give specs[2]'s position.
     */
    private SossIndexList calculateSize() {
        structSize = 0;
        blobSize = 0;
        paramDataSize = 0;

        if(blob != null) {
            blobSize = blob.size();
            structSize = specs[0].getByteBufferPosition();
        } else if (getIndexSpecCount() == MAX_RECYCLED_METADATA_COUNT) {
            structSize = size();
        } else {
            structSize = specs[getIndexSpecCount()].getByteBufferPosition();
        }

        // Inline parameters add their full length; parameters sent by key add nothing here.
        if (SMIParamArray != null) {
            paramDataSize = SMIParamArray.length;
        }

        return this;
    }

    public static SossIndexList getForQuery(int appId, boolean matchAll, IndexCollection indexCollection, boolean count)
    {
        return getInstance(appId).addQuery(matchAll, indexCollection, count).calculateSize();
    }

    public static SossIndexList getForQuery(int appId, Blob blob, boolean count)
    {
        return getInstance(appId).addQuery(blob, count).calculateSize();
    }

    public static SossIndexList getForQuery(int appId, boolean matchAll, boolean count) {
        return getInstance(appId).addQuery(matchAll, count).calculateSize();
    }

    public static SossIndexList getForInvokeOnce (int igId, byte[] param, String userInvokeOp,long invokeOp, int timeout)
    {
        // Uses the fixed invoke-once app id instead of a caller-supplied one.
        return getInstance(Constants.MGTI_APPID_INVOKE_ONCE).addInvoke(invokeOp, timeout).addParamObject(userInvokeOp, param).addIG(igId).calculateSize();
    }

    public static SossIndexList getForSostsInvokeOnce (int igId, byte[] param, String userInvokeOp,long invokeOp, int timeout)
    {
        // Same chain as getForInvokeOnce plus the SOSTS init special request.
        return getInstance(Constants.MGTI_APPID_INVOKE_ONCE).addInvoke(invokeOp, timeout).addParamObject(userInvokeOp, param).addIG(igId).addRequestSpecial(Constants.SOSSLIB_REQ_SOSTS_INIT).calculateSize();
    }

    public static SossIndexList getForPMI(int igId,int appId, boolean matchAll, byte[] param, String userInvokeOp, long invokeOp, int timeout)
    {
        // A query with no index values combined with an invoke.
        return getInstance(appId).addQuery(matchAll, false).addInvoke(invokeOp, timeout).addParamObject(userInvokeOp, param).addIG(igId).calculateSize();
    }

    public static SossIndexList getForInvokeFilter(int igId, int appId, boolean matchAll, IndexCollection indexCollection, byte[] param, String userInvokeOp,long invokeOp, int timeout)
    {
        // Index-value query plus invoke, with the query-filter special request set.
        return getInstance(appId).addQuery(matchAll, indexCollection, false).addInvoke(invokeOp, timeout).addParamObject(userInvokeOp, param).addIG(igId).addRequestSpecial(Constants.SOSSLIB_REQ_QUERY_FILTER).calculateSize();
    }

    public static SossIndexList getForPMI(int igId,int appId, TypedIndexCollection tic, byte[] param, String userInvokeOp,long invokeOp, int timeout)
    {
        return getInstance(appId).addQuery(new Blob(tic), false).addInvoke(invokeOp, timeout).addParamObject(userInvokeOp, param).addIG(igId).calculateSize();
    }

    public static SossIndexList getForPMINullMerge(int igId,int appId, boolean matchAll, IndexCollection indexCollection, byte[] param,String userInvokeOp,long invokeOp, int timeout, boolean nullMerge)
    {
        SossIndexList list = getInstance(appId).addQuery(matchAll, indexCollection, false);
        // nullMerge chooses addInvokeNullMerge, leaving merge_op 0; otherwise merge_op equals the
        // invoke op.
        return (nullMerge ? list.addInvokeNullMerge(invokeOp, timeout) : list.addInvoke(invokeOp, timeout)).addParamObject(userInvokeOp,param).addIG(igId).calculateSize();
    }

    public static SossIndexList getForSMI(int igId,int appId, byte[] param, String userInvokeOp,long invokeOp, int timeout)
    {
        // addSMI replaces the INVOKE code with 3 but keeps addInvoke's ops, timeout and req_verno;
        // addParamObject runs after addSMI, so the parameters always go inline.
        return getInstance(appId).addInvoke(invokeOp, timeout).addSMI().addIG(igId).addParamObject(userInvokeOp, param).calculateSize();
    }



    public static SossIndexList getForPostEvent(int appId, int igId, int timeout, String eventInfo, byte[] payload) {
        // Carries no invoke op; the event info and payload are encoded like invoke parameters and
        // go inline because addSMI runs first.
        return getInstance(appId).addInvokeNoOp(timeout).addSMI().addRequestSpecial(Constants.SOSSLIB_REQ_SMI_EVENT).addIG(igId).addParamObject(eventInfo, payload).calculateSize();
    }


    int getIndexSpecCount() {
        return _indexSpecCount;
    }

    private void setIndexSpecCount(int indexSpecCount) {
        // Keeps the header's num_index and the local count in step.
        hdr.num_index.set(indexSpecCount);
        _indexSpecCount = indexSpecCount;
    }

    /**
     * Total bytes serialize writes; correct only after calculateSize has run.
     */
    int getVariableSize() {
        return structSize + blobSize + paramDataSize;
    }

    int getParamDataSize() {
        return paramDataSize;
    }

    public ObjectKey getParamKey() {
        return _paramKey;
    }

    @Override
    public void serialize (ByteBuffer buf) {
            buf.put(array(), 0, structSize);
            if(blob != null)
            {
                blob.serialize(buf);
            }

            if(SMIParamArray != null)
            {
                buf.put(SMIParamArray, 0, paramDataSize);
            }
    }
}
