/*
 * Base for REST controllers that serve CRUD operations over a Repository and map results to the
 * class getDtoOut returns. The entity and id classes come from ClassUtils.getParameterizedType at
 * construction; string ids become ID objects through the id class's first Kotlin constructor, and
 * incoming models are mapped into the entity class before saving.
 */
package org.evvabex.exposition.rest

import kotlin.reflect.KClass
import kotlin.jvm.kotlin
import org.evvabex.commons.ClassUtils
import org.evvabex.commons.annotations.KotlinAllOpen
import org.evvabex.domain.repository.BaseEntity
import org.evvabex.domain.repository.EntityFilter
import org.evvabex.domain.repository.EntityId
import org.evvabex.domain.repository.Paging
import org.evvabex.domain.repository.Repository
import org.evvabex.domain.support.ModelMapper
import org.springframework.beans.BeanUtils

@KotlinAllOpen
abstract class EntityController<E : BaseEntity<ID>, ID : EntityId>(val repo: Repository<E, ID>) {

    private final val kind: Class<E>
    private final val idKind: Class<ID>

    /**
     * Type argument 0 is taken as the entity class and 1 as the id class.
     */
    init {
        kind = ClassUtils.getParameterizedType(this.javaClass).actualTypeArguments[0] as Class<E>
        idKind = ClassUtils.getParameterizedType(this.javaClass).actualTypeArguments[1] as Class<ID>
    }

    abstract fun getDtoOut(): KClass<out Any>

    protected fun doList() = mapOut(listInternal())

    protected fun doGet(id: String): Any? = mapOut(repo.get(createId(id)))

    protected fun doSave(model: Any): Any = mapOut(repo.save(ModelMapper.map(model, kind)))

    /**
     * Returns null when no entity has this id; otherwise copies the model's properties onto it,
     * updates it and returns it mapped.
     */
    protected fun doUpdate(id: String, model: Any, ignoreField: List<String> = emptyList()): Any? {
        val response: E? = repo.get(createId(id))

        if (response != null) {

            // id is always skipped, so the model cannot change the stored entity's identity.
            val ignored = (ignoreField + "id").toTypedArray()
            BeanUtils.copyProperties(model, response, *ignored)

            repo.update(response)
            return mapOut(response)
        }
        return null
    }

    /**
     * Returns the given id string rather than the delete result.
     */
    protected fun doRemove(id: String): Any = repo.delete(createId(id)).let { id }

    protected fun doFilterInternal(filter: EntityFilter, paging: Paging? = null): List<Any> =
        mapOut(repo.findAll(filter, paging))

    protected fun listInternal(paging: Paging? = null): List<E> = repo.findAll(paging)

    private fun createId(value: String): ID = idKind.kotlin.constructors.first().call(value)

    private fun <T> mapOut(input: List<T>) = ModelMapper.map(input, getDtoOut())

    protected fun mapOut(input: Any?, kind: KClass<*> = getDtoOut()): Any = ModelMapper.map(input, kind)

    protected fun <T, O: Any> mapOut(input: List<T>, kind: KClass<O>) = ModelMapper.map(input, kind)
}
