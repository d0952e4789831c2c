/*
 * Builds the GeotabRpcCall envelope for a method name and picks the parameter type that method
 * needs. Authenticate gets only the bare login fields, while Get, GetFeed and the mutations carry
 * the credentials plus a type name taken from resultClass's simple name.
 */
package com.jalrebex.geotab.remote

import com.jalrebex.geotab.dto.AuthenticateCallParams
import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.EntityBase
import com.jalrebex.geotab.dto.GeotabRpcCall
import com.jalrebex.geotab.dto.GetCallParams
import com.jalrebex.geotab.dto.GetFeedCallParams
import com.jalrebex.geotab.dto.MutateCallParams
import com.jalrebex.geotab.dto.SearchBase
import com.jalrebex.geotab.util.InvalidGeotabMethodException

object GeotabRpcCallFactory {

    fun produce(method: String,
                credentials: Credentials,
                resultClass: Class<*>? = null,
                resultsLimit: Int? = null,
                searchObject: SearchBase? = null,
                fromVersion: String? = null,
                entity: EntityBase? = null): GeotabRpcCall {

      // Add, Remove, Set, Get and GetFeed throw NullPointerException when resultClass is null, and
      // the mutations also throw it when entity is null; GetVersion reuses MutateCallParams with
      // no type or entity.
      return when (method) {
          "Add",
          "Remove",
          "Set" -> GeotabRpcCall(method, MutateCallParams(credentials, resultClass!!.simpleName, entity!!))
          "Authenticate" -> GeotabRpcCall(method, AuthenticateCallParams(credentials.userName, credentials.password, credentials.database))
          "Get" -> GeotabRpcCall(method, GetCallParams(credentials, resultClass!!.simpleName, resultsLimit, searchObject))
          "GetFeed" -> GeotabRpcCall(method, GetFeedCallParams(credentials, resultClass!!.simpleName, resultsLimit, searchObject, fromVersion))
          "GetVersion" -> GeotabRpcCall(method, MutateCallParams(credentials, null, null))
          else -> throw InvalidGeotabMethodException(method)
      }
    }
}
