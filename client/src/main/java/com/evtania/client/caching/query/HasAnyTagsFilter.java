package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Filter that is true for items with at least one tag from the given set
 *
 */
public class HasAnyTagsFilter extends TagsFilter
{
    public HasAnyTagsFilter(String... tags)
    {
        super(tags);
    }

    @Override
    public QueryContext.OP_CODE getCode()
    {
        // Only the op code differs from HasAllTagsFilter.
        return QueryContext.OP_CODE.HasAnyTag;
    }
}
