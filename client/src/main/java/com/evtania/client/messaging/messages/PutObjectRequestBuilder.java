/*
 * Collects the options for one put and passes them to the package-private PutObjectRequest
 * constructor in build(). The defaults describe an unconditional put with a default create policy,
 * replication turned on, no metadata, and new no-argument version and lock tokens. Setters return
 * the builder for chaining. The token and metadata setters reject null input, while the property
 * spec, parent and policy setters accept null.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CreatePolicy;
import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.VersionTokenImpl;

import java.util.List;

public class PutObjectRequestBuilder {

    private final ObjectKey _key;
    private final byte[] _value;
    /**
     * Passed through unless replaced; PutObjectRequest sends a version only when hasValue() is
     * true and no policy is set.
     */
    private VersionToken _versionToken = new VersionTokenImpl();
    /**
     * For a locking request, PutObjectRequest sets up a new ticket whenever this token has no
     * value.
     */
    private LockToken _lockToken = new LockTokenImpl();
    private byte[] _metadata = null;
    private byte[] _propertySpec = null;
    private boolean _enableAsyncWriteThrough = false;
    private boolean _objectMustExist = false;
    private boolean _updateLockedObject = false;
    private boolean _unlockOnUpdate = false;
    private boolean _updateIfSameVersion = false;
    private boolean _objectMustNotExist = false;
    private boolean _putLockOnCreate = false;
    private boolean _isHServerRequest = false;
    /**
     * When left true, PutObjectRequest omits the no-replicas bit.
     */
    private boolean _enableReplication = true;
    private int _chunkKeyCount = 0;
    private int _effectiveChunkSize = 0;
    /**
     * Because this default is not null, PutObjectRequest.init takes its policy branch unless
     * withCreatePolicy(null) is called.
     */
    private CreatePolicy _policy = new CreatePolicyBuilder().build();
    /**
     * Stays null unless withParents is called; build() then passes null.
     */
    private List<ObjectKey> _parentKeys;

    public PutObjectRequestBuilder(ObjectKey key, byte[] value) {
        this._key = key;
        this._value = value;
    }

    /**
     * Rejects a token with no value as well as null, so an explicit version always reaches the
     * request with hasValue() true.
     */
    public PutObjectRequestBuilder withVersionToken(VersionToken versionToken) {
        if (versionToken == null || !versionToken.hasValue()) {
            throw new IllegalArgumentException("version token must not be null.");
        }
        this._versionToken = versionToken;
        return this;
    }

    public PutObjectRequestBuilder withLockToken(LockToken lockToken) {
        // Same rule as for versions: a supplied lock token must have a value, so the request
        // reuses it and does not ask for a new ticket.
        if (lockToken == null || !lockToken.hasValue()) {
            throw new IllegalArgumentException("lock token must not be null.");
        }

        this._lockToken = lockToken;
        return this;
    }

    public PutObjectRequestBuilder withMetadata(byte[] objMetadata) {
        if (objMetadata == null) {
            throw new IllegalArgumentException("object metadata must not be null.");
        }
        this._metadata = objMetadata;
        return this;
    }

    /**
     * Null is accepted; the extended header is then built only for an encoded key string or more
     * than two parents.
     */
    public PutObjectRequestBuilder withPropertySpec(byte[] propertySpec) {
        this._propertySpec = propertySpec;
        return this;
    }

    public PutObjectRequestBuilder withAsyncWriteThrough(
            boolean writeThrough) {
        _enableAsyncWriteThrough = writeThrough;
        return this;
    }

    /**
     * When true, PutObjectRequest.init ignores objectMustNotExist and lockOnCreate.
     */
    public PutObjectRequestBuilder objectMustExist(boolean objectMustExist) {
        _objectMustExist = objectMustExist;
        return this;
    }

    public PutObjectRequestBuilder objectMustNotExist(
            boolean objectMustNotExist) {
        _objectMustNotExist = objectMustNotExist;
        return this;
    }

    /**
     * Read by PutObjectRequest only when objectMustExist is also set.
     */
    public PutObjectRequestBuilder updateLockedObject(
            boolean updateLockedObject) {
        _updateLockedObject = updateLockedObject;
        return this;
    }

    /**
     * Read only when objectMustExist and updateLockedObject are both set.
     */
    public PutObjectRequestBuilder unlockOnUpdate(boolean unlockOnUpdate) {
        _unlockOnUpdate = unlockOnUpdate;
        return this;
    }

    public PutObjectRequestBuilder updateIfSameVersion(
            boolean updateIfSameVersion) {
        _updateIfSameVersion = updateIfSameVersion;
        return this;
    }

    /**
     * Read only when objectMustNotExist is set and objectMustExist is not.
     */
    public PutObjectRequestBuilder lockOnCreate(boolean lockOnCreate) {
        _putLockOnCreate = lockOnCreate;
        return this;
    }

    /**
     * The list is copied into an array in build(), so later edits to it are not seen by a request
     * that has already been built.
     */
    public PutObjectRequestBuilder withParents(List<ObjectKey> parentKeys) {
        this._parentKeys = parentKeys;
        return this;
    }

    public PutObjectRequestBuilder withCreatePolicy(CreatePolicy policy) {
        this._policy = policy;
        return this;
    }

    public PutObjectRequest build() {


        // The byte arrays are passed without copying, so changing the value, metadata or property
        // spec after build() changes what write() sends.
        PutObjectRequest hardenedCopy = new PutObjectRequest(
                _key,
                _versionToken,
                _lockToken,
                _value,
                _metadata,
                _propertySpec,
                _enableAsyncWriteThrough,
                _objectMustExist,
                _updateLockedObject,
                _unlockOnUpdate,
                _updateIfSameVersion,
                _objectMustNotExist,
                _putLockOnCreate,
                _isHServerRequest,
                _enableReplication,
                _policy,
                _parentKeys == null ? null : _parentKeys.toArray(new ObjectKey[0]),
                _chunkKeyCount,
                _effectiveChunkSize);
        return hardenedCopy;
    }
}
