package com.nordelor.shaded.jackson.annotation;

/**
 * resolveId returns nothing for an id not yet passed to bindItem; newForDeserialization supplies a
 * resolver for a fresh scope, and canUseFor decides whether an explicitly given resolver can be
 * used.
 */
public interface ObjectIdResolver
{
    /**
     * Method called when encountering new Object Id; may be used to store association.
     *
     * @param id Scoped id of the associated POJO
     * @param pojo POJO instance associated with 'id'
     */
    public void bindItem(ObjectIdGenerator.IdKey id, Object pojo);

    /**
     * Method called to locate POJO associated with specified Object Id, if any.
     *
     * @param id Scoped Id to use for looking up
     *
     * @return POJO associated with given Id, if any
     */
    public Object resolveId(ObjectIdGenerator.IdKey id);

    /**
     * Method called when a new scope is used for deserialization.
     *
     * @param context Context Object that originated scope creation
     *
     * @return Resolver bound to the new scope
     */
    public ObjectIdResolver newForDeserialization(Object context);

    /**
     * Method that may be called on a resolver to query whether it is OK to
     * resolve Object Ids using specified resolver.
     *
     * @param resolver Explicit Object Id Resolver specified
     *
     * @return True if Resolver passed can be used for resolving Object Id References
     *   encountered, false otherwise
     */
    public boolean canUseFor(ObjectIdResolver resolver);
}
