/*
 * Collects Geotab RPC calls that share one set of credentials and packs them into
 * ExecuteMultiCallParams. Each queue method builds its call through GeotabRpcCallFactory and
 * appends it. build copies the queue in the order the calls were queued without clearing it, so a
 * later build includes every earlier call.
 */
package com.jalrebex.geotab.remote

import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.EntityBase
import com.jalrebex.geotab.dto.ExecuteMultiCallParams
import com.jalrebex.geotab.dto.GeotabRpcCall
import com.jalrebex.geotab.dto.SearchBase
import java.util.LinkedList
import java.util.Queue

class MultiCallBuilder(private val credentials: Credentials) {

    /**
     * LinkedList.add returns true, so every queue method returns true.
     */
    private val calls: Queue<GeotabRpcCall> = LinkedList()

    fun build(): ExecuteMultiCallParams {
        return ExecuteMultiCallParams(calls.toList())
    }

    fun queueAdd(entity: EntityBase): Boolean {
        return queueMutable("Add", entity)
    }

    fun queueGet(entityClass: Class<out EntityBase>,
                 resultsLimit: Int? = null,
                 search: SearchBase? = null): Boolean {
        return calls.add(GeotabRpcCallFactory.produce("Get", credentials, entityClass, resultsLimit, search))
    }

    fun queueGetFeed(entityClass: Class<out EntityBase>,
                     resultsLimit: Int? = null,
                     search: SearchBase? = null,
                     fromVersion: String? = null): Boolean {
        return calls.add(GeotabRpcCallFactory.produce("GetFeed", credentials, entityClass, resultsLimit, search, fromVersion))
    }

    fun queueRemove(entity: EntityBase): Boolean {
        return queueMutable("Remove", entity)
    }

    fun queueSet(entity: EntityBase): Boolean {
        return queueMutable("Set", entity)
    }

    /**
     * The entity's runtime class supplies the type name, so a subclass instance is sent under its
     * own simple name.
     */
    private fun queueMutable(method: String, entity: EntityBase): Boolean {
        return calls.add(GeotabRpcCallFactory.produce(method, credentials,  entity::class.java, entity = entity))
    }

}
