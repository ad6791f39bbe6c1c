package org.evvabex.domain.repository

import com.fasterxml.jackson.annotation.JsonValue

/**
 * An identifier over one String value. A concrete id has a constructor that takes that single String;
 * it is written and printed as the plain value.
 */
abstract class EntityId(@get:JsonValue val value: String) {
    override fun toString() = value
}
