package org.evvabex.domain.repository

/**
 * Storage of entities, implemented by the library's caller.
 */
interface Repository<E : BaseEntity<ID>, ID : EntityId> {
    fun get(id: ID): E?

    /**
     * Returns the saved entity, with the id that the repository gave it.
     */
    fun save(entity: E): E

    fun update(entity: E)

    fun delete(id: ID)

    fun findAll(paging: Paging?): List<E>

    fun findAll(filter: EntityFilter, paging: Paging?): List<E>
}
