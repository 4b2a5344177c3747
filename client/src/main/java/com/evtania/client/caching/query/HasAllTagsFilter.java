package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Filter that is true for items with all tags of the specified set
 * 
 *
 */
public class HasAllTagsFilter extends TagsFilter
{
    public HasAllTagsFilter(String... tags)
    {
        super(tags);
    }

    @Override
    public QueryContext.OP_CODE getCode()
    {
        // Only the op code differs from HasAnyTagsFilter.
        return QueryContext.OP_CODE.HasAllTags;
    }
}
