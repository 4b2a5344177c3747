package com.evtania.client.caching.query;

/**
 * Provides access to different types of <see cref="Filter"/> 
 */
public final class FilterFactory
{
    /**
     * Only static factory methods are offered; the class cannot be instantiated.
     */
    private FilterFactory()
    {
    }

    /**
     * Logical operation "AND"
     */
    public static Filter and (Filter firstFilter, Filter secondFilter)
    {
        // Null operands throw IllegalArgumentException here at construction, not when the query is
        // set up.
        return new AndFilter(firstFilter, secondFilter);
    }

    /**
     * Logical operation "OR"
     */
    public static Filter or (Filter firstFilter, Filter secondFilter)
    {
        return new OrFilter(firstFilter, secondFilter);
    }

    /**
     * Logical operation "NOT"
     */
    public static Filter not (Filter filter)
    {
        return new NotFilter(filter);
    }

    /**
     * Filter for equality comparison
     * with property value
     */
    public static Filter equal(String propertyName, Object value)
    {
        // A null propertyName throws IllegalArgumentException now. An unknown name or a value of
        // the wrong type is reported as CacheObjectAttributeException only by setupFilter.
        return new EqualFilter(propertyName, value);
    }

    /**
     * Filter for inequality comparison property with a given value
     */
    public static Filter notEqual(String propertyName, Object value)
    {
        return new NotEqualFilter(propertyName, value);
    }

    /**
     * Filter for comparison (greater or equal) of a given property 
     * with value.
     */
    public static Filter greaterOrEqual(String propertyName, Object value)
    {
        // Ordering comparisons reject BOOLEAN, BYTEARRAY and GUID properties when setupFilter
        // runs.
        return new GreaterOrEqualFilter(propertyName, value);
    }

    /**
     * Filter for comparison (greater) of a given property with
     * value.
     */
    public static Filter greaterThan(String propertyName, Object value)
    {
        return new GreaterThanFilter(propertyName, value);
    }

    /**
     * Filter for comparison (less or equal) of a given property 
     * with value.
     */
    public static Filter lessOrEqual(String propertyName, Object value)
    {
        return new LessOrEqualFilter(propertyName, value);
    }

    /**
     * Filter for comparison (less) of a given property with value.
     */
    public static Filter lessThan(String propertyName, Object value)
    {
        return new LessThanFilter(propertyName, value);
    }

    /**
     * Filter for a string property containment condition (value  
     * contains the given property)
     */
    public static Filter contains(String propertyName, String value)
    {
        // Differs from isContained only in the third constructor argument.
        return new StringContainsFilter(propertyName, value, true, true);
    }

    /**
     * Filter for a string property containment condition (property 
     * contains the given value)
     */
    public static Filter isContained(String propertyName, String value)
    {
        return new StringContainsFilter(propertyName, value, false, true);
    }

    /**
     * Filter for comparison (equal) of two properties
     */
    public static Filter propertiesEqual(String firstPropertyName, String secondPropertyName)
    {
        // setupFilter checks that both properties have the same value type. Unlike equal with a
        // value, this builds no hash expression.
        return new EqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Filter for comparison (not equal) of two properties
     */
    public static Filter propertiesNotEqual(String firstPropertyName, String secondPropertyName)
    {
        return new NotEqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Filter for comparison (greater or equal) of two properties
     */
    public static Filter propertiesGreaterOrEqual(String firstPropertyName,
                                                  String secondPropertyName)
    {
        return new GreaterOrEqualFilter(firstPropertyName, new PropertyDescriptor(
                        secondPropertyName));
    }

    /**
     * Filter for comparison (greater) of two properties
     */
    public static Filter propertiesGreaterThan(String firstPropertyName, String secondPropertyName)
    {
        return new GreaterThanFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Filter for comparison (less or equal) of two properties
     */
    public static Filter propertiesLessOrEqual(String firstPropertyName, String secondPropertyName)
    {
        return new LessOrEqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Filter for comparison (less) of two properties
     */
    public static Filter propertiesLessThan(String firstPropertyName, String secondPropertyName)
    {
        return new LessThanFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Filter for property containment condition (first contains second).
     * There is no check of data types for correct containments check, so
     * this operation should be used carefully.
     */
    public static Filter propertiesContains(String firstPropertyName, String secondPropertyName)
    {
        // Unlike contains, the other side of the comparison is a second property rather than a
        // value.
        return new StringContainsFilter(firstPropertyName, new PropertyDescriptor(
                        secondPropertyName), true);
    }

    /**
     * Filter for testing that all given tags are linked to the item
     */
    public static Filter hasAllTags(String... tags)
    {
        return new HasAllTagsFilter(tags);
    }

    /**
     * Filter for testing that at least one of the tags is linked to the
     * item
     */
    public static Filter hasAnyTags(String... tags)
    {
        return new HasAnyTagsFilter(tags);
    }

    /**
     * Checks if two expression filters return the same results
     * (either true and true or false and false)
     */
    public static Filter expressionsEqual(Filter firstFilter, Filter secondFilter)
    {
        // Null filters throw IllegalArgumentException, and the result carries no hash expression.
        return new ExpressionsEqualFilter(firstFilter, secondFilter);
    }
}
