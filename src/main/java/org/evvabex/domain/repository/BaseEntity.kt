/*
 * Base of stored entities: a nullable, mutable id of the entity's own EntityId type.
 */
package org.evvabex.domain.repository

abstract class BaseEntity<ID : EntityId> {
    var id: ID? = null
}
