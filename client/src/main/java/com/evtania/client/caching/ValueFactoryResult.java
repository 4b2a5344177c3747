/*
 * Result of a ValueFactory call: the value created for a missing key, optionally with a create
 * policy and tags to use when it is inserted.
 */
package com.evtania.client.caching;

import com.evtania.client.messaging.messages.TagHolder;

public class ValueFactoryResult<V> {
    private V _value;
    private CreatePolicy _createPolicy;
    private TagHolder _tagHolder;
    private Exception _exception;

    private ValueFactoryResult() {};

    public ValueFactoryResult(V value) {
        init(value, null, null);
    }

    public ValueFactoryResult(V value, CreatePolicy policy) {
        init(value, policy, null);
    }

    public ValueFactoryResult(V value, CreatePolicy policy, TagHolder tagHolder) {
        init(value, policy, tagHolder);
    }

    /**
     * Every public constructor goes through init, so any argument left out is stored as null.
     */
    private void init(V value, CreatePolicy policy, TagHolder tagHolder) {
        _value = value;
        _createPolicy = policy;
        _tagHolder = tagHolder;
    }

    /**
     * A null policy is replaced by a freshly built default on each call; it is not stored, so
     * repeated calls return distinct objects.
     */
    public CreatePolicy getCreatePolicy() {
        return _createPolicy == null ? new CreatePolicyBuilder().build() : _createPolicy;
    }

    public V getValue() {
        return _value;
    }

    public TagHolder getTagHolder() { return  _tagHolder; }
}
